package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener {
    public Vector history = new Vector(3);
    public byte mode = 0;
    private int layoutFlag = 0;
    public WebClient webClient = null;
    public Display display = null;
    public byte activeIndex = -1;
    public Vector entries = new Vector(4);
    public static byte activeKey = -1;
    private int pendingCount = 0;
    public byte flags2;
    public static byte flags4 = 0;
    public static int[] heights = null;
    public static int[] widths = null;
    // 1 while the toolbar is shown, 2 while a dialog is shown
    public static byte focusState = 0;
    public static byte loadState = 0;
    public Menu currentElement = null;
    public Menu currentFrame = null;
    public Vector itemList = null;
    public byte[] buffer = null;
    private static boolean suspended = false;
    public Stack backStack = new Stack();
    private static boolean flags = false;
    public Hashtable settings = null;
    public Image[] icons = new Image[25];
    public int currentIndex = 0;
    public static boolean firstShow = true;
    public static boolean drawingEnabled = false;
    public static long startTime;
    public Command2 goBackCommand = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 backButton = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 cancelButton = new Command2(ResourceCache.getString(328), (short) -1);
    public Command2 contextKey = new Command2(ResourceCache.getString(45), (short) -1);
    public Command2 toolbarKey;
    public Command2 fallbackKey = new Command2(ResourceCache.getString(322), (short) -88);
    public Command2 menuKey;
    public Command2 extraKey;
    public Command2 deleteCommand;
    public Command2 optionsKey;
    public Command2 backKey;
    public Command2 addCommand;
    private Command2 dialogLeftKey;
    private Command2 dialogRightKey;
    public Command2 renameCommand;
    public Command2 dismissKey;
    public Command2 backMenu;
    public Command2 closeCommand;
    public Command openCommand;
    public Command cancelCommand;
    private boolean initialized;
    private static byte fadeInState = 4;
    private static byte fadeOutState = 8;
    private static byte fadeState = 0;
    private static Timer fadeTimer = null;
    private static int[] popupBounds = new int[4];
    private static char[][] charTable = null;
    private int cacheSize = 0;
    public NaviCache bookmarks = null;
    public Stack navStack = new Stack();
    public BrowserTab activePage;
    private byte clearBrowsedFlag = -1;
    private byte pendingArg = -1;
    private Object pendingData = null;
    private byte secondaryCommandType = -1;
    private byte secondaryArg = -1;
    private Object secondaryData = null;
    private static int maxHeight;
    public static int baseTick;
    public static String currentUrl = "";
    public HitArea connection;
    public ProgressBar downloadListener;
    private ImageItem btnBottom;
    public ButtonGroup actionMenu;
    public short cursorPos;
    public short viewHeight;
    public HitArea menuView;

    /**
     * Converts page coordinates to screen coordinates. The scroll offset is removed, then the page
     * origin, the tab's top and the tab offsets are added. For example, x 100 with scrollX 30,
     * originX 2 and offsetX 0 gives 72.
     */
    private int[] translatePosition(HtmlPage page, int i, int i2) {
        int i3 = i - page.scrollX;
        int i4 = i2 - page.scrollY;
        int left = i3 + HtmlPage.originX();
        int top = i4 + HtmlPage.originY();
        BrowserTab tab = getCurrentTab();
        return new int[]{left + tab.offsetX, top + tab.top + tab.offsetY};
    }

    public final int[] getFocusPosition(HtmlPage page) {
        int[] position = page.getElementPosition(page.focusIndex, page.focusItem);
        return translatePosition(page, position[0], position[1]);
    }

    /**
     * Scrolls the page so the focused input plus one line of the chosen font fits in the viewport,
     * with a 4-pixel margin. The input position is then read again, because the scroll moved it.
     */
    public final void showTooltip(byte[] bArr) {
        HtmlPage page = getCurrentTab().getPage();
        int[] position = page.getElementPosition(page.focusIndex, page.inputItem);
        short width = (short) LayoutNode.getElementWidth(page, page.focusIndex, page.inputItem);
        short height = (short) LayoutNode.getElementHeight(page, page.focusIndex, page.inputItem);
        int font = LayoutNode.getFont(page, LayoutNode.parseStyle(bArr));
        int lineHeight = StringUtil.getFontHeight(font) + 6;
        if (position[1] < page.scrollY + lineHeight) {
            // For example, scrollY 200, element y 190 and lineHeight 20 scroll by -(10 + 20 + 4) =
            // -34.
            page.scrollBy(0, -((page.scrollY - position[1]) + lineHeight + 4));
            // Copying targetScrollY into scrollY makes the position read below reflect the new
            // scroll immediately.
            page.scrollY = page.targetScrollY;
        } else if (position[1] + lineHeight > page.scrollY + page.viewportHeight) {
            page.scrollBy(0, (position[1] - (page.scrollY + page.viewportHeight)) + lineHeight + 4);
            page.scrollY = page.targetScrollY;
        }
        int[] newPosition = page.getElementPosition(page.focusIndex, page.inputItem);
        int[] translatePosition = translatePosition(getCurrentTab().getPage(), newPosition[0], newPosition[1]);
        InputQueue.getInstance().show((short) translatePosition[0], (short) translatePosition[1], width, height);
        InputQueue.getInstance().font = font;
    }

    public final void showAlert(String str, boolean z) {
        StringUtil.showAlert(this.display, str, this, z ? 2 : 1);
    }

    /**
     * A null text shows nothing. The popup width is the text width plus 5, capped at the canvas
     * width minus 30. It is placed 15 pixels from the right edge, but never closer than 15 to the
     * left. Its height is the line count times the font height, plus 4.
     */
    public final void showNotice2(String str) {
        if (str != null) {
            String str2 = str;
            BrowserScreen2 browserScreen2 = this;
            if (charTable != null) {
                charTable = null;
            }
            popupBounds[1] = 0;
            popupBounds[2] = StringUtil.stringWidth(browserScreen2.pendingCount, str2) + 5;
            int width = WebClient.browser.getWidth() - 30;
            if (popupBounds[2] > width) {
                popupBounds[2] = width;
            }
            charTable = StringUtil.wrapText(str2, popupBounds[2] - 4, null, browserScreen2.pendingCount);
            // For example, on a 240-wide canvas a 300-pixel text is capped at 210, giving x = 240
            // - 210 - 15 = 15.
            popupBounds[0] = (WebClient.browser.getWidth() - popupBounds[2]) - 15;
            if (popupBounds[0] < 15) {
                popupBounds[0] = 15;
            }
            popupBounds[3] = (StringUtil.getFontHeight(browserScreen2.pendingCount) * charTable.length) + 4;
            // cacheSize starts at minus half the popup height. startFadeOut and beginFadeOut reset
            // it the same way.
            browserScreen2.cacheSize = -(popupBounds[3] / 2);
            BaseScreen baseScreen = this;
            cancelFade();
            if (fadeState != 0) {
                fadeState = (byte) 0;
                baseScreen.repaintArea(2359418);
            }
            fadeState = fadeInState;
            if (fadeTimer == null) {
                fadeTimer = new Timer();
            }
            super.repaintArea(2359418);
        }
    }

    /**
     * Only acts while a fade timer exists. beginFadeOut below switches to the fade-out state
     * unconditionally.
     */
    public final void startFadeOut() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
            fadeState = fadeOutState;
            this.cacheSize = -(popupBounds[3] / 2);
            super.repaintArea(2359418);
        }
    }

    public final void beginFadeOut() {
        fadeState = fadeOutState;
        this.cacheSize = -(popupBounds[3] / 2);
        super.repaintArea(2359418);
    }

    private void cancelFade() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
            super.repaintArea(2359418);
        }
    }

    public final NaviCache getPreferences() {
        if (this.bookmarks == null) {
            this.bookmarks = new NaviCache(this);
        }
        return this.bookmarks;
    }

    public final Hashtable getSettingsTable() {
        return getPreferences().table;
    }

    public static final BrowserScreen2 getInstance() {
        return WebClient.browser;
    }

    /**
     * Parameter names are in row 0 and values in row 1 at the same index. Any matching name with a
     * non-empty value clears the temporary list. Settings are saved only when the resulting flag
     * differs from the stored one.
     */
    private void handleClearBrowsed() {
        boolean z = false;
        HtmlPage page = this.activePage.getPage();
        if (page != null) {
            String[][] params = page.form.getParameters();
            for (int i = 0; i < params[0].length; i++) {
                if ("ext:sbh_clear_browsed".equals(params[0][i]) && !params[1][i].equals("")) {
                    clearTempList();
                    z = true;
                }
            }
            if (z != Settings.clearBrowsed) {
                Settings.clearBrowsed = z;
                Settings.save();
            }
        }
    }

    /**
     * Returns null unless night mode is on and the device supports alpha. The 16x16 black square
     * with alpha 140 is built once and cached in icons[19].
     */
    public final Image getStatusIcon() {
        if (!Settings.isNightMode() || !Device.supportsAlpha()) {
            return null;
        }
        if (this.icons[19] == null) {
            Image createImage = Image.createImage(16, 16);
            Graphics graphics = createImage.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            this.icons[19] = StringUtil.applyAlpha(140, createImage);
        }
        return this.icons[19];
    }

    /**
     * The new tab is pushed onto navStack before any layout, so hasOpenPopups reports true from
     * here on. It starts at cursorPos and fills the screen height minus the menu view. The menu is
     * set before layout() and the page only after it.
     */
    public final BrowserTab openPage(HtmlPage page, Command2 command, Command2 command2) {
        return createPage(page, command, command2, this.currentElement, null);
    }

    private BrowserTab createPage(HtmlPage page, Command2 command, Command2 command2, Menu menu, Object obj) {
        BrowserTab tab = new BrowserTab(this, (byte) 2, command, command2);
        tab.userData = obj;
        this.navStack.push(tab);
        tab.setLeft(0);
        tab.setTop(this.cursorPos);
        tab.setHeight(getHeight() - this.menuView.getHeight());
        if (menu != null) {
            tab.setMenu(menu);
        }
        tab.layout();
        tab.setPage(page);
        this.initialized = true;
        return tab;
    }

    private void showPage(HtmlPage page, int i) {
        enterPage(page, i, null, null);
    }

    private void showMenu(String[] strArr, int i, String str) {
        showPage(buildListPage(strArr, str), i);
    }

    public final void showDialog(HtmlPage page, String str, String str2, String str3, byte b, Object obj, String str4, byte b2, Object obj2) {
        HtmlPage page2;
        this.clearBrowsedFlag = b;
        this.secondaryCommandType = b2;
        this.pendingData = obj;
        this.secondaryData = obj2;
        // A null message becomes a single space, so the list page always has one line.
        String[] strArr = {str2 == null ? " " : str2};
        if (page != null) {
            page2 = page;
        } else {
            page2 = buildListPage(strArr, str);
        }
        Command2 command = null;
        Command2 command2 = null;
        // An empty or null label leaves the command null, so enterPage falls back to the default
        // dialog keys.
        if (StringUtil.isNotEmpty(str3)) {
            command = new Command2(str3, (short) -1);
        }
        if (StringUtil.isNotEmpty(str4)) {
            command2 = new Command2(str4, (short) -1);
        }
        enterPage(page2, 0, command, command2);
        super.invalidate(2359418);
    }

    private void showPrompt(String str, String str2, Object obj, String str3, Object obj2) {
        showDialog(null, ResourceCache.getString(65), str, str2, (byte) 121, obj, str3, (byte) 121, obj2);
    }

    public final void showOptions(String[] strArr) {
        showMenu(strArr, 1, ResourceCache.getString(98));
    }

    /**
     * The -91 marks a pending command, which makes enterPage put dialogLeftKey on the right soft
     * key.
     */
    public final void showWarning(String[] strArr) {
        this.clearBrowsedFlag = -91;
        showMenu(strArr, 1, ResourceCache.getString(98));
    }

    public final void showError(String[] strArr) {
        this.clearBrowsedFlag = -91;
        showMenu(strArr, 1, ResourceCache.getString(65));
    }

    // Opens a confirmation dialog for the command unless a dialog is already shown.
    public final boolean buildCommandMenu(byte b, byte b2, Object obj) {
        boolean z = false;
        if (!isTransientShowing()) {
            z = true;
            this.clearBrowsedFlag = b;
            this.pendingArg = b2;
            this.pendingData = obj;
            this.secondaryCommandType = (byte) -1;
            this.secondaryArg = (byte) -1;
            this.secondaryData = null;
            String[] strArr = null;
            switch (b) {
                case -127: {
                    MemoryInfo memoryInfo = Settings.getMemoryInfo();
                    // Free memory under 5120 KB counts as low. Missing memory info yields -1 and
                    // is also treated as low, which adds the second line.
                    boolean lowMemory = (memoryInfo != null ? memoryInfo.getFreeKb() : -1) < 5120;
                    strArr = new String[lowMemory ? 2 : 1];
                    strArr[0] = ResourceCache.getString(Downloader.instance != null && Downloader.isRunning() ? 576 : 66);
                    if (lowMemory) {
                        strArr[1] = ResourceCache.getString(46);
                    }
                    break;
                }
                case -122:
                    switch (b2) {
                        case 10:
                            strArr = new String[]{ResourceCache.getString(575)};
                            break;
                        default:
                            strArr = new String[]{ResourceCache.getString(77)};
                            break;
                    }
                    break;
                case -120:
                    switch (b2) {
                        case 4:
                            strArr = new String[]{ResourceCache.getString(25)};
                            break;
                        case 12:
                            strArr = new String[]{ResourceCache.getString(23)};
                            break;
                        case 16:
                            strArr = new String[]{ResourceCache.getString(402)};
                            break;
                        case 33:
                        case 34:
                            strArr = new String[]{ResourceCache.getString(29)};
                            break;
                        default:
                            break;
                    }
                    break;
                case -56:
                    strArr = new String[]{ResourceCache.getString(176)};
                    break;
                case 16:
                    strArr = new String[]{ResourceCache.getString(59)};
                    break;
                case 46:
                    strArr = new String[]{ResourceCache.getString(118)};
                    break;
                case 49:
                    strArr = new String[]{ResourceCache.getString(101)};
                    break;
                case 52:
                    strArr = new String[]{ResourceCache.getString(119)};
                    break;
                case 60:
                    strArr = new String[]{ResourceCache.getString(55)};
                    break;
                case 74: {
                    String title = Downloader.getTitle((HistoryItem) this.pendingData);
                    // Titles longer than 10 characters are cut to their first 10 and suffixed with
                    // "...". A 15-character title therefore shows as 10 characters plus the
                    // ellipsis.
                    if (StringUtil.isNotEmpty(title) && title.length() > 10) {
                        title = StringUtil.concat(title.substring(0, 10), "...");
                    }
                    strArr = new String[]{StringUtil.join("\"", title, "\"", ResourceCache.getString(Device.isCompactMode() ? 617 : 615))};
                    break;
                }
                default:
                    strArr = new String[]{ResourceCache.getString(77)};
                    break;
            }
            showMenu(strArr, 0, ResourceCache.getString(65));
        }
        return z;
    }

    /**
     * Does nothing while a dialog is already shown. focusState becomes 2 before the current tab is
     * deactivated, so the tab already sees a dialog state. Mode 0 uses the given commands and
     * falls back to dialogLeftKey/dialogRightKey. Mode 1 sets only the right key.
     */
    private final void enterPage(HtmlPage page, int i, Command2 command, Command2 command2) {
        if (!isTransientShowing()) {
            focusState = (byte) 2;
            getCurrentTab().deactivate();
            this.activePage = new BrowserTab(this, (byte) 1, null, null);
            switch (i) {
                case 0:
                    this.activePage.leftCommand = command != null ? command : this.dialogLeftKey;
                    this.activePage.rightCommand = command2 != null ? command2 : this.dialogRightKey;
                    break;
                case 1:
                    // A pending command type (clearBrowsedFlag other than -1, e.g. the -91 set by
                    // showWarning and showError) puts dialogLeftKey on the right key, so onSoftKey
                    // can match it as the primary command.
                    this.activePage.rightCommand = this.clearBrowsedFlag != -1 ? this.dialogLeftKey : this.dialogRightKey;
                    break;
            }
            this.activePage.layout();
            page.setFlags(15);
            this.activePage.setPage(page);
            // The dialog grows with its content but never past maxHeight. For example,
            // contentHeight 150 plus baseTick 20 with maxHeight 160 gives 160.
            this.activePage.setHeight(Math.min(page.contentHeight + baseTick, maxHeight));
            this.initialized = true;
            super.invalidate(2359418);
        }
    }

    /**
     * The primary soft key runs the first pending command and the secondary runs the second. Any
     * other command just closes the dialog. Both command types are reset afterwards, so a later
     * dialog never re-runs a stale command.
     */
    public final void onSoftKey(Command2 command) {
        if (command == this.activePage.getPrimaryCommand()) {
            executeCommand(this.clearBrowsedFlag, this.pendingArg, this.pendingData);
        } else if (command == this.activePage.getSecondaryCommand()) {
            executeCommand(this.secondaryCommandType, this.secondaryArg, this.secondaryData);
        }
        focusState = (byte) 0;
        this.secondaryCommandType = (byte) -1;
        this.clearBrowsedFlag = (byte) -1;
        closeTab(this.activePage);
        this.activePage = null;
        super.invalidate(2359418);
    }

    public static boolean isInputShowing() {
        return InputQueue.isShowing();
    }

    public static boolean isOverlayShowing() {
        // State 3 counts as an overlay. The toolbar uses 1 and a dialog uses 2.
        if (focusState == 3) {
            return true;
        }
        return false;
    }

    public static boolean isToolbarShowing() {
        if (focusState == 1) {
            return true;
        }
        return false;
    }

    public static boolean isTransientShowing() {
        if (focusState == 2) {
            return true;
        }
        return false;
    }

    /**
     * True while any page opened by createPage is still on the navigation stack.
     */
    public static boolean hasOpenPopups() {
        if (WebClient.browser.navStack == null || WebClient.browser.navStack.size() <= 0) {
            return false;
        }
        return true;
    }

    public final void addHitRegion(int[] iArr) {
        this.history.addElement(iArr);
    }

    /**
     * Returns every stored region that intersects the query rectangle. The result is empty, never
     * null, when there are no regions.
     */
    private Vector findHitRegions(int i, int i2, int i3, int i4) {
        Vector vector = new Vector();
        if (this.history == null) {
            return vector;
        }
        for (int i5 = 0; i5 < this.history.size(); i5++) {
            int[] iArr = (int[]) this.history.elementAt(i5);
            if (StringUtil.intersects(iArr[0], iArr[1], iArr[2], iArr[3], i, i2, i3, i4)) {
                vector.addElement(iArr);
            }
        }
        return vector;
    }

    public final boolean hitTest(int i, int i2, int i3, int i4) {
        if (findHitRegions(i, i2, i3, i4).size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * In mode 0 the offset is reset to a sixteenth of viewHeight, e.g. 320 gives 20.
     */
    public final int getScrollOffset() {
        if (this.mode == 0) {
            this.layoutFlag = viewHeight >>> 4;
        }
        return this.layoutFlag;
    }

    /**
     * Only mode 1 advances. The offset grows by 20 per call until it reaches a quarter of
     * viewHeight, then it is clamped there and the mode becomes 2. With viewHeight 320 and a start
     * of 20, the offset goes 40, 60, 80, and the fourth call settles.
     */
    public final void advanceScroll() {
        switch (this.mode) {
            case 1:
                if (this.layoutFlag >= viewHeight >>> 2) {
                    this.mode = (byte) 2;
                    this.layoutFlag = viewHeight >>> 2;
                    return;
                }
                this.layoutFlag += 20;
                return;
            default:
                return;
        }
    }

    public final boolean isScrollSettled() {
        if (this.mode == 2) {
            return true;
        }
        return false;
    }

    public final boolean isScrollAnimating() {
        if (this.mode == 1) {
            return true;
        }
        return false;
    }

    public final boolean isScrollIdle() {
        if (this.mode == 0) {
            return true;
        }
        return false;
    }

    public final void resetView() {
        Device.getInstance().handleEvent(18);
        closePopups();
        if (InputHandler.isActive()) {
            InputHandler.setMode(0);
            InputHandler.reset();
        }
        Settings.apply();
        refreshLayout(true);
        updateSoftKeys();
        super.invalidate(2359418);
    }

    public static boolean containsPoint(HitArea area, int i, int i2) {
        if (area == null || !area.contains(i, i2)) {
            return false;
        }
        return true;
    }

    public final void handleKey(int i) {
        if (this.connection.state == 4) {
            if (this.connection.processKey(i)) {
                if (i != 0) {
                    super.invalidate(112);
                    this.connection.close();
                    getCurrentTab().onToolbarHidden();
                } else {
                    getCurrentTab().onToolbarShown();
                }
                this.initialized = true;
            }
            int menuIndex = this.connection.indexOf((byte) 14);
            if (menuIndex != -1) {
                this.connection.setEnabled(menuIndex, !getCurrentTab().isMenuShown());
            }
        } else if (this.connection.state == 2 && this.connection.processKey(i)) {
            if (i != 0) {
                getCurrentTab().onToolbarHidden();
                this.connection.close();
                super.invalidate(112);
            } else {
                BrowserTab tab = getCurrentTab();
                // indexOf returns -1 when the toolbar lacks the item. Back and forward are enabled
                // only when the tab's history allows them.
                int backIndex = this.connection.indexOf((byte) 12);
                int forwardIndex = this.connection.indexOf((byte) 11);
                int menuIndex = this.connection.indexOf((byte) 14);
                if (backIndex != -1) {
                    this.connection.setEnabled(backIndex, tab.canGoBack());
                }
                if (forwardIndex != -1) {
                    this.connection.setEnabled(forwardIndex, tab.canGoForward());
                }
                if (menuIndex != -1) {
                    this.connection.setEnabled(menuIndex, !tab.isMenuShown());
                }
                // Switching the state to 4 routes later keys to the first branch above.
                this.connection.setState(4);
                setCommands(this.toolbarKey, this.fallbackKey);
                getCurrentTab().onToolbarShown();
            }
            this.initialized = true;
        }
        // The toolbar flag follows the key alone: 0 marks the toolbar shown and any other key
        // clears focusState. This happens even when processKey rejected the key.
        focusState = i == 0 ? (byte) 1 : 0;
    }

    private int findItemIndex(int i) {
        return StringUtil.findIndex(this.entries, this.activeIndex, i, true);
    }

    /**
     * While a dialog is shown the soft keys come from the dialog tab. An open input queue, then an
     * active selection, take precedence over the tab's own keys.
     */
    public final void updateSoftKeys() {
        BrowserTab tab = isTransientShowing() ? this.activePage : getCurrentTab();
        if (tab != null) {
            if (tab.isToolbarMode()) {
                // Switching between toolbar states 0 and 3 keeps the selected item.
                if (this.menuView.state == 0) {
                    byte b = this.menuView.selectedIndex;
                    setToolbarMode(true, 3);
                    selectToolbarItem(b);
                    this.initialized = true;
                }
                BrowserTab current = getCurrentTab();
                if (current != null) {
                    this.menuView.setEnabled(0, true);
                    Object[] objArr = (Object[]) this.menuView.getItem(0);
                    HtmlPage page = current.getPage();
                    // Slots 2 and 3 of the first toolbar item are replaced depending on whether
                    // the page has an active input. Otherwise it is enabled only when the tab can
                    // go back and no menu is shown.
                    if (page == null || !page.hasInput() || !page.isInputActive()) {
                        objArr[2] = new Integer(78);
                        objArr[3] = new Byte((byte) 12);
                        this.menuView.setEnabled(0, current.canGoBack() && !current.isMenuShown());
                    } else {
                        objArr[2] = new Integer(89);
                        objArr[3] = new Byte((byte) -84);
                    }
                    this.menuView.setEnabled(1, true);
                    Object[] objArr2 = (Object[]) this.menuView.getItem(1);
                    if (!current.isMenuShown()) {
                        objArr2[2] = new Integer(79);
                        objArr2[3] = new Byte((byte) 11);
                        this.menuView.setEnabled(1, current.canGoForward() && !current.isMenuShown());
                    } else {
                        objArr2[2] = new Integer(82);
                        objArr2[3] = new Byte((byte) -83);
                        objArr2[4] = new Boolean(true);
                    }
                }
                super.invalidate(8);
            } else {
                if (this.menuView.state == 3) {
                    byte b2 = this.menuView.selectedIndex;
                    setToolbarMode(true, 0);
                    selectToolbarItem(b2);
                    this.initialized = true;
                }
                if (!isToolbarShowing()) {
                    if (InputQueue.isShowing()) {
                        setCommands(InputQueue.getInstance().leftCommand, InputQueue.getInstance().rightCommand);
                    } else if (SelectionController.getInstance().isActive()) {
                        setCommands(SelectionController.getInstance().currentCommand, SelectionController.getInstance().defaultCommand);
                    } else {
                        Command2 command = tab.leftCommand;
                        Command2 command2 = tab.rightCommand;
                        // Right-key precedence, lowest to highest: the page popup, then the rename
                        // command during active input, then the form's keys. If it is still empty,
                        // a sub-frame gets cancelButton. Outside a dialog it gets backKey when
                        // history allows, and addCommand unless exactly one entry exists.
                        if (!tab.isMenuShown()) {
                            if (tab.popup == null) {
                                HtmlPage page2 = tab.getPage();
                                if (page2 != null) {
                                    if (page2.popup != null) {
                                        command = page2.popup.leftCommand;
                                        command2 = page2.popup.rightCommand;
                                    }
                                    if (page2.hasInput() && page2.isInputActive()) {
                                        command2 = this.renameCommand;
                                    }
                                    if (page2.form != null && page2.form.rightCommand != null) {
                                        command = page2.form.leftCommand;
                                        command2 = page2.form.rightCommand;
                                    }
                                    if (command2 == null) {
                                        HtmlPage framePage = tab.getFramePage();
                                        if (framePage == null || !framePage.isSubPage()) {
                                            if (!isTransientShowing()) {
                                                if (tab.canGoBack()) {
                                                    command2 = this.backKey;
                                                } else {
                                                    if (WebClient.browser.entries.size() != 1) {
                                                        command2 = this.addCommand;
                                                    }
                                                }
                                            }
                                        } else {
                                            command2 = this.cancelButton;
                                        }
                                    }
                                }
                            } else {
                                command = tab.popup.leftCommand;
                                command2 = tab.popup.rightCommand;
                            }
                        } else {
                            command = this.goBackCommand;
                            command2 = this.menuKey;
                        }
                        setCommands(command, command2);
                        super.invalidate(8);
                    }
                }
            }
        }
        refreshCommands();
    }

    public final void layoutNotice() {
        // Uses bookmarks directly, so getPreferences must have created it first. Returns early
        // unless shortcuts are enabled.
        if (!this.bookmarks.isShortcutEnabled()) {
            return;
        }
        if (this.actionMenu == null) {
            this.actionMenu = new ButtonGroup();
            this.actionMenu.setBounds(0, 0, WebClient.browser.getWidth(), WebClient.browser.getHeight());
            this.actionMenu.init();
        }
        // Any previous button is removed first, so the group never holds more than one.
        if (this.btnBottom != null) {
            this.actionMenu.remove(this.btnBottom);
            this.btnBottom = null;
        }
        this.btnBottom = new ImageItem();
        int width = WebClient.browser.getWidth() / 9;
        int width2 = WebClient.browser.getWidth() / 9;
        Image image = ResourceCache.getImage(54);
        this.btnBottom.setPadding(0, 0, 0, 0);
        this.btnBottom.image = image;
        this.btnBottom.listener = this;
        if (Device.isTouchDevice()) {
            int color = StringUtil.blendColor(Settings.colors[422], 671088640);
            int pressedColor = StringUtil.blendColor(color, 335544320);
            this.btnBottom.color = color;
            this.btnBottom.pressedColor = pressedColor;
            // On touch devices the button is a ninth of the canvas width square, 10 pixels from
            // the right edge. For example, on 240x320: size 26, x 204, y = 320 - 20 - 34 - 26 - 1
            // = 239.
            this.btnBottom.setBounds((WebClient.browser.getWidth() - 10) - width, (WebClient.browser.getHeight() - 20) - (WebClient.browser.getWidth() / 7) - width2 - 1, width, width2);
        } else {
            this.btnBottom.color = 16777216;
            // Without touch, the button is centred by the image width and sits 3 pixels above the
            // bottom.
            this.btnBottom.setBounds((WebClient.browser.getWidth() - image.getWidth()) / 2, WebClient.browser.getHeight() - image.getHeight() - 3, width, width2);
        }
        this.actionMenu.add(this.btnBottom);
    }
}
