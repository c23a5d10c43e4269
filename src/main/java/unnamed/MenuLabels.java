package unnamed;

/**
 * Relabels menu items: every item labelled oldLabel in the screen's root menu and the current
 * tab's menu (sub-menus included) gets newLabel, e.g. the display-mode item after a switch
 * between landscape and portrait.
 */
public final class MenuLabels {

    private MenuLabels() {
    }

    public static void replace(String oldLabel, String newLabel) {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        relabel(screen.rootMenu, oldLabel, newLabel);
        relabel(screen.currentPage().getMenu(), oldLabel, newLabel);
    }

    private static void relabel(Menu menu, String oldLabel, String newLabel) {
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.items.size(); i++) {
            Object[] item = (Object[]) menu.items.elementAt(i);
            if (oldLabel.equals(item[1])) {
                item[1] = newLabel;
            }
            if (Menu.hasChildMenu(item)) {
                relabel(menu.getSubMenu(i), oldLabel, newLabel);
            }
        }
    }
}
