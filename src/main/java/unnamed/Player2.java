/*
 * Runs the hero: each update() regenerates HP and inner power, drains the slot-2 charge, auto-uses
 * potions and applies the status effect, then turns key state into a lock-on skill, ultimate, tap
 * attack, jump, exit move or walk, moves the hero and fires the map trigger under it. takeHit and
 * onAttacked resolve incoming damage through dodge, defensePower, a random spread and
 * damageCutPercent, and can auto-drink a life potion before the death check. Derived stats come
 * from base, gear, level and training values in recalcStats, which must run again after any of
 * those inputs change. saveState and loadState write and read one fixed field order, and loadState
 * then re-applies the slot-2 and slot-3 effects and reloads their skill templates through
 * syncSkillEffects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Hero actor. States as used here: 0 skill or attack, 1 walking, 2 idle, 4 hit, 5 frozen hit, 6
 * jump, 9 moving to an exit. maxLifeCap is the maximum of currentHp.
 */
public final class Player2 extends Actor {

    /** When set, movement uses fixed step offsets instead of map path finding. */
    public boolean skipPathing;
    /**
     * Set after each move when the hero is on a jump tile with no target. The next update starts a
     * jump.
     */
    private boolean shouldJump;
    /**
     * Set by each move when the map reports the hero is at an exit. The next update switches to
     * state 9 and walks toward exitTile. It is cleared at once when the "Ngự kiếm phi thiên" count
     * is zero, and in onEnd when the landing tile is reached.
     */
    private boolean atExit;

    /** Packed target tile: x in the high 16 bits, y in the low 16 bits. */
    private int exitTile;
    /**
     * Set to true each time autoUseLifePotion drinks a potion. Nothing in this class clears it.
     */
    public boolean lifePotionUsed;
    /**
     * Written only by recalcStats and recalcBonuses, from training 13, whose mask 4096 is bit 12.
     */
    public int rechargeBonus;
    /**
     * Loot list read by dropItems and set to null once the drops are placed. An entry with no
     * ItemDef and a negative value gives one drop of item 1400 per 50 it takes to climb to zero or
     * above. Example: -120 becomes -70, -20 and 30, which is three drops. A non-negative entry
     * with no ItemDef gives none.
     */
    public short[] itemIds;
    public int dropX;
    public int dropY;
    /**
     * Percent set only by trainings 14 to 16, and only when the slot-3 item has the matching type
     * 122, 123 or 124. Otherwise it stays 0 after recalcStats.
     */
    public int ultimatePct;
    /**
     * Goes up by one with each accepted level in advanceLevel. Unlike realmLevel it has no cap,
     * and it is saved as a short.
     */
    public int level;
    /**
     * Counts update ticks spent in state 1. setState zeroes it only when walking starts from
     * another state, so turning while already walking keeps the count.
     */
    private int walkTicks;

    /** Step lengths used while jumping. */
    private int[] moveSteps;
    /** Size of moveSteps. */
    private int maxSteps = 5;
    /**
     * Both counts are bytes, so a jump holds at most 127 steps.
     */
    private byte stepsLeft;
    /**
     * Fixed for the whole jump by startJump. computeStepOffsets uses totalSteps - stepsLeft as the
     * index of the current step.
     */
    private byte totalSteps;

    /** Sideways offset applied to each jump step. */
    private int arcOffset;
    /**
     * Recomputed in recalcStats as base plus gear defence. takeHit and onAttacked subtract it from
     * each hit before the spread is applied.
     */
    public int defensePower;
    public int innerPower;
    public int maxInnerPower;
    /**
     * Set only by the config and by loadState, and saved. No damage formula in this class reads
     * it.
     */
    private int accuracy;
    /**
     * The crit chance in computeDamage is 10 + critChance / 5 percent. Example: 50 gives 20.
     */
    public int critChance;
    /**
     * The dodge chance in takeHit and onAttacked is 10 + evasion / 5 percent. Example: 40 gives
     * 18.
     */
    public int evasion;
    /**
     * Stays between 1 and 40 unless GameScreen2.unlimitedRank is set. recalcStats derives
     * expToNextLevel from it.
     */
    public int realmLevel = 1;
    public int experience;
    /**
     * advanceLevel writes 100 * realmLevel * realmLevel here, but its own call to recalcStats at
     * once replaces that with 10r² + 80r + 60. Example: realm 2 needs 260.
     */
    public int expToNextLevel = 150;
    /**
     * Cuts incoming damage by this percent. The slot-2 item 120 sets it to 30 or 0.
     */
    public int damageCutPercent;
    /**
     * One animation per state, indexed by state in onStart. loadConfig builds the array from the
     * config stream. The step of entry 1 (walking) is saved and restored.
     */
    public ActorTable[] stateActions;
    /**
     * Entry 0 is the skill that the slot-2 lock-on key starts. Each entry's enabled flag is saved.
     */
    public StatusEffect[] basicSkills;
    /**
     * Entry 0 is the skill that startUltimate runs.
     */
    public StatusEffect[] ultimateSkills;
    /**
     * recalcStats adds these base values to the matching growth fields below: maxLifeCap = baseHp
     * + maxHp, maxInnerPower = baseInnerPower + maxInner, attackPower starts from baseAttack +
     * maxAttack.
     */
    public int baseHp;
    public int baseInnerPower;
    public int baseAttack;
    public int baseDefense;
    public int gearCrit;
    public int gearHit;
    public int gearEvasion;
    public int baseMaxInner;
    /**
     * These growth values are raised by advanceLevel (maxAttack +5 and maxDefense +2 per level,
     * critBonus and evasionBonus on some levels) and set back by resetStats.
     */
    public int maxHp = 400;
    public int maxInner = 200;
    public int maxAttack = 300;
    public int maxDefense = 5;
    public int critBonus = 10;
    public int hitBonus = 20;
    public int evasionBonus = 10;
    private short[] reservedIds;
    /**
     * Added every 16th tick of GameCanvas.tickCount by update, through the capped addHp and
     * addInner.
     */
    public int hpRecovery;
    public int innerRecovery;
    /**
     * A press of the action key sets keyHeld. The matching release turns it into keyTapped. update
     * or handleInput then consumes keyTapped to start an attack, or onEnd consumes it to chain the
     * next attack frame.
     */
    private boolean keyHeld;
    private boolean keyTapped;
    /**
     * While set, takeHit and onAttacked ignore the hit and addInner ignores negative amounts.
     * healEffect is also drawn.
     */
    public boolean invincible;
    /**
     * Tick of GameCanvas.tickCount when invincibility began.
     */
    public int invincibleStart;
    /**
     * Number of ticks after invincibleStart until updateInvincibility turns invincibility off.
     */
    public int invincibleDuration;

    /** itemId to SkillEffect for all owned items. */
    private ShortKeyMap items;
    /**
     * Slots 2 and 3 are the only ones this class reads: slot 2 gates the lock-on skill and the
     * damage cut, and slot 3 the ultimate and the ultimatePct training. Each entry is the same
     * object stored in items, found again by id on load.
     */
    public SkillEffect[] equippedItems = new SkillEffect[4];
    /**
     * -1 means no template. Otherwise it is 0 to 2, chosen by syncSkillEffects from the slot-2
     * type and used to index treasureFiles.
     */
    public int treasureIndex = -1;
    /**
     * Same scheme for slot 3 and weaponFiles. The ultimate key is ignored while this is negative.
     */
    public int weaponIndex = -1;
    private SpriteAnimation spareEffect;
    /**
     * The skill whose apply() has run. resetToIdle, takeHit and onAttacked call revert() on it and
     * clear it, so its effects stay on only for the attack.
     */
    private StatusEffect currentSkill;
    /**
     * Percent boost in recalcStats, applied to attackPower before attackPercent.
     */
    public int skillCharge;
    /**
     * Flat additions to critChance and evasion in recalcStats. resetCombatState and loadState zero
     * them.
     */
    public int bonusCrit;
    public int bonusEvasion;
    public int doubleCrit;
    /**
     * While set, keyPressed and keyReleased do nothing and update skips all key handling.
     */
    public boolean stunned;
    /**
     * Effect currently on the hero, applied each update and drawn over the sprite. A new one from
     * an attacker or projectile replaces it only when it is null or inactive.
     */
    public StatusEffect2 statusEffect;
    /**
     * Effect the hero carries onto attackers. takeHit applies its type 5 drain, recalcStats sets
     * its chanceBonus, and drainTreasureCharge clears it.
     */
    public StatusEffect2 attackEffect;
    private int pendingTick;
    private int restCounter;
    /**
     * Percent added to attackPower in recalcStats after the skillCharge boost.
     */
    private int attackPercent;
    /**
     * Percent of the stored experience added on each gainExperience call, before the new points.
     */
    private int expPercent;
    private int extraStat;
    private int lastItemIndex = -1;
    /**
     * Changed through addStat id 9 and payTrainingCost. It is saved as an int.
     */
    public int gold = 0;
    public int essence = 0;
    /**
     * Updated by the loot with ids 80 and 81.
     */
    public int pendingBonus = 0;
    /** Kill counters, loot ids 80 and 81. */
    public int monsterKills;
    public int bossKills;
    /** Walk-speed base and the bonus added by equipment (item code 13). */
    public int moveBase;
    public int speedBonus;
    /**
     * Chosen by refreshPotions from the owned items. The potion is null when none of its candidate
     * ids is owned.
     */
    public SkillEffect lifePotion;
    public SkillEffect innerPotion;
    private SkillEffect spiritPotion;
    /**
     * Singletons fetched once in the constructor.
     */
    private BoardManager board = null;
    private GameData2 dataManager;
    private ImageBank imageLoader;
    private Image shadowImage;
    /**
     * Drives drawing of hitEffect and healEffect. autoUseInnerPotion turns it on and off together
     * with the damage cut.
     */
    public boolean showEffect;
    public SpriteAnimation hitEffect;
    public SpriteAnimation healEffect;

    /** Accumulated rage (0-100). */
    public int rage = 0;
    /**
     * Set when a potion is auto-used. draw plays GameData.world.potionEffect at the hero until its
     * last frame, then clears the flag.
     */
    private boolean showPotionSparkle;
    /**
     * HP before the most recent hit. recalcStats keeps it equal to currentHp, and
     * autoUseLifePotion raises it when a potion heals past it.
     */
    public int lastHp;
    /**
     * Training percents rebuilt by recalcStats. attackPct feeds computeDamage, and critPct and
     * evasionPct scale critChance and evasion.
     */
    private int attackPct;
    private int critPct;
    private int evasionPct;
    /**
     * Written from training 2, mask 8 (bit 3).
     */
    public int rageBonus;
    /**
     * Percent of baseAttack, not of defence, added to defensePower in recalcStats.
     */
    private int gearDefensePct;
    public int moneyBonusPct;
    /**
     * Set from training 9 (mask 256, bit 8) only while slot 2 holds type 120. It is 0 otherwise,
     * and it is saved.
     */
    public int walkSpeedBonus;

    /** Unlock rule per training: high byte is the rule kind, low byte its argument. */
    private short[] unlockRules = {0, 256, 259, 257, 0, 0, 631, 630, 633, 0, 264, 263, 262, 0, 634, 635, 636};

    // ===== Skill Training (Tu Luyện Tâm Pháp) =====
    public static final String[] skillNames = {
        "Kiếm kỹ", "Khí lực", "Thần lực", "Phòng hộ", "Ngự kiếm phi thiên",
        "Cướp đoạt", "Băng phong chú", "Hỏa Vân tiễn", "Thiên Linh Quyết", "Bộ pháp",
        "Nội kình", "Thiên Hỏa", "Hàn băng", "Pháp bảo tăng hiệu", "Thiên Lôi Phá",
        "Bích Thủy Chú", "Phá Ma Thủ"
    };
    /**
     * One line per tier, in the same layout as trainingValues: entry offset + tier, where offset
     * is the sum of trainingMax before the training. There are 56 entries, which equals the sum of
     * trainingMax.
     */
    private static String[] skillDescriptions = {
        "Lực công kích liên kích +2%", "Lực công kích liên kích +4%", "Lực công kích liên kích +6%",
        "Lực công kích liên kích +8%", "Lực công kích liên kích +10%",
        "+1% Tỷ lệ Bạo kích, 1% Tỷ lệ né tránh.",
        "+2% Tỷ lệ Bạo kích, 2% Tỷ lệ né tránh.",
        "+3% Tỷ lệ Bạo kích, 3% Tỷ lệ né tránh.",
        "+4% Tỷ lệ Bạo kích, 4% Tỷ lệ né tránh.",
        "+5% Tỷ lệ Bạo kích, 5% Tỷ lệ né tránh.",
        "Thần lực đạt được +1 điểm.",
        "Thần lực đạt được +2 điểm.",
        "Thần lực đạt được +3 điểm.",
        "Thần lực đạt được +4 điểm.",
        "Thần lực đạt được +5 điểm.",
        "Phòng ngự của Trang bị +1%.",
        "Phòng ngự của Trang bị +2%.",
        "Phòng ngự của Trang bị +3%.",
        "Phòng ngự của Trang bị +4%.",
        "Phòng ngự của Trang bị +5%.",
        "Ngự kiếm thuật, có thể cưỡi đạp Phi kiếm phi hành trên không trung.",
        "Sử dụng Chung Kỳ giết quái vật đạt được Tiền +30%.",
        "Sử dụng Chung Kỳ giết quái vật đạt được Tiền +60%.",
        "Sử dụng Chung Kỳ giết quái vật đạt được Tiền +100%.",
        "Băng trụ từ trên trời giáng xuống, công kích kẻ địch.",
        "Hỏa tiễn nhắm kẻ địch công kích.",
        "Phi kiếm từ trên trời giáng xuống, công kích kẻ địch.",
        "Gia tăng 1 điểm tốc độ di chuyển, cần phối hợp sử dụng Huyền Vũ Kính.",
        "Gia tăng 2 điểm tốc độ di chuyển, cần phối hợp sử dụng Huyền Vũ Kính.",
        "Gia tăng kẻ địch 1% mê muội tỷ lệ, cần phối hợp Thiên Linh Bàn sử dụng.",
        "Gia tăng kẻ địch 2% mê muội tỷ lệ, cần phối hợp Thiên Linh Bàn sử dụng.",
        "Gia tăng kẻ địch 3% mê muội tỷ lệ, cần phối hợp Thiên Linh Bàn sử dụng.",
        "Gia tăng kẻ địch 4% mê muội tỷ lệ, cần phối hợp Thiên Linh Bàn sử dụng.",
        "Gia tăng kẻ địch 1% mê muội tỷ lệ, cần phối hợp Thiên Linh Bàn sử dụng.",
        "Gia tăng kẻ địch 1% thiêu đốt tỷ lệ, cần phối hợp sử dụng Thiên Hỏa Lệnh.",
        "Gia tăng kẻ địch 2% thiêu đốt tỷ lệ, cần phối hợp sử dụng Thiên Hỏa Lệnh.",
        "Gia tăng kẻ địch 3% thiêu đốt tỷ lệ, cần phối hợp sử dụng Thiên Hỏa Lệnh.",
        "Gia tăng kẻ địch 4% thiêu đốt tỷ lệ, cần phối hợp sử dụng Thiên Hỏa Lệnh.",
        "Gia tăng kẻ địch 5% thiêu đốt tỷ lệ, cần phối hợp sử dụng Thiên Hỏa Lệnh.",
        "Gia tăng kẻ địch 1% đóng băng tỷ lệ, cần phối hợp Hàn Băng Ngọc sử dụng.",
        "Gia tăng kẻ địch 2% đóng băng tỷ lệ, cần phối hợp Hàn Băng Ngọc sử dụng.",
        "Gia tăng kẻ địch 3% đóng băng tỷ lệ, cần phối hợp Hàn Băng Ngọc sử dụng.",
        "Gia tăng kẻ địch 4% đóng băng tỷ lệ, cần phối hợp Hàn Băng Ngọc sử dụng.",
        "Gia tăng kẻ địch 5% đóng băng tỷ lệ, cần phối hợp Hàn Băng Ngọc sử dụng.",
        "Mỗi lần Bổ Khí Thạch linh khí +10 điểm.",
        "Mỗi lần Bổ Khí Thạch linh khí +20 điểm.",
        "Mỗi lần Bổ Khí Thạch linh khí +30 điểm.",
        "Lực công kích Thiên Lôi Phá +10%.",
        "Lực công kích Thiên Lôi Phá +20%.",
        "Lực công kích Thiên Lôi Phá +30%.",
        "Lực công kích Bích Thủy Chú +10%.",
        "Lực công kích Bích Thủy Chú +20%.",
        "Lực công kích Bích Thủy Chú +30%.",
        "Lực công kích Phá Ma Thủ lực +10%.",
        "Lực công kích Phá Ma Thủ lực +20%.",
        "Lực công kích Phá Ma Thủ lực +30%."
    };
    /** Bit mask per training selecting which bonus it feeds. */
    private int trainingMask[] = {
        1, 6, 8, 16, 32, 64, 128, 128, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768
    };
    /** Current level per training (0..trainingMax[i]) */
    public int trainingLevels[] = new int[Player2.skillNames.length];
    /** Number of tiers per training */
    public int trainingMax[] = {
        5, 5, 5, 5, 1, 3, 1, 1, 1, 2, 5, 5, 5, 3, 3, 3, 3
    };
    /** Effect value per training tier, trainings laid out one after another. */
    private int trainingValues[] = {
        2, 4, 6, 8, 10,
        1, 2, 3, 4, 5,
        1, 2, 3, 4, 5,
        1, 2, 3, 4, 5,
        1,
        30, 60, 100,
        1, 1, 1,
        1, 2,
        1, 2, 3, 4, 5,
        1, 2, 3, 4, 5,
        1, 2, 3, 4, 5,
        10, 20, 30,
        10, 15, 20,
        10, 15, 20,
        10, 15, 20
    };

    /**
     * Both effect animations are registered under id 65 and restarted: spriteId 1 is drawn under
     * the hero and spriteId 0 over it. The shadow is fetched from the bank, its bank entry
     * released, and the held image tinted.
     */
    public Player2() {
        imageLoader = ImageBank.getInstance();
        board = BoardManager.getInstance();
        dataManager = GameData2.getInstance();
        items = new ShortKeyMap(60);
        hitEffect = new SpriteAnimation();
        dataManager.register((short) 65, hitEffect);
        hitEffect.spriteId = 1;
        hitEffect.restart();
        healEffect = new SpriteAnimation();
        dataManager.register((short) 65, healEffect);
        healEffect.spriteId = 0;
        healEffect.restart();
        shadowImage = imageLoader.getImage((short) 252);
        imageLoader.releaseById((short) 252);
        shadowImage = ResourceUtil.tintImage(shadowImage, 0);
    }

    /**
     * Number of owned item entries.
     */
    private int itemCount() {
        // Counts map entries, not stack amounts. A stack of five potions counts as one.
        return items.size;
    }

    /**
     * Advance the given number of levels.
     */
    public final void gainLevels(int count) {
        // Zeroing refusedLevels first means the counter reports only levels refused by this call.
        GameData.purchaseOverlay.refusedLevels = 0;
        for (int j = 0; j < count; j++) {
            advanceLevel();
        }
    }

    /**
     * Each entry is placed at dropX, dropY. A known item uses its own sprite source rectangle, and
     * the unknown-negative case uses item 1400 with source 96, 80.
     */
    public final void dropItems() {
        GameMap gameMap = GameData.map;
        for (int j = itemIds.length, k = 0; k < j; k++) {
            ItemDef item;
            if ((item = GameData.getItem(itemIds[k])) == null) {
                for (; itemIds[k] < 0; itemIds[k] += 50) {
                    gameMap.addDrop((short) 1400, dropX, dropY, 96, 80);
                }
            } else {
                gameMap.addDrop(item.id, dropX, dropY, item.srcX, item.srcY);
            }
        }
        itemIds = null;
    }

    /**
     * Add rage. Capped at 100.
     */
    public final void addRage(int amount) {
        rage += amount;
        // Reaching the cap calls showRageFull every time, even when rage was already full. Negative
        // amounts have no floor.
        if (rage >= 100) {
            rage = 100;
            GameData.world.showRageFull();
        }
    }

    /**
     * Fill the rage bar.
     */
    public final void fillRage() {
        // Unlike addRage, this shows the full-rage notice even when rage was already 100.
        rage = 100;
        GameData.world.showRageFull();
    }

    /**
     * Drops the slot-2 template index and the temporary crit, evasion and double-crit bonuses.
     * weaponIndex is kept.
     */
    private void resetCombatState() {
        treasureIndex = -1;
        bonusCrit = 0;
        bonusEvasion = 0;
        doubleCrit = 0;
    }

    /**
     * Save layout. loadState reads the same fields in the same order with the same widths. Any
     * change here must be mirrored there, and in saveImageIds, saveItems and saveTrainings.
     */
    public final void saveState(DataOutputStream out) throws IOException {
        // Skill flags come first, in array order. loadState relies on both arrays having the same
        // lengths as when the save was written.
        for (int i = 0, j = basicSkills.length; i < j; i++) {
            out.writeBoolean(basicSkills[i].enabled);
        }
        for (int k = 0, l = ultimateSkills.length; k < l; k++) {
            out.writeBoolean(ultimateSkills[k].enabled);
        }
        // The label goes first as modified UTF-8, then position and facing.
        out.writeUTF(label);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeByte(direction);
        out.writeShort(level);
        out.writeShort(weaponIndex);
        out.writeShort(stateActions[1].getStep(0));
        out.writeShort(walkSpeedBonus);
        out.writeShort(attackPercent);
        out.writeShort(extraStat);
        out.writeShort(expPercent);
        out.writeShort(lastItemIndex);
        out.writeShort(currentHp);
        out.writeInt(defensePower);
        out.writeShort(damageCutPercent);
        out.writeInt(innerPower);
        out.writeInt(maxInnerPower);
        out.writeShort(accuracy);
        out.writeShort(critChance);
        out.writeShort(evasion);
        out.writeShort(realmLevel);
        // Fields written with writeShort keep only 16 bits and are read back sign-extended.
        // experience, currentHp and the base stats must stay within -32768 to 32767.
        out.writeShort(experience);
        out.writeShort(baseHp);
        out.writeShort(baseInnerPower);
        out.writeShort(baseAttack);
        out.writeShort(baseDefense);
        out.writeShort(gearCrit);
        out.writeShort(gearHit);
        out.writeShort(gearEvasion);
        out.writeShort(baseMaxInner);
        out.writeShort(maxHp);
        out.writeShort(maxInner);
        out.writeShort(maxAttack);
        out.writeShort(maxDefense);
        out.writeShort(critBonus);
        out.writeShort(hitBonus);
        out.writeShort(evasionBonus);
        out.writeShort(hpRecovery);
        out.writeShort(innerRecovery);
        out.writeInt(gold);
        // The current image id of each sprite layer is saved, so loadState can swap layers that
        // differ from the spec.
        short[] imageIds = GameData2.getInstance().getSpec(action.spriteResId).imageIds;
        for (short imageId : imageIds) {
            out.writeShort(imageId);
        }
        // Items are written as a count followed by each SkillEffect's own record. Equipped slots
        // follow as a presence flag plus the item type.
        int count = itemCount();
        out.writeShort(count);
        for (int i2 = 0; i2 < count; i2++) {
            ((SkillEffect) items.valueAt(i2)).write(out);
        }
        for (int j3 = 0, k3 = equippedItems.length; j3 < k3; j3++) {
            if (equippedItems[j3] == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                out.writeShort(equippedItems[j3].getType());
            }
        }
        // Training levels
        for (int l3 = 0, j5 = trainingLevels.length; l3 < j5; l3++) {
            out.writeShort(trainingLevels[l3]);
        }
        // Static SkillEffect counters are saved with the hero and restored in loadState.
        out.writeShort(SkillEffect.pendingCount);
        out.writeShort(SkillEffect.queueSize);
        out.writeShort(SkillEffect.lastTimer);
        out.writeShort(SkillEffect.maxHp);
    }

    /**
     * Code 99 creates and equips a new item 118 in slot 2, applies its effect, adds it to the
     * inventory and loads its template. Code 1 removes one item 118 and, if slot 2 is filled,
     * strips its effects and empties the slot. Other codes do nothing.
     */
    public final void lendTreasure(int code) {
        if (code == 99) {
            equippedItems[2] = new SkillEffect(GameData.getItem((short) 118));
            equippedItems[2].applyEachTurn();
            addItem(equippedItems[2]);
            syncSkillEffects();
        }
        if (code == 1) {
            consumeItem((short) 118, 1);
            if (equippedItems[2] == null) {
                return;
            }
            equippedItems[2].removeEffects();
            equippedItems[2] = null;
        }
    }

    /**
     * Fills rage with one spirit potion, only when rage is below 100, a spirit potion is owned and
     * slot 3 is filled. The item entry is removed when its amount reaches 0.
     */
    private void autoUseSpiritPotion() {
        if (rage == 100) {
            return;
        }
        if (spiritPotion == null) {
            return;
        }
        if (equippedItems[3] == null) {
            return;
        }
        fillRage();
        spiritPotion.amount--;
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("Tự động sử dụng");
        stringbuffer.append(spiritPotion.info.description);
        stringbuffer.append("Khôi phục thần lực");
        GameData.world.addMessage(stringbuffer.toString().toCharArray());
        if (spiritPotion.amount == 0) {
            items.remove(spiritPotion.getType());
            spiritPotion = null;
        }
    }

    /**
     * Drain the charge of the item in slot 2 every eighth tick.
     */
    private void drainTreasureCharge() {
        // Example: tickCount 16 passes this test and 17 to 23 return, so the drain is one unit per
        // eight ticks.
        if ((GameCanvas.tickCount & 7) != 0) {
            return;
        }
        // The drain pauses while a script runs, when slot 2 holds anything other than type 120,
        // during invincibility and while SkillEffect.paused is set.
        if (GameData.activeScript != null && !GameData.activeScript.isFinished()) {
            return;
        }
        SkillEffect treasure;
        if ((treasure = equippedItems[2]) == null) {
            return;
        }
        if (treasure.getType() != 120) {
            return;
        }
        if (invincible) {
            return;
        }
        if (SkillEffect.paused) {
            return;
        }
        // attackEffect is cleared on every drain tick, even when the charge is already 0.
        attackEffect = null;
        if (treasure.duration > 0) {
            treasure.duration--;
            GameData.world.updateProgressFrame();
        }
    }

    /**
     * Same layout as the image-id part of saveState. loadImageIds reads it back.
     */
    private void saveImageIds(DataOutputStream out) throws IOException {
        // Writes one short per sprite layer in spec order.
        short imageIds[] = GameData2.getInstance().getSpec(action.spriteResId).imageIds;
        int i = 0;
        for (int j = imageIds.length; i < j; i++) {
            out.writeShort(imageIds[i]);
        }
    }

    /**
     * Add experience and level up.
     */
    public final void gainExperience(int exp) {
        // expPercent boosts the experience already stored, not the new points. Example: 200
        // stored, expPercent 10 and 50 gained gives 200 + 20 + 50 = 270.
        experience += experience * expPercent / 100;
        experience += exp;
        GameData.purchaseOverlay.refusedLevels = 0;
        // The loop can raise several levels at once. Each advanceLevel call lifts the threshold
        // through recalcStats before the next test.
        while (experience >= expToNextLevel) {
            experience -= expToNextLevel;
            advanceLevel();
        }
    }

    /**
     * Raises one level, refills HP and inner power, and recomputes stats. At the rank cap only the
     * refusal is recorded.
     */
    private void advanceLevel() {
        realmLevel++;
        // Unless unlimitedRank is set, rank is capped at 40. Each level refused at the cap is
        // counted in purchaseOverlay.refusedLevels, which gainLevels and gainExperience reset first.
        if (!GameScreen2.unlimitedRank && realmLevel > 40) {
            GameData.purchaseOverlay.refusedLevels++;
            realmLevel = 40;
            GameData.world.rankOfferDue = true;
            return;
        }
        level++;
        // The first level-up seen while the "Học về Kỹ năng" count is 0 asks the world to open
        // learning and shows string 191.
        if (GameData.getCount("Học về Kỹ năng") == 0) {
            GameData.world.learnRequested = true;
            GameData.world.messageBox.showMessage(StringTable.getInstance().getChars((short) 191));
        }
        maxAttack += 5;
        maxDefense += 2;
        // Below realm 10, crit and evasion bonus go up every level. From realm 10, with both below
        // 40, they go up when realmLevel % i == i - 1, where i = realmLevel / 10 + 1. Example: at
        // realm 26, i = 3 and 26 % 3 = 2, so both rise. At 25 they do not.
        if (realmLevel < 10) {
            critBonus++;
            evasionBonus++;
        } else if (critBonus < 40 && evasionBonus < 40) {
            int i = realmLevel / 10 + 1;
            if (realmLevel % i == i - 1) {
                critBonus++;
                evasionBonus++;
            }
        }
        expToNextLevel = 100 * realmLevel * realmLevel;
        GameData.world.refreshView();
        // recalcStats runs before the refill, so the refill uses the new maximums.
        recalcStats();
        currentHp = maxLifeCap;
        innerPower = maxInnerPower;
        lastHp = currentHp;
    }

    /**
     * Returns the hero to rank 1 with starting growth values. critBonus, hitBonus and evasionBonus
     * end as 12, 20 and 12, because the later assignments win.
     */
    public final void resetStats() {
        realmLevel = 1;
        weaponIndex = -1;
        pendingTick = 0;
        restCounter = 0;
        attackPercent = 0;
        extraStat = 0;
        expPercent = 0;
        lastItemIndex = -1;
        defensePower = 0;
        innerPower = 8;
        maxInnerPower = 300;
        accuracy = 0;
        critChance = 0;
        evasion = 0;
        experience = 0;
        expToNextLevel = 150;
        baseHp = 0;
        baseInnerPower = 0;
        baseAttack = 0;
        baseDefense = 0;
        gearCrit = 0;
        gearHit = 0;
        gearEvasion = 0;
        critBonus = 0;
        hitBonus = 0;
        evasionBonus = 0;
        maxHp = 300;
        maxInner = 300;
        maxAttack = 25;
        maxDefense = 10;
        critBonus = 12;
        hitBonus = 20;
        evasionBonus = 12;
        treasureIndex = -1;
        attackEffect = null;
        currentSkill = null;
        // A fresh counter table drops every named counter, including the flight and learning
        // counters that gate exits and learning prompts.
        GameData.counts = new Hashtable<>();
        recalcStats();
    }

    /**
     * Read hero save fields from stream.
     */
    public final void loadState(DataInputStream in) throws IOException {
        // Invincibility and the attack effect are cleared first, so nothing from the running
        // session carries into the loaded one.
        invincible = false;
        attackEffect = null;
        for (int i = 0, j = basicSkills.length; i < j; i++) {
            basicSkills[i].enabled = in.readBoolean();
        }
        for (int k = 0, l = ultimateSkills.length; k < l; k++) {
            ultimateSkills[k].enabled = in.readBoolean();
        }
        label = in.readUTF();
        // moveTo repositions through GameData.middleList rather than setting the fields directly.
        moveTo(in.readShort(), in.readShort());
        direction = in.readByte();
        level = in.readShort();
        weaponIndex = in.readShort();
        stateActions[1].setStep(in.readShort());
        walkSpeedBonus = in.readShort();
        attackPercent = in.readShort();
        extraStat = in.readShort();
        expPercent = in.readShort();
        lastItemIndex = in.readShort();
        currentHp = in.readShort();
        defensePower = in.readInt();
        damageCutPercent = in.readShort();
        innerPower = in.readInt();
        maxInnerPower = in.readInt();
        accuracy = in.readShort();
        critChance = in.readShort();
        evasion = in.readShort();
        realmLevel = in.readShort();
        experience = in.readShort();
        baseHp = in.readShort();
        baseInnerPower = in.readShort();
        baseAttack = in.readShort();
        baseDefense = in.readShort();
        gearCrit = in.readShort();
        gearHit = in.readShort();
        gearEvasion = in.readShort();
        baseMaxInner = in.readShort();
        maxHp = in.readShort();
        maxInner = in.readShort();
        maxAttack = in.readShort();
        maxDefense = in.readShort();
        critBonus = in.readShort();
        hitBonus = in.readShort();
        evasionBonus = in.readShort();
        hpRecovery = in.readShort();
        innerRecovery = in.readShort();
        gold = in.readInt();
        short imageIds[];
        // A saved layer id that differs from the current one releases the old image, loads the new
        // one and updates the spec array in place. Matching ids leave the layer alone.
        for (int k1 = 0, l1 = (imageIds = GameData2.getInstance().getSpec(action.spriteResId).imageIds).length; k1 < l1; k1++) {
            short imageId;
            if ((imageId = in.readShort()) != imageIds[k1]) {
                ImageBank.getInstance().releaseById(imageIds[k1]);
                images[k1] = ImageBank.getInstance().getImage(imageId);
                imageIds[k1] = imageId;
            }
        }
        // The inventory is rebuilt from the saved records, keyed by each record's item type.
        items.clear();
        short savedCount = in.readShort();
        for (int j3 = 0; j3 < savedCount; j3++) {
            SkillEffect item;
            (item = new SkillEffect()).read(in);
            items.put(item.getType(), item);
        }
        for (int k3 = 0, l3 = equippedItems.length; k3 < l3; k3++) {
            equippedItems[k3] = null;
            if (in.readBoolean()) {
                short itemId = in.readShort();
                // Slots are linked to the objects just loaded into items. A saved id with no
                // inventory entry leaves the slot null.
                equippedItems[k3] = getItem(itemId);
            }
        }
        // Training levels
        for (int i4 = 0, j4 = trainingLevels.length; i4 < j4; i4++) {
            trainingLevels[i4] = in.readShort();
        }
        SkillEffect.pendingCount = in.readShort();
        SkillEffect.queueSize = in.readShort();
        SkillEffect.lastTimer = in.readShort();
        SkillEffect.maxHp = in.readShort();
        // The same resets as resetCombatState, then resetPath and a full recalcStats using the
        // loaded training levels and slots.
        treasureIndex = -1;
        bonusCrit = 0;
        bonusEvasion = 0;
        doubleCrit = 0;
        resetPath();
        recalcStats();
        SkillEffect effect;
        // Removing before applying keeps the slot-2 and slot-3 effects from being applied twice.
        if ((effect = equippedItems[2]) != null) {
            effect.removeEffects();
            effect.applyEachTurn();
        }
        if ((effect = equippedItems[3]) != null) {
            effect.removeEffects();
            effect.applyEachTurn();
        }
        action.bind(GameData.hero);
        // Both indexes are set to -1 so that syncSkillEffects sees a change and loads the skill
        // templates for the restored slots.
        treasureIndex = -1;
        weaponIndex = -1;
        syncSkillEffects();
    }

    /**
     * Same swap logic as the image part of loadState: only layers whose saved id differs are
     * reloaded.
     */
    private void loadImageIds(DataInputStream in) throws IOException {
        short imageIds[];
        int count = (imageIds = GameData2.getInstance().getSpec(action.spriteResId).imageIds).length;
        for (int j = 0; j < count; j++) {
            short imageId;
            if ((imageId = in.readShort()) != imageIds[j]) {
                ImageBank.getInstance().releaseById(imageIds[j]);
                images[j] = ImageBank.getInstance().getImage(imageId);
                imageIds[j] = imageId;
            }
        }
    }

    /**
     * Same layout as the item part of saveState, read back by loadItems.
     */
    private void saveItems(DataOutputStream out) throws IOException {
        int count = itemCount();
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            ((SkillEffect) items.valueAt(i)).write(out);
        }
        for (int k = 0, l = equippedItems.length; k < l; k++) {
            if (equippedItems[k] == null) {
                out.writeBoolean(false);
            } else {
                out.writeBoolean(true);
                out.writeShort(equippedItems[k].getType());
            }
        }
    }

    /**
     * Clears and rebuilds items, then rebinds each equipped slot by id. Slots whose id is missing
     * end up null.
     */
    private void loadItems(DataInputStream in) throws IOException {
        items.clear();
        short savedCount = in.readShort();
        for (int j = 0; j < savedCount; j++) {
            SkillEffect effect;
            (effect = new SkillEffect()).read(in);
            items.put(effect.getType(), effect);
        }
        for (int k = 0, l = equippedItems.length; k < l; k++) {
            equippedItems[k] = null;
            if (in.readBoolean()) {
                short id = in.readShort();
                equippedItems[k] = getItem(id);
            }
        }
    }

    /**
     * Only id 9 (gold) and id 10 (essence) change anything. Other ids are ignored.
     */
    public final void addStat(int statId, int amount) {
        switch (statId) {
            case 9:
                gold += amount;
                return;
            case 10:
                essence += amount;
                break;
            default:
                break;
        }
    }

    /**
     * Id 4 and any id above 11 fall to the default name.
     */
    public static String getStatName(int statId) {
        switch (statId) {
            case 0:
                return "Tánh mạng";
            case 1:
                return "Lực phòng ngự";
            case 2:
                return "Lực công kích";
            case 3:
                return "Nộ khí";
            case 5:
                return "Bạo kích";
            case 6:
                return "Trúng mục tiêu";
            case 7:
                return "Né tránh";
            case 8:
                return "Kinh nghiệm";
            case 9:
                return "Tiền";
            case 10:
                return "Tinh thiết";
            case 11:
                return "Kỹ năng mới";
            default:
                return "Không biết";
        }
    }

    /**
     * Recalculate all derived stats.
     */
    public final void recalcStats() {
        // Reset the bonuses from skill training
        ultimatePct = 0;
        // All training bonus fields start at zero, so a training whose level drops back to 0 no
        // longer contributes.
        attackPct = 0;
        critPct = 0;
        evasionPct = 0;
        rageBonus = 0;
        gearDefensePct = 0;
        moneyBonusPct = 0;

        // The slot-3 item decides which of trainings 14 to 16 may set ultimatePct.
        SkillEffect weapon = equippedItems[3];
        for (int i = 0, n = trainingLevels.length; i < n; i++) {
            int tier;
            // Level 0 means untrained and is skipped. Level n uses tier n - 1.
            if ((tier = trainingLevels[i] - 1) < 0) {
                continue;
            }
            int effectMask = trainingMask[i];
            int offset = 0;
            for (int k = 0; k < i; k++) {
                offset += trainingMax[k];
            }
            // Example: training 1 at level 3 has offset 5 and tier 2, so value is
            // trainingValues[7] = 3. Its mask 6 sets both critPct and evasionPct to 3.
            int value = trainingValues[offset + tier];
            // Each set bit of the training's mask sends the same value to one target, so mask 6
            // sets both critPct and evasionPct. These are assignments, not sums: if two
            // trainings share a bit, the higher index wins. A bit without a case changes nothing.
            for (int bit = 0; bit < 16; bit++) {
                if (((effectMask >> bit) & 1) != 1) {
                    continue;
                }
                switch (bit) {
                    case 0:
                        attackPct = value;
                        break;
                    case 1:
                        critPct = value;
                        break;
                    case 2:
                        evasionPct = value;
                        break;
                    case 3:
                        rageBonus = value;
                        break;
                    case 4:
                        gearDefensePct = value;
                        break;
                    case 5:
                        // Training 4 (mask 32) sets the "Ngự kiếm phi thiên" count to 1, which
                        // update and moveStep check before allowing an exit move.
                        GameData.setCount("Ngự kiếm phi thiên", 1);
                        break;
                    case 6:
                        moneyBonusPct = value;
                        break;
                    case 8:
                        // The slot-2 effects are removed and applied again around the change, so
                        // the item's effect is rebuilt with the new walkSpeedBonus.
                        if (equippedItems[2] != null && equippedItems[2].getType() == 120) {
                            equippedItems[2].removeEffects();
                            walkSpeedBonus = value;
                            equippedItems[2].applyEachTurn();
                            GameData.world.updateProgressFrame();
                        } else {
                            walkSpeedBonus = 0;
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        // Trainings 10 to 12 all write the same chanceBonus on attackEffect. With
                        // no attackEffect present, the value is dropped.
                        if (attackEffect != null) {
                            attackEffect.chanceBonus = value;
                        }
                        break;
                    case 12:
                        rechargeBonus = value;
                        break;
                    case 13:
                        if (weapon != null && weapon.getType() == 122) {
                            ultimatePct = value;
                        }
                        break;
                    case 14:
                        if (weapon != null && weapon.getType() == 123) {
                            ultimatePct = value;
                        }
                        break;
                    case 15:
                        if (weapon != null && weapon.getType() == 124) {
                            ultimatePct = value;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // Example: realm 3 needs 90 + 240 + 60 = 390 experience.
        expToNextLevel = 10 * realmLevel * realmLevel + 80 * realmLevel + 60;
        // Example: baseHp 50 with maxHp 400 gives a cap of 450.
        this.maxLifeCap = baseHp + maxHp;
        maxInnerPower = baseInnerPower + maxInner;

        this.maxLifeCap = this.maxLifeCap + 0 / 100;
        // currentHp is clamped to the new maximum, and lastHp is kept equal to it.
        lastHp = currentHp = currentHp > this.maxLifeCap ? this.maxLifeCap : currentHp;
        // Inner power is clamped to its new maximum, but it is not raised when the maximum grows.
        innerPower = innerPower > maxInnerPower ? maxInnerPower : innerPower;
        // attackPower is the outgoing attack value. The skillCharge and attackPercent boosts
        // compound: 100 with 10% and 10% gives 110, then 121. Integer division truncates each step.
        attackPower = baseAttack + maxAttack;
        attackPower += attackPower * skillCharge / 100;
        // defensePower is the amount taken off every incoming hit in takeHit and onAttacked.
        defensePower = baseDefense + maxDefense;
        // Example: baseDefense 10, maxDefense 20, baseAttack 50 and gearDefensePct 4 give 30 + 2 =
        // 32.
        defensePower += baseAttack * gearDefensePct / 100;

        defensePower = defensePower + 0 / 100;
        attackPower += attackPower * attackPercent / 100;
        // critChance drives the critical-hit chance in computeDamage, and evasion drives the dodge
        // chance. The training percentages are applied after the flat parts.
        critChance = gearCrit + critBonus + bonusCrit;
        evasion = gearEvasion + evasionBonus + bonusEvasion;
        evasion += evasion * evasionPct / 100;
        critChance += critChance * critPct / 100;
    }

    /**
     * Load hero attributes and skills from a hero config.
     *
     * @param s config file name
     */
    public final void loadConfig(String fileName) {
        // Layout: a skipped short, a stat count with id/value pairs, a skipped byte, an unsigned
        // action count with one ActorTable each, an optional extra table that is read and
        // discarded, the basic skills, a skipped byte, the ultimate skills, then names that are
        // read but not kept. Any exception ends the load silently, leaving the fields read so far
        // set.
        try {
            DataInputStream in = board.openStream(fileName);
            in.readShort();
            short statCount = in.readShort();
            for (int i = 0; i < statCount; i++) {
                switch (in.readShort()) {
                    case 0:
                        currentHp = in.readShort();
                        // The config HP sets both current and maximum HP. Likewise id 3 sets both
                        // inner values.
                        maxLifeCap = currentHp;
                        break;

                    case 1:
                        defensePower = in.readShort();
                        break;

                    case 2:
                        attackPower = in.readShort();
                        break;

                    case 3:
                        innerPower = in.readShort();
                        maxInnerPower = innerPower;
                        break;

                    case 5:
                        critChance = in.readShort();
                        break;

                    case 6:
                        accuracy = in.readShort();
                        break;

                    case 7:
                        evasion = in.readShort();
                        break;

                    default:
                        break;
                }
            }

            in.read();
            int actionCount = in.read() & 0xff;
            stateActions = new ActorTable[actionCount];
            for (int i1 = 0; i1 < actionCount; i1++) {
                ActorTable subtype = ActorTable.readSubtype(in);
                stateActions[i1] = subtype;
            }

            if (in.readBoolean()) {
                ActorTable.readSubtype(in);
            }
            direction = 1;
            // reset() runs after the actions are built and facing is set to 1, so the hero starts
            // on a valid animation.
            reset();
            basicSkills = readSkillArray(in);
            in.readByte();
            ultimateSkills = readSkillArray(in);
            int nameCount = in.readByte() & 0xff;
            String[] names = new String[nameCount];
            for (int j3 = 0; j3 < nameCount; j3++) {
                names[j3] = in.readUTF();
            }

            in.close();
            // recalcStats then replaces attackPower, defensePower, critChance, evasion and the
            // maximums with values from the base and growth fields.
            recalcStats();
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads the same layout as the action part of loadConfig.
     */
    private void readStateActions(DataInputStream in) throws IOException {
        // Skips one byte, reads an unsigned action count, then reads that many tables. An optional
        // extra table is read only to move past it.
        in.read();
        int actionCount = in.read() & 0xff;
        stateActions = new ActorTable[actionCount];
        for (int k = 0; k < actionCount; k++) {
            ActorTable subtype = ActorTable.readSubtype(in);
            stateActions[k] = subtype;
        }

        if (in.readBoolean()) {
            ActorTable.readSubtype(in);
        }
    }

    /**
     * Stat ids 4 and above 7 are read as ids but carry no value here. A stream with such an id
     * would misalign if the record held a value.
     */
    private void readBaseStats(DataInputStream in) throws IOException {
        short statCount = in.readShort();
        for (int j = 0; j < statCount; j++) {
            switch (in.readShort()) {
                case 0:
                    currentHp = in.readShort();
                    maxLifeCap = currentHp;
                    break;

                case 1:
                    defensePower = in.readShort();
                    break;

                case 2:
                    attackPower = in.readShort();
                    break;

                case 3:
                    innerPower = in.readShort();
                    maxInnerPower = innerPower;
                    break;

                case 5:
                    critChance = in.readShort();
                    break;

                case 6:
                    accuracy = in.readShort();
                    break;

                case 7:
                    evasion = in.readShort();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Reads the value of one stat id. Ids outside 0 to 3 and 5 to 7 read nothing from the stream.
     */
    private void readStat(DataInputStream in, int statId)
            throws IOException {
        switch (statId) {
            case 0:
                currentHp = in.readShort();
                maxLifeCap = currentHp;
                return;

            case 1:
                defensePower = in.readShort();
                return;

            case 2:
                attackPower = in.readShort();
                return;

            case 3:
                innerPower = in.readShort();
                maxInnerPower = innerPower;
                return;

            case 5:
                critChance = in.readShort();
                return;

            case 6:
                accuracy = in.readShort();
                return;

            case 7:
                evasion = in.readShort();
                break;

            default:
                break;
        }
    }

    /**
     * The byte between the two arrays is read and discarded.
     */
    private void readSkillTrees(DataInputStream in) throws IOException {
        basicSkills = readSkillArray(in);
        in.readByte();
        ultimateSkills = readSkillArray(in);
    }

    private static StatusEffect[] readSkillArray(DataInputStream in)
            throws IOException {
        // The count is an unsigned byte, so 0 to 255 skills. A count of 0 gives an empty array.
        int count = in.readByte() & 0xff;
        StatusEffect skills[] = new StatusEffect[count];
        for (int j = 0; j < count; j++) {
            StatusEffect effect;
            (effect = new StatusEffect()).read(in);
            skills[j] = effect;
        }

        return skills;
    }

    private static void readStrings(DataInputStream in)
            throws IOException {
        // Reads count UTF strings and does not keep them, only moving the stream forward.
        int count = in.readByte() & 0xff;
        String[] strings = new String[count];
        for (int j = 0; j < count; j++) {
            strings[j] = in.readUTF();
        }
    }

    // ===== HP / MP =====
    public final void addHp(int amount) {
        // Only the top is capped. A negative amount can take HP below zero without calling die().
        currentHp += amount;
        if (currentHp >= maxLifeCap) {
            currentHp = maxLifeCap;
        }
    }

    /**
     * Auto-use innerPotion when inner power drops below 50%, and toggle the
     * slot-2 item effect depending on remaining charge and inner power.
     */
    private void autoUseInnerPotion() {
        // Example: maxInnerPower 300 triggers below 150. One potion is used per call, and the call
        // repeats itself until inner power reaches half or no potion with amount left remains.
        if (innerPower < (maxInnerPower >> 1) && innerPotion != null && innerPotion.amount > 0) {
            innerPotion.applyToPlayer();
            innerPotion.amount--;
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer()).append("Tự động sử dụng");
            stringbuffer.append(innerPotion.info.description);
            stringbuffer.append("Khôi phục nội lực");
            GameData.world.addMessage(stringbuffer.toString().toCharArray());
            if (innerPotion.amount == 0) {
                items.remove(innerPotion.getType());
                innerPotion = null;
                // When a stack runs out, refreshPotions may pick the other inner potion id, which
                // the recursive call then uses.
                refreshPotions();
            }
            showPotionSparkle = true;
            autoUseInnerPotion(); // Check auto-use again
            GameData.world.resetSprites();
            Mission.getInstance().triggerActive();
        } else {
            SkillEffect treasure;
            // damageCutPercent doubles as the on/off flag of item 120 in slot 2. It is 30 while the
            // item has charge and inner power is above zero, and 0 otherwise. Messages are shown only
            // when it drops from a nonzero value, so each appears once per drop.
            if ((treasure = equippedItems[2]) != null && GameData.hero.damageCutPercent >= 0 && (innerPower <= 0 || treasure.duration <= 0)) {
                if (GameData.hero.damageCutPercent != 0 && treasure.duration <= 0) {
                    GameData.world.messageBox.confirmCode = 114;
                    GameData.world.messageBox.showConfirm("Linh khí pháp bảo không đủ, bạn có muốn mua Vô hạn linh khí không?".toCharArray());
                } else if (GameData.hero.damageCutPercent != 0 && innerPower <= 0) {
                    GameData.world.messageBox.showMessageText("Chân khí không đủ.");
                }
                GameData.hero.damageCutPercent = 0;
                showEffect = false;
            }
            // The 30 percent cut and its effect come back as soon as inner power and slot-2 charge
            // are both positive, so the cut follows the item's state on each tick.
            if (innerPower > 0 && treasure != null && treasure.getType() == 120 && treasure.duration > 0) {
                GameData.hero.damageCutPercent = 30;
                showEffect = true;
            }
        }
    }

    /**
     * Negative amounts are ignored during invincibility and have no floor. Positive amounts are
     * capped at maxInnerPower.
     */
    public final void addInner(int amount) {
        if (amount < 0 && invincible) {
            return;
        } else {
            innerPower += amount;
            if (innerPower >= maxInnerPower) {
                innerPower = maxInnerPower;
            }
            return;
        }
    }

    public final void restoreHp() {
        currentHp = maxLifeCap;
    }

    public final void restoreInner() {
        innerPower = maxInnerPower;
    }

    /**
     * Pick or drop the blocking target depending on the board state.
     */
    public final void updateTarget() {
        // A target is looked up only when the board has started and none is held. Once the board
        // stops, the target is dropped.
        if (BoardManager.started && target == null) {
            target = board.findBlockingPiece(this);
        } else if (!BoardManager.started) {
            target = null;
        }
    }

    /**
     * Switch to the animation of the current state.
     */
    public final void onStart() {
        action = stateActions[state];
    }

    /**
     * Runs once per game tick. Regeneration, charge drain, potions and status effects run before
     * the HUD check, and input, movement and triggers after it.
     */
    public final void update() {
        if (state == 1) {
            walkTicks++;
        }
        // Regeneration runs once every 16 ticks of GameCanvas.tickCount.
        if ((GameCanvas.tickCount & 0xf) == 0) {
            addHp(hpRecovery);
            addInner(innerRecovery);
        }
        // Drain comes before the inner-potion check, so a charge that just reached 0 turns the
        // damage cut off in the same tick.
        drainTreasureCharge();
        autoUseLifePotion();
        autoUseInnerPotion();
        autoUseSpiritPotion();
        applyStatusEffect();

        // Potions, rage restore and status effects still run while the HUD is hidden. Input and movement do
        // not.
        if (GameData.world.hideHud) {
            return;
        }
        // Runs each tick, so an item equipped elsewhere gets its skill template on the next
        // update.
        syncSkillEffects();

        // Keys are read only while the hero is not locked by the world, not stunned, and neither
        // jumping (6) nor heading to an exit (9).
        if (!GameData.world.heroLocked && !stunned && state != 6 && state != 9) {
            KeyState keymap = GameData.world.keys;
            // The lock-on skill needs a lock set by tryLockOn, a slot-2 item and key 3. It costs
            // 30 inner power and at least 15 charge unless SkillEffect.paused is set. It spends
            // one charge tick, clears the lock, marks the world inactive, runs basicSkills[0] and
            // gives 30 ticks of invincibility.
            if (!GameData.world.attacksLocked && board.hasLockOn && equippedItems[2] != null && keymap.isPressed(3)
                    && (state == 0 || state == 4 || state == 1 || state == 2)) {
                if (!SkillEffect.paused && equippedItems[2].duration < 15) {
                    GameData.world.messageBox.confirmCode = 114;
                    GameData.world.messageBox.showConfirm("Linh khí pháp bảo không đủ, bạn có muốn mua Vô hạn linh khí không?".toCharArray());
                } else if (innerPower < 30) {
                    GameData.world.messageBox.showMessageText("Nội lực không đủ");
                } else {
                    innerPower -= 30;
                    if (innerPower < 0) {
                        innerPower = 0;
                    }
                    equippedItems[2].tickDuration();
                    board.hasLockOn = false;
                    GameData.world.inactive = true;
                    currentSkill = basicSkills[0];
                    state = 0;
                    currentSkill.apply();
                    action = currentSkill.animation;
                    updateTile(true);
                    action.bind(this);
                    keymap.clear();
                    startInvincible(30);
                }
            } else if (!GameData.world.attacksLocked && !GameData.world.inactive && keymap.isPressed(9) && weaponIndex >= 0 && rage == 100
                    && (state == 0 || state == 4 || state == 1 || state == 2)) {
                if (!GameData.world.ultimateActive) {
                    // The ultimate needs a full rage bar and a divine weapon in slot 3, and spends
                    // all rage.
                    rage = 0;
                    GameData.world.animating = false;
                    startUltimate();
                    keymap.clear();
                }
            } else if (keyTapped && state != 0 && !GameData.world.attacksLocked) {
                // A queued tap starts attack state 0 and turns the hero toward nearby hostiles
                // first.
                state = 0;
                reset();
                chooseDirection();
                keyTapped = false;
            } else if (state != 0 && state != 4) {
                // Jump and exit moves start only outside attack (0) and hit (4) states, and they
                // come before walking keys.
                if (state != 6 && shouldJump) {
                    startJump();
                } else if (state != 9 && atExit) {
                    exitTile = GameData.map.findExitLanding();
                    state = 9;
                    onStart();
                    updateTile(true);
                    initFrames();
                    action.bind(this);
                    skipPathing = true;
                } else if (keymap.isPressed(11) || keymap.isPressed(2)) {
                    setState(1, 0);
                } else if (keymap.isPressed(13) || keymap.isPressed(8)) {
                    setState(1, 1);
                } else if (keymap.isPressed(10) || keymap.isPressed(4)) {
                    setState(1, 2);
                } else if (keymap.isPressed(12) || keymap.isPressed(6)) {
                    setState(1, 3);
                } else if (state == 2) {
                    keymap.clear();
                } else if (!keymap.isPressed(11) && !keymap.isPressed(2) && !keymap.isPressed(13) && !keymap.isPressed(8)
                        && !keymap.isPressed(10) && !keymap.isPressed(4) && !keymap.isPressed(12) && !keymap.isPressed(6)) {
                    state = 2;
                    reset();
                    keymap.clear();
                }
            }
        }

        // Binding copies the action's current step into the hero. Any exception from bind is
        // swallowed, so a bad frame does not stop the tick.
        if (action != null && state != 6) {
            try {
                action.bind(this);
            } catch (Exception e) {
            }
        } else {
            // During the jump (state 6), the step length comes from moveSteps, and
            // computeStepOffsets sets the sideways drift first.
            this.stepLength = 0;
            computeStepOffsets();
            // moveSteps holds 5 entries, so frame indexes of 5 or more move 0 pixels.
            if (frameIndex < moveSteps.length) {
                this.stepLength = moveSteps[frameIndex];
            }
        }
        updateTarget();
        move: {
            // While the base actor is already mid-move, only that move is advanced and the camera
            // clamped. No new step is planned.
            if (moving) {
                moveStep(false, false);
                GameData.world.clampCamera();
            } else if (this.stepLength != 0 || hasTarget()) {
                // Example: direction 3, step 10, arcOffset -5 from (100, 80) gives a target of
                // (110, 75). The map is not consulted.
                if (skipPathing) {
                    int step = this.stepLength;
                    int arc = arcOffset;
                    pathX = posX;
                    pathY = posY;
                    switch (direction) {
                        case 0:
                            pathY -= step;
                            pathX += arc;
                            break;
                        case 1:
                            pathY += step;
                            pathX += arc;
                            break;
                        case 2:
                            pathX -= step;
                            pathY += arc;
                            break;
                        case 3:
                            pathX += step;
                            pathY += arc;
                            break;
                        default:
                            break;
                    }
                } else {
                    computeTarget(this, direction, this.stepLength);
                }
                if (!skipPathing) {
                    // When clampMove rejects the move, the hero is placed straight at whatever
                    // pathX, pathY hold, unless that is the current spot. Otherwise the map
                    // performs the move.
                    if (!board.clampMove(this, pathX, pathY)) {
                        if (posX == pathX && posY == pathY) {
                            break move;
                        }
                        GameData.middleList.reposition(this, pathX, pathY);
                        break move;
                    }
                    GameData.map.moveActor(this, direction, posX, posY, pathX, pathY, false, false);
                } else {
                    GameData.middleList.reposition(this, pathX, pathY);
                }
                // These flags are read on the next update. Being on a jump tile with no target starts
                // a jump, and reaching an exit starts the exit move.
                shouldJump = GameData.map.isOnJumpTile() && !hasTarget();
                atExit = GameData.map.isAtExit();
                int learnCount = GameData.getCount("Học về Kỹ năng");
                // Without the "Ngự kiếm phi thiên" count the exit is refused: keys are cleared,
                // the hero goes idle and string 183 is shown. Learning is requested too if nothing
                // has been learned.
                if (atExit && GameData.getCount("Ngự kiếm phi thiên") == 0) {
                    atExit = false;
                    GameData.world.keys.clear();
                    state = 2;
                    reset();
                    GameData.world.messageBox.showMessage(StringTable.getInstance().getChars((short) 183));
                    if (learnCount <= 0) {
                        GameData.world.learnRequested = true;
                    }
                }
                GameData.world.clampCamera();
            }
        }
        // The target is locked after the move unless the world holds it, and unlocked again below
        // when triggers are checked.
        if (hasTarget() && !GameData.world.holdTarget) {
            ((Unit) target).locked = true;
        }
        updateInvincibility();
        // Map triggers fire only while no script is running. When the hero has a target, the
        // target's position is tested instead of the hero's. A trigger that finishes at once
        // leaves activeScript empty.
        if (GameData.activeScript == null || GameData.activeScript.isFinished()) {
            if (hasTarget()) {
                ((Unit) target).locked = false;
            }
            int x = posX;
            int y = posY;
            if (hasTarget()) {
                x = target.posX;
                y = target.posY;
            }
            ScriptRunner trigger;
            // When a trigger is found, it is restarted, made the active script and run once. The
            // update ends after it.
            if ((trigger = GameData.map.getScriptAt(x, y)) != null) {
                trigger.restart();
                GameData.activeScript = trigger;
                trigger.run();
                if (GameData.activeScript.isFinished()) {
                    GameData.activeScript = null;
                }
                return;
            }
        }
    }

    /**
     * Advance the animation one step and fire the event bound to the new step.
     */
    public final void tick() {
        // An event fires only when step() actually changed the frame index, so a held frame does
        // not fire it twice.
        byte prevFrame = frameIndex;
        step();
        int eventIdx;
        if (prevFrame != frameIndex && (eventIdx = action.findEvent(frame, frameIndex)) >= 0) {
            GameData.world.handleEvent(eventIdx);
        }
    }

    private void applyStatusEffect() {
        if (statusEffect != null) {
            statusEffect.apply(this);
        }
    }

    /**
     * Move one step, stopping in front of units and buttons in the way.
     */
    private void moveStep() {
        // Same planning as the move block in update, but with collision stops. Units and then
        // buttons in the path shorten the step instead of cancelling it.
        if (stepLength == 0 && !hasTarget()) {
            return;
        }
        if (skipPathing) {
            int step = stepLength;
            int arc = arcOffset;
            pathX = posX;
            pathY = posY;
            switch (direction) {
                case 0:
                    pathY -= step;
                    pathX += arc;
                    break;
                case 1:
                    pathY += step;
                    pathX += arc;
                    break;
                case 2:
                    pathX -= step;
                    pathY += arc;
                    break;
                case 3:
                    pathX += step;
                    pathY += arc;
                    break;
                default:
                    break;
            }
        } else {
            computeTarget(this, direction, stepLength);
        }
        if (!skipPathing) {
            int targetX = pathX;
            int targetY = pathY;
            int dir;
            // Vertical moves scan a strip 10 px wide from the hero to the target. Horizontal moves
            // scan one 8 px tall.
            if ((dir = direction) <= 1) {
                board.scanArea.set(posX - 5, posY, targetX + 5, targetY);
            } else {
                board.scanArea.set(posX, posY - 4, targetX, targetY + 4);
            }
            boolean flag = true;
            for (int l1 = 0, j2 = board.piecesByName.size(); l1 < j2; l1++) {
                Unit unit;
                // Counts active, non-blocking units that are visible or have no zones. Passive
                // units are skipped when they are hostile or visible.
                if ((!(unit = board.pieces[l1]).hostile || !unit.passive) && (!unit.levelData.visible || !unit.passive) && unit.active && !unit.levelData.blocking && (unit.levelData.visible || unit.levelData.zones.length == 0)) {
                    // Each unit is given a 10 by 8 px box around its position.
                    board.tempArea.set(unit.posX - 5, unit.posY - 4, unit.posX + 5, unit.posY + 4);
                    if (board.scanArea.intersects(board.tempArea)) {
                        switch (dir) {
                            case 0:
                                // The hero stops 9 px short of the unit vertically or 11 px short
                                // horizontally, and only if the unit is ahead. Example: moving up
                                // from y 100 with a unit at y 80 stops at 89. The first
                                // overlapping unit ends the scan.
                                if (posY > unit.posY) {
                                    pathY = unit.posY + 8 + 1;
                                }
                                break;

                            case 1:
                                if (posY < unit.posY) {
                                    pathY = unit.posY - 8 - 1;
                                }
                                break;

                            case 2:
                                if (posX > unit.posX) {
                                    pathX = unit.posX + 10 + 1;
                                }
                                break;

                            case 3:
                                if (posX < unit.posX) {
                                    pathX = unit.posX - 10 - 1;
                                }
                                break;

                            default:
                                break;
                        }
                        flag = false;
                        break;
                    }
                }
            }

            if (flag) {
                // Buttons are checked only when no unit stopped the move. scanArea is reused here
                // for each button's hit box. The test uses the original target point (targetX,
                // targetY).
                for (int k2 = 0; k2 < board.buttonCount; k2++) {
                    Button button;
                    if ((button = board.buttons[k2]).active) {
                        button.getFrameSize(board.scanArea);
                        board.scanArea.offset(button.posX, button.posY);
                        if (board.scanArea.contains(targetX, targetY)) {
                            switch (dir) {
                                case 0:
                                    // Each case places the hero 2 px outside the button's box:
                                    // bottom + 2 going up, top - 2 going down, right + 2 going
                                    // left, left - 2 going right.
                                    pathY += board.scanArea.bottom - pathY + 2;
                                    break;

                                case 1:
                                    pathY -= pathY - board.scanArea.top + 2;
                                    break;

                                case 2:
                                    pathX += board.scanArea.right - pathX + 2;
                                    break;

                                case 3:
                                    pathX -= pathX - board.scanArea.left + 2;
                                    break;

                                default:
                                    break;
                            }
                            flag = false;
                            break;
                        }
                    }
                }

            }
            // A stopped move is applied by direct reposition and skips the map's moveActor.
            // Staying in place returns before the jump and exit flags are updated.
            if (!flag) {
                if (posX == pathX && posY == pathY) {
                    return;
                }
                GameData.middleList.reposition(this, pathX, pathY);
                return;
            }
            GameData.map.moveActor(this, direction, posX, posY, pathX, pathY, false, false);
        } else {
            GameData.middleList.reposition(this, pathX, pathY);
        }
        // Same post-move checks as in update: the jump flag, the exit flag and the exit gate on
        // the "Ngự kiếm phi thiên" count.
        shouldJump = GameData.map.isOnJumpTile() && !hasTarget();
        atExit = GameData.map.isAtExit();
        int learnCount = GameData.getCount("Học về Kỹ năng");
        if (atExit && GameData.getCount("Ngự kiếm phi thiên") == 0) {
            atExit = false;
            GameData.world.keys.pressedBits = 0;
            state = 2;
            reset();
            GameData.world.messageBox.showMessage(StringTable.getInstance().getChars((short) 183));
            if (learnCount <= 0) {
                GameData.world.learnRequested = true;
            }
        }
        GameData.world.clampCamera();
    }

    /**
     * End of an action or a move batch.
     */
    public final void onEnd() {
        // States 4, 5 and 6 (hit, frozen hit, jump) always end in idle state 2. State 9 ends
        // only on the exit tile. Other non-zero states loop their animation.
        if (state != 4 && state != 5 && state != 6) {
            // Reaching the landing tile returns control to the player: idle state, path-free
            // movement off, exit flag cleared.
            if (state == 9) {
                // exitTile holds tile coordinates, and posX >> 4 turns pixels into 16 px tiles.
                // Example: posX 100 is tile 6. The exit move ends only on the exact target tile.
                // Otherwise the move animation restarts.
                if (posX >> 4 == (exitTile >> 16 & 0xffff) && posY >> 4 == (exitTile & 0xffff)) {
                    state = 2;
                    reset();
                    skipPathing = false;
                    atExit = false;
                    return;
                }
                restart();
                return;
            }
            // Walking and other looping states simply restart their animation.
            if (state != 0) {
                restart();
                return;
            }
            if (!keyTapped) {
                resetToIdle();
                return;
            }
            // Another tap was queued: continue with the next frame of the skill
            keyTapped = false;
            // A tap queued during the attack continues to the next frame of the skill. Once frame
            // reaches action.stride the hero returns to idle.
            frame++;
            if (frame >= action.stride) {
                resetToIdle();
                return;
            }
            // The next frame picks its sprite from the action's table for the current facing.
            spriteId = action.getTableEntry(direction, frame);
            restart();
            action.bind(this);
            return;
        }
        // Landing or recovering from a hit also turns off path-free movement and any pending jump.
        state = 2;
        reset();
        skipPathing = false;
        shouldJump = false;
    }

    /**
     * Ends an attack: reverts the running skill, sends event 0 to the world, and returns to frame
     * 0 in idle state.
     */
    private void resetToIdle() {
        if (currentSkill != null) {
            currentSkill.revert();
            currentSkill = null;
        }
        frame = 0;
        GameData.world.handleEvent(0);
        state = 2;
        reset();
    }

    /**
     * Turn toward the side with the most hostile units within 48px, if none is in front.
     */
    private void chooseDirection() {
        // Hostile units count for a side when they are up to 48 px away along it and within 16 px
        // across it. Sides are tested left, right, up, down, so a unit exactly on the hero counts
        // as left.
        byte[] dirCount = new byte[4]; // count of hostile units per direction
        boolean found = false;
        for (int i = 0, n = board.piecesByName.size(); i < n; ++i) {
            Unit unit;
            if ((unit = board.pieces[i]).hostile && unit.active && !unit.isDeathFinished()) {
                int dx = unit.posX - posX;
                int dy = unit.posY - posY;
                boolean inRangeX = Math.abs(dx) <= 16;
                boolean inRangeY = Math.abs(dy) <= 16;

                if (dx <= 0 && dx >= -48 && inRangeY) {
                    dirCount[2]++;
                    found = true;
                } else if (dx >= 0 && dx <= 48 && inRangeY) {
                    dirCount[3]++;
                    found = true;
                } else if (dy <= 0 && dy >= -48 && inRangeX) {
                    dirCount[0]++;
                    found = true;
                } else if (dy >= 0 && dy <= 48 && inRangeX) {
                    dirCount[1]++;
                    found = true;
                }
            }
        }
        // The hero turns only when nothing is in front and something was found. Ties go to the
        // lowest direction index because the comparison is strict. Example: counts {0, 2, 2, 0}
        // while facing 3 give direction 1.
        if (dirCount[direction] == 0 && found) {
            int bestDir = -1;
            byte maxCount = 0;
            for (int i = 0; i < dirCount.length; i++) {
                if (dirCount[i] > maxCount) {
                    maxCount = dirCount[i];
                    bestDir = i;
                }
            }
            if (bestDir != direction) {
                direction = bestDir;
                resetPath();
            }
        }
    }

    /**
     * Compute the sideways offset for the current jump step.
     */
    private void computeStepOffsets() {
        int[] riseOffsets = {-5, -10, -20};
        int[] fallOffsets = {5, 10, 20};

        // The number of rising steps is half the jump, minus one more when it is odd, capped at
        // 3. Example: 4 steps give 2, 7 steps give 3 - 1 = 2, and 8 steps give 3.
        int halfSteps = totalSteps >> 1;
        if ((totalSteps & 1) == 1) {
            halfSteps--;
        }
        int riseSteps = halfSteps >= 3 ? 3 : halfSteps;

        // Example: totalSteps 8 with stepsLeft 7 gives step index 1, so riseOffsets[1] = -10 is
        // used.
        int stepIndex = totalSteps - stepsLeft;
        arcOffset = 0;

        int heroDir;
        // Only left and right jumps arc. Up and down jumps keep arcOffset at 0.
        if ((heroDir = GameData.hero.direction) == 2 || heroDir == 3) {
            if (stepIndex < riseSteps) {
                // Rise offsets are used for the first steps of the jump, and fall offsets, indexed
                // by steps left, for the last ones. Fall mirrors rise in reverse, so if both
                // phases run in full the sideways drift adds up to zero: -5 - 10 - 20 + 20 + 10 +
                // 5.
                arcOffset = riseOffsets[stepIndex];
            } else if (stepsLeft < riseSteps && stepsLeft >= 0) {
                arcOffset = fallOffsets[stepsLeft];
            }
        }

        // While the jump is on move index 3, the index is reset from the steps left: 1 for
        // three or more, then 2, then 3.
        if (frameIndex == 3) {
            if (stepsLeft >= 3) {
                frameIndex = 1;
            } else if (stepsLeft == 2) {
                frameIndex = 2;
            } else if (stepsLeft == 1) {
                frameIndex = 3;
            }
        }

        // One step is used per call. The count goes below zero after the last step, which the fall
        // test guards against.
        stepsLeft--;
    }

    /**
     * Start the jump action.
     */
    private void startJump() {
        // The map gives the jump distance in pixels. Each full 10 px is one step.
        int dist = GameData.map.jumpDistance();
        state = 6;
        onStart();
        updateTile(true);
        initFrames();
        action.bind(this);
        // Example: a distance of 47 gives 4 steps and moveSteps {10, 10, 10, 10, 7}.
        stepsLeft = (byte) (dist / 10);
        totalSteps = stepsLeft;
        moveSteps = new int[maxSteps];
        moveSteps[0] = 10;
        moveSteps[1] = 10;
        moveSteps[2] = 10;
        moveSteps[3] = 10;
        moveSteps[4] = dist % 10;
        stepLength = moveSteps[0];
        // Path-free movement lets the jump cross tiles that path finding would refuse. onEnd turns
        // it off on landing.
        skipPathing = true;
    }

    /**
     * Check for key input and start new actions.
     */
    private void handleInput() {
        // Same decisions and order as the input block of update, written as early returns. Keys
        // are cleared by zeroing pressedBits.
        if (state == 6 || state == 9) {
            return;
        }

        KeyState keymap = GameData.world.keys;
        if (!GameData.world.attacksLocked && board.hasLockOn && equippedItems[2] != null && keymap.isPressed(3)
            && (state == 0 || state == 4 || state == 1 || state == 2)) {
            if (!SkillEffect.paused && equippedItems[2].duration < 15) {
                GameData.world.messageBox.confirmCode = 114;
                GameData.world.messageBox.showConfirm("Linh khí pháp bảo không đủ, bạn có muốn mua Vô hạn linh khí không?".toCharArray());
                return;
            }
            if (innerPower < 30) {
                GameData.world.messageBox.showMessageText("Nội lực không đủ");
                return;
            }
            innerPower -= 30;
            if (innerPower < 0) {
                innerPower = 0;
            }
            board.hasLockOn = false;
            GameData.world.inactive = true;
            currentSkill = basicSkills[0];
            state = 0;
            currentSkill.apply();
            action = currentSkill.animation;
            updateTile(true);
            action.bind(this);
            keymap.pressedBits = 0;
            startInvincible(30);
            return;
        }

        if (!GameData.world.attacksLocked && !GameData.world.inactive && keymap.isPressed(9) && weaponIndex >= 0 && rage == 100
            && (state == 0 || state == 4 || state == 1 || state == 2)) {
            if (GameData.world.ultimateActive) {
                return;
            }
            rage = 0;
            GameData.world.animating = false;
            startUltimate();
            keymap.pressedBits = 0;
            return;
        }

        if (keyTapped && state != 0 && !GameData.world.attacksLocked) {
            state = 0;
            reset();
            chooseDirection();
            keyTapped = false;
            return;
        }

        if (state != 0 && state != 4) {
            if (state != 6 && shouldJump) {
                startJump();
                return;
            }
            if (state != 9 && atExit) {
                exitTile = GameData.map.findExitLanding();
                state = 9;
                onStart();
                updateTile(true);
                initFrames();
                action.bind(this);
                skipPathing = true;
                return;
            }

            if (!keymap.isPressed(11) && !keymap.isPressed(2)) {
                if (!keymap.isPressed(13) && !keymap.isPressed(8)) {
                    if (!keymap.isPressed(10) && !keymap.isPressed(4)) {
                        if (!keymap.isPressed(12) && !keymap.isPressed(6)) {
                            if (state == 2) {
                                keymap.pressedBits = 0;
                                return;
                            }
                            if (!keymap.isPressed(11) && !keymap.isPressed(2) && !keymap.isPressed(13) && !keymap.isPressed(8)
                                && !keymap.isPressed(10) && !keymap.isPressed(4) && !keymap.isPressed(12) && !keymap.isPressed(6)) {
                                state = 2;
                                reset();
                                keymap.pressedBits = 0;
                            }
                            return;
                        }
                        setState(1, 3);
                        return;
                    }
                    setState(1, 2);
                    return;
                }
                setState(1, 1);
                return;
            }
            setState(1, 0);
        }
    }

    /**
     * Runs ultimateSkills[0] as an attack with 15 ticks of invincibility. The caller spends the
     * rage.
     */
    public final void startUltimate() {
        currentSkill = ultimateSkills[0];
        state = 0;
        currentSkill.apply();
        action = currentSkill.animation;
        updateTile(true);
        action.bind(this);
        startInvincible(15);
    }

    /**
     * Keeps the world's two skill templates in line with slots 2 and 3. With both slots empty,
     * both indexes go to -1 and both templates are dropped along with their registered sprite
     * names.
     */
    public final void syncSkillEffects() {
        SkillEffect treasure = equippedItems[2];
        SkillEffect weapon = equippedItems[3];
        if (weapon == null && treasure == null) {
            treasureIndex = -1;
            weaponIndex = -1;
            if (GameData.world.divineWeaponSkill != null) {
                dataManager.removeFileName(GameData.world.divineWeaponSkill.endSprite.name);
                GameData.world.divineWeaponSkill = null;
            }
            if (GameData.world.treasureSkill != null) {
                dataManager.removeFileName(GameData.world.treasureSkill.endSprite.name);
                GameData.world.treasureSkill = null;
            }
            return;
        }
        boolean treasureChanged = false;
        boolean weaponChanged = false;
        if (treasure != null) {
            // Slot 2 types 118, 119 and 121 select template 0, 1 and 2 of treasureFiles. Slot 3 types
            // 122, 123 and 124 select template 0, 1 and 2 of weaponFiles. Any other type leaves the
            // slot index as it was.
            if (treasure.getType() == 118 && treasureIndex != 0) {
                treasureIndex = 0;
                treasureChanged = true;
            }
            if (treasure.getType() == 119 && treasureIndex != 1) {
                treasureIndex = 1;
                treasureChanged = true;
            }
            if (treasure.getType() == 121 && treasureIndex != 2) {
                treasureIndex = 2;
                treasureChanged = true;
            }
        }
        if (weapon != null) {
            if (weapon.getType() == 122 && weaponIndex != 0) {
                weaponIndex = 0;
                weaponChanged = true;
            }
            if (weapon.getType() == 123 && weaponIndex != 1) {
                weaponIndex = 1;
                weaponChanged = true;
            }
            if (weapon.getType() == 124 && weaponIndex != 2) {
                weaponIndex = 2;
                weaponChanged = true;
            }
        }
        // Only a changed slot releases its old sprite name and loads a new template. If just one
        // slot is empty, that slot's index and template stay as they were.
        if (GameData.world.divineWeaponSkill != null && weaponChanged) {
            dataManager.removeFileName(GameData.world.divineWeaponSkill.endSprite.name);
        }
        if (GameData.world.treasureSkill != null && treasureChanged) {
            dataManager.removeFileName(GameData.world.treasureSkill.endSprite.name);
        }
        String[] weaponFiles = {"role15.dat", "role17.dat", "role16.dat"};
        String[] treasureFiles = {"role41.dat", "role42.dat", "role43.dat"};
        if (weaponIndex >= 0 && weaponChanged) {
            GameData.world.divineWeaponSkill = new TemplateInfo();
            GameData.world.divineWeaponSkill.load(weaponFiles[weaponIndex]);
            dataManager.addFileName(GameData.world.divineWeaponSkill.endSprite.name);
        }
        if (treasureIndex >= 0 && treasureChanged) {
            GameData.world.treasureSkill = new TemplateInfo();
            GameData.world.treasureSkill.load(treasureFiles[treasureIndex]);
            dataManager.addFileName(GameData.world.treasureSkill.endSprite.name);
        }
    }

    /**
     * Enters walking in the given direction and resets the animation.
     */
    private void setState(int state, int direction) {
        // Repeating the current walk direction is ignored so that the walk animation is not
        // restarted. walkTicks is reset only when walking starts.
        if (this.state == 1 && this.direction == direction) {
            return;
        }
        if (this.state != 1) {
            walkTicks = 0;
        }
        this.state = 1;
        this.direction = direction;
        reset();
    }

    public final void moveTo(int targetX, int targetY) {
        GameData.middleList.reposition(this, targetX, targetY);
    }

    /**
     * Draw the hero shadow.
     */
    private void drawShadow(Graphics g, int cameraX, int cameraY) {
        // Drawn only in idle, hit, attack and walk states, so the shadow is hidden while jumping
        // or moving to an exit.
        if (state == 2 || state == 4 || state == 0 || state == 1) {
            // The shadow is centred under the feet, 3 px lower.
            g.drawImage(shadowImage, posX - cameraX, posY - cameraY + 3, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Layers from back to front: shadow, hitEffect, the hero sprite, the status effect,
     * healEffect, then the potion sparkle.
     */
    public final void draw(Graphics g, int cameraX, int cameraY) {
        if (state == 2 || state == 4 || state == 0 || state == 1) {
            g.drawImage(shadowImage, posX - cameraX, posY - cameraY + 3, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (!GameData.world.heroLocked && showEffect) {
            hitEffect.posX = posX;
            hitEffect.posY = posY;
            hitEffect.draw(g, cameraX, cameraY);
            hitEffect.tick();
        }
        renderAt(g, cameraX, cameraY);
        if (statusEffect != null) {
            statusEffect.drawEffect(g, this);
        }
        if (!GameData.world.heroLocked && (showEffect || invincible)) {
            healEffect.posX = posX;
            healEffect.posY = posY;
            healEffect.draw(g, cameraX, cameraY);
            healEffect.tick();
        }
        if (showPotionSparkle) {
            GameData.world.potionEffect.posX = posX;
            GameData.world.potionEffect.posY = posY;
            GameData.world.potionEffect.renderAt(g, cameraX, cameraY);
            // The sparkle is drawn up to its last frame, then cleared and rewound for the next
            // use. draw returns at that point.
            if (GameData.world.potionEffect.isLastFrame()) {
                showPotionSparkle = false;
                GameData.world.potionEffect.restart();
                return;
            }
            GameData.world.potionEffect.advanceFrame();
        }
    }

    private void paintOverlay(Graphics g, int cameraX, int cameraY) {
    }

    // ===== Input =====
    public final void keyPressed(int keyCode) {
        if (stunned) {
            return;
        }
        switch (keyCode) {
            case -5:
            // The 5 key acts as the action key too.
            case Canvas.KEY_NUM5: {
                // keyHeld is set even when no talk or door starts, so the release still queues a
                // tap.
                keyHeld = true;
                if (!GameData.world.talkScriptRunning && !GameData.world.doorScriptRunning
                        && (GameData.activeScript == null || GameData.activeScript.isFinished())) {
                    int unitCount = board.piecesByName.size();
                    Player2 player = GameData.hero;
                    int dir = player.direction;
                    int heroX = player.posX;
                    int heroY = player.posY;
                    ScriptRunner talkScript = null;
                    // The first unit in front of the hero decides whether a talk starts
                    for (int j1 = 0; j1 < unitCount; j1++) {
                        Unit unit;
                        if ((unit = board.pieces[j1]).hostile || !unit.active) {
                            continue;
                        }
                        int dx = unit.posX - heroX;
                        int dy = unit.posY - heroY;
                        // For each facing, a unit counts as in front inside a 32 px wide, 16 px
                        // deep zone on that side. Example: facing 0 accepts dx from -16 to 15 and
                        // dy from -16 to 0.
                        if ((dir != 0 || dx < -16 || dx >= 16 || dy < -16 || dy > 0)
                                && (dir != 1 || dx < -16 || dx >= 16 || dy > 16 || dy < 0)
                                && (dir != 2 || dy < -16 || dy >= 16 || dx < -16 || dx > 0)
                                && (dir != 3 || dy < -16 || dy >= 16 || dx > 16 || dx < 0)) {
                            continue;
                        }
                        // The first friendly active unit in front ends the search, with or without
                        // a talk script. With a script, the unit is turned to face the hero (0 and
                        // 1 swap, 2 and 3 swap) and its old facing is saved.
                        if ((talkScript = unit.getScript(0)) != null) {
                            talkScript.restart();
                            player.state = 2;
                            player.reset();
                            GameData.world.talkTarget = unit;
                            GameData.world.talkTargetDirection = unit.direction;
                            if (dir != 0 && dir != 2) {
                                unit.direction = player.direction - 1;
                            } else {
                                unit.direction = player.direction + 1;
                            }
                            unit.resetPath();
                        }
                        break;
                    }

                    if (talkScript != null) {
                        GameData.world.talkScriptRunning = true;
                        GameData.activeScript = talkScript;
                        break;
                    }
                    Button door = null;
                    Player2 hero;
                    if ((hero = GameData.hero) != null) {
                        int facing = hero.direction;
                        int x = hero.posX;
                        int y = hero.posY;
                        // Doors are searched only when no talk started. Buttons in state 2 that
                        // are active and have a next link are tested against a box around the
                        // hero, and the first one passing the overlap and facing tests is taken.
                        board.tempArea.set(x - 5, y - 5, x + 10, y + 5);
                        for (int l2 = 0; l2 < board.buttonCount; l2++) {
                            Button candidate = board.buttons[l2];
                            if (candidate.state == 2 && candidate.active && candidate.getNextLink() != null) {
                                candidate.getHitBox(board.scanArea);
                                if (!board.scanArea.isEmpty()) {
                                    board.scanArea.offset(candidate.posX, candidate.posY);
                                    if (board.scanArea.intersects(board.tempArea)) {
                                        if ((facing != 0 || candidate.posY > y) && (facing != 1 || candidate.posY < y)
                                                && (facing != 2 || candidate.posX > x) && (facing != 3 || candidate.posX < x)) {
                                            int overlapY = board.scanArea.intersects(board.tempArea) ? board.scanArea.top < board.tempArea.top ? board.scanArea.bottom - board.tempArea.top : board.tempArea.bottom - board.scanArea.top : 0;
                                            if (overlapY <= board.tempArea.getHeight()) {
                                                continue;
                                            }
                                            int overlapX = board.scanArea.intersects(board.tempArea) ? board.scanArea.left < board.tempArea.left ? board.scanArea.right - board.tempArea.left : board.tempArea.right - board.scanArea.left : 0;
                                            if (overlapX <= board.tempArea.right - board.tempArea.left) {
                                                continue;
                                            }
                                        }
                                        hero.state = 2;
                                        hero.reset();
                                        door = candidate;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    ScriptRunner script;
                    // The door's link script becomes the active script and the world records the
                    // door.
                    if (door != null && (script = door.getNextLink()) != null) {
                        GameData.world.doorScriptRunning = true;
                        script.restart();
                        GameData.activeScript = script;
                        GameData.world.activeDoor = door;
                    }
                }
                break;
            }
            default:
                break;
        }
        // Clearing keyHeld once a talk or door script runs stops the release from turning into an
        // attack tap.
        if (GameData.world.talkScriptRunning || GameData.world.doorScriptRunning) {
            keyHeld = false;
        }
    }

    /**
     * Same talk and door search as the action-key branch of keyPressed, without the keyHeld
     * handling.
     */
    private void interact() {
        if (GameData.world.talkScriptRunning || GameData.world.doorScriptRunning) {
            return;
        }
        if (GameData.activeScript != null && !GameData.activeScript.isFinished()) {
            return;
        }
        ScriptRunner script = null;
        int unitCount = board.piecesByName.size();
        Player2 player;
        int dir = ((player = GameData.hero).direction);
        int heroX = player.posX;
        int heroY = player.posY;

        for (int j1 = 0; j1 < unitCount; j1++) {
            Unit unit;
            if ((unit = board.pieces[j1]).hostile || !unit.active) {
                continue;
            }
            int dx = unit.posX - heroX;
            int dy = unit.posY - heroY;
            if ((dir != 0 || dx < -16 || dx >= 16 || dy < -16 || dy > 0)
                    && (dir != 1 || dx < -16 || dx >= 16 || dy > 16 || dy < 0)
                    && (dir != 2 || dy < -16 || dy >= 16 || dx < -16 || dx > 0)
                    && (dir != 3 || dy < -16 || dy >= 16 || dx > 16 || dx < 0)) {
                continue;
            }
            if ((script = unit.getScript(0)) != null) {
                script.restart();
                player.state = 2;
                player.reset();
                GameData.world.talkTarget = unit;
                GameData.world.talkTargetDirection = unit.direction;
                if (dir != 0 && dir != 2) {
                    unit.direction = player.direction - 1;
                } else {
                    unit.direction = player.direction + 1;
                }
                unit.resetPath();
            }
            break;
        }

        if (script != null) {
            GameData.world.talkScriptRunning = true;
            GameData.activeScript = script;
            return;
        }
        Button door = null;
        if ((player = GameData.hero) != null) {
            int facing = player.direction;
            int x = player.posX;
            int y = player.posY;
            board.tempArea.set(x - 5, y - 5, x + 10, y + 5);
            for (int k2 = 0; k2 < board.buttonCount; k2++) {
                Button candidate = board.buttons[k2];
                if (candidate.state == 2 && candidate.active && candidate.getNextLink() != null) {
                    candidate.getHitBox(board.scanArea);
                    if (!board.scanArea.isEmpty()) {
                        board.scanArea.offset(candidate.posX, candidate.posY);
                        if (board.scanArea.intersects(board.tempArea)) {
                            if ((facing != 0 || candidate.posY > y) && (facing != 1 || candidate.posY < y)
                                    && (facing != 2 || candidate.posX > x) && (facing != 3 || candidate.posX < x)) {
                                int overlapY = board.scanArea.intersects(board.tempArea) ? board.scanArea.top < board.tempArea.top ? board.scanArea.bottom - board.tempArea.top : board.tempArea.bottom - board.scanArea.top : 0;
                                if (overlapY <= board.tempArea.getHeight()) {
                                    continue;
                                }
                                int overlapX = board.scanArea.intersects(board.tempArea) ? board.scanArea.left < board.tempArea.left ? board.scanArea.right - board.tempArea.left : board.tempArea.right - board.scanArea.left : 0;
                                if (overlapX <= board.tempArea.right - board.tempArea.left) {
                                    continue;
                                }
                            }
                            player.state = 2;
                            player.reset();
                            door = candidate;
                            break;
                        }
                    }
                }
            }
        }
        ScriptRunner link;
        if (door != null && (link = door.getNextLink()) != null) {
            GameData.world.doorScriptRunning = true;
            link.restart();
            GameData.activeScript = link;
            GameData.world.activeDoor = door;
        }
    }

    /**
     * A release while a talk or door script runs only clears keyHeld. Otherwise a pressed action
     * key turns into one queued tap.
     */
    public final void keyReleased(int keyCode) {
        if (stunned) {
            return;
        }
        if (GameData.world.talkScriptRunning || GameData.world.doorScriptRunning) {
            keyHeld = false;
            return;
        }
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                if (keyHeld) {
                    keyTapped = true;
                    keyHeld = false;
                }
                return;

            default:
                break;
        }
    }

    // ===== Combat =====
    public final void takeHit(Unit attacker) {
        // Resolves a melee hit: effect transfer, retaliation effect, turning, dodge, damage,
        // potion, and then death or the hit state.
        if (invincible) {
            return;
        }
        if (attacker.attackEffect != null) {
            // The attacker's effect is one-shot: it moves to the hero, unless one is still running,
            // and is cleared on the unit.
            if (statusEffect == null || !statusEffect.active) {
                statusEffect = attacker.attackEffect.copyIfTriggered();
            }
            attacker.attackEffect = null;
        }
        if (attackEffect != null) {
            StatusEffect2 effect = attackEffect;
            if (effect.active) {
                // Type 5 is the only attackEffect type acted on here. It is checked before the
                // dodge roll, so it works even when the hit misses.
                switch (effect.type) {
                    case 5: {
                        // Drains the attacker's HP by amount percent of the attacker's attack power.
                        // Example: attackPower 80 with amount 25 takes 20.
                        attacker.currentHp -= attacker.attackPower * effect.amount / 100;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // The hero turns to face the attacker unless attacking: attacker facing 0 gives 1, 2 gives
        // 3, and the reverse.
        if (state != 0) {
            if (attacker.direction == 0 || attacker.direction == 2) {
                direction = attacker.direction + 1;
            } else {
                direction = attacker.direction - 1;
            }
        }
        int damage;
        // An attacker power of 0 sets HP to 0 at once, without the potion check or die().
        if ((damage = attacker.getAttackPower()) == 0) {
            currentHp = 0;
            return;
        }
        // Example: evasion 40 means rolls below 18 dodge the hit entirely.
        if (GameData.randomInt(0, 100) < (10 + evasion / 5)) {
            return;
        }
        int reduced = damage - defensePower;
        // Random spread of about ±10%. With reduced = 150, a roll of 50 adds 150 * 50 / 500 = 15.
        int varied = reduced + reduced * GameData.randomInt(-50, 50) / 500;
        // damageCutPercent cuts incoming damage by that percent: 150 with damageCutPercent 30
        // becomes 105. A negative result, from an attack below our defensePower, becomes 1. A
        // result of exactly zero stays zero.
        if ((damage = varied - varied * damageCutPercent / 100) < 0) {
            damage = 1;
        }
        lastHp = currentHp;
        // Only the low 24 bits of the damage are subtracted.
        currentHp -= damage & 0xffffff;

        // The potion runs before the death test, so a potion can lift HP back to zero or above and
        // save the hero. die() runs only below zero.
        autoUseLifePotion();
        if (currentHp < 0) {
            die();
            return;
        }
        if (currentSkill != null) {
            currentSkill.revert();
            currentSkill = null;
        }
        GameData.world.handleEvent(0);
        // A frozen attacker puts the hero in state 5 instead of 4. Both end in idle through onEnd.
        if (attacker.isFrozen()) {
            state = 5;
        } else {
            state = 4;
        }
        reset();
    }

    /**
     * Auto-use lifePotion when HP drops below 50%.
     */
    private void autoUseLifePotion() {
        // Example: maxLifeCap 400 drinks below 200. One potion is used per call, and the call
        // repeats itself until HP reaches half or no life potion remains.
        if (lifePotion == null) {
            return;
        }
        if (currentHp >= (maxLifeCap >> 1)) {
            return;
        }
        lifePotionUsed = true;
        lifePotion.applyToPlayer();
        lifePotion.amount--;
        if (lastHp < currentHp) {
            lastHp = currentHp;
        }
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("Tự động sử dụng");
        stringbuffer.append(lifePotion.info.description);
        stringbuffer.append("Khôi phục sinh mệnh");
        GameData.world.addMessage(stringbuffer.toString().toCharArray());
        if (lifePotion.amount == 0) {
            items.remove(lifePotion.getType());
            lifePotion = null;
            refreshPotions();
        }
        showPotionSparkle = true;
        autoUseLifePotion(); // Check again
        GameData.world.resetSprites();
        Mission.getInstance().triggerActive();
    }

    /**
     * Pick the owned potions used for automatic restoring.
     */
    public final void refreshPotions() {
        // All three are cleared first, so a potion that is no longer owned is dropped. The first
        // owned id of each list wins.
        lifePotion = null;
        innerPotion = null;
        spiritPotion = null;
        short[] lifeIds = {17, 19};
        for (short id : lifeIds) {
            SkillEffect effect;
            if ((effect = getItem(id)) != null) {
                lifePotion = effect;
                GameData.world.refreshHud();
                break;
            }
        }
        short[] innerIds = {18, 20};
        for (int i = 0; i < lifeIds.length; i++) {
            SkillEffect effect;
            if ((effect = getItem(innerIds[i])) != null) {
                innerPotion = effect;
                GameData.world.refreshHud();
                break;
            }
        }
        // The spirit potion is just the item with id 127, or null.
        spiritPotion = getItem((short) 127);
    }

    /**
     * Hit handler for projectiles.
     */
    public final void onAttacked(Arrow arrow) {
        // A projectile that already hit is ignored unless its template is aggressive.
        if (arrow.hasHit && !arrow.templateInfo.aggressive) {
            return;
        }
        // first is true only on the projectile's first contact. Later contacts of aggressive
        // projectiles still deal damage but do not transfer effects.
        boolean first = !arrow.hasHit;
        arrow.hasHit = true;
        if (invincible) {
            return;
        }
        if (arrow.templateInfo.hitsHero && first) {
            if (GameData.hero.statusEffect == null || !GameData.hero.statusEffect.active) {
                GameData.hero.statusEffect = arrow.templateInfo.hitEffect.copyIfTriggered();
            }
            arrow.hasHit = true;
            boolean pinToHero;
            // Non-aggressive, non-mobile projectiles are moved onto the hero on the first hit.
            if (arrow.templateInfo.aggressive || arrow.templateInfo.mobile) {
                pinToHero = false;
            } else {
                pinToHero = true;
            }
            if (pinToHero) {
                GameData.topList.reposition(arrow, GameData.hero.posX, GameData.hero.posY);
            }
        }
        if (state != 0) {
            if (arrow.direction == 0 || arrow.direction == 2) {
                direction = arrow.direction + 1;
            } else {
                direction = arrow.direction - 1;
            }
        }
        int damage;
        // Projectile power is twice its attack power, and then goes through the same dodge, spread and
        // reduction steps as takeHit.
        if ((damage = 2 * arrow.attackPower) == 0) {
            currentHp = 0;
            return;
        }
        if (GameData.randomInt(0, 100) < (10 + evasion / 5)) {
            return;
        }
        int roll = GameData.randomInt(-50, 50);
        int reduced = damage - defensePower;
        int varied = reduced + reduced * roll / 500;
        if ((damage = varied - varied * damageCutPercent / 100) < 0) {
            damage = 1;
        }

        lastHp = currentHp;
        currentHp -= damage & 0xffffff;

        autoUseLifePotion();
        if (currentHp < 0) {
            die();
            return;
        }
        if (currentSkill != null) {
            currentSkill.revert();
            currentSkill = null;
        }
        GameData.world.handleEvent(0);
        // Projectile hits always use state 4, with no frozen variant.
        state = 4;
        reset();
    }

    /**
     * Clears the running scripts and opens the confirm dialog with code 109 and string 132. HP is
     * not changed here.
     */
    private static void die() {
        GameData.activeScript = null;
        GameData.world.waitingRunner = null;
        GameData.world.messageBox.confirmCode = 109;
        GameData.world.messageBox.showConfirm(StringTable.getInstance().getChars((short) 132));
    }

    /**
     * Update invincibility timer. Called each frame.
     */
    private void updateInvincibility() {
        if (!invincible) {
            return;
        }
        // Timing uses GameCanvas.tickCount as a tick counter, so invincibleDuration is in ticks.
        if (GameCanvas.tickCount - invincibleStart >= invincibleDuration) {
            invincible = false;
            invincibleStart = 0;
            invincibleDuration = 0;
        }
    }

    /**
     * Activate invincibility frames.
     */
    public final void startInvincible(int duration) {
        // A new call restarts the timer with the new duration, even if the old one had more time
        // left.
        invincible = true;
        invincibleStart = GameCanvas.tickCount;
        invincibleDuration = duration;
    }

    /**
     * Add an item.
     */
    public final void addItem(SkillEffect eff) {
        // Items that are not positive replace any entry with the same type. Positive ones add one
        // to an existing stack, ignoring the passed object's amount. Only a new stack refreshes
        // the potion choice.
        if (!eff.isPositive()) {
            items.put(eff.getType(), eff);
            return;
        }
        SkillEffect effect;
        if ((effect = (SkillEffect) items.get(eff.getType())) != null) {
            effect.amount++;
            return;
        }
        items.put(eff.getType(), eff);
        refreshPotions();
    }

    /**
     * Items 118, 119 and 121 set trainings 7, 6 and 8 to level 1 before the item is added with
     * amount 1.
     */
    public final void unlockSkill(short id) {
        if (id == 118) {
            trainingLevels[7] = 1;
        }
        if (id == 119) {
            trainingLevels[6] = 1;
        }
        if (id == 121) {
            trainingLevels[8] = 1;
        }
        addItemCount(id, 1);
    }

    /**
     * Add an item or increment stack count.
     *
     * @param id  item type
     * @param amt stack amount to add
     */
    public final void addItemCount(short id, int amt) {
        ItemDef f = GameData.getItem(id);
        SkillEffect eff = (SkillEffect) items.get(id);
        // Positive categories stack by amount, and a new stack refreshes the potions. Other items
        // are added once, built from their ItemDef, and further adds are ignored.
        if (SkillEffect.isPositiveType(f.category)) {
            // Stackable item — increment or create
            if (eff == null) {
                eff = new SkillEffect(id);
                eff.amount = amt;
                items.put(id, eff);
                refreshPotions();
            } else {
                eff.amount += amt;
            }
        } else {
            // One-time item — only add if not already present
            if (eff != null) {
                return;
            }
            items.put(id, new SkillEffect(f));
        }
    }

    /**
     * Check whether an equipped item meets a minimum level requirement.
     *
     * @param f        the item definition to check
     * @param minLevel minimum required level
     * @return true if the matching equipped item is not stackable or has at least minLevel
     */
    public final boolean hasEquippedAtLevel(ItemDef f, int minLevel) {
        if (f == null) {
            return false;
        }
        for (int i = 0, n = equippedItems.length; i < n; i++) {
            SkillEffect eff;
            // Only the first equipped slot holding the same item id is tested. Non-stackable items
            // pass at any level.
            if ((eff = equippedItems[i]) != null && eff.info.id == f.id) {
                boolean stackable = eff.isStackable();
                if (stackable && eff.level >= minLevel) {
                    return true;
                }
                if (!stackable) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Let the slot-2 item lock on to a nearby monster.
     */
    public final void tryLockOn(Unit unit) {
        // Mirrored or already engaged units are skipped, as are units 240 px or more away
        // horizontally, 320 px or more away vertically, or at 0 health.
        if (unit.levelData.mirrored) {
            return;
        }
        if (unit.engaged) {
            return;
        }
        int dx = Math.abs(unit.posX - posX);
        int dy = Math.abs(unit.posY - posY);
        if (dx >= 240 || dy >= 320) {
            return;
        }
        if (unit.healthPercent <= 0) {
            return;
        }
        SkillEffect treasure;
        if ((treasure = equippedItems[2]) == null) {
            return;
        }
        int treasureId;
        // Items 119 and 121 lock only onto units with an active status effect, without any roll or
        // charge check.
        if ((treasureId = treasure.info.id) == 119) {
            if (unit.statusEffect != null && unit.statusEffect.active) {
                board.hasLockOn = true;
                unit.engaged = true;
            }
            return;
        }
        if (treasureId == 121) {
            if (unit.statusEffect != null && unit.statusEffect.active) {
                board.hasLockOn = true;
                unit.engaged = true;
            }
            return;
        }
        int roll = GameData.randomInt(0, 100);
        if (treasure.duration == 0) {
            return;
        }
        // With charge under 400, a lock needs a roll of at most 30. Example: charge 250 with roll
        // 40 passes the first test and fails the second. At 400 or more any roll passes. A charge
        // of 0 never locks.
        if (treasure.duration < 400) {
            if (treasure.duration >= 200 && roll > 50) {
                return;
            }
            if (treasure.duration > 0 && roll > 30) {
                return;
            }
        }
        // Of the ids reaching this point, 118 locks when the unit's health is 40 percent or less.
        if (treasureId == 118) {
            if (unit.healthPercent <= 40) {
                board.hasLockOn = true;
                unit.engaged = true;
            }
        } else if (treasureId == 119) {
            if (unit.healthPercent <= 30 || unit.statusEffect != null && unit.statusEffect.active) {
                board.hasLockOn = true;
                unit.engaged = true;
            }
        } else if (treasureId == 121 && (unit.healthPercent <= 50 || unit.statusEffect != null && unit.statusEffect.active)) {
            board.hasLockOn = true;
            unit.engaged = true;
        }
    }

    /**
     * Get item effect by id.
     */
    public final SkillEffect getItem(short id) {
        // Returns the stored object itself, so changes to its amount change the inventory.
        return (SkillEffect) items.get(id);
    }

    /**
     * Get quantity for an item.
     */
    public final int getItemCount(short id) {
        // An item that is not owned counts as 0.
        SkillEffect eff;
        if ((eff = (SkillEffect) items.get(id)) == null) {
            return 0;
        } else {
            return eff.amount;
        }
    }

    /**
     * Return all stackable item effects, or null if there are none.
     */
    public final SkillEffect[] getStackableItems() {
        int count;
        int matches = 0;
        // Two passes over the map: one counts matches to size the array, one fills it in map
        // order.
        for (int i = 0, l = (count = itemCount()); i < l; i++) {
            if (((SkillEffect) items.valueAt(i)).isPositive()) {
                matches++;
            }
        }

        if (matches == 0) {
            return null;
        }
        SkillEffect result[] = new SkillEffect[matches];
        int i1 = 0;
        SkillEffect eff;
        for (int j1 = 0, k1 = count; j1 < k1; j1++) {
            if ((eff = (SkillEffect) items.valueAt(j1)).isPositive()) {
                result[i1++] = eff;
            }
        }

        return result;
    }

    /**
     * Returns the items whose isActiveBuff() is true, in map order, or null when none match.
     */
    public final SkillEffect[] getUsableItems() {
        int count;
        int matches = 0;
        for (int i = 0, l = (count = itemCount()); i < l; i++) {
            if (((SkillEffect) items.valueAt(i)).isActiveBuff()) {
                matches++;
            }
        }

        if (matches == 0) {
            return null;
        }
        SkillEffect result[] = new SkillEffect[matches];
        int i1 = 0;
        SkillEffect eff;
        for (int j1 = 0, k1 = count; j1 < k1; j1++) {
            if ((eff = (SkillEffect) items.valueAt(j1)).isActiveBuff()) {
                result[i1++] = eff;
            }
        }

        return result;
    }

    /**
     * Consume item by id. For stackable items, subtracts amt from stack.
     * For one-time items, removes entirely (amt ignored).
     *
     * @param id  item to consume
     * @param amt amount to subtract (only used for stackable)
     */
    public final void consumeItem(short id, int amt) {
        SkillEffect eff;
        if ((eff = (SkillEffect) items.get(id)) == null) {
            return;
        }
        // A stack whose amount reaches 0 or below is removed, so no zero-amount stack stays in the
        // map.
        if (eff.isPositive()) {
            eff.amount -= amt;
            if (eff.amount <= 0) {
                items.remove(id);
            }
        } else {
            // One-time item — remove entirely
            items.remove(id);
        }
    }

    /**
     * Consume one unit of an item.
     */
    public final void removeItem(short id) {
        consumeItem(id, 1);
    }

    /**
     * Compute damage for combat; the top bit marks a critical hit.
     */
    public final int computeDamage() {
        // Addition binds tighter than the shift, so the whole boosted value is doubled. Example:
        // attackPower 100 with attackPct 6 gives 106 << 1 = 212. Setting the top bit makes the result
        // negative, so callers must mask it off before using it as damage.
        int damage = attackPower + attackPower * attackPct / 100 << 1;
        // Example: critChance 50 gives a 20 percent chance to set the crit bit.
        if (GameData.randomInt(0, 100) < (10 + critChance / 5)) {
            damage |= 0x80000000;
        }
        return damage;
    }

    // ===== Skill Training (Tu Luyện Tâm Pháp) =====
    /** Check if a specific skill is unlocked */
    public final boolean isSkillUnlocked(int index) {
        // A training with no rule, or with any level already trained, is open. Kind 1 needs
        // another training, kind 2 needs an owned item, kind 3 stays closed and other kinds are
        // open. Example: index 1 (256) opens once training 0 has a level.
        if (unlockRules[index] == 0) {
            return true;
        }
        if (trainingLevels[index] != 0) {
            return true;
        }
        int kind = unlockRules[index] >> 8 & 0xff;
        int arg = unlockRules[index] & 0xff;
        if (kind == 1) {
            // Require specific training level
            return trainingLevels[arg] > 0;
        } else if (kind == 2) {
            // Require item
            return getItemCount((short) arg) > 0;
        } else if (kind == 3) {
            return false;
        } else {
            return true;
        }
    }

    /** Get the target skill index for unlock requirement (-1 if none or wrong type) */
    public final int getSkillTarget(int idx) {
        // Example: unlockRules[10] is 264, kind 1, so this returns 8. Item-based rules return -1.
        if ((unlockRules[idx] >> 8 & 0xff) != 1) {
            return -1;
        } else {
            return unlockRules[idx] & 0xff;
        }
    }

    /** Get effect value for a training tier */
    private int getTrainingValue(int idx, int level) {
        // Example: idx 2 at level 4 has offset 10 and reads trainingValues[14] = 5.
        int offset = 0;
        for (int j = 0, j1 = idx; j < j1; j++) {
            offset += this.trainingMax[j];
        }
        return trainingValues[offset + level];
    }

    /** Get hint text for a skill slot */
    public final String getSkillHint(int idx) {
        StringBuffer str = new StringBuffer();
        // A maxed training gets the top-tier text before any rule is checked. A null result means
        // nothing blocks the next tier.
        if (trainingLevels[idx] >= trainingMax[idx]) {
            return str.append("Đã đạt tới cao cấp nhất").toString();
        }
        if (unlockRules[idx] == 0) {
            return null;
        }
        int rule = unlockRules[idx] >> 8 & 0xff;
        int arg = unlockRules[idx] & 0xff;
        if (rule == 1) {
            // Check if requirement is met
            if (trainingLevels[arg] > 0) {
                return null; // Unlocked
            } else {
                return str.append("Cần tập ").append(skillNames[arg]).toString();
            }
        } else if (rule == 2) {
            if (getItemCount((short) arg) > 0) {
                return null; // Unlocked
            }
            return str.append("Cần tập theo nội dung Kịch bản").toString();
        } else if (rule == 3) {
            return str.append("Cần tập theo nội dung Kịch bản").toString();
        }
        return null;
    }

    /**
     * Zeroes the training bonus fields set by recalcStats. walkSpeedBonus and rechargeBonus are
     * not touched.
     */
    private void resetBonuses() {
        ultimatePct = 0;
        attackPct = 0;
        critPct = 0;
        evasionPct = 0;
        rageBonus = 0;
        gearDefensePct = 0;
        moneyBonusPct = 0;
    }

    /**
     * Applies the training bonuses without recomputing the derived stats.
     */
    private void recalcBonuses() {
        // Same per-training loop as the first half of recalcStats. It leaves attackPower,
        // defensePower, critChance, evasion and the maximums unchanged.
        ultimatePct = 0;
        attackPct = 0;
        critPct = 0;
        evasionPct = 0;
        rageBonus = 0;
        gearDefensePct = 0;
        moneyBonusPct = 0;
        SkillEffect weapon = equippedItems[3];
        for (int i = 0, n = trainingLevels.length; i < n; i++) {
            int tier;
            if ((tier = trainingLevels[i] - 1) < 0) {
                continue;
            }
            int trainingMaskValue = trainingMask[i];
            int offset = 0;
            for (int j = 0; j < i; j++) {
                offset += this.trainingMax[j];
            }
            int value = trainingValues[offset + tier];
            for (int shift = 0; shift < 16; shift++) {
                if (((trainingMaskValue >> shift) & 1) != 1) {
                    continue;
                }
                switch (shift) {
                    case 0:
                        attackPct = value;
                        break;
                    case 1:
                        critPct = value;
                        break;
                    case 2:
                        evasionPct = value;
                        break;
                    case 3:
                        rageBonus = value;
                        break;
                    case 4:
                        gearDefensePct = value;
                        break;
                    case 5:
                        GameData.setCount("Ngự kiếm phi thiên", 1);
                        break;
                    case 6:
                        moneyBonusPct = value;
                        break;
                    case 8:
                        if (equippedItems[2] != null && equippedItems[2].getType() == 120) {
                            equippedItems[2].removeEffects();
                            walkSpeedBonus = value;
                            equippedItems[2].applyEachTurn();
                            GameData.world.updateProgressFrame();
                        } else {
                            walkSpeedBonus = 0;
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                        if (attackEffect != null) {
                            attackEffect.chanceBonus = value;
                        }
                        break;
                    case 12:
                        rechargeBonus = value;
                        break;
                    case 13:
                        if (weapon != null && weapon.getType() == 122) {
                            ultimatePct = value;
                        }
                        break;
                    case 14:
                        if (weapon != null && weapon.getType() == 123) {
                            ultimatePct = value;
                        }
                        break;
                    case 15:
                        if (weapon != null && weapon.getType() == 124) {
                            ultimatePct = value;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /** Get upgrade cost for current level of a training */
    public final int getSkillCost(int idx) {
        // Example: level 0 costs 200 and level 2 costs 1200.
        return trainingLevels[idx] * 500 + 200;
    }

    /** Pay the upgrade cost of a training */
    public final void payTrainingCost(int idx) {
        // Gold is not checked here, so callers must confirm the hero can pay, or gold goes
        // negative.
        gold -= getSkillCost(idx);
    }

    /** Save training data to stream */
    private void saveTrainings(DataOutputStream out) throws IOException {
        // Same layout as the training part of saveState. loadTrainings reads it back.
        for (int i = 0, j = trainingLevels.length; i < j; i++) {
            out.writeShort(trainingLevels[i]);
        }
    }

    /** Load training data from stream */
    private void loadTrainings(DataInputStream in) throws IOException {
        // Writes each level as read, with no check against trainingMax.
        for (int i = 0, j = trainingLevels.length; i < j; i++) {
            trainingLevels[i] = in.readShort();
        }
    }

    /** Get current effect description for a training skill */
    public final String getSkillDescription(int idx) {
        // Levels 0 and 1 both show tier 0, so an untrained skill previews its first tier. Example:
        // idx 5 at level 2 reads entry 21 + 1, the +60% line.
        int offset = 0;
        int tier;
        if ((tier = trainingLevels[idx]) > 0) {
            tier--;
        }
        for (int i2 = 0; i2 < idx; i2++) {
            offset += trainingMax[i2];
        }
        return skillDescriptions[offset + tier];
    }
}
