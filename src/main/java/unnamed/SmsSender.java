package unnamed;

/**
 * Sends purchase messages for the overlay (GameData.cache). It is created in GameData's static
 * initialiser, before GameData.midlet is set. This build has no billing channel, so it is never
 * busy and nothing is pending.
 */
public final class SmsSender {
	private static String pendingText;
	private GameScreen2 screen;

	public SmsSender() {
	}

	public void setScreen(GameScreen2 screen) {
		this.screen = screen;
	}

	/** True while a billing channel is open; the main menu then shows its register entry. */
	public boolean isBusy() {
		return false;
	}

	/** The address the register entry hands to platformRequest. */
	public static String getPendingText() {
		return pendingText;
	}
}
