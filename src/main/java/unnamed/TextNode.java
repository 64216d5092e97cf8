package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TextNode extends Task {

	private String targetName;

	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		targetName = dis.readUTF();
	}

	public final void reset() {
		super.reset();
		// Resetting also zeroes the shared count for targetName.
		GameData.setCount(targetName, 0);
	}

	public final void onUpdate() {
		// While the count for targetName stays positive the task keeps running; otherwise the
		// piece is hidden and the task stops.
		if (update()) return;

		int cascade = GameData.getCount(targetName);
		if (cascade > 0) {
			running = true;
			update();
			return;
		}

		Unit token = BoardManager.getInstance().getPiece(targetName);
		if (token != null) {
			token.setFlagC(true);
		}
		running = false;
	}
}
