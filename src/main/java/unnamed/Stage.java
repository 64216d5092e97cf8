package unnamed;

public final class Stage {
	public ChunkLoader layout;
	public DataStore environment;
	public SlotRef[] upvalues;
	
	public Stage(ChunkLoader layout, DataStore environment) {
		this.layout = layout;
		this.environment = environment;
		// One upvalue slot per layout entry.
		this.upvalues = new SlotRef[layout.numUpvalues];
	}
	
	public final String toString() {
		return "";
	}
	
	/**
	 * After release the Stage holds no layout, environment or upvalues.
	 */
	private void release() {
		upvalues = null;
		layout.close();
		layout = null;
		environment = null;
	}
}
