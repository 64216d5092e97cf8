package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16, paid (only a test can set the billing stand-in so): the licence gate opens and stays open. */
public class PurchasePaidTest {
	@Test
	public void paidActivationSetsTheFlagAndTheScriptGoesOn() {
		SmsBilling.paid = true;
		PurchaseTest.newGame();
		PurchaseTest.talkToSage(0);
		PurchaseTest.answer("Có mua Kích hoạt trò chơi?");
		PurchaseTest.closeOverlay();
		PurchaseTest.answer("đã được kích hoạt");
		assertTrue(Purchases.storyDone);
		assertEquals(1, GameData.getCount("Đã kích hoạt trò chơi"));

		// Bought once: the next time op 61 asks nothing and the script goes straight on.
		GameData.setCount("Đã kích hoạt trò chơi", 0);
		PurchaseTest.talkToSage(0);
		PurchaseTest.answer("đã được kích hoạt");
		assertEquals(1, GameData.getCount("Đã kích hoạt trò chơi"));
	}
}
