import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The story (issue 10): map 5, Thôn Trúc Lâm, reached from the bottom of map 2, with the scripts
 * that use every story command of ScriptRunner at least once: the entry (music, units, decal,
 * triggers), the intro cutscene (hero stopped, title card, camera pans, markers, notice, walk,
 * follow, waits, caption, map id), the sage's talk (keyed message, action, turns, choice, gold,
 * loot shower, inventory), the child's game (digit prompt, actor animation, his marker), the
 * shrine (scene, picture, picture sequence, scrolling text, colour wash, overlays, quake,
 * lightning, hide/show hero, demo, sub-script with a title, the ultimate skill, a ghost that comes
 * and goes), the trial (status text, monsters held and released, freeze with the treasure effect,
 * lock-on, timer, lent treasure, cleared banner) and the ending card. Trigger scripts reached while
 * walking stop the hero first (op 46 2): op 9 only blocks his keys.
 * <p>
 * Ids: map 5; roles 50 sage, 51 child, 52 ghost; sprite resources 35 decal (op 76), 44 marker (op
 * 53), 140 magic circle (op 51), 141 aura (op 20), 142 sage, 143 ghost; images 240-243 (ops 24,
 * 50); songs story.mid, shrine.mid; scripts st*.dat.
 */
public class StoryData extends DataGen {
	static final int MAP = 5;
	static final int DECAL = 35, MARKER_SPR = 44, CIRCLE = 140, AURA = 141, SAGE_SPR = 142, GHOST_SPR = 143;
	static final String HERO = WorldData.HERO_NAME, SAGE = "Trưởng lão", CHILD = "Tiểu đồng", GHOST = "Hồn ma",
			WOLF_A = "Sói hoang", WOLF_B = "Sói đầu đàn";

	static void add() throws IOException {
		images();
		sprites();
		roles();
		map(MAP, WorldData.mapBytes("Thôn Trúc Lâm", MAP5));
		song("story.mid", midi(73, 30, new int[] { 69, 72, 74, 76, 74, 72, 69, 67 }));
		song("shrine.mid", midi(19, 60, new int[] { 48, 55, 52, 55, 48, 53 }));
		scripts();
	}

	// ---- images: the shrine's pictures (op 24 and op 50) ----

	static void images() {
		image(240, picture(0x182848, 0x6080C0, "Bức họa cổ trong đền", 0));
		image(241, picture(0x302010, 0xC08040, "Ngày xưa, yêu sói tràn về thôn", 1));
		image(242, picture(0x102818, 0x40A060, "Vị hiệp sĩ trấn giữ đền cổ", 2));
		image(243, picture(0x281030, 0xA060C0, "Người đời sau sẽ nối bước", 3));
	}

	/** A 240x320 picture: a sky gradient, hills, a motif per kind and a caption band. */
	static BufferedImage picture(int top, int bottom, String caption, int kind) {
		BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setPaint(new GradientPaint(0, 0, new Color(top), 0, 320, new Color(bottom)));
		g.fillRect(0, 0, 240, 320);
		g.setColor(new Color(bottom).darker().darker());
		g.fillOval(-60, 200, 220, 200);
		g.fillOval(100, 220, 220, 180);
		g.setColor(new Color(0xF0E0A0));
		g.setStroke(new BasicStroke(3));
		switch (kind) {
			case 0: // the shrine
				g.fillPolygon(new int[] { 70, 120, 170 }, new int[] { 130, 90, 130 }, 3);
				g.fillRect(85, 130, 70, 60);
				g.setColor(new Color(top));
				g.fillRect(110, 150, 20, 40);
				break;
			case 1: // wolves' eyes
				for (int i = 0; i < 4; i++) {
					g.setColor(new Color(0xFF3020));
					g.fillOval(40 + 45 * i, 150 + 10 * (i % 2), 8, 5);
					g.fillOval(54 + 45 * i, 150 + 10 * (i % 2), 8, 5);
				}
				break;
			case 2: // the knight's sword
				g.drawLine(120, 60, 120, 200);
				g.drawLine(100, 170, 140, 170);
				break;
			default: // a rising sun
				g.fillOval(80, 90, 80, 80);
				break;
		}
		g.setColor(new Color(0, 0, 0));
		g.fillRect(0, 268, 240, 40);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
		g.drawString(caption, (240 - g.getFontMetrics().stringWidth(caption)) / 2, 292);
		g.dispose();
		return img;
	}

	// ---- sprites ----

	static void sprites() throws IOException {
		decal();
		marker();
		circle();
		aura();
		sageSprite();
		WorldData.figureSprite(GHOST_SPR, 0xA0C8FF);
	}

	/** 35: a rune on the ground (op 76), two colours in turn. */
	static void decal() throws IOException {
		BufferedImage img = new BufferedImage(48, 12, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		int[] c = { 0x40E0FF, 0xC080FF };
		for (int f = 0; f < 2; f++) {
			g.setColor(new Color(c[f]));
			g.setStroke(new BasicStroke(2));
			g.drawOval(24 * f + 1, 1, 22, 10);
			g.drawLine(24 * f + 12, 2, 24 * f + 12, 10);
		}
		g.dispose();
		image(SHEET + DECAL, img);
		int[] box = { -12, -12, 12, 0 };
		sprite2(DECAL, new int[][] { { 0, 0, 24, 12 }, { 24, 0, 24, 12 } },
				new Row[] { row(box, null, null, new int[] { 0, 0, -12, -12 }), row(box, null, null, new int[] { 1, 0, -12, -12 }) },
				new int[][][] { { { 6, 0 }, { 6, 1 } } });
	}

	/** 44: an exclamation mark over an actor (op 53) that bobs four times, then ends. */
	static void marker() throws IOException {
		BufferedImage img = new BufferedImage(8, 14, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(MARKER));
		g.fillRect(2, 0, 4, 9);
		g.fillRect(2, 11, 4, 3);
		g.dispose();
		image(SHEET + MARKER_SPR, img);
		int[] box = { -4, -14, 4, 0 };
		Row[] rows = { row(box, null, null, new int[] { 0, 0, -4, -18 }), row(box, null, null, new int[] { 0, 0, -4, -22 }) };
		int[][] steps = new int[8][];
		for (int i = 0; i < 8; i++) steps[i] = new int[] { 3, i % 2 };
		sprite2(MARKER_SPR, new int[][] { { 0, 0, 8, 14 } }, rows, new int[][][] { steps });
	}

	/** 140: a magic circle (op 51): group 0 grows once, group 1 glows in a loop. */
	static void circle() throws IOException {
		int s = 64;
		BufferedImage img = new BufferedImage(4 * s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setStroke(new BasicStroke(2));
		for (int f = 0; f < 4; f++) {
			int r = 16 + 16 * Math.min(f, 2);
			g.setColor(new Color(f == 3 ? 0xFFFFFF : 0x80E0FF));
			g.drawOval(s * f + (s - r) / 2, (s - r) / 2, r - 1, r - 1);
			g.drawOval(s * f + (s - r) / 2 + 6, (s - r) / 2 + 6, r - 13, r - 13);
			for (int k = 0; k < 6; k++) {
				double a = Math.PI * k / 3;
				g.fillRect((int) (s * f + s / 2 + Math.cos(a) * r / 2.6), (int) (s / 2 + Math.sin(a) * r / 2.6), 3, 3);
			}
		}
		g.dispose();
		strip(CIRCLE, img, s, new int[] { -32, -32, 32, 32 }, null, -s / 2, -s / 2,
				new int[][][] { { { 4, 0 }, { 4, 1 }, { 4, 2 }, { 6, 3 } }, { { 5, 2 }, { 5, 3 } } });
	}

	/** 141: a figure in a golden aura (op 20), facing down: three growing rings, played once. */
	static void aura() throws IOException {
		BufferedImage img = new BufferedImage(3 * 32, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int f = 0; f < 3; f++) {
			g.setColor(new Color(0xFFD700));
			g.setStroke(new BasicStroke(2));
			int r = 20 + 5 * f;
			g.drawOval(32 * f + (32 - r) / 2, 30 - r, r - 1, r - 1);
			WorldData.figure(g, 32 * f + 8, 6, NPC, 1);
		}
		g.dispose();
		int[][] once = { { 4, 0 }, { 4, 1 }, { 4, 2 }, { 4, 1 }, { 4, 2 } };
		strip(AURA, img, 32, WorldData.BODY, WorldData.BODY, -16, -30, new int[][][] { once, once });
	}

	/** 142: the sage in white, actions 0-3 facing 0-3 and 4-7 bowing (his hit action). */
	static void sageSprite() throws IOException {
		BufferedImage img = new BufferedImage(128, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int d = 0; d < 4; d++) {
			WorldData.figure(g, 16 * d, 0, 0xE8E8E8, d);
			WorldData.figure(g, 64 + 16 * d, 4, 0xE8E8E8, 0);
			g.setColor(new Color(0xC0C0C0));
			g.fillRect(16 * d + 5, 8, 6, 6); // beard
		}
		g.dispose();
		int[][][] groups = new int[8][][];
		for (int f = 0; f < 8; f++) groups[f] = f < 4 ? new int[][] { { 8, f } } : new int[][] { { 6, f }, { 6, f - 4 }, { 6, f } };
		strip(SAGE_SPR, img, 16, WorldData.BODY, WorldData.BODY, -8, -24, groups);
	}

	// ---- roles ----

	static void roles() throws IOException {
		role("role50.dat", sageRole());
		role("role51.dat", WorldData.unitRole(CHILD, WorldData.NPC_SPR, 0));
		role("role52.dat", WorldData.unitRole(GHOST, GHOST_SPR, 0));
	}

	/** The sage: WorldData.unitRole's layout with a bow as his hit action (state 4, op 82). */
	static byte[] sageRole() throws IOException {
		GLYPHS.append(SAGE);
		return data(o -> {
			o.writeShort(0); o.writeUTF(SAGE);
			o.write(WorldData.facing(SAGE_SPR, 1, 0)); // 1 walk
			o.write(WorldData.facing(SAGE_SPR, 0, 0)); // 2 idle
			o.write(WorldData.facing(SAGE_SPR, 0, 4)); // 4 hit: a bow
			o.write(WorldData.facing(SAGE_SPR, 0, 0)); // 5
			o.write(WorldData.facing(SAGE_SPR, 0, 0)); // 7
			o.writeShort(0); o.writeShort(0); o.writeShort(0); o.writeShort(0);
			o.writeShort(0); o.writeByte(0);
			o.writeShort(0); o.writeByte(0); o.writeShort(0);
			o.writeByte(0);
			o.writeByte(16);                           // marker over the head
			o.writeBoolean(false); o.writeBoolean(false); o.writeBoolean(false);
			o.writeBoolean(true); o.writeBoolean(false); o.writeBoolean(false);
			o.write(WorldData.NONE);
			o.writeShort(0); o.writeShort(0);
			o.writeShort(1); o.writeShort(0); o.writeShort(0);
		});
	}

	// ---- map 5 (WorldData's legend): the shrine north, the wall with its gap (row 9), the trial
	// floor west, the sage's square, the corridor south with the stairs back to map 2 ----

	static final String[] MAP5 = {
			"####################",
			"#......======......#",
			"#..T...======...T..#",
			"#......======......#",
			"#......======......#",
			"#.........,........#",
			"#..*......,.....*..#",
			"#.........,........#",
			"#.........,........#",
			"#######.......######",
			"#.........,........#",
			"#..====...,........#",
			"#..====,,,,....T...#",
			"#..====...,........#",
			"#.........,........#",
			"#..*......,.....*..#",
			"#.........,........#",
			"#..T......,........#",
			"#.........,........#",
			"#.........,........#",
			"#.........,........#",
			"#.........,....T...#",
			"#.........,........#",
			"#########.,.########",
			"#########.,.########",
			"#########.,.########",
			"#########.,.########",
			"#########.,.########",
			"#########SSS########",
			"####################" };

	// ---- scripts ----

	static void scripts() throws IOException {
		script("st_enter.dat", enter().build());
		script("st_intro.dat", intro().build());
		script("st_sage.dat", sage().build());
		script("st_child.dat", child().build());
		script("st_shrine.dat", shrine().build());
		script("st_vision.dat", vision().build());
		script("st_trial.dat", trial().build());
		script("st_wolf.dat", wolf().build());
	}

	/**
	 * From map 2: map 5, the hero in the corridor, the song, the people (the sage where the intro
	 * left him), the rune, the triggers.
	 */
	static Asm enter() {
		Asm a = new Asm().loadMap(MAP).place(HERO, px(10), px(26)).face(HERO, 0).show(HERO, true)
				.music("story.mid")
				.createUnit("role50.dat", SAGE, 1).place(SAGE, px(11), px(19))
				.ifCount("st_intro", Asm.NE, 0, "placed").place(SAGE, px(11), px(14)).label("placed")
				.show(SAGE, true).unitScript(SAGE, 0, "st_sage.dat")
				.createUnit("role51.dat", CHILD, 1).place(CHILD, px(6), px(19)).show(CHILD, true)
				.unitScript(CHILD, 0, "st_child.dat");
		a.op(76).s(px(9) + 8).s(px(3)).b(0);
		a.trigger("st_intro.dat", px(9), px(24), px(10), px(24), px(11), px(24));
		a.trigger("st_shrine.dat", px(7), px(9), px(8), px(9), px(9), px(9), px(10), px(9), px(11), px(9), px(12), px(9), px(13), px(9));
		a.trigger("st_trial.dat", px(7), px(12));
		a.trigger("w_to2.dat", px(9), px(28), px(10), px(28), px(11), px(28));
		return a.centerCamera(true);
	}

	/** Op 8: a title card, one line per entry of lines, each in its colour. */
	static Asm title(Asm a, String title, boolean skippable, String[] lines, int[] colours) {
		StringBuilder all = new StringBuilder();
		for (String l : lines) all.append(l);
		GLYPHS.append(all);
		a.op(8).utf(title).s(all.length());
		for (int i = 0; i < all.length(); i++) a.s(all.charAt(i));
		a.s(lines.length);
		for (int i = 0, at = 0; i < lines.length; at += lines[i].length(), i++) a.s(at).s(at + lines[i].length() - 1).i(colours[i]).z(i == 0);
		return a.b(0).b(0).z(skippable);
	}

	static Asm wait(Asm a, int frames) { return a.op(42).s(frames); }
	static Asm pan(Asm a, int x, int y) { return a.op(18).s(x).s(y).z(false); }

	/** The first steps into the village: the sage calls the hero. */
	static Asm intro() {
		Asm a = new Asm().ifCount("st_intro", Asm.EQ, 0, "end").setCount("st_intro", 1);
		a.op(46).b(2).op(9).z(true).op(10).z(true);
		title(a, "Chương một", true, new String[] { "Thôn Trúc Lâm", "Nơi yêu sói quấy nhiễu", "Bấm 5 để tiếp" },
				new int[] { 0xFFD700, 0xFFFFFF, 0x80C0FF });
		pan(a, px(11), px(19));
		a.op(53).b(1).utf(SAGE).b(0);
		a.op(79).i(50).i(1).utf("Trưởng lão: Người trẻ tuổi, lại đây!");
		a.op(96).z(true).utf(SAGE);
		a.op(7).s(1).utf(SAGE).s(px(11)).s(px(14));
		a.op(96).z(false).utf("");
		wait(a, 15);
		pan(a, px(10), px(3));
		a.op(95).utf("Đền cổ phía bắc");
		wait(a, 30);
		a.op(85).s(MAP);
		a.say("Hãy nói chuyện với Trưởng lão.");
		return a.op(9).z(false).op(10).z(false).label("end");
	}

	/** Talking to the sage: the first time his errand and gifts, at the end the ending card. */
	static Asm sage() {
		Asm a = new Asm().ifCount("st_sage", Asm.EQ, 0, "second")
				.say("Trưởng lão: Ta đợi cháu đã lâu.")
				.sayKey("Bấm phím 1 để cúi chào Trưởng lão.", 1)
				.state(SAGE, 4);
		a.op(89).s(2).utf(SAGE).s(2).utf(CHILD).s(3);
		a.choice("Cháu giúp thôn chứ?", "st_ans", "Giúp", "Từ chối")
				.ifCount("st_ans", Asm.EQ, 0, "refuse")
				.setCount("st_sage", 1)
				.say("Tốt lắm! Đây là lộ phí.");
		a.op(49).utf(CHILD).z(true);
		a.op(43).z(true).s(9).s(300);
		a.op(100).s(px(11)).s(px(14)).b(3).s(17).s(-50).s(-50);
		a.op(101).z(true);
		a.say("Đền cổ ở phía bắc, bãi thử thách ở phía tây. Xem hành trang đi.");
		a.op(83).z(true);
		a.jump("end");
		a.label("refuse").say("Khi nào sẵn sàng thì quay lại.").jump("end");
		a.label("second").ifCount(13, "st_shrine_ok", Asm.NE, 0, "notyet")
				.ifCount("st_trial_ok", Asm.NE, 0, "notyet")
				.ifCount("st_end", Asm.EQ, 0, "after")
				.setCount("st_end", 1)
				.say("Trưởng lão: Cháu đã vượt qua mọi thử thách! Trả lại pháp bảo cho ta nhé.");
		a.op(60).s(1);
		a.op(84).b(10);
		a.say("Câu chuyện Thôn Trúc Lâm đã khép lại, nhưng hành trình vẫn tiếp tục.").jump("end");
		a.label("after").say("Trưởng lão: Đi đường bình an.").jump("end");
		a.label("notyet").say("Trưởng lão: Đền cổ ở phía bắc, bãi thử thách ở phía tây.");
		return a.label("end");
	}

	/** The child's game: press the digit shown; then he glows with joy. */
	static Asm child() {
		Asm a = new Asm().say("Tiểu đồng: Chơi đoán phím nhé! Bấm đúng phím số hiện ra.");
		a.op(81).b(0);
		a.op(20).z(true).s(1).utf(CHILD).s(AURA).s(0);
		a.op(39).s(1).utf(CHILD);
		a.op(49).utf(CHILD).z(false);
		return a.addCount("st_game", 1).say("Tiểu đồng: Giỏi quá!");
	}

	/** Through the gap in the wall: the shrine's pictures, its legend and its vision. */
	static Asm shrine() {
		Asm a = new Asm().ifCount("st_shrine", Asm.EQ, 0, "end").setCount("st_shrine", 1);
		a.op(46).b(2).op(9).z(true);
		a.op(33).z(false);
		a.op(24).s(240);
		a.op(50).s(3).s(241).s(242).s(243);
		String[] legend = { "Truyền thuyết đền cổ", "", "Ngày xưa yêu sói tràn về,", "một hiệp sĩ trấn giữ đền này.",
				"Ai vượt qua thử thách", "sẽ nhận được lời tiên tri." };
		a.op(55).b(legend.length);
		for (String l : legend) a.utf(l);
		a.b(1).s(0).s(legend[0].length() - 1).i(0xFFD700).s(0);
		a.op(33).z(true);
		a.music("shrine.mid");
		pan(a, px(9) + 8, px(3));
		a.op(94).z(true).b(45).i(0x102060);
		a.op(51).s(CIRCLE).s(0).s(px(9) + 8).s(px(3)).z(true).z(true);
		a.op(51).s(CIRCLE).s(1).s(px(9) + 8).s(px(3)).z(true).z(false);
		a.createUnit("role52.dat", GHOST, 1).place(GHOST, px(9) + 8, px(4)).show(GHOST, true);
		a.op(97).z(true).s(1);
		wait(a, 30);
		a.op(97).z(false).s(1);
		a.op(97).z(true).s(2);
		wait(a, 40);
		a.op(97).z(false).s(2);
		a.op(80).utf(GHOST);
		a.op(52);
		a.op(94).z(false).b(0).i(0);
		a.centerCamera(false);
		a.op(78).z(false);
		wait(a, 12);
		a.op(78).z(true);
		a.say("Một giấc mơ kỳ lạ... (bấm 5 để tỉnh)");
		a.op(91);
		a.op(27).utf("st_vision.dat").utf("Nhận được lời tiên tri của đền cổ.");
		a.op(33).z(true);
		a.op(34).z(true).s(2).s(0);
		a.music("story.mid");
		a.setCount("st_shrine_ok", 1);
		return a.op(9).z(false).label("end");
	}

	/** The vision, run as a sub-script by the shrine: a title card that closes by itself. */
	static Asm vision() {
		Asm a = new Asm();
		title(a, "Lời tiên tri", false, new String[] { "Kẻ nào hạ được sói đầu đàn", "sẽ giữ yên thôn Trúc Lâm" },
				new int[] { 0xFFFFFF, 0xFFD700 });
		return a.op(46).b(2);
	}

	/** The trial floor: two wolves that hide, come back, are frozen by the sage's treasure, and fight. */
	static Asm trial() {
		Asm a = new Asm().ifCount("st_trial", Asm.EQ, 0, "end").setCount("st_trial", 1);
		a.op(46).b(2);
		a.op(92).utf("Thử thách: hạ hai con sói");
		wolf(a, WOLF_A, px(4), px(11));
		wolf(a, WOLF_B, px(5), px(13));
		a.op(19).utf(WOLF_A).z(false);
		a.op(87).utf(WOLF_A).z(true).s(0).utf("");
		a.say("Sói! Chúng lẩn vào bụi rậm...");
		a.op(57).z(false);
		wait(a, 20);
		a.op(57).z(true);
		a.op(60).s(99);
		a.say("Trưởng lão cho mượn pháp bảo: định thân hai con sói!");
		a.op(93);
		a.op(64).utf("role41.dat").b(2).s(px(7)).s(px(11)).s(px(7)).s(px(13));
		a.op(67).z(true);
		a.op(38).z(true).i(90);
		return a.say("Hạ hai con sói trong 90 giây!").label("end");
	}

	static void wolf(Asm a, String name, int x, int y) {
		a.createUnit("role" + CombatData.ROLE_WOLF + ".dat", name, 1);
		a.op(88).utf(name).s(1).utf("");
		a.op(5).utf(name).s(x).s(y).z(false);
		a.show(name, true).unitScript(name, 1, "st_wolf.dat");
	}

	/** A wolf of the trial died: the second one ends the trial. */
	static Asm wolf() {
		Asm a = new Asm().addCount("st_wolves", 1).ifCount("st_wolves", Asm.GE, 2, "end");
		a.op(38).z(false).i(0);
		a.op(92).utf("");
		a.op(67).z(false);
		a.op(36).z(true);
		a.setCount("st_trial_ok", 1);
		return a.say("Thử thách hoàn thành! Về gặp Trưởng lão.").label("end");
	}
}
