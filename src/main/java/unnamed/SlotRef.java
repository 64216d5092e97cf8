package unnamed;

/**
 * Holds its own value while array is null; otherwise reads and writes array.stack[index].
 */
public final class SlotRef {
    public LuaThread array;
    public int index;
    public Object value;

    public final Object getValue() {
        if (array == null) {
            return value;
        }
        return array.stack[index];
    }

    public final void setValue(Object obj) {
        if (array == null) {
            value = obj;
        } else {
            array.stack[index] = obj;
        }
    }
}
