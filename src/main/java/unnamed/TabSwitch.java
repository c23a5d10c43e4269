package unnamed;

/**
 * The notice shown after the user switches tabs: the new current tab's title (or the untitled
 * tab text) as the screen's fading popup message.
 */
public final class TabSwitch {

    private TabSwitch() {
    }

    public static void show() {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        String title = screen.currentPage().getTitle();
        screen.showFadingNotice(StringUtil.isEmpty(title) ? ResourceCache.getString(154) : title);
    }
}
