package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Task type 5: gather an amount of one item. After the base record come a short item id and a
 * short amount. The task runs while the hero holds at least that amount.
 */
public final class CollectTask extends Task {

	private short itemId;
	private int amount;

	public final void read(DataInputStream dis) throws IOException {
		super.read(dis);
		itemId = dis.readShort();
		amount = dis.readShort();
	}

	public final void onUpdate() {
		if (update()) return;

		if (GameData.hero.getItemCount(itemId) >= amount) {
			objectivesMet = true;
			update();
			return;
		}
		objectivesMet = false;
	}

	public final int draw(Graphics g, int x, int y, int w) {
		StringBuffer sb = new StringBuffer();
		sb.append("Thu th\u1eadp").append(GameData.getItem(itemId).name).append('(');
		if (objectivesMet) {
			sb.append("Ho\u00e0n th\u00e0nh)");
		} else {
			sb.append(Math.min(GameData.hero.getItemCount(itemId), amount)).append('/').append(amount).append(')');
		}
		BitmapFont.getInstance().drawText(g, sb.toString().toCharArray(), x, y + 3);
		return 14;
	}
}
