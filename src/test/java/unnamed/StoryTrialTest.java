package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.StoryPlay.*;

import org.junit.Test;

/**
 * The trial floor: status text (92), two hostile wolves (3, 88, 5, 6, 22) with flags (19, 87),
 * held and released (57), the lent treasure (60), the world frozen (93) until the treasure effects
 * (64) fade, lock-on (67) and the timer (38). Their deaths run st_wolf.dat: the timer and status
 * go, the cleared banner (36). Then the sage's last talk: the treasure back (60) and the end card
 * (84), after which play goes on.
 */
public class StoryTrialTest {
	static final String WOLF_A = "S\u00f3i hoang", WOLF_B = "S\u00f3i \u0111\u1ea7u \u0111\u00e0n";

	@Test
	public void trialAndEnding() {
		toStoryMap();
		stepOn(px(7), px(12));
		waitMessage();
		assertEquals("op 92", "Th\u1eed th\u00e1ch: h\u1ea1 hai con s\u00f3i", field("statusText"));
		Unit a = unit(WOLF_A);
		Unit b = unit(WOLF_B);
		assertTrue("op 88 makes them fight", a.hostile && b.hostile && a.unitLevel == 1);
		assertNotNull("op 22 their death script", Emu.get(Unit.class, a, "onDeathScript"));
		closeMessage();
		waitFor("op 57 false holds them off the board", () -> unit(WOLF_A) == null && BoardManager.getInstance().paused, 3000);
		waitFor("op 57 true brings them back", () -> unit(WOLF_A) == a && unit(WOLF_B) == b, 5000);
		assertFalse(BoardManager.getInstance().paused);
		waitMessage();
		assertEquals("op 60 lends the treasure", 118, GameData.hero.equippedItems[2].getType());
		closeMessage();
		waitMessage();
		assertTrue("op 93 freezes the world", world().inactive);
		assertTrue("op 67 lock-on", BoardManager.started);
		assertTrue("op 38 timer", (Boolean) field("timerOn"));
		closeMessage();
		waitFor("the treasure effects (op 64) fade and free the world", () -> !world().inactive, 10000);

		world().setActorState(WOLF_A, (byte) 7);
		waitFor("the first wolf dies", () -> unit(WOLF_A) == null || GameData.getCount("st_wolves") == 1, 10000);
		waitFor("its death script ends", Emu::idle, 5000);
		assertTrue("one wolf is not the end", (Boolean) field("timerOn"));
		world().setActorState(WOLF_B, (byte) 7);
		waitMessage();
		assertTrue("op 36 cleared banner", (Integer) field("bannerTicks") > 0);
		assertFalse("op 38 timer off", (Boolean) field("timerOn"));
		assertNull("op 92 empty clears the status", field("statusText"));
		assertFalse("op 67 lock-on off", BoardManager.started);
		closeMessage();
		waitFor("the death script ends", Emu::idle, 5000);

		GameData.setCount("st_shrine_ok", 1);
		GameData.setCount("st_sage", 1);
		talkTo(SAGE);
		closeMessage();
		waitMessage();
		assertTrue("op 84 end card", world().endCardShown);
		assertNull("op 60 takes the treasure back", GameData.hero.equippedItems[2]);
		closeMessage();
		assertTrue("the card stays", world().endCardShown);
		pressUntil(-5, "FIRE closes the card", () -> !world().endCardShown);
		waitFor("play goes on", Emu::idle, 5000);
		assertEquals(1, GameData.getCount("st_end"));
	}
}
