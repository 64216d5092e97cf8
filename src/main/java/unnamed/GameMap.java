/*
 * Loads a tile map from a "/map/" resource, then draws it, limits movement on it, searches short
 * paths across it, animates item drops and saves its script bindings. loadMap runs from the name
 * constructor or from load and allocates every per-map array, so render, moveActor, findPath and
 * the tile queries must only be called after it. Cells are stored column-major at
 * columnOffsets[column] + row. Flags mean: 3 blocked, 4 marker, 5 plus a direction a jump, 10 a
 * tile effect, 11 plus a direction an exit. Directions are 0 up, 1 down, 2 left, 3 right and 10
 * none, and the off-screen buffer fields are static and shared by every map.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMap
{
    /**
     * Parsed from the map name by the name constructor, so names must be decimal numbers; save
     * writes it as a short and load reads it back the same way.
     */
    public int mapId;

    /**
     * Row count, read as an unsigned byte so it lies in 0 to 255; every row index in the tile
     * checks is bounded by it.
     */
    private int rows = 0;

    /**
     * Column count, also an unsigned byte; columnOffsets has one entry per column.
     */
    private int columns = 0;

    /**
     * columns * rows; this sizes both layers, tileFlags and visitMarks.
     */
    private int tileCount = 0;

    /**
     * Tile sheet for the ground layer, taken from ImageBank and handed back by releaseImages.
     */
    private Image groundTiles;

    /**
     * One int per cell packing tileX << 16 | tileY << 8 | transform. A tileX or tileY of 255 is an
     * empty cell, which drawTileCell paints black.
     */
    private int[] groundLayer;

    /**
     * Sheet for the overlay layer, drawn over ground cells by drawCellPair and alone over the
     * background in drawBackground.
     */
    private Image overlayTiles;

    /**
     * Same packing as groundLayer, but empty overlay cells are skipped so that the ground shows
     * through.
     */
    private int[] overlayLayer;

    // per-tile flags, 3 marks a blocked tile
    private byte[] tileFlags;

    /**
     * Packed column << 16 | row of each cell whose flag is 4, in file order; readSpecialTiles
     * sizes it to the exact count.
     */
    private int[] markerTiles;

    /**
     * columns * 16; cornerTarget clamps its probe positions to this width.
     */
    public int pixelWidth;

    /**
     * rows * 16; cornerTarget clamps its probe positions to this height.
     */
    public int pixelHeight;

    /**
     * Created empty with capacity 20 by each loadMap. Keys are column << 8 | row shorts and values
     * are ScriptRunner instances, which save walks by index.
     */
    private ShortKeyMap scriptMap;

    /**
     * Static and shared. While false, the next scrollTo repaints the whole buffer; loadMap sets it
     * false because it has just cleared the buffer.
     */
    private static boolean bufferReady = false;

    /**
     * Graphics of bufferImage; every tile draw on the scrolling path goes through it.
     */
    private static Graphics bufferGraphics;

    /**
     * Created by loadMap only when null and kept across maps; clearBufferImage drops it so that
     * the next load creates a new one.
     */
    private static Image bufferImage;

    /**
     * Buffer height in tiles: 20 rows for the 320-pixel screen plus one spare, giving 21.
     */
    private static int bufferRows;

    /**
     * Buffer width in tiles: 15 columns for the 240-pixel screen plus one spare, giving 16.
     */
    private static int bufferColumns;

    /**
     * bufferColumns * 16, so 256 pixels, 16 more than the screen width.
     */
    private static int bufferWidth;

    /**
     * bufferRows * 16, so 336 pixels, 16 more than the screen height.
     */
    private static int bufferHeight;

    // wrap origin inside the off-screen buffer
    private int bufferOffsetX;

    /**
     * A multiple of 16 in 0 to bufferHeight - 16. The buffer row at this offset is the top of the
     * picture, and the rows above it continue the picture after it wraps.
     */
    private int bufferOffsetY;

    // sub-tile scroll inside the off-screen buffer
    private int fineX;

    /**
     * Pixel distance from bufferOffsetY down to the screen's top edge. shiftBuffer keeps fineY +
     * 320 within bufferHeight, so the value stays in 0 to 16.
     */
    private int fineY;

    /**
     * View origin of the previous non-background render; scrollTo and shiftBuffer measure each new
     * scroll against it and lastViewY.
     */
    private int lastViewX;

    private int lastViewY;

    /**
     * Holds rows * i for each column i. With 30 rows, column 2 has base 60 and cell (2, 5) has
     * index 65.
     */
    private short[] columnOffsets;

    /**
     * Set by expandNode when it reaches the cell marked -101; from then on expansion and the
     * search loop stop.
     */
    private boolean pathFound;

    /**
     * Index of the open node with the lowest stored cost. Following prev links from it leads to
     * higher costs, and findPath pops nodes from here.
     */
    private int openHead;

    /**
     * Next free slot in nodeData and nodeLinks, reset to 0 after each search. At most 20 rounds of
     * four neighbours can be opened, which is 80 nodes, the length of both arrays.
     */
    private int nodeCount;

    /**
     * One mark per cell during a search: 0 unvisited, -101 the target, -100 the start, and
     * nodeCount + 50 for an opened node. findPath clears every mark it set before it returns.
     */
    private byte[] visitMarks;

    // x << 16 | y << 8 | parent
    private int[] nodeData;

    // prev << 24 | next << 16 | cost << 8
    private int[] nodeLinks;

    private int targetX;

    private int targetY;

    private String mapName;

    private boolean hasBackground;

    private Image backgroundImage;

    private int backgroundWidth;

    private int backgroundHeight;

    private int backgroundScroll;

    // iconX << 24 | iconY << 16 | delay << 8 | tick
    private int[] dropFrames = new int[50];

    // x << 16 | y
    private int[] dropPositions = new int[50];

    // itemId << 16 | offsetX << 8 | offsetY
    private int[] dropItems = new int[50];

    /**
     * Number of queued drops, at most 50; addDrop ignores a new drop when the queue is full.
     */
    private int dropCount;

    /**
     * Slot of the oldest drop; the queue runs from here for dropCount slots, modulo 50.
     */
    private int dropHead;

    /**
     * Packed x << 16 | y pixel positions that are saved with the map; readDecorations replaces the
     * array with a new one of 20 slots.
     */
    private int[] decorations = new int[20];

    private int decorationCount;

    /**
     * Leaves every array unallocated, so load must run before this map is used.
     */
    public GameMap() {
    }

    /**
     * The name is parsed as the id first, so a name that is not a number throws before anything
     * loads. clearForMapLoad runs before loadMap, which inserts this map's sprites into the
     * GameData lists.
     */
    public GameMap(String name) {
        this.mapName = name;
        this.mapId = Integer.parseInt(name);
        GameData.world.clearForMapLoad();
        loadMap(name);
    }

    /**
     * Records only the position; no sprite exists for it until readDecorations rebuilds
     * decorations from a save.
     */
    public final void addDecoration(short x, short y) {
        this.decorations[this.decorationCount] = x << 16 | y;
        ++this.decorationCount;
    }

    /**
     * Writes the count as a short and then each packed int, which is the layout readDecorations
     * expects.
     */
    private void writeDecorations(DataOutputStream stream) throws IOException {
        stream.writeShort(this.decorationCount);

        for (int i = 0; i < this.decorationCount; ++i) {
            stream.writeInt(this.decorations[i]);
        }

    }

    /**
     * Each saved position becomes a new SpriteAnimation registered under 35 with sprite id 0 and
     * placed in the ground list. For example, 40 << 16 | 72 gives a sprite at (40, 72).
     */
    private void readDecorations(DataInputStream stream) throws IOException {
        GameData2 sprites = GameData2.getInstance();
        this.decorations = new int[20];
        this.decorationCount = stream.readShort();

        for (int i = 0; i < this.decorationCount; ++i) {
            int packed = stream.readInt();
            int x = packed >> 16 & 0xffff;
            int y = packed & 0xffff;
            SpriteAnimation sprite = new SpriteAnimation();
            sprites.register((short) 35, sprite);
            sprite.spriteId = 0;
            sprite.posX = x;
            sprite.posY = y;
            this.decorations[i] = packed;
            sprite.restart();
            GameData.groundList.insert(sprite);
        }

    }

    /**
     * Appends at slot (dropHead + dropCount) % 50, so with head 48 and 3 drops queued the new drop
     * goes to slot 1. iconX and iconY are source pixels in ItemDef.icon and must each fit in a
     * byte; x and y are map pixels packed as 16-bit halves.
     */
    public final void addDrop(short itemId, int x, int y, int iconX, int iconY) {
        if (this.dropCount >= 50) {
            return;
        }
        // delay is the number of frames the drop spends in its falling arc before it rests.
        int delay = GameData.randomInt(4, 6);
        byte offsetX = (byte) GameData.randomInt(-8, 8);
        byte offsetY = (byte) GameData.randomInt(-20, -20);
        int slot = (this.dropHead + this.dropCount) % 50;
        this.dropFrames[slot] = 0;
        this.dropPositions[slot] = 0;
        this.dropItems[slot] = 0;
        this.dropFrames[slot] = iconX << 24 | iconY << 16 | delay << 8;
        this.dropPositions[slot] = x << 16 | y;
        // The offsets are stored as raw bytes and read back signed in drawDrops.
        this.dropItems[slot] = itemId << 16 | ((offsetX & 0xff) << 8 | offsetY & 0xff) & 0xffff;
        ++this.dropCount;
    }

    /**
     * Runs once per frame: draws and moves every queued drop, then collects finished drops from
     * the head and reports them. tick counts frames for each drop. Below delay the drop falls, at
     * delay it rests under the sparkle, and above delay it closes half the gap to the player each
     * frame.
     */
    public final void drawDrops(Graphics graphics, int viewX, int viewY) {
        if (this.dropCount == 0) {
            return;
        }
        Player2 player = GameData.hero;
        GameScreen screen = GameData.world;
        int end = this.dropHead + this.dropCount;

        for (int n = this.dropHead; n < end; ++n) {
            int slot = n % 50;
            int iconX = this.dropFrames[slot] >>> 24;
            int iconY = this.dropFrames[slot] >> 16 & 0xff;
            int delay = this.dropFrames[slot] >> 8 & 0xff;
            int tick = this.dropFrames[slot] & 0xff;
            int x = this.dropPositions[slot] >> 16 & 0xffff;
            int y = this.dropPositions[slot] & 0xffff;
            byte offsetX = (byte) (this.dropItems[slot] >> 8);
            byte offsetY = (byte) this.dropItems[slot];
            ResourceUtil.drawImageClipped(graphics, ItemDef.icon, x - viewX, y - viewY, iconX, iconY, 16, 16);
            // Each falling frame adds offsetX to x and offsetY + tick * 8 + 4 to y. With offsetY
            // -20 that is -16, -8, 0, +8 for ticks 0 to 3, so a delay of 4 leaves the drop 16
            // pixels above its start and a delay of 5 brings it back level.
            if (tick < delay) {
                // still falling from where it dropped
                int nextX = x + offsetX;
                int nextY = y + (offsetY + tick * 8 + 4);
                this.dropPositions[slot] = 0;
                this.dropFrames[slot] = 0;
                this.dropPositions[slot] = nextX << 16 | nextY;
            } else {
                if (tick > delay) {
                    // fly towards the player
                    x += player.posX - x - 8 >> 1;
                    y += player.posY - y >> 1;
                    this.dropPositions[slot] = 0;
                    this.dropPositions[slot] = x << 16 | y;
                    // Being close ends the flight: tick becomes delay + 20, and the increment
                    // below makes it delay + 21, which the collection loop takes on this same
                    // frame.
                    if (Math.abs(player.posX - x) < 11 && Math.abs(player.posY - y) < 6) {
                        tick = delay + 20;
                    }
                }

                // One shared sparkle animation is drawn at each resting or flying drop and
                // advanced once per drop per frame.
                screen.dropSparkle.posX = x + 8;
                screen.dropSparkle.posY = y + 16;
                screen.dropSparkle.renderAt(graphics, viewX, viewY);
                screen.dropSparkle.advanceFrame();
                if (screen.dropSparkle.isLastFrame()) {
                    screen.dropSparkle.restart();
                }
            }

            // tick is stored in a byte and grows every frame. A drop that never reaches the player
            // is therefore still collected once tick passes delay + 20; with delay 4 that happens
            // at tick 25.
            ++tick;
            this.dropFrames[slot] = iconX << 24 | iconY << 16 | delay << 8 | tick & 0xff;
        }

        int frame = this.dropFrames[this.dropHead];
        StringTable strings = StringTable.getInstance();
        SkillEffect learned = null;

        // Only the head of the queue is tested, so drops are collected in order and a finished
        // drop waits behind an unfinished older one. Each collected slot is zeroed, which makes
        // the test fail on an empty slot and ends the loop when the queue drains.
        while ((frame & 0xff) > (frame >> 8 & 0xff) + 20) {
            short itemId;
            StringBuffer buffer;
            // Ids above 1000 are gold: 1050 adds 50 gold and puts the amount in the message.
            if ((itemId = (short) (this.dropItems[this.dropHead] >> 16)) > 1000) {
                GameData.hero.gold += itemId - 1000;
                buffer = new StringBuffer();
                strings.appendTo((short) 24, buffer);
                strings.appendTo((short) 83, buffer);
                buffer.append(itemId - 1000);
            } else {
                ItemDef item = GameData.getItem(itemId);
                buffer = new StringBuffer();
                strings.appendTo((short) 24, buffer);
                buffer.append(item.description);
                // Special-effect items are applied at once through SkillEffect.EMPTY and are not
                // kept. Other items go to unlockSkill, and an item whose category is not positive
                // is kept in learned for the prompt after the loop.
                if (SkillEffect.isSpecialEffect(itemId)) {
                    SkillEffect.EMPTY.info = item;
                    SkillEffect.EMPTY.applyToPlayer();
                    buffer.append(", đã tự động sử dụng");
                } else {
                    player.unlockSkill(itemId);
                    if (!SkillEffect.isPositiveType(item.category)) {
                        learned = player.getItem(item.id);
                    }

                    // Picking up item 124 sets divineWeaponCodes to 1, 2 and 3.
                    if (itemId == 124) {
                        screen.divineWeaponCodes[0] = 1;
                        screen.divineWeaponCodes[1] = 2;
                        screen.divineWeaponCodes[2] = 3;
                    }

                    GameData.world.resetSprites();
                    Mission.getInstance().triggerActive();
                }
            }

            screen.addMessage(buffer.toString().toCharArray());
            this.dropFrames[this.dropHead] = 0;
            ++this.dropHead;
            if (this.dropHead >= 50) {
                this.dropHead = 0;
            }

            frame = this.dropFrames[this.dropHead];
            --this.dropCount;
        }

        // With no learned item, waitingRunner gets onAnimDone only once every drop is gone. When
        // an item was learned, the confirmation box below is shown instead and onAnimDone is not
        // called this frame; if several items were learned in one frame, only the last is offered.
        if (learned == null) {
            if (this.dropCount == 0 && GameData.world.waitingRunner != null) {
                GameData.world.waitingRunner.onAnimDone(0, null);
            }
            return;
        }

        StringBuffer buffer = new StringBuffer();
        strings.appendTo((short) 24, buffer);
        buffer.append(learned.info.description);
        strings.appendTo((short) 114, buffer);
        buffer.append(learned.info.name);
        // targetItemId and confirmCode 115 are set before the box opens, for the code that handles
        // its answer.
        screen.targetItemId = learned.getType();
        screen.messageBox.confirmCode = 115;
        screen.messageBox.showConfirm(buffer.toString().toCharArray());
    }

    public final void putScript(ScriptRunner runner, int column, int row) {
        // The key is column << 8 | row, the same packing as packKey and getScriptAt, so column 3, row
        // 7 gives 775. getScriptAt takes pixels and converts them to tiles.
        this.scriptMap.put((short) (column << 8 | row), runner);
    }

    private static short packKey(int column, int row) {
        return (short) (column << 8 | row);
    }

    /**
     * Converts pixels to tiles before the lookup, so any pixel in column 2, row 4, such as (40,
     * 70), finds the runner stored under 2 << 8 | 4 = 516.
     */
    public final ScriptRunner getScriptAt(int x, int y) {
        int column = x >> 4;
        int row = y >> 4;
        return (ScriptRunner) this.scriptMap.get((short) (column << 8 | row));
    }

    /**
     * The resource holds a string, one byte, the column and row counts, the ground sheet id and
     * layer, the overlay sheet id and layer, the entity list, the special tiles, one more byte and
     * the background flag, read in that order. Any exception ends loading silently and keeps
     * whatever was set so far.
     */
    private void loadMap(String name) {
        try {
            DataInputStream stream = ResourceUtil.openDataStream(new StringBuffer("/map/").append(name).toString());
            stream.readUTF();
            stream.read();
            this.columns = stream.read() & 0xff;
            this.rows = stream.read() & 0xff;
            this.columnOffsets = new short[this.columns];

            // columnOffsets must be filled before any layer or flag is read, since every cell
            // index goes through it.
            for (int i = 0; i < this.columns; ++i) {
                this.columnOffsets[i] = (short) (this.rows * i);
            }

            this.tileCount = this.columns * this.rows;
            this.pixelWidth = this.columns << 4;
            this.pixelHeight = this.rows << 4;
            short groundId = stream.readShort();
            ImageBank bank = ImageBank.getInstance();
            this.groundTiles = bank.getImage(groundId);
            this.groundLayer = new int[this.tileCount];
            // Each cell takes three bytes (tileX, tileY, transform), read column by column to
            // match columnOffsets.
            this.readTileLayer(stream, this.groundLayer);
            this.overlayTiles = bank.getImage(stream.readShort());
            this.overlayLayer = new int[this.tileCount];
            this.readTileLayer(stream, this.overlayLayer);
            readEntities(stream);
            this.readSpecialTiles(stream);
            // A new script map is made on every load, so runners from the previous map are no
            // longer reachable through it.
            this.scriptMap = new ShortKeyMap(20);
            stream.read();
            // Image 4 is released first and requested again only when the map has a background;
            // otherwise the held background reference is released and cleared.
            bank.releaseById((short) 4);
            this.hasBackground = stream.readBoolean();
            if (this.hasBackground) {
                this.backgroundImage = bank.getImage((short) 4);
                this.backgroundWidth = this.backgroundImage.getWidth();
                this.backgroundHeight = this.backgroundImage.getHeight();
            } else {
                bank.releaseImage(this.backgroundImage);
                this.backgroundImage = null;
            }

            try {
                stream.close();
            } catch (Exception e) {
            }

            if (bufferImage == null) {
                // one spare tile in each direction around the 240x320 screen
                bufferColumns = 15;
                if (15 << 4 < 240) {
                    ++bufferColumns;
                }

                bufferRows = 20;
                if (20 << 4 < 320) {
                    ++bufferRows;
                }

                // Neither screen size leaves a remainder, so the two checks above add nothing. The
                // spare tile comes from these two increments, giving 16 columns by 21 rows, a 256
                // by 336 buffer.
                ++bufferRows;
                bufferWidth = ++bufferColumns << 4;
                bufferHeight = bufferRows << 4;
                bufferImage = Image.createImage(bufferWidth, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            }

            // The shared buffer is painted black and bufferReady is cleared, so the first render
            // of this map repaints every cell instead of shifting content from the previous map.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            bufferReady = false;
            this.bufferOffsetX = 0;
            this.bufferOffsetY = 0;
            // Search buffers depend on tileCount and so must be allocated after the size is known.
            this.allocPathBuffers();
        } catch (Exception e) {
        }

    }

    /**
     * Gives both tile sheets back to ImageBank and drops both layers; the map cannot be drawn
     * again until loadMap runs.
     */
    public final void releaseImages() {
        ImageBank.getInstance().releaseImage(this.groundTiles);
        ImageBank.getInstance().releaseImage(this.overlayTiles);
        this.groundTiles = null;
        this.groundLayer = null;
        this.overlayTiles = null;
        this.overlayLayer = null;
    }

    private static void clearBufferImage() {
        bufferImage = null;
    }

    /**
     * Also drops the shared buffer image, so the next loadMap creates a new one.
     */
    public final void unloadMap() {
        releaseImages();
        clearBufferImage();
    }

    /**
     * True when the flag of the hero's tile equals 11 plus the hero's direction; for example,
     * facing left (2) on a tile flagged 13. A hero outside the map is never at an exit.
     */
    public final boolean isAtExit() {
        int column = GameData.hero.posX >> 4;
        int row = GameData.hero.posY >> 4;
        int direction = GameData.hero.direction;
        if (column >= 0 && row >= 0) {
            if (column < this.columns && row < this.rows) {
                if (this.tileFlags[this.columnOffsets[column] + row] >= 11 && direction + 11 == this.tileFlags[this.columnOffsets[column] + row]) {
                    return true;
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private void readTileLayer(DataInputStream stream, int[] layer) throws IOException {
        for (int column = 0; column < this.columns; ++column) {
            for (int row = 0; row < this.rows; ++row) {
                layer[this.columnOffsets[column] + row] = (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
            }
        }

    }

    /**
     * Draws one 16 by 16 cell of a layer at (destX, destY). Cells outside the map draw nothing,
     * which leaves whatever the buffer already held.
     */
    private void drawTileCell(Graphics graphics, int column, int row, int destX, int destY, Image tiles, int[] layer) {
        if (column >= 0 && row >= 0 && column < this.columns && row < this.rows) {
            try {
                int cell = layer[this.columnOffsets[column] + row];
                int tileX = cell >> 16 & 0xff;
                int tileY = cell >> 8 & 0xff;
                if (tileX == 255 || tileY == 255) {
                    // empty cell, only the ground layer is cleared
                    if (layer == this.groundLayer) {
                        graphics.setColor(0);
                        graphics.fillRect(destX, destY, 16, 16);
                    }
                    return;
                }

                // The source is the 16x16 tile at (tileX, tileY) in the sheet, and the cell's low
                // byte is passed on as the transform.
                ResourceUtil.drawRegionOrImage(graphics, tiles, tileX << 4, tileY << 4, 16, 16, cell & 0xff, destX, destY, Graphics.TOP | Graphics.LEFT);
                // The clip is set back to the whole buffer after every cell. An exception from one
                // cell is swallowed, so the cells after it still draw.
                graphics.setClip(0, 0, bufferWidth, bufferHeight);
            } catch (Exception e) {
            }
        }
    }

    // the buffer wraps around, so it is drawn in up to four pieces
    private void drawBufferWrapped(Graphics graphics) {
        // The source start combines the wrap origin with the fine offset. Offset 32 and fineX 5
        // give srcX 37, a first piece 219 pixels wide, and a right piece of 21 pixels taken from
        // buffer x 0.
        int srcX = this.bufferOffsetX + this.fineX;
        int srcY = this.bufferOffsetY + this.fineY;
        int width;
        if ((width = bufferWidth - srcX) > 240) {
            width = 240;
        }

        int height;
        // Height is capped at the screen. When srcY reaches bufferHeight, height is 0 and the
        // whole screen comes from the wrapped top of the buffer.
        if ((height = bufferHeight - srcY) > 320) {
            height = 320;
        }

        if (width > 0 && height > 0) {
            ResourceUtil.drawImageClipped(graphics, bufferImage, 0, 0, srcX, srcY, width, height);
        }

        if (width > 0 && 320 - height > 0) {
            ResourceUtil.drawImageClipped(graphics, bufferImage, 0, height, srcX, 0, width, 320 - height);
        }

        if (240 - width > 0 && height > 0) {
            ResourceUtil.drawImageClipped(graphics, bufferImage, width, 0, 0, srcY, 240 - width, height);
        }

        if (240 - width > 0 && 320 - height > 0) {
            ResourceUtil.drawImageClipped(graphics, bufferImage, width, height, 0, 0, 240 - width, 320 - height);
        }

    }

    /**
     * Scrolls the buffer by at most one tile along one axis, checked in the order right, left, up,
     * down, and returns after the first axis that moved. While the screen still fits, only fine
     * moves. Otherwise the column or row that scrolled out is repainted with the one scrolling in,
     * the wrap origin moves 16 pixels, and fine is corrected by 16.
     */
    private void shiftBuffer(int viewX, int viewY) {
        int firstColumn = viewX >> 4;
        int firstRow = viewY >> 4;
        int lastColumn = viewX + 240 >> 4;
        int lastRow = viewY + 320 >> 4;
        if (viewX > this.lastViewX) {
            int delta = viewX - this.lastViewX;
            // With a 256-pixel buffer and a 240-pixel screen, fineX can reach 16. fineX 10 plus 4
            // stays within the buffer; fineX 14 plus 4 would need 258 pixels, so the new column is
            // drawn and fineX becomes 2.
            if (this.fineX + delta + 240 <= bufferWidth) {
                this.fineX += delta;
                return;
            }

            int newOffset;
            if ((newOffset = this.bufferOffsetX + 16) >= bufferWidth) {
                newOffset -= bufferWidth;
            }

            // The buffer column at the old offset has scrolled off the left, and it receives map
            // column lastColumn.
            int destX = this.bufferOffsetX;
            int fineRows = this.fineY >> 4;
            int wrapRows = this.bufferOffsetY >> 4;
            int destY = 0;
            // Buffer rows 0 to wrapRows - 1 hold the rows that wrapped. With offset 48, fineY 4
            // and firstRow 10, rows 0 to 2 get map rows 28 to 30 and rows 3 to 20 get map rows 10
            // to 27. fineRows subtracts one row when fineY is 16, because the top buffer row is
            // then still the row above the view.
            int startRow = firstRow - fineRows + bufferRows - wrapRows;
            for (int n = 0; n < wrapRows; ++n) {
                this.drawCellPair(bufferGraphics, lastColumn, n + startRow, destX, destY);
                destY += 16;
            }

            int restRows = bufferRows - wrapRows;
            int row = firstRow - fineRows;
            for (int n = 0; n < restRows; ++n) {
                this.drawCellPair(bufferGraphics, lastColumn, n + row, destX, destY);
                destY += 16;
            }

            this.fineX = this.fineX + delta - 16;
            this.bufferOffsetX = newOffset;
            return;
        }

        if (viewX < this.lastViewX) {
            int delta = this.lastViewX - viewX;
            if (this.fineX - delta >= 0) {
                this.fineX -= delta;
                return;
            }

            int newOffset;
            if ((newOffset = this.bufferOffsetX - 16) < 0) {
                newOffset += bufferWidth;
            }

            int fineRows = this.fineY >> 4;
            // Scrolling left first moves the origin back one tile, wrapping below 0 (offset 0
            // becomes 240), and paints map column firstColumn into it.
            int destX = newOffset;
            int wrapRows = this.bufferOffsetY >> 4;
            int destY = 0;
            int startRow = firstRow - fineRows + bufferRows - wrapRows;
            for (int n = 0; n < wrapRows; ++n) {
                this.drawCellPair(bufferGraphics, firstColumn, n + startRow, destX, destY);
                destY += 16;
            }

            int restRows = bufferRows - wrapRows;
            int row = firstRow - fineRows;
            for (int n = 0; n < restRows && n + row < this.rows; ++n) {
                this.drawCellPair(bufferGraphics, firstColumn, n + row, destX, destY);
                destY += 16;
            }

            // The correction adds a tile back: fineX 2 and delta 4 give 14.
            this.fineX = this.fineX - delta + 16;
            this.bufferOffsetX = newOffset;
            return;
        }

        // Scrolling up mirrors the left case on rows: the origin moves up one tile and firstRow is
        // painted across it, with columns split at wrapColumns the way rows are split above.
        if (viewY < this.lastViewY) {
            int delta = this.lastViewY - viewY;
            if (this.fineY - delta >= 0) {
                this.fineY -= delta;
                return;
            }

            int newOffset;
            if ((newOffset = this.bufferOffsetY - 16) < 0) {
                newOffset += bufferHeight;
            }

            int fineColumns = this.fineX >> 4;
            int destY = newOffset;
            int wrapColumns = this.bufferOffsetX >> 4;
            int destX = 0;
            int startColumn = firstColumn - fineColumns + bufferColumns - wrapColumns;
            for (int n = 0; n < wrapColumns; ++n) {
                this.drawCellPair(bufferGraphics, n + startColumn, firstRow, destX, destY);
                destX += 16;
            }

            int restColumns = bufferColumns - wrapColumns;
            int column = firstColumn - fineColumns;
            for (int n = 0; n < restColumns; ++n) {
                this.drawCellPair(bufferGraphics, n + column, firstRow, destX, destY);
                destX += 16;
            }

            this.fineY = this.fineY - delta + 16;
            this.bufferOffsetY = newOffset;
            return;
        }

        // Scrolling down paints lastRow into the old origin row, which has left the top of the
        // screen, and advances the origin; fineY + delta + 320 must fit within 336 for a fine-only
        // move.
        if (viewY > this.lastViewY) {
            int delta = viewY - this.lastViewY;
            if (this.fineY + delta + 320 <= bufferHeight) {
                this.fineY += delta;
                return;
            }

            int newOffset;
            if ((newOffset = this.bufferOffsetY + 16) >= bufferHeight) {
                newOffset -= bufferHeight;
            }

            int destY = this.bufferOffsetY;
            int fineColumns = this.fineX >> 4;
            int wrapColumns = this.bufferOffsetX >> 4;
            int destX = 0;
            int startColumn = firstColumn - fineColumns + bufferColumns - wrapColumns;
            for (int n = 0; n < wrapColumns; ++n) {
                this.drawCellPair(bufferGraphics, n + startColumn, lastRow, destX, destY);
                destX += 16;
            }

            int restColumns = bufferColumns - wrapColumns;
            int column = firstColumn - fineColumns;
            for (int n = 0; n < restColumns; ++n) {
                this.drawCellPair(bufferGraphics, n + column, lastRow, destX, destY);
                destX += 16;
            }

            this.fineY = this.fineY + delta - 16;
            this.bufferOffsetY = newOffset;
        }
    }

    /**
     * Ground first, then overlay at the same spot. An empty ground cell paints black, so the
     * overlay is drawn over a cleared square.
     */
    private void drawCellPair(Graphics graphics, int column, int row, int destX, int destY) {
        this.drawTileCell(graphics, column, row, destX, destY, this.groundTiles, this.groundLayer);
        this.drawTileCell(graphics, column, row, destX, destY, this.overlayTiles, this.overlayLayer);
    }

    /**
     * Repaints every buffer cell from the view's top-left tile and resets the wrap origin. viewX
     * 37 and viewY 70 give column 2, row 4, fineX 5 and fineY 6. Cells past the map's right or
     * bottom edge are not repainted.
     */
    private void rebuildBuffer(int viewX, int viewY) {
        int firstColumn = viewX >> 4;
        int firstRow = viewY >> 4;
        int destX = 0;

        for (int n = 0; n < bufferColumns; ++n) {
            int destY = 0;
            int column;
            if ((column = n + firstColumn) >= this.columns) {
                break;
            }

            for (int m = 0; m < bufferRows && m + firstRow < this.rows; ++m) {
                this.drawCellPair(bufferGraphics, column, m + firstRow, destX, destY);
                destY += 16;
            }

            destX += 16;
        }

        this.fineX = viewX - (firstColumn << 4);
        this.fineY = viewY - (firstRow << 4);
        this.bufferOffsetX = 0;
        this.bufferOffsetY = 0;
    }

    /**
     * The first render after a load, any diagonal move and any jump of more than 16 pixels repaint
     * the whole buffer. A move of 1 to 16 pixels on one axis goes to shiftBuffer, and no move does
     * nothing. From (100, 200), (104, 200) shifts, while (101, 201) and (130, 200) rebuild.
     */
    private void scrollTo(int viewX, int viewY) {
        if (!bufferReady) {
            this.rebuildBuffer(viewX, viewY);
            bufferReady = true;
            return;
        }

        int deltaX = Math.abs(viewX - this.lastViewX);
        int deltaY = Math.abs(viewY - this.lastViewY);
        if (deltaX != 0 && deltaY != 0) {
            this.rebuildBuffer(viewX, viewY);
            return;
        }

        if (deltaX <= 16 && deltaY <= 16) {
            if (deltaX != 0 || deltaY != 0) {
                this.shiftBuffer(viewX, viewY);
            }
            return;
        }

        this.rebuildBuffer(viewX, viewY);
    }

    private void drawBackground(Graphics graphics, int viewX, int viewY) {
        // The background moves one pixel per frame through backgroundScroll. The buffer is drawn
        // shifted left and up by the view's 0 to 15 pixel remainder, so the background starts that
        // far in and stays where it is on screen; startX is at most that remainder, so the first
        // copy covers the left edge. With width 100, viewX 130 and scroll 20, startX is 2 - 50 =
        // -48. Only the overlay layer is drawn here, and lastViewX, lastViewY and bufferReady are
        // left unchanged.
        int startX = (viewX & 0xf) - (viewX + this.backgroundScroll) % this.backgroundWidth;

        for (int y = viewY & 0xf; y < bufferHeight; y += this.backgroundHeight) {
            for (int x = startX; x < bufferWidth; x += this.backgroundWidth) {
                bufferGraphics.drawImage(this.backgroundImage, x, y, 0);
            }
        }

        // The overlay cells of the view are redrawn from buffer (0, 0) every frame over the newly
        // tiled background; empty overlay cells let the background show.
        int firstColumn = viewX >> 4;
        int firstRow = viewY >> 4;
        int destX = 0;

        for (int n = 0; n < bufferColumns; ++n) {
            int destY = 0;
            int column;
            if ((column = n + firstColumn) >= this.columns) {
                break;
            }

            for (int m = 0; m < bufferRows && m + firstRow < this.rows; ++m) {
                this.drawTileCell(bufferGraphics, column, m + firstRow, destX, destY, this.overlayTiles, this.overlayLayer);
                destY += 16;
            }

            destX += 16;
        }

        int subX = viewX & 0xf;
        int subY = viewY & 0xf;
        ResourceUtil.drawImageClipped(graphics, bufferImage, 0, 0, subX, subY, bufferWidth - subX, bufferHeight - subY);
        ++this.backgroundScroll;
        if (this.backgroundScroll >= this.backgroundWidth) {
            this.backgroundScroll = 0;
        }

    }

    /**
     * Maps with a background draw a fresh frame on every call and never use the wrap state. Other
     * maps scroll the buffer and copy it out in up to four pieces.
     */
    public final void render(Graphics graphics, int viewX, int viewY) {
        if (this.hasBackground) {
            this.drawBackground(graphics, viewX, viewY);
            return;
        }

        this.scrollTo(viewX, viewY);
        this.drawBufferWrapped(graphics);
        // Stored only after drawing, so the next call measures its scroll from this view.
        this.lastViewX = viewX;
        this.lastViewY = viewY;
    }

    /**
     * Moves an actor towards (toX, toY) and repositions it in one of the three GameData lists. An
     * actor with a target is only clamped into the target's frame rectangle. Other actors are
     * limited by blocked tiles through the snap methods, which leave the result in actor.pathX and
     * pathY.
     */
    public final void moveActor(Actor actor, int direction, int fromX, int fromY, int toX, int toY, boolean toTopList, boolean toGroundList) {
        int tileX = toX >> 4;
        int tileY = toY >> 4;
        // A destination outside the map leaves the actor where it is. The lists are tried in the
        // order top, then ground, then middle.
        if (tileX >= 0 && tileX < this.columns && tileY >= 0 && tileY < this.rows) {
            Rect bounds = new Rect();
            if (actor.hasTarget()) {
                // keep the actor inside its target's bounds
                Actor target = actor.target;
                target.getFrameSize(bounds);
                bounds.offset(target.posX, target.posY);
                // With bounds from x 100 to 140 and toX 150, toX becomes 140. A point already
                // inside, or an empty rectangle, leaves the destination unchanged.
                if (!bounds.isEmpty() && !bounds.contains(toX, toY)) {
                    int clampedX = toX < bounds.left ? bounds.left : toX;
                    toX = clampedX > bounds.right ? bounds.right : clampedX;
                    int clampedY = toY > bounds.bottom ? bounds.bottom : toY;
                    toY = clampedY < bounds.top ? bounds.top : clampedY;
                }

                if (toTopList) {
                    GameData.topList.reposition(actor, toX, toY);
                    return;
                }

                if (toGroundList) {
                    GameData.groundList.reposition(actor, toX, toY);
                    return;
                }

                GameData.middleList.reposition(actor, toX, toY);
                return;
            }

            int moveDirection = direction;
            // A negative stepLength swaps 0 with 1 and 2 with 3 before the wall snapping.
            if (actor.stepLength < 0) {
                switch (direction) {
                    case 0:
                        moveDirection = 1;
                        break;
                    case 1:
                        moveDirection = 0;
                        break;
                    case 2:
                        moveDirection = 3;
                        break;
                    case 3:
                        moveDirection = 2;
                        break;
                    default:
                        break;
                }
            }

            // Each snap method writes the allowed position to actor.pathX and pathY, which the
            // code below reads. A direction outside 0 to 3 writes nothing, so the previous path
            // values are used.
            switch (moveDirection) {
                case 0:
                    this.snapToTop(actor, fromX, fromY, toX, toY);
                    break;
                case 1:
                    this.snapToBottom(actor, fromX, fromY, toX, toY);
                    break;
                case 2:
                    this.snapToLeft(actor, fromX, fromY, toX, toY);
                    break;
                case 3:
                    this.snapToRight(actor, fromX, fromY, toX, toY);
                    break;
                default:
                    break;
            }

            int pathX = actor.pathX;
            int pathY = actor.pathY;
            // Standing on a tile flagged 10 adds a tile effect at most once per 500 ms per actor;
            // a lastTick of 0 means no effect yet.
            if (this.tileFlags[this.columnOffsets[pathX >> 4] + (pathY >> 4)] == 10 && (actor.lastTick == 0L || GameCanvas.lastFrameTime - actor.lastTick > 500L)) {
                actor.lastTick = GameCanvas.lastFrameTime;
                GameData.world.addTileEffect(pathX, pathY);
            }

            if (toTopList) {
                GameData.topList.reposition(actor, pathX, pathY);
                return;
            }

            if (toGroundList) {
                GameData.groundList.reposition(actor, pathX, pathY);
                return;
            }

            GameData.middleList.reposition(actor, pathX, pathY);
        }
    }

    /**
     * Counts walkable rows above the start tile, up to one more than the rows the move spans, and
     * keeps toY at least 4 pixels below the top of the highest one. From y 100 (row 6) towards 90,
     * with row 5 open and row 4 blocked, minY is 84 and 90 stands. With row 5 blocked, minY is 100
     * and the move stops; an actor in state 1 then tries to slide round the corner.
     */
    private void snapToTop(Actor actor, int fromX, int fromY, int toX, int toY) {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int limit = Math.abs(tileY - (toY >> 4)) + 1;
        int row = tileY;

        for (int n = 0; n < limit && this.isWalkable(tileX, row - 1); ++n) {
            --row;
        }

        int minY = (row << 4) + 4;
        if (toY < minY) {
            toY = minY;
        }

        if (toY == fromY && actor.state == 1) {
            actor.pathX = toX;
            actor.pathY = toY;
            this.snapToCorner(actor);
            return;
        }

        actor.pathX = toX;
        actor.pathY = toY;
    }

    /**
     * The walk starts at the row below the start, so the limit is the last pixel of the last
     * walkable row. From y 100 (row 6) with row 7 blocked, row stays 7 and maxY is 111.
     */
    private void snapToBottom(Actor actor, int fromX, int fromY, int toX, int toY) {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int limit = Math.abs(tileY - (toY >> 4)) + 1;
        int row = tileY + 1;

        for (int n = 0; n < limit && this.isWalkable(tileX, row); ++n) {
            ++row;
        }

        int maxY = (row << 4) - 1;
        if (toY > maxY) {
            toY = maxY;
        }

        if (toY == fromY && actor.state == 1) {
            actor.pathX = toX;
            actor.pathY = toY;
            this.snapToCorner(actor);
            return;
        }

        actor.pathX = toX;
        actor.pathY = toY;
    }

    /**
     * Keeps 5 pixels between the actor's x and the left edge of the leftmost walkable column,
     * matching the 5-pixel half width that canMoveDir tests.
     */
    private void snapToLeft(Actor actor, int fromX, int fromY, int toX, int toY) {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int limit = Math.abs(tileX - (toX >> 4)) + 1;
        int column = tileX;

        for (int n = 0; n < limit && this.isWalkable(column - 1, tileY); ++n) {
            --column;
        }

        int minX = (column << 4) + 5;
        if (toX < minX) {
            toX = minX;
        }

        if (toX == fromX && actor.state == 1) {
            actor.pathX = toX;
            actor.pathY = toY;
            this.snapToCorner(actor);
            return;
        }

        actor.pathX = toX;
        actor.pathY = toY;
    }

    /**
     * From x 40 (column 2) with column 3 blocked, column stays 3 and maxX is 48 - 5 = 43.
     */
    private void snapToRight(Actor actor, int fromX, int fromY, int toX, int toY) {
        int tileX = fromX >> 4;
        int tileY = fromY >> 4;
        int limit = Math.abs(tileX - (toX >> 4)) + 1;
        int column = tileX + 1;

        for (int n = 0; n < limit && this.isWalkable(column, tileY); ++n) {
            ++column;
        }

        int maxX = (column << 4) - 5;
        if (toX > maxX) {
            toX = maxX;
        }

        if (toX == fromX && actor.state == 1) {
            actor.pathX = toX;
            actor.pathY = toY;
            this.snapToCorner(actor);
            return;
        }

        actor.pathX = toX;
        actor.pathY = toY;
    }

    /**
     * A result of 0 means no slide, so the clamped path from the snap method stays in place.
     */
    private void snapToCorner(Actor actor) {
        int target = this.cornerTarget(actor);
        if (target == 0) {
            return;
        }

        actor.pathX = target >> 16;
        actor.pathY = target & 0xffff;
    }

    /**
     * Tests the two ends of one edge of a box 10 pixels wide and 4 tall whose bottom centre is (x,
     * y). Up checks (x - 5, y - 4) and (x + 5, y - 4), down checks the same at y, and left and
     * right check the side edges. Only those two points are tested, and points outside the map
     * count as blocked.
     */
    private boolean canMoveDir(int x, int y, int direction) {
        int x1 = 0;
        int y1 = 0;
        int x2 = 0;
        int y2 = 0;
        switch (direction) {
            case 0:
                x1 = x - 5;
                y1 = y - 4;
                x2 = x1 + 10;
                y2 = y1;
                break;
            case 1:
                x1 = x - 5;
                y1 = y;
                x2 = x1 + 10;
                y2 = y;
                break;
            case 2:
                x1 = x - 5;
                y1 = y - 4;
                x2 = x1;
                y2 = y;
                break;
            case 3:
                x1 = x + 5;
                y1 = y - 4;
                x2 = x1;
                y2 = y;
                break;
            default:
                break;
        }

        if (this.isWalkable(x1 >> 4, y1 >> 4) && this.isWalkable(x2 >> 4, y2 >> 4)) {
            return true;
        }
        return false;
    }

    // packed x << 16 | y of a free spot to slide around a corner, or 0
    private int cornerTarget(Actor actor) {
        if (actor.state != 1) {
            return 0;
        }

        int x = actor.posX;
        int y = actor.posY;
        int tileX = x >> 4;
        int tileY = y >> 4;
        if (tileX > 0 && tileY > 0 && tileX < this.columns - 1 && tileY < this.rows - 1) {
            int upY;
            if ((upY = y - actor.stepLength) < 0) {
                upY = 0;
            }

            int downY;
            if ((downY = y + actor.stepLength) > this.pixelHeight) {
                downY = this.pixelHeight;
            }

            int leftX;
            if ((leftX = x - actor.stepLength) < 0) {
                leftX = 0;
            }

            int rightX;
            if ((rightX = x + actor.stepLength) > this.pixelWidth) {
                rightX = this.pixelWidth;
            }

            boolean upFree = this.canMoveDir(x, upY, 0) && BoardManager.getInstance().isFree(x, upY);
            boolean downFree = this.canMoveDir(x, downY, 1) && BoardManager.getInstance().isFree(x, downY);
            boolean leftFree = this.canMoveDir(leftX, y, 2) && BoardManager.getInstance().isFree(leftX, y);
            boolean rightFree = this.canMoveDir(rightX, y, 3) && BoardManager.getInstance().isFree(rightX, y);
            int targetX = 0;
            int targetY = 0;
            // For each facing, a sideways move also needs the diagonal tile ahead on that side to
            // be unblocked, and when both sides qualify the second assignment wins. Facing up at
            // (100, 100) with stepLength 2, a free right side gives 102 << 16 | 100 even if the
            // left is free too.
            switch (actor.direction) {
                case 0: {
                    boolean firstOpen = this.tileFlags[this.columnOffsets[tileX - 1] + (tileY - 1)] != 3;
                    boolean secondOpen = this.tileFlags[this.columnOffsets[tileX + 1] + (tileY - 1)] != 3;
                    if (leftFree && firstOpen) {
                        targetX = actor.posX - actor.stepLength;
                        targetY = actor.posY;
                    }

                    if (rightFree && secondOpen) {
                        targetX = actor.posX + actor.stepLength;
                        targetY = actor.posY;
                    }
                    break;
                }
                case 1: {
                    boolean firstOpen = this.tileFlags[this.columnOffsets[tileX - 1] + (tileY + 1)] != 3;
                    boolean secondOpen = this.tileFlags[this.columnOffsets[tileX + 1] + (tileY + 1)] != 3;
                    if (leftFree && firstOpen) {
                        targetX = actor.posX - actor.stepLength;
                        targetY = actor.posY;
                    }

                    if (rightFree && secondOpen) {
                        targetX = actor.posX + actor.stepLength;
                        targetY = actor.posY;
                    }
                    break;
                }
                case 2: {
                    boolean firstOpen = this.tileFlags[this.columnOffsets[tileX - 1] + (tileY + 1)] != 3;
                    boolean secondOpen = this.tileFlags[this.columnOffsets[tileX - 1] + (tileY - 1)] != 3;
                    if (downFree && firstOpen) {
                        targetY = actor.posY + actor.stepLength;
                        targetX = actor.posX;
                    }

                    if (upFree && secondOpen) {
                        targetY = actor.posY - actor.stepLength;
                        targetX = actor.posX;
                    }
                    break;
                }
                case 3: {
                    boolean firstOpen = this.tileFlags[this.columnOffsets[tileX + 1] + (tileY - 1)] != 3;
                    boolean secondOpen = this.tileFlags[this.columnOffsets[tileX + 1] + (tileY + 1)] != 3;
                    if (downFree && secondOpen) {
                        targetY = actor.posY + actor.stepLength;
                        targetX = actor.posX;
                    }

                    if (upFree && firstOpen) {
                        targetY = actor.posY - actor.stepLength;
                        targetX = actor.posX;
                    }
                    break;
                }
                default:
                    break;
            }

            return targetX << 16 | targetY;
        }

        return 0;
    }

    /**
     * Same test as isAtExit with base 5; for example, facing down (1) needs flag 6.
     */
    public final boolean isOnJumpTile() {
        int column = GameData.hero.posX >> 4;
        int row = GameData.hero.posY >> 4;
        int direction = GameData.hero.direction;
        if (column >= 0 && row >= 0) {
            if (column < this.columns && row < this.rows) {
                if (this.tileFlags[this.columnOffsets[column] + row] >= 5 && direction + 5 == this.tileFlags[this.columnOffsets[column] + row]) {
                    return true;
                }

                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Steps from the hero's tile in the facing direction at least once, continues while the tile
     * is blocked, then moves one tile further. From column 4, row 6 facing right, with columns 5
     * and 6 blocked and 7 open, the walk stops at 7 and returns 8 << 16 | 6. There are no bounds
     * checks, so the blocked run must end inside the map.
     */
    public final int findExitLanding() {
        int column = GameData.hero.posX >> 4;
        int row = GameData.hero.posY >> 4;
        int direction = GameData.hero.direction;

        do {
            if (direction == 0) {
                --row;
            }

            if (direction == 1) {
                ++row;
            }

            if (direction == 2) {
                --column;
            }

            if (direction == 3) {
                ++column;
            }
        } while (this.tileFlags[this.columnOffsets[column] + row] == 3);

        switch (direction) {
            case 0:
                --row;
                break;
            case 1:
                ++row;
                break;
            case 2:
                --column;
                break;
            case 3:
                ++column;
                break;
            default:
                break;
        }

        return column << 16 | row;
    }

    /**
     * Same walk as findExitLanding, but it counts steps, adds one if the landing tile is open, and
     * returns the total in pixels. The example there gives 3 steps plus 1 for open column 8, so
     * 64.
     */
    public final int jumpDistance() {
        int column = GameData.hero.posX >> 4;
        int row = GameData.hero.posY >> 4;
        int direction = GameData.hero.direction;
        int steps = 0;

        do {
            if (direction == 0) {
                --row;
            }

            if (direction == 1) {
                ++row;
            }

            if (direction == 2) {
                --column;
            }

            if (direction == 3) {
                ++column;
            }

            ++steps;
        } while (this.tileFlags[this.columnOffsets[column] + row] == 3);

        switch (direction) {
            case 0:
                --row;
                break;
            case 1:
                ++row;
                break;
            case 2:
                --column;
                break;
            case 3:
                ++column;
                break;
            default:
                break;
        }

        if (this.tileFlags[this.columnOffsets[column] + row] != 3) {
            ++steps;
        }

        return steps << 4;
    }

    /**
     * Cells outside the map count as blocked, so callers may pass any column and row.
     */
    public final boolean isWalkable(int column, int row) {
        if (column >= 0 && row >= 0) {
            if (column < this.columns && row < this.rows) {
                if (this.tileFlags[this.columnOffsets[column] + row] != 3) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Each entry is a column byte, a row byte and a flag byte, and a later entry for the same cell
     * overwrites an earlier one. Cells that are not listed keep flag 0. At most 20 cells may carry
     * flag 4, the size of found.
     */
    private void readSpecialTiles(DataInputStream stream) throws IOException {
        this.tileFlags = new byte[this.tileCount];
        short count = stream.readShort();
        int markerCount = 0;
        int[] found = new int[20];

        for (int i = 0; i < count; ++i) {
            int column = stream.read() & 0xff;
            int row = stream.read() & 0xff;
            int index = this.columnOffsets[column] + row;
            this.tileFlags[index] = (byte) stream.read();
            if (this.tileFlags[index] == 4) {
                found[markerCount] = column << 16 | row;
                ++markerCount;
            }
        }

        this.markerTiles = new int[markerCount];
        System.arraycopy(found, 0, this.markerTiles, 0, markerCount);
    }

    /**
     * Each entry is a registration id, a sprite id, a column, a row and a placement byte, read in
     * that order; restart runs before the sprite is positioned.
     */
    private static void readEntities(DataInputStream stream) throws IOException {
        short count = stream.readShort();
        GameData2 sprites = GameData2.getInstance();

        for (int i = 0; i < count; ++i) {
            SpriteAnimation sprite = new SpriteAnimation();
            sprites.register(stream.readShort(), sprite);
            sprite.spriteId = stream.readShort();
            sprite.restart();
            int column = stream.read() & 0xff;
            int row = stream.read() & 0xff;
            // Sprites stand at the tile's horizontal centre and bottom edge, so column 3, row 2
            // gives (56, 48). A placement byte of 0 adds to the middle list, 1 to the top and 2 to
            // the ground, and any other value drops the sprite.
            sprite.posX = (short) ((column << 4) + 8);
            sprite.posY = (short) (row + 1 << 4);
            switch (stream.readByte()) {
                case 0:
                    GameData.middleList.insert(sprite);
                    break;
                case 1:
                    GameData.topList.insert(sprite);
                    break;
                case 2:
                    GameData.groundList.insert(sprite);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * The order is name, id as a short, script entries as (key, file name), then decorations, and
     * load reads them back in the same order.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeUTF(this.mapName);
        stream.writeShort(this.mapId);
        int count = this.scriptMap.size;
        stream.writeShort(count);

        for (int i = 0; i < count; ++i) {
            stream.writeShort(this.scriptMap.keyAt(i));
            // Only each runner's fileName is written; load rebuilds runners from these names.
            stream.writeUTF(((ScriptRunner) this.scriptMap.valueAt(i)).fileName);
        }

        this.writeDecorations(stream);
    }

    /**
     * loadMap runs first because it reloads the tiles and creates a new scriptMap. Keys that share
     * a file name get one shared ScriptRunner through the table, and the decorations then come
     * back as ground sprites.
     */
    public final void load(DataInputStream stream) throws IOException {
        this.mapName = stream.readUTF();
        this.mapId = stream.readShort();
        this.loadMap(this.mapName);
        this.scriptMap.clear();
        Hashtable runners = new Hashtable();
        short count = stream.readShort();

        for (int i = 0; i < count; ++i) {
            short key = stream.readShort();
            String fileName = stream.readUTF();
            ScriptRunner runner;
            if ((runner = (ScriptRunner) runners.get(fileName)) == null) {
                runner = new ScriptRunner(fileName);
                runners.put(fileName, runner);
            }

            this.scriptMap.put(key, runner);
        }

        this.readDecorations(stream);
    }

    /**
     * visitMarks has one byte per cell; the 80 node slots match the 20-round, four-neighbour limit
     * of findPath.
     */
    private void allocPathBuffers() {
        this.visitMarks = new byte[this.tileCount];
        this.nodeLinks = new int[80];
        this.nodeData = new int[80];
    }

    /**
     * Picks a direction towards the target and keeps the unit's current direction whenever it
     * already points along a needed axis. A unit facing up with the target to the right and below
     * gets 3; a unit facing down keeps 1.
     */
    private static int combineDirs(Unit unit, int fromX, int fromY, int toX, int toY) {
        int horizontal = 10;
        if (fromX != toX) {
            if (fromX < toX) {
                horizontal = 3;
            } else {
                horizontal = 2;
            }
        }

        int vertical = 10;
        if (fromY != toY) {
            if (fromY < toY) {
                vertical = 1;
            } else {
                vertical = 0;
            }
        }

        if (unit.direction != horizontal && unit.direction != vertical) {
            if (horizontal == 10) {
                if (vertical == 10) {
                    return 10;
                }
                return vertical;
            }

            if (vertical == 10) {
                return horizontal;
            }

            if (horizontal == unit.direction) {
                return vertical;
            }

            return horizontal;
        }

        return unit.direction;
    }

    // returns the direction of the first step towards the target, 10 for none
    public final int findPath(Unit unit, int fromX, int fromY, int toX, int toY, boolean direct) {
        if (fromX == toX && toY == fromY) {
            return 10;
        }

        if (direct) {
            return combineDirs(unit, fromX, fromY, toX, toY);
        }

        this.targetX = toX;
        this.targetY = toY;
        // expandNode recognises the target by its -101 mark; the start's -100 mark keeps it from
        // being reopened.
        this.setVisited(toX, toY, -101);
        this.setVisited(fromX, fromY, -100);
        this.pathFound = false;
        int x = fromX;
        int y = fromY;

        for (int step = 0; step < 20 && !this.pathFound; ++step) {
            int parent;
            if (step == 0) {
                parent = -1;
            } else {
                parent = this.openHead;
                byte previous = this.getPrevLink(this.openHead);
                x = this.getNodeX(this.openHead);
                y = this.getNodeY(this.openHead);
                // Popping unlinks the head and makes its prev, the next cheapest node, the new
                // head; when the list empties, the head is left at 0.
                this.setNextLink(this.openHead, -1);
                this.setPrevLink(this.openHead, -1);
                if (previous >= 0) {
                    this.setNextLink(previous, -1);
                    this.openHead = previous;
                } else {
                    this.openHead = 0;
                }
            }

            this.expandNode(x, y - 1, parent);
            this.expandNode(x, y + 1, parent);
            this.expandNode(x - 1, y, parent);
            this.expandNode(x + 1, y, parent);
        }

        // walk back to the node right after the start
        byte stepX = 0;
        byte stepY = 0;
        // The start's neighbours have parent -1 (stored as 0xff and read back as byte -1), so the
        // loop ends on the first step and stepX and stepY hold its tile.
        for (int node = this.openHead; node != -1; node = this.getNodeParent(node)) {
            stepX = this.getNodeX(node);
            stepY = this.getNodeY(node);
        }

        this.setVisited(fromX, fromY, 0);
        this.setVisited(toX, toY, 0);

        // The coordinates of every slot are cleared, which covers every cell the search marked, so
        // the next search starts from all-zero marks.
        for (int n = 0; n < this.nodeLinks.length; ++n) {
            this.setVisited(this.getNodeX(n), this.getNodeY(n), 0);
        }

        this.openHead = 0;
        this.nodeCount = 0;
        if (stepX == 0 && stepY == 0) {
            return 10;
        }

        // Horizontal is tested first; the first step is one tile along one axis.
        if (fromX > stepX) {
            return 2;
        }

        if (fromX < stepX) {
            return 3;
        }

        if (fromY > stepY) {
            return 0;
        }

        if (fromY < stepY) {
            return 1;
        }

        return 10;
    }

    /**
     * Cells outside the map, blocked cells and cells already marked, other than the target, are
     * ignored. The target itself is opened when it is reached, and after that every call returns
     * at once.
     */
    private boolean expandNode(int x, int y, int parent) {
        if (this.pathFound) {
            return true;
        }

        if (x >= 0 && x < this.columns && y >= 0 && y < this.rows) {
            if (this.tileFlags[this.columnOffsets[x] + y] == 3) {
                return false;
            }

            if (this.getVisited(x, y) == -101) {
                this.pathFound = true;
            }

            if (this.getVisited(x, y) != 0 && this.getVisited(x, y) != -101) {
                return false;
            }

            this.insertOpen(x, y, parent, -1, -1, this.heuristic(x, y), 0);
            return false;
        }

        return false;
    }

    private byte getVisited(int x, int y) {
        return this.visitMarks[this.columnOffsets[x] + y];
    }

    private void setVisited(int x, int y, int mark) {
        this.visitMarks[this.columnOffsets[x] + y] = (byte) mark;
    }

    private int heuristic(int x, int y) {
        return Math.abs(x - this.targetX) + Math.abs(y - this.targetY);
    }

    /**
     * Marks the cell with its slot plus 50, stores both links as -1 and stores the Manhattan
     * distance as the cost. The slot index must stay below 80.
     */
    private void insertOpen(int x, int y, int parent, int spareX, int spareY, int cost, int spareCost) {
        this.setVisited(x, y, this.nodeCount + 50);
        this.nodeData[this.nodeCount] = (x & 0xff) << 16 | (y & 0xff) << 8 | parent & 0xff;
        this.nodeLinks[this.nodeCount] = 0xffff0000 | (cost & 0xff) << 8;
        this.reheapNode(this.nodeCount, cost);
        ++this.nodeCount;
    }

    // links a node into the open list, which is kept sorted by cost
    private void reheapNode(int node, int cost) {
        if (this.openHead == 0 && this.nodeCount == this.openHead) {
            return;
        }

        int current = this.openHead;
        byte currentCost;
        if ((currentCost = this.getNodeCost(current)) >= cost) {
            this.setPrevLink(node, current);
            this.setNextLink(current, node);
            this.openHead = node;
            return;
        }

        boolean reachedEnd = false;
        while (currentCost <= cost) {
            byte previous;
            if ((previous = this.getPrevLink(current)) < 0) {
                reachedEnd = true;
                break;
            }

            currentCost = this.getNodeCost(previous);
            current = previous;
        }

        int before = 0;
        if (!reachedEnd && this.getNextLink(current) != -1 && this.getPrevLink(this.getNextLink(current)) != -1) {
            before = this.getNextLink(current);
        }

        if (reachedEnd) {
            before = current;
        }

        this.setPrevLink(before, node);
        this.setNextLink(node, before);
        if (!reachedEnd) {
            this.setNextLink(current, node);
            this.setPrevLink(node, current);
        }

        if (!reachedEnd && current == this.openHead) {
            this.openHead = node;
        }
    }

    private byte getNodeX(int node) {
        return (byte) (this.nodeData[node] >> 16);
    }

    private byte getNodeY(int node) {
        return (byte) (this.nodeData[node] >> 8);
    }

    private byte getNodeParent(int node) {
        return (byte) this.nodeData[node];
    }

    /**
     * Links are single bytes, so -1 is stored as 0xff and read back as -1 through the byte
     * getters; node indices must stay below 128.
     */
    private void setPrevLink(int node, int link) {
        this.nodeLinks[node] &= 0xffffff;
        this.nodeLinks[node] |= (link & 0xff) << 24;
    }

    private byte getPrevLink(int node) {
        return (byte) (this.nodeLinks[node] >>> 24);
    }

    private byte getNextLink(int node) {
        return (byte) (this.nodeLinks[node] >> 16);
    }

    private void setNextLink(int node, int link) {
        this.nodeLinks[node] &= ~0xff0000;
        this.nodeLinks[node] |= (link & 0xff) << 16;
    }

    /**
     * The cost is read back as a signed byte, the same width it was packed with.
     */
    private byte getNodeCost(int node) {
        return (byte) (this.nodeLinks[node] >> 8);
    }
}
