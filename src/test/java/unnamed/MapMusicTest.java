package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: each map's set-up script asks for the map's own song on entry. */
public class MapMusicTest {
	@Test
	public void eachMapRequestsItsSongOnEntry() {
		Emu.newGame();
		assertEquals("village.mid", MiniBattleTest.song());
		Emu.stepOn(Emu.px(10), Emu.px(20));
		Emu.waitFor("the grove's song", () -> "grove.mid".equals(MiniBattleTest.song()), 10000);
		Emu.settle();
		Emu.stepOn(Emu.px(14), Emu.px(20));
		Emu.waitFor("the gate yard's song", () -> "yard.mid".equals(MiniBattleTest.song()), 10000);
	}
}
