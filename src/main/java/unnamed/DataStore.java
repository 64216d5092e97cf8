package unnamed;

/**
 * Holds keyed entries and indexed items behind one interface.
 */
public interface DataStore {
    void putEntry(Object key, Object value);

    Object lookup(Object key);

    void setItem(int index, Object item);

    Object getItem(int index);

    Object convert(Object input);

    int size();

    void setFlags(boolean flag1, boolean flag2);
}
