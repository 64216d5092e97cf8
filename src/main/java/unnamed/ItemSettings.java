package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemSettings {

    public boolean enabled;

    /** Delay in milliseconds, stored in seconds and scaled during read. */
    public int delay;

    public int startValue;

    public int endValue;

    public final void readFrom(DataInputStream in) throws IOException {
        this.enabled = in.readBoolean();
        // Signed seconds: 30 gives 30000 ms, -1 gives -1000.
        this.delay = in.readShort() * 1000;
        this.startValue = in.readShort();
        this.endValue = in.readShort();
    }
}
