package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Look and feel: the theme links of the settings pages switch the colour mode. */
public class LookTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.screen().navigateTo("ext:use_theme:0");
        Pages.reset();
    }

    @Test
    public void useThemeAndManagerSwitchTheColourMode() throws Exception {
        Pages.load("theme.html");
        Pages.screen().navigateTo("ext:use_theme:0");
        int[] first = (int[]) Settings.colors.clone();
        Pages.screen().navigateTo("ext:use_theme:1");
        assertEquals(1, Settings.activeMode);
        assertFalse("other colours", Arrays.equals(first, Settings.colors));
        Pages.screen().navigateTo("ext:manager_theme");
        assertEquals("the next mode, wrapping", (1 + 1) % ResourceCache.getTotal(), Settings.activeMode);
    }
}
