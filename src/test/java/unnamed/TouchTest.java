package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Taps on the touch phone (the test host's default device), through the canvas's pointer methods at
 * the element's place on the screen: links, form fields, the page's context menu by a long press,
 * and the commands of dialogs and pages.
 */
public class TouchTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    @Test
    public void aTapFollowsALinkEditsAFieldAndTogglesABox() throws Exception {
        Pages.load("taps.html");
        UserInput.tapRecord(14, 0, 0);
        assertEquals("Page one", Pages.waitFor("one.html").getTitle());
        Pages.screen().navigateTo(NavigationTest.write("tapform.html", "Tap form", "<form action=\"" + Pages.url("sent.html")
                + "\"><p><input type=\"text\" name=\"q\"/><input type=\"checkbox\" name=\"c\" value=\"on\"/><input type=\"submit\"/></p></form>"));
        Pages.waitFor("tapform.html");
        UserInput.tapRecord(7, 0, 0);
        UserInput.enter("typed");
        UserInput.tapRecord(4, 0, 0);
        UserInput.tapRecord(13, 0, 0);
        assertEquals("Page sent", Pages.waitFor("sent.html?q=typed&c=on").getTitle());
    }

    /** A tap on the item of the bar (the bottom bar, the toolbar) whose action is action. */
    static void tapItem(HitArea bar, int action) throws Exception {
        short[] b = bar.getBounds(bar.indexOf((byte) action));
        UserInput.tap(b[0] + b[2] / 2, b[1] + b[3] / 2, 0);
    }

    /** A tap on the soft-key bar's item i (0 left, 2 right), once the bar is laid out. */
    static void tapSoftKey(int i) throws Exception {
        for (int n = 0; n < 20 && Pages.screen().menuView.getBounds(i)[1] == 0; n++) {
            Thread.sleep(50);
        }
        short[] b = Pages.screen().menuView.getBounds(i);
        UserInput.tap(b[0] + b[2] / 2, b[1] + b[3] / 2, 0);
    }

    @Test
    public void dialogsAndPagesTakeTheirCommandsFromTheBottomBar() throws Exception {
        BrowserScreen2 s = Pages.screen();
        tapItem(s.menuView, -86);
        tapItem(s.connection, -127);
        assertTrue("the exit confirmation", BrowserScreen2.isTransientShowing());
        assertEquals("its soft keys", 0, s.menuView.kind);
        tapSoftKey(2);
        assertFalse("cancelled", BrowserScreen2.isTransientShowing());
        assertEquals("the icons again", 3, s.menuView.kind);
        Pages.screen().navigateTo(NavigationTest.write("reset.html", "Reset", "<a href=\"ext:reset_default\">Reset</a> <a href=\"ext:clear_data\">Clear</a>"));
        Pages.waitFor("reset.html");
        UserInput.tapRecord(14, 0, 0);
        assertTrue("the restore-defaults confirmation", BrowserScreen2.isTransientShowing());
        tapSoftKey(0);
        assertFalse(BrowserScreen2.isTransientShowing());
        assertTrue("the settings page follows", s.currentPage().getLeftCommand() == s.extraCommand);
        assertTrue("its submit on the left", s.getPopupItem(1) == s.extraCommand);
        tapSoftKey(0);
        assertFalse("submitted", s.hasOpenPopups());
        assertEquals(3, s.menuView.kind);
        UserInput.tapRecord(14, 1, 0);
        assertTrue("the clear-data page's submit", s.getPopupItem(1) == s.linkCommand);
        tapSoftKey(0);
        assertFalse(s.hasOpenPopups());
    }
}
