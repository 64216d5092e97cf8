package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.StoryPlay.*;

import org.junit.Test;

/**
 * The shrine's trigger: a scene (33) with a picture (24) and a picture sequence (50) closed by
 * FIRE and a scrolling legend (55); then the shrine's song (37), colour wash (94), overlays (51
 * waited for and looping, 52), a ghost that comes and goes (3/5/6, 80), quake and lightning (97),
 * the camera back (48), the hero hidden and shown (78), demo mode (91) and the vision sub-script
 * (27: a title card that FIRE cannot skip, op 46) whose text op 33 shows when the scene ends; the ultimate skill (34).
 */
public class StoryShrineTest {
	@Test
	public void shrineScenesEffectsAndVision() {
		toStoryMap();
		stepOn(px(10), px(9));
		waitFor("op 24 picture", () -> field("background") != null, 3000);
		assertTrue("op 33 hides the HUD", world().hideHud);
		assertTrue(world().heroLocked);
		frames(3);
		assertEquals("the picture waits for FIRE", 24, waitingOn());
		Emu.key(-5);
		waitFor("op 50 sequence", () -> field("shownImage") != null, 3000);
		assertEquals("three pictures", 3, ((short[]) field("imageIds")).length);
		for (int i = 0; i < 3; i++) {
			assertEquals(50, waitingOn());
			int at = (Integer) field("imageIndex");
			Emu.key(-5);
			waitFor("next picture", () -> field("shownImage") == null || (Integer) field("imageIndex") > at, 2000);
		}
		waitFor("op 55 scrolling text", () -> world().scrolling, 3000);
		int y = world().scrollY;
		Emu.key(-5);
		frames(5);
		assertTrue("the text rises, FIRE does not stop it", world().scrolling && world().scrollY > y);
		waitFor("the legend has scrolled by", () -> !world().scrolling, 30000);

		waitFor("op 33 ends the scene", () -> !world().hideHud, 3000);
		waitFor("op 37 the shrine's song", () -> "shrine.mid".equals(Emu.get(MusicPlayer.class, MusicPlayer.getInstance(), "requestedSong")), 3000);
		waitFor("op 94 wash", () -> field("wash") != null, 10000);
		int[] pixel = new int[1];
		((javax.microedition.lcdui.Image) field("wash")).getRGB(pixel, 0, 1, 5, 5, 1, 1);
		assertEquals("45 % of the night blue", (45 * 255 / 100) << 24 | 0x102060, pixel[0]);
		waitFor("op 51 overlay", () -> field("overlay") != null, 3000);
		waitFor("op 97 quake", () -> (Integer) field("screenEffect") == 1, 8000);
		assertTrue("op 51 without wait keeps looping", field("overlay") != null);
		Unit ghost = unit("H\u1ed3n ma");
		assertTrue("the ghost appears", ghost != null && ghost.visible);
		waitFor("op 97 lightning", () -> (Integer) field("screenEffect") == 2, 8000);
		waitFor("op 80 removes the ghost", () -> unit("H\u1ed3n ma") == null, 8000);
		waitFor("op 52 and the wash off", () -> field("overlay") == null && field("wash") == null, 3000);
		assertEquals(0, ((Integer) field("screenEffect")).intValue());

		waitFor("op 78 hides the hero", () -> !GameData.hero.visible, 10000);
		waitFor("op 78 shows him", () -> GameData.hero.visible, 5000);
		assertEquals("op 48 brought the camera back to the hero", GameData.hero.posY, ((Integer) field("camY")).intValue());
		closeMessage();
		waitFor("op 91 demo", () -> (Boolean) field("demoMode"), 3000);
		frames(3);
		assertEquals(91, waitingOn());
		Emu.key(-5);
		waitFor("op 27 runs the vision: a title card", () -> (Boolean) field("titleActive"), 3000);
		assertFalse(world().titleSkippable);
		assertFalse("op 27 hides the HUD", world().showHud);
		Emu.key(-5);
		frames(5);
		assertTrue("FIRE does not skip it", (Boolean) field("titleActive"));
		waitMessage();
		assertTrue("op 33 shows op 27's text", shown().startsWith("Nh\u1eadn \u0111\u01b0\u1ee3c l\u1eddi ti\u00ean tri"));
		assertEquals(2, GameData.hero.state);
		closeMessage();
		closeMessage("\u0110\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng");
		assertTrue("op 34 unlocks the ultimate", GameData.hero.ultimateSkills[0].enabled);
		waitFor("the first unlock offers energy", () -> world().messageBox.isActive() && shown().startsWith("C\u00f3 mua"), 3000);
		frames(7);
		Emu.key(-2);
		Emu.key(-5);
		waitFor("the script ends", Emu::idle, 5000);
		assertTrue(world().showHud);
		assertFalse(world().heroLocked);
		assertEquals("story.mid", Emu.get(MusicPlayer.class, MusicPlayer.getInstance(), "requestedSong"));
		assertEquals(1, GameData.getCount("st_shrine_ok"));

		// A sub-script that ends on a waiting command (the vision cut after its card): the card's
		// close finishes it outside its parent's run, and the parent still ends it and goes on.
		ScriptRunner parent = MenuHelp.run(new byte[] { 27, 0, 13, 's', 't', '_', 'v', 'i', 's', 'i', 'o', 'n', '.', 'd', 'a', 't', 0, 0 });
		waitFor("the card", () -> (Boolean) field("titleActive"), 3000);
		ScriptRunner sub = (ScriptRunner) Emu.get(parent, "subScript");
		Emu.set(sub, "commandCount", sub.pc);
		waitFor("the parent ends", Emu::idle, 20000);
	}
}
