/*
 * Tests the popup menu that action 102 opens on a focused link, driven by keys. Each test loads a
 * page, focuses a link, then checks either the menu's items and the page its item opens, or the
 * clipboard (Settings.savedTexts) after the copy submenu runs on a page reached through the proxy
 * address. Pages.reset runs after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The context menu (action 102) of a focused link: its items, chosen by keys, closed by the right soft key. */
public class ContextMenuTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    /**
     * Each menu item is an Object[] whose first slot is an int[] holding the action id at index 0.
     * ClipboardTest and DownloadsTest use this to find items by id.
     */
    static int id(Menu menu, int i) {
        return ((int[]) ((Object[]) menu.items.elementAt(i))[0])[0];
    }

    static Menu open() {
        Pages.screen().runAction((byte) 102);
        Menu menu = Pages.screen().currentPage().popupMenu;
        // The menu is reopened only once, and that second menu is returned without checking its
        // kind.
        if (menu.kind == -126) {
            // the one-time text-edit popup comes first
            UserInput.key(-7);
            Pages.screen().runAction((byte) 102);
            menu = Pages.screen().currentPage().popupMenu;
        }
        return menu;
    }

    @Test
    public void linkMenuRunsPageInfoAndTheSoftKeyClosesIt() throws Exception {
        Pages.load("ctx.html");
        assertTrue(Pages.focus(14));
        Menu menu = open();
        assertTrue(menu.shown);
        assertEquals(8, menu.items.size());
        assertEquals(5, id(menu, 6));
        assertEquals(28, id(menu, 0));
        assertTrue("#289 (open in a new tab) on a text link", Menu.isItemEnabled(menu.getItem(0)));
        UserInput.key(-7);
        assertFalse(menu.shown);
        menu = open();
        // The selected index is checked for being below zero before id is called, since id cannot
        // read index -1. At most ten down presses reach id 33, and fire then opens the page-info
        // URL.
        for (int i = 0; i < 10 && (menu.selected < 0 || id(menu, menu.selected) != 33); i++) {
            UserInput.key(-2);
        }
        UserInput.key(-5);
        assertEquals("ext:pg_attribute", Pages.screen().activePage.getCurrentItem().url);
    }

    /**
     * A page of the stand-in as a user reaches it: "via-typed" typed in the address box, its link
     * followed with the fire key.
     */
    static HtmlPage standInPage() throws Exception {
        // Prefixing the proxy address builds the full URLs that waitForPage and focus compare
        // against.
        String self = "http://" + Cancelable.proxyAddress();
        NavigationTest.write("via-typed", "Typed", "<a href=\"via-link\">next</a>");
        NavigationTest.write("via-link", "Linked", "<a href=\"via-typed\">back</a>");
        UserInput.openAddress("via-typed");
        DownloadsTest.focus(DownloadsTest.waitForPage(self + "/via-typed"), self + "/via-link");
        UserInput.key(-5);
        return DownloadsTest.waitForPage(self + "/via-link");
    }

    @Test
    public void copyUrlOfTheLinkMenuOnAStandInPageCopiesItsHttpAddress() throws Exception {
        UserInput.touch(false);
        try {
            HtmlPage page = standInPage();
            String link = "http://" + Cancelable.proxyAddress() + "/via-typed";
            DownloadsTest.focus(page, link);
            // the link menu's copy submenu, its #295 (id 91)
            BookmarksTest.choose(BookmarksTest.pageMenu(), true, 91);
            assertEquals(link, Settings.savedTexts.elementAt(0));
            Settings.savedTexts.removeElementAt(0);
        } finally {
            // Showing the browser again and restoring touch runs even when the test fails, so
            // later tests start on the browser screen.
            Pages.screen().display.setCurrent(Pages.screen());
            UserInput.touch(true);
        }
    }
}
