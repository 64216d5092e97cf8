package unnamed;

import static org.junit.Assert.*;

/**
 * Helpers of the mini-game tests: a new game walked into the gate yard (map 4) through map 2's
 * trigger, talks to its keepers, the popups their scripts open, and the mini-game on top.
 */
final class MiniHelp {
	private MiniHelp() {
	}

	static final String PASSED = "Qua cửa trò chơi";
	static final String PIPE = "Thủy sư", WHEEL = "Thương nhân", FIGHT = "Võ sư";

	static int px(int tile) {
		return 16 * tile + 8;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	static void waitFor(String what, Emu.Cond c, long ms) {
		assertTrue(what, Emu.waitFor(c, ms));
	}

	static boolean idle() {
		ScriptRunner s = GameData.gameState;
		return (s == null || s.isFinished()) && !GameData.world.messageBox.isActive() && !GameData.world.isMenuOpen;
	}

	/** New game, the village's stairs to map 2, map 2's trigger at (14,20) to the gate yard. */
	static void toGateYard() {
		Emu.toMainMenu();
		Emu.key(-5);
		waitFor("new game", () -> GameData.hero != null && GameData.world.messageBox.isActive(), 20000);
		settle();
		stepOn(px(10), px(20));
		waitFor("map 2", () -> GameData.inventory.mapId == 2, 10000);
		settle();
		stepOn(px(14), px(20));
		waitFor("map 4", () -> GameData.inventory.mapId == 4 && unit(FIGHT) != null, 10000);
		settle();
	}

	/** The hero is put on the point; a trigger there runs on the next frame. */
	static void stepOn(int x, int y) {
		GameData.dataSetB.reposition(GameData.hero, x, y);
	}

	static Unit unit(String label) {
		return BoardManager.getInstance().getPiece(label);
	}

	/** The hero stands below the keeper, faces it and presses 5. */
	static void talkTo(String label) {
		waitFor("no script before talking", MiniHelp::idle, 5000);
		Unit u = unit(label);
		stepOn(u.posX, u.posY + 14);
		GameData.hero.direction = 0;
		sleep(200);
		Emu.key(53);
		waitFor("talk to " + label, () -> GameData.gameState != null, 3000);
	}

	/** The open message's text. */
	static String shown() {
		Object t = Emu.get(SkillPopup.class, GameData.world.messageBox, "text");
		return t == null ? "" : new String((char[]) t);
	}

	/** Waits for the world's message box and presses FIRE until it closes or shows another text. */
	static void closeMessage() {
		waitFor("a message", () -> GameData.world.messageBox.isActive(), 8000);
		SkillPopup box = GameData.world.messageBox;
		Object text = Emu.get(SkillPopup.class, box, "text");
		for (int i = 0; i < 40 && box.isActive() && Emu.get(SkillPopup.class, box, "text") == text; i++) {
			Emu.key(-5);
			sleep(150);
		}
		assertFalse("message stays open", box.isActive() && Emu.get(SkillPopup.class, box, "text") == text);
	}

	/** Waits for the message that starts with prefix and closes it. */
	static void closeMessage(String prefix) {
		waitFor("message " + prefix, () -> GameData.world.messageBox.isActive() && shown().startsWith(prefix), 8000);
		closeMessage();
	}

	/** Picks row index of the open choice list (keys are ignored while it slides open). */
	static void choose(int index) {
		waitFor("a list", () -> GameData.world.messageBox.isActive() && GameData.gameState.opcode == 28, 8000);
		sleep(900);
		for (int i = 0; i < index; i++) {
			Emu.key(-2);
			sleep(150);
		}
		Emu.key(-5);
		waitFor("list closed", () -> GameData.gameState.opcode != 28, 3000);
	}

	/** Closes messages (FIRE) and menu pages (-7) until no script runs. */
	static void settle() {
		for (int i = 0; i < 60; i++) {
			sleep(250);
			if (GameData.world.isMenuOpen) {
				Emu.key(-7);
			} else if (GameData.world.messageBox.isActive()) {
				Emu.key(-5);
			} else if (GameData.gameState == null || GameData.gameState.isFinished()) {
				return;
			}
		}
		fail("a script or popup stays open");
	}

	/** The mini-game on top of the world, once it is there. */
	static MapView game() {
		waitFor("a mini-game", () -> Emu.top() instanceof MapView, 8000);
		return (MapView) Emu.top();
	}

	/** The puzzle, wheel or battle inside the MapView. */
	static Object inner(String field) {
		return Emu.get(MapView.class, game(), field);
	}

	static Object get(Object o, String name) {
		return Emu.get(o.getClass(), o, name);
	}

	static int getInt(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	/** After the mini-game: it is gone, the world runs again and the gate script goes on. */
	static void assertBackInWorld() {
		waitFor("back in the world", () -> Emu.top() == GameData.world, 8000);
		assertFalse("world lock cleared", GameData.world.paused);
		waitFor("gate script resumed", () -> GameData.gameState == null || GameData.gameState.opcode != 86, 3000);
	}
}
