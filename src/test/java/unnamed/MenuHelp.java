package unnamed;

/** Helpers of the world-menu and quest tests: keys and messages with a frame's pause, choices, scripts of commands. */
final class MenuHelp {
	private MenuHelp() {
	}

	/** A new game whose hero has seen the skills tutorial (a level-up opens no menu). */
	static void newGamePastTutorial() {
		Emu.newGame();
		GameData.setCount("H\u1ecdc v\u1ec1 K\u1ef9 n\u0103ng", 1);
	}

	/** A key, then time for the frame loop to act on it. */
	static void key(int code) {
		Emu.key(code);
		Emu.frames(2);
	}

	/** The message closed, then time for the frame loop to act on it. */
	static void closeMessage() {
		Emu.closeMessage();
		Emu.frames(2);
	}

	/** In the choice list that opens: row index. */
	static void choose(int index) {
		Emu.waitMessage();
		Emu.frames(7);
		for (int i = 0; i < index; i++) {
			key(-2);
		}
		key(-5);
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
		Emu.set(r, "data", data);
		Emu.set(r, "reader", reader);
		Emu.set(r, "commandCount", Integer.valueOf(reader.readShort()));
		r.fileName = "test";
		GameData.activeScript = r;
		return r;
	}
}
