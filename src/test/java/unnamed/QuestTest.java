package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: quests taken from the village chief, their progress, rewards and the quest list. */
public class QuestTest {
	/** Drops the wolf to 1 HP and strikes it until its death script has counted it. */
	static void kill(String label) {
		Unit wolf = Emu.unit(label);
		int before = GameData.getCount(MenuData_WOLF);
		wolf.currentHp = 1;
		Player2 hero = GameData.hero;
		for (int i = 0; i < 40 && GameData.getCount(MenuData_WOLF) == before; i++) {
			if (wolf.currentHp > 0) {
				GameData.middleList.reposition(hero, wolf.posX + 12, wolf.posY);
				hero.direction = 2;
				MenuHelp.key(53);
			}
			Emu.frames(2);
		}
		assertEquals(before + 1, GameData.getCount(MenuData_WOLF));
	}

	static final String MenuData_WOLF = "S\u00f3i hoang";

	static boolean logShows(String text) {
		char[][] lines = (char[][]) Emu.get(GameScreen.TaskLog.class, GameData.world.messageLog, "lines");
		for (char[] line : lines) {
			if (line != null && new String(line).equals(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void killQuestIsTakenShowsProgressPaysAndIsListed() {
		MenuHelp.newGamePastTutorial();
		GameScreen world = GameData.world;
		Player2 hero = GameData.hero;
		Task quest = Mission.getInstance().getNode((short) 1);

		// The chief: a choice (talk / quest book), his words, a sword (the first weapon is worn at
		// once and shown on the equipment page), then the quest is taken and the wolves come.
		Emu.talkTo("Tr\u01b0\u1edfng th\u00f4n");
		MenuHelp.choose(0);
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		assertTrue(world.isMenuOpen);
		assertEquals(1, world.menuPage);
		assertEquals(1, hero.equippedItems[0].getType());
		MenuHelp.key(-7);
		Emu.waitMessage();
		MenuHelp.closeMessage();
		assertTrue(quest.inProgress);
		assertFalse(quest.objectivesMet);

		kill("S\u00f3i hoang 1");
		assertTrue(Emu.waitFor(() -> logShows("S\u00f3i hoang1/3"), 5000));
		kill("S\u00f3i hoang 2");
		assertTrue(Emu.waitFor(() -> logShows("S\u00f3i hoang2/3"), 5000));
		kill("S\u00f3i hoang 3");

		// Done: the log lines; each reward is paid as its line is closed.
		Emu.waitMessage();
		assertTrue(quest.objectivesMet);
		assertFalse(quest.inProgress);
		assertSame(quest, world.pendingTask);
		Emu.frames(25);
		int gold = hero.gold;
		MenuHelp.closeMessage();
		assertEquals(gold, hero.gold);
		MenuHelp.closeMessage();
		assertEquals(gold + 300, hero.gold);
		int potions = hero.getItemCount((short) 17);
		MenuHelp.closeMessage();
		assertEquals(potions + 2, hero.getItemCount((short) 17));
		int exp = hero.experience + 1000 * hero.level;
		MenuHelp.closeMessage();
		assertNotEquals(exp, hero.experience + 1000 * hero.level);
		assertNull(world.pendingTask);
		assertFalse(world.messageBox.isActive());

		// The quest book (op 99) is the menu's quest page; closing it lets the script end.
		Emu.talkTo("Tr\u01b0\u1edfng th\u00f4n");
		MenuHelp.choose(1);
		assertTrue(world.isMenuOpen);
		assertEquals(4, world.menuPage);
		Object[] rows = (Object[]) Emu.get(world, "menuList");
		assertSame(quest, rows[0]);
		MenuHelp.key(-7);
		assertFalse(world.isMenuOpen);
		assertTrue(Emu.waitFor(() -> GameData.activeScript == null, 2000));
	}
}
