package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Record {

    public ActorTable action;

    public StatusEffect2 hitEffect;

    public boolean freezing;

    public int powerPercent;

    /**
     * Delay in milliseconds
     * (encoded in seconds on the wire, hence the *1000 on read).
     */
    public int delayMs;

    public final void read(DataInputStream in) throws IOException {
        this.action = ActorTable.readSubtype(in);
        this.hitEffect = StatusEffect2.read(in);
        this.freezing = in.readBoolean();
        this.powerPercent = in.readShort();
        // Masked to unsigned, so the byte covers 0..255 seconds: 0xFF gives 255000 ms.
        this.delayMs = (in.readByte() & 255) * 1000;
    }
}
