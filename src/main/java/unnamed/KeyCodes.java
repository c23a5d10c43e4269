package unnamed;

import javax.microedition.lcdui.Canvas;

import cn.uc.application.app.WebClient;

/**
 * Key codes and the window panel.
 * <p>
 * The browser works on normalized codes: the arrow keys become the game actions UP 1, LEFT 2,
 * RIGHT 5, DOWN 6 and FIRE 8; digits, '*', '#' and the soft keys (-6 left, -7 right) keep their
 * codes. InputHandler maps keypad keys to virtual codes: -2031 up, -2032 down, -2033 left, -2034
 * right and -2035 select move around the page, the other codes from -2001 to -2036 (and -20106)
 * are commands that BrowserTab.dispatchCommand turns into actions.
 * <p>
 * The instance is the window panel (focus state 3 of BrowserScreen2): a small tab above the
 * bottom bar listing the open windows by title (entries of type 50, {Integer index, String
 * title}); choosing one switches to that window.
 */
public final class KeyCodes {

    private static KeyCodes instance = null;

    public BrowserScreen2 screen = null;
    /** The tab that shows the panel page. */
    public BrowserTab panel = null;
    /** The panel page with one entry per window. */
    public HtmlPage page = null;
    /** Window index of the entry under the finger, -1 for none. */
    public int selectedId = -1;
    /** Window index marked as current in the list. */
    public int groupId = -1;

    private KeyCodes() {
    }

    public static KeyCodes getInstance() {
        if (instance == null) {
            instance = new KeyCodes();
        }
        return instance;
    }

    /** Raw key code from the platform to the browser's code. */
    public static int normalize(int raw) {
        // Printable keys and the soft keys keep their codes.
        if (raw >= 0 || raw == -6 || raw == -7) {
            return raw;
        }
        int action = 0;
        try {
            if (WebClient.browser != null) {
                action = WebClient.browser.getGameAction(raw);
            }
        } catch (Exception e) {
            action = 0;
        }
        if (action == 0) {
            // The usual codes of phones and of the emulator's default device.
            switch (raw) {
                case -1:
                    action = Canvas.UP;
                    break;
                case -2:
                    action = Canvas.DOWN;
                    break;
                case -3:
                    action = Canvas.LEFT;
                    break;
                case -4:
                    action = Canvas.RIGHT;
                    break;
                case -5:
                    action = Canvas.FIRE;
                    break;
                default:
                    break;
            }
        }
        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE:
                return action;
            default:
                return raw;
        }
    }

    /** '0' to '9', '*' and '#'. */
    public static boolean isDigitKey(int code) {
        return code >= '0' && code <= '9' || code == '*' || code == '#';
    }

    /** The game directions UP, LEFT, RIGHT, DOWN. */
    public static boolean isDirectionKey(int code) {
        return code == Canvas.UP || code == Canvas.LEFT || code == Canvas.RIGHT || code == Canvas.DOWN;
    }

    /** The keypad navigation codes -2031 up, -2032 down, -2033 left, -2034 right. */
    public static boolean isNavigationKey(int code) {
        return code <= -2031 && code >= -2034;
    }

    /** FIRE or the right soft key. */
    public static boolean isSelectKey(int code) {
        return code == Canvas.FIRE || code == -7;
    }

    /** The left soft key or the back key (-11), given as a raw code. */
    public static boolean isBackKey(int raw) {
        int code = normalize(raw);
        return code == -6 || code == -11;
    }

    /** Soft keys, clear (-8), back (-11) and the command codes; not the navigation codes. */
    public static boolean isActionKey(int code) {
        if (code == -6 || code == -7 || code == -8 || code == -11 || code == -20106) {
            return true;
        }
        return code <= -2001 && code >= -2036 && !isNavigationKey(code) && code != -2035;
    }

    /** The key is a hotkey or navigation key in the current InputHandler layout. */
    public static boolean isMapped(int code) {
        return InputHandler.mapKey(code) != code;
    }

    /** Opens the window panel above the bottom bar. */
    public final void show() {
        this.screen = BrowserScreen2.getInstance();
        this.panel = new BrowserTab(this.screen, (byte) 1, null, null);
        this.selectedId = -1;
        refresh();
        BrowserScreen2.focusState = 3;
        this.screen.markDirty(2359418);
    }

    /** Rebuilds the window list, for example after a switch, and marks the current window. */
    public final void refresh() {
        if (this.panel == null) {
            return;
        }
        this.groupId = this.screen.activeIndex;
        HtmlPage list = HtmlPage.create();
        list.setUrl("ext:windows");
        int width = this.screen.getWidth() - 12;
        list.setWidth(width);
        list.layoutPass();
        int rowHeight = StringUtil.fontHeight(BrowserScreen2.uiFont) + 6;
        int count = this.screen.entries.size();
        for (int i = 0; i < count; i++) {
            // A tab without a title gets the default label, as on the tab bar and in the tab list.
            String title = this.screen.pageAt(i).getTitle();
            BrowserTab.addEntry(list, 50, width, rowHeight, new Object[]{new Integer(i), StringUtil.isEmpty(title) ? ResourceCache.getString(154) : title});
            list.pushSpace();
        }
        list.endLayoutPass();
        this.page = list;
        this.panel.addItem(list);
        int height = Math.min(count * rowHeight + 4, this.screen.getHeight() >> 1);
        this.panel.setExtentY(height);
        this.panel.setOriginX(6);
        this.panel.setOriginY(this.screen.bottomBar.getY() - height - 3);
        this.screen.markDirty(64);
    }

    /** Switches to the window marked in groupId and closes the panel. */
    public final void commit() {
        int index = this.groupId;
        release();
        if (index >= 0 && index < this.screen.entries.size()) {
            this.screen.selectPage(index);
        }
    }

    /** Closes the panel. */
    public final void release() {
        BrowserScreen2.focusState = 0;
        this.panel = null;
        this.page = null;
        this.selectedId = -1;
        if (this.screen != null) {
            this.screen.markDirty(2359418);
        }
    }

    /**
     * A key while the panel is shown; state 0 is a press, 2 a release. The soft keys and back close
     * the panel, FIRE and select run the focused entry, the other keys move the focus.
     */
    public final void handleKey(int code, int state) {
        if (state == 2 || this.panel == null) {
            return;
        }
        if (code == -6 || code == -7 || code == -11) {
            release();
            return;
        }
        if (code == Canvas.FIRE || code == -2035) {
            byte[] entry = this.page.getSelectedTag();
            if (entry != null) {
                this.panel.executeItem(entry, this.page);
            }
            return;
        }
        this.panel.dispatchAction(code, state, new int[]{0});
        this.screen.markDirty(64);
    }

    /** Opens a new window with the home page; the panel closes first if it is shown. */
    public final void newWindow() {
        if (BrowserScreen2.focusState == 3) {
            release();
        }
        BrowserScreen2.getInstance().addPage();
    }
}
