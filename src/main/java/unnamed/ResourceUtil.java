package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: resource reading and the drawing shortcuts the screens share. The game's own
 * data files are stored as they are, so nothing here deciphers anything.
 */
public final class ResourceUtil {

	private ResourceUtil() {
	}

	/** Plain big-endian stream over a resource; a missing resource fails on the first read. */
	public static DataInputStream openDataStream(String path) {
		return new DataInputStream(ResourceUtil.class.getResourceAsStream(path));
	}

	/** The whole content of a resource, or null when it is missing. */
	public static byte[] loadResourceBytes(String path) {
		InputStream in = ResourceUtil.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	/** Bytes of a .fs resource (an image), passed on unchanged. */
	public static byte[] loadSecureResource(String path) {
		return loadResourceBytes(path);
	}

	/** The txt.dat payload, passed on unchanged. */
	public static byte[] decryptBytes(byte[] data) {
		return data;
	}

	/** UTF-8 text of a resource, or null when it is missing. */
	public static String loadVerifiedText(String path) {
		byte[] data = loadResourceBytes(path);
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return new String(data);
		}
	}

	/**
	 * Returns the PNG with the data of its PLTE chunk replaced by palette (RGB triples), so one
	 * image can be shown in several colour sets.
	 */
	public static Image embedPaletteImage(byte[] png, byte[] palette) {
		int pos = 8;
		while (pos + 8 <= png.length) {
			int len = ((png[pos] & 255) << 24) | ((png[pos + 1] & 255) << 16)
					| ((png[pos + 2] & 255) << 8) | (png[pos + 3] & 255);
			if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				byte[] out = new byte[png.length - len + palette.length];
				System.arraycopy(png, 0, out, 0, pos);
				int n = palette.length;
				out[pos] = (byte) (n >>> 24);
				out[pos + 1] = (byte) (n >>> 16);
				out[pos + 2] = (byte) (n >>> 8);
				out[pos + 3] = (byte) n;
				System.arraycopy(png, pos + 4, out, pos + 4, 4);
				System.arraycopy(palette, 0, out, pos + 8, n);
				int crc = crc32(out, pos + 4, n + 4);
				int at = pos + 8 + n;
				out[at] = (byte) (crc >>> 24);
				out[at + 1] = (byte) (crc >>> 16);
				out[at + 2] = (byte) (crc >>> 8);
				out[at + 3] = (byte) crc;
				System.arraycopy(png, pos + 12 + len, out, at + 4, png.length - pos - 12 - len);
				return Image.createImage(out, 0, out.length);
			}
			pos += 12 + len;
		}
		return Image.createImage(png, 0, png.length);
	}

	private static int crc32(byte[] data, int off, int len) {
		int c = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++) {
			c ^= data[i] & 255;
			for (int k = 0; k < 8; k++) {
				c = (c & 1) != 0 ? (c >>> 1) ^ 0xEDB88320 : c >>> 1;
			}
		}
		return ~c;
	}

	/** A copy of the image with every pixel set to rgb, keeping its transparency (a shadow). */
	public static Image tintImage(Image image, int rgb) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (pixels[i] & 0xFF000000) | (rgb & 0xFFFFFF);
		}
		return Image.createRGBImage(pixels, w, h, true);
	}

	/** Fills the 240x320 screen with one colour. */
	public static void fillScreen(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Draws text in the current colour as lines no wider than width, each centred on the screen,
	 * the first at y.
	 */
	public static void drawText(Graphics g, char[] text, int width, int y) {
		BitmapFont font = BitmapFont.getInstance();
		int start = 0;
		while (start < text.length) {
			int len = font.fitChars(text, start, width);
			BitmapFont.drawChars(g, text, start, len, 120 - (BitmapFont.measureWidth(text, start, len) >> 1), y);
			start += len;
			if (start < text.length && (text[start] == ' ' || text[start] == '\n')) {
				start++;
			}
			y += 14;
		}
	}

	public static void drawRgbFrame(Graphics g, int[] rgb, int offset, int scan, int x, int y, int w, int h,
			boolean alpha) {
		// Only the part inside the clip is drawn, as a phone does.
		int x0 = Math.max(x, g.getClipX()), y0 = Math.max(y, g.getClipY());
		int x1 = Math.min(x + w, g.getClipX() + g.getClipWidth()), y1 = Math.min(y + h, g.getClipY() + g.getClipHeight());
		if (x1 > x0 && y1 > y0) {
			g.drawRGB(rgb, offset + (y0 - y) * scan + (x0 - x), scan, x0, y0, x1 - x0, y1 - y0, alpha);
		}
	}

	/** Graphics.drawRegion: the w x h block at (sx, sy), transformed, anchored at (x, y). */
	public static void drawRegionOrImage(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x,
			int y, int anchor) {
		g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Copies the w x h block at (sx, sy) of img to (x, y); the clip is restored afterwards. */
	public static void drawImageClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
		if (img == null) {
			return;
		}
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
}
