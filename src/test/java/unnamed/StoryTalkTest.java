/*
 * Drives two talks on the story map through the emulator's keys and checks the world after each
 * script command. The sage is talked to twice: the first talk refuses his choice and ends early,
 * the second accepts it and runs on through gold, drops and the inventory. The child's digit
 * prompt then clears the marker the second sage talk put over him.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emu.*;
import static unnamed.StoryPlay.*;

import org.junit.Test;

/**
 * Talks on the story map. The sage: a message and a keyed message (45), his bow (82), turns (89),
 * a choice (28) whose refusal ends the talk, gold (43), the loot shower (100, 101) and the
 * inventory (83), a marker over the child (49). The child: the digit prompt (81) and his aura animation (20, 39).
 */
public class StoryTalkTest {
	@Test
	public void sageAndChild() {
		toStoryMap();
		Unit sage = unit(SAGE);
		Unit child = unit(CHILD);
		Player2 hero = GameData.hero;

		talkTo(SAGE);
		closeMessage();
		waitMessage();
		assertTrue(shown().contains("ph\u00edm 1"));
		for (int i = 0; i < 5; i++) {
			Emu.key(-5);
			frames(2);
		}
		assertTrue("FIRE does not close a keyed message", world().messageBox.isActive() && waitingOn() == 45);
		// Key codes 49 and 50 are the digit keys 1 and 2; only 1 answers this keyed message.
		Emu.key(50);
		frames(2);
		assertTrue("nor another digit", world().messageBox.isActive());
		Emu.key(49);
		waitFor("op 82: the sage bows (his hit action)", () -> sage.state == 4, 2000);
		assertEquals("op 89 turns the sage", 2, sage.direction);
		assertEquals("op 89 turns the child", 3, child.direction);
		waitFor("op 28 choice", () -> waitingOn() == 28, 3000);
		frames(7);
		// Down then FIRE picks the second answer, which the counter records as 1.
		Emu.key(-2);
		frames(2);
		Emu.key(-5);
		closeMessage("Khi n\u00e0o");
		assertEquals("the choice goes into its counter: the refusal branch", 1, GameData.getCount("st_ans"));
		waitFor("the talk ends", Emu::idle, 5000);
		waitFor("the bow ends", () -> sage.state == 2, 3000);

		talkTo(SAGE);
		closeMessage();
		waitMessage();
		pressUntil(49, "key 1", () -> !shown().contains("ph\u00edm 1"));
		waitFor("op 28 choice", () -> waitingOn() == 28, 3000);
		frames(7);
		int gold = hero.gold;
		// FIRE without moving takes the first answer, the accepting branch.
		Emu.key(-5);
		closeMessage("T\u1ed1t l\u1eafm");
		waitFor("op 43 gold message", () -> world().messageBox.isActive() && waitingOn() == 43, 3000);
		assertEquals(gold + 300, hero.gold);
		gold = hero.gold;
		closeMessage();
		waitFor("op 101 loot shower", () -> waitingOn() == 101, 3000);
		assertTrue("op 100: the drops start where the intro left the sage", hero.dropX == px(11) && hero.dropY == px(14));
		waitFor("the drops fly to the hero and are collected", () -> waitingOn() != 101, 10000);
		// The two money drops add 800 together on top of the 300 from op 43.
		assertEquals("two money drops", gold + 800, hero.gold);
		assertEquals("and a potion", 1, hero.getItemCount((short) 17));
		closeMessage();
		waitFor("op 83 opens the inventory", () -> world().isMenuOpen, 3000);
		Emu.key(-7);
		waitFor("the talk ends", Emu::idle, 5000);
		assertEquals(1, GameData.getCount("st_sage"));
		assertEquals("op 49: a marker over the child", 1, flags(child) & 1);

		talkTo(CHILD);
		closeMessage();
		waitFor("op 81 digit prompt", () -> (Integer) field("promptKey") >= 0, 3000);
		int digit = (Integer) field("promptKey");
		// Sends a different digit: for a prompt digit 0 to 9, digit % 9 + 1 is never the digit
		// itself, e.g. 3 gives 48 + 4, key 4, and 9 gives key 1.
		Emu.key(48 + (digit % 9) + 1);
		frames(3);
		assertEquals("a wrong digit does nothing", digit, ((Integer) field("promptKey")).intValue());
		Emu.key(48 + digit);
		waitFor("op 20: the child glows", () -> child.scripted && waitingOn() == 20, 3000);
		waitFor("the animation played through", () -> waitingOn() != 20, 5000);
		waitMessage();
		assertNull("op 39 gave back his own animation", child.savedFrames);
		assertFalse(child.scripted);
		closeMessage();
		waitFor("the talk ends", Emu::idle, 5000);
		assertEquals(1, GameData.getCount("st_game"));
		assertEquals("op 49: the marker goes", 0, flags(child) & 1);
	}

	/**
	 * Reads the unit's private stateFlags; bit 1 is the marker that op 49 sets and clears.
	 */
	static int flags(Unit u) {
		return (Integer) Emu.get(Unit.class, u, "stateFlags");
	}
}
