package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world screen (GameData.world): map, render lists, hero, units, HUD and the message box. It
 * runs the current script each frame and is the message box's Lifecycle: a confirm's yes / no is
 * routed by messageBox.scrollPos, and a closed message resumes getMenu(), the waiting runner.
 */
public final class GameScreen extends BaseCanvas implements Lifecycle {
	public static int debugStage;
	public static boolean cheatEnabled;
	public static boolean upgradeHintShown;
	public static boolean askWeaponSwap;
	public static boolean askArmorSwap;
	public static boolean askAccessorySwap;
	public static boolean fastMode;

	public KeyState dialog;
	public SkillPopup messageBox;
	public ScriptRunner activeDialog;
	public Image iconImage2;

	// Camera: the point (camX, camY) is centred, viewportX/Y is the clamped top-left corner.
	public int viewportX;
	public int viewportY;
	private int camX;
	private int camY;
	private ScriptRunner panRunner;
	private int panX;
	private int panY;
	private Actor followTarget;

	// Save slot entry (MenuScreen.start3).
	public int saveSlot;
	public int loadedCount;

	// Flags read and written by the hero, units, scripts and the popup.
	public boolean isMenuOpen;
	public boolean inMenu;
	public boolean menuActive;
	public int mode;
	public int menuState;
	public int menuState2;
	public int menuStep;
	public boolean tutorialActive;
	public int tutorialStep2;
	public int blinkTick;
	public boolean learnRequested;
	public BaseCanvas nextScreen;
	public boolean inactive;
	public boolean selected;
	public boolean skipSpriteDraw;
	public boolean isMoving;
	public boolean isFinished;
	public boolean autoSave;
	public boolean isTransitioning;
	public boolean isInventoryOpen;
	public boolean isGameOverFlag;
	public boolean isLoading;
	public boolean isLearnMagic;
	public boolean hideHud;
	public boolean hideHud2;
	public boolean showHud;
	public boolean autoRun;
	public boolean cutsceneActive;
	public boolean aiPaused;
	public boolean holdTarget;
	public boolean buying;
	public boolean animating;
	public boolean battleActive;
	public boolean battleMode;
	public boolean playerTurn;
	public boolean dirty;
	public long lastTickTime;
	public int startTick;
	private int pauseTicks;

	public Unit talkTarget;
	public int transitionValue;
	public Button loadScreen;
	public TemplateInfo inventoryPanel;
	public TemplateInfo enemyActor;
	public SpriteAnimation menu;
	public SpriteAnimation hud2;
	public SpriteAnimation commandMenu;
	public SpriteAnimation[] effectSprites;
	public int[] colorCodes = new int[3];
	public int targetId;
	public char[] nameChars;
	public char[] lockedLabel = "ho\u00e0n th\u00e0nh".toCharArray();
	/** Gate visits per map id (Integer); non-null, so op 86 gates count visits. */
	public Hashtable gateInfo;
	public Task pendingTask;
	public short pendingItemId;
	public TaskLog logPanel = new TaskLog();

	// Script text: op 27/33 text, AI speech (Script action 24).
	public char[] pendingText;
	public TextSegments speechText;
	public int textIndex;
	private int speechTicks;

	// Title card (op 8) and scrolling text (op 55).
	public char[] titleText;
	public char[] titleChars;
	public short titleStyle;
	public short titleAlign;
	public boolean titleSkippable;
	public int[] lineInfo;
	public int[] lineColors;
	public boolean scrolling;
	public int[] lineLengths;
	public int scrollY;
	public char[] scrollText;
	private boolean titleActive;
	private int titleTicks;

	// Other script screens.
	private Image background;
	private short[] imageIds;
	private int imageIndex;
	private Image shownImage;
	private SpriteAnimation overlay;
	private boolean overlayVisible;
	private boolean overlayWait;
	private SpriteAnimation[] markers;
	private ScriptRunner markerRunner;
	private ScriptRunner notifyRunner;
	private int notifyTicks;
	private int promptKey = -1;
	private boolean demoMode;
	private String statusText;
	private char[] captionChars;
	private int captionTicks;
	private boolean timerOn;
	private long timerEnd;
	private boolean roomCleared;
	private int screenMode;
	private int overlayParam;
	private int eventCode;

	// One-shot effects (tile effects, hit sparks) and damage numbers.
	private SpriteAnimation[] effects = new SpriteAnimation[10];
	private int[] damageValues = new int[10];
	private int[] damageX = new int[10];
	private int[] damageY = new int[10];
	private int[] damageTicks = new int[10];
	private boolean[] damageCrit = new boolean[10];
	private int damageNext;

	public GameScreen() {
		dialog = new KeyState();
	}

	/** The message log under the map: the last three lines, each shown for 50 frames. */
	public static final class TaskLog {
		private char[][] lines = new char[3][];
		private int[] ticks = new int[3];

		public void clear() {
			for (int i = 0; i < 3; i++) {
				lines[i] = null;
				ticks[i] = 0;
			}
		}

		void add(char[] text) {
			for (int i = 0; i < 2; i++) {
				lines[i] = lines[i + 1];
				ticks[i] = ticks[i + 1];
			}
			lines[2] = text;
			ticks[2] = 50;
		}

		void draw(Graphics g) {
			BitmapFont font = BitmapFont.getInstance();
			int y = 262;
			for (int i = 0; i < 3; i++, y += 14) {
				if (lines[i] == null) {
					continue;
				}
				font.drawOutlinedText(g, lines[i], 4, y, 0xffffff, 0);
				if (--ticks[i] <= 0) {
					lines[i] = null;
				}
			}
		}
	}

	/** Sets every per-game flag back to its start value before a new game. */
	public void resetFlags() {
		visible = true;
		paused = false;
		isMenuOpen = inMenu = menuActive = tutorialActive = learnRequested = false;
		mode = menuState = menuState2 = menuStep = tutorialStep2 = blinkTick = 0;
		inactive = selected = skipSpriteDraw = isMoving = isFinished = autoSave = false;
		isTransitioning = isInventoryOpen = isGameOverFlag = isLoading = isLearnMagic = false;
		hideHud = hideHud2 = autoRun = cutsceneActive = aiPaused = holdTarget = false;
		buying = animating = battleActive = battleMode = playerTurn = dirty = false;
		showHud = true;
		activeDialog = null;
		talkTarget = null;
		loadScreen = null;
		nameChars = null;
		pendingTask = null;
		pendingText = null;
		speechText = null;
		colorCodes = new int[3];
		dialog.clear();
		logPanel.clear();
		clearScreens();
	}

	/** New game: the start script /ts1.dat creates the hero and loads the first map. */
	public void startLoad() {
		init();
		GameData.counts.clear();
		GameData.hero = null;
		GameData.inventory = new GameMap();
		clearWorld();
		GameData.gameState = new ScriptRunner("ts1.dat");
	}

	/** Continue: the save in slot saveSlot is loaded here (save and load come with a later issue). */
	public void startIntro() {
		init();
		resetFlags();
	}

	private void init() {
		visible = true;
		paused = false;
		showHud = true;
		messageBox = new SkillPopup();
		messageBox.callback = this;
		if (iconImage2 == null) {
			iconImage2 = ImageBank.getInstance().getImage((short) 199);
		}
		commandMenu = loadSprite((short) 107);
		menu = loadSprite((short) 108);
		hud2 = loadSprite((short) 109);
		effectSprites = new SpriteAnimation[] { loadSprite((short) 110), loadSprite((short) 111) };
		gateInfo = new Hashtable();
		startTick = GameCanvas.keyState;
	}

	private static SpriteAnimation loadSprite(short id) {
		SpriteAnimation s = new SpriteAnimation();
		GameData2.getInstance().register(id, s);
		if (s.frames != null) {
			s.initFrames();
		}
		return s;
	}

	/** Empties the render lists, the board and the world's own effects. */
	private void clearWorld() {
		GameData.dataSetA.clearAll();
		GameData.dataSetB.clearAll();
		GameData.dataSetC.clearAll();
		RenderList.resetPool();
		BoardManager.getInstance().reset();
		nameChars = null;
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
			damageTicks[i] = 0;
		}
		overlay = null;
		markers = null;
	}

	private void clearScreens() {
		background = null;
		imageIds = null;
		shownImage = null;
		titleActive = scrolling = demoMode = false;
		promptKey = -1;
		notifyRunner = null;
		panRunner = null;
		followTarget = null;
		statusText = null;
		captionChars = null;
		timerOn = false;
	}

	public void update() {
		if (messageBox == null) {
			return;
		}
		lastTickTime = System.currentTimeMillis();
		if (GameData.strings != null && GameData.strings.isActive()) {
			return;
		}
		if (messageBox.isActive()) {
			messageBox.update();
			return;
		}
		GameCanvas.keyState++;
		GameCanvas.lastKey++;
		if (pauseTicks > 0 && --pauseTicks == 0) {
			aiPaused = false;
		}
		if (notifyRunner != null && --notifyTicks <= 0) {
			ScriptRunner r = notifyRunner;
			notifyRunner = null;
			r.onAnimDone(0, null);
		}
		updatePan();
		if (titleActive) {
			// A card that cannot be skipped closes by itself after 60 frames.
			if (++titleTicks >= 60 && !titleSkippable) {
				closeTitle();
			}
			return;
		}
		if (scrolling) {
			scrollY += 3;
			if (120 - scrollY + lineLengths.length * 14 < 0) {
				scrolling = false;
				scrollText = null;
				notifyDialog(0);
			}
			return;
		}
		if (background != null || shownImage != null) {
			return;
		}
		runScript();
		Player2 hero = GameData.hero;
		if (hero == null) {
			return;
		}
		hero.update();
		BoardManager board = BoardManager.getInstance();
		board.updatePieces();
		board.updateEffects();
		board.updateItems();
		board.updatePath();
		GameData.dataSetA.updateAll();
		GameData.dataSetB.updateAll();
		GameData.dataSetC.updateAll();
		if (panRunner == null && GameData.gameState == null) {
			clampCamera();
		}
	}

	/**
	 * Runs the current script. When it ends, the talk or door interaction ends too, and the NPC
	 * spoken to turns back to its old direction.
	 */
	private void runScript() {
		ScriptRunner script = GameData.gameState;
		if (script != null) {
			script.run();
			if (script.isFinished() && GameData.gameState == script) {
				GameData.gameState = null;
			}
		}
		if (GameData.gameState == null && (isTransitioning || autoSave)) {
			isTransitioning = false;
			autoSave = false;
			loadScreen = null;
			if (talkTarget != null) {
				talkTarget.direction = transitionValue;
				talkTarget.resetPath();
				talkTarget = null;
			}
		}
	}

	private void notifyDialog(int arg) {
		ScriptRunner r = activeDialog;
		if (r != null) {
			r.onAnimDone(arg, null);
		}
	}

	/** The runner is told on a later frame, once the current command has finished. */
	private void notifyLater(ScriptRunner runner) {
		notifyRunner = runner;
		notifyTicks = 1;
	}

	public void draw(Graphics g) {
		if (messageBox == null) {
			return;
		}
		g.setClip(0, 0, 240, 320);
		if (titleActive) {
			drawTitle(g);
		} else if (background != null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.drawImage(background, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		} else if (scrolling) {
			drawScrollText(g);
		} else {
			drawWorld(g);
		}
		if (shownImage != null) {
			g.drawImage(shownImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (promptKey >= 0) {
			drawPrompt(g);
		}
		if (messageBox.isActive()) {
			messageBox.paint(g);
		}
		if (GameData.strings != null && GameData.strings.isActive()) {
			GameData.strings.draw(g);
		}
	}

	private void drawWorld(Graphics g) {
		GameMap map = GameData.inventory;
		if (GameData.hero == null || map == null || map.pixelWidth == 0) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		int vx = viewportX;
		int vy = viewportY;
		map.render(g, vx, vy);
		GameData.dataSetA.render(g, vx, vy);
		GameData.dataSetB.render(g, vx, vy);
		GameData.dataSetC.render(g, vx, vy);
		map.updateQueue(g, vx, vy);
		drawEffects(g, vx, vy);
		if (overlay != null) {
			drawOverlay(g, vx, vy);
		}
		if (markers != null) {
			drawMarkers(g, vx, vy);
		}
		drawDamage(g, vx, vy);
		if (demoMode) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 30);
			g.fillRect(0, 290, 240, 30);
		} else if (showHud && !hideHud) {
			drawHud(g);
		}
		logPanel.draw(g);
	}

	public void keyDown(int keyCode) {
		if (messageBox == null) {
			return;
		}
		if (GameData.strings != null && GameData.strings.isActive()) {
			GameData.strings.handleKey(keyCode);
			return;
		}
		if (messageBox.isActive()) {
			messageBox.onKey(keyCode);
			return;
		}
		boolean fire = keyCode == -5 || keyCode == 53;
		if (titleActive) {
			if (fire && titleSkippable) {
				closeTitle();
			}
			return;
		}
		if (background != null) {
			if (fire) {
				background = null;
				notifyDialog(0);
			}
			return;
		}
		if (shownImage != null) {
			if (fire) {
				showNextImage();
			}
			return;
		}
		if (promptKey >= 0) {
			if (keyCode - 48 == promptKey) {
				promptKey = -1;
				notifyDialog(0);
			}
			return;
		}
		if (demoMode) {
			if (fire) {
				notifyDialog(0);
			}
			return;
		}
		if (scrolling) {
			return;
		}
		dialog.press(keyCode);
		if (GameData.hero != null) {
			if (keyCode == 55 && GameData.gameState == null) {
				switchDivineWeapon();
			}
			GameData.hero.keyPressed(keyCode);
		}
	}

	/**
	 * Key 7: the next divine weapon owned goes into slot 3. colorCodes lists them: code c stands
	 * for item 121 + c, and 0 is an empty place.
	 */
	private void switchDivineWeapon() {
		Player2 hero = GameData.hero;
		SkillEffect[] slots = hero.equippedItems;
		if (slots[3] == null) {
			return;
		}
		int current = slots[3].getType() - 121;
		int pos = 0;
		while (pos < 3 && colorCodes[pos] != current) {
			pos++;
		}
		for (int k = 1; k <= 3; k++) {
			int code = colorCodes[(pos + k) % 3];
			SkillEffect next;
			if (code != 0 && code != current && (next = hero.getItem((short) (121 + code))) != null) {
				slots[3].removeEffects();
				slots[3] = next;
				next.applyEachTurn();
				hero.recalcStats();
				hero.syncSkillEffects();
				return;
			}
		}
	}

	public void keyUp(int keyCode) {
		dialog.release(keyCode);
		if (GameData.hero != null && messageBox != null && !messageBox.isActive()) {
			GameData.hero.keyReleased(keyCode);
		}
	}

	// Lifecycle: the message box's yes / no and the runner waiting for it.
	public void start3() {
		answer(true);
	}

	public void stop() {
		answer(false);
	}

	/**
	 * A closed message resumes the waiting runner. While a quest's reward lines are shown, each
	 * closed line grants its reward and shows the next one instead.
	 */
	public ScriptRunner getMenu() {
		if (pendingTask != null && (activeDialog == null || !activeDialog.waiting)) {
			if (pendingTask.advance()) {
				pendingTask = null;
			}
			return null;
		}
		return activeDialog;
	}

	private void answer(boolean yes) {
		switch (messageBox.scrollPos) {
			case 109:
				heroDied(yes);
				return;
			case 112:
				if (yes) {
					openItemMenu(pendingItemId);
				}
				return;
			case 115:
				if (yes) {
					openItemMenu((short) targetId);
				}
				return;
			case 8:
			case 114:
				// Offers to buy gold or unlimited energy: the purchase flow comes with a later
				// issue.
				return;
			case 20:
				// Op 61 waits through GameData.strings.scriptOwner; billing answers unpaid.
				ScriptRunner owner = GameData.strings.scriptOwner;
				if (owner != null) {
					owner.onAnimDone(yes ? 200 : 400, null);
				}
				return;
			default:
				// 7, 110, 111: the runner takes 200 for yes and 400 for no.
				notifyDialog(yes ? 200 : 400);
				return;
		}
	}

	/**
	 * Yes revives the hero where he fell, No returns to the main menu. A mini-game still on top
	 * of the world (the battle) is removed and its gate script told.
	 */
	private void heroDied(boolean revive) {
		if (paused) {
			GameCanvas.popScreen();
			paused = false;
			notifyDialog(0);
		}
		if (!revive) {
			GameData.gameState = null;
			MusicPlayer.getInstance().stop();
			GameCanvas.popScreen();
			MenuScreen screen = new MenuScreen();
			GameCanvas.pushScreen(screen);
			screen.showLoading();
			return;
		}
		Player2 hero = GameData.hero;
		hero.restoreHp();
		hero.restoreInner();
		hero.state = 2;
		hero.reset();
		hero.startInvincible(30);
		dialog.clear();
	}

	// Camera.
	public void syncCamera() {
		clampCamera();
	}

	/** Centres the camera on the hero (or the unit being followed) within the map. */
	public void clampCamera() {
		Actor a = followTarget != null ? followTarget : GameData.hero;
		if (a == null) {
			return;
		}
		setCamera(a.posX, a.posY);
		updateCamera();
	}

	public void setCamera(int x, int y) {
		camX = x;
		camY = y;
	}

	public void updateCamera() {
		GameMap map = GameData.inventory;
		int x = camX - 120;
		int y = camY - 160;
		if (x > map.pixelWidth - 240) {
			x = map.pixelWidth - 240;
		}
		if (y > map.pixelHeight - 320) {
			y = map.pixelHeight - 320;
		}
		viewportX = x < 0 ? 0 : x;
		viewportY = y < 0 ? 0 : y;
	}

	/** Pans 8 pixels a frame towards (x, y); the runner is told on arrival. */
	public void scrollCameraTo(ScriptRunner runner, int x, int y) {
		panRunner = runner;
		panX = x;
		panY = y;
	}

	private void updatePan() {
		if (panRunner == null) {
			return;
		}
		camX += clampStep(panX - camX);
		camY += clampStep(panY - camY);
		updateCamera();
		if (camX == panX && camY == panY) {
			ScriptRunner r = panRunner;
			panRunner = null;
			r.onAnimDone(0, null);
		}
	}

	private static int clampStep(int d) {
		return d > 8 ? 8 : (d < -8 ? -8 : d);
	}

	// Script commands.
	/** Op 92: a line of status text over the map; an empty text clears it. */
	public void setStatusText(String text) {
		statusText = text.length() == 0 ? null : text;
	}

	/** Op 96: the camera follows the named unit, or the hero again. */
	public void setFollow(boolean flag, String text) {
		followTarget = flag ? BoardManager.getInstance().getPiece(text) : null;
		clampCamera();
	}

	/** Op 95: a caption shown for 40 frames. */
	public void setChars(char[] text) {
		captionChars = text;
		captionTicks = 40;
	}

	/** Op 97: the screen effect id, 0 when switched off. */
	public void setMode(short id, boolean flag) {
		screenMode = flag ? id : 0;
	}

	/** Op 94. */
	public void setOverlay(boolean flag, byte id, int value) {
		overlayParam = flag ? (id << 24 | value & 0xffffff) : 0;
	}

	/** Op 38: a countdown of value seconds shown in the HUD. */
	public void setTimer(boolean flag, int value) {
		timerOn = flag;
		timerEnd = System.currentTimeMillis() + value * 1000L;
	}

	/** Op 36. */
	public void setRoomCleared(boolean flag) {
		roomCleared = flag;
	}

	/** Op 91: letterboxed demo, ended by FIRE; the runner then calls setDemoMode(false). */
	public void setDemoMode(boolean flag) {
		demoMode = flag;
		cutsceneActive = flag;
		dialog.clear();
	}

	/** Op 24: a full-screen picture until FIRE. */
	public void setBackground(Image image) {
		background = image;
	}

	/** Op 50: pictures one after another, FIRE shows the next; the runner gets 100 at the end. */
	public void open(short[] imageIds) {
		this.imageIds = imageIds;
		imageIndex = -1;
		showNextImage();
	}

	private void showNextImage() {
		ImageBank bank = ImageBank.getInstance();
		if (imageIndex >= 0) {
			bank.releaseById(imageIds[imageIndex]);
		}
		imageIndex++;
		if (imageIndex < imageIds.length) {
			shownImage = bank.getImage(imageIds[imageIndex]);
			if (shownImage != null) {
				return;
			}
		}
		shownImage = null;
		imageIds = null;
		notifyDialog(100);
	}

	/**
	 * Op 51/52: an animation over the map. One that is waited for plays once and then tells the
	 * runner (1); the others loop until replaced.
	 */
	public void showOverlay(SpriteAnimation anim, boolean visible, boolean wait) {
		overlay = anim;
		overlayVisible = visible;
		overlayWait = wait;
	}

	private void drawOverlay(Graphics g, int vx, int vy) {
		SpriteAnimation anim = overlay;
		if (overlayVisible) {
			anim.draw(g, vx, vy);
		}
		if (!anim.isLastFrame()) {
			anim.advanceFrame();
		} else if (overlayWait) {
			overlay = null;
			notifyDialog(1);
		} else {
			anim.restart();
		}
	}

	/** Op 53: markers over actors play once, then the runner is told. */
	public void showMarkers(SpriteAnimation[] markers, ScriptRunner runner) {
		this.markers = markers;
		markerRunner = runner;
	}

	private void drawMarkers(Graphics g, int vx, int vy) {
		boolean done = true;
		for (int i = 0; i < markers.length; i++) {
			markers[i].draw(g, vx, vy);
			if (!markers[i].isLastFrame()) {
				markers[i].advanceFrame();
				done = false;
			}
		}
		if (done) {
			markers = null;
			ScriptRunner r = markerRunner;
			markerRunner = null;
			r.onAnimDone(0, null);
		}
	}

	/** Op 79: a speaker's words in the message box; closing it resumes the runner. */
	public void showNotice(char[] text, int roleId, int count) {
		messageBox.showMessage(text);
	}

	/** Op 78: the hero appears or disappears. */
	public void showPlayer() {
		Player2 hero = GameData.hero;
		if (!hero.visible) {
			hero.visible = true;
			GameData.dataSetB.insert(hero);
		}
		notifyLater(activeDialog);
	}

	public void hidePlayer() {
		GameData.dataSetB.remove(GameData.hero);
		GameData.hero.visible = false;
		notifyLater(activeDialog);
	}

	/** Op 42. */
	public void setTarget(ScriptRunner runner, short target) {
		notifyLater(runner);
	}

	/** Op 81: waits until digit key type is pressed. */
	public void setSelected(int type) {
		promptKey = type;
		dialog.clear();
	}

	private void drawPrompt(Graphics g) {
		char[] text = String.valueOf(promptKey).toCharArray();
		SkillPopup.drawFrame(g, 100, 140, 40, 40);
		if ((GameCanvas.keyState & 4) == 0) {
			g.setColor(0xffff00);
			BitmapFont.getInstance().drawCenteredLine(g, text, 120, 153);
		}
	}

	/** Op 99: the accepted quests in the message box; closing it resumes the runner. */
	public void openQuestList() {
		StringBuffer sb = new StringBuffer();
		Task[] tasks = Mission.getInstance().getPendingNodes();
		for (int i = 0; tasks != null && i < tasks.length; i++) {
			if (tasks[i].dirty) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(tasks[i].name);
			}
		}
		if (sb.length() == 0) {
			sb.append("Kh\u00f4ng c\u00f3 nhi\u1ec7m v\u1ee5");
		}
		messageBox.showMessage(sb.toString().toCharArray());
	}

	/** Op 82: names a function of the runtime; calling it comes with a later issue. */
	public void handleAction(String id, byte callType) {
	}

	/** Op 8: the title card; FIRE closes it when skippable, otherwise it closes after 60 frames. */
	public void startTitle() {
		titleActive = true;
		titleTicks = 0;
		dialog.clear();
	}

	private void closeTitle() {
		titleActive = false;
		titleText = null;
		titleChars = null;
		notifyDialog(0);
	}

	private void drawTitle(Graphics g) {
		BitmapFont font = BitmapFont.getInstance();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int n = lineInfo.length;
		int y = 160 - (n * 14 + 28 >> 1);
		g.setColor(0xffd700);
		font.drawCenteredLine(g, titleText, 120, y);
		y += 28;
		for (int i = 0; i < n; i++, y += 14) {
			int start = lineInfo[i] >>> 16;
			int end = lineInfo[i] & 0x7fff;
			if (start > end || end >= titleChars.length) {
				continue;
			}
			int width = BitmapFont.measureWidth(titleChars, start, end - start + 1);
			int x = titleAlign == 0 ? 120 - (width >> 1) : 10;
			g.setColor(lineColors[i]);
			BitmapFont.drawChars(g, titleChars, start, end - start + 1, x, y);
		}
	}

	/** Op 55: lines rise from the bottom; lineInfo ranges colour them. */
	private void drawScrollText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int y = 120 - scrollY;
		int start = 0;
		for (int i = 0; i < lineLengths.length; i++, y += 14) {
			int color = 0xffffff;
			for (int k = 0; k < lineInfo.length; k++) {
				int from = lineInfo[k] & 0xffff;
				if (start >= from && start < from + (lineInfo[k] >>> 16)) {
					color = lineColors[k];
				}
			}
			int width = BitmapFont.measureWidth(scrollText, start, lineLengths[i]);
			g.setColor(color);
			BitmapFont.drawChars(g, scrollText, start, lineLengths[i], 120 - (width >> 1), y);
			start += lineLengths[i];
		}
	}

	/** Op 33 with false: a scene starts; units stand still and the HUD is hidden. */
	public void enterScene() {
		cutsceneActive = true;
		hideHud = true;
	}

	public void startScene() {
		dialog.clear();
		clampCamera();
	}

	/** Op 33 with true: back from the scene. */
	public void leaveScene() {
		cutsceneActive = false;
		hideHud = false;
		showHud = true;
	}

	public void endBattle() {
		battleActive = false;
	}

	public int getVisitCount() {
		Integer n = (Integer) gateInfo.get(new Integer(GameData.inventory.mapId));
		return n == null ? 0 : n.intValue();
	}

	public void incrementVisitCount() {
		gateInfo.put(new Integer(GameData.inventory.mapId), new Integer(getVisitCount() + 1));
	}

	// Item and equipment follow-ups of op 30; the screens they open are pages of the world menu,
	// which comes with a later issue.
	public boolean hasRequiredItems() {
		return false;
	}

	public boolean containsSkill(short id) {
		return false;
	}

	public void onKeyAction(short id) {
	}

	public void openItemMenu(short id) {
	}

	public void showSpecialGain() {
	}

	public void showWeaponGain(short id) {
	}

	public void showArmorGain(short id) {
	}

	public void showAccessoryGain(short id) {
	}

	public void openScreen() {
	}

	public void refreshSlots() {
	}

	public boolean hasAllSwords() {
		return false;
	}

	public boolean hasAllArmors() {
		return false;
	}

	// Hero, units and HUD. The HUD reads the hero every frame, so the refresh calls need no work.
	public void resetSprites() {
	}

	public void refreshView() {
	}

	public void refreshHud() {
	}

	public void updateProgressFrame() {
	}

	public void enableTrade() {
	}

	public void startScrollIn(int oldMax, int newMax) {
	}

	public void startScrollOut(int oldMax, int newMax) {
	}

	/** A line in the message log. */
	public void addMessage(char[] text) {
		logPanel.add(text);
	}

	/** An animation frame event of the hero or an effect; 0 ends it. */
	public void handleEvent(int event) {
		eventCode = event;
	}

	public void setState(int state) {
		eventCode = state;
	}

	/** Category 3 items stop the monsters for 10 frames each time they act. */
	public void pauseGame() {
		aiPaused = true;
		pauseTicks = 10;
	}

	/** Flag-10 tiles: a one-shot effect at the pixel point. */
	public void addEffect(int x, int y) {
		addOneShot((short) 112, x, y);
	}

	/** The points the hero's attack hit, x << 16 | y: a spark on each. */
	public void setPath(int[] points, int count) {
		for (int i = 0; i < count && i < points.length; i++) {
			if (points[i] != 0) {
				addOneShot((short) 113, points[i] >> 16, points[i] & 0xffff);
			}
		}
	}

	private void addOneShot(short id, int x, int y) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i] == null) {
				SpriteAnimation s = loadSprite(id);
				if (s.frames == null) {
					return;
				}
				s.posX = x;
				s.posY = y;
				effects[i] = s;
				return;
			}
		}
	}

	private void drawEffects(Graphics g, int vx, int vy) {
		for (int i = 0; i < effects.length; i++) {
			SpriteAnimation s = effects[i];
			if (s == null) {
				continue;
			}
			s.draw(g, vx, vy);
			if (s.isLastFrame()) {
				effects[i] = null;
			} else {
				s.advanceFrame();
			}
		}
	}

	/** A damage number rising over the actor for 10 frames; critical hits are yellow. */
	public void addSlot(Actor actor, int damage, boolean critical) {
		int i = damageNext;
		damageNext = (i + 1) % damageTicks.length;
		damageValues[i] = damage;
		damageX[i] = actor.posX;
		damageY[i] = actor.posY - 30;
		damageCrit[i] = critical;
		damageTicks[i] = 10;
	}

	private void drawDamage(Graphics g, int vx, int vy) {
		BitmapFont font = BitmapFont.getInstance();
		for (int i = 0; i < damageTicks.length; i++) {
			if (damageTicks[i] <= 0) {
				continue;
			}
			char[] text = String.valueOf(damageValues[i]).toCharArray();
			int y = damageY[i] - vy - (10 - damageTicks[i]) * 2;
			font.drawOutlinedText(g, text, damageX[i] - vx - (font.getTextWidth(text) >> 1), y,
					damageCrit[i] ? 0xffff00 : 0xff4040, 0);
			damageTicks[i]--;
		}
	}

	/**
	 * Called by GameMap(String) before a map loads: the old map's units, chests, effects and
	 * sprites go, and the selected unit's name with them. The hero is taken off the lists too;
	 * the script that loads the map places him and shows him again (ops 5 and 6).
	 */
	public void updateSelectedText() {
		GameMap old = GameData.inventory;
		if (old != null && old.pixelWidth != 0) {
			old.unloadMap();
		}
		GameData.dataSetA.processAll();
		GameData.dataSetB.processAll();
		GameData.dataSetC.processAll();
		clearWorld();
		if (GameData.hero != null) {
			GameData.hero.visible = false;
		}
		followTarget = null;
	}

	private void drawHud(Graphics g) {
		Player2 hero = GameData.hero;
		BitmapFont font = BitmapFont.getInstance();
		drawBar(g, 4, 4, hero.speedX, hero.maxLifeCap, 0xe02020);
		drawBar(g, 4, 12, hero.innerPower, hero.maxInnerPower, 0x2060e0);
		drawBar(g, 4, 20, hero.rage, 100, 0xe0c020);
		font.drawOutlinedText(g, ("Lv" + hero.level).toCharArray(), 90, 2, 0xffffff, 0);
		char[] gold = String.valueOf(hero.gold).toCharArray();
		font.drawOutlinedText(g, gold, 236 - font.getTextWidth(gold), 2, 0xffd700, 0);
		if (nameChars != null) {
			font.drawOutlinedText(g, nameChars, 120 - (font.getTextWidth(nameChars) >> 1), 30, 0xff8080, 0);
		}
		if (statusText != null) {
			char[] text = statusText.toCharArray();
			font.drawOutlinedText(g, text, 120 - (font.getTextWidth(text) >> 1), 46, 0xffffff, 0);
		}
		if (captionChars != null) {
			font.drawOutlinedText(g, captionChars, 120 - (font.getTextWidth(captionChars) >> 1), 80, 0xffff80, 0);
			if (--captionTicks <= 0) {
				captionChars = null;
			}
		}
		if (speechText != null) {
			drawSpeech(g, font);
		}
		if (timerOn) {
			long left = (timerEnd - System.currentTimeMillis()) / 1000L;
			if (left < 0) {
				left = 0;
			}
			char[] text = (left / 60 + ":" + (left % 60 < 10 ? "0" : "") + left % 60).toCharArray();
			font.drawOutlinedText(g, text, 236 - font.getTextWidth(text), 16, 0xffffff, 0);
		}
	}

	/** Script action 24: the segments of a unit's words, one after another, 20 frames each. */
	private void drawSpeech(Graphics g, BitmapFont font) {
		int[] ranges = speechText.segmentRanges;
		if (textIndex * 2 >= ranges.length) {
			speechText = null;
			return;
		}
		int start = ranges[textIndex * 2];
		int length = ranges[textIndex * 2 + 1];
		int width = BitmapFont.measureWidth(speechText.text, start, length);
		g.setColor(0xffffff);
		BitmapFont.drawChars(g, speechText.text, start, length, 120 - (width >> 1), 64);
		if (++speechTicks >= 20) {
			speechTicks = 0;
			textIndex++;
		}
	}

	private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
		g.setColor(0);
		g.fillRect(x, y, 82, 6);
		if (max > 0 && value > 0) {
			g.setColor(color);
			g.fillRect(x + 1, y + 1, (value > max ? max : value) * 80 / max, 4);
		}
	}

	public void showHelpText() {
	}

	// World menu (skills page and its tutorial): the menu comes with a later issue.
	public void locateItemPosition() {
	}

	public void resetMenuPage() {
	}

	public void enterMenuPage() {
	}
}
