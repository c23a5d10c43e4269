package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keypad settings: the hotkey layout (settings item "34"), the inline editor on touch devices
 * (item "37"), the one-time hints and warnings, and the mapping of keypad keys to the virtual
 * codes -20xx that BrowserTab.dispatchCommand turns into actions.
 * <p>
 * Layout 0 (compact): 2, 8, 4, 6 move up, down, left, right (-2031..-2034) and 5 selects (-2035);
 * the keys 1, 3, 7, 9, 0, *, # are hotkeys. Layout 1: the keys 1 to 9 are hotkeys. The hotkey
 * actions are those BrowserTab names in its one-time menu hints, in the same order.
 * <p>
 * The values are kept in the settings record: Settings reads and writes them with read/write.
 */
public final class InputHandler {

    /** Keys of the compact layout's hotkeys, their virtual codes and the action ids they run. */
    private static final int[] COMPACT_KEYS = {'1', '3', '7', '9', '0', '*', '#'};
    private static final int[] COMPACT_CODES = {-2001, -2004, -2005, -2002, -2036, -2007, -2010};
    private static final int[] COMPACT_ACTIONS = {1, 11, 12, 14, 23, 28, 21};
    private static final int[] COMPACT_HINTS = {370, 372, 373, 371, 374, 375, 376};

    /** Keypad navigation of the compact layout: 2, 8, 4, 6 and 5. */
    private static final int[] NAVIGATION_KEYS = {'2', '8', '4', '6', '5'};
    private static final int[] NAVIGATION_CODES = {-2031, -2032, -2033, -2034, -2035};

    private static final int[] FULL_KEYS = {'1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private static final int[] FULL_CODES = {-2001, -2004, -2005, -2002, -2036, -2010, -2008, -2007, -2012};
    private static final int[] FULL_ACTIONS = {1, 11, 12, 14, 23, 21, 4, 28, 13};
    private static final int[] FULL_HINTS = {361, 362, 363, 364, 365, 366, 367, 368, 369};

    /** Hotkey layout, settings item "34": 0 compact, 1 full. */
    private static byte mode = 0;

    /**
     * Settings item "37" (shown where Device.supportsPermissionLevels()). Option 1, the one the
     * one-time warning names (string 478), lets a touch device use the inline editor.
     */
    public static byte longPressMode = 0;

    /** The one-time warning before the first inline editor or find bar was shown. */
    public static boolean warned = false;

    /** One-time hints on the first hotkey and the first digit key. */
    public static boolean firstKeyHint = true;
    public static boolean secondKeyHint = true;

    /** The numbered hotkey menu (type -125) that lists the current layout. */
    private static Menu menu = null;

    private InputHandler() {
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int value) {
        mode = (byte) value;
    }

    /** Rebuilds the attached hotkey menu for the current layout. */
    public static void apply() {
        if (menu != null) {
            attach(menu);
        }
    }

    public static boolean isCompact() {
        return mode == 0;
    }

    /** In the compact layout a key is mapped only while nothing else takes the keypad. */
    public static boolean isEnabled() {
        return mode == 0;
    }

    /**
     * Key lock: while lockType is not 0, key presses outside a dialog only show the lock message
     * (BrowserScreen2.handleKeyDown; type 1 words it differently). Nothing in the code sets a
     * lock, so it stays 0. (TouchHandler's lock is Device.isLocked.)
     */
    private static byte lockType = 0;

    public static boolean isLocked() {
        return lockType != 0;
    }

    public static int getLockType() {
        return lockType;
    }

    /** True while the numbered hotkey menu is shown (BrowserScreen2.resetView closes it). */
    public static boolean isActive() {
        return menu != null && menu.shown;
    }

    /** Hides the numbered hotkey menu. */
    public static void reset() {
        if (menu != null) {
            menu.hide();
        }
    }

    /** Hotkeys need a keypad; the numbered hotkey menu and the menu hints show only then. */
    public static boolean isSupported() {
        return !Device.isTouchMode();
    }

    /** Virtual code for a keypad key in the current layout, or the key itself. */
    public static int mapKey(int key) {
        if (mode == 0) {
            int i = indexOf(NAVIGATION_KEYS, key);
            if (i >= 0) {
                return NAVIGATION_CODES[i];
            }
            i = indexOf(COMPACT_KEYS, key);
            return i >= 0 ? COMPACT_CODES[i] : key;
        }
        int i = indexOf(FULL_KEYS, key);
        return i >= 0 ? FULL_CODES[i] : key;
    }

    /**
     * The hotkey shown beside a menu item that runs actionId ("1", "*", ...), or null when the
     * action has no hotkey.
     */
    public static String getLabel(int actionId) {
        if (!isSupported()) {
            return null;
        }
        int[] keys = mode == 0 ? COMPACT_KEYS : FULL_KEYS;
        int i = indexOf(mode == 0 ? COMPACT_ACTIONS : FULL_ACTIONS, actionId);
        return i >= 0 ? String.valueOf((char) keys[i]) : null;
    }

    /** Fills menu with the hotkeys of the current layout in key order and keeps it for apply. */
    public static void attach(Menu target) {
        menu = target;
        target.clear();
        int[] keys = mode == 0 ? COMPACT_KEYS : FULL_KEYS;
        int[] actions = mode == 0 ? COMPACT_ACTIONS : FULL_ACTIONS;
        int[] hints = mode == 0 ? COMPACT_HINTS : FULL_HINTS;
        String order = "0123456789*#";
        for (int k = 0; k < order.length(); k++) {
            int i = indexOf(keys, order.charAt(k));
            if (i >= 0) {
                target.addItem(ResourceCache.getString(hints[i]), actions[i]);
            }
        }
    }

    public static void read(DataInputStream in) throws IOException {
        mode = in.readByte();
        longPressMode = in.readByte();
        warned = in.readBoolean();
        firstKeyHint = in.readBoolean();
        secondKeyHint = in.readBoolean();
    }

    public static void write(DataOutputStream out) throws IOException {
        out.writeByte(mode);
        out.writeByte(longPressMode);
        out.writeBoolean(warned);
        out.writeBoolean(firstKeyHint);
        out.writeBoolean(secondKeyHint);
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
