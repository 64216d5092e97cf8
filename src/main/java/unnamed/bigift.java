/*
 * Shows a form for entering a gift code, prefilled with text fetched through the shared runtime.
 * The same "rs" settings entry is invoked with key "gcode" alone to read the text, or with the key
 * and the typed text on Ok. After Ok, a notice form replaces the entry form. Either exit command
 * ends the MIDlet.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class bigift extends MIDlet implements CommandListener {

    private Command okCommand;

    private Command closeCommand;

    private Command exitCommand;

    private Form form;
    private TextField codeField;
    private Display display;
    /**
     * startApp can run again after a pause; this flag makes later calls reuse the existing form
     * instead of rebuilding it.
     */
    private boolean built;

    protected void pauseApp() {
    }

    protected void startApp() {
        if (!this.built) {
            // The runtime must exist before the lookups below and in commandAction.
            RmsStore.createRuntime();
            this.form = new Form("Playhub giftcode");

            String text = "";
            Object settings = RmsStore.runtime.getSettings().lookup("rs");
            Object[] keys = new Object[]{"gcode"};
            Object[] storedText = RmsStore.runtime.invoke(settings, keys);
            // Only index 1 carries the text; a shorter or null result leaves the field empty.
            if (storedText.length > 1 && storedText[1] != null) {
                text = (String) storedText[1];
            }

            // At most 16 characters; constraint 0 is TextField.ANY.
            this.form.append(this.codeField = new TextField("Nhập giftcode", text, 16, 0));
            // Type 3 is Command.CANCEL and type 4 is Command.OK.
            this.exitCommand = new Command("Thoát", 3, 2);
            this.okCommand = new Command("Ok", 4, 2);
            this.form.addCommand(this.exitCommand);
            this.form.addCommand(this.okCommand);
            this.form.setCommandListener(this);
            this.built = true;
        }

        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.form);
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command.equals(this.okCommand)) {
            Object settings = RmsStore.runtime.getSettings().lookup("rs");
            // The two-element array passes the entered text, unlike the key-only read in startApp.
            Object[] keys = new Object[]{"gcode", this.codeField.getString()};
            RmsStore.runtime.invoke(settings, keys);

            this.form = new Form("Thông báo");
            this.form.append("Đã nhập xong giftcode, hãy vào lại game. Chú ý nhập chính xác giftcode. Cảm ơn bạn đã chơi game!");
            this.closeCommand = new Command("Thoát", 4, 2);
            this.form.addCommand(this.closeCommand);
            this.form.setCommandListener(this);
            this.display.setCurrent(this.form);
        } else if (command.equals(this.exitCommand)) {
            this.notifyDestroyed();
        } else if (command.equals(this.closeCommand)) {
            this.notifyDestroyed();
        }
    }
}
