/*
 * Holds one status effect read from a stream; three readers share the same per-type byte layout.
 * copyIfTriggered rolls the chance and returns a fresh copy with its timer started, and the caller
 * then runs apply on the target each tick until the interval expires. Type 1 burns, 2 sets actor
 * state 3, 3 blocks, 4 stuns a Player2 and drains hp, 5 deals percentage damage through
 * applyPercentDamage, and 6 pushes the hero; 0 is inactive. drawEffect draws sprites only for
 * types 1 and 3.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class StatusEffect2 {
	public boolean active;
	/**
	 * The tickCount value when the copy was made. Elapsed time and the damage cadence are measured
	 * from it.
	 */
	private int startTick;
	public int type;
	private int interval;
	public int chance;
	public int amount;
	private int direction;
	/**
	 * Counts only toward the roll in copyIfTriggered and is not carried into the copy.
	 */
	public int chanceBonus;

	public StatusEffect2() {
		this.active = true;
	}

	public final String describe() {
		final StringBuffer sb = new StringBuffer();
		// Types other than 1 to 3 get only the chance prefix.
		sb.append("Phần trăm").append(this.chance).append("Tỷ lệ");
		if (this.type == 1) {
			sb.append("Thiêu cháy địch nhân");
		}
		if (this.type == 2) {
			sb.append("Giảm tốc độ địch nhân");
		}
		if (this.type == 3) {
			sb.append("Định thân địch nhân");
		}
		return sb.toString();
	}

	public final StatusEffect2 copyIfTriggered() {
		// The effect fires when chance + chanceBonus reaches the random roll. Type 5 always fires.
		if (this.chance + this.chanceBonus < GameData.randomInt(0, 100) && this.type != 5) {
			return null;
		}
		// The copy starts active from the constructor, and chanceBonus stays 0.
		final StatusEffect2 copy = new StatusEffect2();
		copy.type = this.type;
		copy.interval = this.interval;
		copy.chance = this.chance;
		copy.amount = this.amount;
		copy.direction = this.direction;
		// The copy starts its timer now. apply measures elapsed time as tickCount minus startTick.
		copy.startTick = GameCanvas.tickCount;
		return copy;
	}

	public static void endEffect(final Actor actor) {
		// Only state 3 is turned back into state 2 with a reset. The blocked flag and the hero's
		// stunned flag are cleared whichever actor is passed.
		if (actor.state == 3) {
			actor.state = 2;
			actor.reset();
		}
		actor.blocked = false;
		GameData.hero.stunned = false;
	}

	public final void drawEffect(final Graphics g, final Actor actor) {
		if (!this.active) {
			return;
		}
		if (this.type == 0) {
			return;
		}
		SpriteAnimation anim = null;
		switch (this.type) {
		case 1: {
			anim = GameData.world.effectSprites[0];
			anim.posX = actor.posX;
			anim.posY = actor.posY;
			break;
		}
		case 3: {
			anim = GameData.world.effectSprites[1];
			anim.posX = actor.posX;
			anim.posY = actor.posY;
			final Rect r = new Rect();
			actor.getFrameSize(r);
			if (!r.isEmpty()) {
				// A type 3 sprite is lifted by the actor's frame height when that frame is not
				// empty.
				anim.posY -= r.getHeight();
				break;
			}
			break;
		}
		}
		if (anim == null) {
			return;
		}
		anim.draw(g, GameData.world.viewportX, GameData.world.viewportY);
	}

	public final void apply(final Actor actor) {
		if (!this.active) {
			return;
		}
		// An interval of 0 never expires. Otherwise the interval counts the same units as
		// tickCount; for example, a raw 500 read gives 5.
		if (this.interval != 0 && GameCanvas.tickCount - this.startTick >= this.interval) {
			endEffect(actor);
			this.active = false;
			return;
		}
		switch (this.type) {
		case 3: {
			actor.blocked = true;
			return;
		}
		case 1: {
			// Damage lands only when the elapsed ticks are a multiple of 16: 0, 16, 32 and so on.
			if ((GameCanvas.tickCount - this.startTick & 0xF) != 0x0) {
				break;
			}
			// amount is a percentage of the hero's computeDamage result, without its critical bit.
			final int damage = this.amount * (GameData.hero.computeDamage() & 0xFFFFFF) / 100;
			actor.currentHp -= damage;
			if (actor.currentHp <= 0) {
				actor.state = 7;
				actor.reset();
			}
			GameData.world.addDamageNumber(actor, damage, false);
			break;
		}
		case 2: {
			// State 3 is set and reset only on entry, so the actor is not reset on every tick.
			if (actor.state != 3) {
				actor.state = 3;
				actor.reset();
				break;
			}
			break;
		}
		case 4: {
			// Type 4 requires the target to be a Player2; any other actor makes this cast throw.
			final Player2 p = (Player2) actor;
			p.stunned = true;
			if (p.state != 2) {
				p.state = 2;
				p.reset();
			}
			// Hp is lost while bit 3 of the elapsed ticks is clear, which is 8 of every 16 ticks.
			// For example, maxLifeCap 1000 and amount 2 take 20 per such tick.
			if ((GameCanvas.tickCount - this.startTick & 0x8) != 0x0) {
				break;
			}
			actor.currentHp -= p.maxLifeCap * this.amount / 100;
			if (actor.currentHp <= 0) {
				actor.state = 7;
				actor.reset();
			}
			break;
		}
		case 6: {
			int targetX = GameData.hero.posX;
			int targetY = GameData.hero.posY;
			// Direction 0 moves y down by amount, 1 moves it up, 2 moves x down and 3 moves it up.
			// Any other value leaves the target at the hero's own position.
			switch (this.direction) {
			case 0: {
				targetY -= this.amount;
				break;
			}
			case 1: {
				targetY += this.amount;
				break;
			}
			case 2: {
				targetX -= this.amount;
				break;
			}
			case 3: {
				targetX += this.amount;
				break;
			}
			}
			GameData.middleList.reposition(GameData.hero, targetX, targetY);
			break;
		}
		}
	}

	/**
	 * Computes the same hero push target as type 6 in apply.
	 */
	private void pushTarget() {
		int targetX = GameData.hero.posX;
		int targetY = GameData.hero.posY;
		switch (this.direction) {
		case 0: {
			targetY -= this.amount;
			break;
		}
		case 1: {
			targetY += this.amount;
			break;
		}
		case 2: {
			targetX -= this.amount;
			break;
		}
		case 3: {
			targetX += this.amount;
			break;
		}
		}
		GameData.middleList.reposition(GameData.hero, targetX, targetY);
	}

	/**
	 * Follows the type 1 cadence but uses the full computeDamage value without masking the high
	 * byte.
	 */
	private void applyDamageOverTime(final Actor actor) {
		if ((GameCanvas.tickCount - this.startTick & 0xF) != 0x0) {
			return;
		}
		final int damage = this.amount * GameData.hero.computeDamage() / 100;
		actor.currentHp -= damage;
		if (actor.currentHp <= 0) {
			actor.state = 7;
			actor.reset();
		}
		GameData.world.addDamageNumber(actor, damage, false);
	}

	/**
	 * Runs the same stun and hp drain as type 4 in apply.
	 */
	private void applyDrain(final Actor actor) {
		final Player2 p = (Player2) actor;
		p.stunned = true;
		if (p.state != 2) {
			p.state = 2;
			p.reset();
		}
		if ((GameCanvas.tickCount - this.startTick & 0x8) != 0x0) {
			return;
		}
		actor.currentHp -= p.maxLifeCap * this.amount / 100;
		if (actor.currentHp <= 0) {
			actor.state = 7;
			actor.reset();
		}
	}

	public final void applyPercentDamage(final Actor actor) {
		if (!this.active) {
			return;
		}
		switch (this.type) {
		case 5: {
			// This is not limited by interval. It subtracts amount percent of actor.attackPower on every
			// call.
			actor.currentHp -= actor.attackPower * this.amount / 100;
			break;
		}
		}
	}

	private void readFields(final DataInputStream in) throws IOException {
		// The fields after the type byte depend on the type, and an unknown type reads nothing
		// more. Type 1 reads amount unsigned, while types 2, 4 and 6 read it signed.
		this.type = in.readByte();
		switch (this.type) {
		case 1: {
			this.amount = (in.readShort() & 0xFFFF);
			// The stored value is divided by 100 into tickCount units. For example, 1500 becomes
			// 15, and values under 100 become 0, which never expires.
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.chance = in.readByte();
			break;
		}
		case 2: {
			this.amount = in.readShort();
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.chance = in.readByte();
			break;
		}
		case 3: {
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.chance = in.readByte();
			break;
		}
		case 4: {
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.amount = in.readShort();
			this.chance = in.readByte();
			break;
		}
		case 5: {
			this.amount = in.readByte();
			this.chance = in.readByte();
			break;
		}
		case 0: {
			this.active = false;
			break;
		}
		case 6: {
			// Type 6 reads no interval, so a fixed 3 ticks is used.
			this.interval = 3;
			this.amount = in.readShort();
			this.direction = in.readShort();
			this.chance = in.readByte();
			break;
		}
		}
	}

	/**
	 * Reads the same layout as readFields, but from a ByteReader.
	 */
	public final void readFrom(final ByteReader in) {
		this.type = in.readByte();
		switch (this.type) {
		case 1: {
			this.amount = (in.readShort() & 0xFFFF);
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.chance = in.readByte();
			break;
		}
		case 2: {
			this.amount = in.readShort();
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.chance = in.readByte();
			break;
		}
		case 3: {
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.chance = in.readByte();
			break;
		}
		case 4: {
			this.interval = (in.readShort() & 0xFFFF) / 100;
			this.amount = in.readShort();
			this.chance = in.readByte();
			break;
		}
		case 5: {
			this.amount = in.readByte();
			this.chance = in.readByte();
			break;
		}
		case 0: {
			this.active = false;
			break;
		}
		case 6: {
			this.interval = 3;
			this.amount = in.readShort();
			this.direction = in.readShort();
			this.chance = in.readByte();
			break;
		}
		}
	}

	/**
	 * Builds a new effect from the same per-type layout, so the three readers must be changed
	 * together.
	 */
	public static StatusEffect2 read(final DataInputStream in) throws IOException {
		final StatusEffect2 result = new StatusEffect2();
		result.type = in.readByte();
		switch (result.type) {
		case 1: {
			result.amount = (in.readShort() & 0xFFFF);
			result.interval = (in.readShort() & 0xFFFF) / 100;
			result.chance = in.readByte();
			break;
		}
		case 2: {
			result.amount = in.readShort();
			result.interval = (in.readShort() & 0xFFFF) / 100;
			result.chance = in.readByte();
			break;
		}
		case 3: {
			result.interval = (in.readShort() & 0xFFFF) / 100;
			result.chance = in.readByte();
			break;
		}
		case 4: {
			result.interval = (in.readShort() & 0xFFFF) / 100;
			result.amount = in.readShort();
			result.chance = in.readByte();
			break;
		}
		case 5: {
			result.amount = in.readByte();
			result.chance = in.readByte();
			break;
		}
		case 0: {
			result.active = false;
			break;
		}
		case 6: {
			result.interval = 3;
			result.amount = in.readShort();
			result.direction = in.readShort();
			result.chance = in.readByte();
			break;
		}
		}
		return result;
	}
}
