package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileMap extends ActorTable {
	private short[] tileOffsets;
	private byte[] tiles;
	private ShortKeyMap tileCache;

	/**
	 * Stream layout: a skipped byte, then a count byte that becomes stride. Each row has a skipped
	 * byte, four entries (flags short, key short, byte count, that many bytes) and a length byte
	 * with that many tile bytes.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		in.read();
		int count = in.read();
		stride = count;
		initOffsets();
		int dataLen = 4 * stride;
		tileCache = new ShortKeyMap(dataLen);
		table = new short[dataLen];
		tileOffsets = new short[stride];
		byte[][] rows = new byte[count][];
		short total = 0;
		for (int i = 0; i < stride; i++) {
			in.read();
			int idx = 0;
			for (int j = 0; j < 4; j++) {
				flags = (short) in.readShort();
				short key = in.readShort();
				// Entry j of row i is stored at j*stride + i. With stride 3, entry 2 of row 1
				// lands at 7.
				table[idx + i] = key;
				byte cnt;
				if ((cnt = in.readByte()) > 0) {
					byte[] buf = new byte[cnt];
					for (int k = 0; k < buf.length; k++) {
						byte b = in.readByte();
						buf[k] = b;
					}
					tileCache.put(key, buf);
				}
				idx += stride;
			}
			byte len = in.readByte();
			byte[] row = rows[i] = new byte[len];
			// Start of each row in the packed tiles array. Rows of 4 and 2 bytes start at 0 and 4.
			tileOffsets[i] = total;
			for (int k = 0; k < len; k++) {
				byte b = in.readByte();
				row[k] = b;
				total = (short) (total + 1);
			}
		}
		if (total == 0) {
			tileOffsets = null;
			tiles = null;
		} else {
			tiles = new byte[total];
			short off = 0;
			for (int i = 0; i < stride; i++) {
				byte[] row = rows[i];
				System.arraycopy(row, 0, tiles, off, row.length);
				off = (short) (off + row.length);
			}
			// flags holds the last entry read, and it is registered only when some tile bytes
			// exist.
			GameData2.getInstance().register(flags);
		}
	}

	public final void bind(Actor ref) {
		byte[] b;
		// A missing key or an index past the cached bytes gives range 0.
		if ((b = (byte[]) tileCache.get(ref.spriteId)) != null && ref.frameIndex < b.length) {
			ref.range = b[ref.frameIndex];
		} else {
			ref.range = 0;
		}
	}

	public final int getValue(int id) {
		short i = getTableEntry(id, 0);
		byte[] result;
		if ((result = (byte[]) tileCache.get(i)) == null) {
			return 0;
		} else {
			return result[0];
		}
	}

	public final int findIndex(int idx, int j) {
		int i;
		if ((i = tileOffsets[idx] + j) >= tiles.length) {
			return 0;
		} else {
			return tiles[i];
		}
	}
}
