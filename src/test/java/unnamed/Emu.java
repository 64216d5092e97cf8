package unnamed;

import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts a MIDlet of the suite in MicroEmulator's headless mode, in this JVM, and drives it. */
final class Emu {
	private Emu() {
	}

	static void boot(String midlet) {
		Headless.main(new String[] { "--resizableDevice", "240", "320", "--propertiesjad", "arpg.jad", "--appclassloader", "system", midlet });
	}

	static BaseCanvas top() {
		int n = GameCanvas.stackSize;
		return n == 0 ? null : stack()[n - 1];
	}

	static BaseCanvas[] stack() {
		return (BaseCanvas[]) get(GameCanvas.class, null, "screenStack");
	}

	/** One key press and release, through the canvas as the device sends them. */
	static void key(int code) {
		GameData.currentScreen.keyPressed(code);
		GameData.currentScreen.keyReleased(code);
	}

	interface Cond {
		boolean ok();
	}

	/** A loaded machine runs the game's frames slower: no wait gives up before a minute. */
	static final long LIMIT = 60000;

	/** Waits until the game's state shows c, for at least LIMIT ms. */
	static boolean waitFor(Cond c, long ms) {
		long end = System.currentTimeMillis() + Math.max(ms, LIMIT);
		while (System.currentTimeMillis() < end) {
			try {
				if (c.ok()) {
					return true;
				}
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
		return false;
	}

	/** Boots the game and takes it through the title (sound on) to the main menu. */
	static MenuScreen toMainMenu() {
		boot("com.fs.arpg.GameMidlet");
		if (!waitFor(() -> top() instanceof TitleScreen, 15000)) {
			throw new AssertionError("no title screen");
		}
		key(-6);
		if (!waitFor(() -> top() instanceof MenuScreen && GameCanvas.stackSize == 1, 20000)) {
			throw new AssertionError("no main menu");
		}
		return (MenuScreen) top();
	}

	static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object o, String name) {
		return ((Integer) get(o.getClass(), o, name)).intValue();
	}

	static boolean getBool(Object o, String name) {
		return ((Boolean) get(o.getClass(), o, name)).booleanValue();
	}

	static Object get(Object o, String name) {
		return get(o.getClass(), o, name);
	}

	static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// The shared steps of the play tests: a new game, moves, talks and the popups they open.

	/**
	 * Lets the game run n more frames, counted on its own clock: GameCanvas sets lastFrameTime as
	 * each frame's updates begin, no more often than every 100 ms, however slow the machine. 0
	 * waits for the next frame to begin.
	 */
	static void frames(int n) {
		// The first change may start a frame that was due anyway: n + 1 changes hold n whole frames.
		for (int i = 0; i <= n; i++) {
			long seen = GameCanvas.lastFrameTime;
			waitFor(() -> GameCanvas.lastFrameTime != seen, LIMIT);
		}
	}

	static void waitFor(String what, Cond c, long ms) {
		if (!waitFor(c, ms)) {
			throw new AssertionError(what);
		}
	}

	/** The centre of a tile on the map. */
	static int px(int tile) {
		return 16 * tile + 8;
	}

	/** No script runs and no message, menu or talk is open. */
	static boolean idle() {
		ScriptRunner s = GameData.activeScript;
		GameScreen w = GameData.world;
		// A finished script is dropped on the world's next frame; until then keys still see it.
		return s == null && !w.messageBox.isActive() && !w.isMenuOpen && !w.talkScriptRunning;
	}

	/** From boot to the village: a new game, its welcome message closed, nothing running. */
	static void newGame() {
		toMainMenu();
		key(-5);
		waitFor("new game", () -> GameData.hero != null && GameData.world.messageBox.isActive(), 20000);
		closeMessage();
		waitFor("village ready", Emu::idle, 5000);
	}

	/** A new game, then the village's stairs to map 2, its popups closed. */
	static void toGrove() {
		newGame();
		stepOn(px(10), px(20));
		waitFor("map 2", () -> GameData.map.mapId == 2, 10000);
		settle();
	}

	/** The hero is put on the point; a trigger there runs on the next frame. */
	static void stepOn(int x, int y) {
		GameData.middleList.reposition(GameData.hero, x, y);
	}

	/** The hero stands just below the chest or door, faces it and presses 5: its linked script starts. */
	static void use(String label) {
		Button b = BoardManager.getInstance().findButton(label);
		stepOn(b.posX, b.posY + 4);
		GameData.hero.direction = 0;
		frames(3);
		key(53);
	}

	static Unit unit(String label) {
		return BoardManager.getInstance().getPiece(label);
	}

	/** The hero stands below the unit facing it and presses 5: its talk script starts. */
	static void talkTo(String label) {
		waitFor("no script before talking", Emu::idle, 5000);
		Unit u = unit(label);
		stepOn(u.posX, u.posY + 14);
		GameData.hero.direction = 0;
		frames(2);
		key(53);
		waitFor("talk to " + label, () -> GameData.activeScript != null, 3000);
	}

	static void waitMessage() {
		waitFor("a message", () -> GameData.world.messageBox.isActive(), 8000);
		// The frame that opened it has finished filling it in before a key reaches it.
		frames(0);
	}

	/** The open message's text. */
	static String shown() {
		Object t = get(SkillPopup.class, GameData.world.messageBox, "text");
		return t == null ? "" : new String((char[]) t);
	}

	/** Waits for a message and presses FIRE until it closes or shows other text (keys are ignored while it slides in). */
	static void closeMessage() {
		waitMessage();
		SkillPopup box = GameData.world.messageBox;
		Object text = get(SkillPopup.class, box, "text");
		for (int i = 0; i < 40 && box.isActive() && get(SkillPopup.class, box, "text") == text; i++) {
			key(-5);
			// A press that counted closes the box or changes its text; only an ignored one is repeated.
			for (int f = 0; f < 10 && box.isActive() && get(SkillPopup.class, box, "text") == text; f++) {
				frames(1);
			}
		}
		if (box.isActive() && get(SkillPopup.class, box, "text") == text) {
			throw new AssertionError("message stays open: " + new String((char[]) text));
		}
	}

	/** Waits for the message that starts with prefix and closes it. */
	static void closeMessage(String prefix) {
		waitFor("message " + prefix, () -> GameData.world.messageBox.isActive() && shown().startsWith(prefix), 8000);
		closeMessage();
	}

	/** Closes messages (FIRE, i.e. yes) and menu pages (-7) until no script runs. */
	static void settle() {
		for (int i = 0; i < 60; i++) {
			frames(3);
			if (GameData.world.isMenuOpen) {
				key(-7);
			} else if (GameData.world.messageBox.isActive()) {
				key(-5);
			} else if (GameData.activeScript == null) {
				return;
			}
		}
		throw new AssertionError("a script or popup stays open");
	}
}
