package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Record {

    public ActorTable header;

    public StatusEffect2 body;

    public boolean flag;

    public int count;

    /**
     * Delay in milliseconds
     * (encoded in seconds on the wire, hence the *1000 on read).
     */
    public int delayMs;

    public final void read(DataInputStream in) throws IOException {
        this.header = ActorTable.readSubtype(in);
        this.body = StatusEffect2.read(in);
        this.flag = in.readBoolean();
        this.count = in.readShort();
        // Masked to unsigned, so the byte covers 0..255 seconds: 0xFF gives 255000 ms.
        this.delayMs = (in.readByte() & 255) * 1000;
    }
}
