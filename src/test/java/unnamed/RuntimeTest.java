package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 19: the script runtime made at start-up, its "rs" function and the archives' "pkg" key. */
public class RuntimeTest {
	@Test
	public void startUpMakesTheRuntimeWhoseRsKeepsValuesInRms() throws Exception {
		Emu.boot("com.fs.arpg.GameMidlet");
		assertTrue(Emu.waitFor(() -> Emu.top() instanceof TitleScreen, 15000));
		DataStore settings = RmsStore.runtime.getSettings();
		assertEquals(Integer.valueOf(0), settings.lookup("pkg"));
		Object rs = settings.lookup("rs");

		assertArrayEquals(new Object[] { Boolean.TRUE, null }, RmsStore.runtime.invoke(rs, new Object[] { "note" }));
		assertArrayEquals(new Object[] { Boolean.TRUE }, RmsStore.runtime.invoke(rs, new Object[] { "note", "a1" }));
		RecordStore store = RecordStore.openRecordStore("note", false);
		assertEquals("a1", new String(store.getRecord(1), "UTF-8"));
		store.closeRecordStore();
		assertArrayEquals(new Object[] { Boolean.TRUE, "a1" }, RmsStore.runtime.invoke(rs, new Object[] { "note" }));
		// An empty value is an empty record, which RMS reads back as null.
		RmsStore.runtime.invoke(rs, new Object[] { "note", "" });
		assertArrayEquals(new Object[] { Boolean.TRUE, "" }, RmsStore.runtime.invoke(rs, new Object[] { "note" }));

		// PackageIndex XORs the first 20 bytes of an entry with "pkg"; 0 leaves them as stored.
		PackageIndex music = new PackageIndex("/music.idx", "/music.pkg");
		byte[] plain = music.readResource("main.mid");
		assertEquals("MThd", new String(plain, 0, 4, "ISO-8859-1"));
		settings.putEntry("pkg", Integer.valueOf(0x5A));
		byte[] keyed = music.readResource("main.mid");
		settings.putEntry("pkg", Integer.valueOf(0));
		assertEquals('M' ^ 0x5A, keyed[0]);
		assertEquals(plain[20], keyed[20]);
	}
}
