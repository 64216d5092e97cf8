package unnamed;

/**
 * Stand-in for the carrier's premium-SMS billing, which this project does not rebuild (MicroEmulator
 * has no javax.wireless.messaging either). It sends nothing and contacts nothing: every message is
 * answered unpaid, so every purchase fails. Only a test may switch it to paid.
 */
final class SmsBilling {
	/** Set only by tests: the carrier then charges every message. */
	static boolean paid;

	private SmsBilling() {
	}

	/** Sends text to the premium number; true when the carrier charged it. */
	static boolean send(String number, String text) {
		return paid;
	}
}
