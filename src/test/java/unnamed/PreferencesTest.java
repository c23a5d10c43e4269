/*
 * Drives the settings and clear-data pages through the emulator's browser screen and checks the
 * static Settings fields twice: right after the page's command runs, and again after
 * Settings.load() reads the stored copy back. The second check first overwrites the in-memory
 * values, so a pass shows the values came from storage. Settings is shared by every test class, so
 * each test starts from Pages.reset() and puts changed options back to values the next tests
 * expect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings page: a changed option is saved and read back; clear private data; restore defaults. */
public class PreferencesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void settingsOpenFromTheToolbarAndChangedOnesAreSavedAndReadBack() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        // Inverting the current mode (0 gives 1, 1 gives 0) means the assertions can only pass if
        // the form really changed the setting.
        int cursor = 1 - Settings.cursorMode;
        s.display.setCurrent(s);
        // Waits at most 2 s (20 × 100 ms) for the screen to be shown, since taps only reach it
        // while it is current.
        for (int i = 0; i < 20 && s.display.getCurrent() != s; i++) {
            Thread.sleep(100);
        }
        s.serviceRepaints();
        // The toolbar and its settings item are found by their byte ids through indexOf, so the
        // taps work wherever those items sit in the bars.
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) 88));
        HtmlPage page = Pages.current();
        page.pageEntries.setOption("33", cursor, 2);
        for (int i = 0; i < page.tokenStreams.size(); i++) {
            // The start-URL field "16" is set in every token stream of the form, because the test
            // does not pick out which stream holds it.
            page.pageEntries.setValueByName((java.util.Vector) page.tokenStreams.elementAt(i), "16", Pages.url("start.html"));
        }
        try {
            s.runCommand(s.currentPage().leftCommand, 1);
            assertEquals(cursor, Settings.cursorMode);
            assertEquals(Pages.url("start.html"), Settings.startUrl);
            // Overwriting both values before load() makes the next two assertions depend on what
            // was stored, not on what is still in memory.
            Settings.cursorMode = (byte) (1 - cursor);
            Settings.startUrl = "";
            Settings.load();
            assertEquals(cursor, Settings.cursorMode);
            assertEquals(Pages.url("start.html"), Settings.startUrl);
        } finally {
            s.display.setCurrent(s);
            // The submit lays the screen out again, which closes the toolbar at the next paint.
            for (int i = 0; i < 20 && BrowserScreen2.isToolbarShowing(); i++) {
                s.repaint();
                Thread.sleep(100);
            }
            // Writing the defaults back and saving them keeps the stored state the same for later
            // tests even when an assertion above failed.
            Settings.cursorMode = 0;
            Settings.startUrl = "";
            Settings.save();
            Pages.reset();
        }
    }

    @Test
    public void clearDataEmptiesTheInputHistoryAndRestoreDefaultsResetsOptions() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        // Seeds one typed history entry and a non-default image quality, both stored, so the clear
        // can be told apart from restoring defaults.
        Settings.inputHistory.addElement("typed");
        Settings.imageQuality = 4;
        Settings.save();
        s.navigateTo("ext:clear_data");
        s.runCommand(s.currentPage().leftCommand, 1);
        Settings.load();
        assertEquals(0, Settings.inputHistory.size());
        // Clearing private data emptied the history but left the option at 4; only the
        // restore-defaults step below brings it back to 0.
        assertEquals(4, Settings.imageQuality);
        s.runAction((byte) 52);
        s.onSoftKey(s.activePage.getLeftCommand());
        assertEquals(0, Settings.imageQuality);
        // Setting 4 again and reloading shows that the default 0 was stored, not just set in
        // memory.
        Settings.imageQuality = 4;
        Settings.load();
        assertEquals(0, Settings.imageQuality);
        Pages.reset();
    }

    /**
     * The clear-data page's cookies (#95) ticked and #326 pressed: a new tab shows the stand-in's
     * answer to delck, and the origin server gets no more of the cookie it set through the stand-in.
     */
    @Test
    public void clearingCookiesDropsTheStandInsCookiesAndSaysSo() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        // A one-element array lets the handler lambda hand back the Cookie header of the last
        // request; it stays null when a request sends none.
        String[] cookie = new String[1];
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            cookie[0] = ex.getRequestHeaders().getFirst("Cookie");
            ex.getResponseHeaders().add("Set-Cookie", "sid=1; Path=/");
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        http.start();
        // localhost: a host the browser has not fetched directly, so it goes through the stand-in
        String origin = "http://localhost:" + http.getAddress().getPort() + "/";
        try {
            s.navigateTo(origin + "a");
            Pages.waitFor("/a");
            s.navigateTo(origin + "b");
            Pages.waitFor("/b");
            // The second request carries the cookie the first response set.
            assertEquals("kept by the stand-in", "sid=1", cookie[0]);
            s.navigateTo("ext:clear_data");
            // The key sequence moves the focus down to the cookies box, ticks it and presses the
            // clear command.
            for (int i = 0; i < 5; i++) {
                UserInput.key(-2);
            }
            UserInput.key(-5);
            UserInput.key(-6);
            assertEquals("Cookies cleared", Pages.waitFor("/delck").getTitle());
            s.navigateTo(origin + "c");
            Pages.waitFor("/c");
            // After the clear, the third request reaches the origin with no Cookie header.
            assertNull(cookie[0]);
        } finally {
            // Stopping the server in finally frees its port even when an assertion failed.
            http.stop(0);
            // the box unticked again, as the other clear-data tests expect it
            Settings.clearOptions[4] = false;
            Settings.save();
            Pages.reset();
        }
    }

    /** The clear-data page's right soft key (#322) leaves it, as the other pages' back keys do. */
    @Test
    public void clearDataPageRightKeyLeavesThePage() throws Exception {
        Pages.reset();
        Pages.screen().navigateTo("ext:clear_data");
        // The clear-data page opens as a popup over the tab, so its closing is seen as
        // hasOpenPopups() turning false.
        assertTrue(BrowserScreen2.hasOpenPopups());
        UserInput.key(-7);
        assertFalse(BrowserScreen2.hasOpenPopups());
        Pages.reset();
    }

    /** The settings page's #283 link (ext:reset_default, action 46), confirmed: the options are back to their defaults, stored. */
    @Test
    public void restoreDefaultsPutsChangedSettingsBackAndKeepsThem() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        // Non-default values are set and saved first, so the restore has something to put back.
        Settings.cursorMode = 1;
        Settings.imageMode = 0;
        InputHandler.setMode(1);
        Settings.save();
        s.serviceRepaints();
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) 88));
        BookmarksTest.follow("ext:reset_default");
        assertTrue("the confirmation (#118)", BrowserScreen2.isTransientShowing());
        // The first bottom-bar item confirms the restore.
        UserInput.tap(s.bottomBar, 0);
        assertEquals(0, Settings.cursorMode);
        assertEquals(1, Settings.imageMode);
        assertEquals("the input mode (#434)", 0, InputHandler.getMode());
        // As above, the values are overwritten before load() so the assertions read what the
        // restore stored.
        Settings.cursorMode = 1;
        InputHandler.setMode(1);
        Settings.load();
        assertEquals("kept after a restart", 0, Settings.cursorMode);
        assertEquals(1, Settings.imageMode);
        assertEquals(0, InputHandler.getMode());
        s.display.setCurrent(s);
        Pages.reset();
    }
}
