package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Main browser screen. Manages the open tabs, menus, panels and
 * the painting of the browser UI.
 */
public final class BrowserScreen2
        extends BaseScreen
        implements ActionHandler2, CommandListener {

    /** Cleared after each paint. */
    public Vector history = new Vector(3);

    /**
     * Reset to 0 on every key handled by handleBack.
     */
    public byte mode = 0;

    /** WebClient MIDlet instance. */
    public WebClient webClient = null;

    /** Display instance. */
    public Display display = null;

    /** Index of the currently active tab. */
    public byte activeIndex = -1;

    /** List of tab entries. */
    public Vector entries = new Vector(4);

    /** Font used for tab titles. */
    public static byte activeKey = -1;

    /** Font used for popup messages. */
    private int pendingCount = 0;

    /** Set to 1 when the font changed after it was first set. */
    public byte flags2;

    /**
     * Layout code set by updateSettings from orientation and Settings.altLayout.
     */
    public static byte flags3 = 0;

    public static int[] colorTable = null;

    public static int[] heights = null;

    public static byte focusState = 0;

    public static byte loadState = 0;

    public static byte pageState = 0;

    public Menu currentElement = null;

    public Menu currentFrame = null;

    private static boolean suspended = false;

    /**
     * Page given to tabs created with mode 0 or 3.
     */
    public static HtmlPage waitingForm = null;

    public Stack backStack = new Stack();

    private static boolean busy2 = false;

    public Hashtable settings = null;

    public Image[] icons = new Image[25];

    public int currentIndex = 0;

    public int[] margins = new int[2];

    /** Time in ms the last page paint took. */
    public short flags = 0;

    /** Time of the last paint that redrew the content. */
    public static long frameCount = 0L;

    private boolean active = false;

    public static boolean enabled = true;

    public static boolean drawingEnabled = false;

    /** Start time of the current paint. */
    private static long elapsedTime;

    public Command2 backCommand;

    public Command2 clearCommand;

    public Command2 helpCommand;

    public Command2 dismissKey;

    public Command2 closeCommand;

    public Command openCommand;

    public Command exitCommand;

    /** Set when the layout must be redone before the next paint. */
    private boolean initialized;

    /** Key code of the pending action. */
    private int pendingIndex = 0;

    /** Kind of the pending action; 0 for none. */
    public byte viewMode = 0;

    /** Counts the pending actions set so far. */
    public int stepCount = 0;

    public boolean inputActive = false;

    /**
     * Fade states for the popup message. fadeState 0 means no popup.
     */
    private static byte fadeHoldState = 2;
    private static byte fadeInState = 4;
    private static byte fadeOutState = 8;
    private static byte fadeState = 0;
    private static Timer fadeTimer = null;
    /**
     * Popup x, y, width and height.
     */
    private static int[] popupBounds = new int[4];
    /**
     * One entry per popup line. Set to null when fade-out finishes.
     */
    private static char[][] charTable = null;
    /** Vertical position of the popup message. */
    private int cacheSize = 0;

    public NaviCache bookmarks = null;

    /**
     * While non-empty, its top is the current page and the tab bar is not painted.
     */
    public Stack navStack = new Stack();

    /** Overlay panel. */
    public BrowserTab activePage;

    /**
     * Cleared at the start of every paint.
     */
    public static boolean enableCache = true;

    public SearchPanel browserView;

    public HitArea connection;

    public ProgressBar downloadListener;

    public ButtonGroup actionMenu;

    /** Tab bar mode: 0 shows titles, 1 shows bars only. */
    public byte displayMode = 2;

    /**
     * Picks the alternate style for the active tab label.
     */
    private boolean shiftActive = false;

    /**
     * Font height of activeKey plus 5, set by updateSettings.
     */
    private static short baseOffset;

    /** Width of the tab bar. */
    private short viewWidth;

    /** Height of the tab bar. */
    public short scrollOffset;

    /**
     * Placed below the tab bar only in displayMode 0.
     */
    public HitArea leftMenu;

    /** Width of the page area. */
    public short cursorPos;

    /** Height of the page area. */
    public short viewHeight;

    /**
     * Anchored to the screen bottom. While its state is 0, its height is taken out of the page
     * area.
     */
    public HitArea menuView;

    /**
     * Adds the items with the given ids to the menu.
     */
    public static final void buildMenu(Menu menu, int[] ids) {
        // A null menu is a no-op; otherwise ids must not be null. Unknown ids are skipped, and
        // repeated ids add repeated entries.
        if (menu == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            switch (ids[i]) {
                case 5:
                    menu.addItem(ResourceCache.getString(275), 5);
                    break;
                case 7:
                    menu.addItem(ResourceCache.getString(312), 7);
                    break;
                case 13:
                    menu.addItem(ResourceCache.getString(292), 13);
                    break;
                case 23:
                    menu.addItem(ResourceCache.getString(288), 23);
                    break;
                case 24:
                    menu.addItem(ResourceCache.getString(307), 24);
                    break;
                case 25:
                    menu.addItem(ResourceCache.getString(305), 25);
                    break;
                case 28:
                    menu.addItem(ResourceCache.getString(289), 28);
                    break;
                case 30: {
                    Menu sub = menu.addSubMenu(ResourceCache.getString(294), 0);
                    sub.addChoice(ResourceCache.getString(319), 89);
                    sub.addChoice(ResourceCache.getString(295), 91);
                    break;
                }
                case 32:
                // Ids 32 and 63 build the same submenu.
                case 63: {
                    Menu sub = menu.addSubMenu(ResourceCache.getString(399), -1);
                    sub.addItem(ResourceCache.getString(400), -12);
                    sub.addItem(ResourceCache.getString(313), 63);
                    break;
                }
                case 33:
                    menu.addItem(ResourceCache.getString(74), 33);
                    break;
                case 35:
                    menu.addItem(ResourceCache.getString(298), 35);
                    break;
                case 36:
                    menu.addItem(ResourceCache.getString(299), 36);
                    break;
                case 38:
                    menu.addItem(ResourceCache.getString(69), 38);
                    break;
                case 40: {
                    Menu sub = menu.addSubMenu(ResourceCache.getString(469), 40);
                    sub.addChoice(ResourceCache.getString(293), 41);
                    sub.addChoice(ResourceCache.getString(303), 81);
                    break;
                }
                case 47: {
                    Menu sub = menu.addSubMenu(ResourceCache.getString(281), -1);
                    sub.addItem(ResourceCache.getString(301), 47);
                    sub.addItem(ResourceCache.getString(302), 48);
                    break;
                }
                case 54:
                    menu.addItem(ResourceCache.getString(528), 54);
                    break;
                case 60:
                    // Added only on extended devices; otherwise id 60 adds nothing.
                    if (Device.isExtended()) {
                        Menu sub = menu.addSubMenu(ResourceCache.getString(306), -1);
                        sub.addItem(ResourceCache.getString(301), 61);
                        sub.addItem(ResourceCache.getString(302), 48);
                    }
                    break;
                case 64:
                    menu.addItem(ResourceCache.getString(583), 64);
                    break;
                case 82:
                    menu.addItem(ResourceCache.getString(289), 82);
                    break;
                case 83:
                    menu.addItem(ResourceCache.getString(314), 83);
                    break;
                case 84:
                    menu.addItem(ResourceCache.getString(315), 84);
                    break;
                case 85:
                    menu.addItem(ResourceCache.getString(316), 85);
                    break;
                case 86:
                    menu.addItem(ResourceCache.getString(318), 86);
                    break;
                case 87:
                    menu.addItem(ResourceCache.getString(317), 87);
                    break;
                case 95:
                    menu.addItem(ResourceCache.getString(320), 95);
                    break;
                case 99:
                    menu.addItem(ResourceCache.getString(429), 99);
                    break;
                case 101:
                    menu.addItem(ResourceCache.getString(57), 101);
                    break;
                default:
                    break;
            }
        }
    }

    public final void createRootMenu() {
        currentElement = new Menu(0);
    }

    private final void updateSettings() {
        if (activeKey != StringUtil.defaultFont) {
            if (activeKey != -1) { // font changed after it was first set
                flags2 = 1;
            }

            activeKey = StringUtil.defaultFont;
        }

        pendingCount = StringUtil.messageFont;
        // Example: a 16 px font gives 21.
        baseOffset = (short) (StringUtil.fontHeight(activeKey) + 5);
        // 0 is portrait, 2 portrait with the alt layout, 4 landscape, 1 landscape with the alt
        // layout.
        flags3 = Device.isLandscape() ? (Settings.altLayout ? (byte) 1 : (byte) 4) : (Settings.altLayout ? (byte) 2 : (byte) 0);
    }

    /**
     * Marks the layout as out of date, so it is redone on the next paint.
     */
    public final void markPending() {
        initialized = true;
    }

    private void layoutAll(boolean force) {
        // Runs only after markPending or selectPage, or when forced. The flag is cleared before
        // the work, so a request made during layout triggers another pass.
        if (!initialized && !force)
            return;
        initialized = false;
        int y = 0;
        // The left menu sits below the tab bar only when titles are shown (displayMode 0).
        if (displayMode == 0) {
            y = 0 + scrollOffset;
        }

        if (leftMenu.state == 0) {
            if (leftMenu.state == 0) leftMenu.measure();
            leftMenu.setX(0);
            leftMenu.setY(y);
        }

        // The menu bar must be measured and placed before the connection area, which is positioned
        // from its y.
        if (menuView.state == 0) {
            menuView.measure();
            menuView.setX(0);
            menuView.setY(WebClient.browser.getHeight() - menuView.getHeight());
        }

        if (connection.state == 0) {
            // In landscape the area is flush left, directly above the menu bar. In portrait it is
            // inset 6 px with a 3 px gap.
            if (Device.isLandscape()) {
                connection.setX(0);
                connection.setY(menuView.getY() - (0 + connection.getHeight()));
            } else {
                connection.setX(6);
                connection.setY(menuView.getY() - connection.getHeight() - 3);
            }

            connection.measure();
        }

        // Page area height is the screen height minus the menu bar when the bar is shown.
        y = WebClient.browser.getHeight();

        if (menuView.state == 0) y -= menuView.getHeight();

        viewHeight = (short) y;
        BrowserTab content;
        if ((content = currentPage()) != null) {
            content.resetLayout();
            content.setExtentX(cursorPos);
            content.relayout();
        }
        // The overlay is anchored to the bottom, above the menu bar when the bar is shown.
        if (isOverlayShown()) {
            activePage.setOriginX(0);
            int top = getHeight() - activePage.height;
            if (menuView.state == 0) {
                top -= menuView.getHeight();
            }
            activePage.setOriginY(top);
            activePage.relayout();
        }
        if (hasNavStack()) {
            ((BrowserTab) navStack.peek()).setOriginX(0);
            ((BrowserTab) navStack.peek()).setOriginY(0);
            ((BrowserTab) navStack.peek()).relayout();
        }
        // Uses the same 6 px inset and 3 px gap as the portrait connection area.
        if (isKeyPanelShown()) {
            KeyCodes kc = KeyCodes.getInstance();
            kc.panel.setOriginX(6);
            kc.panel.setOriginY(kc.screen.menuView.getY() - kc.panel.height - 3);
            kc.panel.relayout();
        }
    }

    /**
     * Opens a new tab with the home page.
     */
    public final BrowserTab addPage() {
        return pushPage((byte) 1, null, (byte) 0);
    }

    /**
     * Creates a new tab.
     *
     * @param mode     page source: 0 or 3 = waiting form, 1 = home page, 2 = given page
     * @param existing page used for mode 2
     * @param openNo   flags: 1 = do not select the tab, 4 = reuse the last tab when the limit is reached
     * @return the tab, or null when the tab limit is reached
     */
    public final BrowserTab pushPage(byte mode, HtmlPage existing, byte openNo) {
        currentPage();
        // Check tab limit
        final int maxCnt = 14;
        final int OPEN_REPLACE_CURRENT = 4;
        int tabCount;
        // At 14 tabs a new tab is refused unless flag 4 is set. The limit message shows only when
        // mode is not 2, so a caller passing its own page gets null silently and must handle it.
        if ((tabCount = entries.size()) >= maxCnt && !StringUtil.hasFlag(openNo, OPEN_REPLACE_CURRENT)) {
            if (mode != 2) {
                String msg = new StringBuffer()
                        .append(ResourceCache.getString(100))
                        .append(maxCnt).toString();
                showOptions(new String[]{msg});
            }
            return null;
        }

        int insertIdx = tabCount;
        BrowserTab newTab;
        // Reuse path: the last tab is selected here and keeps its current page, so mode and
        // existing are not applied. With flag 1 also set, this call still selects it.
        if (tabCount >= maxCnt && StringUtil.hasFlag(openNo, OPEN_REPLACE_CURRENT)) {
            // at the limit: reuse the last tab
            newTab = (BrowserTab) entries.elementAt(tabCount - 1);
            selectPage(insertIdx = tabCount - 1);
        } else {
            newTab = new BrowserTab(this);

            switch (mode) {
                case 0:
                case 3:
                    newTab.setPage(waitingForm);
                    break;
                case 1:
                    newTab.setPage(homePage());
                    break;
                case 2:
                    newTab.setPage(existing);
                    break;
                // Other modes create the tab with no page set.
                default:
                    break;
            }

            // Appended at the end. The count stays at most 14, well inside the byte range of
            // activeIndex.
            entries.insertElementAt(newTab, tabCount);
        }

        if (!StringUtil.hasFlag(openNo, 1)) {
            selectPage(insertIdx);
        }
        return newTab;
    }

    public final void appendPage(BrowserTab newTab) {
        // Unlike pushPage, no tab limit is checked here.
        int tabCount = entries.size();
        entries.insertElementAt(newTab, tabCount);
        selectPage(tabCount);
    }

    private BrowserTab createNamedPage(String text) {
        BrowserTab newTab = pushPage((byte) 0, waitingForm, (byte) 0);
        final boolean hasUrl = text != null && StringUtil.looksLikeUrl(text);
        loadInTab(text, hasUrl ? 1 : 0, 11, newTab);
        return newTab;
    }

    /**
     * Creates a new tab without selecting it.
     */
    public final BrowserTab addBlankPage() {
        return pushPage((byte) 0, null, (byte) 1);
    }

    /**
     * Opens the link under the cursor of the current tab in a new tab.
     */
    private void addLinkPage(byte mode) {
        final BrowserTab tab;
        if ((tab = currentPage()) == null) return;
        final HtmlPage form;
        if ((form = tab.getPage()) == null) return;
        final byte[] node;
        if ((node = form.focusedNode()) != null && HtmlPage.isLinkNode(node[0])) {
            // Checked before a tab is opened, so a non-navigable type 14 link leaves no empty tab
            // behind.
            if (node[0] == 14 && !StringUtil.isNavigable(LayoutNode.attribute(node, HtmlPage.hrefAttr, 0))) {
                return;
            }

            BrowserTab newTab;

            // mode is passed as the open flags. At the tab limit nothing opens.
            if ((newTab = pushPage((byte) 0, null, mode)) == null)
                return;

            // openLink gets the first chance. Only type 60 links are loaded here; other unhandled
            // links leave the new tab open without a load.
            if (form.linkHandler.openLink(newTab, node)) return;

            if (node[0] == 60) {
                String anchorName = (String) bookmarks.resolveLink(false, form, node, null)[1];
                boolean hasAnchor = anchorName != null && StringUtil.looksLikeUrl(anchorName);
                loadInTab(anchorName, hasAnchor ? 1 : 0, 10, newTab);
            }
        }
    }

    /**
     * Closes the current tab.
     */
    public final void closeActivePage() {
        removePage(currentPage());
    }

    public final void removePageAt(int index) {
        if (index < 0 || index >= entries.size()) return;
        // Keeps at least one tab, the same rule removePage enforces.
        if (entries.size() == 1) return; // last one, do nothing
        removePage((BrowserTab) entries.elementAt(index));
    }

    public final void removePage(BrowserTab page) {
        if (hasNavStack()) {
            // If the page is anywhere on the stack, the top entry is popped.
            if (navStack.contains(page))
                navStack.pop();
        }
        final int index;
        if ((index = entries.indexOf(page)) != -1) {
            // The last remaining tab is never removed. Returning here also skips dispose and
            // reselect, although a navigation stack entry may already have been popped above.
            if (entries.size() < 2) return;
            entries.removeElementAt(index);
            // Keeps activeIndex on the same tab. Removing an earlier tab shifts it down (active 3,
            // remove 1 gives 2). Removing the active tab when it is last moves to the new last tab
            // (5 tabs, active 4, remove 4 gives 3). Removing the active tab elsewhere leaves the
            // index on the tab that followed it.
            if (index < activeIndex) {
                activeIndex--;
            } else if (activeIndex >= entries.size()) {
                activeIndex = (byte) (entries.size() - 1);
            }
        }

        // A page not found in entries, such as one held only on the navigation stack, is still
        // disposed.
        if (page != null) page.dispose();

        selectPage(activeIndex);
    }

    /**
     * Returns the tab shown now.
     */
    public final BrowserTab currentPage() {
        // A non-empty navigation stack takes precedence over the selected tab. With no tab
        // selected (activeIndex -1) this returns null.
        return hasNavStack() ? (BrowserTab) navStack.peek()
                : pageAt(activeIndex);
    }

    /**
     * Returns the tab at the given index.
     */
    public final BrowserTab pageAt(int index) {
        if (index >= 0 && index < entries.size()) {
            return (BrowserTab) entries.elementAt(index);
        }
        return null;
    }

    /**
     * Moves to the next tab.
     */
    private void goNextPage() {
        selectPage(findSelectable(1));
    }

    /**
     * Moves to the previous tab.
     */
    private void goPrevPage() {
        selectPage(findSelectable(-1));
    }

    /**
     * Selects the tab at the given index.
     */
    public final void selectPage(int index) {
        // Out-of-range indices are ignored and leave activeIndex unchanged.
        if (index >= 0 && index <= entries.size() - 1) {
            activeIndex = (byte) index;

            initialized = true;
            // When the navigation stack is non-empty, its top is activated rather than the tab
            // just selected.
            currentPage().activate();

            if (entries.size() > 1) {
                TabSwitch.show();
            }
            return;
        }
    }

    public final void handleTextCommand(int command) {
        String selectedText = null;
        HtmlPage form = currentPage().getPage();

        try {
            // Commands 0, 1, 4 and 5 pick page text, page URL, selection and input text. Any other
            // command leaves selectedText null.
            switch (command) {
                case 0:
                    selectedText = form.getText();
                    break;
                case 1:
                    selectedText = form.getUrl();
                    break;
                case 4:
                    selectedText = SelectionController.getInstance().getSelectedText();
                    break;
                case 5:
                    selectedText = InputQueue.getInstance().getText();
                    break;
                default:
                    break;
            }
            final int SAVED_TEXT_LIMIT = 2048;
            if ((command == 2 || command == 3)
                    && (selectedText != null) && (selectedText.length() <= SAVED_TEXT_LIMIT)) {

                if (StringUtil.isEmpty(selectedText)) {
                    showMessage(ResourceCache.getString(67), this);
                    return;
                }
                // Leaves 1024 characters of room for editing before the device clamp. For example,
                // 500 characters asks for 1524.
                int maxLen = Device.getInstance().clampTextSize(selectedText.length() + 1024);
                TextBox txtBox = new TextBox(ResourceCache.getString(69),
                        selectedText, maxLen, 0);
                txtBox.addCommand(new Command2(ResourceCache.getString(70), (short) 607));
                txtBox.addCommand(new Command2(ResourceCache.getString(73), (short) 608,
                        3, 3));
                txtBox.setCommandListener(this);
                display.setCurrent(txtBox);
                return;
            }
            // Only a page URL that is an address with a local scheme falls through to the failure
            // message. Everything else goes to showTextResult, which reports empty text itself.
            if (command != 1 || !StringUtil.isAddress(selectedText) || !StringUtil.isLocalScheme(
                    selectedText)) {
                showTextResult(selectedText, this);
                return;
            }
        } catch (Throwable e) {
            showMessage(ResourceCache.getString(67), this);
            return;
        }
        showMessage(ResourceCache.getString(67), this);
    }

    private void showTextResult(String textToSave, Displayable currentScreen) {
        if (StringUtil.isEmpty(textToSave)) {
            showMessage(ResourceCache.getString(67), currentScreen);
            return;
        }

        // The selection prefix is left out of the counted length, though the full text is saved.
        int selectedLen = textToSave.length() - SelectionController.getInstance().prefixLength;
        final int SAVED_TEXT_LIMIT = 1024 * 2;
        final int NUM_SAVED_TEXT = 5000;
        // The 2048 limit applies only on devices that limit text size.
        if (Device.limitsTextSize() && selectedLen > SAVED_TEXT_LIMIT) {
            showMessage(ResourceCache.getString(122), currentScreen);
            return;
        }

        int textLength = totalTextLength(Settings.savedTexts);
        // All saved texts share a 5000-character budget, counted after normalize. For example,
        // 4800 saved plus 300 new is refused.
        if (textLength + selectedLen > NUM_SAVED_TEXT) {
            showMessage(ResourceCache.getString(379), currentScreen);
            return;
        }

        // The newest text goes first.
        Settings.savedTexts.insertElementAt(textToSave, 0);
        showMessage(ResourceCache.getString(121), currentScreen);
    }

    private static int totalTextLength(Vector texts) {
        int totalLength = 0;
        for (int i = 0, count = texts.size(); i < count; ++i) {
            String text = (String) texts.elementAt(i);
            text = StringUtil.normalize(text);
            totalLength += text.length();
        }
        return totalLength;
    }

    public static int remainingTextBudget() {
        // Must match the budget used in showTextResult.
        final int NUM_SAVED_TEXT = 5000;
        return NUM_SAVED_TEXT - totalTextLength(Settings.savedTexts);
    }

    // paints the browser screen
    public final void paintAll(Graphics2 graphics) {
        elapsedTime = System.currentTimeMillis();
        enableCache = false;
        boolean contentTooSmall = false;
        // Requests are read and cleared up front, so requests set while painting are kept for the
        // next frame.
        int scrollBarsToDraw = this.contextType;
        this.contextType = 0;
        if (!StringUtil.hasFlag(scrollBarsToDraw, 512)) {
            // Without bit 512, the default set of areas is added to whatever was requested.
            scrollBarsToDraw |= 0x24007A;
        }

        boolean restoreCursorRegion =
                StringUtil.hasFlag(scrollBarsToDraw, 112);

        // Every exit, including the early returns and swallowed errors, runs finishRender in the
        // finally block.
        try {
            layoutAll(false);

            BrowserTab page;
            if ((page = currentPage()) == null) {
                return;
            }

            // While bit 2 of loadState is set, the touch handler paints instead of the browser UI.
            if (StringUtil.hasFlag(loadState, 2)) {
                TouchHandler.getInstance().paint(graphics);
                return;
            }

            // The tab bar, left menu and connection area are painted only when the navigation
            // stack is empty. Otherwise the stack page is painted further down instead.
            if (!hasNavStack()) {
                if (scrollBarsToDraw != 0) {
                    BrowserTab current = currentPage();
                    graphics.saveClip();
                    // Content is clipped to the page area, whose height excludes the menu bar.
                    graphics.clipRect(0, 0, cursorPos, viewHeight);

                    final int defClipX = graphics.originX, defClipW = graphics.originY;
                    graphics.setOrigin(0, 0);

                    current.paint(graphics, scrollBarsToDraw);
                    graphics.restoreOrigin(defClipX, defClipW);
                    graphics.restoreClip();

                    flags = (short) (System.currentTimeMillis() - elapsedTime);
                }

                contentTooSmall = page.fitsScreen;
                if (displayMode == 0 || displayMode == 1) {
                    int tabCount = entries.size();
                    short yPos = scrollOffset;
                    short maxX = viewWidth;
                    int activeTabWidth;
                    int inactiveTabWidth;
                    if (tabCount == 2) {
                        activeTabWidth = maxX - 4;
                        inactiveTabWidth = activeTabWidth / 2;
                    } else {
                        activeTabWidth = 3 * (maxX - 4); // active tab gets three shares, each other tab one
                        inactiveTabWidth = activeTabWidth / (3 * tabCount + 3);
                    }
                    // Example: maxX 244 with four tabs gives 720 / 15 = 48 per inactive tab, and
                    // the active tab gets 240 - 3 * 48 = 96. With two tabs each gets 120 of the
                    // 240.
                    int otherWidth = maxX - 4 - inactiveTabWidth * (tabCount - 1);

                    graphics.pushState();
                    graphics.saveClip();
                    graphics.clipRect(0, 0, maxX, yPos);
                    graphics.restoreOrigin(0, 0);
                    graphics.setColor(11);
                    graphics.fillRect(0, 0, maxX, yPos);

                    String tabTitle = null;
                    int buffer = 2;

                    for (int i = 0; i < tabCount; ++i) {
                        int isActive;
                        int tabWidth = (isActive = i == activeIndex ? 1 : 0) != 0 ? otherWidth
                                : inactiveTabWidth;

                        if (displayMode == 0) {
                            String title = ((BrowserTab) entries.elementAt(i)).getTitle();
                            // The title falls back to the 1-based tab number when the tab is no
                            // wider than one character, an ellipsis and 4 px. An empty title is
                            // replaced by a fixed string.
                            tabTitle = tabWidth <=
                                    StringUtil.charWidth(activeKey) + StringUtil.stringWidth(activeKey, "...") + 4 ?
                                    String.valueOf(i + 1) : StringUtil.isEmpty(title) ? ResourceCache
                                    .getString(154) : title;
                        }
                        boolean hasUnread =
                                ((BrowserTab) entries.elementAt(i)).isUpdated();
                        if (tabCount > 1) {
                            if (isActive != 0) {
                                if (!shiftActive) {
                                    drawTruncatedLabel(graphics, buffer, tabTitle, otherWidth, yPos,
                                            93);
                                } else {
                                    drawTruncatedLabel(graphics, buffer, tabTitle, otherWidth, yPos,
                                            79);
                                }
                            } else if (hasUnread) {
                                drawTruncatedLabel(graphics, buffer, tabTitle, inactiveTabWidth,
                                        yPos, 119);
                            } else {
                                drawTruncatedLabel(graphics, buffer, tabTitle, inactiveTabWidth,
                                        yPos, 107);
                            }
                        } else {
                            drawHeader(graphics, maxX, yPos, tabTitle);
                        }
                        // Tabs are laid out left to right starting at x = 2.
                        buffer += tabWidth;
                    }
                    graphics.setColor(Settings.colors[0]);
                    graphics.drawLine(0, yPos, maxX, yPos);
                    graphics.restoreOrigin(0, 0);
                    graphics.restoreClip();
                    graphics.popState();
                    // Only the tab bar strip is pushed to the screen here.
                    WebClient.browser.repaintArea(graphics, 0, 0, maxX, yPos);
                }
                leftMenu.paint(graphics);
                connection.paint(graphics);
            }

            if (hasNavStack()) {
                page.paint(graphics, scrollBarsToDraw);
            }

            SuggestionPanel.getInstance().paint(graphics, contentTooSmall);
            if (browserView != null) {
                browserView.paint(graphics);
            }
            InputQueue.getInstance().paint(graphics);
            menuView.paint(graphics);

            BrowserTab current = currentPage();
            if (actionMenu != null && current != null) {
                if (StringUtil.hasFlag(scrollBarsToDraw, 64)) {
                    actionMenu.paintAll(graphics);
                } else {
                    HtmlPage currentForm = current.getPage();
                    for (int i = 0; i < actionMenu.count(); ++i) {
                        ButtonGroup button = actionMenu.get(i);
                        // Button bounds are screen coordinates. Adding origin and scroll turns
                        // them into page coordinates for the hit search, and the pieces are
                        // shifted back before painting. Example: x 10 with scrollX 200 is searched
                        // at 210, and a piece found at 215 paints at 15.
                        int pxWidth = HtmlPage.originX() + currentForm.scrollX;
                        int pxheight = HtmlPage.originY() + currentForm.scrollY;
                        Vector pieces;
                        if ((pieces =
                                findHitRegions(button.bounds[0] + pxWidth, button.bounds[1] + pxheight,
                                        button.bounds[2], button.bounds[3])
                        ).size() > 0) {
                            for (int j = 0; j < pieces.size(); ++j) {
                                int[] piece = (int[]) pieces.elementAt(j);
                                piece[1] -= pxheight;
                                piece[0] -= pxWidth;
                                button.paintPiece(graphics, piece);
                            }
                        }
                    }
                }
            }
            // Cleared every frame, after the action buttons are painted.
            history.removeAllElements();

            InputQueue.getInstance().paintPopup(graphics);

            if (Dialog.isShowing()) {
                Dialog.getInstance().paint(graphics);
            }

            BrowserTab front;
            (front = currentPage()).paintOverlay(graphics);
            front.paintCursor(graphics);

            if (isKeyPanelShown()) {
                KeyCodes manager = KeyCodes.getInstance();

                manager.panel.paint(graphics, 2359418);
                graphics.setColor(Settings.colors[324]);
                graphics.drawRect(manager.panel.left - 1, manager.panel.top - 1, manager.panel.width + 2,
                        manager.panel.height + 2, 1);
                graphics.popState();
            }

            if (isOverlayShown() && activePage != null) {
                activePage.paint(graphics, 2359418);
            }

            // Popup fade: fade-in paints once and then switches to hold. Hold draws at the top and
            // schedules a 4 s timer task on each paint. Fade-out clears the popup and its text.
            if (fadeState != 0) {

                byte state = fadeState;
                try {
                    int popupX = popupBounds[0];
                    int popupY = cacheSize;

                    // During hold the popup is pinned to y 0. Otherwise it is drawn at cacheSize.
                    if (state == fadeHoldState) {
                        popupY = 0;
                    }
                    graphics.pushState();
                    graphics.saveClip();
                    int[] palette = Settings.colors;
                    // The clip reaches 5 px below the popup so the bottom line drawn under it is
                    // included.
                    graphics.clipRect(popupBounds[0], popupBounds[1], popupBounds[2], popupBounds[3] + 5);
                    int boundsAtEntry = popupY;
                    int popupWidth = popupBounds[2];
                    int popupHeight = popupBounds[3];
                    graphics.fillGradient(palette, popupX, popupY, popupWidth, popupHeight, 190, 3);
                    graphics.setColor(palette[194]);

                    graphics.drawLine(popupX + 1, popupY + popupHeight,
                            popupX + popupWidth - 2, popupY + popupHeight);
                    graphics.setColor(palette[195]);
                    graphics.setFont(pendingCount);

                    int lineHeight = StringUtil.fontHeight(pendingCount);
                    // Several lines are stacked lineHeight + 2 px apart. A single line is drawn
                    // with a different alignment argument.
                    if (charTable.length > 1) {
                        for (int i2 = 0; i2 < charTable.length; i2++) {
                            graphics.drawText(new String(charTable[i2]), popupX + 2, popupY, popupBounds[2] - 4,
                                    lineHeight + 2, 1, 2, false, 1);
                            popupY += (lineHeight + 2);
                        }
                    } else {
                        graphics.drawText(new String(charTable[0]), popupX + 2, popupY, popupBounds[2] - 4,
                                lineHeight + 2, 2, 2, false, 1);
                    }
                    WebClient.browser.repaintArea(graphics, popupX, boundsAtEntry, popupBounds[2],
                            popupBounds[3] + 1);
                    graphics.popState();
                    graphics.restoreClip();
                } catch (Exception e) {
                    return;
                } finally {
                    // The finally block advances the fade state even when painting the popup
                    // throws.
                    if (state != fadeHoldState) {
                        resetRenderFlags(2359418);
                    }
                    if (state == fadeInState) {
                        cacheSize = 0;
                        fadeState = fadeHoldState;
                    }

                    if (state == fadeOutState) {
                        fadeState = 0;
                        cancelFade();
                        charTable = null;
                    }
                    if (state == fadeHoldState && fadeTimer != null) {
                        fadeTimer.schedule(new Cancelable(1, this), 4000L);
                    }
                }
            }
            return;
        } catch (OutOfMemoryError outofmemoryerror) {
            // Out of memory is handed on. Other throwables are dropped so one failed frame does
            // not stop later paints.
            handleOutOfMemory(131072);
            return;
        } catch (Throwable throwable) {
        } finally {
            finishRender();

            // frameCount is updated only for frames whose request carried the flags tested for
            // restoreCursorRegion.
            if (restoreCursorRegion) {
                frameCount = System.currentTimeMillis();
            }
        }
    }

    private void finishRender() {
        int diff;
        // keep at least 30 ms per frame while something is pending
        if ((viewMode != 0 || contextType != 0)
                && (diff = (int) (System.currentTimeMillis() - elapsedTime)) < 30) {
            // Example: a 12 ms paint sleeps 18 ms. Frames with no pending action or request are
            // not throttled.
            StringUtil.sleep((long) (30 - diff));
        }

        // A pending action is dispatched instead of calling flushPending, and viewMode 2 marks a
        // retry. While input is active and no retry is pending, nothing is dispatched.
        if (viewMode != 0) {
            try {
                if (InputQueue.isActive()) {
                    if (isRetryPending()) {
                        InputQueue.getInstance().handleKey(pendingIndex, 2);
                        return;
                    }
                } else {
                    if (isRetryPending()) {
                        int index = pendingIndex;
                        BrowserScreen2 this0 = this;
                        try {
                            // A retry resolves the stored key code first and dispatches it with 1.
                            // Exceptions are dropped so the frame still finishes.
                            this0.dispatchKey(this0.resolveMode(index), 1);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    dispatchKey(pendingIndex, 0);
                }
                return;
            } catch (Throwable e) {
                return;
            }
        }

        // Reached only when no pending action kind is set.
        flushPending();
    }

    public final void onTouchDown(int x, int y) {
        TouchHandler.getInstance().handlePointer(0, x, y);
    }

    public final void onTouchUp(int x, int y) {
        TouchHandler.getInstance().handlePointer(2, x, y);
    }

    public final void onTouchMove(int x, int y) {
        TouchHandler.getInstance().handlePointer(1, x, y);
    }

    private boolean isRetryPending() {
        if (viewMode == 2) {
            return true;
        }
        return false;
    }

    /**
     * Each call counts one step, whatever the kind.
     */
    private void setPendingAction(int index, int value) {
        this.pendingIndex = index;
        this.viewMode = (byte) value;
        this.stepCount++;
    }

    /**
     * Handles a key press.
     */
    public final void handleBack(int index) {
        Scheduler.getInstance().reset();

        mode = 0;

        // The key panel consumes the key before any pending action is recorded.
        if (isKeyPanelShown()) {
            KeyCodes.getInstance().handleKey(index, 2);
            return;
        }

        if (InputQueue.getInstance().editing) {
            setPendingAction(index, 0);
            InputQueue.getInstance().handleKey(index, 0);
            return;
        }

        // Records the key with kind 0, so finishRender flushes instead of dispatching. Only key
        // -11 is passed straight to the page.
        setPendingAction(index, 0);

        if (index == -11) {
            currentPage().handleKey(index, 2, new int[]{0});
        }
    }

}
