/*
 * Checks the static key rules with no page involved: KeyCodes.normalize, the key-class tests, and
 * InputHandler.mapKey under the two layouts chosen with InputHandler.setMode. The emulator is
 * started once for the class. After each test the layout goes back to mode 0, so a test that
 * switches to mode 1 leaves nothing behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key rules: raw keys to game actions (the running screen's), key classes, keypad keys to the virtual -20xx codes. */
public class KeyCodesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void restoreLayout() {
        // Mode 0 is the compact layout that the next test and other classes expect.
        InputHandler.setMode(0);
    }

    @Test
    public void arrowsAndFireBecomeGameActionsOtherCodesStay() {
        // Codes -1 to -5 become the MIDP game actions UP (1), DOWN (6), LEFT (2), RIGHT (5) and
        // FIRE (8).
        assertEquals(1, KeyCodes.normalize(-1));
        assertEquals(6, KeyCodes.normalize(-2));
        assertEquals(2, KeyCodes.normalize(-3));
        assertEquals(5, KeyCodes.normalize(-4));
        assertEquals(8, KeyCodes.normalize(-5));
        // Digits, the soft keys and -11 pass through as they are.
        assertEquals('2', KeyCodes.normalize('2'));
        assertEquals(-6, KeyCodes.normalize(-6));
        assertEquals(-11, KeyCodes.normalize(-11));
    }

    @Test
    public void keyClasses() {
        // * and # count as digit keys along with 0 to 9.
        assertTrue(KeyCodes.isDigitKey('0') && KeyCodes.isDigitKey('*') && KeyCodes.isDigitKey('#'));
        assertFalse(KeyCodes.isDigitKey('a'));
        assertTrue(KeyCodes.isDirectionKey(1) && KeyCodes.isDirectionKey(6));
        assertFalse(KeyCodes.isDirectionKey(8));
        // The navigation codes run from -2031 to -2034; -2035 is outside that range.
        assertTrue(KeyCodes.isNavigationKey(-2031) && KeyCodes.isNavigationKey(-2034));
        assertFalse(KeyCodes.isNavigationKey(-2035));
        assertTrue(KeyCodes.isSelectKey(8) && KeyCodes.isBackKey(-11));
        assertTrue(KeyCodes.isActionKey(-2001) && KeyCodes.isActionKey(-7));
        // The navigation code -2032, -2035 and a plain digit are not action keys.
        assertFalse(KeyCodes.isActionKey(-2032) || KeyCodes.isActionKey(-2035) || KeyCodes.isActionKey('5'));
    }

    @Test
    public void compactLayoutNavigatesWithTheKeypad() {
        InputHandler.setMode(0);
        // In the compact layout, 2 becomes the navigation code -2031 and 1 becomes the action code
        // -2001.
        assertEquals(-2031, InputHandler.mapKey('2'));
        assertEquals(-2035, InputHandler.mapKey('5'));
        assertEquals(-2001, InputHandler.mapKey('1'));
        assertEquals(-2010, InputHandler.mapKey('#'));
    }

    @Test
    public void fullLayoutMakesEveryDigitAHotkey() {
        InputHandler.setMode(1);
        // In the full layout, 2 becomes the hotkey -2004 and 5 becomes -2036, while 0 is left as a
        // plain digit.
        assertEquals(-2004, InputHandler.mapKey('2'));
        assertEquals(-2036, InputHandler.mapKey('5'));
        assertEquals('0', InputHandler.mapKey('0'));
        // In the full layout, * is not mapped.
        assertFalse(KeyCodes.isMapped('*'));
    }
}
