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
 * java -Djava.awt.headless=true tools/DataGen.java
 */
public class DataGen {
	static final File OUT = new File("src/main/resources");

	// Placeholder colours, one per kind of art.
	static final int UI = 0xC8A050, BUTTON = 0x8B5A2B, BOARD = 0x6B4226, BACKDROP = 0x20304A,
			SPARKLE = 0xFFF0A0, MARKER = 0xFFD700, LOGO = 0x3060C0, EFFECT = 0x40E0D0;
	/** Image ids of sprite sheets: SHEET + sprite resource id. */
	static final int SHEET = 1000;

	static final TreeMap<Integer, String> TEXT = new TreeMap<>();
	static final TreeMap<Integer, BufferedImage> IMAGES = new TreeMap<>();
	static final LinkedHashMap<String, byte[]> SPRITES = new LinkedHashMap<>();

	interface Body { void write(DataOutputStream o) throws IOException; }

	public static void main(String[] args) throws Exception {
		texts();
		menuImages();
		loaderSprite();
		save("txt.dat", txtDat());
		save("images.dat", data(o -> {
			o.writeShort(IMAGES.size());
			for (int id : IMAGES.keySet()) { o.writeShort(id); o.writeUTF("i" + id + ".png"); o.writeUTF(""); }
		}));
		for (Map.Entry<Integer, BufferedImage> e : IMAGES.entrySet()) save("i" + e.getKey() + ".fs", png(e.getValue()));
		save("logo.fs", "logo.png".getBytes("UTF-8"));
		save("logo.png", png(box(120, 60, LOGO)));
		save("font.bin", fontBin());
		LinkedHashMap<String, byte[]> music = new LinkedHashMap<>();
		music.put("main.mid", midi(0, 40, new int[] { 60, 64, 67, 72, 67, 64 }));
		music.put("fight.mid", midi(30, 20, new int[] { 57, 57, 60, 57, 62, 60 }));
		pkg("music", music);
		pkg("spr", SPRITES);
		save("items.dat", data(o -> o.writeShort(0)));
		save("m.mission", data(o -> o.writeShort(0)));
	}

	// ---- texts (StringTable ids) ----

	static void texts() {
		TEXT.put(0, "Bật âm thanh?");
		TEXT.put(1, "Có");
		TEXT.put(2, "Không");
		TEXT.put(4, "Đang tải...");
		TEXT.put(5, "Phím 5: tấn công, bấm liền ra liên chiêu.");
		TEXT.put(6, "Phím 3: tuyệt kỹ kết liễu.");
		TEXT.put(8, "Phím 9: chiêu tối thượng.");
		TEXT.put(9, "Phím 7: đổi thần binh.");
		TEXT.put(12, "Nói chuyện với mọi người để nhận nhiệm vụ.");
		TEXT.put(16, "Mở rương để nhận vật phẩm.");
		TEXT.put(17, "Nâng cấp trang bị để mạnh hơn.");
		TEXT.put(18, "Nhớ lưu trò chơi thường xuyên.");
		TEXT.put(19, "Thuốc tự động dùng khi máu thấp.");
		TEXT.put(20, "Đánh quái để lên cấp.");
		TEXT.put(27, "Đồng ý");
		TEXT.put(28, "Trở về");
		TEXT.put(35, "Cấp");
		TEXT.put(53, "Thoát");
		TEXT.put(66, "Trống");
		TEXT.put(71, "Âm lượng");
		TEXT.put(72, "Phím 2, 4, 6, 8 để di chuyển. Phím 5 để tấn công và nói chuyện. Phím 3 dùng tuyệt kỹ,"
				+ " phím 9 dùng chiêu tối thượng, phím 7 đổi thần binh. Phím mềm trái mở trình đơn.");
		TEXT.put(83, "Tiền");
		TEXT.put(103, "Chưa có dữ liệu lưu!");
		TEXT.put(104, "Có tải trò chơi đã lưu không?");
		TEXT.put(110, "Tạm dừng, bấm phím để chơi tiếp");
		TEXT.put(143, "Chọn bản lưu");
	}

	/** short N, then N bytes: short charCount, chars, short keyCount, (key, offset, length) sorted. */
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

	// ---- images (ImageBank ids) ----

	static void menuImages() {
		IMAGES.put(51, box(72, 22, BUTTON));    // soft-key button plate
		IMAGES.put(56, box(240, 12, UI));       // banner strip (MapView)
		IMAGES.put(59, box(10, 10, MARKER));    // slot-row marker
		IMAGES.put(199, box(12, 12, UI));       // popup/board corner
		IMAGES.put(210, box(21, 34, UI));       // arrow (0,0,21,29) + flash (2,29,10,5)
		IMAGES.put(213, box(240, 320, BACKDROP)); // title background
		IMAGES.put(215, box(17, 24, SPARKLE));  // sparkles (0,0,5,5) (5,0,7,7) (0,7,17,17)
		String[] items = { "Trò chơi mới", "Tiếp tục", "Âm thanh", "Trợ giúp", "Giới thiệu", "Thoát" };
		BufferedImage board = box(140, 30 * items.length, BOARD); // menu board, one 30-px frame per item
		Graphics2D g = board.createGraphics();
		g.setFont(new Font(Font.DIALOG, Font.BOLD, 13));
		for (int i = 0; i < items.length; i++) {
			g.setColor(Color.BLACK);
			g.drawRect(0, 30 * i, 139, 29);
			g.setColor(Color.WHITE);
			g.drawString(items[i], (140 - g.getFontMetrics().stringWidth(items[i])) / 2, 30 * i + 20);
		}
		g.dispose();
		IMAGES.put(218, board);
	}

	// ---- sprites (GameData2 ids; /spr.idx + /spr.pkg, ImageSpec stream then SpriteData stream) ----

	/** 106: the menu loader, a 12x12 block stepping right in four places, drawn at origin (78,248). */
	static void loaderSprite() throws IOException {
		IMAGES.put(SHEET + 106, box(12, 12, EFFECT));
		int[][] rows = new int[4][];
		int[][] steps = new int[4][];
		for (int i = 0; i < 4; i++) {
			rows[i] = new int[] { 24 * i, -12, 24 * i + 12, 0, 0, 0, 24 * i, -12 };
			steps[i] = new int[] { 3, i };
		}
		sprite(106, new int[][] { { 0, 0, 12, 12 } }, rows, new int[][][] { steps });
	}

	/**
	 * frames: {x,y,w,h}; rows: one cell each, {left,top,right,bottom, frame,transform,dx,dy};
	 * groups: per action, steps {ticks,row}. The sheet is image SHEET + id.
	 */
	static void sprite(int id, int[][] frames, int[][] rows, int[][][] groups) throws IOException {
		SPRITES.put(String.valueOf(id), data(o -> {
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
		StringBuilder order = new StringBuilder();
		for (char c : set) order.append(c);
		Font font = new Font(Font.DIALOG, Font.PLAIN, 11);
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

	// ---- helpers ----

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
