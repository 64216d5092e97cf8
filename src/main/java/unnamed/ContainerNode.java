/*
 * Reads a composite task from a stream and fans calls out to its children. Each child is built
 * from its short type id by Mission.createNode and then reads its own data from the same stream,
 * so the children keep stream order. Step changes, resets and draws go to every child, and step
 * texts are merged into one array. The node counts as met only when all children are met; once met
 * with a next task set, drawing is handed to that task.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ContainerNode extends Task {
    private Task[] children;

    @Override
    public final void read(DataInputStream dis) throws IOException {
        super.read(dis);
        // The count comes first, then one short type id plus that child's own data for each child,
        // so a child that reads too few or too many bytes misaligns every later child.
        int count = dis.readShort();
        this.children = new Task[count];
        for (int idx = 0; idx < count; ++idx) {
            int typeId = dis.readShort();
            Task child = Mission.createNode(typeId);
            child.read(dis);
            this.children[idx] = child;
        }
    }

    @Override
    public final void onStepChanged() {
        for (Task child : this.children) {
            child.onStepChanged();
        }
    }

    @Override
    public final String[] getStepTexts() {
        // The buffer is fixed at 20, so more than 20 combined texts makes arraycopy throw.
        // Example: children giving 2 texts, null and 3 texts produce a result of length 5.
        String[] all = new String[20];
        int count = 0;
        for (Task child : this.children) {
            String[] sub = child.getStepTexts();
            if (sub == null) continue;
            System.arraycopy(sub, 0, all, count, sub.length);
            count += sub.length;
        }
        String[] result = new String[count];
        System.arraycopy(all, 0, result, 0, count);
        return result;
    }

    @Override
    public final void reset() {
        super.reset();
        for (Task child : this.children) {
            child.reset();
        }
    }

    @Override
    public final int draw(Graphics g, int x, int y, int w) {
        // Once met with a next task, only that task draws; otherwise children stack downward
        // and the total height is returned.
        if (this.objectivesMet && this.next != null) {
            return this.next.draw(g, x, y, w);
        }
        int offset = 0;
        for (Task child : this.children) {
            offset += child.draw(g, x, y + offset, w);
        }
        return offset;
    }

    @Override
    public final void onUpdate() {
        // When update() returns true the children are skipped this call; it runs again after the
        // loop, so it sees the objectivesMet value just computed.
        if (this.update()) {
            return;
        }
        // Met only if every child's objectives are met; the loop never stops early, so all
        // children update.
        this.objectivesMet = true;
        for (Task child : this.children) {
            child.onUpdate();
            if (child.objectivesMet) continue;
            this.objectivesMet = false;
        }
        this.update();
    }
}
