package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.uc.application.app.WebClient;

import org.junit.Test;

/** The MIDlet starts: the splash ends and the start page with its three panels is the current tab's page. */
public class StartTest {

    @Test
    public void startPageIsBuiltIntoTheCurrentTab() throws Exception {
        Emulator.start();
        HtmlPage page = Emulator.startPage;
        assertNull("splash ended", WebClient.instance.mainScreen);
        assertEquals("ext:startpage", page.url);
        assertEquals(3, page.entries.size());
        assertEquals("ext:lp:lp_navi", ((Object[]) page.entries.elementAt(0))[0]);
        assertEquals("ext:lp:lp_dw_manager", ((Object[]) page.entries.elementAt(1))[0]);
        assertEquals("ext:lp:lp_favor", ((Object[]) page.entries.elementAt(2))[0]);
    }
}
