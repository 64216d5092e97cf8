/*
 * Declares a store contract mapping keys to values, indexed items, key iteration and
 * weak-reference flags.
 */
package unnamed;

public interface DataStore {
    void putEntry(Object key, Object value);

    Object lookup(Object key);

    void setItem(int index, Object item);

    Object getItem(int index);

    Object nextKey(Object key);

    int size();

    void setFlags(boolean weakKeys, boolean weakValues);
}
