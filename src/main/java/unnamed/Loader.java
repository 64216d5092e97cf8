/*
 * Serves two roles. As an Evaluator it passes its fixed index, with the frame and argument count,
 * to the owner's handleScriptCommand. As a Runnable it invokes primary through the shared script
 * runtime and, if that throws, secondary.
 */
package unnamed;

public final class Loader implements Runnable, Evaluator {
	private GameScreen2 owner;
	private int index;
	private Object primary;
	private Object secondary;

	public Loader(GameScreen2 owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	private Loader(GameScreen2 owner, Object primary, Object secondary) {
		this.owner = owner;
		this.primary = primary;
		this.secondary = secondary;
	}

	public final void run() {
		try {
			if (GameScreen2.scriptRuntime == null || primary == null) {
				return;
			}
			GameScreen2.scriptRuntime.invoke(primary, new Object[0]);
		} catch (Exception e) {
			if (GameScreen2.scriptRuntime != null && secondary != null) {
				GameScreen2.scriptRuntime.invoke(secondary, new Object[0]);
			}
		}
	}

	public final int evaluate(StackFrame frame, int nArgs) {
		return owner.handleScriptCommand(index, frame, nArgs);
	}
}
