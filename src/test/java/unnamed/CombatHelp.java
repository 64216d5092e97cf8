package unnamed;

/** Helpers of the combat tests: map 3 (script c3.dat) in a new game, held keys, closing popups. */
final class CombatHelp {
	private CombatHelp() {
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A key held for a few frames, as skill keys must be (the hero reads KeyState in update). */
	static void hold(int code) {
		GameData.currentScreen.keyPressed(code);
		sleep(300);
		GameData.currentScreen.keyReleased(code);
	}

	/** New game, then the way in from map 2 (c3.dat) to the monsters' map, its message closed. */
	static Player2 map3() {
		Emu.toMainMenu();
		Emu.key(-5);
		if (!Emu.waitFor(() -> GameData.hero != null && GameData.world.messageBox.isActive(), 20000)) {
			throw new AssertionError("no new game");
		}
		settle();
		GameData.gameState = new ScriptRunner("c3.dat");
		if (!Emu.waitFor(() -> GameData.inventory.mapId == 3 && unit("\u1ea8n s\u0129") != null, 10000)) {
			throw new AssertionError("no map 3");
		}
		settle();
		return GameData.hero;
	}

	/** Closes messages (FIRE, i.e. yes) and menu pages (-7) until no script runs. */
	static void settle() {
		for (int i = 0; i < 60; i++) {
			sleep(250);
			if (GameData.world.isMenuOpen) {
				Emu.key(-7);
			} else if (GameData.world.messageBox.isActive()) {
				Emu.key(-5);
			} else if (GameData.gameState == null) {
				return;
			}
		}
		throw new AssertionError("a script or popup stays open");
	}

	static Unit unit(String label) {
		return BoardManager.getInstance().getPiece(label);
	}

	/** The hero stands dx, dy from the unit and faces dir. */
	static void stand(Unit u, int dx, int dy, int dir) {
		Player2 hero = GameData.hero;
		GameData.dataSetB.reposition(hero, u.posX + dx, u.posY + dy);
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
			sleep(150);
		}
		return c.ok();
	}
}
