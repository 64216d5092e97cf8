/*
 * Maps short keys to objects through two parallel arrays kept in ascending key order, so lookups
 * can search by halving. put doubles both arrays when full, then either replaces the value of an
 * existing key or shifts later entries right to insert. remove shifts them left. size counts the
 * used slots, which keyAt and valueAt index directly.
 */
package unnamed;

public final class ShortKeyMap
{
	private short[] keys;
	private Object[] values;
	public int size;

	public ShortKeyMap(int initialCapacity)
	{
		// Zero or negative capacities fall back to 10, so the doubling in put never starts from an
		// empty array.
		if (initialCapacity <= 0)
			initialCapacity = 10;
		allocate(initialCapacity);
	}

	public ShortKeyMap() {
		allocate(10);
	}

	private void allocate(int cap)
	{
		keys = new short[cap];
		values = new Object[cap];
		size = 0;
	}

	/**
	 * Searches the whole array, so the result is only meaningful when every slot holds sorted
	 * data.
	 */
	public static int indexOfKey(short[] sorted, short key)
	{
		return binarySearch(sorted, sorted.length, key);
	}

	private static int binarySearch(short[] arr, int count, short key)
	{
		int lo = 0;
		int hi = count - 1;

		while (lo <= hi) {
			if (arr[lo] == key) return lo;
			if (arr[hi] == key) return hi;
			int mid = (lo + hi) >> 1;
			if (arr[mid] == key) return mid;
			// Besides halving, each step also drops the end that was just checked. For example,
			// with keys [2,5,9] and key 9, hi matches at once and 2 is returned.
			if (arr[mid] > key) {
				lo++;
				hi = mid - 1;
			} else {
				lo = mid + 1;
				hi--;
			}
		}
		return -1;
	}

	public final void put(short key, Object value)
	{
		// Grow arrays if needed
		if (size >= keys.length) {
			int oldCap = keys.length;
			int newCap = oldCap << 1;
			short[] newKeys = new short[newCap];
			System.arraycopy(keys, 0, newKeys, 0, oldCap);
			Object[] newVals = new Object[newCap];
			System.arraycopy(values, 0, newVals, 0, oldCap);
			keys = null;
			keys = newKeys;
			values = null;
			values = newVals;
		}

		if (size == 0) {
			keys[0] = key;
			values[0] = value;
			size++;
			return;
		}

		// Binary search for existing key
		int idx = binarySearch(keys, size, key);
		if (idx >= 0) {
			values[idx] = value;
			return;
		}

		// Find the sorted insertion point
		int insertAt = -1;
		// A linear scan finds the first larger key. -1 means the new key goes after all the
		// others.
		for (int i = 0; i < size; i++) {
			if (keys[i] > key) {
				insertAt = i;
				break;
			}
		}

		if (insertAt >= 0) {
			// shift right
			for (int i = size - 1; i >= insertAt; i--) {
				keys[i + 1] = keys[i];
				values[i + 1] = values[i];
			}
			keys[insertAt] = key;
			values[insertAt] = value;
			size++;
		} else {
			keys[size] = key;
			values[size] = value;
			size++;
		}
	}

	public final Object get(short key)
	{
		int idx = binarySearch(keys, size, key);
		return idx < 0 ? null : values[idx];
	}

	public final void remove(short key)
	{
		int idx = binarySearch(keys, size, key);
		if (idx < 0) return;

		// Shift left
		for (int i = idx; i < size - 1; i++) {
			keys[i] = keys[i + 1];
			values[i] = values[i + 1];
		}
		values[size - 1] = null;
		size--;
	}

	public final short keyAt(int index)
	{
		return keys[index];
	}

	public final Object valueAt(int index)
	{
		return values[index];
	}

	public final void clear()
	{
		for (int i = 0; i < size; i++) {
			values[i] = null;
			keys[i] = 0;
		}
		size = 0;
	}
}
