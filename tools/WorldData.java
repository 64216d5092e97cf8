import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The world: the new-game script ts1.dat, the hero (role1.dat), an NPC, a chest and a door, maps 1
 * and 2 with their trigger scripts, the world screen's sprites and tiles, and their texts.
 * <p>
 * Ids: sprite resources 2 hero, 3 NPC, 4 chest, 5 door, 6 tree, 65 hero hit/heal, 94 unit spawn,
 * 107-113 world effects; images 201 NPC marker strip, 252 hero shadow, 300 ground tiles, 301
 * overlay tiles, 2002 the hero's second sheet; roles 1 hero, 3 NPC, 4 chest, 5 door; items 0 fist,
 * 40 bronze key, 41 steamed bun; scripts ts1.dat, w*.dat; maps 1 and 2.
 * <p>
 * Positions are pixels, 16 per tile; actors stand at (16 col + 8, 16 row + 8), buttons at the
 * bottom of their tile.
 */
public class WorldData extends DataGen {
	static final int HERO_SPR = 2, NPC_SPR = 3, CHEST_SPR = 4, DOOR_SPR = 5, TREE_SPR = 6;
	static final int GROUND = 300, OVERLAY = 301;
	static final int KEY_ITEM = 40, BUN_ITEM = 41;
	static final String HERO_NAME = "Tiêu Dao", ELDER = "Lão Trượng", CHEST1 = "Rương gỗ", DOOR1 = "Cửa gỗ",
			CHEST2 = "Rương nhỏ";

	static void add() throws IOException {
		texts();
		images();
		sprites();
		roles();
		items();
		maps();
		scripts();
	}

	// ---- texts ----

	static void texts() {
		text(24, "Nhận được ");
		text(25, "Mất đi");
		text(183, "Chưa học Ngự kiếm phi thiên, chưa thể bay qua vực.");
	}

	// ---- images ----

	static void images() {
		BufferedImage shadow = new BufferedImage(16, 6, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = shadow.createGraphics();
		g.setColor(new Color(0x202020));
		g.fillOval(0, 0, 16, 6);
		g.dispose();
		image(252, shadow);
		// NPC marker strip: four 8x8 frames (flag B, flag A, flag C, plain marker).
		BufferedImage marks = new BufferedImage(32, 8, BufferedImage.TYPE_INT_ARGB);
		g = marks.createGraphics();
		int[] c = { 0xFFD700, 0x40C0FF, 0xC0C0C0, 0xFFFFFF };
		for (int i = 0; i < 4; i++) {
			g.setColor(new Color(c[i]));
			g.fillRect(8 * i + 3, 0, 2, 5);
			g.fillRect(8 * i + 3, 6, 2, 2);
		}
		g.dispose();
		image(201, marks);
		image(GROUND, groundTiles());
		image(OVERLAY, overlayTiles());
	}

	/** Ground sheet, one row of 16x16 tiles: see TILES. */
	static BufferedImage groundTiles() {
		int[] colour = { 0x3C8C3C, 0x707070, 0xA08050, 0x3C8C3C, 0x50708C, 0x403020, 0x9C7448, 0x2E6E2E };
		BufferedImage img = new BufferedImage(16 * colour.length, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		for (int t = 0; t < colour.length; t++) {
			int x = 16 * t;
			g.setColor(new Color(colour[t]));
			g.fillRect(x, 0, 16, 16);
			g.setColor(new Color(colour[t]).darker());
			switch (t) {
				case 0: // grass: a few blades
					g.fillRect(x + 3, 4, 1, 2); g.fillRect(x + 10, 9, 1, 2); g.fillRect(x + 6, 12, 1, 2);
					break;
				case 1: // stone wall: bricks
				case 7: // bamboo wall: stems
					g.drawRect(x, 0, 15, 15); g.drawLine(x, 8, x + 15, 8); g.drawLine(x + 8, 0, x + 8, 8);
					break;
				case 3: // jump ledge: an arrow to the right
					g.setColor(Color.WHITE);
					g.fillRect(x + 3, 7, 8, 2); g.fillRect(x + 9, 5, 2, 6); g.fillRect(x + 11, 6, 2, 4);
					break;
				case 4: // cliff edge: an arrow up
					g.setColor(Color.WHITE);
					g.fillRect(x + 7, 4, 2, 9); g.fillRect(x + 5, 5, 6, 2); g.fillRect(x + 6, 3, 4, 2);
					break;
				case 5: // stairs
					g.setColor(new Color(0x806040));
					for (int y = 1; y < 16; y += 4) g.fillRect(x + 1, y, 14, 2);
					break;
				default: // path and wooden floor: boards
					g.drawLine(x, 5, x + 15, 5); g.drawLine(x, 11, x + 15, 11);
					break;
			}
		}
		g.dispose();
		return img;
	}

	/** Overlay sheet: tile 0 a flower, tile 1 a bush. */
	static BufferedImage overlayTiles() {
		BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xF04080));
		g.fillOval(5, 5, 6, 6);
		g.setColor(new Color(0xFFFF40));
		g.fillOval(7, 7, 2, 2);
		g.setColor(new Color(0x1E5A1E));
		g.fillOval(17, 2, 14, 12);
		g.dispose();
		return img;
	}

	/** A standing figure facing dir (0 up, 1 down, 2 left, 3 right): body, head, eyes on the facing side. */
	static void figure(Graphics2D g, int x, int y, int rgb, int dir) {
		g.setColor(new Color(rgb));
		g.fillRect(x + 3, y + 9, 10, 15);
		g.setColor(new Color(0xF0C8A0));
		g.fillOval(x + 3, y + 1, 10, 9);
		g.setColor(Color.BLACK);
		if (dir == 1) { g.fillRect(x + 5, y + 5, 2, 2); g.fillRect(x + 9, y + 5, 2, 2); }
		if (dir == 2) g.fillRect(x + 4, y + 5, 2, 2);
		if (dir == 3) g.fillRect(x + 10, y + 5, 2, 2);
		if (dir == 0) { g.setColor(new Color(rgb).darker()); g.fillOval(x + 3, y + 1, 10, 6); }
	}

	// ---- sprites ----

	static final int[] BODY = { -6, -20, 6, 0 };

	static void sprites() throws IOException {
		heroSprite();
		figureSprite(NPC_SPR, NPC);
		buttonSprite(CHEST_SPR, 16, 14, CHEST, new int[] { -10, -16, 10, 2 });
		buttonSprite(DOOR_SPR, 16, 16, DOOR, new int[] { -10, -18, 10, 2 });
		treeSprite();
		effect(65, 16, 0x80FF80, 2);  // groups 0 heal aura, 1 hit effect (Player2)
		effect(94, 16, 0xFFFFFF, 1);  // unit spawn overlay
		effect(107, 8, SPARKLE, 1);   // drop sparkle
		effect(108, 8, 0xFF80FF, 1);  // potion sparkle over the hero
		effect(109, 8, MARKER, 1);    // marker over a locked monster
		effect(110, 12, 0xFF6020, 1); // burn
		effect(111, 12, 0x80C0FF, 1); // immobilized
		effect(112, 12, 0xC0FFC0, 1); // tile effect (flag 10)
		effect(113, 12, 0xFFFFFF, 1); // hit spark
	}

	/**
	 * The hero: two stacked sheets (the multi-image form, whose image ids Player2's save keeps):
	 * SHEET + 2 with frames 0-3 (facing 0-3), then 2 SHEET + 2 with frame 4 (headband) and 5 (blade). Actions: 0-3 idle, 4-7 walk, 8-11 attack, 12-15 hit, 16-19 jump, 20-23 fly, 24-27
	 * death, each for facing 0-3.
	 */
	static void heroSprite() throws IOException {
		BufferedImage body = new BufferedImage(64, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = body.createGraphics();
		for (int d = 0; d < 4; d++) figure(g, 16 * d, 0, HERO, d);
		g.dispose();
		image(SHEET + HERO_SPR, body);
		BufferedImage parts = new BufferedImage(16, 8, BufferedImage.TYPE_INT_ARGB);
		g = parts.createGraphics();
		g.setColor(new Color(0xE02020));
		g.fillRect(3, 0, 10, 2);
		g.setColor(new Color(0xE0E0F0));
		g.fillRect(0, 5, 16, 2);
		g.dispose();
		image(2 * SHEET + HERO_SPR, parts);
		int[][] frames = { { 0, 0, 16, 24 }, { 16, 0, 16, 24 }, { 32, 0, 16, 24 }, { 48, 0, 16, 24 },
				{ 0, 24, 16, 4 }, { 0, 28, 16, 4 } };
		int[][] reach = { { -10, -44, 10, -16 }, { -10, -8, 10, 16 }, { -30, -20, -4, 0 }, { 4, -20, 30, 0 } };
		int[][] blade = { { -8, -40 }, { -8, 4 }, { -24, -14 }, { 8, -14 } };
		Row[] rows = new Row[20];
		for (int d = 0; d < 4; d++) {
			rows[d] = row(BODY, null, BODY, new int[] { d, 0, -8, -24 }, new int[] { 4, 0, -8, -23 });
			rows[4 + d] = row(BODY, null, BODY, new int[] { d, 0, -8, -26 }, new int[] { 4, 0, -8, -25 });
			rows[8 + d] = row(BODY, reach[d], BODY, new int[] { d, 0, -8, -24 }, new int[] { 4, 0, -8, -23 },
					new int[] { 5, 0, blade[d][0], blade[d][1] });
			rows[12 + d] = row(BODY, null, BODY, new int[] { d, 0, -7, -23 }, new int[] { 4, 0, -7, -22 });
			rows[16 + d] = row(BODY, null, null, new int[] { d, 0, -8, -20 });
		}
		int[][][] groups = new int[28][][];
		for (int d = 0; d < 4; d++) {
			groups[d] = new int[][] { { 8, d } };
			groups[4 + d] = new int[][] { { 2, d }, { 2, 4 + d } };
			groups[8 + d] = new int[][] { { 1, 8 + d }, { 1, 8 + d }, { 1, 8 + d } };
			groups[12 + d] = new int[][] { { 2, 12 + d }, { 2, 12 + d } };
			groups[16 + d] = new int[][] { { 1, 4 + d }, { 1, 4 + d }, { 1, 4 + d }, { 1, 4 + d }, { 1, d } };
			groups[20 + d] = new int[][] { { 2, 4 + d }, { 2, 4 + d } };
			groups[24 + d] = new int[][] { { 4, 12 + d }, { 8, 16 + d } };
		}
		sprite(HERO_SPR, new int[] { SHEET + HERO_SPR, 2 * SHEET + HERO_SPR }, frames, rows, groups);
	}

	/** A standing figure: rows and actions 0-3 = facing 0-3. */
	static void figureSprite(int id, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(64, 24, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		for (int d = 0; d < 4; d++) figure(g, 16 * d, 0, rgb, d);
		g.dispose();
		int[][][] groups = new int[4][][];
		for (int d = 0; d < 4; d++) groups[d] = new int[][] { { 8, d } };
		strip(id, img, 16, BODY, BODY, -8, -24, groups);
	}

	/**
	 * A chest or door standing on the bottom of its tile: action 0 closed (body box, hit box
	 * hitBox for FIRE), action 1 open (a door's open frame has an empty body box: it no longer
	 * blocks).
	 */
	static void buttonSprite(int id, int w, int h, int rgb, int[] hitBox) throws IOException {
		BufferedImage img = new BufferedImage(2 * w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(rgb).darker().darker());
		g.fillRect(w, 0, w, h);
		g.setColor(MARKER_COLOR);
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawRect(w, 0, w - 1, h - 1);
		if (id == CHEST_SPR) {
			g.drawLine(0, 5, w - 1, 5);
			g.fillRect(w / 2 - 1, 4, 3, 4);
			g.setColor(new Color(rgb));
			g.fillRect(w + 2, 0, w - 4, 4);
		} else {
			g.fillRect(w - 5, h / 2, 2, 2);
		}
		g.dispose();
		image(SHEET + id, img);
		int[] box = { -w / 2, -h, w / 2, 0 };
		int[] open = id == DOOR_SPR ? new int[] { 0, 0, 0, 0 } : box;
		sprite2(id, new int[][] { { 0, 0, w, h }, { w, 0, w, h } },
				new Row[] { row(box, null, hitBox, new int[] { 0, 0, -w / 2, -h }),
						row(open, null, null, new int[] { 1, 0, -w / 2, -h }) },
				new int[][][] { { { 8, 0 } }, { { 8, 1 } } });
	}

	static final Color MARKER_COLOR = new Color(MARKER);

	/** A tree, a map entity (action 0) two tiles high. */
	static void treeSprite() throws IOException {
		BufferedImage img = new BufferedImage(16, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x6B4226));
		g.fillRect(6, 18, 4, 14);
		g.setColor(new Color(0x1E6E1E));
		g.fillOval(0, 0, 16, 22);
		g.dispose();
		image(SHEET + TREE_SPR, img);
		sprite2(TREE_SPR, new int[][] { { 0, 0, 16, 32 } },
				new Row[] { row(new int[] { -8, -32, 8, 0 }, null, null, new int[] { 0, 0, -8, -32 }) },
				new int[][][] { { { 8, 0 } } });
	}

	/** A three-frame burst of size s x s, drawn centred above its point; groups all play it. */
	static void effect(int id, int s, int rgb, int groupCount) throws IOException {
		BufferedImage img = new BufferedImage(3 * s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(rgb));
		for (int f = 0; f < 3; f++) {
			int r = s * (f + 1) / 3;
			g.drawOval(s * f + (s - r) / 2, (s - r) / 2, r - 1, r - 1);
			g.fillRect(s * f + s / 2 - 1, s / 2 - 1, 2, 2);
		}
		g.dispose();
		int[][][] groups = new int[groupCount][][];
		for (int i = 0; i < groupCount; i++) groups[i] = new int[][] { { 2, 0 }, { 2, 1 }, { 2, 2 } };
		strip(id, img, s, new int[] { -s / 2, -s, s / 2, 0 }, null, -s / 2, -s, groups);
	}

	// ---- action tables (ActorTable.readSubtype streams, tag byte included) ----

	/** Modifier: one action per facing (actions[dir]), a constant step (0 = none). */
	static byte[] modifier(int spr, int step, int... actions) throws IOException {
		return data(o -> {
			o.writeByte(1); o.writeByte(0);
			o.writeBoolean(step != 0);
			if (step != 0) { o.writeByte(step); o.writeByte(step); }
			for (int d = 0; d < 4; d++) { o.writeByte(1); o.writeShort(spr); o.writeShort(actions[d]); }
		});
	}

	/** The same four-facing Modifier on actions base+0..3. */
	static byte[] facing(int spr, int step, int base) throws IOException {
		return modifier(spr, step, base, base + 1, base + 2, base + 3);
	}

	/** TileMap: combo steps, each playing actions base+dir with per-frame moves, events -1. */
	static byte[] tileMap(int spr, int steps, int base, int... moves) throws IOException {
		return data(o -> {
			o.writeByte(2); o.writeByte(0); o.writeByte(steps);
			for (int i = 0; i < steps; i++) {
				o.writeByte(0);
				for (int d = 0; d < 4; d++) {
					o.writeShort(spr); o.writeShort(base + d);
					o.writeByte(moves.length);
					for (int m : moves) o.writeByte(m);
				}
				o.writeByte(moves.length);
				for (int k = 0; k < moves.length; k++) o.writeByte(-1);
			}
		});
	}

	static final byte[] NONE = { 0 };

	// ---- roles ----

	static void roles() throws IOException {
		role("role1.dat", heroRole());
		role("role3.dat", unitRole(ELDER, NPC_SPR, 16));
		role("role4.dat", buttonRole(CHEST_SPR));
		role("role5.dat", buttonRole(DOOR_SPR));
	}

	/**
	 * role1.dat (Player2.loadConfig): s16; stats; u8; u8 10 action tables for states 0 attack,
	 * 1 walk, 2 idle, 3 slowed, 4 hit, 5 frozen hit, 6 jump, 7 death, 8 (idle), 9 fly; bool extra;
	 * basic skills; s8; ultimate skills; u8 strings. The attack table and the two skills come from
	 * CombatData when it is there.
	 */
	static byte[] heroRole() throws IOException {
		byte[] attack = fromCombat("heroAttack", tileMap(HERO_SPR, 3, 8, 2, 2, 0));
		byte[] basic = fromCombat("heroSkill", true, skill("Kiếm khí"));
		byte[] ultimate = fromCombat("heroSkill", false, skill("Thần binh"));
		return data(o -> {
			o.writeShort(0);
			o.writeShort(3);
			o.writeShort(0); o.writeShort(100);
			o.writeShort(1); o.writeShort(10);
			o.writeShort(3); o.writeShort(50);
			o.writeByte(0);
			o.writeByte(10);
			o.write(attack);
			o.write(facing(HERO_SPR, 4, 4));   // 1 walk
			o.write(facing(HERO_SPR, 0, 0));   // 2 idle
			o.write(facing(HERO_SPR, 2, 4));   // 3 slowed
			o.write(facing(HERO_SPR, 0, 12));  // 4 hit
			o.write(facing(HERO_SPR, 0, 12));  // 5 frozen hit
			o.write(facing(HERO_SPR, 0, 16));  // 6 jump (steps come from Player2.moveSteps)
			o.write(facing(HERO_SPR, 0, 24));  // 7 death
			o.write(facing(HERO_SPR, 0, 0));   // 8
			o.write(facing(HERO_SPR, 4, 20));  // 9 fly over an exit
			o.writeBoolean(false);
			o.writeByte(1); o.write(basic);
			o.writeByte(0);
			o.writeByte(1); o.write(ultimate);
			o.writeByte(0);
		});
	}

	/** A StatusEffect record (StatusEffect.read) with no ops, playing the attack actions. */
	static byte[] skill(String name) throws IOException {
		GLYPHS.append(name);
		return data(o -> {
			o.writeByte(0);
			o.writeUTF(name); o.writeUTF(""); o.writeByte(0); o.writeByte(0);
			o.writeByte(0);           // type
			o.writeByte(0);           // op count
			o.writeShort(0); o.writeShort(0);
			o.write(facing(HERO_SPR, 0, 8));
			o.writeBoolean(false);
			o.writeBoolean(false); o.writeBoolean(false); o.writeByte(0);
			o.writeByte(0);           // StatusEffect2: none
			o.writeByte(0);
			o.writeByte(0);
		});
	}

	/** CombatData.name(args) when CombatData exists, else the placeholder. */
	static byte[] fromCombat(String name, Object... argsAndFallback) {
		Object[] args = java.util.Arrays.copyOf(argsAndFallback, argsAndFallback.length - 1);
		try {
			Class<?> c = Class.forName("CombatData");
			for (java.lang.reflect.Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return (byte[]) m.invoke(null, args);
				}
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return (byte[]) argsAndFallback[argsAndFallback.length - 1];
	}

	/**
	 * A unit role (LevelData.load) that stands, turns and talks: every state plays the figure's
	 * facing actions, walking 1 px a step; no wander box, no loot, no AI zones. kind: LevelData bits
	 * (16 = marker over the head).
	 */
	static byte[] unitRole(String name, int spr, int kind) throws IOException {
		GLYPHS.append(name);
		return data(o -> {
			o.writeShort(0); o.writeUTF(name);
			o.write(facing(spr, 1, 0));          // 1 walk
			o.write(facing(spr, 0, 0));          // 2 idle
			o.write(facing(spr, 0, 0));          // 4 hit
			o.write(facing(spr, 0, 0));          // 5 death from slowed
			o.write(facing(spr, 0, 0));          // 7 death
			o.writeShort(0); o.writeShort(0); o.writeShort(0); o.writeShort(0);
			o.writeShort(0); o.writeByte(0);     // money, stat tier
			o.writeShort(0); o.writeByte(0); o.writeShort(0);
			o.writeByte(0);                      // anchor
			o.writeByte(kind);
			o.writeBoolean(false); o.writeBoolean(false); o.writeBoolean(false);
			o.writeBoolean(true);                // visible
			o.writeBoolean(false);               // solid: false = the hero cannot walk through
			o.writeBoolean(false);
			o.write(NONE);                       // 3 slowed
			o.writeShort(0);                     // loot
			o.writeShort(0);                     // AI zones
			o.writeShort(1); o.writeShort(0); o.writeShort(0); // start index 0
		});
	}

	/** A chest or door role (ResourceHeader): s16, s16 sprite, closed facing 0-3 (action 0), open (action 1). */
	static byte[] buttonRole(int spr) throws IOException {
		return data(o -> {
			o.writeShort(0); o.writeShort(spr);
			for (int d = 0; d < 4; d++) o.write(modifier(spr, 0, 0, 0, 0, 0));
			o.write(modifier(spr, 0, 1, 1, 1, 1));
		});
	}

	// ---- items ----

	static void items() throws IOException {
		item(0, 1, "Tay không", "Vũ khí ban đầu", 0, 0, 0, extra(), -1, 0);
		item(KEY_ITEM, 7, "Chìa khóa đồng", "Mở cửa gỗ ở Làng Đá", 0, 0, 0, extra(), -1, 0);
		item(BUN_ITEM, 0, "Bánh bao", "Hồi 50 sinh lực", 0, 10, 0, extra(effect(0, 50)), -1, 0);
	}

	// ---- maps ----

	/**
	 * Map legend: ground tile, tile flag, overlay tile (-1 none), entity sprite (-1 none).
	 * '.' grass, ',' path, '#' stone wall, '|' bamboo wall, '=' wooden floor, 'S' stairs (a
	 * trigger tile), 'R' jump ledge (flag 8: jump right), 'F' cliff edge (flag 11: fly up), '*'
	 * grass with a flower, 'b' a bush (wall), 'T' a tree (wall).
	 */
	static int[] legend(char c) {
		switch (c) {
			case '.': return new int[] { 0, 0, -1, -1 };
			case ',': return new int[] { 2, 0, -1, -1 };
			case '#': return new int[] { 1, 3, -1, -1 };
			case '|': return new int[] { 7, 3, -1, -1 };
			case '=': return new int[] { 6, 0, -1, -1 };
			case 'S': return new int[] { 5, 0, -1, -1 };
			case 'R': return new int[] { 3, 8, -1, -1 };
			case 'F': return new int[] { 4, 11, -1, -1 };
			case '*': return new int[] { 0, 0, 0, -1 };
			case 'b': return new int[] { 0, 3, 1, -1 };
			case 'T': return new int[] { 0, 3, -1, TREE_SPR };
			default: throw new IllegalArgumentException("map char " + c);
		}
	}

	/** map/<N> (GameMap.loadMap) from rows of legend characters. */
	static byte[] mapBytes(String title, String... rows) throws IOException {
		int h = rows.length, w = rows[0].length();
		for (String r : rows) if (r.length() != w) throw new IllegalArgumentException(title + ": ragged row " + r);
		ArrayList<int[]> entities = new ArrayList<>();
		ArrayList<int[]> specials = new ArrayList<>();
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++) {
				int[] l = legend(rows[y].charAt(x));
				if (l[1] != 0) specials.add(new int[] { x, y, l[1] });
				if (l[3] >= 0) entities.add(new int[] { l[3], 0, x, y, 0 });
			}
		return data(o -> {
			o.writeUTF(title); o.writeByte(0); o.writeByte(w); o.writeByte(h);
			o.writeShort(GROUND);
			for (int x = 0; x < w; x++)
				for (int y = 0; y < h; y++) { o.writeByte(legend(rows[y].charAt(x))[0]); o.writeByte(0); o.writeByte(0); }
			o.writeShort(OVERLAY);
			for (int x = 0; x < w; x++)
				for (int y = 0; y < h; y++) {
					int t = legend(rows[y].charAt(x))[2];
					o.writeByte(t < 0 ? 255 : t); o.writeByte(t < 0 ? 255 : 0); o.writeByte(0);
				}
			o.writeShort(entities.size());
			for (int[] e : entities) { o.writeShort(e[0]); o.writeShort(e[1]); o.writeByte(e[2]); o.writeByte(e[3]); o.writeByte(e[4]); }
			o.writeShort(specials.size());
			for (int[] s : specials) { o.writeByte(s[0]); o.writeByte(s[1]); o.writeByte(s[2]); }
			o.writeByte(0);
			o.writeBoolean(false);
		});
	}

	/**
	 * Map 1, the village (20 x 24): the hero starts at (9,13); the elder stands at (9,10), the
	 * chest at (13,8); the door closes the gap (10,16) of the southern wall, the stairs (10,20) lead
	 * to map 2. North-west a walled ledge: the cliff edge (3,6) flies up to (3,2) with the skill,
	 * the jump ledge (5,2) jumps right over the wall to (8,2).
	 */
	static final String[] MAP1 = {
			"####################",
			"#.....#............#",
			"#....R#.....*......#",
			"#.....#............#",
			"#######............#",
			"#######.......*....#",
			"#..F...............#",
			"#..................#",
			"#.*......,.........#",
			"#........,.........#",
			"#........,.........#",
			"#........,....*....#",
			"#........,.....T...#",
			"#........,.........#",
			"#..b.....,,........#",
			"#.........,........#",
			"##########,#########",
			"#.........,........#",
			"#..*......,........#",
			"#.........,....*...#",
			"#.........S........#",
			"#..................#",
			"#..................#",
			"####################" };

	/** Map 2, the bamboo grove (16 x 22): arrival (8,3), stairs back to map 1 at (8,1), a chest at (4,12). */
	static final String[] MAP2 = {
			"||||||||||||||||",
			"|.......S......|",
			"|.......=......|",
			"|.......=......|",
			"|.......=......|",
			"|..*....=...b..|",
			"|.......=......|",
			"|.......=......|",
			"|.......=......|",
			"|..|||..=..|||.|",
			"|.......=......|",
			"|.......=...*..|",
			"|..T....=......|",
			"|.......=......|",
			"|.......=......|",
			"|.......=......|",
			"|.......=......|",
			"|..*....=......|",
			"|.......=......|",
			"|.......=......|",
			"|..............|",
			"||||||||||||||||" };

	static void maps() throws IOException {
		map(1, mapBytes("Làng Đá", MAP1));
		map(2, mapBytes("Rừng Trúc", MAP2));
		song("village.mid", midi(24, 40, new int[] { 64, 67, 69, 67, 64, 62, 60, 62 }));
		song("grove.mid", midi(75, 50, new int[] { 62, 65, 69, 67, 65, 62 }));
	}

	// ---- scripts ----

	static void scripts() throws IOException {
		Asm s = new Asm().createHero(HERO_NAME);
		village(s, px(9), px(13), 0);
		script("ts1.dat", s.say("Chào mừng đến Làng Đá! Phím 2, 4, 6, 8 để đi; phím 5 để nói chuyện và mở rương.").build());
		script("w_to1.dat", village(new Asm(), px(10), px(18), 0).build());
		script("w_to2.dat", grove(new Asm()).build());
		script("w_elder.dat", elder().build());
		script("w_chest1.dat", new Asm().state(CHEST1, 0).setCount("Rương gỗ mở", 1).give(KEY_ITEM, 1, 0)
				.say("Nhận được Chìa khóa đồng.").build());
		script("w_door1.dat", new Asm()
				.ifItem(KEY_ITEM, 1, "locked")
				.state(DOOR1, 0).setCount("Cửa gỗ mở", 1).say("Chìa khóa đồng mở được cửa.").jump("end")
				.label("locked").say("Cửa khóa rồi. Lão Trượng biết chìa khóa ở đâu.")
				.label("end").build());
		script("w_door1b.dat", new Asm().say("Cửa đang mở.").build());
		script("w_chest2.dat", new Asm().state(CHEST2, 0).setCount("Rương nhỏ mở", 1).give(BUN_ITEM, 1, 0).build());
	}

	/** Map 1 and its people, chest, door and stairs; the hero at (x, y) facing dir. */
	static Asm village(Asm s, int x, int y, int dir) {
		s.loadMap(1).place(HERO_NAME, x, y).face(HERO_NAME, dir).show(HERO_NAME, true).music("village.mid")
				.createUnit("role3.dat", ELDER, 1).place(ELDER, px(9), px(10)).show(ELDER, true)
				.unitScript(ELDER, 0, "w_elder.dat")
				.button("role4.dat", "216", "144", "w_chest1.dat", "", CHEST1)
				.ifCount("Rương gỗ mở", Asm.NE, 0, "chest").state(CHEST1, 0).label("chest")
				.button("role5.dat", "168", "272", "w_door1.dat", "w_door1b.dat", DOOR1)
				.ifCount("Cửa gỗ mở", Asm.NE, 0, "door").state(DOOR1, 0).label("door")
				.trigger("w_to2.dat", px(10), px(20));
		hooks("onVillage", s);
		return s.centerCamera(true);
	}

	/** Map 2: the hero arrives at (8,3) facing down; the chest; the stairs back. */
	static Asm grove(Asm s) {
		s.loadMap(2).place(HERO_NAME, px(8), px(3)).face(HERO_NAME, 1).show(HERO_NAME, true).music("grove.mid")
				.button("role4.dat", "72", "208", "w_chest2.dat", "", CHEST2)
				.ifCount("Rương nhỏ mở", Asm.NE, 0, "chest").state(CHEST2, 0).label("chest")
				.trigger("w_to1.dat", px(8), px(1));
		if (hasSection("StoryData")) s.trigger("st_enter.dat", px(8), px(20));
		if (hasSection("MiniData")) s.trigger("mg_enter.dat", px(14), px(20));
		if (hasSection("CombatData")) s.trigger("c3.dat", px(1), px(20));
		hooks("onGrove", s);
		return s.centerCamera(true)
				.ifCount("Đến Rừng Trúc", Asm.EQ, 0, "end").setCount("Đến Rừng Trúc", 1)
				.say("Rừng Trúc").label("end");
	}

	/**
	 * The elder: the first time two messages (the second waits for key 5), then the offer to
	 * learn the flight over cliffs (a choice menu and a branch on the answer).
	 */
	static Asm elder() {
		return new Asm()
				.ifCount("Gặp Lão Trượng", Asm.EQ, 0, "again")
				.say("Lão Trượng: Chào cháu! Chìa khóa cửa phía nam nằm trong rương gỗ phía đông.")
				.sayKey("Bấm phím 5 để nghe tiếp.", 5)
				.setCount("Gặp Lão Trượng", 1)
				.label("again")
				.ifCount(13, "Ngự kiếm phi thiên", Asm.EQ, 0, "known")
				.choice("Học Ngự kiếm phi thiên?", "Chọn học", "Có", "Không")
				.ifCount("Chọn học", Asm.EQ, 0, "no")
				.setCount("Ngự kiếm phi thiên", 1)
				.say("Đã học Ngự kiếm phi thiên: đi tới mép vực để bay qua.").jump("end")
				.label("no").say("Khi nào muốn học thì quay lại nhé.").jump("end")
				.label("known").say("Lão Trượng: Cứ chăm luyện tập.")
				.label("end");
	}

	/**
	 * Lets every other section add commands to a map set-up script: a section class that declares
	 * static void onVillage(Asm) (map 1) or onGrove(Asm) (map 2) is called after the hero and the
	 * map's own people and buttons are placed. Only commands that do not wait; labels prefixed with
	 * the section's name.
	 */
	static void hooks(String method, Asm s) {
		for (String name : SECTIONS) {
			if (name.equals("WorldData")) continue;
			try {
				java.lang.reflect.Method m = Class.forName(name).getDeclaredMethod(method, Asm.class);
				m.setAccessible(true);
				m.invoke(null, s);
			} catch (ClassNotFoundException | NoSuchMethodException e) {
			} catch (Exception e) {
				throw new RuntimeException(name + "." + method, e);
			}
		}
	}

	static boolean hasSection(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
