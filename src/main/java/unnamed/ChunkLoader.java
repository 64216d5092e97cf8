package unnamed;

/** The layout a Stage is built from: its parameters, vararg flag, stack size and upvalue count. */
public final class ChunkLoader {
	/** Number of upvalues (SlotRefs) a Stage of this layout holds */
	public int numUpvalues;
	public boolean isVararg;
	public int maxStackSize;
	public int numParams;

	/** The layout holds nothing that needs freeing. */
	public final void close() {
	}
}
