package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the first level-up's message leads to the skills page and its tutorial, once. */
public class WorldMenuTutorialTest {
	@Test
	public void firstLevelUpOpensTheSkillsTutorialOnce() {
		Emu.newGame();
		GameScreen world = GameData.world;
		Player2 hero = GameData.hero;

		hero.gainExperience(hero.expToNextLevel);
		MenuHelp.closeMessage();
		assertTrue(world.isMenuOpen);
		assertEquals(3, world.menuPage);
		assertTrue(world.tutorialActive);
		assertEquals(1, GameData.getCount("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng"));

		// While the tutorial speaks only FIRE counts: it steps through the three texts.
		MenuHelp.key(-2);
		assertEquals(0, world.menuCursor);
		MenuHelp.key(-5);
		MenuHelp.key(-5);
		assertEquals(2, world.tutorialStep);
		MenuHelp.key(-5);
		assertFalse(world.tutorialActive);
		MenuHelp.key(-2);
		assertEquals(1, world.menuCursor);
		MenuHelp.key(-7);
		assertFalse(world.isMenuOpen);

		// The next level-up shows no message and no tutorial.
		hero.gainExperience(hero.expToNextLevel);
		Emu.frames(3);
		assertFalse(world.messageBox.isActive());
		assertFalse(world.isMenuOpen);
	}
}
