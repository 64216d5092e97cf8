/*
 * Drives the script runtime directly, without a game: WeakTable keys, removal, iteration and
 * errors; StackFrame.initCall and copyVarargs on hand-built frames, where ChunkLoader gives
 * numParams, isVararg and maxStackSize, Stage wraps it as the closure and extraArgs counts the
 * arguments already pushed; and LuaThread.invoke's results and stack cleanup.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the runtime rests on: the table, the frame's arguments and invoke's results. */
public class RuntimeRulesTest {
	@Test(timeout = 10000)
	public void tableKeepsEveryKeyThroughGrowthAndRemoval() {
		WeakTable t = new WeakTable();
		Object id = new Object();
		t.putEntry(id, "object");
		for (int i = 1; i <= 100; i++) {
			t.setItem(i, "v" + i);
			t.putEntry("k" + i, Integer.valueOf(i));
		}
		// Numbers match by value and strings by equals, whatever object carries them.
		for (int i = 1; i <= 100; i++) {
			// new Integer and new String are objects distinct from the stored keys, so these hits
			// show matching by value.
			assertEquals("v" + i, t.lookup(new Integer(i)));
			assertEquals(Integer.valueOf(i), t.lookup(new String("k" + i)));
		}
		assertEquals("object", t.lookup(id));
		assertNull(t.lookup(new Object()));
		// size counts only the integer keys 1..100; the table holds 201 entries with the strings
		// and the object key.
		assertEquals(100, t.size());

		// A nil value removes the entry: lookup, next and the length all skip it.
		t.setItem(100, null);
		t.putEntry("k7", null);
		assertNull(t.lookup("k7"));
		assertEquals(99, t.size());
		int n = 0;
		for (Object k = t.nextKey(null); k != null; k = t.nextKey(k)) {
			assertNotEquals("k7", k);
			n++;
		}
		// 199 = 99 integer keys + 99 string keys + the object key.
		assertEquals(199, n);
		t.putEntry("k7", "back");
		assertEquals("back", t.lookup("k7"));

		try {
			t.putEntry(null, "x");
			fail();
		} catch (RuntimeException e) {
			assertEquals("table index is nil", e.getMessage());
		}
		try {
			t.nextKey("absent");
			fail();
		} catch (RuntimeException e) {
			assertEquals("invalid key to 'next'", e.getMessage());
		}
	}

	@Test(timeout = 30000)
	public void aCollectedWeakKeyKeepsTheKeysChainedAfterIt() {
		WeakTable t = new WeakTable();
		t.setFlags(true, false);
		// "k" and "o" hash to slot 3 of the first 4; an object key there takes it first.
		Object head = new Object();
		// Retries until the identity hash's low two bits are 3, putting head in that slot before
		// the strings chain there.
		while ((System.identityHashCode(head) & 3) != 3) {
			head = new Object();
		}
		t.putEntry(head, "h");
		t.putEntry("k", "v");
		java.lang.ref.WeakReference<Object> gone = new java.lang.ref.WeakReference<>(head);
		head = null;
		// Waits for head to be collected; the 30-second timeout fails the test if the table keeps
		// it alive.
		while (gone.get() != null) {
			System.gc();
		}
		assertEquals("v", t.lookup("k"));
		t.putEntry("o", "w");
		assertEquals("v", t.lookup("k"));
		assertEquals("w", t.lookup("o"));
	}

	@Test
	public void fixedFrameDropsTheArgumentsBeyondItsParameters() {
		LuaThread thread = new LuaThread(null);
		thread.stack = new Object[] { "a0", "a1", "a2", null };
		thread.top = 3;
		ChunkLoader layout = new ChunkLoader();
		layout.numParams = 1;
		layout.maxStackSize = 4;
		StackFrame frame = new StackFrame(thread);
		frame.closure = new Stage(layout, null);
		frame.extraArgs = 3;
		frame.initCall();
		// With one parameter a0 stays, a1 and a2 are cleared, and slot 3 up to maxStackSize stays
		// nil.
		assertArrayEquals(new Object[] { "a0", null, null, null }, thread.stack);
	}

	@Test
	public void varargFrameKeepsItsParametersAndPassesTheRestAsExtras() {
		LuaThread thread = new LuaThread(new WeakTable());
		StackFrame frame = new StackFrame(thread);
		// 20 arguments outgrow the thread's first stack of 16 slots.
		for (int i = 0; i < 20; i++) {
			frame.push("a" + i);
		}
		ChunkLoader layout = new ChunkLoader();
		layout.isVararg = true;
		layout.numParams = 2;
		layout.maxStackSize = 4;
		frame.closure = new Stage(layout, thread.environment);
		frame.extraArgs = 20;
		frame.initCall();
		// base moves above all 20 arguments and the 2 parameters are copied to slots 0 and 1,
		// leaving 18 extras a2..a19.
		assertEquals(20, frame.base);
		assertEquals("a0", frame.getSlot(0));
		assertEquals("a1", frame.getSlot(1));

		frame.copyVarargs(2, -1);
		assertEquals("a2", frame.getSlot(2));
		assertEquals("a19", frame.getSlot(19));
		// A fixed count takes up to that many extras and pads the rest with nil.
		frame.copyVarargs(0, 19);
		assertEquals("a2", frame.getSlot(0));
		assertEquals("a19", frame.getSlot(17));
		// 19 asks for one more than the 18 extras, so slot 18 is padded with nil.
		assertNull(frame.getSlot(18));
	}

	@Test
	public void invokeGivesTheTopResultsOrFalseAndRestoresTheTop() {
		LuaThread thread = new LuaThread(new WeakTable());
		thread.setTop(2);
		// Returns 2, so invoke keeps the top two values pushed, 7 and nArgs 2, after TRUE, and
		// drops scratch.
		Evaluator sum = (frame, nArgs) -> {
			frame.push("scratch");
			frame.push(Integer.valueOf(frame.getInt(0) + frame.getInt(1)));
			frame.push(Integer.valueOf(nArgs));
			return 2;
		};
		assertArrayEquals(new Object[] { Boolean.TRUE, 7, 2 }, thread.invoke(sum, new Object[] { 3, 4 }));
		assertEquals(2, thread.top);

		Evaluator failing = (frame, nArgs) -> {
			frame.push("half done");
			LibraryFunction.checkArg(false, "bad argument");
			return 1;
		};
		// A failed check or a non-function gives only FALSE, and the failing call's push is
		// undone.
		assertArrayEquals(new Object[] { Boolean.FALSE }, thread.invoke(failing, new Object[] { "x" }));
		assertArrayEquals(new Object[] { Boolean.FALSE }, thread.invoke("not a function", new Object[0]));
		assertEquals(2, thread.top);
		assertNull("slots above the top are cleared", thread.stack[3]);
	}
}
