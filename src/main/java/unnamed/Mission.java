/*
 * Singleton registry of tasks, built on first getInstance from the /m.mission resource. Each
 * record there is a short type code that createNode turns into a Task subclass; the task then
 * reads its own fields, and it is stored under its taskId. save and load stream each task's
 * progress flags in map order. triggerActive runs onUpdate on tasks in progress, and the query
 * methods return arrays of repeatable tasks or of ordered story tasks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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
	 * objectivesMet flag. load must see the same tasks in the same order.
	 */
	public final void save(DataOutputStream dos) throws IOException {
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			Task t = (Task) tasks.valueAt(i);
			dos.writeBoolean(t.closed);
			dos.writeBoolean(t.inProgress);
			dos.writeBoolean(t.objectivesMet);
			dos.writeBoolean(t.next != null);
			if (t.next != null) {
				dos.writeBoolean(t.next.objectivesMet);
			}
		}
	}
	 
	public final void load(DataInputStream dis) throws IOException {
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			Task t = (Task) tasks.valueAt(i);
			t.closed = dis.readBoolean();
			t.inProgress = dis.readBoolean();
			t.objectivesMet = dis.readBoolean();
			if (dis.readBoolean()) {
				// A true flag means the task must already have a child built from the mission
				// data; the saved stream gives only its flag.
				t.next.objectivesMet = dis.readBoolean();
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
			if (t.inProgress) {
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
			// reset runs first, then the task is marked not in progress, so a reset never leaves a
			// task running.
			t.inProgress = false;
		}
	}
	 
	private void loadMission() {
		DataInputStream dis = null;
		try {
			dis = ResourceUtil.openDataStream("/m.mission");
			short count = dis.readShort();
			// The count read here both sizes the map and bounds the read loop.
			tasks = new ShortKeyMap(count);
			short code;
			Task task;
			for (int i=0; i<count; ++i) {
				code = dis.readShort();
				// Codes other than 1 to 5 give null, so task.read throws. The empty catch then
				// stops loading and keeps only the tasks read so far.
				task = createNode(code);
				task.read(dis);
				tasks.put(task.taskId, task);
			}
		} 
		catch (Exception e) {
		}
		finally {
			// dis stays null if the resource did not open; closing it then throws, and that
			// exception is swallowed.
			try { dis.close(); } catch (Exception e) { }
		}
	}
	 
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
	 * Returns the level of the first repeatable task in progress in map order, or -1.
	 */
	public final int getActiveLevel() {
		Task t = null;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (t.repeatable && t.inProgress) {
				return t.level;
			}
		}
		return -1;
	}
	 
	/**
	 * The first pass counts repeatable tasks to size the array exactly; the second fills it in map
	 * order.
	 */
	public final Task[] getRepeatableTasks() {
		Task t = null;
		int repeated = 0;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (t.repeatable) ++repeated;
		}
		Task[] repeatable = new Task[repeated];
		s = tasks.size;
		int k = 0;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (t.repeatable) repeatable[k++] = t;
		}
		return repeatable;
	}

	/**
	 * Non-repeatable tasks are ordered in progress first, then completed, then the rest. The three
	 * tests are exclusive and cover every case, so k equals the combined length.
	 */
	public final Task[] getStoryTasks() {
		Task t = null;
		int storyCount = 0;
		int completedCount = 0;
		int inProgressCount = 0;
		int otherCount = 0;
		int s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (!t.repeatable) {
				storyCount++;
				if (!t.inProgress && t.objectivesMet) completedCount++;
				if (t.inProgress) inProgressCount++;
				if (!t.inProgress && !t.objectivesMet)  otherCount++;
			}
		}
		// With no story tasks this returns null rather than an empty array, so callers must check
		// for null.
		if (storyCount == 0) return null;
		Task[] completed = new Task[completedCount];
		Task[] inProgress = new Task[inProgressCount];
		Task[] others = new Task[otherCount];
		int k = 0;
		int idx = 0;
		int jdx = 0;
		int rdx = 0;
		s = tasks.size;
		for (int i=0; i<s; ++i) {
			t = (Task) tasks.valueAt(i);
			if (!t.repeatable) {
				++k;
				if (!t.inProgress && t.objectivesMet) {
					completed[idx] = t;
					idx++;
				}
				if (t.inProgress) {
					inProgress[jdx] = t;
					jdx++;
				}
				if (!t.inProgress && !t.objectivesMet) {
					others[rdx] = t;
					rdx++;
				}
			}
		}
		// Example: five story tasks, one in progress, two completed and two others, give [in
		// progress, completed, completed, other, other], each group in map order.
		Task[] ordered = new Task[k];
		System.arraycopy(inProgress, 0, ordered, 0, inProgress.length);
		System.arraycopy(completed, 0, ordered, inProgress.length, completed.length);
		System.arraycopy(others, 0, ordered, inProgress.length + completed.length, others.length);
		return ordered;
	}
	 
}
