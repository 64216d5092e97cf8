package unnamed;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game's RecordStore wrapper, and the embedded script runtime whose settings the archives and
 * the gift-code form read.
 */
public final class RmsStore {
	public static LuaThread runtime;

	/** Creates the runtime; its environment holds the archive key "pkg" and the RMS function "rs". */
	public static void createRuntime() {
		WeakTable settings = new WeakTable();
		settings.putEntry("pkg", Ints.boxInt(0));
		settings.putEntry("rs", new LibraryFunction());
		runtime = new LuaThread(settings);
	}

	private final RecordStore store;

	private RmsStore(RecordStore store) {
		this.store = store;
	}

	public static RmsStore openStore(String name, boolean create) throws RecordStoreException {
		return new RmsStore(RecordStore.openRecordStore(name, create));
	}

	public final int getNumRecords() throws RecordStoreException {
		return store.getNumRecords();
	}

	public final int addRecord(byte[] data, int offset, int length) throws RecordStoreException {
		return store.addRecord(data, offset, length);
	}

	public final RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator,
			boolean keepUpdated) throws RecordStoreException {
		return store.enumerateRecords(filter, comparator, keepUpdated);
	}

	/** The record's bytes; null for an empty record. */
	public final byte[] readRecord(int id) throws RecordStoreException {
		return store.getRecord(id);
	}

	public final void writeRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
		store.setRecord(id, data, offset, length);
	}

	public final void close() throws RecordStoreException {
		store.closeRecordStore();
	}
}
