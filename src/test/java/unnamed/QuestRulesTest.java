/*
 * Checks quest rules on one village game booted once and shared by every test through the static
 * world and Mission: kill-count progress in the log, op 25 on a taken quest, the quest list's
 * order, and reward lines paid around a level-up.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules quests rest on: kill counts, the quest list, and reward lines around a level-up. */
public class QuestRulesTest {
	static final String WOLF = "S\u00f3i hoang";
	static GameScreen world;
	static Mission mission;

	@BeforeClass
	public static void village() {
		Emu.newGame();
		world = GameData.world;
		mission = Mission.getInstance();
	}

	static void take(Task t) {
		t.inProgress = true;
		t.reset();
	}

	static void closeAll() {
		while (world.messageBox.isActive()) {
			MenuHelp.closeMessage();
		}
	}

	@Test
	public void killCountsShowProgressOnceAndCountsAboveTheMaximumComplete() {
		Task quest = mission.getNode((short) 1);
		take(quest);
		world.messageLog.clear();
		// One of three wolves: the progress line is logged and the objectives stay unmet.
		GameData.setCount(WOLF, 1);
		mission.triggerActive();
		assertFalse(quest.objectivesMet);
		assertTrue(QuestTest.logShows(WOLF + "1/3"));
		world.messageLog.clear();
		// Triggering again with the same count logs nothing new.
		mission.triggerActive();
		assertFalse(QuestTest.logShows(WOLF + "1/3"));
		// 5 exceeds the maximum of 3 yet still completes: the task leaves progress and waits as
		// pendingTask.
		GameData.setCount(WOLF, 5);
		mission.triggerActive();
		assertTrue(quest.objectivesMet);
		assertFalse(quest.inProgress);
		assertSame(quest, world.pendingTask);
		closeAll();
		mission.resetAll();
	}

	@Test
	public void opTwentyFiveOnATakenQuestLetsTheScriptGoOn() {
		take(mission.getNode((short) 1));
		MenuHelp.run(new byte[] { 25, 0, 1 });
		Emu.waitFor("the script ends", Emu::idle, 3000);
		mission.resetAll();
	}

	@Test
	public void theQuestListHidesUntakenQuestsAndPutsTakenOnesFirst() {
		Task wolves = mission.getNode((short) 1);
		Task letter = mission.getNode((short) 2);
		world.openQuestList();
		assertEquals(0, ((Object[]) Emu.get(world, "menuList")).length);
		MenuHelp.key(-7);
		// The wolves done and closed (op 98), the letter taken: the letter comes first.
		wolves.objectivesMet = true;
		wolves.closed = true;
		take(letter);
		world.openQuestList();
		Object[] rows = (Object[]) Emu.get(world, "menuList");
		assertArrayEquals(new Object[] { letter, wolves }, rows);
		MenuHelp.key(-7);
		mission.resetAll();
	}

	@Test
	public void aLevelUpFromARewardLineOpensTheTutorialAndTheNextLineIsStillPaid() {
		Player2 hero = GameData.hero;
		Task quest = mission.getNode((short) 1);
		// Rewards: EXP for a level first, then 300 gold.
		quest.rewards = new int[] { 1 << 24 | hero.expToNextLevel, 300 };
		take(quest);
		GameData.setCount(WOLF, 3);
		mission.triggerActive();
		int gold = hero.gold;
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		// The gold line's close became the skills tutorial.
		assertTrue(world.isMenuOpen);
		assertTrue(world.tutorialActive);
		// Unpaid so far: the tutorial took the gold line's close.
		assertEquals(gold, hero.gold);
		// Three fires step through the tutorial and the right soft key shuts the menu; only then
		// are the 300 gold paid and pendingTask cleared.
		for (int i = 0; i < 3; i++) {
			MenuHelp.key(-5);
		}
		MenuHelp.key(-7);
		assertFalse(world.isMenuOpen);
		assertEquals(gold + 300, hero.gold);
		assertNull(world.pendingTask);
	}
}
