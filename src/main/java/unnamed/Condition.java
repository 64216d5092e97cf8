package unnamed;

/**
 * Branch predicate: {@link #handle} decodes the kind-specific operand,
 * then {@link #getId} evaluates it; kinds 0 and 1 return a value, the
 * others return 1 when the test passes and 0 otherwise.
 */
public final class Condition implements Handler {

    /** Literal result for kind 0. */
    private int intValue;

    /** Counter key for kind 1. */
    private String stringValue;

    /** Item id for kind 6. */
    private short shortId;

    /** Lower bound for kind 6, inclusive. */
    private int threshold;

    /** Mission node id probed by kinds 3, 4, 5 and 8. */
    private short targetId = 0;

    /** Lower bound for kind 7 (hero level, inclusive). */
    private int minValue;

    private int type;

    public Condition(int kind) {
        this.type = kind;
    }

    /**
     * {@inheritDoc}
     * @param in script stream positioned right after the kind byte
     */
    public final void handle(ByteReader in) {
        // Kind 2 and unknown kinds read no operand, so the stream is not advanced; getId returns 0
        // for them.
        switch (this.type) {
            case 0:
                this.intValue = in.readInt();
                return;
            case 1:
                this.stringValue = in.readUTF();
                return;
            case 3:
                this.targetId = in.readShort();
                return;
            case 4:
                this.targetId = in.readShort();
                return;
            case 5:
                this.targetId = in.readShort();
                return;
            case 6:
                this.shortId = in.readShort();
                // Signed byte, so the threshold ranges from -128 to 127.
                this.threshold = in.readByte();
                return;
            case 7:
                this.minValue = in.readInt();
                return;
            case 8:
                this.targetId = in.readShort();
                return;
            default:
        }
    }

    /**
     * {@inheritDoc}
     * @return evaluated result
     */
    public final int getId() {
        switch (this.type) {
            case 0:
                return this.intValue;
            case 1:
                // A counter never set reads as 0.
                return GameData.getCount(this.stringValue);
            case 3:
                // Kind 3 passes when the node is dirty; kind 4 also needs it running; kind 5 needs
                // it running but not dirty.
                return Mission.getInstance().getNode(this.targetId).dirty
                        ? 1 : 0;
            case 4: {
                Task node = Mission.getInstance().getNode(this.targetId);
                if (node.dirty && node.running) {
                    return 1;
                }
                return 0;
            }
            case 5: {
                Task node = Mission.getInstance().getNode(this.targetId);
                if (!node.dirty && node.running) {
                    return 1;
                }
                return 0;
            }
            case 6:
                // Check that the player carries at least threshold of the item.
                if (GameData.hero.getItemCount(this.shortId) >= this.threshold) {
                    return 1;
                }
                return 0;
            case 7:
                // Check that the hero has reached the minimum level.
                if (GameData.hero.level >= this.minValue) {
                    return 1;
                }
                return 0;
            case 8:
                // Kind 8 passes once the node is initialized, whatever its dirty or running state.
                return Mission.getInstance().getNode(this.targetId).initialized
                        ? 1 : 0;
            default:
                return 0;
        }
    }
}
