package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: hideNotify shows the pause text and a key resumes. */
public class PauseTest {
	@Test
	public void pauseShowsTheMessageAndAKeyResumes() {
		Emu.toMainMenu();
		GameCanvas canvas = GameData.currentScreen;
		canvas.hideNotify();
		assertTrue(MusicPlayer.getInstance().paused);
		// The next paint draws the pause text and moves on to waiting for a key.
		assertTrue(Emu.waitFor(() -> canvas.state == 2, 5000));
		MenuScreen menu = (MenuScreen) Emu.top();
		canvas.keyPressed(-4);
		assertEquals("a press while paused does not reach the menu", 0, Emu.getInt(menu, "menuState"));
		canvas.keyReleased(-4);
		assertEquals(0, canvas.state);
		assertFalse(MusicPlayer.getInstance().paused);
	}
}
