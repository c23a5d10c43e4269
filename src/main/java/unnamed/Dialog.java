package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The modal option list drawn over the browser screen, above the input popup and below the menus,
 * which takes touches first while open. show() opens it on options; a touched row becomes
 * selectedIndex, and the screen's actions use it: 107 sets the page's select field to it, 110
 * opens baseUrl followed by the chosen option.
 */
public final class Dialog {

    public static String[] options;

    public static String baseUrl = "";

    public static int selectedIndex;

    private static Dialog instance;

    private boolean shown;

    private int top;

    public static Dialog getInstance() {
        if (instance == null) {
            instance = new Dialog();
        }
        return instance;
    }

    public static boolean isShowing() {
        return instance != null && instance.shown;
    }

    /** Opens the list when there are options to choose from. */
    public static void show() {
        getInstance().shown = options != null && options.length > 0;
        BrowserScreen2.getInstance().markDirty(2359418);
    }

    /** Closes the list and loads url in the current tab. */
    public static void open(String url) {
        getInstance().shown = false;
        BrowserScreen2.getInstance().navigateTo(url);
    }

    private static int rowHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    public final void paint(Graphics2 g) {
        if (!this.shown) {
            return;
        }
        int row = rowHeight();
        int height = row * options.length;
        this.top = Math.max(0, (Device.screenHeight - height) / 2);
        g.setColor(Settings.colors[0]);
        g.fillRect(4, this.top, Device.screenWidth - 8, height);
        for (int i = 0; i < options.length; i++) {
            g.setColor(i == selectedIndex ? 0x3366cc : 0x000000);
            g.drawRect(4, this.top + i * row, Device.screenWidth - 9, row - 1);
            g.drawString(options[i], 8, this.top + i * row + 2);
        }
    }

    /** Touch while open: a release on a row selects it and closes the list; true when taken. */
    public final boolean handleTouch(int x, int y, int action) {
        if (!this.shown) {
            return false;
        }
        int index = (y - this.top) / rowHeight();
        if (action == 2 && y >= this.top && index < options.length) {
            selectedIndex = index;
            this.shown = false;
            BrowserScreen2.getInstance().markDirty(2359418);
        }
        return true;
    }
}
