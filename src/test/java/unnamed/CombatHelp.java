package unnamed;

/** Helpers of the combat tests: map 3 (script c3.dat) in a new game, held keys, strikes. */
final class CombatHelp {
	private CombatHelp() {
	}

	/** A key held for a few frames, as skill keys must be (the hero reads KeyState in update). */
	static void hold(int code) {
		GameData.currentScreen.keyPressed(code);
		Emu.frames(3);
		GameData.currentScreen.keyReleased(code);
	}

	/** New game, then the way in from map 2 (c3.dat) to the monsters' map, its message closed. */
	static Player2 map3() {
		Emu.newGame();
		GameData.activeScript = new ScriptRunner("c3.dat");
		Emu.waitFor("no map 3", () -> GameData.map.mapId == 3 && Emu.unit("\u1ea8n s\u0129") != null, 10000);
		Emu.settle();
		return GameData.hero;
	}

	/** The hero stands dx, dy from the unit and faces dir. */
	static void stand(Unit u, int dx, int dy, int dir) {
		Player2 hero = GameData.hero;
		GameData.middleList.reposition(hero, u.posX + dx, u.posY + dy);
		hero.direction = dir;
		hero.resetPath();
	}

	/** Taps 5 while the condition is false, at most n times. */
	static boolean attackUntil(Emu.Cond c, int n) {
		for (int i = 0; i < n; i++) {
			if (c.ok()) {
				return true;
			}
			Emu.key(53);
			Emu.frames(2);
		}
		return c.ok();
	}
}
