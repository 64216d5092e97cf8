package unnamed;

/**
 * GameData.smsSender: sends purchase messages for the overlay through the carrier's premium-SMS
 * billing, to the number and with the content ServerConfig (/dcn.bin) lists. It is created in
 * GameData's static initialiser, before GameData.midlet is set; GameData.loadRecords gives it the
 * overlay. A message goes out on its own thread and the answer goes back to the overlay.
 */
public final class SmsSender implements Runnable {
	private GameScreen2 screen;
	private int choice;

	public SmsSender() {
	}

	public void setScreen(GameScreen2 screen) {
		this.screen = screen;
	}

	/** True when /dcn.bin names a register address; the main menu then shows its register entry. */
	public boolean hasRegisterAddress() {
		String text = getRegisterAddress();
		return text != null && text.length() > 0;
	}

	/** The register address from /dcn.bin, which the register entry hands to platformRequest. */
	public static String getRegisterAddress() {
		return ServerConfig.getInstance().fallbackHost;
	}

	/** Sends the message for the purchase choice; the overlay hears the answer in onSent. */
	public void send(int choice) {
		this.choice = choice;
		new Thread(this).start();
	}

	public void run() {
		boolean paid = false;
		try {
			ServerConfig config = ServerConfig.getInstance();
			config.advance();
			paid = SmsBilling.send(config.getEndpoint(), config.getHostWithIndex(choice));
		} catch (Exception e) {
		}
		screen.onSent(paid);
	}
}
