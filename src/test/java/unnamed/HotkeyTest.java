package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one-time hints of a phone without a touch screen on the first hotkey (message 0x1b9) and the
 * first digit key (0x1b8): one a press, each shown once and remembered in the settings record;
 * the hotkeys then do their jobs.
 */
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
    public void eachHintShowsOnceAPressAndStaysShownAfterTheSettingsAreReadAgain() throws Exception {
        BrowserScreen2 s = Pages.screen();
        UserInput.touch(false);
        try {
            Pages.load("hint.html");
            InputHandler.firstKeyHint = true;
            InputHandler.secondKeyHint = true;
            UserInput.key('5');
            assertTrue(s.display.getCurrent() instanceof Alert);
            assertFalse(InputHandler.firstKeyHint);
            assertTrue("one hint a press", InputHandler.secondKeyHint);
            s.display.setCurrent(s);
            Thread.sleep(200);
            UserInput.key('8');
            assertTrue(s.display.getCurrent() instanceof Alert);
            assertFalse(InputHandler.secondKeyHint);
            s.display.setCurrent(s);
            Thread.sleep(200);
            Pages.load("hint2.html");
            UserInput.key('7');
            assertSame("no more hints", s, s.display.getCurrent());
            assertTrue("the hotkey goes back", Pages.current().url.endsWith("hint.html"));
            InputHandler.firstKeyHint = true;
            InputHandler.secondKeyHint = true;
            Settings.load();
            assertFalse(InputHandler.firstKeyHint);
            assertFalse(InputHandler.secondKeyHint);
        } finally {
            UserInput.touch(true);
        }
    }
}
