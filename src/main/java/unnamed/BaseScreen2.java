package unnamed;

/**
 * A panel shown inside a tab or a page (bookmarks, file manager, downloads). It carries the soft
 * commands the screen shows while the panel is current (leftCommand, rightCommand), its soft menu
 * (menu), the page it draws into (page), and the key of a cached page it owns (cacheKey). The tab
 * and the screen pass it commands, keys and actions.
 */
public abstract class BaseScreen2 {

    public BrowserScreen2 screen;
    public BrowserTab tab;
    public HtmlPage page;
    public Command2 leftCommand;
    public Command2 rightCommand;
    public Menu menu;
    public String cacheKey;

    public BaseScreen2(BrowserScreen2 screen, BrowserTab tab) {
        this.screen = screen;
        this.tab = tab;
    }

    /** Binds the panel to the page it draws into. */
    public void attach(HtmlPage page) {
        this.page = page;
    }

    /** Draws the panel's content into the page. */
    public abstract void render(HtmlPage page);

    public abstract void handleCommand(Command2 command);

    /** A key (internal key code) with the one-element in/out flags array of the key chain. */
    public abstract void handleKey(int key, int[] flags);

    /** An action routed to the panel by the screen; data may be null. */
    public void handleAction(byte action, Object data) {
    }

    public boolean hasContextMenu() {
        return false;
    }

    public void showContextMenu() {
    }

    /**
     * Asks the panel to move its focus up; false when the panel used the move, true when it had
     * nothing to move (the caller then goes on).
     */
    public boolean moveUp() {
        return true;
    }
}
