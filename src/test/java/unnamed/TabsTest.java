/*
 * Drives the browser's tabs in the emulator through actions, keys and taps, then checks the tab
 * list (entries, activeIndex), the loaded pages and what is painted. The emulator starts once per
 * class. Each test calls Pages.reset at its start and end, so no test sees another's tabs. The
 * pixel checks paint the screen into an RGB array and count pixels of one Settings.colors entry in
 * a band of the screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Tabs: open a new tab and a link in a new tab, switch tabs through the tabs menu, close tabs. */
public class TabsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Runs once, before any test of the class.
        Emulator.start();
    }

    @Test
    public void anExtNwLinkOpensTheStartPageInANewTabAndALinkOpensInANewTab() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        // Writes into the emulator's root a page whose only link points at ext:nw.
        java.nio.file.Files.write(new java.io.File(Emulator.root, "nw").toPath(),
                "<html><head><title>NW</title></head><body><p><a href=\"ext:nw\">new</a></p></body></html>".getBytes("UTF-8"));
        Pages.load("nw.html");
        // Following ext:nw gives the two entries asserted below, with the new one (index 1) active
        // and showing the start page.
        BookmarksTest.follow("ext:nw");
        assertEquals(2, s.entries.size());
        assertEquals(1, s.activeIndex);
        assertEquals("ext:startpage", s.currentPage().getSelectedItem().url);
        // The new tab's title shows over the tab bar for a while; its fade timer clears it.
        assertTrue("the tab's title notice", noticePixels() > 0);
        // Polls every 100 ms for up to about 8 s until the notice's pixels are gone, so a late
        // fade timer doesn't fail the test.
        for (int i = 0; i < 80 && noticePixels() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("the notice cleared", 0, noticePixels());
        s.runAction((byte) 21);
        Pages.load("home.html");
        // The focus must land before action 28 runs: the asserted third tab, made active at index
        // 2, then loads one.html.
        assertTrue(Pages.focus(14));
        s.runAction((byte) 28);
        assertEquals(3, s.entries.size());
        assertEquals(2, s.activeIndex);
        assertEquals(Pages.url("one.html"), Pages.waitFor("one.html").url);
        // Resetting at the end too keeps the three tabs opened here out of the next test.
        Pages.reset();
    }

    /** Pixels of the notice's face (its lowest band, colour 192) at the top right, drawn as the screen paints. */
    private static int noticePixels() {
        // The counted band is the top fontHeight(messageFont) + 4 rows, right half only; the
        // 0xffffff mask ignores alpha when comparing with colour 192.
        int w = Pages.screen().getWidth();
        int[] rgb = KeypadTest.paint();
        int n = 0;
        // With width 240 and a font height of 16, i runs from 120 to 4799 (20 rows), and the
        // modulo test below keeps columns 120 to 239 of each row.
        for (int i = w / 2; i < w * (StringUtil.fontHeight(StringUtil.messageFont) + 4); i++) {
            n += i % w >= w / 2 && (rgb[i] & 0xffffff) == Settings.colors[192] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void theTabsMenuSwitchesToThePickedTab() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        s.runAction((byte) 23);
        // Action 24 must leave a popup of kind 4, the tab list; key '1' then picks its first row,
        // tab index 0, which shows home.html.
        s.runAction((byte) 24);
        assertEquals(4, s.currentPage().popupMenu.kind);
        Pages.key('1');
        assertEquals(0, s.activeIndex);
        assertEquals(Pages.url("home.html"), Pages.current().url);
        // Action 22 moves the active tab to index 1.
        s.runAction((byte) 22);
        assertEquals(1, s.activeIndex);
        Pages.reset();
    }

    @Test
    public void closingATabSelectsTheNextAndKeepsTheLastTab() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        s.runAction((byte) 23);
        s.runAction((byte) 23);
        // Two runs of action 23 and one of action 25 leave two entries with the second active.
        s.runAction((byte) 25);
        assertEquals(2, s.entries.size());
        assertEquals(1, s.activeIndex);
        s.runAction((byte) 25);
        // The second of these runs is asserted to keep the last tab, which still shows home.html.
        s.runAction((byte) 25);
        assertEquals(1, s.entries.size());
        assertEquals(Pages.url("home.html"), Pages.current().url);
        Pages.reset();
    }

    @Test
    public void theTabListsOwnItemClosesTheOtherTabs() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        s.runAction((byte) 23);
        s.runAction((byte) 23);
        Pages.load("others.html");
        // Key -8 must open the kind-4 list. The loop moves down with -2 at most 10 times to the
        // item with id 24, and fire (-5) runs it.
        UserInput.key(-8);
        Menu list = s.currentPage().popupMenu;
        assertEquals(4, list.kind);
        for (int i = 0; i < 10 && Menu.getItemId(list.getItem(list.selected)) != 24; i++) {
            UserInput.key(-2);
        }
        UserInput.key(-5);
        // Only the tab showing others.html is left.
        assertEquals(1, s.entries.size());
        assertEquals(Pages.url("others.html"), Pages.current().url);
        Pages.reset();
    }

    @Test
    public void aTappedRowOfTheWindowsPanelSwitchesToItsTab() throws Exception {
        Pages.reset();
        BrowserScreen2 s = Pages.screen();
        s.runAction((byte) 23);
        s.scrollRight(); // the page at its top: the tab bar with titles
        // Tapping the bar item of id 104 shows the windows panel as an overlay.
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) 104));
        assertTrue(BrowserScreen2.isOverlayShowing());
        BrowserTab panel = KeyCodes.getInstance().panel;
        assertEquals("the untitled start page's row", ResourceCache.getString(154),
                ((Object[]) KeyCodes.getInstance().page.entries.lastElement())[1]);
        int x = panel.originX + panel.extentX / 2;
        // x is the panel's horizontal middle; y is half a row into the first row, each row being
        // fontHeight(uiFont) + 6 tall after a 2-pixel inset. With a font height of 14, y = originY
        // + contentY + 2 + 10. That row switches to tab index 0.
        int y = panel.originY + panel.contentY + 2 + (StringUtil.fontHeight(BrowserScreen2.uiFont) + 6) / 2;
        UserInput.tap(x, y, 0);
        assertEquals(0, s.activeIndex);
        assertTrue(!BrowserScreen2.isOverlayShowing());
        // The tab bar draws the active tab's title in its text colour over its face.
        int[] rgb = KeypadTest.paint();
        int text = 0;
        // Scans the left half of the tab bar, inset 3 pixels from the top and left, counting
        // pixels in text colour 104.
        for (int py = 3; py < s.tabBarHeight - 1; py++) {
            for (int px = 3; px < s.getWidth() / 2 - 2; px++) {
                text += (rgb[py * s.getWidth() + px] & 0xffffff) == Settings.colors[104] ? 1 : 0;
            }
        }
        assertTrue("a title on the tab bar", text > 0 && Settings.colors[104] != Settings.colors[93]);
        // Undoes the earlier scrollRight, so the page is no longer scrolled to the tab bar.
        s.scrollLeft();
        Pages.reset();
    }
}
