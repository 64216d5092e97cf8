package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen on GameCanvas's stack. A visible screen covers the whole display, so the screens below
 * it are not drawn; a paused screen is drawn but not updated.
 */
public abstract class BaseCanvas {
	public boolean visible;
	public boolean paused;

	public void draw(Graphics g) {
	}

	public void update() {
	}

	public void keyDown(int keyCode) {
	}

	public void keyUp(int keyCode) {
	}
}
