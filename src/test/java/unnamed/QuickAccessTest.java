/*
 * Fills an empty quick-access slot of the start page from a bookmark, once through direct calls
 * and FIRE, once with keypad keys only. Both tests check the slot in NavLinkList after loadState()
 * reads it back from storage. Each then removes the slot it filled and calls Pages.reset(), so the
 * start page is left as it was found.
 */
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
        // Bookmarking the loaded page puts its URL in the slot form's bookmark list.
        BookmarksTest.addCurrentPage();
        BrowserScreen2 s = Pages.screen();
        NavLinkList slots = NavLinkList.getInstance();
        s.runAction((byte) 1);
        // Each round asks Pages.focus for a record of kind 54, itself up to 20 DOWN presses, and
        // stops only once the focused slot has type 2.
        for (int i = 0; i < 20 && !(Pages.focus(54) && slots.getType(NavLinkList.slotFromSelection(Pages.current())) == 2); i++) {
            Pages.key(Canvas.DOWN);
        }
        int slot = NavLinkList.slotFromSelection(Pages.current());
        Pages.key(Canvas.FIRE);
        HtmlPage form = Pages.current();
        Vector picks = Pages.records(form, 53);
        // Bookmark rows are tried from the last one back, stopping as soon as the form's second
        // name/value pair holds the page's URL.
        for (int i = picks.size() - 1; i >= 0 && !Pages.url("qa.html").equals(form.pageEntries.collectAllNames()[1][1]); i--) {
            s.currentPage().executeItem((byte[]) picks.elementAt(i), form);
        }
        s.runCommand(s.currentPage().leftCommand, 1);
        slots.loadState();
        assertEquals(Pages.url("qa.html"), slots.getUrl(slot));
        assertEquals("Page qa", slots.getTitle(slot));
        // After saving, the tab is back on the start page with the focus on the filled slot.
        assertTrue(Pages.current().url.endsWith("lp_navi"));
        assertEquals(slot, NavLinkList.slotFromSelection(Pages.current()));
        Pages.key(Canvas.FIRE);
        assertEquals(Pages.url("qa.html"), Pages.waitFor("qa.html").url);
        slots.removeAt(slot);
        Pages.reset();
    }

    /** On the keypad the slot form is walked with the keys: DOWN leaves the title for the URL field (in its fold) and the bookmark rows. */
    @Test
    public void theSlotFormIsWalkedWithTheKeys() throws Exception {
        Pages.reset();
        NavLinkList slots = NavLinkList.getInstance();
        Pages.screen().runAction((byte) 1);
        for (int i = 0; i < 20 && !(Pages.current().getSelectedTag() != null && Pages.current().getSelectedTag()[0] == 54
                && slots.getType(NavLinkList.slotFromSelection(Pages.current())) == 2); i++) {
            UserInput.key(-2);
        }
        int slot = NavLinkList.slotFromSelection(Pages.current());
        UserInput.key(-5);
        HtmlPage form = Pages.current();
        // The second kind-7 record is the URL field; it is matched by identity (==), since
        // getSelectedTag returns the record itself.
        Object url = Pages.records(form, 7).elementAt(1);
        for (int i = 0; i < 5 && form.getSelectedTag() != url; i++) {
            UserInput.key(-2);
        }
        assertTrue("the URL field is reached", form.getSelectedTag() == url);
        for (int i = 0; i < 5 && form.getSelectedTag()[0] != 53; i++) {
            UserInput.key(-2);
        }
        UserInput.key(-5);
        String picked = form.pageEntries.collectAllNames()[1][1];
        assertTrue(picked.length() > 0);
        UserInput.key(-6);
        slots.loadState();
        assertEquals(picked, slots.getUrl(slot));
        // Reads the raw record 9 as UTF-8 text to show the chosen URL is in what was stored.
        assertTrue("stored in record 9", new String(Settings.readSetting((byte) 9), "UTF-8").indexOf(picked) >= 0);
        slots.removeAt(slot);
        Pages.reset();
    }
}
