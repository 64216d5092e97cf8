/*
 * Plays a save and load round trip through the key emulator: a_ picks an empty Continue slot and
 * checks the message it gets, then b_ starts play, changes the hero, counters, a quest and a
 * chest, saves to the third slot from the world menu, changes them again and loads that slot back.
 * The two tests share the static main menu and must run in name order, since b_ starts from the
 * menu state a_ leaves behind. closeMessages and pickSlot drive the key sequences both tests
 * repeat.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 12: save to a slot from the world menu, and Continue it from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
	static MenuScreen menu;

	@BeforeClass
	public static void boot() {
		menu = Emu.toMainMenu();
	}

	/**
	 * Returns once no message box opens within 15 frames, so a chain of up to 20 messages is
	 * answered with FIRE one at a time; the 3 frames before each key let the box take input.
	 */
	static void closeMessages() {
		for (int i = 0; i < 20; i++) {
			for (int f = 0; f < 15 && !GameData.world.messageBox.isActive(); f++) {
				Emu.frames(1);
			}
			if (!GameData.world.messageBox.isActive()) {
				return;
			}
			Emu.frames(3);
			Emu.key(-5);
		}
	}

	/** Continue, then slot row of the list, then FIRE. */
	static void pickSlot(MenuScreen m, int row) {
		Emu.key(-4);
		// Right must have moved menuState from 0 to 1, otherwise the FIRE and down presses below
		// would act on another entry.
		assertEquals(1, Emu.getInt(m, "menuState"));
		Emu.key(-5);
		for (int i = 0; i < row; i++) {
			Emu.key(-2);
		}
		Emu.key(-5);
	}

	@Test
	public void a_emptySlotShowsMessage103() {
		pickSlot(menu, 0);
		SkillPopup popup = (SkillPopup) Emu.get(MenuScreen.class, menu, "popup");
		assertTrue(popup.isActive());
		// Confirm 6 is the load question b_ gets on a filled slot; an empty slot must not ask it.
		assertNotEquals(6, popup.confirmCode);
		assertArrayEquals(StringTable.getInstance().getChars((short) 103), (char[]) Emu.get(SkillPopup.class, popup, "text"));
		Emu.frames(8);
		Emu.key(-5);
		assertFalse(popup.isActive());
		assertSame(menu, Emu.top());
		// Leaves the slot list and steps menuState back from 1 to 0, so b_ starts from the first
		// menu entry.
		Emu.key(-7);
		Emu.key(-3);
	}

	@Test
	public void b_gameSavedInSlot2ContinuesWhereItWasSaved() {
		Emu.key(-5);
		assertTrue(Emu.waitFor(() -> GameData.hero != null && GameData.world.messageBox.isActive(), 20000));
		GameScreen w = GameData.world;
		closeMessages();
		// Play: open the chest (its key, a counter, the chest's state), then change stats and a quest.
		Player2 hero = GameData.hero;
		Button chest = BoardManager.getInstance().findButton("R\u01b0\u01a1ng g\u1ed7");
		Emu.use("R\u01b0\u01a1ng g\u1ed7");
		closeMessages();
		assertTrue(Emu.waitFor(() -> GameData.activeScript == null, 5000));
		assertEquals(1, hero.getItemCount((short) 40));
		// Sets the position that the load must bring back as (120, 200).
		GameData.middleList.reposition(hero, 120, 200);
		hero.gold = 4321;
		hero.level = 3;
		hero.experience = 77;
		hero.addItemCount((short) 3, 1);
		// Equipping item 3 and recalculating before the capture on the next lines makes the
		// derived maxLifeCap and critChance part of what the save must restore.
		hero.equippedItems[1] = hero.getItem((short) 3);
		hero.equippedItems[1].applyEachTurn();
		hero.recalcStats();
		GameData.setCount("n", 200);
		Task quest = Mission.getInstance().getNode((short) 1);
		quest.inProgress = true;
		// Captured after every change, so each later assert compares the loaded state with the
		// saved one.
		int level = hero.level, exp = hero.experience, maxHp = hero.maxLifeCap, defense = hero.critChance;
		int chestState = chest.state;
		assertNotEquals(2, chestState);
		Unit elder = BoardManager.getInstance().getPiece("L\u00e3o Tr\u01b0\u1ee3ng");
		int elderX = elder.posX, elderY = elder.posY;

		// World menu, page "save" (left of page 0), FIRE, the third slot, FIRE.
		Emu.key(-6);
		assertTrue(w.isMenuOpen);
		Emu.key(-3);
		Emu.key(-5);
		assertTrue(w.savePageOpen);
		// Two downs reach index 2, the third slot, which is why records[2] must be filled
		// afterwards.
		Emu.key(-2);
		Emu.key(-2);
		Emu.key(-5);
		assertFalse(w.savePageOpen);
		assertNotNull(GameData.records[2]);
		Emu.key(-7);

		// Play on: the grove (map 2), spend the gold, forget the quest; then back to the main menu.
		GameData.activeScript = new ScriptRunner("w_to2.dat");
		assertTrue(Emu.waitFor(() -> GameData.map.mapId == 2, 5000));
		closeMessages();
		hero.gold = 0;
		quest.inProgress = false;
		// Confirm 109 on text 132, answered with down and FIRE, is the path this test takes back
		// to the main menu.
		w.messageBox.confirmCode = 109;
		w.messageBox.showConfirm(StringTable.getInstance().getChars((short) 132));
		Emu.frames(8);
		Emu.key(-2);
		Emu.key(-5);
		assertTrue(Emu.waitFor(() -> Emu.top() instanceof MenuScreen && GameCanvas.stackSize == 1, 20000));
		MenuScreen m = (MenuScreen) Emu.top();
		// Labels 4 and 5 are the slot's summary and show the saved gold 4321, not the 0 set after
		// saving.
		String label = new String(GameData.labels[4]) + " / " + new String(GameData.labels[5]);
		assertEquals("\u0110\u1ecba \u0111i\u1ec3m:1 / C\u1ea5p:" + level + " Ti\u1ec1n:4321", label);

		// Continue, slot 3, confirm 104 with yes.
		pickSlot(m, 2);
		assertEquals(6, ((SkillPopup) Emu.get(MenuScreen.class, m, "popup")).confirmCode);
		Emu.frames(8);
		Emu.key(-5);
		assertTrue(Emu.waitFor(() -> Emu.top() instanceof GameScreen, 5000));
		GameScreen g = (GameScreen) Emu.top();
		assertSame(g, GameData.world);
		// Loading builds a new world screen rather than reusing the old one.
		assertNotSame(w, g);
		// Slot numbers are zero-based: the third row is 2.
		assertEquals(2, g.saveSlot);
		hero = GameData.hero;
		assertEquals(1, GameData.map.mapId);
		assertTrue(GameData.map.pixelWidth > 0);
		assertEquals(120, hero.posX);
		assertEquals(200, hero.posY);
		assertTrue(hero.visible);
		assertEquals(4321, hero.gold);
		assertEquals(level, hero.level);
		assertEquals(exp, hero.experience);
		assertEquals(maxHp, hero.maxLifeCap);
		assertEquals(defense, hero.critChance);
		assertEquals(1, hero.getItemCount((short) 40));
		assertEquals(0, hero.equippedItems[0].getType());
		assertEquals(3, hero.equippedItems[1].getType());
		assertSame(hero.getItem((short) 3), hero.equippedItems[1]);
		assertEquals(1, GameData.getCount("R\u01b0\u01a1ng g\u1ed7 m\u1edf"));
		assertEquals(200, GameData.getCount("n"));
		assertEquals(0, GameData.getCount("\u0110\u1ebfn R\u1eebng Tr\u00fac"));
		assertTrue(Mission.getInstance().getNode((short) 1).inProgress);
		chest = BoardManager.getInstance().findButton("R\u01b0\u01a1ng g\u1ed7");
		assertEquals(chestState, chest.state);
		elder = BoardManager.getInstance().getPiece("L\u00e3o Tr\u01b0\u1ee3ng");
		assertEquals(elderX, elder.posX);
		assertEquals(elderY, elder.posY);
		// Shifting by 4 scales by 16, so this probes pixel (160, 320).
		assertNotNull(GameData.map.getScriptAt(10 << 4, 20 << 4));
		// The world runs on: the hero walks.
		int x = hero.posX;
		GameData.currentScreen.keyPressed(-4);
		assertTrue(Emu.waitFor(() -> GameData.hero.posX > x, 3000));
		// Released so the hero stops walking once the move has been seen.
		GameData.currentScreen.keyReleased(-4);
	}
}
