package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Browsing history: the history page lists the pages shown, newest first, and opens them. */
public class HistoryTest {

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
        byte[] first = (byte[]) Pages.records(history, 14).elementAt(0);
        assertEquals(Pages.url("h2.html"), LayoutNode.readStringField(first, HtmlPage.EMPTY_ARG, 0));
        assertEquals(Pages.url("h1.html"), LayoutNode.readStringField((byte[]) Pages.records(history, 14).elementAt(1), HtmlPage.EMPTY_ARG, 0));
        assertTrue(Pages.focus(14));
        Pages.key(javax.microedition.lcdui.Canvas.FIRE);
        assertEquals(Pages.url("h2.html"), Pages.waitFor("h2.html").url);
        Pages.reset();
    }
}
