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

    @Test
    public void dialogsAndPagesTakeTheirCommandsFromTheBottomBar() throws Exception {
        BrowserScreen2 s = Pages.screen();
        UserInput.tap(s.menuView, s.menuView.indexOf((byte) -86));
        UserInput.tap(s.connection, s.connection.indexOf((byte) -127));
        assertTrue("the exit confirmation", BrowserScreen2.isTransientShowing());
        assertEquals("its soft keys", 0, s.menuView.kind);
        UserInput.tap(s.menuView, 2);
        assertFalse("cancelled", BrowserScreen2.isTransientShowing());
        assertEquals("the icons again", 3, s.menuView.kind);
        Pages.screen().navigateTo(NavigationTest.write("reset.html", "Reset", "<a href=\"ext:reset_default\">Reset</a> <a href=\"ext:clear_data\">Clear</a>"));
        Pages.waitFor("reset.html");
        UserInput.tapRecord(14, 0, 0);
        assertTrue("the restore-defaults confirmation", BrowserScreen2.isTransientShowing());
        UserInput.tap(s.menuView, 0);
        assertFalse(BrowserScreen2.isTransientShowing());
        assertTrue("the settings page follows", s.currentPage().getLeftCommand() == s.extraCommand);
        assertTrue("its submit on the left", s.getPopupItem(1) == s.extraCommand);
        UserInput.tap(s.menuView, 2);
        assertFalse("closed", s.hasOpenPopups());
        assertEquals(3, s.menuView.kind);
        UserInput.tapRecord(14, 1, 0);
        assertTrue("the clear-data page's submit", s.getPopupItem(1) == s.linkCommand);
        UserInput.tap(s.menuView, 0);
        assertFalse(s.hasOpenPopups());
    }
}
