/*
 * Models one board unit, an enemy or other character, over its whole life. draw renders it, and
 * update and tick drive it each frame through its role's levelData and its move helpers. Arrow
 * hits (onHit) and hero melee (onAttacked) lower its health and may move it into a hit reaction or
 * a death state. onEnd finishes the death animation, and the next update then runs the death
 * script and drops loot. Each unit lives in one of three GameData layer lists, picked by
 * levelData.onTopList, then onGroundList, else middleList. save and load write and read its fields
 * in one matching order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit extends Actor {
	/**
	 * Set when the killing arrow's flight sprite is one of three resource ids and cleared by a
	 * melee kill. dropLoot then adds the hero's moneyBonusPct to the money.
	 */
	private boolean flaggedKill;
	public int reward;
	public String caption;
	/**
	 * Played over the unit while spawning is set; the constructor registers and initialises it.
	 */
	private SpriteAnimation overlayAnim;
	/**
	 * While set, update does nothing and onHit and onAttacked ignore hits; draw plays overlayAnim
	 * until its last frame and then clears this.
	 */
	public boolean spawning;
	// ten values per tier: base and per-level health, speed, defense, experience, level threshold, bonus health per level
	private static int[] levelStats;
	/**
	 * The role behind this unit: its actions, layer list, loot, movement range and scripts.
	 * release sets it to null.
	 */
	public LevelData levelData;
	/**
	 * Multiplies the per-level columns of levelStats in applyLevelStats.
	 */
	public int unitLevel;
	private ScriptRunner talkScript;
	private ScriptRunner onDeathScript;
	private ScriptRunner attackScript;
	public ScriptRunner idleScript;
	public ScriptRunner deadScript;
	/**
	 * Hostile units are not drawn while the world is inactive unless engaged, get no marker, and
	 * run AI only outside states 3, 4, 5 and 7.
	 */
	public boolean hostile;
	/**
	 * Shows the lock-on marker in draw; a finisher unit's arrow hits count only while this is set.
	 */
	public boolean engaged;
	/**
	 * Half of it is taken off the raw attack power in onHit and onAttacked.
	 */
	public int defense;
	private int experience;
	public int healthPercent;
	public long lastTime;
	public boolean suspended;
	public int lastX;
	public boolean animDone;
	public int waitTicks;
	public int lastMoveS;
	/**
	 * With statusBonus, raises getAttackPower only when this is 6.
	 */
	public int currentActionType;
	public int statusBonus;
	public int extraDamage;
	public boolean invincible;
	// start position, x in the high 16 bits and y in the low 16 bits
	public int packedPos;
	/**
	 * A locked unit takes damage but never enters the hit reaction state 4.
	 */
	public boolean locked;
	// the hero walks through this unit (BoardManager.clampMove)
	public boolean passive;
	/**
	 * Drawn and advanced one frame per draw call, even while the unit is hidden, and dropped after
	 * its last frame.
	 */
	public SpriteAnimation effect;
	public int effectFrameLimit;
	/**
	 * Applied on each update by tickStatus. Types 2 and 3 hold the lock-on until they stop being
	 * active.
	 */
	public StatusEffect2 statusEffect;
	public StatusEffect2 attackEffect;
	/**
	 * Packed boolean bits; the layout is listed at setDeathHandled.
	 */
	private int stateFlags;
	private Image markerImage;
	/**
	 * Scratch rectangle that draw fills with the frame size to place the lock-on marker above the
	 * sprite.
	 */
	private final Rect bounds = new Rect();
	/**
	 * When false, a hit counts only if the hero's equippedItems[2] has type equipId; any other hit
	 * runs equipScript instead.
	 */
	public boolean anyHitHurts;
	public short equipId;
	public ScriptRunner equipScript;
	/**
	 * Arrow template that may damage this unit; -1 turns the finisher rules in onHit and
	 * onAttacked off.
	 */
	public int finisherTemplateId;
	// AI state driven by LevelData.update and the role's zone scripts (Script)
	public boolean acting;
	public int zoneIndex;
	public int actionStep;
	public int pendingAction;
	public int startTime;
	public int flagBits;
	public ScriptRunner scriptRunner;
	public String targetName;
	public int followSteps;
	public boolean altFlag;
	public boolean boolFlag;
	public int spriteIndex;

	static {
		Unit.levelStats = new int[] { 2500, 1, 20, 1, 25, 1, 500, 0, 0, 0, 0, 180000, 0, 280, 0, 100, 4000, 0, 0, 0, 0, 250000, 50, 250, 0, 200, 7000, 0, 0, 0, 0, 600000, 800, 0, 500, 1, 10000, 0, 0, 0, 1000000, 0, 850, 0, 800, 1, 20000, 0, 0, 0, 0, 25000, 0, 50, 0, 25, 500, 0, 0, 0, 400, 100, 25, 6, 6, 4, 14, 6, 5, 600, 600, 100, 30, 10, 4, 6, 22, 8, 5, 600, 1000, 900, 40, 12, 16, 4, 80, 10, 0, 0, 0, 5000, 30, 40, 50, 0, 7, 10, 0, 0, 0, 200000, 0, 400, 0, 250, 0, 0, 0, 0, 0, 2000, 0, 0, 0, 0, 0, 0, 0, 0, 500, 1200, 250, 0, 18, 3, 20, 7, 8, 0, 0, 500, 1200, 250, 0, 18, 3, 20, 7, 8, 0, 0 };
	}

	/**
	 * New units start silenced and hurt by any hit, and a finisherTemplateId of -1 means any attack
	 * may finish them.
	 */
	public Unit() {
		this.overlayAnim = new SpriteAnimation();
		this.healthPercent = 100;
		this.anyHitHurts = true;
		this.finisherTemplateId = -1;
		this.markerImage = ImageBank.getInstance().getImage((short)201);
		GameData2.getInstance().register((short)94, this.overlayAnim);
		this.overlayAnim.initFrames();
		this.setSilenced(true);
	}

	/**
	 * A positive value sets both currentHp and maxLifeCap, so the percent becomes 100. A non-positive
	 * value leaves maxLifeCap untouched.
	 */
	public final void setHealth(final int health) {
		if (health <= 0) {
			this.currentHp = 0;
			this.healthPercent = 0;
			return;
		}
		this.maxLifeCap = (this.currentHp = health);
		this.healthPercent = this.currentHp * 100 / this.maxLifeCap;
	}

	/**
	 * When currentHp is not negative this requires a nonzero maxLifeCap: 750 of 2500 gives 30.
	 */
	private void updateHealthPercent() {
		if (this.currentHp < 0) {
			this.healthPercent = 0;
			return;
		}
		this.healthPercent = this.currentHp * 100 / this.maxLifeCap;
	}

	/**
	 * Slots 0 to 3 store the talk, death, attack and idle scripts; other slots are ignored.
	 */
	public final void setScript(final ScriptRunner script, final int slot) {
		switch (slot) {
			case 0: {
				this.talkScript = script;
				return;
			}
			case 1: {
				this.onDeathScript = script;
				return;
			}
			case 2: {
				this.attackScript = script;
				// Storing the attack script also records the current position as the start
				// position that resetToStart and save use.
				this.packedPos = (this.posX << 16 | (this.posY & 65535));
				return;
			}
			case 3: {
				this.idleScript = script;
				return;
			}
			default: {
				return;
			}
		}
	}

	public final ScriptRunner getScript(final int slot) {
		return this.talkScript;
	}

	/**
	 * Masking y stops a negative y from spilling into the x half: x 100 and y 40 pack to 6553600 +
	 * 40 = 6553640.
	 */
	public final void setPackedPos(final int x, final int y) {
		this.packedPos = (x << 16 | (y & 65535));
	}

	/**
	 * Moves straight to x and y inside the layer list picked by levelData, with no walkability or
	 * board check.
	 */
	public final void moveTowards(final int x, final int y) {
		if (this.levelData.onTopList) {
			GameData.topList.reposition(this, x, y);
			return;
		}
		if (this.levelData.onGroundList) {
			GameData.groundList.reposition(this, x, y);
			return;
		}
		GameData.middleList.reposition(this, x, y);
	}

	/**
	 * Loads the role's action for the current state.
	 */
	public final void onStart() {
		this.action = this.levelData.getAction(this.state);
	}

	/**
	 * Draws in a fixed order: the one-shot effect, then the spawn overlay, which holds back
	 * everything else until it ends, then the body, the marker and the status effect. The lock-on
	 * marker comes last.
	 */
	public final void draw(Graphics canvas, final int mapOffsetX, final int mapOffsetY) {
		if (GameData.world.inactive && this.hostile && !this.engaged) {
			return;
		}
		if (this.effect != null) {
			this.effect.draw(canvas, mapOffsetX, mapOffsetY);
			this.effect.advanceFrame();
			if (this.effect.isLastFrame()) {
				this.effect = null;
			}
		}
		if (this.hidden) {
			return;
		}
		if (!this.active) {
			return;
		}
		if (this.spawning) {
			this.overlayAnim.posX = this.posX;
			this.overlayAnim.posY = this.posY;
			this.overlayAnim.renderAt(canvas, mapOffsetX, mapOffsetY);
			if (!this.overlayAnim.isLastFrame()) {
				this.overlayAnim.advanceFrame();
				return;
			}
			// On the overlay's last frame spawning ends and the overlay rewinds for a later spawn;
			// the body is drawn in this same call.
			this.spawning = false;
			this.overlayAnim.restart();
		}
		this.renderAt(canvas, mapOffsetX, mapOffsetY);
		this.renderMarker(canvas, mapOffsetX, mapOffsetY);
		if (this.statusEffect != null) {
			this.statusEffect.drawEffect(canvas, this);
		}
		// The lock-on marker appears only for an engaged unit that is not dying (state 7), while
		// no script is running and the world is active. hasLockOn follows whether the hero has an
		// item in equippedItems[2].
		if (this.state != 7 && (GameData.activeScript == null || GameData.activeScript.isFinished()) && !GameData.world.inactive && this.engaged) {
			if (GameData.hero.equippedItems[2] == null) {
				BoardManager.getInstance().hasLockOn = false;
			}
			else {
				BoardManager.getInstance().hasLockOn = true;
			}
			this.getFrameSize(this.bounds);
			GameData.world.lockOnMarker.posX = this.posX;
			GameData.world.lockOnMarker.posY = this.posY - this.bounds.getHeight();
			GameData.world.lockOnMarker.renderAt(canvas, mapOffsetX, mapOffsetY);
		}
	}

	/**
	 * The marker image is a strip of four equal frames. Flag C picks frame 2, flag A frame 1, flag
	 * B frame 0, and otherwise frame 3 is drawn only when showMarker is set. A 64 pixel wide strip
	 * gives 16 pixel frames, with frame 2 starting at x 32. The frame is centred on posX and
	 * placed above the clamped rectangle.
	 */
	private void renderMarker(Graphics canvas, final int mapOffsetX, final int mapOffsetY) {
		if (this.hostile) {
			return;
		}
		final int frameWidth = this.markerImage.getWidth() >> 2;
		final int frameHeight = this.markerImage.getHeight();
		// BoardManager's shared scratch rectangle; its contents are overwritten here.
		final Rect area = BoardManager.getInstance().tempArea;
		this.getFrameSize(area);
		final int screenX = this.posX - mapOffsetX;
		final int screenY = this.posY - mapOffsetY;
		if (((this.stateFlags >> 2 & 0x1) == 0x1) ? true : false) {
			ResourceUtil.drawImageClipped(canvas, this.markerImage, screenX - (frameWidth >> 1), screenY - area.getHeight() - frameHeight, frameWidth << 1, 0, frameWidth, frameHeight);
			return;
		}
		if (((this.stateFlags & 0x1) == 0x1) ? true : false) {
			ResourceUtil.drawImageClipped(canvas, this.markerImage, screenX - (frameWidth >> 1), screenY - area.getHeight() - frameHeight, frameWidth, 0, frameWidth, frameHeight);
			return;
		}
		if (((this.stateFlags >> 1 & 0x1) == 0x1) ? true : false) {
			ResourceUtil.drawImageClipped(canvas, this.markerImage, screenX - (frameWidth >> 1), screenY - area.getHeight() - frameHeight, 0, 0, frameWidth, frameHeight);
			return;
		}
		if (this.levelData.showMarker) {
			ResourceUtil.drawImageClipped(canvas, this.markerImage, screenX - (frameWidth >> 1), screenY - area.getHeight() - frameHeight, frameWidth * 3, 0, frameWidth, frameHeight);
		}
	}

	/**
	 * Brings the unit back to idle at its start position with full health and clears both death
	 * bits so update stops treating it as dead. It then inserts it into its layer list again. A
	 * packedPos of 6553640 gives posX 100 and posY 40.
	 */
	public final void resetToStart() {
		this.statusEffect = null;
		this.blocked = false;
		this.state = 2;
		this.currentHp = this.maxLifeCap;
		this.engaged = false;
		this.posX = (this.packedPos >> 16 & 0xFFFF);
		this.posY = (this.packedPos & 0xFFFF);
		this.setDeathFinished(false);
		this.setDeathHandled(false);
		this.reset();
		if (this.levelData.onTopList) {
			GameData.topList.insert(this);
			return;
		}
		if (this.levelData.onGroundList) {
			GameData.groundList.insert(this);
			return;
		}
		GameData.middleList.insert(this);
	}

	/**
	 * Awards experience, doubled under doubleExp, and scatters money drops and rolled loot at the
	 * unit's position.
	 */
	private void dropLoot() {
		final Player2 hero = GameData.hero;
		int experience = this.experience;
		if (GameOptions.doubleExp) {
			experience <<= 1;
		}
		hero.gainExperience(experience);
		int money = this.levelData.money;
		// doubleMoney alone doubles the money and a flagged kill alone adds bonusPercent. Both together
		// give (bonusPercent + 200) percent: 100 with a bonus of 50 is 250 with both, 150 flagged
		// only, 200 doubleMoney only.
		if (GameOptions.doubleMoney && this.flaggedKill) {
			money = money * (GameData.hero.moneyBonusPct + 200) / 100;
		}
		else if (GameOptions.doubleMoney) {
			money <<= 1;
		}
		else if (this.flaggedKill) {
			money += money * GameData.hero.moneyBonusPct / 100;
		}
		int rest;
		// Money is split into drops whose id is 1000 plus the amount, at most 400 each. 950 gives
		// two 1400 drops and one 1150. Exactly 800 gives two 1400 drops.
		for (rest = money; rest > 400; rest -= 400) {
			GameData.map.addDrop((short)1400, this.posX, this.posY, 96, 80);
		}
		if (rest > 0) {
			GameData.map.addDrop((short)(rest + 1000), this.posX, this.posY, 96, 80);
		}
		// lootTable holds triples; the first value is the item id and the third the chance. A roll
		// of randomInt(0, 100) at most the chance drops it, so 100 or more always drops.
		for (int length = this.levelData.lootTable.length, i = 0; i < length; i += 3) {
			if (GameData.randomInt(0, 100) <= this.levelData.lootTable[i + 2]) {
				final short itemId;
				// Ids 80 and 81 drop nothing. They raise the hero's monster or boss kill count and
				// post a message with the role name.
				if ((itemId = this.levelData.lootTable[i]) == 80) {
					++hero.monsterKills;
					GameData.world.addMessage(new StringBuffer().append(StringTable.getInstance().getChars((short)24)).append(StringTable.getInstance().getChars((short)39)).append(this.levelData.name).append('\u4e2a').toString().toCharArray());
				}
				else if (itemId == 81) {
					++hero.bossKills;
					GameData.world.addMessage(new StringBuffer().append(StringTable.getInstance().getChars((short)24)).append(StringTable.getInstance().getChars((short)40)).append(this.levelData.name).append('\u4e2a').toString().toCharArray());
				}
				else {
					final ItemDef item = GameData.getItem(this.levelData.lootTable[i]);
					GameData.map.addDrop(itemId, this.posX, this.posY, item.srcX, item.srcY);
				}
			}
		}
	}

	/**
	 * While the board is started, an idle unit (state 2) with no target asks BoardManager for a
	 * blocking piece. Once the board stops, the target is cleared.
	 */
	public final void updateTarget() {
		if (BoardManager.started && this.target == null && this.state == 2) {
			this.target = BoardManager.getInstance().findBlockingPiece(this);
			return;
		}
		if (!BoardManager.started) {
			this.target = null;
		}
	}

	/**
	 * Gates are checked in order: auto-run with hidden HUD, inactive, saved frames and spawning
	 * end the update early. A finished death is handled next, and then cutscenes or an inactive
	 * world stop everything after the status cleanup.
	 */
	public final void update() {
		if (GameData.world.autoRun && GameData.world.hideHud2) {
			return;
		}
		if (!this.active) {
			return;
		}
		if (this.savedFrames != null) {
			return;
		}
		if (this.spawning) {
			return;
		}
		// The death-finished bit marks an ended death. The boss position is stored in the BOSSX and
		// BOSSY counts before the board settles.
		if (this.isDeathFinished()) {
			this.setDeathHandled(true);
			if (this.levelData.isBoss) {
				GameData.setCount("BOSSX", this.posX);
				GameData.setCount("BOSSY", this.posY);
				BoardManager.getInstance().settlePieces();
			}
			// A finalscript count of 1 skips the death script, but loot still drops.
			final int finalScript = GameData.getCount("finalscript") == 1 ? 1 : 0;
			// A death script that does not finish in one run becomes GameData.activeScript so it
			// goes on later. Loot drops right away either way.
			if (this.onDeathScript != null && finalScript == 0) {
				this.onDeathScript.restart();
				this.onDeathScript.run();
				if (!this.onDeathScript.isFinished()) {
					GameData.activeScript = this.onDeathScript;
				}
				this.dropLoot();
				return;
			}
			this.dropLoot();
			return;
		}
		// A type 2 or 3 effect that has run out releases the lock-on and the engagement it
		// started.
		if (this.statusEffect != null && !this.statusEffect.active && (this.statusEffect.type == 2 || this.statusEffect.type == 3)) {
			this.statusEffect = null;
			BoardManager.getInstance().hasLockOn = false;
			this.engaged = false;
		}
		if (GameData.world.cutsceneActive || GameData.world.inactive) {
			return;
		}
		this.updateTarget();
		this.tickStatus();
		// A blocked unit still updates its target and status but neither thinks nor moves.
		if (this.blocked) {
			return;
		}
		// Hostile units think only once the world has a tick time, AI is not paused and they are
		// not in states 3, 4, 5 or 7. Non-hostile units think when they are on the ground list or
		// not scripted.
		if ((GameData.world.lastTickTime != 0L && !GameData.world.aiPaused && this.state != 4 && this.state != 7 && this.state != 3 && this.state != 5 && this.hostile) || (!this.hostile && this.levelData.onGroundList) || (!this.hostile && !this.levelData.scripted)) {
			this.levelData.update(this);
		}
		// An unfinished move continues; otherwise applyMovement starts a new step from the action.
		if (this.moving) {
			this.moveStep(this.levelData.onTopList, this.levelData.onGroundList);
			return;
		}
		this.applyMovement();
	}

	/**
	 * Steps the animation and fires the action's event for a frame only when the frame index has
	 * changed, so each event fires once per frame change.
	 */
	public final void tick() {
		final byte prevFrameIndex = this.frameIndex;
		this.step();
		final int eventId;
		if (this.frameIndex != prevFrameIndex && (eventId = this.action.findEvent(this.frame, this.frameIndex)) >= 0) {
			GameData.world.handleEvent(eventId);
		}
	}

	/**
	 * Applies an arrow hit. The power is doubled attackPower; bit 31 marks a critical and the low
	 * 24 bits hold the amount.
	 */
	public final void onHit(final Arrow arrow) {
		if (this.invincible) {
			return;
		}
		if (this.spawning) {
			return;
		}
		if (this.state == 7) {
			return;
		}
		if (!this.anyHitHurts) {
			final SkillEffect skill;
			if ((skill = GameData.hero.equippedItems[2]) == null || skill.getType() != this.equipId) {
				if (this.equipScript != null) {
					GameData.activeScript = this.equipScript;
				}
				return;
			}
		}
		else if (this.finisherTemplateId != -1) {
			if (arrow.templateInfo.templateId != this.finisherTemplateId) {
				return;
			}
			if (!this.engaged) {
				return;
			}
		}
		int power;
		if ((power = 2 * arrow.attackPower) == 0) {
			return;
		}
		boolean critical = false;
		if ((power >> 31 & 0x1) == 0x1) {
			critical = true;
		}
		// The roll adds up to plus or minus one tenth. attackPower 50 gives power 100, defense 40
		// gives base 80, and rolls of 50 and -50 give 88 and 72. A negative result becomes 1 and
		// zero stays zero.
		final int base = (power & 0xFFFFFF) - (this.defense >> 1);
		int damage;
		if ((damage = base + base * GameData.randomInt(-50, 50) / 500) < 0) {
			damage = 1;
		}
		if (critical) {
			damage <<= 1;
			GameData.world.addDamageNumber(this, damage, true);
		}
		else {
			GameData.world.addDamageNumber(this, damage, false);
		}
		this.currentHp -= damage;
		this.updateHealthPercent();
		if (this.currentHp <= 0) {
			if (arrow.templateInfo.flightSprite.spriteResId == 76 || arrow.templateInfo.flightSprite.spriteResId == 84 || arrow.templateInfo.flightSprite.spriteResId == 86) {
				this.flaggedKill = true;
			}
			// Dying from state 3 moves to state 5, otherwise to state 7. onEnd sets the
			// death-finished bit when either animation ends.
			if (this.state == 3) {
				this.state = 5;
				this.reset();
				return;
			}
			this.state = 7;
			this.reset();
			return;
		}
		// Units that are not locked and not on the top list enter the hit reaction (state 4)
		// unless they are already in it or in state 3, and only when that action has frames.
		if (!this.locked && !this.levelData.onTopList) {
			if (this.state != 4 && this.state != 3) {
				if (this.levelData.getAction(4).isEmpty()) {
					return;
				}
				this.state = 4;
				this.animDone = false;
				this.waitTicks = 0;
				this.reset();
			}
		}
	}

	/**
	 * Dead units skip their status effect.
	 */
	private void tickStatus() {
		if (this.currentHp <= 0) {
			return;
		}
		if (this.statusEffect != null) {
			this.statusEffect.apply(this);
		}
	}

	/**
	 * The allowed area runs from rangeLeft to rangeLeft + rangeWidth and from rangeTop to rangeTop +
	 * rangeHeight, with both bounds exclusive. An all-zero area means no limit. A target outside it
	 * cancels the move and the unit goes idle.
	 */
	private void clampToRange() {
		// Nothing to check when no move is pending.
		if (this.posX == this.pathX && this.posY == this.pathY) {
			return;
		}
		if (this.levelData.rangeLeft == 0 && this.levelData.rangeTop == 0 && this.levelData.rangeWidth == 0 && this.levelData.rangeHeight == 0) {
			return;
		}
		// Touching a bound counts as outside: with rangeLeft 0 and rangeWidth 100, pathX must be 1
		// to 99.
		if (this.pathX <= this.levelData.rangeLeft || this.pathX >= this.levelData.rangeLeft + this.levelData.rangeWidth || this.pathY <= this.levelData.rangeTop || this.pathY >= this.levelData.rangeTop + this.levelData.rangeHeight) {
			this.pathX = this.posX;
			this.pathY = this.posY;
			this.state = 2;
			this.reset();
		}
	}

	/**
	 * Turns the action's step into a target in pathX and pathY, cancels it when frozen or out of
	 * range, and then moves. Direct movers jump within their layer list; others need a free board
	 * cell and go through map.moveActor.
	 */
	private void applyMovement() {
		this.action.bind(this);
		if (this.stepLength == 0 && !this.hasTarget()) {
			return;
		}
		this.computeTarget(this, this.direction, this.stepLength);
		if (this.frozen) {
			this.pathX = this.posX;
			this.pathY = this.posY;
		}
		this.clampToRange();
		if (!this.levelData.movesDirect && !BoardManager.getInstance().isFreeFor(this, this.pathX, this.pathY)) {
			return;
		}
		if (this.levelData.movesDirect) {
			if (this.levelData.onTopList) {
				GameData.topList.reposition(this, this.pathX, this.pathY);
				return;
			}
			if (this.levelData.onGroundList) {
				GameData.groundList.reposition(this, this.pathX, this.pathY);
				return;
			}
			GameData.middleList.reposition(this, this.pathX, this.pathY);
			return;
		}
		GameData.map.moveActor(this, this.direction, this.posX, this.posY, this.pathX, this.pathY, this.levelData.onTopList, this.levelData.onGroundList);
	}

	/**
	 * Takes the unit out of the layer list picked by levelData.
	 */
	public final void performAttack() {
		if (this.levelData.onTopList) {
			GameData.topList.remove(this);
			return;
		}
		if (this.levelData.onGroundList) {
			GameData.groundList.remove(this);
			return;
		}
		GameData.middleList.remove(this);
	}

	/**
	 * Tries the current direction first and then random untried ones, four tries at most. The
	 * first that passes tryStep starts walking (state 1). When all fail, direction and state stay
	 * as they were.
	 */
	public final void pickDirection() {
		int dir = this.direction;
		int tried = 0;
		int remaining = 4;
		for (int j = 0; j < 4; j++) {
			if (this.tryStep(dir)) {
				this.direction = dir;
				this.state = 1;
				this.reset();
				return;
			}
			tried |= 1 << dir;
			// Picks among the untried directions. Current 2 fails, and a pick of 2 among untried
			// 0, 1 and 3 gives 1. The last try has one left, so Math.max keeps the range at 1.
			final int pick = GameData.randomInt(1, Math.max(remaining - 1, 1));
			remaining--;
			int count = 0;
			// choose the pick-th direction not tried yet
			for (int k = 0; k < 4; k++) {
				if ((tried & 1 << k) == 0 && ++count == pick) {
					dir = k;
				}
			}
		}
	}

	/**
	 * The walk action's value is the step length for that direction, and 0 means no movement that way.
	 * Walkability is checked per 16-pixel cell.
	 */
	private boolean tryStep(final int dir) {
		final int value;
		if ((value = this.levelData.walkAction.getStep(dir)) == 0) {
			return false;
		}
		this.computeTarget(this, dir, value);
		if (!GameData.map.isWalkable(this.pathX >> 4, this.pathY >> 4)) {
			return false;
		}
		if (this.levelData.movesDirect) {
			return true;
		}
		return BoardManager.getInstance().isFreeFor(this, this.pathX, this.pathY);
	}

	/**
	 * At the last frame, a hit reaction (4) returns to idle (2), death (5 or 7) sets deathFinished, and
	 * any other state loops.
	 */
	public final void onEnd() {
		// Before the last frame this moves to the next frame of the table for the current
		// direction and binds it again.
		if (this.frame < this.action.stride - 1) {
			this.frame++;
			this.spriteId = this.action.getTableEntry(this.direction, this.frame);
			this.restart();
			this.action.bind(this);
			return;
		}
		this.action.bind(this);
		if (this.state != 7 && this.state != 5) {
			if (this.state == 4) {
				this.state = 2;
				this.reset();
				return;
			}
			this.animDone = true;
			this.restart();
			return;
		}
		this.setDeathFinished(true);
		this.animDone = false;
	}

	/**
	 * True once the current action's animation has played through; a hit reaction or
	 * clearPending clears it.
	 */
	public final boolean isDone() {
		return this.animDone;
	}

	public final void clearPending() {
		this.animDone = false;
	}

	/**
	 * A statTier outside the table falls back to the last full row. The stats are base plus
	 * unitLevel times the per-level value: base 500 and 10 per level at level 3 give 530.
	 */
	public final void applyLevelStats() {
		int tier = Unit.levelStats.length / 10 - 1;
		if (this.levelData.statTier < Unit.levelStats.length / 10 && this.levelData.statTier >= 0) {
			tier = this.levelData.statTier;
		}
		final int row = tier * 10;
		this.maxLifeCap = (this.currentHp = Unit.levelStats[row] + this.unitLevel * Unit.levelStats[row + 1]);
		this.attackPower = Unit.levelStats[row + 2] + this.unitLevel * Unit.levelStats[row + 3];
		this.defense = Unit.levelStats[row + 4] + this.unitLevel * Unit.levelStats[row + 5];
		this.experience = Unit.levelStats[row + 6] + this.unitLevel * Unit.levelStats[row + 7];
		// Once unitLevel reaches the threshold in column 8, health gains column 9 times the level:
		// 20 at level 5 adds 100.
		if (this.unitLevel - Unit.levelStats[row + 8] >= 0) {
			this.maxLifeCap = (this.currentHp += Unit.levelStats[row + 9] * this.unitLevel);
		}
		// Both health values were just set equal, so the percent is full.
		this.healthPercent = 100;
	}

	/**
	 * Asks the map for a first step on a 16-pixel grid. A result of 10 means no route and leaves
	 * the unit as it was; any other result starts walking that way.
	 */
	public final void routeTo(final int x, final int y) {
		final int dir;
		if ((dir = GameData.map.findPath(this, this.posX >> 4, this.posY >> 4, x >> 4, y >> 4, this.levelData.movesDirect)) != 10) {
			this.direction = dir;
			this.state = 1;
			this.reset();
		}
	}

	public final void moveTo(final int x, final int y) {
		if (this.levelData.onTopList) {
			GameData.topList.reposition(this, x, y);
			return;
		}
		if (this.levelData.onGroundList) {
			GameData.groundList.reposition(this, x, y);
			return;
		}
		GameData.middleList.reposition(this, x, y);
	}

	/**
	 * Closes on the point one axis at a time, x before y. An axis closer than stepLength snaps
	 * onto the target. Direction 3 raises x, 2 lowers it, 1 raises y and 0 lowers it, and the path
	 * resets only when the direction changes. Arriving makes the unit idle.
	 */
	public final void moveToward(final int x, final int y) {
		final int dx = x - this.posX;
		final int dy = y - this.posY;
		if (dx == 0 && dy == 0) {
			if (this.state != 2) {
				this.state = 2;
				this.reset();
			}
			return;
		}
		// posX 100, target 104 and stepLength 6 snap x to 104. dx was taken before the snap, so
		// direction 3 is still chosen below.
		if (Math.abs(dx) < this.stepLength && dx != 0) {
			this.pathX = x;
			this.pathY = this.posY;
			this.moveTo(this.pathX, this.pathY);
		}
		if (Math.abs(dy) < this.stepLength && dy != 0) {
			this.pathY = y;
			this.pathX = this.posX;
			this.moveTo(this.pathX, this.pathY);
		}
		if (dx != 0) {
			final int dir = (this.posX < x) ? 3 : 2;
			if (dir != this.direction) {
				this.direction = dir;
				this.resetPath();
			}
			return;
		}
		if (dy != 0) {
			final int dir = (this.posY < y) ? 1 : 0;
			if (dir != this.direction) {
				this.direction = dir;
				this.resetPath();
			}
		}
	}

	/**
	 * Maps 0 to 1, 1 to 0, 2 to 3 and 3 to 2, so the unit faces back along the attacker's
	 * direction.
	 */
	private void turnOpposite(final Actor actor) {
		if (actor.direction != 0 && actor.direction != 2) {
			this.direction = actor.direction - 1;
			return;
		}
		this.direction = actor.direction + 1;
	}

	/**
	 * This applies a melee hit from the hero. When flatDamage is set, a flat 20 damage is dealt
	 * instead of computeDamage.
	 */
	public final void onAttacked(final Player2 player2, final boolean flatDamage) {
		if (this.invincible) {
			return;
		}
		if (this.spawning) {
			return;
		}
		if (this.state == 7 || this.state == 5) {
			return;
		}
		final GameScreen screen = GameData.world;
		if (!this.anyHitHurts) {
			final SkillEffect skill;
			if ((skill = player2.equippedItems[2]) == null || skill.getType() != this.equipId) {
				if (this.equipScript != null) {
					GameData.activeScript = this.equipScript;
				}
				return;
			}
		}
		else if (this.finisherTemplateId != -1) {
			// While not in fastMode, a finisher unit under 30 percent (700 of 2500 is 28) takes no
			// melee damage. It becomes engaged instead, and the first time the screen shows a
			// message.
			final boolean lowHealth = this.healthPercent < 30;
			if (!GameScreen.fastMode && lowHealth) {
				if (!screen.isLearnMagic) {
					screen.isLearnMagic = true;
					final char[] text = StringTable.getInstance().getChars((short)171);
					final int[] segments = { 51, 4, 4 };
					final int[] colors = { 16777215, 16711680, 16777215 };
					screen.messageBox.showSegments(text, segments, colors);
				}
				BoardManager.getInstance().hasLockOn = true;
				this.engaged = true;
				return;
			}
		}
		if (flatDamage) {
			GameData.world.addDamageNumber(this, 20, false);
			this.currentHp -= 20;
		}
		else {
			final int power;
			if ((power = player2.computeDamage()) == 0) {
				return;
			}
			if (!this.levelData.isBoss && player2.attackEffect != null && this.levelData.getAction(3) != null) {
				// Only non-boss units that have action 3 can receive a status effect from the
				// hero's attack.
				this.statusEffect = player2.attackEffect.copyIfTriggered();
				if (this.statusEffect != null && (this.statusEffect.type == 2 || this.statusEffect.type == 3)) {
					BoardManager.getInstance().hasLockOn = true;
					this.engaged = true;
				}
			}
			boolean critical = false;
			if ((power >> 31 & 0x1) == 0x1) {
				critical = true;
			}
			// Same roll as onHit, but computeDamage supplies the power.
			final int base = (power & 0xFFFFFF) - (this.defense >> 1);
			int damage;
			if ((damage = base + base * GameData.randomInt(-50, 50) / 500) < 0) {
				damage = 1;
			}
			if (critical) {
				// A critical is worth 1.5 times without doubleCrit and twice with it: 40 becomes
				// 60 or 80.
				if (player2.doubleCrit == 0) {
					damage = damage * 3 >> 1;
				}
				else {
					damage <<= 1;
				}
				GameData.world.addDamageNumber(this, damage, true);
			}
			else {
				GameData.world.addDamageNumber(this, damage, false);
			}
			this.currentHp -= damage;
		}
		// A finisher unit, or any unit while isLearnMagic is set, is held at 1 health, so melee
		// cannot kill it; onHit has no such hold.
		if ((screen.isLearnMagic || (this.anyHitHurts && this.finisherTemplateId != -1 && !GameScreen.fastMode)) && this.currentHp <= 0) {
			this.currentHp = 1;
		}
		this.updateHealthPercent();
		// A hit on a unit that is not engaged lets the hero try to lock onto it.
		if (!this.engaged && !GameData.world.inactive) {
			GameData.hero.tryLockOn(this);
		}
		if (this.currentHp <= 0) {
			this.flaggedKill = false;
			// A unit without action 7 cannot die, so it is held at 1 health.
			if (this.levelData.getAction(7) == null) {
				this.currentHp = 1;
				return;
			}
			if (this.state == 3) {
				this.state = 5;
				this.reset();
				return;
			}
			this.state = 7;
			this.reset();
			return;
		}
		if (!this.locked && !this.levelData.onTopList) {
			if (this.state != 4 && this.state != 5 && this.state != 3) {
				// Without a non-empty action 4 there is no hit reaction.
				if (this.levelData.getAction(4) != null && this.levelData.getAction(4).isEmpty()) {
					return;
				}
				if (this.levelData.getAction(4) == null) {
					return;
				}
				this.state = 4;
				this.turnOpposite(player2);
				this.animDone = false;
				this.waitTicks = 0;
				this.reset();
			}
		}
	}

	/**
	 * Under currentActionType 6 the status bonus adds a percent: 20 with a bonus of 50 gives 30.
	 */
	public final int getAttackPower() {
		int speed = this.attackPower;
		if (this.currentActionType == 6 && this.statusBonus > 0) {
			speed += speed * this.statusBonus / 100;
		}
		return speed;
	}

	/**
	 * Writes the role, level, position, direction, label, flags, the four scripts, the equip
	 * fields when present, the finisher template and engaged. The order must match load. Positions
	 * go out as 16-bit shorts.
	 */
	public final void save(final DataOutputStream dataOutputStream) throws IOException {
		dataOutputStream.writeShort(this.levelData.roleId);
		dataOutputStream.writeByte(this.unitLevel);
		// Hostile, scripted or imageless units keep their current position; any other unit is
		// saved at its start position.
		if (this.hostile || this.levelData.scripted || this.images == null || this.images.length == 0) {
			dataOutputStream.writeShort(this.posX);
			dataOutputStream.writeShort(this.posY);
		}
		else {
			dataOutputStream.writeShort(this.packedPos >> 16 & 0xFFFF);
			dataOutputStream.writeShort(this.packedPos & 0xFFFF);
		}
		dataOutputStream.writeByte(this.direction);
		dataOutputStream.writeUTF(this.label);
		dataOutputStream.writeBoolean(this.hostile);
		dataOutputStream.writeBoolean(this.active);
		dataOutputStream.writeBoolean(this.isSilenced());
		BoardManager.writeScript(dataOutputStream, this.talkScript);
		BoardManager.writeScript(dataOutputStream, this.onDeathScript);
		BoardManager.writeScript(dataOutputStream, this.attackScript);
		BoardManager.writeScript(dataOutputStream, this.idleScript);
		dataOutputStream.writeBoolean(this.anyHitHurts);
		// The equip fields exist in the stream only for units that not every hit hurts,
		// matching load.
		if (!this.anyHitHurts) {
			dataOutputStream.writeShort(this.equipId);
			BoardManager.writeScript(dataOutputStream, this.equipScript);
		}
		dataOutputStream.writeShort(this.finisherTemplateId);
		dataOutputStream.writeBoolean(this.engaged);
	}

	/**
	 * Reads in save's order. Health and stats come from applyLevelStats, so a loaded unit starts
	 * at full health and idle. levelData must be read first because applyLevelStats uses it.
	 */
	public final void load(final DataInputStream dataInputStream) throws IOException {
		this.levelData = BoardManager.getInstance().getRoleById(dataInputStream.readShort());
		this.unitLevel = dataInputStream.readByte();
		this.posX = dataInputStream.readShort();
		this.posY = dataInputStream.readShort();
		this.direction = dataInputStream.readByte();
		this.label = dataInputStream.readUTF();
		this.hostile = dataInputStream.readBoolean();
		this.active = dataInputStream.readBoolean();
		// BoardManager.load lists an active unit again, so it counts as shown (op 6).
		this.visible = this.active;
		this.setSilenced(dataInputStream.readBoolean());
		this.state = 2;
		this.reset();
		this.applyLevelStats();
		// The loaded position also becomes the start position for resetToStart.
		this.packedPos = (this.posX << 16 | (this.posY & 0xFFFF));
		this.talkScript = BoardManager.readScript(dataInputStream);
		this.onDeathScript = BoardManager.readScript(dataInputStream);
		this.attackScript = BoardManager.readScript(dataInputStream);
		this.idleScript = BoardManager.readScript(dataInputStream);
		this.anyHitHurts = dataInputStream.readBoolean();
		if (!this.anyHitHurts) {
			this.equipId = dataInputStream.readShort();
			this.equipScript = BoardManager.readScript(dataInputStream);
		}
		this.finisherTemplateId = dataInputStream.readShort();
		this.engaged = dataInputStream.readBoolean();
	}

	/**
	 * Drops this unit's role and unloads its walk image unless the walk action is kind 1 or
	 * another piece with a role shares the same image id. In that case only levelData is cleared.
	 * The loop reads pieces up to piecesByName.size(), so pieces must hold at least that many
	 * entries.
	 */
	public final void release() {
		if (this.levelData == null) {
			return;
		}
		if (this.levelData.walkAction.kind == 1) {
			return;
		}
		final BoardManager instance = BoardManager.getInstance();
		for (int size = instance.piecesByName.size(), i = 0; i < size; ++i) {
			Unit unit;
			// another piece still shares this image, so keep it loaded
			if ((unit = instance.pieces[i]) != this && unit.levelData != null && ((ImageSpec)GameData2.getInstance().specs.get(unit.levelData.walkAction.name)).imageId == ((ImageSpec)GameData2.getInstance().specs.get(this.levelData.walkAction.name)).imageId) {
				this.levelData = null;
				return;
			}
		}
		// Saved frames and current frames go back to GameData2 only when frames had been saved.
		GameData2.getInstance().remove(this.levelData.walkAction.name);
		this.levelData = null;
		if (this.savedFrames != null) {
			GameData2.getInstance().release(this.savedFrames);
			GameData2.getInstance().release(this.frames);
		}
	}

	/**
	 * State bits: 0 A, 1 B, 2 C, 4 death finished, 5 silenced, 6 frozen, 7 death handled. Every
	 * clear mask keeps only the low 8 bits, so stateFlags stays within one byte.
	 */
	private void setDeathHandled(final boolean on) {
		if (on) {
			this.stateFlags |= 128;
			return;
		}
		this.stateFlags &= 0x7F;
	}

	public final void setFrozen(final boolean on) {
		if (on) {
			this.stateFlags |= 64;
			return;
		}
		this.stateFlags &= 0xBF;
	}

	public final boolean isFrozen() {
		return (this.stateFlags >> 6 & 0x1) == 0x1;
	}

	public final void setSilenced(final boolean on) {
		if (on) {
			this.stateFlags |= 32;
			return;
		}
		this.stateFlags &= 0xDF;
	}

	public final boolean isSilenced() {
		return (this.stateFlags >> 5 & 0x1) == 0x1;
	}

	private void setDeathFinished(final boolean on) {
		if (on) {
			this.stateFlags |= 16;
			return;
		}
		this.stateFlags &= 0xEF;
	}

	public final boolean isDeathFinished() {
		return (this.stateFlags >> 4 & 0x1) == 0x1;
	}

	public final void setFlagA(final boolean on) {
		if (on) {
			this.stateFlags |= 1;
			return;
		}
		this.stateFlags &= 0xFE;
	}

	private boolean isFlagA() {
		return (this.stateFlags & 0x1) == 0x1;
	}

	public final void setFlagB(final boolean on) {
		if (on) {
			this.stateFlags |= 2;
			return;
		}
		this.stateFlags &= 0xFD;
	}

	private boolean isFlagB() {
		return (this.stateFlags >> 1 & 0x1) == 0x1;
	}

	public final void setFlagC(final boolean on) {
		if (on) {
			this.stateFlags |= 4;
			return;
		}
		this.stateFlags &= 0xFB;
	}

	private boolean isFlagC() {
		return (this.stateFlags >> 2 & 0x1) == 0x1;
	}
}
