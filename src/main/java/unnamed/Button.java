package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Button extends Actor {

    public ResourceHeader roleType;

    /** Link returned by getNextLink when the state is 2. */
    public ScriptRunner trueLink;

    /** Link returned by getNextLink in any other state. */
    public ScriptRunner falseLink;

    public Button(String label, int x, int y) {
        this.label = label;
        this.posX = x;
        this.posY = y;
    }

    public final void setLinks(ScriptRunner trueLink, ScriptRunner falseLink) {
        this.trueLink = trueLink;
        this.falseLink = falseLink;
    }

    /** Moves the button to (x, y) through the middle list's reposition. */
    public final void moveTo(int x, int y) {
        GameData.middleList.reposition(this, x, y);
    }

    /** true-link script when the state is 2, false-link otherwise. */
    public final ScriptRunner getNextLink() {
        // State 2 is the only state that selects trueLink; isDone() returns false in that same
        // state.
        if (this.state == 2) {
            return this.trueLink;
        }
        return this.falseLink;
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        // Hidden while the world is inactive; with no world set it is always drawn.
        if (GameData.world != null && GameData.world.inactive) {
            return;
        }
        renderAt(g, cameraX, cameraY);
    }

    public final void onStart() {
        if (this.state == 2) {
            ResourceHeader header = this.roleType;
            ActorTable value;
            // Directions 0..3 pick closedUp..closedRight; any other falls back to closedDown.
            // Outside state 2 opened is used instead.
            switch (this.direction) {
                case 0:
                    value = header.closedUp;
                    break;
                case 1:
                    value = header.closedDown;
                    break;
                case 2:
                    value = header.closedLeft;
                    break;
                case 3:
                    value = header.closedRight;
                    break;
                default:
                    value = header.closedDown;
                    break;
            }
            this.action = value;
            this.resetPath();
            return;
        }
        this.action = this.roleType.opened;
        this.resetPath();
    }

    public final boolean isDone() {
        if (this.state != 2) {
            return true;
        }
        return false;
    }
}
