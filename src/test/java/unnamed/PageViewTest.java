package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Viewing a page: find text in it (the find bar typed with the keypad), the page information. */
public class PageViewTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    /** Find (tools menu #298): the typed word's matches, DOWN/UP step between them, a missing word. */
    @Test
    public void findBarCountsTheMatchesOfTheTypedWordAndTheArrowsStepBetweenThem() throws Exception {
        StringBuilder body = new StringBuilder("findme here");
        for (int i = 0; i < 60; i++) {
            body.append("<br/>line ").append(i);
        }
        Pages.screen().navigateTo(NavigationTest.write("find.html", "Find", body.append(" findme there").toString()));
        HtmlPage page = Pages.waitFor("find.html");
        BrowserScreen2 s = Pages.screen();
        // the tools menu's item (ToolsTest opens it from the menu)
        s.runAction((byte) 35);
        assertTrue(InputQueue.isShowing());
        for (char c : "999933227772".toCharArray()) {
            UserInput.key(c);
        }
        assertEquals("zebra", InputQueue.getInstance().getText());
        assertEquals("a word that is not there", 0, s.browserView.matchCount);
        for (int i = 0; i < 5; i++) {
            UserInput.key(-7);
        }
        for (char c : "333444663633".toCharArray()) {
            UserInput.key(c);
        }
        assertEquals("findme", InputQueue.getInstance().getText());
        assertEquals(2, s.browserView.matchCount);
        int top = page.offsetY;
        UserInput.key(-2);
        assertTrue("DOWN goes to the second match", page.offsetY > top);
        UserInput.key(-1);
        assertEquals("UP back to the first", top, page.offsetY);
        for (int i = 0; i < 10 && InputQueue.isShowing(); i++) {
            UserInput.key(-7);
        }
        assertNull("the right soft key clears the word, then closes the bar", s.browserView);
    }

    @Test
    public void pageInformationShowsTheAddressWithACopyLink() throws Exception {
        String url = NavigationTest.write("info.html", "Info", "text");
        Pages.screen().navigateTo(url);
        Pages.waitFor("info.html");
        Pages.screen().runAction((byte) 33);
        HtmlPage info = Pages.screen().activePage.getCurrentItem();
        assertEquals("ext:pg_attribute", info.url);
        assertTrue(PageParsingTest.join(info, 14).startsWith("ext:cp:" + url + "|"));
    }
}
