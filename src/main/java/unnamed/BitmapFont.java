package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text drawing, over the platform's small font. Text rows are 14 pixels apart.
 */
public final class BitmapFont {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static BitmapFont instance;

	public static BitmapFont getInstance() {
		if (instance == null) {
			instance = new BitmapFont();
		}
		return instance;
	}

	/** Width of c in Font2 (font.bin), which draws the text SkillPopup measures with this. */
	public static int getCharWidth(char c) {
		return Font2.charWidth(c);
	}

	public static int measureWidth(char[] text, int offset, int length) {
		return font.charsWidth(text, offset, length);
	}

	public int getTextWidth(char[] text) {
		return measureWidth(text, 0, text.length);
	}

	public int getLineHeight() {
		return font.getHeight();
	}

	public static void drawChars(Graphics g, char[] text, int x, int y) {
		drawChars(g, text, 0, text.length, x, y);
	}

	/** Draws in the current colour, top-left at (x, y). */
	public static void drawChars(Graphics g, char[] text, int offset, int length, int x, int y) {
		g.setFont(font);
		g.drawChars(text, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawText(Graphics g, char[] text, int x, int y) {
		drawChars(g, text, x, y);
	}

	public void drawCenteredLine(Graphics g, char[] text, int centreX, int y) {
		drawChars(g, text, centreX - (getTextWidth(text) >> 1), y);
	}

	public void drawNumber(Graphics g, int value, int x, int y) {
		drawText(g, String.valueOf(value).toCharArray(), x, y);
	}

	public void drawAlignedString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(text, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Text in color with a one-pixel outline in outlineColor. */
	public void drawOutlinedText(Graphics g, char[] text, int x, int y, int color, int outlineColor) {
		g.setColor(outlineColor);
		drawChars(g, text, x - 1, y);
		drawChars(g, text, x + 1, y);
		drawChars(g, text, x, y - 1);
		drawChars(g, text, x, y + 1);
		g.setColor(color);
		drawChars(g, text, x, y);
	}

	/**
	 * Number of characters from start that fit in width, ending at a space or line break when
	 * one is there; at least one character.
	 */
	public int fitChars(char[] text, int start, int width) {
		int w = 0;
		int lastSpace = -1;
		int i = start;
		for (; i < text.length && text[i] != '\n'; i++) {
			w += font.charWidth(text[i]);
			if (w > width && i > start) {
				return lastSpace > start ? lastSpace - start : i - start;
			}
			if (text[i] == ' ') {
				lastSpace = i;
			}
		}
		return i - start;
	}

	/** Word-wraps text to width, first line at (x, y); returns the height drawn. */
	public int drawWrappedText(Graphics g, char[] text, int x, int y, int width) {
		int lineHeight = 14;
		int height = 0;
		int start = 0;
		while (start < text.length) {
			int len = fitChars(text, start, width);
			drawChars(g, text, start, len, x, y + height);
			height += lineHeight;
			start += len;
			if (start < text.length && (text[start] == ' ' || text[start] == '\n')) {
				start++;
			}
		}
		return height;
	}

	/** A vertical bar of the given height whose thumb shows offset out of max (nothing if max <= 0). */
	public static void drawScrollBar(Graphics g, int x, int y, int height, int offset, int max) {
		if (max <= 0) {
			return;
		}
		g.setColor(0x201911);
		g.fillRect(x + 1, y, 2, height);
		int thumb = 16;
		g.setColor(0x8F5D3A);
		g.fillRect(x, y + offset * (height - thumb) / max, 4, thumb);
	}
}
