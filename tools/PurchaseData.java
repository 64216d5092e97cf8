import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Purchases: /dcn.bin (the billing configuration ServerConfig reads), the counter keys of strings
 * 113, 116 and 118, and on map 1 the NPC whose talk script makes the op 61 offers: the licence
 * gate (type 0, "Kích hoạt trò chơi") and the items 9, 10, 14, 15 and 16, plus a gift of Tinh thiết
 * (op 43, whose first time brings the gold offer). Script pu_shop.dat.
 */
public class PurchaseData extends DataGen {
	static final String SAGE = "Tiên Ông";
	/** Counter keys: 113 the answer of op 61, 116 / 118 the first-time offers of ops 43 / 34. */
	static final String BOUGHT = "Đã mua", ACTIVATED = "Đã kích hoạt trò chơi";

	static void add() throws IOException {
		text(113, BOUGHT);
		text(116, "Đã mời mua kim tiền");
		text(118, "Đã mời mua linh khí");
		file("dcn.bin", dcn());
		script("pu_shop.dat", shop().build());
	}

	/** Map 1's set-up (WorldData's hook): the sage at tile (4,9). */
	static void onVillage(Asm s) {
		s.createUnit("role3.dat", SAGE, 1).place(SAGE, WorldData.px(4), WorldData.px(9)).show(SAGE, true)
				.unitScript(SAGE, 0, "pu_shop.dat");
	}

	/**
	 * ServerConfig reads line N as field N (the text after the first ':'). Fields 0, 1, 6 and 7 go
	 * through ServerConfig.decodeText, which drops a last character (the '.' below) and passes
	 * lower-case letters and '|' as they are; "3333" reads as the number 0000. Field 2, the
	 * register address, is empty, so the main menu shows no register entry: with one, Exit would
	 * open the register dialog too (MenuScreen state 10), which cannot quit, while logo.fs names a
	 * portal. Fields 3 to 5 are empty, so fields 0 to 2 are the lists in use.
	 */
	static byte[] dcn() {
		String text = "0:arpg|thu.\n1:3333.\n2:\n3:\n4:\n5:\n6:arpg|mua.\n7:arpg.\n";
		return text.getBytes(StandardCharsets.UTF_8);
	}

	static final String[] ITEMS = { "Long Ngâm Bảo Kiếm", "Tụ Linh Châu", "Thiên Diễn Chi Phong",
			"Thất Tinh Long Uyên Kiếm", "Thượng Cổ Xích Tiêu Kiếm" };
	static final int[] TYPES = { 9, 10, 14, 15, 16 };

	/**
	 * Activation: op 61 type 0, then on the answer the game goes on (activated) or stays locked.
	 * Treasures: a choice of the five item offers. Gift: Tinh thiết (op 43 stat 10).
	 */
	static Asm shop() {
		Asm s = new Asm()
				.choice("Tiên Ông: Cháu cần gì?", "Chọn ở Tiên Ông", "Kích hoạt trò chơi", "Mua bảo vật", "Nhận quà")
				.ifCount("Chọn ở Tiên Ông", Asm.EQ, 0, "treasure");
		s.op(61).b(0)
				.ifCount(BOUGHT, Asm.EQ, 1, "locked")
				.setCount(ACTIVATED, 1)
				.say("Trò chơi đã được kích hoạt, mời cháu đi tiếp.").jump("end")
				.label("locked").say("Trò chơi chưa được kích hoạt, chưa thể đi tiếp.").jump("end")
				.label("treasure").ifCount("Chọn ở Tiên Ông", Asm.EQ, 1, "gift")
				.choice("Bảo vật", "Chọn bảo vật", ITEMS);
		for (int i = 0; i < ITEMS.length; i++) {
			s.ifCount("Chọn bảo vật", Asm.EQ, i, "item" + (i + 1)).op(61).b(TYPES[i]).jump("paid");
			s.label("item" + (i + 1));
		}
		s.jump("end")
				.label("paid").ifCount(BOUGHT, Asm.EQ, 1, "unpaid").say("Đã mua được bảo vật.").jump("end")
				.label("unpaid").say("Chưa mua được bảo vật.").jump("end")
				.label("gift").op(43).z(true).s(10).s(5);
		return s.label("end").end();
	}
}
