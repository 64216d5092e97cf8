package unnamed;

import java.lang.ref.WeakReference;

/** 哈希表（键可为数字、字符串或对象，可选弱键/弱值） */
public final class WeakTable implements DataStore {
	
	/** 哈希表最小大小，必须为2的幂（>= 4） */
	private static final int MIN_CAPACITY = 4;

	/** 将参数上取整为2的幂，最小为 MIN_CAPACITY */
	private static int roundUpPowerOfTwo(int i) {
		// Any request below MIN_CAPACITY, including zero and negatives, yields MIN_CAPACITY.
		if (i < MIN_CAPACITY) {
			return MIN_CAPACITY;
		}
		// Decrementing first keeps exact powers of two unchanged: 8 becomes 7, smears to 7,
		// returns 8, while 5 becomes 4, smears to 7, returns 8. Inputs above 2^30 wrap to
		// Integer.MIN_VALUE.
		i--;
		i |= i >> 1;
		i |= i >> 2;
		i |= i >> 4;
		i |= i >> 8;
		i |= i >> 16;
		return i + 1;
	}

	/** 数组部分：键与值数组（键值对索引对应） */
	private Object[] keys, values;

	/** 哈希部分：用于处理冲突的链表 */
	private int[] nextIndex;

	/** 空槽位的位置，用于插入新元素 */
	private int freeSlot;

	/** 标志位：是否为弱键/弱值 */
	private boolean weakKeys, weakValues;

	/** 构造函数：参数被忽略，始终使用最小大小 */
	private WeakTable(int capacity) {
		capacity = roundUpPowerOfTwo(MIN_CAPACITY);
		keys = new Object[capacity];
		values = new Object[capacity];
		nextIndex = new int[capacity];
		// freeSlot starts one past the last index because insert pre-decrements it while scanning
		// downward for an empty slot.
		freeSlot = capacity;
	}

	/** 内部方法：按 'size'（上取整为2的幂）重建空表 */
	private void resize(int size) {
		size = roundUpPowerOfTwo(size);
		keys = new Object[size];
		values = new Object[size];
		nextIndex = new int[size];
		freeSlot = size;
	}

	/** 默认构造函数 */
	public WeakTable() {
		this(MIN_CAPACITY);
	}

	/** 计算键的哈希值 */
	private int hash(Object key) {
		// Masking replaces modulo only because the length is always a power of two; for example,
		// Integer 13 in a table of 8 lands at 5.
		int capacityMask = keys.length - 1;
		int hash;
		if (key instanceof Integer) {
			hash = (Ints.unboxInt(key) == 0 ? 0 : key.hashCode());
		} else if (key instanceof String) {
			hash = key.hashCode();
		} else {
			// Keys other than Integer and String hash by identity, matching the == comparison in
			// find.
			hash = System.identityHashCode(key);
		}
		return hash & capacityMask;
	}

	/** 弱引用映射到对象 */
	private final Object unwrap(Object v) {
		// Null, String, Integer, Boolean and Evaluator values are stored directly even in weak
		// mode, so they are never cleared.
		if (!isCollectable(v)) {
			return v;
		} else {
			// After the referent is collected this yields null, and getKey then treats the slot as
			// empty.
			return ((WeakReference) v).get();
		}
	}

	/** 对象映射到弱引用 */
	private final Object wrap(Object v) {
		if (!isCollectable(v)) {
			return v;
		} else {
			return new WeakReference(v);
		}
	}

	/** 判断对象是否可被垃圾回收（即是否可作为弱引用） */
	private static boolean isCollectable(Object o) {
		if (o == null) {
			return false;
		} else if (o instanceof String) {
			return false;
		} else if (o instanceof Integer) {
			return false;
		} else if (o instanceof Boolean) {
			return false;
		} else if (o instanceof Evaluator) {
			return false;
		} else {
			return true;
		}
	}

	/** 获取指定索引的键 */
	private Object getKey(int index) {
		Object o = keys[index];
		if (weakKeys) {
			o = unwrap(o);
		}
		return o;
	}

	/** 设置指定索引的键 */
	private final void setKey(int index, Object k) {
		if (weakKeys) {
			k = wrap(k);
		}
		keys[index] = k;
	}

	/** 获取指定索引的值 */
	private Object getValue(int index) {
		Object v = values[index];
		if (weakValues) {
			v = unwrap(v);
		}
		return v;
	}

	/** 设置指定索引的值 */
	private void setValue(int index, Object v) {
		if (weakValues) {
			v = wrap(v);
		}
		values[index] = v;
	}

	/**
	 * Finds the numerical index in 'keys' such that keys[index]
	 * .equals(key)
	 * <p>
	 * 查找 'keys' 中使 keys[index].equals(key) 成立的索引
	 */
	private int find(Object key, int index) {
		// index is the key's main position. Chains link through nextIndex and end at -1, and an
		// empty main position means the key is absent. A collected weak key still holds its
		// link, so the chain is followed past it.
		if (keys[index] == null) {
			return -1;
		}
		Object v = getKey(index);
		if (key instanceof Integer) {
			int j = Ints.unboxInt(key);
			// Integer keys compare by value, because two boxes of the same number may be different
			// objects.
			while (!(v instanceof Integer) || j != Ints.unboxInt(v)) {
				if ((index = nextIndex[index]) == -1) {
					return -1;
				}
				v = getKey(index);
			}
		} else if (key instanceof String) {
			while (!key.equals(v)) {
				if ((index = nextIndex[index]) == -1) {
					return -1;
				}
				v = getKey(index);
			}
		} else {
			// Remaining keys match only the identical object.
			while (key != v) {
				if ((index = nextIndex[index]) == -1) {
					return -1;
				}
				v = getKey(index);
			}
		}
		return index;
	}

	/** 创建一个新的 key-value 对并返回存储该对的数组索引。必要时自动扩容 */
	private int insert(Object key, int index) {
		while (true) {
			Object current = getKey(index);
			// The main position is free, so the key starts a new one-element chain. A collected
			// weak key's slot is taken over with its link, so the keys chained after it stay.
			if (current == null) {
				if (keys[index] == null) {
					nextIndex[index] = -1;  // collision chain is null
				}
				setKey(index, key);
				return index;
			}

			// Running below index 0 throws, which is the only signal that the table is full. Slots
			// above freeSlot, and collected weak keys' slots that may sit in a chain, are not reused
			// until the arrays are rebuilt.
			try {
				while (keys[--freeSlot] != null);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// table full -- needs to be resized
				boolean oldWeakKeys = weakKeys;
				// Weak mode is switched off so the arrays hold plain objects. Collected entries
				// unwrap to null and are dropped from the count and the copy.
				boolean oldWeakValues = weakValues;
				setFlags(false, false);  // disable weak while rehashing
				Object oldKeys[] = keys;
				Object oldValues[] = values;
				int oldCapacity = oldKeys.length;
				int count = 0;
				for (int i = oldCapacity; i-- > 0;) {
					if (keys[i] != null && values[i] != null) {
						count++;
					}
				}
				int newCapacity = roundUpPowerOfTwo(count);
				// Doubling leaves free slots afterwards; for example, 5 live entries give 8, then
				// 16.
				newCapacity *= 2;  // ensure a free slot after rehashing
				keys = new Object[newCapacity];
				values = new Object[newCapacity];
				nextIndex = new int[newCapacity];
				freeSlot = newCapacity;
				// reinsert elements into new arrays:
				for (int i = oldCapacity; i-- > 0;) {
					Object key_i;
					if ((key_i = oldKeys[i]) != null && oldValues[i] != null) {
						putEntry(key_i, oldValues[i]);
					}
				}
				// Restoring the flags after reinsertion re-wraps the new arrays.
				setFlags(oldWeakKeys, oldWeakValues);
				// The capacity changed, so the main position is recomputed and the insert retried.
				index = hash(key);
				continue;
			}

			// The occupant's own hash is its main position.
			int prev = hash(current);
			if (prev == index) {
				// new key goes in "secondary position"
				setKey(freeSlot, key);
				// The occupant owns this position, so the new key is linked directly after the
				// chain head.
				nextIndex[freeSlot] = nextIndex[index];
				nextIndex[index] = freeSlot;
				return freeSlot;
			}

			// move "mainposition" key to freeslot (and corresponding value)
			keys[freeSlot] = keys[index];
			// The occupant belongs to another chain. It moves in stored form, already wrapped, and
			// the new key takes its own main position.
			values[freeSlot] = values[index];
			nextIndex[freeSlot] = nextIndex[index];

			// place the new key at mainindex
			setKey(index, key);
			nextIndex[index] = -1;

			// adjust chain:
			while (true) {
				// Walk the occupant's chain from its main position to the link pointing at index
				// and redirect it to the moved copy.
				int next = nextIndex[prev];
				if (next == index) {
					nextIndex[prev] = freeSlot;
					break;
				}
				prev = next;
			}
			return index;
		}
	}

	/** 重建哈希表：容量取现有元素数上取整为2的幂后的2倍，并重新插入所有元素 */
	private void rehash() {
		boolean oldWeakKeys = weakKeys;
		boolean oldWeakValues = weakValues;
		setFlags(false, false);  // disable weak while rehashing
		Object oldKeys[] = keys;
		Object oldValues[] = values;
		int oldCapacity = oldKeys.length;
		int count = 0;
		for (int i = oldCapacity; i-- > 0;) {
			if (keys[i] != null && values[i] != null) {
				count++;
			}
		}
		int newCapacity = roundUpPowerOfTwo(count);
		newCapacity *= 2;
		keys = new Object[newCapacity];
		values = new Object[newCapacity];
		nextIndex = new int[newCapacity];
		freeSlot = newCapacity;
		// reinsert elements into new arrays:
		for (int i = oldCapacity; i-- > 0;) {
			Object key_i;
			if ((key_i = oldKeys[i]) != null && oldValues[i] != null) {
				putEntry(key_i, oldValues[i]);
			}
		}
		setFlags(oldWeakKeys, oldWeakValues);
	}

	/** 插入 (key,value) 对，使用已有空间或根据需要增大空间 */
	public final void putEntry(Object key, Object value) {
		// A null key fails checkArg with "table index is nil".
		checkKey(key);  // null-checks key
		int i = hash(key);
		int e;
		if ((e = find(key, i)) >= 0) {
			// fast-path assignment to existing entry:
			setValue(e, value);  // overwrite existing key-value pair
		} else {
			// The caller of insert always sets the value. A null value leaves the key in place,
			// but lookup, nextKey and rebuilds treat it as absent.
			i = insert(key, i);
			setValue(i, value);
		}
	}

	/** 在表中查找 'key' 并返回其值 */
	public final Object lookup(Object key) {
		checkKey(key);  // null-checks key
		Object object = null;
		int index = find(key, hash(key));
		if (index >= 0) {
			object = getValue(index);
		}
		return object;
	}

	/** 检查 key 非空 */
	private static void checkKey(Object key) {
		LibraryFunction.checkArg(key != null, "table index is nil");
	}

	/** 下一个键值对，空键表示首个 */
	public final Object nextKey(Object key) {
		// Iteration follows array order, not insertion order. A key that is not found fails with
		// "invalid key to 'next'", and null is returned after the last entry.
		int start = 0;  // start at beginning of keys array
		if (key != null) {
			int index = find(key, hash(key));
			LibraryFunction.checkArg(index + 1 > 0, "invalid key to 'next'");
			start = index + 1;
		}
		for (int i = start; i != keys.length; ++i) {
			Object object = getKey(i);
			if (object != null && getValue(i) != null) {
				return object;
			}
		}
		return null;
	}

	/**
	 * 返回表的长度。（表示一个数组，这段代码是从 1 到 length 之间的
	 * 无记忆二分搜索，用于寻找第一个 nil 值，返回下标 - 1）
	 */
	public final int size() {
		// Binary search over integer keys 1..capacity for some n with n set and n+1 unset. With
		// 1..3 set and capacity 8, the probes are 4, 2, 3, giving 3.
		int searchEnd = keys.length;
		int lastTrue = 0;
		while (lastTrue < searchEnd) {
			// Adding 1 rounds the midpoint up so that probe is always greater than lastTrue and
			// the loop progresses.
			int probe = (searchEnd + lastTrue + 1) >> 1;
			if (lookup(Ints.boxInt(probe)) != null) {
				lastTrue = probe;
			} else {
				searchEnd = probe - 1;
			}
		}
		return lastTrue;
	}

	/** 计算 'key' 的哈希值 */
	private static int hashOf(Object key) {
		if (key instanceof Integer) {
			return Ints.unboxInt(key) == 0 ? 0 : key.hashCode();
		} else if (key instanceof String) {
			return key.hashCode();
		} else {
			return System.identityHashCode(key);
		}
	}

	/** 将 weakKeys 和 weakValues 标志设置为给定值。如果更改，则必要时转换哈希表中的键或值 */
	public final void setFlags(boolean weakKeys, boolean weakValues) {
		// Existing entries are converted in place. Turning weak mode off replaces each reference
		// with its current referent, or null if it was collected.
		if (weakKeys != this.weakKeys) {
			convertAll(keys, weakKeys);
			this.weakKeys = weakKeys;
		}
		if (weakValues != this.weakValues) {
			convertAll(values, weakValues);
			this.weakValues = weakValues;
		}
	}

	/** 用包装或解包的弱引用替换所有对象 */
	private void convertAll(Object[] array, boolean wrapElements) {
		for (int i = array.length - 1; i >= 0; i--) {
			Object v = array[i];
			array[i] = (wrapElements ? wrap(v) : unwrap(v));
		}
	}

	/** 获取指定索引的值 */
	public final Object getItem(int i) {
		return lookup(Ints.boxInt(i));
	}

	/** 设置指定索引的值 */
	public final void setItem(int i, Object value) {
		putEntry(Ints.boxInt(i), value);
	}
	
}
