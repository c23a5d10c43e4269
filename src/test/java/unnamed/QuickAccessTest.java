package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Quick access: an empty slot of the start page opens the slot form; a bookmark picked from its
 * list fills it; saved, the slot is stored (record 9) and opens its page.
 */
public class QuickAccessTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @Test
    public void anEmptySlotIsFilledFromABookmarkAndOpensIt() throws Exception {
        Pages.reset();
        Pages.load("qa.html");
        BookmarksTest.addCurrentPage();
        BrowserScreen2 s = Pages.screen();
        NavLinkList slots = NavLinkList.getInstance();
        s.runAction((byte) 1);
        for (int i = 0; i < 20 && !(Pages.focus(54) && slots.getType(NavLinkList.slotFromSelection(Pages.current())) == 2); i++) {
            Pages.key(Canvas.DOWN);
        }
        int slot = NavLinkList.slotFromSelection(Pages.current());
        Pages.key(Canvas.FIRE);
        HtmlPage form = Pages.current();
        Vector picks = Pages.records(form, 53);
        for (int i = picks.size() - 1; i >= 0 && !Pages.url("qa.html").equals(form.pageEntries.collectAllNames()[1][1]); i--) {
            s.currentPage().executeItem((byte[]) picks.elementAt(i), form);
        }
        s.runCommand(s.currentPage().leftCommand, 1);
        slots.loadState();
        assertEquals(Pages.url("qa.html"), slots.getUrl(slot));
        assertEquals("Page qa", slots.getTitle(slot));
        assertTrue(Pages.current().url.endsWith("lp_navi"));
        assertEquals(slot, NavLinkList.slotFromSelection(Pages.current()));
        Pages.key(Canvas.FIRE);
        assertEquals(Pages.url("qa.html"), Pages.waitFor("qa.html").url);
        slots.removeAt(slot);
        Pages.reset();
    }
}
