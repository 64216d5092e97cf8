package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 4-7 on the world screen: a new game, walking, talking with a choice, the chest, the door, map 2. */
public class WorldTest {
	static final String ELDER = "L\u00e3o Tr\u01b0\u1ee3ng";

	@Test
	public void newGameWalkTalkChestDoorAndStairs() {
		Emu.newGame();
		Player2 hero = GameData.hero;
		assertEquals(1, GameData.inventory.mapId);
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

		// The stairs' trigger loads map 2.
		Emu.stepOn(Emu.px(10), Emu.px(20));
		Emu.waitFor("map 2", () -> GameData.inventory.mapId == 2, 10000);
	}
}
