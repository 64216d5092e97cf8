/*
 * Tracks held keys as bits in pressedBits. keyToBit maps the digit keys to bits 0-9, codes -1 to
 * -7 to bits 10-14, 17 and 18, and '*' and '#' to 15 and 16. A press clears every earlier bit, so
 * at most one key reads as held.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class KeyState {
	public int pressedBits;
	private long pressTime;
	private long releaseTime;

	/**
	 * Unmapped codes give -1, and press and release then ignore them.
	 */
	private static int keyToBit(int key) {
		switch (key) {
			case Canvas.KEY_NUM0 :
				return 0;
			case Canvas.KEY_NUM1 :
				return 1;
			case Canvas.KEY_NUM2 :
				return 2;
			case Canvas.KEY_NUM3 :
				return 3;
			case Canvas.KEY_NUM4 :
				return 4;
			case Canvas.KEY_NUM5 :
				return 5;
			case Canvas.KEY_NUM6 :
				return 6;
			case Canvas.KEY_NUM7 :
				return 7;
			case Canvas.KEY_NUM8 :
				return 8;
			case Canvas.KEY_NUM9 :
				return 9;
			case -7 :
				return 18;
			case -6 :
				return 17;
			case -5 :
				return 14;
			case -4 :
				return 12;
			case -3 :
				return 10;
			case -2 :
				return 13;
			case -1 :
				return 11;
			case 35 :
				return 16;
			case 42 :
				return 15;
		}
		return -1;
	}

	public final void press(int keyCode) {
		int bit;
		if ((bit = keyToBit(keyCode)) < 0) {
			return;
		}
		if (pressedBits != 0) {
			pressedBits = 0;
		}
		if ((pressedBits & (1 << bit)) != 0) {
			return;
		}
		pressedBits = pressedBits | (1 << bit);
		System.currentTimeMillis();
	}

	public final void release(int keyCode) {
		int bit;
		if ((bit = keyToBit(keyCode)) < 0) {
			return;
		}
		pressedBits = pressedBits & ~(1 << bit);	
		System.currentTimeMillis();
	}

	/**
	 * Takes a bit number from keyToBit, not a key code, so code -5 is tested as bit 14.
	 */
	public final boolean isPressed(int bit) {
		return (pressedBits & (1 << bit)) != 0;
	}

	public final void clear() {
		pressedBits = 0;
	}
}
