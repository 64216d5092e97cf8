package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

/**
 * Helpers of the story tests: a new game walked into the story map (map 5) through map 2's
 * trigger, the world's state as the scripts leave it, and the keys the open screen waits for.
 */
final class StoryPlay {
	private StoryPlay() {
	}

	static final String SAGE = "Tr\u01b0\u1edfng l\u00e3o", CHILD = "Ti\u1ec3u \u0111\u1ed3ng";

	static GameScreen world() {
		return GameData.world;
	}

	/** A private field of the world screen. */
	static Object field(String name) {
		return Emu.get(GameScreen.class, GameData.world, name);
	}

	static ScriptRunner script() {
		return GameData.activeScript;
	}

	/** The opcode the running script waits on, or -1. */
	static int waitingOn() {
		ScriptRunner s = GameData.activeScript;
		return s != null && s.waiting ? s.opcode : -1;
	}

	/** New game, the village's stairs to map 2, map 2's bottom trigger to map 5. */
	static void toStoryMap() {
		toGrove();
		waitFor("map 2 ready", Emu::idle, 5000);
		stepOn(px(8), px(20));
		waitFor("map 5", () -> GameData.map.mapId == 5 && idle(), 10000);
	}

	/** Presses key until cond holds. */
	static void pressUntil(int key, String what, Emu.Cond cond) {
		for (int i = 0; i < 40 && !cond.ok(); i++) {
			Emu.key(key);
			frames(2);
		}
		assertTrue(what, cond.ok());
	}
}
