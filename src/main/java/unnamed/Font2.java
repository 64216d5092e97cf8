/*
 * Loads a bitmap font from /font.bin once, in the static initializer, and draws text by plotting
 * single pixels with Graphics.drawLine. All glyphs share one bit strip indexed by row and strip
 * column. charIndex maps a character to a glyph index, which gives the glyph's width and its
 * starting column in the strip. Characters without a glyph have width 0 and are skipped.
 * drawWrapped lays char arrays out in lines using charWidth and the single-glyph drawers.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Font2 {
	/**
	 * One byte per pixel, [row][strip column], set to 1 where the glyph has ink.
	 */
	private static byte[][] glyphBits = null;
	private static int[] glyphWidths = null;
	private static int[] glyphOffsets = null;
	private static boolean loaded = false;
	private static byte glyphHeight = 0;
	private static Hashtable charIndex = null;
	public static int fontWidth = 0;

	static {
		if (glyphBits == null) {
			charIndex = new Hashtable();
			DataInputStream in = new DataInputStream(
					"".getClass().getResourceAsStream("/font.bin"));
			try {
				// Stream layout: a UTF string with the glyphs' characters in index order, a height
				// byte, one width byte per glyph, then the packed pixel bits.
				String order = in.readUTF();
				glyphHeight = in.readByte();
				int glyphCount = order.length();
				glyphWidths = new int[glyphCount];
				glyphOffsets = new int[glyphCount];
				int stripWidth = 0;
				int x = 0;
				while (x < glyphCount) {
					glyphWidths[x] = in.readByte();
					// Glyphs sit side by side in the strip: widths 3, 5 and 4 give offsets 0, 3
					// and 8 and a strip width of 12.
					glyphOffsets[x] = stripWidth;
					stripWidth += glyphWidths[x];
					Integer key = new Integer(order.charAt(x));
					Integer idx = new Integer(x);
					charIndex.put(key, idx);
					x++;
				}
				glyphBits = new byte[glyphHeight][stripWidth];
				// Glyph pixels are packed one bit each, least significant bit first
				int bitOffset = 7;
				byte packed = 0;
				int y = 0;
				while (y < glyphHeight) {
					x = 0;
					while (x < stripWidth) {
						// Starting bitOffset at 7 makes the first pass read a byte. Bits run on
						// across row ends with no padding, so with a strip width of 12 the second
						// row starts in the middle of the second byte.
						bitOffset++;
						if (bitOffset >= 8) {
							bitOffset = 0;
							packed = in.readByte();
						}
						if ((packed & 1) != 0) {
							glyphBits[y][x] = (byte) 1;
						}
						packed >>= 1;
						x++;
					}
					y++;
				}
				in.close();
				fontWidth = measure("nhung");
			} catch (Exception e) {
				// A read failure is only printed, and any fields not yet filled keep their initial
				// values.
				e.printStackTrace();
			}
		}
	}

	/**
	 * For an unmapped character the lookup returns null and the unboxing throws. That exception is
	 * caught, so the character adds nothing. The sum is narrowed to short.
	 */
	private static short measure(String str) {
		int width = 0;
		int n = str.length();
		for (int i = 0; i < n; i++) {
			Integer key = new Integer(str.charAt(i));
			try {
				int idx = ((Integer) charIndex.get(key)).intValue();
				width += glyphWidths[idx];
			} catch (Exception e) {
			}
		}
		return (short) width;
	}

	public static int charWidth(char ch) {
		try {
			Integer key = new Integer(ch);
			int idx = ((Integer) charIndex.get(key)).intValue();
			return glyphWidths[idx];
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Flags are Graphics anchor bits: HCENTER (1) shifts by half the width and RIGHT (8) by all of
	 * it, so a width of 30 gives 15 or 30. In verticalOffset, VCENTER (2) and BASELINE (64) both
	 * give half the height and BOTTOM (32) the full height.
	 */
	private static int horizontalOffset(int flags, int width) {
		if ((flags & 1) != 0) {
			return width >> 1;
		}
		if ((flags & 8) != 0) {
			return width;
		}
		return 0;
	}

	private static int verticalOffset(int flags, int height) {
		if ((flags & 2) != 0) {
			return height >> 1;
		}
		if ((flags & 32) != 0) {
			return height;
		}
		if ((flags & 64) != 0) {
			return height >> 1;
		}
		return 0;
	}

	private static void drawRgb(Graphics g, int[] rgbData, int offset,
			int scanlength, int x, int y, int width, int height, boolean alpha) {
		g.drawRGB(rgbData, offset, scanlength, x, y, width, height, alpha);
	}

	private static int withAlpha(int color) {
		if ((color & 0xFF000000) == 0) {
			color |= 0xFF000000;
		}
		return color;
	}

	private static void drawPlainString(Graphics g, String text, int x, int y,
			int align, int color) {
		drawAligned(g, text, x, y, align, color, -1, (byte) 0);
	}

	private static void drawColoredString(Graphics g, String str, int x, int y,
			int anchor, int color, int outlineColor) {
		// An outlineColor of -1 means no second colour, so mode 0 draws single-coloured text.
		drawAligned(g, str, x, y, anchor, color, outlineColor,
				(outlineColor == -1) ? (byte) 0 : (byte) 1);
	}

	private static void drawAligned(Graphics g, String str, int x, int y,
			int flags, int rgb, int rgb2, byte mode) {
		int width = measure(str);
		int left = x - (((flags & 1) != 0) ? width >> 1
				: ((flags & 8) != 0) ? width : 0);
		int height = glyphHeight;
		int top = y - (((flags & 2) != 0) ? height >> 1
				: ((flags & 32) != 0) ? height
						: ((flags & 64) != 0) ? height >> 1 : 0);
		switch (mode) {
			case 0 : {
				drawInColor(g, str, left, top, rgb);
				return;
			}
			case 1 : {
				drawStringOutlined(g, str, left, top, rgb, rgb2);
				return;
			}
			case 2 : {
				drawString(g, str, left, top);
				return;
			}
			case 3 : {
				drawInColor(g, str, left, top, rgb);
				return;
			}
		}
	}

	private static void drawInColor(Graphics g, String str, int x, int y,
			int rgb) {
		int orig = g.getColor();
		g.setColor(rgb);
		drawString(g, str, x, y);
		g.setColor(orig);
	}

	private static void drawString(Graphics g, String str, int x, int y) {
		int cx = x;
		int n = str.length();
		for (int i = 0; i < n; i++) {
			cx += drawChar(g, str.charAt(i), cx, y);
		}
	}

	/**
	 * Each inked pixel also paints its right and lower neighbours in outlineColor. Those
	 * neighbours come later in row order, so any inked neighbour is repainted in color afterwards.
	 */
	private static void drawStringOutlined(Graphics g, String str, int x,
			int y, int color, int outlineColor) {
		int n = str.length();
		int cx = x;
		int savedColor = g.getColor();
		int i = 0;
		while (i < n) {
			Integer key = new Integer(str.charAt(i));
			try {
				int idx = ((Integer) charIndex.get(key)).intValue();
				int w = glyphWidths[idx];
				int offset = glyphOffsets[idx];
				int row = 0;
				while (row < glyphHeight) {
					int col = 0;
					while (col < w) {
						if (glyphBits[row][col + offset] != 0) {
							g.setColor(color);
							g.drawLine(cx + col, y + row, cx + col, y + row);
							g.setColor(outlineColor);
							g.drawLine(cx + col + 1, y + row, cx + col,
									y + row + 1);
						}
						col++;
					}
					row++;
				}
				cx += w;
			} catch (Exception e) {
			}
			i++;
		}
		g.setColor(savedColor);
	}

	/**
	 * Returns the advance width, or 0 without drawing when the character has no glyph.
	 */
	public static final int drawChar(Graphics g, char ch, int cx, int cy) {
		Integer key = new Integer(ch);
		try {
			int idx = ((Integer) charIndex.get(key)).intValue();
			int w = glyphWidths[idx];
			int offset = glyphOffsets[idx];
			int row = 0;
			while (row < glyphHeight) {
				int col = 0;
				while (col < w) {
					if (glyphBits[row][col + offset] != 0) {
						g.drawLine(cx + col, cy + row, cx + col, cy + row);
					}
					col++;
				}
				row++;
			}
			return w;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Unlike drawStringOutlined, this leaves the Graphics colour set to color once any inked pixel
	 * is drawn.
	 */
	public static final int drawCharOutlined(Graphics g, char ch, int cx,
			int cy, int color, int outlineColor) {
		Integer key = new Integer(ch);
		try {
			int idx = ((Integer) charIndex.get(key)).intValue();
			int w = glyphWidths[idx];
			int offset = glyphOffsets[idx];
			int row = 0;
			while (row < glyphHeight) {
				int col = 0;
				while (col < w) {
					if (glyphBits[row][col + offset] != 0) {
						// Here the second colour goes first, so the glyph pixel itself always ends
						// in color.
						g.setColor(outlineColor);
						g.drawLine(cx + col + 1, cy + row, cx + col,
								cy + row + 1);
						g.setColor(color);
						g.drawLine(cx + col, cy + row, cx + col, cy + row);
					}
					col++;
				}
				row++;
			}
			return w;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Lines are 14 pixels apart. With center, x is each line's midpoint, and an x of 0 with a
	 * width of at least 200 becomes 120. The width gets 15 extra pixels and a floor of 50, so 100
	 * becomes 115 and 20 becomes 50. A bg of -1 draws in the current colour.
	 */
	public static void drawWrapped(Graphics g, char text[], int x, int y,
			int maxWidth, int fg, int bg, boolean center) {
		int cy = y;
		int pos = 0;
		int length = text.length;
		if (center && x == 0 && maxWidth >= 200) {
			x = 240 >> 1;
		}
		maxWidth += 15;
		if (maxWidth < 50) {
			maxWidth = 50;
		}
		int next;
		for (; pos < length; pos = next) {
			next = length;
			int end = pos;
			int tw = 0;
			for (; end < length; end++) {
				char cur;
				int cw;
				if ((cw = tw + charWidth(cur = text[end])) > maxWidth) {
					// With no space to break at, the line ends before the character that overflows.
					int cut = end, cutWidth = tw;
					// Try to break the line at a space among the last few characters
					if (cur != ' ') {
						// The scan checks at most six characters before the overflowing one and
						// never reaches pos, so a line keeps at least one character. With pos 5
						// and end 20 the limit is 13, and indexes 19 down to 14 are checked, each
						// taking its width off tw.
						int limit = Math.max(pos + 1, end - 7);
						while (--end > limit) {
							cur = text[end];
							tw -= charWidth(cur);
							if (cur == ' ') {
								break;
							}
						}
					}
					if (cur != ' ') {
						next = end = cut;
						tw = cutWidth;
					} else {
						// A space found this way is dropped: the line ends before it, the next
						// line starts after it, and tw no longer counts it.
						next = end + 1;
					}
					break;
				}
				// '&' forces a line break
				if (cur == '&') {
					// The '&' itself is neither drawn nor measured.
					next = end + 1;
					break;
				}
				tw = cw;
			}
			// A centred line starts half its measured width left of x, so a tw of 80 at x 120
			// starts at 40.
			int cx = center ? x - (tw >> 1) : x;
			if (bg != -1) {
				for (int i = pos; i < end; i++) {
					cx += drawCharOutlined(g, text[i], cx, cy, fg, bg);
				}
			} else {
				for (int i = pos; i < end; i++) {
					cx += drawChar(g, text[i], cx, cy);
				}
			}
			cy += 14;
		}
	}
}
