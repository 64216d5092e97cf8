package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap extends ActorTable {
	private short[] eventOffsets;
	private byte[] frameEvents;
	private ShortKeyMap frameSteps;

	/**
	 * Stream layout: a skipped byte, then a count byte that becomes stride. Each row has a skipped
	 * byte, four entries (sprite resource short, action id short, byte count, that many step bytes) and a
	 * length byte with that many event bytes.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		in.read();
		int count = in.read();
		stride = count;
		initOffsets();
		int dataLen = 4 * stride;
		frameSteps = new ShortKeyMap(dataLen);
		table = new short[dataLen];
		eventOffsets = new short[stride];
		byte[][] rows = new byte[count][];
		short total = 0;
		for (int i = 0; i < stride; i++) {
			in.read();
			int idx = 0;
			for (int j = 0; j < 4; j++) {
				spriteResId = in.readShort();
				short actionId = in.readShort();
				// Entry j of row i is stored at j*stride + i. With stride 3, entry 2 of row 1
				// lands at 7.
				table[idx + i] = actionId;
				byte stepCount;
				if ((stepCount = in.readByte()) > 0) {
					byte[] steps = new byte[stepCount];
					for (int k = 0; k < steps.length; k++) {
						steps[k] = in.readByte();
					}
					frameSteps.put(actionId, steps);
				}
				idx += stride;
			}
			byte len = in.readByte();
			byte[] row = rows[i] = new byte[len];
			// Start of each row in the packed frameEvents array. Rows of 4 and 2 bytes start at 0 and
			// 4.
			eventOffsets[i] = total;
			for (int k = 0; k < len; k++) {
				row[k] = in.readByte();
				total = (short) (total + 1);
			}
		}
		if (total == 0) {
			eventOffsets = null;
			frameEvents = null;
		} else {
			frameEvents = new byte[total];
			short off = 0;
			for (int i = 0; i < stride; i++) {
				byte[] row = rows[i];
				System.arraycopy(row, 0, frameEvents, off, row.length);
				off = (short) (off + row.length);
			}
			// spriteResId holds the last entry read, and it is registered only when some event
			// bytes exist.
			GameData2.getInstance().register(spriteResId);
		}
	}

	public final void bind(Actor actor) {
		byte[] steps;
		// A missing key or an index past the cached bytes gives stepLength 0.
		if ((steps = (byte[]) frameSteps.get(actor.spriteId)) != null && actor.frameIndex < steps.length) {
			actor.stepLength = steps[actor.frameIndex];
		} else {
			actor.stepLength = 0;
		}
	}

	public final int getStep(int dir) {
		short actionId = getTableEntry(dir, 0);
		byte[] steps;
		if ((steps = (byte[]) frameSteps.get(actionId)) == null) {
			return 0;
		} else {
			return steps[0];
		}
	}

	public final int findEvent(int step, int frame) {
		int i;
		if ((i = eventOffsets[step] + frame) >= frameEvents.length) {
			return 0;
		} else {
			return frameEvents[i];
		}
	}
}
