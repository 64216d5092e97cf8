/*
 * Reads a list of effect templates with per-entry offsets from a stream. From a source unit, it
 * spawns one Arrow per entry at the arrow's start point plus that offset. Each arrow gets scaled
 * attack power and is added to the board's effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EffectSpawnData {
  private int   count;
  public  short[] templateIds;
  public  short[] offsetX;
  public  short[] offsetY;

  public final void readFrom(DataInputStream in) throws IOException {
    // The count is a single signed byte.
    count = in.readByte();
    templateIds = new short[count];
    offsetX = new short[count];
    offsetY = new short[count];
    for (int i = 0; i < count; i++) {
      // Stored ids are one above the stream value. The template lookup result is discarded here,
      // and spawnEffects looks it up again.
      templateIds[i] = (short) (in.readShort() + 1);
      BoardManager.getInstance().getTemplate(templateIds[i]);
      offsetX[i] = in.readShort();
      offsetY[i] = in.readShort();
    }
  }

  public final void spawnEffects(Unit source) {
    // Nothing is spawned before readFrom has run.
    if (templateIds == null) {
      return;
    }
    BoardManager mgr = BoardManager.getInstance();
    int length = templateIds.length;
    for (int i = 0; i < length; i++) {
      Arrow arrow = new Arrow();
      arrow.spawnTime = GameCanvas.arrowTick;
      arrow.setTemplateInfo(mgr.getTemplate(templateIds[i]));
      arrow.setDirection(source.direction);
      arrow.placeAtStart(source);
      // The offset is added after placeAtStart, so it is relative to the arrow's start position
      // rather than the source's.
      GameData.topList.reposition(arrow, arrow.posX + offsetX[i], arrow.posY + offsetY[i]);
      // Example: source speed 5 and damagePercent 150 give 2*5*150/100 = 15.
      arrow.attackPower = 2 * source.attackPower * arrow.templateInfo.damagePercent / 100;
      arrow.aimAtPlayer();
      mgr.addEffect(arrow);
    }
  }
}
