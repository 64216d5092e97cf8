package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Holds sprite frames, rows of cells that place frames, and groups that map an entry to a row. All
 * tables are flat arrays indexed by running offsets.
 */
public final class SpriteData
{
    /**
     * Interleaved pairs: frame i has x at 2i and y at 2i+1.
     */
    public short[] frameCoords;
    /**
     * Width at 2i, height at 2i+1, as bytes that drawCell reads back unsigned, so 0 to 255.
     */
    public byte[] frameSizes;
    
    private byte[] dataA;
    private byte[] dataB;
    private byte[] dataC;
    
    private int[] flagsA;
    private int[] flagsB;
    
    /**
     * Cell count per row. It is stored as a byte, so draw visits every cell only for counts up to
     * 127.
     */
    private byte[] rowLengths;
    private short[] rowOffsets;
    /**
     * Four shorts per cell: frame index, a mode value, x offset, y offset.
     */
    private short[] cells;
    
    public short spriteCount;
    private byte[] groupSizes;
    private short[] groupOffsets;
    private byte[] partIds;
    private short[] partValues;
    
    /**
     * Reads frames, rows and groups in that order, matching the stream layout. Any exception is
     * swallowed, so later tables may stay null after a short or bad stream.
     */
    public SpriteData(DataInputStream dataInputStream)
    {
        try
        {
            readFrames(dataInputStream);
            readRows(dataInputStream);
            readGroups(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception e)
        {
        }
    }
    
    public final int getFrameCount()
    {
        // Two size bytes per frame, so 20 entries mean 10 frames.
        return frameSizes.length >> 1;
    }
    
    public final int getFrameY(int idx)
    {
        return frameCoords[(idx << 1) + 1];
    }
    
    /**
     * Same layout as readFrames, readRows and readGroups in one pass, and it closes the stream
     * itself.
     */
    private void loadAll(DataInputStream dataInputStream)
        throws IOException
    {
        short n = dataInputStream.readShort();
        int n2 = n << 1;
        frameCoords = new short[n2];
        frameSizes = new byte[n2];
        for (int i = 0; i < n; ++i)
        {
            final int n3 = i << 1;
            frameCoords[n3] = dataInputStream.readShort();
            frameCoords[n3 + 1] = dataInputStream.readShort();
            frameSizes[n3] = (byte)dataInputStream.readShort();
            frameSizes[n3 + 1] = (byte)dataInputStream.readShort();
        }
        final short short1 = dataInputStream.readShort();
        rowLengths = new byte[short1];
        rowOffsets = new short[short1];
        flagsA = new int[(short1 >> 5) + 1];
        flagsB = new int[(short1 >> 5) + 1];
        dataA = new byte[short1 << 2];
        dataB = new byte[short1 << 2];
        dataC = new byte[short1 << 2];
        n2 = 0;
        final short[][] array = new short[short1][];
        int n4 = 0;
        for (int j = 0; j < short1; ++j)
        {
            final int n5 = j << 2;
            readQuad(dataInputStream, dataC, n5);
            boolean b;
            if (b = dataInputStream.readBoolean())
            {
                setFlag(flagsA, j);
            }
            if (b)
            {
                readQuad(dataInputStream, dataA, n5);
            }
            if (b = dataInputStream.readBoolean())
            {
                setFlag(flagsB, j);
            }
            if (b)
            {
                readQuad(dataInputStream, dataB, n5);
            }
            final short short2 = dataInputStream.readShort();
            rowLengths[j] = (byte)short2;
            rowOffsets[j] = (short)n4;
            n4 += short2;
            final short[] array2 = new short[short2 << 2];
            array[j] = array2;
            n2 += short2 << 2;
            for (int k = 0; k < short2; ++k)
            {
                final int n6 = k << 2;
                array2[n6] = dataInputStream.readShort();
                array2[n6 + 1] = (short)dataInputStream.readByte();
                array2[n6 + 2] = dataInputStream.readShort();
                array2[n6 + 3] = dataInputStream.readShort();
            }
        }
        cells = new short[n2];
        n2 = 0;
        for (int l = 0; l < short1; ++l)
        {
            for (int n7 = array[l].length, n8 = 0; n8 < n7; ++n8)
            {
                cells[n2] = array[l][n8];
                ++n2;
            }
        }
        final short short3 = dataInputStream.readShort();
        groupSizes = new byte[short3];
        groupOffsets = new short[short3];
        short n9 = 0;
        final short[][][] array3 = new short[short3][][];
        for (int n10 = 0; n10 < short3; ++n10)
        {
            dataInputStream.readUTF();
            final short short4 = dataInputStream.readShort();
            groupSizes[n10] = (byte)short4;
            groupOffsets[n10] = n9;
            n9 += short4;
            final short[][] array4 = new short[short4][];
            array3[n10] = array4;
            for (int n11 = 0; n11 < short4; ++n11)
            {
                (array4[n11] = new short[2])[0] = (short)dataInputStream.readByte();
                array4[n11][1] = dataInputStream.readShort();
            }
        }
        partValues = new short[n9];
        partIds = new byte[n9];
        for (int n12 = 0; n12 < short3; ++n12)
        {
            final short n13 = (short)groupSizes[n12];
            final short n14 = groupOffsets[n12];
            for (int n15 = 0; n15 < n13; ++n15)
            {
                partIds[n14 + n15] = (byte)array3[n12][n15][0];
                partValues[n14 + n15] = array3[n12][n15][1];
            }
        }
        dataInputStream.close();
    }
    
    private void readFrames(DataInputStream inputStream)
        throws IOException
    {
        final short short1;
        // Each frame takes four shorts; the last two keep only their low byte.
        final int n = (short1 = inputStream.readShort()) << 1;
        frameCoords = new short[n];
        frameSizes = new byte[n];
        for (int i = 0; i < short1; ++i)
        {
            final int n2 = i << 1;
            frameCoords[n2] = inputStream.readShort();
            frameCoords[n2 + 1] = inputStream.readShort();
            frameSizes[n2] = (byte)inputStream.readShort();
            frameSizes[n2 + 1] = (byte)inputStream.readShort();
        }
    }
    
    /**
     * Per row: a dataC quad, then a flag and an optional dataA quad, then a flag and an optional
     * dataB quad, then the cell count and the cells. Rows are collected first and copied into
     * cells once the total size is known.
     */
    private void readRows(DataInputStream inputStream)
        throws IOException
    {
        final short n = inputStream.readShort();
        rowLengths = new byte[n];
        rowOffsets = new short[n];
        // One int holds 32 flag bits, so 40 rows need (40 >> 5) + 1 = 2 words.
        flagsA = new int[(n >> 5) + 1];
        flagsB = new int[(n >> 5) + 1];
        dataA = new byte[n << 2];
        dataB = new byte[n << 2];
        dataC = new byte[n << 2];
        int n2 = 0;
        final short[][] array = new short[n][];
        int n3 = 0;
        for (int i = 0; i < n; ++i)
        {
            final int n4 = i << 2;
            readQuad(inputStream, dataC, n4);
            boolean b;
            if (b = inputStream.readBoolean())
            {
                setFlag(flagsA, i);
            }
            if (b)
            {
                readQuad(inputStream, dataA, n4);
            }
            if (b = inputStream.readBoolean())
            {
                setFlag(flagsB, i);
            }
            if (b)
            {
                readQuad(inputStream, dataB, n4);
            }
            final short short1 = inputStream.readShort();
            rowLengths[i] = (byte)short1;
            // Running cell index. With rows of 3 and 2 cells the offsets are 0 and 3, and cells
            // holds 20 shorts.
            rowOffsets[i] = (short)n3;
            n3 += short1;
            final short[] array2 = new short[short1 << 2];
            array[i] = array2;
            n2 += short1 << 2;
            for (int j = 0; j < short1; ++j)
            {
                final int n5 = j << 2;
                array2[n5] = inputStream.readShort();
                // The mode value is a single byte in the stream, unlike the other three shorts.
                array2[n5 + 1] = (short)inputStream.readByte();
                array2[n5 + 2] = inputStream.readShort();
                array2[n5 + 3] = inputStream.readShort();
            }
        }
        cells = new short[n2];
        n2 = 0;
        // Rows are copied in order, so cell c of row r starts at (rowOffsets[r] + c) * 4.
        for (int k = 0; k < n; ++k)
        {
            for (int n6 = array[k].length, n7 = 0; n7 < n6; ++n7)
            {
                cells[n2] = array[k][n7];
                ++n2;
            }
        }
    }
    
    /**
     * Each value is stored as a short, but only its low byte is kept.
     */
    private static void readQuad(final DataInputStream dataInputStream, final byte[] array, final int n)
        throws IOException
    {
        array[n] = (byte)dataInputStream.readShort();
        array[n + 1] = (byte)dataInputStream.readShort();
        array[n + 2] = (byte)dataInputStream.readShort();
        array[n + 3] = (byte)dataInputStream.readShort();
    }
    
    private static boolean isFlagSet(final int[] array, final int n)
    {
        // Bit n lives in word n >> 5 at bit n & 31; n = 37 means word 1, bit 5.
        return (array[n >> 5] >> (n & 0x1F) & 0x1) != 0x0;
    }
    
    private static void setFlag(final int[] array, final int n)
    {
        array[n >> 5] |= 1 << (n & 0x1F);
    }
    
    /**
     * Same flattening as readRows: each entry holds an id byte and a row index.
     */
    private void readGroups(DataInputStream inputStream)
        throws IOException
    {
        final short short1 = inputStream.readShort();
        groupSizes = new byte[short1];
        groupOffsets = new short[short1];
        short n = 0;
        final short[][][] array = new short[short1][][];
        for (int i = 0; i < short1; ++i)
        {
            // The group name is read only to advance the stream; it is not kept.
            inputStream.readUTF();
            final short short2 = inputStream.readShort();
            groupSizes[i] = (byte)short2;
            groupOffsets[i] = n;
            n += short2;
            final short[][] array2 = new short[short2][];
            array[i] = array2;
            for (int j = 0; j < short2; ++j)
            {
                (array2[j] = new short[2])[0] = (short)inputStream.readByte();
                array2[j][1] = inputStream.readShort();
            }
        }
        partValues = new short[n];
        partIds = new byte[n];
        for (int k = 0; k < short1; ++k)
        {
            final short n2 = (short)groupSizes[k];
            final short n3 = groupOffsets[k];
            for (int l = 0; l < n2; ++l)
            {
                partIds[n3 + l] = (byte)array[k][l][0];
                partValues[n3 + l] = array[k][l][1];
            }
        }
    }
    
    public final int getGroupSize(final int n)
    {
        if (n >= groupSizes.length)
        {
            return 0;
        }
        return groupSizes[n];
    }
    
    public final int getPartId(final int n, final int n2)
    {
        final short n3 = groupOffsets[n];
        return partIds[n3 + n2];
    }
    
    public final void draw(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final SpriteAnimation spriteAnimation)
    {
        // Resolves the group entry to a row, then draws that row's cells in order. Each step moves
        // four shorts ahead.
        for (int partValue = getPartValue(n, n2), n5 = rowOffsets[partValue] << 2, n6 = 0; n6 < rowLengths[partValue]; ++n6)
        {
            drawCell(graphics, n5, n3, n4, spriteAnimation);
            n5 += 4;
        }
    }
    
    private int getPartValue(final int n, final int n2)
    {
        final short n3 = groupOffsets[n];
        return partValues[n3 + n2];
    }
    
    private void drawCell(final Graphics graphics, final int n, final int n2, final int n3, final SpriteAnimation spriteAnimation)
    {
        final short n4 = cells[n];
        final short n5 = cells[n + 1];
        final short n6 = cells[n + 2];
        final short n7 = cells[n + 3];
        // An offset of 255 marks a cell that is skipped entirely.
        if (n6 == 255 || n7 == 255)
        {
            return;
        }
        // Graphics anchors: 20 is TOP|LEFT, 36 BOTTOM|LEFT, 24 TOP|RIGHT and 40 BOTTOM|RIGHT. The
        // corner follows the mode value, which is also passed on unchanged.
        int anchor = 20;
        switch (n5)
        {
            case 1:
                anchor = 36;
                break;
            case 2:
                anchor = 24;
                break;
            case 3:
                anchor = 40;
                break;
            case 4:
                anchor = 20;
                break;
            case 5:
                anchor = 24;
                break;
            case 6:
                anchor = 36;
                break;
            case 7:
                anchor = 40;
                break;
        }
        final int n8 = n4 << 1;
        if (spriteAnimation.singleImage)
        {
            ResourceUtil.drawRegionOrImage(graphics, spriteAnimation.image, frameCoords[n8], frameCoords[n8 + 1], frameSizes[n8] & 0xFF, frameSizes[n8 + 1] & 0xFF, n5, n2 + n6, n3 + n7, anchor);
        }
        else
        {
            // Low 16 bits pick the image. The high 16 bits, signed, are subtracted from the frame
            // y. An entry of 0x00300002 uses images[2] and a y 48 lower.
            final int n9 = spriteAnimation.frameHitTable[n4] & 0xFFFF;
            ResourceUtil.drawRegionOrImage(graphics, spriteAnimation.images[n9], frameCoords[n8], frameCoords[n8 + 1] - (spriteAnimation.frameHitTable[n4] >> 16), frameSizes[n8] & 0xFF, frameSizes[n8 + 1] & 0xFF, n5, n2 + n6, n3 + n7, anchor);
        }
    }
    
    public final Rect readDataC(final int n, final int n2, final Rect rect)
    {
        // dataC is read for every row, so it needs no flag check.
        unpack(dataC, getPartValue(n, n2), rect);
        return rect;
    }
    
    public final Rect readDataB(final int n, final int n2, final Rect rect)
    {
        final int partValue = getPartValue(n, n2);
        // Rows without the flag have no dataB quad in the stream, so an empty rect is returned.
        if (!isFlagSet(flagsB, partValue))
        {
            rect.setEmpty();
            return rect;
        }
        unpack(dataB, partValue, rect);
        return rect;
    }
    
    public final Rect readDataA(final int n, final int n2, final Rect rect)
    {
        final int partValue = getPartValue(n, n2);
        // Rows without the flag have no dataA quad in the stream, so an empty rect is returned.
        if (!isFlagSet(flagsA, partValue))
        {
            rect.setEmpty();
            return rect;
        }
        unpack(dataA, partValue, rect);
        return rect;
    }
    
    private static void unpack(final byte[] array, final int n, final Rect rect)
    {
        final int n2 = n << 2;
        // The bytes are signed, so stored values range from -128 to 127.
        rect.set(array[n2], array[n2 + 1], array[n2 + 2], array[n2 + 3]);
    }
}
