package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: the main menu's volume page, both text pages and Exit's portal dialog. */
public class MenuPagesTest {
	@Test
	public void pagesOpenAndCloseAndExitQuits() {
		MenuScreen menu = Emu.toMainMenu();
		MusicPlayer music = MusicPlayer.getInstance();
		assertEquals(0, Emu.getInt(menu, "menuState"));

		// Sound page: right raises the volume, left lowers it, the right soft key closes.
		Emu.key(-4);
		Emu.key(-4);
		assertEquals(2, Emu.getInt(menu, "menuState"));
		Emu.key(-5);
		assertTrue(Emu.getBool(menu, "inMenu"));
		int volume = music.volumeLevel;
		Emu.key(-4);
		assertEquals(volume + 1, music.volumeLevel);
		Emu.key(-3);
		assertEquals(volume, music.volumeLevel);
		Emu.key(-7);
		assertFalse(Emu.getBool(menu, "inMenu"));

		// The two text pages: help, led by info.fs's text before '&', and About, its text after it.
		assertNotNull(GameData.infoSecondary);
		for (int page = 3; page <= 4; page++) {
			Emu.key(-4);
			assertEquals(page, Emu.getInt(menu, "menuState"));
			Emu.key(-5);
			assertTrue(Emu.getBool(menu, "inMenu"));
			Emu.key(-7);
			assertFalse(Emu.getBool(menu, "inMenu"));
		}

		// Exit, with the portal of logo.fs, opens the dialog that names it; its right soft key quits.
		Emu.key(-4);
		assertEquals(5, Emu.getInt(menu, "menuState"));
		Emu.key(-5);
		assertEquals(10, Emu.getInt(menu, "menuState"));
		assertTrue(new String((char[]) Emu.get(menu, "dialogText")).contains(GameData.portalName));
		Emu.key(-7);
		assertFalse(GameData.currentScreen.running);
	}
}
