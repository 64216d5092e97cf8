/*
 * Keeps sprites in draw order as a list of depth layers. Each layer holds a chain of sprites
 * linked through the sprites' own next field, so a sprite can sit in only one chain at a time.
 * Layer nodes come from a static pool of 200 nodes shared by every RenderList, and insert and
 * remove take and return them as layers appear and empty. remove finds a sprite by its current
 * posY, so a sprite's position must not change while it is listed; reposition handles this by
 * removing, updating and reinserting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Layers sorted by depth (y); sprites within a layer sorted by x.
public final class RenderList {
	private ListNode head = null;

	/**
	 * clearAll only drops the head, so nodes held by a list go back to the pool only through
	 * remove or resetPool.
	 */
	private static ListNode[] pool = new ListNode[200];

	static {
		for (int i = 0; i < 200; ++i) {
			pool[i] = new ListNode();
			pool[i].depth = -1000;
		}
	}

	public static void resetPool() {
		for (int i = 0; i < 200; ++i) {
			pool[i].depth = -1000;
			pool[i].entity = null;
			pool[i].next = null;
		}
	}

	// a depth of -1000 marks a free pool node
	private static ListNode allocNode() {
		for (int i = 0; i < 200; ++i) {
			if (pool[i].depth == -1000) {
				pool[i].depth = 0;
				return pool[i];
			}
		}
		return null;
	}

	private static void freeNode(ListNode node) {
		node.depth = -1000;
		node.entity = null;
		node.next = null;
	}

	public final void clearAll() {
		head = null;
	}

	public final void render(Graphics g, int mapOffsetX, int mapOffsetY) {
		ListNode layer = head;
		while (layer != null) {
			for (SpriteAnimation sprite = layer.entity; sprite != null; sprite = sprite.next)
				sprite.draw(g, mapOffsetX, mapOffsetY);
			layer = layer.next;
		}
	}

	public final void updateAll() {
		ListNode layer = head;
		while (layer != null) {
			for (SpriteAnimation sprite = layer.entity; sprite != null; sprite = sprite.next)
				sprite.tick();
			layer = layer.next;
		}
	}

	/**
	 * Skips layers with smaller depths and gives up at the first larger depth, or at once if the
	 * head is already deeper. In the matching layer it unlinks the sprite. When that empties the
	 * layer, the node is unlinked from its neighbours and marked free with depth -1000.
	 */
	public final void remove(SpriteAnimation target) {
		if (target == null)
			return;
		if (head == null)
			return;
		if (head.depth > target.posY)
			return;

		ListNode current = head;
		ListNode prevLayer = head;
		while (current != null) {
			if (current.depth <= target.posY) {
				if (current.depth < target.posY) {
					prevLayer = current;
					current = current.next;
					continue;
				}
				if (current.depth > target.posY)
					return;

				SpriteAnimation entity = current.entity;
				if (entity == target) {
					current.entity = entity.next;
					if (current.entity == null) {
						if (current == head) {
							head = current.next;
						} else {
							prevLayer.next = current.next;
						}
						ListNode toFree = current;
						current.depth = -1000;
						toFree.entity = null;
						toFree.next = null;
					}
					target.next = null;
					return;
				}

				SpriteAnimation prevEntity = entity;
				entity = entity.next;
				while (entity != null) {
					if (entity == target) {
						prevEntity.next = entity.next;
						target.next = null;
						return;
					}
					prevEntity = entity;
					entity = entity.next;
				}
				return;
			} else {
				return;
			}
		}
	}

	/**
	 * Traced with layers at y 10 and 30: a sprite at y 20 passes layer 10, meets layer 30 and gets
	 * a new node between them. A sprite at y 10 with x 5, going into a chain with x 3 and 8, lands
	 * after 3 and before 8. A sprite with an equal x goes after the existing equal entries. A
	 * sprite smaller in x than the first entry becomes the new first entry.
	 */
	public final void insert(SpriteAnimation sprite) {
		if (sprite == null)
			return;

		if (head == null) {
			head = allocNode();
			head.entity = sprite;
			head.depth = sprite.posY;
			sprite.next = null;
			return;
		}

		if (head.depth <= sprite.posY) {
			ListNode cur = head;
			ListNode prev = head;
			while (cur != null) {
				if (cur.depth <= sprite.posY) {
					if (cur.depth < sprite.posY) {
						prev = cur;
						cur = cur.next;
					} else {
						SpriteAnimation entity = cur.entity;
						if (entity.posX <= sprite.posX) {
							SpriteAnimation prevEntity = entity;
							while (entity != null) {
								if (entity.posX > sprite.posX) {
									prevEntity.next = sprite;
									sprite.next = entity;
									return;
								}
								// Returns without change if the sprite is already in this chain
								// before any larger x, so it is not linked twice.
								if (entity == sprite)
									return;
								prevEntity = entity;
								entity = entity.next;
							}
							if (entity == null) {
								prevEntity.next = sprite;
								sprite.next = null;
								return;
							}
						} else {
							cur.entity = sprite;
							sprite.next = entity;
							return;
						}
					}
				} else {
					ListNode newNode = allocNode();
					newNode.depth = sprite.posY;
					newNode.entity = sprite;
					sprite.next = null;
					newNode.next = cur;
					prev.next = newNode;
					return;
				}
			}
			// The walk went past the deepest layer, so a new tail layer is appended.
			if (cur == null) {
				ListNode newNode = allocNode();
				newNode.depth = sprite.posY;
				newNode.entity = sprite;
				sprite.next = null;
				prev.next = newNode;
			}
		} else {
			ListNode newNode = allocNode();
			newNode.depth = sprite.posY;
			newNode.entity = sprite;
			sprite.next = null;
			newNode.next = head;
			head = newNode;
		}
	}

	/**
	 * The old posY is needed to find the sprite's layer, so removal has to come before the
	 * coordinates change.
	 */
	public final void reposition(SpriteAnimation entity, int newX, int newY) {
		remove(entity);
		entity.posX = newX;
		entity.posY = newY;
		insert(entity);
	}

	/**
	 * Calls release on every listed sprite except GameData.hero, after resetting GameData2. The
	 * layers and chains are left linked.
	 */
	public final void releaseAllButHero() {
		ListNode layer = head;
		GameData2.reset();
		while (layer != null) {
			SpriteAnimation sprite = layer.entity;
			while (sprite != null) {
				if (sprite == GameData.hero) {
					sprite = sprite.next;
				} else {
					sprite.release();
					sprite = sprite.next;
				}
			}
			layer = layer.next;
		}
	}
}
