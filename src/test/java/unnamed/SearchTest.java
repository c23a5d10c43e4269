package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Web search: the search form (action 5) with its engine choice opens the results in a new tab. */
public class SearchTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    @Test
    public void searchFormOpensTheEngineUrlWithTheQueryInANewTab() throws Exception {
        Pages.load("s.html");
        int tabs = Pages.screen().entries.size();
        Pages.screen().runAction((byte) 5);
        for (int i = 0; i < 50 && !(Pages.screen().display.getCurrent() instanceof Form); i++) {
            Thread.sleep(100);
        }
        Form form = (Form) Pages.screen().display.getCurrent();
        assertTrue("engine choice", ((ChoiceGroup) form.get(1)).size() > 0);
        ((TextField) form.get(0)).setString("hello world");
        UserInput.choose(form, 330);
        String template = Pages.screen().getPreferences().getSearchUrl();
        String url = StringUtil.replace(template, "%s", "hello%20world");
        for (int i = 0; i < 50 && !url.equals(Pages.current().url); i++) {
            Thread.sleep(100);
        }
        assertEquals(tabs + 1, Pages.screen().entries.size());
        assertEquals(url, Pages.current().url);
    }
}
