import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Combat data: the hero's melee combo and skill animations (for role1.dat), three monster roles
 * (an ordinary one, a ranged one and a boss) with their AI zones, the projectile and skill-effect
 * templates, the items they drop, a treasure and two divine weapons, and map 3 (entered by script
 * c3.dat) where a hermit hands out the treasure and the weapons.
 */
public class CombatData extends DataGen {
	// Sprite resources.
	static final int WOLF = 60, ARCHER = 61, BOSS = 62, BOLT = 63, HERMIT = 64, HERO_ATTACK = 70, HERO_SKILL = 71,
			FX_TREASURE = 76, FX_WEAPON = 77;
	/** Role files: monsters, the arrow template, the hermit. */
	static final int ROLE_WOLF = 60, ROLE_ARCHER = 61, ROLE_BOSS = 62, ROLE_BOLT = 64, ROLE_HERMIT = 66;
	/** Items: drops, treasure (slot 2), divine weapons (slot 3), rage potion. */
	static final int PELT = 10, ARROWHEAD = 11, TREASURE = 118, WEAPON_A = 122, WEAPON_B = 123, RAGE = 127;
	/** Image of the map-3 tile sheet: tile 0 grass, 1 rock (wall), 2 path. */
	static final int TILES = 233;
	static final int MAP = 3;

	static void add() throws IOException {
		texts();
		heroSprites();
		monsterSprite(WOLF, 16, 20, 0x8B4513, 'S', true);
		monsterSprite(ARCHER, 16, 24, 0x7030A0, 'C', false);
		monsterSprite(BOSS, 24, 32, 0x900000, 'Y', true);
		monsterSprite(HERMIT, 16, 24, 0x208040, 'A', false);
		effectSprites();
		roles();
		items();
		map3();
		scripts();
	}

	// ---- texts ----

	static void texts() {
		// 132 belongs to the world data when it has it (death confirm 109); 24 (the pick-up prefix)
		// is the world data's and 191 (first level-up) the menu data's.
		if (!TEXT.containsKey(132)) text(132, "Bạn đã tử trận. Hồi sinh tại chỗ? (Không: về trình đơn chính)");
	}

	// ---- the hero's combat parts of role1.dat ----

	/**
	 * Action record 0 of role1.dat (stateActions[0]): a Modifier with 3 combo steps; step s in
	 * direction d plays group 4s + d of sprite 70, whose middle frame carries the attack box.
	 */
	static byte[] heroAttack() throws IOException {
		return data(o -> {
			o.writeByte(1); o.writeByte(0); o.writeBoolean(false);
			for (int d = 0; d < 4; d++) {
				o.writeByte(3);
				for (int s = 0; s < 3; s++) { o.writeShort(HERO_ATTACK); o.writeShort(4 * s + d); }
			}
		});
	}

	/**
	 * A skill record (StatusEffect.read) of role1.dat: basicSkills[0] for key 3 (finishing = true,
	 * attack +50 % while it plays, frame event 1) or ultimateSkills[0] for key 9 (attack +100 %,
	 * doubled criticals, frame event 2). Its animation is a TileMap on sprite 71.
	 */
	static byte[] heroSkill(boolean finishing) throws IOException {
		return data(o -> {
			o.writeByte(0);
			o.writeUTF(finishing ? "Hỏa Vân Kích" : "Thiên Lôi Phá"); o.writeUTF("");
			o.writeByte(0); o.writeByte(0); o.writeByte(0);
			if (finishing) { o.writeByte(1); o.writeByte(0); o.writeShort(50); }
			else { o.writeByte(2); o.writeByte(0); o.writeShort(100); o.writeByte(9); o.writeShort(1); }
			o.writeShort(0); o.writeShort(0);
			o.writeByte(2); o.writeByte(0); o.writeByte(1); // TileMap, one step
			o.writeByte(0);
			for (int d = 0; d < 4; d++) { o.writeShort(HERO_SKILL); o.writeShort(finishing ? 0 : 1); o.writeByte(0); }
			o.writeByte(6);
			for (int f = 0; f < 6; f++) o.writeByte(f == 2 ? (finishing ? 1 : 2) : -1);
			o.writeBoolean(false);
			o.writeBoolean(false); o.writeBoolean(false); o.writeByte(0);
			o.writeByte(0); // StatusEffect2: none
			o.writeByte(0);
			o.writeByte(0);
		});
	}

	/**
	 * 70 and 71 draw the hero from the world's two hero sheets (frames 0-3 facing 0-3, 4 headband,
	 * 5 blade); 71 adds a third sheet with the yellow (finishing) and red (ultimate) auras.
	 */
	static void heroSprites() throws IOException {
		int[] sheets = { SHEET + WorldData.HERO_SPR, 2 * SHEET + WorldData.HERO_SPR };
		int[][] frames = { { 0, 0, 16, 24 }, { 16, 0, 16, 24 }, { 32, 0, 16, 24 }, { 48, 0, 16, 24 }, { 0, 24, 16, 4 }, { 0, 28, 16, 4 } };
		int[][] attackBox = { { -10, -40, 10, -16 }, { -10, -10, 10, 16 }, { -30, -22, -4, -2 }, { 4, -22, 30, -2 } };
		int[][] blade = { { 5, 0, -8, -40 }, { 5, 0, -8, 4 }, { 5, 0, -24, -14 }, { 5, 0, 8, -14 } };
		// rows d: facing d; rows 4 + d: facing d striking (attack box, blade out)
		Row[] rows = new Row[8];
		for (int d = 0; d < 4; d++) {
			rows[d] = row(WorldData.BODY, null, null, new int[] { d, 0, -8, -24 }, new int[] { 4, 0, -8, -23 });
			rows[4 + d] = row(WorldData.BODY, attackBox[d], null, new int[] { d, 0, -8, -24 }, new int[] { 4, 0, -8, -23 }, blade[d]);
		}
		int[][][] groups = new int[12][][];
		for (int s = 0; s < 3; s++)
			for (int d = 0; d < 4; d++) groups[4 * s + d] = new int[][] { { 2, d }, { 1, 4 + d }, { 2, d } };
		sprite(HERO_ATTACK, sheets, frames, rows, groups);

		BufferedImage img = new BufferedImage(48, 32, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.YELLOW); g.drawOval(1, 1, 21, 29); g.drawOval(3, 3, 17, 25);
		g.setColor(Color.RED); g.drawOval(25, 1, 21, 29); g.drawOval(27, 3, 17, 25);
		g.dispose();
		image(SHEET + HERO_SKILL, img);
		sheets = new int[] { SHEET + WorldData.HERO_SPR, 2 * SHEET + WorldData.HERO_SPR, SHEET + HERO_SKILL };
		frames = new int[][] { { 0, 0, 16, 24 }, { 16, 0, 16, 24 }, { 32, 0, 16, 24 }, { 48, 0, 16, 24 }, { 0, 24, 16, 4 }, { 0, 32, 24, 32 }, { 24, 32, 24, 32 } };
		// row 0 the hero facing down, rows 1 and 2 with the yellow or red aura
		rows = new Row[3];
		rows[0] = row(WorldData.BODY, null, null, new int[] { 1, 0, -8, -24 }, new int[] { 4, 0, -8, -23 });
		for (int k = 0; k < 2; k++)
			rows[1 + k] = row(WorldData.BODY, null, null, new int[] { 5 + k, 0, -12, -28 }, new int[] { 1, 0, -8, -24 }, new int[] { 4, 0, -8, -23 });
		groups = new int[2][][];
		for (int k = 0; k < 2; k++) groups[k] = new int[][] { { 2, 0 }, { 2, 1 + k }, { 3, 1 + k }, { 3, 0 }, { 2, 1 + k }, { 2, 0 } };
		sprite(HERO_SKILL, sheets, frames, rows, groups);
	}

	// ---- monsters and the hermit ----

	/** Groups of a monster sprite: 0 idle, 1 walk, 2-5 attack facing 0-3, 6 hit, 7 death, 8 slowed. */
	static final int IDLE = 0, WALK = 1, ATTACK = 2, HIT = 6, DEATH = 7, SLOWED = 8;

	/**
	 * A monster sheet of w x h bodies: frames 0 body, 1 white (hit), 2 grey (dead), 3 blue
	 * (slowed), 4 claw. With melee set the strike rows carry a hit box in front.
	 */
	static void monsterSprite(int id, int w, int h, int rgb, char letter, boolean melee) throws IOException {
		int[] tint = { rgb, 0xF0F0F0, 0x606060, 0x6080FF };
		BufferedImage img = new BufferedImage(4 * w + 6, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setFont(new Font(Font.DIALOG, Font.BOLD, 10));
		for (int k = 0; k < 4; k++) {
			g.setColor(new Color(tint[k])); g.fillRect(k * w, 0, w, h);
			g.setColor(Color.BLACK); g.drawString(String.valueOf(letter), k * w + w / 2 - 3, h / 2 + 4);
		}
		g.setColor(Color.YELLOW); g.fillRect(4 * w, 0, 6, 6);
		g.dispose();
		image(SHEET + id, img);
		int[][] frames = { { 0, 0, w, h }, { w, 0, w, h }, { 2 * w, 0, w, h }, { 3 * w, 0, w, h }, { 4 * w, 0, 6, 6 } };
		int[] box = { -w / 2, -h, w / 2, 0 };
		int[][] strike = { { -10, -h - 14, 10, -h + 8 }, { -10, -8, 10, 16 }, { -w / 2 - 20, -h + 2, 0, -2 }, { 0, -h + 2, w / 2 + 20, -2 } };
		int[][] claw = { { 4, 0, -3, -h - 6 }, { 4, 0, -3, 0 }, { 4, 0, -w / 2 - 6, -h / 2 }, { 4, 0, w / 2, -h / 2 } };
		Row[] rows = new Row[9];
		rows[0] = row(box, null, null, new int[] { 0, 0, -w / 2, -h });
		for (int d = 0; d < 4; d++) rows[1 + d] = row(box, null, melee ? strike[d] : null, new int[] { 0, 0, -w / 2, -h }, claw[d]);
		rows[5] = row(box, null, null, new int[] { 0, 0, -w / 2, -h - 1 });
		rows[6] = row(box, null, null, new int[] { 1, 0, -w / 2, -h });
		rows[7] = row(box, null, null, new int[] { 2, 0, -w / 2, -h });
		rows[8] = row(box, null, null, new int[] { 3, 0, -w / 2, -h });
		int[][][] groups = new int[9][][];
		groups[IDLE] = new int[][] { { 4, 0 } };
		groups[WALK] = new int[][] { { 3, 0 }, { 3, 5 } };
		for (int d = 0; d < 4; d++) groups[ATTACK + d] = new int[][] { { 4, 0 }, { 1, 1 + d }, { 3, 0 } };
		groups[HIT] = new int[][] { { 2, 6 }, { 2, 0 }, { 2, 6 } };
		groups[DEATH] = new int[][] { { 3, 6 }, { 3, 7 }, { 3, 7 }, { 3, 7 } };
		groups[SLOWED] = new int[][] { { 6, 8 } };
		sprite2(id, frames, rows, groups);
	}

	/**
	 * 63 the arrow (group 0 flying with a hit box, 1 burst), 76/84/86 the treasure effects and
	 * 77/78/79 the divine-weapon effects (group 0: a blast whose third frame carries the hit box,
	 * group 1 unused end).
	 */
	static void effectSprites() throws IOException {
		BufferedImage img = new BufferedImage(14, 6, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xFF9020)); g.fillRect(0, 0, 6, 6);
		g.setColor(Color.WHITE); g.fillRect(6, 0, 8, 6);
		g.dispose();
		image(SHEET + BOLT, img);
		int[] box = { -3, -10, 3, -4 };
		sprite2(BOLT, new int[][] { { 0, 0, 6, 6 }, { 6, 0, 8, 6 } },
				new Row[] { row(box, null, box, new int[] { 0, 0, -3, -10 }), row(box, null, null, new int[] { 1, 0, -4, -10 }) },
				new int[][][] { { { 2, 0 } }, { { 2, 1 }, { 2, 1 } } });
		int[][] fx = { { FX_TREASURE, 0xFF6000 }, { 84, 0x40C0FF }, { 86, 0xC0FF40 }, { FX_WEAPON, 0xFFFF60 }, { 78, 0xFF60FF }, { 79, 0x60FFC0 } };
		for (int[] f : fx) {
			img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
			g = img.createGraphics();
			g.setColor(new Color(f[1])); g.fillOval(0, 0, 32, 32); g.fillRect(36, 8, 24, 24);
			g.dispose();
			image(SHEET + f[0], img);
			int[] big = { -16, -32, 16, 0 };
			Row blast = row(big, null, null, new int[] { 0, 0, -16, -32 });
			Row hit = row(big, null, big, new int[] { 0, 0, -16, -32 });
			Row small = row(big, null, null, new int[] { 1, 0, -12, -24 });
			sprite2(f[0], new int[][] { { 0, 0, 32, 32 }, { 36, 8, 24, 24 } }, new Row[] { small, blast, hit },
					new int[][][] { { { 2, 0 }, { 2, 1 }, { 1, 2 }, { 3, 1 }, { 3, 0 } }, { { 2, 0 } } });
		}
	}

	// ---- roles ----

	static void roles() throws IOException {
		// Wolf: melee (no status: a push, type 6, moves the hero through walls and units); chases
		// within 120 px, wanders otherwise.
		byte[] wolfAttack = data(o -> { modifier(o, WOLF, ATTACK, 0); o.writeByte(0); o.writeBoolean(false); o.writeShort(0); o.writeByte(0); });
		role(ROLE_WOLF, "Sói xám", WOLF, 30, 6, 0, false,
				new int[][] { { PELT, 50 }, { 17, 25 } },
				zone(cond(op0(0, 20)), action(6, wolfAttack)),
				zone(cond(op0(0, 120)), action(0, null)),
				zone(cond(op7(5)), action(19, null), action(8, data(o -> o.writeInt(600)))));
		// Archer: shoots when lined up with the hero (every 2 s at most), else closes in.
		byte[] bow = data(o -> { modifier(o, ARCHER, ATTACK, 0); o.writeByte(0); o.writeBoolean(false); o.writeShort(0); o.writeByte(0); });
		byte[] shot = data(o -> { o.writeByte(1); o.writeShort(ROLE_BOLT - 1); o.writeShort(0); o.writeShort(-12); });
		role(ROLE_ARCHER, "Cung thủ", ARCHER, 50, 7, 0, true,
				new int[][] { { ARROWHEAD, 60 }, { 18, 25 } },
				zone(cond(op0(0, 110), op13(true), op14(0, 2)), action(6, bow), action(11, shot)),
				zone(cond(op0(0, 140)), action(0, null)));
		// Boss: below half health it calls two wolves once; its blows stun and drain.
		byte[] bossAttack = data(o -> { modifier(o, BOSS, ATTACK, 0); statusStun(o, 1500, 1, 20); o.writeBoolean(false); o.writeShort(0); o.writeByte(0); });
		byte[] clones = data(o -> { o.writeByte(2); o.writeShort(ROLE_WOLF - 1); o.writeShort(-28); o.writeShort(0); o.writeShort(ROLE_WOLF - 1); o.writeShort(28); o.writeShort(0); });
		role(ROLE_BOSS, "Yêu vương", BOSS, 500, 8, 4, true,
				new int[][] { { RAGE, 100 }, { 17, 100 } },
				zone(cond(op12(50, false), op15()), action(12, clones)),
				zone(cond(op0(0, 24)), action(6, bossAttack)),
				zone(cond(op0(0, 100)), action(0, null)));
		// The hermit: a non-hostile unit with a marker over its head.
		role(ROLE_HERMIT, "Ẩn sĩ", HERMIT, 0, 6, 16, false, new int[0][]);
		bolt();
		treasureTemplates();
	}

	/**
	 * A unit role (LevelData.load): regions walk, idle, hit, death from slowed, death, then slowed;
	 * money, stat tier, kind bits (4 boss, 16 marker), cooldowns, loot {item, chance %}, zones.
	 */
	static void role(int id, String name, int spr, int money, int tier, int kind, boolean cooldowns, int[][] loot, byte[]... zones)
			throws IOException {
		boolean npc = id == ROLE_HERMIT;
		DataGen.role("role" + id + ".dat", data(o -> {
			o.writeShort(0); o.writeUTF(name);
			GLYPHS.append(name);
			modifierTag(o, spr, npc ? IDLE : WALK, 2);
			modifierTag(o, spr, IDLE, 0);
			if (npc) { o.writeByte(0); o.writeByte(0); o.writeByte(0); }
			else { modifierTag(o, spr, HIT, 0); modifierTag(o, spr, DEATH, 0); modifierTag(o, spr, DEATH, 0); }
			o.writeShort(0); o.writeShort(0); o.writeShort(0); o.writeShort(0);
			o.writeShort(money); o.writeByte(tier);
			o.writeShort(0); o.writeByte(0); o.writeShort(0);
			o.writeByte(0);
			o.writeByte(kind);
			o.writeBoolean(false); o.writeBoolean(cooldowns); o.writeBoolean(false); o.writeBoolean(true);
			o.writeBoolean(false); o.writeBoolean(false);
			if (npc) o.writeByte(0); else modifierTag(o, spr, SLOWED, 0);
			o.writeShort(loot.length);
			for (int[] l : loot) { o.writeShort(l[0]); o.writeShort(0); o.writeShort(l[1]); }
			o.writeShort(zones.length);
			for (byte[] z : zones) o.write(z);
			o.writeShort(0);
		}));
	}

	/** A Modifier action record with its tag: every direction plays group (first + dir if per-direction). */
	static void modifierTag(DataOutputStream o, int spr, int group, int step) throws IOException {
		o.writeByte(1);
		modifierBody(o, spr, group, step, false);
	}

	/** The attack table of a zone action 6: group ATTACK + direction. */
	static void modifier(DataOutputStream o, int spr, int firstGroup, int step) throws IOException {
		o.writeByte(1);
		modifierBody(o, spr, firstGroup, step, true);
	}

	static void modifierBody(DataOutputStream o, int spr, int group, int step, boolean perDirection) throws IOException {
		o.writeByte(0);
		o.writeBoolean(step != 0);
		if (step != 0) { o.writeByte(step); o.writeByte(step); }
		for (int d = 0; d < 4; d++) { o.writeByte(1); o.writeShort(spr); o.writeShort(perDirection ? group + d : group); }
	}

	/** StatusEffect2 type 4: stun the hero for interval/100 ticks, draining amount % of max HP. */
	static void statusStun(DataOutputStream o, int interval, int amount, int chance) throws IOException {
		o.writeByte(4); o.writeShort(interval); o.writeShort(amount); o.writeByte(chance);
	}

	// AI zones (Script.load): condition ops, then actions.
	static byte[] op0(int radius, int range) throws IOException { return data(o -> { o.writeByte(0); o.writeShort(radius); o.writeShort(range); }); }
	static byte[] op7(int percent) throws IOException { return data(o -> { o.writeByte(7); o.writeShort(percent); }); }
	static byte[] op12(int hp, boolean atLeast) throws IOException { return data(o -> { o.writeByte(12); o.writeShort(hp); o.writeBoolean(atLeast); }); }
	static byte[] op13(boolean lined) throws IOException { return data(o -> { o.writeByte(13); o.writeBoolean(lined); }); }
	static byte[] op14(int after, int cooldown) throws IOException { return data(o -> { o.writeByte(14); o.writeByte(after); o.writeByte(cooldown); }); }
	static byte[] op15() throws IOException { return data(o -> o.writeByte(15)); }

	static byte[] cond(byte[]... ops) throws IOException {
		return data(o -> { o.writeByte(ops.length); for (byte[] b : ops) o.write(b); });
	}

	static byte[] action(int type, byte[] operands) throws IOException {
		return data(o -> { o.writeByte(type); if (operands != null) o.write(operands); });
	}

	static byte[] zone(byte[] cond, byte[]... actions) throws IOException {
		return data(o -> { o.write(cond); o.writeByte(actions.length); for (byte[] a : actions) o.write(a); });
	}

	/** Role 64, the archer's arrow: hitsHero, aimed, 3 s, 25 % of twice the archer's attack. */
	static void bolt() throws IOException {
		DataGen.role("role" + ROLE_BOLT + ".dat", data(o -> {
			o.writeShort(0);
			o.writeBoolean(true); o.writeBoolean(false); o.writeBoolean(false); o.writeBoolean(false); o.writeBoolean(true);
			o.writeShort(25); o.writeShort(3000); o.writeShort(0);
			o.writeByte(0);
			// endSprite: the burst; flightSprite: 6 px a tick along the facing
			o.writeByte(1); o.writeByte(0); o.writeBoolean(false);
			for (int d = 0; d < 4; d++) { o.writeByte(1); o.writeShort(BOLT); o.writeShort(1); }
			o.writeByte(1); o.writeByte(0); o.writeBoolean(true); o.writeByte(0); o.writeByte(6);
			for (int d = 0; d < 4; d++) { o.writeByte(1); o.writeShort(BOLT); o.writeShort(0); }
		}));
	}

	/**
	 * Skill effects: roles 41/42/43 for the treasures 118/119/121 (key 3, 600 % of the attack)
	 * and 15/17/16 for the divine weapons 122/123/124 (key 9, 500 %), 1.1 s each: one blast that
	 * stands on its target and hits the monsters under it once (not hitsHero).
	 */
	static void treasureTemplates() throws IOException {
		int[][] t = { { 41, FX_TREASURE, 600, 1100 }, { 42, 84, 600, 1100 }, { 43, 86, 600, 1100 },
				{ 15, FX_WEAPON, 500, 1100 }, { 17, 78, 500, 1100 }, { 16, 79, 500, 1100 } };
		for (int[] e : t)
			DataGen.role("role" + e[0] + ".dat", data(o -> {
				o.writeShort(0);
				for (int k = 0; k < 5; k++) o.writeBoolean(false);
				o.writeShort(e[2]); o.writeShort(e[3]); o.writeShort(0);
				o.writeByte(0);
				modifierTag(o, e[1], 1, 0);
				modifierTag(o, e[1], 0, 0);
			}));
	}

	// ---- items ----

	static void items() throws IOException {
		item(PELT, 7, "Da sói", "Da sói xám", 0, 20, 0, extra(), 0, 4);
		item(ARROWHEAD, 7, "Mũi tên đồng", "Mũi tên đồng", 0, 30, 0, extra(), 1, 4);
		item(TREASURE, 3, "Thiên Hỏa Lệnh", "Pháp bảo lửa: đánh quái có thể thiêu đốt, khóa quái yếu để dùng phím 3.", 1, 2000, 1,
				extra(status(1, 20, 3000, 30), effect(6, 10)), 2, 4);
		item(WEAPON_A, 4, "Hàn Băng Kiếm", "Thần khí băng: làm chậm quái, tuyệt kỹ phím 9.", 1, 5000, 1,
				extra(status(2, 0, 3000, 25), effect(24, 5), effect(25, 3)), 3, 4);
		item(WEAPON_B, 4, "Định Thân Chùy", "Thần khí định thân: giữ chân quái, tuyệt kỹ phím 9.", 1, 5000, 1,
				extra(status(3, 0, 2000, 20), effect(24, 5), effect(25, 3)), 4, 4);
		item(RAGE, 0, "Thần lực đan", "Thần lực đan", 0, 300, 0,
				extra(effect(26, 100)), 5, 4);
	}

	/** Code 12: the StatusEffect2 the hero's blows carry (1 burn amount %, 2 slow, 3 immobilise). */
	static byte[] status(int type, int amount, int interval, int chance) throws IOException {
		return entry(12, data(o -> {
			o.writeByte(type);
			if (type == 1 || type == 2) { o.writeShort(amount); o.writeShort(interval); }
			else o.writeShort(interval);
			o.writeByte(chance);
		}));
	}

	// ---- map 3 ----

	static final int COLS = 16, ROWS = 26;

	static void map3() throws IOException {
		BufferedImage img = new BufferedImage(48, 16, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x2E5E2E)); g.fillRect(0, 0, 16, 16);
		g.setColor(new Color(0x305030)); g.drawLine(3, 5, 5, 3); g.drawLine(10, 12, 12, 10);
		g.setColor(new Color(0x707070)); g.fillRect(16, 0, 16, 16);
		g.setColor(new Color(0x404040)); g.drawRect(16, 0, 15, 15);
		g.setColor(new Color(0x8A6A40)); g.fillRect(32, 0, 16, 16);
		g.dispose();
		image(TILES, img);
		boolean[][] wall = new boolean[COLS][ROWS];
		for (int c = 0; c < COLS; c++) { wall[c][0] = true; wall[c][ROWS - 1] = true; }
		for (int r = 0; r < ROWS; r++) { wall[0][r] = true; wall[COLS - 1][r] = true; }
		for (int[] rock : new int[][] { { 4, 8 }, { 5, 8 }, { 10, 8 }, { 11, 8 }, { 3, 16 }, { 12, 16 } }) wall[rock[0]][rock[1]] = true;
		map(MAP, data(o -> {
			o.writeUTF("Rừng yêu quái"); o.writeByte(0); o.writeByte(COLS); o.writeByte(ROWS);
			o.writeShort(TILES);
			for (int c = 0; c < COLS; c++)
				for (int r = 0; r < ROWS; r++) { o.writeByte(wall[c][r] ? 1 : c == 7 || c == 8 ? 2 : 0); o.writeByte(0); o.writeByte(0); }
			o.writeShort(TILES);
			for (int k = 0; k < COLS * ROWS; k++) { o.writeByte(255); o.writeByte(255); o.writeByte(0); }
			o.writeShort(0);
			int n = 0;
			for (int c = 0; c < COLS; c++) for (int r = 0; r < ROWS; r++) if (wall[c][r]) n++;
			o.writeShort(n);
			for (int c = 0; c < COLS; c++) for (int r = 0; r < ROWS; r++) if (wall[c][r]) { o.writeByte(c); o.writeByte(r); o.writeByte(3); }
			o.writeByte(0); o.writeBoolean(false);
		}));
	}

	// ---- scripts ----

	/** Hero label: the one the start script gives to op 2. */
	static String hero() {
		return WorldData.HERO_NAME;
	}

	static void scripts() throws IOException {
		Asm a = new Asm();
		a.loadMap(MAP);
		a.op(5).utf(hero()).s(136).s(376).z(false);
		a.face(hero(), 0);
		a.show(hero(), true);
		a.trigger("w_to2.dat", 232, 392);
		a.centerCamera(true);
		monster(a, ROLE_WOLF, "Sói 1", 1, 72, 232, true);
		monster(a, ROLE_WOLF, "Sói 2", 1, 184, 232, true);
		monster(a, ROLE_ARCHER, "Cung thủ", 1, 128, 72, true);
		monster(a, ROLE_BOSS, "Yêu vương", 0, 128, 152, false);
		a.unitScript("Yêu vương", 1, "c_boss.dat");
		a.createUnit("role" + ROLE_HERMIT + ".dat", "Ẩn sĩ", 1);
		a.op(5).utf("Ẩn sĩ").s(40).s(376).z(false);
		a.show("Ẩn sĩ", true);
		a.unitScript("Ẩn sĩ", 0, "c_hermit.dat");
		a.say("Rừng yêu quái. Hãy gặp Ẩn sĩ bên trái trước khi đánh.");
		script("c3.dat", a.build());

		Asm h = new Asm();
		h.ifCount("c_gift", Asm.EQ, 0, "done");
		h.say("Ẩn sĩ: Cầm lấy pháp bảo và thần khí này. Phím 3 kết liễu quái đã khóa, phím 9 tuyệt kỹ, phím 7 đổi thần khí.");
		h.give(TREASURE, 1, 1);
		h.give(WEAPON_A, 1, 1);
		h.give(WEAPON_B, 1, 1);
		h.give(RAGE, 3, 1);
		h.give(17, 3, 1); // MenuData's life potion, used by itself below half HP
		h.setCount("c_gift", 1);
		h.jump("end");
		h.label("done");
		h.say("Ẩn sĩ: Diệt Yêu vương đi!");
		h.label("end");
		h.end();
		script("c_hermit.dat", h.build());

		Asm b = new Asm();
		b.say("Yêu vương đã bị tiêu diệt!");
		b.end();
		script("c_boss.dat", b.build());
	}

	/** Op 3, op 88 (level: stats, hostile), op 5 at (x, y) (respawning when kept silenced), op 6. */
	static void monster(Asm a, int role, String name, int level, int x, int y, boolean respawn) {
		a.createUnit("role" + role + ".dat", name, 1);
		a.op(88).utf(name).s(level).utf("");
		a.op(5).utf(name).s(x).s(y).z(respawn);
		a.show(name, true);
	}
}
