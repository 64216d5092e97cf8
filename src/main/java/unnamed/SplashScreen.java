package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends BaseCanvas implements Runnable {

	/** “加载中”文字的字符数组 */
	private char[] loadingText;
	/** {@code loadingText} 的长度 */
	private int textLength;
	/** 文字的 y 坐标 */
	private int textY;
	/** 已显示的末尾点数 */
	private int dotsShown;
	/** 末尾点数 */
	private static int DOT_COUNT = 3;
	/** 位图字体 */
	private BitmapFont font = null;
	// 资源 ID 数组
	private short[] tipIds   = { 5, 6, 8, 9, 12, 16, 17, 18, 19, 20 };
	// 提示语字符数组
	private char[][] tips;
	// 提示语索引
	private int tipIndex;
	// 提示语数量
	private int tipCount;
	/** 线程控制变量 */
	public  static boolean running, canRepaint;

	public SplashScreen() {
		StringTable strings = StringTable.getInstance();  // 获取字符串表
		this.loadingText = strings.getChars((short)(4));
		this.textLength = this.loadingText.length;
		this.font = BitmapFont.getInstance();
		this.textY = 292;
		this.visible = true;
		// 初始化提示语
		tipCount = tipIds.length;
		tips = new char[tipCount][];
		for(int i=0; i<tipCount; ++i) {
			tips[i] = strings.getChars(tipIds[i]);
		}
		tipIndex = GameData.randomInt(0, tipCount - 1);
	}

	public final void startRepaintThread() {
		// running is static, so only one repaint thread runs across all instances until it is
		// cleared.
		if (running) return;
		running = true;
		new Thread(this).start();
	}

	public final synchronized void run() {
		while (running) {
			// 根据需求重绘
			if (canRepaint) {
				// 仅当无待绘制任务时才可重绘
				if (GameData.currentScreen.pendingPaints == 0) {
					// Repaints are skipped while earlier ones are still pending, so requests do
					// not pile up.
					GameData.currentScreen.repaint();
				}
			}
			// 进入睡眠，避免占用 CPU
			try {
				// The loop polls twice a second.
				Thread.sleep(500);
			} catch (Exception e) {
				// Ignore all Exception
			}
		}
	}

	private void nextTip() {
		tipIndex = GameData.randomInt(0, tipCount - 1);
	}

	public final void draw(Graphics g) {
		// 统一执行:: 填充屏幕背景
		ResourceUtil.fillScreen(g, 0);
		// 设置文字颜色
		g.setColor(0xFFFFFF);
		ResourceUtil.drawText(g, tips[tipIndex], 100, 220);

		// 绘制加载文字
		BitmapFont.drawChars(g, loadingText, 0, (textLength - DOT_COUNT) + dotsShown, 10, textY);
		// dotsShown cycles through 0 to 3, so the drawn length grows from textLength-3 to
		// textLength and then restarts; the text needs at least three characters.
		if (++dotsShown > DOT_COUNT) {
		    dotsShown = 0;
		}
	}

	public final void stop() {
		// Dummy Method
	}
	
}
