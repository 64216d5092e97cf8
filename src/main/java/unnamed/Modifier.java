package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Modifier extends ActorTable {

    /** Step used for directions 0 and 1. */
    private int verticalStep;

    /** Step used for directions 2 and 3. */
    private int horizontalStep;

    /** Adds the same offset to both steps. */
    public final void addStep(int value) {
        this.verticalStep += value;
        this.horizontalStep += value;
    }

    public final void setStep(int value) {
        this.verticalStep = value;
        this.horizontalStep = value;
    }

    public final void readFrom(DataInputStream in) throws IOException {
        // The first byte is skipped.
        in.read();
        if (in.readBoolean()) {
            // The cast keeps the sign: byte 0xFF gives a step of -1. Without the flag both
            // steps keep their previous values.
            this.verticalStep = (byte) in.read();
            this.horizontalStep = (byte) in.read();
        }
        int offset = 0;
        for (int dir = 0; dir < 4; dir++) {
            this.stride = (short) in.read();
            if (this.table == null) {
                // Sized once from the first direction's stride: stride 5 gives 20 slots, filled
                // consecutively by all four directions through offset.
                this.table = new short[this.stride << 2];
            }
            for (int i = 0; i < this.stride; i++) {
                // Overwritten per entry, so only the last entry's spriteResId is registered below.
                this.spriteResId = in.readShort();
                this.table[offset] = in.readShort();
                offset++;
            }
        }
        this.initOffsets();
        GameData2.getInstance().register(this.spriteResId);
    }

    /** Assigns the step matching the actor's facing direction. */
    public final void bind(Actor actor) {
        // Both steps zero means no step at all; directions outside 0..3 leave actor.stepLength
        // unchanged.
        if (this.verticalStep == 0 && this.horizontalStep == 0) {
            actor.stepLength = 0;
            return;
        }
        switch (actor.direction) {
            case 0:
            case 1:
                actor.stepLength = this.verticalStep;
                return;
            case 2:
            case 3:
                actor.stepLength = this.horizontalStep;
                return;
            default:
                return;
        }
    }

    /**
     * @param dir direction
     * @return step for that direction
     */
    public final int getStep(int dir) {
        // Directions outside 0..3 return 0.
        if (this.verticalStep == 0 && this.horizontalStep == 0) {
            return 0;
        }
        switch (dir) {
            case 0:
            case 1:
                return this.verticalStep;
            case 2:
            case 3:
                return this.horizontalStep;
            default:
                return 0;
        }
    }
}
