package unnamed;

public final class Stage {
	public ChunkLoader layout;
	public DataStore context;
	public SlotRef[] tiles;
	
	public Stage(ChunkLoader layout, DataStore context) {
		this.layout = layout;
		this.context = context;
		// One tile slot per layout entry.
		this.tiles = new SlotRef[layout.count];
	}
	
	public final String toString() {
		return "";
	}
	
	/**
	 * After release the Stage holds no layout, context or tiles.
	 */
	private void release() {
		tiles = null;
		layout.close();
		layout = null;
		context = null;
	}
}
