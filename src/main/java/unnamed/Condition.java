package unnamed;

/**
 * Branch predicate: {@link #handle} decodes the kind-specific operand,
 * then {@link #evaluate} tests it; kinds 0 and 1 return a value, the
 * others return 1 when the test passes and 0 otherwise.
 */
public final class Condition implements Handler {

    /** Literal result for kind 0. */
    private int intValue;

    /** Counter key for kind 1. */
    private String counterKey;

    /** Item id for kind 6. */
    private short itemId;

    /** Lower bound for kind 6, inclusive. */
    private int threshold;

    /** Task id probed by kinds 3, 4, 5 and 8. */
    private short taskId = 0;

    /** Lower bound for kind 7 (hero level, inclusive). */
    private int minLevel;

    private int type;

    public Condition(int kind) {
        this.type = kind;
    }

    /**
     * {@inheritDoc}
     * @param in script stream positioned right after the kind byte
     */
    public final void handle(ByteReader in) {
        // Kind 2 and unknown kinds read no operand, so the stream is not advanced; evaluate
        // returns 0 for them.
        switch (this.type) {
            case 0:
                this.intValue = in.readInt();
                return;
            case 1:
                this.counterKey = in.readUTF();
                return;
            case 3:
                this.taskId = in.readShort();
                return;
            case 4:
                this.taskId = in.readShort();
                return;
            case 5:
                this.taskId = in.readShort();
                return;
            case 6:
                this.itemId = in.readShort();
                // Signed byte, so the threshold ranges from -128 to 127.
                this.threshold = in.readByte();
                return;
            case 7:
                this.minLevel = in.readInt();
                return;
            case 8:
                this.taskId = in.readShort();
                return;
            default:
        }
    }

    /**
     * {@inheritDoc}
     * @return evaluated result
     */
    public final int evaluate() {
        switch (this.type) {
            case 0:
                return this.intValue;
            case 1:
                // A counter never set reads as 0.
                return GameData.getCount(this.counterKey);
            case 3:
                // Kind 3 passes when the node is in progress; kind 4 also needs its objectives met;
                // kind 5 needs them met but the node not in progress.
                return Mission.getInstance().getNode(this.taskId).inProgress
                        ? 1 : 0;
            case 4: {
                Task node = Mission.getInstance().getNode(this.taskId);
                if (node.inProgress && node.objectivesMet) {
                    return 1;
                }
                return 0;
            }
            case 5: {
                Task node = Mission.getInstance().getNode(this.taskId);
                if (!node.inProgress && node.objectivesMet) {
                    return 1;
                }
                return 0;
            }
            case 6:
                // Check that the player carries at least threshold of the item.
                if (GameData.hero.getItemCount(this.itemId) >= this.threshold) {
                    return 1;
                }
                return 0;
            case 7:
                // Check that the hero has reached the minimum level.
                if (GameData.hero.level >= this.minLevel) {
                    return 1;
                }
                return 0;
            case 8:
                // Kind 8 passes once the node is closed, whatever its other two flags.
                return Mission.getInstance().getNode(this.taskId).closed
                        ? 1 : 0;
            default:
                return 0;
        }
    }
}
