/*
 * Loads one template's behaviour flags, damage, lifetime, hit effect and two sprites from the
 * stream BoardManager opens for a path. templateId is taken from the path itself.
 */
package unnamed;

import java.io.DataInputStream;

public final class TemplateInfo
{
	public boolean hitsHero;
	public boolean homing;
	public boolean mobile;
	public boolean aggressive;
	public boolean aimed;
	public int damagePercent;
	public int lifetime;
	public ActorTable endSprite;
	public ActorTable flightSprite;
	public StatusEffect2 hitEffect;
	public int templateId;
	public int flags;

	public final boolean isFlagged()
	{
		// True only when bit 0 of flags is set. For example, flags 3 gives true and flags 2 gives
		// false.
		return (flags & 0x01) == 1;
	}

	public final void load(String path)
	{
		// On any failure, the fields read so far stay set and the later ones keep their earlier
		// values.
		try {
			DataInputStream din = BoardManager.getInstance().openStream(path);
			templateId = BoardManager.parseRoleId(path);
			din.readShort();
			hitsHero = din.readBoolean();
			homing = din.readBoolean();
			mobile = din.readBoolean();
			aggressive = din.readBoolean();
			aimed = din.readBoolean();
			damagePercent = din.readShort();
			int rawLifetime = din.readShort() & 0xFFFF;
			flags = din.readShort();
			// rawLifetime is unsigned, e.g. 250 gives lifetime 2 and 65535 gives 655.
			lifetime = rawLifetime / 100;
			hitEffect = StatusEffect2.read(din);
			endSprite = ActorTable.readSubtype(din);
			flightSprite = ActorTable.readSubtype(din);
			din.close();
		} catch (Exception e) {
			// Skip malformed entry
		}
	}
}
