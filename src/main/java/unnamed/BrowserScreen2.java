package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener {
    public int currentIndex = -1;
    public Vector pageQueue = new Vector(3);
    public byte state = 0;
    private int pendingCount = 0;
    public WebClient webClient = null;
    public Display display = null;
    private byte downloadState = -1;
    public byte activeIndex = -1;
    public Vector entries = new Vector(4);
    public static byte activeKey = -1;
    private int tickCount = 0;
    public byte mode;
    public static byte flags3 = 0;
    public static int[] dataTable = null;
    public static int[] auxTable = null;
    public static byte inputState = 0;
    public static byte loadState = 0;
    public static byte keyState = 0;
    public static int defaultColor = 16777215;
    private String defaultTitle;
    public Menu popupMenu = null;
    public Menu currentFrame = null;
    private Menu contextMenu = null;
    private Menu optionsMenu = null;
    public Vector commands = null;
    public byte[] data = null;
    private static boolean suspended = false;
    public static HtmlPage waitingForm = null;
    public static String lastInput = "";
    public Stack backStack = new Stack();
    private static long lastTime = 0L;
    private static boolean dirty = false;
    public Hashtable cache = null;
    public Image[] icons = new Image[25];
    public int offsetX = 0;
    public int offsetY = 0;
    public int[] touchPoint = new int[2];
    public short pageFlags = 0;
    public static long startTime = 0L;
    private boolean busy = false;
    public static boolean enabled = true;
    public static boolean repaintEnabled = true;
    public static boolean pendingExit = false;
    public static long lastActivity;
    private static long lastPaint;
    public Command2 softKey321 = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 softKey321b = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 softKey328 = new Command2(ResourceCache.getString(328), (short) -1);
    public Command2 softKey45 = new Command2(ResourceCache.getString(45), (short) -1);
    public Command2 softKey329;
    public Command2 softKey322 = new Command2(ResourceCache.getString(322), (short) -88);
    public Command2 softKey322b;
    public Command2 softKey323;
    public Command2 softKey325;
    public Command2 softKey322c;
    public Command2 softKey325b;
    public Command2 softKey336;
    private Command2 softKey326;
    private Command2 softKey322d;
    public Command2 softKey331;
    private Command command326;
    public Command2 softKey322e;
    public Command2 softKey326b;
    public Command2 softKey326c;
    public Command2 softKey326d;
    public Command2 softKey288;
    public Command2 softKey327;
    public Command2 softKey326e;
    public Command2 softKey322f;
    public Command2 softKey430;
    private Command command326b;
    public Command command326c;
    private Command command330;
    private Command command326d;
    private Command command326e;
    private Command command326f;
    private Command command326g;
    public Command command339;
    public Command command294;
    public Command command337;
    public Command command338;
    private Command command338b;
    public Command command322;
    private Command command322b;
    private Command command325;
    private Command command326h;
    public Command command322c;
    public Command command326i = new Command(ResourceCache.getString(326), 4, 2);
    private static int[] fadeLevels = {0, 51, 102, 153, 204};
    public ButtonGroup menuBar;
    private boolean initialized;
    private int focusIndex = 0;
    public byte viewMode = 0;
    public int progress = 0;
    public boolean shiftActive = false;
    public boolean inputActive = false;
    private int touchX = 0;
    private int touchY = 0;
    private boolean firstShow = true;
    private static byte secondBit = 2;
    private static byte thirdBit = 4;
    private static byte fourthBit = 8;
    private static byte noBits = 0;
    private static Timer timer = null;
    private static int[] clipRect = new int[4];
    private static char[][] lineChars = null;
    private int cacheSize = 0;
    public NaviCache preferences = null;
    public static byte pendingAction = 0;
    public static short selectedRow = -1;
    public static short selectedColumn = -1;
    public static int[] dragStart = {0, 0};
    public Stack navStack = new Stack();
    public BrowserTab activePage;
    private byte pendingArg = -1;
    private byte pendingFlag = -1;
    private Object pendingData = null;
    private byte deferredArg = -1;
    private byte deferredFlag = -1;
    private Object deferredData = null;
    private static int scrollOffset;
    private static int maxHeight;
    public static int baseTick;
    public static String lastUrlText = "";
    public static String lastTitle = "";
    public static String lastUrl = "";
    public static String lastReferer = "";
    public static String lastSearch = "";
    public static String platform = "java";
    public static String profile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String deviceId = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String sessionKey = "";
    public static String userAgent = "";
    public static String clientInfo = "";
    public static String extraQuery = "";
    public static String proxyAddress = "";
    public static boolean secureMode = false;
    public static byte connectType = 0;
    public static String appId = "352";
    public static String productId = "84";
    public static String productName = "SampleBrowser";
    public static String productVersion = "3.1";
    public static String defaultLanguage = "en-us";
    public static String buildType = "release";
    public static String channel = null;
    private static String defaultBrowserType = "GJ";
    public static String channelCode = "GJ";
    public static String browserMode = "WWW";
    public static String clientVersion = "8.6.0.199";
    public static short languageCode = 1033;
    private static byte frameRate = 20;
    public static boolean enableCache = true;
    private static String startPageCommand;
    private static String startSearchCommand;
    private static String nullCommand;
    public SearchPanel viewPanel;
    public HitArea connection;
    public ProgressBar downloadListener;
    private ImageItem btnLeft;
    private ImageItem btnMiddle;
    private ImageItem btnRight;
    private ImageItem btnBottom;
    public ButtonGroup actionMenu;
    public byte displayMode = 2;
    private byte savedViewMode = 2;
    private boolean pendingLayout = false;
    private static short lastSelection;
    private short screenWidth;
    public short contentHeight;
    public HitArea leftMenu;
    public static boolean layoutChanged;
    private byte lastDisplayMode = 2;
    public short viewWidth;
    public short viewHeight;
    public HitArea menuView;
    private short cursorPos;

    // Internal command URLs handled by the browser itself
    static {
        startPageCommand = "startpage";
        startSearchCommand = "startpage_search";
        nullCommand = "null";
        startPageCommand = new StringBuffer().append("http://command/command=").append(startPageCommand).toString();
        startSearchCommand = new StringBuffer().append("http://command/command=").append(startSearchCommand).toString();
        nullCommand = new StringBuffer().append("http://command/command=").append(nullCommand).toString();
        layoutChanged = false;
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
        this.preferences = new NaviCache(this);
    }

    /**
     * These calls replace the objects set up by the field initializers, so strings are looked up
     * again after a locale change. In MIDP, command type 4 is OK, 3 is CANCEL and 2 is BACK.
     */
    public final void initCommands() {
        defaultTitle = ResourceCache.getString(159);
        softKey321 = new Command2(ResourceCache.getString(321), (short) -1);
        new Command2(ResourceCache.getString(322), (short) -1);
        softKey322 = new Command2(ResourceCache.getString(322), (short) -88);
        softKey328 = new Command2(ResourceCache.getString(328), (short) -1);
        softKey45 = new Command2(ResourceCache.getString(45), (short) -1);
        softKey329 = new Command2(ResourceCache.getString(329), (short) -1);
        softKey322b = new Command2(ResourceCache.getString(322), (short) -1);
        softKey323 = new Command2(ResourceCache.getString(323), (short) -1);
        softKey325 = new Command2(ResourceCache.getString(325), (short) -1);
        softKey322c = new Command2(ResourceCache.getString(322), (short) -1);
        softKey325b = new Command2(ResourceCache.getString(325), (short) 12);
        softKey336 = new Command2(ResourceCache.getString(336), (short) -1);
        softKey326 = new Command2(ResourceCache.getString(326), (short) -1);
        softKey322d = new Command2(ResourceCache.getString(322), (short) -1);
        softKey331 = new Command2(ResourceCache.getString(331), (short) -84);
        command326 = new Command(ResourceCache.getString(326), 4, 1);
        softKey322e = new Command2(ResourceCache.getString(322), (short) -1);
        softKey326b = new Command2(ResourceCache.getString(326), (short) -1);
        softKey326c = new Command2(ResourceCache.getString(326), (short) -1);
        softKey326d = new Command2(ResourceCache.getString(326), (short) -1);
        new Command2(ResourceCache.getString(326), (short) -1);
        softKey326e = new Command2(ResourceCache.getString(326), (short) -1);
        softKey322f = new Command2(ResourceCache.getString(322), (short) -1);
        softKey430 = new Command2(ResourceCache.getString(430), (short) -1);
        softKey288 = new Command2(ResourceCache.getString(288), (short) -1);
        softKey327 = new Command2(ResourceCache.getString(327), (short) -1);
        command326b = new Command(ResourceCache.getString(326), 4, 1);
        command326c = new Command(ResourceCache.getString(326), 4, 1);
        command330 = new Command(ResourceCache.getString(330), 4, 1);
        command326d = new Command(ResourceCache.getString(326), 4, 1);
        command326e = new Command(ResourceCache.getString(326), 4, 1);
        command326f = new Command(ResourceCache.getString(326), 4, 1);
        command326g = new Command(ResourceCache.getString(326), 4, 1);
        command339 = new Command(ResourceCache.getString(339), 4, 3);
        command294 = new Command(ResourceCache.getString(294), 4, 3);
        command337 = new Command(ResourceCache.getString(337), 4, 3);
        command338 = new Command(ResourceCache.getString(338), 4, 3);
        command338b = new Command(ResourceCache.getString(338), 3, 1);
        command322 = new Command(ResourceCache.getString(322), 3, 99);
        command322b = new Command(ResourceCache.getString(322), 4, 99);
        command325 = new Command(ResourceCache.getString(325), 2, 1);
        command326h = new Command(ResourceCache.getString(326), 4, 1);
        command322c = new Command(ResourceCache.getString(322), 3, 2);
        command326i = new Command(ResourceCache.getString(326), 4, 2);
        if (Device.isTouchMode()) {
            DeviceInfo.getInstance().setKeyLabel(42, ResourceCache.getString(9));
            DeviceInfo.getInstance().setKeyLabel(-9, ResourceCache.getString(108));
        }
    }

    public final void initScreen() {
        if (Device.prefersFullScreen()) {
            setFullScreenMode(true);
        }
        setCommandListener(this);
        ((BaseScreen) this).markDirty(2359418);
        Device device = Device.getInstance();
        if (this.hasPointerEvents()) {
            device.setFeature(1);
        }
        // Two alpha levels means the display can show only fully opaque or fully transparent
        // pixels.
        if (this.display.numAlphaLevels() <= 2) {
            device.setFeature(3);
        } else if (Device.isLimitedModel() && !Device.isExcludedModel()) {
            device.setFeature(15);
        }
        // Feature 15 is also set for any model that is not fully supported, whatever the branch
        // above decided.
        if (!Device.isFullySupported()) {
            device.setFeature(15);
        }
        if (this.webClient.darkTheme && Device.isTouchMode()) {
            Settings.displayStyle = 1;
        }
        this.initLayout();
        // initLayout must run before the first layout pass.
        layoutScreen(true);
    }

    private void layoutScreen(boolean animate) {
        this.screenWidth = (short) WebClient.browser.getWidth();
        // The view mode is 0 only when flags3 is 0; any other value gives 2.
        this.setViewMode(flags3 == 0 ? 0 : 2);

        // The existing menu is reused and cleared so that a relayout does not add its items twice.
        if (this.leftMenu == null) {
            this.leftMenu = new HitArea(this, 1, 2);
        } else {
            this.leftMenu.clear();
        }
        this.leftMenu.addItem(4, (Object) ResourceCache.getString(36), 2);
        this.leftMenu.addItem(3, (Object) ResourceCache.getString(39), 5);
        if (Device.isTouchMode()) {
            this.leftMenu.addItem(2, new Integer(86), -85);
        }

        this.leftMenu.setWidth(WebClient.browser.getWidth());
        // The bar is the font height plus 10, with 2 more in touch mode, so a 16-pixel font gives
        // 26 or 28.
        int height = StringUtil.getFontHeight(activeKey) + 10 + (Device.isTouchMode() ? 2 : 0);
        this.leftMenu.setHeight(height);
        // The left mode is 0 when flags3 is 0 or 4, and 2 otherwise.
        this.setLeftMode(flags3 == 4 || flags3 == 0 ? 0 : 2);
        this.buildPopup(animate, Device.isTouchMode() ? 3 : 0);

        this.viewWidth = (short) WebClient.browser.getWidth();
        // The bar height is subtracted only when menuView sits at position 0. menuView must
        // already be set by this point, since it is dereferenced without a check.
        this.viewHeight = (short) (WebClient.browser.getHeight() - (this.menuView.position == 0 ? this.menuView.getBarHeight() : 0));

        BrowserTab curPage = this.currentPage();
        // In wide mode the page at activeIndex is sized instead of the current page.
        if (isWideMode()) {
            curPage = this.pageAt(this.activeIndex);
        }
        if (curPage != null) {
            curPage.setOriginY(this.getTotalOffset());
            // The page starts below the total offset and gets the rest of the view height. For
            // example, 300 minus 40 gives an extent of 260.
            curPage.setExtentY(this.viewHeight - this.getTotalOffset());
        }

        // The connection area is recreated on every layout so that its width follows the current
        // canvas width.
        if (Device.isTouchMode()) {
            this.connection = new HitArea(this, 4, 5);
            this.connection.addItem(80, null, 102);
            this.connection.addItem(90, null, -104);
            this.connection.addItem(84, null, 14);
            this.connection.addItem(83, null, -100);
            this.connection.addItem(85, null, -127);

            this.connection.setWidth(WebClient.browser.getWidth());
            this.connection.setHeight(StringUtil.getFontHeight(activeKey) + 2 + 15);
        } else {
            this.connection = new HitArea(this, 2, 9);
            this.connection.addItem(80, ResourceCache.getString(428), 102);
            this.connection.addItem(81, ResourceCache.getString(432), 88);
            this.connection.addItem(90, ResourceCache.getString(273), -104);
            this.connection.addItem(78, ResourceCache.getString(280), 12);
            this.connection.addItem(88, ResourceCache.getString(340), 1);
            this.connection.addItem(79, ResourceCache.getString(349), 11);
            this.connection.addItem(83, ResourceCache.getString(465), -100);
            this.connection.addItem(84, ResourceCache.getString(466), 14);
            this.connection.addItem(85, ResourceCache.getString(274), -127);

            // Without touch the area is 12 pixels narrower than the canvas and has a fixed height
            // of 120.
            this.connection.setWidth(WebClient.browser.getWidth() - 12);
            this.connection.setHeight(120);
        }

        // On screens taller than 220 pixels this is two fifths of the height (320 gives 128);
        // otherwise it is half (200 gives 100).
        scrollOffset = WebClient.browser.getHeight() > 220 ? (WebClient.browser.getHeight() << 1) / 5 : WebClient.browser.getHeight() >> 1;
        maxHeight = this.viewHeight;
        // baseTick is the font height plus 6, with 11 more in touch mode.
        baseTick = StringUtil.getFontHeight(activeKey) + 6 + (Device.isTouchMode() ? 11 : 0);

        this.downloadListener = new ProgressBar();
        // The progress bar is a full-width strip 3 pixels high at the top edge.
        this.downloadListener.setBounds(0, 0, WebClient.browser.getWidth(), 3);
        this.downloadListener.color = Settings.colors[18];
        if (this.preferences.isPanelMode() || flags3 == 1) {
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
            this.btnLeft.fixedHeight = right;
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
            this.btnRight.fixedHeight = right;
            this.btnRight.icon = img2;
            this.btnRight.focusable = false;
            this.btnRight.listener = this;
            this.btnMiddle = new ImageItem();
            Image img3 = ResourceCache.getImage(87);
            this.btnMiddle.color = left;
            this.btnMiddle.fixedHeight = right;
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
    public final void start2(boolean reloadConfig, boolean full) {
        try {
            AppState.getInstance().load();
            // The web info is read from the bundled /data resource only when no saved copy loads.
            // It is then saved so that later starts skip this step.
            if (!NaviCache.loadWebInfo()) {
                byte[] webInfo = StringUtil.readResource("/data", WebClient.instance);
                Device.getInstance();
                channel = Device.getValue("m_ch", webInfo);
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
            setProgress(3);

            // waitingForm is static, so it is built once and shared by every instance.
            if (waitingForm == null) {
                waitingForm = HtmlPage.create();
                waitingForm.setPageType(1);
                waitingForm.setMode(9);
                waitingForm.setStyle(1);
                waitingForm.setUrl("ext:waiting");
                waitingForm.prepare();
                waitingForm.hideScrollBar();
                waitingForm.hideHeader();
                waitingForm.finishSetup();
            }

            ((BaseScreen) this).markDirty(2359418);
            StringUtil.setup(this, full);
            InputHandler.init();
            boolean localeChanged = false;

            // The locale comes from the forced setting first, then from the platform property when
            // no locale is stored. A client version change also counts as a locale change.
            if (StringUtil.isNotEmpty(Settings.forcedLocale)) {
                Settings.locale = Settings.forcedLocale;
                localeChanged = true;
            } else if (StringUtil.isEmpty(Settings.locale)) {
                Settings.locale = StringUtil.getProperty("microedition.locale");
                localeChanged = true;
            } else if (!NaviCache.version.equals(clientVersion)) {
                localeChanged = true;
            }
            if (localeChanged) {
                // The cached resource data is dropped so that strings for the new locale are
                // loaded.
                Asset res = (Asset) getNaviCache().items.get("uc_resource");
                if (res != null) res.data = null;
            }
            // This fallback also covers the platform property returning nothing.
            if (StringUtil.isEmpty(Settings.locale)) {
                Settings.locale = "en-us";
            }
            defaultLanguage = Settings.locale;

            // The preferences are reinitialised when a reload is requested, the locale changed, a
            // reset is required or fewer than two cached items exist. This path returns early and
            // skips the warm-up task and loadPending.
            if ((reloadConfig || localeChanged || Settings.resetRequired || getNaviCache().items.size() < 2)
                    && webClient != null && webClient.mainScreen.mode != -1) {
                preferences.expireDefaultUrl();
                preferences.ensureInitializedWith(true, true);
                return;
            }

            if (Device.needsWarmup()) {
                Cancelable c = new Cancelable(null);
                c.action = 7;
                c.start();
            }
            preferences.loadPending(false);
            setProgress(99);
        } catch (Throwable e) {
        }
    }

    public final void showNotify() {
        try {
            viewMode = 0;
            restoreState();
            ((BaseScreen) this).markDirty(2359418);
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
        updateLayout();
        invalidate(2359418);
    }

    /**
     * This does nothing when the client or main screen is not yet set; the same applies to setTask
     * and setStatus.
     */
    public final void setProgress(int value) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.setProgress(value);
        }
    }

    public final void setTask(Cancelable task) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.task = task;
        }
    }

    public final void setStatus(byte status) {
        if (webClient != null && webClient.mainScreen != null) {
            webClient.mainScreen.status = status;
        }
    }

    public final BrowserTab openPage(HtmlPage page, byte flags) {
        return openPageAs((byte) 2, page, flags);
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
            naviPage.inputMode |= 4;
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
            dlPage.inputMode |= 4;
            dlPage.setMode(9);
            dlPage.setPageType(1);
            this.currentPage();
            BaseScreen2 downloader = new Downloader(this, (byte) 0);
            this.downloadState = 0;
            downloader.attach(dlPage);
            dlPage.setPopup(downloader);
            Object[] dlEntry = new Object[]{"ext:lp:lp_dw_manager", dlImage, dlPage};
            this.commands.addElement(dlEntry);
            this.currentFrame.addItem(ResourceCache.getString(296), (byte) (this.commands.size() - 1));

            Image favImage = ResourceCache.getImage(10);
            String favCaption = "ext:lp:lp_favor";
            HtmlPage favPage = HtmlPage.create();
            favPage.inputMode |= 4;
            BookmarkScreen bookmarkScreen = new BookmarkScreen(this, null, 4);
            bookmarkScreen.attach(favPage);
            favPage.setPopup(bookmarkScreen);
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
        if (this.data == null || this.data.length != this.commands.size()) {
            // At least five slots are kept even with fewer entries, so the outward spread always
            // has room on both sides of the middle.
            int t = Math.max(this.commands.size(), 5);
            this.data = new byte[t];
            int m = t >> 1;
            for (int i = 0; i < this.data.length; i++) {
                // For t = 5 and m = 2 this gives data = {3, 1, 0, 2, 4}. For t = 6 and m = 3 it
                // gives {5, 3, 1, 0, 2, 4}, so every index from 0 to t - 1 is written exactly
                // once.
                this.data[m + (i + 1 >> 1) * ((i & 1) == 1 ? -1 : 1)] = (byte) i;
            }
        }
    }

    public final HtmlPage createStartForm() {
        HtmlPage sf = HtmlPage.createForm(2, 4);
        sf.setPageType(1);
        sf.setMode(9);
        sf.setUrl("ext:startpage");
        // The start form shares this vector rather than copying it, so later changes to the
        // entries show in the form.
        sf.catalog = this.commands;
        sf.inputMode = 1;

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
            if (page.popup != null) {
                BookmarkScreen bookmarkScreen = (BookmarkScreen) page.popup;
                if (forceReload) {
                    BookmarkScreen.reloadAll();
                }
                bookmarkScreen.refresh();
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
                ((HtmlPage) oA[2]).dispose();
                oA[2] = null;
                oA[2] = page;

                page.setMode(9);
            }
        }
        return index;
    }

    private void showFirstMenu() {
        Menu filter = new Menu(1);
        setMenuItems(filter, new int[]{35, 64, 38, 99, 54, 40, 101});
        currentPage().attachMenu(filter, null, -1);
        invalidate(2359418);
    }

    private void showHistoryMenu2() {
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
        setMenuItems(filter, new int[]{23, 24, 25});
        BrowserTab tab = this.currentPage();
        WebClient.browser.getWidth();
        tab.attachMenu(filter, null, 0);
        this.invalidate(2359418);
    }
}
