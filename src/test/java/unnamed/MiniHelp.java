package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;

/**
 * Helpers of the mini-game tests: a new game walked into the gate yard (map 4) through map 2's
 * trigger, the choice lists its keepers' scripts open, and the mini-game on top.
 */
final class MiniHelp {
	private MiniHelp() {
	}

	static final String PASSED = "Qua cửa trò chơi";
	static final String PIPE = "Thủy sư", WHEEL = "Thương nhân", FIGHT = "Võ sư";

	/** New game, the village's stairs to map 2, map 2's trigger at (14,20) to the gate yard. */
	static void toGateYard() {
		toGrove();
		stepOn(px(14), px(20));
		waitFor("map 4", () -> GameData.map.mapId == 4 && unit(FIGHT) != null, 10000);
		settle();
	}

	/** Picks row index of the open choice list (keys are ignored while it slides open). */
	static void choose(int index) {
		waitFor("a list", () -> GameData.world.messageBox.isActive() && GameData.activeScript.opcode == 28, 8000);
		frames(9);
		for (int i = 0; i < index; i++) {
			Emu.key(-2);
			frames(2);
		}
		Emu.key(-5);
		waitFor("list closed", () -> GameData.activeScript.opcode != 28, 3000);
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

	/** After the mini-game: it is gone, the world runs again and the gate script goes on. */
	static void assertBackInWorld() {
		waitFor("back in the world", () -> Emu.top() == GameData.world, 8000);
		assertFalse("world lock cleared", GameData.world.paused);
		waitFor("gate script resumed", () -> GameData.activeScript == null || GameData.activeScript.opcode != 86, 3000);
	}
}
