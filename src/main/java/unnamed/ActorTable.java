package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An action table: for each direction (0 up, 1 down, 2 left, 3 right) and each combo step the
 * action id an actor plays, plus the movement step bound to it. TileMap and Modifier are the two
 * kinds; readSubtype reads one of them, or none, from a stream.
 */
public abstract class ActorTable {
	/** The sprite resource the actions belong to. */
	public short spriteResId;
	/** Combo steps per direction. */
	public int stride;
	/** Action ids, direction-major: entry (dir, step) at dir * stride + step. */
	public short[] table;
	/** The type tag read by readSubtype: 1 Modifier, 2 TileMap. */
	public int kind;
	/** Name of the sprite resource, the id in decimal, as the sprite registry files it. */
	public String name;
	private short[] offsets;

	public abstract void readFrom(DataInputStream in) throws IOException;

	/** Sets the actor's stepLength, its movement for the current frame. */
	public abstract void bind(Actor actor);

	/** Movement step for a direction. */
	public abstract int getStep(int dir);

	/**
	 * One tag byte, then the table's own data: 0 gives null and reads nothing more, 1 a Modifier,
	 * 2 a TileMap.
	 */
	public static ActorTable readSubtype(DataInputStream in) throws IOException {
		int tag = in.read();
		ActorTable t;
		if (tag == 1) {
			t = new Modifier();
		} else if (tag == 2) {
			t = new TileMap();
		} else {
			return null;
		}
		t.kind = tag;
		t.readFrom(in);
		t.name = String.valueOf(t.spriteResId);
		return t;
	}

	public final void initOffsets() {
		offsets = new short[4];
		for (int dir = 0; dir < 4; dir++) {
			offsets[dir] = (short) (dir * stride);
		}
	}

	public final short getTableEntry(int dir, int step) {
		return table[offsets[dir] + step];
	}

	/** Event code of a frame of a combo step; negative means none. */
	public int findEvent(int step, int frame) {
		return -1;
	}

	/** Sets the constant step. */
	public void setStep(int value) {
	}

	/** Adds to the constant step. */
	public void addStep(int value) {
	}

	public final boolean isEmpty() {
		return stride == 0;
	}
}
