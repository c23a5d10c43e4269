package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        Pages.reset();
    }

    @Test
    public void helpShowsTheBuiltInHelpPage() throws Exception {
        Pages.load("help.html");
        Pages.screen().runAction((byte) 7);
        assertEquals("ext:lp:lp_help", Pages.current().url);
    }

    /** #429 (action 99): the options page, which the command #430 closes. */
    @Test
    public void toolsMenuItem429OpensTheOptionsPage() throws Exception {
        Pages.load("tools.html");
        BrowserScreen2 s = Pages.screen();
        UserInput.tap(s.menuView, 3);
        UserInput.tap(s.connection, 1);
        Menu menu = s.currentPage().popupMenu;
        assertTrue(menu.shown);
        s.serviceRepaints();
        Thread.sleep(200);
        int[] item = (int[]) ((Object[]) menu.items.elementAt(3))[0];
        assertEquals(99, item[0]);
        s.pointerPressed(item[1] + 4, item[2] + 4);
        s.pointerReleased(item[1] + 4, item[2] + 4);
        assertTrue(s.hasOpenPopups());
        assertEquals(ResourceCache.getString(217), s.currentPage().getCurrentItem().getTitle());
        Command2 back = s.currentPage().rightCommand;
        assertEquals(ResourceCache.getString(430), back.getLabel());
        s.currentPage().handleCommand(back);
        assertTrue("#430 goes back", !s.hasOpenPopups());
        for (int i = 0; i < 3 && BrowserScreen2.isToolbarShowing(); i++) {
            UserInput.tap(s.menuView, 3);
        }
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
}
