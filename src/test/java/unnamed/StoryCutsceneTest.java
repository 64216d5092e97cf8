package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.StoryPlay.*;

import org.junit.Test;

/**
 * The story map's entry (ops 11, 37, 3/5/6/22, 76, 21) and the intro cutscene the corridor's
 * trigger plays: title card (8), camera pans (18) and the map id sync (85), markers (53), notice
 * (79), follow (96) while the sage walks (7), frame waits (42), caption (95), hero locks (9, 10).
 * Each waiting command holds the script until the world resumes it, and the script goes on.
 */
public class StoryCutsceneTest {
	@Test
	public void enterAndIntroCutscene() {
		toStoryMap();
		assertEquals("op 37", "story.mid", Emu.get(MusicPlayer.class, MusicPlayer.getInstance(), "requestedSong"));
		Unit sage = unit(SAGE);
		assertTrue("op 3/5/6: the sage stands on the map", sage != null && sage.visible && sage.posY == px(19));
		assertNotNull("op 22: his talk", sage.getScript(0));

		stepOn(px(10), px(24));
		waitFor("op 8 title card", () -> (Boolean) field("titleActive"), 3000);
		assertTrue(world().titleSkippable);
		assertTrue("op 9 locks the hero", world().heroLocked);
		int tick = GameCanvas.tickCount;
		frames(5);
		assertEquals("the script waits on the card", 8, waitingOn());
		assertTrue("the world keeps running", GameCanvas.tickCount > tick);
		Emu.key(-5);

		waitFor("op 18 pan", () -> waitingOn() == 18, 3000);
		int camY = (Integer) field("camY");
		waitFor("the camera moves to the sage", () -> (Integer) field("camY") < camY, 3000);
		waitFor("op 53 markers", () -> field("markers") != null, 8000);
		waitFor("markers played once", () -> field("markers") == null, 8000);

		waitMessage();
		assertEquals("op 79 notice", 79, waitingOn());
		closeMessage();

		waitFor("op 96 follows the sage", () -> field("followTarget") == sage, 3000);
		int vy = world().viewportY;
		waitFor("op 7 the sage walks north", () -> sage.posY == px(14), 15000);
		assertTrue("the camera followed him", world().viewportY < vy);

		waitFor("op 42", () -> waitingOn() == 42, 5000);
		int start = GameCanvas.tickCount;
		waitFor("op 42 ends", () -> waitingOn() != 42, 5000);
		assertTrue("op 42 held the script 15 frames", GameCanvas.tickCount - start >= 14);

		waitFor("pan to the shrine", () -> world().viewportY == 0, 15000);
		waitFor("op 95 caption", () -> field("captionChars") != null, 5000);
		waitMessage();
		assertEquals("op 85 puts the camera back on the hero", 160, world().viewportY);
		closeMessage();
		waitFor("the script ends", Emu::idle, 5000);
		assertFalse("op 9 frees the hero", world().heroLocked);
		assertFalse("op 10 frees his attacks", world().attacksLocked);

		// The counter guard: the trigger does not play the cutscene again.
		stepOn(px(10), px(26));
		frames(3);
		stepOn(px(10), px(24));
		frames(10);
		assertFalse((Boolean) field("titleActive"));
	}
}
