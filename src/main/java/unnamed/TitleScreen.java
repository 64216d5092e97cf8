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

	private MusicPlayer state;

	public TitleScreen()
	{
		visible = true;

		// Reference music player state
		state = MusicPlayer.getInstance();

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

	public final void keyDown(int command) {
		// Key codes of the two soft keys
		switch (command) {
			case -6:
				resumeGame();
				break;
			case -7:
				newGame();
				break;
		}
	}

	/**
	 * Resume: set the enabled flag, push menu screen.
	 */
	private void resumeGame()
	{
		// Popping before the push makes the menu take this screen's place instead of stacking on
		// it.
		GameCanvas.popScreen();
		state.enabled = true;
		MenuScreen menu = new MenuScreen();
		GameCanvas.pushScreen(menu);
		menu.showLoading();
	}

	/**
	 * New Game: clear the enabled flag and volume level, push menu screen.
	 */
	private void newGame()
	{
		GameCanvas.popScreen();
		// Unlike resumeGame, this also resets volumeLevel to 0.
		state.enabled = false;
		state.volumeLevel = 0;
		MenuScreen menu = new MenuScreen();
		GameCanvas.pushScreen(menu);
		menu.showLoading();
	}
}
