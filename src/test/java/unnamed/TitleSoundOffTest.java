package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1, the title's other answer: the right soft key turns the music off and still opens the menu. */
public class TitleSoundOffTest {
	@Test
	public void rightSoftKeyTurnsTheSoundOff() {
		Emu.boot("com.fs.arpg.GameMidlet");
		assertTrue(Emu.waitFor(() -> Emu.top() instanceof TitleScreen, 15000));
		Emu.key(-7);
		assertFalse(MusicPlayer.getInstance().enabled);
		assertEquals(0, MusicPlayer.getInstance().volumeLevel);
		assertTrue(Emu.waitFor(() -> Emu.top() instanceof MenuScreen, 20000));
	}
}
