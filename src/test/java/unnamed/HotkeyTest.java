package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The one-time hint on the first hotkey press (message 0x1b9), shown once and remembered. */
public class HotkeyTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.screen().display.setCurrent(Pages.screen());
        Pages.reset();
    }

    @Test
    public void theFirstHotkeyShowsItsHintOnce() throws Exception {
        Pages.load("home.html");
        BrowserScreen2 s = Pages.screen();
        InputHandler.firstKeyHint = true;
        UserInput.key('1');
        Thread.sleep(300);
        assertTrue(s.display.getCurrent() instanceof Alert);
        assertFalse(InputHandler.firstKeyHint);
        s.display.setCurrent(s);
        Thread.sleep(200);
        UserInput.key('1');
        Thread.sleep(200);
        assertSame("no second hint", s, s.display.getCurrent());
    }
}
