package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Title screen. Either soft key swaps it for a new MenuScreen. The two keys differ only in what
 * they set on the shared MusicPlayer.
 */
public final class TitleScreen extends BaseCanvas
{
	private BitmapFont font;
	private char[] caption;

	private char[] leftText;
	private char[] rightText;

	private int leftX;
	private int rightX;
	private int textY;

	private MusicPlayer music;

	public TitleScreen()
	{
		visible = true;

		// Reference music player state
		music = MusicPlayer.getInstance();

		StringTable table = StringTable.getInstance();
		caption = table.getChars((short) 0);
		leftText = table.getChars((short) 1);
		rightText = table.getChars((short) 2);

		font = BitmapFont.getInstance();

		textY = 307;
		leftX = 2;
		// Right-aligned against x = 238
		rightX = 238 - font.getTextWidth(rightText);

		// Make sure the image bank instance exists
		ImageBank.getInstance();
	}

	/**
	 * Renders the title screen.
	 */
	public final void draw(Graphics graphics)
	{
		// The screen is cleared on every paint. White is then set for the caption and both labels.
		ResourceUtil.fillScreen(graphics, 0);
		graphics.setColor(0xFFFFFF);
		ResourceUtil.drawText(graphics, caption, 100, 280);
		drawTexts(graphics);
	}

	/** Draws the bottom text labels. */
	private void drawTexts(Graphics g)
	{
		BitmapFont.drawChars(g, leftText, leftX, textY);
		BitmapFont.drawChars(g, rightText, rightX, textY);
	}

	public final void keyDown(int keyCode) {
		// Key codes of the two soft keys
		switch (keyCode) {
			case -6:
				soundOn();
				break;
			case -7:
				soundOff();
				break;
		}
	}

	/**
	 * Sound on: set the enabled flag, push menu screen.
	 */
	private void soundOn()
	{
		// Popping before the push makes the menu take this screen's place instead of stacking on
		// it.
		GameCanvas.popScreen();
		music.enabled = true;
		MenuScreen menu = new MenuScreen();
		GameCanvas.pushScreen(menu);
		menu.showLoading();
	}

	/**
	 * Sound off: clear the enabled flag and volume level, push menu screen.
	 */
	private void soundOff()
	{
		GameCanvas.popScreen();
		// Unlike soundOn, this also resets volumeLevel to 0.
		music.enabled = false;
		music.volumeLevel = 0;
		MenuScreen menu = new MenuScreen();
		GameCanvas.pushScreen(menu);
		menu.showLoading();
	}
}
