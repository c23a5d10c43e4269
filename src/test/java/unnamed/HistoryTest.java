/*
 * Drives the running browser through the history page and the clear-data page, and checks the
 * stored history against the pages loaded. Each test starts and ends with Pages.reset, because the
 * emulator and its settings are shared across the class. The first test loads two pages, then
 * reads the history page's records of kind 14 to check their order, and fires on the focused one
 * to reopen it. The second test writes the settings and reads them back before checking the
 * history, then ticks boxes on the clear page and checks what each store still holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Browsing history: the history page lists the pages shown, newest first, and opens them; it is
 * kept in the record store; the clear-data page clears it with the boxes ticked and keeps the rest.
 */
public class HistoryTest {

    /**
     * Runs once for the class, so both tests work on one emulator whose state carries from test to
     * test.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void theHistoryPageListsShownPagesAndOpensOne() throws Exception {
        Pages.reset();
        Pages.load("h1.html");
        Pages.load("h2.html");
        Pages.screen().navigateTo("ext:lp:lp_history");
        HtmlPage history = Pages.waitFor("lp_history");
        // The records of kind 14 come in page order, so element 0 must be the newest page (h2),
        // loaded after h1.
        byte[] first = (byte[]) Pages.records(history, 14).elementAt(0);
        // Field 0 of the record is the address, which is compared with the full URL that Pages.url
        // builds.
        assertEquals(Pages.url("h2.html"), LayoutNode.readStringField(first, HtmlPage.EMPTY_ARG, 0));
        assertEquals(Pages.url("h1.html"), LayoutNode.readStringField((byte[]) Pages.records(history, 14).elementAt(1), HtmlPage.EMPTY_ARG, 0));
        // The focused record is the first one (h2), so the FIRE that follows must open h2 again.
        assertTrue(Pages.focus(14));
        Pages.key(javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(Pages.url("h2.html"), Pages.waitFor("h2.html").url);
        Pages.reset();
    }

    @Test
    public void historyIsKeptOverARestartAndTheClearDataBoxesClearItAndCookiesOnly() throws Exception {
        Pages.reset();
        Pages.load("h3.html");
        BrowserScreen2 s = Pages.screen();
        // Writes the settings, empties the in-memory list and reads the settings back, so the h3
        // entry the history page shows can only come from the record store, as after a restart.
        Settings.flush();
        Settings.recentPages.removeAllElements();
        Settings.load();
        s.navigateTo("ext:lp:lp_history");
        HtmlPage history = Pages.waitFor("lp_history");
        assertEquals("kept over a restart", Pages.url("h3.html"),
                LayoutNode.readStringField((byte[]) Pages.records(history, 14).elementAt(0), HtmlPage.EMPTY_ARG, 0));
        // Puts one typed entry and one cookie in place, so the clear page has something in each
        // store to clear or keep.
        Settings.inputHistory.addElement("typed");
        CookieManager.getInstance().setCookie(Pages.url("h3.html"), "k=v");
        s.navigateTo("ext:clear_history");
        // Boxes: page cache and input history (ticked) off, access history (ticked) kept, cookies on.
        for (int box = 0; box < 5; box++) {
            // Each pass moves the focus one box down; key -5 (normalized to FIRE) toggles the box
            // focused on passes 0, 1 and 4.
            Pages.key(javax.microedition.lcdui.Canvas.DOWN);
            if (box == 0 || box == 1 || box == 4) {
                UserInput.key(-5);
            }
        }
        // Flushes pending paints and waits, so the key events are handled before the left command
        // submits the page.
        s.serviceRepaints();
        Thread.sleep(300);
        s.runCommand(s.currentPage().leftCommand, 1);
        // Makes the browser screen current again, in case the command left another displayable on
        // show.
        s.display.setCurrent(s);
        assertEquals(0, Settings.recentPages.size());
        assertEquals(null, CookieManager.cookieFor(Pages.url("h3.html")));
        assertTrue(Settings.inputHistory.contains("typed"));
        // Takes the typed entry out again so that later tests in the same emulator do not see it.
        Settings.inputHistory.removeElement("typed");
        Pages.reset();
    }
}
