import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

/** Start-up, title menu and pause data: texts, menu images, the loader sprite, logo, music. */
public class StartData extends DataGen {
	static final String PORTAL = "Cổng trò chơi ARPG";
	static final String ABOUT = "ARPG 1.0. Trò chơi nhập vai hành động cho điện thoại 240x320. Đánh quái, làm nhiệm vụ, luyện kỹ năng. Chúc bạn chơi vui!";

	static void add() throws IOException {
		texts();
		menuImages();
		loaderSprite();
		// logo.fs: frames;portal name;portal address (the exit dialog names the portal and opens it).
		file("logo.fs", ("logo.png;" + PORTAL + ";http://localhost/arpg").getBytes("UTF-8"));
		GLYPHS.append(PORTAL);
		// info.fs: the text before '&' leads the help page (string 72), the text after it is the About page.
		file("info.fs", ("Hướng dẫn chơi. &" + ABOUT).getBytes("UTF-8"));
		GLYPHS.append(ABOUT);
		file("logo.png", png(box(120, 60, LOGO)));
		song("main.mid", midi(0, 40, new int[] { 60, 64, 67, 72, 67, 64 }));
		song("fight.mid", midi(30, 20, new int[] { 57, 57, 60, 57, 62, 60 }));
	}

	// ---- texts (StringTable ids) ----

	static void texts() {
		text(0, "Bật âm thanh?");
		text(1, "Có");
		text(2, "Không");
		text(4, "Đang tải...");
		text(5, "Phím 5: tấn công, bấm liền ra liên chiêu.");
		text(6, "Phím 3: tuyệt kỹ kết liễu.");
		text(8, "Phím 9: chiêu tối thượng.");
		text(9, "Phím 7: đổi thần binh.");
		text(12, "Nói chuyện với mọi người để nhận nhiệm vụ.");
		text(16, "Mở rương để nhận vật phẩm.");
		text(17, "Nâng cấp trang bị để mạnh hơn.");
		text(18, "Nhớ lưu trò chơi thường xuyên.");
		text(19, "Thuốc tự động dùng khi máu thấp.");
		text(20, "Đánh quái để lên cấp.");
		text(27, "Đồng ý");
		text(28, "Trở về");
		text(35, "Cấp");
		text(53, "Thoát");
		text(66, "Trống");
		text(71, "Tiếng");
		text(72, "Phím 2, 4, 6, 8 để di chuyển. Phím 5 để tấn công và nói chuyện. Phím 3 dùng tuyệt kỹ,"
				+ " phím 9 dùng chiêu tối thượng, phím 7 đổi thần binh. Phím mềm trái mở trình đơn.");
		text(83, "Tiền");
		text(103, "Chưa có dữ liệu lưu!");
		text(104, "Có tải trò chơi đã lưu không?");
		text(110, "Tạm dừng, bấm phím để chơi tiếp");
		text(143, "Chọn bản lưu");
	}

	// ---- images (ImageBank ids) ----

	static void menuImages() {
		image(51, box(72, 22, BUTTON));    // soft-key button plate
		image(56, box(240, 12, UI));       // banner strip (MapView)
		image(59, box(10, 10, MARKER));    // slot-row marker
		image(199, box(12, 12, UI));       // popup/board corner
		image(210, box(21, 34, UI));       // arrow (0,0,21,29) + flash (2,29,10,5)
		image(213, box(240, 320, BACKDROP)); // title background
		image(215, box(17, 24, SPARKLE));  // sparkles (0,0,5,5) (5,0,7,7) (0,7,17,17)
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
		image(218, board);
	}

	// ---- sprites ----

	/** 106: the menu loader, a 12x12 block stepping right in four places, drawn at origin (78,248). */
	static void loaderSprite() throws IOException {
		image(SHEET + 106, box(12, 12, EFFECT));
		int[][] rows = new int[4][];
		int[][] steps = new int[4][];
		for (int i = 0; i < 4; i++) {
			rows[i] = new int[] { 24 * i, -12, 24 * i + 12, 0, 0, 0, 24 * i, -12 };
			steps[i] = new int[] { 3, i };
		}
		sprite(106, new int[][] { { 0, 0, 12, 12 } }, rows, new int[][][] { steps });
	}
}
