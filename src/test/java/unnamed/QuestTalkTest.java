package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: the talk quest: the chief closes the kill quest and gives it; it is done at Bà Lý. */
public class QuestTalkTest {
	@Test
	public void talkQuestIsClosedByTheChiefDoneAtBaLyAndItsItemWorn() {
		MenuHelp.newGamePastTutorial();
		GameScreen world = GameData.world;
		Player2 hero = GameData.hero;
		Mission mission = Mission.getInstance();
		Task wolves = mission.getNode((short) 1);
		Task letter = mission.getNode((short) 2);
		// The kill quest as three kills leave it (taken, counted, its log closed).
		GameData.setCount("mq", 1);
		wolves.inProgress = true;
		wolves.reset();
		GameData.setCount("S\u00f3i hoang", 3);
		mission.triggerActive();
		while (world.messageBox.isActive()) {
			MenuHelp.closeMessage();
		}
		assertTrue(wolves.objectivesMet);

		// The chief closes it (op 98) and gives the letter quest (op 25).
		Emu.talkTo("Tr\u01b0\u1edfng th\u00f4n");
		MenuHelp.choose(0);
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		assertTrue(letter.inProgress);
		assertTrue(wolves.closed);
		MenuHelp.closeMessage();

		// Bà Lý: her words, the guard mirror (the first treasure is worn and shown), two upgrade
		// stones (the first one's hint), then op 23 sees the letter given: the rewards.
		Emu.talkTo("B\u00e0 L\u00fd");
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		assertTrue(world.isMenuOpen);
		assertEquals(120, hero.equippedItems[2].getType());
		MenuHelp.key(-7);
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		assertTrue(GameScreen.upgradeHintShown);
		assertEquals(2, hero.getItemCount((short) 130));
		assertTrue(letter.objectivesMet);
		assertFalse(letter.inProgress);
		int gold = hero.gold;
		MenuHelp.closeMessage();
		MenuHelp.closeMessage();
		assertEquals(gold + 200, hero.gold);
		assertNull(hero.getItem((short) 4));
		MenuHelp.closeMessage();
		assertNotNull(hero.getItem((short) 4));

		// The armour's "wear it now?" (confirm 112): yes opens its slot's list on it; 5 wears it.
		Emu.waitMessage();
		assertEquals(112, world.messageBox.confirmCode);
		Emu.frames(6);
		MenuHelp.key(-5);
		assertTrue(world.isMenuOpen);
		assertEquals(1, world.menuPage);
		assertTrue(world.slotListOpen);
		int defense = hero.defensePower;
		MenuHelp.key(-5);
		assertEquals(4, hero.equippedItems[1].getType());
		assertTrue(hero.defensePower > defense);
	}
}
