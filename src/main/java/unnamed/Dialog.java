package unnamed;

/**
 * The modal popup drawn over the browser screen, above the input popup and below the menus,
 * which takes touches first while open. Nothing in the program opens it at present, so it stays
 * closed and draws and takes nothing.
 */
public final class Dialog {

    private static Dialog instance;

    private boolean shown;

    public static Dialog getInstance() {
        if (instance == null) {
            instance = new Dialog();
        }
        return instance;
    }

    public static boolean isShowing() {
        return instance != null && instance.shown;
    }

    public final void paint(Graphics2 g) {
    }

    /** Touch while open: true when the dialog took it. */
    public final boolean handleTouch(int x, int y, int action) {
        return this.shown;
    }
}
