package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Web search: the search box (the strip's #39, action 5) with its engine choice opens the engine's
 * result page in a new tab; the engine is the proxy stand-in's /search.
 */
public class SearchTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Settings.searchUrl = "";
        Pages.reset();
    }

    @Test
    public void theSearchBoxOpensTheStandInsResultPageInANewTab() throws Exception {
        // The engine's address is a setting: the stand-in of this run, not the shipped template's port.
        String engine = "http://" + Cancelable.proxyAddress();
        Settings.searchUrl = engine + "/search?q=%s";
        NavigationTest.write("srch-a", "A", "quince in the orchard");
        NavigationTest.write("srch-b", "B", "the orchard has a Quince tree");
        NavigationTest.write("srch-c", "C", "no such fruit here");
        HtmlPage found = search("quince orchard");
        assertEquals(engine + "/srch-a|" + engine + "/srch-b|", PageParsingTest.join(found, 14));
        HtmlPage none = search("zzyzx");
        assertEquals("", PageParsingTest.join(none, 14));
        assertTrue(PageParsingTest.join(none, 0), PageParsingTest.join(none, 0).contains("zzyzx"));
    }

    /** Taps the strip's search item, types the words into the search box and confirms it. */
    private static HtmlPage search(String words) throws Exception {
        Pages.load("s.html");
        int tabs = Pages.screen().entries.size();
        if (Pages.screen().addressBar.mode != 0) {
            // the strip hidden by an earlier scroll shows again, as a scroll to the top shows it
            Pages.screen().scrollRight();
        }
        UserInput.tap(Pages.screen().addressBar, 1);
        for (int i = 0; i < 50 && !(Pages.screen().display.getCurrent() instanceof Form); i++) {
            Thread.sleep(100);
        }
        Form form = (Form) Pages.screen().display.getCurrent();
        assertTrue("engine choice", ((ChoiceGroup) form.get(1)).size() > 0);
        ((TextField) form.get(0)).setString(words);
        UserInput.choose(form, 330);
        String url = StringUtil.replace(Settings.searchUrl, "%s", StringUtil.urlEncode(words));
        HtmlPage page = Pages.waitFor(url.substring(url.lastIndexOf('=')));
        assertEquals(tabs + 1, Pages.screen().entries.size());
        assertEquals(url, page.url);
        return page;
    }
}
