package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The purchase overlay (GameData.strings). A script offer (op 61) leaves its runner in
 * scriptOwner and the offer type in choiceId. There is no billing in this build, so the overlay
 * never opens and every offer stays unpaid.
 */
public final class GameScreen2 {
	/** The script runtime that runs the overlay's callbacks (see Loader). */
	public static LuaThread gameEngine;
	/** Bought: the realm rank is no longer capped at 40. */
	public static boolean unlimitedRank;
	public static boolean paused;
	public static boolean closing;

	public ScriptRunner scriptOwner;
	public int choiceId;
	/** Levels refused at the rank cap. */
	public int counter;

	public GameScreen2() {
	}

	public void loadResources() {
	}

	public boolean isActive() {
		return false;
	}

	public boolean isPending() {
		return false;
	}

	public void draw(Graphics g) {
	}

	public void handleKey(int keyCode) {
	}

	/** Host side of the runtime function number index; returns the number of results pushed. */
	public int handleScriptCommand(int index, StackFrame frame, int nargs) {
		return 0;
	}
}
