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
	}

	/** Waits for a message, then FIRE until it closes or shows other text (it ignores keys while it slides open). */
	static void closeMessage() {
		waitMessage();
		SkillPopup box = GameData.world.messageBox;
		Object text = field(box, "text");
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

	/** Op 30, give: item, amount, level. */
	static byte[] give(int item, int amount, int level) {
		return new byte[] { 30, 1, (byte) (item >> 8), (byte) item, (byte) amount, (byte) level };
	}

	/** Runs a script of these commands (opcode and operands each) as the current script. */
	static ScriptRunner run(byte[]... commands) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		b.write(commands.length >> 8);
		b.write(commands.length);
		for (byte[] c : commands) {
			b.write(c.length >> 8);
			b.write(c.length);
			b.write(c, 0, c.length);
		}
		byte[] data = b.toByteArray();
		ScriptRunner r = new ScriptRunner();
		ByteReader reader = new ByteReader();
		reader.setData(data);
		set(r, "data", data);
		set(r, "reader", reader);
		set(r, "length", Integer.valueOf(reader.readShort()));
		r.fileName = "test";
		GameData.gameState = r;
		return r;
	}

	static void set(Object o, String name, Object value) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
