/*
 * A quest task that tracks named counters in GameData against a maximum per name. read loads names
 * and maxima, and reset zeroes both the shared counters and local progress. onUpdate compares the
 * shared counts with the last seen progress, posts a message on each change and decides
 * objectivesMet. draw renders one 14-pixel row per name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class QuestTask extends Task {
    private String[] names;
    private int[] maxCounts;
    private int[] progress;

    public final void read(DataInputStream in) throws IOException {
        super.read(in);
        // Each entry is a UTF name and a short maximum. Progress starts at zero.
        short size = in.readShort();
        names = new String[size];
        maxCounts = new int[size];
        progress = new int[size];
        for (int i = 0; i < size; i++) {
            names[i] = in.readUTF();
            maxCounts[i] = in.readShort();
        }
    }

    /**
     * The shared GameData counters are zeroed too, not just local progress.
     */
    public final void reset() {
        super.reset();
        int size = names.length;
        for (int i = 0; i < size; i++) {
            GameData.setCount(names[i], 0);
            progress[i] = 0;
        }
    }

    /**
     * Returns the height used, 14 pixels per entry.
     */
    public final int draw(Graphics g, int x, int y, int width) {
    int size = names.length;
    for (int i = 0; i < size; i++) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("Gi\u1ebft ch\u1ebft").append(names[i]).append('(');
      // Once the task is met, every row shows completion text whatever its count.
      if (objectivesMet) {
        buffer.append("Hoàn thành)");
        BitmapFont.getInstance().drawText(g, buffer.toString().toCharArray(), x, y + 3 + i * 14);
      } else if (names[i].equals("Y\u00eau T\u1ed9c H\u1ed9 Ph\u00e1p")) {
        buffer.append("Chưa xong)");
        BitmapFont.getInstance().drawText(g, buffer.toString().toCharArray(), x, y + 3 + i * 14);
      } else {
        buffer.append(progress[i]).append('/').append(maxCounts[i]).append(')');
        BitmapFont.getInstance().drawText(g, buffer.toString().toCharArray(), x, y + 3 + i * 14);
      }
    }
    return size * 14;
  }

  /**
   * objectivesMet ends true only if every counter is nonzero and none sits unchanged below its maximum.
   * A count above the maximum is neither recorded nor blocks completion.
   */
  public final void onUpdate() {
    // A true result from the inherited update check skips the counter check entirely.
    if (update()) {
      return;
    }
    // Assumed met, then cleared by any counter that is zero or still short.
    objectivesMet = true;
    int size = names.length;
    for (int i = 0; i < size; i++) {
      int value = GameData.getCount(names[i]);
  
      if (value == 0) {
        objectivesMet = false;
      } else if (value < maxCounts[i] && value == progress[i]) {
        objectivesMet = false;
      } else if (value <= maxCounts[i] && value != progress[i]) {
        progress[i] = value;
        // For this name a completion message is posted, and this branch never clears
        // objectivesMet, even below the maximum.
        if (names[i].equals("Y\u00eau T\u1ed9c H\u1ed9 Ph\u00e1p")) {
          GameData.world.addMessage((new StringBuffer())
              .append(names[i]).append("Hoàn thành").toString().toCharArray());
        } else {
          GameData.world.addMessage((new StringBuffer())
              .append(names[i]).append(value).append("/").append(maxCounts[i])
              .toString().toCharArray());
          if (value < maxCounts[i]) {
            objectivesMet = false;
          }
        }
      }
    }
    // Log lines are built only when this task has no next task.
    if (objectivesMet && next == null) {
      buildLogLines();
    }
    if (update()) {
      return;
    }
  }
        }
