package unnamed;

import java.io.DataInputStream;

/**
 * The role type of a Button (a chest or door), read from role&lt;id&gt;.dat:
 * s16 (skipped), s16 formatId, then five action tables valueA..valueE. valueA..valueD are the
 * closed object facing directions 0..3, valueE the opened one.
 */
public final class ResourceHeader {
	/** The role id. */
	public short size;
	/** The sprite resource the button is registered with. */
	public short formatId;
	public ActorTable valueA;
	public ActorTable valueB;
	public ActorTable valueC;
	public ActorTable valueD;
	public ActorTable valueE;

	public final void load(String path) {
		// Any exception is swallowed and leaves the later fields unset.
		try {
			DataInputStream in = BoardManager.getInstance().openStream(path);
			in.readShort();
			formatId = in.readShort();
			valueA = ActorTable.readSubtype(in);
			valueB = ActorTable.readSubtype(in);
			valueC = ActorTable.readSubtype(in);
			valueD = ActorTable.readSubtype(in);
			valueE = ActorTable.readSubtype(in);
			in.close();
		} catch (Exception e) {
		}
	}
}
