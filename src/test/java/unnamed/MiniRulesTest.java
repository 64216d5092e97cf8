package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.MiniHelp.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the mini-games rest on: the puzzle's moves and its end without a path, the wheel's
 * price 400 + 80 n and its gold check, the battle's win conditions, and the gate visits with the
 * 10000-gold fee.
 */
public class MiniRulesTest {
	@BeforeClass
	public static void boot() {
		toGateYard();
	}

	/** The mini-game as op 86 pushes it (no gate script waits for it here). */
	static Object push(int kind, int arg, String field) {
		GameData.world.waitingRunner = null;
		GameCanvas.pushScreen(new MapView(kind, arg));
		GameData.world.paused = true;
		return inner(field);
	}

	static void keys(int... codes) {
		for (int k : codes) {
			Emu.key(k);
		}
	}

	@Test
	public void puzzleSlidesOnlyOrthogonalNeighboursAndEndsUnsolvedWhenTheMovesRunOut() {
		GameData.setCount("Tiếp thủy Quản giáo học", 1);
		GameData.setCount(PASSED, 0);
		// Level 0: 3 x 3, the empty cell is 1, three moves.
		Object p = push(0, 0, "puzzle");
		waitFor("intro", () -> !(Boolean) get(p, "introPlaying"), 5000);
		GridCell[] cells = (GridCell[]) get(p, "cells");
		keys(-2, -2, -4, -4, -5);
		assertEquals("cell 8 is not next to the empty cell", 3, getInt(p, "movesLeft"));
		keys(-1, -1, -3, -3, -5);
		assertNull("cell 0 slid into cell 1", cells[0]);
		keys(-2, -5);
		assertNull("cell 3 slid up into cell 0", cells[3]);
		assertEquals(1, getInt(p, "movesLeft"));
		keys(-1, -4, -4, -5);
		assertEquals("cell 2 ends a row, the empty cell 3 starts the next", 1, getInt(p, "movesLeft"));
		// The last move leaves no pipe from the spring to the goal: the level ends unsolved.
		keys(-2, -3, -5);
		assertBackInWorld();
		assertFalse((Boolean) get(p, "levelWon"));
		assertEquals(0, GameData.getCount(PASSED));
	}

	@Test
	public void wheelSpinsCost400Plus80PerSpinBoughtAndShortGoldAsksConfirm8() throws Exception {
		Method price = FortuneWheelCanvas.class.getDeclaredMethod("priceOf", int.class);
		price.setAccessible(true);
		assertEquals(400, price.invoke(null, 0));
		assertEquals(480, price.invoke(null, 1));
		assertEquals(800, price.invoke(null, 5));

		GameData.setCount("Học về Quay đĩa", 1);
		GameData.setCount("Còn thừa số lần ", 3);
		GameData.setCount("Số lần quay đĩa", 2);
		GameData.hero.gold = 1000;
		Object w = push(1, -1, "wheel");
		waitFor("intro", () -> !(Boolean) get(w, "animating"), 5000);
		Emu.key(-5);
		assertEquals(1000 - 560, GameData.hero.gold);
		assertEquals(3, GameData.getCount("Số lần quay đĩa"));
		waitFor("spin ends", () -> !(Boolean) get(w, "spinning"), 15000);
		frames(9);
		Emu.key(-5);
		waitFor("result closed", () -> !((SkillPopup) get(w, "dialog")).isActive(), 3000);
		// 640 is more than the 440 left: the world's confirm 8 (buy gold?) instead of a spin.
		Emu.key(-5);
		SkillPopup box = GameData.world.messageBox;
		assertTrue(box.isActive());
		assertEquals(8, box.confirmCode);
		assertFalse((Boolean) get(w, "spinning"));
		assertEquals(440, GameData.hero.gold);
		frames(9);
		keys(-2, -5);
		waitFor("confirm closed", () -> !box.isActive(), 3000);
		Emu.key(-7);
		assertBackInWorld();
	}

	/** The wheel's prizes 32 and 33 are used at once, as FortuneWheelCanvas does: Công and Thủ +5. */
	@Test
	public void theWheelsAttackAndDefencePrizesRaiseThoseStats() {
		Player2 hero = GameData.hero;
		int attack = hero.attackPower, defence = hero.defensePower;
		for (short id = 32; id <= 33; id++) {
			SkillEffect.EMPTY.info = GameData.getItem(id);
			SkillEffect.EMPTY.applyToPlayer();
		}
		assertEquals(attack + 5, hero.attackPower);
		assertEquals(defence + 5, hero.defensePower);
	}

	@Test
	public void theBossStageIsWonOnlyAtZeroBossHpAndTheWaveAtFifteenEnemies() {
		GameData.setCount(PASSED, 0);
		Object boss = push(2, 0, "battle");
		set(boss, "deaths", 20);
		frames(4);
		assertTrue("enemies destroyed do not end the boss stage", Emu.top() instanceof MapView);
		set(boss, "bossHp", 0);
		assertBackInWorld();
		assertEquals(1, GameData.getCount(PASSED));

		GameData.setCount(PASSED, 0);
		Object wave = push(2, 1, "battle");
		set(wave, "deaths", 14);
		frames(4);
		assertTrue(Emu.top() instanceof MapView);
		assertEquals(0, GameData.getCount(PASSED));
		set(wave, "deaths", 15);
		assertBackInWorld();
		assertEquals(1, GameData.getCount(PASSED));
	}

	/** A keeper's visit to the hinted pipe level, left with the right soft key. */
	static void leavePipeGate() {
		talkTo(PIPE);
		choose(0);
		Object p = inner("puzzle");
		waitFor("intro", () -> !(Boolean) get(p, "introPlaying"), 5000);
		Emu.key(-7);
		waitFor("back in the world", () -> Emu.top() == GameData.world && !GameData.world.paused, 8000);
	}

	static void answer(boolean yes) {
		SkillPopup box = GameData.world.messageBox;
		waitFor("fee confirm", () -> box.isActive() && box.confirmCode == 110 && shown().startsWith("Bạn đã sử dụng hết"), 8000);
		frames(9);
		if (!yes) {
			Emu.key(-2);
		}
		Emu.key(-5);
	}

	@Test
	public void threeGateVisitsAreFreeThenTheFeeIsAskedAndTheWheelIsNoGate() {
		GameData.setCount("Tiếp thủy Quản giáo học", 1);
		assertEquals(0, GameData.world.getVisitCount());
		leavePipeGate();
		closeMessage("Chưa qua cửa");
		settle();
		leavePipeGate();
		closeMessage("Chưa qua cửa");
		settle();
		// The third and last free visit, lost: the fee to pass is offered at once; refused.
		leavePipeGate();
		answer(false);
		closeMessage("Rất tiếc");
		closeMessage("Chưa qua cửa");
		settle();
		assertEquals(3, GameData.world.getVisitCount());

		// The fourth visit asks for the fee before any game; paying passes the gate.
		GameData.hero.gold = 20000;
		talkTo(PIPE);
		choose(0);
		answer(true);
		closeMessage("Qua cửa!");
		assertFalse(Emu.top() instanceof MapView);
		assertEquals(10000, GameData.hero.gold);
		assertEquals(1, GameData.getCount(PASSED));
		settle();

		// The wheel is not a gate: left after those visits, its script goes on without a fee.
		GameData.setCount("Học về Quay đĩa", 1);
		talkTo(WHEEL);
		closeMessage("Thương nhân: Quay");
		Object w = inner("wheel");
		waitFor("intro", () -> !(Boolean) get(w, "animating"), 5000);
		Emu.key(-7);
		assertBackInWorld();
		closeMessage("Thương nhân: Hẹn gặp lại");
		settle();
		assertEquals(3, GameData.world.getVisitCount());
	}
}
