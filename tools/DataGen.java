import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, unencrypted (decryptBytes,
 * loadSecureResource and the "pkg" key 0 leave bytes unchanged). Run from the repo root:
 * javac -d target/tools tools/*.java && java -Djava.awt.headless=true -cp target/tools DataGen
 * <p>
 * Each topic lives in its own class with a static add() (StartData, WorldData, ...) that fills the
 * shared registries below through the put helpers; a clash on an id or name throws. main runs every
 * section listed in SECTIONS that exists, then writes all archives and files.
 */
public class DataGen {
	static final File OUT = new File("src/main/resources");

	/** Section classes, run in this order when present. */
	static final String[] SECTIONS = { "StartData", "WorldData", "CombatData", "MenuData", "MiniData", "StoryData", "PurchaseData" };

	// Placeholder colours, one per kind of art.
	static final int UI = 0xC8A050, BUTTON = 0x8B5A2B, BOARD = 0x6B4226, BACKDROP = 0x20304A,
			SPARKLE = 0xFFF0A0, MARKER = 0xFFD700, LOGO = 0x3060C0, EFFECT = 0x40E0D0,
			HERO = 0x2050E0, NPC = 0x30B040, CHEST = 0xA06020, DOOR = 0x704010, MONSTER = 0xD03030,
			ITEM = 0xE0E040;
	/** Image ids of sprite sheets: SHEET + sprite resource id. */
	static final int SHEET = 1000;

	// ---- shared registries (fill them through the put helpers) ----

	/** StringTable ids -> text (txt.dat). */
	static final TreeMap<Integer, String> TEXT = new TreeMap<>();
	/** ImageBank ids -> image (images.dat + i<id>.fs). */
	static final TreeMap<Integer, BufferedImage> IMAGES = new TreeMap<>();
	/** GameData2 sprite resource ids -> ImageSpec + SpriteData bytes (spr.idx/spr.pkg). */
	static final TreeMap<Integer, byte[]> SPRITES = new TreeMap<>();
	/** Role files by name, e.g. "role1.dat" (role.idx/role.pkg). */
	static final LinkedHashMap<String, byte[]> ROLES = new LinkedHashMap<>();
	/** Scripts by name (out.idx/out.pkg); "ts1.dat" is written to the resource root instead. */
	static final LinkedHashMap<String, byte[]> SCRIPTS = new LinkedHashMap<>();
	/** Maps by number (map/<N>). */
	static final TreeMap<Integer, byte[]> MAPS = new TreeMap<>();
	/** Songs by name (music.idx/music.pkg). */
	static final LinkedHashMap<String, byte[]> SONGS = new LinkedHashMap<>();
	/** Characters of texts kept outside txt.dat (scripts, roles, items) that font.bin must hold. */
	static final StringBuilder GLYPHS = new StringBuilder();
	/** Other files by resource path (m.mission, logo.png ...). */
	static final LinkedHashMap<String, byte[]> FILES = new LinkedHashMap<>();

	interface Body { void write(DataOutputStream o) throws IOException; }

	public static void main(String[] args) throws Exception {
		for (String name : SECTIONS) {
			Class<?> c;
			try {
				c = Class.forName(name);
			} catch (ClassNotFoundException e) {
				continue;
			}
			c.getDeclaredMethod("add").invoke(null);
		}
		if (!ITEMS.isEmpty()) {
			if (!IMAGES.containsKey(ITEM_ICONS)) image(ITEM_ICONS, iconSheet());
			file("items.dat", data(o -> { o.writeShort(ITEMS.size()); for (byte[] r : ITEMS.values()) o.write(r); }));
		}
		if (!MISSIONS.isEmpty()) file("m.mission", data(o -> { o.writeShort(MISSIONS.size()); for (byte[] r : MISSIONS.values()) o.write(r); }));
		save("txt.dat", txtDat());
		save("images.dat", data(o -> {
			o.writeShort(IMAGES.size());
			for (int id : IMAGES.keySet()) { o.writeShort(id); o.writeUTF("i" + id + ".png"); o.writeUTF(""); }
		}));
		for (Map.Entry<Integer, BufferedImage> e : IMAGES.entrySet()) save("i" + e.getKey() + ".fs", png(e.getValue()));
		for (Map.Entry<String, byte[]> e : FILES.entrySet()) save(e.getKey(), e.getValue());
		save("font.bin", fontBin());
		pkg("music", SONGS);
		LinkedHashMap<String, byte[]> spr = new LinkedHashMap<>();
		for (Map.Entry<Integer, byte[]> e : SPRITES.entrySet()) spr.put(String.valueOf(e.getKey()), e.getValue());
		pkg("spr", spr);
		if (!ROLES.isEmpty()) pkg("role", ROLES);
		LinkedHashMap<String, byte[]> out = new LinkedHashMap<>(SCRIPTS);
		if (out.containsKey("ts1.dat")) save("ts1.dat", out.remove("ts1.dat"));
		if (!out.isEmpty()) pkg("out", out);
		for (Map.Entry<Integer, byte[]> e : MAPS.entrySet()) save("map/" + e.getKey(), e.getValue());
		if (!FILES.containsKey("items.dat")) save("items.dat", data(o -> o.writeShort(0)));
		if (!FILES.containsKey("m.mission")) save("m.mission", data(o -> o.writeShort(0)));
	}

	// ---- items (items.dat) and quests (m.mission), assembled from every section ----

	/** Image id of the shared item icon sheet: 8 x 6 cells of 16x16, cell (c, r) at (16c, 16r); (6, 5) is the coin. */
	static final int ITEM_ICONS = 230;
	/** Item id -> items.dat record (key short = category, then the ItemDef). */
	static final TreeMap<Integer, byte[]> ITEMS = new TreeMap<>();
	/** Task id -> m.mission record (short type code, then the task record). */
	static final TreeMap<Integer, byte[]> MISSIONS = new TreeMap<>();

	/** One items.dat record; extra = ItemDef.effectData (short N, entries); icon cell (col, row), col < 0 = no icon. */
	static void item(int id, int category, String name, String desc, int requiredRealm, int price, int tier, byte[] extra,
			int col, int row) throws IOException {
		GLYPHS.append(name).append(desc);
		putNew(ITEMS, id, data(o -> {
			o.writeShort(category); o.writeShort(id); o.writeUTF(name); o.writeUTF(desc);
			o.writeByte(requiredRealm); o.writeShort(price); o.writeByte(tier);
			o.writeShort(extra.length); o.write(extra);
			o.writeBoolean(col >= 0);
			if (col >= 0) { o.writeShort(ITEM_ICONS); o.writeShort(16 * col); o.writeShort(16 * row); o.writeShort(16); o.writeShort(16); }
		}), "item");
	}

	static void mission(int taskId, byte[] record) { putNew(MISSIONS, taskId, record, "mission"); }

	/** The icon sheet: each cell its own colour with a dark rim, the coin cell gold. */
	static BufferedImage iconSheet() {
		BufferedImage img = new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int r = 0; r < 6; r++)
			for (int c = 0; c < 8; c++) {
				g.setColor(Color.getHSBColor((r * 8 + c) * 0.13f, 0.7f, 0.9f));
				if (c == 6 && r == 5) g.setColor(new Color(MARKER));
				g.fillRect(16 * c, 16 * r, 16, 16);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(16 * c, 16 * r, 15, 15);
			}
		g.dispose();
		return img;
	}

	// ---- put helpers: put-if-absent, a clash throws ----

	static <K, V> void putNew(Map<K, V> map, K key, V value, String what) {
		if (map.containsKey(key)) throw new IllegalStateException(what + " " + key + " added twice");
		map.put(key, value);
	}

	static void text(int id, String s) { putNew(TEXT, id, s, "string"); }
	static void image(int id, BufferedImage img) { putNew(IMAGES, id, img, "image"); }
	static void spriteRes(int id, byte[] bytes) { putNew(SPRITES, id, bytes, "sprite resource"); }
	static void role(String name, byte[] bytes) { putNew(ROLES, name, bytes, "role file"); }
	static void script(String name, byte[] bytes) { putNew(SCRIPTS, name, bytes, "script"); }
	static void map(int n, byte[] bytes) { putNew(MAPS, n, bytes, "map"); }
	static void song(String name, byte[] bytes) { putNew(SONGS, name, bytes, "song"); }
	static void file(String path, byte[] bytes) { putNew(FILES, path, bytes, "file"); }

	/** ItemDef.effectData from entries: s16 N, then the entries (see effect(code, value)). */
	static byte[] extra(byte[]... effects) throws IOException {
		return data(e -> {
			e.writeShort(effects.length);
			for (byte[] f : effects) e.write(f);
		});
	}

	/** One effectData entry with an s32 payload (codes 0, 2, 4-10, 13, 22-26). */
	static byte[] effect(int code, int value) throws IOException {
		return data(o -> { o.writeShort(6); o.writeShort(code); o.writeInt(value); });
	}

	/** One effectData entry without payload (codes 1, 3, 11, 20). */
	static byte[] flag(int code) throws IOException {
		return entry(code, new byte[0]);
	}

	/** One effectData entry: short (2 + payload length), short code, payload. */
	static byte[] entry(int code, byte[] payload) throws IOException {
		return data(o -> { o.writeShort(2 + payload.length); o.writeShort(code); o.write(payload); });
	}

	/** txt.dat: short N, then N bytes: short charCount, chars, short keyCount, (key, offset, length) sorted. */
	static byte[] txtDat() throws IOException {
		StringBuilder pool = new StringBuilder();
		byte[] payload = data(o -> {
			for (String s : TEXT.values()) pool.append(s);
			o.writeShort(pool.length());
			o.writeChars(pool.toString());
			o.writeShort(TEXT.size());
			int off = 0;
			for (Map.Entry<Integer, String> e : TEXT.entrySet()) {
				o.writeShort(e.getKey()); o.writeShort(off); o.writeShort(e.getValue().length());
				off += e.getValue().length();
			}
		});
		if (payload.length > Short.MAX_VALUE) throw new IOException("txt.dat too large");
		return data(o -> { o.writeShort(payload.length); o.write(payload); });
	}

	// ---- sprites (GameData2 ids; /spr.idx + /spr.pkg, ImageSpec stream then SpriteData stream) ----

	/**
	 * frames: {x,y,w,h}; rows: one cell each, {left,top,right,bottom, frame,transform,dx,dy};
	 * groups: per action, steps {ticks,row}. The sheet is image SHEET + id.
	 */
	static void sprite(int id, int[][] frames, int[][] rows, int[][][] groups) throws IOException {
		spriteRes(id, data(o -> {
			o.writeUTF("s" + id); o.writeByte(1); o.writeShort(SHEET + id); o.writeBoolean(false);
			o.writeShort(frames.length);
			for (int[] f : frames) for (int v : f) o.writeShort(v);
			o.writeShort(rows.length);
			for (int[] r : rows) {
				for (int k = 0; k < 4; k++) o.writeShort(r[k]);
				o.writeBoolean(false); o.writeBoolean(false);
				o.writeShort(1); o.writeShort(r[4]); o.writeByte(r[5]); o.writeShort(r[6]); o.writeShort(r[7]);
			}
			o.writeShort(groups.length);
			for (int[][] g : groups) {
				o.writeUTF(""); o.writeShort(g.length);
				for (int[] s : g) { o.writeByte(s[0]); o.writeShort(s[1]); }
			}
		}));
	}

	/** A sprite row: body box C, optional attack reach A and hit box B ({l,t,r,b} or null), cells. */
	static final class Row {
		int[] c, a, b;
		int[][] cells;
	}

	/** cells: {frame, transform, dx, dy} each. */
	static Row row(int[] c, int[] a, int[] b, int[]... cells) {
		Row r = new Row();
		r.c = c; r.a = a; r.b = b; r.cells = cells;
		return r;
	}

	/**
	 * The general form: sheet = images (one id: single form; more: stacked vertically, frame y in
	 * the stacked sheet), frames {x,y,w,h}, rows, groups (per action, steps {ticks,row}).
	 */
	static void sprite(int id, int[] images, int[][] frames, Row[] rows, int[][][] groups) throws IOException {
		spriteRes(id, data(o -> {
			o.writeUTF(String.valueOf(id)); o.writeByte(images.length);
			for (int img : images) { o.writeShort(img); o.writeBoolean(false); }
			o.writeShort(frames.length);
			for (int[] f : frames) for (int v : f) o.writeShort(v);
			o.writeShort(rows.length);
			for (Row r : rows) {
				for (int v : r.c) o.writeShort(v);
				o.writeBoolean(r.a != null);
				if (r.a != null) for (int v : r.a) o.writeShort(v);
				o.writeBoolean(r.b != null);
				if (r.b != null) for (int v : r.b) o.writeShort(v);
				o.writeShort(r.cells.length);
				for (int[] c : r.cells) { o.writeShort(c[0]); o.writeByte(c[1]); o.writeShort(c[2]); o.writeShort(c[3]); }
			}
			o.writeShort(groups.length);
			for (int[][] g : groups) {
				o.writeUTF(""); o.writeShort(g.length);
				for (int[] st : g) { o.writeByte(st[0]); o.writeShort(st[1]); }
			}
		}));
	}

	/** A sprite on its own sheet SHEET + id. */
	static void sprite2(int id, int[][] frames, Row[] rows, int[][][] groups) throws IOException {
		sprite(id, new int[] { SHEET + id }, frames, rows, groups);
	}

	/**
	 * A sprite drawn on one strip: img (image SHEET + id) cut into frames fw px wide and as high as
	 * the strip; row f is frame f alone, with body box c, hit box b (or null), drawn from (dx, dy).
	 */
	static void strip(int id, BufferedImage img, int fw, int[] c, int[] b, int dx, int dy, int[][][] groups) throws IOException {
		image(SHEET + id, img);
		int n = img.getWidth() / fw;
		int[][] frames = new int[n][];
		Row[] rows = new Row[n];
		for (int f = 0; f < n; f++) {
			frames[f] = new int[] { fw * f, 0, fw, img.getHeight() };
			rows[f] = row(c, null, b, new int[] { f, 0, dx, dy });
		}
		sprite2(id, frames, rows, groups);
	}

	/** The centre of a map tile, where actors stand. */
	static int px(int tile) { return 16 * tile + 8; }

	// ---- font.bin (Font2): UTF order, byte height, byte widths, 1-bit LSB-first bitmap rows ----

	static byte[] fontBin() throws IOException {
		TreeSet<Character> set = new TreeSet<>();
		for (char c = 32; c < 127; c++) set.add(c);
		for (String base : new String[] { "a", "ă", "â", "e", "ê", "i", "o", "ô", "ơ", "u", "ư", "y" })
			for (String mark : new String[] { "", "\u0300", "\u0301", "\u0309", "\u0303", "\u0323" })
				for (String s : new String[] { base, base.toUpperCase() })
					set.add(Normalizer.normalize(s + mark, Normalizer.Form.NFC).charAt(0));
		for (char c : "đĐ—“”…".toCharArray()) set.add(c);
		for (String s : TEXT.values()) for (char c : s.toCharArray()) set.add(c);
		for (char c : GLYPHS.toString().toCharArray()) if (c >= 32) set.add(c);
		StringBuilder order = new StringBuilder();
		for (char c : set) order.append(c);
		Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10); // the device's small system font, which BitmapFont measures with
		BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = tmp.createGraphics().getFontMetrics(font);
		int h = Math.min(14, fm.getAscent() + fm.getDescent());
		int[] widths = new int[order.length()];
		for (int i = 0; i < widths.length; i++) widths[i] = fm.charWidth(order.charAt(i));
		int total = java.util.Arrays.stream(widths).sum();
		BufferedImage strip = new BufferedImage(total, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = strip.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		for (int i = 0, x = 0; i < widths.length; x += widths[i++]) g.drawString(String.valueOf(order.charAt(i)), x, fm.getAscent());
		g.dispose();
		return data(o -> {
			o.writeUTF(order.toString());
			o.writeByte(h);
			for (int w : widths) o.writeByte(w);
			int bit = 0, acc = 0;
			for (int y = 0; y < h; y++)
				for (int x = 0; x < total; x++) {
					if ((strip.getRGB(x, y) & 0x800000) != 0) acc |= 1 << bit;
					if (++bit == 8) { o.writeByte(acc); bit = 0; acc = 0; }
				}
			if (bit > 0) o.writeByte(acc);
		});
	}

	// ---- music: format-0 standard MIDI file, one note per beat ----

	static byte[] midi(int program, int beat, int[] notes) throws IOException {
		byte[] track = data(o -> {
			o.write(new byte[] { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 }); // 120 bpm
			o.write(new byte[] { 0, (byte) 0xC0, (byte) program });
			for (int n : notes) o.write(new byte[] { 0, (byte) 0x90, (byte) n, 100, (byte) beat, (byte) 0x80, (byte) n, 0 });
			o.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		});
		return data(o -> {
			o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(48);
			o.writeBytes("MTrk"); o.writeInt(track.length); o.write(track);
		});
	}

	// ---- low-level helpers ----

	/** PackageIndex archive: NAME.idx = short count, (UTF name, u16 size, int offset); NAME.pkg = entries. */
	static void pkg(String name, Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		save(name + ".idx", data(o -> {
			o.writeShort(entries.size());
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				if (e.getValue().length > 0xFFFF) throw new IOException(e.getKey() + " too large");
				o.writeUTF(e.getKey()); o.writeShort(e.getValue().length); o.writeInt(body.size());
				body.write(e.getValue());
			}
		}));
		save(name + ".pkg", body.toByteArray());
	}

	static BufferedImage box(int w, int h, int rgb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	static byte[] png(BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		return b.toByteArray();
	}

	static byte[] data(Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		body.write(o);
		o.flush();
		return b.toByteArray();
	}

	static void save(String name, byte[] bytes) throws IOException {
		File f = new File(OUT, name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
	}
}
