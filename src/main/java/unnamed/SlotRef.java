package unnamed;

/**
 * Holds its own value while thread is null; otherwise reads and writes thread.stack[index].
 */
public final class SlotRef {
    public LuaThread thread;
    public int index;
    public Object value;

    public final Object getValue() {
        if (thread == null) {
            return value;
        }
        return thread.stack[index];
    }

    public final void setValue(Object obj) {
        if (thread == null) {
            value = obj;
        } else {
            thread.stack[index] = obj;
        }
    }
}
