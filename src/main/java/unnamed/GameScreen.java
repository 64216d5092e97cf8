package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world screen (GameData.world): map, render lists, hero, units, HUD and the message box. It
 * runs the current script each frame and is the message box's Lifecycle: a confirm's yes / no is
 * routed by messageBox.confirmCode, and a closed message resumes getWaitingRunner().
 */
public final class GameScreen extends BaseCanvas implements Lifecycle {
	public static int debugStage;
	public static boolean cheatEnabled;
	public static boolean upgradeHintShown;
	public static boolean askWeaponSwap;
	public static boolean askArmorSwap;
	public static boolean askAccessorySwap;
	public static boolean fastMode;

	public KeyState keys;
	public SkillPopup messageBox;
	public ScriptRunner waitingRunner;
	public Image frameCorner;

	// Camera: the point (camX, camY) is centred, viewportX/Y is the clamped top-left corner.
	public int viewportX;
	public int viewportY;
	private int camX;
	private int camY;
	private ScriptRunner panRunner;
	private int panX;
	private int panY;
	private Actor followTarget;

	// Save slot entry (MenuScreen.onConfirmYes).
	public int saveSlot;
	public int loadedCount;

	// Flags read and written by the hero, units, scripts and the popup.
	public boolean isMenuOpen;
	public boolean slotListOpen;
	public boolean menuActive;
	public int menuPage;
	public int menuState;
	public int menuCursor;
	public int endCardTicks;
	public boolean tutorialActive;
	public int tutorialStep;
	public int blinkTick;
	public boolean learnRequested;
	public BaseCanvas nextScreen;
	public boolean inactive;
	public boolean selected;
	public boolean skipSpriteDraw;
	public boolean attacksLocked;
	public boolean heroLocked;
	public boolean doorScriptRunning;
	public boolean talkScriptRunning;
	public boolean isInventoryOpen;
	public boolean endCardShown;
	public boolean ultimateActive;
	public boolean isLearnMagic;
	public boolean hideHud;
	public boolean hideHud2;
	public boolean showHud;
	public boolean autoRun;
	public boolean cutsceneActive;
	public boolean aiPaused;
	public boolean holdTarget;
	public boolean rankOfferDue;
	public boolean animating;
	public boolean battleActive;
	public boolean battleMode;
	public boolean playerTurn;
	public boolean dirty;
	public long lastTickTime;
	public int startTick;
	private int pauseTicks;

	public Unit talkTarget;
	public int talkTargetDirection;
	public Button activeDoor;
	public TemplateInfo divineWeaponSkill;
	public TemplateInfo treasureSkill;
	public SpriteAnimation potionEffect;
	public SpriteAnimation lockOnMarker;
	public SpriteAnimation dropSparkle;
	public SpriteAnimation[] effectSprites;
	public int[] divineWeaponCodes = new int[3];
	public int targetItemId;
	public char[] selectedUnitName;
	public char[] lockedLabel = "ho\u00e0n th\u00e0nh".toCharArray();
	/** Gate visits per map id (Integer); non-null, so op 86 gates count visits. */
	public Hashtable gateVisits;
	public Task pendingTask;
	public short pendingItemId;
	public TaskLog messageLog = new TaskLog();

	// Script text: op 27/33 text, AI speech (Script action 24).
	public char[] pendingText;
	public TextSegments speechText;
	public int speechSegment;
	private int speechTicks;

	// Title card (op 8) and scrolling text (op 55).
	public char[] titleText;
	public char[] titleBody;
	public short titleStyle;
	public short titleAlign;
	public boolean titleSkippable;
	public int[] colorRanges;
	public int[] rangeColors;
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
	private Unit speaker;
	private boolean timerOn;
	private long timerEnd;
	private boolean roomCleared;
	private int screenEffect;
	private int eventCode;
	private Image wash;
	private int bannerTicks;

	// One-shot effects (tile effects, hit sparks) and damage numbers.
	private SpriteAnimation[] effects = new SpriteAnimation[10];
	private int[] damageValues = new int[10];
	private int[] damageX = new int[10];
	private int[] damageY = new int[10];
	private int[] damageTicks = new int[10];
	private boolean[] damageCrit = new boolean[10];
	private int damageNext;

	public GameScreen() {
		keys = new KeyState();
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
		isMenuOpen = slotListOpen = menuActive = tutorialActive = learnRequested = false;
		menuPage = menuState = menuCursor = endCardTicks = tutorialStep = blinkTick = 0;
		inactive = selected = skipSpriteDraw = attacksLocked = heroLocked = doorScriptRunning = false;
		talkScriptRunning = isInventoryOpen = endCardShown = ultimateActive = isLearnMagic = false;
		hideHud = hideHud2 = autoRun = cutsceneActive = aiPaused = holdTarget = false;
		rankOfferDue = animating = battleActive = battleMode = playerTurn = dirty = false;
		showHud = true;
		waitingRunner = null;
		talkTarget = null;
		activeDoor = null;
		selectedUnitName = null;
		pendingTask = null;
		pendingText = null;
		speechText = null;
		divineWeaponCodes = new int[3];
		keys.clear();
		messageLog.clear();
		clearScreens();
	}

	/** New game: the start script /ts1.dat creates the hero and loads the first map. */
	public void startNewGame() {
		init();
		GameData.counts.clear();
		GameData.hero = null;
		GameData.map = new GameMap();
		clearWorld();
		GameData.activeScript = new ScriptRunner("ts1.dat");
	}

	/**
	 * Continue: the world is rebuilt from slot saveSlot, read in the order saveGame wrote it. The
	 * hero is made as op 2 makes him, then takes the saved state.
	 */
	public void continueGame() {
		init();
		resetFlags();
		GameData.activeScript = null;
		GameData.hero = null;
		GameData.map = new GameMap();
		clearWorld();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameData.records[saveSlot]));
			in.readShort();
			in.readInt();
			in.readUTF();
			Player2 hero = new Player2();
			GameData.hero = hero;
			hero.loadConfig("role1.dat");
			hero.resetStats();
			hero.reset();
			GameData.loadCounts(in);
			GameData.map.load(in);
			hero.loadState(in);
			hero.visible = true;
			BoardManager.getInstance().load(in);
			Mission.getInstance().load(in);
			MusicPlayer.getInstance().load(in);
		} catch (IOException e) {
		}
		clampCamera();
	}

	/**
	 * Writes the world into a slot: the header the slot labels show (hero level, gold, map id),
	 * then the counters, the map, the hero, the board's units and chests, the quests and the song.
	 */
	public void saveGame(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			Player2 hero = GameData.hero;
			GameMap map = GameData.map;
			out.writeShort(hero.level);
			out.writeInt(hero.gold);
			out.writeUTF(String.valueOf(map.mapId));
			GameData.saveCounts(out);
			map.save(out);
			hero.saveState(out);
			BoardManager.getInstance().save(out);
			Mission.getInstance().save(out);
			MusicPlayer.getInstance().save(out);
			out.close();
			GameData.saveRecord(slot, bytes.toByteArray());
		} catch (IOException e) {
		}
	}

	// The world menu's save page: the three slots (SkillPopup.drawSlotMenu, header 143); up and
	// down pick one, FIRE or 5 writes it, the right soft key goes back.
	public boolean savePageOpen;
	public int saveRow;
	private Image saveMarker;

	public void openSavePage() {
		savePageOpen = true;
		saveRow = saveSlot;
		if (saveMarker == null) {
			saveMarker = ImageBank.getInstance().getImage((short) 59);
		}
		keys.clear();
	}

	private void drawSavePage(Graphics g) {
		g.setColor(0);
		g.fillRect(38, 90, 164, 141);
		messageBox.drawSlotMenu(g, saveRow, saveMarker, true);
	}

	private void saveKey(int keyCode) {
		switch (keyCode) {
			case -1:
			case Canvas.KEY_NUM2:
				if (saveRow > 0) {
					saveRow--;
				}
				return;
			case -2:
			case Canvas.KEY_NUM8:
				if (saveRow < 2) {
					saveRow++;
				}
				return;
			case -5:
			case Canvas.KEY_NUM5:
				saveSlot = saveRow;
				saveGame(saveRow);
				savePageOpen = false;
				notice("\u0110\u00e3 l\u01b0u tr\u00f2 ch\u01a1i");
				return;
			case -7:
				savePageOpen = false;
				return;
		}
	}

	private void init() {
		visible = true;
		paused = false;
		showHud = true;
		messageBox = new SkillPopup();
		messageBox.callback = this;
		if (frameCorner == null) {
			frameCorner = ImageBank.getInstance().getImage((short) 199);
		}
		dropSparkle = loadSprite((short) 107);
		potionEffect = loadSprite((short) 108);
		lockOnMarker = loadSprite((short) 109);
		effectSprites = new SpriteAnimation[] { loadSprite((short) 110), loadSprite((short) 111) };
		gateVisits = new Hashtable();
		startTick = GameCanvas.tickCount;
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
		GameData.groundList.clearAll();
		GameData.middleList.clearAll();
		GameData.topList.clearAll();
		RenderList.resetPool();
		BoardManager.getInstance().reset();
		selectedUnitName = null;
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
		if (GameData.purchaseOverlay != null && GameData.purchaseOverlay.isActive()) {
			return;
		}
		if (messageBox.isActive()) {
			messageBox.update();
			return;
		}
		if (isInventoryOpen && !isMenuOpen) {
			openMenu(0);
		}
		if (isMenuOpen) {
			updateMenu();
			return;
		}
		if (savePageOpen) {
			return;
		}
		if (rankOfferDue) {
			rankOfferDue = false;
			GameData.purchaseOverlay.offer(null, GameScreen2.RANK);
		}
		GameCanvas.tickCount++;
		GameCanvas.arrowTick++;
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
				resumeWaitingRunner(0);
			}
			return;
		}
		if (background != null || shownImage != null) {
			return;
		}
		if (endCardShown) {
			endCardTicks++;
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
		board.updateButtons();
		board.updateHits();
		GameData.groundList.updateAll();
		GameData.middleList.updateAll();
		GameData.topList.updateAll();
		// A unit followed by op 96 stays in view while a script runs too.
		if (panRunner == null && (GameData.activeScript == null || followTarget != null)) {
			clampCamera();
		}
	}

	/**
	 * Runs the current script. When it ends, the talk or door interaction ends too, and the NPC
	 * spoken to turns back to its old direction.
	 */
	private void runScript() {
		ScriptRunner script = GameData.activeScript;
		if (script != null) {
			script.run();
			if (script.isFinished() && GameData.activeScript == script) {
				GameData.activeScript = null;
			}
		}
		if (GameData.activeScript == null && (talkScriptRunning || doorScriptRunning)) {
			talkScriptRunning = false;
			doorScriptRunning = false;
			activeDoor = null;
			if (talkTarget != null) {
				talkTarget.direction = talkTargetDirection;
				talkTarget.resetPath();
				talkTarget = null;
			}
		}
	}

	private void resumeWaitingRunner(int arg) {
		ScriptRunner r = waitingRunner;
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
		} else if (endCardShown) {
			drawEnding(g);
		} else {
			drawWorld(g);
		}
		if (shownImage != null) {
			g.drawImage(shownImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (isMenuOpen) {
			drawMenu(g);
		}
		if (promptKey >= 0) {
			drawPrompt(g);
		}
		if (savePageOpen) {
			drawSavePage(g);
		}
		if (messageBox.isActive()) {
			messageBox.paint(g);
			if (speaker != null) {
				speaker.posX = 24;
				speaker.posY = 130;
				speaker.renderAt(g, 0, 0);
				speaker.advanceFrame();
			}
		} else {
			speaker = null;
		}
		if (GameData.purchaseOverlay != null && GameData.purchaseOverlay.isActive()) {
			GameData.purchaseOverlay.draw(g);
		}
	}

	private void drawWorld(Graphics g) {
		GameMap map = GameData.map;
		if (GameData.hero == null || map == null || map.pixelWidth == 0) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		int vx = viewportX;
		int vy = viewportY;
		// The op 97 quake shakes the map sideways.
		int shake = screenEffect == 1 ? 3 : 0;
		if ((GameCanvas.tickCount & 1) != 0) {
			shake = -shake;
		}
		g.translate(shake, 0);
		map.render(g, vx, vy);
		GameData.groundList.render(g, vx, vy);
		GameData.middleList.render(g, vx, vy);
		GameData.topList.render(g, vx, vy);
		map.drawDrops(g, vx, vy);
		drawEffects(g, vx, vy);
		if (overlay != null) {
			drawOverlay(g, vx, vy);
		}
		if (markers != null) {
			drawMarkers(g, vx, vy);
		}
		drawDamage(g, vx, vy);
		g.translate(-shake, 0);
		if (wash != null) {
			for (int y = 0; y < 320; y += 16) {
				g.drawImage(wash, 0, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (screenEffect != 0 && screenEffect != 1 && (GameCanvas.tickCount & 31) < 2) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, 240, 320);
		}
		if (demoMode) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 30);
			g.fillRect(0, 290, 240, 30);
		} else if (showHud && !hideHud) {
			drawHud(g);
		}
		if (bannerTicks > 0) {
			bannerTicks--;
			BitmapFont font = BitmapFont.getInstance();
			char[] text = "\u0110\u00e3 d\u1ecdn s\u1ea1ch khu v\u1ef1c".toCharArray();
			font.drawOutlinedText(g, text, 120 - (font.getTextWidth(text) >> 1), 90, 0xffd700, 0);
		}
		messageLog.draw(g);
	}

	/** Op 84: the end card over a black screen; after 20 frames FIRE closes it and play goes on. */
	private void drawEnding(Graphics g) {
		BitmapFont font = BitmapFont.getInstance();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffd700);
		font.drawCenteredLine(g, "K\u1ebft th\u00fac".toCharArray(), 120, 140);
		if (endCardTicks >= 20 && (GameCanvas.tickCount & 4) == 0) {
			g.setColor(0xffffff);
			font.drawCenteredLine(g, "Nh\u1ea5n 5 \u0111\u1ec3 ti\u1ebfp t\u1ee5c".toCharArray(), 120, 170);
		}
	}

	public void keyDown(int keyCode) {
		if (messageBox == null) {
			return;
		}
		if (GameData.purchaseOverlay != null && GameData.purchaseOverlay.isActive()) {
			GameData.purchaseOverlay.handleKey(keyCode);
			return;
		}
		if (messageBox.isActive()) {
			messageBox.onKey(keyCode);
			return;
		}
		if (savePageOpen) {
			saveKey(keyCode);
			return;
		}
		if (isMenuOpen) {
			menuKey(keyCode);
			return;
		}
		boolean fire = keyCode == -5 || keyCode == Canvas.KEY_NUM5;
		if (titleActive) {
			if (fire && titleSkippable) {
				closeTitle();
			}
			return;
		}
		if (background != null) {
			if (fire) {
				background = null;
				resumeWaitingRunner(0);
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
			if (keyCode - Canvas.KEY_NUM0 == promptKey) {
				promptKey = -1;
				resumeWaitingRunner(0);
			}
			return;
		}
		if (demoMode) {
			if (fire) {
				resumeWaitingRunner(0);
			}
			return;
		}
		if (scrolling) {
			return;
		}
		if (endCardShown) {
			if (fire && endCardTicks >= 20) {
				endCardShown = false;
				resumeWaitingRunner(0);
			}
			return;
		}
		if (keyCode == -6 && GameData.hero != null && GameData.activeScript == null) {
			openMenu(0);
			return;
		}
		keys.press(keyCode);
		if (GameData.hero != null) {
			if (keyCode == Canvas.KEY_NUM7 && GameData.activeScript == null) {
				switchDivineWeapon();
			}
			GameData.hero.keyPressed(keyCode);
		}
	}

	/**
	 * Key 7: the next divine weapon owned goes into slot 3. divineWeaponCodes lists them: code c stands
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
		while (pos < 3 && divineWeaponCodes[pos] != current) {
			pos++;
		}
		for (int k = 1; k <= 3; k++) {
			int code = divineWeaponCodes[(pos + k) % 3];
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
		keys.release(keyCode);
		if (GameData.hero != null && messageBox != null && !messageBox.isActive()) {
			GameData.hero.keyReleased(keyCode);
		}
	}

	// Lifecycle: the message box's yes / no and the runner waiting for it.
	public void onConfirmYes() {
		answer(true);
	}

	public void onConfirmNo() {
		answer(false);
	}

	/**
	 * A closed message resumes the waiting runner. While a quest's reward lines are shown, each
	 * closed line grants its reward and shows the next one instead.
	 */
	public ScriptRunner getWaitingRunner() {
		if (pendingTask != null && (waitingRunner == null || !waitingRunner.waiting)) {
			if (pendingTask.advance()) {
				pendingTask = null;
			}
			return null;
		}
		return waitingRunner;
	}

	private void answer(boolean yes) {
		switch (messageBox.confirmCode) {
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
					openItemMenu((short) targetItemId);
				}
				return;
			case 8:
			case 114:
			case 20:
				// Purchase offers (gold, unlimited energy, op 61 and the overlay's own).
				GameData.purchaseOverlay.answer(messageBox.confirmCode, yes);
				return;
			case 111:
				// "Upgrade now?" after an upgrade stone (op 30): the upgrade page.
				if (yes) {
					openMenu(2);
				}
				return;
			default:
				// 7, 110: the runner takes 200 for yes and 400 for no.
				resumeWaitingRunner(yes ? 200 : 400);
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
			resumeWaitingRunner(0);
		}
		if (!revive) {
			GameData.activeScript = null;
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
		keys.clear();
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
		GameMap map = GameData.map;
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
	public void setFollow(boolean on, String unitName) {
		followTarget = on ? BoardManager.getInstance().getPiece(unitName) : null;
		clampCamera();
	}

	/** Op 95: a caption shown for 40 frames. */
	public void showCaption(char[] text) {
		captionChars = text;
		captionTicks = 40;
	}

	/** Op 97: a screen effect until switched off: effect 1 the ground quakes, any other lightning. */
	public void setScreenEffect(short effect, boolean on) {
		screenEffect = on ? effect : 0;
	}

	/** Op 94: a wash of colour (color, RGB) over the map, strength in percent. */
	public void setColorWash(boolean on, byte strength, int color) {
		wash = null;
		if (on) {
			int[] strip = new int[240 * 16];
			int argb = (strength > 100 ? 100 : strength) * 255 / 100 << 24 | color & 0xffffff;
			for (int i = 0; i < strip.length; i++) {
				strip[i] = argb;
			}
			wash = Image.createRGBImage(strip, 240, 16, true);
		}
	}

	/** Op 38: a countdown of the given seconds shown in the HUD. */
	public void setTimer(boolean on, int seconds) {
		timerOn = on;
		timerEnd = System.currentTimeMillis() + seconds * 1000L;
	}

	/** Op 36: the area counts as cleared; setting it shows the banner for 60 frames. */
	public void setRoomCleared(boolean flag) {
		roomCleared = flag;
		bannerTicks = flag ? 60 : 0;
	}

	/** Op 91: letterboxed demo, ended by FIRE; the runner then calls setDemoMode(false). */
	public void setDemoMode(boolean flag) {
		demoMode = flag;
		cutsceneActive = flag;
		keys.clear();
	}

	/** Op 24: a full-screen picture until FIRE. */
	public void setBackground(Image image) {
		background = image;
	}

	/** Op 50: pictures one after another, FIRE shows the next; the runner gets 100 at the end. */
	public void showImages(short[] imageIds) {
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
		resumeWaitingRunner(100);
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
			resumeWaitingRunner(1);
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

	/**
	 * Op 79: a speaker's words in the message box, the speaker (role roleId, facing direction as op 3
	 * faces a unit) standing beside it while it is open; closing it resumes the runner.
	 */
	public void showNotice(char[] text, int roleId, int direction) {
		speaker = new Unit();
		speaker.levelData = BoardManager.getInstance().getRoleById((short) roleId);
		speaker.direction = direction;
		speaker.state = 2;
		speaker.reset();
		messageBox.showMessage(text);
	}

	/** Op 78: the hero appears or disappears. */
	public void showPlayer() {
		Player2 hero = GameData.hero;
		if (!hero.visible) {
			hero.visible = true;
			GameData.middleList.insert(hero);
		}
		notifyLater(waitingRunner);
	}

	public void hidePlayer() {
		GameData.middleList.remove(GameData.hero);
		GameData.hero.visible = false;
		notifyLater(waitingRunner);
	}

	/** Op 42: the script waits the given frames (at least one) while the world goes on. */
	public void waitFrames(ScriptRunner runner, short frames) {
		notifyRunner = runner;
		notifyTicks = frames;
	}

	/** Op 81: waits until the given digit key is pressed. */
	public void waitForDigit(int digit) {
		promptKey = digit;
		keys.clear();
	}

	private void drawPrompt(Graphics g) {
		char[] text = String.valueOf(promptKey).toCharArray();
		SkillPopup.drawFrame(g, 100, 140, 40, 40);
		if ((GameCanvas.tickCount & 4) == 0) {
			g.setColor(0xffff00);
			BitmapFont.getInstance().drawCenteredLine(g, text, 120, 153);
		}
	}

	/**
	 * Op 82: the named unit or chest (else the hero) takes the given state and plays its animation
	 * (units: 1 walk, 2 idle, 4 hit, 7 death; chests: 2 closed, other open). A state the actor has
	 * no animation for is ignored.
	 */
	public void setActorState(String id, byte state) {
		BoardManager board = BoardManager.getInstance();
		Actor a = board.getPiece(id);
		if (a == null) {
			a = board.findButton(id);
		}
		if (a == null) {
			a = GameData.hero;
		}
		int old = a.state;
		a.state = state;
		try {
			a.onStart();
		} catch (RuntimeException e) {
			a.action = null;
		}
		if (a.action == null) {
			a.state = old;
		}
		a.reset();
	}

	/** Op 8: the title card; FIRE closes it when skippable, otherwise it closes after 60 frames. */
	public void startTitle() {
		titleActive = true;
		titleTicks = 0;
		keys.clear();
	}

	private void closeTitle() {
		titleActive = false;
		titleText = null;
		titleBody = null;
		resumeWaitingRunner(0);
	}

	private void drawTitle(Graphics g) {
		BitmapFont font = BitmapFont.getInstance();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int n = colorRanges.length;
		int y = 160 - (n * 14 + 28 >> 1);
		g.setColor(0xffd700);
		font.drawCenteredLine(g, titleText, 120, y);
		y += 28;
		for (int i = 0; i < n; i++, y += 14) {
			int start = colorRanges[i] >>> 16;
			int end = colorRanges[i] & 0x7fff;
			if (start > end || end >= titleBody.length) {
				continue;
			}
			int width = BitmapFont.measureWidth(titleBody, start, end - start + 1);
			int x = titleAlign == 0 ? 120 - (width >> 1) : 10;
			g.setColor(rangeColors[i]);
			BitmapFont.drawChars(g, titleBody, start, end - start + 1, x, y);
		}
	}

	/** Op 55: lines rise from the bottom; colorRanges colour them. */
	private void drawScrollText(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int y = 120 - scrollY;
		int start = 0;
		for (int i = 0; i < lineLengths.length; i++, y += 14) {
			int color = 0xffffff;
			for (int k = 0; k < colorRanges.length; k++) {
				int from = colorRanges[k] & 0xffff;
				if (start >= from && start < from + (colorRanges[k] >>> 16)) {
					color = rangeColors[k];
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
		keys.clear();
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
		Integer n = (Integer) gateVisits.get(new Integer(GameData.map.mapId));
		return n == null ? 0 : n.intValue();
	}

	public void incrementVisitCount() {
		gateVisits.put(new Integer(GameData.map.mapId), new Integer(getVisitCount() + 1));
	}

	// Item and equipment follow-ups of op 30; the pages they open are in the world menu below.
	/** Item 21 is used at once when the hero holds one. */
	public boolean hasLifeCapItem() {
		return GameData.hero.getItemCount((short) 21) > 0;
	}

	// Hero, units and HUD. The HUD reads the hero every frame, so the refresh calls need no work.
	public void resetSprites() {
	}

	public void refreshView() {
	}

	public void refreshHud() {
	}

	/** The HUD draws the treasure's charge from slot 2 every frame (drawHud). */
	public void updateProgressFrame() {
	}

	/** Rage is full: the caption tells that key 9 casts the ultimate. */
	public void showRageFull() {
		showCaption("Th\u1ea7n l\u1ef1c \u0111\u1ea7y! Ph\u00edm 9: T\u1ea5t s\u00e1t k\u1ef9".toCharArray());
	}

	/** Item 21 raised the life cap: the caption shows by how much. */
	public void showLifeCapRaised(int oldMax, int newMax) {
		showCaption(("Sinh m\u1ec7nh t\u1ed1i \u0111a +" + (newMax - oldMax)).toCharArray());
	}

	/** Item 30 raised the inner-power cap: the caption shows by how much. */
	public void showInnerPowerCapRaised(int oldMax, int newMax) {
		showCaption(("N\u1ed9i l\u1ef1c t\u1ed1i \u0111a +" + (newMax - oldMax)).toCharArray());
	}

	/** A line in the message log. */
	public void addMessage(char[] text) {
		messageLog.add(text);
	}

	/**
	 * An animation frame event of the hero or an effect; 0 ends it. In the hero's skill
	 * animations 1 sends the treasure's effect (treasureSkill, templates 41-43) at each locked
	 * monster, and 2 the divine weapon's (divineWeaponSkill, templates 15-17) at each monster on
	 * screen.
	 */
	public void handleEvent(int event) {
		eventCode = event;
		if (event == 1) {
			// The world stays frozen until the last effect ends (Arrow); with none it thaws now.
			if (fireSkillEffect(treasureSkill, true) == 0) {
				inactive = false;
			}
		} else if (event == 2 && fireSkillEffect(divineWeaponSkill, false) > 0) {
			// No second ultimate until these effects end (Arrow clears ultimateActive).
			ultimateActive = true;
		}
	}

	/**
	 * One effect of template t on each live hostile monster (only the locked ones, or all on
	 * screen); each hits for the hero's attack times the template's damagePercent, the
	 * ultimate's raised by its training bonus. Returns how many were sent.
	 */
	private int fireSkillEffect(TemplateInfo t, boolean lockedOnly) {
		Player2 hero = GameData.hero;
		BoardManager board = BoardManager.getInstance();
		int power = hero.attackPower;
		if (!lockedOnly) {
			power += power * hero.ultimatePct / 100;
		}
		int fired = 0;
		for (int i = 0, n = board.pieceCount(); t != null && i < n; i++) {
			Unit u = board.pieces[i];
			if (!u.hostile || !u.active || u.state == 7 || u.state == 5 || (lockedOnly ? !u.engaged
					: u.posX < viewportX || u.posX > viewportX + 240 || u.posY < viewportY || u.posY > viewportY + 320)) {
				continue;
			}
			Arrow a = new Arrow();
			a.spawnTime = GameCanvas.arrowTick;
			a.setTemplateInfo(t);
			a.setDirection(hero.direction);
			a.placeAtStart(u);
			a.attackPower = power * t.damagePercent / 100;
			board.addEffect(a);
			fired++;
		}
		return fired;
	}

	public void setEventCode(int code) {
		eventCode = code;
	}

	/** Category 3 items stop the monsters for 10 frames each time they act. */
	public void freezeMonsters() {
		aiPaused = true;
		pauseTicks = 10;
	}

	/** Flag-10 tiles: a one-shot effect at the pixel point. */
	public void addTileEffect(int x, int y) {
		addOneShot((short) 112, x, y);
	}

	/** The points the hero's attack hit, x << 16 | y: a spark on each. */
	public void addHitSparks(int[] points, int count) {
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
	public void addDamageNumber(Actor actor, int damage, boolean critical) {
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
	public void clearForMapLoad() {
		GameMap old = GameData.map;
		if (old != null && old.pixelWidth != 0) {
			old.unloadMap();
		}
		GameData.groundList.releaseAllButHero();
		GameData.middleList.releaseAllButHero();
		GameData.topList.releaseAllButHero();
		clearWorld();
		if (GameData.hero != null) {
			GameData.hero.visible = false;
		}
		followTarget = null;
	}

	private void drawHud(Graphics g) {
		Player2 hero = GameData.hero;
		BitmapFont font = BitmapFont.getInstance();
		drawBar(g, 4, 4, hero.currentHp, hero.maxLifeCap, 0xe02020);
		drawBar(g, 4, 12, hero.innerPower, hero.maxInnerPower, 0x2060e0);
		drawBar(g, 4, 20, hero.rage, 100, 0xe0c020);
		// The treasure's charge (item 120 in slot 2), out of its full 500.
		SkillEffect treasure = hero.equippedItems[2];
		if (treasure != null && treasure.getType() == 120) {
			drawBar(g, 4, 28, treasure.duration, 500, 0x40e0d0);
		}
		font.drawOutlinedText(g, ("Lv" + hero.level).toCharArray(), 90, 2, 0xffffff, 0);
		char[] gold = String.valueOf(hero.gold).toCharArray();
		font.drawOutlinedText(g, gold, 236 - font.getTextWidth(gold), 2, 0xffd700, 0);
		if (selectedUnitName != null && BoardManager.getInstance().selected[0] != null) {
			font.drawOutlinedText(g, selectedUnitName, 120 - (font.getTextWidth(selectedUnitName) >> 1), 30, 0xff8080, 0);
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
		if (speechSegment * 2 >= ranges.length) {
			speechText = null;
			return;
		}
		int start = ranges[speechSegment * 2];
		int length = ranges[speechSegment * 2 + 1];
		int width = BitmapFont.measureWidth(speechText.text, start, length);
		g.setColor(0xffffff);
		BitmapFont.drawChars(g, speechText.text, start, length, 120 - (width >> 1), 64);
		if (++speechTicks >= 20) {
			speechTicks = 0;
			speechSegment++;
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

	/** The skills page's demonstration is over (Arrow): the page opens again with its help text. */
	public void showHelpText() {
		openMenu(3);
		tutorialActive = true;
		tutorialStep = 0;
	}

	// ===== The world menu (left soft key): items and their info, equipment, upgrades, the trainings
	// (Tu Luyen Tam Phap), quests and saving. menuPage is the page (0 items, 1 equipment, 2 upgrades,
	// 3 skills, 4 quests, 5 save), menuCursor its row, and slotListOpen tells that the list of owned items for
	// the chosen equipment slot is open. The world stands still while it is open (update goes to updateMenu).

	private static final String[] PAGE_NAMES = { "H\u00e0nh trang", "Trang b\u1ecb", "C\u01b0\u1eddng h\u00f3a", "Tu Luy\u1ec7n T\u00e2m Ph\u00e1p",
			"Nhi\u1ec7m v\u1ee5", "L\u01b0u tr\u00f2 ch\u01a1i" };
	private static final String[] SLOT_NAMES = { "V\u0169 kh\u00ed", "H\u1ed9 gi\u00e1p", "Ph\u00e1p b\u1ea3o", "Th\u1ea7n kh\u00ed" };
	/** The seven sums of SkillEffect.computeStats: codes 6, 7, 4, 5, 9, 8, 10. */
	private static final String[] STAT_NAMES = { "C\u00f4ng", "Th\u1ee7", "Sinh m\u1ec7nh", "N\u1ed9i l\u1ef1c", "Ch\u00ednh x\u00e1c", "B\u1ea1o k\u00edch",
			"N\u00e9 tr\u00e1nh" };
	/** The skills page tutorial, one step per FIRE. */
	private static final String[] TUTORIAL = {
			"Tu Luy\u1ec7n T\u00e2m Ph\u00e1p: d\u00f9ng Ti\u1ec1n \u0111\u1ec3 luy\u1ec7n K\u1ef9 n\u0103ng, m\u1ed7i b\u1eadc m\u1ed9t m\u1ea1nh h\u01a1n.",
			"Ph\u00edm 2 v\u00e0 8 ch\u1ecdn K\u1ef9 n\u0103ng. K\u1ef9 n\u0103ng m\u00e0u x\u00e1m c\u1ea7n \u0111i\u1ec1u ki\u1ec7n m\u1edbi m\u1edf \u0111\u01b0\u1ee3c.",
			"Ph\u00edm 5 \u0111\u1ec3 luy\u1ec7n (t\u1ed1n Ti\u1ec1n). Ph\u00edm m\u1ec1m ph\u1ea3i \u0111\u1ec3 tr\u1edf v\u1ec1." };
	/** Rows of the page: owned items (pages 0 and 2) or quests (page 4). */
	private Object[] menuList;
	/** The owned items that fit the chosen equipment slot. */
	private SkillEffect[] slotItems;
	private int subCursor;
	private int menuScroll;
	private char[] menuNotice;
	private int noticeTicks;
	/** Opened by script op 99: closing the menu resumes the waiting runner. */
	private boolean menuFromScript;

	/** Opens the menu on a page with the hero's lists read afresh. */
	public void openMenu(int page) {
		isMenuOpen = true;
		slotListOpen = false;
		tutorialActive = false;
		menuFromScript = false;
		menuPage = page;
		menuCursor = 0;
		resetMenuPage();
		enterMenuPage();
		keys.clear();
	}

	private void closeMenu() {
		isMenuOpen = false;
		isInventoryOpen = false;
		slotListOpen = false;
		tutorialActive = false;
		menuList = null;
		slotItems = null;
		menuNotice = null;
		keys.clear();
		if (menuFromScript) {
			menuFromScript = false;
			resumeWaitingRunner(0);
		} else if (pendingTask != null) {
			// The skills tutorial took over a quest's reward line (a level gained from it): the
			// line's close goes on from here.
			ScriptRunner r = getWaitingRunner();
			if (r != null) {
				r.onAnimDone(0, null);
			}
		}
	}

	/** The page's cursor and notice start afresh. */
	public void resetMenuPage() {
		menuScroll = 0;
		subCursor = 0;
		menuNotice = null;
	}

	/** Reads the rows of the current page from the hero and the quests. */
	public void enterMenuPage() {
		switch (menuPage) {
			case 0:
				menuList = GameData.hero.getStackableItems();
				break;
			case 2:
				menuList = ownedItems(1, 4);
				break;
			case 4:
				menuList = questRows();
				break;
			default:
				menuList = null;
				break;
		}
		int n = menuRows();
		if (menuCursor >= n) {
			menuCursor = n > 0 ? n - 1 : 0;
		}
	}

	/** Puts the cursor on item targetItemId: its row, or on the equipment page its slot's list. */
	public void locateItemPosition() {
		if (menuPage == 1) {
			ItemDef item = GameData.getItem((short) targetItemId);
			if (item == null || item.category < 1 || item.category > 4) {
				return;
			}
			menuCursor = item.category - 1;
			openSlotList();
			for (int i = 0; i < slotItems.length; i++) {
				if (slotItems[i].getType() == targetItemId) {
					subCursor = i;
				}
			}
			return;
		}
		for (int i = 0; menuList != null && i < menuList.length; i++) {
			if (menuList[i] instanceof SkillEffect && ((SkillEffect) menuList[i]).getType() == targetItemId) {
				menuCursor = i;
			}
		}
	}

	/**
	 * Opens the menu where item id is: equipment on the equipment page with its slot's list,
	 * upgrade stones on the upgrade page, the rest in the item list.
	 */
	public void openItemMenu(short id) {
		ItemDef item = GameData.getItem(id);
		openMenu(item.category >= 1 && item.category <= 4 ? 1 : (isUpgradeStone(id) ? 2 : 0));
		targetItemId = id;
		locateItemPosition();
	}

	/** Op 99: the quest page; closing it resumes the runner. */
	public void openQuestList() {
		openMenu(4);
		menuFromScript = true;
	}

	/** Upgrade stones are the items of category 8. */
	public boolean isUpgradeStone(short id) {
		ItemDef item = GameData.getItem(id);
		return item != null && item.category == 8;
	}

	/** The first upgrade stone gained tells where it is used. */
	public void showUpgradeHint(short id) {
		upgradeHintShown = true;
		messageBox.showMessageText(new String(GameData.getItem(id).name)
				+ " d\u00f9ng \u0111\u1ec3 c\u01b0\u1eddng h\u00f3a trang b\u1ecb: ph\u00edm m\u1ec1m tr\u00e1i m\u1edf tr\u00ecnh \u0111\u01a1n, trang C\u01b0\u1eddng h\u00f3a.");
	}

	/** Item 125 before any charge item was used: how to use it. */
	public void showChargeItemHint() {
		messageBox.showMessageText(new String(GameData.getItem((short) 125).name)
				+ ": v\u00e0o H\u00e0nh trang (ph\u00edm m\u1ec1m tr\u00e1i) \u0111\u1ec3 n\u1ea1p Linh l\u1ef1c cho Ph\u00e1p b\u1ea3o.");
	}

	// The first weapon, armour, treasure and divine weapon gained are worn at once (op 30) and
	// shown on the equipment page; later ones ask first (confirm 7).
	public void showWeaponGain(short id) {
		askWeaponSwap = true;
		showGain(0, id);
	}

	/** Op 30 has emptied slot 1 for the new armour. */
	public void showArmorGain(short id) {
		askArmorSwap = true;
		Player2 hero = GameData.hero;
		SkillEffect armor = hero.getItem(id);
		hero.equippedItems[1] = armor;
		armor.applyEachTurn();
		showGain(1, id);
	}

	public void showAccessoryGain(short id) {
		askAccessorySwap = true;
		showGain(2, id);
	}

	/** Divine weapon 122, worn by op 30. */
	public void showDivineWeaponGain() {
		showGain(3, GameData.hero.equippedItems[3].getType());
	}

	private void showGain(int slot, short id) {
		Player2 hero = GameData.hero;
		hero.recalcStats();
		hero.syncSkillEffects();
		openMenu(1);
		menuCursor = slot;
		notice("\u0110\u00e3 trang b\u1ecb " + new String(GameData.getItem(id).name));
	}

	/** The treasure slot changed: its effect template follows it. */
	public void refreshSlots() {
		GameData.hero.syncSkillEffects();
	}

	// The sets of op 30 (guess: the ids before each set's reward): every weapon with an id from 1
	// to 8 gives sword 9, every armour from 10 to 15 gives armour 16, once.
	public boolean hasAllSwords() {
		return ownsSet(1, 1, 8, 9);
	}

	public boolean hasAllArmors() {
		return ownsSet(2, 10, 15, 16);
	}

	private static boolean ownsSet(int category, int from, int to, int reward) {
		Player2 hero = GameData.hero;
		if (GameData.getItem((short) reward) == null || hero.getItem((short) reward) != null) {
			return false;
		}
		boolean any = false;
		for (int id = from; id <= to; id++) {
			ItemDef item = GameData.getItem((short) id);
			if (item != null && item.category == category) {
				if (hero.getItem((short) id) == null) {
					return false;
				}
				any = true;
			}
		}
		return any;
	}

	/** Owned items whose category is from..to, in id order. */
	private static SkillEffect[] ownedItems(int from, int to) {
		Player2 hero = GameData.hero;
		ShortKeyMap all = GameData.items;
		SkillEffect[] found = new SkillEffect[all.size];
		int n = 0;
		for (int i = 0; i < all.size; i++) {
			ItemDef item = (ItemDef) all.valueAt(i);
			SkillEffect owned;
			if (item.category >= from && item.category <= to && (owned = hero.getItem(item.id)) != null) {
				found[n++] = owned;
			}
		}
		SkillEffect[] list = new SkillEffect[n];
		System.arraycopy(found, 0, list, 0, n);
		return list;
	}

	/** Quests taken, done or closed: the story ones (getStoryTasks order), then the repeatable ones. */
	private static Task[] questRows() {
		Mission mission = Mission.getInstance();
		Task[] story = mission.getStoryTasks();
		Task[] repeatable = mission.getRepeatableTasks();
		Task[] rows = new Task[(story == null ? 0 : story.length) + repeatable.length];
		int n = 0;
		for (int i = 0; i < rows.length; i++) {
			Task t = story != null && i < story.length ? story[i] : repeatable[i - (story == null ? 0 : story.length)];
			if (t.inProgress || t.objectivesMet || t.closed) {
				rows[n++] = t;
			}
		}
		Task[] list = new Task[n];
		System.arraycopy(rows, 0, list, 0, n);
		return list;
	}

	private int menuRows() {
		if (menuPage == 1) {
			return 4;
		}
		if (menuPage == 3) {
			return GameData.hero.trainingLevels.length;
		}
		return menuList == null ? 0 : menuList.length;
	}

	private void notice(String text) {
		menuNotice = text.toCharArray();
		noticeTicks = 20;
	}

	private void updateMenu() {
		blinkTick++;
		if (noticeTicks > 0 && --noticeTicks == 0) {
			menuNotice = null;
		}
	}

	private void menuKey(int key) {
		menuNotice = null;
		if (tutorialActive) {
			if ((key == -5 || key == Canvas.KEY_NUM5) && ++tutorialStep >= TUTORIAL.length) {
				tutorialActive = false;
			}
			return;
		}
		switch (key) {
			case -6:
			case -7:
				if (slotListOpen) {
					slotListOpen = false;
				} else {
					closeMenu();
				}
				return;
			case -3:
			case Canvas.KEY_NUM4:
			case -4:
			case Canvas.KEY_NUM6:
				if (!slotListOpen) {
					menuPage = (menuPage + (key == -3 || key == Canvas.KEY_NUM4 ? PAGE_NAMES.length - 1 : 1)) % PAGE_NAMES.length;
					menuCursor = 0;
					resetMenuPage();
					enterMenuPage();
				}
				return;
			case -1:
			case Canvas.KEY_NUM2:
				moveMenuCursor(-1);
				return;
			case -2:
			case Canvas.KEY_NUM8:
				moveMenuCursor(1);
				return;
			case -5:
			case Canvas.KEY_NUM5:
				menuAction();
				return;
			default:
				return;
		}
	}

	private void moveMenuCursor(int step) {
		if (slotListOpen) {
			int c = subCursor + step;
			if (c >= 0 && c < slotItems.length) {
				subCursor = c;
			}
			return;
		}
		int c = menuCursor + step;
		if (c >= 0 && c < menuRows()) {
			menuCursor = c;
		}
	}

	private void menuAction() {
		switch (menuPage) {
			case 0:
				if (menuList != null) {
					useItem((SkillEffect) menuList[menuCursor]);
				}
				break;
			case 1:
				if (!slotListOpen) {
					openSlotList();
				} else if (slotItems.length > 0) {
					equip(menuCursor, slotItems[subCursor]);
				}
				break;
			case 2:
				if (menuList.length > 0) {
					upgrade((SkillEffect) menuList[menuCursor]);
				}
				break;
			case 3:
				train(menuCursor);
				break;
			case 5:
				openSavePage();
				break;
			default:
				break;
		}
		if (isMenuOpen) {
			enterMenuPage();
		}
	}

	private void openSlotList() {
		slotItems = ownedItems(menuCursor + 1, menuCursor + 1);
		subCursor = 0;
		for (int i = 0; i < slotItems.length; i++) {
			if (slotItems[i] == GameData.hero.equippedItems[menuCursor]) {
				subCursor = i;
			}
		}
		slotListOpen = true;
	}

	/**
	 * FIRE on an item: potions (SkillEffect.isRemovable) are drunk, charge items (category 9) fill
	 * the treasure in slot 2, upgrade stones lead to the upgrade page.
	 */
	private void useItem(SkillEffect item) {
		Player2 hero = GameData.hero;
		short id = item.getType();
		if (isUpgradeStone(id)) {
			menuPage = 2;
			menuCursor = 0;
			resetMenuPage();
			return;
		}
		if (item.getCategory() == 9) {
			if (hero.equippedItems[2] == null) {
				notice("C\u1ea7n trang b\u1ecb Ph\u00e1p b\u1ea3o");
				return;
			}
			item.applyImmediate(hero.equippedItems[2]);
			updateProgressFrame();
		} else if (SkillEffect.isRemovable(id)) {
			item.applyToPlayer();
		} else {
			notice("Kh\u00f4ng th\u1ec3 s\u1eed d\u1ee5ng \u1edf \u0111\u00e2y");
			return;
		}
		hero.consumeItem(id, 1);
		hero.refreshPotions();
		notice("\u0110\u00e3 s\u1eed d\u1ee5ng " + new String(item.info.name));
	}

	/** Wears item in slot: the old one's effects go, the new one's come; the realm must suffice. */
	private void equip(int slot, SkillEffect item) {
		Player2 hero = GameData.hero;
		SkillEffect[] slots = hero.equippedItems;
		if (item.info.requiredRealm > hero.realmLevel) {
			notice(new String(StringTable.getInstance().getChars((short) 34)));
			return;
		}
		slotListOpen = false;
		if (slots[slot] == item) {
			return;
		}
		if (slots[slot] != null) {
			slots[slot].removeEffects();
		}
		slots[slot] = item;
		item.applyEachTurn();
		hero.recalcStats();
		if (slot >= 2) {
			hero.syncSkillEffects();
		}
		notice("\u0110\u00e3 trang b\u1ecb " + new String(item.info.name));
	}

	/** One upgrade stone raises the item a level while its data has a higher level (code 15). */
	private void upgrade(SkillEffect item) {
		Player2 hero = GameData.hero;
		if (!item.isStackable()) {
			notice("Kh\u00f4ng th\u1ec3 c\u01b0\u1eddng h\u00f3a th\u00eam");
			return;
		}
		SkillEffect stone = upgradeStone();
		if (stone == null) {
			notice("C\u1ea7n C\u01b0\u1eddng H\u00f3a Th\u1ea1ch");
			return;
		}
		boolean worn = false;
		for (int i = 0; i < 4; i++) {
			worn |= hero.equippedItems[i] == item;
		}
		if (worn) {
			item.removeEffects();
		}
		item.level++;
		if (worn) {
			item.applyEachTurn();
			hero.recalcStats();
		}
		hero.consumeItem(stone.getType(), 1);
		notice(new String(item.info.name) + " l\u00ean c\u1ea5p " + item.level);
	}

	private SkillEffect upgradeStone() {
		SkillEffect[] owned = GameData.hero.getStackableItems();
		for (int i = 0; owned != null && i < owned.length; i++) {
			if (isUpgradeStone(owned[i].getType())) {
				return owned[i];
			}
		}
		return null;
	}

	/**
	 * A training rises one tier for its gold (Player2.getSkillCost). A locked one says what it
	 * needs and, when that is another training, the cursor goes there.
	 */
	private void train(int idx) {
		Player2 hero = GameData.hero;
		if (hero.trainingLevels[idx] >= hero.trainingMax[idx] || !hero.isSkillUnlocked(idx)) {
			notice(hero.getSkillHint(idx));
			if (hero.getSkillTarget(idx) >= 0 && hero.trainingLevels[idx] < hero.trainingMax[idx]) {
				menuCursor = hero.getSkillTarget(idx);
			}
			return;
		}
		if (hero.gold < hero.getSkillCost(idx)) {
			notice("Kh\u00f4ng \u0111\u1ee7 Ti\u1ec1n");
			return;
		}
		hero.payTrainingCost(idx);
		hero.trainingLevels[idx]++;
		hero.recalcStats();
		notice(Player2.skillNames[idx] + " b\u1eadc " + hero.trainingLevels[idx]);
	}

	// Drawing: a list panel (y 22..196), an info panel (198..300) and the soft key label.
	private void drawMenu(Graphics g) {
		BitmapFont font = BitmapFont.getInstance();
		g.setClip(0, 0, 240, 320);
		g.setColor(0x2a1e14);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffd700);
		font.drawCenteredLine(g, PAGE_NAMES[menuPage].toCharArray(), 120, 4);
		g.setColor(0xffffff);
		font.drawText(g, "<".toCharArray(), 6, 4);
		font.drawText(g, ">".toCharArray(), 228, 4);
		SkillPopup.drawFrame(g, 2, 22, 236, 174);
		SkillPopup.drawFrame(g, 2, 198, 236, 102);
		switch (menuPage) {
			case 0:
				drawItemPage(g, font);
				break;
			case 1:
				drawEquipPage(g, font);
				break;
			case 2:
				drawUpgradePage(g, font);
				break;
			case 3:
				drawSkillPage(g, font);
				break;
			case 4:
				drawQuestPage(g, font);
				break;
			default:
				drawNone(g, font, "Ph\u00edm 5: ch\u1ecdn b\u1ea3n l\u01b0u".toCharArray());
				break;
		}
		g.setColor(0xc8a050);
		char[] back = StringTable.getInstance().getChars((short) 28);
		font.drawText(g, back, 236 - font.getTextWidth(back), 304);
		if (tutorialActive) {
			SkillPopup.drawFrame(g, 8, 124, 224, 70);
			g.setColor(0x403744);
			font.drawWrappedText(g, TUTORIAL[tutorialStep].toCharArray(), 16, 132, 208);
		}
		if (menuNotice != null) {
			int w = font.getTextWidth(menuNotice);
			if (w > 220) {
				w = 220;
			}
			SkillPopup.drawFrame(g, 110 - (w >> 1), 140, w + 20, 30);
			g.setColor(0x800000);
			font.drawText(g, menuNotice, 120 - (w >> 1), 148);
		}
	}

	/** The first visible row keeps the cursor on a list of visible rows. */
	private int scrollFor(int cursor, int visible) {
		if (cursor < menuScroll) {
			menuScroll = cursor;
		} else if (cursor >= menuScroll + visible) {
			menuScroll = cursor - visible + 1;
		}
		return menuScroll;
	}

	private static void drawCursor(Graphics g, int y, int h) {
		g.setColor(6576290);
		g.fillRect(6, y - 1, 228, h);
	}

	/** The line an empty page shows in place of its list. */
	private static void drawNone(Graphics g, BitmapFont font, char[] text) {
		g.setColor(0x403744);
		font.drawText(g, text, 12, 30);
	}

	/** A row's text set against the list's right edge. */
	private static void drawRight(Graphics g, BitmapFont font, char[] text, int y) {
		font.drawText(g, text, 230 - font.getTextWidth(text), y);
	}

	/** The visible rows of the page's list, h px apart, the cursor's marked (blinking in the skills tutorial). */
	private void drawRows(Graphics g, BitmapFont font, int count, int visible, int h) {
		int first = scrollFor(menuCursor, visible);
		for (int i = first; i < count && i < first + visible; i++) {
			int y = 28 + (i - first) * h;
			if (i == menuCursor && (menuPage != 3 || !tutorialActive || (blinkTick & 2) == 0)) {
				drawCursor(g, y, h);
			}
			drawRow(g, font, i, y);
		}
	}

	/** Row i of the page's list: an item with its count (items) or its level (upgrades), a training, a quest. */
	private void drawRow(Graphics g, BitmapFont font, int i, int y) {
		switch (menuPage) {
			case 0:
			case 2:
				SkillEffect item = (SkillEffect) menuList[i];
				item.info.draw(g, 10, y);
				if (menuPage == 2) {
					drawItemName(g, font, item, 30, y + 2);
					break;
				}
				g.setColor(0x403744);
				font.drawText(g, item.info.name, 30, y + 2);
				drawRight(g, font, ("x" + item.amount).toCharArray(), y + 2);
				break;
			case 3:
				Player2 hero = GameData.hero;
				boolean open = hero.isSkillUnlocked(i);
				g.setColor(!open ? 0x909090 : (hero.trainingLevels[i] >= hero.trainingMax[i] ? 0x206020 : 0x403744));
				font.drawText(g, Player2.skillNames[i].toCharArray(), 12, y);
				drawRight(g, font, (hero.trainingLevels[i] + "/" + hero.trainingMax[i]).toCharArray(), y);
				break;
			default:
				Task t = (Task) menuList[i];
				g.setColor(0x403744);
				font.drawText(g, t.name, 12, y);
				char[] state = (t.inProgress ? "\u0110ang l\u00e0m" : (t.closed ? "\u0110\u00e3 xong" : "Ho\u00e0n th\u00e0nh")).toCharArray();
				g.setColor(t.inProgress ? 0x806000 : 0x206020);
				drawRight(g, font, state, y);
				break;
		}
	}

	private void drawItemPage(Graphics g, BitmapFont font) {
		if (menuList == null) {
			drawNone(g, font, StringTable.getInstance().getChars((short) 66));
			return;
		}
		drawRows(g, font, menuList.length, 9, 18);
		drawItemInfo(g, font, (SkillEffect) menuList[menuCursor]);
	}

	/** Name, description and what the item does at its level. */
	private static void drawItemInfo(Graphics g, BitmapFont font, SkillEffect item) {
		int y = 206;
		g.setColor(0x403744);
		font.drawText(g, item.info.name, 12, y);
		y += 14;
		y += font.drawWrappedText(g, item.info.description, 12, y, 214);
		g.setColor(0x205020);
		font.drawWrappedText(g, item.describe().toCharArray(), 12, y, 214);
	}

	private void drawEquipPage(Graphics g, BitmapFont font) {
		Player2 hero = GameData.hero;
		for (int i = 0; i < 4; i++) {
			int y = 30 + i * 40;
			if (i == menuCursor) {
				drawCursor(g, y, 36);
			}
			g.setColor(0x6b4226);
			font.drawText(g, SLOT_NAMES[i].toCharArray(), 12, y);
			SkillEffect item = hero.equippedItems[i];
			if (item != null) {
				item.info.draw(g, 12, y + 16);
				drawItemName(g, font, item, 32, y + 17);
			}
		}
		if (slotListOpen) {
			drawSlotList(g, font);
			return;
		}
		int y = 206;
		g.setColor(0x403744);
		font.drawText(g, ("C\u1ea5p " + hero.level + "   Kinh nghi\u1ec7m " + hero.experience + "/" + hero.expToNextLevel)
				.toCharArray(), 12, y);
		font.drawText(g, ("Sinh m\u1ec7nh " + hero.currentHp + "/" + hero.maxLifeCap).toCharArray(), 12, y + 14);
		font.drawText(g, ("N\u1ed9i l\u1ef1c " + hero.innerPower + "/" + hero.maxInnerPower).toCharArray(), 12, y + 28);
		font.drawText(g, ("C\u00f4ng " + hero.attackPower + "   Th\u1ee7 " + hero.defensePower).toCharArray(), 12, y + 42);
		font.drawText(g, ("B\u1ea1o k\u00edch " + hero.critChance + "   N\u00e9 tr\u00e1nh " + hero.evasion).toCharArray(), 12, y + 56);
		font.drawText(g, ("Ti\u1ec1n " + hero.gold).toCharArray(), 12, y + 70);
	}

	private static void drawItemName(Graphics g, BitmapFont font, SkillEffect item, int x, int y) {
		g.setColor(SkillEffect.colorForLevel(item.level) == 0xffffff ? 0x403744 : SkillEffect.colorForLevel(item.level));
		font.drawText(g, (new String(item.info.name) + " +" + item.level).toCharArray(), x, y);
	}

	/** The owned items for the slot, and how the chosen one changes the stats against the worn one. */
	private void drawSlotList(Graphics g, BitmapFont font) {
		SkillPopup.drawFrame(g, 20, 40, 200, 150);
		g.setColor(0x403744);
		font.drawCenteredLine(g, SLOT_NAMES[menuCursor].toCharArray(), 120, 48);
		if (slotItems.length == 0) {
			font.drawCenteredLine(g, StringTable.getInstance().getChars((short) 66), 120, 70);
			return;
		}
		int first = subCursor < 8 ? 0 : subCursor - 7;
		for (int i = first; i < slotItems.length && i < first + 8; i++) {
			int y = 66 + (i - first) * 15;
			if (i == subCursor) {
				g.setColor(6576290);
				g.fillRect(26, y - 1, 188, 15);
			}
			drawItemName(g, font, slotItems[i], 30, y);
		}
		SkillEffect item = slotItems[subCursor];
		SkillEffect worn = GameData.hero.equippedItems[menuCursor];
		int[] now = worn == null ? new int[7] : worn.computeStats(worn.level);
		int[] next = item.computeStats(item.level);
		int y = 206;
		g.setColor(0x403744);
		font.drawText(g, item.info.description, 12, y);
		for (int k = 0; k < 7; k++) {
			int d = next[k] - now[k];
			if (d != 0) {
				y += 14;
				g.setColor(d > 0 ? 0x206020 : 0xa02020);
				font.drawText(g, (STAT_NAMES[k] + (d > 0 ? " +" : " ") + d).toCharArray(), 12, y);
			}
		}
	}

	private void drawUpgradePage(Graphics g, BitmapFont font) {
		if (menuList.length == 0) {
			drawNone(g, font, StringTable.getInstance().getChars((short) 66));
			return;
		}
		drawRows(g, font, menuList.length, 9, 18);
		SkillEffect item = (SkillEffect) menuList[menuCursor];
		SkillEffect stone = upgradeStone();
		int y = 206;
		g.setColor(0x403744);
		font.drawText(g, ("C\u01b0\u1eddng H\u00f3a Th\u1ea1ch: " + (stone == null ? 0 : stone.amount)).toCharArray(), 12, y);
		if (!item.isStackable()) {
			font.drawText(g, "Kh\u00f4ng th\u1ec3 c\u01b0\u1eddng h\u00f3a th\u00eam".toCharArray(), 12, y + 14);
			return;
		}
		font.drawText(g, ("C\u1ea5p " + item.level + " -> " + (item.level + 1)).toCharArray(), 12, y + 14);
		int[] now = item.computeStats(item.level);
		int[] next = item.computeStats(item.level + 1);
		y += 14;
		for (int k = 0; k < 7; k++) {
			if (now[k] != 0 || next[k] != 0) {
				y += 14;
				font.drawText(g, (STAT_NAMES[k] + " " + now[k] + " -> " + next[k]).toCharArray(), 12, y);
			}
		}
	}

	private void drawSkillPage(Graphics g, BitmapFont font) {
		Player2 hero = GameData.hero;
		drawRows(g, font, hero.trainingLevels.length, 11, 14);
		int idx = menuCursor;
		int y = 206;
		g.setColor(0x403744);
		y += font.drawWrappedText(g, hero.getSkillDescription(idx).toCharArray(), 12, y, 214);
		String hint = hero.getSkillHint(idx);
		if (hint != null) {
			g.setColor(0xa02020);
			font.drawWrappedText(g, hint.toCharArray(), 12, y, 214);
		} else {
			font.drawText(g, ("C\u1ea7n " + hero.getSkillCost(idx) + " Ti\u1ec1n (c\u00f3 " + hero.gold + ")").toCharArray(), 12, y);
		}
	}

	private void drawQuestPage(Graphics g, BitmapFont font) {
		if (menuList.length == 0) {
			drawNone(g, font, "Kh\u00f4ng c\u00f3 nhi\u1ec7m v\u1ee5".toCharArray());
			return;
		}
		drawRows(g, font, menuList.length, 10, 16);
		Task t = (Task) menuList[menuCursor];
		int y = 206;
		g.setColor(0x403744);
		y += font.drawWrappedText(g, t.description, 12, y, 214);
		if (t.inProgress) {
			g.setColor(0x205020);
			t.draw(g, 12, y, 214);
		}
	}
}
