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
		// While the count for targetName stays positive the objectives stay met; otherwise the
		// piece is hidden and they are not met.
		if (update()) return;

		if (GameData.getCount(targetName) > 0) {
			objectivesMet = true;
			update();
			return;
		}

		Unit piece = BoardManager.getInstance().getPiece(targetName);
		if (piece != null) {
			piece.setFlagC(true);
		}
		objectivesMet = false;
	}
}
