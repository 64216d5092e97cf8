/*
 * Hosts one of three mini-game screens chosen by mode and forwards drawing and key input to it.
 * The constructor builds only the selected screen, so the other two fields stay null. draw fixes
 * the clip before delegating, and keyDown and keyUp route by the same mode value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapView extends BaseCanvas {
  private int mode;
  private SlidingPuzzleCanvas puzzle;
  private FortuneWheelCanvas wheel;
  private BattleScreen battle;

  /**
   * Mode 0 builds a sliding puzzle, mode 1 a fortune wheel and mode 2 a battle screen. Only mode 2
   * starts ready, and in mode 0 levelIndex must be 0 to 12 or puzzle stays null.
   */
  public MapView(int mode, int levelIndex) {
    // Image 56 is fetched before any screen is built, and the result is not kept here.
    ImageBank.getInstance().getImage((short) 56);
    this.mode = mode;
    if (mode == 2) {
      visible = true;
      battle = new BattleScreen(levelIndex);
    } else if (mode == 1) {
      wheel = new FortuneWheelCanvas(levelIndex);
    }
  else if (mode == 0) {
      switch (levelIndex) {
        // In each level, the count of values before -1 equals the first two arguments multiplied
        // (9 for 3,3 here, 12 for 4,3 in level 3, 16 for 4,4 in level 7), followed by three more
        // values. Levels 11 and 12 share one layout.
        case 0:  puzzle = new SlidingPuzzleCanvas(new int[] {3, 0, 1, 5, 1, 4, 6, 4, 6, -1, 1, 3, 2}, 3, 3, 3); break;
        // Only level 1 turns on hint mode right after construction.
        case 1:  puzzle = new SlidingPuzzleCanvas(new int[] {1, 0, 1, 3, 5, 1, 1, 4, 4, -1, 1, 3, 2}, 3, 3, 4); puzzle.startHintMode(); break;
        case 2:  puzzle = new SlidingPuzzleCanvas(new int[] {1, 1, 0, 4, 6, 2, 4, 1, 4, -1, 0, 3, 2}, 3, 3, 5); break;
        case 3:  puzzle = new SlidingPuzzleCanvas(new int[] {6, 0, 1, 6, 1, 2, 3, 2, 4, 4, 5, 5, -1, 1, 4, 0}, 4, 3, 5); break;
        case 4:  puzzle = new SlidingPuzzleCanvas(new int[] {6, 0, 1, 5, 1, 1, 1, 4, 6, -1, 1, 3, 2}, 3, 3, 6); break;
        case 5:  puzzle = new SlidingPuzzleCanvas(new int[] {3, 3, 1, 1, 6, 2, 6, 0, 4, 5, 2, 4, -1, 1, 4, 2}, 4, 3, 6); break;
        case 6:  puzzle = new SlidingPuzzleCanvas(new int[] {6, 3, 1, 6, 0, 3, 1, 6, 6, 4, 5, 6, -1, 1, 4, 1}, 4, 3, 6); break;
        case 7:  puzzle = new SlidingPuzzleCanvas(new int[] {3, 1, 3, 1, 2, 2, 2, 2, 5, 6, 1, 4, 0, 4, 5, 3, -1, 2, 4, 2}, 4, 4, 5); break;
        case 8:  puzzle = new SlidingPuzzleCanvas(new int[] {3, 0, 1, 3, 5, 1, 2, 6, 4, 5, 4, 5, -1, 1, 4, 1}, 4, 3, 5); break;
        case 9:  puzzle = new SlidingPuzzleCanvas(new int[] {3, 6, 1, 0, 1, 6, 6, 2, 4, 1, 3, 4, 5, 5, 4, 5, -1, 1, 4, 2}, 4, 4, 5); break;
        case 10: puzzle = new SlidingPuzzleCanvas(new int[] {2, 3, 1, 6, 2, 4, 4, 6, 6, 1, 5, 2, 6, 4, 0, 2, -1, 2, 4, 1}, 4, 4, 6); break;
        case 11: case 12: puzzle = new SlidingPuzzleCanvas(new int[] {5, 3, 5, 6, 3, 5, 5, 2, 2, 6, 0, 6, 5, 2, 2, 5, -1, 3, 4, 0}, 4, 4, 5); break;
      }
    }
  }

  public final void draw(Graphics g) {
    // The clip is reset every frame, so the screen draws within 240x320 whatever clip was left
    // before.
    g.setClip(0, 0, 240, 320);
    switch (mode) {
      case 0:
        puzzle.paint(g);
        return;
      case 1:
        wheel.paint(g);
        return;
      case 2:
        battle.paintFrame(g);
    }
  }

  public final void keyDown(int key) {
    switch (mode) {
      case 0: 
        puzzle.handleKey(key);
        return;
      case 1:
        wheel.keyPressed(key);
        return;
      case 2:
        battle.setKeyAction(key);
    }
  }

  public final void onExit() {
  }

  /**
   * Only the battle screen reacts to a key release, by clearing its pending key action.
   */
  public final void keyUp(int keyCode) {
    switch (mode) {
      case 2: battle.clearKeyAction();
    }
  }
}
