package unnamed;

public interface Evaluator {
    /**
     * Returns an int computed from the given frame and argument.
     */
    public abstract int evaluate(StackFrame frame, int arg);
}
