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

	static boolean waitFor(Cond c, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				if (c.ok()) {
					return true;
				}
				Thread.sleep(20);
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
}
