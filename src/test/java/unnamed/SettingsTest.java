package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings saved and read back through the record stores of the running MIDlet (MicroEmulator's RMS). */
public class SettingsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void optionsListsAndThemeSurviveFlushAndLoad() {
        Settings.imageMode = 0;
        Settings.startUrl = "http://127.0.0.1/";
        Settings.recentUrls.removeAllElements();
        Settings.recentUrls.addElement("http://127.0.0.1/a");
        Settings.activeMode = 1;
        Settings.flush();
        Settings.imageMode = 2;
        Settings.startUrl = "";
        Settings.recentUrls.removeAllElements();
        Settings.activeMode = 0;
        Settings.load();
        assertEquals(0, Settings.imageMode);
        assertEquals("http://127.0.0.1/", Settings.startUrl);
        assertEquals("http://127.0.0.1/a", Settings.recentUrls.elementAt(0));
        assertTrue(Settings.isNightMode());
        assertFalse(Settings.isFirstRun());
    }

    @Test
    public void clearedLayerLoadsDefaults() {
        Settings.imageMode = 0;
        Settings.save();
        Settings.clearLayer((byte) 0);
        Settings.getStore().flush();
        Settings.load();
        assertEquals(1, Settings.imageMode);
        assertTrue(Settings.isFirstRun());
    }

    @Test
    public void savingNullRemovesANamedRecord() {
        Settings.saveRecord(Settings.recordKeys[26], new byte[]{7, 8});
        assertTrue(Settings.saveRecord(Settings.recordKeys[26], null));
        assertEquals(null, Settings.loadRecord(Settings.recordKeys[26]));
    }

    @Test
    public void assetTableRoundTrip() {
        Hashtable table = new Hashtable();
        Asset entry = new Asset();
        entry.name = "lp_help";
        entry.value = new byte[]{1, 2, 3};
        entry.next = new Asset();
        entry.next.version = "2";
        table.put("lp_help", entry);
        assertTrue(Settings.applyTable(table));
        Hashtable restored = new Hashtable();
        assertTrue(Settings.restoreTable(restored));
        Asset back = (Asset) restored.get("lp_help");
        assertEquals(3, ((byte[]) back.value).length);
        assertEquals("2", back.next.version);
    }
}
