package unnamed;

/** Boxes and unboxes the runtime's numbers, which are Integers. */
public final class Ints {
	public static Integer boxInt(int i) {
		return new Integer(i);
	}

	public static int unboxInt(Object o) {
		return ((Integer) o).intValue();
	}
}
