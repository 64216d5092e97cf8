import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The mini-games (script op 86): the pipe puzzle, the fortune wheel and the battle. Map 4, the
 * gate yard, is reached from map 2 (trigger mg_enter.dat); three keepers there open the games.
 * <p>
 * Ids: sprite resources 1 (the shooter hero, group 49), 16 (the wave enemy), 42 (boss hit
 * sparkle), 105 (the boss), 170-172 keepers; images 64, 71, 73, 77 (frames), 145, 147, 149
 * (pipes), 194-197, 207, 238 (battle); roles 70-72; items 21, 30, 32-36, 38, 81 (wheel slots), 37 (sword);
 * scripts mg*.dat; map 4.
 */
public class MiniData extends DataGen {
	static final int MAP = 4, SWORD = 37;
	static final String HERO_LABEL = WorldData.HERO_NAME, PIPE = "Thủy sư", WHEEL = "Thương nhân", FIGHT = "Võ sư";
	/** Counter the mini-games set to 1 on a win (op 86 resets it). */
	static final String PASSED = "Qua cửa trò chơi";

	static void add() throws IOException {
		texts();
		puzzleImages();
		wheelImages();
		battleImages();
		battleSprites();
		keepers();
		items();
		map(MAP, WorldData.mapBytes("Sân Thử Thách", MAP4));
		song("yard.mid", midi(56, 30, new int[] { 60, 67, 64, 67, 72, 67 }));
		scripts();
	}

	// ---- texts ----

	static void texts() {
		text(99, "Bắt đầu");
		text(176, "Không phải ô này, hãy chọn ô đang nháy đỏ.");
		text(177, "Tiếp thủy Quản: trượt ống vào ô trống để dẫn nước từ bên trái sang bên phải. Bấm phím 5.");
		text(178, "Tốt! Mỗi lần trượt tốn một lượt, số lượt còn lại ở trên bàn.");
		text(179, "Trượt tiếp các ô nháy đỏ để nối ống tới đích.");
		text(193, "Chọn ô nháy đỏ cạnh ô trống rồi bấm phím 5 để trượt.");
		if (!TEXT.containsKey(132)) text(132, "Bạn đã tử trận. Hồi sinh tại chỗ? (Không: về trình đơn chính)");
	}

	// ---- images ----

	static BufferedImage argb(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	/** A filled box with a lighter rim. */
	static BufferedImage framed(int w, int h, int fill, int rim) {
		BufferedImage img = box(w, h, fill);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rim));
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawRect(1, 1, w - 3, h - 3);
		g.dispose();
		return img;
	}

	static final int WATER = 0x30A0F0, DRY = 0x808080;

	/** 147: pipe types 1-6 in 28-px columns, row 0 full of water (lit), row 28 dry. */
	static void puzzleImages() {
		BufferedImage pipes = argb(168, 56);
		Graphics2D g = pipes.createGraphics();
		// open sides per type: up, down, left, right
		boolean[][] open = { { false, true, true, false }, { true, true, false, false }, { false, true, false, true },
				{ true, false, false, true }, { true, false, true, false }, { false, false, true, true } };
		for (int t = 0; t < 6; t++)
			for (int lit = 0; lit < 2; lit++) {
				int x = 28 * t, y = 28 * lit;
				g.setColor(new Color(0x504030));
				g.fillRect(x, y, 28, 28);
				g.setColor(new Color(lit == 0 ? WATER : DRY));
				g.fillRect(x + 10, y + 10, 8, 8);
				if (open[t][0]) g.fillRect(x + 10, y, 8, 14);
				if (open[t][1]) g.fillRect(x + 10, y + 14, 8, 14);
				if (open[t][2]) g.fillRect(x, y + 10, 14, 8);
				if (open[t][3]) g.fillRect(x + 14, y + 10, 14, 8);
			}
		g.dispose();
		image(147, pipes);
		// 145: (0,0) the dry goal, (0,26) the spring; the filled goal is the spring mirrored.
		BufferedImage ends = argb(26, 52);
		g = ends.createGraphics();
		g.setColor(new Color(DRY));
		g.fillOval(8, 4, 18, 18);
		g.fillRect(0, 9, 12, 8);
		g.setColor(new Color(WATER));
		g.fillOval(0, 30, 18, 18);
		g.fillRect(14, 35, 12, 8);
		g.dispose();
		image(145, ends);
		image(149, framed(28, 28, 0x201810, 0x302820));
		image(64, framed(22, 22, 0x302818, 0xC8A050));
		image(71, framed(36, 10, 0x806030, 0xE0C070));
	}

	static void wheelImages() {
		image(73, framed(30, 30, 0x3A3020, 0xA08050));
		BufferedImage pointer = argb(32, 32);
		Graphics2D g = pointer.createGraphics();
		g.setColor(new Color(0xFFE040));
		g.setStroke(new BasicStroke(3));
		g.drawRect(1, 1, 29, 29);
		g.dispose();
		image(77, pointer);
	}

	/** The shooter: background 194, walls 195 (two 20-px halves), wall edge 196, shots 197 and 207, HP icon 238. */
	static void battleImages() {
		BufferedImage bg = box(200, 40, 0x182838);
		Graphics2D g = bg.createGraphics();
		g.setColor(new Color(0x223850));
		g.fillRect(20, 6, 30, 4);
		g.fillRect(120, 24, 50, 4);
		g.dispose();
		image(194, bg);
		BufferedImage wall = box(40, 40, 0x505A40);
		g = wall.createGraphics();
		g.setColor(new Color(0x3A4230));
		g.drawLine(0, 20, 39, 20);
		g.drawLine(10, 0, 10, 20);
		g.drawLine(30, 20, 30, 39);
		g.dispose();
		image(195, wall);
		image(196, box(4, 40, 0x2A3020));
		BufferedImage shot = argb(4, 10);
		g = shot.createGraphics();
		g.setColor(new Color(0xFFFFA0));
		g.fillRect(0, 0, 4, 10);
		g.dispose();
		image(197, shot);
		BufferedImage orb = argb(8, 8);
		g = orb.createGraphics();
		g.setColor(new Color(0xFF40C0));
		g.fillOval(0, 0, 8, 8);
		g.dispose();
		image(207, orb);
		BufferedImage heart = argb(12, 12);
		g = heart.createGraphics();
		g.setColor(new Color(0xE02030));
		g.fillOval(0, 0, 7, 7);
		g.fillOval(5, 0, 7, 7);
		g.fillPolygon(new int[] { 0, 12, 6 }, new int[] { 4, 4, 12 }, 3);
		g.dispose();
		image(238, heart);
	}

	// ---- sprites ----

	/** One step per listed row: {ticks, row}. */
	static int[][] steps(int ticks, int... rows) {
		int[][] s = new int[rows.length][];
		for (int i = 0; i < rows.length; i++) s[i] = new int[] { ticks, rows[i] };
		return s;
	}

	static void battleSprites() throws IOException {
		// 1: the hero seen from behind, flying up; BattleScreen plays group 49 only (groups 0-48 the same frame).
		BufferedImage hero = argb(16, 24);
		Graphics2D g = hero.createGraphics();
		g.setColor(new Color(HERO));
		g.fillRect(3, 9, 10, 15);
		g.setColor(new Color(0x202020));
		g.fillOval(3, 1, 10, 9);
		g.setColor(new Color(0xE0E0F0));
		g.fillRect(7, 0, 2, 10);
		g.dispose();
		int[][][] groups = new int[50][][];
		for (int i = 0; i < 50; i++) groups[i] = steps(1, 0);
		strip(1, hero, 16, new int[] { -8, -12, 8, 12 }, null, -8, -12, groups);

		// 16: the wave enemy, centred: frames 0-3 floating, 4 hit flash, 5-7 burst.
		BufferedImage imp = argb(128, 16);
		g = imp.createGraphics();
		for (int f = 0; f < 4; f++) {
			g.setColor(new Color(MONSTER));
			g.fillOval(16 * f + 2, 2 + (f & 1), 12, 12);
			g.setColor(Color.YELLOW);
			g.fillRect(16 * f + 5, 6 + (f & 1), 2, 2);
			g.fillRect(16 * f + 9, 6 + (f & 1), 2, 2);
		}
		g.setColor(Color.WHITE);
		g.fillOval(64 + 2, 2, 12, 12);
		for (int f = 0; f < 3; f++) {
			int r = 6 + 4 * f;
			g.setColor(new Color(0xFFA020));
			g.drawOval(80 + 16 * f + 8 - r / 2, 8 - r / 2, r, r);
		}
		g.dispose();
		groups = new int[18][][];
		for (int i = 0; i < 18; i++) groups[i] = steps(1, 0, 1, 2, 3);
		groups[13] = steps(1, 4, 4);
		groups[17] = steps(1, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7);
		strip(16, imp, 16, new int[] { -8, -8, 8, 8 }, null, -8, -8, groups);

		// 105: the boss "Yêu Tiên", 40x56 standing on its origin: group 0 idle, 2 hit, 3 attack (17 steps, the beam on 16).
		BufferedImage boss = argb(120, 56);
		g = boss.createGraphics();
		int[] tint = { 0xB040C0, 0xFFFFFF, 0xE060F0 };
		for (int f = 0; f < 3; f++) {
			g.setColor(new Color(tint[f]));
			g.fillOval(40 * f + 6, 0, 28, 24);
			g.fillRect(40 * f + 4, 20, 32, 36);
			g.setColor(Color.BLACK);
			g.fillRect(40 * f + 13, 9, 4, 4);
			g.fillRect(40 * f + 23, 9, 4, 4);
		}
		g.dispose();
		int[] attack = new int[17];
		for (int i = 0; i < 17; i++) attack[i] = i < 12 ? 0 : 2;
		strip(105, boss, 40, new int[] { -20, -56, 20, 0 }, null, -20, -56,
				new int[][][] { steps(2, 0), steps(2, 0), steps(1, 1, 0, 1), steps(1, attack) });

		// 42: the sparkle around the boss while it is hit (group 1).
		BufferedImage spark = argb(36, 12);
		g = spark.createGraphics();
		g.setColor(Color.WHITE);
		for (int f = 0; f < 3; f++) {
			int r = 4 + 4 * f;
			g.drawLine(12 * f + 6 - r / 2, 6, 12 * f + 6 + r / 2 - 1, 6);
			g.drawLine(12 * f + 6, 6 - r / 2, 12 * f + 6, 6 + r / 2 - 1);
		}
		g.dispose();
		strip(42, spark, 12, new int[] { -6, -6, 6, 6 }, null, -6, -6, new int[][][] { steps(1, 0), steps(1, 0, 1, 2) });
	}

	/** The three keepers: standing figures, roles 70-72 (the world's unit role form). */
	static void keepers() throws IOException {
		WorldData.figureSprite(170, WATER);
		WorldData.figureSprite(171, 0xE0B020);
		WorldData.figureSprite(172, 0xC02020);
		role("role70.dat", WorldData.unitRole(PIPE, 170, 16));
		role("role71.dat", WorldData.unitRole(WHEEL, 171, 16));
		role("role72.dat", WorldData.unitRole(FIGHT, 172, 16));
	}

	// ---- items: the wheel's slots that no other section gives ----

	static void items() throws IOException {
		// 21, 30, 32 and 33 are used at once when the wheel lands on them (SkillEffect.applyToPlayer).
		item(21, 0, "Sinh Mệnh Đan", "Tăng 50 sinh mệnh tối đa.", 2, 2000, 2, extra(effect(4, 50)), 0, 2);
		item(30, 0, "Nội Lực Đan", "Tăng 30 nội lực tối đa.", 2, 2000, 2, extra(effect(5, 30)), 1, 2);
		item(32, 0, "Lực Đan", "Tăng 5 công.", 3, 3000, 3, extra(effect(6, 5)), 2, 2);
		item(33, 0, "Thủ Đan", "Tăng 5 thủ.", 3, 3000, 3, extra(effect(7, 5)), 3, 2);
		item(34, 0, "Tiểu Hoàn Đan", "Hồi 80 sinh mệnh.", 0, 30, 0, extra(effect(0, 80)), 4, 2);
		item(35, 0, "Tiểu Nội Đan", "Hồi 60 nội lực.", 0, 30, 0, extra(effect(2, 60)), 5, 2);
		item(36, 7, "Ngọc Bội", "Ngọc quý, bán được nhiều tiền.", 1, 500, 1, extra(), 6, 2);
		item(38, 0, "Kim Sang Dược", "Hồi 300 sinh mệnh.", 1, 120, 1, extra(effect(0, 300)), 7, 2);
		item(81, 7, "Hồi Xuân Thảo", "Thảo dược hiếm.", 0, 60, 0, extra(), 0, 3);
		// The fight keeper's gift: the battle's enemies take 1000 damage, far above a new hero's hit.
		item(SWORD, 1, "Phá Yêu Kiếm", "Kiếm của Võ sư, tăng 150 công.", 1, 3000, 1, extra(effect(6, 150)), 1, 3);
	}

	// ---- map 4: the gate yard ----

	/** 16 x 20: the stairs back to map 2 at (8,1), the hero arrives at (8,3); keepers at (4,8), (8,6), (12,8). */
	static final String[] MAP4 = {
			"################",
			"#.......S......#",
			"#.......,......#",
			"#.......,......#",
			"#.......,...*..#",
			"#..*....,......#",
			"#.......,......#",
			"#.......,......#",
			"#.......,......#",
			"#..,,,,,,,,,,..#",
			"#.......,......#",
			"#.......,...b..#",
			"#..T....,......#",
			"#.......,......#",
			"#.......,......#",
			"#..*....,...*..#",
			"#.......,......#",
			"#..............#",
			"#..............#",
			"################" };

	// ---- scripts ----

	static void scripts() throws IOException {
		Asm s = new Asm().loadMap(MAP).place(HERO_LABEL, px(8), px(3)).face(HERO_LABEL, 1).show(HERO_LABEL, true).music("yard.mid");
		keeper(s, "role70.dat", PIPE, 4, 8, "mg_pipe.dat");
		keeper(s, "role71.dat", WHEEL, 8, 6, "mg_wheel.dat");
		keeper(s, "role72.dat", FIGHT, 12, 8, "mg_fight.dat");
		s.trigger("w_to2.dat", px(8), px(1)).centerCamera(true)
				.ifCount("Đến Sân Thử Thách", Asm.EQ, 0, "end").setCount("Đến Sân Thử Thách", 1)
				.say("Sân Thử Thách: ba cửa trò chơi. Cả sân được vào cửa miễn phí ba lần (đĩa may mắn không tính), sau đó mỗi lần phải trả 10000 tiền.")
				.label("end");
		script("mg_enter.dat", s.build());

		// The pipe keeper: the rewards (op 100); the first time the tutorial level 0, later a level to
		// choose; the gate (op 86 kind 0); then the counter.
		Asm p = new Asm().op(100).s(px(4)).s(px(8)).b(2).s(17).s(34)
				.ifCount("Tiếp thủy Quản giáo học", Asm.NE, 0, "first")
				.choice("Thủy sư: Chọn cửa Tiếp thủy Quản", "mg_level", "Cửa có gợi ý", "Cửa khó", "Thôi")
				.ifCount("mg_level", Asm.EQ, 2, "go").say("Khi nào muốn thử thì quay lại.").jump("end")
				.label("go").ifCount("mg_level", Asm.EQ, 0, "hard");
		p.op(86).b(0).b(1).jump("result");
		p.label("hard").op(86).b(0).b(2).jump("result");
		p.label("first").say("Thủy sư: Lần đầu, ta chỉ cách chơi.").op(86).b(0).b(0);
		script("mg_pipe.dat", result(p).build());

		// The wheel merchant: limited spins, then paid ones (op 86 kind 1, -1).
		script("mg_wheel.dat", new Asm().say("Thương nhân: Quay đĩa thử vận may! Ba lần hạn chế, sau đó mỗi lần tốn tiền.")
				.op(86).b(1).b(-1).say("Thương nhân: Hẹn gặp lại.").build());

		// The fight keeper: the wave (kind 2, type 1) or the boss stage (type 0), then the yard's song
		// again in place of the battle's.
		Asm f = new Asm().op(100).s(px(12)).s(px(8)).b(2).s(38).s(36)
				.ifCount("Quà Võ sư", Asm.EQ, 0, "gifted")
				.say("Võ sư: Yêu quái trong trận dày da lắm, cầm thanh kiếm này mà dùng.").give(SWORD, 1, 1)
				.setCount("Quà Võ sư", 1).label("gifted")
				.choice("Võ sư: Chọn trận", "mg_fight", "Diệt 15 yêu quái", "Đấu Yêu Tiên", "Thôi")
				.ifCount("mg_fight", Asm.EQ, 2, "go").say("Khi nào muốn đấu thì quay lại.").jump("end")
				.label("go").ifCount("mg_fight", Asm.EQ, 0, "boss");
		f.op(86).b(2).b(1).music("yard.mid").jump("result");
		f.label("boss").op(86).b(2).b(0).music("yard.mid");
		script("mg_fight.dat", result(f).build());
	}

	/** Creates a keeper at tile (col, row) who talks with script file. */
	static void keeper(Asm s, String role, String name, int col, int row, String file) {
		s.createUnit(role, name, 1).place(name, px(col), px(row)).show(name, true).unitScript(name, 0, file);
	}

	/** After the gate: a win showers the rewards of op 100 on the hero (op 101), a loss or an exit clears them. */
	static Asm result(Asm a) {
		return a.label("result").ifCount(PASSED, Asm.NE, 0, "lost")
				.say("Qua cửa! Phần thưởng của ngươi đây.").op(101).z(true).jump("end")
				.label("lost").say("Chưa qua cửa. Lần sau cố lên.")
				.label("end").op(101).z(false);
	}
}
