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
