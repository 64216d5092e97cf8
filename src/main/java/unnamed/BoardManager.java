/*
 * Keeps the board's live pieces, buttons and flying effects in fixed arrays with counters, and
 * caches role data loaded by id from a packed archive. Pieces live both in a name table and in a
 * dense array whose live length is the table's size, so every add and remove must touch both. Each
 * frame, updatePieces updates pieces, then takes finished pieces off the board and brings parked
 * pieces back after 300 ticks, while updateEffects and updateHits drive projectiles and
 * collisions. Movement and interaction helpers test small rectangles against pieces and buttons,
 * reusing the shared scanArea and tempArea scratch boxes. save and load write and read pieces and
 * buttons in one matching stream layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class BoardManager
{


    /**
     * Packed position from updateHits: x in the high 16 bits, y in the low 16 bits, with the top
     * bit set when the hero attacked without moving.
     */
    private int lastPos;


    /**
     * Scratch rectangles shared by clampMove, isFree, isFreeFor, updateHits and findNearbyButton;
     * each call overwrites them, so their contents after a call are whatever box was tested last.
     */
    public Rect scanArea = new Rect();
    public Rect tempArea = new Rect();


    /**
     * Cache of LevelData keyed by role id, shared by getRoleById and getRoleByName, so both return
     * the same object for one id.
     */
    public ShortKeyMap roleById;


    /**
     * Opened once in the constructor; openStream and the role loaders read their files through it.
     */
    private PackageIndex archive;
    private ShortKeyMap templateById;
    private ShortKeyMap typeById;


    /**
     * Runs parallel to timedPieces: the tick a piece was parked, or -1 for a park that only
     * releaseTimed ends.
     */
    private int[] timers;
    /**
     * Slot 0 holds the selected boss; settlePieces replaces the whole array.
     */
    public Unit[] selected;
    public Unit[] timedPieces;
    /**
     * Its size() is the live count of the pieces array, so both must be changed together.
     */
    public Hashtable piecesByName;
    public Unit[] pieces;
    public Button[] buttons;
    public Arrow[] effects;
    private Rect hitArea = new Rect();
    /**
     * Hit spark positions for one updateHits pass, each packed as x << 16 | y.
     */
    private int[] hitPoints = new int[5];
    private int hitCount;
    public int timedCount;
    public int buttonCount;
    public int effectCount;


    private static BoardManager instance;


    /**
     * Only refreshMoveState writes this class's copy, and only to clear it.
     */
    public boolean hasLockOn;
    public boolean paused;


    /**
     * Written by save; load reads the stored value, discards it and sets this to false.
     */
    public static boolean started;


    /**
     * Creates the manager on first call, which opens the archive and runs reset.
     */
    public static BoardManager getInstance()
    {
        if (instance == null)
            instance = new BoardManager();
        return instance;
    }


    private BoardManager()
    {
        archive = new PackageIndex("/role.idx", "/role.pkg");
        reset();
    }


    /**
     * The arrays hold 80 entries (selected holds 5), and adds do no bounds check. The 81st piece,
     * button, effect or parked piece throws ArrayIndexOutOfBoundsException.
     */
    public final void reset()
    {
        lastPos = 0;
        hitPoints = new int[5];
        roleById = new ShortKeyMap(30);
        templateById = new ShortKeyMap(30);
        typeById = new ShortKeyMap(30);
        new ShortKeyMap(30);
        piecesByName = new Hashtable();
        pieces = new Unit[80];
        timedPieces = new Unit[80];
        timers = new int[80];
        timedCount = 0;
        buttons = new Button[80];
        effects = new Arrow[80];
        buttonCount = 0;
        effectCount = 0;
        selected = new Unit[5];
    }


    public final DataInputStream openStream(String path)
    {
        return archive.openStream(path);
    }


    /**
     * Builds "role" + id + ".dat", for example id 12 gives "role12.dat"; parseRoleId undoes it.
     */
    private static String roleFileName(short id)
    {
        StringBuffer buf;
        (buf = new StringBuffer("role")).append(id);
        buf.append(".dat");
        return buf.toString();
    }


    /**
     * Only an active boss piece becomes the selection.
     */
    public final void selectBoss(Unit p)
    {
        if (!p.levelData.isBoss)
            return;
        if (!p.active)
            return;
        selected[0] = p;
        // Copies the boss label into the world's selected-name buffer.
        GameData.world.selectedUnitName = p.label.toCharArray();
    }


    /**
     * Strips four characters from each end: "role12.dat" has length 10, so substring(4, 6) is "12"
     * and the result is 12. A middle that is not a number throws NumberFormatException, and values
     * beyond short range wrap on the cast.
     */
    public static short parseRoleId(String name)
    {
        return (short)Integer.parseInt(name.substring(4, name.length() - 4));
    }


    /**
     * Cached in typeById, the same cache getRoleTypeByName fills, so a type loaded by id or by
     * name is one object; the file is loaded only on a miss.
     */
    private ResourceHeader loadRoleType(short id)
    {
        ResourceHeader data;
        if ((data = (ResourceHeader)typeById.get(id)) == null)
        {
            String name = roleFileName(id);
            (data = new ResourceHeader()).roleId = id;
            data.load(name);
            typeById.put(id, data);
        }
        return data;
    }


    /**
     * On a miss the file name is rebuilt from the id; getRoleByName instead loads from the name it
     * is given and stores the result under the parsed id.
     */
    public final LevelData getRoleById(short id)
    {
        LevelData role;
        if ((role = (LevelData)roleById.get(id)) == null)
        {
            String name = roleFileName(id);
            (role = new LevelData()).roleId = id;
            role.load(name);
            roleById.put(id, role);
        }
        return role;
    }


    /**
     * Unlike the other caches, the loaded TemplateInfo is not given its role id.
     */
    public final TemplateInfo getTemplate(short id)
    {
        TemplateInfo tpl;
        if ((tpl = (TemplateInfo)templateById.get(id)) == null)
        {
            String name = roleFileName(id);
            (tpl = new TemplateInfo()).load(name);
            templateById.put(id, tpl);
        }
        return tpl;
    }


    public final LevelData getRoleByName(String name)
    {
        short id = parseRoleId(name);
        LevelData role;
        if ((role = (LevelData)roleById.get(id)) == null)
        {
            (role = new LevelData()).roleId = id;
            role.load(name);
            roleById.put(id, role);
        }
        return role;
    }


    public final ResourceHeader getRoleTypeByName(String name)
    {
        short id = parseRoleId(name);
        ResourceHeader data;
        if ((data = (ResourceHeader)typeById.get(id)) == null)
        {
            (data = new ResourceHeader()).roleId = id;
            data.load(name);
            typeById.put(id, data);
        }
        return data;
    }


    public final void addButton(Button btn)
    {
        buttons[buttonCount] = btn;
        ++buttonCount;
    }


    /**
     * Linear search by label; the first match wins and null means none.
     */
    public final Button findButton(String name)
    {
        for (int i = 0; i < buttonCount; ++i)
            if (buttons[i].label.equals(name))
                return buttons[i];
        return null;
    }


    /**
     * The count drops only when the button was found; the last button moves into the freed slot,
     * so button order is not kept.
     */
    public final void removeButton(Button btn)
    {
        if (removeFromArray(buttons, buttonCount, btn) && buttonCount > 0)
            --buttonCount;
    }


    public final void updateButtons()
    {
        for (int i = 0; i < buttonCount; ++i)
            buttons[i].update();
    }


    /**
     * The slot is the table size before the put, so the piece is appended at the end of the live
     * range and the put then grows the count by one. A label already in the table leaves the size
     * unchanged, so the new piece sits just past the live range where the loops do not reach it.
     */
    public final void registerPiece(Unit p)
    {
        int size = piecesByName.size();
        pieces[size] = p;
        if (p.levelData.isBoss)
            selectBoss(p);
        piecesByName.put(p.label, p);
    }


    public final int pieceCount()
    {
        return piecesByName.size();
    }


    /**
     * Stamps the current tick so expireTimedPieces can measure the 300-tick park.
     */
    private void pushTimedNow(Unit p)
    {
        timers[timedCount] = GameCanvas.tickCount;
        timedPieces[timedCount] = p;
        ++timedCount;
    }


    /**
     * A -1 stamp fails the timers[i] >= 0 test in expireTimedPieces, so the piece stays parked
     * until releaseTimed.
     */
    private void pushTimedPermanent(Unit p)
    {
        timers[timedCount] = -1;
        timedPieces[timedCount] = p;
        ++timedCount;
    }


    /**
     * Does nothing while a script is still running or the board is paused. A piece parked at tick
     * 1000 comes back once tickCount reaches 1300.
     */
    private void expireTimedPieces()
    {
        if (GameData.activeScript != null && !GameData.activeScript.isFinished())
            return;
        if (paused)
            return;
        Unit p;
        for (int i = 0; i < timedCount; ++i)
        {
            p = timedPieces[i];
            // timed pieces come back onto the board 300 ticks after being parked
            if (timers[i] >= 0 && GameCanvas.tickCount - timers[i] >= 300)
            {
                // Moves the last timer into slot i, matching removeFromArray moving the last piece
                // into the same slot, so the two arrays stay parallel; with three entries and
                // entry 0 expiring, entry 2 lands in slot 0 and the count becomes 2.
                timers[i] = timers[timedCount - 1];
                timers[timedCount - 1] = 0;
                if (removeFromArray(timedPieces, timedCount, p) && timedCount > 0)
                    --timedCount;
                p.resetToStart();
                p.spawning = true;
                registerPiece(p);
                // Slot i now holds the entry moved in from the end, so it is checked on this pass.
                --i;
            }
        }
    }


    /**
     * Same swap as in expireTimedPieces; p must be the piece at index, or the timer and piece
     * arrays fall out of step.
     */
    private void removeTimedAt(Unit p, int index)
    {
        timers[index] = timers[timedCount - 1];
        timers[timedCount - 1] = 0;
        if (removeFromArray(timedPieces, timedCount, p) && timedCount > 0)
            --timedCount;
    }


    /**
     * The size is read before the remove so removeFromArray still searches the old live range; the
     * last piece then fills the freed slot.
     */
    public final void unregisterPiece(Unit p)
    {
        int size = piecesByName.size();
        piecesByName.remove(p.label);
        removeFromArray(pieces, size, p);
    }


    public final Unit getPiece(String name)
    {
        return (Unit)piecesByName.get(name);
    }


    /**
     * Order matters: pieces update first, then finished ones are taken off the board, then parked
     * ones whose time is up come back.
     */
    public final void updatePieces()
    {
        int size = piecesByName.size();
        for (int i = 0; i < size; ++i)
        {
            Unit p;
            if ((p = pieces[i]) != null)
                p.update();
        }

        refreshMoveState();
        expireTimedPieces();
    }


    /**
     * A landed effect is dropped from the effect list and the top draw list; the last effect moves
     * into slot i, so i is stepped back to update it this frame.
     */
    public final void updateEffects()
    {
        int i;
        for (i = 0; i < effectCount; ++i)
        {
            Arrow arrow;
            (arrow = effects[i]).update();
            if (!arrow.flying)
            {
                removeEffect(arrow);
                --i;
                GameData.topList.remove(arrow);
            }
        }

    }


    /**
     * Clears the selection and cooldowns, then removes every active hostile piece that is not a
     * boss, calling performAttack after each is unregistered. The loop re-reads the size and steps
     * i back because the last piece fills the freed slot.
     */
    public final void settlePieces()
    {
        int i;
        selected = new Unit[5];
        Script.resetCooldowns();
        for (i = 0; i < piecesByName.size(); ++i)
        {
            Unit p;
            if (!(p = pieces[i]).levelData.isBoss && p.hostile && p.active)
            {
                unregisterPiece(p);
                p.performAttack();
                --i;
            }
        }


        // Each removal moves the last effect into slot 0 and the step back keeps i at 0, so the
        // loop drains all effects.
        for (i = 0; i < effectCount; ++i)
        {
            Arrow a = effects[i];
            GameData.topList.remove(a);
            removeEffect(a);
            --i;
        }


        // Then the event code is cleared and the hero is set to state 2 and reset.
        GameData.world.setEventCode(0);
        GameData.hero.state = 2;
        GameData.hero.reset();
    }


    /**
     * Stunned pieces leave the board; silenced ones are parked with the current time and the rest
     * are released. hasLockOn is cleared when no remaining piece is engaged, but it is never set
     * here.
     */
    private void refreshMoveState()
    {
        // Counts engaged pieces among those still on the board; finished pieces are not counted.
        int engagedCount = 0;
        Unit p;
        for (int i = 0; i < piecesByName.size(); ++i)
        {
            if (!(p = pieces[i]).isDeathFinished())
            {
                if (p.engaged)
                    ++engagedCount;
                continue;
            }
            // The piece leaves the board first, and the step back revisits slot i, which now holds
            // the former last piece.
            unregisterPiece(p);
            p.performAttack();
            --i;
            if (p.isSilenced())
            {
                pushTimedNow(p);
            }
            else
            {
                p.release();
            }
        }


        if (engagedCount == 0)
            hasLockOn = false;
    }


    /**
     * Returns true when nothing blocks, and false after snapping pathX or pathY to the near side
     * of the first blocker. Directions 0 to 3 move toward smaller y, larger y, smaller x and
     * larger x. The scan strip covers the span between the current and target positions, widened
     * by 5 in x or 4 in y.
     */
    public final boolean clampMove(Actor subject, int toX, int toY)
    {
        // Vertical moves (directions 0 and 1) widen the strip by 5 in x, and horizontal ones by 4
        // in y, to match the piece box of 10 by 8.
        int count, i;
        Unit p;
        Button b;
        label0:
        {
            int dir;
            if ((dir = subject.direction) <= 1)
                scanArea.set(subject.posX - 5, subject.posY, toX + 5, toY);
            else
                scanArea.set(subject.posX, subject.posY - 4, toX, toY + 4);
            for (i = 0, count = piecesByName.size(); i < count; i++)
            {
                // Skips pieces that are passive and either hostile or visible, inactive pieces,
                // ground-list pieces, and invisible pieces that have zones.
                if (((p = pieces[i]).hostile && p.passive || p.levelData.visible && p.passive) || !p.active || p.levelData.onGroundList || !p.levelData.visible && p.levelData.zones.length != 0)
                    continue;
                tempArea.set(p.posX - 5, p.posY - 4, p.posX + 5, p.posY + 4);
                if (!scanArea.intersects(tempArea))
                    continue;
                switch (dir)
                {
                    case 0:
                        // For example, moving up from y 100 past a blocker at y 80 sets pathY to
                        // 89, eight plus one below the blocker.
                        if (subject.posY > p.posY)
                            subject.pathY = p.posY + 8 + 1;
                        break;


                    case 1:
                        if (subject.posY < p.posY)
                            subject.pathY = p.posY - 8 - 1;
                        break;


                    case 2:
                        if (subject.posX > p.posX)
                            subject.pathX = p.posX + 10 + 1;
                        break;


                    case 3:
                        if (subject.posX < p.posX)
                            subject.pathX = p.posX - 10 - 1;
                        break;
                }
                // Any intersecting piece ends the scan and returns false, even when the side test
                // left the path as it was.
                break label0;


            }


            // Buttons are checked only when no piece blocked, and a button blocks only when the
            // target point lies inside its frame.
            for (i = 0; i < buttonCount; i++)
                if ((b = buttons[i]).active)
                {
                    // scanArea is reused for button bounds, because the piece scan is done with it.
                    b.getFrameSize(scanArea);
                    scanArea.offset(b.posX, b.posY);
                    if (scanArea.contains(toX, toY))
                        switch (dir)
                        {
                            case 0:
                                // This sets pathY to scanArea.bottom + 2, two pixels clear of the
                                // button.
                                subject.pathY += scanArea.bottom - subject.pathY + 2;
                                break;


                            // The other directions likewise give top - 2, right + 2 and left - 2.
                            case 1:
                                subject.pathY -= subject.pathY - scanArea.top + 2;
                                break;


                            case 2:
                                subject.pathX += scanArea.right - subject.pathX + 2;
                                break;


                            case 3:
                                subject.pathX -= subject.pathX - scanArea.left + 2;
                                break;
                        }
                    else
                    {
                        continue;
                    }
                    return false;
                }


            return true;


        }


        // Reached only through the break out of the piece scan.
        return false;


    }


    /**
     * The boxes here run from y-4 to y, so their bottom edge lies at the position. Collectible
     * pieces that are passive are ignored, and the hero is not tested.
     */
    public final boolean isFree(int x, int y)
    {
    	Unit p;
        scanArea.set(x - 5, y - 4, x + 5, y);
        for (int i = 0, count = piecesByName.size(); i < count; i++)
        {
            // Pieces that are both hostile and passive, inactive pieces and ground-list pieces
            // never block here.
            if ((!(p = pieces[i]).hostile || !p.passive) && p.active && !p.levelData.onGroundList)
            {
                tempArea.set(p.posX - 5, p.posY - 4, p.posX + 5, p.posY);
                if (scanArea.intersects(tempArea))
                    return false;
            }
        }
        
        Button b;
        for (int i = 0; i < buttonCount; i++)
        {
            if ((b = buttons[i]).active)
            {
                // scanArea is reused for the button frame because the piece test with it is done.
                b.getFrameSize(scanArea);
                scanArea.offset(b.posX, b.posY);
                if (scanArea.contains(x, y))
                    return false;
            }
        }


        return true;
    }


    /**
     * Stricter than isFree: every other active piece off the ground list blocks, passive hostile
     * ones included, and the hero's box is tested too.
     */
    public final boolean isFreeFor(Unit subject, int x, int y)
    {
    	Unit p;
        scanArea.set(x - 5, y - 4, x + 5, y);
        for (int i = 0, count = piecesByName.size(); i < count; i++)
        {
            if ((p = pieces[i]) != subject && p.active && !p.levelData.onGroundList)
            {
                tempArea.set(p.posX - 5, p.posY - 4, p.posX + 5, p.posY);
                if (scanArea.intersects(tempArea))
                    return false;
            }
        }


        tempArea.set(GameData.hero.posX - 5, GameData.hero.posY - 4, GameData.hero.posX + 5, GameData.hero.posY);
        if (scanArea.intersects(tempArea))
            return false;
        Button b;
        for (int i = 0; i < buttonCount; i++)
        {
            if ((b = buttons[i]).active)
            {
                b.getFrameSize(scanArea);
                scanArea.offset(b.posX, b.posY);
                if (scanArea.contains(x, y))
                    return false;
            }
        }


        return true;
    }


    public final void addEffect(Arrow e)
    {
        effects[effectCount] = e;
        ++effectCount;
    }


    public final void clearTargets()
    {
        int size = piecesByName.size();
        for (int i = 0; i < size; i++)
            pieces[i].target = null;


    }


    /**
     * Uses its own Rect so the shared scratch boxes are left alone; returns the first ground-list
     * piece, other than the subject, whose frame holds the subject's position, or null.
     */
    public final Actor findBlockingPiece(Actor subject)
    {
        Rect rect = new Rect();
        int size = piecesByName.size();
        Unit p;
        for (int i = 0; i < size; i++)
            if ((p = pieces[i]) != subject && p.levelData.onGroundList)
            {
                p.getFrameSize(rect);
                rect.offset(p.posX, p.posY);
                if (rect.contains(subject.posX, subject.posY))
                    return p;
            }


        return null;
    }


    /**
     * Removes by identity without keeping order and returns whether an entry was cleared; the
     * caller lowers its own count. An empty range or a missing target prints a message and returns
     * false. For example, removing A from [A, B, C] leaves [C, B, null].
     */
    private static boolean removeFromArray(Object[] array, int count, Object target)
    {
        if (count == 0)
        {
            System.out.println(new StringBuffer("Kh\u00f4ng t\u00ecm \u0111\u01b0\u1ee3c").append(target)
                    .append(", ki\u1ec3m tra v\u1ea5n \u0111\u1ec1").toString());
            return false;
        }
        // With one entry the slot is cleared without comparing, so the caller must pass the object
        // actually stored there.
        if (count == 1)
        {
            array[0] = null;
            return true;
        }
        int index = -1;
        for (int i = 0; i < count; i++)
        {
            if (target == array[i])
            {
                index = i;
                break;
            }
        }
        if (index < 0)
        {
            System.out.println(new StringBuffer("Kh\u00f4ng t\u00ecm \u0111\u01b0\u1ee3c").append(target)
                    .append(", ki\u1ec3m tra v\u1ea5n \u0111\u1ec1").toString());
            return false;
        }
        if (index == count - 1)
            array[index] = null;
        // the last element takes the freed slot
        array[index] = array[count - 1];
        array[count - 1] = null;
        return true;
    }


    private void removeEffect(Arrow a)
    {
        if (removeFromArray(effects, effectCount, a) && effectCount > 0)
            --effectCount;
    }


    /**
     * Runs three passes and is skipped when there is no hero or a script is running. The first
     * pass, only while the hero attacks (state 0) or shows an effect, tests the attack box in
     * scanArea and the effect box in hitArea against hostile pieces; on the player's turn only
     * engaged pieces count. onAttacked gets false for the attack box and true for the effect box.
     */
    public final void updateHits()
    {
    	Player2 hero;
        if ((hero = GameData.hero) == null)
            return;
        if (GameData.activeScript != null && !GameData.activeScript.isFinished())
            return;
        int prevX = hero.posX;
        int prevY = hero.posY;
        hitCount = 0;
        hitPoints = new int[5];
        Unit p;
        if (hero.state == 0 || hero.showEffect)
        {
            scanArea.setEmpty();
            hero.getOffset(scanArea);
            hitArea.setEmpty();
            if (hero.showEffect)
                hero.hitEffect.getOffset(hitArea);
            boolean attackSet = !scanArea.isEmpty();
            boolean effectSet = !hitArea.isEmpty();
            if (attackSet || effectSet)
            {
                if (attackSet)
                    scanArea.offset(hero.posX, hero.posY);
                if (effectSet)
                    hitArea.offset(hero.posX, hero.posY);
                for (int i = 0, count = piecesByName.size(); i < count; i++)
                    if ((p = pieces[i]).hostile && p.active && !p.invincible && (!GameData.world.playerTurn || p.engaged))
                    {
                        p.getFrameSize(tempArea);
                        tempArea.offset(p.posX, p.posY);
                        if (attackSet && scanArea.intersects(tempArea))
                        {
                            p.onAttacked(hero, false);
                            // The spark sits at the piece's x and half its box height above its y;
                            // x 40, y 100 and height 16 give 40 << 16 | 92.
                            hitPoints[hitCount] = p.posX << 16 | (p.posY - (tempArea.getHeight() >> 1)) & 0xffff;
                            hitCount++;
                            // The count is capped at 4, so further hits keep overwriting the last
                            // slot.
                            if (hitCount >= hitPoints.length)
                                hitCount = hitPoints.length - 1;
                        }
                        if (effectSet && hitArea.intersects(tempArea))
                        {
                            p.onAttacked(hero, true);
                            hitPoints[hitCount] = p.posX << 16 | (p.posY - (tempArea.getHeight() >> 1)) & 0xffff;
                            hitCount++;
                            if (hitCount >= hitPoints.length)
                                hitCount = hitPoints.length - 1;
                        }
                    }


            }
            if (hitCount != 0)
                GameData.world.addHitSparks(hitPoints, hitCount + 1);
        }
        // When the attack box is set and the hero has not moved, lastPos is the point 30 ahead in
        // the facing direction, flagged by the top bit; facing 3 at (50, 60) gives x 80 and y 60.
        if (!scanArea.isEmpty() && prevX == hero.posX && prevY == hero.posY)
        {
            switch (hero.direction)
            {
                case 0:
                    lastPos = hero.posX << 16 | hero.posY - 30 & 0xffff;
                    break;


                case 1:
                    lastPos = hero.posX << 16 | hero.posY + 30 & 0xffff;
                    break;


                case 2:
                    lastPos = hero.posX - 30 << 16 | hero.posY & 0xffff;
                    break;


                case 3:
                    lastPos = hero.posX + 30 << 16 | hero.posY & 0xffff;
                    break;
            }
            lastPos |= 0x80000000;
        }
        else if (!scanArea.isEmpty())
            lastPos = prevX << 16 | prevY & 0xffff;


        // Second pass: the hero's frame against each active hostile piece's hit box; pieces with
        // an empty hit box cannot hit the hero.
        GameData.hero.getFrameSize(scanArea);
        scanArea.offset(hero.posX, hero.posY);
        for (int i = 0, count = piecesByName.size(); i < count; i++)
            if ((p = pieces[i]).hostile && p.active)
            {
                p.getHitBox(tempArea);
                if (!tempArea.isEmpty())
                {
                    tempArea.offset(p.posX, p.posY);
                    if (scanArea.intersects(tempArea))
                        GameData.hero.takeHit(p);
                }
            }


        Arrow a;
        // Third pass: each effect's hit box is tested against the hero's frame, which is still in
        // scanArea from the second pass.
        for (int e = 0; e < effectCount; ++e)
        {
            (a = effects[e]).getHitBox(tempArea);
            tempArea.offset(a.posX, a.posY);
            // hitsHero effects hit only the hero; other effects hit every eligible piece they
            // touch.
            if (a.templateInfo.hitsHero)
            {
                if (tempArea.intersects(scanArea))
                    GameData.hero.onAttacked(a);
                continue;
            }
            for (int i = 0, count = piecesByName.size(); i < count; i++)
                if ((p = pieces[i]).hostile && p.active && (!GameData.world.playerTurn || p.engaged))
                {
                    p.getFrameSize(hitArea);
                    hitArea.offset(p.posX, p.posY);
                    if (tempArea.intersects(hitArea))
                        p.onHit(a);
                }
        }
    }


    /**
     * Finds the first active non-hostile piece within 16 pixels in front of the hero: facing 0
     * needs dy from -16 to 0, facing 1 dy from 0 to 16, facing 2 dx from -16 to 0 and facing 3 dx
     * from 0 to 16, with the other axis from -16 to 15.
     */
    public final ScriptRunner findTargetPiece()
    {
        int size = piecesByName.size();
        Player2 hero;
        int heroDir;
        int heroX;
        int heroY;
        Unit p;
        ScriptRunner script;


        heroDir = (hero = GameData.hero).direction;
        heroX = hero.posX;
        heroY = hero.posY;
        for (int i = 0; i < size; i++)
            if (!(p = pieces[i]).hostile && p.active)
            {
                int dx = p.posX - heroX;
                int dy = p.posY - heroY;
                if (heroDir != 0 || dx < -16 || dx >= 16 || dy < -16 || dy > 0)
                    if (heroDir != 1 || dx < -16 || dx >= 16 || dy > 16 || dy < 0)
                        if (heroDir != 2 || dy < -16 || dy >= 16 || dx < -16 || dx > 0)
                            if (heroDir != 3 || dy < -16 || dy >= 16 || dx > 16 || dx < 0)
                                continue;
                // A piece in range without script 0 ends the search, and null is returned.
                if ((script = p.getScript(0)) == null)
                    break;
                script.restart();
                hero.state = 2;
                hero.reset();
                GameData.world.talkTarget = p;
                GameData.world.talkTargetDirection = p.direction;
                // The piece turns to face the hero: 0 becomes 1, 2 becomes 3, 1 becomes 0 and 3
                // becomes 2; its old direction is kept in talkTargetDirection.
                if (heroDir == 0 || heroDir == 2)
                    p.direction = hero.direction + 1;
                else
                    p.direction = hero.direction - 1;
                p.resetPath();
                return script;
            }


        return null;
    }


    public final Button findNearbyButton()
    {
        int x, y, dir;
        Player2 hero;
        Button b;
        if ((hero = GameData.hero) == null)
            return null;
        dir = hero.direction;
        x = hero.posX;
        y = hero.posY;
        // Reach box from 5 left to 10 right and 5 above to 5 below the hero, so 15 wide and 10
        // high; only buttons that are not done, are active and have a next link are tried.
        tempArea.set(x - 5, y - 5, x + 10, y + 5);
        for (int i = 0; i < buttonCount; i++)
            if (!(b = buttons[i]).isDone() && b.active && b.getNextLink() != null)
            {
                b.getHitBox(scanArea);
                if (!scanArea.isEmpty())
                {
                    scanArea.offset(b.posX, b.posY);
                    if (scanArea.intersects(tempArea))
                    {
                        // buttons behind the hero need an overlap larger than the reach area
                        if ((dir != 0 || b.posY > y) && (dir != 1 || b.posY < y) && (dir != 2 || b.posX > x) && (dir != 3 || b.posX < x))
                        {
                            int overlapY;
                            if (!scanArea.intersects(tempArea))
                                overlapY = 0;
                            else
                            if (scanArea.top < tempArea.top)
                                overlapY = scanArea.bottom - tempArea.top;
                            else
                                overlapY = tempArea.bottom - scanArea.top;
                            // Since the boxes intersect, the zero branches are never taken; a
                            // button behind the hero must overlap more than 10 in y and more than
                            // 15 in x to be chosen.
                            if (overlapY <= tempArea.getHeight())
                                continue;
                            int overlapX;
                            if (!scanArea.intersects(tempArea))
                                overlapX = 0;
                            else
                            if (scanArea.left < tempArea.left)
                                overlapX = scanArea.right - tempArea.left;
                            else
                                overlapX = tempArea.right - scanArea.left;
                            if (overlapX <= tempArea.right - tempArea.left)
                                continue;
                        }
                        // A chosen button stops the hero, setting state 2 and calling reset.
                        hero.state = 2;
                        hero.reset();
                        return b;
                    }
                }
            }

        return null;
    }


    /**
     * Parked pieces are written after board pieces under one shared count, with engaged cleared, so
     * load puts all of them back on the board. The trailing zero short is read and discarded by
     * load.
     */
    public final void save(DataOutputStream os)
        throws IOException
    {
        Unit a;
        os.writeBoolean(started);
        os.writeShort(piecesByName.size() + timedCount);
        int size = piecesByName.size();
        int i;
        for (i = 0; i < size; i++)
            pieces[i].save(os);


        for (i = 0; i < timedCount; i++)
        {
            (a = timedPieces[i]).engaged = false;
            a.save(os);
        }


        // Button fields are written in the exact order load reads them: role id, state, x, y,
        // active flag, direction, label, true link, false link.
        os.writeShort(buttonCount);
        for (i = 0; i < buttonCount; i++)
        {
            Button b = buttons[i];
            // roleType.roleId holds the role id set by loadRoleType, and load passes it back there.
            os.writeShort(b.roleType.roleId);
            os.writeByte(b.state);
            os.writeShort(b.posX);
            os.writeShort(b.posY);
            os.writeBoolean(b.active);
            os.writeByte(b.direction);
            os.writeUTF(b.label);
            writeScript(os, b.trueLink);
            writeScript(os, b.falseLink);
        }


        os.writeShort(0);
    }


    public final void load(DataInputStream is)
        throws IOException
    {
        Button b;
        ResourceHeader roleType;
        boolean active;
        // The saved started flag is read and dropped, and the flag is cleared.
        is.readBoolean();
        BoardManager.started = false;
        short count = is.readShort();
        Unit p;
        for (int i = 0; i < count; i++)
        {
            (p = new Unit()).load(is);
            // Each loaded piece is registered, then, if active, inserted into one draw list: top
            // when flagged, otherwise ground when flagged, otherwise middle.
            registerPiece(p);
            if (p.active)
                if (p.levelData.onTopList)
                    GameData.topList.insert(p);
                else
                if (p.levelData.onGroundList)
                    GameData.groundList.insert(p);
                else
                    GameData.middleList.insert(p);
        }


        count = is.readShort();
        GameData2 images = GameData2.getInstance();
        for (int i = 0; i < count; i++)
        {
            short roleId = is.readShort();
            byte state = is.readByte();
            short posX = is.readShort();
            short posY = is.readShort();
            active = is.readBoolean();
            byte dir = is.readByte();
            String label = is.readUTF();
            b = new Button(label, posX, posY);
            // The role type comes through the typeById cache, and its sprite resource is
            // registered for this button before its state is restored.
            b.roleType = roleType = loadRoleType(roleId);
            images.register(roleType.spriteResId, b);
            b.active = active;
            b.direction = dir;
            b.state = state;
            // onStart runs after active, direction and state are set from the stream.
            b.onStart();
            addButton(b);
            if (active)
                GameData.middleList.insert(b);
            b.trueLink = readScript(is);
            b.falseLink = readScript(is);
        }


        is.readShort();
    }


    /**
     * An empty string stands for no script, matching writeScript.
     */
    public static ScriptRunner readScript(DataInputStream is)
        throws IOException
    {
        String s;
        if ((s = is.readUTF()) != null && s.length() != 0)
            return new ScriptRunner(s);
        else
            return null;
    }


    /**
     * A script is stored by its file name, and null as an empty string.
     */
    public static void writeScript(DataOutputStream os, ScriptRunner script)
        throws IOException
    {
        if (script == null)
            os.writeUTF("");
        else
            os.writeUTF(script.fileName);
    }


    public final void stopPieces()
    {
        int size = piecesByName.size();
        for (int i = 0; i < size; i++)
            pieces[i].release();


    }


    public final void stopTimedPieces()
    {
        int i;
        for (i = 0; i < timedCount; i++)
            timedPieces[i].release();


    }


    public final void stopButtons()
    {
        int i;
        for (i = 0; i < buttonCount; i++)
            buttons[i].release();


    }


    /**
     * Only hitsHero effects are released, and every effect stays in the list.
     */
    public final void flushEffects()
    {
        GameData2.getInstance();
        int i;
        for (i = 0; i < effectCount; i++)
        {
            Arrow a;
            if ((a = effects[i]).templateInfo.hitsHero)
                a.release();
        }


    }


    /**
     * Clears the pause and puts every parked piece back on the board after resetToStart, permanent
     * ones included; unlike expireTimedPieces it does not set spawning.
     */
    public final void releaseTimed()
    {
        paused = false;
        int i;
        for (i = 0; i < timedCount; i++)
        {
            Unit p;
            (p = timedPieces[i]).resetToStart();
            registerPiece(p);
            timedPieces[i] = null;
        }


        timedCount = 0;
    }


    /**
     * Pauses the board, so expireTimedPieces does nothing, and parks every hostile piece
     * permanently after performAttack. The size is re-read and i stepped back because the last
     * piece fills the freed slot.
     */
    public final void clearAll()
    {
        paused = true;
        int size = piecesByName.size();
        for (int i = 0; i < size; i++)
        {
            Unit p;
            if (!(p = pieces[i]).hostile)
            {
                continue;
            }
            p.performAttack();
            pushTimedPermanent(p);
            unregisterPiece(p);
            size = piecesByName.size();
            i--;
        }


        // Always taking slot 0 drains the list, since each removal moves the last effect there.
        while (effectCount > 0)
        {
            Arrow arrow = effects[0];
            GameData.topList.remove(arrow);
            removeEffect(arrow);
        }


    }
}
