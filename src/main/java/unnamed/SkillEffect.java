/*
 * Applies, reverses, totals and describes an item's effects on the hero by parsing the byte list
 * in its definition's effectData, and tracks how long a timed effect lasts. The list starts with a
 * short entry count, and each entry is a short length, a short code and that code's payload. Code
 * 15 nests per-level blocks, and level picks which one is read. applyToPlayer makes lasting
 * changes, while applyEachTurn and removeEffects add and later subtract the same stat changes, so
 * each removal should follow a matching application. All parsing shares one static ByteReader that
 * each public method points at its data with setData; duration counts down from 500 through
 * tickDuration and is saved by write and read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SkillEffect {

	/**
	 * The item definition whose effectData every parsing method reads; the no-argument constructor
	 * leaves it unset until read or readWithType fills it.
	 */
	public ItemDef info;
	/**
	 * Picks which block of a code-15 entry is used, counting from 1; a value at or above the block
	 * count selects the last block, and 0 or less selects the first.
	 */
	public short level;
	/**
	 * Only carried through write and read in this class.
	 */
	public int amount;
	/**
	 * Remaining time, kept between 0 and 500: tickDuration removes 15 per call and the code-23
	 * extensions stop at 500, which also keeps it within the short that write uses.
	 */
	public int duration;

	private int counter;

	/**
	 * Optional raw bytes saved after amount; write stores a flag, a short length and the bytes,
	 * and read allocates a new array only when the flag is set.
	 */
	private byte[] data;

	/**
	 * One parser shared by all instances; each public method points it at its own item data with
	 * setData, so one parse must finish before another begins or the first loses its place.
	 */
	private static ByteReader reader;
	/**
	 * EMPTY is built without an info, so getType, getCategory and every method reading
	 * info.effectData fail on it.
	 */
	public static SkillEffect EMPTY;
	/**
	 * Added to hero.baseAttack by applyEachTurn and subtracted by removeEffects; the next three
	 * fields work the same way, except that agilityPerTurn goes to gearCrit and critPerTurn to
	 * gearEvasion, both clamped.
	 */
	public int attackPerTurn;
	public int defensePerTurn;
	public int agilityPerTurn;
	public int critPerTurn;
	public static int maxHp;
	public static boolean enabled;
	/**
	 * When true, tickDuration leaves every duration as it is and reports the effect as still
	 * running.
	 */
	public static boolean paused;
	public static int pendingCount;
	public static int queueSize;
	public static int lastTimer;
	public static int lastIndex;

	static {
		final int[] buffTypes = {
				0x00000004, 0x00000005, 0x00000008, 0x00000009, 0x0000000A
		};
		final byte[][] buffColors = {
				{ 0, 0, 0, 35 },
				{ 0, 0, 0, 15 },
				{ 0, 0, 0, 1 },
				{ 0, 0, 0, 1 },
				{ 0, 0, 0, 1 }
		};
		SkillEffect.reader = new ByteReader();
		EMPTY = new SkillEffect();
	}

	/**
	 * Looks the definition up by item id through GameData.getItem; like the other constructors, it
	 * starts at level 1, amount 1 and the full duration of 500.
	 */
	public SkillEffect(final short type) {
		this.level = 1;
		this.amount = 1;
		this.duration = 500;
		this.info = GameData.getItem(type);
	}

	public SkillEffect(final ItemDef info) {
		this.level = 1;
		this.amount = 1;
		this.duration = 500;
		this.info = info;
	}

	/**
	 * Leaves info null, so read or readWithType must run before any method that touches info.
	 */
	public SkillEffect() {
		this.level = 1;
		this.amount = 1;
		this.duration = 500;
	}

	/**
	 * Returns false once the countdown goes below zero, and then stores 0. Starting from 500, the
	 * 33rd call leaves 5 and returns true; the 34th reaches -10, stores 0 and returns false. A
	 * duration of 15 reaches exactly 0 and still returns true.
	 */
	public final boolean tickDuration() {
		if (SkillEffect.paused) {
			return true;
		}
		this.duration -= 15;
		if (this.duration < 0) {
			this.duration = 0;
			return false;
		}
		return true;
	}

	/**
	 * Extends the duration by delta with the same upper cap of 500 that the code-23 paths use.
	 */
	private void addDuration(final int delta) {
		this.duration += delta;
		if (this.duration >= 500) {
			this.duration = 500;
		}
	}

	public final short getType() {
		return this.info.id;
	}

	public final int getCategory() {
		return this.info.category;
	}

	/**
	 * Makes the item's lasting changes: each entry's code changes current or maximum values on the
	 * hero, and recalcStats then rebuilds derived stats. Entry lengths are read and dropped, so
	 * the data must hold only the codes listed here, because another code's payload would not be
	 * consumed.
	 */
	public final void applyToPlayer() {
		final Player2 hero = GameData.hero;
		// Both caps are taken before any entry runs, so items 21 and 30 can report the cap before
		// and after the change.
		final int maxLifeCap = hero.maxLifeCap;
		final int maxInnerPower = hero.maxInnerPower;
		SkillEffect.reader.setData(this.info.effectData);
		for (short effectCount = SkillEffect.reader.readShort(), i = 0; i < effectCount; ++i) {
			// The entry length is not needed here because each case reads exactly its own payload.
			SkillEffect.reader.readShort();
			switch (SkillEffect.reader.readShort()) {
				case 0: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.addHp(val);
					continue;
				}
				case 1: {
					GameData.hero.restoreHp();
					continue;
				}
				case 2: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.addInner(val);
					continue;
				}
				case 3: {
					GameData.hero.restoreInner();
					continue;
				}
				// In this path code 4 raises maxHp; applyEffect sends the same code to baseHp, so
				// what a code changes depends on which method reads it.
				case 4: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.maxHp += val;
					continue;
				}
				case 5: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.maxInner += val;
					continue;
				}
				case 6: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.maxAttack += val;
					continue;
				}
				case 7: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.maxDefense += val;
					continue;
				}
				case 8: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.critBonus += val;
					continue;
				}
				case 9: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.hitBonus += val;
					continue;
				}
				case 10: {
					final int val = SkillEffect.reader.readInt();
					GameData.hero.evasionBonus += val;
					// Evasion bonus is clamped after each addition; 95 plus 10 stores 100.
					if (GameData.hero.evasionBonus > 100) {
						GameData.hero.evasionBonus = 100;
						continue;
					}
					continue;
				}
				case 11: {
					StatusEffect2.endEffect(GameData.hero);
					GameData.hero.statusEffect = null;
					continue;
				}
				// Code 14 carries only a string, which is read and dropped so the next entry
				// starts at the right byte.
				case 14: {
					SkillEffect.reader.readUTF();
					continue;
				}
				case 20: {
					// Adds amounts equal to the full life and inner-power caps.
					GameData.hero.addHp(GameData.hero.maxLifeCap);
					GameData.hero.addInner(GameData.hero.maxInnerPower);
					continue;
				}
				// Rage grows only while equipment slot 3 is filled, and stops at 100; with rage
				// 90, a value of 25 stores 100. The value is read either way so the reader stays
				// aligned.
				case 26: {
					final int val = SkillEffect.reader.readInt();
					if (hero.equippedItems[3] != null) {
						hero.rage += val;
						if (hero.rage >= 100) {
							hero.rage = 100;
						}
					}
					continue;
				}
			}
		}
		// Runs after all entries so derived stats reflect every change at once.
		hero.recalcStats();
		if (this.info.id == 21) {
			GameData.world.showLifeCapRaised(maxLifeCap, hero.maxLifeCap);
		}
		if (this.info.id == 30) {
			GameData.world.showInnerPowerCapRaised(maxInnerPower, hero.maxInnerPower);
		}
		// Item 127 also fills rage through fillRage, apart from its entries.
		if (this.info.id == 127) {
			GameData.hero.fillRage();
		}
	}

	/**
	 * Reads this item's data but changes the hero and the given effect. Code 3 fills inner power;
	 * code 23 extends skillEffect's duration by the value plus hero.rechargeBonus, capped at 500.
	 * Other codes are not skipped.
	 */
	public final void applyImmediate(SkillEffect skillEffect) {
		SkillEffect.reader.setData(this.info.effectData);
		// Both handled codes have fixed payloads, so each entry's length is read and dropped.
		short count = SkillEffect.reader.readShort();
		for (int i = 0; i < count; ++i) {
			SkillEffect.reader.readShort();
			switch (SkillEffect.reader.readShort()) {
				case 3: {
					GameData.hero.innerPower = GameData.hero.maxInnerPower;
					continue;
				}
				case 23: {
					GameScreen.cheatEnabled = true;
					// For example, duration 400 with value 80 and rechargeBonus 30 gives 510, which
					// is cut to 500.
					skillEffect.duration = skillEffect.duration + SkillEffect.reader.readInt() + GameData.hero.rechargeBonus;
					if (skillEffect.duration >= 500) {
						skillEffect.duration = 500;
					}
					continue;
				}
			}
		}
	}

	/**
	 * Matches code 24 of applyEffect: sets hpRecovery to the value rather than adding to it.
	 */
	private static void setHpRecovery(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.hpRecovery = val;
	}

	/**
	 * Matches code 24 of removeEffect; the value is read only to move past it, and recovery
	 * becomes 0 whatever it was.
	 */
	private static void clearHpRecovery(final ByteReader byReader) {
		byReader.readInt();
		GameData.hero.hpRecovery = 0;
	}

	/**
	 * Matches code 25 of applyEffect, setting inner recovery outright.
	 */
	private static void setInnerRecovery(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.innerRecovery = val;
	}

	/**
	 * Matches code 25 of removeEffect: reads past the value and zeroes inner recovery.
	 */
	private static void clearInnerRecovery(final ByteReader byReader) {
		byReader.readInt();
		GameData.hero.innerRecovery = 0;
	}

	// Replaces the hero's last part images with the ones listed in the data
	private static void swapImages(final ByteReader byReader) {
		// The payload is a count byte followed by that many short image ids. The first id goes
		// into the last slot and the second into the slot before it, so the count must not exceed
		// the number of image slots.
		final byte count = byReader.readByte();
		final Player2 hero = GameData.hero;
		final int last = hero.images.length - 1;
		final ImageBank cache = ImageBank.getInstance();
		// The sprite spec's id list is updated alongside the loaded images, slot for slot.
		final ImageSpec record = (ImageSpec) GameData2.getInstance().getSpec(hero.action.spriteResId);
		for (int i = 0; i < count; ++i) {
			final short imageId = byReader.readShort();
			// The old image is held until the new one is stored, then handed back to the ImageBank
			// with releaseImage.
			final Image old = hero.images[last - i];
			hero.images[last - i] = cache.getImage(imageId);
			record.imageIds[last - i] = imageId;
			cache.releaseImage(old);
		}
	}

	/**
	 * Same per-code actions as applyToPlayer, but for count entries from the given reader's
	 * current position, without the recalcStats call and the item-id checks that follow it there.
	 */
	private void applyToPlayerEntries(final ByteReader byReader, final int count) {
		for (int i = 0; i < count; ++i) {
			byReader.readShort();
			switch (byReader.readShort()) {
				case 0: {
					final int val = byReader.readInt();
					GameData.hero.addHp(val);
					continue;
				}
				case 1: {
					GameData.hero.restoreHp();
					continue;
				}
				case 2: {
					final int val = byReader.readInt();
					GameData.hero.addInner(val);
					continue;
				}
				case 3: {
					GameData.hero.restoreInner();
					continue;
				}
				case 4: {
					final int val = byReader.readInt();
					GameData.hero.maxHp += val;
					continue;
				}
				case 5: {
					final int val = byReader.readInt();
					GameData.hero.maxInner += val;
					continue;
				}
				case 6: {
					final int val = byReader.readInt();
					GameData.hero.maxAttack += val;
					continue;
				}
				case 7: {
					final int val = byReader.readInt();
					GameData.hero.maxDefense += val;
					continue;
				}
				case 8: {
					final int val = byReader.readInt();
					GameData.hero.critBonus += val;
					continue;
				}
				case 9: {
					final int val = byReader.readInt();
					GameData.hero.hitBonus += val;
					continue;
				}
				case 10: {
					final int val = byReader.readInt();
					GameData.hero.evasionBonus += val;
					if (GameData.hero.evasionBonus > 100) {
						GameData.hero.evasionBonus = 100;
						continue;
					}
					continue;
				}
				case 11: {
					StatusEffect2.endEffect(GameData.hero);
					GameData.hero.statusEffect = null;
					continue;
				}
				case 14: {
					byReader.readUTF();
					continue;
				}
				case 20: {
					GameData.hero.addHp(GameData.hero.maxLifeCap);
					GameData.hero.addInner(GameData.hero.maxInnerPower);
					continue;
				}
				case 26: {
					final int val = byReader.readInt();
					final Player2 hero = GameData.hero;
					if (hero.equippedItems[3] != null) {
						hero.rage += val;
						if (hero.rage >= 100) {
							hero.rage = 100;
						}
					}
					continue;
				}
			}
		}
	}

	/**
	 * Same per-code actions as applyImmediate for count entries at the reader's current position;
	 * the duration change goes to effect.
	 */
	private static void applyInstant(final SkillEffect effect, final ByteReader byReader, final int count) {
		for (int i = 0; i < count; ++i) {
			byReader.readShort();
			switch (byReader.readShort()) {
				case 3: {
					GameData.hero.innerPower = GameData.hero.maxInnerPower;
					continue;
				}
				case 23: {
					GameScreen.cheatEnabled = true;
					effect.duration = effect.duration + byReader.readInt() + GameData.hero.rechargeBonus;
					if (effect.duration >= 500) {
						effect.duration = 500;
					}
					continue;
				}
			}
		}
	}

	/**
	 * Returns seven totals in the slot order set by accumulateStat for the given level. The level
	 * is swapped in so code-15 entries pick that level's block, and the saved level is put back
	 * afterwards. For example, an entry with code 6 and value 12 gives result[0] == 12.
	 */
	public final int[] computeStats(int level) {
		final short savedLevel = this.level;
		this.level = (short) level;
		final int[] array = new int[7];
		SkillEffect.reader.setData(this.info.effectData);
		for (short count = SkillEffect.reader.readShort(), i = 0; i < count; ++i) {
			// The entry length is read first and passed down, so codes with no stat slot can be
			// skipped by length.
			accumulateStat(SkillEffect.reader, array, SkillEffect.reader.readShort());
		}
		this.level = savedLevel;
		return array;
	}

	/**
	 * Adds this item's stats at its current level into the caller's array instead of a fresh one.
	 */
	private void accumulateStats(final int[] array) {
		SkillEffect.reader.setData(this.info.effectData);
		for (short count = SkillEffect.reader.readShort(), i = 0; i < count; ++i) {
			accumulateStat(SkillEffect.reader, array, SkillEffect.reader.readShort());
		}
	}

	/**
	 * Adds count entries from the reader's current position into the array.
	 */
	private void accumulateStatsN(final ByteReader byReader, final int count, final int[] array) {
		for (int i = 0; i < count; ++i) {
			accumulateStat(byReader, array, byReader.readShort());
		}
	}

	/**
	 * length is the entry length including its code, so codes without a case skip length-2 bytes.
	 * Stat codes add their int to a fixed slot: 6→0, 7→1, 4→2, 5→3, 9→4, 8→5, 10→6. The array
	 * needs at least 7 slots.
	 */
	private void accumulateStat(final ByteReader byReader, final int[] array, final int length) {
		switch (byReader.readShort()) {
			case 4: {
				array[2] += byReader.readInt();
				return;
			}
			case 5: {
				array[3] += byReader.readInt();
				return;
			}
			case 6: {
				array[0] += byReader.readInt();
				return;
			}
			case 7: {
				array[1] += byReader.readInt();
				return;
			}
			case 8: {
				array[5] += byReader.readInt();
				return;
			}
			case 9: {
				array[4] += byReader.readInt();
				return;
			}
			case 10: {
				array[6] += byReader.readInt();
				return;
			}
			// Selects a level block the same way applyMode does, adds that block's entries
			// recursively, then skips the later blocks so the reader ends after the whole entry.
			case 15: {
				short level = this.level;
				final int blockCount = byReader.readByte();
				if (level >= blockCount) {
					level = (short) blockCount;
				}
				for (int i = 1; i < level; ++i) {
					final short skipLength = byReader.readShort();
					byReader.skip(skipLength);
				}
				// Four header fields of the chosen block are read and not used; only the entry
				// count after them matters.
				byReader.readShort();
				byReader.readByte();
				byReader.readShort();
				byReader.readByte();
				final byte entryCount = byReader.readByte();
				final StringBuffer sb = new StringBuffer();
				for (int j = 0; j < entryCount; ++j) {
					accumulateStat(byReader, array, byReader.readShort());
				}
				// Math.max starts the skip at block 2 when level is 0 or less, since block 1 was
				// the one just read; with level 2 of 4 blocks, blocks 3 and 4 are skipped.
				for (int i = Math.max(level, 1) + 1; i <= blockCount; ++i) {
					final short restLength = byReader.readShort();
					byReader.skip(restLength);
				}
				return;
			}
			default: {
				// Moves past the rest of the entry; length counts the two code bytes already read.
				byReader.skip(length - 2);
			}
		}
	}

	/**
	 * Applies every entry through applyEffect, which throws on codes it does not know, then adds
	 * the per-turn fields. removeEffects subtracts the same changes, so calls to the two should
	 * pair up.
	 */
	public final void applyEachTurn() {
		SkillEffect.reader.setData(this.info.effectData);
		for (short count = SkillEffect.reader.readShort(), i = 0; i < count; ++i) {
			SkillEffect.reader.readShort();
			applyEffect(SkillEffect.reader);
		}
		final Player2 hero = GameData.hero;
		hero.baseAttack += this.attackPerTurn;
		hero.baseDefense += this.defensePerTurn;
		hero.gearCrit += this.agilityPerTurn;
		// gearCrit and gearEvasion clamp at 100 here and at 0 in removeEffects, and neither clamp is
		// undone. 95 plus 10 stops at 100, and taking the 10 off later leaves 90.
		if (hero.gearCrit > 100) {
			hero.gearCrit = 100;
		}
		hero.gearEvasion += this.critPerTurn;
		if (hero.gearEvasion > 100) {
			hero.gearEvasion = 100;
		}
		// Item 120 holds damageCutPercent at 30 only while inner power and duration remain and sets it to
		// 0 otherwise, overwriting any code 22 change.
		if (this.info.id == 120) {
			if (hero.innerPower > 0 && this.duration > 0) {
				GameData.hero.damageCutPercent = 30;
				hero.showEffect = true;
			} else {
				GameData.hero.damageCutPercent = 0;
				hero.showEffect = false;
			}
		}
		// Category 3 also freezes the world's monsters each time this runs.
		if (this.info.category == 3) {
			GameData.world.freezeMonsters();
		}
	}

	/**
	 * True for categories 0, 7, 8 and 9, through isPositiveType.
	 */
	public final boolean isPositive() {
		return isPositiveType(this.info.category);
	}

	/**
	 * Static form of the category test, for callers that hold only a category.
	 */
	public static boolean isPositiveType(final int category) {
		return category == 0 || category == 8 || category == 9 || category == 7;
	}

	public static boolean isSpecialEffect(final short itemId) {
		return itemId == 21 || itemId == 30 || itemId == 32 || itemId == 33;
	}

	public static boolean isRemovable(final short itemId) {
		return itemId == 17 || itemId == 19 || itemId == 18 || itemId == 20 || itemId == 127;
	}

	/**
	 * Same category test as isActiveBuff, without the item-127 exclusion.
	 */
	private static boolean isBuffType(final int category) {
		return category == 0 || category == 8 || category == 9;
	}

	/**
	 * Narrower than isPositive: category 7 is left out, and item 127 never counts even in
	 * categories 0, 8 or 9.
	 */
	public final boolean isActiveBuff() {
		final byte category = this.info.category;
		return (category == 0 || category == 8 || category == 9) && this.info.id != 127;
	}

	/**
	 * Walks top-level entries until the first code-15 entry and reports whether a block above the
	 * current level exists; 3 blocks at level 2 give true, and at level 3 false. An item with no
	 * code-15 entry gives false.
	 */
	public final boolean isStackable() {
		SkillEffect.reader.setData(this.info.effectData);
		final short count = SkillEffect.reader.readShort();
		for (int i = 0; i < count; ++i) {
			final short length = SkillEffect.reader.readShort();
			if (SkillEffect.reader.readShort() != 15) {
				// Other entries are skipped by their length minus the two code bytes just read.
				SkillEffect.reader.skip(length - 2);
			} else {
				final byte blockCount = SkillEffect.reader.readByte();
				if (this.level >= blockCount) {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies count entries from the reader's position, dropping each entry length.
	 */
	private void applyEffects(final ByteReader byReader, final int count) {
		for (int i = 0; i < count; ++i) {
			byReader.readShort();
			applyEffect(byReader);
		}
	}

	/**
	 * Reverses applyEachTurn: each entry goes through removeEffect, the per-turn fields are
	 * subtracted, and the crit and evasion totals are kept from going below 0.
	 */
	public final void removeEffects() {
		SkillEffect.reader.setData(this.info.effectData);
		for (short count = SkillEffect.reader.readShort(), i = 0; i < count; ++i) {
			SkillEffect.reader.readShort();
			removeEffect(SkillEffect.reader);
		}
		final Player2 hero = GameData.hero;
		hero.baseAttack -= this.attackPerTurn;
		hero.baseDefense -= this.defensePerTurn;
		hero.gearCrit -= this.agilityPerTurn;
		if (hero.gearCrit < 0) {
			hero.gearCrit = 0;
		}
		hero.gearEvasion -= this.critPerTurn;
		if (hero.gearEvasion < 0) {
			hero.gearEvasion = 0;
		}
		// Item 120's damage cut and display flag are switched off here, whatever its inner-power
		// state.
		if (this.info.id == 120) {
			hero.showEffect = false;
			GameData.hero.damageCutPercent = 0;
		}
	}

	/**
	 * Removes count entries from the reader's position, dropping each entry length.
	 */
	private void removeEffectList(final ByteReader byReader, final int count) {
		for (int i = 0; i < count; ++i) {
			byReader.readShort();
			removeEffect(byReader);
		}
	}

	/**
	 * Builds one text from all top-level entries of the item's data.
	 */
	public final String describe() {
		SkillEffect.reader.setData(this.info.effectData);
		final StringBuffer sb = new StringBuffer();
		final int count = SkillEffect.reader.readShort();
		appendDescriptions(SkillEffect.reader, count, sb);
		return sb.toString();
	}

	/**
	 * A space follows a text only when the text is not empty and it is not the last entry; texts
	 * "A", "", "B" give "A B". A null result adds nothing.
	 */
	private void appendDescriptions(final ByteReader byReader, final int count, final StringBuffer sb) {
		final int last = count - 1;
		for (int i = 0; i < count; ++i) {
			final short length = byReader.readShort();
			final String text = describeEffect(byReader, length);
			if (text != null) {
				sb.append(text);
				if (text.length() > 0 && i != last) {
					sb.append(" ");
				}
			}
		}
	}

	/**
	 * Layout: short item id, short level, int amount, a boolean for data followed by its short
	 * length and bytes when present, then the duration as a short. read expects this exact order.
	 */
	public final void write(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeShort(this.info.id);
		dataOutputStream.writeShort(this.level);
		dataOutputStream.writeInt(this.amount);
		if (this.data != null) {
			dataOutputStream.writeBoolean(true);
			dataOutputStream.writeShort(this.data.length);
			dataOutputStream.write(this.data);
		} else {
			dataOutputStream.writeBoolean(false);
		}
		dataOutputStream.writeShort(this.duration);
	}

	/**
	 * Reads the layout that write produces, looking the definition up from the stored id. When the
	 * data flag is false, data keeps whatever it held before.
	 */
	public final void read(final DataInputStream dataInputStream) throws IOException {
		this.info = GameData.getItem(dataInputStream.readShort());
		this.level = dataInputStream.readShort();
		this.amount = dataInputStream.readInt();
		if (dataInputStream.readBoolean()) {
			dataInputStream.readFully(this.data = new byte[dataInputStream.readShort()]);
		}
		this.duration = dataInputStream.readShort();
	}

	/**
	 * Same layout as read, for a caller that has already consumed the leading item id and passes
	 * it in.
	 */
	private void readWithType(final DataInputStream dataInputStream, final short id) throws IOException {
		this.info = GameData.getItem(id);
		this.level = dataInputStream.readShort();
		this.amount = dataInputStream.readInt();
		if (dataInputStream.readBoolean()) {
			dataInputStream.readFully(this.data = new byte[dataInputStream.readShort()]);
		}
		this.duration = dataInputStream.readShort();
	}

	/**
	 * Builds the text for one entry; its length is used to skip code 19 and
	 * unknown codes. Returns null for code 19 so no separator follows, and "" for code 14 and
	 * unknown codes.
	 */
	private String describeEffect(final ByteReader byReader, final int length) {
		switch (byReader.readShort()) {
			case 0: {
				final int val = byReader.readInt();
				return new StringBuffer("Bổ sung tánh mạng:").append(val).toString();
			}
			case 1: {
				return "Đầy tánh mạng";
			}
			case 2: {
				final int val = byReader.readInt();
				return new StringBuffer("Bổ sung nội lực").append(val).toString();
			}
			case 3: {
				return "Đầy nội lực";
			}
			case 4: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng tánh mạng max").append(val).toString();
			}
			case 5: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng nội lực max").append(val).toString();
			}
			case 6: {
				final int val = byReader.readInt();
				return new StringBuffer("Lực công kích").append(val).toString();
			}
			case 7: {
				final int val = byReader.readInt();
				return new StringBuffer("Lực phòng ngự").append(val).toString();
			}
			case 8: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Tỉ lệ Bạo kích").append(val).toString();
			}
			case 9: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Tỉ lệ trúng mục tiêu").append(val).toString();
			}
			case 10: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Tỉ lệ né tránh").append(val).toString();
			}
			case 11: {
				return "Xóa bỏ trạng thái bất lương";
			}
			case 12: {
				final StatusEffect2 statusEffect2 = new StatusEffect2();
				statusEffect2.readFrom(byReader);
				final StringBuffer sb = new StringBuffer();
				sb.append("Phần trăm").append(statusEffect2.chance).append("Tỷ lệ");
				if (statusEffect2.type == 1) {
					sb.append("Thiêu cháy địch nhân");
				}
				if (statusEffect2.type == 2) {
					sb.append("Giảm tốc độ địch nhân");
				}
				if (statusEffect2.type == 3) {
					sb.append("Định thân địch nhân");
				}
				return sb.toString();
			}
			case 13: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng tốc độ").append(val).toString();
			}
			case 14: {
				byReader.readUTF();
				return "";
			}
			// A level entry's text is the joined text of the chosen block's entries, built by
			// applyMode in mode 2.
			case 15: {
				return this.applyMode(byReader, 2);
			}
			case 19: {
				byReader.skip(length - 2);
				return null;
			}
			case 20: {
				return "Hồi sinh";
			}
			case 23: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Linh lực").append(val).toString();
			}
			case 26: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Thần lực").append(val).toString();
			}
			default: {
				byReader.skip(length - 2);
				return "";
			}
		}
	}

	/**
	 * Same texts as describeEffect, for a caller that has already read the entry's code and passes
	 * it with the entry length.
	 */
	private String describeEffectByCode(final ByteReader byReader, final int code, final int length) {
		switch (code) {
			case 0: {
				final int val = byReader.readInt();
				return new StringBuffer("Bổ sung tánh mạng:").append(val).toString();
			}
			case 1: {
				return "Đầy tánh mạng";
			}
			case 2: {
				final int val = byReader.readInt();
				return new StringBuffer("Bổ sung nội lực").append(val).toString();
			}
			case 3: {
				return "Đầy nội lực";
			}
			case 4: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng tánh mạng max").append(val).toString();
			}
			case 5: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng nội lực max").append(val).toString();
			}
			case 6: {
				final int val = byReader.readInt();
				return new StringBuffer("Lực công kích").append(val).toString();
			}
			case 7: {
				final int val = byReader.readInt();
				return new StringBuffer("Lực phòng ngự").append(val).toString();
			}
			case 8: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Tỉ lệ Bạo kích").append(val).toString();
			}
			case 9: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Tỉ lệ trúng mục tiêu").append(val).toString();
			}
			case 10: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Tỉ lệ né tránh").append(val).toString();
			}
			case 11: {
				return "Xóa bỏ trạng thái bất lương";
			}
			case 12: {
				final StatusEffect2 statusEffect2 = new StatusEffect2();
				statusEffect2.readFrom(byReader);
				final StringBuffer sb = new StringBuffer();
				sb.append("Phần trăm").append(statusEffect2.chance).append("Tỷ lệ");
				if (statusEffect2.type == 1) {
					sb.append("Thiêu cháy địch nhân");
				}
				if (statusEffect2.type == 2) {
					sb.append("Giảm tốc độ địch nhân");
				}
				if (statusEffect2.type == 3) {
					sb.append("Định thân địch nhân");
				}
				return sb.toString();
			}
			case 13: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng tốc độ").append(val).toString();
			}
			case 14: {
				byReader.readUTF();
				return "";
			}
			case 15: {
				return this.applyMode(byReader, 2);
			}
			case 19: {
				byReader.skip(length - 2);
				return null;
			}
			case 20: {
				return "Hồi sinh";
			}
			case 23: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Linh lực").append(val).toString();
			}
			case 26: {
				final int val = byReader.readInt();
				return new StringBuffer("Tăng Thần lực").append(val).toString();
			}
			default: {
				byReader.skip(length - 2);
				return "";
			}
		}
	}

	/**
	 * Reads one int and passes it to hero.addHp, as code 0 does in applyToPlayer.
	 */
	private static void addHp(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.addHp(val);
	}

	/**
	 * Text for code 0, the same as describeEffect builds.
	 */
	private static String describeHpBonus(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Bổ sung tánh mạng:").append(val).toString();
	}

	private static void addMp(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.addInner(val);
	}

	private static String describeMp(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Bổ sung nội lực").append(val).toString();
	}

	private static void restoreHp() {
		GameData.hero.restoreHp();
	}

	private static String describeRestoreHp() {
		return "Đầy tánh mạng";
	}

	private static void restoreInner() {
		GameData.hero.restoreInner();
	}

	private static String describeRestoreInner() {
		return "Đầy nội lực";
	}

	/**
	 * Matches code 4 of applyEffect, which raises baseHp; reduceBaseHp is its counterpart in
	 * removeEffect.
	 */
	private static void addBaseHp(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseHp += val;
	}

	private static void reduceBaseHp(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseHp -= val;
	}

	private static void addMaxHp(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.maxHp += val;
	}

	private static String describeMaxHp(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng tánh mạng max").append(val).toString();
	}

	/**
	 * Matches code 4 of accumulateStat: adds the value to slot 2.
	 */
	private static void addStatC(final ByteReader byReader, final int[] array) {
		array[2] += byReader.readInt();
	}

	/**
	 * Matches code 5 of applyEffect; reduceBaseInnerPower is its counterpart.
	 */
	private static void addBaseInnerPower(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseInnerPower += val;
	}

	private static void reduceBaseInnerPower(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseInnerPower -= val;
	}

	private static void addMaxInner(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.maxInner += val;
	}

	private static String describeMaxInner(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng nội lực max").append(val).toString();
	}

	/**
	 * Matches code 5 of accumulateStat: adds the value to slot 3.
	 */
	private static void addStatD(final ByteReader byReader, final int[] array) {
		array[3] += byReader.readInt();
	}

	private static void addBaseAttack(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseAttack += val;
	}

	private static void reduceBaseAttack(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseAttack -= val;
	}

	private static void addMaxAttack(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.maxAttack += val;
	}

	private static String describeMaxAttack(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Lực công kích").append(val).toString();
	}

	/**
	 * Matches code 6 of accumulateStat: adds the value to slot 0.
	 */
	private static void addStatA(final ByteReader byReader, final int[] array) {
		array[0] += byReader.readInt();
	}

	private static void addBaseDefense(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseDefense += val;
	}

	private static void reduceBaseDefense(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.baseDefense -= val;
	}

	/**
	 * Adds to maxDefense, as code 7 does in applyToPlayer.
	 */
	private static void addLuck(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.maxDefense += val;
	}

	private static String describeLuck(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Lực phòng ngự").append(val).toString();
	}

	/**
	 * Matches code 7 of accumulateStat: adds the value to slot 1.
	 */
	private static void addStatB(final ByteReader byReader, final int[] array) {
		array[1] += byReader.readInt();
	}

	/**
	 * Matches code 8 of applyEffect, adding to gearCrit without the clamp applyEachTurn uses.
	 */
	private static void addBaseAgility(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.gearCrit += val;
	}

	private static void reduceBaseAgility(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.gearCrit -= val;
	}

	private static void addCrit(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.critBonus += val;
	}

	private static String describeCrit(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng Tỉ lệ Bạo kích").append(val).toString();
	}

	/**
	 * Matches code 8 of accumulateStat: adds the value to slot 5.
	 */
	private static void addStatF(final ByteReader byReader, final int[] array) {
		array[5] += byReader.readInt();
	}

	/**
	 * Matches code 9 of applyEffect, adding to gearHit.
	 */
	private static void addEvade(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.gearHit += val;
	}

	private static void reduceEvade(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.gearHit -= val;
	}

	/**
	 * Adds to hitBonus, as code 9 does in applyToPlayer.
	 */
	private static void addRegen(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.hitBonus += val;
	}

	private static String describeRegen(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng Tỉ lệ trúng mục tiêu").append(val).toString();
	}

	/**
	 * Matches code 9 of accumulateStat: adds the value to slot 4.
	 */
	private static void addStatE(final ByteReader byReader, final int[] array) {
		array[4] += byReader.readInt();
	}

	/**
	 * Matches code 10 of applyEffect, adding to gearEvasion with no clamp.
	 */
	private static void addBaseCrit(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.gearEvasion += val;
	}

	private static void reduceBaseCrit(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.gearEvasion -= val;
	}

	/**
	 * Matches code 26: rage grows only with equipment slot 3 filled and is capped at 100, and the
	 * value is read either way.
	 */
	private static void addRage(final ByteReader byReader) {
		final int val = byReader.readInt();
		final Player2 hero = GameData.hero;
		if (hero.equippedItems[3] != null) {
			hero.rage += val;
			if (hero.rage >= 100) {
				hero.rage = 100;
			}
		}
	}

	private static String describeRage(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng Thần lực").append(val).toString();
	}

	private static String describeEnergy(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng Linh lực").append(val).toString();
	}

	/**
	 * Matches code 10 of applyToPlayer, clamping the evasion bonus at 100.
	 */
	private static void addEvasionBonus(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.evasionBonus += val;
		if (GameData.hero.evasionBonus > 100) {
			GameData.hero.evasionBonus = 100;
		}
	}

	private static String describeEvasionBonus(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng Tỉ lệ né tránh").append(val).toString();
	}

	/**
	 * Matches code 10 of accumulateStat: adds the value to slot 6.
	 */
	private static void addStatG(final ByteReader byReader, final int[] array) {
		array[6] += byReader.readInt();
	}

	/**
	 * Matches code 13 of applyEffect: the movement action gets a step of the value plus moveBase,
	 * then the hero's current action is bound again. A value of 3 with moveBase 2 adds a step of
	 * 5.
	 */
	private static void addSpeedBonus(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.stateActions[1].addStep(val + GameData.hero.moveBase);
		GameData.hero.action.bind(GameData.hero);
		GameData.hero.speedBonus += val;
	}

	/**
	 * Counterpart of addSpeedBonus; it passes -value - moveBase, so it cancels the earlier step
	 * only if moveBase has not changed in between. With value 3 and moveBase 2 it adds -5.
	 */
	private static void reduceSpeedBonus(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.stateActions[1].addStep(-val - GameData.hero.moveBase);
		GameData.hero.action.bind(GameData.hero);
		GameData.hero.speedBonus -= val;
	}

	private static String describeSpeedBonus(final ByteReader byReader) {
		final int val = byReader.readInt();
		return new StringBuffer("Tăng tốc độ").append(val).toString();
	}

	private static void clearBadState() {
		StatusEffect2.endEffect(GameData.hero);
		GameData.hero.statusEffect = null;
	}

	private static String describeClear() {
		return "Xóa bỏ trạng thái bất lương";
	}

	/**
	 * Matches code 12: the StatusEffect2 read from the payload becomes the hero's attack effect.
	 */
	private static void setAttackEffect(final ByteReader byReader) {
		final StatusEffect2 effect = new StatusEffect2();
		effect.readFrom(byReader);
		GameData.hero.attackEffect = effect;
	}

	/**
	 * The payload is parsed into a throwaway object only to move past it before the attack effect
	 * is cleared.
	 */
	private static void clearAttackEffect(final ByteReader byReader) {
		new StatusEffect2().readFrom(byReader);
		GameData.hero.attackEffect = null;
	}

	private static String describeAttackEffect(final ByteReader byReader) {
		final StatusEffect2 statusEffect2 = new StatusEffect2();
		statusEffect2.readFrom(byReader);
		final StringBuffer sb = new StringBuffer();
		sb.append("Phần trăm").append(statusEffect2.chance).append("Tỷ lệ");
		if (statusEffect2.type == 1) {
			sb.append("Thiêu cháy địch nhân");
		}
		if (statusEffect2.type == 2) {
			sb.append("Giảm tốc độ địch nhân");
		}
		if (statusEffect2.type == 3) {
			sb.append("Định thân địch nhân");
		}
		return sb.toString();
	}

	/**
	 * Code 14 carries only a string, which is read and dropped.
	 */
	private static void skipEffect(final ByteReader byReader) {
		byReader.readUTF();
	}

	private static String describeSkip(final ByteReader byReader) {
		byReader.readUTF();
		return "";
	}

	/**
	 * Matches code 20, adding amounts equal to both caps.
	 */
	private static void revive() {
		GameData.hero.addHp(GameData.hero.maxLifeCap);
		GameData.hero.addInner(GameData.hero.maxInnerPower);
	}

	private static String describeRevive() {
		return "Hồi sinh";
	}

	/**
	 * Mode 0 of applyMode, used for nested code-15 entries.
	 */
	private void applyAll(final ByteReader reader) {
		this.applyMode(reader, 0);
	}

	// mode 0 applies, 1 removes, 2 describes the effects of the current level
	private String applyMode(final ByteReader byReader, int mode) {
		// The level is capped at the block count; with 4 blocks and level 6, blocks 1 to 3 are
		// skipped and block 4 is used.
		short level = this.level;
		byte blockCount = byReader.readByte();
		if (level >= blockCount) {
			level = (short) blockCount;
		}
		for (int i = 1; i < level; ++i) {
			final short skipLength = byReader.readShort();
			byReader.skip(skipLength);
		}
		// Four header fields of the chosen block are read and not used; the entry count follows
		// them.
		byReader.readShort();
		byReader.readByte();
		byReader.readShort();
		byReader.readByte();
		final byte entryCount = byReader.readByte();
		final StringBuffer sb = new StringBuffer();
		for (int j = 0; j < entryCount; ++j) {
			// length is the entry's byte length including its two-byte code. Only the describe path
			// uses it, to skip code 19 and unknown payloads.
			final short length = byReader.readShort();
			switch (mode) {
				case 0: {
					applyEffect(byReader);
					break;
				}
				case 1: {
					removeEffect(byReader);
					break;
				}
				case 2: {
					final String text = describeEffect(byReader, length);
					if (text != null) {
						sb.append(text);
						// Unlike appendDescriptions, an empty text also gets a separator here;
						// only a null text and the last entry get none.
						if (j != entryCount - 1) {
							sb.append(" ");
						}
					}
					break;
				}
			}
		}
		// Skips the blocks after the chosen one so the reader ends after the whole entry; Math.max
		// treats a level of 0 or less as block 1.
		for (int k = Math.max(level, 1) + 1; k <= blockCount; ++k) {
			final short restLength = byReader.readShort();
			byReader.skip(restLength);
		}
		return sb.toString();
	}

	/**
	 * Mode 1 of applyMode, reversing the chosen block's entries.
	 */
	private void removeMode(final ByteReader reader) {
		this.applyMode(reader, 1);
	}

	/**
	 * Mode 2 of applyMode, returning the chosen block's text.
	 */
	private String describeMode(final ByteReader reader) {
		return this.applyMode(reader, 2);
	}

	/**
	 * Same as case 15 of accumulateStat, for a reader positioned just after the code.
	 */
	private void accumulateStatsList(final ByteReader byReader, final int[] array) {
		short level = this.level;
		final byte blockCount = byReader.readByte();
		if (level >= blockCount) {
			level = blockCount;
		}
		for (int i = 1; i < level; ++i) {
			final short skipLength = byReader.readShort();
			byReader.skip(skipLength);
		}
		byReader.readShort();
		byReader.readByte();
		byReader.readShort();
		byReader.readByte();
		final byte entryCount = byReader.readByte();
		final StringBuffer sb = new StringBuffer();
		for (int j = 0; j < entryCount; ++j) {
			accumulateStat(byReader, array, byReader.readShort());
		}
		for (int k = Math.max(level, 1) + 1; k <= blockCount; ++k) {
			final short restLength = byReader.readShort();
			byReader.skip(restLength);
		}
	}

	/**
	 * Applies one entry whose length has already been read. Every code here is also handled by
	 * removeEffect; any other code throws a RuntimeException naming the category, the code and the
	 * item description, ending the whole pass.
	 */
	private void applyEffect(final ByteReader byReader) {
		final short code = byReader.readShort();
		System.out.println("effectType=" + code);
		switch (code) {
			case 12: {
				final StatusEffect2 effect = new StatusEffect2();
				effect.readFrom(byReader);
				GameData.hero.attackEffect = effect;
				return;
			}
			// A nested level entry applies only the chosen block's entries, each coming back
			// through this method.
			case 15: {
				this.applyAll(byReader);
				return;
			}
			// Here code 4 raises baseHp, whereas applyToPlayer sends the same code to maxHp.
			case 4: {
				final int val = byReader.readInt();
				GameData.hero.baseHp += val;
				return;
			}
			case 5: {
				final int val = byReader.readInt();
				GameData.hero.baseInnerPower += val;
				return;
			}
			case 6: {
				final int val = byReader.readInt();
				GameData.hero.baseAttack += val;
				return;
			}
			case 7: {
				final int val = byReader.readInt();
				GameData.hero.baseDefense += val;
				return;
			}
			case 8: {
				final int val = byReader.readInt();
				GameData.hero.gearCrit += val;
				return;
			}
			case 9: {
				final int val = byReader.readInt();
				GameData.hero.gearHit += val;
				return;
			}
			case 10: {
				final int val = byReader.readInt();
				GameData.hero.gearEvasion += val;
				return;
			}
			case 13: {
				final int val = byReader.readInt();
				GameData.hero.stateActions[1].addStep(val + GameData.hero.moveBase);
				GameData.hero.action.bind(GameData.hero);
				GameData.hero.speedBonus += val;
				return;
			}
			case 19: {
				swapImages(byReader);
				return;
			}
			// Added here and subtracted by the same value in removeEffect; item 120 in
			// applyEachTurn overwrites this total.
			case 22: {
				final int val = byReader.readInt();
				GameData.hero.damageCutPercent += val;
				return;
			}
			// Codes 24 and 25 set the rate outright instead of adding, so removeEffect resets it
			// to 0 rather than subtracting.
			case 24: {
				final int val = byReader.readInt();
				GameData.hero.hpRecovery = val;
				return;
			}
			case 25: {
				final int val = byReader.readInt();
				GameData.hero.innerRecovery = val;
				return;
			}
			default: {
				throw new RuntimeException(new StringBuffer("Không tìm được vật phẩm phù hợp:").append(this.info.category).append("; hiệu quả =").append(code).append(";name=").append(new String(this.info.description)).toString());
			}
		}
	}

	/**
	 * Matches code 22 of applyEffect; reduceDamageCut is its counterpart.
	 */
	private static void addDamageCut(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.damageCutPercent += val;
	}

	/**
	 * Single-entry form of applyImmediate's switch, reading the code itself.
	 */
	private static void applyLocal(final ByteReader byReader, final SkillEffect effect) {
		switch (byReader.readShort()) {
			case 3: {
				GameData.hero.innerPower = GameData.hero.maxInnerPower;
				return;
			}
			case 23: {
				GameScreen.cheatEnabled = true;
				effect.duration = effect.duration + byReader.readInt() + GameData.hero.rechargeBonus;
				if (effect.duration >= 500) {
					effect.duration = 500;
				}
				return;
			}
		}
	}

	/**
	 * Single-entry form of applyToPlayer's switch; codes without a case read nothing more.
	 */
	private static void applyPermanent(final ByteReader byReader) {
		switch (byReader.readShort()) {
			case 0: {
				final int val = byReader.readInt();
				GameData.hero.addHp(val);
				return;
			}
			case 1: {
				GameData.hero.restoreHp();
				return;
			}
			case 2: {
				final int val = byReader.readInt();
				GameData.hero.addInner(val);
				return;
			}
			case 3: {
				GameData.hero.restoreInner();
				return;
			}
			case 4: {
				final int val = byReader.readInt();
				GameData.hero.maxHp += val;
				return;
			}
			case 5: {
				final int val = byReader.readInt();
				GameData.hero.maxInner += val;
				return;
			}
			case 6: {
				final int val = byReader.readInt();
				GameData.hero.maxAttack += val;
				return;
			}
			case 7: {
				final int val = byReader.readInt();
				GameData.hero.maxDefense += val;
				return;
			}
			case 8: {
				final int val = byReader.readInt();
				GameData.hero.critBonus += val;
				return;
			}
			case 9: {
				final int val = byReader.readInt();
				GameData.hero.hitBonus += val;
				return;
			}
			case 10: {
				final int val = byReader.readInt();
				GameData.hero.evasionBonus += val;
				if (GameData.hero.evasionBonus > 100) {
					GameData.hero.evasionBonus = 100;
				}
				return;
			}
			case 11: {
				StatusEffect2.endEffect(GameData.hero);
				GameData.hero.statusEffect = null;
				return;
			}
			case 14: {
				byReader.readUTF();
				return;
			}
			case 20: {
				GameData.hero.addHp(GameData.hero.maxLifeCap);
				GameData.hero.addInner(GameData.hero.maxInnerPower);
				return;
			}
			case 26: {
				final int val = byReader.readInt();
				final Player2 hero = GameData.hero;
				if (hero.equippedItems[3] != null) {
					hero.rage += val;
					if (hero.rage >= 100) {
						hero.rage = 100;
					}
				}
				return;
			}
		}
	}

	/**
	 * Reverses one entry applied by applyEffect, reading the same payload so the reader stays
	 * aligned.
	 */
	private void removeEffect(final ByteReader byReader) {
		switch (byReader.readShort()) {
			case 12: {
				new StatusEffect2().readFrom(byReader);
				GameData.hero.attackEffect = null;
				return;
			}
			case 15: {
				this.applyMode(byReader, 1);
				return;
			}
			// Images swapped by code 19 stay in place; only the count byte and two bytes per id
			// are passed over, so 3 ids skip 6 bytes.
			case 19: {
				final byte imageCount = byReader.readByte();
				byReader.skip(imageCount << 1);
				return;
			}
			case 4: {
				final int val = byReader.readInt();
				GameData.hero.baseHp -= val;
				return;
			}
			case 5: {
				final int val = byReader.readInt();
				GameData.hero.baseInnerPower -= val;
				return;
			}
			case 6: {
				final int val = byReader.readInt();
				GameData.hero.baseAttack -= val;
				return;
			}
			case 7: {
				final int val = byReader.readInt();
				GameData.hero.baseDefense -= val;
				return;
			}
			case 8: {
				final int val = byReader.readInt();
				GameData.hero.gearCrit -= val;
				return;
			}
			case 9: {
				final int val = byReader.readInt();
				GameData.hero.gearHit -= val;
				return;
			}
			case 10: {
				final int val = byReader.readInt();
				GameData.hero.gearEvasion -= val;
				return;
			}
			case 13: {
				final int val = byReader.readInt();
				GameData.hero.stateActions[1].addStep(-val - GameData.hero.moveBase);
				GameData.hero.action.bind(GameData.hero);
				GameData.hero.speedBonus -= val;
				return;
			}
			case 24: {
				byReader.readInt();
				GameData.hero.hpRecovery = 0;
				return;
			}
			case 25: {
				byReader.readInt();
				GameData.hero.innerRecovery = 0;
				return;
			}
			case 22: {
				final int val = byReader.readInt();
				GameData.hero.damageCutPercent -= val;
				return;
			}
		}
	}

	/**
	 * Counterpart of addDamageCut, subtracting the same value.
	 */
	private static void reduceDamageCut(final ByteReader byReader) {
		final int val = byReader.readInt();
		GameData.hero.damageCutPercent -= val;
	}

	/**
	 * Level 0 and any level outside 1 to 3 get the same value; levels 1, 2 and 3 each get their
	 * own.
	 */
	public static int colorForLevel(final int level) {
		switch (level) {
			case 0: {
				return 16777215;
			}
			case 1: {
				return 65280;
			}
			case 2: {
				return 255;
			}
			case 3: {
				return 16711935;
			}
			default: {
				return 16777215;
			}
		}
	}
}
