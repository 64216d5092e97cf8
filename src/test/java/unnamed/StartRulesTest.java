package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules start-up and the main menu rest on: the screen stack, the menu cycle and the volume steps. */
public class StartRulesTest {
	static final class Page extends BaseCanvas {
		volatile int draws, updates;

		public void draw(javax.microedition.lcdui.Graphics g) {
			draws++;
		}

		public void update() {
			updates++;
		}
	}

	static MenuScreen menu;

	@BeforeClass
	public static void boot() {
		menu = Emu.toMainMenu();
	}

	@Test
	public void menuCycleAndVolumeStepsWrap() {
		// With the register entry, right walks 0,1,2,3,4,10,5 and back to 0; left walks it backwards.
		try {
			java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("browserAvailable");
			f.setAccessible(true);
			f.setBoolean(menu, true);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		int[] order = { 1, 2, 3, 4, 10, 5, 0 };
		for (int i = 0; i < order.length; i++) {
			Emu.key(-4);
			assertEquals(order[i], Emu.getInt(menu, "menuState"));
		}
		for (int i = order.length - 2; i >= 0; i--) {
			Emu.key(-3);
			assertEquals(order[i], Emu.getInt(menu, "menuState"));
		}

		MusicPlayer music = MusicPlayer.getInstance();
		music.volumeLevel = 5;
		music.volumeUp();
		assertEquals(0, music.volumeLevel);
		assertFalse(music.enabled);
		music.volumeDown();
		assertEquals(5, music.volumeLevel);
		assertTrue(music.enabled);
	}

	@Test
	public void theMenuSparklesDrawTheirOwnRandomValues() {
		// All 30 are set up in one loop, within a millisecond or two.
		int[] limits = (int[]) Emu.get(menu, "spriteFrameLimit");
		assertTrue(java.util.Arrays.stream(limits).distinct().count() > 5);
	}

	@Test(timeout = Emu.LIMIT)
	public void anArchiveEntryThePackageEndsBeforeReadsAsNull() {
		// role4.dat lies at 604..723 by the role index; the music package ends at 620.
		assertNull(new PackageIndex("/role.idx", "/music.pkg").readResource("role4.dat"));
	}

	@Test
	public void onlyTheTopmostVisibleScreenAndThoseAboveItAreDrawnAndPausedOnesWait() {
		Page under = new Page(), cover = new Page(), overlay = new Page();
		cover.visible = true;
		overlay.paused = true;
		GameCanvas.pushScreen(under);
		GameCanvas.pushScreen(cover);
		GameCanvas.pushScreen(overlay);
		assertTrue(Emu.waitFor(() -> cover.draws > 0, 5000));
		// Counted from a frame that began after the pushes.
		under.draws = overlay.updates = 0;
		int start = cover.draws;
		assertTrue(Emu.waitFor(() -> cover.draws > start + 2 && overlay.draws > 2 && under.updates > 2, 5000));
		assertEquals(0, under.draws);
		assertEquals(0, overlay.updates);
		GameCanvas.popScreen();
		GameCanvas.popScreen();
		GameCanvas.popScreen();
	}
}
