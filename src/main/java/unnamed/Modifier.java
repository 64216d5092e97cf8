package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Modifier extends ActorTable {

    /** Bonus used for directions 0 and 1. */
    private int lowBonus;

    /** Bonus used for directions 2 and 3. */
    private int highBonus;

    /** Adds the same offset to both bonuses. */
    public final void onSelect(int value) {
        this.lowBonus += value;
        this.highBonus += value;
    }

    public final void onIndex(int index) {
        this.lowBonus = index;
        this.highBonus = index;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // The first byte is skipped.
        in.read();
        if (in.readBoolean()) {
            // The cast keeps the sign: byte 0xFF gives a bonus of -1. Without the flag both
            // bonuses keep their previous values.
            this.lowBonus = (byte) in.read();
            this.highBonus = (byte) in.read();
        }
        int offset = 0;
        for (int dim = 0; dim < 4; dim++) {
            this.stride = (short) in.read();
            if (this.table == null) {
                // Sized once from the first dimension's stride: stride 5 gives 20 slots, filled
                // consecutively by all four dimensions through offset.
                this.table = new short[this.stride << 2];
            }
            for (int i = 0; i < this.stride; i++) {
                // Overwritten per entry, so only the last entry's flags value is registered below.
                this.flags = in.readShort();
                this.table[offset] = in.readShort();
                offset++;
            }
        }
        this.initOffsets();
        GameData2.getInstance().register(this.flags);
    }

    /** Assigns the bonus matching the actor's facing direction. */
    public final void bind(Actor actor) {
        // Both bonuses zero means no bonus at all; directions outside 0..3 leave actor.range
        // unchanged.
        if (this.lowBonus == 0 && this.highBonus == 0) {
            actor.range = 0;
            return;
        }
        switch (actor.direction) {
            case 0:
            case 1:
                actor.range = this.lowBonus;
                return;
            case 2:
            case 3:
                actor.range = this.highBonus;
                return;
            default:
                return;
        }
    }

    /**
     * @param rank direction rank
     * @return bonus for that direction
     */
    public final int getValue(int rank) {
        // Ranks outside 0..3 return 0.
        if (this.lowBonus == 0 && this.highBonus == 0) {
            return 0;
        }
        switch (rank) {
            case 0:
            case 1:
                return this.lowBonus;
            case 2:
            case 3:
                return this.highBonus;
            default:
                return 0;
        }
    }
}
