package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 4-7 on the world screen: a new game, walking, talking with a choice, the chest, the door, map 2, a map over a background. */
public class WorldTest {
	static final String ELDER = "L\u00e3o Tr\u01b0\u1ee3ng";

	@Test
	public void newGameWalkTalkChestDoorAndStairs() {
		Emu.newGame();
		Player2 hero = GameData.hero;
		assertEquals(1, GameData.map.mapId);
		assertSame(GameData.world, Emu.top());

		// Walking up: the hero moves, then the elder standing in the way stops him.
		Unit elder = Emu.unit(ELDER);
		int y0 = hero.posY;
		for (int i = 0; i < 12; i++) {
			CombatHelp.hold(-1);
		}
		assertTrue(hero.posY < y0);
		assertTrue(hero.posY > elder.posY);

		// Talk: a message, a message that waits for key 5, then the choice; "Không" takes its branch.
		Emu.talkTo(ELDER);
		Emu.closeMessage();
		Emu.waitMessage();
		Emu.frames(7);
		Emu.key(53);
		MenuHelp.choose(1);
		Emu.closeMessage("Khi n\u00e0o");
		Emu.waitFor("talk over", Emu::idle, 5000);
		assertEquals(1, GameData.getCount("G\u1eb7p L\u00e3o Tr\u01b0\u1ee3ng"));

		// The chest gives the key; the door then opens.
		Emu.use("R\u01b0\u01a1ng g\u1ed7");
		Emu.settle();
		assertEquals(1, hero.getItemCount((short) 40));
		Emu.use("C\u1eeda g\u1ed7");
		Emu.settle();
		assertEquals(1, GameData.getCount("C\u1eeda g\u1ed7 m\u1edf"));

		// The stairs' trigger loads map 2; the elder, standing on their row right of the hero, stays behind on map 1.
		GameData.middleList.reposition(elder, Emu.px(11), Emu.px(20));
		Emu.stepOn(Emu.px(10), Emu.px(20));
		Emu.waitFor("map 2", () -> GameData.map.mapId == 2, 10000);
		Emu.waitMessage();
		for (SpriteAnimation s = hero; s != null; s = s.next) {
			assertNotSame(elder, s);
		}

		// Drawn over a background, the map scrolls by single pixels: 8 px on, it shows what lay 8 px right.
		GameMap map = GameData.map;
		GameData.world.visible = false; // the game's own frames no longer draw into the shared buffer
		Emu.frames(1);
		Emu.set(map, "hasBackground", true);
		Emu.set(map, "backgroundImage", Image.createImage(16, 16));
		Emu.set(map, "backgroundWidth", 16);
		Emu.set(map, "backgroundHeight", 16);
		int[] at0 = shot(map, 0), at8 = shot(map, 8);
		for (int i = 0; i < at0.length; i++) {
			assertTrue(i % 240 >= 232 || at8[i] == at0[i + 8]);
		}
	}

	static int[] shot(GameMap map, int viewX) {
		Image img = Image.createImage(240, 320);
		map.render(img.getGraphics(), viewX, 0);
		int[] px = new int[240 * 320];
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		return px;
	}
}
