package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import org.junit.Test;

/**
 * The MIDlet starts: the splash ends and the start page with its three panels is the current tab's page, its first panel
 * shown; the panels are switched from their bar, by taps on its cells and by keys (the bar's -124 menu).
 */
public class StartTest {

    @Test
    public void startPageIsBuiltIntoTheCurrentTab() throws Exception {
        Emulator.start();
        HtmlPage page = Emulator.startForm;
        assertNull("splash ended", WebClient.instance.mainScreen);
        assertEquals("ext:startpage", page.url);
        assertEquals(3, page.frames.size());
        assertEquals("ext:lp:lp_navi", ((Object[]) page.frames.elementAt(0))[0]);
        assertEquals("ext:lp:lp_dw_manager", ((Object[]) page.frames.elementAt(1))[0]);
        assertEquals("ext:lp:lp_favor", ((Object[]) page.frames.elementAt(2))[0]);
        assertEquals("the first panel is shown", "ext:lp:lp_navi", Emulator.startPage.url);
    }

    @Test
    public void theBarSwitchesThePanelsByTapsAndByKeys() throws Exception {
        Emulator.start();
        Pages.reset();
        java.nio.file.Files.write(new java.io.File(Emulator.root, "panels").toPath(),
                "<html><head><title>P</title></head><body><p><a href=\"ext:startpage\">start</a></p></body></html>".getBytes("UTF-8"));
        Pages.load("panels.html");
        UserInput.tapRecord(14, 0, 0);
        BrowserTab tab = Pages.screen().currentPage();
        HtmlPage start = tab.getSelectedItem();
        assertEquals("ext:startpage", start.url);
        Pages.screen().serviceRepaints();
        // Five cells between 12-pixel edges, the middle one (the first panel) with the remainder.
        int cell = (tab.contentWidth - 24) / 5;
        int y = tab.originY + tab.frameBarY + tab.frameBarHeight / 2;
        UserInput.tap(tab.originX + 12 + cell + cell / 2, y, 0);
        assertSame("the cell left of the middle", panel(start, 1), Pages.current());
        UserInput.tap(tab.originX + tab.contentWidth - 12 - cell - cell / 2, y, 0);
        assertSame("the cell right of the middle", panel(start, 2), Pages.current());
        UserInput.tap(tab.originX + tab.contentWidth - 3, y, 0);
        assertSame("the right edge steps on", panel(start, 1), Pages.current());
        UserInput.touch(false);
        try {
            // DOWN into the panel, UP back to the bar, RIGHT to the middle panel, FIRE opens the panels' menu and its
            // second item is chosen.
            UserInput.key(-2);
            assertEquals("the panel has the keys", 0, start.frameBarFocus);
            for (int i = 0; i < 20 && start.frameBarFocus == 0; i++) {
                UserInput.key(-1);
            }
            UserInput.key(-4);
            assertSame(panel(start, 0), Pages.current());
            UserInput.key(-5);
            assertTrue("the panels' menu", tab.hasMenu());
            Pages.screen().serviceRepaints();
            UserInput.key(-2);
            UserInput.key(-5);
            assertSame(panel(start, 1), Pages.current());
        } finally {
            UserInput.touch(true);
            Pages.reset();
        }
    }

    /** The page of the start page's panel i (navigation, downloads, favourites). */
    private static Object panel(HtmlPage start, int i) {
        return ((Object[]) start.frames.elementAt(i))[2];
    }
}
