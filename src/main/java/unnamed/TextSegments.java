package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextSegments
{
	public char[] text;
	public int[] segmentRanges;
	public int maxWidth;

	/**
	 * '&' splits the text into (start, length) pairs, e.g. "ab&c" gives [0,2,3,1]. A trailing
	 * empty segment is dropped.
	 */
	public final void read(DataInputStream din) throws IOException
	{
		text = din.readUTF().toCharArray();
		int segCount = 0;
	int lineHead = 0;
	int lineLen = 0;
	// At most one segment per '&' and one after the last.
	int[] buf = new int[(text.length + 1) * 2];

	int n = text.length;
	for (int i = 0; i < n; ++i)
		{
		if (text[i] == '&') {
				buf[segCount++] = lineHead;
				buf[segCount++] = lineLen;
				lineHead = i + 1;
				lineLen = 0;
			}
		else
				++lineLen;
		}

	if (lineLen > 0) {
			buf[segCount++] = lineHead;
			buf[segCount++] = lineLen;
		}

	segmentRanges = new int[segCount];
	System.arraycopy(buf, 0, segmentRanges, 0, segCount);
	maxWidth = din.readInt();
	din.readUTF(); // unused
	}
}
