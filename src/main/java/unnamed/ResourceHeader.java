package unnamed;

import java.io.DataInputStream;

/**
 * The role type of a Button (a chest or door), read from role&lt;id&gt;.dat:
 * s16 (skipped), s16 spriteResId, then five action tables: closedUp..closedRight for the closed
 * object facing directions 0..3 (up, down, left, right), then opened.
 */
public final class ResourceHeader {
	/** The role id. */
	public short roleId;
	/** The sprite resource the button is registered with. */
	public short spriteResId;
	public ActorTable closedUp;
	public ActorTable closedDown;
	public ActorTable closedLeft;
	public ActorTable closedRight;
	public ActorTable opened;

	public final void load(String path) {
		// Any exception is swallowed and leaves the later fields unset.
		try {
			DataInputStream in = BoardManager.getInstance().openStream(path);
			in.readShort();
			spriteResId = in.readShort();
			closedUp = ActorTable.readSubtype(in);
			closedDown = ActorTable.readSubtype(in);
			closedLeft = ActorTable.readSubtype(in);
			closedRight = ActorTable.readSubtype(in);
			opened = ActorTable.readSubtype(in);
			in.close();
		} catch (Exception e) {
		}
	}
}
