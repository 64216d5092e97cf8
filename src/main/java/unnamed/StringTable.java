/*
 * Holds a table of text strings loaded once from the encrypted resource /txt.dat and looked up by
 * short id. getInstance creates the single instance on first use, and that loads the whole table.
 * Lookups find the id's entry and read its slice of the shared character array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class StringTable
{
    private static StringTable instance;
    private short[] keys;
    private short[] offsets;
    private short[] lengths;
    private char[] chars;
    
    public static StringTable getInstance()
    {
        if (instance == null)
        {
            instance = new StringTable();
        }
        return instance;
    }
    
    private StringTable()
    {
        load();
    }
    
    private void load()
    {
        try
        {
            final DataInputStream openDataStream = ResourceUtil.openDataStream("/txt.dat");
            // The file starts with the byte length of the encrypted block, which is read in full
            // and decrypted before parsing.
            final byte[] array = new byte[openDataStream.readShort()];
            openDataStream.readFully(array);
            final byte[] decryptBytes = ResourceUtil.decryptBytes(array);
            try
            {
                openDataStream.close();
            }
            catch (Exception ex)
            {}
            final DataInputStream input = new DataInputStream(new ByteArrayInputStream(decryptBytes));
            final short short1;
            // The decrypted data holds the character count and all characters, then the entry
            // count and, for each entry, its id, start offset and length in chars.
            chars = new char[short1 = input.readShort()];
            for (int i = 0; i < short1; ++i)
            {
                chars[i] = input.readChar();
            }
            final short short2;
            keys = new short[short2 = input.readShort()];
            offsets = new short[short2];
            lengths = new short[short2];
            for (int j = 0; j < short2; ++j)
            {
                keys[j] = input.readShort();
                offsets[j] = input.readShort();
                lengths[j] = input.readShort();
            }
            try
            {
                input.close();
            }
            catch (Exception ex2)
            {}
        }
        catch (Exception ex4)
        {}
    }
    
    public final char[] getChars(final short id)
    {
        final int indexOfKey;
        // A negative index from ShortKeyMap.indexOfKey means the id is absent, so null is
        // returned.
        if ((indexOfKey = ShortKeyMap.indexOfKey(keys, id)) < 0)
        {
            return null;
        }
        final short offset = offsets[indexOfKey];
        final char[] copy;
        // Each call builds a new array, so callers may change it without touching the table.
        final short length = (short)(copy = new char[lengths[indexOfKey]]).length;
        for (int i = 0; i < length; ++i)
        {
            copy[i] = chars[offset + i];
        }
        return copy;
    }
    
    public final void appendTo(final short id, final StringBuffer sb)
    {
        final int indexOfKey;
        if ((indexOfKey = ShortKeyMap.indexOfKey(keys, id)) < 0)
        {
            // An absent id appends nothing.
            return;
        }
        final short offset = offsets[indexOfKey];
        // An entry with offset 10 and length 3 appends chars 10, 11 and 12.
        for (short length = lengths[indexOfKey], i = 0; i < length; ++i)
        {
            sb.append(chars[offset + i]);
        }
    }
}
