package unnamed;

import cn.uc.application.app.WebClient;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Main browser screen. Manages the open tabs, menus, panels and
 * the painting of the browser UI.
 * <p>
 * The browser's main screen. It routes raw key events, LCDUI command callbacks and numeric action
 * ids to the current tab, the input queue and the download manager. Screens opened from here push
 * the screen to return to onto backStack.
 * <p>
 * Screen that owns the browser tabs in entries, with activeIndex marking the current one, and
 * routes menu and list commands to the actions below. Most actions end with the same
 * markDirty(2359418) call.
 * <p>
 * Also: SMS and anchor links, local pages, the download and save forms,
 * and the tiled background painting; soft keys, popup menu, tool buttons and key handling.
 */
public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener {
    public int lastMode = -1;
    /** Cleared after each paint. */
    public Vector history = new Vector(3);
    /**
     * Reset to 0 on every key handled by handleBack.
     */
    public byte mode = 0;
    private int layoutFlag = 0;
    /** WebClient MIDlet instance. */
    public WebClient webClient = null;
    /** Display instance. */
    public Display display = null;
    private byte downloadState = -1;
    /** Index of the currently active tab. */
    public byte activeIndex = -1;
    /** List of tab entries. */
    public Vector entries = new Vector(4);
    /** Font used for tab titles. */
    public static byte uiFont = -1;
    /** Font used for popup messages. */
    private int noticeFont = 0;
    /** Set to 1 when the font changed after it was first set. */
    public byte flags2;
    /**
     * Layout code set by updateSettings from orientation and Settings.altLayout.
     */
    public static byte flags3 = 0;
    public static int[] colorTable = null;
    public static int[] heights = null;
    // 1 while the toolbar is shown, 2 while a dialog is shown
    public static byte focusState = 0;
    public static byte loadState = 0;
    public static byte menuMode = 0;
    /**
     * 16777215 is 0xFFFFFF.
     */
    public static int defaultColor = 16777215;
    private String defaultTitle;
    public Menu rootMenu = null;
    public Menu currentFrame = null;
    private Menu bottomButton = null;
    private Menu barMenu = null;
    public Vector commands = null;
    public byte[] frameOrder = null;
    static boolean suspended = false;
    /**
     * Page given to tabs created with mode 0 or 3.
     */
    public static HtmlPage waitingForm = null;
    public static String pendingText = "";
    /**
     * Screens to return to after a secondary screen closes. Handlers that open a screen push here,
     * and the handler that closes it pops the same entry, so pushes and pops must stay paired.
     */
    public Stack backStack = new Stack();
    private static long lastCheckTime = 0L;
    private static boolean busy2 = false;
    public Hashtable frameIcons = null;
    public Image[] icons = new Image[25];
    public int iconCount = 0;
    public int currentIndex = 0;
    public int[] margins = new int[2];
    /** Time in ms the last page paint took. */
    public short paintTime = 0;
    /** Time of the last paint that redrew the content. */
    public static long lastFullPaintTime = 0;
    private boolean active = false;
    public static boolean showIntroMenu = true;
    public static boolean repaintEnabled = true;
    public static boolean drawingEnabled = false;
    public static long startTime;
    /** Start time of the current paint. */
    public static long elapsedTime;
    public Command2 goBackCommand = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 backButton = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 cancelButton = new Command2(ResourceCache.getString(328), (short) -1);
    public Command2 contextKey = new Command2(ResourceCache.getString(45), (short) -1);
    public Command2 backCommand;
    public Command2 stopCommand = new Command2(ResourceCache.getString(322), (short) -88);
    public Command2 clearCommand;
    public Command2 extraCommand;
    public Command2 deleteCommand;
    public Command2 backCommand2;
    public Command2 backKey;
    public Command2 addCommand;
    private Command2 dialogLeftKey;
    private Command2 dialogRightKey;
    public Command2 renameCommand;
    private Command goCommand;
    public Command2 dismissKey;
    public Command2 backMenu;
    public Command2 closeCommand;
    public Command2 backButton2;
    public Command2 helpCommand;
    public Command2 reloadCommand = null;
    public Command2 zoomAction = null;
    public Command2 loadImagesCommand = null;
    public Command2 leftCommand;
    public Command2 rightCommand;
    public Command2 menuCommand;
    public Command2 selectCommand;
    public Command2 linkCommand;
    public Command2 nextCommand;
    public Command2 prevCommand;
    private Command sendCommand;
    public Command openCommand;
    private Command formOkCommand;
    private Command loadCommand;
    private Command confirmCommand;
    private Command downCommand;
    private Command applyRefreshFlagsCommand;
    public Command searchHistoryCommand;
    public Command okCommand;
    public Command saveTextCommand;
    public Command clearTextCommand;
    public Command savedTextsCommand;
    private Command savedTextsAltCommand;
    public Command cancelCommand;
    private Command cancelAltCommand;
    private Command formCancelCommand;
    private Command clearAllCommand;
    public Command doneCommand;
    public Command command326i = new Command(ResourceCache.getString(326), Command.OK, 2);
    // Tint levels of the background, indexed by Settings.theme.
    private static int[] levelOffsets = {0, 51, 102, 153, 204};
    public ButtonGroup menuBar;
    /** Set when the layout must be redone before the next paint. */
    private boolean initialized;
    /** Key code of the pending action. */
    private int pendingKey = 0;
    /** Kind of the pending action; 0 for none. */
    public byte pendingActionKind = 0;
    /** Counts the pending actions set so far. */
    public int pendingActionCount = 0;
    public boolean inputActive = false;
    public boolean busy = false;
    private int scrollDelta = 0;
    private int savedScroll = 0;
    private boolean scrollAtTop = true;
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
    private static char[][] noticeLines = null;
    /** Vertical position of the popup message. */
    private int noticeY = 0;
    public NaviCache naviCache = null;
    public static byte pendingAction = 0;
    public static short selectedRow = -1;
    public static short selectedColumn = -1;
    public static int[] cachedScroll = {0, 0};
    /** Page hash and version (HtmlPage.pageOffset) of the page BrowserTab painted last, with cachedScroll. */
    public int cachedPageHash = 0;
    public int cachedPageVersion = 0;
    /** Set by BrowserTab while a frame is painted through its off-screen buffer. */
    public static boolean bufferedPaint = false;
    /** Cursor and overlay rectangles {x, y, w, h} that BrowserTab keeps out of (or adds to) the dirty regions. */
    public static int[] cursorRect = null;
    public static int[] overlayRect = null;
    /** Scroll bar rectangles {x, y, w, h} of the last painted page (HtmlPage). */
    public static int[] verticalBar = null;
    public static int[] horizontalBar = null;
    /** Loading indicator state drawn by HtmlPage: animation step and the cached label size (-1 = not measured). */
    public static byte loadingFrame = 0;
    public static short loadingTextWidth = -1;
    public static short loadingTextHeight = 0;
    /** Time of the last scroll animation step (BrowserTab). */
    public static long lastFrameTime = 0L;
    /** Set by BrowserTab when a key changed the input or the layout. */
    public static boolean inputDirty = false;
    public static boolean layoutDirty = false;
    /** Server settings read by PageLoader (config packet children 2 and 3). */
    public static String delaySetting = null;
    public static String retrySetting = null;
    /** Version of the language pack and its start text, read by ResourceCache. */
    public static short packVersion = 0;
    public static String startText = null;
    /**
     * While non-empty, its top is the current page and the tab bar is not painted.
     */
    public Stack navStack = new Stack();
    /** Overlay panel. */
    public BrowserTab activePage;
    private byte clearBrowsedFlag = -1;
    private byte pendingArg = -1;
    private Object pendingData = null;
    private byte secondaryCommandType = -1;
    private byte secondaryArg = -1;
    private Object secondaryData = null;
    private static int startTick;
    private static int maxHeight;
    public static int baseTick;
    public static String lastUrl = "";
    public static String lastTitle = "";
    public static String lastCookie = "";
    public static String lastReferer = "";
    public static String cookieHeader = "";
    public static String platformName = "java";
    public static String httpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String authPrefix = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String cookieHeader2 = "";
    public static String lastUrlText = "";
    public static String currentUrl = "";
    public static String lastHostText = "";
    public static String lastPathText = "";
    public static boolean secureMode = false;
    public static byte connectType = 0;
    public static String appId = "352";
    public static String buildCode = "84";
    public static String productName = "WebNavi";
    public static String productVersion = "3.1";
    public static String defaultLanguage = "en-us";
    public static String buildType = "release";
    public static String pendingUrl = null;
    private static String defaultBrowserType = "GJ";
    public static String channelCode = "GJ";
    public static String browserMode = "WWW";
    public static String clientVersion = "8.6.0.199";
    public static short languageCode = 1033;
    // Maximum number of entries kept in the recent pages list
    private static byte historyLimit = 20;
    /**
     * Cleared at the start of every paint.
     */
    public static boolean enableCache = true;
    private static String startPageCommand;
    private static String startSearchCommand;
    private static String nullCommand;
    public SearchPanel searchPanel;
    public HitArea toolbar;
    public ProgressBar progressBar;
    private ImageItem btnLeft;
    private ImageItem btnMiddle;
    private ImageItem btnRight;
    private ImageItem btnBottom;
    public ButtonGroup actionMenu;
    /** Tab bar mode: 0 shows titles, 1 shows bars only. */
    public byte displayMode = 2;
    private byte savedViewMode = 2;
    /**
     * Picks the alternate style for the active tab label.
     */
    private boolean shiftActive = false;
    /**
     * Font height of uiFont plus 5, set by updateSettings.
     */
    private static short baseOffset;
    /** Width of the tab bar. */
    private short tabBarWidth;
    /** Height of the tab bar. */
    public short tabBarHeight;
    /**
     * Placed below the tab bar only in displayMode 0.
     */
    public HitArea addressBar;
    public static boolean pendingExit;
    private byte savedLeftIndex = 2;
    /** Width of the page area. */
    public short pageWidth;
    /** Height of the page area. */
    public short viewHeight;
    /**
     * Anchored to the screen bottom. While its state is 0, its height is taken out of the page
     * area.
     */
    public HitArea bottomBar;
    private short savedPopupIndex;

    // Internal command URLs handled by the browser itself
    static {
        startPageCommand = "startpage";
        startSearchCommand = "startpage_search";
        nullCommand = "null";
        startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
        startSearchCommand = new StringBuffer().append("http://command/command=").append(startSearchCommand).toString();
        nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
        pendingExit = false;
    }

    /**
     * This tests the bit with value 2 in loadState.
     */
    public static boolean isFlagSet() {
        return StringUtil.hasFlag(loadState, 2);
    }

    public BrowserScreen2(WebClient client) {
        this.webClient = client;
        this.display = client.display;
        this.naviCache = new NaviCache(this);
    }

    /**
     * These calls replace the objects set up by the field initializers, so strings are looked up
     * again after a locale change. In MIDP, command type 4 is OK, 3 is CANCEL and 2 is BACK.
     */
    public final void initCommands() {
        defaultTitle = ResourceCache.getString(159);
        goBackCommand = new Command2(ResourceCache.getString(321), (short) -1);
        quaternaryKey = new Command2(ResourceCache.getString(322), (short) -1);
        stopCommand = new Command2(ResourceCache.getString(322), (short) -88);
        cancelButton = new Command2(ResourceCache.getString(328), (short) -1);
        contextKey = new Command2(ResourceCache.getString(45), (short) -1);
        backCommand = new Command2(ResourceCache.getString(329), (short) -1);
        clearCommand = new Command2(ResourceCache.getString(322), (short) -1);
        extraCommand = new Command2(ResourceCache.getString(323), (short) -1);
        deleteCommand = new Command2(ResourceCache.getString(325), (short) -1);
        backCommand2 = new Command2(ResourceCache.getString(322), (short) -1);
        backKey = new Command2(ResourceCache.getString(325), (short) 12);
        addCommand = new Command2(ResourceCache.getString(336), (short) -1);
        dialogLeftKey = new Command2(ResourceCache.getString(326), (short) -1);
        dialogRightKey = new Command2(ResourceCache.getString(322), (short) -1);
        renameCommand = new Command2(ResourceCache.getString(331), (short) -84);
        goCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        dismissKey = new Command2(ResourceCache.getString(322), (short) -1);
        backMenu = new Command2(ResourceCache.getString(326), (short) -1);
        closeCommand = new Command2(ResourceCache.getString(326), (short) -1);
        backButton2 = new Command2(ResourceCache.getString(326), (short) -1);
        homeCommand = new Command2(ResourceCache.getString(326), (short) -1);
        submitCommand = new Command2(ResourceCache.getString(326), (short) -1);
        linkCommand = new Command2(ResourceCache.getString(326), (short) -1);
        nextCommand = new Command2(ResourceCache.getString(322), (short) -1);
        prevCommand = new Command2(ResourceCache.getString(430), (short) -1);
        menuCommand = new Command2(ResourceCache.getString(288), (short) -1);
        selectCommand = new Command2(ResourceCache.getString(327), (short) -1);
        sendCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        openCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        formOkCommand = new Command(ResourceCache.getString(330), Command.OK, 1);
        loadCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        confirmCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        downCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        applyRefreshFlagsCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        searchHistoryCommand = new Command(ResourceCache.getString(339), Command.OK, 3);
        saveTextCommand = new Command(ResourceCache.getString(294), Command.OK, 3);
        clearTextCommand = new Command(ResourceCache.getString(337), Command.OK, 3);
        savedTextsCommand = new Command(ResourceCache.getString(338), Command.OK, 3);
        savedTextsAltCommand = new Command(ResourceCache.getString(338), Command.CANCEL, 1);
        cancelCommand = new Command2(ResourceCache.getString(322), (short) -1, Command.CANCEL, 99);
        cancelAltCommand = new Command(ResourceCache.getString(322), Command.OK, 99);
        formCancelCommand = new Command(ResourceCache.getString(325), Command.BACK, 1);
        clearAllCommand = new Command(ResourceCache.getString(326), Command.OK, 1);
        doneCommand = new Command(ResourceCache.getString(322), Command.CANCEL, 2);
        command326i = new Command(ResourceCache.getString(326), Command.OK, 2);
        if (Device.isTouchMode()) {
            DeviceInfo.getInstance().setKeyLabel(42, ResourceCache.getString(9));
            DeviceInfo.getInstance().setKeyLabel(-9, ResourceCache.getString(108));
        }
    }

    public final void initScreen() {
        // The commands and the root menu are made once, from the strings loaded before the screen
        // exists and before any tab: a tab keeps the command objects it was given (BrowserTab
        // compares them by identity), so they are not made again later.
        initCommands();
        createRootMenu();
        if (!Device.hasCommandKeys()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        markDirty(2359418);
        Device device = Device.getInstance();
        if (this.hasPointerEvents()) {
            device.setFeature(Device.TOUCH);
            TouchHandler.getInstance();
        }
        // Two alpha levels means the display can show only fully opaque or fully transparent
        // pixels.
        if (this.display.numAlphaLevels() <= 2) {
            device.setFeature(Device.NO_ALPHA);
        } else if (Device.isLimitedModel() && !Device.isExcludedModel()) {
            device.setFeature(Device.LIMITED);
        }
        // Feature 15 is also set for any model that is not fully supported, whatever the branch
        // above decided.
        if (!Device.isFullySupported()) {
            device.setFeature(Device.LIMITED);
        }
        if (this.webClient.darkTheme && Device.isTouchMode()) {
            Settings.displayStyle = 1;
        }
        this.updateSettings();
        // initLayout must run before the first layout pass.
        layoutScreen(true);
    }

    private void layoutScreen(boolean animate) {
        this.tabBarWidth = (short) WebClient.browser.getWidth();
        // The view mode is 0 only when flags3 is 0; any other value gives 2.
        this.setViewMode(flags3 == 0 ? 0 : 2);

        // The existing menu is reused and cleared so that a relayout does not add its items twice.
        if (this.addressBar == null) {
            this.addressBar = new HitArea(this, 1, 2);
        } else {
            this.addressBar.clear();
        }
        this.addressBar.addItem(4, ResourceCache.getString(36), 2);
        this.addressBar.addItem(3, ResourceCache.getString(39), 5);
        if (Device.isTouchMode()) {
            this.addressBar.addItem(2, new Integer(86), -85);
        }

        this.addressBar.setWidth(WebClient.browser.getWidth());
        // The bar is the font height plus 10, with 2 more in touch mode, so a 16-pixel font gives
        // 26 or 28.
        int height = StringUtil.fontHeight(uiFont) + 10 + (Device.isTouchMode() ? 2 : 0);
        this.addressBar.setHeight(height);
        // The left mode is 0 when flags3 is 0 or 4, and 2 otherwise.
        this.setLeftMode(flags3 == 4 || flags3 == 0 ? 0 : 2);
        this.buildPopup(animate, Device.isTouchMode() ? 3 : 0);

        this.pageWidth = (short) WebClient.browser.getWidth();
        // The bar height is subtracted only when bottomBar sits at position 0. bottomBar must
        // already be set by this point, since it is dereferenced without a check.
        this.viewHeight = (short) (WebClient.browser.getHeight() - (this.bottomBar.mode == 0 ? this.bottomBar.getHeight() : 0));

        BrowserTab curPage = this.currentPage();
        // In wide mode the page at activeIndex is sized instead of the current page.
        if (hasOpenPopups()) {
            curPage = this.pageAt(this.activeIndex);
        }
        if (curPage != null) {
            curPage.setOriginY(this.getTotalOffset());
            // The page starts below the total offset and gets the rest of the view height. For
            // example, 300 minus 40 gives an extent of 260.
            curPage.setExtentY(this.viewHeight - this.getTotalOffset());
        }

        // The toolbar area is recreated on every layout so that its width follows the current
        // canvas width.
        if (Device.isTouchMode()) {
            this.toolbar = new HitArea(this, 4, 5);
            this.toolbar.addItem(80, null, 102);
            this.toolbar.addItem(90, null, -104);
            this.toolbar.addItem(84, null, 14);
            this.toolbar.addItem(83, null, -100);
            this.toolbar.addItem(85, null, -127);
            this.toolbar.addItem(81, null, 88);

            this.toolbar.setWidth(WebClient.browser.getWidth());
            this.toolbar.setHeight(StringUtil.fontHeight(uiFont) + 2 + 15);
        } else {
            this.toolbar = new HitArea(this, 2, 9);
            this.toolbar.addItem(80, ResourceCache.getString(428), 102);
            this.toolbar.addItem(81, ResourceCache.getString(432), 88);
            this.toolbar.addItem(90, ResourceCache.getString(273), -104);
            this.toolbar.addItem(78, ResourceCache.getString(280), 12);
            this.toolbar.addItem(88, ResourceCache.getString(340), 1);
            this.toolbar.addItem(79, ResourceCache.getString(349), 11);
            this.toolbar.addItem(83, ResourceCache.getString(465), -100);
            this.toolbar.addItem(84, ResourceCache.getString(466), 14);
            this.toolbar.addItem(85, ResourceCache.getString(274), -127);

            // Without touch the area is 12 pixels narrower than the canvas and has a fixed height
            // of 120.
            this.toolbar.setWidth(WebClient.browser.getWidth() - 12);
            this.toolbar.setHeight(120);
        }

        // On screens taller than 220 pixels this is two fifths of the height (320 gives 128);
        // otherwise it is half (200 gives 100).
        startTick = WebClient.browser.getHeight() > 220 ? (WebClient.browser.getHeight() << 1) / 5 : WebClient.browser.getHeight() >> 1;
        maxHeight = this.viewHeight;
        // baseTick is the font height plus 6, with 11 more in touch mode.
        baseTick = StringUtil.fontHeight(uiFont) + 6 + (Device.isTouchMode() ? 11 : 0);
        // The start page's panel bar is as high as the tab bar.
        BrowserTab.frameBarDefaultHeight = (byte) baseTick;

        this.progressBar = new ProgressBar();
        // The progress bar is a full-width strip 3 pixels high at the top edge.
        this.progressBar.setBounds(0, 0, WebClient.browser.getWidth(), 3);
        this.progressBar.color = Settings.colors[18];
        if (this.naviCache.isAvailable() || flags3 == 1) {
            this.actionMenu = new ButtonGroup();
            this.actionMenu.setBounds(0, 0, WebClient.browser.getWidth(), WebClient.browser.getHeight());
            this.actionMenu.reset();
        }

        this.layoutNotice();

        // The bottom buttons exist only when flags3 is 1. For any other value they are detached
        // from actionMenu first, so no stale items remain when the screen is laid out again.
        if (flags3 != 1) {
            if (this.actionMenu != null) {
                this.actionMenu.remove(this.btnLeft);
                this.actionMenu.remove(this.btnRight);
                this.actionMenu.remove(this.btnMiddle);
            }
            this.btnLeft = null;
            this.btnRight = null;
            this.btnMiddle = null;
        } else {
            // actionMenu is never null on this path, because it is created above whenever flags3
            // is 1.
            int left = StringUtil.blendColor(Settings.colors[422], 671088640);
            int right = StringUtil.blendColor(left, 335544320);
            // The buttons are square at one seventh of the width, so a 240-pixel screen gives 34
            // by 34, placed 20 pixels above the bottom edge.
            int buttonWidth = WebClient.browser.getWidth() / 7;
            int buttonHeight = WebClient.browser.getWidth() / 7;
            this.btnLeft = new ImageItem();
            Image img = ResourceCache.getImage(78);
            this.btnLeft.setBounds(10, WebClient.browser.getHeight() - 20 - buttonHeight, buttonWidth, buttonHeight);
            this.btnLeft.setMargins(0, 0, 0, 0);
            this.btnLeft.color = left;
            this.btnLeft.pressedColor = right;
            this.btnLeft.icon = img;
            this.btnLeft.focusable = false;
            this.btnLeft.listener = this;
            this.btnRight = new ImageItem();
            Image img2 = ResourceCache.getImage(82);
            // btnRight gets the same bounds as btnLeft and is not added to actionMenu; only the
            // left and middle buttons are added.
            this.btnRight.setBounds(10, WebClient.browser.getHeight() - 20 - buttonHeight, buttonWidth, buttonHeight);
            this.btnRight.setMargins(0, 0, 0, 0);
            this.btnRight.color = left;
            this.btnRight.pressedColor = right;
            this.btnRight.icon = img2;
            this.btnRight.focusable = false;
            this.btnRight.listener = this;
            this.btnMiddle = new ImageItem();
            Image img3 = ResourceCache.getImage(87);
            this.btnMiddle.color = left;
            this.btnMiddle.pressedColor = right;
            this.btnMiddle.setMargins(0, 0, 0, 0);
            this.btnMiddle.icon = img3;
            this.btnMiddle.listener = this;
            // The middle button is aligned 10 pixels from the right edge, mirroring the left
            // button's 10-pixel inset.
            this.btnMiddle.setBounds(WebClient.browser.getWidth() - 10 - buttonWidth, WebClient.browser.getHeight() - 20 - buttonHeight, buttonWidth, buttonHeight);
            this.btnMiddle.focusable = false;
            this.actionMenu.add(this.btnLeft);
            this.actionMenu.add(this.btnMiddle);
        }
        // This flag is set only after every layout object has been rebuilt.
        this.initialized = true;
        if (Device.isTouchMode()) {
            DeviceInfo.getInstance().apply();
        }
    }

    /**
     * Every failure is swallowed here, so a partial start leaves the fields that were already set
     * and never reaches progress 99.
     */
    public final void startBrowser(boolean reloadConfig, boolean full) {
        try {
            NavLinkList.getInstance().loadState();
            // The web info is read from the bundled /data resource only when no saved copy loads.
            // It is then saved so that later starts skip this step.
            if (!NaviCache.loadWebInfo()) {
                byte[] webInfo = StringUtil.readResource("/data", WebClient.instance);
                Device.getInstance();
                pendingUrl = Device.getValue("m_ch", webInfo);
                Device.getInstance();
                channelCode = Device.getValue("btype", webInfo);
                Device.getInstance();
                browserMode = Device.getValue("bmode", webInfo);
                Device.getInstance();
                String id = Device.getValue("bid", webInfo);
                // appId keeps its built-in value unless the resource supplies one, while
                // channelCode and browserMode fall back to defaults when absent.
                if (id != null) appId = id;
                if (channelCode == null) channelCode = defaultBrowserType;
                if (browserMode == null) browserMode = "WWW";
                NaviCache.saveWebInfo();
            }

            this.commands = new Vector();
            // The start entries (navigation, downloads, favourites) that the start form lists.
            buildStartEntries();
            setProgress(3);

            // waitingForm is static, so it is built once and shared by every instance.
            if (waitingForm == null) {
                waitingForm = HtmlPage.create();
                waitingForm.setUpdateFlag(1);
                waitingForm.setUpdateFlag(9);
                waitingForm.setContextType(1);
                waitingForm.setUrl("ext:waiting");
                waitingForm.layoutPass();
                waitingForm.addRenderFlags(8);
                waitingForm.hideHeader();
                waitingForm.endLayoutPass();
            }

            markDirty(2359418);
            StringUtil.setup(this, full);
            InputHandler.apply();
            boolean localeChanged = false;

            // The locale comes from the forced setting first, then from the platform property when
            // no locale is stored. A client version change also counts as a locale change.
            if (StringUtil.isNotEmpty(Settings.forcedLocale)) {
                Settings.locale = Settings.forcedLocale;
                localeChanged = true;
            } else if (StringUtil.isEmpty(Settings.locale)) {
                Settings.locale = StringUtil.getProperty("microedition.locale");
                localeChanged = true;
            } else if (!NaviCache.savedVersion.equals(clientVersion)) {
                localeChanged = true;
            }
            if (localeChanged) {
                // The cached resource data is dropped so that strings for the new locale are
                // loaded.
                Asset res = (Asset) getPreferences().items.get("uc_resource");
                if (res != null) res.value = null;
            }
            // This fallback also covers the platform property returning nothing.
            if (StringUtil.isEmpty(Settings.locale)) {
                Settings.locale = "en-us";
            }
            defaultLanguage = Settings.locale;
            // The first tab shows the start form (WebClient marks its page once startBrowser returns).
            if (this.entries.size() == 0) {
                addPage();
            }
            // The service tick (onTick) runs every 10 s for the life of the MIDlet.
            new Timer().schedule(new Cancelable(2, this), 10000L, 10000L);

            // The preferences are reinitialised when a reload is requested, the locale changed, a
            // reset is required or fewer than two cached items exist. This path returns early and
            // skips the warm-up task and loadPending.
            if ((reloadConfig || localeChanged || Settings.resetRequired || getPreferences().items.size() < 2)
                    && webClient != null && webClient.mainScreen.mode != -1) {
                naviCache.expireDefaultUrl();
                naviCache.ensureInitializedWith(true, true);
                return;
            }

            if (Device.needsWarmup()) {
                Cancelable c = new Cancelable(null);
                c.action = 7;
                c.start();
            }
            naviCache.loadPending(false);
            setProgress(99);
        } catch (Throwable e) {
        }
    }

    public final void showNotify() {
        try {
            pendingActionKind = 0;
            releaseDisplay();
            markDirty(2359418);
        } catch (Throwable e) {
        }
    }

    /**
     * The pending count is reset, and layout runs without animation before the full screen is
     * invalidated.
     */
    public final void sizeChanged(int width, int height) {
        Cancelable.pendingCount = 0;
        layoutScreen(false);
        refreshLayout();
        markDirty(2359418);
    }

    /**
     * This does nothing when the client or main screen is not yet set; the same applies to setTask
     * and setStatus.
     */
    public final void setProgress(int value) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.setState(value);
        }
    }

    public final void setTask(Cancelable task) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.task = task;
        }
    }

    public final void setStatus(byte status) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.statusCode = status;
        }
    }

    public final BrowserTab openPage(HtmlPage page, byte flags) {
        return pushPage((byte) 2, page, flags);
    }

    /**
     * Three or more existing entries are kept as they are. A shorter list is cleared and rebuilt,
     * so entries are never duplicated.
     */
    public final void buildStartEntries() {
        try {
            if (this.commands == null) {
                this.commands = new Vector();
            } else {
                if (this.commands.size() >= 3) {
                    return;
                }
                this.commands.removeAllElements();
            }
            this.currentFrame = null;
            this.currentFrame = new Menu(-124);
            Image navImage = ResourceCache.getImage(9);
            String naviCaption = "ext:lp:lp_navi";
            HtmlPage naviPage = HtmlPage.create();
            naviPage.pageFlags |= 4;
            buildNaviMenu(naviPage);
            // Each entry is an array of {id, image, page}, and the other methods look entries up
            // by the id in slot 0.
            Object[] naviEntry = new Object[]{naviCaption, navImage, naviPage};
            this.commands.addElement(naviEntry);
            // Each menu item stores the vector index of the entry just added, taken as size minus
            // 1 after addElement.
            this.currentFrame.addItem(ResourceCache.getString(272), (byte) (this.commands.size() - 1));

            Image dlImage = ResourceCache.getImage(77);
            HtmlPage dlPage = HtmlPage.create();
            dlPage.setUrl("ext:lp:lp_dw_manager");
            dlPage.pageFlags |= 4;
            dlPage.setUpdateFlag(9);
            dlPage.setUpdateFlag(1);
            this.currentPage();
            BaseScreen2 downloader = new Downloader(this, (byte) 0);
            this.downloadState = 0;
            downloader.attach(dlPage);
            dlPage.setMenuView(downloader);
            Object[] dlEntry = new Object[]{"ext:lp:lp_dw_manager", dlImage, dlPage};
            this.commands.addElement(dlEntry);
            this.currentFrame.addItem(ResourceCache.getString(296), (byte) (this.commands.size() - 1));

            Image favImage = ResourceCache.getImage(10);
            String favCaption = "ext:lp:lp_favor";
            HtmlPage favPage = HtmlPage.create();
            favPage.setUrl(favCaption);
            favPage.pageFlags |= 4;
            BookmarkScreen bookmarkScreen = new BookmarkScreen(this, null, 4);
            bookmarkScreen.attach(favPage);
            favPage.setMenuView(bookmarkScreen);
            Object[] favEntry = new Object[]{favCaption, favImage, favPage};
            this.commands.addElement(favEntry);
            this.currentFrame.addItem(ResourceCache.getString(1), (byte) (this.commands.size() - 1));
            this.buildRowOrder();
        } catch (Exception e) {
        }
    }

    // Orders the entries outward from the middle slot: centre, then alternately below and above it
    public final void buildRowOrder() {
        // The table is rebuilt whenever its length differs from the entry count. Because it is
        // never shorter than five, a list with fewer than five entries never matches, so every
        // call rebuilds it.
        if (this.frameOrder == null || this.frameOrder.length != this.commands.size()) {
            // At least five slots are kept even with fewer entries, so the outward spread always
            // has room on both sides of the middle.
            int t = Math.max(this.commands.size(), 5);
            this.frameOrder = new byte[t];
            int m = t >> 1;
            for (int i = 0; i < this.frameOrder.length; i++) {
                // For t = 5 and m = 2 this gives data = {3, 1, 0, 2, 4}. For t = 6 and m = 3 it
                // gives {5, 3, 1, 0, 2, 4}, so every index from 0 to t - 1 is written exactly
                // once.
                this.frameOrder[m + (i + 1 >> 1) * ((i & 1) == 1 ? -1 : 1)] = (byte) i;
            }
        }
    }

    public final HtmlPage createStartForm() {
        HtmlPage sf = HtmlPage.createWithContext(2, 4);
        sf.setUpdateFlag(1);
        sf.setUpdateFlag(9);
        sf.setUrl("ext:startpage");
        // The start form shares this vector rather than copying it, so later changes to the
        // entries show in the form.
        sf.frames = this.commands;
        // A frame set: the tab shows the selected panel ({key, icon, page}) under the frame bar.
        sf.frameType = 1;
        sf.pageFlags = 1;
        // The bar's cells walk outward from the first one, so the middle cell holds entry 0.
        sf.firstVisibleFrame = this.frameOrder[0];

        return sf;
    }

    /**
     * Only the first favourites entry with a page is considered. When its page has no popup,
     * nothing is refreshed.
     */
    public final void refreshFavorites(boolean forceReload) {
        int c = this.commands.size();
        String id = "ext:lp:lp_favor";
        for (int i = 0; i < c; ++i) {
            Object[] obs = (Object[]) this.commands.elementAt(i);
            if (!id.equals((String) obs[0]) || obs[2] == null)
                continue;
            HtmlPage page = (HtmlPage) obs[2];
            if (page.menuView != null) {
                BookmarkScreen bookmarkScreen = (BookmarkScreen) page.menuView;
                if (forceReload) {
                    BookmarkScreen.reload();
                }
                bookmarkScreen.reloadCurrent();
                return;
            }
            break;
        }
    }

    /**
     * This returns the index of the first entry whose id matches, or -1 when page is null or
     * nothing matches. commandId must not be null.
     */
    public final int findItemIndex(String commandId, HtmlPage page) {
        if (page == null) {
            return -1;
        }
        int count = this.commands.size();
        int index = -1;
        Object[] oA = null;
        for (int i = 0; i < count; ++i) {
            Object[] o = (Object[]) this.commands.elementAt(i);
            if (commandId.equals((String) o[0])) {
                oA = o;
                index = i;
                break;
            }
        }
        if (oA != null && oA[2] != null) {
            // A different page replaces the stored one and the old page is disposed. An entry
            // whose page slot is null is left unchanged, but its index is still returned.
            if (page != oA[2]) {
                ((HtmlPage) oA[2]).releaseAll();
                oA[2] = null;
                oA[2] = page;

                page.setUpdateFlag(9);
            }
        }
        return index;
    }

    private void showFirstMenu() {
        Menu filter = new Menu(1);
        buildMenu(filter, new int[]{35, 64, 38, 99, 54, 40, 101});
        currentPage().showPopup(filter, null, -1);
        markDirty(2359418);
    }

    private void showTabsMenu() {
        Menu filter = new Menu(4);
        int total = this.entries.size();
        // Open tabs are listed only when there is more than one, with a divider before the fixed
        // items. A tab without a title gets a default label.
        if (total > 1) {
            for (int i = 0; i < total; ++i) {
                String label = ((BrowserTab) this.entries.elementAt(i)).getCurrentItem().getTitle();
                if (StringUtil.isEmpty(label)) {
                    label = ResourceCache.getString(154);
                }
                filter.addItem(label, 98);
            }
            filter.addDivider();
        }
        buildMenu(filter, new int[]{23, 24, 25});
        BrowserTab tab = this.currentPage();
        WebClient.browser.getWidth();
        tab.showPopup(filter, null, 0);
        this.markDirty(2359418);
    }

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
                    sub.addItem(ResourceCache.getString(319), 89);
                    sub.addItem(ResourceCache.getString(295), 91);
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
                    sub.addItem(ResourceCache.getString(293), 41);
                    sub.addItem(ResourceCache.getString(303), 81);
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
        rootMenu = new Menu(0);
    }

    private final void updateSettings() {
        if (uiFont != StringUtil.defaultFont) {
            if (uiFont != -1) { // font changed after it was first set
                flags2 = 1;
            }

            uiFont = StringUtil.defaultFont;
        }

        noticeFont = StringUtil.messageFont;
        // Example: a 16 px font gives 21.
        baseOffset = (short) (StringUtil.fontHeight(uiFont) + 5);
        // 0 is portrait, 2 portrait with the alt layout, 4 landscape, 1 landscape with the alt
        // layout.
        flags3 = Device.isLandscape() ? (Settings.altLayout ? (byte) 1 : (byte) 4) : (Settings.altLayout ? (byte) 2 : (byte) 0);
    }

    /**
     * Marks the layout as out of date, so it is redone on the next paint.
     */
    public final void refreshLayout() {
        initialized = true;
    }

    /**
     * After a frame with no pending key: requests another frame while repaint requests made
     * during painting are still pending.
     */
    private void flushPending() {
        if (this.dirtyFlags != 0) {
            repaint();
        }
    }

    /** True while the periodic service request sent by onTick is outstanding. */
    public static boolean isSuspended() {
        return suspended;
    }

    /** Hides the open menus of the current tab (its page menu and popup menu). */
    public final void closeMenu() {
        currentPage().hideAllMenus();
    }

    /** Brings the soft keys up to date with the current tab and redraws the whole screen. */
    public final void updateView() {
        updateSoftKeys();
        markDirty(2359418);
    }

    /** Closes every page opened by createPage, top of the navigation stack first. */
    public final void closePopups() {
        while (hasOpenPopups()) {
            removePage((BrowserTab) navStack.peek());
        }
    }

    private void layoutAll(boolean force) {
        // Runs only after markPending or selectPage, or when forced. The flag is cleared before
        // the work, so a request made during layout triggers another pass.
        if (!initialized && !force)
            return;
        initialized = false;
        int y = 0;
        // The address bar sits below the tab bar only when titles are shown (displayMode 0).
        if (displayMode == 0) {
            y = 0 + tabBarHeight;
        }

        if (addressBar.state == 0) {
            if (addressBar.state == 0) addressBar.measure();
            addressBar.setX(0);
            addressBar.setY(y);
        }

        // The menu bar must be measured and placed before the toolbar area, which is positioned
        // from its y.
        if (bottomBar.state == 0) {
            bottomBar.measure();
            bottomBar.setX(0);
            bottomBar.setY(WebClient.browser.getHeight() - bottomBar.getHeight());
        }

        if (toolbar.state == 0) {
            // In landscape the area is flush left, directly above the menu bar. In portrait it is
            // inset 6 px with a 3 px gap.
            if (Device.isLandscape()) {
                toolbar.setX(0);
                toolbar.setY(bottomBar.getY() - (0 + toolbar.getHeight()));
            } else {
                toolbar.setX(6);
                toolbar.setY(bottomBar.getY() - toolbar.getHeight() - 3);
            }

            toolbar.measure();
        }

        // Page area height is the screen height minus the menu bar when the bar is shown.
        y = WebClient.browser.getHeight();

        if (bottomBar.state == 0) y -= bottomBar.getHeight();

        viewHeight = (short) y;
        BrowserTab content;
        if ((content = currentPage()) != null) {
            content.updateLayout();
            content.setExtentX(pageWidth);
            content.layoutContent();
        }
        // The overlay is anchored to the bottom, above the menu bar when the bar is shown.
        if (isTransientShowing()) {
            activePage.setOriginX(0);
            int top = getHeight() - activePage.extentY;
            if (bottomBar.state == 0) {
                top -= bottomBar.getHeight();
            }
            activePage.setOriginY(top);
            activePage.layoutContent();
        }
        if (hasOpenPopups()) {
            ((BrowserTab) navStack.peek()).setOriginX(0);
            ((BrowserTab) navStack.peek()).setOriginY(0);
            // The page over the tabs takes the screen down to the bar.
            ((BrowserTab) navStack.peek()).setExtentY(viewHeight);
            ((BrowserTab) navStack.peek()).layoutContent();
        }
        // Uses the same 6 px inset and 3 px gap as the portrait toolbar area.
        if (isOverlayShowing()) {
            KeyCodes kc = KeyCodes.getInstance();
            kc.panel.setOriginX(6);
            kc.panel.setOriginY(kc.screen.bottomBar.getY() - kc.panel.extentY - 3);
            kc.panel.layoutContent();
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
                    newTab.addItem(waitingForm);
                    break;
                case 1:
                    newTab.addItem(createStartForm());
                    break;
                case 2:
                    newTab.addItem(existing);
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
        navigate(text, hasUrl ? 1 : 0, 11, newTab);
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
        if ((form = tab.getCurrentItem()) == null) return;
        final byte[] node;
        if ((node = form.getSelectedTag()) != null && HtmlPage.isLinkTag(node[0])) {
            // Checked before a tab is opened, so a non-navigable type 14 link leaves no empty tab
            // behind.
            if (node[0] == 14 && !StringUtil.isNavigable(LayoutNode.readStringField(node, HtmlPage.EMPTY_ARG, 0))) {
                return;
            }

            BrowserTab newTab;

            // mode is passed as the open flags. At the tab limit nothing opens.
            if ((newTab = pushPage((byte) 0, null, mode)) == null)
                return;

            // openLink gets the first chance. Only type 60 links are loaded here; other unhandled
            // links leave the new tab open without a load.
            if (form.pageEntries.dispatchElement(newTab, node)) return;

            if (node[0] == 60) {
                String anchorName = (String) naviCache.resolveLink(false, form, node, null)[1];
                boolean hasAnchor = anchorName != null && StringUtil.looksLikeUrl(anchorName);
                navigate(anchorName, hasAnchor ? 1 : 0, 10, newTab);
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
        if (hasOpenPopups()) {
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
        if (page != null) page.destroy();

        selectPage(activeIndex);
    }

    /**
     * Returns the tab shown now.
     */
    public final BrowserTab currentPage() {
        // A non-empty navigation stack takes precedence over the selected tab. With no tab
        // selected (activeIndex -1) this returns null.
        return hasOpenPopups() ? (BrowserTab) navStack.peek()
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
        selectPage(findItemIndex(1));
    }

    /**
     * Moves to the previous tab.
     */
    private void goPrevPage() {
        selectPage(findItemIndex(-1));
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
        HtmlPage form = currentPage().getCurrentItem();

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
                int maxLen = Device.getInstance().limitTextSize(selectedText.length() + 1024);
                TextBox txtBox = new TextBox(ResourceCache.getString(69),
                        selectedText, maxLen, TextField.ANY);
                txtBox.addCommand(new Command2(ResourceCache.getString(70), (short) 607));
                txtBox.addCommand(new Command2(ResourceCache.getString(73), (short) 608,
                        Command.CANCEL, 3));
                txtBox.setCommandListener(this);
                display.setCurrent(txtBox);
                return;
            }
            // Only a page URL that is an address with a local scheme falls through to the failure
            // message. Everything else goes to showTextResult, which reports empty text itself.
            if (command != 1 || !StringUtil.looksLikeUrl(selectedText) || !StringUtil.isLocalUrl(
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
        int selectedLen = textToSave.length() - SelectionController.getInstance().spaceCount;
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

    public static int getMemoryLimit() {
        // Must match the budget used in showTextResult.
        final int NUM_SAVED_TEXT = 5000;
        return NUM_SAVED_TEXT - totalTextLength(Settings.savedTexts);
    }

    // paints the browser screen
    public final void paintAll(Graphics2 graphics) {
        elapsedTime = System.currentTimeMillis();
        frameTick++;
        enableCache = false;
        boolean contentTooSmall = false;
        // Requests are read and cleared up front, so requests set while painting are kept for the
        // next frame.
        int scrollBarsToDraw = this.dirtyFlags;
        this.dirtyFlags = 0;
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
                TouchHandler.getInstance().drawSpinner(graphics);
                return;
            }

            // The tab bar, address bar and toolbar area are painted only when the navigation
            // stack is empty. Otherwise the stack page is painted further down instead.
            if (!hasOpenPopups()) {
                if (scrollBarsToDraw != 0) {
                    BrowserTab current = currentPage();
                    graphics.pushClip();
                    // Content is clipped to the page area, whose height excludes the menu bar.
                    graphics.clipRect(0, 0, pageWidth, viewHeight);

                    final int defClipX = graphics.originX, defClipW = graphics.originY;
                    graphics.setOrigin(0, 0);

                    current.paint(graphics, scrollBarsToDraw);
                    graphics.setOrigin(defClipX, defClipW);
                    graphics.popClip();

                    paintTime = (short) (System.currentTimeMillis() - elapsedTime);
                }

                contentTooSmall = page.contentPainted;
                if (displayMode == 0 || displayMode == 1) {
                    int tabCount = entries.size();
                    short yPos = tabBarHeight;
                    short maxX = tabBarWidth;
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

                    graphics.save();
                    graphics.pushClip();
                    graphics.clipRect(0, 0, maxX, yPos);
                    graphics.setOrigin(0, 0);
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
                                    StringUtil.charWidth(uiFont) + StringUtil.stringWidth(uiFont, "...") + 4 ?
                                    String.valueOf(i + 1) : StringUtil.isEmpty(title) ? ResourceCache
                                    .getString(154) : title;
                        }
                        boolean hasUnread =
                                ((BrowserTab) entries.elementAt(i)).isUpdated();
                        if (tabCount > 1) {
                            if (isActive != 0) {
                                if (!shiftActive) {
                                    drawTab(graphics, buffer, tabTitle, otherWidth, yPos,
                                            93);
                                } else {
                                    drawTab(graphics, buffer, tabTitle, otherWidth, yPos,
                                            79);
                                }
                            } else if (hasUnread) {
                                drawTab(graphics, buffer, tabTitle, inactiveTabWidth,
                                        yPos, 119);
                            } else {
                                drawTab(graphics, buffer, tabTitle, inactiveTabWidth,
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
                    graphics.setOrigin(0, 0);
                    graphics.popClip();
                    graphics.restore();
                    // Only the tab bar strip is pushed to the screen here.
                    WebClient.browser.paintBackground(graphics, 0, 0, maxX, yPos);
                }
                addressBar.paint(graphics);
                toolbar.paint(graphics);
            }

            if (hasOpenPopups()) {
                page.paint(graphics, scrollBarsToDraw);
            }

            SuggestionPanel.getInstance().paint(graphics, contentTooSmall);
            if (searchPanel != null) {
                searchPanel.paint(graphics);
            }
            InputQueue.getInstance().paint(graphics);
            bottomBar.paint(graphics);

            BrowserTab current = currentPage();
            if (actionMenu != null && current != null) {
                if (StringUtil.hasFlag(scrollBarsToDraw, 64)) {
                    actionMenu.paintAll(graphics);
                } else {
                    HtmlPage currentForm = current.getCurrentItem();
                    for (int i = 0; i < actionMenu.count(); ++i) {
                        ButtonGroup button = actionMenu.get(i);
                        // Button bounds are screen coordinates. Adding origin and scroll turns
                        // them into page coordinates for the hit search, and the pieces are
                        // shifted back before painting. Example: x 10 with scrollX 200 is searched
                        // at 210, and a piece found at 215 paints at 15.
                        int pxWidth = currentForm.baseX + currentForm.offsetX;
                        int pxheight = currentForm.baseY + currentForm.offsetY;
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
            (front = currentPage()).paintMenu(graphics);
            front.paintSecondaryMenu(graphics);

            if (isOverlayShowing()) {
                KeyCodes manager = KeyCodes.getInstance();

                graphics.save();
                manager.panel.paint(graphics, 2359418);
                graphics.setColor(Settings.colors[324]);
                graphics.drawRoundRect(manager.panel.originX - 1, manager.panel.originY - 1, manager.panel.extentX + 2,
                        manager.panel.extentY + 2, 1);
                graphics.restore();
            }

            if (isTransientShowing() && activePage != null) {
                activePage.paint(graphics, 2359418);
            }

            // Popup fade: fade-in paints once and then switches to hold. Hold draws at the top and
            // schedules a 4 s timer task on each paint. Fade-out clears the popup and its text.
            if (fadeState != 0) {

                byte state = fadeState;
                try {
                    int popupX = popupBounds[0];
                    int popupY = noticeY;

                    // During hold the popup is pinned to y 0. Otherwise it is drawn at noticeY.
                    if (state == fadeHoldState) {
                        popupY = 0;
                    }
                    graphics.save();
                    graphics.pushClip();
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
                    graphics.setFont(noticeFont);

                    int lineHeight = StringUtil.fontHeight(noticeFont);
                    // Several lines are stacked lineHeight + 2 px apart. A single line is drawn
                    // with a different alignment argument.
                    if (noticeLines.length > 1) {
                        for (int i2 = 0; i2 < noticeLines.length; i2++) {
                            graphics.drawText(new String(noticeLines[i2]), popupX + 2, popupY, popupBounds[2] - 4,
                                    lineHeight + 2, 1, 2, null, false, 1);
                            popupY += (lineHeight + 2);
                        }
                    } else {
                        graphics.drawText(new String(noticeLines[0]), popupX + 2, popupY, popupBounds[2] - 4,
                                lineHeight + 2, 2, 2, null, false, 1);
                    }
                    WebClient.browser.paintBackground(graphics, popupX, boundsAtEntry, popupBounds[2],
                            popupBounds[3] + 1);
                    graphics.restore();
                    graphics.popClip();
                } catch (Exception e) {
                    return;
                } finally {
                    // The finally block advances the fade state even when painting the popup
                    // throws.
                    if (state != fadeHoldState) {
                        markDirty(2359418);
                    }
                    if (state == fadeInState) {
                        noticeY = 0;
                        fadeState = fadeHoldState;
                    }

                    if (state == fadeOutState) {
                        fadeState = 0;
                        cancelFade();
                        noticeLines = null;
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
            ensureMemory(131072);
            return;
        } catch (Throwable throwable) {
        } finally {
            finishRender();

            // lastFullPaintTime is updated only for frames whose request carried the flags tested for
            // restoreCursorRegion.
            if (restoreCursorRegion) {
                lastFullPaintTime = System.currentTimeMillis();
            }
        }
    }

    private void finishRender() {
        int diff;
        // keep at least 30 ms per frame while something is pending
        if ((pendingActionKind != 0 || dirtyFlags != 0)
                && (diff = (int) (System.currentTimeMillis() - elapsedTime)) < 30) {
            // Example: a 12 ms paint sleeps 18 ms. Frames with no pending action or request are
            // not throttled.
            StringUtil.sleep((long) (30 - diff));
        }

        // A pending action is dispatched instead of calling flushPending, and pendingActionKind 2 marks a
        // retry. While input is active and no retry is pending, nothing is dispatched.
        if (pendingActionKind != 0) {
            try {
                if (InputQueue.isShowing()) {
                    if (isRetryPending()) {
                        InputQueue.getInstance().handleKey(pendingKey, 2);
                        return;
                    }
                } else {
                    if (isRetryPending()) {
                        int index = pendingKey;
                        try {
                            // A retry resolves the stored key code first and dispatches it with 1.
                            // Exceptions are dropped so the frame still finishes.
                            this.dispatchKey(this.resolveMode(index), 1);
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    }
                    dispatchKey(pendingKey, 0);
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
        TouchHandler.getInstance().handleTouch(0, x, y);
    }

    public final void onTouchUp(int x, int y) {
        TouchHandler.getInstance().handleTouch(2, x, y);
    }

    public final void onTouchMove(int x, int y) {
        TouchHandler.getInstance().handleTouch(1, x, y);
    }

    private boolean isRetryPending() {
        if (pendingActionKind == 2) {
            return true;
        }
        return false;
    }

    /**
     * Each call counts one step, whatever the kind.
     */
    private void setPendingAction(int index, int value) {
        this.pendingKey = index;
        this.pendingActionKind = (byte) value;
        this.pendingActionCount++;
    }

    /**
     * Handles a key press.
     */
    public final void handleBack(int index) {
        Scheduler.getInstance().reset();

        mode = 0;

        // The key panel consumes the key before any pending action is recorded.
        if (isOverlayShowing()) {
            KeyCodes.getInstance().handleKey(index, 2);
            return;
        }

        if (InputQueue.isShowing()) {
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

    /**
     * Key-release handler. Exceptions are swallowed so that a failing handler cannot stop event
     * delivery.
     */
    public final void handleKeyUp(int keyCode) {
        try {
            int c = resolveMode(KeyCodes.normalize(keyCode));

            // In modal mode the release goes only to KeyCodes, with state 2.
            if (isOverlayShowing()) {
                KeyCodes.getInstance().handleKey(c, 2);
                return;
            }
            // Code 8 and the soft keys (they act on the press) are always ignored on release. The
            // listed codes, and on touch devices any key that is neither a digit nor a direction,
            // are ignored while the input queue is inactive.
            if (c == 8 || c == -6 || c == -7 || !InputQueue.isShowing()
                    && !InputQueue.isShowing()
                    && (c == -2001 || c == -2035 || c == -2005
                            || c == -2004 || c == 42 || (Device
                                .isTouchMode()
                                    && !KeyCodes.isDigitKey(c)
                                    && !KeyCodes.isDirectionKey(c)))) {
                return;
            }

            // Outside view mode 2, a repaint is requested after the release is handled.
            if (pendingActionKind != 2) {
                onKeyAction(keyCode, 2);
                markDirty(2359418);
            } else {
                onKeyAction(keyCode, 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Key-press handler. OutOfMemoryError is caught separately from Exception so it ends in
     * checkAndRun instead of escaping.
     */
    public final void handleKeyDown(int keyCode) {
        int i = 0;
        int v = 0;

        try {
            // When the input queue is ready, the press goes to both handleKeyEvent and the queue,
            // and nothing else runs.
            if (InputQueue.isShowing()) {
                onKeyAction(keyCode, 1);
                return;
            }

            // Locked input blocks key presses except in form mode. For lock type 1, part of the
            // message is substituted before it is shown.
            if (InputHandler.isLocked() && !isTransientShowing()) {
                StringUtil.updateLayout();
                Settings.refresh();
                String msg = ResourceCache.getString(0x1b5);
                if (InputHandler.getLockType() == 1) {
                    msg = StringUtil.replaceFirst(msg,
                            ResourceCache.getString(0x1b4),
                            ResourceCache.getString(0x1b3));
                }
                showError(new String[]{msg});
                return;
            }

            v = InputQueue.isShowing() ? 1 : 0;
            // Each hint is shown at most once, and one press shows at most one (the other waits
            // for a later press). Its flag is cleared and saved before the message appears.
            if (InputHandler.firstKeyHint && v == 0 && KeyCodes.isMapped(keyCode)) {
                InputHandler.firstKeyHint = false;
                Settings.save();
                showMessage(ResourceCache.getString(0x1b9), (Displayable) null);
            } else if (InputHandler.secondKeyHint
                    && InputHandler.isSupported()
                    && KeyCodes.isDigitKey(keyCode)) {
                InputHandler.secondKeyHint = false;
                Settings.save();
                showMessage(ResourceCache.getString(0x1b8), (Displayable) null);
            }

            i = keyCode;
            // On a compact layout with the queue inactive, keys 112 and 113 are remapped to -6
            // before toKeyCode converts them.
            if (!InputQueue.isShowing() && Device.isCompactLayout()) {
                switch (keyCode) {
                    case 112 :
                    case 113 :
                        i = -6;
                        break;
                    default :
                }
            }
            int c = resolveMode(KeyCodes.normalize(i));
            if (isOverlayShowing()) {
                KeyCodes.getInstance().handleKey(c, 0);
                return;
            }
            // Any view mode other than 0 handles the converted code directly and skips
            // dispatchKey.
            if (pendingActionKind != 0) {
                onKeyAction(c, 1);
                return;
            }

            dispatchKey(c, 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError oom) {
            ensureMemory(131072);
        }
    }

    // ---- event handling ----

    public final void sendKey(int code) {
        dispatchKey(code, 0);
    }

    private void dispatchKey(int code, int state) {
        // A one-element array lets every handler called below read and set flags on the same
        // value.
        int[] abyte = new int[]{0};
        BrowserTab htmlpage = currentPage();

        // The menu path applies while a menu is open, except when the toolbar is in mode 2 at
        // level 0. In that case keys go through the normal chain and toolbar.handleKey instead.
        if (htmlpage.hasMenu() && (toolbar.mode != 2
                || toolbar.level != 0)) {
            Menu menuTemp;
            // The page's own menu is tried first and htmlpage.menu second. The first one that
            // handles the code stops dispatch; otherwise the code becomes a command on the current
            // item.
            if ((menuTemp = htmlpage.getMenu()) != null
                    && htmlpage.handleKeyCode(menuTemp, code)) {
                return;
            }
            if ((menuTemp = htmlpage.popupMenu) != null
                    && htmlpage.handleKeyCode(menuTemp, code)) {
                return;
            }
            htmlpage.dispatchCommand(code, state,
                    htmlpage.getCurrentItem());
        } else {
            if (SelectionController.getInstance().onKey(htmlpage,
                    state,
                    code)) {
                return;
            }
            if (InputQueue.isShowing()) {
                htmlpage.dispatchAction(code, state, new int[]{0});
                return;
            }
            if (isTransientShowing()) {
                // In form mode only digit, select, direction, the soft keys (the dialog's own, see
                // enterPage) and the listed codes are forwarded, and they go to activePage rather
                // than the current tab. Any other key is dropped.
                if (KeyCodes.isDigitKey(code)
                        || KeyCodes.isNavigationKey(code)
                        || code == 8
                        || KeyCodes.isDirectionKey(code)
                        || code == -2035 || code == -6 || code == -7) {
                    activePage.dispatchAction(code, state, abyte);
                }
                return;
            }
            if (hasOpenPopups()) {
                htmlpage.dispatchAction(code, state, abyte);
                return;
            }

            handleKey(code, abyte);
            if (!StringUtil.hasFlag(abyte[0], 4)) {
                handleLeftMenuKey(code, abyte);
                // Flag 4 in abyte[0] decides which stages run. While it is clear, each stage hands
                // the key to the next: handleAction, then handleInput, then the page or
                // toolbar. If a later stage sets it, the earlier stages run again in reverse
                // order, first handleInput and then handleAction.
                if (!StringUtil.hasFlag(abyte[0], 4)) {
                    if (toolbar.level == 0
                            && toolbar.mode == 2) {
                        if (!toolbar.handleKey(code, abyte)) {
                            htmlpage.dispatchCommand(code, state,
                                    htmlpage.getCurrentItem());
                        }
                    } else {
                        htmlpage.dispatchAction(code, state, abyte);
                    }
                    if (StringUtil.hasFlag(abyte[0], 4)) {
                        handleLeftMenuKey(code, abyte);
                    }
                }
                if (StringUtil.hasFlag(abyte[0], 4)) {
                    handleKey(code, abyte);
                }
            }
        }

        // Every path that returns early above skips this redraw. Only the menu path and the full
        // handler chain reach it.
        markDirty(2359418);
    }

    public final void commandAction(Command command, Displayable displayable) {
        try {
            // The implicit select command of a List has an empty label and type SCREEN (1). For an
            // OptionList whose type is not 2, it is swapped for the list's default command so the
            // switch below sees a real command.
            if (command.getLabel().length() == 0
                    && command.getCommandType() == 1
                    && displayable instanceof OptionList
                    && ((OptionList) displayable).type != 2) {
                command = ((OptionList) displayable).defaultCommand;
            }

            // cancelCommand is also the tab's soft-key Command2; on a platform screen it is the
            // screen's cancel, handled below.
            if (command instanceof Command2 && command != cancelCommand) {
                int cid = ((Command2) command).commandId;
                switch (cid) {
                    case 600 :
                        // Case 600 pastes the chosen clip into the screen on top of backStack.
                        // With no selection it just pops back to that screen.
                        int selectedIndex = ((List) displayable)
                                .getSelectedIndex();
                        if (selectedIndex == -1) {
                            display
                                    .setCurrent((Displayable) backStack.pop());
                            break;
                        }
                        String selectedString = (String) Settings.savedTexts
                                .elementAt(selectedIndex);
                        Displayable nextDisplayable = (Displayable) backStack
                                .pop();
                        if (inputActive) {
                            if (InputQueue.isShowing()) {
                                InputQueue.getInstance()
                                        .setText(selectedString);
                                InputQueue.getInstance().commit();
                            } else {
                                appendText(selectedString);
                            }
                            display.setCurrent(nextDisplayable);
                            inputActive = false;
                            break;
                        }
                        try {
                            if (nextDisplayable instanceof TextBox) {
                                TextBox tbox = (TextBox) nextDisplayable;
                                // The clip must fit in the remaining capacity, getMaxSize() minus
                                // size(). For example, with 200 max and 190 used, a 15-character
                                // clip is refused.
                                if (selectedString.length() > tbox
                                        .getMaxSize()
                                        - tbox.size()) {
                                    showMessage(
                                            ResourceCache.getString(123),
                                            (Displayable) null);
                                    // The box was already popped, so it is pushed back to keep
                                    // backStack consistent while the clip list stays on screen.
                                    backStack.push(tbox);
                                    break;
                                }
                                try {
                                    tbox.insert(selectedString,
                                            tbox.getCaretPosition());
                                } catch (Exception e) {
                                    // If inserting at the caret throws, the clip is appended to
                                    // the end instead.
                                    tbox.setString(new StringBuffer()
                                            .append(tbox.getString())
                                            .append(selectedString)
                                            .toString());
                                }
                            } else if (nextDisplayable instanceof Form) {
                                Form f = (Form) nextDisplayable;
                                // Only the first TextField in the form receives the clip. The
                                // break after the insert stops at it.
                                for (int i = 0; i < f.size(); ++i) {
                                    Item item;
                                    if ((item = f.get(i)) instanceof TextField) {
                                        TextField tf = (TextField) item;
                                        if (selectedString.length() > tf
                                                .getMaxSize()
                                                - tf.size()) {
                                            showMessage(
                                                    ResourceCache
                                                            .getString(123),
                                                    (Displayable) null);
                                            backStack.push(f);
                                            // Returning rather than breaking leaves the clip list
                                            // displayed, with the form pushed back onto backStack.
                                            return;
                                        }
                                        try {
                                            tf.insert(
                                                    selectedString,
                                                    tf.getCaretPosition());
                                        } catch (Exception e) {
                                            tf.setString(new StringBuffer()
                                                    .append(tf.getString())
                                                    .append(selectedString)
                                                    .toString());
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            returnToMain();
                            return;
                        }
                        display.setCurrent(nextDisplayable);
                        break;
                    case 601 :
                        int idx2 = ((List) displayable).getSelectedIndex();
                        if (idx2 != -1) {
                            // Settings.savedTexts and the list rows share indices, so both are removed
                            // at the same position.
                            Settings.savedTexts.removeElementAt(idx2);
                            ((List) displayable).delete(idx2);
                        }
                        break;
                    case 602 :
                        if (!Settings.savedTexts.isEmpty()) {
                            // The list is pushed so that the clearAllCommand handler at the bottom
                            // can pop it after the confirm dialog.
                            backStack.push((List) displayable);
                            StringUtil.showConfirm(display, ResourceCache.getString(0x87),
                                    displayable, 0, 0, clearAllCommand);
                        }
                        break;
                    case 603 :
                        display.setCurrent((Displayable) backStack.pop());
                        break;
                    case 604 :
                        int idx4 = ((List) displayable).getSelectedIndex();
                        if (idx4 == -1) {
                            showMessage(ResourceCache.getString(0x44),
                                    (Displayable) null);
                        } else {
                            backStack.push(displayable);
                            String content = (String) Settings.savedTexts
                                    .elementAt(idx4);
                            int tboxSize = Device.getInstance()
                                    .limitTextSize(
                                            content.length() + 512);
                            // The editor title carries the clip index as "[n]", and case 605
                            // parses it back. Renaming this title breaks that lookup. The size is
                            // the clip length plus 512, as limited by the device.
                            TextBox editBox = new TextBox(new StringBuffer()
                                    .append("[").append(idx4).append("]")
                                    .toString(),
                                    content, tboxSize, TextField.ANY);
                            editBox.addCommand(new Command2(ResourceCache
                                    .getString(0x46),
                                    (short) 605));
                            editBox.addCommand(new Command2(ResourceCache
                                    .getString(0x49),
                                    (short) 606,
                                    Command.CANCEL,
                                    3));
                            editBox.setCommandListener(this);
                            display.setCurrent(editBox);
                        }
                        break;
                    case 605 :
                        TextBox tb = (TextBox) displayable;
                        String title = tb.getTitle();
                        String newContent = tb.getString();
                        // The index comes from the "[n]" title set in case 604. For example, "[3]"
                        // gives 3.
                        int index = Integer.parseInt(title.substring(
                                1,
                                title.length() - 1));
                        // This pop matches the push of the list in case 604.
                        List list = (List) backStack.pop();
                        // Saving blank text deletes the clip instead of storing an empty entry.
                        if (StringUtil.isBlank(newContent)) {
                            Settings.savedTexts.removeElementAt(index);
                            list.delete(index);
                        } else {
                            Settings.savedTexts.setElementAt(newContent, index);
                            // The full text is kept in Settings.savedTexts, but the list row shows at
                            // most 100 characters. A 250-character clip displays only its first
                            // 100.
                            if (newContent.length() > 100) {
                                newContent = newContent.substring(0, 100);
                            }
                            list.set(index, newContent, null);
                        }
                        display.setCurrent(list);
                        break;
                    case 606 :
                        display
                                .setCurrent((List) backStack.pop());
                        break;
                    case 607 :
                        String keyword = ((TextBox) displayable).getString();
                        showTextResult(keyword, this);
                        break;
                    case 608 :
                        returnToMain();
                        break;
                    case 700 :
                        int idx5 = ((List) displayable).getSelectedIndex();
                        // Without a selection the editor stays on backStack and the history list
                        // remains shown.
                        if (idx5 != -1) {
                            String text5 = (String) Settings.inputHistory.elementAt(idx5);
                            TextBox editor = (TextBox) backStack.pop();
                            editor.setString(text5);
                            display.setCurrent(editor);
                        }
                        break;
                    case 800 :
                        TextBox phoneBox = (TextBox) displayable;
                        String phoneNum = null;
                        phoneNum = phoneBox.getString();
                        // An empty or null number cancels input; nothing is dialed.
                        if (phoneNum == null || phoneNum.length() == 0) {
                            returnToMain();
                            return;
                        }
                        // The main screen is restored before the platform request, so it is
                        // current when the request returns.
                        returnToMain();
                        tryPlatformRequest(
                                new StringBuffer().append("tel:")
                                        .append(phoneNum).toString());
                        break;
                    case 900 :
                        int idx9 = ((List) displayable).getSelectedIndex();
                        if (idx9 == -1) {
                            return;
                        }
                        try {
                            // Case 900 fills field 0 of the form popped from backStack with the
                            // chosen searchHistory entry. Any failure leaves the current screen as
                            // it is.
                            String selectedEmail = (String) Settings.searchHistory
                                    .elementAt(idx9);
                            Form mailForm = (Form) backStack.pop();
                            TextField tf = (TextField) mailForm.get(0);
                            tf.setString(selectedEmail);
                            display.setCurrent(mailForm);
                        } catch (Exception e) {
                        }
                        break;
                }// end switch
                // Every Command2 stops here, so Command2 ids never reach the Displayable-based
                // handling below.
                return;
            }// end if
        } catch (Exception e) {
            returnToMain();
        }

        try {
            if (displayable instanceof TextBox) {
                TextBox tb = (TextBox) displayable;
                String content = tb.getString();
                if (command == goCommand) {
                    // The box closes first, so that an error of the request shows over the browser;
                    // a non-blank entry is then opened as typed text (an address loads directly).
                    returnToMain();
                    if (content != null && content.trim().length() > 0) {
                        SuggestionPanel.getInstance().navigate(content, 0);
                    }
                    return;
                } else if (command == sendCommand) {
                    currentPage().getCurrentItem().setChars(content.toCharArray());
                    returnToMain();
                } else if (command == openCommand) {
                    if (InputQueue.isShowing()) {
                        InputQueue.getInstance()
                                .setText(content);
                        InputQueue.getInstance().commit();
                    } else if (InputQueue.getInstance().mode == 2) {
                        SuggestionPanel
                                .getInstance()
                                .navigate(content, 0);
                    } else if (InputQueue.getInstance().mode == 0) {
                        appendText(content);
                    }
                    returnToMain();
                } else if (command == loadCommand) {
                    boolean res = false;
                    if (StringUtil.isNotEmpty(content)) {
                        res = currentPage().hasText(content);
                    }
                    // The main screen is restored before the notice so that the notice appears on
                    // the canvas.
                    returnToMain();
                    if (!res) {
                        WebClient.browser.showNotice(ResourceCache
                                .getString(157));
                    }
                } else if (command == cancelCommand
                        || command == cancelAltCommand) {
                    returnToMain();
                } else if (command == clearTextCommand) {
                    tb.setString("");
                } else if (command == savedTextsCommand || command == savedTextsAltCommand) {
                    backStack.push(tb);
                    showSavedTexts();
                } else if (command == searchHistoryCommand) {
                    backStack.push(tb);
                    showHistoryMenu();
                } else if (command == saveTextCommand) {
                    showTextResult(tb.getString(), (Displayable) null);
                }
                markDirty(2359418);
                return;
            }

            if (displayable instanceof List) {
                if (command == cancelCommand
                        || command == cancelAltCommand) {
                    // Cancelling from a list discards every saved screen, not just the top one.
                    if (backStack != null) {
                        backStack.removeAllElements();
                    }
                    returnToMain();
                } else if (command == applyRefreshFlagsCommand) {
                    ((List) displayable)
                            .getSelectedFlags(Settings.selectedFlags);
                    applyRefreshFlags(Settings.selectedFlags);
                } else if (command == confirmCommand) {
                    openFullImage(((List) displayable)
                            .getSelectedIndex());
                } else if (command == downCommand) {
                    handleTextCommand(((List) displayable)
                            .getSelectedIndex());
                }
                markDirty(2359418);
                return;
            }

            if (displayable instanceof Form) {
                Form form = (Form) displayable;
                if (command == formCancelCommand
                        || command == cancelCommand
                        || command == cancelAltCommand) {
                    returnToMain();
                } else {
                    TextField urlField = (TextField) form.get(0);
                    if (command == formOkCommand) {
                        ChoiceGroup cg = (ChoiceGroup) form.get(1);
                        String newUrl = urlField.getString();
                        // The query is recorded in search history and the chosen engine is stored
                        // before the URL is built.
                        addRecentUrl(newUrl, Settings.searchHistory);
                        getPreferences().setSearchEngine(cg.getSelectedIndex());
                        returnToMain();
                        // The ChoiceGroup at index 1 is removed after its selection is read. Only
                        // the text field stays in the form.
                        form.delete(1);
                        String homepage;
                        if ((homepage = getPreferences().getSearchUrl()) != null) {
                            // The first "%s" in the engine URL is replaced with the URL-encoded
                            // query. If getSearchUrl returns null, nothing is loaded.
                            navigate(
                                    StringUtil.replace(homepage, "%s",
                                            StringUtil.urlEncode(newUrl)),
                                    0,
                                    9,
                                    pushPage((byte) 0, null, (byte) 4));
                        }
                    } else if (command == savedTextsCommand) {
                        backStack.push(form);
                        showSavedTexts();
                    } else if (command == clearTextCommand) {
                        urlField.setString("");
                    } else if (command == saveTextCommand) {
                        showTextResult(urlField.getString(), (Displayable) null);
                    } else if (command == searchHistoryCommand) {
                        backStack.push(form);
                        showSearchHistory();
                    }
                }
                return;
            }

            if (command == cancelCommand || command == cancelAltCommand) {
                returnToMain();
            } else if (command == clearAllCommand) {
                // The list is popped only after the main screen is shown; this pop matches the
                // push in case 602.
                Settings.savedTexts.removeAllElements();
                display.setCurrent(this);
                backStack.pop();
            } else if (command == command326i || command == doneCommand) {
                // menuCommand and doneCommand both go back to the screen saved on top of
                // backStack.
                display.setCurrent((Displayable) backStack.pop());
            }
        } catch (Exception e) {
            returnToMain();
        }
    }

    /**
     * Each return to the main screen adds one to the current item's showCount.
     */
    public final void returnToMain() {
        display.setCurrent(this);
        refreshLayout();
        BrowserTab htmlpage;
        if ((htmlpage = currentPage()) != null) {
            htmlpage.notifyRedraw();
            HtmlPage item;
            if ((item = htmlpage.getCurrentItem()) != null) {
                ++item.pageOffset;
            }
        }
    }

    // ---- action dispatch ----

    public final void runAction(byte id) {
        // Actions run this way get option -128 and no data.
        executeAction(id, (byte) -128, null);
    }

    public final void executeAction(byte actionId, byte option, Object data) {
        switch (actionId) {
            case -127 :
                // handleTagIfFormAction may claim the action first. When it returns true, the
                // normal behaviour for that id does not run.
                if (buildCommandMenu(actionId, (byte) -1, null))
                    return;
                handleClearBrowsed();
                destroyApp();
                break;
            case -126 :
                InputQueue.getInstance().execute(option);
                break;
            case -124 :
                currentPage().selectAndRefresh(
                        currentPage().getSelectedItem(),
                        option);
                break;
            case -122 :
                // With no active Downloader this action does nothing.
                if (Downloader.current == null) {
                    break;
                }
                Downloader.current.setMode(option);
                break;
            case -121 :
                currentPage().popup.handleAction((byte) option, null);
                break;
            case -120 :
                sendToHandler(option, data);
                break;
            case -104 :
                showFirstMenu();
                break;
            case -103 :
                // Ids -103, -102, -101 and 97 are accepted but do nothing.
                break;
            case -102 :
                break;
            case -101 :
                break;
            case -100 :
                currentPage().resetCurrent();
                break;
            case -99 :
                Downloader.current.cancel();
                break;
            case -98 :
                String[] taskParams = (String[]) data;
                if (taskParams != null) {
                    dispatchCommand(currentPage(),
                            taskParams,
                            (byte) 1);
                }
                break;
            case -94 :
                handleCommand(
                        option, data);
                break;
            case -84 :
                // #331 (renameCommand) on the right key, or icon 89 in the place of back on the
                // touch bar, while an editable field is focused: opens its editor as fire does.
                markDirty(currentPage().getCurrentItem().pageEntries.activateFocused());
                break;
            case -56 :
                webClient.mainScreen = new LoadingForm(
                        webClient, 3);
                display.setCurrent(
                        webClient.mainScreen);
                break;
            case -55 :
                NaviCache.setShown(true);
                break;
            case -54 :
                closeMenu();
                markDirty(2359418);
                break;
            case -53 :
            case -52 :
                BrowserTab tab = currentPage();
                NavigationController urlItem = tab
                        .getCurrentItem().pageEntries;
                String urlStr = null;
                // -52 follows the left action's URL and -53 the right one's. Tab state is saved
                // unless the URL is "ext:close_window".
                urlStr = (actionId == -52 ? urlItem.leftAction : urlItem.rightAction).url;
                if (!("ext:close_window").equals(urlStr)) {
                    BrowserTab.saveScroll(tab.getCurrentItem());
                }
                navigateTo(urlStr);
                markDirty(2359418);
                break;
            case -35 :
                NavLinkList.getInstance().showSlotList();
                break;
            case -12 :
                NaviCache.clear();
                break;
            case 1 :
                goStartPage();
                break;
            case 2 :
                showUrlInput2();
                break;
            case 4 :
                showFavor();
                break;
            case 5 :
                showSearchForm();
                break;
            case 6 :
                cycleMode();
                break;
            case 7 :
                openHelp();
                break;
            case 8 :
                pushListScreen(0, 1);
                break;
            case 9 :
                NaviCache.add(currentPage().getCurrentItem());
                break;
            case 11 :
                if (currentPage().hasNext()) {
                    goForward();
                } else {
                    showLicense();
                }
                break;
            case 12 :
                goBack();
                break;
            case 13 :
                addFavorite();
                break;
            case 14 :
                reloadCurrentPage();
                break;
            case 15 :
                openInputPrompt(data);
                break;
            case 16 :
                if (buildCommandMenu(actionId, (byte) -1, data)) {
                    markDirty(2359418);
                } else {
                    saveOptionValue(data);
                }
                break;
            case 21 :
                goPrevPage();
                break;
            case 22 :
                goNextPage();
                break;
            case 23 :
                showPageSetup();
                break;
            case 24 :
                showTabsMenu();
                break;
            case 25 :
                closeActivePage();
                break;
            case 28 :
                addLinkPage((byte) 0);
                break;
            case 29 :
                onAction29();
                break;
            case 33 :
                buildPageInfo();
                break;
            case 34 :
                buildSettingsMenu();
                break;
            case 35 :
                searchPanel = new SearchPanel(
                        currentPage().getCurrentItem());
                searchPanel.open();
                break;
            case 36 :
                showZoomMenu();
                break;
            case 38 :
                buildSavedTextsList(1);
                break;
            case 41 :
                addEntryFromArray(
                        data);
                break;
            case 43 :
                applyUpdateInfo((Object[]) data);
                break;
            case 44 :
                onAction44();
                break;
            case 45 :
                onAction45();
                break;
            case 46 :
                if (buildCommandMenu(actionId, (byte) -1, null))
                    return;
                reloadAll(false);
                break;
            case 47 :
                downloadCurrent();
                break;
            case 48 :
                sendSaveTo();
                break;
            case 50 :
                dispatchCommand(
                        currentPage(), (String[]) data,
                        (byte) 0);
                break;
            case 52 :
                if (buildCommandMenu(actionId, (byte) -1, null))
                    return;
                reloadAll(true);
                break;
            case 53 :
                onAction53();
                break;
            case 54 :
                handleTextCommand(0);
                break;
            case 55 :
                // Passing null to Display.setCurrent asks for the MIDlet to be moved to the
                // background.
                display.setCurrent(null);
                break;
            case 56 :
                setMode(2);
                break;
            case 57 :
                setMode(1);
                break;
            case 58 :
                setMode(0);
                break;
            case 61 :
                saveImageFile();
                break;
            case 62 :
                showLicense();
                break;
            case 63 :
                showUserAgent();
                break;
            case 64 :
                savePageFile();
                break;
            case 66 :
                if (StringUtil.isNotEmpty(
                        Settings.startUrl)) {
                    navigateTo(Settings.startUrl);
                }
                break;
            case 67 :
                selectModeNormal();
                break;
            case 68 :
                selectModeAlt();
                break;
            case 71 :
                pushListScreen(0, 1);
                break;
            case 74 :
                if (buildCommandMenu(actionId, (byte) -1, data)) {
                    return;
                }
                Downloader.current.add((HistoryItem) data);
                break;
            case 75 :
                setTheme(0);
                break;
            case 76 :
                setTheme(1);
                break;
            case 77 :
                setTheme(2);
                break;
            case 78 :
                setTheme(3);
                break;
            case 79 :
                setTheme(4);
                break;
            case 81 :
                showUrlInput();
                break;
            case 82 :
                addLinkPage(
                        (byte) 1);
                break;
            case 83 :
                openCurrentTask();
                break;
            case 84 :
                removeCurrentTask();
                break;
            case 85 :
                pauseCurrentTask();
                break;
            case 86 :
                retryCurrentTask();
                break;
            case 87 :
                resumeCurrentTask();
                break;
            case 88 :
                showMenu();
                break;
            case 89 :
                toggleSelection();
                break;
            case 91 :
                handleTextCommand(1);
                break;
            case 94 :
                handleTextCommand(4);
                break;
            case 95 :
                if (StringUtil.isNotEmpty(
                        NaviCache.naviUrl)) {
                    navigateTo(NaviCache.naviUrl);
                }
                break;
            case 96 :
                SelectionController.getInstance().start();
                break;
            case 97 :
                break;
            case 98 :
                selectPage(
                        option);
                break;
            case 99 :
                openSelectedLink();
                break;
            case 100 :
                applySettings(data);
                break;
            case 101 :
                NaviCache.setShown(false);
                break;
            case 102 :
                currentPage().setPosition(-1, -1);
                markDirty(2359418);
                break;
            case 103 :
                saveDownload((HtmlPage) data);
                break;
            case 105 :
                saveContentToFile((HtmlPage) data);
                break;
            case 106 :
                onAction106();
                break;
            case 107 :
                closeMenu();
                HtmlPage pg = currentPage().getCurrentItem();
                // The selection index is copied to the item before setOption uses it.
                pg.optionIndex = Dialog.selectedIndex;
                pg.pageEntries.setOption(pg.optionName,
                        pg.optionIndex,
                        2);
                runCommand((Command2) null,
                        2);
                break;
            case 108 :
                openDownloadPage((HtmlPage) data);
                break;
            case 109 :
                Dialog.show();
                break;
            case 110 :
                closeMenu();
                runCommand((Command2) null,
                        2);
                // The loaded URL is baseUrl followed by the option at the selected index.
                Dialog.open(new StringBuffer().append(Dialog.baseUrl)
                        .append(Dialog.options[Dialog.selectedIndex]).toString());
                break;
            case 120 :
                appendPage(currentPage());
                break;
            case 121 :
                applyFormData(data);
                break;
            case 122 :
                currentPage().getCurrentItem().reset();
                markDirty(2359418);
                break;
            case 123 :
                // Actions 123 and 124 run only once the current tab has loaded.
                if (currentPage().isLoading()) {
                    break;
                }
                onAction123();
                break;
            case 124 :
                if (currentPage().isLoading()) {
                    break;
                }
                onAction124();
                break;
            default :
                break;
        }
    }

    private void toggleSelection() {
        boolean on = SelectionController.getInstance().isActive();
        // The message is chosen from the state before toggle() flips it.
        showMessage(ResourceCache.getString(on ? 142 : 143),
                (Displayable) null);
        SelectionController.getInstance().toggle();
    }

    private void resumeCurrentTask() {
        // findTask returns -1 when no task matches the current item. Then these task helpers do
        // nothing; state 1 resumes a task and 0 pauses it.
        int task = NavLinkList.slotFromSelection(currentPage().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().writeNavPage(task, 1);
        }
    }

    private void retryCurrentTask() {
        int task = NavLinkList.slotFromSelection(currentPage().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().markDeleted(task);
        }
    }

    private void pauseCurrentTask() {
        int task = NavLinkList.slotFromSelection(currentPage().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().writeNavPage(task, 0);
        }
    }

    private void removeCurrentTask() {
        int task = NavLinkList.slotFromSelection(currentPage().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().removeAt(task);
        }
    }

    private void openCurrentTask() {
        int task = NavLinkList.slotFromSelection(currentPage().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().moveSlot(task);
        }
    }

    /**
     * Applies form data passed as {tab, fields, optional state string}. Null data is ignored.
     */
    private void applyFormData(Object data) {
        Object[] params = (Object[]) data;
        if (params == null) {
            return;
        }
        Object[] tab = (Object[]) params[0];
        // The optional state is applied to slot 13 of the tab array, and the slot is then cleared.
        if (params.length > 2 && params[2] != null) {
            NavigationController.applyFormState((Object[]) tab[13],
                    (String) params[2]);
            tab[13] = null;
        }
        // The form is submitted only when slot 0 of the tab array is non-empty.
        if (StringUtil.isNotEmpty((String) tab[0])) {
            startRequest(tab, (Object[]) params[1]);
        }
    }

    /**
     * Applies a submitted settings form. Fields arrive as parallel arrays: p[0][i] is the field
     * name and p[1][i] its value. A non-numeric value for a byte field throws
     * NumberFormatException out of this method before Settings.save runs.
     */
    private void applySettings(Object o)
    {
        BrowserTab tab = currentPage();
        // With no argument the current tab's document is used, so a current tab must exist.
        HtmlPage doc = o == null ? tab.getCurrentItem() : (HtmlPage) o;
        boolean isReload = false;//设置是否需要重新载入页面
        if(doc != null)
        {
            String p[][] = doc.pageEntries.collectAllNames();
            for(int index = 0; index < p[0].length; index++)
            {
                if("1".equals(p[0][index]))
                {
                    // Only a changed image mode marks the page for reload. Re-submitting the same
                    // value does not.
                    byte value = Byte.parseByte(p[1][index]);
                    if(value != Settings.imageMode)
                    {
                        Settings.needsReload = true;
                        isReload = true;
                        Settings.imageMode = value;
                    }
                } else
                if("3".equals(p[0][index]))
                {
                    // A zero zoom is stored in zoomLevel but leaves lastZoomLevel at its earlier
                    // nonzero value.
                    if(Byte.parseByte(p[1][index]) != 0 && Settings.lastZoomLevel != Byte.parseByte(p[1][index]))
                        Settings.lastZoomLevel = Byte.parseByte(p[1][index]);
                    Settings.zoomLevel = Byte.parseByte(p[1][index]);
                } else
                if("12".equals(p[0][index]))
                    Settings.cacheSize = Byte.parseByte(p[1][index]);
                else
                if("13".equals(p[0][index]))
                    Settings.threadCount = Byte.parseByte(p[1][index]);
                else
                if("2".equals(p[0][index]))
                    Settings.imageQuality = Byte.parseByte(p[1][index]);
                else
                if("21".equals(p[0][index]))
                {
                    // Checkbox fields post an empty string when unchecked, so any non-empty value
                    // enables the option.
                    if("".equals(p[1][index]))
                        Settings.disableOption(0);
                    else
                        Settings.enableOption(0);
                } else
                if("22".equals(p[0][index]))
                {
                    if("".equals(p[1][index]))
                        Settings.disableOption(1);
                    else
                        Settings.enableOption(1);
                } else
                if("23".equals(p[0][index]))
                    Settings.keyboardLayout = Byte.parseByte(p[1][index]);
                else
                if("24".equals(p[0][index]))
                    Settings.freeLineSpace = !p[1][index].equals("");
                else
                if("6".equals(p[0][index]))
                    Settings.showImageUrl = !p[1][index].equals("");
                else
                if("7".equals(p[0][index]))
                    Settings.autoBrowse = (byte)(p[1][index].equals("") ? 0 : 1);
                else
                if("ext:bh_bt".equals(p[0][index]))
                    Settings.tabCount = Byte.parseByte(p[1][index]);
                else
                if("14".equals(p[0][index]))
                    Settings.browseMode = Byte.parseByte(p[1][index]);
                else
                if("12".equals(p[0][index]))
                    Settings.cacheSize = Byte.parseByte(p[1][index]);
                else
                if("20".equals(p[0][index]))
                    Settings.popupLinkUri = (byte)(p[1][index].equals("") ? 0 : 1);
                else
                if("25".equals(p[0][index]))
                    Settings.animations = !p[1][index].equals("");
                else
                if("25".equals(p[0][index]))
                    Settings.animations = !p[1][index].equals("");
                else
                if("ext:bh_uz".equals(p[0][index]))
                    Settings.zoomEnabled = !p[1][index].equals("");
                else
                if("15".equals(p[0][index]))
                    Settings.gprsOptimize = "15".equals(p[1][index]) ? (byte) 1 : (byte) 0;
                else
                if("16".equals(p[0][index]))
                    Settings.startUrl = ResourceCache.getString(248).equals(p[1][index]) ? "" : p[1][index];
                else
                if("17".equals(p[0][index]))
                    Settings.searchUrl = ResourceCache.getString(252).equals(p[1][index]) ? "" : p[1][index];
                else
                if("18".equals(p[0][index]))
                    Settings.blockSize = Byte.parseByte(p[1][index]);
                else
                if("26".equals(p[0][index]))
                    Settings.readNews = !p[1][index].equals("");
                else
                if("27".equals(p[0][index]))
                    Settings.readTips = !p[1][index].equals("");
                else
                if("29".equals(p[0][index]))
                    Settings.rareCharMode = Byte.parseByte(p[1][index]);
                else
                if("30".equals(p[0][index]))
                    Settings.keepCookies = !p[1][index].equals("");
                else
                if("31".equals(p[0][index]))
                    Settings.uiToggle = !p[1][index].equals("");
                else
                if("10".equals(p[0][index]))
                {
                    // The download manager is flagged dirty only when the mode actually changes.
                    byte value = Byte.parseByte(p[1][index]);
                    if(value != Settings.downloadMode)
                    {
                        Settings.downloadMode = value;
                        NavLinkList.getInstance().setCapacity(true);
                    }
                } else
                if("33".equals(p[0][index]))
                    Settings.cursorMode = Byte.parseByte(p[1][index]);
                else
                if("28".equals(p[0][index]))
                    Settings.skin = Byte.parseByte(p[1][index]);
                else
                if("34".equals(p[0][index]))
                {
                    byte value = Byte.parseByte(p[1][index]);
                    // InputHandler.apply is run only on a real mode change, not on every save.
                    if(InputHandler.getMode() != value)
                    {
                        InputHandler.setMode(value);
                        InputHandler.apply();
                    }
                } else
                if("37".equals(p[0][index]))
                    InputHandler.longPressMode = Byte.parseByte(p[1][index]);
                else
                if("35".equals(p[0][index]))
                {
                    String url = p[1][index];
                    // An empty value leaves textUrl as it was. A value equal to the default clears
                    // the override. Any other value is stored and forces a reload.
                    if(StringUtil.isNotEmpty(url))
                    {
                        if(StringUtil.sameText(url, Settings.defaultTextUrl))
                        {
                            if(Settings.language != null)
                                Settings.language = null;
                        } else
                        {
                            Settings.language = url;
                            Settings.needsReload = true;
                        }
                    }
                } else
                if("36".equals(p[0][index]))
                {
                    byte value = Byte.parseByte(p[1][index]);
                    if(value != Settings.hotkeyMode)
                        Settings.hotkeyMode = value;
                }
            }

            // Save and re-layout happen only when a document was found. The message, view reset
            // and final refresh below run either way.
            Settings.save();
            resetView();
            resetAndRefresh();
            StringUtil.updateLayout();
        }

        showMessage(ResourceCache.getString(218), (Displayable) null);
        resetView();
        // The reload is limited to an image mode change, and it comes after resetView.
        if(isReload)
            reloadCurrentPage();
        markDirty(2359418);
    }

    private void showZoomMenu()
    {
        BrowserTab tab = currentPage();
        HtmlPage doc = tab.getCurrentItem();
        if(tab == null || doc == null)
            return;
        if(doc.isImagePage())
        {
            // Image pages get a zoom list with 100% preselected at index 0. Other pages are
            // redrawn from their image data, which does nothing when that data is null.
            OptionList list = new OptionList(ResourceCache.getString(40));
            list.append("100%", null);
            list.append("300%", null);
            list.append("500%", null);
            list.append(ResourceCache.getString(103), null);
            list.append(ResourceCache.getString(102), null);
            list.setSelectedIndex(0, true);
            list.addCommand(confirmCommand);
            list.addCommand(cancelCommand);
            list.setCommandListener(this);
            display.setCurrent(list);
            markDirty(2359418);
        } else
        {
            setPageImage(tab, doc.getImageData(), doc.getUrl());
        }
    }

    private void selectModeNormal()
    {
        setViewMode((byte)0);
        markDirty(2359418);
    }

    private void selectModeAlt()
    {
        setViewMode((byte)1);
        markDirty(2359418);
    }

    final void closeOtherWindows()
    {
        if(entries.size() > 1)
        {
            // Walks from the last index down so that closing a tab does not shift the indices
            // still to be visited.
            for(int i = entries.size() - 1; i >= 0; i--)
                if(i != activeIndex)
                    removePageAt(i);

        }
        markDirty(2359418);
    }

    private void resetView2()
    {
        resetView();
        markDirty(2359418);
    }

    private void showPageSetup()
    {
        pushPage((byte)1, null, (byte)0);
        markDirty(2359418);
    }

    private void goBack()
    {
        currentPage().selectPrevious();
        markDirty(2359418);
    }

    private void goForward()
    {
        currentPage().selectNext();
        markDirty(2359418);
    }

    private void saveOptionValue(Object obj)
    {
        ResourceCache.load(StringUtil.parseValue((String)obj));
        Settings.createOptionsPage();
        markDirty(2359418);
    }

    private void openInputPrompt(Object obj)
    {
        applyState(StringUtil.parseValue((String)obj), 31);
    }

    private void openSelectedLink()
    {
        openPage(Settings.createOptionsPage(), null, prevCommand);
        updateView();
    }

    private void saveImageFile()
    {
        try
        {
            HtmlPage doc = currentPage().getCurrentItem();
            byte imageData[];
            if((imageData = doc.getImageData()) == null || imageData.length == 0)
                return;
            String url = doc.getUrl();
            String name = null;
            int queryIndex;
            // The file name is the last path segment with any query removed. For example,
            // ".../img/pic.jpg?w=1" gives "pic.jpg".
            if(url != null && (queryIndex = (name = url.substring(url.lastIndexOf('/') + 1)).indexOf('?')) != -1)
                name = name.substring(0, queryIndex);
            String fileName;
            // A null or empty name is passed through unchanged. Names that already end in .png,
            // .jpg or .gif are kept as they are.
            if(name == null || name.length() <= 0)
                fileName = name;
            else
                if(name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".gif"))
                {
                    fileName = name;
                } else
                {
                    String suffix;
                    if(StringUtil.isPng(imageData))
                    {
                        suffix = ".png";
                    } else
                    if(StringUtil.isJpeg(imageData))
                    {
                        suffix = ".jpg";
                    } else
                    if(StringUtil.isGif(imageData))
                    {
                        suffix = ".gif";
                    } else
                    {
                        // When the bytes match none of the three formats, the last extension is
                        // dropped and .png is used. For example, "photo.bmp" becomes "photo" plus
                        // ".png".
                        int dotIndex;
                        if((dotIndex = name.lastIndexOf('.')) > 0)
                            name = name.substring(0, dotIndex);
                        suffix = ".png";
                    }
                    fileName = StringUtil.appendSuffix(name, suffix);
                }
            byte nameBytes[] = StringUtil.toBytes(fileName);
            // saveData receives only the folder and file names, so the image bytes are left on the
            // current tab for the save step to pick up.
            currentPage().userBytes = imageData;
            startDownload(StringUtil.toBytes(ResourceCache.getString(565)), nameBytes, "ext:ds");
        }
        catch(Exception exception) { }
    }

    private void savePageFile()
    {
        try
        {
            BrowserTab tab = currentPage();
            HtmlPage doc;
            if((doc = tab.getCurrentItem()) == null)
                return;
            byte folderBytes[] = StringUtil.toBytes(ResourceCache.getString(583));
            String s = doc.getTitle();
            if(StringUtil.isEmpty(s))
                s = defaultTitle;
            int slashIndex = s.indexOf('/');
            int colonIndex = s.indexOf(':');
            if(slashIndex >= 0 || colonIndex >= 0)
            {
                StringBuffer stringbuffer;
                (stringbuffer = new StringBuffer(s.length())).append(s);
                // Stops at k > 0, so a '/' or ':' in the first position is kept. For example,
                // "/a:b" becomes "/ab".
                for(int k = stringbuffer.length() - 1; k > 0; k--)
                    if(stringbuffer.charAt(k) == '/' || stringbuffer.charAt(k) == ':')
                        stringbuffer.deleteCharAt(k);

                s = stringbuffer.toString();
            }
            // The name is capped at 12 characters. A name that ends up empty falls back to
            // resource string 562.
            if(s != null && s.length() > 12)
                s = s.substring(0, 12);
            if(StringUtil.isEmpty(s))
                s = ResourceCache.getString(562);
            byte nameBytes[] = StringUtil.toBytes(s);
            // As with images, the page is passed to the save step through tab.data rather than as
            // an argument. openDownloadPage later casts that field back to HtmlPage.
            tab.userData = doc;
            startDownload(folderBytes, nameBytes, "ext:pagesave");
        }
        catch(Exception exception) { }
    }

    private void startDownload(HtmlPage doc)
    {
        String p[][];
        String s;
        p = doc.pageEntries.collectAllNames();
        // The "dwfn" field supplies the file name. An empty name shows a message and starts no
        // worker.
        s = NavigationController.lookupPair(p[0], p[1], "dwfn");
        if(s.length() <= 0)
        {
            showMessage(ResourceCache.getString(562), (Displayable) null);
            return;
        }
        (new Worker(12, this)).start();
    }

    public final void openDownloadPage(HtmlPage doc)
    {
        String p[][];
        String s;
        String s1;
        p = doc.pageEntries.collectAllNames();
        s1 = NavigationController.lookupPair(p[0], p[1], "dwfn");
        if(StringUtil.isEmpty(s1))
        {
            showMessage(ResourceCache.getString(562), (Displayable) null);
            return;
        }
        // Saved pages get the ".uhtml" suffix appended to the entered name.
        s = StringUtil.appendSuffix(s1, ".uhtml");
        (new Downloader(this)).start(Downloader.PAGE, s, (HtmlPage)pageAt(activeIndex).userData);
    }

    public final void openSavedPage(String s)
    {
        String s1;
        // The saved-page path is joined to the "t:ppff" prefix with "|". The cache is reset before
        // the load starts.
        s1 = StringUtil.concat("t:ppff", "|", s);
        StringUtil.clearCache();
        navigateWithFlags(s1, 7);
    }

    public final void loadPageData(String s, HtmlPage doc, BrowserTab tab)
    {
        FileBase file = null;
        InputStream inputstream = null;
        DataInputStream datainputstream = null;
        try
        {
            // A missing path or a directory leaves inputstream null, and it is still wrapped. The
            // resulting failure is swallowed by the catch below.
            if(!(file = FileBase.open(s, 3)).isDirectory() && file.exists())
                inputstream = file.openInput();
            PushStream responseStream = new PushStream(inputstream);
            datainputstream = new DataInputStream(responseStream);
            // The document is attached to the tab before reading, so the tab shows it even if
            // reading or layout throws part way.
            tab.addItem(doc);
            doc.read(datainputstream);
            doc.layout();
            doc.postEvent(0);
            setSoftKeys(tab.getLeftCommand(), backCommand2);
        }
        catch(Exception exception)
        {
        }
        finally
        {
            // Each close sits in its own try so that one failing close does not skip the others.
            // updateState(131072) runs on every path, including failures.
            try
            {
                if(datainputstream != null)
                    datainputstream.close();
            }
            catch(IOException ex)
            {
            }
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(IOException ex)
            {
            }
            if(file != null)
                StringUtil.close(file);
            ensureMemory(131072);
        }
    }

    private void resetPage()
    {
        BrowserTab tab;
        if((tab = currentPage()) == null)
            return;
        tab.getCurrentItem().reset();
    }

    private final void sendToHandler(int i, Object obj)
    {
        BrowserTab tab = currentPage();
        // The action code is narrowed to a byte, so values outside -128..127 wrap. For example,
        // 200 becomes -56.
        byte action = (byte)i;
        BaseScreen2 handler;
        // Panel tabs use the tab's own handler. Other tabs use their document's handler, and the
        // action is dropped when the document has none.
        if(tab.popup != null)
        {
            handler = tab.popup;
        } else
        {
            HtmlPage doc;
            if(!(doc = tab.getCurrentItem()).isMenuAttached())
                return;
            handler = doc.menuView;
        }
        handler.handleAction(action, obj);
    }

    private void repaintWithAction()
    {
        BrowserTab tab;
        // Panel tabs are left alone. Only document tabs get the start form.
        if((tab = currentPage()).popup != null)
            return;
        tab.addItem(createStartForm());
        markDirty(2359418);
    }

    public final boolean initPlugins()
    {
        for(int i = 0; i < commands.size(); i++)
        {
            // Each element of commands is an Object[] with a HtmlPage at index 2. Only the first
            // entry with the "ext:lp:lp_navi" address is opened.
            String address = ((HtmlPage) ((Object[]) commands.elementAt(i))[2]).url;
            if("ext:lp:lp_navi".equals(address))
            {
                navigateTo(address);
                break;
            }
        }

        // Returns true whether or not a match was found.
        return true;
    }

    private final void buildPageInfo()
    {
        // Garbage is collected first so that the free-memory figure written below reflects
        // reclaimable memory.
        Device.collectGarbage();
        HtmlPage page = buildMessagePage();
        HtmlPage current = currentPage().getCurrentItem();
        page.setUrl("ext:pg_attribute");
        page.setTitle(ResourceCache.getString(74));
        int color = Settings.colors[150];
        Style style;
        (style = new Style()).set(4, color, (byte)17);
        page.pushStyle(style);
        page.pushStringTag(ResourceCache.getString(84));
        String title = current.getTitle();
        page.pushStringTag(title == null ? " " : title);
        page.pushSpace();
        String address;
        // Internal "ext:" addresses and referrers are hidden from the info page. Only non-empty
        // values get a copy link.
        if((address = current.url) != null && StringUtil.isInternalUrl(address))
            address = null;
        if(StringUtil.isNotEmpty(address))
            writeCopyLink(page, ResourceCache.getString(81), address, color);
        String url;
        if(StringUtil.isNotEmpty(url = current.getUrl()))
            writeCopyLink(page, ResourceCache.getString(82), url, color);
        String referrer;
        if((referrer = current.getReferrer()) != null && StringUtil.isInternalUrl(referrer))
            referrer = null;
        if(StringUtil.isNotEmpty(referrer))
            writeCopyLink(page, ResourceCache.getString(83), referrer, color);
        writeLabelRow(page, ResourceCache.getString(85), String.valueOf(current.getSize()), color);
        writeLabelRow(page, ResourceCache.getString(87), StringUtil.formatSize(Device.freeMemory()), color);
        writeLabelRow(page, ResourceCache.getString(88), StringUtil.formatSize(Device.totalMemory()), color);
        writeLabelRow(page, ResourceCache.getString(75), String.valueOf(NaviCache.convertValue((long) current.getLoadTime())), color);
        writeElapsedTime(page);
        clearBrowsedFlag = -1;
        showPage(page, 1);
    }

    public final void setPageImage(BrowserTab tab, byte imageData[], String s)
    {
        if(imageData == null)
            return;
        try
        {
            byte nameBytes[] = StringUtil.toBytes(s);
            int size[];
            // Returns without changing the tab when the data is null or the decoded width or
            // height is not positive.
            if((size = StringUtil.readImageSize(imageData))[0] <= 0 || size[1] <= 0)
                return;
            HtmlPage doc;
            (doc = HtmlPage.create()).setContextType(1);
            doc.setAlign(3);
            // The width is narrowed to short, so images wider than 32767 pixels wrap.
            doc.contentWidth = (short)size[0];
            // Body, block and tag calls must stay nested in this order, with each close matching
            // the most recent open.
            doc.layoutPass();
            doc.pushBreak();
            doc.pushLinkEntryText("img", null);
            doc.pushLink(nameBytes, null, imageData);
            doc.closeTag();
            doc.popNode();
            doc.endLayoutPass();
            tab.addItem(doc);
            markDirty(2359418);
        }
        catch(Exception exception) { }
    }

    private final void buildSettingsMenu()
    {
        HtmlPage page = HtmlPage.create();
        page.setContextType(1);
        page.setUpdateFlag(2);
        page.clearContent();
        openPage(page, linkCommand, nextCommand);
        page.setTitle(ResourceCache.getString(284));
        page.layoutPass();
        Style style;
        (style = new Style()).set(41, 4000, (byte)9);
        style.set(38, 4000, (byte)9);
        page.pushStyle(style);
        page.pushBreak();
        // Each checkbox uses the same key for its three byte arguments. The order matches
        // Settings.clearOptions indices 0 to 8.
        byte key[] = StringUtil.toBytes("ext:page_cache");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[0], false, false, false);
        page.pushStringTag(ResourceCache.getString(91));
        page.pushSpace();
        key = StringUtil.toBytes("ext:input_history");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[1], false, false, false);
        page.pushStringTag(ResourceCache.getString(92));
        page.pushSpace();
        key = StringUtil.toBytes("ext:access_history");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[2], false, false, false);
        page.pushStringTag(ResourceCache.getString(93));
        page.pushSpace();
        key = StringUtil.toBytes("ext:access_flow_rate");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[3], false, false, false);
        page.pushStringTag(ResourceCache.getString(94));
        page.pushSpace();
        key = StringUtil.toBytes("ext:cookies");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[4], false, false, false);
        page.pushStringTag(ResourceCache.getString(95));
        page.pushSpace();
        key = StringUtil.toBytes("ext:form_password");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[5], false, false, false);
        page.pushStringTag(ResourceCache.getString(230));
        page.pushSpace();
        key = StringUtil.toBytes("ext:clipboard_data");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[6], false, false, false);
        page.pushStringTag(ResourceCache.getString(483));
        page.pushSpace();
        key = StringUtil.toBytes("ext:my_nav_data");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[7], false, false, false);
        page.pushStringTag(ResourceCache.getString(484));
        page.pushSpace();
        key = StringUtil.toBytes("ext:system_data");
        page.pushCheckbox(0, key, key, key, 18, 18, Settings.clearOptions[8], false, false, false);
        page.pushStringTag(ResourceCache.getString(482));
        page.pushSpace();
        page.popNode();
        page.endLayoutPass();
        markDirty(2359418);
    }

    private final void showUrlInput()
    {
        showTextInput("");
    }

    private final void showTextInput(String s)
    {
        String s1;
        TextBox tb;
        s1 = StringUtil.normalize(s);
        // The MIDP TextBox constructor throws IllegalArgumentException when the initial text is
        // longer than maxSize, so the normalized text must fit the device limit.
        int maxSize = Device.getInstance().limitTextSize(Integer.MAX_VALUE);
        tb = new TextBox(ResourceCache.getString(398), s1 == null ? "" : s1, maxSize, TextField.PHONENUMBER);
        tb.addCommand(new Command2(ResourceCache.getString(303), (short)800));
        tb.addCommand(cancelCommand);
        tb.setCommandListener(this);
        display.setCurrent(tb);
    }

    private final void addEntryFromArray(Object obj)
    {
        // A null argument adds an entry with three null fields.
        String values[] = obj != null ? (String[])obj : new String[3];
        sendSms(values[0], values[1], values[2]);
    }

    private final void showHistoryMenu()
    {
        // With an empty history, only a message is shown and no list is opened.
        if(Settings.inputHistory.size() == 0)
        {
            WebClient.browser.showMessage(ResourceCache.getString(80), (Displayable) null);
            return;
        }

        OptionList list;
        (list = Settings.createHistoryList()).setSelectedIndex(0, true);
        list.addCommand(new Command2(ResourceCache.getString(70), (short)700, Command.OK, 1));
        list.addCommand(new Command2(ResourceCache.getString(73), (short)603, Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private final void showSearchHistory()
    {
        OptionList list;
        if(Settings.searchHistory.size() == 0)
        {
            showMessage(ResourceCache.getString(80), (Displayable) null);
            return;
        }
        list = new OptionList(ResourceCache.getString(339));
        for(int i = 0; i < Settings.searchHistory.size(); i++)
        {
            String obj;
            // Labels are cut to 100 characters for display only. List positions still match
            // Settings.searchHistory indices.
            if((obj = (String)Settings.searchHistory.elementAt(i)).length() > 100)
                obj = obj.substring(0, 100);
            list.append(obj, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Command2(ResourceCache.getString(70), (short)900, Command.OK, 1));
        list.addCommand(new Command2(ResourceCache.getString(73), (short)603, Command.CANCEL, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    public final void showSavedTexts()
    {
        buildSavedTextsList(0);
    }

    private void buildSavedTextsList(int i)
    {
        if(Settings.savedTexts.size() == 0)
        {
            showMessage(ResourceCache.getString(68), (Displayable) null);
            return;
        }
        OptionList list = new OptionList(ResourceCache.getString(69));
        for(int j = 0; j < Settings.savedTexts.size(); j++)
        {
        	String obj = StringUtil.displayName((String)Settings.savedTexts.elementAt(j));
        	if(obj.length() > 100){
        		obj = obj.substring(0, 100);
        	}
            list.append(obj, null);
        }

        list.setSelectedIndex(0, true);
        // Mode 0 adds command 600 and ends with command 603. Any other mode omits 600 and ends
        // with cancelCommand instead.
        if(i == 0){
            list.addCommand(new Command2(ResourceCache.getString(70), (short)600, Command.OK, 1));
        }

        list.addCommand(new Command2(ResourceCache.getString(97), (short)604, Command.OK, 1));
        list.addCommand(new Command2(ResourceCache.getString(71), (short)601, Command.OK, 1));
        list.addCommand(new Command2(ResourceCache.getString(72), (short)602, Command.OK, 1));
        list.addCommand(i != 0 ? cancelCommand : new Command2(ResourceCache.getString(73), (short) 603, Command.CANCEL, 1));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private void addFavorite() {
        BookmarkScreen bookmarkScreen;
        HtmlPage currentItem = currentPage().getCurrentItem();
        int byKey = currentItem.getFlags() == 1 ? 4 : 0;
        String label = currentItem.getTitle();
        String url = currentItem.url;

        if (!StringUtil.isBlank(url)) {
            HtmlPage favoritePage = HtmlPage.create();
            favoritePage.setContextType(1);
            openPage(favoritePage, null, null);

            BrowserTab tab = (BrowserTab) navStack.peek();

            bookmarkScreen = new BookmarkScreen(this, tab);
            if (!BookmarkScreen.loaded) {
                bookmarkScreen.load();
                BookmarkScreen.loaded = false;
            }

            tab.setMenu(bookmarkScreen);
            bookmarkScreen.openEdit(byKey, label, url);
        }
    }

    public final void startTask(HtmlPage currentItem) {
        BrowserTab currentTab = currentPage();
        if (currentTab.isNested()) {
            return;
        }

        HtmlPage page = currentItem;
        if ((page != null) && (page.attributes != null) && !page.hasUpdateFlag(14) && !page.hasUpdateFlag(21)) {
            BrowserTab.saveScroll(currentItem);
            page.deadline = StringUtil.setFlag(page.deadline, 2);
            page.setUpdateFlag(9);
            Cancelable task = new Cancelable(this, currentTab, page, page.url, 0, null, null, null, null, null, page.getFlags(), null, 0);
            currentTab.setPendingTask(task);
            task.start();
        }
    }

    private void reloadCurrentPage() {
        startTask(currentPage().getCurrentItem());
    }

    private final void openFullImage(int size) {
        String url = currentPage().getCurrentItem().getUrl();
        if (url == null) {
            resetPage();
            returnToMain();
            return;
        }

        if (size == 3) {
            size = 999;
        } else if (size >= 4) {
            size = 99;
        }

        final String KEY_COMMAND = "command";
        final String KEY_URL = "url";
        final String KEY_ZOOM = "zoom";

        // 99 与 999 原样传递，其余转换为奇数缩放值
        String zoom;
        if (size != 99 && size != 999) {
            zoom = String.valueOf((size << 1) + 1);
        } else {
            zoom = String.valueOf(size);
        }

        Object[] elementInfo = NavigationController.newElementInfoFromNames(new String[]{KEY_COMMAND, KEY_URL, KEY_ZOOM}, new String[]{"fullimg", url, zoom});
        HtmlPage page = NavigationController.pageForIndex(0);
        page.setFlagValue(3);

        startRequest(elementInfo, NavigationController.newFormInfoAt(currentPage(), 3, page));
        returnToMain();
    }

    public final void applyRefreshFlags(boolean[] args) {
        try {
            // 获取选项参数
            boolean contentRefresh = args[0];
            boolean fontColorRefresh = args[1];
            boolean historyRecord = args[2];
            boolean cookieRecord = args[3];
            boolean userHot = args[4];
            boolean textSelectRecord = args[5];
            boolean recentVisitRecord = args[6];
            boolean imageRecord = args[7];
            boolean offlineData = args[8];

            boolean hasNotSelect = !contentRefresh && !fontColorRefresh && !historyRecord && !cookieRecord && !userHot && !textSelectRecord && !offlineData && !recentVisitRecord && !imageRecord;
            ResourceCache.clearAll();
            if (contentRefresh) {
                for (int i = 0, count = entries.size(); i < count; i++) {
                    final BrowserTab tab = (BrowserTab) entries.elementAt(i);

                    if (StringUtil.hasFlag(1, 1)) {
                        tab.prepareForward();
                    }

                    if (StringUtil.hasFlag(1, 2)) {
                        tab.clearCache();
                    }

                    if (StringUtil.hasFlag(1, 4)) {
                        tab.prepareBack();
                    }
                }
            }
            if (fontColorRefresh) {
                Settings.reset();
            }
            if (historyRecord) {
                clearTempList();
            }
            if (cookieRecord) {
                NaviCache.lastRunTime[0] = 0L;
            }
            if (userHot) {
                CookieManager.getInstance().clear();
                navigate("u:cc", 0, 0, pushPage((byte) 1, null, (byte) 0));
            }
            if (textSelectRecord) {
                NavigationController.clearKeyCache();
            }
            if (offlineData) {
                Settings.load();
                Settings.initDefaults();
                resetState();
                resetAndRefresh();
                Settings.apply();
            }
            if (recentVisitRecord) {
                Settings.clearRecentVisits();
            }
            if (imageRecord) {
                NavLinkList.getInstance().clearExpired();
            }

            if (!hasNotSelect) {
                showMessage(ResourceCache.getString(96), this);
                Cancelable.pendingFlag = 0;
            }
        } catch (Throwable th) {
            // nothing
        }
    }

    private void resetAndReload() {
        clearTempList();
        showMessage(ResourceCache.getString(96), this);
    }

    private static void clearTempList() {
        pendingText = "";
        Settings.recentUrls.removeAllElements();
        Settings.recentUrls.trimToSize();
        Settings.recentPages.removeAllElements();
    }

    private static void refreshNetworkStatus() {
        boolean canWifi = Device.isSupported() && Settings.wifiOnly && !WebClient.browser.currentPage().isBusy() && !isRtlLocale();
        SearchService.getInstance().setEnabled(canWifi);
    }

    /**
     * 判断默认语言是否是从右往左书写
     */
    public static final boolean isRtlLocale() {
        boolean lang = false;
        String property = System.getProperty("microedition.locale");
        if (StringUtil.isNotEmpty(property)) {
            lang = StringUtil.contains(property, "ar") || StringUtil.contains(property, "fa");
        }

        return lang;
    }

    /**
     * 显示可编辑选中文本或页面文本的表单。
     */
    private final void showSearchForm() {
        final Form form = new Form(ResourceCache.getString(56));

        String selectedText = SelectionController.getInstance().getSelectedText();
        if (StringUtil.isEmpty(selectedText)) {
            selectedText = currentPage().getCurrentItem().getText();
        }

        String s = StringUtil.isEmpty(selectedText) ? "" : selectedText;
        if (s.length() > 1024) {
            s = s.substring(0, 1023);
        }
        TextField url = new TextField("", s, 1024, TextField.ANY);

        form.append(url);
        form.addCommand(formOkCommand);
        form.addCommand(savedTextsCommand);
        form.addCommand(searchHistoryCommand);
        form.addCommand(saveTextCommand);
        form.addCommand(clearTextCommand);
        form.addCommand(formCancelCommand);
        form.setCommandListener(this);

        try {
            if (getPreferences().lineCursors != null && getPreferences().lineCursors.size() != 0) {
                ChoiceGroup choices = new ChoiceGroup(ResourceCache.getString(99), ChoiceGroup.EXCLUSIVE);
                form.append(choices);
                int size = getPreferences().lineCursors.size();
                int tag = 0;

                for (int idx = 0; idx < size; idx++) {
                    Object[] data = (Object[]) getPreferences().lineCursors.elementAt(idx);
                    String tagString = (String) data[0];
                    choices.append(tagString, (Image) data[2]);
                    if (tagString.equals(getPreferences().lastUpdated)) {
                        tag = idx;
                    }
                }
                choices.setSelectedIndex(tag % size, true);
            }
        } catch (Exception ex) {
        }

        display.setCurrent(form);
    }

    /**
     * 切换显示模式
     */
    private void toggleDisplayMode() {
        Settings.landscape = !Settings.landscape;

        String landscape = ResourceCache.getString(360);
        String portrait = ResourceCache.getString(397);

        final String mode1 = Settings.landscape ? landscape : portrait;
        final String mode2 = Settings.landscape ? portrait : landscape;
        MenuLabels.replace(mode1, mode2);

        initOverlay();

        Settings.apply();

        resetAndRefresh();
        resetState();
        refreshLayout();

        updateSoftKeys();

        markDirty(2359418);
    }

    public final void navigateTo(String s) {
        navigateWithFlags(s, 0);
    }

    public final void navigateWithFlags(String url, int flags) {
        navigate(url, flags, 0, currentPage());
    }

    public final void navigate(String url, int flags, int method, BrowserTab tab) {
        BrowserTab nc = tab;
        Object[] elementInfo = NavigationController.newElementInfoWithType(url, flags);
        Object[] formInfo = NavigationController.newFormInfoAt(nc, method, NavigationController.pageForIndex(flags));

        startRequest(elementInfo, formInfo);
    }

    /**
     * 发起请求
     * <br>
     * options[0]为URL，options[9]为整型参数，options[10]为字符集，options[11]为下载器
     * <br>
     * args[0]为标签页，args[1]为来源页，args[2][0]为页式，args[3]为目标页
     *
     * @param options 请求元素信息
     * @param args    请求表单信息
     */
    public final void startRequest(Object[] options, Object[] args) {
        Downloader downloader;
        Object[] elementInfo = options;
        Object[] formInfo = args;
        Cancelable task = null;

        ensureMemory(131072);
        BrowserTab nc;

        if (!handleUrlCommand(elementInfo, formInfo)) {
            String targetUrl = (String) (elementInfo[0]);
            String formUrl = (String) (elementInfo[3]);
            String formMethod = (String) (elementInfo[2]);
            String[] postData2 = (String[]) (elementInfo[5]);
            String[] postData3 = (String[]) (elementInfo[6]);
            String[] postData4 = (String[]) (elementInfo[7]);
            String[] postData5 = (String[]) (elementInfo[8]);
            int[] page = (int[]) (elementInfo[9]);
            int reload = page[1];
            String charset = (String) (elementInfo[10]);
            int nextFlag = page[2];
            int method = page[3];
            downloader = (Downloader) (elementInfo[11]);
            //页式 2
            int pageStyle = ((int[]) (formInfo[2]))[0];
            nc = (BrowserTab) (formInfo[0]);
            HtmlPage from = (HtmlPage) (formInfo[1]);
            HtmlPage to = (HtmlPage) (formInfo[3]);
            page[0] = NavigationController.resolveTargetMode(page[0], targetUrl, from != null && from.hasUpdateFlag(12), (byte) nextFlag);
            to.attributes = elementInfo;

            if (nc.depth == 3) {
                nc.depth = 0;
            }

            String postInfo[] = new String[3];
            postInfo[0] = charset;
            //获取请求头
            postInfo[1] = (method == -1) ? "" : ((method == 0) ? "application/x-www-form-urlencoded" : "multipart/form-data");
            postInfo[2] = formMethod;
            task = new Cancelable(this, nc, to, targetUrl, nextFlag, postData2, postData3, postData4, postData5, postInfo, page[0], from, reload);
            task.formUrl = formUrl;
            task.pageStyle = (byte) pageStyle;

            if (downloader != null && downloader.isValid()) {
                task.downloader = downloader;
            }

            if (task.canStart()) {
                nc.setState(0);
                nc.setPendingTask(task);
            } else {
                nc.backgroundTask = task;
            }

            if (from != null && from.hasUpdateFlag(12)) {
                from.loader.cancel();
            }
        }
        if (task != null) {
            task.start();
        }
    }

    /**
     * 处理特殊协议及 u:、ext: 命令
     *
     * @param options
     * @param optionInts
     * @return false表示没有命令要执行
     */
    public final boolean handleUrlCommand(Object[] options, Object[] optionInts) {
        Object[] attrs = options;
        String url = (String) (options[0]);
        String formUrl = (String) (options[3]);
        String[] postAttributes = (String[]) options[5];
        int[] pageFlags = (int[]) options[9];
        int nextFlag = pageFlags[0];
        int reload = pageFlags[1];

        BrowserTab nc = (BrowserTab) optionInts[0];
        int[] styleInfo = (int[]) optionInts[2];
        int style = styleInfo[0];
        HtmlPage from = (HtmlPage) optionInts[1];

        if (url == null) {
            return true;
        } else if (handleTelUrl(url)) {//拨打电话
            return true;
        } else if (tryPlayRtsp(url)) {// RTSP视频
            return true;
        } else if (handleSmsLink(url)) {
            return true;
        }
        if ((reload != 2) && loadLocalPage(nextFlag, url, nc)) {
            return true;
        }

        if ((url != null) && (url.startsWith("u:"))) {
            String[] postAttr = null;
            String[] postValue = null;

            if (url.equals("u:bsc")) {
                postAttr = new String[]{
                        "command"
                };
                postValue = new String[]{
                        "favo_fn"
                };
            } else if (url.equals("u:bsd")) {
                postAttr = new String[]{
                        "command"
                };
                postValue = new String[]{
                        "downloadfavo_fn"
                };
            } else if (url.equals("u:bsu")) {
                String[] urls = BookmarkScreen.exportStrings();
                postAttr = new String[urls.length + 2];
                postValue = new String[urls.length + 2];
                postAttr[0] = "command";
                postValue[0] = "uploadfavo_fn";
                postAttr[1] = "protocol";
                postValue[1] = "20091212";
                postAttr[2] = "favoData";
                postValue[2] = urls[0];
                for (int i = 3; i <= urls.length + 1; i++) {
                    postAttr[i] = new StringBuffer().append("favoData").append(i - 1).toString();
                    postValue[i] = urls[i - 2];
                }
            } else if (url.equals("u:cc")) {
                postAttr = new String[]{
                        "command"
                };
                postValue = new String[]{
                        "delck"
                };
            }
            if ((postAttr != null) && (postValue != null)) {
                attrs[5] = postAttr;
                attrs[6] = postValue;
                attrs[0] = "";
                pageFlags[0] = 0;
                startRequest(attrs, optionInts);
            }
            return true;
        } else if ((url != null) && (url.startsWith("ext:")) && (style != -2)) {
            if ("ext:bmk".equals(url)) {
                runAction((byte) 4);
            } else if ("ext:shortcut_key".equals(url)) {
                attrs[0] = "ext:lp:lp_help#key";
                startRequest(attrs, optionInts);
            } else if ("ext:sms".equals(url)) {
                executeAction((byte) 43, (byte) -1, attrs);
            } else if ("ext:startpage".equals(url)) {
                repaintWithAction();
            } else if ("ext:back".equals(url)) {
                runAction((byte) 12);
            } else if ("ext:upload_favo".equals(url)) {
                // u:bsu
                attrs[0] = "u:bsu";
                startRequest(attrs, optionInts);
            } else if ("ext:dwsave".equals(url)) {
                executeAction((byte) 103, (byte) -1, from);
            } else if ("ext:ds".equals(url)) {
                executeAction((byte) 105, (byte) -1, from);
            } else if ("ext:pagesave".equals(url)) {
                executeAction((byte) 108, (byte) -1, from);
            } else if (url.startsWith("ext:dwbywap:")) {
                String dwbywap = url.substring(url.indexOf("||")
                        + "||".length());
                final String downloadPageUrl = StringUtil.split(dwbywap, "||")[0];
                showDialog(buildListPage(new String[]{ResourceCache.getString(396)}, ResourceCache
                        .getString(65)), null, null, ResourceCache.getString(70), (byte) -98, new String[]{downloadPageUrl}, ResourceCache.getString(108), (byte) -1, null);
            } else if (url.startsWith("ext:add_dl/")) {
                dispatchCommand(nc, parseAddDownloadArgs(url), (byte) 0);
            } else if (url.startsWith("ext:uc_dw:")) {
                // 单文件下载
                handleDwCommand(currentPage(), url);
            } else if (url.startsWith("ext:uc_dw_batch:")) {
                // 批量下载
                handleBatchDownload(currentPage(), url);
            } else if (url.equals("ext:refresh")) {
                reloadCurrentPage();
            } else if (url.equals("ext:close_window")) {
                // 关闭窗口
                closeActivePage();
                updateView();
            } else if (url != null && url.startsWith("ext:web_share")) {
                String shareUrl = url.substring("ext:web_share".length());
                if (shareUrl.startsWith(":")) {
                    shareUrl = shareUrl.substring(1);
                }
                executeAction((byte) 31, (byte) -128, shareUrl);
            } else if (url.equals("ext:manager_theme")) {
                closeActivePage();
                runAction((byte) 6);
            } else if (url.equals("ext:clear_history")) {
                closeActivePage();
                runAction((byte) 34);
            } else if (url.equals("ext:handler_menu")) {
                AppHandler.instance.showMenu();
            } else if (url.equals("ext:clear_heap")) {
                // 清理堆内存
                clearHeap();
                System.gc();
                Runtime.getRuntime().gc();
            } else if (url.equals("ext:clear_data")) {
                runAction((byte) 34);
            } else if (url.equals("ext:reset_default")) {
                runAction((byte) 46);
            } else if (url.equals("ext:feed_back")) {
                closeActivePage();
                markDirty(2359418);
                runAction((byte) 95);
            } else if (url.equals("ext:help_page")) {
                closeActivePage();
                runAction((byte) 7);
            } else if (url != null) {
                if (url.startsWith("ext:a:")) {
                    attrs[0] = url.substring(("ext:a:").length());
                    pageFlags[0] = 1;
                    startRequest(attrs, optionInts);
                } else if (url.startsWith("ext:e:")) {
                    attrs[0] = url.substring(("ext:e:").length());
                    pageFlags[0] = 0;
                    startRequest(attrs, optionInts);
                } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
                    boolean direct = url.startsWith("ext:as:");
                    int beginIndex = ("ext:" + (direct ? "as:" : "es:")).length();
                    int indexOf = url.indexOf(':', beginIndex);
                    String fxfsType = url.substring(beginIndex, indexOf);
                    String fxfsUrl = url.substring(indexOf + 1, url.length());
                    Cancelable.pushEntry(fxfsType, 1);
                    attrs[0] = fxfsUrl;
                    pageFlags[0] = direct ? 1 : 0;
                    startRequest(attrs, optionInts);
                } else if (url.startsWith("ext:asb:")) {
                    int start = ("ext:asb:").length();
                    String name = url.substring(start);
                    pageFlags[0] = 0;
                    attrs[0] = new StringBuffer().append("t:asb:").append(name).toString();
                    startRequest(attrs, optionInts);
                } else if (url.startsWith("ext:lp:")) {// 打开本地页面
                    int code = url.length();
                    String name = url.substring(("ext:lp:").length(), code);
                    int hashIndex = name.indexOf('#');
                    String pageName = hashIndex == -1 ? name : name.substring(0, hashIndex);
                    HtmlPage p = null;
                    BrowserTab tab = nc != null ? nc : currentPage();

                    if (!(pageName != null && new StringBuffer().append("ext:lp:").append(pageName).toString().equals(tab.getCurrentItem().url) && (hashIndex > 0))) {
                        p = findPageByName(pageName);
                        if (p == null) {
                            p = createLocalPage(pageName);
                        }
                    }
                    if (p != null) {
                        tab.addItem(p);
                    }
                    if (hashIndex > 0) {
                        pageFlags[0] = 0;
                        styleInfo[0] = -2;
                        startRequest(attrs, optionInts);
                    }
                    nc.addLinkEntry(p);
                    updateView();
                } else if (url.startsWith("ext:cp:")) {
                    // 复制
                    showTextResult(url.substring("ext:cp:".length(), url.length()), this);
                } else if (url.startsWith("ext:sms")) {
                    String phoneSmsBody = url.substring(8);
                    String[] body = new String[3];

                    String[] sia = StringUtil.split(phoneSmsBody, "|");
                    body[1] = sia.length > 0 && sia[0] != null ? sia[0] : "";
                    body[0] = sia.length > 1 && sia[1] != null ? sia[1] : "";
                    body[2] = sia.length > 2 && sia[2] != null ? sia[2] : "";

                    executeAction((byte) 41, (byte) -128, body);
                } else if (url.startsWith("ext:wo:")) {
                    if (hasOpenPopups()) {
                        closeActivePage();
                    }// if
                    url = url.substring(("ext:wo:").length());
                    createNamedPage(url);

                    updateView();

                } else if (url.equals("ext:nw")) {
                    KeyCodes.getInstance().newWindow();
                } else if (url.startsWith("ext:check_network")) {
                    runAction((byte) 39);
                } else if (url.startsWith("ext:settings")) {
                    if (NaviCache.isTrustedHost(nc.getCurrentItem().url)) {

                        int refresh;
                        if ((refresh = url.indexOf("/scan_before_dl")) != -1) {
                            if (url.indexOf("|false|", refresh) != -1) {
                                Settings.scanBeforeDownload = false;
                                showNotice(ResourceCache.getString(241));
                            }
                        } else if ((refresh = url.indexOf("/pre_read_www")) != -1) {
                            if (url.indexOf("|false|", refresh) != -1) {
                                Settings.setRefreshMode(1);
                                showNotice(ResourceCache.getString(247));
                            } else if (url.indexOf("|true|", refresh) != -1) {
                                Settings.setPreRead(1);
                                showNotice(ResourceCache.getString(246));
                            }
                        }
                        Settings.apply();
                    }
                } else if (url.startsWith("ext:use_theme:")) {
                    // 主题相关ext命令
                    String name = url.substring(("ext:use_theme:").length());
                    executeAction((byte) 15, (byte) -128, name);
                } else if (url.startsWith("ext:delete_theme:")) {
                    String name = url.substring(("ext:delete_theme:").length());
                    executeAction((byte) 16, (byte) -128, name);

                } else if (url.startsWith("ext:cf:")) {
                    String url1url2 = url.substring(("ext:cf:").length());
                    String[] items = StringUtil.split(url1url2, "ext:cf:");
                    String[] item = null;

                    String cancelLabel1 = null;
                    String cancelUrl1 = null;

                    String cancelLabel2 = null;
                    String cancelUrl2 = null;

                    String title = null;
                    String url3 = null;
                    String url4 = null;
                    String method = null;

                    if (items != null && items.length > 0) {
                        if (items.length > 1) {
                            url3 = items[1];
                        }
                        String oneItem = items[0];
                        item = StringUtil.split(oneItem, "`");
                        if (item != null && item.length > 0) {
                            title = item[0];
                            int pos;
                            if (item.length > 1 && item[1] != null && ((pos = item[1].indexOf(':')) != -1)) {
                                cancelLabel1 = item[1].substring(0, pos);
                                cancelUrl1 = item[1].substring(pos + 1);
                            }
                            if (item.length > 2 && item[2] != null && ((pos = item[2].indexOf(':')) != -1)) {
                                cancelLabel2 = item[2].substring(0, pos);
                                cancelUrl2 = item[2].substring(pos + 1);
                            }
                            if (item.length > 3) {
                                url4 = item[3];
                            }
                            if (item.length > 4) {
                                method = item[4];
                            }
                        }
                    }

                    attrs[0] = StringUtil.isNotEmpty(cancelUrl1) ? StringUtil.resolveUrl(from.parsedUrl, cancelUrl1) : url3;
                    final Object[] attrsCopy = new Object[attrs.length];
                    System.arraycopy(attrs, 0, attrsCopy, 0, attrsCopy.length);


                    attrsCopy[0] = StringUtil.isNotEmpty(cancelUrl2) ? StringUtil.resolveUrl(from.parsedUrl, cancelUrl2)
                            : url4 == null ? null : url3;

                    showPrompt(title, cancelLabel1, new Object[]{attrs, optionInts, url4}, cancelLabel2, new Object[]{attrsCopy, optionInts, method});

                } else if (url.startsWith("ext:fresh_us_data")) {
                    if (NaviCache.isTrustedHost(nc.getCurrentItem().url)) {
                        buildCommandMenu((byte) -56, (byte) -1, null);
                    }

                } else if (url.startsWith("ext:add_favorite")) {
                    addFavorite();
                } else if (url.startsWith("ext:dwo_new:")) {
                    openDownloadManager();
                    Downloader downloader = Downloader.instance;
                    downloader.setTask(url);
                    downloader.open();
                } else if (url.startsWith("ext:dwlist_offline")) {
                    closeActivePage();
                    openDownloadManager();
                    Downloader.instance.open();
                } else if (url.startsWith("ext:dl_by_netdisk:")) {// 网盘下载
                    handleNetdiskDownload(url, nc);
                } else if (url.equals("ext:flow_stat_clear_data")) {// 流量统计清除数据
                    if (from.mode == 1) {
                        NaviCache.resetFlowStat(true);
                    }
                }
            }
            return true;
        }
        boolean hasFormUrl = url != null && StringUtil.isNotEmpty(formUrl);
        if (postAttributes == null && hasFormUrl == false && style != -1) {
            if (!nc.getCurrentItem().isLoading()) {
                if (openAnchorPage(url, nc)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 拨打电话
     *
     * @param url
     */
    public final boolean handleTelUrl(String url) {
        boolean result = false;
        if (url != null) {
            if (url.startsWith("tel:") || url.startsWith("ext:tel/") || url.startsWith("wtai://wp/mc;")) {
                String serviceNum = null;
                int start = -1;
                start = url.startsWith("tel:") ? 4 : url.startsWith("ext:tel/") ? 8 : url.startsWith("wtai://wp/mc;") ? 13 : -1;
                if (start != -1) {
                    serviceNum = url.substring(start);
                }
                NaviCache.callCount++;
                showTextInput(serviceNum);

                result = true;
            }
        }
        return result;
    }

    /**
     * RTSP视频处理
     *
     * @param urlParam
     * @return
     */
    private boolean tryPlayRtsp(String urlParam) {
        if (!StringUtil.isEmpty(urlParam) && urlParam.startsWith("rtsp:")) {
            openExternal(urlParam);
            return true;
        } else {
            return false;
        }
    }

    private boolean handleSmsLink(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        if (!(url.startsWith("sms:") || url.startsWith("smsto:"))) {
            return false;
        }
        boolean handled = false;
        if (StringUtil.isNotEmpty(url)) {
            String number = "";
            String body = "";
            int colon = url.indexOf(':');
            int comma;
            if ((comma = url.indexOf(',')) == -1) {
                // Falls back to the full-width comma when there is no ASCII comma. The question
                // mark below is handled the same way.
                comma = url.indexOf('\uff0c');
            }
            int question;
            if ((question = url.indexOf('?')) == -1) {
                question = url.indexOf('\uff1f');
            }
            if (colon != -1) {
                if (comma != -1) {
                    // A number is taken only when at least one character sits between the colon
                    // and the comma. "sms:555,x" gives "555"; "sms:,x" leaves the number empty.
                    if (comma - 1 > colon) {
                        number = url.substring(colon + 1, comma);
                    }
                } else if (question != -1 && colon < question) {
                    number = url.substring(colon + 1, question);
                } else if (url.indexOf("body=") == -1) {
                    number = url.substring(colon + 1);
                }
            }
            int bodyStart;
            if ((bodyStart = url.indexOf("body=")) != -1) {
                // Skips the five characters of "body=". The body is everything after it, including
                // any later parameters.
                body = url.substring(bodyStart + 5);
            }
            if (StringUtil.isNotEmpty(body)) {
                try {
                    body = StringUtil.decode(body, "UTF-8");
                }
                catch (Exception e) {
                    // keep the undecoded body
                }
            }
            // Counted as a navigation before the message is sent.
            ++NaviCache.navigateCount;
            this.sendSms(StringUtil.normalize(number), body, null);
            handled = true;
        }
        return handled;
    }

    // Opens the cached page for the url and reports the visit when it was found.
    private boolean loadLocalPage(int mode, String url, BrowserTab currentTab) {
        boolean opened;
        if (opened = this.openPage(mode, url, currentTab)) {
            // The visit is recorded only when the cached page was actually opened.
            Cancelable.pushEntry(new StringUtil(url).value, 0);
        }
        return opened;
    }

    private boolean openPage(int mode, String url, BrowserTab currentTab) {
        boolean opened = false;
        try {
            HtmlPage page;
            // The page is taken out of the tab cache, so a second open of the same url does not
            // find it there.
            if ((page = currentTab.removeCached(url)) != null) {
                opened = true;
                page.clearUpdateFlag(0);
                currentTab.addItem(page);
                this.openAnchorPage(url, currentTab);
                Cancelable task;
                // When the reopened page is no longer pending and the tab's pending task targets
                // it, the task is moved to state 1 and then state 2, in that order.
                if (!page.isPending(0) && (task = currentTab.pendingTask) != null && page.equals(task.target)) {
                    try {
                        task.setState(1);
                        task.setState(2);
                    }
                    catch (Exception e) {
                        // the task may already be finished
                    }
                }
                currentTab.notifyRedraw();
                this.recordPage(page, (String)null);
                // The tags produce one queued message (tags[1], name, tags[0] on separate lines).
                // They are cleared afterwards so a later open does not queue it again.
                if (page.tags != null) {
                    Cancelable.messages.addElement(StringUtil.concat((String) page.tags.elementAt(1), "\n", page.url, "\n", (String) page.tags.elementAt(0)));
                }
                page.tags = null;
                // && binds tighter than ||, so the linked page opens when the page is valid and
                // has both commands, or in mode 0 with cache-on-load set, or in mode 1 with
                // save-on-load set.
                if (!page.isSkipped() && page.cancelCommand != null && page.doneCommand != null || mode == 0 && Settings.isCacheOnLoad() || mode == 1 && Settings.isSaveOnLoad()) {
                    this.openLinkedPage(currentTab, page);
                }
            }
        }
        catch (Exception e) {
            // a failed open leaves the tab as it was
        }
        return opened;
    }

    public final boolean openLinkedPage(BrowserTab browserTab, HtmlPage htmlPage) {
        if (htmlPage == null || htmlPage.doneCommand == null || htmlPage.cancelCommand == null) {
            return false;
        }
        if (htmlPage.hasUpdateFlag(0)) {
            return false;
        }
        Object[] entry = htmlPage.pageEntries.getElementValues(htmlPage.cancelCommand, 2);
        String target = (String)entry[0];
        // 35 is '#'. For example, "page.html#top" on a page named "page.html" returns false
        // without a request.
        int hash = target.indexOf(35);
        if (hash != -1) {
            // a link to an anchor of the same page needs no request
            if (htmlPage.url.equals(target.substring(0, hash))) {
                return false;
            }
        }
        HtmlPage linkedPage = NavigationController.pageForIndex(((int[])entry[9])[0]);
        // The linked page inherits the source page's tags. It is cached under the target url
        // before its request starts.
        linkedPage.tags = htmlPage.tags;
        linkedPage.setUpdateFlag(0);
        browserTab.cacheItem(linkedPage, (String)entry[0]);
        this.startRequest(entry, NavigationController.newFormInfoAt(browserTab, htmlPage, 0, linkedPage));
        return true;
    }

    public final boolean openAnchorPage(String url, BrowserTab browserTab) {
        boolean found = false;
        int hash;
        if (url != null && browserTab != null && (hash = url.lastIndexOf(35)) != -1) {
            String anchor = url.substring(hash + 1, url.length());
            String base = url.substring(0, hash);
            HtmlPage htmlPage = browserTab.getCurrentItem();
            int pageHash;
            // The current page's own fragment is dropped before it is compared with the link's
            // base. For example, "a.html#x" becomes "a.html".
            String pageUrl = htmlPage.url != null && (pageHash = htmlPage.url.lastIndexOf(35)) != -1
                    ? htmlPage.url.substring(0, pageHash) : htmlPage.url;
            if (StringUtil.isEmpty(pageUrl)) {
                return false;
            }
            String host = new StringUtil(pageUrl, false).value;
            if (anchor != null && anchor.length() != 0) {
                if (base.length() == 0 || base.equals(host)) {
                    boolean scrolled = false;
                    LayoutNode[] nodes = new LayoutNode[1];
                    nodes[0] = htmlPage.iconOffset;
                    int[] offsets = new int[1];
                    offsets[0] = -1;
                    // walk the named nodes until the anchor is found or none is left
                    while (true) {
                        byte[] name;
                        // A named node that does not match the anchor continues the walk. A null
                        // result ends it.
                        if ((name = htmlPage.pageEntries.findMatch(htmlPage.iconOffset, 0x8000000L, (int[]) null, nodes, offsets, 1)) != null
                                && anchor.equals(LayoutNode.readStringField(name, HtmlPage.DATA_LAYOUT, 0))) {
                            byte[] node = name;
                            if (!htmlPage.isLoaded()) {
                                node = htmlPage.pageEntries.findMatch(htmlPage.iconOffset, -281459114167557L, (int[]) null, nodes, offsets, 1);
                            }
                            if (node != null) {
                                if (node != null) {
                                    int[] rect = htmlPage.getPositionAt(nodes[0], offsets[0]);
                                    // Scrolls so the anchor's node sits two units below the top of
                                    // the view.
                                    htmlPage.pageEntries.scrollTo(rect[0], rect[1] - 2);
                                }
                                scrolled = true;
                                this.markDirty(2359418);
                            }
                        } else if (name != null) {
                            continue;
                        }
                        // The link targets the current page (an empty base or its own address), so
                        // it counts as found even when no named node matched the anchor: the page
                        // stays where it is. A WML deck shows one card, so another card is fetched.
                        found = scrolled || base.length() == 0 || !htmlPage.isFocusMode4();
                        break;
                    }
                }
                // A local-page base always counts as found, whether or not an anchor matched.
                if (base.startsWith("ext:lp:")) {
                    found = true;
                }
            } else {
                // With no anchor text, the link counts as found only when its base is the
                // current page.
                found = base.equals(host);
            }
        }
        return found;
    }

    public final HtmlPage findPageByName(String name) {
        HtmlPage htmlPage = null;
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        String prefix = "ext:lp:";
        int count = this.commands == null ? 0 : this.commands.size();
        int index = 0;
        while (index < count) {
            Object[] entry;
            String entryUrl = (String)(entry = (Object[])this.commands.elementAt(index))[0];
            // Only entries under the local-page prefix are compared, and the first match wins. Its
            // page is opened and a new start form is selected at that index.
            if (entryUrl.startsWith(prefix) && name.equals(entryUrl.substring(prefix.length(), entryUrl.length()))) {
                BookmarkScreen.openFrom((HtmlPage)entry[2]);
                htmlPage = this.createStartForm();
                this.currentPage().selectAndRefresh(htmlPage, index);
                break;
            }
            ++index;
        }
        return htmlPage;
    }

    public final void showNotice() {
        this.showMessage(ResourceCache.getString(427), (Displayable)null);
    }

    private void showHistoryPage() {
        this.navigateWithFlags("ext:lp:lp_history", 0);
    }

    public final void openHelp() {
        this.navigateWithFlags("ext:lp:lp_help", 0);
    }

    public final HtmlPage createLocalPage(String name) {
        Asset asset = null;
        HtmlPage htmlPage = null;
        try {
            // The optional "ext:lp:" prefix (7 characters) is stripped, so "lp_help" and
            // "ext:lp:lp_help" give the same page.
            name = name.startsWith("ext:lp:") ? name.substring(7) : name;
            asset = NaviCache.openAsset();
            Vector assets = PageLoader.readList(this.getPreferences().items, name, asset, this);
            asset = null;
            if (assets != null && assets.size() > 0) {
                asset = (Asset)assets.elementAt(0);
            }
            if (asset != null) {
                HtmlPage localPage = HtmlPage.createWithContext(2, 4);
                localPage.setContextType(1);
                localPage.setUrl("ext:lp:" + name);
                localPage.pageFlags |= 4;
                localPage.setUpdateFlag(9);
                localPage.setUpdateFlag(14);
                localPage.setUpdateFlag(21);
                this.naviCache.renderAsset(localPage, asset);
                htmlPage = localPage;
            }
        }
        catch (Exception e) {
            // fall back to the built-in pages below
        }
        finally {
            // Closes whichever asset was selected from the search results.
            StringUtil.releaseAsset(asset);
        }
        // Without a matching asset, only lp_help and lp_history get built-in content. Any other
        // name returns an empty page with no url.
        if (htmlPage == null) {
            htmlPage = HtmlPage.create();
            htmlPage.setUpdateFlag(9);
            if ("ext:lp:lp_help".equals("ext:lp:" + name)) {
                htmlPage.setUrl("ext:lp:lp_help");
                htmlPage.setTitle(ResourceCache.getString(463));
                htmlPage.layoutPass();
                Style firstBlock = new Style();
                firstBlock.set(0, 9807543, (byte)17);
                firstBlock.set(38, 2000, (byte)9);
                firstBlock.set(40, 2000, (byte)9);
                firstBlock.set(41, 4000, (byte)9);
                htmlPage.pushStyle(firstBlock);
                htmlPage.pushBreak();
                Style firstHeading = new Style();
                firstHeading.set(4, 0xFFFFFF, (byte)17);
                htmlPage.pushStyle(firstHeading);
                htmlPage.pushStringTag(ResourceCache.getString(448));
                htmlPage.popNode();
                BrowserScreen2.appendLines(htmlPage, ResourceCache.getString(451));
                htmlPage.pushLinkEntryText(ResourceCache.getString(453), null);
                htmlPage.pushStringTag(ResourceCache.getString(452));
                htmlPage.closeTag();
                Style secondBlock = new Style();
                secondBlock.set(0, 9807543, (byte)17);
                secondBlock.set(38, 2000, (byte)9);
                secondBlock.set(40, 2000, (byte)9);
                secondBlock.set(41, 4000, (byte)9);
                htmlPage.pushStyle(secondBlock);
                htmlPage.pushBreak();
                // The shortcut section is the anchor ext:shortcut_key opens (ext:lp:lp_help#key), at
                // the top of its block, as a proxy page places its anchors.
                htmlPage.setFocusText("key");
                htmlPage.setLastChildMargins(0, 0, 0, 0);
                Style secondHeading = new Style();
                secondHeading.set(4, 0xFFFFFF, (byte)17);
                htmlPage.pushStyle(secondHeading);
                htmlPage.pushStringTag(ResourceCache.getString(449));
                htmlPage.popNode();
                htmlPage.pushBreak();
                NaviCache.writeSection(htmlPage, "shortcut_info");
                htmlPage.popNode();
                Style thirdBlock = new Style();
                thirdBlock.set(0, 9807543, (byte)17);
                thirdBlock.set(38, 2000, (byte)9);
                thirdBlock.set(40, 2000, (byte)9);
                thirdBlock.set(41, 4000, (byte)9);
                htmlPage.pushStyle(thirdBlock);
                htmlPage.pushBreak();
                Style thirdHeading = new Style();
                thirdHeading.set(4, 0xFFFFFF, (byte)17);
                htmlPage.pushStyle(thirdHeading);
                htmlPage.pushStringTag(ResourceCache.getString(450));
                htmlPage.popNode();
                htmlPage.pushStringTag(ResourceCache.getString(454));
                htmlPage.pushLinkEntryText(ResourceCache.getString(455), null);
                htmlPage.pushStringTag(ResourceCache.getString(455));
                htmlPage.closeTag();
                htmlPage.pushSpace();
                htmlPage.pushStringTag(ResourceCache.getString(456));
                htmlPage.pushLinkEntryText(ResourceCache.getString(457), null);
                htmlPage.pushStringTag(ResourceCache.getString(457));
                htmlPage.closeTag();
                htmlPage.pushSpace();
                htmlPage.pushStringTag(ResourceCache.getString(458));
                htmlPage.pushLinkEntryText(ResourceCache.getString(460), null);
                htmlPage.pushStringTag(ResourceCache.getString(459));
                htmlPage.closeTag();
                htmlPage.pushSpace();
                htmlPage.pushStringTag(ResourceCache.getString(461));
                htmlPage.pushSpace();
                htmlPage.pushStringTag(ResourceCache.getString(462));
                NaviCache.writeSection(htmlPage, "ver_info");
                htmlPage.endLayoutPass();
            } else if ("ext:lp:lp_history".equals("ext:lp:" + name)) {
                htmlPage.setUrl("ext:lp:lp_history");
                try {
                    htmlPage.clearContent();
                    htmlPage.setTitle(ResourceCache.getString(44));
                    htmlPage.setUpdateFlag(13);
                    this.getPreferences();
                    NaviCache.writeContent(htmlPage);
                }
                catch (Exception e) {
                    // an incomplete history page is still shown
                }
            }
        }
        return htmlPage;
    }

    private static void appendLines(HtmlPage htmlPage, String text) {
        if (!StringUtil.isNotEmpty(text)) return;
        // The separator passed is the two characters backslash and n, not a newline character. A
        // newline follows every line, including the last.
        String[] lines = StringUtil.split(text, "\\n");
        int index = 0;
        while (index < lines.length) {
            htmlPage.pushStringTag(lines[index]);
            htmlPage.pushSpace();
            ++index;
        }
        return;
    }

    private final void applyUpdateInfo(Object[] entry) {
        String[] names = (String[])entry[5];
        String[] values = (String[])entry[6];
        try {
            String number = NavigationController.lookupPair(names, values, "ext:num");
            String text = NavigationController.lookupPair(names, values, "txt");
            String url = NavigationController.lookupPair(names, values, "url");
            // The values are stored before worker 10 starts. A url in the update jumps there;
            // without one, action 12 runs instead.
            StringUtil.extNum = number;
            StringUtil.extText = text;
            new Worker(10, this).start();
            if (StringUtil.isNotEmpty(url)) {
                this.navigateWithFlags(url, 0);
                return;
            }
            this.runAction((byte)12);
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    private final void cycleMode() {
        // Wraps to the first mode. With 3 modes, mode 2 goes to 0.
        this.applyState((Settings.activeMode + 1) % ResourceCache.getTotal(), 31);
    }

    public final boolean onTick(int kind) {
        boolean sent = false;
        if (kind == 0) {
            // Kind 0 always navigates and reports true, with no interval check.
            this.navigate("t:cp:", 0, 12, this.currentPage());
            return true;
        }
        // The periodic request needs a non-zero interval and must not be suspended. With an
        // interval of 60000 and the last send at 0, a tick at 60001 sends it.
        if (!suspended && System.currentTimeMillis() - Settings.lastAcpTime > Settings.acpInterval && Settings.acpInterval != 0L) {
            Settings.lastAcpTime = System.currentTimeMillis();
            // Set before the request goes out, so ticks that follow do not send again until
            // Cancelable clears it when the request ends.
            suspended = true;
            sent = true;
            this.navigate("t:acp:", 0, 12, this.currentPage());
        }
        return sent;
    }

    private void resetState() {
        int index = 0;
        while (index < this.icons.length) {
            this.icons[index] = null;
            ++index;
        }
        this.currentIndex = 0;
        this.iconCount = 0;
        this.margins[0] = 0;
        this.margins[1] = 0;
    }

    private final void reloadAll(boolean clearAll) {
        byte previousMode = Settings.activeMode;
        if (clearAll) {
            // Clears layers 0, 3 and 5 and flushes the store before reloading, so the reload does
            // not read the cleared values back.
            Settings.clearLayer((byte)0);
            Settings.clearLayer((byte)3);
            Settings.clearLayer((byte)5);
            Settings.getStore().flush();
            Settings.load();
            Settings.initDefaults();
            this.resetState();
        } else {
            this.resetState();
            Settings.reset();
            Settings.initDefaults();
        }
        // The mode is compared with the value read before the reset. applyState with flag 4 only
        // prunes the cache; it does not switch the mode again.
        if (previousMode != Settings.activeMode) {
            this.applyState(Settings.activeMode, 4);
        }
        this.resetAndRefresh();
        this.showAbout();
        StringUtil.clearCache();
        Settings.save();
        this.updateView();
        this.showMenu();
    }

    public final void showMenu() {
        Menu menu = new Menu(2);
        menu.addItem(ResourceCache.getString(283), 46);
        menu.addItem(ResourceCache.getString(284), 52);
        HtmlPage htmlPage = HtmlPage.create();
        htmlPage.setContextType(1);
        htmlPage.setUpdateFlag(2);
        this.createPage(htmlPage, this.extraCommand, this.deleteCommand, menu, null);
        this.buildSettingsMenu(htmlPage);
    }

    private void showFavor() {
        HtmlPage htmlPage;
        if ((htmlPage = this.findPageByName("lp_favor")) != null) {
            this.currentPage().addItem(htmlPage);
            // The list opens at its root catalog.
            ((BookmarkScreen) this.currentPage().getCurrentItem().menuView).goRoot();
            this.markDirty(2359418);
        }
    }

    private final void setMode(int layout) {
        Settings.fontSize = (byte)layout;
        Settings.save();
        this.resetAndRefresh();
        this.markDirty(2359418);
    }

    private void setTheme(int theme) {
        // An out-of-range theme falls back to 0. For example, 7 becomes 0, and 3 selects tint
        // level 153.
        byte level = theme < BrowserScreen2.levelOffsets.length && theme >= 0 ? (byte)theme : (byte)0;
        if (Settings.theme == level) return;
        Settings.theme = level;
        Settings.save();
        if (Device.supportsAlpha()) {
            // Drops the cached tinted tile so the next paint rebuilds it with the new level.
            this.icons[20] = null;
            this.icons[16] = null;
        }
        this.markDirty(2359418);
    }

    public final void paintBackground(Graphics2 graphics2, int x, int y, int width, int height) {
        if (Settings.theme > 0 && Device.supportsAlpha() && Device.isTouchMode()) {
            int level = levelOffsets[Settings.theme];
            if (Device.supportsAlpha() && Device.isTouchMode()) {
                // The 16x16 tile is built once and tinted with the level current at that moment.
                // It is rebuilt only after icons[20] is cleared.
                if (this.icons[20] == null) {
                    try {
                        Image image = Image.createImage(16, 16);
                        Graphics graphics = image.getGraphics();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 16, 16);
                        this.icons[20] = StringUtil.withAlpha(level, image);
                    }
                    catch (Exception e) {
                        // no tile, nothing to tint
                    }
                }
                // The clip is saved and restored so it does not leak into later painting. The last
                // tile in each row or column may overrun the area and is cut off.
                graphics2.save();
                graphics2.clipRect(x, y, width, height);
                int tileWidth = this.icons[20].getWidth();
                int tileHeight = this.icons[20].getHeight();
                // tile the tinted image over the clipped area
                int tileX = x;
                // For example, a width of 40 with 16-wide tiles draws at x, x+16 and x+32.
                while (tileX < x + width) {
                    int tileY = y;
                    while (tileY < y + height) {
                        graphics2.drawImage(this.icons[20], tileX, tileY, 20);
                        tileY += tileHeight;
                    }
                    tileX += tileWidth;
                }
                graphics2.restore();
                return;
            }
            return;
        }
    }

    public final int applyState(int mode, int flags) {
        int index;
        // A negative index skips every flag and is returned as is.
        if ((index = ResourceCache.getCount(mode)) >= 0) {
            // Flag bits: 1 switches the active mode and remembers the previous one, 2 resets icons
            // and counters, 4 prunes the cache, 8 redraws, 16 refreshes settings. 31 sets all
            // five.
            if ((flags & 1) == 1 && Settings.activeMode != index) {
                this.lastMode = Settings.activeMode;
                Settings.activeMode = (byte)index;
                Settings.save();
            }
            if (StringUtil.hasFlag(flags, 2)) {
                this.resetState();
            }
            if (StringUtil.hasFlag(flags, 4)) {
                ObjectCache.prune(2, null);
            }
            if (StringUtil.hasFlag(flags, 8)) {
                this.markDirty(2359418);
            }
            if (StringUtil.hasFlag(flags, 16)) {
                Settings.refresh();
            }
        }
        return index;
    }

    public final int applyFlags(int mode) {
        return this.applyState(mode, 31);
    }

    public final void drawBar(BrowserTab browserTab, int x, int y) {
        if (this.barMenu == null) {
            this.barMenu = BrowserTab.createDefaultMenu();
        }
        // A menu already on screen is only made current again, not repositioned.
        if (this.barMenu.shown) {
            browserTab.setMenuItem(this.barMenu);
            return;
        }
        browserTab.showMenuAt(this.barMenu, x, y);
    }

    private final void drawCounter(BrowserTab browserTab) {
        // Shown only when the input handler is supported and the tab is not nested.
        if (!InputHandler.isSupported()) return;
        if (browserTab.isNested()) return;
        if (this.bottomButton == null) {
            this.initOverlay();
        }
        // Centres the button on the width of a fixed sample text and places it five units above
        // the bar.
        int x = (this.pageWidth - StringUtil.stringWidth(BrowserScreen2.uiFont, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2;
        int y = this.bottomBar.getY() - 5;
        browserTab.showMenuAt(this.bottomButton, x, y);
        this.markDirty(2359418);
    }

    private void initOverlay() {
        if (this.bottomButton != null) {
            this.bottomButton = null;
        }
        // Any previous overlay menu is replaced by a new one attached to the input handler.
        this.bottomButton = new Menu(-125);
        InputHandler.attach(this.bottomButton);
    }

    public static boolean isJarOrJad(String name) {
        String[] extensions = new String[]{".jar", ".jad"};
        int index = 0;
        while (!StringUtil.isEmpty(name) && index < extensions.length) {
            // Matches anywhere in the lowercased name, not only at the end. "a.JAR.txt" counts; an
            // empty name never does.
            if (name.toLowerCase().indexOf(extensions[index]) != -1) {
                return true;
            }
            ++index;
        }
        return false;
    }

    private static boolean isDescriptorType(String contentType) {
        // The whole type must match, ignoring case. A type carrying parameters such as "; charset"
        // does not match.
        if (StringUtil.isNotEmpty(contentType) && (contentType.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor")
                || contentType.toLowerCase().equals("application/java-archive"))) {
            return true;
        }
        return false;
    }

    public static String normalizeName(String name) {
        if (Device.supportsJarRename() && BrowserScreen2.isJarOrJad(name)) {
            try {
                // Every dot is replaced, so "game.v2.jar" becomes "game_v2_jar".
                name = name.replace('.', '_');
            }
            catch (Exception e) {
                // keep the name unchanged
            }
            return name;
        }
        return name;
    }

    public final void reloadPage() {
        this.pushListScreen(2, 0);
    }

    private void startDownload(byte[] content, byte[] fileName, String url) {
        this.startDownloadWith(content, fileName, url, false, null);
    }

    private void startDownloadWith(byte[] content, byte[] fileName, String url, boolean showWarning, Object extra) {
        HtmlPage htmlPage = HtmlPage.create();
        htmlPage.setContextType(1);
        htmlPage.dirty = true;
        htmlPage.setUpdateFlag(7);
        try {
            this.createPage(htmlPage, null, this.dismissKey, this.rootMenu, extra);
        }
        catch (Exception e) {
            // the form is still filled below
        }
        try {
            htmlPage.url = url;
            htmlPage.layoutPass();
            htmlPage.pushBreak();
            htmlPage.pushBytes(content);
            htmlPage.pushStringTag(ResourceCache.getString(561));
            byte[] nameKey = StringUtil.toBytes("dwfn");
            // Form rows are four units taller than the key size.
            int lineHeight = StringUtil.fontHeight(BrowserScreen2.uiFont) + 4;
            htmlPage.pushTextField(0, nameKey, null, fileName, this.pageWidth, lineHeight, 1024, 1, 0, false, false, false, false);
            htmlPage.pushStringTag(ResourceCache.getString(563));
            int element = htmlPage.pushLinkEntryRaw(StringUtil.toBytes(url), 1, 0, null, null);
            byte[] pathKey = StringUtil.toBytes("dwurl");
            // Saving a page uses the page-save folder. Other downloads use the default folder.
            String path = url.equals("ext:pagesave") ? Downloader.contextSubtype : Downloader.contextType;
            byte[] pathBytes = StringUtil.toBytes(path == "/" ? ResourceCache.getString(564) : path);
            htmlPage.pushTextArea(element, pathKey, pathKey, pathBytes, pathBytes, null, -1, this.pageWidth, lineHeight, 2, 0);
            // The content bytes are stored as a UTF-8 string under the "down" entry.
            htmlPage.pushButtonLabel(element, "down", new String(content, "UTF-8"), BrowserScreen2.uiFont);
            Style style = new Style();
            style.set(4, 16711680, (byte)17);
            htmlPage.pushStyle(style);
            htmlPage.pushSpace();
            htmlPage.pushSpace();
            htmlPage.pushStringTag(StringUtil.concat("  ", ResourceCache.getString(584)));
            htmlPage.pushSpace();
            // The warning lines appear only when asked for. The other notes always follow.
            if (showWarning) {
                htmlPage.pushStyle(style);
                htmlPage.pushStringTag(StringUtil.concat(ResourceCache.getString(571), ResourceCache.getString(572)));
                htmlPage.pushSpace();
            }
            htmlPage.pushStyle(style);
            htmlPage.pushStringTag(ResourceCache.getString(588));
            htmlPage.pushSpace();
            htmlPage.pushStyle(style);
            htmlPage.pushStringTag(ResourceCache.getString(585));
            htmlPage.pushSpace();
            htmlPage.pushStyle(style);
            htmlPage.pushStringTag(ResourceCache.getString(586));
            htmlPage.pushSpace();
            htmlPage.pushStyle(style);
            htmlPage.pushStringTag(ResourceCache.getString(587));
            htmlPage.pushSpace();
            htmlPage.popNode();
            htmlPage.endLayoutPass();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    public final void onPageSave(HtmlPage htmlPage) {
        if (htmlPage.url.equals("ext:pagesave")) {
            // Mode 1 with argument 1 is used for page saves; any other page uses argument 0.
            this.pushListScreen(1, 1);
            return;
        }
        this.pushListScreen(1, 0);
    }

    private final void saveDownload(HtmlPage htmlPage) {
        // Saving happens only while the download-save form is the current item.
        if (this.currentPage().getCurrentItem().url == "ext:dwsave") {
            try {
                if (this.saveFiles(this.currentPage().userData, htmlPage)) {
                    this.clearPage();
                    this.handleStateChange(2);
                    Downloader.instance.flush();
                }
                return;
            }
            catch (Exception e) {
                // Only a plain Exception whose message is "exist" gets the file-exists message.
                // Any other exception, including a subclass, shows the generic error.
                if (e.toString().trim().equals("java.lang.Exception: exist")) {
                    this.showMessage(ResourceCache.getString(568), (Displayable)null);
                    return;
                }
                this.showError();
                return;
            }
        }
    }

    public final void showError() {
        this.showMenu(new String[]{ResourceCache.getString(566), ResourceCache.getString(567)}, 1, ResourceCache.getString(569));
        this.markDirty(2359418);
    }

    private boolean saveFiles(Object files, HtmlPage htmlPage) throws Exception {
        // State 1 is set before anything is saved. The single-file path lets exceptions reach the
        // caller.
        this.handleStateChange(1);
        if (Downloader.instance != null) {
            if (files instanceof String[]) {
                if (htmlPage != null) {
                    String[][] texts = htmlPage.pageEntries.collectAllNames();
                    // The name typed in the "dwfn" field replaces the stored name of the single
                    // file before it is saved.
                    files = BrowserScreen2.setFileName(NavigationController.lookupPair(texts[0], texts[1], "dwfn"), files);
                }
                Downloader.save((String[])files, Downloader.contextType, (byte)0);
                return true;
            }
            if (files instanceof String[][] && htmlPage != null) {
                String[][] texts = htmlPage.pageEntries.collectAllNames();
                boolean saved = false;
                Exception firstError = null;
                // save each file that is checked in the form, remembering the first failure
                for (int index = 0; index < ((String[][])files).length; index++) {
                    try {
                        // Form fields "file0", "file1" and so on mark the checked files. A
                        // non-empty value means the file at that index is saved.
                        if (!NavigationController.lookupPair(texts[0], texts[1], StringUtil.concat("file", "" + index)).equals("")) {
                            Downloader.save(((String[][])files)[index], Downloader.contextType, (byte)0);
                            saved = true;
                        }
                    }
                    catch (Exception e) {
                        if (firstError == null) {
                            firstError = e;
                        }
                    }
                }
                // Saving goes on past a failed file. Only the first failure is reported, and the
                // result is still true if any file was saved.
                if (firstError != null) {
                    if (firstError.toString().trim().equals("java.lang.Exception: exist")) {
                        this.showMessage(ResourceCache.getString(380), (Displayable)null);
                    } else {
                        this.showError();
                    }
                } else if (!saved) {
                    this.showMessage(ResourceCache.getString(381), (Displayable)null);
                }
                return saved;
            }
            // Any other entry type, or a list with no form, saves nothing.
            return false;
        }
        return false;
    }

    private static Object setFileName(String fileName, Object file) {
        if (fileName != null && fileName.length() > 0) {
            String[] fields;
            if ((fields = (String[])file).length < 3) {
                return file;
            }
            try {
                // The file name is kept in slot 3 of the entry. The array is changed in place, so
                // the caller's array sees the new name too.
                if (fields[3] != fileName) {
                    fields[3] = fileName;
                }
            }
            catch (Exception e) {
                // leave the entry unchanged
            }
            return file;
        }
        return file;
    }

    public final void clearPage() {
        this.updateView();
        this.markDirty(2359418);
        if (this.currentPage() != null) {
            // Drops the tab's pending download data before the device caches are released.
            this.currentPage().userData = null;
            this.currentPage().userBytes = null;
        }
        Device.collectGarbage();
    }

    private final void saveContentToFile(HtmlPage page)
    {
        String fields[][] = page.pageEntries.collectAllNames();
        // Only a non-empty name is sanitized; an empty or missing dwfn value goes to writeFile as
        // it is.
        String fileName = NavigationController.lookupPair(fields[0], fields[1], "dwfn");
        if (StringUtil.isNotEmpty(fileName)) {
            fileName = normalizeName(fileName);
        }
        Downloader downloader = new Downloader(this);
        byte content[] = pageAt(activeIndex).userBytes;
        // The length is taken from the content before writing and stored in the download record.
        int length = content.length;
        if (downloader.writeFile(Downloader.contextType, fileName, content)) {
            Downloader.instance.addRecord(Downloader.contextType, fileName, length, (byte)0);
        }
    }

    private final void showUrlInput2(){
		int maxSize = Device.getInstance().limitTextSize(512);
		// Constraint 4 is TextField.URL. The size asked for is 512, possibly lowered by the
		// device.
		TextBox textBox = new TextBox(ResourceCache.getString(608), "", maxSize, TextField.URL);        
        textBox.addCommand(goCommand);
        textBox.addCommand(cancelCommand);
        textBox.addCommand(clearTextCommand);
        textBox.addCommand(savedTextsCommand);
        textBox.addCommand(saveTextCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    private final boolean openUrl(String url) {
		HtmlPage page = HtmlPage.create();
		String[] parts = StringUtil.normalizeDownloadInfo(url, null, null, null, null, null, null);

		buildDownloadPage(page, parts, (byte) 1);

		pushPage((byte) 2, page, (byte) 0);
		// Always returns true.
		return true;
    }

    public final void startDownload(BrowserTab tab, String[] parts) {
        handleDownloadCommand(tab, parts, (byte) 0);
    }

    // allowGdtm 为 0 时, jar/jad 文件在条件满足时交由服务端处理
    private void handleDownloadCommand(BrowserTab tab, String[] parts, byte allowGdtm) {
		try {
		    BrowserTab target = tab == null ? currentPage() : tab;
		    // Pads to the seven arguments normalizeDownloadInfo takes. If parts has more than
		    // seven entries, arraycopy throws and the catch at the end drops the command with no
		    // message.
		    String[] padded = new String[7];
		    System.arraycopy(parts, 0, padded, 0, parts.length);
		    String[] info = StringUtil.normalizeDownloadInfo(padded[0], padded[1], padded[2], padded[3], padded[4], padded[5], padded[6]);

		    // Only startDownload passes 0 here; handleDwCommand and downloadCurrent pass 1, so
		    // they never take this service route.
		    if (allowGdtm == 0 && (isJarOrJad(parts[0]) || isDescriptorType(parts[5]))
		            && NaviCache.borderStyle == 1 && StringUtil.isNotEmpty(NaviCache.lineMetrics[1])
		            && Settings.serviceDownloadEnabled
		            && Cancelable.scale < 2) {
		        String[] request = info;
		        BrowserTab requestTab = tab;
		        if (request != null) {
		            // client_data carries label/command pairs that mirror the links
		            // buildDownloadPage shows: download, add to queue only when the device
		            // supports it, and back. Each string is written with writeUTF, so a reader
		            // must take them in this order.
		            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		            DataOutputStream out = new DataOutputStream(buffer);
		            int labelId;
		            // This is checked again on the normalized info, so the label follows request
		            // rather than the raw parts tested above.
		            if (!isJarOrJad(request[0]) && !isDescriptorType(request[5])) {
		                labelId = 106;
		            } else {
		                labelId = 105;
		            }
		            out.writeUTF(ResourceCache.getString(labelId));
		            out.writeUTF(StringUtil.concat("ext:dwbywap:", "||", request[0]));
		            if (Device.supportsDownloadQueue()) {
			            out.writeUTF(ResourceCache.getString(107));
			            out.writeUTF(joinArgs("ext:add_dl/", request));
		            }
		            out.writeUTF(ResourceCache.getString(108));
		            out.writeUTF("ext:back");
		            byte[] bytes = buffer.toByteArray();
		            char[] chars = StringUtil.encodeBytes(bytes);
		            String clientData = StringUtil.urlEncode(new String(chars));
		            String fileName = FileBase.fileNameOf(StringUtil.urlEncode(request[3]));
		            // The extension is everything after the first dot, so "a.tar.gz" gives
		            // "tar.gz". No dot or an empty name gives "".
		            String extension = StringUtil.isNotEmpty(fileName) && fileName.indexOf('.') != -1 ? fileName.substring(fileName.indexOf('.') + 1) : "";
		            if (extension == null) {
		                extension = "";
		            }
		            // keys and values pair up by index, so both must keep twelve entries in the
		            // same order.
		            String[] keys = new String[]{"ucparam_fr","ucparam_pf","ucparam_ve","client_data","caller","request_id","request_type","language","resource_type","resource_name","resource_url","extra_info"};
		            String[] values = new String[]{platformName, buildCode, clientVersion, clientData, "uc-java","0", "0", String.valueOf(languageCode), extension, request[3], request[0], (new StringBuffer()).append("size:").append(request[6]).toString()};
		            this.startRequest(NavigationController.newElementInfo(StringUtil.concat("t:wsr", "|", NaviCache.lineMetrics[1]), 1, 0, "UTF-8",  null, 1, 0, keys, values, null, null, null), NavigationController.newFormInfoAt(requestTab, 3, NavigationController.pageForIndex(3)));
		        }
		    } else if (info[3] != null && info[3].endsWith(".uct")) {
		        String message;
		        // At five or more active downloads nothing is queued. busy is set before
		        // enqueueing and is not cleared in this method, so a second .uct request meanwhile
		        // only gets a message.
		        if (Settings.activeDownloadCount() >= 5) {
		            message = StringUtil.concat(ResourceCache.getString(113), ",", ResourceCache.getString(50));
		        } else if (this.busy) {
		            message = ResourceCache.getString(51);
		        } else {
		            this.busy = true;
		            Downloader.enqueue(info, null, (byte) 3);
		            message = ResourceCache.getString(54);
		            Downloader.instance.start();
		        }
                WebClient.browser.showMessage(message, (Displayable) null);
            } else {
		        HtmlPage page = HtmlPage.create();
		        page.setContextType(1);
		        buildDownloadPage(page, info, (byte) 0);
		        target.addItem(page);
		    }
		    ((BaseScreen)this).markDirty(2359418);
		} catch (Exception e) {
		}
	}

    private void buildDownloadPage(HtmlPage page, String[] info, byte allowGdtm) {
		try {
		    String fileName = info[3];
		    page.layoutPass();
		    page.pushBreak();
		    page.setTitle(ResourceCache.getString(90));
		    page.pushStringTag(" ");
		    Style style = new Style();
		    style.set(10, 38, (byte) 16);
		    page.pushStyle(style);
		    page.pushStringTag(StringUtil.concat(ResourceCache.getString(104), ": "));
		    page.pushStringTag(fileName);
		    page.pushSpace();
		    String label;
		    int type;
		    if (!isJarOrJad(info[0]) && !isDescriptorType(info[5])) {
		        label = ResourceCache.getString(106);
		        type = 5;
		    } else {
		        label = ResourceCache.getString(105);
		        type = 3;
		    }
		    // Worked values: other files give 5, or 13 once the queue link adds 8. jar/jad give 3,
		    // then 35 in enhanced mode or 11 otherwise once the queue link is added.
		    short pageFlags = (short) type;
		    page.pushStringTag("  ");
		    String text;
		    // Both branches open the same link; only jar/jad in enhanced mode get the extra suffix
		    // string.
		    if (!isJarOrJad(info[0]) && !isDescriptorType(info[5]) || !Device.isEnhancedMode()) {
		        page.pushLinkEntryText(StringUtil.concat("ext:dwbywap:", "||", info[0]), null);
		        text = label;
		    } else {
		        page.pushLinkEntryText(StringUtil.concat("ext:dwbywap:", "||", info[0]), null);
		        text = StringUtil.concat(label, ResourceCache.getString(116));
		    }
		    page.pushStringTag(text);
		    page.closeTag();
		    page.pushSpace();
		    if (Device.supportsDownloadQueue()) {
		        String queueLabel = ResourceCache.getString(107);
		        page.pushStringTag("  ");
                if (Device.isEnhancedMode() && (isJarOrJad(info[0]) || isDescriptorType(info[5]))) {
                    pageFlags |= 0x20;
                    page.pushLinkEntryText(joinArgs("ext:add_dl/", info), null);
                    page.pushStringTag(StringUtil.concat(queueLabel, ResourceCache.getString(117)));
                    page.closeTag();
                } else {
		        page.pushLinkEntryText(joinArgs("ext:add_dl/", info), null);
		        page.pushStringTag(queueLabel);
		        page.closeTag();
		        pageFlags |= 8;
                }
		        page.pushSpace();
		    }
		    // The back link appears only when allowGdtm is 0; openUrl passes 1 and gets no back
		    // link.
		    if (allowGdtm == 0) {
		        String backLabel = ResourceCache.getString(108);
		        page.pushStringTag("  ");
		        page.pushLinkEntryText("ext:back", null);
		        page.pushStringTag(backLabel);
		        page.closeTag();
		    }
		    refreshLayout();
		    NaviCache.setDownloadPrompt(page, pageFlags);
		    page.popNode();
		    page.endLayoutPass();
		} catch (Exception localException) {

		}
	}

    /**
     * Elements are URL-encoded and joined by "||" with no trailing separator, e.g. prefix
     * "ext:add_dl/" with {"a","b"} gives "ext:add_dl/a||b". A null array yields null, not the bare
     * prefix.
     */
    public static String joinArgs(String prefix, String[] args) {
        if (args == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer((args.length << 1) + 1);
        sb.append(prefix);
        for (int i = 0; i < args.length; i++) {
            sb
                    .append(StringUtil.urlEncode(args[i]))
                    .append(i == args.length - 1 ? "" : "||");
        }
        return sb.toString();
    }

	/**
	 * Splits joinArgs output back apart and URL-decodes the tokens ("null" was a null element).
	 */
	private static String[] parseAddDownloadArgs(String command) {
		String[] parts;
		parts = StringUtil.split(command.substring("ext:add_dl/".length()),
				"||");
		for (int i = 0; i < parts.length; i++) {
			try {
				parts[i] = "null".equals(parts[i]) ? null : StringUtil.decode(parts[i], "UTF-8");
			} catch (Exception e) {
			}
		}
		return parts;
	}

	private void handleDwCommand(BrowserTab tab, String command) {
		if (StringUtil.isEmpty(command)) {
			return;
		}

		try {
			// Strips the prefix by length only, without checking its text. A command shorter than
			// the prefix throws here, becomes null and is ignored.
			command = command.substring("ext:uc_dw:".length());
		} catch (Exception e) {
			command = null;
		}

		if (StringUtil.isEmpty(command)) {
			return;
		}

		String[] args;
		if ((args = parseDownloadArgs(command)) == null) {
			return;
		}

		// Passes 1, so links of this form never go to the service route.
		handleDownloadCommand(tab, args, (byte) 1);
	}

	private static String[] parseDownloadArgs(String args) {
		String segs[] = new String[6];
		String[] parts;
		// Splits on a single "|", keeping empty segments in place. An empty first segment means
		// there is no URL, so the whole entry is rejected with null.
		if (StringUtil.isEmpty((parts = StringUtil.split(args, "|"))[0]))
			return null;
		// 最多取前 4 段
		for (int i = 0, j = parts.length; ((i < j) && (j <= 4))
				|| ((j > 4) && (i < 4)); i++)
			segs[i] = parts[i];
		// Swaps slots 1 and 3 so the second wire field lands in slot 3, which the rest of this
		// class reads as the file name. For example, "u|a|b|c" yields {u, c, b, a, null, null},
		// and slots 4 and 5 always stay null.
		final String extname = segs[3];
		segs[3] = segs[1];
		segs[1] = extname;
		return segs;
	}

	private void handleBatchDownload(BrowserTab tab, String command) {
        if (StringUtil.isEmpty(command)) {
            return;
        }

        try {
            command = command.substring("ext:uc_dw_batch:".length());
        } catch (Exception e) {
            command = null;
        }

        if (StringUtil.isEmpty(command)) {
            return;
        }

        String[] segments;

        // Segments are separated by "^". Ones rejected by parseDownloadArgs are dropped, so list
        // may be empty, and the page then shows no checkboxes.
        if ((segments = StringUtil.split(command, "^", true)) == null) {
            return;
        }

        Vector vec = new Vector();

        for (int i = 0; i < segments.length; ++i) {
            String args[];

            if ((args = parseDownloadArgs(segments[i])) != null) {
                vec.addElement(args);
            }
        }

        String[][] list = new String[vec.size()][];
        String save_path;
        boolean problem = false;

        for (int i = 0; i < vec.size(); ++i) {
            list[i] = (String[]) vec.elementAt(i);

            // Entries with neither slot 2 nor slot 3 are completed by resolveDownloadInfo. Its
            // result may be shorter, hence the length check below.
            if (list[i][2] == null && list[i][3] == null) {
                list[i] = StringUtil.resolveDownloadInfo(list[i][0], list[i][1]);
            }

            // A changed name is written back into the entry and sets problem, which adds the
            // warning line on the list page.
            if (list[i].length > 3
                    && StringUtil.isNotEmpty(list[i][3])) {
                save_path = normalizeName(list[i][3]);
                if (!save_path.equals(list[i][3])) {
                	list[i][3] = save_path;
                	problem = true;
                }
            }
        }

        showDownloadList(tab, ResourceCache.getString(560), "ext:dwsave", problem, list);
    }

	private void showDownloadList(BrowserTab tab, String title, String form_url, boolean problem, Object data) {
		try {
			HtmlPage page = HtmlPage.create();
			page.setContextType(1);
			// 下载列表
			page.beginForm();
			page.addRenderFlags(7);
			page.setTitle(title);
			page.setUrl(form_url);
			// tab.data is set only for a String[][]; any other data still opens the page, but
			// empty.
			if (data instanceof String[][]) {
				tab.userData = data;
				page.layoutPass();
				page.pushBreak();
				int height = StringUtil.fontHeight(uiFont) + 4;
				int pos = page.pushLinkEntryRaw(StringUtil.toBytes(form_url), 1, 0, null, null);
				page.pushStringTag(ResourceCache.getString(563));
				byte[] name = StringUtil.toBytes("dwurl");
				String dir;
				byte[] keyData = StringUtil.toBytes(
						((dir = Downloader.contextType) == "/") ? ResourceCache.getString(564)
								: dir);
				page.pushTextArea(pos, name, name, keyData, keyData, null, -1, pageWidth, height, 2, 0);
				page.pushSpace();

				page.pushStringTag(StringUtil.concat(ResourceCache.getString(41), ":"));
				page.pushSpace();
				for (int i = 0; i < ((String[][]) data).length; i++) {
					// Checkbox names are "file0", "file1" and so on, matching row indexes in
					// tab.data.
					String fieldName = StringUtil.concat("file", "" + i);
					page.pushCheckboxText(pos, fieldName, fieldName, fieldName);
					page.pushStringTag(((String[][]) data)[i][3]);
					page.pushSpace();
				}
				page.pushButtonLabel(pos, "down", title, uiFont);
				Style v6 = new Style();
				v6
						.set(
								4,
								0xff0000,
								(byte) 17);
				page.pushStyle(v6);
				page.pushSpace();
				page.pushSpace();
				page.pushSpace();
				page.pushStringTag(StringUtil.concat("  ", ResourceCache
						.getString(584)));
				page.pushSpace();
				if (problem) {
					page.pushStyle(v6);
					page.pushStringTag(StringUtil
							.concat(
									ResourceCache
											.getString(571),
									ResourceCache
											.getString(572)));
					page.pushSpace();
				}
				page.pushStyle(v6);
				page.pushStringTag(ResourceCache.getString(588));
				page.pushSpace();
				page.popNode();
				page.endLayoutPass();
			}
			// The list page's own tab holds the files, where saveDownload reads them.
			createPage(page, null, dismissKey, this.rootMenu, tab.userData);
		} catch (Exception localException) {
		}
	}

    public final void dispatchCommand(BrowserTab tab, String[] parts, byte mode)
    {
        switch(mode)
        {
			case 0: // '\0'
			    {
			    	String[] info = parts;
			    	BrowserTab target = tab;
			    	try {
			    		// A short array or a failure in resolveDownloadInfo is ignored, and the
			    		// unresolved info is kept.
			    		if (info[2] == null && info[3] == null) {
			    			info = StringUtil.resolveDownloadInfo(info[0], info[1]);
			    		}
			    	} catch (Exception e) {
			    	}
			    	target.userData = info;
			    	String title = ResourceCache.getString(560);  
			    	byte[] nick_name = StringUtil.toBytes(title);        	
			    	boolean problem = false;
			    	String save_path;
			    	if (target.userData != null && (target.userData instanceof String[])) {
			    	    String[] data = (String[])target.userData;
			    	    // Unlike the batch path, the sanitized name is not written back into data;
			    	    // problem only signals that it differs. A missing name falls back to
			    	    // string 562.
			    	    if (data.length > 3 && data[3] != null && data[3].length() > 0) {
			    	        if (!(save_path = normalizeName(data[3])).equals(data[3])) {
			    	            problem = true;
			    	        }
			    	    } else {
			    	        save_path = ResourceCache.getString(562);
			    	    }
			    	} else {
			    	    save_path = ResourceCache.getString(562);
			    	}
			    	this.startDownloadWith(nick_name, StringUtil.toBytes(save_path), "ext:dwsave", problem, target.userData);
			    	return;
			    }

			case 1: // '\001'
				handleLink(parts[0]);
			break;

			// Modes other than 0 and 1 are ignored.
			default:
			break;
        }
    }

    private final void sendSaveTo()
    {
        BrowserTab tab;
        if((tab = currentPage()) == null){
            return;
        }
        HtmlPage page;
        if((page = tab.getCurrentItem()) == null){
            return;
        }
        int focus;
        // Nothing is sent without a focused element or for internal pages.
        if((focus = page.selectionBase) == -1 || page.url == null || StringUtil.isInternalUrl(page.url))
            return;
        byte types[];
        if(!HtmlPage.isInlineTagB((types = HtmlPage.getTagAt(page.selectedNode, focus))[0]) && types[0] != 14) {
            return;
        }
        Vector keys = new Vector();
        Vector values = new Vector();
        keys.addElement("command");
        values.addElement("saveto");
        keys.addElement("page_url");
        values.addElement(page.url);
        String link = page.getTextValue();
        // types is re-read from the focused element's data and later chooses between img_cookie
        // and link_cookie.
        if(HtmlPage.isInlineTagB((types = (byte[])((Object[])page.collectRuns(page.selectedNode, page.selectionBase).elementAt(0))[0])[0]))
        {
            // An image URL of four characters or fewer is treated as unusable, and the link URL is
            // used instead.
            if((link = page.getDisplayName()) == null || link.length() <= 4) {
                link = page.getTextValue();
            }
            if(link != null) {
                keys.addElement("img_url");
                values.addElement(link);
            }
        } else
        if(link != null)
        {
            // A non-image internal link aborts the request entirely.
            if(StringUtil.isInternalUrl(link)) {
                keys.removeAllElements();
                values.removeAllElements();
                return;
            }
            keys.addElement("link_url");
            values.addElement(link);
        }
        if(page.isWapDirect())
        {
            keys.addElement("wap_direct");
            values.addElement("");
            CookieManager.getInstance();
            String linkCookie = CookieManager.cookieFor(link);
            keys.addElement(HtmlPage.isInlineTagB(types[0]) ? "img_cookie" : "link_cookie");
            values.addElement(linkCookie);
            CookieManager.getInstance();
            String pageCookie = CookieManager.cookieFor(page.url);
            keys.addElement("page_cookie");
            values.addElement(pageCookie);
        }
        // keys and values grow in step, so the two arrays line up by index.
        String[] names = new String[keys.size()];
        String[] vals = new String[values.size()];
        keys.copyInto(names);
        values.copyInto(vals);
        startRequest(NavigationController.newElementInfoFromNames(names, vals), NavigationController.newFormInfoAt(tab, 0, NavigationController.pageForIndex(0)));
    }

    private final void handleNetdiskDownload(String command, BrowserTab tab)
    {
        // The text after the prefix must hold at least four "|" fields: args[0] is the link and
        // args[3] the page URL. Fewer fields throw here, uncaught.
        String args[] = StringUtil.split(command.substring(command.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length()), "|");
        CookieManager.getInstance();
        String cookie = CookieManager.cookieFor(args[0]);
        String names[] = {
            "wap_direct", "command", "link_url", "page_url", "link_cookie"
        };
        String values[] = {
            "", "uclx", args[0], args[3], cookie
        };
        startRequest(NavigationController.newElementInfoFromNames(names, values), NavigationController.newFormInfoAt(tab, 0, NavigationController.pageForIndex(0)));
    }

    private final void downloadCurrent()
    {
        BrowserTab tab;
        if((tab = currentPage()) == null){
            return;
        }
        HtmlPage page;
        if((page = tab.getCurrentItem()) == null){
            return;
        }
        byte[] types;
        if(!HtmlPage.isInlineTagB((types = HtmlPage.getTagAt(page.selectedNode, page.selectionBase))[0]) && types[0] != 14) {
            return;
        }
        types = (byte[])((Object[])page.collectRuns(page.selectedNode, page.selectionBase).elementAt(0))[0];
        String link = null;
        if(HtmlPage.isInlineTagB(types[0]))
        {
            if((link = page.getDisplayName()) == null || link.length() <= 4) {
                link = page.getTextValue();
            }
        } else{
            link = page.getTextValue();
        }
        // Internal links return before the event below is posted.
        if(StringUtil.isInternalUrl(link)) {
            return;
        }
        // Wap-direct pages are handled locally with allowGdtm 1. Other pages ask the server to
        // download url with ref as referrer, using "" when the page has no URL.
        if(page.isWapDirect())
        {
            handleDownloadCommand(tab, (new String[] {
                link, page.url, null, null, null, null
            }), (byte) 1);
        } else
        {
            String ref = page.url;
            String url = link;
            if(url != null)
            {
                Object arr[] = NavigationController.newElementInfoFromNames(new String[] {
                    "command", "url", "ref"
                }, new String[] {
                    "download", url, ref == null ? "" : ref
                });
                HtmlPage source = NavigationController.pageForIndex(0);
                this.startRequest(arr, NavigationController.newFormInfoAt(currentPage(), 0, source));
            }
        }
        markDirty(2359418);
    }

    private final void openDownloadManager()
    {
        handleStateChange(0);
    }

	private void handleStateChange(int state) {
        if(state == 2)
        {
            showMessage(ResourceCache.getString(573), this);
            return;
        }
        // downloadState starts at -1; once a call stores 0 here, later calls skip the refresh.
        // State 2 returns above without posting the event.
        if(this.downloadState != 0)
        {
            this.downloadState = (byte)state;
            Downloader.state = 1;
            Downloader.instance.refresh();
        }
        if(state == 0) {
            navigateWithFlags("ext:lp:lp_dw_manager", 0);
        }
        ((BaseScreen )this).markDirty(2359418);
    }

    private final void openDownloadMenu()
    {
    	pushListScreen(0, 0);
    }

    private void pushListScreen(int mode, int id)
	{
		HtmlPage page = HtmlPage.create();
		openPage(page, null, null);
		// navStack must not be empty, or peek throws EmptyStackException.
		BaseScreen2 menu = new BrowserScreen(this, (BrowserTab) navStack.peek(), mode, id);
		((BrowserTab) navStack.peek()).setMenu(menu);
		// The file browser's menu (kind -121) is the tab's soft menu: its select command shows it.
		((BrowserTab) navStack.peek()).setMenuItem(menu.menu);
		menu.render(page);
	}

	private void toggleSortMode()
	{
		// Toggles between 0 and savedSortOrder; when savedSortOrder is 0, the order stays 0.
		Settings.sortOrder = (Settings.sortOrder == 0)?Settings.savedSortOrder:(byte) 0;
		Settings.save();
		// The message index is savedSortOrder, which must be 0 to 4 or the lookup throws.
		showMessage(ResourceCache.getString(new int[]{
				149,
				150,
				151,
				152,
				153}[Settings.sortOrder == 0 ? (byte) 0 : Settings.savedSortOrder]), 
				(Displayable)null);
	}

	public final void resetAndRefresh() {
		StringUtil.clearCache();
		updateSettings();
		layoutScreen(true);
		initialized = true;
	}

    public final void destroyApp()
    {
        // Set first so cleanupIfNeeded will not shut down a second time. notifyDestroyed runs in
        // finally even if shutdown throws.
        active = true;
        try{
            shutdown(true);
            return;
        }
        catch(Exception exception){
            return;
        }
        finally{
            webClient.notifyDestroyed();
        }
    }

    public final void cleanupIfNeeded() {
        if(!active) {
            shutdown(false);
        }
    }

    private static void shutdown(boolean flush)
    {
        // Download tasks are persisted first, and Settings is flushed before it is closed.
        flushCache(flush);
        Settings.flush();
        Settings.close();
        NavLinkList.getInstance().saveState();
        CookieManager.getInstance().flush();
        MemoryInfo.release();
    }

    public static void flushCache(boolean flush) {
        // Does nothing while no Downloader instance exists.
        if(Downloader.instance != null){
            Downloader.persist(Downloader.tasks, flush);
        }
    }

    public static void buildNaviMenu(HtmlPage page)
    {
        try{
            page.setUrl("ext:lp:lp_navi");
            page.setUpdateFlag(14);
            page.setUpdateFlag(2);
            page.beginLayout(2);
            page.pushLinkEntryText("ext:lp:lp_history", null);
            page.pushStringTag(ResourceCache.getString(308));
            page.closeTag();
            page.pushSpace();
            page.pushLinkEntryText("ext:lp:lp_help", null);
            page.pushStringTag(ResourceCache.getString(2));
            page.closeTag();
            page.endLayout(2);
            return;
        }
        catch(Exception exception) {
            return;
        }
    }

    public static HtmlPage buildMessagePage()
    {
        // Returns with a table, row and cell still open; writeElapsedTime must be called to close
        // them.
        HtmlPage page = HtmlPage.create();
        page.setContextType(1);
        page.renderFlags |= 1;
        page.renderFlags |= 2;
        page.renderFlags |= 4;
        page.setUpdateFlag(7);
        page.setWidth(WebClient.browser.getWidth());
        page.setUrl("ext:msg");
        page.focusIndex = Settings.colors[149];
        page.layoutPass();
        page.pushCloseTag();
        page.pushTagEnd();
        Style style = new Style();
        style.set(42, 100000, (byte) 1); 
        style.set(38, 5000, (byte) 9); 
        style.set(40, 5000, (byte) 9); 
        style.set(41, 8000, (byte) 9); 
        style.set(39, 8000, (byte) 9);
        page.pushStyle(style);
        page.pushZeroByte();
        return page;
    }

    public static void writeElapsedTime(HtmlPage page)
    {
        // Closes the cell from buildMessagePage, then one more empty cell, the row and the table.
        page.popNode();
        // For example, a tick difference of 100 with timeScale 512 gives 100*256/512 - 5 = 45,
        // styled as 45000. At timeScale 256 or less it is just 95.
        int duration = startTick - baseTick;
        if(page.scaleBase > 256)
        {
            duration = duration * 256 / page.scaleBase;
            duration -= 5;
        } else
        {
            duration -= 5;
        }
        Style style = new Style();
        style.set(43, duration * 1000, (byte) 9);
        page.pushStyle(style);
        page.pushZeroByte();
        page.popNode();
        page.popNode();
        page.popNode();
        page.endLayoutPass();
    }

    public final HtmlPage buildListPage(String lines[], String title)
    {
        HtmlPage page = buildMessagePage();
        page.setTitle(title == null ? ResourceCache.getString(65) : title);
        Style style = new Style();
        style.set(4, Settings.colors[150], (byte) 17);
        if(lines != null)
        {
            for(int i = 0; i < lines.length; i++)
            {
                page.pushStyle(style);
                page.pushStringTag(lines[i]);
                page.pushSpace();
            }
        }
        // The clear-browsed button appears only when clearBrowsedFlag is -127.
        if(this.clearBrowsedFlag == -127)
        {
            try{
                byte[] bytes = "ext:sbh_clear_browsed".getBytes("UTF-8");
                page.pushCheckbox(0, bytes, bytes, bytes, 18, 18, Settings.clearBrowsed, false, false, false);
                Style style2 = new Style();
                style2.set(4, Settings.colors[150], (byte)17);
                page.pushStyle(style2);
                page.pushStringTag(ResourceCache.getString(382));
               }
                catch(Exception exception){

                }
        }
        writeElapsedTime(page);
        return page;
    }

    private static void writeCopyLink(HtmlPage page, String label, String text, int color)
    {
        Style style = new Style();
        style.set(4, color, (byte) 17);
        page.pushStyle(style);
        page.pushStringTag(label == null ? " " : label);
        page.pushStyle(style);
        page.pushStringTag(text);
        // text goes into the link target as is, without URL encoding.
        page.pushLinkEntryText((new StringBuffer()).append("ext:cp:").append(text).toString(), null);
        page.pushStyle(style);
        page.pushStringTag(ResourceCache.getString(294));
        page.closeTag();
        page.pushSpace();
    }

    private static void writeLabelRow(HtmlPage page, String label, String text, int color)
    {
        Style style = new Style();
        style.set(4, color, (byte) 17);
        page.pushStyle(style);
        page.pushStringTag(label == null ? " " : label);
        page.pushStyle(style);
        page.pushStringTag(text == null ? " " : text);
        page.pushSpace();
    }

    /**
     * Builds the SMS form page with the given number, message and optional url, then shows it on
     * the current page host. An exception anywhere stops the build silently, and the page is not
     * shown if it fails before show.
     */
    private final void sendSms(String number, String message, String url) {
        try {
            BrowserTab pg = currentPage();
            HtmlPage doc2;
            (doc2 = HtmlPage.create()).setContextType(1);
            doc2.setUrl("ext:sms");
            doc2.beginForm();
            doc2.layoutPass();
            doc2.setTitle(ResourceCache.getString(64));
            int formIdx2 = doc2.pushLinkEntryRaw(StringUtil.toBytes("ext:sms"), 0, 0, null, null);
            doc2.pushStringTag(ResourceCache.getString(60));
            doc2.pushSpace();
            doc2.pushTextFieldSized(formIdx2, "ext:num", null, number, null, uiFont, 1,
                25, -1, 1, 4, false);
            doc2.pushStringTag(ResourceCache.getString(61));
            doc2.pushSpace();
            doc2.pushTextFieldSized(formIdx2, "txt", null, message, null, uiFont, 4,
                1024, -1, 2, 1, false);
            // The hidden url field is added only for a non-empty url.
            if (StringUtil.isNotEmpty(url))
                doc2.pushReset(StringUtil.toBytes("url"), null,
                    StringUtil.toBytes(url), formIdx2);
            doc2.pushButtonLabel(formIdx2, "send", ResourceCache.getString(62), uiFont);
            doc2.pushSpace();
            doc2.pushStringTag(ResourceCache.getString(65));
            doc2.pushSpace();
            doc2.pushStringTag(ResourceCache.getString(126));
            doc2.pushEmptyTag();
            doc2.endLayoutPass();
            pg.addItem(doc2);
            this.setSoftKeys(this.goBackCommand, this.backCommand2);
            ((BaseScreen)this).markDirty(2359418);
        } catch (Exception e) {
        }
    }

    /** Builds the settings page into the given document. */
    public final void buildSettingsMenu(HtmlPage doc) {
        // Each select's option value is its index as a decimal string, and an option is
        // preselected when the stored setting equals that index. Any exception ends the build
        // silently and leaves the page as far as it got.
        try {
            doc.clearContent();
            // Despite its name, labelWidth is one text line plus 4. With a font height of 16 it is
            // 20, and the classify field below gets three times that, 60.
            int labelWidth = StringUtil.fontHeight(doc.borderStyle);
            labelWidth += 4;
            int inputWidth = doc.contentWidth - 6;
            doc.beginForm();
            doc.setTitle(ResourceCache.getString(217));
            this.getPreferences();
            NaviCache.addHeading(doc, ResourceCache.getString(285), 1);
            doc.pushLinkEntryText("ext:manager_theme", null);
            doc.pushStringTag(ResourceCache.getString(431));
            doc.closeTag();
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(309));
            doc.pushSpace();
            byte[] cursorKey = StringUtil.toBytes("33");
            doc.pushSelect(0, cursorKey, cursorKey, inputWidth, labelWidth, false, false, false);
            String[] cursorLabels = {ResourceCache.getString(310), ResourceCache.getString(311)};
            for (int option = 0; option < 2; option++) {
                doc.pushOption(0, StringUtil.toBytes(cursorLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.cursorMode == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(198));
            doc.pushSpace();
            byte[] scrollKey = StringUtil.toBytes("1");
            doc.pushSelect(0, scrollKey, scrollKey, inputWidth, labelWidth, false, false, false);
            String[] scrollLabels = {ResourceCache.getString(199), ResourceCache.getString(200), ResourceCache.getString(201)};
            for (int option = 0; option < 3; option++) {
                doc.pushOption(0, StringUtil.toBytes(scrollLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.imageMode == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(389));
            doc.pushSpace();
            byte[] inputKey = StringUtil.toBytes("36");
            doc.pushSelect(0, inputKey, inputKey, inputWidth, labelWidth, false, false, false);
            String[] inputLabels = {ResourceCache.getString(390), ResourceCache.getString(391), ResourceCache.getString(392),
                ResourceCache.getString(393), ResourceCache.getString(394)};
            for (int option = 0; option < inputLabels.length; option++) {
                doc.pushOption(0, StringUtil.toBytes(inputLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.hotkeyMode == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(211));
            doc.pushSpace();
            byte[] imageKey = StringUtil.toBytes("2");
            doc.pushSelect(0, imageKey, imageKey, inputWidth, labelWidth, false, false, false);
            String[] imageLabels = {ResourceCache.getString(220), "8K", "15K", "25K", "50K", "100K", "200K",
                "Handler Segment"};
            for (int option = 0; option < 8; option++) {
                doc.pushOption(0, StringUtil.toBytes(imageLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.imageQuality == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(202));
            doc.pushSpace();
            byte[] displayKey = StringUtil.toBytes("3");
            doc.pushSelect(0, displayKey, displayKey, inputWidth, labelWidth, false, false, false);
            String[] displayLabels = {ResourceCache.getString(203), ResourceCache.getString(204), ResourceCache.getString(205),
                ResourceCache.getString(206), ResourceCache.getString(207)};
            for (int option = 0; option < 5; option++) {
                doc.pushOption(0, StringUtil.toBytes(displayLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.zoomLevel == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            byte[] imageUrlKey = StringUtil.toBytes("6");
            doc.pushCheckbox(0, imageUrlKey, imageUrlKey, imageUrlKey, 18, 18,
                Settings.showImageUrl, false, false, false);
            doc.pushStringTag(ResourceCache.getString(216));
            doc.pushSpace();
            byte[] autoBrowseKey = StringUtil.toBytes("7");
            doc.pushCheckbox(0, autoBrowseKey, autoBrowseKey, autoBrowseKey, 18, 18,
                Settings.autoBrowse == 1, false, false, false);
            doc.pushStringTag(ResourceCache.getString(227));
            doc.pushSpace();
            // The priority select appears only while the download manager is available.
            if (NavLinkList.getInstance().isWide()) {
                doc.pushStringTag(ResourceCache.getString(243));
                doc.pushSpace();
                byte[] priorityKey = StringUtil.toBytes("10");
                doc.pushSelect(0, priorityKey, priorityKey, inputWidth, labelWidth, false, false, false);
                String[] priorityLabels = {ResourceCache.getString(244), ResourceCache.getString(245)};
                for (int option = 0; option <= 1; option++) {
                    // Download priority is stored as 1 or 2, one more than the option index.
                    doc.pushOption(0, StringUtil.toBytes(priorityLabels[option]), String.valueOf(option + 1).getBytes(), null,
                        Settings.downloadMode == option + 1);
                }
                doc.closeSelect(0);
                doc.pushSpace();
            }
            doc.pushStringTag(ResourceCache.getString(434));
            doc.pushSpace();
            byte[] permissionKey = StringUtil.toBytes("34");
            doc.pushSelect(0, permissionKey, permissionKey, inputWidth, labelWidth, false, false, false);
            String[] permissionLabels = {ResourceCache.getString(436), ResourceCache.getString(435)};
            for (int option = 0; option < 2; option++) {
                doc.pushOption(0, StringUtil.toBytes(permissionLabels[option]), String.valueOf(option).getBytes(), null,
                    InputHandler.getMode() == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            if (Device.supportsPermissionLevels()) {
                doc.pushStringTag(ResourceCache.getString(476));
                doc.pushSpace();
                byte[] levelKey = StringUtil.toBytes("37");
                doc.pushSelect(0, levelKey, levelKey, inputWidth, labelWidth, false, false, false);
                String[] levelLabels = {ResourceCache.getString(477), ResourceCache.getString(478), ResourceCache.getString(479)};
                for (int option = 0; option < levelLabels.length; option++) {
                    doc.pushOption(0, StringUtil.toBytes(levelLabels[option]), String.valueOf(option).getBytes(), null,
                        InputHandler.longPressMode == option);
                }
                doc.closeSelect(0);
                doc.pushSpace();
            }
            doc.pushEmptyTag();
            this.getPreferences();
            NaviCache.addHeading(doc, ResourceCache.getString(286), 1);
            doc.pushStringTag(ResourceCache.getString(219));
            doc.pushSpace();
            byte[] browseModeKey = StringUtil.toBytes("14");
            doc.pushSelect(0, browseModeKey, browseModeKey, inputWidth, labelWidth, false, false, false);
            String[] browseModeLabels = {"", ResourceCache.getString(471), ResourceCache.getString(472), "Handler UA"};
            // The loop starts at 1, so the empty first label is never shown and the stored browse
            // modes are 1 to 3.
            for (int option = 1; option < browseModeLabels.length; option++) {
                doc.pushOption(0, StringUtil.toBytes(browseModeLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.browseMode == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            byte[] gprsKey = StringUtil.toBytes("15");
            doc.pushCheckbox(0, gprsKey, gprsKey, gprsKey, 18, 18,
                Settings.gprsOptimize != 0, false, false, false);
            doc.pushStringTag(ResourceCache.getString(222));
            doc.pushSpace();
            byte[] altTextKey = StringUtil.toBytes("16");
            doc.pushTextFieldEntry(0, altTextKey, altTextKey,
                StringUtil.toBytes(StringUtil.isEmpty(Settings.startUrl) ? ResourceCache.getString(248) : Settings.startUrl), null,
                inputWidth, labelWidth, 64, 1, 1, 0);
            doc.pushStringTag(ResourceCache.getString(249));
            doc.pushSpace();
            Style hintStyle;
            (hintStyle = new Style()).set(4, 16711680, (byte) 17);
            doc.pushStyle(hintStyle);
            doc.pushStringTag(ResourceCache.getString(250));
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(251));
            doc.pushSpace();
            byte[] classifyKey = StringUtil.toBytes("17");
            doc.pushTextFieldEntry(0, classifyKey, classifyKey,
                StringUtil.toBytes(StringUtil.isEmpty(Settings.searchUrl) ? ResourceCache.getString(252) : Settings.searchUrl),
                null, inputWidth, labelWidth * 3, 1024, 2, 1, 0);
            doc.pushStringTag(ResourceCache.getString(253));
            doc.pushSpace();
            doc.pushStyle(hintStyle);
            doc.pushStringTag(ResourceCache.getString(254));
            doc.pushSpace();
            if (Device.supportsBlockSize()) {
                doc.pushStringTag(ResourceCache.getString(212));
                doc.pushSpace();
                byte[] blockKey = StringUtil.toBytes("18");
                doc.pushSelect(0, blockKey, blockKey, inputWidth, labelWidth, false, false, false);
                String[] sizeLabels = {"10K", "50K", "100K", "300K", "600K",
                    "1M", "2M", "5M", "Handler Block"};
                // Out-of-range stored values fall back to the second entry
                byte displaySize = Settings.blockSize % sizeLabels.length == Settings.blockSize
                    ? Settings.blockSize : (byte) 1;
                for (int option = 0; option < sizeLabels.length; option++) {
                    doc.pushOption(0, StringUtil.toBytes(sizeLabels[option]), String.valueOf(option).getBytes(), null,
                        displaySize == option);
                }
                doc.closeSelect(0);
                doc.pushSpace();
            }
            byte[] popupKey = StringUtil.toBytes("20");
            doc.pushCheckbox(0, popupKey, popupKey, popupKey, 18, 18,
                Settings.popupLinkUri == 1, false, false, false);
            doc.pushStringTag(ResourceCache.getString(221));
            doc.pushSpace();
            doc.pushEmptyTag();
            this.getPreferences();
            NaviCache.addHeading(doc, ResourceCache.getString(287), 1);
            byte[] startPageKey = StringUtil.toBytes("22");
            doc.pushCheckbox(0, startPageKey, startPageKey, startPageKey, 18, 18,
                Settings.isStartPageMode(), false, false, false);
            doc.pushStringTag(ResourceCache.getString(214));
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(223));
            doc.pushSpace();
            byte[] layoutKey = StringUtil.toBytes("23");
            doc.pushSelect(0, layoutKey, layoutKey, inputWidth, labelWidth, false, false, false);
            String[] layoutLabels = {ResourceCache.getString(224), ResourceCache.getString(225)};
            for (int option = 0; option < 2; option++) {
                doc.pushOption(0, StringUtil.toBytes(layoutLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.keyboardLayout == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            byte[] lineSpaceKey = StringUtil.toBytes("24");
            doc.pushCheckbox(0, lineSpaceKey, lineSpaceKey, lineSpaceKey, 18, 18,
                Settings.freeLineSpace, false, false, false);
            doc.pushStringTag(ResourceCache.getString(215));
            doc.pushSpace();
            byte[] animationKey = StringUtil.toBytes("25");
            // The checkbox shows the inverse of noAnimation.
            doc.pushCheckbox(0, animationKey, animationKey, animationKey, 18, 18,
                Settings.animations, false, false, false);
            doc.pushStringTag(ResourceCache.getString(491));
            doc.pushSpace();
            // The news option is offered only when permission levels are unsupported and news is
            // supported.
            if (!Device.supportsPermissionLevels() && Device.supportsNews()) {
                byte[] newsKey = StringUtil.toBytes("26");
                doc.pushCheckbox(0, newsKey, newsKey, newsKey, 18, 18,
                    Settings.readNews, false, false, false);
                doc.pushStringTag(ResourceCache.getString(226));
                doc.pushSpace();
            }
            byte[] tipsKey = StringUtil.toBytes("27");
            doc.pushCheckbox(0, tipsKey, tipsKey, tipsKey, 18, 18,
                Settings.readTips, false, false, false);
            doc.pushStringTag(ResourceCache.getString(228));
            doc.pushSpace();
            doc.pushEmptyTag();
            this.getPreferences();
            NaviCache.addHeading(doc, ResourceCache.getString(229), 1);
            doc.pushSpace();
            doc.pushStringTag(ResourceCache.getString(230));
            doc.pushSpace();
            byte[] skinKey = StringUtil.toBytes("28");
            doc.pushSelect(0, skinKey, skinKey, inputWidth, labelWidth, false, false, false);
            String[] skinLabels = {ResourceCache.getString(231), ResourceCache.getString(232), ResourceCache.getString(233)};
            for (int option = 0; option < 3; option++) {
                doc.pushOption(0, StringUtil.toBytes(skinLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.skin == option);
            }
            doc.closeSelect(0);
            doc.pushSpace();
            byte[] uiToggleKey = StringUtil.toBytes("31");
            doc.pushCheckbox(0, uiToggleKey, uiToggleKey, uiToggleKey, 18, 18,
                Settings.uiToggle, false, false, false);
            doc.pushStringTag(ResourceCache.getString(242));
            doc.pushSpace();
            doc.pushEmptyTag();
            this.getPreferences();
            NaviCache.addHeading(doc, ResourceCache.getString(234), 1);
            Style languageStyle;
            (languageStyle = new Style()).set(4, 16711680, (byte) 17);
            doc.pushStyle(languageStyle);
            doc.pushStringTag(ResourceCache.getString(235));
            doc.pushSpace();
            byte[] languageKey = StringUtil.toBytes("35");
            doc.pushSelect(0, languageKey, languageKey, inputWidth, labelWidth, false, false, false);
            // Entries come in groups of three: code, display name, and a third value
            String[] langData = ResourceCache.getLanguageList();
            if (langData != null) {
                // Integer division ignores a trailing incomplete group, so a list of 10 strings
                // yields 3 options. The selected option matches the stored language, or
                // defaultLanguage when none is stored.
                int langColCount = langData.length / 3;
                for (int r3 = 0; r3 < langColCount; ++r3) {
                    String langIso = langData[r3 * 3];
                    String langEng = langData[r3 * 3 + 1];
                    doc.pushOption(0, StringUtil.toBytes(langEng), langIso.getBytes(), null,
                        StringUtil.isNotEmpty(Settings.language) ?
                            StringUtil.matches(langIso, Settings.language) :
                            StringUtil.matches(langIso,
                                BrowserScreen2.defaultLanguage));
                }
            } else
                doc.pushOption(0, StringUtil.toBytes("English"), null, null, true);
            doc.closeSelect(0);
            doc.pushSpace();
            doc.pushEmptyTag();
            doc.pushLinkEntryText("ext:help_page", null);
            doc.pushStringTag(ResourceCache.getString(2));
            doc.closeTag();
            doc.pushSpace();
            doc.pushLinkEntryText("ext:feed_back", null);
            doc.pushStringTag(ResourceCache.getString(320));
            doc.closeTag();
            doc.pushSpace();
            doc.pushLinkEntryText("ext:clear_data", null);
            doc.pushStringTag(ResourceCache.getString(284));
            doc.closeTag();
            doc.pushSpace();
            doc.pushLinkEntryText("ext:clear_heap", null);
            doc.pushStringTag("Clear Heap");
            doc.closeTag();
            doc.pushSpace();
            doc.pushLinkEntryText("ext:handler_menu", null);
            doc.pushStringTag("Handler Menu");
            doc.closeTag();
            doc.pushSpace();
            doc.pushLinkEntryText("ext:reset_default", null);
            doc.pushStringTag(ResourceCache.getString(283));
            doc.closeTag();
            doc.pushSpace();
            doc.endLayoutPass();
        } catch (Exception e) {}
    }

    /** Moves the URL to the front of the list, keeping at most ten entries. */
    public static void addRecentUrl(String urlStr, Vector urlList) {
        // An empty URL is ignored, and a URL already at the front leaves the list unchanged. A URL
        // found elsewhere is removed and then reinserted at index 0, so the newest entry is always
        // first.
        if (StringUtil.isEmpty(urlStr)) return;
        int idx = urlList.size();
        int i;
        for (i = 0; i < idx; ++i) {
            if (!urlStr.equals((String) urlList.elementAt(i))) continue;
            if (i == 0) return;
            urlList.removeElementAt(i);
            break;
        }
        urlList.insertElementAt(urlStr, 0);
        // Only the last entry is dropped. A list of ten grows to eleven with the insert and
        // returns to ten.
        if (urlList.size() > 10)
            urlList.removeElementAt(urlList.size() - 1);
    }

    /**
     * The document's URL is preferred over the url argument. Empty URLs, "t:" URLs, internal URLs
     * and command URLs are never recorded.
     */
    public static void recordPage(HtmlPage doc, String url) {
        Vector list = Settings.recentPages;
        String urlStr = doc != null && doc.url != null ? doc.url : url;
        if (StringUtil.isEmpty(urlStr) || urlStr.startsWith("t:") ||
            StringUtil.isInternalUrl(urlStr) || urlStr.startsWith("http://command/command="))
            return;
        String title = null;
        // If getTitle throws, the title stays null and the URL is used as the title. An empty
        // title is replaced by the URL as well.
        try {
            title = doc.getTitle();
        } catch (Exception e) {}
        String titleStr2;
        Asset entry;
        (entry = new Asset()).name =
            StringUtil.isEmpty(titleStr2 = title) ? urlStr : titleStr2;
        entry.uri = urlStr;
        entry.flags = (byte) ((int[]) doc.attributes[9])[0];
        int i;
        Asset existing;
        // Iterating backwards lets removeElementAt run without skipping the next element. Every
        // earlier entry with the same URL is removed, not just the first, and null slots are left
        // in place.
        for (i = list.size() - 1; i >= 0; --i) {
            if ((existing = (Asset) list.elementAt(i)) == null)
                continue;
            if (existing.uri != null && existing.uri.equals(entry.uri)) {
                list.removeElementAt(i);
            }
        }
        // Unlike addRecentUrl, this list keeps the newest entry last. When it holds historyLimit
        // entries, the oldest, at index 0, is dropped before the append.
        if (list.size() >= historyLimit)
            list.removeElementAt(0);
        list.addElement(entry);
    }

    public final void handleLink(String url) {
        // The app is destroyed only after a successful request and only when exitAfterRequest is
        // set. Errors are not reported here.
        if (this.tryPlatformRequest(url) == 1) {
            if (Device.exitAfterRequest()) {
                this.destroyApp();
            }
        }
    }

    public final void openExternal(String url) {
        int result;
        // An error always shows the message, and a success shows it only when notifyAfterRequest
        // is set. A result of 0 shows nothing.
        if ((result = this.tryPlatformRequest(url)) == 2 ||
            (result == 1 && Device.notifyAfterRequest())) {
            this.showMessage(ResourceCache.getString(125), (Displayable) null);
        }
    }

    public static void releaseDisplay() {
        // The saved references are cleared after restoring, so a second call passes nulls to
        // restoreDisplay.
        StringUtil.restoreDisplay(StringUtil.savedDisplay, StringUtil.savedScreen);
        StringUtil.savedDisplay = null;
        StringUtil.savedScreen = null;
    }

    /** Returns 1 if the platform request succeeded, 0 if not, 2 on error. */
    private final int tryPlatformRequest(String url) {
        // beforeRequest runs inside the try, so an exception from it also yields 2. A platform
        // request that returns false yields 0.
        int result = 0;
        try {
            AppHandler.beforeRequest(url);
            if (this.webClient.platformRequest(url)) {
                result = 1;
            }
        } catch (Throwable e) {
            result = 2;
        }
        return result;
    }

    private void showMessage(String text, Displayable current) {
        // A null current means the alert returns to whatever screen the display shows now.
        StringUtil.showAlert(this.display, text,
            current != null ? current : this.display.getCurrent());
    }

    /** Shows a notice over the current screen. */
    public final void showNotice(String text) {
        this.showMessage(text, (Displayable) null);
    }

    /** Shows a notice only when quietMode is 0. */
    public final void showNoticeIfIdle(String text) {
        if (fadeState == 0) {
            this.showMessage(text, (Displayable) null);
        }
    }

    public final void showAbout() {
        this.showMessage(ResourceCache.getString(76), (Displayable) null);
    }

    public final void showLicense() {
        this.showMessage(ResourceCache.getString(78), (Displayable) null);
    }

    private void showUserAgent() {
        // While the link registry is active, its selected text is sent. Otherwise the current
        // document's URL is sent, or a placeholder address when it is empty, followed by a tag.
        if (SelectionController.getInstance().isActive()) {
            this.sendSms(null,
                SelectionController.getInstance().getSelectedText(),
                null);
        } else {
            String ua = currentPage().getCurrentItem().url;
            StringBuffer buf;
            (buf = new StringBuffer()).append(StringUtil.isEmpty(ua) ? "http://wap.nova.example" : ua).append(' ').append("(Nova Surf)");
            this.sendSms(null, buf.toString(), null);
        }
    }

    /** Navigate to startup page */
    public final void goStartPage() {
        BrowserTab page;
        // A page still loading is stopped first. initPlugins runs only once per set of flags2,
        // because the flag is cleared right after.
        if ((page = currentPage()) != null && page.isLoading()) {
            page.resetCurrent();
        }
        if (this.flags2 == 1) {
            this.initPlugins();
            this.flags2 = 0;
        }
        this.navigateWithFlags("ext:startpage", 0);
    }

    /** Runs the memory release steps when a shortage is reported for the given amount. */
    public final boolean ensureMemory(int key) {
        // With no shortage for this amount, nothing is released and the result is true. Otherwise
        // the result is whatever dispatchAction reports, which may be false without any attempt
        // while the back-off is active.
        boolean result = true;
        if (!Device.getInstance().hasMemory(key)) {
            result = this.dispatchAction(key);
        }
        return result;
    }

    /**
     * Releases memory in escalating steps until the shortage is gone;
     * after a failed attempt further attempts are skipped for eight seconds.
     */
    private boolean dispatchAction(int key) {
        // Memory release gives up for eight seconds after a failed run. busy2 is set only when all
        // four rounds fail, and it is cleared before a new run. For example, after a failure at
        // 10000 ms, a call at 15000 returns false at once, and a call at 18000 tries again.
        boolean result = false;
        long curTime = System.currentTimeMillis();
        if (BrowserScreen2.busy2 &&
            curTime - BrowserScreen2.lastCheckTime < 8000L) {
            return false;
        }
        BrowserScreen2.busy2 = false;
        // Round 0 drops decoded images and cached strings, round 1 asks the pages to release
        // memory, and round 2 frees this controller's memory and the document registry. Round 3
        // has no case and only rechecks the shortage. After each round the loop returns true if a
        // page reported success or lacksMemory no longer holds.
        for (int round = 0; round < 4; ++round) {
            switch (round) {
            case 0: {
                HtmlPage doc = null;
                try {
                    doc = currentPage().getCurrentItem();
                } catch (Exception e) {
                }
                ObjectCache.prune(1, doc);
                ObjectCache.prune(2, null);
                ResourceCache.clearAll();
                Device.collectGarbage();
                break;
            }
            case 1: {
                // The round number is passed to releaseMemory as the cycle. Here it is always 1.
                int cycle = round;
                result = false;
                int count = this.entries.size();
                // Row 0 holds each entry's position and row 1 its document count. Row 0 of the
                // sorted result becomes the order in which pages are asked to free memory. The
                // loop stops at the first page whose releaseMemory returns true.
                int[][] indices = new int[2][count];
                for (int i = 0; i < count; ++i) {
                    BrowserTab entry = (BrowserTab) this.entries.elementAt(i);
                    indices[0][i] = i;
                    indices[1][i] = entry.items.size();
                }
                int[] order = StringUtil.sort(indices)[0];
                for (int j = 0; j < order.length; ++j) {
                    BrowserTab entry;
                    if ((entry = (BrowserTab) this.entries.elementAt(order[j])) == null)
                        continue;
                    if (result = entry.canMove(key, cycle))
                        break;
                }
                break;
            }
            case 2: {
                this.clearHeap();
                HtmlPage.registry.clear();
                Device.collectGarbage();
                break;
            }
            }
            if (result) {
                return result;
            }
            // This both records the outcome and ends the run as soon as the shortage is gone. A
            // true result skips the back-off below.
            if (result = Device.getInstance().hasMemory(key)) {
                return result;
            }
            if (round == 3) {
                break;
            }
        }
        // Reached only when no round cleared the shortage. This arms the eight-second back-off.
        BrowserScreen2.busy2 = true;
        BrowserScreen2.lastCheckTime = System.currentTimeMillis();
        return result;
    }

    public final boolean openHomePage() {
        return this.ensureMemory(131072);
    }

    /** Maps the key through InputHandler unless the mapping does not apply. */
    private int resolveMode(int key) {
        // The key is returned unchanged while InputQueue is showing. It is also returned
        // unchanged when InputHandler is enabled and the key is unmapped, an overlay is present, or
        // the toolbar state is 0. Only in the remaining cases is it mapped.
        int result;
        result = key;
        if ((!InputQueue.isShowing() &&
            !InputQueue.isShowing() ?
            !(InputHandler.isEnabled() && (!KeyCodes.isMapped(key) || isOverlayShowing() || this.toolbar.state == 0)) :
            false)) {
            result = InputHandler.mapKey(key);
        }
        return result;
    }

    /** Handle command event */
    public final void handleCommand(int cmd, Object value) {
        // Each command acts by InputQueue mode: 2 goes to the suggestion panel, 1 to searchPanel,
        // 0 to the text input. Command 0 expects a String value, and commands 3 and 4 expect a
        // Boolean. Other command numbers are ignored.
        switch (cmd) {
        case 0: {
            String text = (String) value;
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().setText(text);
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.searchPanel != null) {
                    this.searchPanel.search(text);
                }
            } else {
                this.markDirty(2359418);
            }
            return;
        }
        case 1:
            if (InputQueue.getInstance().mode == 2) {
                String query = SuggestionPanel.getInstance().text;
                SuggestionPanel.getInstance().reset();
                SuggestionPanel.getInstance().navigate(query, 0);
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.searchPanel != null) {
                    if (DeviceInfo.isShown()) {
                        DeviceInfo.getInstance().close();
                    } else {
                        this.searchPanel.moveSelection((byte) 1);
                    }
                }
            } else if (InputQueue.getInstance().mode == 0) {
                String inputText = InputQueue.getInstance().getText();
                InputQueue.getInstance().close();
                this.appendText(inputText);
            }
            this.markDirty(2359418);
            return;
        case 2:
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().reset();
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.searchPanel != null) {
                    this.searchPanel.close();
                    this.searchPanel = null;
                }
                currentPage().getCurrentItem().pageOffset++;
            } else if (InputQueue.getInstance().mode == 0) {
                InputQueue.getInstance().close();
            }
            currentPage().getCurrentItem().pageOffset++;
            this.markDirty(2359418);
            return;
        case 3: {
            boolean show = (Boolean) value;
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().show(show);
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.searchPanel != null) {
                    this.searchPanel.moveSelection(
                        show ? (byte) -1 : (byte) 1);
                }
            } else if (InputQueue.getInstance().mode == 0) {
                String content = InputQueue.getInstance().getText();
                this.appendText(content);
                InputQueue.getInstance().close();
                this.markDirty(2359418);
            }
            return;
        }
        // Command 4 keeps the cursor visible while the input area is shown (value true) and undoes
        // that when it hides (value false). It acts only in mode 0, and value must be a non-null
        // Boolean.
        case 4: {
            if (InputQueue.getInstance().mode == 0) {
                boolean add = (Boolean) value;
                HtmlPage doc = currentPage().getCurrentItem();
                if (add) {
                    int[] topInfo = getFocusPosition(doc);
                    int threshold = InputQueue.getInstance().getInputHeight();
                    // A negative value means the input area would cover the cursor. Example:
                    // height 320, cursor y 100, input height 40 gives 320 - 184 - 100 - 40 - 20 =
                    // -24, so the view must move 24 pixels.
                    this.scrollDelta = this.getHeight() - 184 - topInfo[1] - threshold - 20;
                    if (this.scrollDelta < 0) {
                        // If the document has enough content below to scroll by the shortfall, it
                        // simply scrolls. Otherwise the view height is saved in savedScroll,
                        // shrunk to height - 184, and laid out again before scrolling. In the
                        // example that scroll is 24 - 20 = 4.
                        this.scrollAtTop =
                            doc.offsetY + doc.viewHeight -
                            this.scrollDelta <= doc.contentHeight;
                        if (this.scrollAtTop) {
                            doc.moveFocus(0, -this.scrollDelta, false);
                        } else {
                            this.savedScroll = this.viewHeight;
                            this.viewHeight = (short) (this.getHeight() - 184);
                            this.layoutAll(true);
                            doc.moveFocus(0,
                                -this.scrollDelta - 20,
                                false);
                        }
                        this.markDirty(2359418);
                    }
                } else if (this.scrollDelta < 0) {
                    if (this.scrollAtTop) {
                        doc.moveFocus(0, this.scrollDelta, false);
                    } else {
                        this.viewHeight = (short) this.savedScroll;
                        this.layoutAll(true);
                        doc.moveFocus(0,
                            this.scrollDelta + 20,
                            false);
                    }
                    this.scrollAtTop = true;
                    this.markDirty(2359418);
                    this.scrollDelta = 0;
                }
            }
            return;
        }
        case 7:
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().navigate(
                    InputQueue.getInstance().getText(), 1);
                SuggestionPanel.getInstance().reset();
            } else if (InputQueue.getInstance().mode == 1 &&
                this.searchPanel != null) {
                this.searchPanel.moveSelection((byte) -1);
            }
        }
    }

    /** Handle key event */
    public final void onKeyAction(int key, int modifier) {
        // Modifiers 0 and 1 forward the key as given. Modifier 2 forwards pendingKey instead of
        // the key, and redraws unless pendingActionKind is 2. Any other modifier is ignored.
        InputQueue manager;
        switch (modifier) {
        case 0:
            this.dispatchKey(key, modifier);
            manager = InputQueue.getInstance();
            break;
        case 1:
            this.dispatchKey(key, modifier);
            manager = InputQueue.getInstance();
            break;
        case 2:
            if (this.pendingActionKind == 2) {
                this.dispatchKey(key, 2);
            } else {
                this.dispatchKey(key, 2);
                this.markDirty(2359418);
            }
            manager = InputQueue.getInstance();
            key = this.pendingKey;
            modifier = 2;
            break;
        default:
            return;
        }
        manager.handleKey(key, modifier);
    }

    /** Inserts text into the current document, or into activePage's document when set. */
    public final void appendText(String text) {
        // text must not be null, since toCharArray is called on it. changeCount is bumped so the
        // edited document counts as changed.
        HtmlPage doc = currentPage().getCurrentItem();
        if (this.activePage != null) {
            doc = this.activePage.getCurrentItem();
        }
        doc.setChars(text.toCharArray());
        doc.pageOffset++;
    }

    /**
     * Converts page coordinates to screen coordinates. The scroll offset is removed, then the page
     * origin, the tab's top and the tab offsets are added. For example, x 100 with scrollX 30,
     * originX 2 and offsetX 0 gives 72.
     */
    private int[] translatePosition(HtmlPage page, int i, int i2) {
        int i3 = i - page.offsetX;
        int i4 = i2 - page.offsetY;
        int left = i3 + page.baseX;
        int top = i4 + page.baseY;
        BrowserTab tab = currentPage();
        return new int[]{left + tab.originX, top + tab.contentY + tab.originY};
    }

    public final int[] getFocusPosition(HtmlPage page) {
        int[] position = page.getPositionAt(page.selectedNode, page.selectionBase);
        return translatePosition(page, position[0], position[1]);
    }

    /**
     * Scrolls the page so the focused input plus one line of the chosen font fits in the viewport,
     * with a 4-pixel margin. The input position is then read again, because the scroll moved it.
     */
    public final void handleTouchRecord(byte[] bArr) {
        HtmlPage page = currentPage().getCurrentItem();
        int[] position = page.getPositionAt(page.selectedNode, page.selectionBase);
        short width = (short) page.selectedNode.widthRefs[page.selectionBase];
        short height = (short) page.selectedNode.heightRefs[page.selectionBase];
        int font = LayoutNode.fontFor(page, LayoutNode.recordIndexOf(bArr));
        int lineHeight = StringUtil.fontHeight(font) + 6;
        if (position[1] < page.offsetY + lineHeight) {
            // For example, scrollY 200, element y 190 and lineHeight 20 scroll by -(10 + 20 + 4) =
            // -34.
            page.scrollBy(0, -((page.offsetY - position[1]) + lineHeight + 4));
            // Copying targetScrollY into scrollY makes the position read below reflect the new
            // scroll immediately.
            page.viewY = page.offsetY;
        } else if (position[1] + lineHeight > page.offsetY + page.viewHeight) {
            page.scrollBy(0, (position[1] - (page.offsetY + page.viewHeight)) + lineHeight + 4);
            page.viewY = page.offsetY;
        }
        int[] newPosition = page.getPositionAt(page.selectedNode, page.selectionBase);
        int[] translatePosition = translatePosition(currentPage().getCurrentItem(), newPosition[0], newPosition[1]);
        InputQueue.getInstance().setBounds((short) translatePosition[0], (short) translatePosition[1], width, height);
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
    public final void showFadingNotice(String str) {
        if (str != null) {
            if (noticeLines != null) {
                noticeLines = null;
            }
            popupBounds[1] = 0;
            popupBounds[2] = StringUtil.stringWidth(this.noticeFont, str) + 5;
            int width = WebClient.browser.getWidth() - 30;
            if (popupBounds[2] > width) {
                popupBounds[2] = width;
            }
            noticeLines = StringUtil.wrapText(str, popupBounds[2] - 4, null, this.noticeFont);
            // For example, on a 240-wide canvas a 300-pixel text is capped at 210, giving x = 240
            // - 210 - 15 = 15.
            popupBounds[0] = (WebClient.browser.getWidth() - popupBounds[2]) - 15;
            if (popupBounds[0] < 15) {
                popupBounds[0] = 15;
            }
            popupBounds[3] = (StringUtil.fontHeight(this.noticeFont) * noticeLines.length) + 4;
            // noticeY starts at minus half the popup height. startFadeOut and beginFadeOut reset
            // it the same way.
            this.noticeY = -(popupBounds[3] / 2);
            cancelFade();
            if (fadeState != 0) {
                fadeState = (byte) 0;
                this.markDirty(2359418);
            }
            fadeState = fadeInState;
            if (fadeTimer == null) {
                fadeTimer = new Timer();
            }
            super.markDirty(2359418);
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
            this.noticeY = -(popupBounds[3] / 2);
            super.markDirty(2359418);
        }
    }

    public final void beginFadeOut() {
        fadeState = fadeOutState;
        this.noticeY = -(popupBounds[3] / 2);
        super.markDirty(2359418);
    }

    private void cancelFade() {
        if (fadeTimer != null) {
            fadeTimer.cancel();
            fadeTimer = null;
            super.markDirty(2359418);
        }
    }

    /**
     * show_site_bar: adds the site bar named by spec to page as a frame and gives its index. No
     * site bar service answers this build, so nothing is added (-1).
     */
    public final int addSiteBar(String spec, HtmlPage page) {
        return -1;
    }

    public final NaviCache getPreferences() {
        if (this.naviCache == null) {
            this.naviCache = new NaviCache(this);
        }
        return this.naviCache;
    }

    public final Hashtable getAssetTable() {
        return getPreferences().items;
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
        HtmlPage page = this.activePage.getCurrentItem();
        if (page != null) {
            String[][] params = page.pageEntries.collectAllNames();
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
            this.icons[19] = StringUtil.withAlpha(140, createImage);
        }
        return this.icons[19];
    }

    /**
     * The new tab is pushed onto navStack before any layout, so hasOpenPopups reports true from
     * here on. It starts at pageWidth and fills the screen height minus the bottom bar. The menu is
     * set before layout() and the page only after it.
     */
    public final BrowserTab openPage(HtmlPage page, Command2 command, Command2 command2) {
        return createPage(page, command, command2, this.rootMenu, null);
    }

    private BrowserTab createPage(HtmlPage page, Command2 command, Command2 command2, Menu menu, Object obj) {
        if (this.toolbar.state == 4) {
            // The page takes the place of the open toolbar that opened it.
            handleKey(2);
        }
        BrowserTab tab = new BrowserTab(this, (byte) 2, command, command2);
        tab.userData = obj;
        this.navStack.push(tab);
        tab.setOriginX(0);
        tab.setOriginY(this.pageWidth);
        tab.setExtentY(getHeight() - this.bottomBar.getHeight());
        if (menu != null) {
            tab.setMenuItem(menu);
        }
        tab.layout();
        tab.addItem(page);
        this.initialized = true;
        if (!Device.isTouchMode()) {
            // A keypad phone shows the new page's soft keys.
            updateSoftKeys();
        }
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
        super.markDirty(2359418);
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
                    strArr = new String[]{StringUtil.concat("\"", title, "\"", ResourceCache.getString(Device.isCompactLayout() ? 617 : 615))};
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
            if (this.toolbar.state == 4) {
                // The dialog takes the place of the open toolbar that opened it.
                handleKey(2);
            }
            // The dialog's tab is there before the state says a dialog shows, so no other thread
            // (a loader's, the service tick's) ever sees the state without the tab.
            this.activePage = new BrowserTab(this, (byte) 1, null, null);
            focusState = (byte) 2;
            currentPage().hideAllMenus();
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
            page.setUpdateFlag(15);
            this.activePage.addItem(page);
            // The dialog grows with its content but never past maxHeight. For example,
            // contentHeight 150 plus baseTick 20 with maxHeight 160 gives 160.
            this.activePage.setExtentY(Math.min(page.contentHeight + baseTick, maxHeight));
            this.initialized = true;
            updateSoftKeys();
            super.markDirty(2359418);
        }
    }

    /**
     * The primary soft key runs the first pending command and the secondary runs the second. Any
     * other command just closes the dialog. Both command types are reset afterwards, so a later
     * dialog never re-runs a stale command.
     */
    public final void onSoftKey(Command2 command) {
        BrowserTab dialog = this.activePage;
        if (command == dialog.getLeftCommand()) {
            executeAction(this.clearBrowsedFlag, this.pendingArg, this.pendingData);
        } else if (command == dialog.getRightCommand()) {
            executeAction(this.secondaryCommandType, this.secondaryArg, this.secondaryData);
        }
        focusState = (byte) 0;
        this.secondaryCommandType = (byte) -1;
        this.clearBrowsedFlag = (byte) -1;
        removePage(dialog);
        // A dialog another thread opened meanwhile stays with its tab.
        if (this.activePage == dialog) {
            this.activePage = null;
        }
        updateSoftKeys();
        super.markDirty(2359418);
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

    public final boolean isVisible(int i, int i2, int i3, int i4) {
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
        Device.getInstance().notifyEvent(18);
        closePopups();
        if (InputHandler.isActive()) {
            InputHandler.setMode(0);
            InputHandler.reset();
        }
        Settings.apply();
        layoutAll(true);
        updateSoftKeys();
        super.markDirty(2359418);
    }

    /** A bar takes the touch only where it is drawn: paintAll leaves the bars out under a page over the tabs. */
    public static boolean containsPoint(HitArea area, int i, int i2) {
        if (area == null || !area.contains(i, i2) || hasOpenPopups()) {
            return false;
        }
        return true;
    }

    public final void handleKey(int i) {
        if (this.toolbar.state == 4) {
            if (this.toolbar.processKey(i)) {
                if (i != 0) {
                    super.markDirty(112);
                    this.toolbar.close();
                    currentPage().onToolbarHidden();
                } else {
                    currentPage().onToolbarShown();
                }
                this.initialized = true;
            }
            int menuIndex = this.toolbar.indexOf((byte) 14);
            if (menuIndex != -1) {
                this.toolbar.setEnabled(menuIndex, !currentPage().hasMenu());
            }
        } else if (this.toolbar.state == 2 && this.toolbar.processKey(i)) {
            if (i != 0) {
                currentPage().onToolbarHidden();
                this.toolbar.close();
                super.markDirty(112);
            } else {
                BrowserTab tab = currentPage();
                // indexOf returns -1 when the toolbar lacks the item. Back and forward are enabled
                // only when the tab's history allows them.
                int backIndex = this.toolbar.indexOf((byte) 12);
                int forwardIndex = this.toolbar.indexOf((byte) 11);
                int menuIndex = this.toolbar.indexOf((byte) 14);
                if (backIndex != -1) {
                    this.toolbar.setEnabled(backIndex, tab.hasPrevious());
                }
                if (forwardIndex != -1) {
                    this.toolbar.setEnabled(forwardIndex, tab.hasForward());
                }
                if (menuIndex != -1) {
                    this.toolbar.setEnabled(menuIndex, !tab.hasMenu());
                }
                // Switching the state to 4 routes later keys to the first branch above.
                this.toolbar.setState(4);
                setSoftKeys(this.backCommand, this.stopCommand);
                currentPage().onToolbarShown();
            }
            this.initialized = true;
        }
        // The toolbar flag follows the key alone: 0 marks the toolbar shown and any other key
        // clears focusState. This happens even when processKey rejected the key.
        focusState = i == 0 ? (byte) 1 : 0;
        if (i != 0 && this.toolbar.state != 4) {
            // The soft keys go back from the toolbar's to the tab's.
            updateSoftKeys();
        }
    }

    private int findItemIndex(int i) {
        return StringUtil.findIndex(this.entries, this.activeIndex, i, true);
    }

    /**
     * While a dialog is shown the soft keys come from the dialog tab. An open input queue, then an
     * active selection, take precedence over the tab's own keys. A loader's or the service
     * tick's thread and the key's may update at once: one at a time, so none reads the bar the
     * other is rebuilding.
     */
    public final synchronized void updateSoftKeys() {
        BrowserTab tab = isTransientShowing() ? this.activePage : currentPage();
        if (tab != null) {
            if (tab.isToolbarMode()) {
                // Switching between toolbar states 0 and 3 keeps the selected item.
                if (this.bottomBar.kind == 0) {
                    byte b = this.bottomBar.selectedIndex;
                    buildPopup(true, 3);
                    this.bottomBar.selectedIndex = b;
                    this.initialized = true;
                }
                BrowserTab current = currentPage();
                if (current != null) {
                    this.bottomBar.setEnabled(0, true);
                    Object[] objArr = (Object[]) this.bottomBar.getItem(0);
                    HtmlPage page = current.getCurrentItem();
                    // Slots 2 and 3 of the first toolbar item are replaced depending on whether
                    // the page has an active input. Otherwise it is enabled only when the tab can
                    // go back and no menu is shown.
                    if (page == null || !page.hasInput() || !page.isInputActive()) {
                        objArr[2] = new Integer(78);
                        objArr[3] = new Byte((byte) 12);
                        this.bottomBar.setEnabled(0, current.hasPrevious() && !current.hasMenu());
                    } else {
                        objArr[2] = new Integer(89);
                        objArr[3] = new Byte((byte) -84);
                    }
                    this.bottomBar.setEnabled(1, true);
                    Object[] objArr2 = (Object[]) this.bottomBar.getItem(1);
                    if (!current.hasMenu()) {
                        objArr2[2] = new Integer(79);
                        objArr2[3] = new Byte((byte) 11);
                        objArr2[4] = new Boolean(false);
                        this.bottomBar.setEnabled(1, current.hasForward() && !current.hasMenu());
                    } else {
                        objArr2[2] = new Integer(82);
                        objArr2[3] = new Byte((byte) -83);
                        objArr2[4] = new Boolean(true);
                    }
                }
                super.markDirty(8);
            } else {
                if (this.bottomBar.kind == 3) {
                    byte b2 = this.bottomBar.selectedIndex;
                    buildPopup(true, 0);
                    this.bottomBar.selectedIndex = b2;
                    this.initialized = true;
                }
                if (!isToolbarShowing()) {
                    if (InputQueue.isShowing()) {
                        setSoftKeys(InputQueue.getInstance().leftCommand, InputQueue.getInstance().rightCommand);
                    } else if (SelectionController.getInstance().isActive()) {
                        setSoftKeys(SelectionController.getInstance().currentCommand, SelectionController.getInstance().defaultCommand);
                    } else {
                        Command2 command = tab.leftCommand;
                        Command2 command2 = tab.rightCommand;
                        // Right-key precedence, lowest to highest: the page popup, then the rename
                        // command during active input, then the form's keys. If it is still empty,
                        // a sub-frame gets cancelButton. Outside a dialog it gets backKey when
                        // history allows, and addCommand unless exactly one entry exists.
                        if (!tab.hasMenu()) {
                            if (tab.popup == null) {
                                HtmlPage page2 = tab.getCurrentItem();
                                if (page2 != null) {
                                    if (page2.menuView != null) {
                                        command = page2.menuView.leftCommand;
                                        command2 = page2.menuView.rightCommand;
                                    }
                                    if (page2.hasInput() && page2.isInputActive()) {
                                        command2 = this.renameCommand;
                                    }
                                    if (page2.pageEntries != null && page2.pageEntries.rightCommand != null) {
                                        command = page2.pageEntries.leftCommand;
                                        command2 = page2.pageEntries.rightCommand;
                                    }
                                    if (command2 == null) {
                                        HtmlPage framePage = tab.getSelectedItem();
                                        if (framePage == null || !framePage.isSubPage()) {
                                            if (!isTransientShowing()) {
                                                if (tab.hasPrevious()) {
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
                            command2 = this.clearCommand;
                        }
                        setSoftKeys(command, command2);
                        super.markDirty(8);
                    }
                }
            }
        }
        refreshCommands();
    }

    public final void layoutNotice() {
        // Uses naviCache directly, so getPreferences must have created it first. Returns early
        // unless shortcuts are enabled.
        if (!this.naviCache.isAvailable()) {
            return;
        }
        if (this.actionMenu == null) {
            this.actionMenu = new ButtonGroup();
            this.actionMenu.setBounds(0, 0, WebClient.browser.getWidth(), WebClient.browser.getHeight());
            this.actionMenu.reset();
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
        this.btnBottom.setMargins(0, 0, 0, 0);
        this.btnBottom.icon = image;
        this.btnBottom.listener = this;
        if (Device.isTouchMode()) {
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

    public final void refreshCommands() {
        BrowserTab browserTab;
        if ((browserTab = this.currentPage()) == null) return;
        // Only focusState 0 counts as idle. Any other state hides the navigation buttons and
        // clears the popup.
        boolean idle = BrowserScreen2.focusState == 0;
        int popupMode;
        if (BrowserScreen2.flags3 == 1) {
            boolean navigable = idle && browserTab.canNavigate() && !this.isTransientShowing();
            popupMode = navigable && !this.isToolbarShowing() ? 2 : 0;
            // The left button also needs a previous entry in the tab. Middle and right need only
            // the navigable check.
            ButtonGroup.setVisible(this.btnRight, navigable);
            ButtonGroup.setVisible(this.btnLeft, navigable && browserTab.hasPrevious());
            ButtonGroup.setVisible(this.btnMiddle, navigable);
            this.setPopupMode(popupMode);
        } else if (BrowserScreen2.flags3 == 2) {
            popupMode = idle && !this.isToolbarShowing() ? 2 : 0;
            this.setPopupMode(popupMode);
        }
        if (this.naviCache.isAvailable()) {
            boolean showBottom = !this.isTransientShowing() && this.toolbar.mode != 0 && BrowserScreen2.focusState == 0 && !browserTab.isNested();
            ButtonGroup.setVisible(this.btnBottom, showBottom);
        }
        // This runs after the visibility updates. A busy tab gets the right (stop) button in place
        // of the left one, and an idle tab gets the reverse.
        this.swapMenuItems(browserTab.isBusy() ? (byte) 0 : (byte) 1);
    }

    public final void focusBottomButton() {
        this.actionMenu.focus(this.btnBottom);
    }

    // Puts the button that fits the loading state into the slot of the other one.
    public final void swapMenuItems(byte state) {
        // Only layout 1 has these tool buttons in actionMenu.
        if (flags3 != 1) return;
        ImageItem current;
        ImageItem replacement;
        switch (state) {
            case 0:
                current = this.btnLeft;
                replacement = this.btnRight;
                break;
            case 1:
                current = this.btnRight;
                replacement = this.btnLeft;
                break;
            default:
                return;
        }
        int index;
        // If the outgoing button is not in the list, for example because it was already swapped,
        // nothing changes.
        if ((index = this.actionMenu.items.indexOf(current)) >= 0) {
            this.actionMenu.items.setElementAt(replacement, index);
        }
    }

    public final boolean handleAction(ButtonGroup source, int event) {
        switch (event) {
            case 2:
                if (source == this.btnLeft) {
                    this.runAction((byte) 12);
                    break;
                }
                if (source == this.btnMiddle) {
                    this.btnMiddle.marked = false;
                    KeyCodes.getInstance().show();
                    break;
                }
                if (source == this.btnRight) {
                    // The left button is put back before loading stops, so the stop button leaves
                    // the menu straight away.
                    this.swapMenuItems((byte) 1);
                    this.currentPage().resetCurrent();
                    break;
                }
                if (source == this.btnBottom) {
                    this.naviCache.open();
                }
                break;
            default:
                break;
        }
        // Always reports the event as handled, even for unknown sources or events.
        return true;
    }

    public final void setViewMode(int viewMode) {
        // Passing 3 always marks dirty, because displayMode is never assigned 3 here.
        if (this.displayMode != viewMode) {
            this.markDirty(114);
        }
        // Mode 3 restores the mode saved by the last other call. There is only one level of save,
        // so two calls in a row overwrite it.
        if (viewMode == 3) {
            this.displayMode = this.savedViewMode;
        } else {
            this.savedViewMode = this.displayMode;
            this.displayMode = (byte) viewMode;
        }
        // Modes other than 0 and 1 keep the current tabBarHeight.
        switch (this.displayMode) {
            case 1: {
                this.tabBarHeight = 10;
                break;
            }
            case 0: {
                this.tabBarHeight = baseOffset;
                break;
            }
        }
        this.initialized = true;
    }

    public final int scrollLeft() {
        BrowserTab browserTab = this.currentPage();
        int offset = 0;
        if (this.displayMode == 0) {
            this.setViewMode(1);
            // Mode 0 uses baseOffset and mode 1 uses 10, so the top moves by their difference. For
            // example, baseOffset 30 gives an offset of -20.
            offset = 0 - (baseOffset - 10);
        }
        if (this.addressBar.mode == 0) {
            this.setLeftMode(1);
            offset -= this.addressBar.getHeight();
        }
        int minTop = BrowserScreen2.flags3 == 4 ? 0 : 10;
        // The origin moves only if it stays at or below minTop. The modes are switched either way.
        if (browserTab.originY + offset >= minTop) {
            browserTab.setOriginY(browserTab.originY + offset);
            // The extent changes by the opposite amount, so the bottom edge stays fixed.
            browserTab.setExtentY(browserTab.extentY - offset);
        }
        this.initialized = true;
        return offset;
    }

    public final int scrollRight() {
        BrowserTab browserTab;
        // A busy tab keeps its layout, and 0 is returned.
        if ((browserTab = this.currentPage()).isBusy()) return 0;
        int offset = 0;
        if (this.displayMode == 1) {
            this.setViewMode(0);
            offset = 0 + (baseOffset - 10);
        }
        if (this.addressBar.mode == 1) {
            this.setLeftMode(0);
            offset += this.addressBar.getHeight();
        }
        int minTop = BrowserScreen2.flags3 == 4 ? 0 : 10;
        // The origin is shifted back only when it sits exactly at minTop, which is where a full
        // scrollLeft leaves it.
        if (browserTab.originY == minTop) {
            browserTab.setOriginY(browserTab.originY + offset);
            browserTab.setExtentY(browserTab.extentY - offset);
        }
        this.initialized = true;
        return offset;
    }

    private void handleKey(int keyCode, int[] flags) {
        // Keys are ignored unless there are at least two entries, no overlay, a non-zero
        // toolbar mode and no active InputQueue. flags is a one-element in/out array.
        if (this.entries.size() >= 2 && !this.isOverlayShowing() && this.toolbar.mode != 0 && !InputQueue.isShowing()) {
            if (this.shiftActive) {
                // Each case pairs a MIDP game action with digit keys: UP/2, LEFT/4, RIGHT/3/6,
                // DOWN/8, FIRE/1/5.
                switch (keyCode) {
                    case -8:
                        break;
                    case 1:
                    case 50:
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        if (this.dirtyFlags != 0) {
                            this.markDirty(2);
                        }
                        break;
                    case 2:
                    case 52:
                        this.goPrevPage();
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        this.markDirty(2359418);
                        break;
                    case 5:
                    case 51:
                    case 54:
                        this.goNextPage();
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        // 0x24007a is the same mask as 2359418 in the other cases. Here it is set
                        // directly instead of through markDirty.
                        this.dirtyFlags |= 0x24007a;
                        break;
                    case 6:
                    case 56:
                        flags[0] = StringUtil.setFlag(flags[0], 2);
                        this.shiftActive = false;
                        this.markDirty(2);
                        break;
                    case 8:
                    case 49:
                    case 53:
                        this.showTabsMenu();
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        this.markDirty(2359418);
                        break;
                    default:
                        // Any unlisted key leaves shift mode. Key -8 keeps it.
                        this.shiftActive = false;
                        break;
                }
            } else if (keyCode == 1 || keyCode == 50) {
                // UP with bit 2 set enters shift mode and swaps bit 2 for bit 4.
                if (StringUtil.hasFlag(flags[0], 2)) {
                    flags[0] = StringUtil.setFlag(flags[0], 4);
                    flags[0] = StringUtil.clearFlag(flags[0], 2);
                    this.shiftActive = true;
                    this.markDirty(2);
                } else if (this.displayMode != 2) {
                    flags[0] = StringUtil.setFlag(flags[0], 1);
                }
            }
            this.updateView();
            return;
        }
    }

    private static void drawTab(Graphics2 g, int x, String title, int width, int height, int style) {
        g.resetClip();
        g.save();
        g.clipRect(x, 2, width, height);
        g.setColor(Settings.colors[style + 10]);
        g.drawRoundRect(x, 2, width - 1, height - 1, 0);
        g.fillGradient(Settings.colors, x + 1, 3, width - 3, height - 3, style, 8);
        g.setColor(Settings.colors[style + 11]);
        g.setFont(StringUtil.getFont(uiFont));
        g.drawText(title, x, 2, width, height, 2, 2, "...", false, 1);
        g.restore();
        g.resetClip();
    }

    public static void drawHeader(Graphics2 g, int width, int height, String title) {
        g.resetClip();
        g.setColor(Settings.colors[3]);
        g.fillRect(0, 0, width, height);
        g.setColor(Settings.colors[4]);
        g.setFont(StringUtil.getFont(uiFont));
        g.drawText(title, 0, 0, width, height, 2, 2, "...", true, 1);
        WebClient.browser.paintBackground(g, 0, 0, width, height);
        g.resetClip();
    }

    private void handleLeftMenuKey(int keyCode, int[] flags) {
        if (this.addressBar.mode == 0) {
            // Key -2003 on the first address-bar item starts select mode instead of going to the
            // menu.
            if (keyCode == -2003 && this.addressBar.selectedIndex == 0) {
                BrowserScreen2.pendingExit = true;
                this.currentPage().openMenuAt(50, this.addressBar.getY() + this.addressBar.getHeight());
                this.markDirty(128);
                flags[0] = StringUtil.setFlag(flags[0], 4);
                return;
            }
            if (this.addressBar.handleKey(keyCode, flags)) {
                this.markDirty(4);
            }
            // DOWN collapses the address bar only after the menu has seen the key, and only while
            // idle with bit 2 set.
            if (keyCode == 6 && focusState == 0 && !this.currentPage().isBusy() && StringUtil.hasFlag(flags[0], 2)) {
                this.scrollLeft();
                return;
            }
        } else if (StringUtil.hasFlag(flags[0], 4)) {
            // UP with bit 4 set expands it again.
            if (keyCode == 1) {
                this.scrollRight();
                return;
            }
        } else if (this.addressBar.mode != 2) {
            flags[0] = StringUtil.setFlag(flags[0], 1);
        }
    }

    public final void setLeftMode(int leftMode) {
        // Same single-level save and restore as setViewMode, but markDirty runs only when setMode
        // reports a change.
        if (leftMode == 3) {
            leftMode = this.savedLeftIndex;
        } else {
            this.savedLeftIndex = (byte) this.addressBar.mode;
        }
        if (this.addressBar.setMode(leftMode)) {
            this.markDirty(112);
            this.initialized = true;
        }
    }

    public final int getTotalOffset() {
        int offset = 0;
        if (this.displayMode == 0 || this.displayMode == 1) {
            offset = 0 + this.tabBarHeight;
        }
        if (this.addressBar.mode == 0) {
            offset += this.addressBar.getHeight();
        }
        return offset;
    }

    private void buildPopup(boolean create, int style) {
        if (create) {
            if (style == 3) {
                this.bottomBar = new HitArea(this, 3, 5);
                this.bottomBar.addItem(78, null, 12);
                this.bottomBar.addItem(79, null, 11);
                this.bottomBar.addItem(87, null, 104);
                this.bottomBar.addItem(81, null, -86);
                this.bottomBar.addItem(88, null, 1);
            } else {
                this.bottomBar = new HitArea(this, 0, 3);
                this.bottomBar.addCommand(this.goBackCommand);
                // The placeholder holds the middle slot (index 1), so that setPopupItem can fill
                // or remove it.
                this.bottomBar.addItem(1, null, -1);
                this.bottomBar.addCommand(this.cancelButton);
            }
            if (BrowserScreen2.flags3 != 0 && BrowserScreen2.flags3 != 4) {
                this.bottomBar.setMode(2);
            } else {
                this.bottomBar.setMode(0);
            }
        }
        // Sizes are recomputed even when create is false, so bottomBar must already exist.
        int height = StringUtil.fontHeight(uiFont) + 6;
        if (Device.isTouchMode()) {
            height += 11;
        }
        this.bottomBar.setHeight(height);
        this.bottomBar.setWidth(WebClient.browser.getWidth());
    }

    public final void setPopupMode(int popupMode) {
        if (popupMode == 3) {
            popupMode = this.savedPopupIndex;
        } else {
            this.savedPopupIndex = (short) this.bottomBar.mode;
        }
        if (this.bottomBar.setMode(popupMode)) {
            this.markDirty(8);
            this.initialized = true;
        }
    }

    /**
     * Slot 2 maps to index 1 and slot 3 maps to index 2. Every other slot, including 1, maps to
     * index 0.
     */
    private static int mapPopupIndex(int slot) {
        switch (slot) {
            default: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3:
        }
        return 2;
    }

    public final void setPopupItem(Command2 command, int slot) {
        if (this.bottomBar.kind != 0) {
            return;
        }
        if (slot == 2) {
            // A null command empties only the middle slot. For the outer slots, null is stored
            // like any command.
            if (command == null) {
                this.bottomBar.removeItem(BrowserScreen2.mapPopupIndex(slot));
                return;
            }
        }
        // Setting the command that is already there is skipped.
        if (this.getPopupItem(slot) == command) {
            return;
        }

        this.bottomBar.setCommand(BrowserScreen2.mapPopupIndex(slot), command);
    }

    public final Command2 getPopupItem(int slot) {
        if (this.bottomBar.kind == 0) {
            // The middle slot holds the placeholder record until a command fills it.
            Object item = this.bottomBar.getItem(BrowserScreen2.mapPopupIndex(slot));
            return item instanceof Command2 ? (Command2) item : null;
        }
        return null;
    }

    public final void setSoftKeys(Command2 command2, Command2 command22) {
        // The left soft key goes to index 0 and the right to index 2. The middle slot is left
        // unchanged.
        this.setPopupItem(command2, 1);
        this.setPopupItem(command22, 3);
        this.bottomBar.measure();
        this.markDirty(8);
    }

    public final boolean isCompact() {
        return this.ensureMemory(131072);
    }

    // Allocates ever larger arrays until memory runs out, so that unused memory gets reclaimed.
    private void clearHeap() {
        int size = 0;
        while (true) {
            int allocated = 0;
            // Each pass asks for 10240 more ints than the last, so the fifth pass asks for 51200
            // ints, about 200 KB.
            size += 10240;
            try {
                int[] block = new int[size];
                allocated = 1;
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
            // Each block goes out of scope at the end of its pass. The loop stops at the first
            // failed allocation.
            if (allocated == 1) continue;
            break;
        }
        BaseScreen.log("Heap cleared!");
    }

    // ---- members the other classes call ----

    /** Left key of the choice list page (BrowserTab.openFormPage): submits the chosen entry. */
    public Command2 submitCommand;
    /** Left key of the quick-link form when a slot is edited (NavLinkList; BrowserTab applyForm(page, 1)). */
    public Command2 homeCommand;
    /** Right key of the quick-link form (NavLinkList): closes the form. */
    public Command2 quaternaryKey;
    /**
     * Commands BrowserTab.handleCommand answers that no page in the code puts on a soft key; they
     * stay null, so those branches are not reached.
     */
    public Command2 openMenuCommand;
    public Command2 moreCommand;
    public Command2 resetCommand;
    /** Suggestion panel state: SuggestionPanel.reset copies slot 0 into slot 1. */
    public static int[] savedFlags = new int[2];
    /** Whether HtmlPage paints the zoom icons and the zoomed-out view frame. */
    public static boolean showZoomIcons = true;
    public static boolean showZoomFrame = true;
    /** Counts painted frames; the frame of animated image strips (LayoutNode). */
    private int frameTick = 0;

    /** The frame number of animated image strips (Graphics2.drawImageFrame). */
    public final int tick() {
        return this.frameTick;
    }

    /**
     * True while an open menu has put its own select and cancel keys on the soft keys
     * (BrowserTab.enterMenuMode sets menuMode 1), so a page load starting does not replace them.
     */
    public static boolean isSoftKeysLocked() {
        return menuMode != 0;
    }

    /** Settings item "7" (the full-screen option of the settings page): the tab starts at y 0. */
    public static boolean isFullScreen() {
        return Settings.autoBrowse == 1;
    }

    /**
     * True while the current tab loads. Like scrollRight, which leaves the bars alone for a busy
     * tab, scrolling does not hide them then (NavigationController), and no long press is armed
     * (TouchHandler).
     */
    public static boolean isBusyState() {
        BrowserTab tab = WebClient.browser == null ? null : WebClient.browser.currentPage();
        return tab != null && tab.isBusy();
    }

    /** True while the browser canvas is not on screen: image animations are not scheduled then. */
    public static boolean isPaused() {
        return WebClient.browser == null || !WebClient.browser.isShown();
    }

    /** Download file formats (extensions) the player can open (BrowserTab media menu item 63). */
    public static boolean isSupportedFormat(String format) {
        return StringUtil.isNotEmpty(format) && Downloader.isPlayable("." + format);
    }

    /** Resets the options to their defaults and applies them (BrowserTab resetCommand). */
    public final void resetSettings() {
        Settings.initDefaults();
        Settings.save();
        resetView();
    }

    /** The success message of the file manager (rename, delete); showError is the failure one. */
    public final void showSuccess() {
        this.showMenu(new String[]{ResourceCache.getString(568)}, 1, ResourceCache.getString(569));
        this.markDirty(2359418);
    }

    /** Redraws a page that is on screen in the current tab (HtmlPage.refreshFocus). */
    public final void show(HtmlPage page) {
        BrowserTab tab = currentPage();
        if (tab != null && tab.getCurrentItem() == page) {
            updateView();
        }
    }

    /**
     * Runs command on the current tab; a null command runs the soft-key command in slot (as the
     * fire key runs slot 2 in BrowserTab.dispatchCommand).
     */
    public final void runCommand(Command2 command, int slot) {
        if (command == null) {
            command = getPopupItem(slot);
        }
        BrowserTab tab = currentPage();
        if (command != null && tab != null) {
            tab.handleCommand(command);
        }
    }

    /*
     * Actions 29, 44 (key -2014), 45 (-2023), 53 (-2024), 106, 123 (-2017) and 124 (-2018; both
     * only on a loaded tab): no handler, label text or enable rule in the code says what they do,
     * and nothing sends them. They only redraw.
     */
    private void onAction29() {
        markDirty(2359418);
    }

    private void onAction44() {
        markDirty(2359418);
    }

    private void onAction45() {
        markDirty(2359418);
    }

    private void onAction53() {
        markDirty(2359418);
    }

    private void onAction106() {
        markDirty(2359418);
    }

    private void onAction123() {
        markDirty(2359418);
    }

    private void onAction124() {
        markDirty(2359418);
    }
}
