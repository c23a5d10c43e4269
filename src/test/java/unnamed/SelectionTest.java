package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Select text on a keypad phone: the page menu's copy submenu, its #319 (action 89); FIRE sets the anchor, RIGHT
 * extends; the selection menu's copy (94).
 */
public class SelectionTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        SelectionController.getInstance().stop();
        UserInput.touch(true);
        Pages.screen().display.setCurrent(Pages.screen());
        Pages.reset();
    }

    @Test
    public void fiveRightKeysSelectFiveCharactersThatCopyToTheClipboard() throws Exception {
        String body = "alpha beta gamma delta epsilon";
        UserInput.touch(false);
        // the text below a link, out of the view's top eighth, where the keys place no anchor
        Pages.screen().navigateTo(NavigationTest.write("sel.html", "Sel", "<a href=\"a.html\">a</a><br/>" + body));
        Pages.waitFor("sel.html");
        SelectionController sc = SelectionController.getInstance();
        BookmarksTest.choose(BookmarksTest.pageMenu(), true, 89);
        assertTrue(sc.isActive());
        UserInput.key(-5);
        for (int i = 0; i < 5; i++) {
            UserInput.key(-4);
        }
        int saved = Settings.savedTexts.size();
        UserInput.key(-6);
        BookmarksTest.choose(Pages.screen().currentPage().popupMenu, false, 94);
        assertFalse("copying ends the selection", sc.isActive());
        assertEquals(saved + 1, Settings.savedTexts.size());
        String text = (String) Settings.savedTexts.elementAt(0);
        Settings.savedTexts.removeElementAt(0);
        assertEquals(5, text.length());
        assertTrue(text, body.contains(text));
    }
}
