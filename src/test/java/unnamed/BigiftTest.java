/*
 * Boots the gift-code MIDlet in the emulator and waits up to 10000 ms for its code field, types a
 * code and fires the OK command, then checks that the code is record 1 of the "gcode" store and
 * that a fresh instance's startApp fills its field with it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 18: the gift-code form stores the code through "rs" and shows it on the next start. */
public class BigiftTest {
	/**
	 * Reads the private codeField through Emu.get; the wait below polls it until it is non-null.
	 */
	private static TextField field(bigift b) {
		return (TextField) Emu.get(bigift.class, b, "codeField");
	}

	@Test
	public void aSavedCodeIsShownOnTheNextStart() throws Exception {
		Emu.boot("unnamed.bigift");
		assertTrue(Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof bigift
				&& field((bigift) MIDletBridge.getCurrentMIDlet()) != null, 10000));
		bigift first = (bigift) MIDletBridge.getCurrentMIDlet();
		assertEquals("", field(first).getString());

		field(first).setString("AB12CD");
		Form entry = (Form) Emu.get(bigift.class, first, "form");
		first.commandAction((Command) Emu.get(bigift.class, first, "okCommand"), entry);
		RecordStore store = RecordStore.openRecordStore("gcode", false);
		assertEquals("AB12CD", new String(store.getRecord(1), "UTF-8"));
		store.closeRecordStore();
		assertNotSame("the notice replaces the form", entry, Emu.get(bigift.class, first, "form"));

		// A second instance started directly must read the stored record back into its field.
		bigift second = new bigift();
		second.startApp();
		assertEquals("AB12CD", field(second).getString());
	}
}
