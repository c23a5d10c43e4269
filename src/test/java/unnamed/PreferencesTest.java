package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings page: a changed option is saved and read back; clear private data; restore defaults. */
public class PreferencesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void aChangedSettingIsSavedAndReadBack() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        int cursor = 1 - Settings.cursorMode;
        s.runAction((byte) 88);
        Pages.current().pageEntries.setOption("33", cursor, 2);
        s.runCommand(s.currentPage().leftCommand, 1);
        Settings.cursorMode = (byte) (1 - cursor);
        Settings.load();
        assertEquals(cursor, Settings.cursorMode);
        Settings.cursorMode = 0;
        Settings.save();
        Pages.reset();
    }

    @Test
    public void clearDataEmptiesTheInputHistoryAndRestoreDefaultsResetsOptions() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        Settings.inputHistory.addElement("typed");
        Settings.imageQuality = 4;
        Settings.save();
        s.navigateTo("ext:clear_data");
        s.runCommand(s.currentPage().leftCommand, 1);
        Settings.load();
        assertEquals(0, Settings.inputHistory.size());
        assertEquals(4, Settings.imageQuality);
        s.runAction((byte) 52);
        s.onSoftKey(s.activePage.getLeftCommand());
        assertEquals(0, Settings.imageQuality);
        Settings.imageQuality = 4;
        Settings.load();
        assertEquals(0, Settings.imageQuality);
        Pages.reset();
    }
}
