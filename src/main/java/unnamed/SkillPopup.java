/*
 * Draws and drives a modal popup centred in a 240 by 320 area, which shows a wrapped message, a
 * message that closes itself after two seconds, a two-row yes or no choice, or a selectable list;
 * it also draws a volume bar and three-slot menus with the same font. Each show method fills the
 * shared text and segment arrays, measures them and starts the slide-open animation. paint then
 * grows the frame by 20 pixels per call before drawing any content, and keys are ignored until
 * that ends. update turns pressed key bits into key codes for onKey and times out the timed
 * message, and onKey routes each key by mode. Closing clears the text and, except for the yes or
 * no choice, resumes the script runner the callback is waiting on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillPopup {
    /**
     * Selects which layout paint draws and how onKey treats keys; MODE_IDLE means nothing is shown
     * and isActive returns false.
     */
    private int mode = MODE_IDLE;
    /**
     * Digit the popup waits for, or -1 for none; while it is non-negative, close returns early
     * unless its learn request branch runs, so only that digit ends the popup.
     */
    private int pendingKey = -1;
    /**
     * Counts paints in a message mode since the last showMessage; handleDismissKey accepts the
     * select keys only once it exceeds 5, so at least six paints must pass.
     */
    private int tickCount;
    public int confirmCode = 0;
    private boolean animating = false;
    /**
     * Height in pixels of the frame drawn during the slide-open animation; the show methods start
     * it at 5 and drawSlide grows it.
     */
    private int slideOffset = 0;
    private int textHeight;
    private int textWidth;
    /**
     * GameCanvas.lastFrameTime when the popup was last shown, the start of the two-second timeout
     * that update applies in MODE_TIMED_MESSAGE.
     */
    private long openedAt;
    private int cursorIndex;
    private int boxX;
    private int boxY;
    private boolean confirmYes = true;
    private char[] title;
    private char[] text;
    /**
     * Character counts of consecutive runs of text. In MODE_LIST each entry also carries the row's
     * measured width in its high 16 bits, so it must be unpacked with & 0xFFFF and >> 16.
     */
    private int[] segmentLengths;
    private int[] segmentColors;
    private SpriteAnimation subPanel;
    private BitmapFont font;
    /**
     * Receives the yes or no answer and supplies the script runner to resume when a message,
     * prompt or list closes; when null, closing only clears the popup.
     */
    public Lifecycle callback;
    private char[] volumeLabel;
    private MusicPlayer musicPlayer;
    private char[] emptyLabel;
    /**
     * Two entries per save slot, entries 2r and 2r + 1 being the two lines drawn for slot r.
     */
    public char[][] slotLabels;
    private char[] headerText;
    private static boolean leftAligned = true;
    /**
     * Pixels that the message layouts are drawn above their centred position; the confirm and list
     * layouts do not read it.
     */
    public int scrollOffset = 0;

    private static final int MODE_IDLE = 0;
    private static final int MODE_MESSAGE = 1;
    private static final int MODE_TIMED_MESSAGE = 2;
    private static final int MODE_CONFIRM = 3;
    private static final int MODE_LIST = 4;

    /**
     * Caches the font and music player singletons and three strings fetched from the string table
     * by id, then takes the slot labels; drawVolume and the slot menus rely on all of them.
     */
    public SkillPopup() {
        font = BitmapFont.getInstance();
        musicPlayer = MusicPlayer.getInstance();
        StringTable strings = StringTable.getInstance();
        volumeLabel = strings.getChars((short) 71);
        emptyLabel = strings.getChars((short) 66);
        headerText = strings.getChars((short) 143);
        refreshSlots();
    }

    /**
     * Only the reference is copied, so changes made to the elements of GameData.labels show in the
     * slot menus.
     */
    private void refreshSlots() {
        slotLabels = GameData.labels;
    }

    /**
     * Runs once per frame: turns the first pressed key bit found, in the fixed order below, into a
     * key code for onKey, then applies the timed message timeout. The codes 50, 53 and 56 are
     * those of the digit keys 2, 5 and 8.
     */
    public final void update() {
        KeyState keys = GameData.world.keys;
        if (keys.isPressed(14)) {
            onKey(-5);
            // pressedBits is zeroed after the key is passed on, whichever bit matched, so any
            // other bit pressed in the same frame is dropped as well.
            keys.pressedBits = 0;
        } else if (keys.isPressed(17)) {
            onKey(-6);
            keys.pressedBits = 0;
        } else if (keys.isPressed(18)) {
            onKey(-7);
            keys.pressedBits = 0;
        } else if (keys.isPressed(11)) {
            onKey(-1);
            keys.pressedBits = 0;
        } else if (keys.isPressed(2)) {
            onKey(50);
            keys.pressedBits = 0;
        } else if (keys.isPressed(5)) {
            onKey(53);
            keys.pressedBits = 0;
        } else if (keys.isPressed(13)) {
            onKey(-2);
            keys.pressedBits = 0;
        } else if (keys.isPressed(8)) {
            onKey(56);
            keys.pressedBits = 0;
        }

        switch (mode) {
            case MODE_TIMED_MESSAGE:
                // Only the timed message closes on its own, going through close like a dismissed
                // message. Example: shown at frame time 10000, it closes on the first update where
                // lastFrameTime is at least 12000.
                if (GameCanvas.lastFrameTime - this.openedAt >= 2000L) {
                    close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies the same key mapping and priority as the first part of update, returning after each
     * match, but without the timeout check.
     */
    private void handleActions() {
        KeyState keys = GameData.world.keys;

        if (keys.isPressed(14)) {
            onKey(-5);
            keys.pressedBits = 0;
            return;
        }
        if (keys.isPressed(17)) {
            onKey(-6);
            keys.pressedBits = 0;
            return;
        }
        if (keys.isPressed(18)) {
            onKey(-7);
            keys.pressedBits = 0;
            return;
        }
        if (keys.isPressed(11)) {
            onKey(-1);
            keys.pressedBits = 0;
            return;
        }
        if (keys.isPressed(2)) {
            onKey(50);
            keys.pressedBits = 0;
            return;
        }
        if (keys.isPressed(5)) {
            onKey(53);
            keys.pressedBits = 0;
            return;
        }
        if (keys.isPressed(13)) {
            onKey(-2);
            keys.pressedBits = 0;
            return;
        }
        if (keys.isPressed(8)) {
            onKey(56);
            keys.pressedBits = 0;
        }
    }

    public final boolean isActive() {
        if (mode != MODE_IDLE) {
            return true;
        }
        return false;
    }

    /**
     * Keys are dropped while the slide animation runs, and in MODE_IDLE and MODE_TIMED_MESSAGE,
     * which has no key handler and ends only through update.
     */
    public final void onKey(int key) {
        if (animating) {
            return;
        }

        switch (mode) {
            case MODE_MESSAGE:
                handleDismissKey(key);
                break;

            case MODE_CONFIRM:
                handleConfirmKey(key);
                break;

            case MODE_LIST:
                handleListKey(key);
                break;

            default:
                break;
        }
    }

    public final void paint(Graphics graphics) {
        // debugStage is given a different value before each drawing step, so it holds the last
        // step reached.
        GameScreen.debugStage = 100;
        if (mode == MODE_IDLE) {
            return;
        }

        GameScreen.debugStage = 101;
        // A non-negative pendingKey marks a prompt that waits for one digit. subPanel, when one is
        // set, is drawn and stepped under the popup on every paint.
        if (pendingKey >= 0 && subPanel != null) {
            subPanel.draw(graphics, 0, 0);
            subPanel.step();
        }

        GameScreen.debugStage = 102;
        switch (mode) {
            case MODE_MESSAGE:
            case MODE_TIMED_MESSAGE: {
                Graphics g = graphics;
                SkillPopup popup = this;

                GameScreen.debugStage = 103;
                // Each paint in a message mode counts toward the six paints handleDismissKey waits
                // for.
                popup.tickCount++;
                // The text block is centred, and the frame adds 13 pixels on each side and 7 above
                // and below. Example: textWidth 100 and textHeight 28 put the text at (70, 146)
                // and a 126 by 42 frame at (57, 139).
                int cx = (240 - popup.textWidth) >> 1;
                int cy = (320 - popup.textHeight) >> 1;
                int bx = cx - 13;
                int by = cy - 7;
                int bw = popup.textWidth + 26;
                int bh = popup.textHeight + 14;

                GameScreen.debugStage = 104;
                if (popup.animating) {
                    GameScreen.debugStage = 105;
                    popup.drawSlide(g, bx, by - popup.scrollOffset, bw, bh);
                    GameScreen.debugStage = 106;
                } else {
                    GameScreen.debugStage = 107;
                    drawFrame(g, bx, by - popup.scrollOffset, bw, bh);
                    GameScreen.debugStage = 108;
                    popup.drawText(g, cx, cy + 2 - popup.scrollOffset);
                    GameScreen.debugStage = 109;
                }
                break;
            }

            case MODE_CONFIRM: {
                Graphics g = graphics;
                SkillPopup popup = this;
                int cx = (240 - popup.textWidth) >> 1;
                // The extra 28 pixels make room for two 14-pixel option rows under the text while
                // the whole block stays centred. Example: textWidth 100 and textHeight 14 put the
                // text at (70, 139) and a 122 by 58 frame at (59, 132).
                int cy = (320 - popup.textHeight - 28) >> 1;
                int bx = cx - 11;
                int by = cy - 7;
                int bw = popup.textWidth + 22;
                int bh = popup.textHeight + 14 + 28 + 2;
                if (popup.animating) {
                    popup.drawSlide(g, bx, by, bw, bh);
                } else {
                    drawFrame(g, bx, by, bw, bh);
                    popup.drawText(g, cx, cy);
                    g.setColor(0x403744);
                    // The option rows sit directly under the text at rowY and rowY + 14; the
                    // selected one gets a filled bar behind it, the first row when confirmYes is
                    // true.
                    int rowY = cy + popup.textHeight;
                    int rowW = popup.textWidth + 16;
                    if (popup.confirmYes) {
                        g.setColor(13285457);
                        g.fillRect(bx + 3, rowY, rowW, 14);
                        g.setColor(0x403744);
                    }
                    Font2.drawWrapped(g, "Có".toCharArray(), 0, rowY + 1, 240, g.getColor(), -1, true);
                    rowY += 14;
                    if (!popup.confirmYes) {
                        g.setColor(13285457);
                        g.fillRect(bx + 3, rowY, rowW, 14);
                        g.setColor(0x403744);
                    }
                    Font2.drawWrapped(g, "Không".toCharArray(), 0, rowY + 1, 240, g.getColor(), -1, true);
                }
                break;
            }

            case MODE_LIST: {
                Graphics g = graphics;
                SkillPopup popup = this;
                // boxX and boxY were fixed by showList; rows start 11 pixels right of and 7 below
                // the frame corner.
                int cx = popup.boxX + 11;
                int cy = popup.boxY + 7;
                int bw = popup.textWidth + 22;
                int bh = popup.textHeight + 14;
                if (popup.animating) {
                    popup.drawSlide(g, popup.boxX, popup.boxY, bw, bh);
                } else {
                    drawFrame(g, popup.boxX, popup.boxY, bw, bh);
                    int charOffset = 0;
                    int rowY = cy;
                    g.setColor(0x403845);
                    // The title takes the first 14-pixel row, centred on x 120; one row per entry
                    // of segmentLengths follows.
                    popup.font.drawText(g, popup.title, 120 - (popup.textWidth >> 1), cy);
                    rowY += 14;
                    int segCount = popup.segmentLengths.length;
                    int segIndex = 0;
                    while (segIndex < segCount) {
                        // A row is centred within textWidth, and the cursor bar extends a quarter
                        // of the spare width on each side. Example: textWidth 80 and a row width
                        // of 40 give segX = cx + 20, pad 10 and a 60-pixel bar starting at cx +
                        // 10.
                        int packed = popup.segmentLengths[segIndex];
                        int segLen = packed & 0xFFFF;
                        int segW = packed >> 16;
                        int segX = cx + ((popup.textWidth - segW) >> 1);
                        int pad = (popup.textWidth - segW) >> 2;
                        if (segIndex == popup.cursorIndex) {
                            g.setColor(6576290);
                            g.fillRect(segX - pad, rowY - 1, segW + (pad << 1), 14);
                            g.setColor(7594741);
                        } else {
                            g.setColor(0x403845);
                        }
                        BitmapFont.drawChars(g, popup.text, charOffset, segLen, segX, rowY);
                        // Rows take their characters one after another from text, so the counts
                        // must add up to no more than text.length.
                        charOffset += segLen;
                        rowY += 14;
                        segIndex++;
                    }
                }
                break;
            }

            default:
                return;
        }
    }

    /**
     * Resets tickCount and any pending digit, so a plain message is closed with the select keys
     * once the slide has ended.
     */
    public final void showMessage(char[] chars) {
        tickCount = 0;
        mode = MODE_MESSAGE;
        setText(chars, 16777215);
        pendingKey = -1;
    }

    public final void showMessageText(String message) {
        showMessage(message.toCharArray());
    }

    /**
     * pendingKey is set after showMessage because showMessage clears it; the prompt then ends only
     * when that digit key is pressed.
     */
    public final void showPromptWithKey(char[] chars, int key) {
        showMessage(chars);
        pendingKey = key;
    }

    /**
     * Treats the whole text as one run, measures it and restarts the slide at 5 pixels.
     */
    private void setText(char[] chars, int color) {
        slideOffset = 5;
        animating = true;
        text = chars;
        segmentLengths = new int[1];
        segmentLengths[0] = chars.length;
        segmentColors = new int[1];
        segmentColors[0] = 16777215;
        measureText();
        openedAt = GameCanvas.lastFrameTime;
    }

    /**
     * Takes the caller's run counts and colors as they are and, unlike showMessage, leaves
     * tickCount and pendingKey unchanged.
     */
    public final void showSegments(char[] chars, int[] lengths, int[] colors) {
        mode = MODE_MESSAGE;
        slideOffset = 5;
        animating = true;
        text = chars;
        segmentLengths = lengths;
        segmentColors = colors;
        measureText();
        openedAt = GameCanvas.lastFrameTime;
    }

    // '&' starts a new line; lines wider than 214 pixels wrap. Lines break as Font2.drawWrapped
    // breaks them, which counts the '&' in the width.
    private void measureText() {
        // Example with every character 6 pixels wide: "ab&cd" ends the first line at the '&' with
        // width 18, then "cd" leaves lineW at 12, giving 2 lines, textHeight 28 and textWidth 18.
        int lines = 0;
        int maxWidth = 0;
        int lineW = 0;
        int len = text.length;
        int i = 0;
        while (i < len) {
            char c = text[i];
            int charW = BitmapFont.getCharWidth(c);
            // A '&' that does not fit on the current line is handled as an overflow, not as a line
            // end.
            if (c == '&' && lineW + charW <= 214) {
                lines++;
                lineW += charW;
                if (maxWidth < lineW) {
                    maxWidth = lineW;
                }
                lineW = 0;
            } else {
                // A wrapped line counts as the full 214 pixels, and no line can exceed that, so
                // any text that wraps gets textWidth 214.
                if (lineW + charW > 214) {
                    maxWidth = 214;
                    lines++;
                    lineW = 0;
                    // The next line starts after a space among the last 7 characters, else at
                    // the character that overflows, and is measured again from there.
                    int e = i;
                    while (c != ' ' && --e > i - 7 && text[e] != ' ') {
                    }
                    i = (e > i - 7 && text[e] == ' ') ? e : i - 1;
                } else {
                    lineW += charW;
                }
            }
            i++;
        }
        // A trailing part after the last '&' counts as one more line; text that ends in '&' adds
        // none, and empty text gives a height and width of 0.
        if (lineW > 0) {
            lines++;
        }
        if (maxWidth < lineW) {
            maxWidth = lineW;
        }
        textHeight = lines * 14;
        textWidth = maxWidth;
    }

    /**
     * The timed message takes no keys and is closed by update two seconds after openedAt.
     */
    public final void showTimedMessage(char[] chars) {
        mode = MODE_TIMED_MESSAGE;
        setText(chars, 16777215);
        openedAt = GameCanvas.lastFrameTime;
    }

    /**
     * Builds the text for an item and shows it as a message; categories 3 and 4 get their own
     * texts and every other category gets the four-run layout below. The slide restarts, but
     * tickCount and pendingKey are not reset.
     */
    public final void showItemInfo(boolean gained, ItemDef item, int level, int quantity) {
        openedAt = GameCanvas.lastFrameTime;
        mode = MODE_MESSAGE;
        switch (item.category) {
            case 3:
                showArtifactInfo(item);
                break;

            case 4:
                showSpiritWeaponInfo(item);
                break;

            default:
                // Runs are: 0 the table string (id 24 when gained, else 25), 1 the quantity with a
                // space on each side, 2 the description, 3 everything from the first '&' to the
                // end. Example: a 4-character table string and quantity 12 give counts 4 and 4,
                // since " 12 " has four characters.
                segmentLengths = new int[4];
                segmentColors = new int[4];
                StringBuffer buffer = new StringBuffer();
                int msgId = 25;
                if (gained) {
                    msgId = 24;
                }
                buffer.append(StringTable.getInstance().getChars((short) msgId));
                segmentLengths[0] = buffer.length();
                segmentColors[0] = 7594741;
                buffer.append(' ');
                buffer.append(quantity);
                buffer.append(' ');
                segmentLengths[1] = buffer.length() - segmentLengths[0];
                segmentColors[1] = 16711680;
                buffer.append(item.description);
                segmentLengths[2] = item.description.length;
                segmentColors[2] = SkillEffect.colorForLevel(level);
                buffer.append('&');
                segmentLengths[3] = 0;
                buffer.append(item.name);
                // The + 1 counts the '&' appended before the name, and likewise below for the '&'
                // before the effect text.
                segmentLengths[3] += item.name.length + 1;
                if (item.category == 2 || item.category == 1) {
                    buffer.append('&');
                    // SkillEffect.EMPTY is one shared object, and its level and info are
                    // overwritten here before describe is called.
                    SkillEffect effect = SkillEffect.EMPTY;
                    effect.level = (short) level;
                    effect.info = item;
                    String desc = effect.describe();
                    buffer.append(desc);
                    segmentLengths[3] += desc.length() + 1;
                }
                if (item.id == 21 || item.id == 30 || item.id == 32 || item.id == 33) {
                    buffer.append(",& vật phẩm đã tự động sử dụng");
                    segmentLengths[3] += 9;
                }
                segmentColors[3] = 16777215;
                text = buffer.toString().toCharArray();
                break;
        }
        measureText();
        animating = true;
        slideOffset = 5;
    }

    /**
     * Item ids 118, 119 and 121 pick entries 7, 6 and 8 of Player2.skillNames and add a skill
     * paragraph; any other id shows only the heading, the description and the name.
     */
    private void showArtifactInfo(ItemDef item) {
        int skillIndex = 0;
        switch (item.id) {
            case 118:
                skillIndex = 7;
                break;
            case 119:
                skillIndex = 6;
                break;
            case 121:
                skillIndex = 8;
                break;
            default:
                break;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("Đạt được Tân Pháp Bảo——");
        buffer.append(item.description);
        buffer.append("&");
        buffer.append(item.name);

        // Each branch has fixed run counts and one color per count, the colors alternating between
        // two values; only the description, name and skill name runs take their lengths from data.
        if (skillIndex == 0) {
            segmentLengths = new int[]{2, 3, 2, item.description.length, item.name.length + 1};
            segmentColors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215};
            text = buffer.toString().toCharArray();
        } else {
            segmentLengths = new int[]{2, 3, 2, item.description.length, item.name.length + 4, 3, 1,
                    Player2.skillNames[skillIndex].length(), 28, 2, 6, 2, 8};
            segmentColors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680,
                    16777215, 16711680, 16777215, 16711680, 16777215};
            buffer.append("& tập được Chung Kỹ: ");
            buffer.append(Player2.skillNames[skillIndex]);
            buffer.append("(cần trang bị Pháp bảo mới có thể sử dụng), đồng thời mở ra Kỹ năng mới.&Khi trên đầu kẻ địch xuất hiện số 3, nhấn nút 3 để phát ra Chung Kỹ.");
            text = buffer.toString().toCharArray();
        }
    }

    /**
     * Item ids 122, 123 and 124 pick entries 14, 15 and 16 of Player2.skillNames and any other id
     * uses entry 0; unlike showArtifactInfo, the skill paragraph is always added and the item name
     * is not.
     */
    private void showSpiritWeaponInfo(ItemDef item) {
        int skillIndex = 0;
        switch (item.id) {
            case 122:
                skillIndex = 14;
                break;
            case 123:
                skillIndex = 15;
                break;
            case 124:
                skillIndex = 16;
                break;
            default:
                break;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("Đạt được Tân Thần Khí——");
        buffer.append(item.description);

        segmentLengths = new int[]{2, 3, 2, item.description.length, 3, 3, 1,
                Player2.skillNames[skillIndex].length(), 22, 5, 8, 5, 4};
        segmentColors = new int[]{16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215,
                16711680, 16777215, 16711680, 16777215, 16711680, 16777215};
        buffer.append("& tập được Tất sát kỹ: ");
        buffer.append(Player2.skillNames[skillIndex]);
        buffer.append("(cần trang bị Thần khí mới có thể sử dụng), đồng thời mở ra Kỹ năng mới.&Nhấn nút 7 để chuyển đổi Thần khí, Chỉ số Thần Lực đầy thì có thể nhấn nút 9 để sử dụng Tất Sát Kỹ.");
        text = buffer.toString().toCharArray();
    }

    /**
     * Every confirm starts with the first option selected; the answer goes to
     * callback.onConfirmYes or onConfirmNo, not to the script runner.
     */
    public final void showConfirm(char[] chars) {
        mode = MODE_CONFIRM;
        confirmYes = true;
        setText(chars, 16777215);
    }

    /**
     * lengths holds the character count of each row and is changed in place by measureList, so
     * every count must be below 65536, and therefore hold no width bits, when passed in.
     */
    public final void showList(char[] chars, char[] title, int[] lengths) {
        cursorIndex = 0;
        this.title = title;
        measureList(chars, lengths);
        animating = true;
        slideOffset = 5;
        // Centres the frame, which is 22 pixels wider and 14 taller than the text block. Example:
        // textWidth 100 and textHeight 56, a title plus three rows, give boxX 59 and boxY 125.
        boxX = 240 - textWidth - 22 >> 1;
        boxY = 320 - textHeight - 14 >> 1;
    }

    private void measureList(char[] chars, int[] lengths) {
        mode = MODE_LIST;
        text = chars;
        segmentLengths = lengths;
        // The title sets the starting width and its row the starting height of 14; each row adds
        // 14 and can widen the block.
        textWidth = BitmapFont.measureWidth(title, 0, title.length);
        textHeight = 14;
        int offset = 0;
        int maxW = 0;
        int segCount = lengths.length;
        for (int i = 0; i < segCount; i++) {
            int segLen = lengths[i];
            int segW = BitmapFont.measureWidth(chars, offset, segLen);
            if (segW > textWidth) {
                textWidth = segW;
            }
            textHeight += 14;
            offset += segLen;
            // low 16 bits keep the char count, high 16 bits the measured width
            lengths[i] |= (segW << 16);
        }
    }

    /**
     * Draws a frame of height slideOffset, centred vertically in the final box, and grows it by 20
     * per paint; once it reaches h the animation ends and the next paint draws the content.
     * Example: for h 42 it draws heights 5 and 25, then stops with slideOffset back at 5.
     */
    private final void drawSlide(Graphics graphics, int x, int y, int w, int h) {
        if (animating) {
            GameScreen.debugStage = 107;
            drawFrame(graphics, x, y + (h - slideOffset >> 1), w, slideOffset);
            GameScreen.debugStage = 108;
            slideOffset += 20;
            GameScreen.debugStage = 109;
            if (slideOffset >= h) {
                slideOffset = 5;
                animating = false;
            }
            GameScreen.debugStage = 110;
        }
    }

    /**
     * Draws the same layout as the message case of paint, including the tickCount increment and
     * the scrollOffset shift.
     */
    private void drawMessage(Graphics graphics) {
        GameScreen.debugStage = 103;
        tickCount++;
        int cx = 240 - textWidth >> 1;
        int cy = 320 - textHeight >> 1;
        int bx = cx - 13;
        int by = cy - 7;
        int bw = textWidth + 26;
        int bh = textHeight + 14;

        GameScreen.debugStage = 104;
        if (animating) {
            GameScreen.debugStage = 105;
            drawSlide(graphics, bx, by - scrollOffset, bw, bh);
            GameScreen.debugStage = 106;
        } else {
            GameScreen.debugStage = 107;
            drawFrame(graphics, bx, by - scrollOffset, bw, bh);
            GameScreen.debugStage = 108;
            drawText(graphics, cx, cy + 2 - scrollOffset);
            GameScreen.debugStage = 109;
        }
    }

    /**
     * Draws the same layout as the confirm case of paint.
     */
    private void drawConfirm(Graphics graphics) {
        int cx = 240 - textWidth >> 1;
        int cy = 320 - textHeight - 28 >> 1;
        int bx = cx - 11;
        int by = cy - 7;
        int bw = textWidth + 22;
        int bh = textHeight + 14 + 28 + 2;
        if (animating) {
            drawSlide(graphics, bx, by, bw, bh);
        } else {
            drawFrame(graphics, bx, by, bw, bh);
            drawText(graphics, cx, cy);
            graphics.setColor(0x403744);
            int rowY = cy + textHeight;
            int rowW = textWidth + 16;
            if (confirmYes) {
                graphics.setColor(13285457);
                graphics.fillRect(bx + 3, rowY, rowW, 14);
                graphics.setColor(0x403744);
            }
            Font2.drawWrapped(graphics, "Có".toCharArray(), 0, rowY + 1, 240, graphics.getColor(), -1, true);
            rowY += 14;
            if (!confirmYes) {
                graphics.setColor(13285457);
                graphics.fillRect(bx + 3, rowY, rowW, 14);
                graphics.setColor(0x403744);
            }
            Font2.drawWrapped(graphics, "Không".toCharArray(), 0, rowY + 1, 240, graphics.getColor(), -1, true);
        }
    }

    /**
     * Draws the same layout as the list case of paint, returning early while the slide runs.
     */
    private void drawList(Graphics graphics) {
        int cx = boxX + 11;
        int cy = boxY + 7;
        int bw = textWidth + 22;
        int bh = textHeight + 14;
        if (animating) {
            drawSlide(graphics, boxX, boxY, bw, bh);
            return;
        }
        drawFrame(graphics, boxX, boxY, bw, bh);
        int charOffset = 0;
        int rowY = cy;
        graphics.setColor(0x403845);
        font.drawText(graphics, title, 120 - (textWidth >> 1), cy);
        rowY += 14;
        int segCount = segmentLengths.length;
        int segIndex = 0;
        while (segIndex < segCount) {
            int packed = segmentLengths[segIndex];
            int segLen = packed & 0xFFFF;
            int segW = packed >> 16;
            int segX = cx + (textWidth - segW >> 1);
            int pad = textWidth - segW >> 2;
            if (segIndex == cursorIndex) {
                graphics.setColor(6576290);
                graphics.fillRect(segX - pad, rowY - 1, segW + (pad << 1), 14);
                graphics.setColor(7594741);
            } else {
                graphics.setColor(0x403845);
            }
            BitmapFont.drawChars(graphics, text, charOffset, segLen, segX, rowY);
            charOffset += segLen;
            rowY += 14;
            segIndex++;
        }
    }

    private void drawText(Graphics graphics, int x, int y) {
        // Nothing is drawn if any of the three arrays is null, as after close has cleared them.
        if (segmentLengths == null || text == null || segmentColors == null) {
            return;
        }
        // drawWrapped adds 15 pixels of slack; handed textWidth - 15 it wraps where measureText did.
        Font2.drawWrapped(graphics, text, x, y, textWidth - 15, 4208452, 16775912, !leftAligned);
    }

    /**
     * Draws three nested outlines in different colors and fills the inside, then draws the corner
     * images.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.drawRect(x, y, w, h);
        graphics.setColor(9395514);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(2103569);
        graphics.drawRect(x + 2, y + 2, w - 4, h - 4);
        graphics.setColor(13289396);
        graphics.fillRect(x + 3, y + 3, w - 5, h - 5);
        Image icon = GameData.world.frameCorner;
        int width = icon.getWidth();
        int height = icon.getHeight();
        // Frames shorter than twice the corner image height get no corners, which covers the first
        // small frames of the slide animation.
        if (h < height << 1) {
            return;
        }
        // the corner image is drawn in each corner, transformed to fit
        graphics.drawImage(icon, x, y + h, Graphics.BOTTOM | Graphics.LEFT);
        ResourceUtil.drawRegionOrImage(graphics, icon, 0, 0, width, height, 5, x, y, Graphics.TOP | Graphics.LEFT);
        ResourceUtil.drawRegionOrImage(graphics, icon, 0, 0, width, height, 3, x + w, y, Graphics.TOP | Graphics.RIGHT);
        ResourceUtil.drawRegionOrImage(graphics, icon, 0, 0, width, height, 2, x + w, y + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Up keys move the cursor toward row 0 and down keys toward the last row, stopping at each
     * end; the select keys close the list and hand the row index to the waiting script runner.
     */
    private final void handleListKey(int key) {
        switch (key) {
            case -1:
            case 50:
                if (cursorIndex > 0) {
                    cursorIndex--;
                }
                break;

            case -2:
            case 56:
                if (cursorIndex < segmentLengths.length - 1) {
                    cursorIndex++;
                }
                break;

            // The list is closed here without calling close, so neither the learn request branch
            // nor the pendingKey check applies, and cursorIndex keeps its value for the runner.
            case -5:
            case 53:
                mode = MODE_IDLE;
                text = null;
                segmentLengths = null;
                segmentColors = null;
                if (callback == null) {
                    return;
                }
                ScriptRunner runner = callback.getWaitingRunner();
                if (runner != null) {
                    runner.onAnimDone(cursorIndex, null);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The select keys go through close only after the slide and more than five paints; a matching
     * digit ends a prompt without waiting for tickCount, since close returns early while
     * pendingKey is set. Example: pendingKey 3 matches key code 51.
     */
    private final void handleDismissKey(int key) {
        if (!animating && tickCount > 5) {
            if (key == -5 || key == 53) {
                close();
            }
        }
        // the pending key is a digit; key codes of digits start at 48
        if (pendingKey >= 0 && key - 48 == pendingKey) {
            pendingKey = -1;
            mode = MODE_IDLE;
            text = null;
            segmentLengths = null;
            segmentColors = null;
            if (callback == null) {
                return;
            }
            ScriptRunner runner = callback.getWaitingRunner();
            if (runner != null) {
                runner.onAnimDone(0, null);
            }
        }
    }

    public final void close() {
        // A pending learn request comes first: it opens the menu at page 3 with the tutorial from
        // step 0 and marks the popup idle, but leaves text and pendingKey as they are and resumes
        // no script runner.
        if (GameData.world.learnRequested) {
            GameData.world.learnRequested = false;
            GameData.world.isMenuOpen = true;
            GameData.world.locateItemPosition();
            GameData.world.slotListOpen = false;
            GameData.world.menuPage = 3;
            GameData.world.menuCursor = 0;
            GameData.world.resetMenuPage();
            GameData.world.tutorialActive = true;
            GameData.world.tutorialStep = 0;
            GameData.world.blinkTick = 0;
            GameData.setCount("Học về Kỹ năng", 1);
            GameData.world.enterMenuPage();
            this.mode = MODE_IDLE;
            return;
        }
        // A prompt waiting for a digit stays open; handleDismissKey closes it itself when the
        // digit arrives.
        if (pendingKey >= 0) {
            return;
        }
        text = null;
        segmentLengths = null;
        segmentColors = null;
        int previousMode = mode;
        mode = MODE_IDLE;
        // A confirm popup reports its answer through handleConfirmKey, so no script runner is
        // resumed here.
        if (previousMode == MODE_CONFIRM) {
            return;
        }
        if (callback == null) {
            return;
        }
        ScriptRunner runner = callback.getWaitingRunner();
        if (runner != null) {
            runner.onAnimDone(0, null);
        }
    }

    /**
     * With only two options, any up or down key flips the selection.
     */
    private final void handleConfirmKey(int key) {
        switch (key) {
            case -1:
            case 50:
            case -2:
            case 56:
                confirmYes = !confirmYes;
                break;

            case -5:
            case 53:
                // close runs first, so the popup is already idle when the yes or no callback runs. A
                // callback that opens a new popup therefore keeps it.
                close();
                if (callback != null) {
                    if (confirmYes) {
                        callback.onConfirmYes();
                    } else {
                        callback.onConfirmNo();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws the label and five bars 13 pixels apart from x 70, each 3 pixels taller than the last
     * and with bottoms on y 160; bars numbered up to musicPlayer.volumeLevel are filled. Example:
     * level 3 fills the bars of heights 10, 13 and 16.
     */
    public final void drawVolume(Graphics graphics, int color) {
        graphics.setColor(color);
        font.drawText(graphics, volumeLabel, 40, 149);
        int x = 70;
        int barHeight = 10;
        int volumeLevel = musicPlayer.volumeLevel;
        int level = 1;
        while (level <= 5) {
            graphics.setColor(16777215);
            graphics.drawRect(x, 160 - barHeight, 10, barHeight);
            if (level <= volumeLevel) {
                graphics.setColor(4208452);
                graphics.fillRect(x + 1, 160 - barHeight + 1, 8, barHeight - 2);
            }
            barHeight += 3;
            x += 13;
            level++;
        }
    }

    /**
     * Draws three slot rows 35 pixels apart from y 125 under the header. A slot whose first label
     * is null shows emptyLabel, otherwise both of its labels are drawn. The selected row is
     * outlined, and the image drawn beside it, only when focused is true.
     */
    public final void drawSlotMenu(Graphics graphics, int selected, Image image, boolean focused) {
        graphics.setColor(10063438);
        graphics.drawRect(38, 90, 163, 140);
        graphics.setColor(15985094);
        font.drawCenteredLine(graphics, headerText, 120, 99);
        int rowY = 125;
        int selectedY = 0;
        int row = 0;
        while (row < 3) {
            if (selected == row && focused) {
                graphics.setColor(16777215);
                graphics.drawRect(39, rowY + 1, 161, 33);
                graphics.setColor(15292210);
                selectedY = rowY;
            } else {
                graphics.setColor(1776672);
                graphics.fillRect(39, rowY + 1, 161, 33);
                graphics.setColor(6776930);
            }
            font.drawNumber(graphics, row + 1, 44, rowY + 10);
            // Slot r uses labels 2r and 2r + 1, so slotLabels needs at least six entries.
            int labelIndex = row << 1;
            if (slotLabels[labelIndex] != null) {
                font.drawCenteredLine(graphics, slotLabels[labelIndex], 120, rowY + 7);
                font.drawCenteredLine(graphics, slotLabels[labelIndex + 1], 120, rowY + 22);
            } else {
                font.drawCenteredLine(graphics, emptyLabel, 120, rowY + 10);
            }
            rowY += 35;
            row++;
        }
        if (focused) {
            graphics.drawImage(image, 191, selectedY + 28, 0);
        }
    }

    /**
     * Same layout as drawSlotMenu in other colors, except the selected row is filled regardless of
     * focus and the image is always drawn at selectedY + 28, which is y 28 when selected is not 0,
     * 1 or 2.
     */
    public final void drawSlotMenuAlt(Graphics graphics, int selected, Image image, boolean focused) {
        graphics.setColor(9196775);
        graphics.drawRect(38, 90, 163, 140);
        graphics.setColor(9132713);
        font.drawCenteredLine(graphics, headerText, 120, 99);
        int rowY = 125;
        int selectedY = 0;
        int row = 0;
        while (row < 3) {
            if (selected == row) {
                graphics.setColor(15789467);
                graphics.fillRect(39, rowY + 1, 161, 33);
                graphics.setColor(13992508);
                selectedY = rowY;
            } else {
                graphics.setColor(11371863);
                graphics.fillRect(39, rowY + 1, 161, 33);
                graphics.setColor(6380642);
            }
            font.drawNumber(graphics, row + 1, 44, rowY + 10);
            int labelIndex = row << 1;
            if (slotLabels[labelIndex] != null) {
                font.drawCenteredLine(graphics, slotLabels[labelIndex], 120, rowY + 7);
                font.drawCenteredLine(graphics, slotLabels[labelIndex + 1], 120, rowY + 22);
            } else {
                font.drawCenteredLine(graphics, emptyLabel, 120, rowY + 10);
            }
            rowY += 35;
            row++;
        }
        graphics.drawImage(image, 191, selectedY + 28, 0);
    }
}
