package unnamed;

import com.fs.arpg.GameMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;

public final class GameData {

    public static GameMidlet midlet;

    public static GameCanvas currentScreen;

    public static Display display;

    public static String portalName;

    public static String portalUrl;

    public static Player2 hero;

    public static RenderList groundList;
    public static RenderList middleList;
    public static RenderList topList;

    public static SmsSender smsSender = new SmsSender();

    private static Random random = null;

    public static ScriptRunner activeScript;

    public static GameMap map = new GameMap();

    public static GameScreen world;

    /** Named counters, written by {@link #saveCounts} and read by {@link #loadCounts}. */
    public static Hashtable counts = new Hashtable();

    public static ShortKeyMap items;

    /** Save slot payloads read from the record store. */
    public static byte[][] records = new byte[3][];

    /** RecordStore record ids backing {@link #records}; used by {@link #saveRecord}. */
    private static int[] recordIds = new int[3];

    public static char[][] labels = new char[6][];

    public static GameScreen2 purchaseOverlay = null;

    public static char[] infoText = null;
    public static char[] infoSecondary = null;

    public static String versionTag = "0";

    static {
        // These local tables are never read.
        short[][] firstTable = {{119, 33, 147, 170, 28, 34, 236, 0}, {120, 117, 77, 26, 26, 24, 131, 1}, null};
        short[][] secondTable = {{121, 56, 118, 21, 21, 48, 180, 1}, {122, 64, 142, 38, 12, 55, 230, 1},
                {123, 38, 108, 21, 21, 32, 180, 1}, {124, 45, 80, 27, 27, 32, 120, 1},
                {125, 81, 153, 75, 13, 90, 217, 1}, null, {126, 123, 99, 79, 74, 90, 183, 1}};
        short[][] thirdTable = {{127, 56, 119, 21, 21, 48, 180, 1}, {128, 64, 127, 38, 12, 55, 180, 1},
                {129, 46, 201, 150, 47, 32, 120, 0}, {130, 50, 217, 138, 15, 32, 120, 1}, null};
    }

    /** Returns an inclusive pseudo-random value between start and end. */
    public static int randomInt(int start, int end) {
        // Seeded once: a seed taken on every call repeats its value for calls in the same
        // millisecond.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        // Inclusive range: randomInt(1, 6) yields 1..6. end must be at least start; end == start -
        // 1 divides by zero.
        return start + Math.abs(random.nextInt()) % (end - start + 1);
    }

    /** Stores/overrides a counter value by key. */
    public static void setCount(String name, int value) {
        counts.put(name, new Integer(value));
    }

    /** Returns the counter value for name, or 0 when missing. */
    public static int getCount(String name) {
        Integer count;
        if ((count = (Integer) counts.get(name)) == null) {
            return 0;
        }
        return count.intValue();
    }

    /** Adds delta to an existing/absent counter and stores the result. */
    public static void addCount(String name, int delta) {
        // An absent counter counts as 0, so addCount("x", 2) on a new key stores 2.
        setCount(name, getCount(name) + delta);
    }

    /**
     * Serialises every positive counter (zeroed entries skipped),
     * prefixed by a short count, into the save stream.
     */
    public static void saveCounts(DataOutputStream out) throws IOException {
        Enumeration values = counts.elements();
        // This pass and the write loop below must select the same entries (value > 0), or the
        // short prefix would not match the entries written.
        int nonZeroCounterCount = 0;
        while (values.hasMoreElements()) {
            if (((Integer) values.nextElement()).intValue() > 0) {
                nonZeroCounterCount++;
            }
        }
        out.writeShort(nonZeroCounterCount);
        Enumeration keys = counts.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int value;
            if ((value = ((Integer) counts.get(key)).intValue()) > 0) {
                out.writeUTF(key);
                out.writeInt(value);
            }
        }
    }

    /** Clears the counter table and re-reads the serialised entries into it. */
    public static void loadCounts(DataInputStream in) throws IOException {
        // Cleared first so counters missing from the save do not survive from the previous game;
        // they then read as 0 through getCount.
        counts.clear();
        int size = in.readShort();
        for (int i = 0; i < size; i++) {
            String name = in.readUTF();
            int value = in.readInt();
            counts.put(name, new Integer(value));
        }
    }

    /**
     * Reads /items.dat: a short record count followed by id+ItemDef pairs,
     * inserted into the {@link #items} ShortKeyMap for id-based lookup.
     */
    public static void loadItems() {
        DataInputStream in = null;
        try {
            // Any read error is swallowed, leaving items null or partially filled.
            short recordCount = (in = ResourceUtil.openDataStream("/items.dat")).readShort();
            items = new ShortKeyMap(recordCount);
            for (int i = 0; i < recordCount; i++) {
                short itemId = in.readShort();
                ItemDef def;
                (def = createItem(itemId)).read(in);
                items.put(def.id, def);
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** Returns the loaded item definition for the supplied id. */
    public static ItemDef getItem(short id) {
        return (ItemDef) items.get(id);
    }

    /**
     * Creates a blank ItemDef whose category is the low byte of the id.
     */
    private static ItemDef createItem(int id) {
        ItemDef def;
        (def = new ItemDef()).category = (byte) id;
        return def;
    }

    /**
     * Opens the record store, creating three empty slots on first run,
     * reads every slot and rebuilds its display labels.
     */
    public static void loadRecords() {
        GameData.smsSender.setScreen(GameData.purchaseOverlay);
        try {
            RmsStore store;
            // First run creates three empty records so the enumeration below yields an id for each
            // of the three slots.
            if ((store = RmsStore.openStore("arpg3.fs", true)).getNumRecords() == 0) {
                for (int i = 0; i < 3; i++) {
                    store.addRecord(null, 0, 0);
                }
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            int slot = 0;
            while (enumeration.hasNextElement()) {
                // Slot numbers follow enumeration order; these ids are reused later by saveRecord.
                recordIds[slot] = enumeration.nextRecordId();
                slot++;
            }
            for (int i = 0; i < 3; i++) {
                byte[] payload = store.readRecord(recordIds[i]);
                records[i] = payload;
                buildLabels(i, payload);
            }
            store.close();
        } catch (Exception e) {
        }
    }

    /** Rebuilds the two display labels for a slot from its saved header. */
    private static void buildLabels(int slot, byte[] data) throws IOException {
        // Slot s owns labels 2s and 2s+1; slot 2 uses labels 4 and 5.
        int base = slot << 1;
        if (data == null) {
            labels[base] = null;
            labels[base + 1] = null;
            return;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream in;
        // Header layout: short hero level, int gold, UTF location; level and gold go into the second
        // label after strings 35 and 83.
        short heroLevel = (in = new DataInputStream(byteStream)).readShort();
        int gold = in.readInt();
        String location = in.readUTF();
        StringBuffer locationBuf = new StringBuffer();
        StringTable strings = StringTable.getInstance();
        locationBuf.append("\u0110\u1ecba \u0111i\u1ec3m:");
        locationBuf.append(location);
        // The first label is a fixed prefix followed by the saved location.
        labels[base] = locationBuf.toString().toCharArray();
        StringBuffer statsBuf = new StringBuffer();
        strings.appendTo((short) 35, statsBuf);
        statsBuf.append(':');
        statsBuf.append(heroLevel);
        statsBuf.append(' ');
        strings.appendTo((short) 83, statsBuf);
        statsBuf.append(':');
        statsBuf.append(gold);
        labels[base + 1] = statsBuf.toString().toCharArray();
        in.close();
        byteStream.close();
    }

    /** Writes the slot payload, reopens the RecordStore, saves it, refreshes labels. */
    public static void saveRecord(int slot, byte[] data) {
        // The cached copy changes before the write, so it holds the new data even when the store
        // write fails.
        records[slot] = data;
        try {
            RmsStore store = RmsStore.openStore("arpg3.fs", true);
            try {
                store.writeRecord(recordIds[slot], data, 0, data.length);
            } finally {
                store.close();
            }
            buildLabels(slot, data);
        } catch (Exception e) {
        }
    }

    /**
     * Loads string 72 into infoText; when /info.fs is present, prefixes it with
     * the text before '&' and keeps the text after '&' in infoSecondary.
     */
    public static void loadInfo() {
        infoText = StringTable.getInstance().getChars((short) 72);
        String info;
        if ((info = ResourceUtil.loadVerifiedText("/info.fs")) != null) {
            // The text must contain '&'; without it indexOf returns -1 and substring throws out of
            // loadInfo, leaving infoText as string 72 alone.
            int split = info.indexOf('&');
            String prefix = info.substring(0, split);
            String secondary = info.substring(split + 1);
            StringBuffer combined;
            (combined = new StringBuffer()).append(prefix);
            combined.append(infoText);
            // Example: "A&B" gives infoText "A" followed by string 72, and infoSecondary "B".
            infoText = combined.toString().toCharArray();
            infoSecondary = secondary.toCharArray();
        }
    }
}
