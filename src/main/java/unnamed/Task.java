/*
 * Quest node read from a stream, optionally chained to a follow-up node built by
 * Mission.createNode, with rewards packed into ints. update polls the subclass hooks until the
 * objectives are met, on both nodes when chained. buildLogLines then prepares the text lines
 * (optional step texts, one header, one line per reward) and shows the first in the world's
 * message box. Each advance call grants the reward behind the line currently shown and shows the
 * next line, returning true once the last line has been handled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Task {
	private int headerCount;
	public boolean objectivesMet;
	public boolean repeatable;
	public short taskId;
	public char[] name;
	public char[] description;
	public int level;
	public int rewards[];

	private String logLines[];
	private int lastIndex;
	private int currentIndex;

	public Task next;
	public boolean inProgress;
	public boolean closed;
	private ItemDef pendingItem;

	public Task() {
		pendingItem = null;
	}

	/**
	 * The chained node is read first, and a negative id means there is none, so its bytes come
	 * before this node's fields. Several fields are read and discarded only to keep the stream
	 * position.
	 */
	public void read(DataInputStream data) throws IOException {
		short nextId = data.readShort();
		if (nextId >= 0) {
			next = Mission.createNode(nextId);
			next.read(data);
		}
		level = data.readShort();
		data.readShort();
		data.readShort();
		taskId = data.readShort();
		repeatable = data.readBoolean();
		name = data.readUTF().toCharArray();
		description = data.readUTF().toCharArray();
		data.readUTF();
		data.readInt();
		rewards = new int[data.readShort()];
		readRewards(data);
	}

	public final boolean isComplete() {
		if (next == null) {
			return objectivesMet;
		}
		return objectivesMet && next.objectivesMet;
	}

	public final boolean advance() {
		// Header lines carry no reward. For example, with headerCount 2 and currentIndex 3,
		// rewards[1] is granted.
		if (currentIndex - headerCount >= 0) {
			switch (rewards[currentIndex - headerCount] >>> 24) {
				case 0:
					GameData.hero.gold += rewards[currentIndex - headerCount] & 65535;
					break;
				case 1:
					GameData.hero.gainExperience(rewards[currentIndex - headerCount] & 65535);
					break;
				case 2:
					int count = rewards[currentIndex - headerCount] & 0xFF;
					int itemId = (rewards[currentIndex - headerCount] >> 16) & 0xFF;
					ItemDef item = GameData.getItem((short) itemId);
					// Special effects are applied to the player at once and announced, instead of
					// being added to the inventory.
					if (SkillEffect.isSpecialEffect((short) itemId)) {
						SkillEffect effect = SkillEffect.EMPTY;
						effect.info = item;
						effect.applyToPlayer();
						StringBuffer sb = new StringBuffer();
						sb.append("Đạt được");
						sb.append(item.name);
						sb.append("Đã sử dụng,");
						sb.append(effect.describe());
						GameData.world.addMessage(sb.toString().toCharArray());
						break;
					}
					GameData.hero.addItemCount((short) itemId, count);
					// Items of category 1 or 2 are remembered so that a confirm prompt with code
					// 112 can offer them after the last line.
					if (item.category == 1 || item.category == 2) {
						pendingItem = item;
					}
					break;
			}
		}
		// True once currentIndex reaches lastIndex, meaning the final line has just been handled.
		if (currentIndex > lastIndex - 1) {
			if (pendingItem != null) {
				StringBuffer sb = new StringBuffer();
				StringTable table = StringTable.getInstance();
				table.appendTo((short) 24, sb);
				sb.append(pendingItem.name);
				table.appendTo((short) 114, sb);
				GameData.world.pendingItemId = pendingItem.id;
				GameData.world.messageBox.confirmCode = 112;
				GameData.world.messageBox.showConfirm(sb.toString().toCharArray());
				pendingItem = null;
			}
			return true;
		}
		currentIndex++;
		GameData.world.messageBox.showMessage(logLines[currentIndex].toCharArray());
		return false;
	}

	// each reward packs its type into the top byte and its value into the low bits
	private void readRewards(DataInputStream data) throws IOException {
		// Types 0 and 1 keep the low 16 bits of the amount. Type 2 puts an item id in bits 16 to
		// 23 and a count in bits 0 to 7, so id 7 with count 3 gives 0x02070003. Other types read
		// no payload. The |= works because a new array starts at zero.
		for (int i = 0, len = rewards.length; i < len; ++i) {
			short type = data.readShort();
			rewards[i] |= type << 24;
			switch (type) {
				case 0:
					rewards[i] |= data.readInt() & 65535;
					break;
				case 1:
					rewards[i] |= data.readInt() & 65535;
					break;
				case 2:
					rewards[i] |= (data.readInt() & 0xFF) << 16;
					rewards[i] |= data.readInt() & 0xFF;
					break;
			}
		}
	}

	public int draw(Graphics g, int x, int y, int w) {
		return 0;
	}

	/**
	 * Clears completion on this node and on the chained one, so update goes back to calling the
	 * start hook.
	 */
	public void reset() {
		closed = false;
		objectivesMet = false;
		if (next != null)
			next.objectivesMet = false;
	}

	public void onStart() {
	}

	public String[] getStepTexts() {
		return null;
	}

	public void onStepChanged() {
	}

	/**
	 * Until the objectives are met, it only calls onStart on the chained task, or on itself if there
	 * is none. With a chain, both must have their objectives met before the log is built.
	 */
	public final boolean update() {
		if (!objectivesMet) {
			if (next != null) {
				next.onStart();
			} else {
				onStart();
			}
			return false;
		}
		if (next != null) {
			next.onUpdate();
			if (next.objectivesMet) {
				buildLogLines();
				return true;
			}
			return false;
		}
		buildLogLines();
		return true;
	}

	public void onUpdate() {
	}

	/**
	 * Returns early when the task is closed or its name is empty. headerCount is the number of
	 * step texts plus one header line, and reward i goes to logLines[i + headerCount]. For
	 * example, 2 step texts and 3 rewards give 6 lines and lastIndex 5. The method also clears the
	 * world's message log and records this task as the world's pendingTask.
	 */
	public final void buildLogLines() {
		if (closed)
			return;
		if (name.length == 0)
			return;
		onStepChanged();
		int rewardCount = rewards.length;
		String stepTexts[] = getStepTexts();
		if (stepTexts != null) {
			headerCount = stepTexts.length + 1;
			logLines = new String[rewardCount + headerCount];
			System.arraycopy(stepTexts, 0, logLines, 0, stepTexts.length);
			logLines[stepTexts.length] = new StringBuffer("Nhiệm vụ:").append(name).append(" ")
					.append(StringTable.getInstance().getChars((short) 21)).toString();
		} else {
			headerCount = 1;
			logLines = new String[rewardCount + headerCount];
			logLines[0] = new StringBuffer("Nhiệm vụ:").append(name).append(" ")
					.append(StringTable.getInstance().getChars((short) 21)).toString();
		}

		currentIndex = 0;
		lastIndex = logLines.length - 1;
		for (int i = 0; i < rewardCount; ++i) {
			switch (rewards[i] >>> 24) {
				case 0:
					logLines[i + headerCount] = new StringBuffer("Đạt được Tiền")
							.append(rewards[i] & 65535).toString();
					break;
				case 1:
					logLines[i + headerCount] = new StringBuffer("Đạt được kinh nghiệm")
							.append(rewards[i] & 65535).toString();
					break;
				case 2: {
					int itemId = (rewards[i] >> 16) & 0xFF;
					ItemDef item = GameData.getItem((short) itemId);
					int count = rewards[i] & 0xFF;
					logLines[i + headerCount] = new StringBuffer("Đạt được")
							.append(item.name)
							.append(count)
							.append(" cái")
							.toString();
					break;
				}
			}
		}
		if (logLines.length > 0) {
			GameData.world.messageLog.clear();
			GameData.world.pendingTask = this;
			GameData.world.messageBox.showMessage(logLines[currentIndex].toCharArray());
		}
		inProgress = false;
	}
}
