/*
 * Fights one wolf to death in the running game: the hero is strengthened, the wolf is placed
 * beside him, and key 53 is pressed until the wolf leaves the board. Then the flinch, the largest
 * damage number, the EXP, the loot pickup and the respawn are checked.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8, melee: fire/5 strikes a monster (damage numbers, flinch), it dies, its loot flies in, EXP, respawn. */
public class CombatMeleeTest {
	@Test
	public void heroKillsAWolfAndCollectsItsLoot() {
		Player2 hero = CombatHelp.map3();
		Unit wolf = Emu.unit("S\u00f3i 1");
		assertTrue("op 88 made it a fighter", wolf.hostile && wolf.maxLifeCap == 500);
		wolf.levelData.lootTable[2] = 100; // the pelt always drops
		hero.baseAttack += 75;
		hero.baseHp += 2000;
		hero.recalcStats();
		hero.restoreHp();
		int gold = hero.gold, exp = hero.experience;
		CombatHelp.stand(wolf, 12, 0, 2);
		boolean flinched = false;
		int[] values = (int[]) Emu.get(GameScreen.class, GameData.world, "damageValues");
		for (int i = 0; i < 60 && Emu.unit("S\u00f3i 1") != null; i++) {
			Emu.key(53);
			for (int k = 0; k < 6; k++) {
				// Sampled before every frame, not once per press, so a state 4 held for only a few
				// frames is still seen.
				flinched |= wolf.state == 4;
				Emu.frames(0);
			}
		}
		assertNull("the wolf died and left the board", Emu.unit("S\u00f3i 1"));
		assertTrue("it flinched", flinched);
		int shown = 0;
		for (int v : values) shown = Math.max(shown, v);
		// 195 less 10 % is 175.5, so 176 is the lowest non-critical number the array can hold as
		// its maximum.
		assertTrue("damage numbers over 2 x 100 attack - 5 defence, +-10 % (or a critical)", shown >= 176);
		assertEquals("EXP of tier 6 at level 1", exp + 20, hero.experience);
		assertTrue("coins and the pelt fly to the hero", Emu.waitFor(() -> hero.getItemCount((short) 10) == 1, 5000));
		assertTrue(Emu.waitFor(() -> hero.gold == gold + 30, 3000));
		BoardManager board = BoardManager.getInstance();
		assertEquals("parked for its respawn", wolf, board.timedPieces[0]);
		// Moves the shared tick counter past the respawn delay instead of waiting for it in real
		// frames.
		GameCanvas.tickCount += 300;
		assertTrue("back after 300 ticks", Emu.waitFor(() -> Emu.unit("S\u00f3i 1") == wolf, 3000));
		assertEquals(wolf.maxLifeCap, wolf.currentHp);
		assertEquals(72, wolf.posX);
	}
}
