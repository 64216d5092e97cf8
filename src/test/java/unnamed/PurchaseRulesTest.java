/*
 * Checks two offer rules on one new game booted once for both tests: a level-up at realm level 40
 * gains a level only when unlimitedRank is bought, and the sage's row 2 brings its gold offer only
 * the first time, where refusing leaves gold unchanged and the script ends.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the offers rest on: the rank cap's offer and the first-time offer of op 43. */
public class PurchaseRulesTest {
	@BeforeClass
	public static void boot() {
		PurchaseTest.newGame();
	}

	@Test
	public void levelsRefusedAtTheCapComeBackOnlyWhenTheRankIsBought() {
		Player2 hero = GameData.hero;
		hero.realmLevel = 40;
		GameData.setCount("Học về Kỹ năng", 1); // no skills tutorial on the level-up
		// Exactly the experience still needed, so one level-up meets the cap at 40.
		hero.gainExperience(hero.expToNextLevel);
		PurchaseTest.answer("Có mua Vô hạn cấp bậc?");
		PurchaseTest.closeOverlay();
		assertFalse(GameScreen2.unlimitedRank);
		assertEquals(40, hero.realmLevel);

		SmsBilling.paid = true;
		hero.gainExperience(hero.expToNextLevel);
		PurchaseTest.answer("Có mua Vô hạn cấp bậc?");
		PurchaseTest.closeOverlay();
		// Set back at once so the unpaid billing holds for the rest of the class.
		SmsBilling.paid = false;
		assertTrue(GameScreen2.unlimitedRank);
		assertEquals(41, hero.realmLevel);
	}

	@Test
	public void theFirstTinhThietBringsOneGoldOfferAndTheScriptGoesOnAfterIt() {
		int gold = GameData.hero.gold;
		PurchaseTest.talkToSage(2);
		PurchaseTest.answer("Tinh thiết");
		assertTrue(Emu.waitFor(() -> Emu.shown().contains("Có mua 50000 kim tiền?"), 5000));
		SkillPopup box = GameData.world.messageBox;
		// Down is pressed until confirmYes is false, so the fire in answer refuses the offer.
		assertTrue(Emu.waitFor(() -> {
			Emu.key(-2);
			return !Emu.getBool(box, "confirmYes");
		}, 5000));
		PurchaseTest.answer("Có mua 50000 kim tiền?");
		assertFalse(GameData.purchaseOverlay.isActive());
		assertTrue(Emu.waitFor(() -> GameData.activeScript == null, 5000));
		assertEquals(gold, GameData.hero.gold);

		PurchaseTest.talkToSage(2);
		PurchaseTest.answer("Tinh thiết");
		assertTrue(Emu.waitFor(() -> GameData.activeScript == null, 5000));
		assertFalse(GameData.world.messageBox.isActive());
	}
}
