package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16, unpaid: the licence gate on map 1 (op 61 type 0) through the overlay and the billing stand-in. */
public class PurchaseTest {
	/** Waits for the message box to show text containing part, then presses fire until it goes. */
	static void answer(String part) {
		assertTrue("shown: " + part, Emu.waitFor(() -> GameData.world.messageBox.isActive() && Emu.shown().contains(part), 10000));
		assertTrue("answered: " + part, Emu.waitFor(() -> {
			Emu.key(-5);
			return !Emu.shown().contains(part);
		}, 5000));
	}

	/** A new game from the main menu, past the welcome message. */
	static void newGame() {
		Emu.toMainMenu();
		Emu.key(-5);
		answer("Chào mừng");
	}

	/** Talks to the sage on map 1 and takes row row of his menu. */
	static void talkToSage(int row) {
		assertTrue(Emu.waitFor(() -> GameData.activeScript == null && !GameData.world.talkScriptRunning, 5000));
		Player2 hero = GameData.hero;
		Unit sage = BoardManager.getInstance().getPiece("Tiên Ông");
		GameData.middleList.reposition(hero, sage.posX, sage.posY + 16);
		hero.direction = 0;
		Emu.key(53);
		assertTrue(Emu.waitFor(() -> Emu.shown().contains("Mua bảo vật"), 5000));
		SkillPopup box = GameData.world.messageBox;
		assertTrue(Emu.waitFor(() -> {
			if (Emu.getInt(box, "cursorIndex") != row) {
				Emu.key(-2);
			}
			return Emu.getInt(box, "cursorIndex") == row;
		}, 5000));
		answer("Mua bảo vật");
	}

	/** Waits for the billing's answer on the overlay and closes it. */
	static void closeOverlay() {
		assertTrue(Emu.waitFor(() -> GameData.purchaseOverlay.isActive() && !GameData.purchaseOverlay.isPending(), 5000));
		Emu.key(-5);
		assertFalse(GameData.purchaseOverlay.isActive());
	}

	@Test
	public void activationGoesToTheBillingAndFailsSoTheGameStaysLocked() {
		newGame();
		talkToSage(0);
		answer("Có mua Kích hoạt trò chơi?");
		assertTrue(GameData.purchaseOverlay.isActive());
		closeOverlay();
		assertTrue(Emu.waitFor(() -> Emu.shown().contains("chưa được kích hoạt"), 5000));
		assertFalse(Purchases.storyDone);
		assertEquals(0, GameData.getCount("Đã mua"));
		assertEquals(0, GameData.getCount("Đã kích hoạt trò chơi"));
	}
}
