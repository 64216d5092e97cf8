package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.MiniHelp.*;

import org.junit.Test;

/** Job 13: the pipe puzzle opens from the world (script op 86 kind 0), is won, and is left. */
public class MiniPuzzleTest {
	@Test
	public void theTutorialLevelIsWonThenALevelIsLeftWithTheRightSoftKey() {
		toGateYard();
		talkTo(PIPE);
		closeMessage("Thủy sư: Lần đầu");
		Object puzzle = inner("puzzle");
		assertTrue("the world waits under the puzzle", GameData.world.paused);
		waitFor("intro", () -> !(Boolean) get(puzzle, "introPlaying"), 5000);
		// The tutorial: its texts, then slides of cells 0, 3 and 6 lead the water to the goal.
		int[] keys = { -5, -5, -5, -5, -2, -5, -2, -5 };
		for (int k : keys) {
			frames(9);
			Emu.key(k);
		}
		assertTrue((Boolean) get(puzzle, "levelWon"));
		assertBackInWorld();
		assertEquals(1, GameData.getCount(PASSED));
		assertEquals(1, GameData.getCount("Tiếp thủy Quản giáo học"));
		closeMessage("Qua cửa!");
		// The rewards op 100 listed fly to the hero (op 101).
		waitFor("rewards", () -> GameData.hero.getItemCount((short) 17) == 1 && GameData.hero.getItemCount((short) 34) == 1, 8000);
		settle();

		// Later visits choose a level; the right soft key leaves it unsolved.
		talkTo(PIPE);
		choose(1);
		Object hard = inner("puzzle");
		waitFor("intro", () -> !(Boolean) get(hard, "introPlaying"), 5000);
		Emu.key(-7);
		assertBackInWorld();
		assertEquals(0, GameData.getCount(PASSED));
		closeMessage("Chưa qua cửa");
		settle();
		assertEquals(2, GameData.world.getVisitCount());
	}
}
