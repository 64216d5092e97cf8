package unnamed;

final class CallbackTask implements Runnable {
	// Dispatches arg to the callback, falling back to errorArg if that fails.
	private final Listener callback;
	private final Object arg;
	private final Object errorArg;
	private Controller owner;

	CallbackTask(Controller owner, Listener callback, Object arg, Object errorArg) {
		this.callback = callback;
		this.arg = arg;
		this.errorArg = errorArg;
	}

	/**
	 * A null callback or arg does nothing. errorArg is dispatched only when the first dispatch
	 * throws, and a throw from that dispatch is not caught.
	 */
	public final void run() {
		try {
			if (callback == null || arg == null) {
				return;
			}
			callback.dispatch(arg, null);
		} catch (Exception e) {
			if (callback != null && errorArg != null) {
				callback.dispatch(errorArg, null);
			}
		}
	}
}
