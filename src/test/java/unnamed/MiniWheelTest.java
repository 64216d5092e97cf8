package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.MiniHelp.*;

import org.junit.Test;

/** Job 14: the fortune wheel opens from the world (script op 86 kind 1), pays its prize, and is left. */
public class MiniWheelTest {
	/** Waits for the spin to stop and returns the prize the pointer landed on (null: the blank slot). */
	static ItemDef landed(Object wheel) {
		waitFor("spin ends", () -> !(Boolean) get(wheel, "spinning"), 15000);
		SkillEffect prize = ((SkillEffect[]) get(wheel, "slotItems"))[getInt(wheel, "selected")];
		return prize == null ? null : prize.info;
	}

	/** The hero's count of every item on the wheel. */
	static int[] counts(Object wheel) {
		short[] ids = (short[]) get(wheel, "itemIds");
		int[] n = new int[128];
		for (short id : ids) {
			n[id] = GameData.hero.getItemCount(id);
		}
		return n;
	}

	/** The prize is in the bag, or, for 21, 30, 32 and 33, applied at once (21: +50 max HP). */
	static void assertGranted(ItemDef prize, int[] before, int maxHpBefore) {
		if (prize == null) {
			return;
		}
		if (SkillEffect.isSpecialEffect(prize.id)) {
			assertEquals(before[prize.id], GameData.hero.getItemCount(prize.id));
			if (prize.id == 21) {
				assertEquals(maxHpBefore + 50, GameData.hero.maxLifeCap);
			}
		} else {
			assertEquals(before[prize.id] + 1, GameData.hero.getItemCount(prize.id));
		}
	}

	@Test
	public void theFirstVisitIsTheTutorialSpinThenALimitedSpinAndTheRightSoftKeyLeaves() {
		toGateYard();
		talkTo(WHEEL);
		closeMessage("Thương nhân: Quay");
		Object wheel = inner("wheel");
		assertTrue((Boolean) get(wheel, "inTutorial"));
		waitFor("intro", () -> !(Boolean) get(wheel, "animating"), 5000);
		int maxHp = GameData.hero.maxLifeCap;
		int[] before = counts(wheel);
		// Tutorial texts 1 and 2; the second press also starts its one free spin.
		frames(9);
		Emu.key(-5);
		frames(9);
		Emu.key(-5);
		assertTrue((Boolean) get(wheel, "spinning"));
		assertGranted(landed(wheel), before, maxHp);
		// The result, texts 3 and 4, then the last press leaves.
		for (int i = 0; i < 3; i++) {
			frames(9);
			Emu.key(-5);
		}
		assertBackInWorld();
		assertEquals(1, GameData.getCount("Học về Quay đĩa"));
		closeMessage("Thương nhân: Hẹn gặp lại");
		settle();

		// Three limited spins in all; one is used, then the right soft key leaves.
		talkTo(WHEEL);
		closeMessage("Thương nhân: Quay");
		Object again = inner("wheel");
		assertFalse((Boolean) get(again, "inTutorial"));
		assertEquals(3, getInt(again, "spinsLeft"));
		waitFor("intro", () -> !(Boolean) get(again, "animating"), 5000);
		int gold = GameData.hero.gold;
		Emu.key(-5);
		landed(again);
		assertEquals("a limited spin is free", gold, GameData.hero.gold);
		assertEquals(1, GameData.getCount("Còn thừa số lần "));
		frames(9);
		Emu.key(-5);
		waitFor("result closed", () -> !((SkillPopup) get(again, "dialog")).isActive(), 3000);
		assertSame("the wheel stays for the next spin", again, Emu.get(MapView.class, Emu.top(), "wheel"));
		Emu.key(-7);
		assertBackInWorld();
		closeMessage("Thương nhân: Hẹn gặp lại");
		settle();
	}
}
