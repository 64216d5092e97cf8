package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Index over a packed game-data resource: reads a name+size+offset table
 * from an index file and slices individual entries out of the
 * corresponding package file.
 * <p>
 * Index layout: a short entry count, then per entry a UTF-8 name,
 * an unsigned short size, and an absolute int offset.
 */
public final class PackageIndex {

    /** Lookup from resource name to a boxed {@link Integer} index into the arrays below. */
    private Hashtable indexByName;

    /** Per-entry absolute byte offset inside the package file. */
    private int[] offsets;

    /** Per-entry byte size of each resource. */
    private int[] sizes;

    private int count;

    /** Package path the index was built against (used at read time). */
    private String packagePath;

    /** Entry names parallel to the arrays above (unused). */
    private String[] names;

    private boolean initialized;

    private byte[][] cache;

    public PackageIndex(String indexPath, String dataPath) {
        try {
            readIndex(indexPath);
        } catch (Exception e) {
        }
        // Set even when the index could not be read; indexByName may then be null or partly
        // filled.
        this.packagePath = dataPath;
    }

    /**
     * Parses an on-disk index file into parallel offsets/sizes/names arrays.
     * Wire layout (big-endian): short count, then per entry:
     * UTF name, short size (unsigned), int offset.
     *
     * @param path classpath path of the .idx file
     */
    private void readIndex(String path) throws IOException {
        this.indexByName = new Hashtable();
        DataInputStream in = ResourceUtil.openDataStream(path);
        // First short is the number of entries; each entry adds name, size, offset.
        this.count = in.readShort();
        this.offsets = new int[this.count];
        this.sizes = new int[this.count];
        this.names = new String[this.count];
        for (int i = 0; i < this.count; i++) {
            String name = in.readUTF();
            // Masked to unsigned: a raw -1 gives 65535, the largest entry size.
            this.sizes[i] = in.readShort() & '\uffff';
            // Offset from the start of the package file; readResource skips that many bytes on a
            // freshly opened stream.
            this.offsets[i] = in.readInt();
            this.indexByName.put(name, new Integer(i));
            this.names[i] = name;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads a resource out of the package. After loading the raw bytes it
     * XORs the first 20 bytes with the "pkg" key from the runtime settings.
     *
     * @return the entry's bytes; null when reading fails
     */
    public final byte[] readResource(String entry) {
        Integer index;
        if ((index = (Integer) this.indexByName.get(entry)) == null) {
            // Unknown names throw before the try, so the caller sees the exception instead of
            // null.
            throw new RuntimeException();
        }
        int i = index.intValue();
        byte[] data = null;
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(this.packagePath);
            // skip may skip fewer bytes than asked; a read tells a short skip from the end.
            for (long left = this.offsets[i]; left > 0; ) {
                long skipped;
                if ((skipped = in.skip(left)) <= 0) {
                    if (in.read() < 0) {
                        throw new EOFException();
                    }
                    skipped = 1;
                }
                left -= skipped;
            }
            data = new byte[this.sizes[i]];
            int total = 0;
            // XOR key for the header, taken from the runtime settings.
            int key = (Integer) RmsStore.runtime.getSettings()
                    .lookup("pkg");
            while (total < data.length) {
                int read;
                if ((read = in.read(data, total, data.length - total)) < 0) {
                    throw new EOFException();
                }
                total += read;
            }
            int headerLen = data.length;
            // Only the head is XORed: a 12-byte entry has all 12 bytes XORed, a 100-byte entry
            // only the first 20.
            if (data.length > 20) {
                headerLen = 20;
            }
            for (int k = 0; k < headerLen; k++) {
                // The compound XOR narrows to byte, so only the low 8 bits of the key matter.
                data[k] ^= key;
            }
        } catch (Exception e) {
            data = null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Convenience: wraps {@link #readResource(String)} into a fresh
     * DataInputStream so callers can pull typed numbers straight off the bytes.
     */
    public final DataInputStream openStream(String entry) {
        // An unknown entry throws here too, through readResource.
        ByteArrayInputStream buffer = new ByteArrayInputStream(this.readResource(entry));
        return new DataInputStream(buffer);
    }
}
