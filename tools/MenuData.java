import java.io.IOException;

/**
 * The world menu and the quests (issue 5): items for the four equipment slots, potions, the
 * charge stone and the upgrade stone; m.mission with a kill quest and a talk quest; the scripts of
 * the two quest NPCs on map 1 and of the wolves of the kill quest; the strings these use.
 */
public class MenuData extends DataGen {

	static void add() throws IOException {
		texts();
		items();
		missions();
		scripts();
	}

	// ---- texts (StringTable ids) ----

	static void texts() {
		text(21, "hoàn thành");
		text(23, "Nhận nhiệm vụ");
		text(34, "Cảnh giới chưa đủ, chưa thể trang bị.");
		text(114, ", có trang bị ngay không? ");
		text(191, "Lên cấp! Có thể luyện Kỹ năng mới trong Tu Luyện Tâm Pháp.");
	}

	// ---- items.dat ----

	/**
	 * Code 15, the upgrade levels: byte B, then B blocks of (short length, byte, short, byte, byte
	 * M, M entries of one int code each). Level n of the item uses block n.
	 */
	static byte[] levels(int code, int... perLevel) throws IOException {
		byte[] body = data(o -> {
			o.writeByte(perLevel.length);
			for (int v : perLevel) {
				byte[] entry = effect(code, v);
				o.writeShort(5 + entry.length);
				o.writeByte(0); o.writeShort(0); o.writeByte(0);
				o.writeByte(1); o.write(entry);
			}
		});
		return entry(15, body);
	}

	static void items() throws IOException {
		// Weapons (category 1, slot 0). 1 and 2 make the flying-sword set whose reward is 9.
		item(1, 1, "Kiếm Sắt", "Thanh kiếm sắt bình thường.", 1, 100, 0, extra(levels(6, 10, 20, 35)), 0, 0);
		item(2, 1, "Thanh Phong Kiếm", "Phi kiếm nhẹ như gió.", 3, 600, 0, extra(levels(6, 25, 40, 60)), 1, 0);
		item(9, 1, "Mộc Thiên Thần Kiếm", "Thượng cổ Thần kiếm.", 1, 5000, 0, extra(effect(6, 80), effect(8, 5)), 2, 0);
		// Armour (category 2, slot 1).
		item(3, 2, "Áo Vải", "Áo vải thô.", 1, 80, 0, extra(levels(7, 5, 10, 18)), 3, 0);
		item(4, 2, "Giáp Đồng", "Giáp đúc bằng đồng.", 2, 500, 0, extra(effect(4, 50), levels(7, 12, 20, 30)), 4, 0);
		// Treasure (category 3, slot 2): the guard mirror, 30 % less damage while it has charge.
		item(120, 3, "Hộ Tâm Kính", "Pháp bảo hộ thân.", 1, 800, 0, extra(effect(5, 50)), 5, 0);
		// Divine weapon (category 4, slot 3).
		item(134, 4, "Hỏa Long Thương", "Thần khí luyện tập.", 1, 1500, 0, extra(levels(6, 20, 30)), 6, 0);
		// Potions (category 0): 17/19 life, 18/20 inner power; the hero drinks them by himself
		// below half, or from the item page.
		item(17, 0, "Bình Hồi Máu", "Hồi 150 sinh mệnh.", 0, 50, 0, extra(effect(0, 150)), 0, 1);
		item(18, 0, "Bình Nội Lực", "Hồi 100 nội lực.", 0, 50, 0, extra(effect(2, 100)), 1, 1);
		item(19, 0, "Đại Hoàn Đan", "Hồi đầy sinh mệnh.", 0, 300, 0, extra(flag(1)), 2, 1);
		item(20, 0, "Đại Nội Đan", "Hồi đầy nội lực.", 0, 300, 0, extra(flag(3)), 3, 1);
		// Charge stone (category 9): fills the treasure's charge (code 23).
		item(125, 9, "Linh Thạch", "Nạp 100 Linh lực cho Pháp bảo.", 0, 1000, 0, extra(effect(23, 100)), 4, 1);
		// Upgrade stone (category 8): one raises an item one level.
		item(130, 8, "Cường Hóa Thạch", "Cường hóa trang bị lên một cấp.", 0, 400, 0, extra(), 5, 1);
	}

	// ---- m.mission ----

	/** The base task record (no follow-up task) and its rewards: {type, value} or {2, item, count}. */
	static byte[] task(int type, int id, String name, String desc, int[][] rewards, Body own) throws IOException {
		return data(o -> {
			o.writeShort(type);
			o.writeShort(-1);
			o.writeShort(1); o.writeShort(0); o.writeShort(0);
			o.writeShort(id);
			o.writeBoolean(false);
			o.writeUTF(name); o.writeUTF(desc); o.writeUTF(""); o.writeInt(0);
			o.writeShort(rewards.length);
			for (int[] r : rewards) {
				o.writeShort(r[0]);
				for (int k = 1; k < r.length; k++) o.writeInt(r[k]);
			}
			own.write(o);
		});
	}

	static final String WOLF = "Sói hoang";
	static final String TALKED = "Thư đã trao";

	static void missions() throws IOException {
		// 1: kill three wolves (QuestTask: counter WOLF, max 3).
		mission(1, task(1, 1, "Diệt sói hoang", "Trưởng thôn nhờ diệt 3 con Sói hoang ở phía đông thôn.",
				new int[][] { { 0, 300 }, { 2, 17, 2 }, { 1, 200 } },
				o -> { o.writeShort(1); o.writeUTF(WOLF); o.writeShort(3); }));
		// 2: take the elder's letter to Bà Lý (DialogueEvent: her unit's label, counter TALKED).
		mission(2, task(2, 2, "Gửi thư", "Mang thư của Trưởng thôn đến cho Bà Lý.",
				new int[][] { { 0, 200 }, { 2, 4, 1 } },
				o -> { o.writeUTF("Bà Lý"); o.writeUTF(TALKED); }));
	}

	// ---- scripts: the quest NPCs on map 1, the wolves of the kill quest ----

	static final String CHIEF = "Trưởng thôn", LI = "Bà Lý";

	/** If task id is in the Condition kind (3 taken, 5 done and its log shown), go on; else orElse. */
	static Asm ifTask(Asm a, int kind, int id, String orElse) {
		return a.op(12).s(kind).s(id).s(Asm.NE).literal(0).target(orElse);
	}

	/**
	 * Called by WorldData when a script sets up map 1 (the hero placed): the two NPCs, and the
	 * wolves again while the kill quest is taken.
	 */
	static void onVillage(Asm s) {
		s.createUnit("role3.dat", CHIEF, 1).place(CHIEF, px(15), px(9)).show(CHIEF, true)
				.unitScript(CHIEF, 0, "mq_chief.dat")
				.createUnit("role3.dat", LI, 1).place(LI, px(6), px(12)).show(LI, true)
				.unitScript(LI, 0, "mq_li.dat");
		ifTask(s, 3, 1, "menu_wolves");
		wolves(s).label("menu_wolves");
	}

	/** Three wolves (CombatData's role) in the north-east of map 1; each one's death counts. */
	static Asm wolves(Asm a) {
		int[][] at = { { 16, 2 }, { 12, 3 }, { 17, 6 } };
		for (int i = 0; i < at.length; i++) {
			String name = WOLF + " " + (i + 1);
			CombatData.monster(a, CombatData.ROLE_WOLF, name, 1, px(at[i][0]), px(at[i][1]), false);
			a.unitScript(name, 1, "mq_wolf.dat");
		}
		return a;
	}

	static void scripts() throws IOException {
		script("mq_wolf.dat", new Asm().addCount(WOLF, 1).op(23).end().build());

		Asm c = new Asm()
				.choice(CHIEF, "mq_hỏi", "Hỏi chuyện", "Sổ nhiệm vụ")
				.ifCount("mq_hỏi", Asm.EQ, 0, "list")
				.ifCount("mq", Asm.EQ, 0, "s1")
				.say(CHIEF + ": Sói hoang quấy phá phía đông thôn. Cầm thanh kiếm này, diệt giúp ta 3 con!")
				.give(1, 1, 1)
				.op(25).s(1)
				.setCount("mq", 1);
		wolves(c).jump("end")
				.label("s1").ifCount("mq", Asm.EQ, 1, "s2");
		ifTask(c, 5, 1, "wait")
				.say(CHIEF + ": Giỏi lắm! Nhờ ngươi mang thư này cho " + LI + ".")
				.op(25).s(2)
				.setCount("mq", 2)
				.op(98).s(1).s(0)
				.jump("end")
				.label("wait").say(CHIEF + ": Vẫn còn Sói hoang ở phía đông.").jump("end")
				.label("s2").ifCount("mq", Asm.EQ, 2, "s3")
				.say(CHIEF + ": " + LI + " ở phía tây thôn.").jump("end")
				.label("s3").ifCount("mq", Asm.EQ, 3, "s4")
				.say(CHIEF + ": Cảm ơn ngươi! Tặng ngươi thần khí và linh thạch này.")
				.give(134, 1, 1)
				.give(125, 2, 1)
				.setCount("mq", 4)
				.op(98).s(2).s(0)
				.jump("end")
				.label("s4").say(CHIEF + ": Thôn đã bình yên.").jump("end")
				.label("list").op(99).b(0)
				.label("end").end();
		script("mq_chief.dat", c.build());

		// The letter: the talk quest's counter, then op 23 lets the quest see it (rewards).
		script("mq_li.dat", new Asm()
				.ifCount("mq", Asm.EQ, 2, "other")
				.say(LI + ": Thư của Trưởng thôn? Cảm ơn ngươi! Cầm lấy tấm kính và đá này.")
				.give(120, 1, 1)
				.give(130, 2, 1)
				.setCount(TALKED, 1)
				.setCount("mq", 3)
				.op(23)
				.jump("end")
				.label("other").say(LI + ": Chào ngươi.")
				.label("end").end().build());
	}
}
