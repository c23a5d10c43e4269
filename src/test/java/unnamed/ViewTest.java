package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Viewing a page: scrolling by keys and by a finger drag; the font size menu. */
public class ViewTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    static HtmlPage longPage() throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 80; i++) {
            b.append("line ").append(i).append(" of a long page<br/>");
        }
        Pages.screen().navigateTo(NavigationTest.write("long.html", "Long", b.toString()));
        return Pages.waitFor("long.html");
    }

    @Test
    public void downKeyAndDragScrollTheLongPage() throws Exception {
        HtmlPage page = longPage();
        int y = page.offsetY;
        UserInput.key(-2);
        assertTrue("DOWN scrolls", page.offsetY > y);
        y = page.offsetY;
        BrowserScreen2 s = Pages.screen();
        s.onTouchDown(100, 150);
        for (int py = 140; py > 60; py -= 20) {
            Thread.sleep(50);
            s.onTouchMove(100, py);
        }
        s.onTouchUp(100, 60);
        assertTrue("an upward drag scrolls down", page.offsetY > y);
    }

    /**
     * Pages of the stand-in typed in the address box: a drag down at the top of the long page shows the bars a
     * scroll hid, and UP from the first link of the short page opened while they were hidden reaches the address strip.
     */
    @Test
    public void aDragDownOrUpAtTheTopShowsTheBarsAScrollHid() throws Exception {
        NavigationTest.write("bars-long", "Long", "<a href=\"bars-short\">short</a>" + "<br/>line".repeat(40));
        NavigationTest.write("bars-short", "Short", "<a href=\"bars-long\">first</a><br/><a href=\"bars-long\">second</a>");
        BrowserScreen2 s = Pages.screen();
        UserInput.openAddress("bars-long");
        Pages.waitFor("/bars-long");
        UserInput.drag(100, 150, 100, 60);
        assertEquals("a scroll hides the bars", 1, s.displayMode);
        // Down until the top: the first drag's fling goes on until the next press, on a loaded machine to the page's end.
        for (int i = 0; i < 10 && s.displayMode != 0; i++) {
            UserInput.drag(100, 60, 100, 200);
        }
        assertEquals("a drag down at the top shows them", 0, s.displayMode);
        UserInput.drag(100, 150, 100, 60);
        UserInput.openAddress("bars-short");
        Pages.waitFor("/bars-short");
        assertEquals(1, s.displayMode);
        for (int i = 0; i < 3; i++) {
            UserInput.key(-1);
        }
        assertEquals("UP at the top shows them", 0, s.displayMode);
        UserInput.key(-5);
        UserInput.enter("bars-long");
        Pages.waitFor("/bars-long");
    }

    @Test
    public void largeFontMakesTheReloadedPageTaller() throws Exception {
        HtmlPage page = longPage();
        int medium = page.contentHeight;
        try {
            Pages.screen().runAction((byte) 56);
            assertEquals(2, Settings.fontSize);
            Pages.screen().runAction((byte) 14);
            for (int i = 0; i < 50 && (Pages.current() == page || Pages.screen().currentPage().isBusy()); i++) {
                Thread.sleep(100);
            }
            assertTrue(Pages.current().contentHeight > medium);
        } finally {
            Pages.screen().runAction((byte) 57);
        }
    }
}
