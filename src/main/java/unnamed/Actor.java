/*
 * Base for animated map actors that walk to a destination in axis-aligned steps for a script.
 * startMove records the destination and the script runner to notify. Each moveStep call then
 * advances by stepLength along one axis, turns onto the other axis once the first is within a
 * step, and on arrival places the actor in its display list and calls advanceCounter on that
 * runner. The path arithmetic treats direction 0 as decreasing y, 1 as increasing y, 2 as
 * decreasing x and 3 as increasing x. reset, resetPath and updateTile rebuild the sprite from the
 * action table for the current direction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor extends SpriteAnimation {
  public boolean active = true;
  /**
   * Distance covered per moveStep call, and also the distance within which moveStep snaps to the
   * destination.
   */
  public int stepLength;
  public int direction = 1;
  public ScriptRunner owner;
  public boolean visible;
  public int attackPower;
  public boolean moving;
  /**
   * Set to 1 by startMove and back to 2 when moveStep arrives.
   */
  public int state = 2;
  public int currentHp;
  public int maxLifeCap;
  public ActorTable action;
  public long lastTick;
  private ScriptRunner moveOwner;
  private int destX;
  private int destY;
  public int frame;
  /**
   * Next position computed by computeTarget or applyOffset and passed to a display list's
   * reposition.
   */
  public int pathX;
  public int pathY;
  public Actor target;
  public boolean blocked;
  public boolean frozen;
  public SpriteData sprite;
  public short layer;
  public boolean skipSuper;
  public boolean hidden;
  public int pathLength;
  public String label = null;
  /** The animation a script replaced, restored when the scripted one is done. */
  public SpriteData savedFrames;
  public short savedActionId;
  public boolean scripted;
  public boolean autoPlay;
  public boolean waitForEnd;

  /**
   * The actor moves vertically first only when it is already aligned on x, otherwise horizontally
   * first. Example: from (10,5) to (10,20) gives direction 1, and from (10,5) to (4,20) gives 2.
   */
  public final void startMove(ScriptRunner owner, int x, int y) {
    moving = true;
    moveOwner = owner;
    destX = x;
    destY = y;
    if (posX == x) {
      direction = (posY < y) ? 1 : 0;
    } else {
      direction = (posX < x) ? 3 : 2;
    }
    state = 1;
    reset();
  }

  /**
   * Following a target counts only while BoardManager.started is set.
   */
  public final boolean hasTarget() {
    return BoardManager.started && target != null;
  }

  @Override
  public void restart() {
    if (owner != null) {
      owner.onActionDone(this);
    }
    if (skipSuper) {
      return;
    }
    super.restart();
  }

  public void update() {
  }

  public void onStart() {
  }

  /**
   * Picks the action-table entry for the current direction in column 0 and rewinds to frame 0.
   * With reset true the actor is first registered under the action's sprite resource.
   */
  public final void updateTile(boolean reset) {
    if (reset) {
      GameData2.getInstance().register(action.spriteResId, this);
    }
    spriteId = action.getTableEntry(direction, 0);
    frame = 0;
    restart();
  }

  public void draw(Graphics g, int screenX, int screenY) {
    renderAt(g, screenX, screenY);
  }

  /**
   * The flags pick the list the actor is placed in: topList first, then groundList, else middleList.
   */
  public final void moveStep(boolean onTopList, boolean onGroundList) {
    int dx = Math.abs(posX - destX);
    int dy = Math.abs(posY - destY);
    // Snap to the destination once it is within one step on both axes
    if (dx < stepLength && dy < stepLength) {
      pathX = destX;
      pathY = destY;
      dy = 0;
      dx = 0;
    }
    // On arrival the final position is applied, the waiting runner is advanced, the destination is
    // cleared and state returns to 2. moveOwner is used here, so startMove must run before
    // moveStep.
    if (dx == 0 && dy == 0) {
      if (onTopList) {
        GameData.topList.reposition(this, pathX, pathY);
      } else if (onGroundList) {
        GameData.groundList.reposition(this, pathX, pathY);
      } else {
        GameData.middleList.reposition(this, pathX, pathY);
      }
      moveOwner.advanceCounter();
      moving = false;
      moveOwner = null;
      destX = 0;
      destY = 0;
      state = 2;
      reset();
      return;
    }
    // The horizontal leg is done, so x snaps to the destination and the actor turns toward destY;
    // later calls cover the vertical travel. Example: at (97,40) heading 3 toward (100,10) with
    // stepLength 4, x becomes 100 and direction becomes 0.
    if (direction == 2 || direction == 3) {
      if (dx < stepLength) {
        posX = destX;
        direction = (posY > destY) ? 0 : 1;
        resetPath();
        return;
      }
    } else if (dy < stepLength) {
      posY = destY;
      direction = (posX > destX) ? 2 : 3;
      resetPath();
      return;
    }
    computeTarget(this, direction, stepLength);
    if (onTopList) {
      GameData.topList.reposition(this, pathX, pathY);
    } else if (onGroundList) {
      GameData.groundList.reposition(this, pathX, pathY);
    } else {
      GameData.middleList.reposition(this, pathX, pathY);
    }
  }

  public final void refresh() {
    action.bind(this);
  }

  /**
   * Full rebuild that runs the onStart hook, re-registers the sprite, initialises frames and binds
   * to the action table, in that order.
   */
  public final void reset() {
    onStart();
    updateTile(true);
    initFrames();
    action.bind(this);
  }

  /**
   * Keeps the registration and frames, and only re-picks the directional sprite and rebinds;
   * moveStep uses it when turning mid-move.
   */
  public final void resetPath() {
    updateTile(false);
    action.bind(this);
  }

  /**
   * Example: step 4 in direction 3 while the target faces 0 with stepLength 2 gives (posX + 4,
   * posY - 2).
   */
  public final void computeTarget(Actor unit, int direction, int step) {
    pathX = posX;
    pathY = posY;
    int offsetX = 0;
    int offsetY = 0;
    // Follow the movement of the target if it is not frozen
    if (unit.hasTarget() && !unit.target.frozen) {
      int targetStep = target.stepLength;
      int targetDir = target.direction;
      if (targetDir == 0) {
        offsetY = -targetStep;
      } else if (targetDir == 2) {
        offsetX = -targetStep;
      } else if (targetDir == 3) {
        offsetX = targetStep;
      } else if (targetDir == 1) {
        offsetY = targetStep;
      }
    }
    switch (direction) {
      case 0:
        pathY -= step;
        break;
      case 1:
        pathY += step;
        break;
      case 2:
        pathX -= step;
        break;
      case 3:
        pathX += step;
        break;
    }
    pathX += offsetX;
    pathY += offsetY;
  }

  /**
   * Like computeTarget but with no target: step goes along direction and offset goes across it.
   * Example: direction 2, step 3 and offset 5 give (posX - 3, posY + 5).
   */
  public final void applyOffset(int direction, int step, int offset) {
    pathX = posX;
    pathY = posY;
    switch (direction) {
      case 0:
        pathY -= step;
        pathX += offset;
        break;
      case 1:
        pathY += step;
        pathX += offset;
        break;
      case 2:
        pathX -= step;
        pathY += offset;
        break;
      case 3:
        pathX += step;
        pathY += offset;
        break;
    }
  }
}
