package unnamed;

import static org.junit.Assert.*;

/**
 * Helpers of the story tests: a new game walked into the story map (map 5) through map 2's
 * trigger, triggers and talks as the hero meets them, and the keys the open screen waits for.
 */
final class StoryPlay {
	private StoryPlay() {
	}

	static final String SAGE = "Tr\u01b0\u1edfng l\u00e3o", CHILD = "Ti\u1ec3u \u0111\u1ed3ng";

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

	static GameScreen world() {
		return GameData.world;
	}

	/** A private field of the world screen. */
	static Object field(String name) {
		return Emu.get(GameScreen.class, GameData.world, name);
	}

	static ScriptRunner script() {
		return GameData.gameState;
	}

	/** The opcode the running script waits on, or -1. */
	static int waitingOn() {
		ScriptRunner s = GameData.gameState;
		return s != null && s.waiting ? s.opcode : -1;
	}

	static boolean idle() {
		ScriptRunner s = GameData.gameState;
		return (s == null || s.isFinished()) && !world().messageBox.isActive() && !world().isTransitioning;
	}

	static Unit unit(String label) {
		return BoardManager.getInstance().getPiece(label);
	}

	/** New game, the village's stairs to map 2, map 2's bottom trigger to map 5. */
	static void toStoryMap() {
		Emu.toMainMenu();
		Emu.key(-5);
		waitFor("new game", () -> GameData.hero != null && world().messageBox.isActive(), 20000);
		closeMessage();
		stepOn(px(10), px(20));
		waitFor("map 2", () -> GameData.inventory.mapId == 2, 10000);
		if (Emu.waitFor(() -> world().messageBox.isActive(), 2000)) {
			closeMessage();
		}
		waitFor("map 2 ready", StoryPlay::idle, 5000);
		stepOn(px(8), px(20));
		waitFor("map 5", () -> GameData.inventory.mapId == 5 && idle(), 10000);
	}

	/** The hero is put on the point; a trigger there runs on the next frame. */
	static void stepOn(int x, int y) {
		GameData.dataSetB.reposition(GameData.hero, x, y);
	}

	/** The hero stands below the unit facing it and presses 5. */
	static void talkTo(String label) {
		waitFor("no script before talking", StoryPlay::idle, 5000);
		Unit u = unit(label);
		stepOn(u.posX, u.posY + 14);
		GameData.hero.direction = 0;
		sleep(200);
		Emu.key(53);
		waitFor("talk to " + label, () -> GameData.gameState != null, 3000);
	}

	static void waitMessage() {
		waitFor("a message", () -> world().messageBox.isActive(), 8000);
	}

	/** The open message's text. */
	static String shown() {
		Object t = Emu.get(SkillPopup.class, world().messageBox, "text");
		return t == null ? "" : new String((char[]) t);
	}

	/** Waits for a message and presses FIRE until it has gone (keys are ignored while it slides in). */
	static void closeMessage() {
		waitMessage();
		SkillPopup box = world().messageBox;
		Object text = Emu.get(SkillPopup.class, box, "text");
		for (int i = 0; i < 40 && box.isActive() && Emu.get(SkillPopup.class, box, "text") == text; i++) {
			Emu.key(-5);
			sleep(150);
		}
		assertFalse("message stays open", box.isActive() && Emu.get(SkillPopup.class, box, "text") == text);
	}

	/** Waits for the message that starts with prefix and closes it. */
	static void closeMessage(String prefix) {
		waitFor("message " + prefix, () -> world().messageBox.isActive() && shown().startsWith(prefix), 8000);
		closeMessage();
	}

	/** Presses key until cond holds. */
	static void pressUntil(int key, String what, Emu.Cond cond) {
		for (int i = 0; i < 40 && !cond.ok(); i++) {
			Emu.key(key);
			sleep(150);
		}
		assertTrue(what, cond.ok());
	}
}
