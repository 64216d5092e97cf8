/*
 * Reads a list of unit roles with offsets, then spawns one clone Unit per entry near a source
 * unit. Each clone takes its role from BoardManager, the source's level with the matching stats,
 * and a generated label. It is then registered with the board and inserted into one of three
 * display lists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpawnData {
  private int   count;
  public  short[] templateIds;
  public  short[] offsetX;
  public  short[] offsetY;

  public final void readFrom(DataInputStream in) throws IOException {
    count = in.readByte();
    templateIds = new short[count];
    offsetX = new short[count];
    offsetY = new short[count];
    for (int i = 0; i < count; i++) {
      templateIds[i] = (short) (in.readShort() + 1);
      // Stored ids are one above the stream value. The role lookup result is discarded here, and
      // spawnClones looks it up again.
      BoardManager.getInstance().getRoleById(templateIds[i]);
      offsetX[i] = in.readShort();
      offsetY[i] = in.readShort();
    }
  }

  public final void spawnClones(Unit source) {
    Unit clone = null;
    BoardManager mgr = BoardManager.getInstance();
    int length = templateIds.length;

    for (int i = 0; i < length; i++) {
      clone = new Unit();
      clone.levelData = mgr.getRoleById(templateIds[i]);
      clone.state = 2;
      clone.reset();
      // The level is copied after reset and before applyLevelStats, so the stats follow the
      // source's level.
      clone.unitLevel = source.unitLevel;
      clone.applyLevelStats();
      // The label joins a random number from randomInt(0, 1000000), a fixed text and the entry
      // index, so clones from one call differ at least by index.
      clone.label = new StringBuffer().append(GameData.randomInt(0, 1000000))
          .append("Ph\u00e2n th\u00e2n").append(i).toString();
      // Offsets of -1000 or less on both axes are relative to the hero instead of the source
      if (offsetX[i] > -1000 || offsetY[i] > -1000) {
        clone.posX = source.posX + offsetX[i];
        clone.posY = source.posY + offsetY[i];
      } else {
        clone.posX = GameData.hero.posX + offsetX[i] + 1000;
        clone.posY = GameData.hero.posY + offsetY[i] + 1000;
      }
      clone.setSilenced(false);
      clone.spriteIndex = clone.levelData.startIndex;
      mgr.registerPiece(clone);
      // Top-list roles go to topList even if also ground-list roles, ground-list roles go to
      // groundList, and all others go to middleList.
      if (clone.levelData.onTopList) {
        GameData.topList.insert(clone);
      } else if (clone.levelData.onGroundList) {
        GameData.groundList.insert(clone);
      } else {
        GameData.middleList.insert(clone);
      }
    }
  }
}
