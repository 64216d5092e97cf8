package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Single instance whose tasks are read from /m.mission on the first getInstance call.
 */
public final class Mission {
 
	private static Mission instance = null;
	private ShortKeyMap tasks;
	 
	public static Mission getInstance() {
	  if (instance == null) {
	   instance = new Mission();
	  }
	  return instance;
	}
	 
	private Mission() {
		loadMission();
	}
	 
	/**
	 * Each task in map order writes three flags, a has-child flag and optionally the child's
	 * running flag. load must see the same tasks in the same order.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			Task t = (Task) tasks.valueAt(i);
			dos.writeBoolean(t.initialized);
			dos.writeBoolean(t.dirty);
			dos.writeBoolean(t.running);
			dos.writeBoolean(t.next != null);
			if (t.next != null) {
				dos.writeBoolean(t.next.running);
			}
		}
	}
	 
	public final void load(DataInputStream dis) throws IOException {
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			Task t = (Task) tasks.valueAt(i);
			t.initialized = dis.readBoolean();
			t.dirty = dis.readBoolean();
			t.running = dis.readBoolean();
			if (dis.readBoolean()) {
				// The child's flag is read only when one was saved; the saved task must still have
				// a child.
				t.next.running = dis.readBoolean();
			}
		}
	}
	 
	public final Task getNode(short key) {
		return (Task) tasks.get(key);
	}
	 
	public final void triggerActive() {
		Task t = null;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (t.dirty) {
				t.onUpdate();
			}
		}
	}
	 
	public final void resetAll() {
		Task t = null;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			t.reset();
			t.dirty = false;
		}
	}
	 
	/**
	 * Format: a short count, then for each task a short type code followed by that task's own
	 * data. Any exception ends loading silently.
	 */
	private void loadMission() {
		DataInputStream dis = null;
		try {
			dis = ResourceUtil.openDataStream("/m.mission");
			short msize = dis.readShort();
			tasks = new ShortKeyMap(msize);
			short code;
			Task n;
			for (int i=0; i<msize; ++i) {
				code = dis.readShort();
				n = createNode(code);
				n.read(dis);
				tasks.put(n.taskId, n);
			}
		} 
		catch (Exception e) {
		}
		finally {
			try { dis.close(); } catch (Exception e) { }
		}
	}
	 
	/**
	 * Codes 1 to 5 map to task types; any other code returns null.
	 */
	public static Task createNode(int code) {
		Task n = null;
		switch (code) {
			case 1:
				n = new QuestTask();
				break;
			case 2:
				n = new DialogueEvent();
				break;
			case 3:
				n = new TextNode();
				break;
			case 4:
				n = new ContainerNode();
				break;
			case 5:
				n = new CollectTask();
				break;
		}
		return n;
	}
	 
	/**
	 * Returns the level of the first repeatable dirty task in map order, or -1.
	 */
	public final int getActiveIndex() {
		Task t = null;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (t.repeatable && t.dirty) {
				return t.level;
			}
		}
		return -1;
	}
	 
	public final Task[] getActiveNodes() {
		Task t = null;
		int repeated = 0;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (t.repeatable) ++repeated;
		}
		Task[] actives = new Task[repeated];
		s = tasks.size;
		int k = 0;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (t.repeatable) actives[k++] = t;
		}
		return actives;
	}

	/**
	 * Non-repeatable tasks are ordered dirty first, then running, then the rest. The three tests
	 * are exclusive and cover every case, so k equals the combined length.
	 */
	public final Task[] getPendingNodes() {
		Task t = null;
		int unfinished = 0;
		int mask1 = 0;
		int mask2 = 0;
		int mask3 = 0;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (!t.repeatable) {
				unfinished++;
				if (!t.dirty && t.running) mask1++;
				if (t.dirty) mask2++;
				if (!t.dirty && !t.running)  mask3++;
			}
		}
		if (unfinished == 0) return null;
		Task[] running = new Task[mask1];
		Task[] dirty = new Task[mask2];
		Task[] finished = new Task[mask3];
		int k = 0;
		int idx = 0;
		int jdx = 0;
		int rdx = 0;
		s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (!t.repeatable) {
				++k;
				if (!t.dirty && t.running) {
					running[idx] = t;
					idx++;
				}
				if (t.dirty) {
					dirty[jdx] = t;
					jdx++;
				}
				if (!t.dirty && !t.running) {
					finished[rdx] = t;
					rdx++;
				}
			}
		}
		Task[] pendings = new Task[k];
		System.arraycopy(dirty, 0, pendings, 0, dirty.length);
		System.arraycopy(running, 0, pendings, dirty.length, running.length);
		System.arraycopy(finished, 0, pendings, dirty.length + running.length, finished.length);
		return pendings;
	}
	 
}
