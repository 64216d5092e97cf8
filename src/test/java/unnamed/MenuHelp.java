package unnamed;

/** Helpers of the world-menu and quest tests: a new game, keys with a frame's pause, talks. */
final class MenuHelp {
	private MenuHelp() {
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A key, then time for the frame loop to act on it. */
	static void key(int code) {
		Emu.key(code);
		sleep(200);
	}

	/** From boot to the village with the welcome message closed. */
	static void newGame() {
		Emu.toMainMenu();
		Emu.key(-5);
		if (!Emu.waitFor(() -> GameData.hero != null && GameData.world.messageBox.isActive(), 20000)) {
			throw new AssertionError("no new game");
		}
		closeMessage();
		if (unit("Tr\u01b0\u1edfng th\u00f4n") == null) { // TEMP until the map-1 hook exists
			GameData.gameState = new ScriptRunner("mq_map1.dat");
			sleep(400);
		}
	}

	/** Waits for a message, then FIRE until it closes or shows other text (it ignores keys while it slides open). */
	static void closeMessage() {
		waitMessage();
		SkillPopup box = GameData.world.messageBox;
		Object text = field(box, "text");
		System.out.println("DBG close: " + (text == null ? null : new String((char[]) text)));
		for (int i = 0; i < 50 && box.isActive() && field(box, "text") == text; i++) {
			sleep(150);
			Emu.key(-5);
		}
		sleep(200);
		if (box.isActive() && field(box, "text") == text) {
			throw new AssertionError("message box stays open: " + new String((char[]) text));
		}
	}

	/** In the choice list that opens: row index. */
	static void choose(int index) {
		waitMessage();
		sleep(700);
		for (int i = 0; i < index; i++) {
			key(-2);
		}
		key(-5);
	}

	/** Waits until a message box is open. */
	static void waitMessage() {
		if (!Emu.waitFor(() -> GameData.world.messageBox.isActive(), 5000)) {
			throw new AssertionError("no message");
		}
	}

	static Unit unit(String label) {
		return BoardManager.getInstance().getPiece(label);
	}

	/** The hero stands below the unit facing it and presses 5. */
	static void talkTo(String label) {
		Unit u = unit(label);
		Player2 hero = GameData.hero;
		GameData.dataSetB.reposition(hero, u.posX, u.posY + 14);
		hero.direction = 0;
		sleep(200);
		key(53);
	}

	static Object field(Object o, String name) {
		return Emu.get(o.getClass(), o, name);
	}
}
