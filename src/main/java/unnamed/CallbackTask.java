/*
 * Runnable wrapper for one deferred script call: run invokes the callback with no extra arguments,
 * and does nothing when the callback or the first argument is null.
 */
package unnamed;

final class CallbackTask implements Runnable {
	// Dispatches arg to the callback, falling back to errorArg if that fails.
	private final LuaThread callback;
	private final Object arg;
	private final Object errorArg;
	private GameScreen2 owner;

	CallbackTask(GameScreen2 owner, LuaThread callback, Object arg, Object errorArg) {
		this.callback = callback;
		this.arg = arg;
		this.errorArg = errorArg;
	}

	public final void run() {
		try {
			if (callback == null || arg == null) {
				return;
			}
			callback.invoke(arg, new Object[0]);
		} catch (Exception e) {
			// An exception thrown by this second call is not caught and leaves run.
			if (callback != null && errorArg != null) {
				callback.invoke(errorArg, new Object[0]);
			}
		}
	}
}
