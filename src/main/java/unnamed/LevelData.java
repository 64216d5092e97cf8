package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {
    public ActorTable topRegion;
    public ActorTable midRegion;
    public ActorTable bottomRegion;
    private ActorTable leftRegion;
    private ActorTable rightRegion;
    private ActorTable fillRegion;
    public int columns;
    public int rows;
    public int originX, originY;
    public int cellWidth, cellHeight;
    public short[] tileIndices;
    public int anchor;
    public boolean mirrored;
    public boolean flipped;
    public boolean animated;
    public boolean visible = true;
    public boolean solid;
    public boolean blocking;
    public Script[] zones;
    public int startIndex;
    public short fillValue;
    public String name;
    /** Money dropped on death. */
    public int attackRate;
    /** Row of Unit.levelStats. */
    public int statTier;
    /** Kept in groundList (ground layer) or topList (top layer) instead of middleList. */
    public boolean useSetA, useSetC;
    public boolean isBoss;
    public boolean scripted;
    public boolean showMarker;

    /**
     * Id 6 and ids outside 1 to 7 return null.
     */
    public final ActorTable getRegion(int id) {
        switch (id) {
            case 1: return this.topRegion;
            case 2: return this.midRegion;
            case 3: return this.fillRegion;
            case 4: return this.bottomRegion;
            case 5: return this.leftRegion;
            case 7: return this.rightRegion;
            default: return null;
        }
    }

    /**
     * Fields are read in fixed file order; ignored reads still consume bytes and keep later fields
     * aligned.
     */
    public final void load(String path) {
        // Any exception is swallowed, so fields read before a failure keep their new values and
        // later ones keep old values.
        try {
            DataInputStream dis = BoardManager.getInstance().openStream(path);
            dis.readShort();
            this.name = dis.readUTF();
            this.topRegion = ActorTable.readSubtype(dis);
            this.midRegion = ActorTable.readSubtype(dis);
            this.bottomRegion = ActorTable.readSubtype(dis);
            this.leftRegion = ActorTable.readSubtype(dis);
            this.rightRegion = ActorTable.readSubtype(dis);
            this.columns = dis.readShort();
            this.rows = dis.readShort();
            this.originX = dis.readShort();
            this.originY = dis.readShort();
            this.attackRate = dis.readShort();
            this.statTier = dis.read();
            this.cellWidth = dis.readShort();
            dis.read();
            this.cellHeight = dis.readShort();
            this.anchor = dis.readByte();
            // One bit per kind: 1 set A, 2 set C, 4 boss, 8 scripted, 16 marker.
            int kind = dis.readByte();
            this.useSetA = (kind & 1) != 0;
            this.useSetC = (kind & 2) != 0;
            this.isBoss = (kind & 4) != 0;
            this.scripted = (kind & 8) != 0;
            this.showMarker = (kind & 16) != 0;
            this.flipped = dis.readBoolean();
            this.mirrored = dis.readBoolean();
            this.animated = dis.readBoolean();
            this.visible = dis.readBoolean();
            this.solid = dis.readBoolean();
            this.blocking = dis.readBoolean();
            this.fillRegion = ActorTable.readSubtype(dis);
            // Three shorts per entry, e.g. a count of 10 reads 30 shorts.
            int tileCount = dis.readShort() * 3;
            this.tileIndices = new short[tileCount];
            for (int i = 0; i < tileCount; ++i) {
                this.tileIndices[i] = dis.readShort();
            }
            int scriptCount = dis.readShort();
            this.zones = new Script[scriptCount];
            for (int i = 0; i < scriptCount; ++i) {
                Script script = new Script();
                script.load(dis);
                this.zones[i] = script;
            }
            // Only type 0 is kept, as startIndex; types 1 to 4 each consume one short, other types
            // consume nothing.
            int cmdCount = dis.readShort();
            for (int i = 0; i < cmdCount; ++i) {
                int type = dis.readShort();
                switch (type) {
                    case 0: {
                        this.startIndex = dis.readShort();
                        break;
                    }
                    case 1: {
                        dis.readShort();
                        break;
                    }
                    case 2: {
                        dis.readShort();
                        break;
                    }
                    case 3: {
                        dis.readShort();
                        break;
                    }
                    case 4: {
                        dis.readShort();
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            // load errors are ignored
        }
    }

    /**
     * Same command section format as in load.
     */
    private void readCommands(DataInputStream dis) throws IOException {
        int cmdCount = dis.readShort();
        for (int i = 0; i < cmdCount; ++i) {
            int type = dis.readShort();
            switch (type) {
                case 0: {
                    this.startIndex = dis.readShort();
                    break;
                }
                case 1: {
                    dis.readShort();
                    break;
                }
                case 2: {
                    dis.readShort();
                    break;
                }
                case 3: {
                    dis.readShort();
                    break;
                }
                case 4: {
                    dis.readShort();
                }
            }
        }
    }

    /**
     * Same zone section format as in load.
     */
    private void readZones(DataInputStream dis) throws IOException {
        int scriptCount = dis.readShort();
        this.zones = new Script[scriptCount];
        for (int i = 0; i < scriptCount; ++i) {
            Script script = new Script();
            script.load(dis);
            this.zones[i] = script;
        }
    }

    /**
     * Same five regions, in the same order, as in load.
     */
    private void readRegions(DataInputStream dis) throws IOException {
        this.topRegion = ActorTable.readSubtype(dis);
        this.midRegion = ActorTable.readSubtype(dis);
        this.bottomRegion = ActorTable.readSubtype(dis);
        this.leftRegion = ActorTable.readSubtype(dis);
        this.rightRegion = ActorTable.readSubtype(dis);
    }

    private void readGridSize(DataInputStream dis) throws IOException {
        this.columns = dis.readShort();
        this.rows = dis.readShort();
        this.originX = dis.readShort();
        this.originY = dis.readShort();
    }

    /**
     * Same tile section format as in load, including the skipped reads.
     */
    private void readTileData(DataInputStream dis) throws IOException {
        dis.readShort();
        dis.read();
        this.cellWidth = dis.readShort();
        dis.read();
        this.cellHeight = dis.readShort();
        this.anchor = dis.readByte();
        dis.readByte();
        this.flipped = dis.readBoolean();
        this.mirrored = dis.readBoolean();
        this.animated = dis.readBoolean();
        this.visible = dis.readBoolean();
        this.solid = dis.readBoolean();
        this.blocking = dis.readBoolean();
        this.fillRegion = ActorTable.readSubtype(dis);
        int tileCount = dis.readShort() * 3;
        this.tileIndices = new short[tileCount];
        for (int i = 0; i < tileCount; ++i) {
            this.tileIndices[i] = dis.readShort();
        }
    }

    /**
     * While acting, the current action repeats each call until isActionDone is true; then the step
     * advances, and after the last step the zones are scanned again in the same call.
     */
    public final void update(Unit unit) {
        if (this.zones != null) {
            if (unit.acting) {
                // zoneIndex must be a valid index into zones.
                if (!this.zones[unit.zoneIndex].isActionDone(unit)) {
                    this.zones[unit.zoneIndex].performAction(unit);
                    return;
                }
                this.zones[unit.zoneIndex].resetAction(unit);
                unit.pendingAction = -1;
                ++unit.actionStep;
                if (unit.actionStep < this.zones[unit.zoneIndex].actionTypes.length) {
                    this.zones[unit.zoneIndex].prepareAction(unit);
                    return;
                }
                unit.acting = false;
            }
            int n = this.zones.length;
            for (int i = 0; i < n; ++i) {
                // Cooldowns are checked only when mirrored is set or fillValue is 62.
                if ((this.mirrored || this.fillValue == 62) && Script.isOnCooldown(unit, i)) continue;
                // Cleared before each check so only the chosen zone can leave a nonzero value
                // here.
                Script.pendingCooldown = 0;
                // The first zone whose conditions all pass wins; later zones are not checked.
                if (!this.zones[i].checkAllConditions(unit)) continue;
                unit.acting = true;
                unit.zoneIndex = i;
                unit.actionStep = 0;
                unit.startTime = GameCanvas.tickCount;
                this.zones[i].prepareAction(unit);
                // Zero means no cooldown is recorded.
                if (Script.pendingCooldown == 0) return;
                Script.setCooldown(unit, i, (int)(GameCanvas.tickCount - GameData.world.startTick), Script.pendingCooldown);
                return;
            }
        }
    }

    /**
     * Same logic as update.
     */
    private void tick(Unit unit) {
        if (this.zones == null) {
            return;
        }
        if (unit.acting) {
            if (!this.zones[unit.zoneIndex].isActionDone(unit)) {
                this.zones[unit.zoneIndex].performAction(unit);
                return;
            }
            this.zones[unit.zoneIndex].resetAction(unit);
            unit.pendingAction = -1;
            ++unit.actionStep;
            if (unit.actionStep < this.zones[unit.zoneIndex].actionTypes.length) {
                this.zones[unit.zoneIndex].prepareAction(unit);
                return;
            }
            unit.acting = false;
        }
        int n = this.zones.length;
        for (int i = 0; i < n; ++i) {
            if ((this.mirrored || this.fillValue == 62) && Script.isOnCooldown(unit, i)) continue;
            Script.pendingCooldown = 0;
            if (!this.zones[i].checkAllConditions(unit)) continue;
            unit.acting = true;
            unit.zoneIndex = i;
            unit.actionStep = 0;
            unit.startTime = GameCanvas.tickCount;
            this.zones[i].prepareAction(unit);
            if (Script.pendingCooldown == 0) return;
            Script.setCooldown(unit, i, (int)(GameCanvas.tickCount - GameData.world.startTick), Script.pendingCooldown);
            return;
        }
    }
}
