/*
 * Represents one call frame on a LuaThread's shared value stack. Every index here is relative to
 * base, and top belongs to the thread. A non-null closure marks a Lua function. initCall then
 * prepares its registers, and for vararg functions it moves base above the passed arguments so
 * copyVarargs can read the extras at negative indices. findUpval keeps the thread's openRefs list
 * sorted by ascending absolute index, so that any one slot maps to one reference.
 */
package unnamed;

/* =========================================================================
 *                        StackFrame — 栈帧
 *
 *  操作委托给宿主 LuaThread，自身做绝对索引转换。
 * ========================================================================= */

public final class StackFrame {

	// ── 栈帧状态 ──────────────────────────────────────────────────────────

	/** 所属线程 */
	public LuaThread state;

	/**
	 * Null means the frame runs a non-Lua function. isLuaFunction, initCall and getEnvironment all
	 * branch on this.
	 */
	public Stage closure;

	public int pendingCount;

	/** 本帧在栈上的基址（绝对索引偏移） */
	public int base;

	int count;

	/** 额外参数个数 */
	public int extraArgs;

	boolean closed;

	public boolean yieldable;

	boolean closing;

	public StackFrame(final LuaThread state) {
		this.state = state;
	}

	// ── 数据存取 ──────────────────────────────────────────────────────────

	public final void setSlot(final int idx, final Object value) {
		// There is no bounds check here. Callers reserve space through ensureStack before writing
		// past the current top.
		this.state.stack[this.base + idx] = value;
	}

	public final Object getSlot(final int idx) {
		return this.state.stack[this.base + idx];
	}

	public final String getString(final int idx) {
		return (String) this.getSlot(idx);
	}

	public final int getInt(final int idx) {
		// The cast unboxes an Integer. Any other stored type throws ClassCastException.
		return (int) this.getSlot(idx);
	}

	public final boolean getBoolean(final int idx) {
		return (boolean) this.getSlot(idx);
	}

	// ── 栈操作 ────────────────────────────────────────────────────────────

	/** 推入一个值，返回 1 */
	public final int push(final Object value) {
		final int n = this.getTop();
		this.ensureStack(n + 1);
		this.setSlot(n, value);
		return 1;
	}

	/** 推入两个值，返回 2 */
	private int pushPair(final Object first, final Object second) {
		final int n = this.getTop();
		this.ensureStack(n + 2);
		this.setSlot(n, first);
		this.setSlot(n + 1, second);
		return 2;
	}

	/** 推入 nil，返回 1 */
	private int pushNil() {
		return this.push(null);
	}

	public final void copyRange(final int from, final int to, final int count) {
		this.state.copyStack(this.base + from, this.base + to, count);
	}

	/** 填充 null */
	public final void setNilRange(int from, final int to) {
		// Both ends are inclusive. When from is greater than to, nothing is cleared.
		while (from <= to) {
			this.state.stack[this.base + from] = null;
			++from;
		}
	}

	/** 确保至少 n 个槽位，并将 n 及以上的槽位置为 null */
	public final void ensureNilSlots(final int n) {
		if (this.getTop() < n) {
			this.ensureStack(n);
		}
		// Clears from n up to the current top. For example, top 5 and n 2 null out slots 2 to 4.
		this.setNilRange(n, this.getTop() - 1);
	}

	/**
	 * 预留 n 个槽位的空间
	 */
	public final void ensureStack(final int n) {
		this.state.ensureTop(this.base + n);
	}

	/** 直接设置栈顶 */
	public final void setTop(final int n) {
		this.state.setTop(this.base + n);
	}

	// ── Upvalue ───────────────────────────────────────────────────────────

	/**
	 * 查找或创建指向该栈槽的引用（列表按索引有序）
	 */
	public final SlotRef findUpval(final int idx) {
		final LuaThread thread = this.state;
		final int target = this.base + idx;
		int i;
		// The scan runs from the end because the list is ascending, and it stops at the first
		// smaller index. With indices 3, 7, 9 and target 8, it stops at 7 and inserts after it.
		for (i = thread.openRefs.size(); --i >= 0;) {
			final SlotRef uv = (SlotRef) thread.openRefs.elementAt(i);
			if (uv.index == target) {
				return uv;
			}
			if (uv.index < target) {
				break;
			}
		}
		final SlotRef uv = new SlotRef();
		uv.thread = thread;
		uv.index = target;
		thread.openRefs.insertElementAt(uv, i + 1);
		return uv;
	}

	// ── 查询 ──────────────────────────────────────────────────────────────

	/** 当前帧的栈顶（相对基址） */
	public final int getTop() {
		return this.state.top - this.base;
	}

	/**
	 * 可变参数时将基址移过额外参数并复制固定参数
	 */
	public final void initCall() {
		if (this.isLuaFunction()) {
			this.pendingCount = 0;
			if (this.closure.layout.isVararg) {
				// The passed arguments now sit at -extraArgs to -1. For example, with 3 arguments
				// and 2 parameters, base rises by 3 and slots -3 and -2 are copied to 0 and 1.
				this.base += this.extraArgs;
				this.ensureStack(this.closure.layout.maxStackSize);
				this.copyRange(-this.extraArgs, 0, Math.min(this.extraArgs, this.closure.layout.numParams));
			} else {
				this.ensureStack(this.closure.layout.maxStackSize);
				// Arguments beyond the parameters are dropped, so the other locals start as nil.
				this.ensureNilSlots(this.closure.layout.numParams);
			}
		}
	}

	public final void ensureMaxStack() {
		if (this.isLuaFunction()) {
			this.ensureStack(this.closure.layout.maxStackSize);
		}
	}

	/**
	 * 将额外参数复制到 first 处，不足部分填 null（nwanted == -1 时取全部）
	 */
	public final void copyVarargs(final int first, final int nwanted) {
		final int nfixed = this.closure.layout.numParams;
		// These are the arguments beyond the fixed parameters. After initCall they start at
		// -extraArgs + numParams. For example, extraArgs 5 and numParams 2 gives 3 extras read
		// from -3.
		int nextra = this.extraArgs - nfixed;
		if (nextra < 0) {
			nextra = 0;
		}
		int n;
		// With -1, the space for every extra is reserved here. Otherwise exactly nwanted slots are
		// filled, copying at most nextra and setting the rest to nil. For example, 1 extra with
		// nwanted 3 copies one value and clears first+1 and first+2.
		if (nwanted == -1) {
			n = nextra;
			this.ensureStack(first + n);
		} else {
			n = nwanted;
		}
		if (nextra > n) {
			nextra = n;
		}
		this.copyRange(-this.extraArgs + nfixed, first, nextra);
		if (n - nextra > 0) {
			this.setNilRange(first + nextra, first + n - 1);
		}
	}

	// ── 内部工具 ──────────────────────────────────────────────────────────

	/** 获取当前帧的上下文 */
	public final DataStore getEnvironment() {
		// A frame without a closure uses the thread's environment.
		return this.isLuaFunction() ? this.closure.environment : this.state.environment;
	}

	public final boolean isCFunction() {
		return !this.isLuaFunction();
	}

	public final boolean isLuaFunction() {
		return this.closure != null;
	}
}
