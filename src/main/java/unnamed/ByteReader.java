/*
 * Reads big-endian values from a byte array through the cursor in position, which each read
 * advances by the bytes it consumes, while setData and reset move it back to zero. A read past the
 * end throws from the array access.
 */
package unnamed;

public final class ByteReader
{
    public byte[] data;
    public int position;
    
    public ByteReader()
    {
    }
    
    public ByteReader(final byte[] data)
    {
        setData(data);
    }
    
    public final void setData(final byte[] data)
    {
        this.data = data;
        position = 0;
    }
    
    public final void reset()
    {
        position = 0;
    }
    
    public final byte readByte()
    {
        return data[position++];
    }
    
    public final short readShort()
    {
        // Masking stops the low byte from sign-extending: bytes 0x12 0x34 give 0x1234, and 0xFF
        // 0xFE give -2.
        final short value = (short)((short)((data[position] & 0xFF) << 8) | (data[position + 1] & 0xFF));
        position += 2;
        return value;
    }
    
    public final int readInt()
    {
        final int value = (data[position] & 0xFF) << 24 | (data[position + 1] & 0xFF) << 16 | (data[position + 2] & 0xFF) << 8 | (data[position + 3] & 0xFF);
        position += 4;
        return value;
    }
    
    public final String readUTF()
    {
        final String result;
        try
        {
            // The prefix counts bytes, not characters, and is a signed short; if decoding throws,
            // position has already moved past the prefix.
            final int length = readShort();
            final String text = new String(data, position, length, "UTF-8");
            position += length;
            result = text;
        }
        catch (Throwable nested)
        {
            throw rethrowUnchecked(nested);
        }
        return result;
    }
    
    public final void skip(final int n)
    {
        position += n;
    }
    
    public final boolean readBoolean()
    {
        // Only the byte value 1 reads as true.
        return readByte() == 1;
    }
    
    public final char readChar()
    {
        // The high byte needs no mask because the char cast drops the sign-extended bits above bit
        // 15.
        final char c = (char)((char)(data[position] << 8) | (data[position + 1] & 0xFF));
        position += 2;
        return c;
    }
    
    public final byte readByteValue()
    {
        return readByte();
    }
    
    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
