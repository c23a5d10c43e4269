package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Select text with the keys (action 96: FIRE sets the anchor, RIGHT extends) and copy it (action 94). */
public class SelectionTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        SelectionController.getInstance().stop();
        Pages.screen().display.setCurrent(Pages.screen());
        Pages.reset();
    }

    @Test
    public void fiveRightKeysSelectFiveCharactersThatCopyToTheClipboard() throws Exception {
        String body = "alpha beta gamma delta epsilon";
        Pages.screen().navigateTo(NavigationTest.write("sel.html", "Sel", body));
        Pages.waitFor("sel.html");
        SelectionController sc = SelectionController.getInstance();
        Pages.screen().runAction((byte) 96);
        assertTrue(sc.isActive());
        UserInput.key(-5);
        for (int i = 0; i < 5; i++) {
            UserInput.key(-4);
        }
        int saved = Settings.savedTexts.size();
        Pages.screen().runAction((byte) 94);
        assertFalse("copying ends the selection", sc.isActive());
        assertEquals(saved + 1, Settings.savedTexts.size());
        String text = (String) Settings.savedTexts.elementAt(0);
        Settings.savedTexts.removeElementAt(0);
        assertEquals(5, text.length());
        assertTrue(text, body.contains(text));
    }
}
