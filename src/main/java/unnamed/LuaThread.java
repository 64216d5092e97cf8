package unnamed;

import java.util.Vector;

/**
 * The runtime state: the value stack shared by all StackFrames, the open SlotRefs into it (in
 * ascending index order) and the environment table.
 */
public final class LuaThread {
	public Object[] stack = new Object[16];
	public int top;
	public Vector openRefs = new Vector();
	public DataStore environment;

	public LuaThread(DataStore environment) {
		this.environment = environment;
	}

	/** The environment: the settings table the archives and the gift-code form read. */
	public final DataStore getSettings() {
		return environment;
	}

	public final void copyStack(int from, int to, int len) {
		System.arraycopy(stack, from, stack, to, len);
	}

	/** Raises the top to newTop when it is lower; never lowers it. */
	public final void ensureTop(int newTop) {
		if (newTop > top) {
			setTop(newTop);
		}
	}

	/** Sets the top, growing the stack as needed and clearing the slots left above it. */
	public final void setTop(int newTop) {
		if (newTop > stack.length) {
			Object[] grown = new Object[Math.max(newTop, stack.length * 2)];
			System.arraycopy(stack, 0, grown, 0, top);
			stack = grown;
		}
		for (int i = newTop; i < top; i++) {
			stack[i] = null;
		}
		top = newTop;
	}

	/**
	 * Calls the Evaluator fn with args on a new frame above the current top. Returns the success
	 * flag followed by fn's results; a failed call gives only FALSE.
	 */
	public final Object[] invoke(Object fn, Object[] args) {
		final int oldTop = top;
		final StackFrame frame = new StackFrame(this);
		frame.base = oldTop;
		frame.extraArgs = args.length;
		try {
			for (int i = 0; i < args.length; i++) {
				frame.push(args[i]);
			}
			final int n = ((Evaluator) fn).evaluate(frame, args.length);
			final Object[] results = new Object[n + 1];
			results[0] = Boolean.TRUE;
			// The results are the top n slots of the frame.
			final int first = frame.getTop() - n;
			for (int i = 0; i < n; i++) {
				results[i + 1] = frame.getSlot(first + i);
			}
			return results;
		} catch (RuntimeException e) {
			return new Object[] {Boolean.FALSE};
		} finally {
			setTop(oldTop);
		}
	}
}
