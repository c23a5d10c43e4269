package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The help page (action 7) and the tools menu (action -104) with an item chosen by keys. */
public class ToolsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        for (int i = 0; i < 10 && InputQueue.isShowing(); i++) {
            UserInput.key(-7);
        }
        closeToolbar(Pages.screen());
        Pages.reset();
    }

    /** The options page's help link (ext:help_page, action 7): the built-in help page. */
    @Test
    public void helpShowsTheBuiltInHelpPage() throws Exception {
        Pages.load("help.html");
        BrowserScreen2 s = openOptionsPage();
        closeToolbar(s);
        HtmlPage options = s.currentPage().getCurrentItem();
        for (int i = 0; i < 60 && !tagText(options).contains("ext:help_page"); i++) {
            UserInput.key(-2);
        }
        UserInput.key(-5);
        assertTrue(!s.hasOpenPopups());
        assertEquals("ext:lp:lp_help", Pages.current().url);
    }

    /** The touch toolbar's tools cell tapped: its menu, shown and drawn. */
    static Menu toolsMenu(BrowserScreen2 s) throws Exception {
        UserInput.tap(s.bottomBar, 3);
        UserInput.tap(s.toolbar, 1);
        Menu menu = s.currentPage().popupMenu;
        assertTrue(menu.shown);
        s.serviceRepaints();
        Thread.sleep(200);
        return menu;
    }

    /** The touch toolbar's tools menu (-104) and its item #429 (action 99). */
    private static BrowserScreen2 openOptionsPage() throws Exception {
        BrowserScreen2 s = Pages.screen();
        Menu menu = toolsMenu(s);
        int[] item = (int[]) ((Object[]) menu.items.elementAt(3))[0];
        assertEquals(99, item[0]);
        s.pointerPressed(item[1] + 4, item[2] + 4);
        s.pointerReleased(item[1] + 4, item[2] + 4);
        return s;
    }

    private static String tagText(HtmlPage page) throws Exception {
        byte[] tag = page.getSelectedTag();
        return tag == null ? "" : new String(tag, "ISO-8859-1");
    }

    private static void closeToolbar(BrowserScreen2 s) throws Exception {
        for (int i = 0; i < 3 && BrowserScreen2.isToolbarShowing(); i++) {
            UserInput.tap(s.bottomBar, 3);
        }
    }

    /** #429 (action 99): the options page, which the command #430 closes. */
    @Test
    public void toolsMenuItem429OpensTheOptionsPage() throws Exception {
        Pages.load("tools.html");
        BrowserScreen2 s = openOptionsPage();
        assertTrue(s.hasOpenPopups());
        assertEquals(ResourceCache.getString(217), s.currentPage().getCurrentItem().getTitle());
        assertEquals(ResourceCache.getString(430), s.currentPage().rightCommand.getLabel());
        s.serviceRepaints();
        assertTrue("the toolbar gave way: #430 is on the bar", s.bottomBar.getItem(2) == s.currentPage().rightCommand);
        assertEquals("the page reaches the bar", s.viewHeight, s.currentPage().extentY);
        UserInput.tap(s.bottomBar, 2);
        assertTrue("#430 goes back", !s.hasOpenPopups());
        assertEquals("the tab's icons again", 3, s.bottomBar.kind);
    }

    @Test
    public void toolsMenuItemOpensTheFindBar() throws Exception {
        Pages.load("tools.html");
        Pages.screen().runAction((byte) -104);
        Menu menu = Pages.screen().currentPage().popupMenu;
        assertTrue(menu.shown);
        assertEquals(7, menu.items.size());
        for (int i = 0; i < 10 && (menu.selected < 0 || ContextMenuTest.id(menu, menu.selected) != 35); i++) {
            UserInput.key(-2);
        }
        UserInput.key(-5);
        assertTrue("find bar", InputQueue.isShowing());
    }
    /**
     * A tapped item of the tools menu opened off the touch toolbar runs, and the toolbar closes over its
     * result: the find bar, whose tapped field opens the TextBox, its text searched on OK (#326, which
     * also steps to the next hit, as the bar's tapped #326 does).
     */
    @Test
    public void aTappedToolsMenuItemClosesTheToolbar() throws Exception {
        Pages.screen().navigateTo(NavigationTest.write("toolfind.html", "Find", "a fox, a fox and a fox"));
        Pages.waitFor("toolfind.html");
        BrowserScreen2 s = Pages.screen();
        tapItem(toolsMenu(s), 35);
        assertTrue("find bar", InputQueue.isShowing());
        assertTrue("the toolbar closed", !BrowserScreen2.isToolbarShowing());
        Field f = InputQueue.class.getDeclaredField("bounds");
        f.setAccessible(true);
        short[] field = (short[]) f.get(InputQueue.getInstance());
        s.serviceRepaints();
        UserInput.tap(field[0] + 4, field[1] + field[3] / 2, 0);
        UserInput.enter("fox");
        assertEquals("the TextBox's text searched", 3, s.searchPanel.matchCount);
        assertEquals(1, hit(s));
        UserInput.tap(s.bottomBar, 0);
        assertEquals("#326 tapped steps one hit", 2, hit(s));
        s.serviceRepaints();
        UserInput.tap(field[0] + 4, field[1] + field[3] / 2, 0);
        UserInput.enter("");
        assertTrue("the find bar's #73 on the bar", s.bottomBar.getItem(2) == InputQueue.getInstance().rightCommand);
        UserInput.tap(s.bottomBar, 2);
        assertTrue("tapped, it closes the empty find bar", !InputQueue.isShowing());
        assertEquals("the icons again", 3, s.bottomBar.kind);
    }

    /** The find bar's selected hit (0 the first). */
    static int hit(BrowserScreen2 s) throws Exception {
        Field f = SearchPanel.class.getDeclaredField("selection");
        f.setAccessible(true);
        return f.getInt(s.searchPanel);
    }

    /** Taps the item of the shown menu that runs action id, where it is drawn. */
    static void tapItem(Menu menu, int id) throws Exception {
        Pages.screen().serviceRepaints();
        int[] item = null;
        for (int i = 0; i < menu.items.size() && (item == null || item[0] != id); i++) {
            item = (int[]) ((Object[]) menu.items.elementAt(i))[0];
        }
        assertEquals(id, item[0]);
        UserInput.tap(item[1] + 4, item[2] + 4, 0);
    }
}
