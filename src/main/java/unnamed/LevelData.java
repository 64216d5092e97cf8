/*
 * Holds one actor type's definition, read from a stream that BoardManager opens: a name, six
 * action tables, range and layout shorts, kind bits, loot entries in triples, zone scripts and a
 * command list. update drives a unit through the zones. While the unit is acting it runs the
 * current zone's actions step by step; otherwise it starts the first zone whose conditions all
 * hold, skipping zones on cooldown when cooldowns apply. The private read helpers and tick repeat
 * the read order and steps of matching parts of load and update.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {
    public ActorTable walkAction;
    public ActorTable idleAction;
    public ActorTable hitAction;
    private ActorTable slowedDeathAction;
    private ActorTable deathAction;
    private ActorTable slowedAction;
    public int columns;
    public int rangeTop;
    public int rangeLeft, originY;
    public int rangeWidth, rangeHeight;
    /**
     * Flat list with three shorts per entry.
     */
    public short[] lootTable;
    public int anchor;
    public boolean mirrored;
    public boolean flipped;
    public boolean movesDirect;
    public boolean visible = true;
    public boolean passive;
    public boolean blocking;
    public Script[] zones;
    /**
     * Set by command type 0 in the stream; stays 0 when no such command appears.
     */
    public int startIndex;
    /**
     * load does not set it; a value of 62 turns on cooldown checks in update, as mirrored does.
     */
    public short roleId;
    public String name;
    /** Money dropped on death. */
    public int money;
    /** Row of Unit.levelStats. */
    public int statTier;
    /** Kept in groundList (ground layer) or topList (top layer) instead of middleList. */
    public boolean onGroundList, onTopList;
    public boolean isBoss;
    public boolean scripted;
    public boolean showMarker;

    /**
     * State 6 and states outside 1 to 7 return null.
     */
    public final ActorTable getAction(int state) {
        switch (state) {
            case 1: return this.walkAction;
            case 2: return this.idleAction;
            case 3: return this.slowedAction;
            case 4: return this.hitAction;
            case 5: return this.slowedDeathAction;
            case 7: return this.deathAction;
            default: return null;
        }
    }

    /**
     * Any exception, including a missing stream, stops reading: fields read so far keep their new
     * values, the rest keep their old ones, and the stream is not closed on that path.
     */
    public final void load(String path) {
        try {
            DataInputStream dis = BoardManager.getInstance().openStream(path);
            // The leading short is read and dropped.
            dis.readShort();
            this.name = dis.readUTF();
            this.walkAction = ActorTable.readSubtype(dis);
            this.idleAction = ActorTable.readSubtype(dis);
            this.hitAction = ActorTable.readSubtype(dis);
            this.slowedDeathAction = ActorTable.readSubtype(dis);
            this.deathAction = ActorTable.readSubtype(dis);
            this.columns = dis.readShort();
            this.rangeTop = dis.readShort();
            this.rangeLeft = dis.readShort();
            this.originY = dis.readShort();
            this.money = dis.readShort();
            // statTier is one unsigned byte (0 to 255); the byte after rangeWidth is skipped.
            this.statTier = dis.read();
            this.rangeWidth = dis.readShort();
            dis.read();
            this.rangeHeight = dis.readShort();
            this.anchor = dis.readByte();
            // One bit per kind: 1 ground list, 2 top list, 4 boss, 8 scripted, 16 marker.
            int kind = dis.readByte();
            this.onGroundList = (kind & 1) != 0;
            this.onTopList = (kind & 2) != 0;
            this.isBoss = (kind & 4) != 0;
            this.scripted = (kind & 8) != 0;
            this.showMarker = (kind & 16) != 0;
            this.flipped = dis.readBoolean();
            this.mirrored = dis.readBoolean();
            this.movesDirect = dis.readBoolean();
            this.visible = dis.readBoolean();
            this.passive = dis.readBoolean();
            this.blocking = dis.readBoolean();
            this.slowedAction = ActorTable.readSubtype(dis);
            // The stream gives an entry count, so a count of 2 reads 6 shorts; a negative count
            // throws and is swallowed by the catch.
            int lootLength = dis.readShort() * 3;
            this.lootTable = new short[lootLength];
            for (int i = 0; i < lootLength; ++i) {
                this.lootTable[i] = dis.readShort();
            }
            int scriptCount = dis.readShort();
            this.zones = new Script[scriptCount];
            for (int i = 0; i < scriptCount; ++i) {
                Script script = new Script();
                script.load(dis);
                this.zones[i] = script;
            }
            // Each command is a short type followed by one short. Only type 0 keeps its value, in
            // startIndex; types 1 to 4 skip theirs, and any other type reads nothing more, so the
            // next short is taken as a new type.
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
     * Same command format as at the end of load; only type 0 keeps its value.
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
     * Same five actions, in the same order, as in load.
     */
    private void readActions(DataInputStream dis) throws IOException {
        this.walkAction = ActorTable.readSubtype(dis);
        this.idleAction = ActorTable.readSubtype(dis);
        this.hitAction = ActorTable.readSubtype(dis);
        this.slowedDeathAction = ActorTable.readSubtype(dis);
        this.deathAction = ActorTable.readSubtype(dis);
    }

    /**
     * Same four shorts, in the same order, as load reads after the action tables.
     */
    private void readRange(DataInputStream dis) throws IOException {
        this.columns = dis.readShort();
        this.rangeTop = dis.readShort();
        this.rangeLeft = dis.readShort();
        this.originY = dis.readShort();
    }

    /**
     * Consumes the same bytes as the matching part of load, but the short and byte at the money
     * and statTier positions and the kind byte are read and dropped.
     */
    private void readTileData(DataInputStream dis) throws IOException {
        dis.readShort();
        dis.read();
        this.rangeWidth = dis.readShort();
        dis.read();
        this.rangeHeight = dis.readShort();
        this.anchor = dis.readByte();
        dis.readByte();
        this.flipped = dis.readBoolean();
        this.mirrored = dis.readBoolean();
        this.movesDirect = dis.readBoolean();
        this.visible = dis.readBoolean();
        this.passive = dis.readBoolean();
        this.blocking = dis.readBoolean();
        this.slowedAction = ActorTable.readSubtype(dis);
        int lootLength = dis.readShort() * 3;
        this.lootTable = new short[lootLength];
        for (int i = 0; i < lootLength; ++i) {
            this.lootTable[i] = dis.readShort();
        }
    }

    /**
     * While acting, the current action repeats each call until isActionDone is true; then the step
     * advances, and after the last step the zones are scanned again in the same call.
     */
    public final void update(Unit unit) {
        // With no zones, the unit is left untouched.
        if (this.zones != null) {
            if (unit.acting) {
                if (!this.zones[unit.zoneIndex].isActionDone(unit)) {
                    this.zones[unit.zoneIndex].performAction(unit);
                    return;
                }
                this.zones[unit.zoneIndex].resetAction(unit);
                unit.pendingAction = -1;
                ++unit.actionStep;
                // Example: a zone with 3 action types runs steps 0, 1 and 2. When step 2 finishes,
                // actionStep becomes 3, acting is cleared and the scan below starts in the same
                // call.
                if (unit.actionStep < this.zones[unit.zoneIndex].actionTypes.length) {
                    this.zones[unit.zoneIndex].prepareAction(unit);
                    return;
                }
                unit.acting = false;
            }
            int count = this.zones.length;
            for (int i = 0; i < count; ++i) {
                // Cooldowns are checked only when mirrored is set or roleId is 62.
                if ((this.mirrored || this.roleId == 62) && Script.isOnCooldown(unit, i)) continue;
                // Cleared before each zone's check, so a value left from an earlier zone is not
                // applied to this one. A nonzero value after prepareAction starts this zone's
                // cooldown, passing the ticks elapsed since the world's start tick.
                Script.pendingCooldown = 0;
                if (!this.zones[i].checkAllConditions(unit)) continue;
                unit.acting = true;
                unit.zoneIndex = i;
                unit.actionStep = 0;
                unit.startTime = GameCanvas.tickCount;
                this.zones[i].prepareAction(unit);
                // Only the first zone whose conditions hold is started; later zones are not
                // checked in this call.
                if (Script.pendingCooldown == 0) return;
                Script.setCooldown(unit, i, (int)(GameCanvas.tickCount - GameData.world.startTick), Script.pendingCooldown);
                return;
            }
        }
    }

    /**
     * Runs the same steps, in the same order, as update.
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
        int count = this.zones.length;
        for (int i = 0; i < count; ++i) {
            if ((this.mirrored || this.roleId == 62) && Script.isOnCooldown(unit, i)) continue;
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
