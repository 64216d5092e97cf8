package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: logo splash, title, loading screen with tips, main menu with sparkles and its music. */
public class StartupTest {
	@Test
	public void startsThroughSplashAndTitleToTheMainMenu() {
		Emu.boot("com.fs.arpg.GameMidlet");
		assertTrue(Emu.top() instanceof SplashScreen2);
		assertTrue(Emu.waitFor(() -> Emu.top() instanceof TitleScreen, 15000));
		assertEquals(1, GameCanvas.stackSize);

		// Left soft key: sound on, then the loading screen over the menu.
		Emu.key(-6);
		assertTrue(MusicPlayer.getInstance().enabled);
		assertTrue(Emu.top() instanceof SplashScreen);
		assertTrue(Emu.stack()[0] instanceof MenuScreen);

		assertTrue(Emu.waitFor(() -> Emu.top() instanceof MenuScreen && GameCanvas.stackSize == 1, 20000));
		MenuScreen menu = (MenuScreen) Emu.top();
		assertFalse(Emu.getBool(menu, "loading"));
		assertNotNull(GameData.world);
		assertNotNull(StringTable.getInstance().getChars((short) 4));
	}

}
