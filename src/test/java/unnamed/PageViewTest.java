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

    @Test
    public void findBarCountsTheMatchesOfTheTypedWord() throws Exception {
        Pages.screen().navigateTo(NavigationTest.write("find.html", "Find", "findme here and findme there"));
        Pages.waitFor("find.html");
        Pages.screen().runAction((byte) 35);
        assertTrue(InputQueue.isShowing());
        for (char c : "333444663633".toCharArray()) {
            UserInput.key(c);
        }
        assertEquals("findme", InputQueue.getInstance().getText());
        assertEquals(2, Pages.screen().browserView.matchCount);
        for (int i = 0; i < 10 && InputQueue.isShowing(); i++) {
            UserInput.key(-7);
        }
        assertNull("the right soft key clears the word, then closes the bar", Pages.screen().browserView);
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
