package unnamed;

import java.util.Hashtable;

/**
 * The device's on-screen keypad on touch phones: the screen names the keys it uses
 * (setKeyLabel), apply() hands the labels to the keypad after a layout, close() hides it. The
 * MIDP platform gives no access to such a keypad, so it is never shown here and the labels stay
 * with this object.
 */
public final class DeviceInfo {

    private static DeviceInfo instance;

    private final Hashtable labels = new Hashtable();
    private boolean shown;

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    /** Whether the keypad is on screen. */
    public static boolean isShown() {
        return instance != null && instance.shown;
    }

    public final void setKeyLabel(int keyCode, String label) {
        this.labels.put(new Integer(keyCode), label);
    }

    /**
     * Hands the key labels to the keypad. MIDP has no keypad interface, so there is nothing to hand
     * them to and the call leaves the labels as they are.
     */
    public final void apply() {
    }

    public final void close() {
        this.shown = false;
    }
}
