package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Select text on a keypad phone: the page menu's copy submenu, its #319 (action 89); FIRE sets the anchor, RIGHT
 * extends (a wrapped line on a direct page); the selection menu's copy (94). On a touch phone a drag selects.
 */
public class SelectionTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        SelectionController.getInstance().stop();
        UserInput.touch(true);
        Pages.screen().display.setCurrent(Pages.screen());
        Pages.reset();
    }

    /** An XHTML page of the body written for the server on 127.0.0.1, and its address fetched directly. */
    static String direct(String name, String body) throws Exception {
        java.nio.file.Files.write(new java.io.File(Emulator.root, name).toPath(), ("<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\""
                + " \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\"><html><head><title>" + name + "</title></head><body><p>"
                + body + "</p></body></html>").getBytes());
        return "ext:a:" + Pages.url(name + ".html");
    }

    @Test
    public void fiveRightKeysSelectFiveCharactersThatCopyToTheClipboard() throws Exception {
        String body = "alpha beta gamma delta epsilon";
        UserInput.touch(false);
        // the text below a link, out of the view's top eighth, where the keys place no anchor; a direct page wraps it
        Pages.screen().navigateTo(direct("sel", "<a href=\"a.html\">a</a><br/>" + body));
        HtmlPage page = Pages.waitFor("sel.html");
        SelectionController sc = SelectionController.getInstance();
        BookmarksTest.choose(BookmarksTest.pageMenu(), true, 89);
        assertTrue(sc.isActive());
        // from after the wrapped line's first character, LEFT goes before it: the anchor, drawn at that line's start
        UserInput.key(-3);
        UserInput.key(-5);
        for (int i = 0; i < 5; i++) {
            UserInput.key(-4);
        }
        LayoutNode[] node = {page.iconOffset};
        int[] index = {-1};
        page.pageEntries.findMatch(page.iconOffset, 1L << 32, null, node, index, 1);
        int[] line = (int[]) ((Object[]) page.collectRuns(node[0], index[0]).elementAt(1))[1];
        BrowserTab tab = Pages.screen().currentPage();
        int[] screen = KeypadTest.paint();
        int bar = 0;
        for (int y = tab.originY + tab.contentY + line[1] - page.viewY, x = tab.originX + line[0] - page.viewX, i = 0; i < line[3] * 3; i++) {
            bar += screen[(y + i / 3) * Pages.screen().getWidth() + x + i % 3] == 0xff009ce7 ? 1 : 0;
        }
        assertTrue("the anchor's bar at the line's start", bar > 0);
        int saved = Settings.savedTexts.size();
        UserInput.key(-6);
        BookmarksTest.choose(Pages.screen().currentPage().popupMenu, false, 94);
        assertFalse("copying ends the selection", sc.isActive());
        assertEquals(saved + 1, Settings.savedTexts.size());
        String text = (String) Settings.savedTexts.elementAt(0);
        Settings.savedTexts.removeElementAt(0);
        assertEquals("epsil", text);
    }

    /**
     * On a touch phone: the toolbar's page menu, its copy submenu's #319; a drag along the words that begin a wrapped
     * line copies them.
     */
    @Test
    public void aDragAlongWordsCopiesFromWhereItStartsToWhereItEnds() throws Exception {
        BrowserScreen2 s = Pages.screen();
        s.navigateTo(direct("drag", "one two three four five six seven eight nine ten eleven twelve thirteen"));
        HtmlPage page = Pages.waitFor("drag.html");
        Menu menu = null;
        for (int tries = 0; tries < 2 && (menu == null || menu.kind == -126); tries++) {
            // the one-time notice, closed, the first time the page menu opens
            if (menu != null) {
                UserInput.key(-7);
            }
            UserInput.tap(s.bottomBar, 3);
            UserInput.tap(s.toolbar, 0);
            menu = s.currentPage().popupMenu;
        }
        for (int i = 0; i < menu.items.size(); i++) {
            if (Menu.hasChildMenu(menu.getItem(i)) && menu.getSubMenu(i).getItem(0) != null
                    && Menu.getItemId(menu.getSubMenu(i).getItem(0)) == 89) {
                s.serviceRepaints();
                int[] item = (int[]) ((Object[]) menu.items.elementAt(i))[0];
                UserInput.tap(item[1] + 4, item[2] + 4, 0);
            }
        }
        ToolsTest.tapItem(menu.getActiveMenu(), 89);
        assertTrue(SelectionController.getInstance().isActive());
        s.display.setCurrent(s);
        LayoutNode[] node = {page.iconOffset};
        int[] index = {-1};
        byte[] text = page.pageEntries.findMatch(page.iconOffset, 1L << 32, null, node, index, 1);
        // the second line, "seven eight nine ..."
        int[] box = (int[]) ((Object[]) page.collectRuns(node[0], index[0]).elementAt(1))[1];
        BrowserTab tab = s.currentPage();
        int x = tab.originX + box[0] - page.viewX;
        // in the line's lower half
        int y = tab.originY + tab.contentY + box[1] - page.viewY + box[3] * 2 / 3;
        UserInput.drag(x + 1, y, x + StringUtil.stringWidth(LayoutNode.fontOf(text, page), "seven eight"), y);
        ToolsTest.tapItem(s.currentPage().popupMenu, 94);
        assertEquals("seven eight", Settings.savedTexts.elementAt(0));
        Settings.savedTexts.removeElementAt(0);
    }
}
