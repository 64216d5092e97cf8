/*
 * Runs a sliding-block puzzle screen: the constructor builds a grid of GridCell blocks with one or
 * more empty cells plus separate head and target pieces, centers the board and may start a keyed
 * tutorial. Each frame paint first plays an intro (expanding black bars, then the board dropping
 * in by the shakeOffsets values), then draws the board, cursor, hint box, tutorial boxes and any
 * popup, message box or purchase overlay. handleKey routes keys through the intro, popup, message
 * box, purchase overlay and tutorial filters before it moves the cursor or slides the selected
 * block into the empty cell. Each slide spends a move and calls refreshCells, which walks
 * neighbors from the head and sets levelWon on reaching the target. endLevel closes the screen
 * after a win delay, when moves run out, on the -7 key or after a paid pass.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sliding tile puzzle minigame canvas.
 * The player slides blocks into the empty cell to build
 * a connected path from the head piece to the target piece.
 */
public final class SlidingPuzzleCanvas implements Lifecycle {

    // Board position
    private int boardX = 100;
    /**
     * Both board coordinates are overwritten in the constructor so that the grid sits centered on
     * the 240x320 screen.
     */
    private int boardY = 100;

    // Translucent black ARGB pixels (one 120x160 tile)
    private int[] overlayPixels;

    // Cursor grid index
    private int cursor;

    private Image buttonImage;
    private Image headerImage;
    private Image tileImage;
    private Image toolbarImage;
    private Image emptyCellImage;
    private Image bannerImage;
    /**
     * Counts intro frames while introPlaying is true, and later counts the frames of the win
     * delay; it is reset when the intro ends.
     */
    private int animFrame;

    private int columns;

    private int rows;

    /**
     * One vertical offset per intro frame from 6 to 12, added to boardY for that frame only; the
     * first value draws the board 100 px above its resting place.
     */
    private int[] shakeOffsets = {-100, -20, 10, -15, -5, -10, -5};
    private int buttonWidth;

    /**
     * While true, paint draws only the intro and handleKey ignores every key.
     */
    private boolean introPlaying = true;

    /**
     * Size of the bordered panel around the grid, set in the constructor from columns and rows.
     */
    private int boardPanelWidth;
    private int boardPanelHeight;
    private char[] backText;

    // Piece the path starts from
    private GridCell headPiece;
    // Piece the path has to reach
    private GridCell targetPiece;
    // Grid cells, null = empty cell
    private GridCell[] cells;
    // Moves left
    private int movesLeft;
    // Moves at start (indexes the hint sequence)
    private int initialMoves;
    private Image slotImage;

    /**
     * Popup for the tutorial and confirm messages; the constructor sets its callback to this
     * screen, which is how onConfirmYes and onConfirmNo get called.
     */
    private SkillPopup popup = new SkillPopup();
    /**
     * While true, paint blinks a red box on the cell that the fixed move sequence expects next;
     * any other slide clears it.
     */
    private boolean hintShown;
    private boolean tutorialActive;
    /**
     * Step 0 to 4 of the tutorial; handleKey only advances it when the expected key is pressed on
     * the expected cell.
     */
    private int tutorialStep;
    private char[] tutorialRetryText;
    private char[] tutorialHintText;
    private char[] tutorialNextText;
    private char[] tutorialConfirmText;
    private char[] tutorialDoneText;
    /**
     * Incremented once per normal frame; the hint and tutorial boxes are drawn only on odd values,
     * so they flash every other frame.
     */
    private int blinkTick;
    private boolean levelWon;
    /**
     * Text of the moves counter; its last character is always rewritten as a single digit from
     * movesLeft, so the display relies on movesLeft staying between 0 and 9.
     */
    private char[] remainingText;
    /**
     * Estimated as line height times the character count and used to center the moves text on the
     * screen.
     */
    private int remainingTextWidth;

    /**
     * Only confirm code 100 is handled; for any other code the method does nothing and the level
     * keeps running.
     */
    public final void onConfirmYes() {
        boolean buySuccess = false;
        // Callback from the popup. Choice 100 spends 5000 gold to pass the level; with less gold,
        // the global message box opens instead with confirmCode 8.
        switch (this.popup.confirmCode) {
            case 100:
                if (GameData.hero.gold >= 5000) {
                    GameData.hero.gold -= 5000;
                    buySuccess = true;
                } else {
                    StringBuffer msg = new StringBuffer();
                    msg.append("Bạn chỉ còn ");
                    msg.append(GameData.hero.gold);
                    msg.append(", không đủ trả phí lần này");
                    msg.append(5000);
                    msg.append(" kim tiền, có mua thêm kim tiền không?");
                    GameData.world.messageBox.confirmCode = 8;
                    GameData.world.messageBox.showConfirm(msg.toString().toCharArray());
                }
                // A successful purchase sets one counter to 1 and then closes the screen through
                // endLevel, the same exit a win uses.
                if (buySuccess) {
                    GameData.setCount("Qua cửa trò chơi", 1);
                    this.endLevel();
                }
                break;
        }
    }

    /**
     * Declining the confirm leaves gold, moves and grid unchanged.
     */
    public final void onConfirmNo() {
    }

    /**
     * Key routing order: intro, popup, message box, purchase overlay, exit and reserved keys,
     * tutorial filter, then the cursor and slide actions; a filter that sets keyCode to 0 turns
     * the final switch into a no-op.
     */
    public final void handleKey(int keyCode) {
        if (this.introPlaying) {
            return;
        }
        // The popup always sees the key first; the key then goes on only while the tutorial is
        // active and at step 2 or lower, so tutorial steps can react to the same press that the
        // popup handled.
        if (this.popup.isActive()) {
            this.popup.onKey(keyCode);
            if (this.tutorialStep > 2) {
                keyCode = 0;
            }
            if (!this.tutorialActive) {
                keyCode = 0;
            }
        }
        // An open message box takes the key exclusively, even a key the popup already received.
        if (GameData.world.messageBox.isActive()) {
            GameData.world.messageBox.onKey(keyCode);
            return;
        }
        // The purchase overlay is null-checked here before use and, like the message box, consumes
        // the key.
        if (GameData.purchaseOverlay != null && GameData.purchaseOverlay.isActive()) {
            GameData.purchaseOverlay.handleKey(keyCode);
            return;
        }

        // Outside the tutorial -7 leaves the puzzle at once and -6 is swallowed; during the
        // tutorial both fall through to the step filter.
        if (!this.tutorialActive && keyCode == -7) {
            this.endLevel();
            return;
        }
        if (!this.tutorialActive && keyCode == -6) {
            return;
        }

        // Tutorial input handling — each step blocks wrong keys
        if (this.tutorialActive) {
            // Step 0 swallows every key; select ('5' is char code 53, or -5) only advances the
            // step and shows the next message.
            if (this.tutorialStep == 0) {
                if (keyCode == 53 || keyCode == -5) {
                    this.tutorialStep++;
                    this.popup.showMessage(this.tutorialDoneText);
                }
                keyCode = 0;
            } else if (this.tutorialStep == 1) {
                if (this.cursor != 0 && (keyCode == 53 || keyCode == -5)) {
                    this.popup.showMessage(this.tutorialRetryText);
                    keyCode = 0;
                } else if (this.cursor != 0 || (keyCode != 53 && keyCode != -5)) {
                    keyCode = 0;
                } else {
                    this.popup.showMessage(this.tutorialNextText);
                    this.tutorialStep++;
                }
            } else if (this.tutorialStep == 2) {
                // Step 2 swallows select and advances; other keys pass, so the player can move the
                // cursor here.
                if (keyCode == 53 || keyCode == -5) {
                    keyCode = 0;
                    this.popup.showMessage(this.tutorialConfirmText);
                    this.tutorialStep++;
                }
            } else if (this.tutorialStep == 3) {
                // Steps 3 and 4 let select through only on cells 3 and 6, which with three columns
                // are the first cells of rows 1 and 2, matching the red boxes drawn 28 and 56 px
                // below boardY.
                if (this.cursor != 3 && (keyCode == 53 || keyCode == -5)) {
                    this.popup.showMessage(this.tutorialRetryText);
                    keyCode = 0;
                } else if (this.cursor == 3 && (keyCode == 53 || keyCode == -5)) {
                    this.tutorialStep++;
                }
            } else if (this.tutorialStep == 4) {
                if (this.cursor != 6 && (keyCode == 53 || keyCode == -5)) {
                    this.popup.showMessage(this.tutorialRetryText);
                    keyCode = 0;
                } else if (this.cursor == 6 && (keyCode == 53 || keyCode == -5)) {
                    this.tutorialStep++;
                }
            }
        }

        // Arrow codes -1 to -4 and the keypad digits 2, 8, 4 and 6 move the cursor; -5 and '5'
        // slide the block under it.
        switch (keyCode) {
            case -1:
            case '2':
                this.moveUp();
                break;
            case -2:
            case '8':
                this.moveDown();
                break;
            case -3:
            case '4':
                this.moveLeft();
                break;
            case -4:
            case '6':
                this.moveRight();
                break;
            case -5:
            case '5':
                this.slideTile();
            default:
                break;
        }
    }

    // 4-directional grid movement
    private void moveUp() {
        // The cursor is a flat index, so moving up subtracts one row width and is refused on the
        // top row.
        if (this.cursor >= this.columns) {
            this.cursor -= this.columns;
        }
    }

    private void moveDown() {
        // With 3 columns and 3 rows the bound is 6, so moving down works only from cells 0 to 5.
        if (this.cursor < this.columns * (this.rows - 1)) {
            this.cursor += this.columns;
        }
    }

    private void moveLeft() {
        // Left and right step the flat index by one, so from the first cell of a row the cursor
        // wraps to the last cell of the row above, and the reverse for right.
        if (this.cursor > 0) {
            this.cursor--;
        }
    }

    private void moveRight() {
        if (this.cursor < this.rows * this.columns - 1) {
            this.cursor++;
        }
    }

    // Index of the first empty cell, 0 if there is none
    private int findEmptySlot() {
        // Scan for first null entry
        for (int i = 0; i < this.cells.length; i++) {
            if (this.cells[i] == null) {
                return i;
            }
        }
        return 0;
    }

    // Slide selected tile to empty cell
    private void slideTile() {
        // With no moves left, selecting does nothing; the cells stay as they are.
        if (this.movesLeft == 0) {
            return;
        }
        // Find empty slot
        int emptyIndex = 0;
        int i = 0;
        while (i < this.cells.length) {
            if (this.cells[i] == null) {
                emptyIndex = i;
                break;
            }
            i++;
        }
        // Block sliding across row edges
        if (this.cursor % this.columns == 0 && this.cursor - emptyIndex == 1) {
            return;
        }
        if (this.cursor % this.columns == this.columns - 1 && emptyIndex - this.cursor == 1) {
            return;
        }
        // Check if adjacent (horizontal/vertical, no diagonal)
        int diff = Math.abs(emptyIndex - this.cursor);
        if (diff == 1 || diff == this.columns) {
            // Hint closes when wrong cell is moved
            if (this.hintShown) {
                int[] hintMoves = {0, 3, 4, 7};
                int nextHintMove = hintMoves[this.initialMoves - this.movesLeft];
                if (nextHintMove != this.cursor) {
                    this.hintShown = false;
                }
            }
            // Move tile to empty cell
            this.cells[emptyIndex] = this.cells[this.cursor];
            this.cells[this.cursor] = null;
            this.movesLeft--;
            // Adding 48 turns the count into its ASCII digit: 3 moves left writes '3'.
            this.remainingText[this.remainingText.length - 1] = (char) (this.movesLeft + 48);
            // The block's stored index is updated before refreshCells so the path walk sees it at
            // its new position.
            this.cells[emptyIndex].setIndex(emptyIndex);
            this.refreshCells();
        }
    }

    // Turn on the move hint and leave the tutorial
    public final void startHintMode() {
        // Leaving the tutorial here also brings back the button and lets the -7 and -6 keys work
        // again.
        this.hintShown = true;
        this.tutorialActive = false;
    }

    // Blink the red box of the current tutorial step
    private void blinkHint(Graphics g) {
        // The counter advances even when no tutorial box is drawn, keeping the blink phase
        // running.
        this.blinkTick++;

        if (!this.tutorialActive) {
            return;
        }

        g.setColor(0xFF0000);
        if (this.tutorialStep == 0) {
            if ((this.blinkTick & 1) == 1) {
                g.drawRect(66, 186, 107, 50);
            }
        } else if (this.tutorialStep == 1) {
            if ((this.blinkTick & 1) == 1) {
                g.drawRect(this.boardX, this.boardY, 28, 28);
            }
        } else if (this.tutorialStep == 2) {
            int yPos = this.boardY - 25;
            if ((this.blinkTick & 1) == 1) {
                g.drawRect(this.boardX, yPos, 84, 23);
            }
        } else if (this.tutorialStep == 3) {
            if ((this.blinkTick & 1) == 1) {
                g.drawRect(this.boardX, this.boardY + 28, 28, 28);
            }
        } else if (this.tutorialStep == 4 && (this.blinkTick & 1) == 1) {
            g.drawRect(this.boardX, this.boardY + 56, 28, 28);
        }
    }

    // Turn the hint off when the cursor is not on the hinted cell
    private void checkHint() {
        // The hint survives only while the cursor is on the hinted cell; index = initialMoves -
        // movesLeft, so after one move the expected cell is 3.
        if (!this.hintShown) {
            return;
        }
        int[] hintMoves = {0, 3, 4, 7};
        int nextHintMove = hintMoves[this.initialMoves - this.movesLeft];

        if (nextHintMove != this.cursor) {
            this.hintShown = false;
        }
    }

    // Recalculate which tiles form a connected path
    // from head to target.
    private void refreshCells() {
        // Clear all selections
        for (int i = 0; i < this.cells.length; i++) {
            // Every block and the target are unmarked first, so a path broken by the last slide no
            // longer shows as selected.
            if (this.cells[i] != null) {
                GridCell.setSelected(this.cells[i], false);
            }
        }
        // The target is a separate object outside cells, so it needs its own reset.
        GridCell.setSelected(this.targetPiece, false);

        // Walk path: head → neighbors → target
        GridCell current = this.headPiece.selectNeighbor();
        while (current != null) {
            if (current == this.targetPiece) {
                // Reached target = level completed
                this.levelWon = true;
                GridCell.setSelected(this.targetPiece, true);
                break;
            }
            current = current.selectNeighbor();
        }

        // Moves left or path found: keep playing
        if (this.movesLeft > 0 || this.levelWon) {
            return;
        }

        // Out of moves without a path: mark tutorial as seen and leave
        GameData.setCount("Tiếp thủy Quản giáo học", 1);
        // The constructor calls this method too, so a puzzle built with zero moves and no path
        // closes straight away.
        this.endLevel();
    }

    private void render(Graphics g) {
        this.drawOverlay(g);
        this.drawBoard(g);
        // Cursor outline
        g.setColor(0xBFF5FF);
        // The cursor cell is column cursor % columns and row cursor / columns, each 28 px.
        g.drawRect(
                (this.cursor % this.columns) * 28 + this.boardX,
                (this.cursor / this.columns) * 28 + this.boardY,
                28, 28
        );
        this.drawButton(g, this.backText, this.backText);
    }

    /**
     * Called once per frame; the intro branch returns early, the normal branch draws all layers
     * and may end the level after the win delay.
     */
    public final void paint(Graphics g) {
        if (this.introPlaying) {
            int totalShakeFrames = this.shakeOffsets.length;

            // Bars grow 5 px per frame, reaching 25 px on frame 5; from frame 6 they are drawn at
            // a fixed 30 px.
            if (this.animFrame < 6) {
                // Frames 0-5: black bars expand from top/bottom
                int barHeight = this.animFrame * 5;  // 0,5,10,15,20,25

                g.setColor(0x000000);
                g.fillRect(0, 0, 240, barHeight);
                g.fillRect(0, 320 - barHeight, 240, barHeight);
                ResourceUtil.drawRegionOrImage(g, this.bannerImage, 0, 0,
                        this.bannerImage.getWidth(), this.bannerImage.getHeight(),
                        1, 0, barHeight, 0);
                // Anchor 36 is BOTTOM|LEFT, so the banner's bottom edge sits on the top edge of
                // the lower bar.
                g.drawImage(this.bannerImage, 0, 320 - barHeight, 36);

            } else if (this.animFrame - 6 < totalShakeFrames) {
                // Frames 6+: board drops in with a Y offset
                this.drawOverlay(g);

                // The offset is added, the board drawn, then the offset taken off again, so boardY
                // keeps its resting value between frames.
                this.boardY += this.shakeOffsets[this.animFrame - 6];
                this.drawBoard(g);
                this.boardY -= this.shakeOffsets[this.animFrame - 6];

                // Black bars stay visible
                g.setColor(0x000000);
                g.fillRect(0, 0, 240, 30);
                g.fillRect(0, 290, 240, 30);
                ResourceUtil.drawRegionOrImage(g, this.bannerImage, 0, 0,
                        this.bannerImage.getWidth(), this.bannerImage.getHeight(),
                        1, 0, 30, 0);
                g.drawImage(this.bannerImage, 0, 290, 36);
            } else {
                // Intro done
                this.introPlaying = false;
                this.paint(g);
                this.animFrame = 0;
            }
            this.animFrame++;
            return;
        }

        // Normal render: board + score + hint
        this.drawOverlay(g);
        this.drawBoard(g);
        g.setColor(0xBFF5FF);
        g.drawRect(
                (this.cursor % this.columns) * 28 + this.boardX,
                (this.cursor / this.columns) * 28 + this.boardY,
                28, 28
        );
        this.drawButton(g, this.backText, this.backText);
        int[] hintMoves;
        // Example: 4 initial moves and 3 left give index 1, hinted cell 3, drawn at column 0, row
        // 1 when there are three columns.
        if (this.hintShown) {
            hintMoves = new int[]{0, 3, 4, 7};
            g.setColor(0xFF0000);
            int hintIndex = this.initialMoves - this.movesLeft;

            if (hintIndex < hintMoves.length && (this.blinkTick & 1) == 1) {
                g.drawRect(boardX + (hintMoves[hintIndex] % this.columns) * 28, boardY + (hintMoves[hintIndex] / this.columns) * 28, 28, 28);
            }
        }

        // Tutorial blink boxes (red)
        this.blinkTick++;
        if (this.tutorialActive) {
            g.setColor(0xFF0000);
            // Step 0 boxes a fixed screen area; the other steps box areas given relative to the
            // board origin.
            if (this.tutorialStep == 0) {
                if ((this.blinkTick & 1) == 1) {
                    g.drawRect(66, 186, 107, 50);
                }
            } else if (this.tutorialStep == 1) {
                if ((this.blinkTick & 1) == 1) {
                    g.drawRect(this.boardX, this.boardY, 28, 28);
                }
            } else if (this.tutorialStep == 2) {
                int yPos = this.boardY - 25;
                if ((this.blinkTick & 1) == 1) {
                    g.drawRect(this.boardX, yPos, 84, 23);
                }
            } else if (this.tutorialStep == 3) {
                if ((this.blinkTick & 1) == 1) {
                    g.drawRect(this.boardX, this.boardY + 28, 28, 28);
                }
            } else if (this.tutorialStep == 4 && (this.blinkTick & 1) == 1) {
                g.drawRect(this.boardX, this.boardY + 56, 28, 28);
            }
        }

        // Popup overlay
        if (this.popup.isActive()) {
            this.popup.update();
            this.popup.paint(g);
        }

        // Confirm popup on top
        if (GameData.world.messageBox.isActive()) {
            GameData.world.messageBox.update();
            GameData.world.messageBox.paint(g);
        }

        // While the purchase overlay is shown, the message box is drawn again above it and the
        // method returns before the win check, so the win delay stops counting.
        if (GameData.purchaseOverlay.isActive()) {
            GameData.purchaseOverlay.draw(g);
            if (GameData.world.messageBox.isActive()) {
                GameData.world.messageBox.update();
                GameData.world.messageBox.paint(g);
            }
            return;
        }

        // Level won delay before exit
        if (this.levelWon) {
            this.animFrame++;
            if (this.animFrame >= 10) {
                GameData.setCount("Tiếp thủy Quản giáo học", 1);
                GameData.setCount("Qua cửa trò chơi", 1);
                this.endLevel();
            }
        }
    }

    // Translucent black backdrop over the whole 240x320 screen
    private void drawOverlay(Graphics g) {
        // Drawn as four 120x160 tiles
        ResourceUtil.drawRgbFrame(g, this.overlayPixels, 0, 120, 0, 0, 120, 160, true);
        ResourceUtil.drawRgbFrame(g, this.overlayPixels, 0, 120, 0, 160, 120, 160, true);
        ResourceUtil.drawRgbFrame(g, this.overlayPixels, 0, 120, 120, 0, 120, 160, true);
        ResourceUtil.drawRgbFrame(g, this.overlayPixels, 0, 120, 120, 160, 120, 160, true);
    }

    /**
     * Draw order matters: panel and frame first, then screen bars, text, cells, head and target,
     * then grid lines above the cells, then the item slots.
     */
    private void drawBoard(Graphics g) {
        // Border panel
        int panelX = this.boardX - 28;
        int panelY = this.boardY - 28;
        int panelBottom = panelY + this.boardPanelHeight;

        int barWidth = this.toolbarImage.getWidth();
        int barHeight = this.toolbarImage.getHeight();

        int gridWidth = this.columns * 28;
        int gridHeight = this.rows * 28;

        // Outer border background
        g.setColor(0x69633F);
        g.fillRect(panelX, panelY, this.boardPanelWidth, this.boardPanelHeight);
        // Left side bar
        g.setColor(0xAFA79C);
        g.fillRect(panelX, panelY, 2, this.boardPanelHeight);
        // Inner board area (black)
        g.setColor(0x000000);
        // The black frame extends 2 px beyond the grid on every side, so its right and bottom
        // edges stay visible where no grid line is drawn.
        g.fillRect(this.boardX - 2, this.boardY - 2, gridWidth + 4, gridHeight + 4);
        // Top edge
        g.setColor(0x3A3259);
        g.fillRect(panelX, panelY, this.boardPanelWidth, 2);

        // Toolbar ornaments at the top of the panel
        g.drawImage(this.toolbarImage, 240 >> 1, panelY + 7, 40);
        ResourceUtil.drawRegionOrImage(g, this.toolbarImage, 0, 0, barWidth, barHeight,
                2, 240 >> 1, panelY + 7, 36);
        // Toolbar ornaments at the bottom of the panel
        ResourceUtil.drawRegionOrImage(g, this.toolbarImage, 0, 0, barWidth, barHeight,
                1, 240 >> 1, panelBottom - 7, 24);
        ResourceUtil.drawRegionOrImage(g, this.toolbarImage, 0, 0, barWidth, barHeight,
                3, 240 >> 1, panelBottom - 7, 0);
        // Top and bottom black bars
        g.setColor(0);
        g.fillRect(0, 0, 240, 30);
        g.fillRect(0, 290, 240, 30);
        ResourceUtil.drawRegionOrImage(g, this.bannerImage, 0, 0,
                this.bannerImage.getWidth(), this.bannerImage.getHeight(),
                1, 0, 30, 0);
        g.drawImage(this.bannerImage, 0, 290, 36);
        // Moves left display: "Còn: N"
        g.setColor(0xEBDFD9);
        // Horizontally centered on x 120 using the estimated width, 10 px below the panel top.
        BitmapFont.getInstance().drawText(g, this.remainingText, (240 >> 1) - (this.remainingTextWidth >> 1), panelY + 10);

        // Tile grid
        for (int cellIdx = 0; cellIdx < this.cells.length; cellIdx++) {
            if (this.cells[cellIdx] == null) {
                // Empty cell
                g.drawImage(this.emptyCellImage,
                        this.boardX + cellIdx % this.columns * 28,
                        this.boardY + cellIdx / this.columns * 28,
                        0);
            } else {
                // Draw block
                this.cells[cellIdx].paint(g,
                        this.boardX + cellIdx % this.columns * 28,
                        this.boardY + cellIdx / this.columns * 28);
            }
        }
        // Head piece
        this.headPiece.paint(g,
                GridCell.getColumn(this.headPiece) * 28 + this.boardX,
                GridCell.getRow(this.headPiece) * 28 + this.boardY);
        // Target piece
        this.targetPiece.paint(g,
                GridCell.getColumn(this.targetPiece) * 28 + this.boardX,
                GridCell.getRow(this.targetPiece) * 28 + this.boardY);
        int gapX = this.columns * 28;
        int gapY = this.rows * 28;
        // Grid lines (black)
        g.setColor(0);
        // Lines mark only the top of each row and the left of each column; the outer right and
        // bottom edges come from the black frame.
        for (int rowIdx = 0; rowIdx < this.rows; rowIdx++) {
            // Horizontal lines
            g.fillRect(this.boardX, this.boardY + rowIdx * 28, gapX, 1);
        }
        for (int colIdx = 0; colIdx < this.columns; colIdx++) {
            // Vertical lines
            g.fillRect(this.boardX + colIdx * 28, this.boardY, 1, gapY);
        }
        // Inventory slot borders (2 rows x 4 cols)
        int itemStartX = (240 >> 1) - (this.slotImage.getWidth() + 2 << 1);
        int itemStartY = this.boardY + gapY + 5;
        int cellHeight = this.slotImage.getHeight() + 2;
        int cellWidth = this.slotImage.getWidth() + 2;

        int slotIdx;
        for (slotIdx = 0; slotIdx < 4; ++slotIdx) {
            // Top row
            g.drawImage(this.slotImage, itemStartX + slotIdx * cellWidth, itemStartY, 0);
            // Bottom row
            g.drawImage(this.slotImage, itemStartX + slotIdx * cellWidth, itemStartY + cellHeight, 0);
        }

        // Item icons in slots
        if (GameData.hero.itemIds == null) {
            return;
        }

        int slotCount = GameData.hero.itemIds.length;

        // Indices 0 to 3 go in the top row and 4 and up in the bottom row, so the slots only fit
        // eight items.
        for (slotIdx = 0; slotIdx < slotCount; slotIdx++) {
            ItemDef itemRef;
            itemRef = GameData.getItem(GameData.hero.itemIds[slotIdx]);
            // An id with no ItemDef is drawn as a fixed 16x16 region of ItemDef.icon; both cases
            // are inset 3 px inside the slot frame.
            if (itemRef == null) {
                if (slotIdx < 4) {
                    // Placeholder icon, top row
                    ResourceUtil.drawImageClipped(g, ItemDef.icon, itemStartX + slotIdx * cellWidth + 3, itemStartY + 3,
                            96, 80, 16, 16);
                } else {
                    // Placeholder icon, bottom row
                    ResourceUtil.drawImageClipped(g, ItemDef.icon, itemStartX + (slotIdx - 4) * cellWidth + 3, itemStartY + cellHeight + 3,
                            96, 80, 16, 16);
                }
            } else if (slotIdx < 4) {
                itemRef.draw(g, itemStartX + slotIdx * cellWidth + 3, itemStartY + 3);
            } else {
                itemRef.draw(g, itemStartX + (slotIdx - 4) * cellWidth + 3, itemStartY + cellHeight + 3);
            }
        }
    }

    // Load assets, init grid
    public SlidingPuzzleCanvas(int[] tileData, int columns, int rows, int moveCount) {
        this.slotImage = ImageBank.getInstance().getImage((short) 64);
        this.popup.callback = this;
        // The moves text is built from a template whose last character is replaced right away.
        this.remainingText = "Còn: 1".toCharArray();
        // Same single-digit rule as in slideTile: moveCount 5 becomes the character '5'.
        this.remainingText[this.remainingText.length - 1] = (char) (moveCount + 48);
        this.remainingTextWidth = BitmapFont.getInstance().getLineHeight() * this.remainingText.length;
        this.columns = columns;
        this.rows = rows;
        this.movesLeft = moveCount;
        // The starting count is kept so that initialMoves - movesLeft always gives the number of
        // moves made, which indexes the hint sequence.
        this.initialMoves = this.movesLeft;
        this.cells = new GridCell[columns * rows];

        // Fill grid: block or null
        for (int i = 0; i < this.cells.length; i++) {
            int colorValue = tileData[i];
            if (colorValue != 0) {
                this.cells[i] = new GridCell(this, colorValue, i);
            }
        }
        // Endpoint positions follow the grid data
        int base = this.cells.length;
        // The boolean is true for the head piece and false for the target; neither piece is stored
        // in cells.
        this.headPiece = new GridCell(this, true, tileData[base], tileData[base + 1]);
        this.targetPiece = new GridCell(this, false, tileData[base + 2], tileData[base + 3]);
        // Translucent black overlay pixels
        this.overlayPixels = new int[19200];
        int i = 0;
        int pixelCount = this.overlayPixels.length;
        for (i = 0; i < pixelCount; ++i) {
            // Every pixel gets the same translucent black value.
            this.overlayPixels[i] = -1308622848;
        }
        // Board images
        this.headerImage = ImageBank.getInstance().getImage((short) 147);
        this.tileImage = ImageBank.getInstance().getImage((short) 145);
        this.toolbarImage = ImageBank.getInstance().getImage((short) 71);
        this.emptyCellImage = ImageBank.getInstance().getImage((short) 149);
        this.bannerImage = ImageBank.getInstance().getImage((short) 56);
        // Board panel dimensions
        this.boardPanelWidth = (columns + 2) * 28;
        this.boardPanelHeight = (rows + 2) * 28 + 40;
        // Center board on screen
        this.boardX = (240 - columns * 28 >> 1);
        this.boardY = ((320 - rows * 28 >> 1) - 20);
        // Compute the initial path
        this.refreshCells();
        this.startTutorial();
        this.buttonImage = ImageBank.getInstance().getImage((short) 51);
        this.buttonWidth = this.buttonImage.getWidth();
        this.backText = StringTable.getInstance().getChars((short) 28);
        "Bí tịch".toCharArray();
    }

    /**
     * The tutorial runs only while its counter is 0; a win and running out of moves both set that
     * counter to 1.
     */
    private void startTutorial() {
        if (GameData.getCount("Tiếp thủy Quản giáo học") != 0) {
            return;
        } else {
            this.tutorialActive = true;
            this.tutorialRetryText = StringTable.getInstance().getChars((short) 176);
            this.tutorialHintText = StringTable.getInstance().getChars((short) 177);
            this.tutorialNextText = StringTable.getInstance().getChars((short) 178);
            this.tutorialConfirmText = StringTable.getInstance().getChars((short) 179);
            this.tutorialDoneText = StringTable.getInstance().getChars((short) 193);
            this.popup.showMessage(this.tutorialHintText);
        }
    }

    /**
     * The button is hidden for the whole tutorial.
     */
    private void drawButton(Graphics g, char[] leftLabel, char[] rightLabel) {
        if (this.tutorialActive) {
            return;
        }
        if (rightLabel != null) {
            // Only rightLabel is drawn: the button is right-aligned 7 px from the screen edge at y
            // 250, with its label 14 px in from the button's left edge.
            ResourceUtil.drawImageClipped(g, this.buttonImage, 233 - this.buttonWidth, 250,
                    0, 0, this.buttonWidth, this.buttonImage.getHeight());
            BitmapFont.getInstance().drawOutlinedText(g, rightLabel, 233 - this.buttonWidth + 14, 255, 0xF2EAC5, 0);
        }
    }

    private void drawHint(Graphics g) {
        if (!this.hintShown) {
            return;
        }
        int[] hintMoves = {0, 3, 4, 7};
        g.setColor(0xFF0000);
        // Same rule as in paint: the hinted cell is entry initialMoves - movesLeft of the fixed
        // sequence, shown only while that index is inside the sequence.
        int hintIndex = this.initialMoves - this.movesLeft;

        if (hintIndex < hintMoves.length && (this.blinkTick & 1) == 1) {
            g.drawRect(boardX + (hintMoves[hintIndex] % this.columns) * 28, boardY + (hintMoves[hintIndex] / this.columns) * 28, 28, 28);
        }
    }

    private void drawIntro(Graphics g) {
        int totalShakeFrames = this.shakeOffsets.length;

        if (this.animFrame < 6) {
            // Frames 0-5: black bars expand from top/bottom
            int barHeight = this.animFrame * 5;  // 0,5,10,15,20,25

            g.setColor(0x000000);
            g.fillRect(0, 0, 240, barHeight);
            g.fillRect(0, 320 - barHeight, 240, barHeight);
            ResourceUtil.drawRegionOrImage(g, this.bannerImage, 0, 0,
                    this.bannerImage.getWidth(), this.bannerImage.getHeight(),
                    1, 0, barHeight, 0);
            g.drawImage(this.bannerImage, 0, 320 - barHeight, 36);

        } else if (this.animFrame - 6 < totalShakeFrames) {
            // Frames 6+: board drops in with a Y offset
            this.drawOverlay(g);

            // The shift is undone right after the draw so boardY keeps its resting value.
            this.boardY += this.shakeOffsets[this.animFrame - 6];
            this.drawBoard(g);
            this.boardY -= this.shakeOffsets[this.animFrame - 6];

            // Black bars stay visible
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 30);
            g.fillRect(0, 290, 240, 30);
            ResourceUtil.drawRegionOrImage(g, this.bannerImage, 0, 0,
                    this.bannerImage.getWidth(), this.bannerImage.getHeight(),
                    1, 0, 30, 0);
            g.drawImage(this.bannerImage, 0, 290, 36);
        } else {
            // Intro done
            this.introPlaying = false;
            this.paint(g);
            this.animFrame = 0;
        }
        this.animFrame++;
    }

    /**
     * Returns 0 for a key the tutorial swallows and the key itself otherwise; branches that fall
     * through to the end advance tutorialStep, early returns leave it unchanged.
     */
    private int tutorialKey(int keyCode) {
        if (!this.tutorialActive) {
            return keyCode;
        }

        int consumedKey = keyCode;

        if (this.tutorialStep == 0) {
            if (consumedKey == 53 || consumedKey == -5) {
                this.tutorialStep++;
                this.popup.showMessage(this.tutorialDoneText);
            }
            return 0;

        } else if (this.tutorialStep == 1) {
            if (this.cursor != 0 && (consumedKey == 53 || consumedKey == -5)) {
                this.popup.showMessage(this.tutorialRetryText);
                consumedKey = 0;
                return consumedKey;
            } else if (this.cursor == 0 && (consumedKey == 53 || consumedKey == -5)) {
                this.popup.showMessage(this.tutorialNextText);
            } else {
                return 0;
            }

        } else if (this.tutorialStep == 2) {
            // Step 2 advances on select but still returns 0 for it.
            if (consumedKey == 53 || consumedKey == -5) {
                consumedKey = 0;
                this.popup.showMessage(this.tutorialConfirmText);
            } else {
                return consumedKey;
            }

        } else if (this.tutorialStep == 3) {
            if (this.cursor != 3 && (consumedKey == 53 || consumedKey == -5)) {
                this.popup.showMessage(this.tutorialRetryText);
                consumedKey = 0;
                return consumedKey;
            } else if (this.cursor != 3 || (consumedKey != 53 && consumedKey != -5)) {
                return consumedKey;
            }

        } else if (this.tutorialStep == 4) {
            if (this.cursor != 6 && (consumedKey == 53 || consumedKey == -5)) {
                this.popup.showMessage(this.tutorialRetryText);
                consumedKey = 0;
                return consumedKey;
            } else if (this.cursor != 6 || (consumedKey != 53 && consumedKey != -5)) {
                return consumedKey;
            }
        } else {
            return consumedKey;
        }

        this.tutorialStep++;
        return consumedKey;
    }

    /**
     * The screen is popped and the world unpaused before images are released, and the active
     * script, if any, is told the sequence is done only after that.
     */
    private void endLevel() {
        GameCanvas.popScreen();
        GameData.world.paused = false;
        this.releaseImages();
        if (GameData.activeScript != null) {
            GameData.activeScript.onAnimDone(0, null);
        }
    }

    /**
     * Gives back the seven images taken from ImageBank in the constructor; overlayPixels is a
     * plain array and is not released here.
     */
    private void releaseImages() {
        ImageBank.getInstance().releaseImage(this.headerImage);
        ImageBank.getInstance().releaseImage(this.tileImage);
        ImageBank.getInstance().releaseImage(this.toolbarImage);
        ImageBank.getInstance().releaseImage(this.emptyCellImage);
        ImageBank.getInstance().releaseImage(this.bannerImage);
        ImageBank.getInstance().releaseImage(this.slotImage);
        ImageBank.getInstance().releaseImage(this.buttonImage);
    }

    /**
     * These static accessors expose a canvas's grid, target, size and two images to other code
     * that has a reference to it.
     */
    public static GridCell[] getCells(SlidingPuzzleCanvas canvas) {
        return canvas.cells;
    }

    public static GridCell getTargetPiece(SlidingPuzzleCanvas canvas) {
        return canvas.targetPiece;
    }

    public static int getRows(SlidingPuzzleCanvas canvas) {
        return canvas.rows;
    }

    public static int getColumns(SlidingPuzzleCanvas canvas) {
        return canvas.columns;
    }

    public static Image getHeaderImage(SlidingPuzzleCanvas canvas) {
        return canvas.headerImage;
    }

    public static Image getTileImage(SlidingPuzzleCanvas canvas) {
        return canvas.tileImage;
    }

    /**
     * This screen never reports a script runner waiting on it.
     */
    @Override
    public ScriptRunner getWaitingRunner() {
        return null;
    }
}
