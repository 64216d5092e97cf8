package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemSettings {

    public boolean followHero;

    /** Delay in milliseconds, stored in seconds and scaled during read. */
    public int delay;

    public int targetX;

    public int targetY;

    public final void readFrom(DataInputStream in) throws IOException {
        this.followHero = in.readBoolean();
        // Signed seconds: 30 gives 30000 ms, -1 gives -1000.
        this.delay = in.readShort() * 1000;
        this.targetX = in.readShort();
        this.targetY = in.readShort();
    }
}
