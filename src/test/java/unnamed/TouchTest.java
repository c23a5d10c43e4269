package unnamed;

import static org.junit.Assert.assertEquals;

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
}
