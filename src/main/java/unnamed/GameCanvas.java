/*
 * Full-screen canvas whose own thread drives the game. Each pass of run repaints and waits for the
 * paint. It then updates every unpaused screen on a static stack of up to five, and updates the
 * music unless the world menu is open. Finally it sleeps to fill about 100 ms. state is 0 while
 * running, 1 while a pause screen waits to be painted and 2 once that screen is shown. hideNotify
 * pauses, and the next key release resumes. Clearing running ends the loop and destroys the
 * MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private String pauseText;

	public GameCanvas() {
		RmsStore.createRuntime();
		running = true;
		state = 0;
		setFullScreenMode(true);
		(new Thread(this)).start();
	}

	public static void initGame() {
		String version = GameData.midlet.getAppProperty("MIDlet-Version");
		// Keeps only the major version, so "1.2.3" gives "1".
		GameData.versionTag = version.substring(0, version.indexOf("."));
		ImageBank.getInstance();
		GameData2.getInstance();
		if (music == null) {
			music = MusicPlayer.getInstance();
		}
		Mission.getInstance();
		GameData.loadItems();
		// On a repeat call the three render lists are reused and cleared, not replaced.
		if (GameData.topList == null) {
			GameData.topList = new RenderList();
		} else {
			GameData.topList.clearAll();
		}
		if (GameData.middleList == null) {
			GameData.middleList = new RenderList();
		} else {
			GameData.middleList.clearAll();
		}
		if (GameData.groundList == null) {
			GameData.groundList = new RenderList();
		} else {
			GameData.groundList.clearAll();
		}
		RenderList.resetPool();
		ImageBank.getInstance().cache.clear();
		ScriptRunner.openArchive();
		BitmapFont.getInstance();
		if (GameData.purchaseOverlay == null) {
			GameData.purchaseOverlay = new GameScreen2();
			GameData.purchaseOverlay.loadResources();
		}
		GameData.loadRecords();
		GameData.loadInfo();
	}

	public static void pushMainScreen() {
		pushSplashScreen();
	}

	private static void pushSplashScreen() {
		SplashScreen2 splash = new SplashScreen2();
		pushScreen(splash);
	}

	/**
	 * The array holds five screens, so callers must not push more than five.
	 */
	public static void pushScreen(BaseCanvas canvas) {
		screenStack[stackSize] = canvas;
		stackSize++;
	}

	public static void popScreen() {
		if (stackSize <= 0) {
			return;
		}
		screenStack[stackSize - 1] = null;
		stackSize--;
	}

	public final void paint(Graphics g) {
		g.setFont(BitmapFont.font);
		// The pause screen is painted once: a black fill, then the text at the top-centre anchor
		// (17 is HCENTER|TOP). state then moves to 2, so later paints draw nothing.
		if (state == 1) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			if (pauseText == null) {
				pauseText = new String(
						StringTable.getInstance().getChars((short) 110));
			}
			g.drawString(pauseText, 120, 160, 17);
			state++;
			return;
		}
		if (state != 0) {
			return;
		}
		long start = System.currentTimeMillis();
		int top = -1;
		// Drawing starts at the highest visible screen and goes up the stack, so screens below it
		// are not drawn. With no visible screen, nothing is drawn.
		for (int i = stackSize - 1; i >= 0; i--) {
			if ((screenStack[i]).visible) {
				top = i;
				break;
			}
		}
		if (top >= 0) {
			for (int i = top; i < stackSize; i++) {
				(screenStack[i]).draw(g);
			}
		}
		start = System.currentTimeMillis();
	}

	private void renderFrame() {
		repaint();
		// serviceRepaints blocks until paint returns, so painting and updating never overlap on
		// this thread.
		serviceRepaints();
	}

	private void tick() throws InterruptedException {
		long begin = System.currentTimeMillis();
		renderFrame();
		if (stackSize != 0) {
			lastFrameTime = System.currentTimeMillis();
			for (int i = 0; i < stackSize; i++) {
				if (!(screenStack[i]).paused) {
					(screenStack[i]).update();
				}
			}
			if (music != null) {
				// The music is not updated while the world menu is open.
				if (GameData.world == null || !GameData.world.isMenuOpen) {
					music.update();
				}
			}
			long s = System.currentTimeMillis();
		}
		long paintTime = System.currentTimeMillis() - begin;
		// Keep a frame at roughly 100 ms, but always yield at least 10 ms
		if (paintTime < 100L) {
			// For example, 30 ms of work sleeps 70 ms, 95 ms sleeps 10 ms, and 100 ms or more does
			// not sleep.
			long n = 100L - paintTime;
			if (n < 10L) {
				n = 10L;
			}
			Thread.sleep(n);
		}
	}

	private static void sleepFrame(int n) throws InterruptedException {
		Thread.sleep(100L);
	}

	/**
	 * Synchronized on the canvas. Every exception, including an interrupted sleep, is swallowed
	 * and the loop goes on. In state 1 a frame is rendered to show the pause screen; in state 2
	 * the thread only polls every 100 ms.
	 */
	public final synchronized void run() {
		while (running) {
			try {
				while (running && state == 0) {
					long frameStart = System.currentTimeMillis();
					renderFrame();
					if (stackSize != 0) {
						lastFrameTime = System.currentTimeMillis();
						for (int i = 0; i < stackSize; i++) {
							if (!(screenStack[i]).paused) {
								(screenStack[i]).update();
							}
						}
						if (music != null) {
							if (GameData.world == null
									|| !GameData.world.isMenuOpen) {
								music.update();
							}
						}
						long s = System.currentTimeMillis();
					}
					long elapsed = System.currentTimeMillis() - frameStart;
					if (elapsed < 100L) {
						long sleepTime = 100L - elapsed;
						if (sleepTime < 10L) {
							sleepTime = 10L;
						}
						Thread.sleep(sleepTime);
					}
				}
				if (state == 1) {
					renderFrame();
					Thread.sleep(100L);
					continue;
				}
				Thread.sleep(100L);
			} catch (Exception e) {
			}
		}
		MusicPlayer.getInstance().release();
		GameData.midlet.destroyApp(false);
		GameData.midlet.notifyDestroyed();
	}

	public final void hideNotify() {
		pauseGame();
	}

	public final void pauseGame() {
		// Moving 2 back to 1 makes the pause screen repaint after each hide.
		if (state == 0 || state == 2) {
			state = 1;
		}
		GameScreen world = GameData.world;
		// Held keys are cleared so that none stays down while paused.
		if (world != null && world.keys != null) {
			world.keys.pressedBits = 0;
		}
		MusicPlayer.getInstance().paused = true;
		MusicPlayer.getInstance().stop();
	}

	private void resumeGame() {
		state = 0;
		MusicPlayer m;
		(m = MusicPlayer.getInstance()).paused = false;
		m.playing = false;
	}

	public final void keyPressed(int keyCode) {
		// Presses are ignored once the pause screen is shown, but in state 1 they still reach the
		// top screen.
		if (state > 1) {
			return;
		}
		if (stackSize == 0) {
			return;
		}
		(screenStack[stackSize - 1]).keyDown(keyCode);
	}

	public final void keyReleased(int keyCode) {
		// In state 2 a release only resumes the game and reaches no screen.
		if (state > 1) {
			resumeGame();
			return;
		}
		if (stackSize == 0) {
			return;
		}
		(screenStack[stackSize - 1]).keyUp(keyCode);
	}

	private static void updateScreens() {
		if (stackSize == 0) {
			return;
		}
		lastFrameTime = System.currentTimeMillis();
		for (int i = 0; i < stackSize; i++) {
			if (!(screenStack[i]).paused) {
				(screenStack[i]).update();
			}
		}
		if (music != null) {
			if (GameData.world == null || !GameData.world.isMenuOpen) {
				music.update();
			}
		}
		long s = System.currentTimeMillis();
	}

	public boolean running;
	/**
	 * 0 running, 1 pause screen pending, 2 pause screen shown.
	 */
	public int state;
	public int pendingPaints;
	public static long frameTimes[] = new long[10];
	private static BaseCanvas screenStack[] = new BaseCanvas[5];
	public static int stackSize = 0;
	private static MusicPlayer music = null;
	public static Rect screenBounds = new Rect(0, 0, 240, 320);
	public static long lastFrameTime = 0L;
	public static int tickCount;
	public static int arrowTick;

}
