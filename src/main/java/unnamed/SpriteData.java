/*
 * Loads sprite animation data from a stream and draws it. The stream holds three sections read in
 * order: frames, each with source coordinates and a size later passed to
 * ResourceUtil.drawRegionOrImage; rows, each a list of cells that place frames at offsets, plus a
 * bounds box and optional attack and hit boxes; and groups, each a sequence of entries pairing a
 * tick count with a row. A group and frame pair is turned into a row through groupOffsets and
 * frameRows. That row's cells are then drawn, or its boxes are copied into a Rect.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteData
{
    /**
     * Two shorts per frame: x at index 2i and y at 2i + 1.
     */
    public short[] frameCoords;
    /**
     * Width and height per frame at 2i and 2i + 1, stored as bytes and read back with & 0xFF, so
     * each lies in 0 to 255.
     */
    public byte[] frameSizes;
    
    /**
     * Four signed bytes per row starting at row << 2; the attack and hit arrays keep zeros for
     * rows whose flag is clear.
     */
    private byte[] attackBoxes;
    private byte[] hitBoxes;
    private byte[] boundsBoxes;
    
    /**
     * Bit sets with one bit per row and 32 rows per int, filled while the rows are read.
     */
    private int[] hasAttackBox;
    private int[] hasHitBox;
    
    /**
     * The cell count of each row and the index of its first cell; cells holds four shorts per
     * cell, so a row starts at rowOffsets[row] << 2 in cells.
     */
    private byte[] rowLengths;
    private short[] rowOffsets;
    private short[] cells;
    
    public short spriteCount;
    /**
     * groupOffsets gives where each group's entries start in the flat frameTicks and frameRows
     * arrays, and groupSizes gives how many entries it has.
     */
    private byte[] groupSizes;
    private short[] groupOffsets;
    private byte[] frameTicks;
    private short[] frameRows;
    
    public SpriteData(DataInputStream dataInputStream)
    {
        try
        {
            // The sections must be read in this order because the stream is sequential; an
            // exception leaves the fields of any section not yet read null.
            readFrames(dataInputStream);
            readRows(dataInputStream);
            readGroups(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * frameSizes holds two bytes per frame, so half its length is the frame count.
     */
    public final int getFrameCount()
    {
        return frameSizes.length >> 1;
    }
    
    public final int getFrameY(int idx)
    {
        return frameCoords[(idx << 1) + 1];
    }
    
    /**
     * Reads all three sections in one method, in the layout readFrames, readRows and readGroups
     * expect, and then closes the stream.
     */
    private void loadAll(DataInputStream in)
        throws IOException
    {
        short frameCount = in.readShort();
        int total = frameCount << 1;
        frameCoords = new short[total];
        frameSizes = new byte[total];
        for (int i = 0; i < frameCount; ++i)
        {
            final int at = i << 1;
            frameCoords[at] = in.readShort();
            frameCoords[at + 1] = in.readShort();
            frameSizes[at] = (byte)in.readShort();
            frameSizes[at + 1] = (byte)in.readShort();
        }
        final short rowCount = in.readShort();
        rowLengths = new byte[rowCount];
        rowOffsets = new short[rowCount];
        hasAttackBox = new int[(rowCount >> 5) + 1];
        hasHitBox = new int[(rowCount >> 5) + 1];
        attackBoxes = new byte[rowCount << 2];
        hitBoxes = new byte[rowCount << 2];
        boundsBoxes = new byte[rowCount << 2];
        total = 0;
        final short[][] rows = new short[rowCount][];
        int cellIndex = 0;
        for (int j = 0; j < rowCount; ++j)
        {
            final int quadAt = j << 2;
            readQuad(in, boundsBoxes, quadAt);
            boolean hasBox;
            if (hasBox = in.readBoolean())
            {
                setFlag(hasAttackBox, j);
            }
            if (hasBox)
            {
                readQuad(in, attackBoxes, quadAt);
            }
            if (hasBox = in.readBoolean())
            {
                setFlag(hasHitBox, j);
            }
            if (hasBox)
            {
                readQuad(in, hitBoxes, quadAt);
            }
            final short cellCount = in.readShort();
            rowLengths[j] = (byte)cellCount;
            rowOffsets[j] = (short)cellIndex;
            cellIndex += cellCount;
            final short[] rowCells = new short[cellCount << 2];
            rows[j] = rowCells;
            total += cellCount << 2;
            for (int k = 0; k < cellCount; ++k)
            {
                final int at = k << 2;
                rowCells[at] = in.readShort();
                rowCells[at + 1] = in.readByte();
                rowCells[at + 2] = in.readShort();
                rowCells[at + 3] = in.readShort();
            }
        }
        cells = new short[total];
        total = 0;
        for (int l = 0; l < rowCount; ++l)
        {
            for (int length = rows[l].length, c = 0; c < length; ++c)
            {
                cells[total] = rows[l][c];
                ++total;
            }
        }
        final short groupCount = in.readShort();
        groupSizes = new byte[groupCount];
        groupOffsets = new short[groupCount];
        short entryIndex = 0;
        final short[][][] groups = new short[groupCount][][];
        for (int g = 0; g < groupCount; ++g)
        {
            in.readUTF();
            final short entryCount = in.readShort();
            groupSizes[g] = (byte)entryCount;
            groupOffsets[g] = entryIndex;
            entryIndex += entryCount;
            final short[][] entries = new short[entryCount][];
            groups[g] = entries;
            for (int e = 0; e < entryCount; ++e)
            {
                (entries[e] = new short[2])[0] = in.readByte();
                entries[e][1] = in.readShort();
            }
        }
        frameRows = new short[entryIndex];
        frameTicks = new byte[entryIndex];
        for (int g = 0; g < groupCount; ++g)
        {
            final short size = groupSizes[g];
            final short offset = groupOffsets[g];
            for (int e = 0; e < size; ++e)
            {
                frameTicks[offset + e] = (byte)groups[g][e][0];
                frameRows[offset + e] = groups[g][e][1];
            }
        }
        in.close();
    }
    
    private void readFrames(DataInputStream in)
        throws IOException
    {
        final short frameCount;
        // The frame count doubled sizes the coordinate and size arrays; 10 frames need 20 entries
        // each.
        final int entries = (frameCount = in.readShort()) << 1;
        frameCoords = new short[entries];
        frameSizes = new byte[entries];
        for (int i = 0; i < frameCount; ++i)
        {
            final int at = i << 1;
            frameCoords[at] = in.readShort();
            frameCoords[at + 1] = in.readShort();
            // Width and height arrive as shorts, but only their low byte is kept.
            frameSizes[at] = (byte)in.readShort();
            frameSizes[at + 1] = (byte)in.readShort();
        }
    }
    
    /**
     * Per row: a bounds quad, then a flag and an optional attack box quad, then a flag and an optional
     * hit box quad, then the cell count and the cells. Rows are collected first and copied into
     * cells once the total size is known.
     */
    private void readRows(DataInputStream in)
        throws IOException
    {
        final short rowCount = in.readShort();
        rowLengths = new byte[rowCount];
        rowOffsets = new short[rowCount];
        // One int holds 32 flags, so (rowCount >> 5) + 1 words cover every row; 40 rows get words
        // 0 and 1, with row 37 in word 1, and zero rows still get one word.
        hasAttackBox = new int[(rowCount >> 5) + 1];
        hasHitBox = new int[(rowCount >> 5) + 1];
        attackBoxes = new byte[rowCount << 2];
        hitBoxes = new byte[rowCount << 2];
        boundsBoxes = new byte[rowCount << 2];
        int cellShorts = 0;
        final short[][] rows = new short[rowCount][];
        int cellIndex = 0;
        for (int i = 0; i < rowCount; ++i)
        {
            // A row's four box bytes start at row << 2 in all three box arrays, so row 3 uses
            // indices 12 to 15.
            final int quadAt = i << 2;
            readQuad(in, boundsBoxes, quadAt);
            boolean hasBox;
            // The flag is read before its quad, and the quad is present in the stream only when
            // the flag is true, so reading it unconditionally would misalign everything after it.
            if (hasBox = in.readBoolean())
            {
                setFlag(hasAttackBox, i);
            }
            if (hasBox)
            {
                readQuad(in, attackBoxes, quadAt);
            }
            if (hasBox = in.readBoolean())
            {
                setFlag(hasHitBox, i);
            }
            if (hasBox)
            {
                readQuad(in, hitBoxes, quadAt);
            }
            final short cellCount = in.readShort();
            rowLengths[i] = (byte)cellCount;
            // rowOffsets counts cells, not shorts; rows of 2 and 3 cells get offsets 0 and 2, and
            // cellShorts ends at 20.
            rowOffsets[i] = (short)cellIndex;
            cellIndex += cellCount;
            final short[] rowCells = new short[cellCount << 2];
            rows[i] = rowCells;
            cellShorts += cellCount << 2;
            for (int j = 0; j < cellCount; ++j)
            {
                final int at = j << 2;
                rowCells[at] = in.readShort();
                // The second value of a cell is a single byte, the mode drawCell later uses,
                // widened to a short.
                rowCells[at + 1] = in.readByte();
                rowCells[at + 2] = in.readShort();
                rowCells[at + 3] = in.readShort();
            }
        }
        // The flat copy places row k at rowOffsets[k] << 2, the index draw starts from.
        cells = new short[cellShorts];
        cellShorts = 0;
        for (int k = 0; k < rowCount; ++k)
        {
            for (int length = rows[k].length, c = 0; c < length; ++c)
            {
                cells[cellShorts] = rows[k][c];
                ++cellShorts;
            }
        }
    }
    
    /**
     * Each of the four values is read as a short and cut to its low byte, keeping the sign, so
     * stored values lie in -128 to 127.
     */
    private static void readQuad(final DataInputStream in, final byte[] quads, final int at)
        throws IOException
    {
        quads[at] = (byte)in.readShort();
        quads[at + 1] = (byte)in.readShort();
        quads[at + 2] = (byte)in.readShort();
        quads[at + 3] = (byte)in.readShort();
    }
    
    private static boolean isFlagSet(final int[] flags, final int index)
    {
        // Bit index lives in word index >> 5 at bit index & 31; index = 37 means word 1, bit 5.
        return (flags[index >> 5] >> (index & 0x1F) & 0x1) != 0x0;
    }
    
    /**
     * Sets bit index & 31 of word index >> 5, the same position isFlagSet tests.
     */
    private static void setFlag(final int[] flags, final int index)
    {
        flags[index >> 5] |= 1 << (index & 0x1F);
    }
    
    private void readGroups(DataInputStream in)
        throws IOException
    {
        final short groupCount = in.readShort();
        groupSizes = new byte[groupCount];
        groupOffsets = new short[groupCount];
        short entryIndex = 0;
        final short[][][] groups = new short[groupCount][][];
        for (int i = 0; i < groupCount; ++i)
        {
            // Each group starts with a UTF name, which is read only to advance past it.
            in.readUTF();
            final short entryCount = in.readShort();
            groupSizes[i] = (byte)entryCount;
            // Entries of all groups lie back to back; groups of 3 and 5 entries get offsets 0 and
            // 3, and entryIndex ends at 8.
            groupOffsets[i] = entryIndex;
            entryIndex += entryCount;
            final short[][] entries = new short[entryCount][];
            groups[i] = entries;
            // Each entry is a byte tick count followed by a short row index.
            for (int j = 0; j < entryCount; ++j)
            {
                (entries[j] = new short[2])[0] = in.readByte();
                entries[j][1] = in.readShort();
            }
        }
        // The second pass flattens the entries into frameTicks and frameRows at groupOffsets[k] +
        // l, the same indexing getFrameTicks and getFrameRow use.
        frameRows = new short[entryIndex];
        frameTicks = new byte[entryIndex];
        for (int k = 0; k < groupCount; ++k)
        {
            final short size = groupSizes[k];
            final short offset = groupOffsets[k];
            for (int l = 0; l < size; ++l)
            {
                frameTicks[offset + l] = (byte)groups[k][l][0];
                frameRows[offset + l] = groups[k][l][1];
            }
        }
    }
    
    /**
     * A group index at or past the group count reports zero entries instead of throwing.
     */
    public final int getGroupSize(final int group)
    {
        if (group >= groupSizes.length)
        {
            return 0;
        }
        return groupSizes[group];
    }
    
    /**
     * frame must be below getGroupSize(group) to stay inside the group, since the sum is not
     * checked against it.
     */
    public final int getFrameTicks(final int group, final int frame)
    {
        return frameTicks[groupOffsets[group] + frame];
    }
    
    public final void draw(final Graphics graphics, final int group, final int frame, final int x, final int y, final SpriteAnimation sprite)
    {
        // Resolves the row once, then walks its cells four shorts at a time from rowOffsets[row]
        // << 2; a row with zero cells draws nothing.
        for (int row = getFrameRow(group, frame), cellAt = rowOffsets[row] << 2, c = 0; c < rowLengths[row]; ++c)
        {
            drawCell(graphics, cellAt, x, y, sprite);
            cellAt += 4;
        }
    }
    
    /**
     * With groupOffsets[1] = 3, group 1 frame 2 reads frameRows[5].
     */
    private int getFrameRow(final int group, final int frame)
    {
        return frameRows[groupOffsets[group] + frame];
    }
    
    private void drawCell(final Graphics graphics, final int cellAt, final int x, final int y, final SpriteAnimation sprite)
    {
        final short frameIndex = cells[cellAt];
        final short mode = cells[cellAt + 1];
        final short offsetX = cells[cellAt + 2];
        final short offsetY = cells[cellAt + 3];
        // A cell with an offset of exactly 255 on either axis is not drawn.
        if (offsetX == 255 || offsetY == 255)
        {
            return;
        }
        // The anchor corner follows the mode value, which is also passed on unchanged.
        int anchor = Graphics.TOP | Graphics.LEFT;
        // Mode 0, and any value outside 1 to 7, keeps the top-left anchor.
        switch (mode)
        {
            case 1:
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            case 2:
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            case 3:
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
                break;
            case 4:
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            case 5:
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            case 6:
                anchor = Graphics.BOTTOM | Graphics.LEFT;
                break;
            case 7:
                anchor = Graphics.BOTTOM | Graphics.RIGHT;
                break;
        }
        // The cell's frame index selects its source coordinates in frameCoords and its size in
        // frameSizes.
        final int coordAt = frameIndex << 1;
        // With a single image, every frame is drawn from sprite.image at its stored coordinates.
        if (sprite.singleImage)
        {
            ResourceUtil.drawRegionOrImage(graphics, sprite.image, frameCoords[coordAt], frameCoords[coordAt + 1], frameSizes[coordAt] & 0xFF, frameSizes[coordAt + 1] & 0xFF, mode, x + offsetX, y + offsetY, anchor);
        }
        else
        {
            // Otherwise frameImageIndex packs the image index in its low 16 bits and a y shift in
            // its high 16 bits; 0x00200003 draws from images[3] with the source y lowered by 32.
            ResourceUtil.drawRegionOrImage(graphics, sprite.images[sprite.frameImageIndex[frameIndex] & 0xFFFF], frameCoords[coordAt], frameCoords[coordAt + 1] - (sprite.frameImageIndex[frameIndex] >> 16), frameSizes[coordAt] & 0xFF, frameSizes[coordAt + 1] & 0xFF, mode, x + offsetX, y + offsetY, anchor);
        }
    }
    
    public final Rect readBounds(final int group, final int frame, final Rect rect)
    {
        // The bounds are read for every row, so it needs no flag check.
        unpack(boundsBoxes, getFrameRow(group, frame), rect);
        return rect;
    }
    
    public final Rect readHitBox(final int group, final int frame, final Rect rect)
    {
        final int row = getFrameRow(group, frame);
        // Rows without the flag have no hit box quad in the stream, so an empty rect is returned.
        if (!isFlagSet(hasHitBox, row))
        {
            rect.setEmpty();
            return rect;
        }
        unpack(hitBoxes, row, rect);
        return rect;
    }
    
    public final Rect readAttackBox(final int group, final int frame, final Rect rect)
    {
        final int row = getFrameRow(group, frame);
        // Rows without the flag have no attack box quad in the stream, so an empty rect is returned.
        if (!isFlagSet(hasAttackBox, row))
        {
            rect.setEmpty();
            return rect;
        }
        unpack(attackBoxes, row, rect);
        return rect;
    }
    
    /**
     * Copies the row's four box bytes into the rect in stored order, with their signs kept.
     */
    private static void unpack(final byte[] boxes, final int row, final Rect rect)
    {
        final int at = row << 2;
        rect.set(boxes[at], boxes[at + 1], boxes[at + 2], boxes[at + 3]);
    }
}
