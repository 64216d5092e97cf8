/*
 * Axis-aligned rectangle with inclusive edges, kept normalised so that left <= right and top <=
 * bottom. Integer.MIN_VALUE in left marks it empty. An empty rectangle never intersects anything,
 * and offset leaves it unchanged.
 */
package unnamed;

public final class Rect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Rect() {
		setEmpty();
	}

	public Rect(int l, int t, int r, int b) {
		set(l, t, r, b);
	}

	/**
	 * Reversed corners are swapped, so set(10, 5, 2, 8) gives left 2, right 10, top 5 and bottom
	 * 8.
	 */
	public final void set(int l, int t, int r, int b) {
		if (l < r) {
			left = l;
			right = r;
		} else {
			left = r;
			right = l;
		}
		if (t < b) {
			top = t;
			bottom = b;
		} else {
			top = b;
			bottom = t;
		}
	}

	public final void setEmpty() {
		left = right = top = bottom = 0x80000000;
	}

	public final boolean isEmpty() {
		return left == 0x80000000;
	}

	public final void offset(int dx, int dy) {
		if (left == 0x80000000)
			return;
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}

	public final boolean intersects(Rect other) {
		if (isEmpty() || other.isEmpty())
			return false;
		return left <= other.right && other.left <= right && top <= other.bottom && other.top <= bottom;
	}

	/**
	 * Measures from the later left edge to the earlier right edge. For example, [0,10] and [4,20]
	 * give 10 - 4 = 6. Edges that only touch count as intersecting but give 0.
	 */
	public final int intersectionWidth(Rect other) {
		if (!intersects(other))
			return 0;
		if (left < other.left)
			return Math.min(right, other.right) - other.left;
		return Math.min(right, other.right) - left;
	}

	/**
	 * Works the same way on the vertical axis. For example, tops 0 and 3 with bottoms 8 and 12
	 * give 8 - 3 = 5.
	 */
	public final int intersectionHeight(Rect other) {
		if (!intersects(other))
			return 0;
		if (top < other.top)
			return Math.min(bottom, other.bottom) - other.top;
		return Math.min(bottom, other.bottom) - top;
	}

	public final boolean contains(int px, int py) {
		return left <= px && px <= right && top <= py && py <= bottom;
	}

	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}
}
