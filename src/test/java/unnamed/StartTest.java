package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.uc.application.app.WebClient;

import org.junit.Test;

/** The MIDlet starts: the splash ends and the start page with its three panels is the current tab's page, its first panel shown. */
public class StartTest {

    @Test
    public void startPageIsBuiltIntoTheCurrentTab() throws Exception {
        Emulator.start();
        HtmlPage page = Emulator.startForm;
        assertNull("splash ended", WebClient.instance.mainScreen);
        assertEquals("ext:startpage", page.url);
        assertEquals(3, page.frames.size());
        assertEquals("ext:lp:lp_navi", ((Object[]) page.frames.elementAt(0))[0]);
        assertEquals("ext:lp:lp_dw_manager", ((Object[]) page.frames.elementAt(1))[0]);
        assertEquals("ext:lp:lp_favor", ((Object[]) page.frames.elementAt(2))[0]);
        assertEquals("the first panel is shown", "ext:lp:lp_navi", Emulator.startPage.url);
    }
}
