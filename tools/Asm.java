import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Event-script assembler (ScriptRunner): S commandCount, then per command S size (= 1 opcode byte +
 * operand bytes), B opcode, operands. Jump and if targets are absolute command indexes, given as
 * labels: label(name) names the index of the next command. Texts are UTF (writeUTF) and their
 * characters go into font.bin.
 */
class Asm {
	/** ConditionNode operators (ops 12/13). */
	static final int EQ = 0, NE = 1, LT = 2, LE = 3, GT = 4, GE = 5, AND = 6, OR = 7;

	private final ArrayList<ByteArrayOutputStream> cmds = new ArrayList<>();
	private final HashMap<String, Integer> labels = new HashMap<>();
	/** {command index, byte offset of the short inside the command, label}. */
	private final ArrayList<Object[]> fixups = new ArrayList<>();
	private DataOutputStream out;

	/** Starts a command. */
	Asm op(int opcode) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		cmds.add(b);
		out = new DataOutputStream(b);
		return b(opcode);
	}

	Asm b(int v) { try { out.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
	Asm z(boolean v) { return b(v ? 1 : 0); }
	Asm s(int v) { try { out.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
	Asm i(int v) { try { out.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }

	Asm utf(String v) {
		DataGen.GLYPHS.append(v);
		try { out.writeUTF(v); } catch (IOException e) { throw new RuntimeException(e); }
		return this;
	}

	/** Names the index of the next command. */
	Asm label(String name) {
		if (labels.put(name, cmds.size()) != null) throw new IllegalStateException("label " + name + " twice");
		return this;
	}

	/** A command index to be filled in from a label. */
	Asm target(String label) {
		fixups.add(new Object[] { cmds.size() - 1, out.size(), label });
		return s(0);
	}

	// ---- conditions (ops 12/13): Node := S type, operand; type 2 = nested Expr ----

	Asm literal(int v) { return s(0).i(v); }
	Asm count(String key) { return s(1).utf(key); }
	Asm hasItem(int itemId, int min) { return s(6).s(itemId).b(min); }
	Asm level(int min) { return s(7).i(min); }

	/** If counter key (cmp) value holds, go on; otherwise continue at label orElse. */
	Asm ifCount(String key, int cmp, int value, String orElse) {
		return ifCount(12, key, cmp, value, orElse);
	}

	/** The same with opcode 12 or 13 (ScriptRunner runs both alike). */
	Asm ifCount(int opcode, String key, int cmp, int value, String orElse) {
		return op(opcode).count(key).s(cmp).literal(value).target(orElse);
	}

	/** If the hero carries at least min of the item, go on; otherwise continue at orElse. */
	Asm ifItem(int itemId, int min, String orElse) {
		return op(12).hasItem(itemId, min).s(NE).literal(0).target(orElse);
	}

	// ---- commands ----

	Asm createHero(String label) { return op(2).utf(label); }
	Asm createUnit(String role, String name, int dir) { return op(3).utf(role).utf(name).b(dir); }
	Asm face(String name, int dir) { return op(4).utf(name).b(dir); }
	Asm place(String name, int x, int y) { return op(5).utf(name).s(x).s(y).z(false); }
	Asm show(String name, boolean visible) { return op(6).utf(name).z(visible); }
	Asm loadMap(int n) { return op(11).utf(String.valueOf(n)); }
	Asm setCount(String key, int v) { return op(16).utf(key).i(v); }
	Asm addCount(String key, int v) { return op(17).utf(key).i(v); }

	/** Map triggers: the script runs when the hero steps on tile (x >> 4, y >> 4) of each point. */
	Asm trigger(String file, int... xy) {
		op(21).utf(file).b(xy.length / 2);
		for (int v : xy) s(v);
		return this;
	}

	Asm unitScript(String unit, int slot, String file) { return op(22).utf(unit).b(slot).utf(file); }

	/** Choice menu; the chosen index (0-based) goes into counter key. */
	Asm choice(String title, String key, String... options) {
		op(28).utf(title).utf(key).b(options.length);
		for (String o : options) utf(o);
		return this;
	}

	Asm end() { return op(29); }
	Asm give(int itemId, int amount, int level) { return op(30).z(true).s(itemId).b(amount).b(level); }

	/** A chest or door (Button); x and y are decimal literals or counter names. */
	Asm button(String role, String x, String y, String trueScript, String falseScript, String name) {
		return op(32).utf(role).utf(x).utf(y).utf(trueScript).utf(falseScript).utf(name);
	}

	Asm music(String file) { return op(37).z(false).utf(file); }
	Asm say(String text) { return op(45).utf(text).z(false); }
	/** A message that waits for digit key. */
	Asm sayKey(String text, int key) { return op(45).utf(text).z(true).b(key); }
	Asm centerCamera(boolean instant) { return op(48).z(instant); }
	Asm jump(String label) { return op(75).target(label); }
	/** Op 82: the named unit, chest or door takes state type (chests/doors: 2 closed, other open). */
	Asm state(String name, int type) { return op(82).utf(name).b(type); }

	byte[] build() throws IOException {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(file);
		ArrayList<byte[]> bodies = new ArrayList<>();
		for (ByteArrayOutputStream c : cmds) bodies.add(c.toByteArray());
		for (Object[] f : fixups) {
			Integer at = labels.get(f[2]);
			if (at == null) throw new IllegalStateException("no label " + f[2]);
			byte[] body = bodies.get((Integer) f[0]);
			int off = (Integer) f[1];
			body[off] = (byte) (at >> 8);
			body[off + 1] = (byte) (int) at;
		}
		o.writeShort(bodies.size());
		for (byte[] body : bodies) {
			o.writeShort(body.length);
			o.write(body);
		}
		o.flush();
		return file.toByteArray();
	}
}
