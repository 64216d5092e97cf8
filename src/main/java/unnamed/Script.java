/*
 * Holds one compiled behaviour rule for a unit: a flattened tree of condition opcodes and a list
 * of typed actions, both read from a binary stream by load. checkAllConditions interprets the
 * condition code against a Unit by moving the codePos cursor through evaluateCondition, which
 * recurses for all/any groups. The action methods all work on the step index in owner.actionStep.
 * prepareAction sets up that step's owner state, such as waitTicks, a saved facing or a route,
 * which performAction, isActionDone and resetAction then read. Static tables record per-unit
 * cooldowns and hand out flag bit indexes that every Script shares.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Script {
    /**
     * Next bit index handed to an op 15 condition while its code is read. It is static, so each op
     * 15 in every Script loaded gets its own index, and the shown code only ever increments it.
     */
    private static short nextFlagBit;

    /**
     * Flattened condition tree written by readCode. code[0] is the top-level count, then each op
     * short is followed by its operand shorts, and all/any groups nest their own count and
     * children in place.
     */
    private short[] code;
    /**
     * Action type per step, parallel to operands and indexed by owner.actionStep. It is null until
     * load runs, which prepareAction checks for.
     */
    public short[] actionTypes;
    /**
     * Per-step operand decoded in load. Its class depends on the type (Record, Boolean, Integer,
     * String, ScriptRunner or a data object), and the action methods cast it to match, so the two
     * arrays must stay aligned. Every unit running this Script uses the same operand objects.
     */
    private Object[] operands;
    /**
     * Read cursor into code during one checkAllConditions call; each evaluated op moves it past
     * its own operands.
     */
    private int codePos;
    /**
     * Cooldown length in ticks written by a passing op 14 condition, taken from its second operand
     * byte times 10.
     */
    public static int pendingCooldown;

    /**
     * Cooldown table as four parallel arrays, with entries 0 to cooldownCount-1 live, one per
     * distinct owner/id pair. The arrays are fixed at 10 slots and setCooldown does not grow them,
     * so at most 10 distinct pairs fit between resets.
     */
    private static Unit[] cooldownOwners = new Unit[10];
    private static int[] cooldownIds = new int[10];
    private static int[] cooldownStarts = new int[10];
    private static int[] cooldownDurations = new int[10];
    private static int cooldownCount;

    /**
     * Drops every cooldown entry by replacing the arrays and zeroing the count. nextFlagBit is
     * left as it is.
     */
    public static void resetCooldowns() {
        cooldownOwners = new Unit[10];
        cooldownIds = new int[10];
        cooldownStarts = new int[10];
        cooldownDurations = new int[10];
        cooldownCount = 0;
    }

    /**
     * Owners are matched by reference, not equals. An existing owner/id pair has its start and
     * duration overwritten in place; otherwise the pair is appended at cooldownCount. startTime is
     * relative to world.startTick, because isOnCooldown adds that tick back.
     */
    public static void setCooldown(Unit owner, int id, int startTime, int duration) {
        int i = 0;
        while (i < cooldownCount) {
            if (cooldownOwners[i] == owner && cooldownIds[i] == id) {
                cooldownStarts[i] = startTime;
                cooldownDurations[i] = duration;
                return;
            }
            i++;
        }
        cooldownOwners[cooldownCount] = owner;
        cooldownIds[cooldownCount] = id;
        cooldownStarts[cooldownCount] = startTime;
        cooldownDurations[cooldownCount] = duration;
        cooldownCount++;
    }

    /**
     * Finds the first entry for the owner/id pair by reference and reports whether the current
     * tick is still before its end. A pair never set, or an empty table, is not on cooldown.
     */
    public static boolean isOnCooldown(Unit owner, int id) {
        if (cooldownCount == 0) {
            return false;
        }
        int i = 0;
        while (i < cooldownCount) {
            if (cooldownOwners[i] == owner && id == cooldownIds[i]) {
                // startTime is relative to world.startTick. For example, start 50, startTick 1000
                // and duration 30 keep the pair on cooldown while tickCount is below 1080.
                if (GameCanvas.tickCount < cooldownStarts[i] + GameData.world.startTick + cooldownDurations[i]) {
                    return true;
                }
                return false;
            }
            i++;
        }
        return false;
    }

    /**
     * Reads the condition code first, then one byte of action count, then a type byte and its
     * type-specific operand for each action, so the stream must follow exactly this order. Types
     * with no case here read nothing more and leave a null operand.
     */
    public final void load(DataInputStream stream)
            throws IOException {
        // readCode fills this scratch buffer, so the whole encoded condition tree, counts and
        // operands included, must fit in 100 shorts. Only the used prefix is copied into code.
        short[] buffer = new short[100];
        int codeLen = readCode(stream, buffer, 0);
        code = new short[codeLen];
        System.arraycopy(buffer, 0, code, 0, codeLen);

        // stream.read returns one unsigned byte, so a Script holds at most 255 actions.
        int count = stream.read();
        actionTypes = new short[count];
        operands = new Object[count];

        for (int i = 0; i < count; i++) {
            int type = stream.read();
            actionTypes[i] = (short)type;

            switch (type) {
                case 6:
                    Record data = new Record();
                    data.action = ActorTable.readSubtype(stream);
                    data.hitEffect = StatusEffect2.read(stream);
                    data.freezing = stream.readBoolean();
                    data.powerPercent = stream.readShort();
                    // The byte is read unsigned and scaled to milliseconds. A byte of 3 gives
                    // 3000, which prepareAction turns into 30 wait ticks.
                    data.delayMs = (stream.readByte() & 0xFF) * 1000;
                    operands[i] = data;
                    break;

                case 9:
                    boolean visible = stream.readBoolean();
                    operands[i] = new Boolean(visible);
                    break;

                case 10:
                    boolean altFlag = stream.readBoolean();
                    operands[i] = new Boolean(altFlag);
                    break;

                case 11:
                    EffectSpawnData effectData = new EffectSpawnData();
                    effectData.readFrom(stream);
                    operands[i] = effectData;
                    break;

                case 12:
                    SpawnData spawnData = new SpawnData();
                    spawnData.readFrom(stream);
                    operands[i] = spawnData;
                    break;

                case 22:
                    ItemSettings settings = new ItemSettings();
                    settings.followHero = stream.readBoolean();
                    // The short is scaled by 1000 before storage and prepareAction divides by 100,
                    // so 2 becomes 2000 and then 20 wait ticks. A delay of 0 makes the action end
                    // on arrival rather than on time.
                    settings.delay = stream.readShort() * 1000;
                    settings.targetX = stream.readShort();
                    settings.targetY = stream.readShort();
                    operands[i] = settings;
                    break;

                case 8:
                    // Milliseconds; prepareAction divides by 100 to get wait ticks, so 1500 gives
                    // 15.
                    int timeMs = stream.readInt();
                    operands[i] = new Integer(timeMs);
                    break;

                case 26:
                    boolean boolFlag = stream.readBoolean();
                    operands[i] = new Boolean(boolFlag);
                    break;

                case 27:
                    short spriteId = stream.readShort();
                    short spriteLayer = stream.readShort();
                    short spriteFrame = stream.readShort();
                    // Packs the id into the upper 16 bits, the layer into bits 8 to 15 and the
                    // frame into the low byte. Id 5, layer 2 and frame 7 give 327680 + 512 + 7 =
                    // 328199. The layer must stay within 0 to 255, or it spills into the id bits.
                    int spriteData = spriteId << 16 | spriteLayer << 8 | spriteFrame & 0xFF;
                    operands[i] = new Integer(spriteData);
                    break;

                case 23:
                    // x goes into the upper 16 bits and y, masked to 16 bits, into the lower. For
                    // example, x 100 and y 200 give 6553800.
                    int packedPos = (stream.readShort() << 16 | stream.readShort() & 0xFFFF);
                    operands[i] = new Integer(packedPos);
                    break;

                case 24:
                    TextSegments textData = new TextSegments();
                    textData.read(stream);
                    operands[i] = textData;
                    break;

                case 28:
                    String targetName = stream.readUTF();
                    short actionId = stream.readShort();
                    // Stored as the name, a bar and the number. prepareAction splits this at the
                    // first bar to set targetName and followSteps.
                    operands[i] = targetName + "|" + actionId;
                    break;

                case 25:
                    String scriptFileName = stream.readUTF();
                    // One ScriptRunner is built per action at load time and reused by every run of
                    // that step, for any unit.
                    operands[i] = new ScriptRunner(scriptFileName);
            }
        }
    }

    /**
     * Reads one action's type byte and operand into slot i, using the same per-type layout as the
     * loop in load. actionTypes and operands must already be large enough to hold index i.
     */
    private void readOperand(DataInputStream stream, int i)
            throws IOException {
        int type = stream.read();
        actionTypes[i] = (short)type;

        switch (type) {
            case 27:
                short spriteId = stream.readShort();
                short spriteLayer = stream.readShort();
                short spriteFrame = stream.readShort();
                int spriteData = spriteId << 16 | spriteLayer << 8 | spriteFrame & 0xFF;
                operands[i] = new Integer(spriteData);
                break;

            case 12:
                SpawnData spawnData = new SpawnData();
                spawnData.readFrom(stream);
                operands[i] = spawnData;
                break;

            case 10:
                boolean altFlag = stream.readBoolean();
                operands[i] = new Boolean(altFlag);
                break;

            case 23:
                int packedPos = stream.readShort() << 16 | stream.readShort() & 0xFFFF;
                operands[i] = new Integer(packedPos);
                break;

            case 9:
                boolean visible = stream.readBoolean();
                operands[i] = new Boolean(visible);
                break;

            case 11:
                EffectSpawnData effectData = new EffectSpawnData();
                effectData.readFrom(stream);
                operands[i] = effectData;
                break;

            case 28:
                String targetName = stream.readUTF();
                short actionId = stream.readShort();
                operands[i] = targetName + "|" + actionId;
                break;

            case 8:
                int waitTime = stream.readInt();
                operands[i] = new Integer(waitTime);
                break;

            case 26:
                boolean boolFlag = stream.readBoolean();
                operands[i] = new Boolean(boolFlag);
                break;

            case 6:
                Record data = new Record();
                data.action = ActorTable.readSubtype(stream);
                data.hitEffect = StatusEffect2.read(stream);
                data.freezing = stream.readBoolean();
                data.powerPercent = stream.readShort();
                data.delayMs = (stream.readByte() & 0xFF) * 1000;
                operands[i] = data;
                break;

            case 24:
                TextSegments textData = new TextSegments();
                textData.read(stream);
                operands[i] = textData;
                break;

            case 22:
                ItemSettings settings = new ItemSettings();
                settings.followHero = stream.readBoolean();
                settings.delay = stream.readShort() * 1000;
                settings.targetX = stream.readShort();
                settings.targetY = stream.readShort();
                operands[i] = settings;
                break;

            case 25:
                String scriptFileName = stream.readUTF();
                operands[i] = new ScriptRunner(scriptFileName);
        }
    }

    /**
     * Reads a count byte, then that many condition ops, writing each op and its operand shorts to
     * buffer from pos and returning the position after the last one. Groups (ops 3 and 4) recurse,
     * so their count and children follow inline. The number of shorts written per op must match
     * what evaluateCondition consumes for that op, or the cursor falls out of step at run time.
     */
    private int readCode(DataInputStream stream, short[] buffer, int pos)
            throws IOException {
        short length = (short)stream.read();
        buffer[pos] = length;
        pos++;

        for (int i = 0; i < length; i++) {
            // Ops with no case below, such as 1, 5, 8, 9, 10 and 11, carry no operand, so only the
            // op short is stored.
            short op = (short)stream.read();
            buffer[pos] = op;
            pos++;

            switch (op) {
                case 6:
                    pos = readFlag(stream, buffer, pos);
                    break;

                case 0:
                    buffer[pos] = stream.readShort();
                    pos++;
                    buffer[pos] = stream.readShort();
                    pos++;
                    break;

                case 16:
                    buffer[pos] = stream.readShort();
                    pos++;
                    buffer[pos] = stream.readShort();
                    pos++;
                    break;

                case 7:
                    buffer[pos] = stream.readShort();
                    pos++;
                    break;

                case 17:
                    buffer[pos] = (short)(stream.readBoolean() ? 1 : 0);
                    pos++;
                    break;

                case 2:
                    pos = readFlag(stream, buffer, pos);
                    break;

                case 3:
                    pos = readCode(stream, buffer, pos);
                    break;

                case 4:
                    pos = readCode(stream, buffer, pos);
                    break;

                case 13:
                    pos = readFlag(stream, buffer, pos);
                    break;

                case 14:
                    // Two unsigned bytes, each times 10, become op 14's tick interval and
                    // cooldown; bytes 6 and 30 give 60 and 300.
                    buffer[pos] = (short)((stream.readByte() & 0xFF) * 10);
                    pos++;
                    buffer[pos] = (short)((stream.readByte() & 0xFF) * 10);
                    pos++;
                    break;

                case 15:
                    // Op 15 reads no stream data. It takes the next global bit index, so its
                    // one-shot flag differs from every op 15 loaded before it.
                    buffer[pos] = nextFlagBit;
                    pos++;
                    nextFlagBit++;
                    break;

                case 12:
                    // Op 12 stores the health percent short followed by the comparison flag.
                    buffer[pos] = stream.readShort();
                    pos++;
                    pos = readFlag(stream, buffer, pos);
                    break;

                default:
                    continue;
            }
        }

        return pos;
    }

    /**
     * Reads a single condition op and its operands into buffer at pos, using the same layouts as
     * readCode's loop, and returns the next free position. Group ops read a nested count-prefixed
     * list.
     */
    private int readCodeOp(DataInputStream stream, short[] buffer, int pos)
            throws IOException {
        short op = (short)stream.read();
        buffer[pos++] = op;

        switch (op) {
            case 14:
                buffer[pos++] = (short)((stream.readByte() & 0xFF) * 10);
                buffer[pos++] = (short)((stream.readByte() & 0xFF) * 10);
                break;

            case 13:
                return readFlag(stream, buffer, pos);

            case 12:
                buffer[pos] = stream.readShort();
                pos++;
                return readFlag(stream, buffer, pos);

            case 4:
                return readCode(stream, buffer, pos);

            case 0:
                buffer[pos] = stream.readShort();
                pos++;
                buffer[pos++] = stream.readShort();
                break;

            case 17:
                buffer[pos++] = (short)(stream.readBoolean() ? 1 : 0);
                break;

            case 2:
                return readFlag(stream, buffer, pos);

            case 16:
                buffer[pos] = stream.readShort();
                pos++;
                buffer[pos++] = stream.readShort();
                break;

            case 6:
                return readFlag(stream, buffer, pos);

            case 3:
                return readCode(stream, buffer, pos);

            case 7:
                buffer[pos++] = stream.readShort();
                break;

            case 15:
                buffer[pos++] = nextFlagBit;
                nextFlagBit++;
                break;

            default:
                return pos;
        }

        return pos;
    }

    /**
     * Booleans are stored as the short 1 or 0, which is what the op cases compare against 1.
     */
    private static int readFlag(DataInputStream stream, short[] buffer, int pos)
            throws IOException {
        buffer[pos++] = (short)(stream.readBoolean() ? 1 : 0);
        return pos;
    }

    /**
     * Restarts the cursor just past the top-level count and stops at the first false condition.
     * Later top-level conditions are then skipped along with their side effects: op 15 setting a
     * bit, op 14 writing pendingCooldown and op 7 drawing a random number. A count of 0 passes.
     */
    public final boolean checkAllConditions(Unit owner) {
        short count = code[0];
        codePos = 1;
        int i = 0;
        while (i < count) {
            if (!evaluateCondition(owner)) {
                return false;
            }
            i++;
        }
        return true;
    }

    /**
     * Reads the op at codePos and moves past its operands before testing, then returns the result.
     * Unknown ops read nothing further and fail. Positions are in world units with 16 per map
     * cell, as the >> 4 conversions show.
     */
    private boolean evaluateCondition(Unit owner) {
        short op = code[codePos];
        codePos++;

        switch (op) {
            case 0:
                short radius = code[codePos];
                codePos++;
                short maxRange = code[codePos];
                codePos++;

                // Distances are per axis, not Euclidean. They are measured to the hero's target
                // when the hero has one, otherwise to the hero.
                int distX = Math.abs(owner.posX - GameData.hero.posX);
                int distY = Math.abs(owner.posY - GameData.hero.posY);

                if (GameData.hero.hasTarget()) {
                    distX = Math.abs(owner.posX - GameData.hero.target.posX);
                    distY = Math.abs(owner.posY - GameData.hero.target.posY);
                }

                // The owner counts as too close only when both axes are under radius, and a
                // maxRange of 0 means no outer limit. With radius 32 and maxRange 100, distances
                // (40, 10) pass, (20, 10) fail as too close and (120, 10) fail as too far.
                if (distX < radius && distY < radius) return false;
                if (maxRange == 0) return true;
                if (distX <= maxRange && distY <= maxRange) return true;
                return false;

            case 1:
                if (owner.state == 2) return true;
                return false;

            case 2:
                short flag = code[codePos];
                codePos++;
                // The flag is stored as 1 or 0, so a stored 0 makes this op always fail.
                if (flag == 1 && GameData.hero.state == 3) return true;
                return false;

            case 3:
                short allCount = code[codePos];
                codePos++;
                // every sub-condition is evaluated so the code position moves past all of them
                boolean allTrue = true;
                for (int j = 0; j < allCount; j++) {
                    if (!evaluateCondition(owner)) {
                        allTrue = false;
                    }
                }
                return allTrue;

            case 4:
                short anyCount = code[codePos];
                codePos++;
                // every sub-condition is evaluated so the code position moves past all of them
                boolean anyTrue = false;
                for (int j = 0; j < anyCount; j++) {
                    if (evaluateCondition(owner)) {
                        anyTrue = true;
                    }
                }
                return anyTrue;

            case 5:
                return true;

            case 6:
                short idleFlag = code[codePos];
                codePos++;
                // Besides the idle-hero test, this op requires exactly one piece on the board.
                int pieceCount = BoardManager.getInstance().piecesByName.size();
                if (pieceCount != 1) return false;
                if (idleFlag == 1 && GameData.hero.state == 0) return true;
                return false;

            case 7:
                short threshold = code[codePos];
                codePos++;
                // A fresh random number is drawn on each evaluation, so a higher threshold passes
                // more often.
                if (GameData.randomInt(0, 100) <= threshold) return true;
                return false;

            case 8:
                return false;

            case 9:
                return false;

            case 10:
                return true;

            case 11:
                BoardManager board = BoardManager.getInstance();
                int enemyCount = board.piecesByName.size();
                // Fails once 10 or more pieces are registered, before any map cell is checked.
                if (enemyCount >= 10) return false;

                // The owner's map cell. The loops below check 21 cells, the 5x5 block around it
                // without its corners.
                int baseX = owner.posX >> 4;
                int baseY = owner.posY >> 4;

                // every cell of the 5x5 area except its four corners must be free
                int x = baseX - 2;
                while (x <= baseX + 2) {
                    int y = baseY - 2;
                    while (y <= baseY + 2) {
                        if (x != baseX - 2 || y != baseY - 2) {
                            if (x != baseX + 2 || y != baseY - 2) {
                                if (x != baseX - 2 || y != baseY + 2) {
                                    if (x != baseX + 2 || y != baseY + 2) {
                                        if (!GameData.map.isWalkable(x, y)) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                        y++;
                    }
                    x++;
                }
                return true;

            case 12:
                short hpPercent = code[codePos];
                codePos++;
                short compareType = code[codePos];
                codePos++;

                // compareType 1 passes at or above hpPercent, and any other value passes below it.
                // With hpPercent 30, a health of 30 passes only under type 1.
                if (compareType == 1) {
                    if (owner.healthPercent >= hpPercent) {
                        return true;
                    }
                    return false;
                }

                if (owner.healthPercent < hpPercent) {
                    return true;
                }
                return false;

            case 13:
                short lineUpFlag = code[codePos];
                codePos++;

                int targetX = GameData.hero.posX;
                int targetY = GameData.hero.posY;

                if (GameData.hero.hasTarget()) {
                    targetX = GameData.hero.target.posX;
                    targetY = GameData.hero.target.posY;
                }

                int dx = Math.abs(owner.posX - targetX);
                int dy = Math.abs(owner.posY - targetY);

                // Swapping so that dx holds the smaller axis lets one ratio test cover both
                // horizontal and vertical lines.
                if (dx > dy) {
                    int temp = dx;
                    dx = dy;
                    dy = temp;
                }

                // dy is the larger axis, so 0 means the owner stands on the target's spot, which
                // counts as lined up.
                if (dy == 0) {
                    if (lineUpFlag == 1) return true;
                    return false;
                }

                // After the swap dx <= dy. This tests 10*dx <= 4*dy, so the minor axis is at most
                // 0.4 of the major one. For example, dx 2 and dy 5 gives 20 <= 20, which counts as
                // lined up. lineUpFlag 1 asks for lined up; any other value asks for diagonal.
                if ((dx << 3) + dx + dx <= dy << 2) {
                    if (lineUpFlag == 1) return true;
                    return false;
                }

                if (lineUpFlag == 1) return false;
                return true;

            case 14:
                // Both values come from readCode as unsigned bytes times 10, so they fall in 0 to
                // 2550.
                int intervalTicks = code[codePos] & 0xFFFF;
                codePos++;
                long cooldownTicks = code[codePos] & 0xFFFF;
                codePos++;

                // Fails until intervalTicks ticks have passed since world.startTick. For example,
                // interval 60 with startTick 1000 passes from tickCount 1060.
                if (GameCanvas.tickCount - GameData.world.startTick < intervalTicks) {
                    return false;
                }

                // pendingCooldown is static, so the last passing op 14 in any script decides it.
                pendingCooldown = (int)cooldownTicks;
                return true;

            case 15:
                short flagIndex = code[codePos];
                codePos++;
                // One-shot per owner: the first evaluation sets the bit and passes, and later ones
                // find it set and fail. The bit index comes from nextFlagBit at load time.
                if ((owner.flagBits >>> flagIndex & 0x1) == 0) {
                    owner.flagBits |= 1 << flagIndex;
                    return true;
                }
                return false;

            case 16:
                short targetPosX = code[codePos];
                codePos++;
                short targetPosY = code[codePos];
                codePos++;
                // A fixed map point from the code. The op passes when the owner is within 3 units
                // on each axis: 3 off passes and 4 off fails.
                if (Math.abs(owner.posX - targetPosX) < 4 && Math.abs(owner.posY - targetPosY) < 4) {
                    return true;
                }
                return false;

            case 17:
                short checkFlag = code[codePos];
                codePos++;
                // Flag 0 asks for the owner to have no target, and 1 asks for one.
                if (checkFlag == 0) {
                    if (!owner.hasTarget()) return true;
                    return false;
                }
                if (owner.hasTarget()) return true;
                return false;
        }

        return false;
    }

    /**
     * True when the current action at owner.actionStep has met its end condition. Types not
     * listed never end.
     */
    public final boolean isActionDone(Unit owner) {
        // Timed cases compare the ticks elapsed since owner.startTime with waitTicks, which
        // prepareAction sets to milliseconds divided by 100.
        int actionIdx = owner.actionStep;

        switch (actionTypes[actionIdx]) {
            case 6:
                // An attack with a delay ends on time; with no delay it ends when the unit reports
                // done.
                if (owner.waitTicks == 0) {
                    return owner.isDone();
                }
                if (GameCanvas.tickCount - owner.startTime >= owner.waitTicks) return true;
                return false;

            case 0:
                int heroX = GameData.hero.posX;
                int heroY = GameData.hero.posY;
                // Ends when the path step from the owner's cell to the hero's cell no longer
                // matches the current facing, otherwise when the unit reports done.
                if (GameData.map.findPath(owner, owner.posX >> 4, owner.posY >> 4,
                        heroX >> 4, heroY >> 4, owner.levelData.movesDirect) != owner.direction) {
                    return true;
                }
                return owner.isDone();

            case 1:
                // prepareAction starts the turn at direction 0 and performAction raises it by one
                // after each wait, so this ends once facing 3 is reached and the unit is done.
                if (owner.direction == 3) {
                    if (owner.isDone()) return true;
                }
                return false;

            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
                return true;

            case 19:
            case 18:
                return owner.isDone();

            case 20:
                return true;

            case 21:
                // Unpacks the point from owner.packedPos, as in the case 23 encoding. Arrival must
                // be exact, unlike the tolerance of condition op 16.
                int targetX = owner.packedPos >> 16 & 0xFFFF;
                int targetY = owner.packedPos & 0xFFFF;
                if (targetX == owner.posX && targetY == owner.posY) return true;
                return false;

            case 22:
                // With a delay the action ends on time whatever the position; with none it ends on
                // exact arrival at the operand's target.
                if (owner.waitTicks > 0) {
                    if (GameCanvas.tickCount - owner.startTime >= owner.waitTicks) return true;
                    return false;
                }
                ItemSettings settings = (ItemSettings)operands[actionIdx];
                if (owner.posX == settings.targetX && owner.posY == settings.targetY) {
                    return true;
                }
                return false;

            case 23:
                return true;

            case 24:
                return true;

            case 25:
                // A finished runner is detached here, so a later check sees null and also reports
                // done.
                if (owner.scriptRunner == null) return true;
                if (owner.scriptRunner.isFinished()) {
                    owner.scriptRunner = null;
                    return true;
                }
                return false;

            case 27:
                if (owner.effect == null) return true;
                // Ends once the effect reaches the frame count set by prepareAction case 27, or
                // when there is no effect.
                if (owner.effect.frameIndex >= owner.effectFrameLimit) return true;
                return false;

            case 28:
                if (owner.followSteps <= 0) return true;
                return false;

            case 8:
                if (GameCanvas.tickCount - owner.startTime >= owner.waitTicks) return true;
                return false;

            case 26:
                return true;
        }

        return false;
    }

    /**
     * Undoes per-step state for the current step. Movement types go back to state 2, type 1
     * restores the facing prepareAction saved, and the attack clears its wait, power and pending
     * work. Types without a case need no cleanup.
     */
    public final void resetAction(Unit owner) {
        int actionIdx = owner.actionStep;

        switch (actionTypes[actionIdx]) {
            case 19:
            case 18:
            case 0:
                owner.state = 2;
                owner.reset();
                break;

            case 1:
                // statusBonus holds the facing saved by prepareAction case 1.
                owner.direction = owner.statusBonus;
                owner.reset();
                break;

            case 24:
                break;

            case 25:
                owner.scriptRunner = null;
                break;

            case 6:
                owner.waitTicks = 0;
                // statusBonus holds powerPercent during an attack step, so it is zeroed here.
                owner.statusBonus = 0;
                owner.state = 2;
                owner.reset();
                owner.clearPending();
                break;

            case 21:
            case 22:
                owner.state = 2;
                owner.reset();
                break;
        }
    }

    /**
     * Per-call work for steps that move or turn. Instant types do all their work in prepareAction
     * and have nothing here.
     */
    public final void performAction(Unit owner) {
        int actionIdx = owner.actionStep;

        switch (actionTypes[actionIdx]) {
            case 28:
                // Follows the named piece, falling back to the hero when no piece has that name.
                // Each call takes one off followSteps.
                Actor target = BoardManager.getInstance().getPiece(owner.targetName);
                if (target == null) target = GameData.hero;
                owner.moveTo(target.posX, target.posY);
                owner.followSteps--;
                break;

            case 21:
                owner.moveToward(owner.packedPos >> 16 & 0xFFFF, owner.packedPos & 0xFFFF);
                break;

            case 22:
                ItemSettings settings = (ItemSettings)operands[actionIdx];
                if (owner.waitTicks == 0) {
                    owner.moveToward(settings.targetX, settings.targetY);
                } else {
                    owner.moveToward(settings.targetX, settings.targetY);
                }
                break;

            case 1:
                // Does nothing until waitTicks have passed since startTime, then turns one
                // direction further.
                if (GameCanvas.tickCount - owner.startTime < owner.waitTicks) {
                    return;
                }
                owner.direction++;
                owner.reset();
                break;

            case 24:
                break;

            case 26:
                break;

            case 27:
                break;
        }
    }

    /**
     * Starts the step at owner.actionStep: it records the step's type on the owner and applies
     * one-time effects such as wait ticks, facing, spawning or routing. Nothing happens before
     * load has set actionTypes.
     */
    public final void prepareAction(Unit owner) {
        if (actionTypes == null) {
            return;
        }

        int actionIdx = owner.actionStep;
        owner.currentActionType = actionTypes[actionIdx];

        switch (actionTypes[actionIdx]) {
            case 0:
                owner.routeTo(GameData.hero.posX, GameData.hero.posY);
                break;

            case 1:
                // Saves the current facing in statusBonus so resetAction can restore it, then
                // starts at direction 0 with a random wait between turns.
                owner.waitTicks = GameData.randomInt(5, 20);
                owner.statusBonus = owner.direction;
                owner.direction = 0;
                owner.state = 2;
                owner.reset();
                break;

            case 6:
                Record data = (Record)operands[actionIdx];
                // Deltas are owner minus target. The hero's target is used only when the hero has
                // one and the owner has none.
                int deltaX = owner.posX - GameData.hero.posX;
                int deltaY = owner.posY - GameData.hero.posY;

                if (GameData.hero.hasTarget() && !owner.hasTarget()) {
                    deltaX = owner.posX - GameData.hero.target.posX;
                    deltaY = owner.posY - GameData.hero.target.posY;
                }

                // Faces along the larger axis, horizontal on ties. Direction 0 points toward
                // smaller y, 1 toward larger y, 2 toward smaller x and 3 toward larger x. Delta
                // (-10, 30) gives 0, and delta (20, 20) gives 2.
                if (Math.abs(deltaX) < Math.abs(deltaY)) {
                    if (deltaY > 0) {
                        owner.direction = 0;
                    } else {
                        owner.direction = 1;
                    }
                } else if (deltaX > 0) {
                    owner.direction = 2;
                } else {
                    owner.direction = 3;
                }

                owner.state = 0;
                owner.action = data.action;
                owner.attackEffect = data.hitEffect;
                owner.setFrozen(data.freezing);
                owner.updateTile(true);
                owner.refresh();
                owner.initFrames();
                // statusBonus carries the attack power percent for this step, and resetAction
                // zeroes it. A waitTicks of 0 makes isActionDone wait for the unit to finish
                // instead.
                owner.statusBonus = data.powerPercent;
                owner.waitTicks = data.delayMs / 100;
                break;

            case 8:
                // Milliseconds to wait ticks by integer division, so 250 gives 2.
                owner.waitTicks = ((Integer)operands[actionIdx]).intValue() / 100;
                break;

            case 9:
                owner.visible = ((Boolean)operands[actionIdx]).booleanValue();
                break;

            case 10:
                owner.altFlag = ((Boolean)operands[actionIdx]).booleanValue();
                break;

            case 11:
                EffectSpawnData effectData = (EffectSpawnData)operands[actionIdx];
                // A null template list spawns nothing.
                if (effectData.templateIds == null) {
                    return;
                }

                BoardManager board = BoardManager.getInstance();
                int projectileCount = effectData.templateIds.length;

                int i = 0;
                while (i < projectileCount) {
                    Arrow arrow = new Arrow();
                    // Each projectile takes the owner's facing and starts at the owner before
                    // being shifted by its own offset.
                    arrow.spawnTime = GameCanvas.arrowTick;

                    arrow.setTemplateInfo(board.getTemplate(effectData.templateIds[i]));
                    arrow.setDirection(owner.direction);
                    arrow.placeAtStart(owner);

                    // offsetX and offsetY must be at least as long as templateIds, since they are
                    // indexed in parallel.
                    GameData.topList.reposition(arrow, arrow.posX + effectData.offsetX[i],
                            arrow.posY + effectData.offsetY[i]);

                    // Integer math: owner speed 3 and damagePercent 50 give 3*2*50/100 = 3.
                    arrow.attackPower = owner.attackPower * 2 * arrow.templateInfo.damagePercent / 100;
                    arrow.aimAtPlayer();

                    board.addEffect(arrow);
                    i++;
                }
                break;

            case 12:
                SpawnData spawnData = (SpawnData)operands[actionIdx];
                BoardManager board2 = BoardManager.getInstance();

                // offsetX and offsetY must be at least as long as templateIds.
                int petCount = spawnData.templateIds.length;
                int petIndex = 0;

                while (petIndex < petCount) {
                    Unit pet = new Unit();
                    // Each clone takes its role from the template id but copies the owner's level
                    // and hostility.
                    pet.levelData = board2.getRoleById(spawnData.templateIds[petIndex]);
                    pet.state = 2;
                    pet.reset();
                    pet.unitLevel = owner.unitLevel;
                    pet.applyLevelStats();
                    // A random number in front of the fixed text and the index varies the label
                    // between spawns.
                    pet.label = GameData.randomInt(0, 1000000) + ("Phân thân" + petIndex);

                    // offsets of -1000 or less on both axes are relative to the hero instead of the owner
                    if (spawnData.offsetX[petIndex] > -1000 || spawnData.offsetY[petIndex] > -1000) {
                        pet.posX = owner.posX + spawnData.offsetX[petIndex];
                        pet.posY = owner.posY + spawnData.offsetY[petIndex];
                    } else {
                        // Adding 1000 back makes the offset hero-relative. Offsets (-1000, -1020)
                        // place the clone at the hero's x and 20 units toward smaller y, while
                        // (-1200, 5) stays owner-relative because y is above -1000.
                        pet.posX = GameData.hero.posX + spawnData.offsetX[petIndex] + 1000;
                        pet.posY = GameData.hero.posY + spawnData.offsetY[petIndex] + 1000;
                    }

                    pet.setSilenced(false);
                    pet.hostile = owner.hostile;
                    pet.spriteIndex = pet.levelData.startIndex;
                    board2.registerPiece(pet);

                    // The draw list follows the role: the top list, the ground list, otherwise the
                    // middle list.
                    if (pet.levelData.onTopList) {
                        GameData.topList.insert(pet);
                    } else if (pet.levelData.onGroundList) {
                        GameData.groundList.insert(pet);
                    } else {
                        GameData.middleList.insert(pet);
                    }

                    petIndex++;
                }
                break;

            case 14:
                int heroX = GameData.hero.posX;
                int heroY = GameData.hero.posY;
                int heroDir = GameData.hero.direction;

                int cellX = heroX >> 4;
                int cellY = heroY >> 4;

                // Checks the four cells next to the hero's cell. If none is free, the step does
                // nothing and the owner keeps its facing.
                boolean freeUp = GameData.map.isWalkable(cellX, cellY - 1);
                boolean freeDown = GameData.map.isWalkable(cellX, cellY + 1);
                boolean freeLeft = GameData.map.isWalkable(cellX - 1, cellY);
                boolean freeRight = GameData.map.isWalkable(cellX + 1, cellY);

                if (!freeUp && !freeDown && !freeLeft && !freeRight) {
                    return;
                }

                // 10 marks that no free cell matched the hero's facing
                owner.direction = 10;

                // Prefers the free side the hero is facing and turns the owner back toward the
                // hero.
                if (heroDir == 0 && freeUp) {
                    owner.direction = 1;
                    positionNearHero(owner, 0);
                } else if (heroDir == 1 && freeDown) {
                    owner.direction = 0;
                    positionNearHero(owner, 1);
                } else if (heroDir == 2 && freeLeft) {
                    owner.direction = 3;
                    positionNearHero(owner, 2);
                } else if (heroDir == 3 && freeRight) {
                    owner.direction = 2;
                    positionNearHero(owner, 3);
                }

                // Otherwise each free side is applied in turn. Because positionNearHero sets both
                // the target and the facing, the last free side in the order 0, 1, 2, 3 decides
                // them.
                if (owner.direction == 10) {
                    owner.direction = GameData.randomInt(0, 3);
                    if (freeUp) positionNearHero(owner, 0);
                    if (freeDown) positionNearHero(owner, 1);
                    if (freeLeft) positionNearHero(owner, 2);
                    if (freeRight) positionNearHero(owner, 3);
                }

                // Moves to the point that positionNearHero left in pathX and pathY.
                owner.moveTo(owner.pathX, owner.pathY);
                break;

            case 18:
                // dirX and dirY are the horizontal and vertical facings toward the hero. The
                // larger distance picks between them, horizontal on ties.
                int dirX = 3;
                if (owner.posX >= GameData.hero.posX) dirX = 2;

                int dirY = 1;
                if (owner.posY >= GameData.hero.posY) dirY = 0;

                int distX = Math.abs(owner.posX - GameData.hero.posX);
                int distY = Math.abs(owner.posY - GameData.hero.posY);

                int fallback = dirX;
                if (distX < distY) fallback = dirY;

                int ownerDir = owner.direction;
                // A facing that already points toward the hero on either axis is kept. Owner (100,
                // 50) and hero (40, 60) give dirX 2 and dirY 1, and the distance (60, 10) picks 2
                // unless the owner already faces 1.
                if (ownerDir == dirX || ownerDir == dirY) {
                    fallback = ownerDir;
                }

                owner.direction = fallback;
                owner.state = 1;
                owner.reset();
                break;

            case 19:
                owner.pickDirection();
                break;

            case 20:
                // The owner leaves the board before performAttack runs.
                BoardManager.getInstance().unregisterPiece(owner);
                owner.performAttack();
                break;

            case 21:
                owner.routeTo(owner.packedPos >> 16 & 0xFFFF, owner.packedPos & 0xFFFF);
                break;

            case 22:
                ItemSettings settings = (ItemSettings)operands[actionIdx];
                // The delay was stored in milliseconds, so a short of 2 became 2000 and gives 20
                // ticks here.
                owner.waitTicks = settings.delay / 100;

                // This writes into the shared operand, not a copy. Later runs of this action, and
                // isActionDone's arrival check, use the hero-relative point set here. The point is
                // 60 units above the hero.
                if (settings.followHero && settings.delay != 0) {
                    settings.targetX = GameData.hero.posX;
                    settings.targetY = GameData.hero.posY - 60;
                }

                owner.routeTo(settings.targetX, settings.targetY);
                break;

            case 23:
                int targetData = ((Integer)operands[actionIdx]).intValue();
                // A value of 0 selects the hero's current position, so the encoded point (0, 0) is
                // never used as a target.
                if (targetData == 0) {
                    owner.setPackedPos(GameData.hero.posX, GameData.hero.posY);
                    return;
                }
                // Splits the value packed in load back into x and y. The upper part is not masked,
                // so a negative x comes back negative.
                owner.setPackedPos(targetData >> 16, targetData & 0xFFFF);
                break;

            case 24:
                // The TextSegments object is shared, and the speech restarts at its first segment.
                GameData.world.speechText = (TextSegments)operands[actionIdx];
                GameData.world.speechSegment = 0;
                break;

            case 25:
                // The runner is shared by every unit running this step. restart rewinds it, and it
                // becomes the global active script.
                owner.scriptRunner = (ScriptRunner)operands[actionIdx];
                owner.scriptRunner.restart();
                GameData.activeScript = owner.scriptRunner;
                break;

            case 26:
                owner.boolFlag = ((Boolean)operands[actionIdx]).booleanValue();
                break;

            case 27:
                int spriteData = ((Integer)operands[actionIdx]).intValue();
                // Reverses the case 27 packing in load. The middle byte goes to
                // effect.spriteId, and the low byte becomes the frame limit that isActionDone
                // waits for.
                int spriteId = spriteData >> 16 & 0xFFFF;
                int layerIdx = spriteData >> 8 & 0xFF;
                int frameCount = spriteData & 0xFF;

                owner.effect = new SpriteAnimation();
                GameData2.getInstance().register((short)spriteId, owner.effect);

                owner.effect.spriteId = (short)layerIdx;
                owner.effect.posX = owner.posX;
                owner.effect.posY = owner.posY;
                owner.effect.initFrames();

                owner.effectFrameLimit = frameCount;
                break;

            case 28:
                String targetData2 = (String)operands[actionIdx];
                owner.targetName = targetData2.substring(0, targetData2.indexOf("|"));
                // followSteps is the remaining-move counter. performAction decrements it,
                // and isActionDone ends the action when it reaches 0 or below.
                owner.followSteps = Integer.parseInt(targetData2.substring(targetData2.indexOf("|") + 1));

                // The owner is set to state 2 before following.
                owner.state = 2;
                owner.reset();
                break;
        }
    }

    /**
     * Sets pathX and pathY to a spot beside the hero on the given side (0 smaller y, 1 larger y, 2
     * smaller x, 3 larger x) and faces the owner back toward the hero. The moved axis lands on the
     * centre of the next cell, and the other axis keeps the hero's exact coordinate. A hero at
     * (40, 72) in cell (2, 4) gives (40, 56) for side 0. Sides outside 0 to 3 change nothing.
     */
    private static void positionNearHero(Unit owner, int side) {
        int heroX = GameData.hero.posX;
        int heroY = GameData.hero.posY;

        int cellX = heroX >> 4;
        int cellY = heroY >> 4;

        if (side == 0) {
            owner.pathX = heroX;
            owner.pathY = ((cellY - 1) << 4) + 8;
            owner.direction = 1;
        }

        if (side == 1) {
            owner.pathX = heroX;
            owner.pathY = ((cellY + 1) << 4) + 8;
            owner.direction = 0;
        }

        if (side == 2) {
            owner.pathX = ((cellX - 1) << 4) + 8;
            owner.pathY = heroY;
            owner.direction = 3;
        }

        if (side == 3) {
            owner.pathX = ((cellX + 1) << 4) + 8;
            owner.pathY = heroY;
            owner.direction = 2;
        }
    }
}
