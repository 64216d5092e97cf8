package unnamed;

import java.io.DataInputStream;

public final class TemplateInfo
{
	public boolean blocking;
	public boolean flying;
	public boolean mobile;
	public boolean aggressive;
	public boolean fixed;
	public int maxHp;
	public int level;
	public ActorTable sprite;
	public ActorTable iconSprite;
	public StatusEffect2 extraData;
	public int templateId;
	public int flags;

	/**
	 * Only bit 0 is tested. flags is a sign-extended short, so -1 counts as flagged.
	 */
	public final boolean isFlagged()
	{
		return (flags & 0x01) == 1;
	}

	public final void load(String path)
	{
		// On any exception the stream stays open and fields read so far keep their values.
		try {
			DataInputStream din = BoardManager.getInstance().openStream(path);
			templateId = BoardManager.parseRoleId(path);
			din.readShort();
			blocking = din.readBoolean();
			flying = din.readBoolean();
			mobile = din.readBoolean();
			aggressive = din.readBoolean();
			fixed = din.readBoolean();
			maxHp = din.readShort();
			int expTotal = din.readShort() & 0xFFFF;
			flags = din.readShort();
			// expTotal is unsigned, e.g. 250 gives level 2 and 65535 gives 655.
			level = expTotal / 100;
			extraData = StatusEffect2.read(din);
			sprite = ActorTable.readSubtype(din);
			iconSprite = ActorTable.readSubtype(din);
			din.close();
		} catch (Exception e) {
			// Skip malformed entry
		}
	}
}
