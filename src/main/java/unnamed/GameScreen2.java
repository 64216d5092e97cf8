package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The purchase overlay (GameData.purchaseOverlay). Offers are asked in the world's message box: script op
 * 61 (confirm 20, its runner in scriptOwner, the type in choiceId), unlimited energy (confirm 114),
 * gold (confirm 8), and the offers made here with confirm 20: the rank past the cap of 40 and the
 * first-time offers of ops 34 and 43. Yes sends the purchase message through SmsSender; the overlay
 * shows it going out and then the answer, and a key closes it. Only a paid answer sets a flag or
 * gives what was bought; a waiting runner is told once the overlay closes.
 */
public final class GameScreen2 {
	/** The script runtime that runs the overlay's callbacks (see Loader). */
	public static LuaThread scriptRuntime;
	/** Bought: the realm rank is no longer capped at 40. */
	public static boolean unlimitedRank;
	public static boolean paused;
	public static boolean inSubScript;

	/** Choices besides the op 61 types (0, 9, 10, 14, 15, 16); also the message index sent. */
	public static final int GOLD = 8, RANK = 40, ENERGY = 114;
	private static final int CLOSED = 0, SENDING = 1, ANSWERED = 2;
	/** The gold one purchase gives. */
	private static final int GOLD_AMOUNT = 50000;

	public ScriptRunner scriptOwner;
	public int choiceId;
	/** Levels refused at the rank cap. */
	public int refusedLevels;
	private volatile int state;
	private volatile boolean paid;

	public GameScreen2() {
	}

	/** Reads the billing configuration, /dcn.bin. */
	public void loadResources() {
		ServerConfig.getInstance().load();
	}

	public boolean isActive() {
		return state != CLOSED;
	}

	/** A purchase message is out and its answer not yet in. */
	public boolean isPending() {
		return state == SENDING;
	}

	/** Asks for an offer of the game's own; owner, if any, is told when it is over. */
	public void offer(ScriptRunner owner, int choice) {
		scriptOwner = owner;
		choiceId = choice;
		String name = choice == GOLD ? GOLD_AMOUNT + " kim tiền" : choice == RANK ? "Vô hạn cấp bậc" : "Vô hạn linh khí";
		SkillPopup box = GameData.world.messageBox;
		box.confirmCode = 20;
		box.showConfirm(("Có mua " + name + "?").toCharArray());
	}

	/** The message box's answer to the offer it asked with confirm code. */
	public void answer(int code, boolean yes) {
		if (code != 20) {
			choiceId = code;
			scriptOwner = null;
		}
		if (!yes) {
			close();
			return;
		}
		state = SENDING;
		GameData.smsSender.send(choiceId);
	}

	/** SmsSender's answer, from its own thread. */
	void onSent(boolean paid) {
		this.paid = paid;
		state = ANSWERED;
	}

	public void draw(Graphics g) {
		if (state == CLOSED) {
			return;
		}
		String text = state == SENDING ? "Đang gửi tin nhắn..."
				: paid ? "Mua thành công!" : "Gửi tin nhắn không thành công, chưa mua được.";
		SkillPopup.drawFrame(g, 20, 130, 200, 60);
		Font2.drawWrapped(g, text.toCharArray(), 120, 146, 170, 4208452, 16775912, true);
	}

	public void handleKey(int keyCode) {
		if (state == ANSWERED && (keyCode == -5 || keyCode == 53 || keyCode == -6 || keyCode == -7)) {
			close();
		}
	}

	private void close() {
		state = CLOSED;
		if (paid) {
			paid = false;
			grant();
		}
		ScriptRunner owner = scriptOwner;
		if (owner != null) {
			scriptOwner = null;
			owner.onAnimDone(0, null);
		}
	}

	private void grant() {
		switch (choiceId) {
			case 0:
				Purchases.storyDone = true;
				break;
			case 9:
				Purchases.bought9 = true;
				break;
			case 10:
				Purchases.bought10 = true;
				break;
			case 14:
				Purchases.bought14 = true;
				break;
			case 15:
				Purchases.bought15 = true;
				break;
			case 16:
				Purchases.bought16 = true;
				break;
			case GOLD:
				GameData.hero.gold += GOLD_AMOUNT;
				return;
			case RANK:
				unlimitedRank = true;
				GameData.hero.gainLevels(refusedLevels);
				return;
			case ENERGY:
				SkillEffect.paused = true;
				return;
		}
		// An op 61 type: the script reads the result from the counter of string 113.
		GameData.setCount(new String(StringTable.getInstance().getChars((short) 113)), 1);
	}

	/** Host side of the runtime function number index; returns the number of results pushed. */
	public int handleScriptCommand(int index, StackFrame frame, int nargs) {
		return 0;
	}
}
