/*
 * Checks combat rules by calling the game's methods directly on one shared hero in a paused world,
 * rather than by pressing keys and waiting for frames. Small helpers build a levelled wolf,
 * measure one melee blow, turn ints into a byte stream and make arrows with chosen flags. Each
 * test sets the hero fields it needs, and several put them back afterwards, because world() runs
 * once for the whole class and every test sees what earlier ones left.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules combat rests on: damage both ways, arrows and their effects, unit stats and guards, skill ops and keys, the EXP curve, the level cap, loot and the boss's death. */
public class CombatRulesTest {
	/**
	 * Set once by world() and shared by every test, together with all the stats they change on it.
	 */
	static Player2 hero;

	/** A new game on map 1, the world's frame updates stopped so that only the test moves it. */
	@BeforeClass
	public static void world() {
		Emu.toMainMenu();
		Emu.key(-5);
		assertTrue(Emu.waitFor(() -> GameData.hero != null && GameData.world.messageBox.isActive(), 20000));
		// With frame updates stopped, only the calls in each test change the world, so a measured
		// HP difference comes from the one call under test.
		GameData.world.paused = true;
		hero = GameData.hero;
	}

	static Unit wolf(int level) {
		Unit u = new Unit();
		u.levelData = BoardManager.getInstance().getRoleById((short) 60);
		u.unitLevel = level;
		u.applyLevelStats();
		u.hostile = true;
		// Level plus hash code keeps labels distinct when several wolves are registered on the
		// board, as in bossDeathClearsTheOtherMonsters.
		u.label = "w" + level + u.hashCode();
		u.state = 2;
		u.reset();
		return u;
	}

	/** HP the unit loses to one melee blow of the hero. */
	static int blow(Unit u) {
		// 5000 HP keeps any blow here from killing the unit, so the HP lost is the whole damage.
		u.currentHp = 5000;
		u.onAttacked(hero, false);
		return 5000 - u.currentHp;
	}

	/**
	 * Both bounds are inclusive, and the message shows the value when it fails.
	 */
	static void between(int lo, int hi, int v) {
		assertTrue(v + " in " + lo + ".." + hi, v >= lo && v <= hi);
	}

	@Test
	public void damageBothWays() {
		Unit u = wolf(1);
		assertEquals("tier 6 at level 1: defence 6 + 4", 10, u.defense);
		hero.attackPower = 100;
		hero.critChance = -50; // critical chance 10 + critChance / 5 = 0 %
		hero.doubleCrit = 0;
		// 2 x 100 less half the defence of 10 is 195; 10 % either way gives 175.5..214.5, so
		// 176..214.
		for (int i = 0; i < 20; i++) between(176, 214, blow(u)); // 2 x 100 - 10 / 2, +-10 %
		hero.critChance = 500; // always critical: x 1.5, or x 2 with a skill's doubleCrit
		// 1.5 x 176 = 264 and 1.5 x 214 = 321.
		for (int i = 0; i < 10; i++) between(264, 321, blow(u));
		hero.doubleCrit = 1;
		// Twice the plain window: 352..428.
		for (int i = 0; i < 10; i++) between(352, 428, blow(u));
		hero.doubleCrit = 0;

		u.attackPower = 60;
		hero.defensePower = 10;
		hero.evasion = -50; // dodge chance 10 + evasion / 5 = 0 %
		hero.damageCutPercent = 0;
		for (int i = 0; i < 10; i++) {
			hero.currentHp = 1000;
			hero.takeHit(u);
			between(45, 55, 1000 - hero.currentHp); // 60 - 10, +-10 %
		}
		hero.damageCutPercent = 30; // cuts what gets through by 30 %
		hero.currentHp = 1000;
		hero.takeHit(u);
		// 70 % of 45..55 is 31.5..38.5, widened to 32..39 for rounding.
		between(32, 39, 1000 - hero.currentHp);
		hero.damageCutPercent = 0;
		Arrow a = new Arrow();
		a.templateInfo = BoardManager.getInstance().getTemplate((short) 64);
		a.attackPower = 30; // projectiles hit for twice their attackPower
		hero.currentHp = 1000;
		hero.onAttacked(a);
		// Twice 30 is 60, the same as the wolf's attack, so the same 45..55 window applies.
		between(45, 55, 1000 - hero.currentHp);
		hero.currentHp = 1000;
		hero.onAttacked(a);
		// The second call with the same arrow takes nothing.
		assertEquals("an arrow hits once", 1000, hero.currentHp);
		hero.evasion = 500;
		hero.takeHit(u);
		// Evasion 500 gives a dodge chance of 10 + 500 / 5 = 110 %, so the blow is always dodged.
		assertEquals("dodged", 1000, hero.currentHp);
		hero.evasion = 0;
		hero.restoreHp();
		// Taken off the top list so that later tests find no stray arrow there.
		GameData.topList.remove(a);
	}

	static DataInputStream bytes(int... b) {
		byte[] a = new byte[b.length];
		// Each int is cut to its low byte, so values above 127 can be written as plain ints.
		for (int i = 0; i < b.length; i++) a[i] = (byte) b[i];
		return new DataInputStream(new ByteArrayInputStream(a));
	}

	/** An arrow of the bolt's look, with the given flags. */
	static Arrow arrow(boolean blocking, boolean homing, StatusEffect2 buff) {
		TemplateInfo bolt = BoardManager.getInstance().getTemplate((short) 64), t = new TemplateInfo();
		t.hitsHero = blocking;
		t.homing = homing;
		t.lifetime = 30;
		t.flightSprite = bolt.flightSprite;
		t.hitEffect = buff;
		Arrow a = new Arrow();
		a.setTemplateInfo(t);
		a.setDirection(1);
		a.spawnTime = GameCanvas.arrowTick;
		a.attackPower = 1;
		return a;
	}

	@Test
	public void anArrowsPushPassesToTheHeroWithItsDirection() throws Exception {
		Arrow a = arrow(true, false, StatusEffect2.read(bytes(6, 0, 10, 0, 3, 100))); // 10 px along direction 3
		hero.statusEffect = null;
		// onAttacked hands the arrow's effect to the hero; applying it is a separate step, so the
		// position is read between the two.
		hero.onAttacked(a);
		GameData.topList.remove(a);
		int x = hero.posX;
		hero.statusEffect.apply(hero);
		assertEquals(x + 10, hero.posX);
		hero.statusEffect = null;
		hero.restoreHp();
	}

	@Test
	public void aHomingArrowFliesStraightAtTheHeroInItsFirstTicks() {
		Arrow a = arrow(false, true, null);
		GameData.topList.reposition(a, hero.posX + 4, hero.posY - 80);
		a.update();
		GameData.topList.remove(a);
		assertEquals("a twentieth of its step across: none", hero.posX + 4, a.posX);
		assertTrue(a.posY > hero.posY - 80);
	}

	@Test
	public void aiActionEighteenTurnsTheUnitTowardTheHero() {
		Script s = new Script();
		s.actionTypes = new short[] { 18 };
		Unit u = wolf(1);
		u.posX = hero.posX + 40;
		u.posY = hero.posY + 10;
		// It starts facing 3, so ending on 2 shows that the action turned it.
		u.direction = 3;
		s.prepareAction(u);
		assertEquals("the hero is to its left", 2, u.direction);
	}

	@Test
	public void expCurveAndLevelCap() {
		hero.realmLevel = 1;
		hero.experience = 0;
		hero.recalcStats();
		// At r = 1: 10 + 80 + 60 = 150.
		assertEquals("10 r^2 + 80 r + 60", 150, hero.expToNextLevel);
		hero.gainExperience(149);
		assertEquals(1, hero.realmLevel);
		// HP is set to 1 first, so the refill on level-up can be seen.
		hero.currentHp = 1;
		hero.gainExperience(1);
		assertEquals(2, hero.realmLevel);
		assertEquals(0, hero.experience);
		assertEquals(260, hero.expToNextLevel);
		assertEquals("a level-up refills HP", hero.maxLifeCap, hero.currentHp);
		// 260 takes level 2 to 3, 390 (90 + 240 + 60) takes 3 to 4, and 7 is left over; 540 is 160
		// + 320 + 60.
		hero.gainExperience(260 + 390 + 7);
		assertEquals("two levels at once", 4, hero.realmLevel);
		assertEquals(7, hero.experience);
		assertEquals(540, hero.expToNextLevel);

		hero.realmLevel = 40;
		hero.experience = 0;
		hero.recalcStats();
		GameData.world.rankOfferDue = false;
		// Three levels' worth of EXP at the cap: none is granted, each is counted as refused, and
		// the rank offer is raised.
		hero.gainExperience(3 * hero.expToNextLevel);
		assertEquals("capped at 40", 40, hero.realmLevel);
		assertEquals("three levels refused", 3, GameData.purchaseOverlay.refusedLevels);
		assertTrue("the unlimited-rank offer is due", GameData.world.rankOfferDue);
		GameData.world.rankOfferDue = false;
		// With unlimitedRank set, the same gain passes the cap; the flag is static, so it is
		// cleared again.
		GameScreen2.unlimitedRank = true;
		hero.gainExperience(hero.expToNextLevel);
		assertEquals(41, hero.realmLevel);
		GameScreen2.unlimitedRank = false;
	}

	@Test
	public void lootOfADeadMonster() {
		Unit u = wolf(1);
		LevelData role = u.levelData;
		int money = role.money;
		short chance = role.lootTable[2], potion = role.lootTable[5];
		role.money = 900;
		role.lootTable[2] = 100; // the pelt
		// Chances of 100 and -1 fix both rolls, so the drop list is known in advance.
		role.lootTable[5] = -1;  // never the potion
		GameMap map = GameData.map;
		int exp = hero.experience;
		u.currentHp = 1;
		u.onAttacked(hero, true); // a flat 20
		assertEquals("dying", 7, u.state);
		for (int i = 0; i < 100 && !u.isDeathFinished(); i++) u.tick();
		assertTrue("the death animation ended", u.isDeathFinished());
		// Drops sit in a ring of 50 slots; head plus count is the first free slot, where this
		// death's drops go.
		int head = Emu.getInt(map, "dropHead") + Emu.getInt(map, "dropCount");
		u.update();
		int[] drops = (int[]) Emu.get(GameMap.class, map, "dropItems");
		int[] ids = new int[4];
		// The item id is in the upper 16 bits of each slot.
		for (int i = 0; i < 4; i++) ids[i] = drops[(head + i) % 50] >> 16;
		// The 900 coins go out as 400, 400 and 100, each stored as 1000 plus the amount, and then
		// comes the pelt, item 10.
		assertArrayEquals("money in 400s as 1000 + amount, then the items", new int[] { 1400, 1400, 1100, 10 }, ids);
		assertEquals(4, Emu.getInt(map, "dropCount") - (head - Emu.getInt(map, "dropHead")));
		assertEquals("EXP of tier 6 at level 1", exp + 20, hero.experience);
		// The role object came from the board and outlives this test, so its money and table are
		// restored.
		role.money = money;
		role.lootTable[2] = chance;
		role.lootTable[5] = potion;
	}

	@Test
	public void aTierOutsideTheTableGivesTheLastTiersStats() {
		Unit u = new Unit();
		u.levelData = new LevelData();
		u.levelData.statTier = 200;
		u.unitLevel = 2;
		u.applyLevelStats();
		// The last tier gives 500 HP a level, so level 2 has 1000.
		assertEquals("tier 13: 500 HP a level", 1000, u.maxLifeCap);
	}

	@Test
	public void aUnitOnlyASkillFinishesIsHeldAtOneHp() {
		Unit u = wolf(1);
		u.finisherTemplateId = 41;
		u.currentHp = 20;
		// The flat 20 would take the unit's 20 HP to 0, but with a finisher template id set it
		// stops at 1.
		u.onAttacked(hero, true); // a flat 20
		assertEquals(1, u.currentHp);
	}

	@Test
	public void anArrowOnAUnitOnlyATreasureHurtsRunsItsScript() {
		Unit u = wolf(1);
		// With anyHitHurts false, the arrow starts the unit's equip script; the earlier active
		// script is put back afterwards.
		u.anyHitHurts = false;
		u.equipScript = new ScriptRunner();
		ScriptRunner running = GameData.activeScript;
		u.onHit(arrow(false, false, null));
		assertSame(u.equipScript, GameData.activeScript);
		GameData.activeScript = running;
	}

	@Test
	public void bossDeathClearsTheOtherMonsters() {
		BoardManager board = BoardManager.getInstance();
		Unit boss = new Unit();
		boss.levelData = board.getRoleById((short) 62);
		boss.applyLevelStats();
		boss.hostile = true;
		boss.label = "boss";
		boss.state = 2;
		boss.reset();
		board.registerPiece(boss);
		assertSame("the boss is the selection", boss, board.selected[0]);
		Unit w = wolf(0);
		board.registerPiece(w);
		// 420 less a flat 20 leaves 400 of its 1000 HP, below half, where its AI summons.
		boss.currentHp = 420;
		boss.onAttacked(hero, true); // 400 of 1000
		int count = board.pieceCount();
		boss.levelData.update(boss); // below half: its AI calls two wolves, once
		assertEquals(count + 2, board.pieceCount());
		assertTrue("the clones fight like their summoner", board.pieces[count].hostile && board.pieces[count + 1].hostile);
		// acting is cleared so that the AI runs again; the unchanged count shows the summons
		// happen only once.
		boss.acting = false;
		boss.levelData.update(boss);
		assertEquals("only once", count + 2, board.pieceCount());
		int others = board.pieceCount();
		boss.currentHp = 1;
		boss.onAttacked(hero, true);
		for (int i = 0; i < 100 && !boss.isDeathFinished(); i++) boss.tick();
		boss.update();
		assertNull("the wolf is gone", board.getPiece(w.label));
		// Three fewer than before the death: w and the two clones.
		assertEquals("the clones too; the NPCs stay", others - 3, board.pieceCount());
		assertNull(board.selected[0]);
	}

	@Test
	public void aSkillsOpsAfterOp1ApplyAndRevert() {
		// name "A", type 0, ops: 1 (short 5, byte 1), 6 (attack bonus 7); the record ends early
		StatusEffect e = new StatusEffect();
		e.read(bytes(0, 0, 1, 'A', 0, 0, 0, 0, 0, 2, 1, 0, 5, 1, 6, 0, 7, 0, 0, 0, 0));
		int bonus = hero.bonusCrit;
		// bonusCrit rises by 7 on apply and falls by the same 7 on revert, so the op after op 1 is
		// read even though the record ends early.
		e.apply();
		assertEquals(bonus + 7, hero.bonusCrit);
		e.revert();
		assertEquals(bonus, hero.bonusCrit);
	}

	@Test
	public void key3WithALockButNoTreasureStartsNothing() {
		hero.equippedItems[2] = null;
		BoardManager.getInstance().hasLockOn = true;
		GameData.world.keys.press(51);
		hero.update();
		// Keys and the lock are cleared so that later tests start without them.
		GameData.world.keys.clear();
		BoardManager.getInstance().hasLockOn = false;
		assertFalse(GameData.world.inactive);
	}
}
