/*
 * Holds a status effect loaded from a stream and applies its stat changes to GameData.hero. read
 * and readHeader keep the name and type, copy the opcode block into code and skip the other
 * fields. apply and revert replay that block through one static ByteReader, adding or subtracting
 * each stat amount. The applied flag makes each of them act only once per change of state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StatusEffect
{
	public char[] name;
	public int type;
	public ActorTable animation;

	private byte[] code;
	public boolean enabled;
	private boolean applied;// Whether the effect is currently applied

	private static ByteReader reader = new ByteReader();

	public final void read(DataInputStream din)
	{
		// Any read failure is swallowed, leaving the fields read so far set and the rest at their
		// defaults.
		try {
			din.readByte();
			readHeader(din);

			animation = ActorTable.readSubtype(din);
			if (din.readBoolean())
				ActorTable.readSubtype(din);
			din.readBoolean();
			din.readBoolean();
			din.readByte();
			StatusEffect2.read(din);
			din.readByte();

			if ((din.read() & 0xFF) > 0)
				din.read();
		} catch (Exception e) {
			// Ignore malformed data
		}
	}

	/** Read name, type and opcode block; errors are ignored. */
	private void readHeader(DataInputStream din)
	{
		try {
			name = din.readUTF().toCharArray();
			din.readUTF();
			din.readByte();
			din.readByte();
			type = din.readByte() & 0xFF;

			// Types 1 and 4 carry one extra short or byte before the opcode block. Other types
			// carry none.
			switch (type) {
				case 1:
					din.readShort();
					break;
				case 4:
					din.readByte();
					break;
			}

			readCode(din);

			din.readShort();
			din.readShort();
		} catch (Exception e) {
			// Ignore
		}
	}

	private void readType(DataInputStream din) throws IOException
	{
		type = din.readByte() & 0xFF;

		switch (type) {
			case 1:
				din.readShort();
				break;
			case 4:
				din.readByte();
				break;
		}
	}

	/**
	 * Copies the opcode block into a byte array.
	 * Reads: <byte count>[<byte type><opcode params>...]
	 */
	private void readCode(DataInputStream din) throws IOException
	{
		// Rewrites the block so that code holds the count byte, then each opcode with its
		// parameters. Opcodes 0, 2, 4 to 7 and 9 to 13 take a short, 1 takes a short and a byte,
		// 14 takes two shorts, and any other opcode takes nothing. apply and revert must read the
		// same sizes, or later opcodes would be decoded from the wrong bytes.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);
		// A count read as a negative byte leaves the loop empty, giving a block with no opcodes.
		byte count = din.readByte();
		dout.writeByte(count);
		for (int i = 0; i < count; i++) {
			int op = din.readByte() & 0xFF;
			dout.writeByte(op);
			switch (op) {
				case 0:
					dout.writeShort(din.readShort() & 0xFFFF);
					break;
				case 1: {
					short value = din.readShort();
					byte extra = din.readByte();
					dout.writeShort(value);
					dout.writeByte(extra);
					break;
				}
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					dout.writeShort(din.readShort());
					break;
				case 14: {
					short first = din.readShort();
					short second = din.readShort();
					dout.writeShort(first);
					dout.writeShort(second);
					break;
				}
			}
		}
		code = bout.toByteArray();
	}

	/** Reads and discards a StatusEffect2 block. */
	private static void skipBlock(DataInputStream din) throws IOException
	{
		StatusEffect2.read(din);
	}

	/** Restore original stats (revert active applied effect). */
	public final void revert()
	{
		if (!applied) return;
		applied = false;

		// reader is static and shared by every instance, so it is pointed at this effect's code
		// before decoding.
		reader.setData(code);
		int count = reader.readByte();
	Player2 hero = GameData.hero;

	// Opcodes 1, 2, 4, 5 and 10 to 14 change no stat here, but they still read their parameters so
	// the position stays aligned with the next opcode.
	for (int i = 0; i < count; i++) {
		switch (reader.readByte() & 0xFF) {
			case 6:
					// Subtracts exactly what apply added. doubleCrit changes skip recalcStats in both
					// directions.
					hero.bonusCrit -= reader.readShort();
					hero.recalcStats();
					break;
		case 9:
					hero.doubleCrit -= reader.readShort();
					break;
		 case 7:
					hero.bonusEvasion -= reader.readShort();
					hero.recalcStats();
					break;
		case 1:
					reader.readShort();
					reader.readByte();
					break;
				case 5:
					reader.readShort();
					hero.recalcStats();
					break;
				case 10:
					reader.readShort();
					hero.recalcStats();
					break;
				case 0:
					// The amount is read as unsigned. For example, stored bytes FF FF subtract
					// 65535, which matches what apply added.
					hero.skillCharge -= reader.readShort() & 0xFFFF;
					hero.recalcStats();
					break;
				case 2:
				case 4:
				case 11:
				case 12:
					reader.readShort();
					break;
				case 14:
					reader.readShort();
		reader.readShort();
					break;
				case 13:
					reader.readShort();
					break;
	}
}
	}

	/** Apply the effect to the player. */
	public final void apply()
	{
		if (applied) return;
		applied = true;

		reader.setData(code);
		int count = reader.readByte();
	Player2 hero = GameData.hero;

	// Uses the same opcode layout as revert. Only 0, 6, 7 and 9 change the hero, each adding the
	// stored amount.
	for (int i = 0; i < count; i++) {
		switch (reader.readByte() & 0xFF) {
			case 6:
					hero.bonusCrit += reader.readShort();
					hero.recalcStats();
					break;
		case 9:
					hero.doubleCrit += reader.readShort();
					break;
		case 7:
					hero.bonusEvasion += reader.readShort();
					hero.recalcStats();
					break;
		case 1:
					reader.readShort();
					reader.readByte();
					break;
				case 5:
					reader.readShort();
					break;
				case 10:
					reader.readShort();
					break;
				case 0:
					hero.skillCharge += reader.readShort() & 0xFFFF;
					hero.recalcStats();
		break;
				case 2:
				case 4:
					reader.readShort();
					break;
				case 11:
				case 12:
					reader.readShort();
		break;
				case 13:
					reader.readShort();
					break;
				case 14:
					reader.readShort();
					reader.readShort();
					break;
	}
}
	}
}
