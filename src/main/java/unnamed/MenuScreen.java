/*
 * Runs the title menu screen: it loads its assets over several update calls, then paints an
 * animated backdrop, a framed board showing the current option, thirty drifting sprites and, when
 * one is open, a panel for that option. keyDown either moves menuState around the board or, while
 * inMenu is set, routes keys to the open popup or to the panel handler for menuState. Choosing the
 * first option starts a new game on GameData.world, and confirming a save slot continues a game
 * from that slot in a new GameScreen. The option shown when browserAvailable is set leads to a
 * dialog that passes a register address or portalUrl to platformRequest. draw reads images, labels
 * and sprite arrays that are set only by loading steps 1 and 2, so those steps must run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title menu. While loading is set, each update runs one loading step. After that, left and
 * right cycle menuState over the board frames, and fire opens the matching panel, which inMenu
 * tracks.
 */
public final class MenuScreen extends BaseCanvas implements Lifecycle {

   /**
    * When set, draw paints the panel for menuState and keyDown sends keys to that panel or to the
    * popup; the back-key handlers clear it again.
    */
   private boolean inMenu;
   private Image titleImage;
   /**
    * Board option index, 0 to 5, or 10 for the portal dialog; keyDown shows the order in which
    * left and right step through these values.
    */
   private int menuState;
   private SpriteAnimation loader;
   private boolean loading;
   /**
    * Counts loading calls from 0 to 4; update and initLoad run the step for the current value
    * before they bump it.
    */
   private int initStep;
   private Image iconImage;
   private Image buttonImage;
   private int buttonWidth;
   private Image arrowImage;
   /**
    * Button and label texts from StringTable, filled by loading step 1.
    */
   private char[] okText;
   private char[] cancelText;
   private char[] exitText;
   private Image boardImage;
   /**
    * Set in loading step 3 from smsSender.hasRegisterAddress; it makes the board use seven frames,
    * adds state 10 to the option cycle and changes the dialog's buttons and actions.
    */
   private boolean browserAvailable;
   /**
    * Height of one board frame: the board image height divided by 6, or by 7 with
    * browserAvailable. An image 210 pixels tall gives 35 or 30.
    */
   private int boardStep;
   /**
    * Current height of the open panel: a fire press sets it to 10, then each panel draw adds 30
    * until it reaches 200.
    */
   private int panelHeight;
   /**
    * Each flag is set by an arrow key and cleared by the next draw of that arrow, so the arrow is
    * nudged for one frame.
    */
   private boolean leftArrowFlash;
   private boolean rightArrowFlash;
   private SkillPopup popup;
   private BitmapFont textRenderer;
   private MusicPlayer soundManager;
   /**
    * Portal dialog text, built in loading step 2 from GameData.portalName.
    */
   private char[] dialogText;
   /**
    * Pixels the text panel is scrolled, kept from 0 to textHeight - 28 by handleScrollKey.
    */
   private int scrollOffset;
   /**
    * Height returned by drawWrappedText on the last text-panel draw; the scroll keys rely on the
    * value from the most recent paint.
    */
   private int textHeight;
   /**
    * Save slot picked in the slot panel, 0 to 2; onConfirmYes copies it into the new game's
    * saveSlot.
    */
   private int selectedIndex;
   /**
    * Six parallel arrays with one entry for each of the 30 background sprites; index i in every
    * array describes the same sprite.
    */
   private int spriteX[];
   private int spriteY[];
   private int spriteFrame[];
   private int spriteFrameLimit[];
   private int spriteSpeed[];
   private int spriteTimer[];
   private int frameCounter;
   /**
    * 19200 is 120 * 160 pixels, the same 120 by 160 size that draw passes to drawRgbFrame with
    * this buffer.
    */
   private int pixelBuffer[] =  new int[19200];
   /**
    * Ten movement steps, each scaled by a sprite's speed. The x parts add up to 0 and the y parts
    * to -16, so one full cycle lifts a sprite 16 * speed pixels and leaves it where it started on
    * x.
    */
   private final int[][] jumpOffsets={{-2,-1},{-1,-2},{0,-2},{1,-2},{2,-1},{2,-1},{1,-2},{0,-2},{-1,-2},{-2,-1}};
   private Image spriteSheet;
   private boolean paused;

   public MenuScreen() {
      // loading is true and initStep is 0 at this point, so the first update calls carry out the
      // loading steps before anything is drawn.
      this.paused = false;
      this.loading = true;
      this.initStep = 0;
      this.browserAvailable = false;
      this.dialogText = null;
      // 10 is the same start height that a fire press restores.
      this.panelHeight = 10;
      this.visible = true;
      this.popup = new SkillPopup();
      // The popup gets this screen as its callback object.
      this.popup.callback = this;
   }

   public final void showLoading() {
      // The splash screen is pushed above the menu. Each loading update clears
      // SplashScreen.running, and the last loading call pops the top screen.
      SplashScreen splash = new SplashScreen();
      splash.startRepaintThread();
      GameCanvas.pushScreen(splash);
      this.loading = true;
   }

   public final void onConfirmYes() {
      // Any confirmCode other than 6, the value set by handleSelectKey before its confirm, returns
      // without effect.
      if(this.popup.confirmCode != 6) {
         return;
      }
      // This screen's images are released and the screen is popped before the game screen is
      // pushed. GameData.world is set to the new screen before continueGame runs.
      this.releaseResources();
      GameCanvas.popScreen();
      GameScreen gs = new GameScreen();
      MusicPlayer.getInstance().stop();
      MusicPlayer.getInstance().release();
      // Carries the slot chosen in the slot panel, 0 to 2, into the new game.
      gs.saveSlot = this.selectedIndex;
      gs.loadedCount = 3;
      GameCanvas.pushScreen(gs);
      GameData.world = gs;
      gs.continueGame();
   }

   public final ScriptRunner getWaitingRunner() {
      return null;
   }

   private void incrementFrame() {
      ++this.frameCounter;
   }

   /**
    * The title image is drawn with anchor 36 (BOTTOM | LEFT) at y 320, so its bottom edge sits on
    * the bottom of the 240 by 320 area that draw clips back to. The loader moves on one frame per
    * paint and restarts after its last frame, so it loops at the paint rate.
    */
   private void drawBackground(Graphics graphics) {
      graphics.drawImage(this.titleImage, 0, 320, 36);
      this.loader.draw(graphics, -78, -248);
      if(this.loader.isLastFrame()) {
         this.loader.restart();
      } else {
         this.loader.advanceFrame();
      }

   }

   private void loadResources() {
      // The hero is cleared and any loaded map is unloaded before a new GameScreen becomes
      // GameData.world.
      GameData.hero = null;
      if(GameData.map != null) {
         GameData.map.unloadMap();
      }

      ImageBank bank = ImageBank.getInstance();
      this.loader = new SpriteAnimation();
      GameData2.getInstance().register((short)106, this.loader);
      this.loader.initFrames();
      GameData.world = new GameScreen();
      GameData.world.frameCorner = bank.getImage((short)199);
      this.arrowImage = bank.getImage((short)210);
      this.buttonImage = bank.getImage((short)51);
      this.buttonWidth = this.buttonImage.getWidth();
      this.boardImage = bank.getImage((short)218);
      // Six frames at first; checkBrowserSupport may switch this to seven, so it has to run after
      // this method.
      this.boardStep = this.boardImage.getHeight() / 6;
      this.spriteSheet = bank.getImage((short)215);
      int length = this.pixelBuffer.length;

      // fill the overlay with half-transparent black
      for(int i = 0; i < length; ++i) {
         this.pixelBuffer[i] = 0;
         this.pixelBuffer[i] = 2130706432;
      }

      this.titleImage = bank.getImage((short)213);
      this.iconImage = bank.getImage((short)59);
      StringTable.getInstance().getChars((short)110);
      this.okText = StringTable.getInstance().getChars((short)27);
      this.cancelText = StringTable.getInstance().getChars((short)28);
      this.exitText = StringTable.getInstance().getChars((short)53);
   }

   private void releaseResources() {
      // Releases the loader animation, then the ImageBank entries listed by id.
      ImageBank bank = ImageBank.getInstance();
      this.loader.release();
      bank.releaseById((short)199);
      bank.releaseById((short)210);
      bank.releaseById((short)51);
      bank.releaseById((short)218);
      bank.releaseById((short)212);
      bank.releaseById((short)214);
      bank.releaseById((short)216);
      bank.releaseById((short)213);
      bank.releaseById((short)211);
      bank.releaseById((short)217);
      bank.releaseById((short)59);
      bank.releaseById((short)110);
   }

   private void initGame() {
      this.textRenderer = BitmapFont.getInstance();
      this.soundManager = MusicPlayer.getInstance();
      this.popup.slotLabels = GameData.labels;
      this.spriteX = new int[30];
      this.spriteY = new int[30];
      this.spriteFrame = new int[30];
      this.spriteFrameLimit = new int[30];
      this.spriteSpeed = new int[30];
      this.spriteTimer = new int[30];

      // Each sprite gets a random start near x 40 to 110 and y 240 to 244, a random step in
      // jumpOffsets, a frame limit, a speed from 1 to 5 and a timer value.
      for(int i = 0; i < 30; ++i) {
         this.spriteX[i] = GameData.randomInt(40, 110);
         this.spriteY[i] = GameData.randomInt(240, 244);
         this.spriteFrame[i] = GameData.randomInt(0, this.jumpOffsets.length - 1);
         this.spriteFrameLimit[i] = GameData.randomInt(1, 20);
         this.spriteSpeed[i] = GameData.randomInt(1, 5);
         this.spriteTimer[i] = GameData.randomInt(1, 1000);
      }

      // The dialog text embeds GameData.portalName.
      this.dialogText = (new StringBuffer()).append("Có đăng ký không“").append(GameData.portalName).append("”? Hội tự động mở ra internet liên tiếp, Có xác định không?").toString().toCharArray();
   }

   /**
    * Records are loaded before smsSender.hasRegisterAddress is read.
    */
   private void checkBrowserSupport() {
      // Runs after the resource load, since the seven-frame branch reads boardImage.
      GameData.loadRecords();
      this.browserAvailable = GameData.smsSender.hasRegisterAddress();
      if(this.browserAvailable) {
         this.boardStep = this.boardImage.getHeight() / 7;
      }

   }

   public final void draw(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.setColor(14528631);
      // The subtraction happens before the shift, so this is (240 - width) / 2, which centers the
      // board. A board 100 pixels wide gives boardX 70.
      int boardX = 240 - this.boardImage.getWidth() >> 1;
      // Two colored lines mark the top of the board frame at y 264 and its bottom at 271 +
      // boardStep. The black lines drawn just below each of them complete a two-pixel edge.
      graphics.fillRect(boardX, 264, this.boardImage.getWidth(), 1);
      graphics.fillRect(240 - this.boardImage.getWidth() >> 1, 271 + this.boardStep, this.boardImage.getWidth(), 1);
      graphics.setColor(0);
      graphics.fillRect(boardX, 265, this.boardImage.getWidth(), 1);
      graphics.fillRect(240 - this.boardImage.getWidth() >> 1, 272 + this.boardStep, this.boardImage.getWidth(), 1);
      Image corner = GameData.world.frameCorner;
      int cornerWidth = corner.getWidth();
      int cornerHeight = corner.getHeight();
      // The clip covers the board frame including both corner widths, from y 264 down through 8 +
      // boardStep rows, so the overlay buffer shows only inside that strip.
      graphics.setClip(boardX - cornerWidth, 264, this.boardImage.getWidth() + (cornerWidth << 1), 8 + this.boardStep);
      ResourceUtil.drawRgbFrame(graphics, this.pixelBuffer, 0, 120, boardX - cornerWidth, 264, 120, 160, true);
      graphics.setClip(0, 0, 240, 320);
      // Anchor 40 (BOTTOM | RIGHT) puts this corner just left of boardX, with its bottom on the
      // lower frame line. The other three corners are drawn at the remaining frame corners.
      graphics.drawImage(corner, boardX, 272 + this.boardStep, 40);
      ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 1, boardX, 264, 24);
      ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 2, boardX + this.boardImage.getWidth(), 272 + this.boardStep, 36);
      ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 3, boardX + this.boardImage.getWidth(), 264, 20);
      // Picks the board frame. State 10 shows frame 5, and with browserAvailable state 5 shows
      // frame 6, the seventh frame. For example, menuState 10 with boardStep 30 reads rows 150 to
      // 179 of the board image.
      int boardFrame = this.menuState;
      if(this.menuState == 10) {
         boardFrame = 5;
      } else if(this.browserAvailable && this.menuState == 5) {
         boardFrame = 6;
      }

      ResourceUtil.drawImageClipped(graphics, this.boardImage, 240 - this.boardImage.getWidth() >> 1, 268, 0, this.boardStep * boardFrame, this.boardImage.getWidth(), this.boardStep);
      // The left arrow ends two pixels inside the left corner and the right arrow starts two
      // pixels inside the right corner.
      int leftArrowX = boardX - cornerWidth - this.arrowImage.getWidth() + 2;
      int rightArrowX = boardX + this.boardImage.getWidth() + cornerWidth - 2;
      this.drawLeftArrow(graphics, leftArrowX, 264);
      this.drawRightArrow(graphics, rightArrowX, 264);
      // drawSprites also moves the sprites, so their speed follows the paint rate.
      this.drawSprites(graphics);
      if(this.inMenu) {
         switch(this.menuState) {
         case 1:
            this.drawSlotPanel(graphics);
            break;
         case 2:
            this.drawVolumePanel(graphics);
            break;
         case 3:
            this.drawMessage(graphics);
            break;
         case 4:
            this.drawPrompt(graphics);
            break;
         case 10:
            this.drawDialogText(graphics);
            break;
         default:
            break;
         }
      }

      // Painted last, so the popup covers the board and any panel.
      if(this.popup.isActive()) {
         this.popup.paint(graphics);
      }
   }

   /**
    * Same panel dispatch as draw's inMenu branch.
    */
   private final void renderState(Graphics graphics) {
      // Each panel draw also grows panelHeight, so calling this and draw's inMenu branch in the
      // same frame would grow the panel twice.
      switch(this.menuState) {
      case 1:
         this.drawSlotPanel(graphics);
         return;
      case 2:
         this.drawVolumePanel(graphics);
         return;
      case 3:
         this.drawMessage(graphics);
         return;
      case 4:
         this.drawPrompt(graphics);
         return;
      case 10:
         this.drawDialogText(graphics);
         return;
      default:
      }
   }

   private final void drawPanel(Graphics graphics) {
      // Vertically centers the panel: (318 - panelHeight) >> 1 gives top 154 for height 10 and top
      // 59 for height 200.
      int top = 318 - this.panelHeight >> 1;
      graphics.setColor(0);
      // Three nested outlines in three colors, each inset by one pixel, then a filled interior.
      graphics.drawRect(0, top, 240, this.panelHeight);
      graphics.setColor(9395514);
      graphics.drawRect(1, top + 1, 238, this.panelHeight - 2);
      graphics.setColor(2103569);
      graphics.drawRect(2, top + 2, 236, this.panelHeight - 4);
      graphics.setColor(11261628);
      graphics.fillRect(3, top + 3, 235, this.panelHeight - 5);
      Image corner = GameData.world.frameCorner;
      int cornerWidth = corner.getWidth();
      int cornerHeight = corner.getHeight();
      // corners are only drawn once the panel is tall enough to hold them
      if(this.panelHeight < cornerHeight << 1) {
         return;
      } else {
         // Corners go at (0, top + h), (0, top), (240, top) and (240, top + h), one for each panel
         // corner.
         graphics.drawImage(corner, 0, top + this.panelHeight, 36);
         ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 5, 0, top, 20);
         ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 3, 240, top, 24);
         ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 2, 240, top + this.panelHeight, 40);
      }
   }

   private final void drawSlotPanel(Graphics graphics) {
      this.drawPanel(graphics);
      // Growth from 10: 40, 70, 100, 130, 160, 190, then 220 clamped to 200. The contents appear
      // on the first draw after the height has reached 200.
      if(this.panelHeight < 200) {
         this.panelHeight += 30;
         if(this.panelHeight >= 200) {
            this.panelHeight = 200;
         }

      } else {
         this.popup.drawSlotMenuAlt(graphics, this.selectedIndex, this.iconImage, true);
         this.drawButtons(graphics, this.okText, this.cancelText);
      }
   }

   private final void drawVolumePanel(Graphics graphics) {
      this.drawPanel(graphics);
      if(this.panelHeight < 200) {
         this.panelHeight += 30;
         if(this.panelHeight >= 200) {
            this.panelHeight = 200;
         }

      } else {
         // The volume panel has only the right button, since the left label is null.
         this.popup.drawVolume(graphics, 0);
         this.drawButtons(graphics, null, this.cancelText);
      }
   }

   private final void drawMessage(Graphics graphics) {
      this.drawTextPanel(graphics, GameData.infoText);
      this.drawButtons(graphics, null, this.cancelText);
   }

   private final void drawPrompt(Graphics graphics) {
      this.drawTextPanel(graphics, GameData.infoSecondary);
      this.drawButtons(graphics, null, this.cancelText);
   }

   private final void drawTextPanel(Graphics graphics, char[] text) {
      this.drawPanel(graphics);
      if(this.panelHeight < 200) {
         this.panelHeight += 30;
         if(this.panelHeight >= 200) {
            this.panelHeight = 200;
         }

      } else if(text == null) {
         this.drawButtons(graphics, this.okText, this.cancelText);
      } else {
         // Text is clipped to a box 196 wide and 160 tall at (20, 70). It is drawn starting at 70
         // - scrollOffset, so scrolling moves it up, and the returned height is kept in textHeight
         // for the scroll keys.
         graphics.setClip(20, 70, 196, 160);
         graphics.setColor(0);
         this.textHeight = this.textRenderer.drawWrappedText(graphics, text, 20, 70 - this.scrollOffset, 196);
         graphics.setClip(0, 0, 240, 320);
         // The scroll range given to the bar, textHeight - 28, is the same maximum that
         // handleScrollKey allows for scrollOffset.
         BitmapFont.drawScrollBar(graphics, 226, 70, 160, this.scrollOffset, this.textHeight - 28);
      }
   }

   private final void drawButtons(Graphics graphics, char[] leftLabel, char[] rightLabel) {
      if(leftLabel != null) {
         // The left button sits 7 pixels in from the left edge at y 235, and its label starts at x
         // 21.
         ResourceUtil.drawImageClipped(graphics, this.buttonImage, 7, 235, 0, 0, this.buttonWidth, this.buttonImage.getHeight());
         BitmapFont.getInstance().drawOutlinedText(graphics, leftLabel, 21, 240, 15919813, 0);
      }

      if(rightLabel != null) {
         ResourceUtil.drawImageClipped(graphics, this.buttonImage, 240 - this.buttonWidth - 7, 235, 0, 0, this.buttonWidth, this.buttonImage.getHeight());
         // The right button sits 7 pixels in from the right edge, and its label starts 14 pixels
         // into the button. A button 60 wide is placed at x 173 with its label at x 187.
         BitmapFont.getInstance().drawOutlinedText(graphics, rightLabel, 240 - this.buttonWidth - 7 + 14, 240, 15919813, 0);
      }

   }

   private void drawLeftArrow(Graphics graphics, int x, int y) {
      int drawX;
      if(this.leftArrowFlash) {
         // While flashing, the arrow moves 2 pixels outward and an extra 10 by 5 region, taken
         // from the arrow image at (2, 29), is drawn over it.
         drawX = x - 2;
      } else {
         drawX = x;
      }

      ResourceUtil.drawImageClipped(graphics, this.arrowImage, drawX, 264, 0, 0, 21, 29);
      if(this.leftArrowFlash) {
         ResourceUtil.drawImageClipped(graphics, this.arrowImage, drawX + 7, 275, 2, 29, 10, 5);
         // Cleared after one paint, so one key press gives a single-frame nudge.
         this.leftArrowFlash = false;
      }

   }

   private void drawRightArrow(Graphics graphics, int x, int y) {
      int drawX;
      if(this.rightArrowFlash) {
         // Mirrors the left arrow: while flashing it moves 2 pixels outward, to the right.
         drawX = x + 2;
      } else {
         drawX = x;
      }

      ResourceUtil.drawRegionOrImage(graphics, this.arrowImage, 0, 0, 21, 29, 2, drawX, 264, 0);
      if(this.rightArrowFlash) {
         ResourceUtil.drawRegionOrImage(graphics, this.arrowImage, 2, 29, 10, 5, 2, drawX + 2, 276, 0);
         this.rightArrowFlash = false;
      }

   }

   /**
    * Draws the background, board and arrows as draw does, without sprites, panels or the popup.
    */
   private final void renderMenu(Graphics graphics) {
      this.drawBackground(graphics);
      graphics.setColor(14528631);
      int boardX = 240 - this.boardImage.getWidth() >> 1;
      graphics.fillRect(boardX, 264, this.boardImage.getWidth(), 1);
      graphics.fillRect(240 - this.boardImage.getWidth() >> 1, 271 + this.boardStep, this.boardImage.getWidth(), 1);
      graphics.setColor(0);
      graphics.fillRect(boardX, 265, this.boardImage.getWidth(), 1);
      graphics.fillRect(240 - this.boardImage.getWidth() >> 1, 272 + this.boardStep, this.boardImage.getWidth(), 1);
      Image corner = GameData.world.frameCorner;
      int cornerWidth = corner.getWidth();
      int cornerHeight = corner.getHeight();
      graphics.setClip(boardX - cornerWidth, 264, this.boardImage.getWidth() + (cornerWidth << 1), 8 + this.boardStep);
      ResourceUtil.drawRgbFrame(graphics, this.pixelBuffer, 0, 120, boardX - cornerWidth, 264, 120, 160, true);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(corner, boardX, 272 + this.boardStep, 40);
      ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 1, boardX, 264, 24);
      ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 2, boardX + this.boardImage.getWidth(), 272 + this.boardStep, 36);
      ResourceUtil.drawRegionOrImage(graphics, corner, 0, 0, cornerWidth, cornerHeight, 3, boardX + this.boardImage.getWidth(), 264, 20);
      int boardFrame = this.menuState;
      if(this.menuState == 10) {
         boardFrame = 5;
      } else if(this.browserAvailable && this.menuState == 5) {
         boardFrame = 6;
      }

      ResourceUtil.drawImageClipped(graphics, this.boardImage, 240 - this.boardImage.getWidth() >> 1, 268, 0, this.boardStep * boardFrame, this.boardImage.getWidth(), this.boardStep);
      int leftArrowX = boardX - cornerWidth - this.arrowImage.getWidth() + 2;
      int rightArrowX = boardX + this.boardImage.getWidth() + cornerWidth - 2;
      this.drawLeftArrow(graphics, leftArrowX, 264);
      this.drawRightArrow(graphics, rightArrowX, 264);
   }

   private void updateMenu() {
      // Same popup step as update's branch when loading is off.
      if(this.popup.isActive()) {
         this.popup.update();
      }

   }

   public final void update() {
      if(this.loading) {
         SplashScreen.running = false;
         // loading is spread over several frames, one step per call
         switch(this.initStep) {
         // Step 0 falls through into step 1, so the call with initStep 0 loads the resources and
         // the call with initStep 1 runs step 1's loading again. The call at 2 sets up the sprites
         // and dialog, and the call at 3 loads the records.
         case 0:
            MusicPlayer.getInstance().stop();
            GameCanvas.initGame();
            // falls through to load the resources
         case 1:
            GameData.hero = null;
            if(GameData.map != null) {
               GameData.map.unloadMap();
            }

            ImageBank bank = ImageBank.getInstance();
            this.loader = new SpriteAnimation();
            GameData2.getInstance().register((short)106, this.loader);
            this.loader.initFrames();
            GameData.world = new GameScreen();
            GameData.world.frameCorner = bank.getImage((short)199);
            this.arrowImage = bank.getImage((short)210);
            this.buttonImage = bank.getImage((short)51);
            this.buttonWidth = this.buttonImage.getWidth();
            this.boardImage = bank.getImage((short)218);
            // Six frames for now; step 3 may change this to seven once browserAvailable is known.
            this.boardStep = this.boardImage.getHeight() / 6;
            this.spriteSheet = bank.getImage((short)215);
            int length = this.pixelBuffer.length;

            for(int i = 0; i < length; ++i) {
               this.pixelBuffer[i] = 0;
               this.pixelBuffer[i] = 2130706432;
            }

            this.titleImage = bank.getImage((short)213);
            this.iconImage = bank.getImage((short)59);
            StringTable.getInstance().getChars((short)110);
            this.okText = StringTable.getInstance().getChars((short)27);
            this.cancelText = StringTable.getInstance().getChars((short)28);
            this.exitText = StringTable.getInstance().getChars((short)53);
            break;
         case 2:
            this.textRenderer = BitmapFont.getInstance();
            this.soundManager = MusicPlayer.getInstance();
            this.popup.slotLabels = GameData.labels;
            this.spriteX = new int[30];
            this.spriteY = new int[30];
            this.spriteFrame = new int[30];
            this.spriteFrameLimit = new int[30];
            this.spriteSpeed = new int[30];
            this.spriteTimer = new int[30];

            for(int i = 0; i < 30; ++i) {
               this.spriteX[i] = GameData.randomInt(40, 110);
               this.spriteY[i] = GameData.randomInt(240, 244);
               this.spriteFrame[i] = GameData.randomInt(0, this.jumpOffsets.length - 1);
               this.spriteFrameLimit[i] = GameData.randomInt(1, 20);
               this.spriteSpeed[i] = GameData.randomInt(1, 5);
               this.spriteTimer[i] = GameData.randomInt(1, 1000);
            }

            this.dialogText = (new StringBuffer()).append("Có đăng ký không“").append(GameData.portalName).append("”? Hội tự động mở ra internet liên tiếp, Có xác định không?").toString().toCharArray();
            break;
         case 3:
            GameData.loadRecords();
            // This runs after step 1 has set boardImage, which the seven-frame branch reads.
            this.browserAvailable = GameData.smsSender.hasRegisterAddress();
            if(this.browserAvailable) {
               this.boardStep = this.boardImage.getHeight() / 7;
            }
            break;
         default:
            break;
         }

         // Each call runs one step and then bumps the counter, up to 4. The call made at 4 runs no
         // step. It clears loading, starts the title song and pops the top screen, so loading
         // takes five calls in all.
         if(this.initStep < 4) {
            ++this.initStep;
         } else {
            this.loading = false;
            // The title song starts only once all loading steps are done.
            MusicPlayer.getInstance().playSong("main.mid");
            GameCanvas.popScreen();
         }
      } else if(this.popup.isActive()) {
         this.popup.update();
      }

   }

   /**
    * Same loading steps as update's loading branch, without the loading check or the popup update.
    */
   private void initLoad() {
      SplashScreen.running = false;
      switch(this.initStep) {
      case 0:
         MusicPlayer.getInstance().stop();
         GameCanvas.initGame();
         // falls through to load the resources
      case 1:
         GameData.hero = null;
         if(GameData.map != null) {
            GameData.map.unloadMap();
         }

         ImageBank bank = ImageBank.getInstance();
         this.loader = new SpriteAnimation();
         GameData2.getInstance().register((short)106, this.loader);
         this.loader.initFrames();
         GameData.world = new GameScreen();
         GameData.world.frameCorner = bank.getImage((short)199);
         this.arrowImage = bank.getImage((short)210);
         this.buttonImage = bank.getImage((short)51);
         this.buttonWidth = this.buttonImage.getWidth();
         this.boardImage = bank.getImage((short)218);
         this.boardStep = this.boardImage.getHeight() / 6;
         this.spriteSheet = bank.getImage((short)215);
         int length = this.pixelBuffer.length;

         for(int i = 0; i < length; ++i) {
            this.pixelBuffer[i] = 0;
            this.pixelBuffer[i] = 2130706432;
         }

         this.titleImage = bank.getImage((short)213);
         this.iconImage = bank.getImage((short)59);
         StringTable.getInstance().getChars((short)110);
         this.okText = StringTable.getInstance().getChars((short)27);
         this.cancelText = StringTable.getInstance().getChars((short)28);
         this.exitText = StringTable.getInstance().getChars((short)53);
         break;
      case 2:
         this.textRenderer = BitmapFont.getInstance();
         this.soundManager = MusicPlayer.getInstance();
         this.popup.slotLabels = GameData.labels;
         this.spriteX = new int[30];
         this.spriteY = new int[30];
         this.spriteFrame = new int[30];
         this.spriteFrameLimit = new int[30];
         this.spriteSpeed = new int[30];
         this.spriteTimer = new int[30];

         for(int i = 0; i < 30; ++i) {
            this.spriteX[i] = GameData.randomInt(40, 110);
            this.spriteY[i] = GameData.randomInt(240, 244);
            this.spriteFrame[i] = GameData.randomInt(0, this.jumpOffsets.length - 1);
            this.spriteFrameLimit[i] = GameData.randomInt(1, 20);
            this.spriteSpeed[i] = GameData.randomInt(1, 5);
            this.spriteTimer[i] = GameData.randomInt(1, 1000);
         }

         this.dialogText = (new StringBuffer()).append("Có đăng ký không“").append(GameData.portalName).append("”? Hội tự động mở ra internet liên tiếp, Có xác định không?").toString().toCharArray();
         break;
      case 3:
         GameData.loadRecords();
         this.browserAvailable = GameData.smsSender.hasRegisterAddress();
         if(this.browserAvailable) {
            this.boardStep = this.boardImage.getHeight() / 7;
         }
         break;
      default:
         break;
      }

      if(this.initStep < 4) {
         ++this.initStep;
      } else {
         this.loading = false;
         MusicPlayer.getInstance().playSong("main.mid");
         GameCanvas.popScreen();
      }
   }

   public final void keyDown(int keyCode) {
      // While inMenu is set, an active popup takes every key first. Otherwise the key goes to the
      // handler for menuState, and states 0 and 5 have none.
      if(this.inMenu) {
         if(this.popup.isActive()) {
            this.popup.onKey(keyCode);
         } else {
            switch(this.menuState) {
            case 1:
               this.handleSelectKey(keyCode);
               break;
            case 2:
               this.handleVolumeKey(keyCode);
               break;
            case 3:
               this.handleScrollKey(keyCode);
               break;
            case 4:
               this.handleScrollKey(keyCode);
               break;
            case 10:
               this.handleAction(keyCode);
            }
         }
      } else {
         switch(keyCode) {
         // 54 and 52 are the '6' and '4' number keys in MIDP, and 53 is '5'.
         case -4:
         case 54:
            // Without the browser, right goes 0 to 5 and wraps from 5 (6) to 0. With it, the order
            // is 0, 1, 2, 3, 4, 10, 5 and back to 0: 4 becomes 5 and is mapped to 10, 10 becomes
            // 11 and is mapped to 5, and 5 becomes 6 and drops to the last branch, giving 0.
            ++this.menuState;
            if(this.browserAvailable && this.menuState == 5) {
               this.menuState = 10;
            } else if(this.browserAvailable && this.menuState == 11) {
               this.menuState = 5;
            } else if(this.browserAvailable && this.menuState > 6) {
               this.menuState = 0;
            } else if(this.menuState >= 6) {
               this.menuState = 0;
            }

            this.rightArrowFlash = true;
            break;
         case -3:
         case 52:
            // Left runs that order in reverse. Without the browser, 0 becomes -1 and wraps to 5.
            // With it, 5 becomes 4 and is mapped to 10, and 10 becomes 9 and is mapped to 4.
            --this.menuState;
            if(this.browserAvailable && this.menuState == 4) {
               this.menuState = 10;
            } else if(this.browserAvailable && this.menuState == 9) {
               this.menuState = 4;
            } else if(this.menuState < 0) {
               this.menuState = 5;
            }

            this.leftArrowFlash = true;
            break;
         default:
            break;
         case 53:
         case -5:
            // Resetting to 10 makes whichever panel opens grow again from small.
            this.panelHeight = 10;
            switch(this.menuState) {
            case 0:
               // New game: the menu's images are released and this screen is popped, then
               // GameData.world, the GameScreen created in loading step 1, has its flags reset and
               // is pushed before startNewGame runs.
               this.releaseResources();
               Mission.getInstance().resetAll();
               MusicPlayer.getInstance().stop();
               GameCanvas.popScreen();
               GameData.world.resetFlags();
               GameCanvas.pushScreen(GameData.world);
               GameData.world.startNewGame();
               break;
            case 1:
               this.inMenu = true;
               // The slot panel always opens on slot 0.
               this.selectedIndex = 0;
               break;
            case 2:
               this.inMenu = true;
               break;
            case 3:
               this.inMenu = true;
               break;
            case 4:
               this.inMenu = true;
               break;
            case 5:
               // A URL stored as the text "null" counts as absent, and then
               // currentScreen.running is cleared instead of opening the dialog.
               if(GameData.portalUrl != null && !GameData.portalUrl.equals("null")) {
                  this.menuState = 10;
                  this.inMenu = true;
               } else {
                  GameData.currentScreen.running = false;
               }
               break;
            case 10:
               // State 10 is only reached with browserAvailable, and fire there opens the dialog.
               this.menuState = 10;
               this.inMenu = true;
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Same dispatch as keyDown uses while inMenu is set.
    */
   private final void handleMenuKey(int keyCode) {
      // Same routing as keyDown while inMenu is set; states 0 and 5 ignore the key.
      if(this.popup.isActive()) {
         this.popup.onKey(keyCode);
      } else {
         switch(this.menuState) {
         case 1:
            this.handleSelectKey(keyCode);
            break;
         case 2:
            this.handleVolumeKey(keyCode);
            break;
         case 3:
            this.handleScrollKey(keyCode);
            break;
         case 4:
            this.handleScrollKey(keyCode);
            break;
         case 10:
            this.handleAction(keyCode);
         }

      }
   }

   private final void handleVolumeKey(int keyCode) {
      switch(keyCode) {
      // -7 closes the panel. Left and right change the volume through the MusicPlayer kept in
      // soundManager.
      case -7:
         this.inMenu = false;
         return;
      case -4:
      case 54:
         this.soundManager.volumeUp();
         return;
      case -3:
      case 52:
         this.soundManager.volumeDown();
         return;
      default:
      }
   }

   private final void handleScrollKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.inMenu = false;
         // Closing also resets the scroll, so the next text panel starts at its top.
         this.scrollOffset = 0;
         return;
      case -2:
      case 56:
         // Text no taller than 170 pixels does not scroll. Otherwise each press moves by 14, up to
         // textHeight - 28. For textHeight 300 the offset can reach 272.
         if(this.textHeight <= 170) {
            return;
         }

         this.scrollOffset += 14;
         if(this.scrollOffset >= this.textHeight - 28) {
            this.scrollOffset = this.textHeight - 28;
            return;
         }
         break;
      case -1:
      case 50:
         if(this.textHeight <= 170) {
            return;
         }

         this.scrollOffset -= 14;
         if(this.scrollOffset < 0) {
            this.scrollOffset = 0;
            return;
         }
      }

   }

   private final void handleSelectKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.inMenu = false;
         return;
      case -6:
      case -5:
      case 53:
         // Missions are reset on every fire press here, before the slot is checked.
         Mission.getInstance().resetAll();
         StringTable strings = StringTable.getInstance();
         // Labels are read at even indexes: slot 0 reads label 0, slot 1 reads label 2 and slot 2
         // reads label 4. A null label shows message 103 and opens no confirm.
         if(this.popup.slotLabels[this.selectedIndex << 1] == null) {
            char[] message = strings.getChars((short)103);
            this.popup.showMessage(message);
            return;
         }

         // confirmCode 6 marks this confirmation as a slot load, and onConfirmYes acts only when it finds
         // that value.
         this.popup.confirmCode = 6;
         char[] confirm = strings.getChars((short)104);
         this.popup.showConfirm(confirm);
         return;
      case -2:
      case 56:
         // The selection stops at 0 and 2 and does not wrap.
         if(this.selectedIndex < 2) {
            ++this.selectedIndex;
            return;
         }
         break;
      case -1:
      case 50:
         if(this.selectedIndex > 0) {
            --this.selectedIndex;
            return;
         }
      }

   }

   /**
    * Same handling as keyDown's fire keys, without resetting panelHeight.
    */
   private final void handleFire() {
      // Without a panelHeight reset here, a panel opened this way keeps the height it was last
      // given.
      switch(this.menuState) {
      case 0:
         this.releaseResources();
         Mission.getInstance().resetAll();
         MusicPlayer.getInstance().stop();
         GameCanvas.popScreen();
         GameData.world.resetFlags();
         GameCanvas.pushScreen(GameData.world);
         GameData.world.startNewGame();
         return;
      case 1:
         this.inMenu = true;
         this.selectedIndex = 0;
         return;
      case 2:
         this.inMenu = true;
         return;
      case 3:
         this.inMenu = true;
         return;
      case 4:
         this.inMenu = true;
         return;
      case 5:
         if(GameData.portalUrl != null && !GameData.portalUrl.equals("null")) {
            this.menuState = 10;
            this.inMenu = true;
         } else {
            GameData.currentScreen.running = false;
         }
         break;
      default:
         break;
      case 10:
         this.menuState = 10;
         this.inMenu = true;
      }

   }

   /**
    * Gives the 30 sprites the same random set-up as loading step 2, replacing any earlier arrays.
    */
   private final void initSprites() {
      this.spriteX = new int[30];
      this.spriteY = new int[30];
      this.spriteFrame = new int[30];
      this.spriteFrameLimit = new int[30];
      this.spriteSpeed = new int[30];
      this.spriteTimer = new int[30];

      for(int i = 0; i < 30; ++i) {
         this.spriteX[i] = GameData.randomInt(40, 110);
         this.spriteY[i] = GameData.randomInt(240, 244);
         this.spriteFrame[i] = GameData.randomInt(0, this.jumpOffsets.length - 1);
         this.spriteFrameLimit[i] = GameData.randomInt(1, 20);
         this.spriteSpeed[i] = GameData.randomInt(1, 5);
         this.spriteTimer[i] = GameData.randomInt(1, 1000);
      }

   }

   private void drawSprites(Graphics graphics) {
      for(int i = 0; i < 30; ++i) {
         // Bits 2 and 3 of the timer pick the sprite's look, and each value lasts 4 paints: timers
         // 0 to 3 and 12 to 15 draw the 5 by 5 image, 4 to 7 draw the 7 by 7 image, and 8 to 11
         // draw the 17 by 17 image.
         switch(this.spriteTimer[i] >> 2 & 3) {
         case 0:
         case 3:
            ResourceUtil.drawImageClipped(graphics, this.spriteSheet, this.spriteX[i], this.spriteY[i], 0, 0, 5, 5);
            break;
         case 1:
            ResourceUtil.drawImageClipped(graphics, this.spriteSheet, this.spriteX[i], this.spriteY[i], 5, 0, 7, 7);
            break;
         case 2:
            ResourceUtil.drawImageClipped(graphics, this.spriteSheet, this.spriteX[i], this.spriteY[i], 0, 7, 17, 17);
         }

         ++this.spriteTimer[i];
         // The timer only grows, so once it reaches the sprite's limit (1 to 20), the movement
         // step advances on every paint and wraps after the tenth.
         if(this.spriteTimer[i] >= this.spriteFrameLimit[i]) {
            ++this.spriteFrame[i];
            if(this.spriteFrame[i] >= this.jumpOffsets.length) {
               this.spriteFrame[i] = 0;
            }
         }

         // The step's offsets are multiplied by the speed. For example, step 2 (0, -2) at speed 3
         // moves the sprite 6 pixels up.
         this.spriteX[i] += this.jumpOffsets[this.spriteFrame[i]][0] * this.spriteSpeed[i];
         this.spriteY[i] += this.jumpOffsets[this.spriteFrame[i]][1] * this.spriteSpeed[i];
         // sprites leaving the top re-enter below the screen
         if(this.spriteY[i] < 0) {
            this.spriteY[i] = 330;
         }
      }

   }

   private void advanceSprite(int index) {
      // Same timer, step and wrap rules as drawSprites, for one sprite and without drawing it.
      ++this.spriteTimer[index];
      if(this.spriteTimer[index] >= this.spriteFrameLimit[index]) {
         ++this.spriteFrame[index];
         if(this.spriteFrame[index] >= this.jumpOffsets.length) {
            this.spriteFrame[index] = 0;
         }
      }

      this.spriteX[index] += this.jumpOffsets[this.spriteFrame[index]][0] * this.spriteSpeed[index];
      this.spriteY[index] += this.jumpOffsets[this.spriteFrame[index]][1] * this.spriteSpeed[index];
      // A sprite above the top of the screen is placed at y 330, below the 320-pixel height.
      if(this.spriteY[index] < 0) {
         this.spriteY[index] = 330;
      }

   }

   /**
    * Refusing the confirm leaves the menu and selection as they were.
    */
   public final void onConfirmNo() {
   }

   /**
    * The right button reads cancelText with browserAvailable and exitText without it.
    */
   private final void drawDialogText(Graphics graphics) {
      // drawTextPanel runs first, and this right button is drawn over the one it draws.
      this.drawTextPanel(graphics, this.dialogText);
      if(this.browserAvailable) {
         this.drawButtons(graphics, this.okText, this.cancelText);
      } else {
         this.drawButtons(graphics, this.okText, this.exitText);
      }
   }

   private final void handleAction(int keyCode) {
      switch(keyCode) {
      case -7:
         // With the browser, -7 just closes the dialog. Without it, -7 clears
         // currentScreen.running instead.
         if(this.browserAvailable) {
            this.inMenu = false;
            return;
         }

         GameData.currentScreen.running = false;
         return;
      case -6:
         // With browserAvailable the platform gets the register address. Otherwise running is
         // cleared first and the platform gets portalUrl. Any exception, including a failed
         // request, is dropped.
         try {
            if(this.browserAvailable) {
               GameData.midlet.platformRequest(SmsSender.getRegisterAddress());
               return;
            }

            GameData.currentScreen.running = false;
            GameData.midlet.platformRequest(GameData.portalUrl);
            return;
         } catch (Exception ex) {
            return;
         }
      default:
      }
   }

   /**
    * Same request as handleAction on key -6: the register address with browserAvailable, otherwise
    * portalUrl after running is cleared, and any exception is dropped.
    */
   private final void openUrl() {
      try {
         if(this.browserAvailable) {
            GameData.midlet.platformRequest(SmsSender.getRegisterAddress());
            return;
         }

         // running is cleared before the request is made, so it stays cleared even if
         // platformRequest throws.
         GameData.currentScreen.running = false;
         GameData.midlet.platformRequest(GameData.portalUrl);
         return;
      } catch (Exception ex) {
         return;
      }
   }

}
