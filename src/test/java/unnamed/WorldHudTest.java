package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 6, 8, 9 and 10: the world screen's HUD and menu members as their callers use them, and item 21 gained by a script. */
public class WorldHudTest {
	@BeforeClass
	public static void boot() {
		MenuHelp.newGamePastTutorial();
	}

	static String caption() {
		return new String((char[]) Emu.get(GameData.world, "captionChars"));
	}

	@Test
	public void capsRageNoticeSpeakerAndTheDemonstrationsHelpText() {
		GameScreen world = GameData.world;
		// Item 30 and the rage potion used as the wheel uses them: the cap's and the full rage's captions.
		SkillEffect.EMPTY.info = GameData.getItem((short) 30);
		SkillEffect.EMPTY.applyToPlayer();
		assertEquals("N\u1ed9i l\u1ef1c t\u1ed1i \u0111a +30", caption());
		SkillEffect.EMPTY.info = GameData.getItem((short) 127);
		SkillEffect.EMPTY.applyToPlayer();
		assertTrue(caption().startsWith("Th\u1ea7n l\u1ef1c \u0111\u1ea7y"));

		// Op 79: the notice with its speaker, role 50 facing down.
		MenuHelp.run(new byte[] { 79, 0, 0, 0, 50, 0, 0, 0, 1, 0, 2, 'H', 'i' });
		Emu.waitMessage();
		Unit speaker = (Unit) Emu.get(world, "speaker");
		assertEquals(50, speaker.levelData.roleId);
		assertEquals(1, speaker.direction);
		MenuHelp.closeMessage();

		// The skills page's demonstration (state 20) ends with template 15's effect: the page opens with its help text.
		world.menuActive = true;
		world.menuState = 20;
		BoardManager board = BoardManager.getInstance();
		Arrow a = new Arrow();
		a.spawnTime = GameCanvas.arrowTick;
		a.setTemplateInfo(board.getTemplate((short) 15));
		a.placeAtStart(Emu.unit(WorldTest.ELDER));
		board.addEffect(a);
		Emu.waitFor("the skills page's help", () -> world.isMenuOpen && world.menuPage == 3 && world.tutorialActive, 20000);
		while (world.tutorialActive) {
			MenuHelp.key(-5);
		}
		MenuHelp.key(-7);
	}

	@Test
	public void item21GainedByAScriptIsUsedAtOnceOneAtATime() {
		Player2 hero = GameData.hero;
		Emu.waitFor("idle", Emu::idle, 20000);
		int cap = hero.maxLifeCap;
		MenuHelp.run(MenuHelp.give(21, 2, 0));
		MenuHelp.closeMessage();
		Emu.waitFor("used", () -> hero.maxLifeCap > cap, 20000);
		assertEquals(cap + 50, hero.maxLifeCap);
		assertEquals(1, hero.getItemCount((short) 21));
		assertEquals("Sinh m\u1ec7nh t\u1ed1i \u0111a +50", caption());
	}
}
