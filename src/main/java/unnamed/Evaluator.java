package unnamed;

public interface Evaluator {
    /**
     * Runs with nArgs arguments on the given frame; returns the number of results it pushed.
     */
    public abstract int evaluate(StackFrame frame, int nArgs);
}
