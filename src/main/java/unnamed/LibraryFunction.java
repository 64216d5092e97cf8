package unnamed;

/**
 * The runtime's "rs" function: rs(name) reads the value stored in RMS under name (nil when none
 * is stored); rs(name, value) stores value there.
 */
public final class LibraryFunction implements Evaluator {
	/** Fails the current call with message when ok is false. */
	public static void checkArg(boolean ok, String message) {
		if (!ok) {
			throw new RuntimeException(message);
		}
	}

	public final int evaluate(StackFrame frame, int nArgs) {
		checkArg(nArgs >= 1, "bad argument #1 to 'rs'");
		RmsStore store = null;
		try {
			// Each name has its own record store; its first record holds the value.
			store = RmsStore.openStore(frame.getString(0), true);
			if (nArgs >= 2) {
				byte[] data = frame.getString(1).getBytes("UTF-8");
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.writeRecord(1, data, 0, data.length);
				}
				return 0;
			}
			if (store.getNumRecords() == 0) {
				return frame.push(null);
			}
			byte[] data = store.readRecord(1);
			// An empty value is stored as an empty record, which reads back as null.
			return frame.push(data == null ? "" : new String(data, "UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		} finally {
			if (store != null) {
				try {
					store.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
