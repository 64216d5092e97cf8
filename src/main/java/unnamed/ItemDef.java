/*
 * Item definition read from a data stream, with a price that depends on SkillEffect counters for a
 * few ids. Each item also has an icon region cut from one image shared by all items. read fills
 * the fields in stream order. Only the first definition that carries icon data loads the image;
 * later ones keep it and record just their source rectangle, which draw passes along with the
 * shared image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemDef {
	public short id;
	public char[] name;
	public char[] description;
	public byte category;
	public static Image icon;
	public int srcX;
	public int srcY;
	private int srcWidth;
	private int srcHeight;
	private int price;
	public int requiredRealm;
	public int tier;
	public byte[] effectData;

	public ItemDef() {
		this.id = 0;
		this.category = 0;
	}

	/**
	 * Ids 30 and 21 set the price from a counter: 0 gives 5000, 1 gives 10000 and 2 gives 20000,
	 * and any other count keeps the stored price. Ids 125, 33 and 32 add a linear term, so
	 * lastIndex 3 gives 1000 + 600 = 1600. The stored price is overwritten, and the returned value
	 * is halved when SkillEffect.enabled is set, so 1600 becomes 800.
	 */
	public final int getPrice() {
		switch (this.id) {
			case 30:
				switch (SkillEffect.queueSize) {
					case 0:
						this.price = 5000;
						break;
					case 1:
						this.price = 10000;
						break;
					case 2:
						this.price = 20000;
						break;
				}
				break;
			case 21:
				switch (SkillEffect.pendingCount) {
					case 0:
						this.price = 5000;
						break;
					case 1:
						this.price = 10000;
						break;
					case 2:
						this.price = 20000;
						break;
				}
				break;
			case 125:
				this.price = 1000 + SkillEffect.lastIndex * 200;
				break;
			case 33:
				this.price = 500 + SkillEffect.maxHp * 100;
				break;
			case 32:
				this.price = 500 + SkillEffect.lastTimer * 100;
				break;
		}
		if (SkillEffect.enabled)
			return this.price >> 1;
		return this.price;
	}

	public final void read(DataInputStream data) throws IOException {
		this.id = data.readShort();
		this.name = data.readUTF().toCharArray();
		this.description = data.readUTF().toCharArray();
		this.requiredRealm = data.read();
		// The mask reads the short as unsigned, giving prices from 0 to 65535.
		this.price = data.readShort() & 0xFFFF;
		this.tier = data.read();
		this.effectData = new byte[data.readShort()];
		data.readFully(this.effectData);
		if (data.readBoolean()) {
			short imageId = data.readShort();
			// Because icon is static, every item is drawn from the sheet named by the first
			// imageId read.
			if (icon == null)
				icon = ImageBank.getInstance().getImage(imageId);
			this.srcX = data.readShort();
			this.srcY = data.readShort();
			this.srcWidth = data.readShort();
			this.srcHeight = data.readShort();
		}
	}

	public final void draw(Graphics g, int x, int y) {
		// Nothing is drawn until some item has loaded the shared icon.
		if (icon == null)
			return;
		ResourceUtil.drawRegionOrImage(g, icon, this.srcX, this.srcY, this.srcWidth, this.srcHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
