/*
 * Ties a dialogue task to a board piece named by npcName and to a GameData counter keyed by
 * displayName. read loads both names, reset zeroes the counter, and onStart sets flag A on the
 * piece. onUpdate then polls the counter each tick to decide whether the objectives are met and
 * which flags the piece keeps.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class DialogueEvent extends Task
{
	private String npcName;
	private String displayName;

	public final void read(DataInputStream din) throws IOException
	{
		// The base Task fields come first in the stream, so the two names must be read after them
		// and in this order.
		super.read(din);
		npcName = din.readUTF();
		displayName = din.readUTF();
	}

	public final void reset()
	{
		GameData.setCount(displayName, 0);
		super.reset();
	}

	public final void onStart()
	{
		Unit piece = BoardManager.getInstance().getPiece(npcName);
		if (piece != null)
			piece.setFlagA(true);
	}

	public final void onUpdate()
	{
		Unit piece = BoardManager.getInstance().getPiece(npcName);
		if (update()) return;

		// A positive count marks the objectives met, updates once more, and hides and deactivates
		// the piece. Otherwise the piece is shown but inactive.
		if (GameData.getCount(displayName) > 0) {
			objectivesMet = true;
			update();
			if (piece != null) {
				piece.setFlagB(false);
				piece.setFlagA(false);
			}
		} else {
			if (piece != null) {
				piece.setFlagA(false);
				piece.setFlagB(true);
			}
			objectivesMet = false;
		}
	}

	public final int draw(Graphics g, int x, int y, int width)
	{
		StringBuffer sb = new StringBuffer();
		// Falls back to displayName when npcName is null or empty. The returned height is always
		// 14, whatever the text.
		if (npcName != null && npcName.length() != 0)
			sb.append("C\u00f9ng").append(npcName).append("\u0110\u1ed1i tho\u1ea1i(ch\u01b0a xong)");
		else
			sb.append("C\u00f9ng").append(displayName).append("\u0110\u1ed1i tho\u1ea1i(ch\u01b0a xong)");

		BitmapFont.getInstance().drawText(g, sb.toString().toCharArray(), x, y + 3);
		return 14;
	}
}
