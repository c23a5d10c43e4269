package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Browser screen: SMS and anchor links, local pages, the download and save forms,
// and the tiled background painting.
public final class BrowserScreen2
extends BaseScreen
implements ActionHandler2,
CommandListener {
    public int lastMode = -1;
    public Vector history = new Vector(3);
    public byte mode = 0;
    public WebClient webClient = null;
    public Display display = null;
    public byte activeIndex = -1;
    public Vector menuPages = new Vector(4);
    public static byte activeKey = -1;
    private int pendingCount = 0;
    public byte flags2;
    public static byte flags3 = 0;
    public static int[] colorTable = null;
    public static int[] heights = null;
    public static byte focusState = 0;
    public static byte loadState = 0;
    public static int defaultColor = 0xFFFFFF;
    public Menu currentElement = null;
    private Menu bottomButton = null;
    private Menu barMenu = null;
    public Vector commands = null;
    public byte[] data = null;
    private static boolean suspended = false;
    public Stack backStack = new Stack();
    public Hashtable settings = null;
    public Image[] icons = new Image[25];
    public int iconCount = 0;
    public int currentIndex = 0;
    public int[] margins = new int[2];
    public static boolean enabled = true;
    public static long startTime;
    public Command2 leftCommand;
    public Command2 rightCommand;
    public Command2 addCommand;
    public Command2 dismissKey;
    public Command2 closeCommand;
    // Tint levels of the background, indexed by Settings.theme.
    private static int[] levelOffsets = {0, 51, 102, 153, 204};
    public ButtonGroup menuBar;
    private static char[][] charTable = null;
    private int cacheSize = 0;
    public NaviCache bookmarks = null;
    public static byte releaseFlag = 0;
    public static String productCode = "352";
    public static String buildCode = "84";
    public static String productName = "WebNavi";
    public static String productVersion = "3.1";
    public static String languageCode = "en-us";
    public static String channelCode = "GJ";
    public static boolean featureEnabled = true;
    public byte detailLevel = 2;
    public short screenWidth;
    public HitArea menuView;

    private boolean handleSmsLink(String url) {
        if (StringUtil.isEmpty(url)) {
            return false;
        }
        if (!(url.startsWith("sms:") || url.startsWith("smsto:"))) {
            return false;
        }
        boolean handled = false;
        if (StringUtil.hasText(url)) {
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
            if (StringUtil.hasText(body)) {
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
            Cancelable.pushEntry((Object)new StringUtil(url).value, 0);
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
                page.setLoaded(0);
                currentTab.openItem(page);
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
                    Cancelable.messages.addElement(StringUtil.join(page.tags[1], "\n", page.name, "\n", page.tags[0]));
                }
                page.tags = null;
                // && binds tighter than ||, so the linked page opens when the page is valid and
                // has both commands, or in mode 0 with cache-on-load set, or in mode 1 with
                // save-on-load set.
                if (!page.isInvalid() && page.cancelCommand != null && page.doneCommand != null || mode == 0 && Settings.isCacheOnLoad() || mode == 1 && Settings.isSaveOnLoad()) {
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
        if (htmlPage.isSet(0)) {
            return false;
        }
        Object[] entry = htmlPage.pageEntries.findEntry(htmlPage.cancelCommand, 2);
        String target = (String)entry[0];
        // 35 is '#'. For example, "page.html#top" on a page named "page.html" returns false
        // without a request.
        int hash = target.indexOf(35);
        if (hash != -1) {
            // a link to an anchor of the same page needs no request
            if (htmlPage.name.equals(target.substring(0, hash))) {
                return false;
            }
        }
        HtmlPage linkedPage = NavigationController.pageForIndex(((int[])entry[9])[0]);
        // The linked page inherits the source page's tags. It is cached under the target url
        // before its request starts.
        linkedPage.tags = htmlPage.tags;
        linkedPage.addTag(0);
        browserTab.cacheItem(linkedPage, (String)entry[0]);
        this.startRequest(entry, NavigationController.newFormInfoIndexed(browserTab, htmlPage, 0, linkedPage));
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
            // The current page's own fragment is dropped before its host is taken. For example,
            // "a.html#x" becomes "a.html".
            String pageUrl = htmlPage.name != null && (pageHash = htmlPage.name.lastIndexOf(35)) != -1
                    ? htmlPage.name.substring(0, pageHash) : htmlPage.name;
            if (StringUtil.isEmpty(pageUrl)) {
                return false;
            }
            String host = new StringUtil(pageUrl, false).getHost();
            if (anchor != null && anchor.length() != 0) {
                if (base.length() == 0 || base.equals(host)) {
                    boolean scrolled = false;
                    LayoutNode[] nodes = new LayoutNode[1];
                    nodes[0] = htmlPage.rootNode;
                    int[] offsets = new int[1];
                    offsets[0] = -1;
                    // walk the named nodes until the anchor is found or none is left
                    while (true) {
                        byte[] name;
                        // A named node that does not match the anchor continues the walk. A null
                        // result ends it.
                        if ((name = htmlPage.pageEntries.findNode(htmlPage.rootNode, 0x8000000L, null, nodes, offsets, 1)) != null
                                && anchor.equals(LayoutNode.readText(name, HtmlPage.delimiter, 0))) {
                            byte[] node = name;
                            if (!htmlPage.isReady()) {
                                node = htmlPage.pageEntries.findNode(htmlPage.rootNode, -281459114167557L, null, nodes, offsets, 1);
                            }
                            if (node != null) {
                                if (node != null) {
                                    int[] rect = htmlPage.getRect(nodes[0], offsets[0]);
                                    // Scrolls so the anchor's node sits two units below the top of
                                    // the view.
                                    htmlPage.scrollTo(rect[0], rect[1] - 2);
                                }
                                scrolled = true;
                                this.requestUpdate(2359418);
                            }
                        } else if (name != null) {
                            continue;
                        }
                        // An empty base means the link targets the current page, so it counts as
                        // found even when no named node matched the anchor.
                        found = scrolled || base.length() == 0;
                        break;
                    }
                }
                // A local-page base always counts as found, whether or not an anchor matched.
                if (base.startsWith("ext:lp:")) {
                    found = true;
                }
            } else {
                // With no anchor text, the link counts as found only when its base equals the
                // current page's host.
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
                this.getCurrentTab().selectAndRefresh(htmlPage, index);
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

    private void showHelpPage() {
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
            Vector assets = PageLoader.find(this.getPreferences().source, name, asset, this);
            asset = null;
            if (assets != null && assets.size() > 0) {
                asset = (Asset)assets.elementAt(0);
            }
            if (asset != null) {
                HtmlPage localPage = HtmlPage.createSized(2, 4);
                localPage.setType(1);
                localPage.setUrl("ext:lp:" + name);
                localPage.flags |= 4;
                localPage.addTag(9);
                localPage.addTag(14);
                localPage.addTag(21);
                this.bookmarks.renderAsset(localPage, asset);
                htmlPage = localPage;
            }
        }
        catch (Exception e) {
            // fall back to the built-in pages below
        }
        finally {
            // Closes whichever asset was selected from the search results.
            StringUtil.close(asset);
        }
        // Without a matching asset, only lp_help and lp_history get built-in content. Any other
        // name returns an empty page with no url.
        if (htmlPage == null) {
            htmlPage = HtmlPage.create();
            htmlPage.addTag(9);
            if ("ext:lp:lp_help".equals("ext:lp:" + name)) {
                htmlPage.setUrl("ext:lp:lp_help");
                htmlPage.setTitle(ResourceCache.getString(463));
                htmlPage.beginPage();
                Style firstBlock = new Style();
                firstBlock.configure(0, 9807543, (byte)17);
                firstBlock.configure(38, 2000, (byte)9);
                firstBlock.configure(40, 2000, (byte)9);
                firstBlock.configure(41, 4000, (byte)9);
                htmlPage.addStyle(firstBlock);
                htmlPage.beginBlock();
                Style firstHeading = new Style();
                firstHeading.configure(4, 0xFFFFFF, (byte)17);
                htmlPage.addStyle(firstHeading);
                htmlPage.addText(ResourceCache.getString(448));
                htmlPage.endBlock();
                BrowserScreen2.appendLines(htmlPage, ResourceCache.getString(451));
                htmlPage.addLink(ResourceCache.getString(453), null);
                htmlPage.addText(ResourceCache.getString(452));
                htmlPage.endLink();
                Style secondBlock = new Style();
                secondBlock.configure(0, 9807543, (byte)17);
                secondBlock.configure(38, 2000, (byte)9);
                secondBlock.configure(40, 2000, (byte)9);
                secondBlock.configure(41, 4000, (byte)9);
                htmlPage.addStyle(secondBlock);
                htmlPage.beginBlock();
                Style secondHeading = new Style();
                secondHeading.configure(4, 0xFFFFFF, (byte)17);
                htmlPage.addStyle(secondHeading);
                htmlPage.addText(ResourceCache.getString(449));
                htmlPage.endBlock();
                htmlPage.beginBlock();
                NaviCache.writeSection(htmlPage, "shortcut_info");
                htmlPage.endBlock();
                Style thirdBlock = new Style();
                thirdBlock.configure(0, 9807543, (byte)17);
                thirdBlock.configure(38, 2000, (byte)9);
                thirdBlock.configure(40, 2000, (byte)9);
                thirdBlock.configure(41, 4000, (byte)9);
                htmlPage.addStyle(thirdBlock);
                htmlPage.beginBlock();
                Style thirdHeading = new Style();
                thirdHeading.configure(4, 0xFFFFFF, (byte)17);
                htmlPage.addStyle(thirdHeading);
                htmlPage.addText(ResourceCache.getString(450));
                htmlPage.endBlock();
                htmlPage.addText(ResourceCache.getString(454));
                htmlPage.addLink(ResourceCache.getString(455), null);
                htmlPage.addText(ResourceCache.getString(455));
                htmlPage.endLink();
                htmlPage.newLine();
                htmlPage.addText(ResourceCache.getString(456));
                htmlPage.addLink(ResourceCache.getString(457), null);
                htmlPage.addText(ResourceCache.getString(457));
                htmlPage.endLink();
                htmlPage.newLine();
                htmlPage.addText(ResourceCache.getString(458));
                htmlPage.addLink(ResourceCache.getString(460), null);
                htmlPage.addText(ResourceCache.getString(459));
                htmlPage.endLink();
                htmlPage.newLine();
                htmlPage.addText(ResourceCache.getString(461));
                htmlPage.newLine();
                htmlPage.addText(ResourceCache.getString(462));
                NaviCache.writeSection(htmlPage, "ver_info");
                htmlPage.finish();
            } else if ("ext:lp:lp_history".equals("ext:lp:" + name)) {
                htmlPage.setUrl("ext:lp:lp_history");
                try {
                    htmlPage.clearContent();
                    htmlPage.setTitle(ResourceCache.getString(44));
                    htmlPage.addTag(13);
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
        if (!StringUtil.hasText(text)) return;
        // The separator passed is the two characters backslash and n, not a newline character. A
        // newline follows every line, including the last.
        String[] lines = StringUtil.split(text, "\\n");
        int index = 0;
        while (index < lines.length) {
            htmlPage.addText(lines[index]);
            htmlPage.newLine();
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
            if (StringUtil.hasText(url)) {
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
            this.navigate("t:cp:", 0, 12, this.getCurrentTab());
            return true;
        }
        // The periodic request needs a non-zero interval and must not be suspended. With an
        // interval of 60000 and the last send at 0, a tick at 60001 sends it.
        if (!suspended && System.currentTimeMillis() - Settings.lastAcpTime > Settings.acpInterval && Settings.acpInterval != 0L) {
            Settings.lastAcpTime = System.currentTimeMillis();
            // Set before the request goes out, so ticks that follow do not send again while it
            // stays set.
            suspended = true;
            sent = true;
            this.navigate("t:acp:", 0, 12, this.getCurrentTab());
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
            Settings.reload();
            Settings.resetDefaults();
            this.resetState();
        } else {
            this.resetState();
            Settings.reset();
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
        this.updateFocus();
        this.showMenu();
    }

    public final void showMenu() {
        Menu menu = new Menu(2);
        menu.addItem(ResourceCache.getString(283), 46);
        menu.addItem(ResourceCache.getString(284), 52);
        HtmlPage htmlPage = HtmlPage.create();
        htmlPage.setType(1);
        htmlPage.setKind(2);
        this.createPage(htmlPage, this.leftCommand, this.rightCommand, menu, null);
        this.buildSettingsMenu(htmlPage);
    }

    private void showFavor() {
        HtmlPage htmlPage;
        if ((htmlPage = this.findPageByName("lp_favor")) != null) {
            this.getCurrentTab().openItem(htmlPage);
            this.requestUpdate(2359418);
        }
    }

    private final void setMode(int layout) {
        Settings.layout = (byte)layout;
        Settings.save();
        this.resetAndRefresh();
        this.requestUpdate(2359418);
    }

    private void setTheme(int theme) {
        // An out-of-range theme falls back to 0. For example, 7 becomes 0, and 3 selects tint
        // level 153.
        byte level = theme < BrowserScreen2.levelOffsets.length && theme >= 0 ? (byte)theme : (byte)0;
        if (Settings.theme == level) return;
        Settings.theme = level;
        Settings.save();
        if (Device.hasImages()) {
            // Drops the cached tinted tile so the next paint rebuilds it with the new level.
            this.icons[20] = null;
            this.icons[16] = null;
        }
        this.requestUpdate(2359418);
    }

    public final void paintBackground(Graphics2 graphics2, int x, int y, int width, int height) {
        if (Settings.theme > 0 && Device.hasImages() && Device.hasTouch()) {
            int level = levelOffsets[Settings.theme];
            if (Device.hasImages() && Device.hasTouch()) {
                // The 16x16 tile is built once and tinted with the level current at that moment.
                // It is rebuilt only after icons[20] is cleared.
                if (this.icons[20] == null) {
                    try {
                        Image image = Image.createImage(16, 16);
                        Graphics graphics = image.getGraphics();
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 16, 16);
                        this.icons[20] = StringUtil.tintImage(level, image);
                    }
                    catch (Exception e) {
                        // no tile, nothing to tint
                    }
                }
                // The clip is saved and restored so it does not leak into later painting. The last
                // tile in each row or column may overrun the area and is cut off.
                graphics2.save();
                graphics2.clip(x, y, width, height);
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
                this.requestUpdate(2359418);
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
            browserTab.setCurrentMenu(this.barMenu);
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
        int x = (this.screenWidth - StringUtil.textWidth(BrowserScreen2.activeKey, "1.\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd\u56fd")) / 2;
        int y = this.menuView.getBarY() - 5;
        browserTab.showMenuAt(this.bottomButton, x, y);
        this.requestUpdate(2359418);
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
        if (StringUtil.hasText(contentType) && (contentType.toLowerCase().equals("text/vnd.sun.j2me.app-descriptor")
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
        htmlPage.setType(1);
        htmlPage.dirty = true;
        htmlPage.setKind(7);
        try {
            this.createPage(htmlPage, null, this.dismissKey, this.currentElement, extra);
        }
        catch (Exception e) {
            // the form is still filled below
        }
        try {
            htmlPage.name = url;
            htmlPage.beginPage();
            htmlPage.beginBlock();
            htmlPage.addBytes(content);
            htmlPage.addText(ResourceCache.getString(561));
            byte[] nameKey = StringUtil.toBytes("dwfn");
            // Form rows are four units taller than the key size.
            int lineHeight = StringUtil.keySize(BrowserScreen2.activeKey) + 4;
            htmlPage.addImageItem(0, nameKey, null, fileName, this.screenWidth, lineHeight, 1024, 1, 0, false, false, false, false);
            htmlPage.addText(ResourceCache.getString(563));
            int element = htmlPage.addElement(StringUtil.toBytes(url), 1, 0, null, null);
            byte[] pathKey = StringUtil.toBytes("dwurl");
            // Saving a page uses the page-save folder. Other downloads use the default folder.
            String path = url.equals("ext:pagesave") ? Downloader.pageSavePath : Downloader.defaultPath;
            byte[] pathBytes = StringUtil.toBytes(path == "/" ? ResourceCache.getString(564) : path);
            htmlPage.addLinkItem(element, pathKey, pathKey, pathBytes, pathBytes, null, -1, this.screenWidth, lineHeight, 2, 0);
            // The content bytes are stored as a UTF-8 string under the "down" entry.
            htmlPage.addEntry(element, "down", new String(content, "UTF-8"), BrowserScreen2.activeKey);
            Style style = new Style();
            style.configure(4, 16711680, (byte)17);
            htmlPage.addStyle(style);
            htmlPage.newLine();
            htmlPage.newLine();
            htmlPage.addText(StringUtil.concat("  ", ResourceCache.getString(584)));
            htmlPage.newLine();
            // The warning lines appear only when asked for. The other notes always follow.
            if (showWarning) {
                htmlPage.addStyle(style);
                htmlPage.addText(StringUtil.concat(ResourceCache.getString(571), ResourceCache.getString(572)));
                htmlPage.newLine();
            }
            htmlPage.addStyle(style);
            htmlPage.addText(ResourceCache.getString(588));
            htmlPage.newLine();
            htmlPage.addStyle(style);
            htmlPage.addText(ResourceCache.getString(585));
            htmlPage.newLine();
            htmlPage.addStyle(style);
            htmlPage.addText(ResourceCache.getString(586));
            htmlPage.newLine();
            htmlPage.addStyle(style);
            htmlPage.addText(ResourceCache.getString(587));
            htmlPage.newLine();
            htmlPage.flush();
            htmlPage.finish();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    public final void onPageSave(HtmlPage htmlPage) {
        if (htmlPage.name.equals("ext:pagesave")) {
            // Mode 1 with argument 1 is used for page saves; any other page uses argument 0.
            this.pushListScreen(1, 1);
            return;
        }
        this.pushListScreen(1, 0);
    }

    private final void saveDownload(HtmlPage htmlPage) {
        // Saving happens only while the download-save form is the current item.
        if (this.getCurrentTab().getCurrentItem().name == "ext:dwsave") {
            try {
                if (this.saveFiles(this.getCurrentTab().data, htmlPage)) {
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
        this.showAlert(new String[]{ResourceCache.getString(566), ResourceCache.getString(567)}, 1, ResourceCache.getString(569));
        this.requestUpdate(2359418);
    }

    private boolean saveFiles(Object files, HtmlPage htmlPage) throws Exception {
        // State 1 is set before anything is saved. The single-file path lets exceptions reach the
        // caller.
        this.handleStateChange(1);
        if (Downloader.instance != null) {
            if (files instanceof String[]) {
                if (htmlPage != null) {
                    String[][] texts = htmlPage.pageEntries.getTexts();
                    // The name typed in the "dwfn" field replaces the stored name of the single
                    // file before it is saved.
                    files = BrowserScreen2.setFileName(NavigationController.lookupPair(texts[0], texts[1], "dwfn"), files);
                }
                Downloader.save((String[])files, Downloader.defaultPath, (byte)0);
                return true;
            }
            if (files instanceof String[][] && htmlPage != null) {
                String[][] texts = htmlPage.pageEntries.getTexts();
                boolean saved = false;
                Exception firstError = null;
                // save each file that is checked in the form, remembering the first failure
                for (int index = 0; index < ((String[][])files).length; index++) {
                    try {
                        // Form fields "file0", "file1" and so on mark the checked files. A
                        // non-empty value means the file at that index is saved.
                        if (!NavigationController.lookupPair(texts[0], texts[1], StringUtil.concat("file", "" + index)).equals("")) {
                            Downloader.save(((String[][])files)[index], Downloader.defaultPath, (byte)0);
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
        this.updateFocus();
        this.requestUpdate(2359418);
        if (this.getCurrentTab() != null) {
            // Drops the tab's pending download data before the device caches are released.
            this.getCurrentTab().data = null;
            this.getCurrentTab().bytes = null;
        }
        Device.releaseCaches();
    }
}
