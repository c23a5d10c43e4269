package unnamed;

import javax.microedition.lcdui.Image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The start-up and service data store. It holds the asset table sent by the server's config
 * message (items: name -> Asset chain, kept in a record store through Settings.applyTable and
 * restoreTable), the web info read from /data, the search engines (names and URL templates from
 * the string pack's comma lists 425 and 424), the service URLs, the navigation shortcut state and
 * the protobuf templates of the config (92) and resource-list messages.
 * <p>
 * Local page assets (lp_*) and the model/ad/landing assets use the message of openAsset():
 * field 1 title (string), field 2 repeated row {field 1 text (string), field 2 url (string)}.
 */
public final class NaviCache {

    /** Prefix of local file references, which are kept as they are. */
    public static final String LOCAL_FILE = "file:///";

    /** Named record (Settings.recordKeys) of this store's own state and of the web info. */
    private static final int STATE_RECORD = 3;
    private static final int WEB_INFO_RECORD = 4;

    /** The instance the browser screen made; statics that need the table go through it. */
    private static NaviCache instance;

    /** Client version the saved web info belongs to ("" when none is saved). */
    public static String bcMessage = "";
    /** Client version the saved config belongs to. */
    public static String savedVersion = "";
    /** True while a new config is being taken over. */
    public static boolean loading = false;
    public static String sslFlag = null;
    public static String bookmarkUrl = null;
    /** Feedback/navigation URL. */
    public static String naviUrl = null;
    /** Title of the navigation page (string 426). */
    public static String naviTitle = null;
    /** Search engine names (string 425) and URL templates with %s (string 424). */
    public static String[] primaryItems = null;
    public static String[] secondaryItems = null;
    /** Labels of the suggestion panel's history and bookmark groups. */
    public static String historyLabel = null;
    public static String bookmarksLabel = null;
    /** Service route: borderStyle 1 enables it; lineMetrics[1] is the service host, [2] the add-page URL. */
    public static byte borderStyle = 0;
    public static String[] lineMetrics = new String[3];
    /** Download prompt flags of the last download_prompt command (1 prompt, 2 install, 4 open, 8 save, 16 transform). */
    public static int downloadPrompt = 0;
    /** Element to focus named by the last ucfocus command. */
    public static String focusName = null;
    /** Extension parameters by domain (ucweb_ext_param). */
    public static Hashtable extParams = null;
    /** [0] start of the traffic statistics period, [1] last config time. */
    public static long[] lastRunTime = new long[2];
    public static int callCount = 0;
    public static int navigateCount = 0;
    /** Whether the navigation shortcut button is shown. */
    private static boolean shown = true;
    /** Error codes of failed page loads by URL (1..3). */
    private static final Hashtable errors = new Hashtable();

    /** Asset table of the config message: name -> Asset chain. */
    public Hashtable items = new Hashtable();
    /** Config URL sent by the server. */
    public String configUrl = null;
    /** Search engines: Object[]{String name, String url template, Image icon}. */
    public Vector lineCursors = new Vector();
    /** Name of the selected search engine. */
    public String lastUpdated = null;

    private final BrowserScreen2 host;
    /** Resource URLs still to fetch (from the config's reslist). */
    private final Vector resourceUrls = new Vector();

    public NaviCache(BrowserScreen2 host) {
        this.host = host;
        instance = this;
        Settings.restoreTable(this.items);
        loadState();
        historyLabel = ResourceCache.getString(44);
        bookmarksLabel = ResourceCache.getString(1);
        buildSearchEngines();
    }

    // ------------------------------------------------------------------ saved state

    private void loadState() {
        byte[] data = Settings.loadRecord(Settings.recordKeys[STATE_RECORD]);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            savedVersion = in.readUTF();
            this.configUrl = readString(in);
            sslFlag = readString(in);
            bookmarkUrl = readString(in);
            naviUrl = readString(in);
            this.lastUpdated = readString(in);
            shown = in.readBoolean();
            borderStyle = in.readByte();
            for (int i = 0; i < lineMetrics.length; i++) {
                lineMetrics[i] = readString(in);
            }
            lastRunTime[0] = in.readLong();
            lastRunTime[1] = in.readLong();
            callCount = in.readInt();
            navigateCount = in.readInt();
        } catch (Exception e) {
            // the rest keeps its defaults
        }
    }

    private void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(savedVersion == null ? "" : savedVersion);
            writeString(out, this.configUrl);
            writeString(out, sslFlag);
            writeString(out, bookmarkUrl);
            writeString(out, naviUrl);
            writeString(out, this.lastUpdated);
            out.writeBoolean(shown);
            out.writeByte(borderStyle);
            for (int i = 0; i < lineMetrics.length; i++) {
                writeString(out, lineMetrics[i]);
            }
            out.writeLong(lastRunTime[0]);
            out.writeLong(lastRunTime[1]);
            out.writeInt(callCount);
            out.writeInt(navigateCount);
            out.flush();
            Settings.saveRecord(Settings.recordKeys[STATE_RECORD], bytes.toByteArray());
        } catch (Exception e) {
            // not saved
        }
    }

    private static String readString(DataInputStream in) throws java.io.IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String s) throws java.io.IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /** Reads the saved web info into BrowserScreen2; false when none is saved. */
    public static boolean loadWebInfo() {
        byte[] data = Settings.loadRecord(Settings.recordKeys[WEB_INFO_RECORD]);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            bcMessage = in.readUTF();
            BrowserScreen2.pendingUrl = readString(in);
            BrowserScreen2.channelCode = readString(in);
            BrowserScreen2.browserMode = readString(in);
            BrowserScreen2.appId = readString(in);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves the web info of BrowserScreen2 under the running client version. */
    public static void saveWebInfo() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            bcMessage = BrowserScreen2.clientVersion;
            out.writeUTF(bcMessage);
            writeString(out, BrowserScreen2.pendingUrl);
            writeString(out, BrowserScreen2.channelCode);
            writeString(out, BrowserScreen2.browserMode);
            writeString(out, BrowserScreen2.appId);
            out.flush();
            Settings.saveRecord(Settings.recordKeys[WEB_INFO_RECORD], bytes.toByteArray());
        } catch (Exception e) {
            // not saved
        }
    }

    // ------------------------------------------------------------------ config

    /** Forgets the saved config version, so the next config is taken over in full. */
    public void expireDefaultUrl() {
        savedVersion = "";
        this.configUrl = null;
    }

    /** Starts the config request (service mode 3); its reply fills items and calls loadPending. */
    public void ensureInitializedWith(boolean showProgress, boolean force) {
        if (!force && this.items.size() >= 2) {
            loadPending(false);
            return;
        }
        Cancelable task = new Cancelable(this.host, this.host.currentPage(), null, "config", 0, null, null, null,
                null, null, 3, null, 0);
        this.host.setTask(task);
        if (task.tab != null) {
            // As startRequest keeps a request that does not hold the tab: the splash's cancel finds it there.
            task.tab.backgroundTask = task;
        }
        task.start();
    }

    /** Takes over a received config: saves the table and this store, and rebuilds the engines. */
    public void loadPending(boolean force) {
        if (loading || force) {
            loading = false;
        }
        lastRunTime[1] = System.currentTimeMillis();
        Settings.applyTable(this.items);
        buildSearchEngines();
        saveState();
    }

    /** Deletes the config table and its saved copy, so the next start asks for a new one. */
    public static void clear() {
        if (instance != null) {
            instance.items.clear();
            Settings.applyTable(instance.items);
            savedVersion = "";
            instance.saveState();
        }
    }

    /** The saved asset stored under key, or null. */
    public static Asset loadAsset(String key) {
        return Settings.getAsset(key);
    }

    /** The bytes of a config entry (its value), or null. */
    public static byte[] readBytes(Asset asset) {
        return asset != null && asset.value instanceof byte[] ? (byte[]) asset.value : null;
    }

    public boolean hasResource(String url) {
        return this.resourceUrls.contains(url);
    }

    public void setResourceUrls(Vector urls) {
        for (int i = 0; i < urls.size(); i++) {
            Object url = urls.elementAt(i);
            if (url != null && !this.resourceUrls.contains(url)) {
                this.resourceUrls.addElement(url);
            }
        }
    }

    /**
     * The resource request (type 97) body: one repeated row {1 int, 2 int, 3 string, 4 string url,
     * 5 bytes} per resource URL still to fetch.
     */
    public Asset currentAsset() {
        Asset root = NavLinkList.buildDefaultTree();
        Asset row = (Asset) ((Object[]) root.value)[0];
        Asset last = null;
        for (int i = 0; i < this.resourceUrls.size(); i++) {
            Asset entry = last == null ? row : copy(row);
            Object[] fields = (Object[]) entry.value;
            ((Asset) fields[0]).value = new Integer(i);
            ((Asset) fields[1]).value = new Integer(0);
            ((Asset) fields[2]).value = "";
            ((Asset) fields[3]).value = (String) this.resourceUrls.elementAt(i);
            ((Asset) fields[4]).value = new byte[0];
            entry.flagged = false;
            if (last != null) {
                last.next = entry;
            }
            last = entry;
        }
        return root;
    }

    private static Asset copy(Asset node) {
        Asset a = newAsset(node.tag, node.label, node.flags, null);
        a.flagged = false;
        if (node.flags == 14 && node.value instanceof Object[]) {
            Object[] children = (Object[]) node.value;
            Object[] copies = new Object[children.length];
            for (int i = 0; i < children.length; i++) {
                copies[i] = copy((Asset) children[i]);
            }
            a.value = copies;
        }
        return a;
    }

    // ------------------------------------------------------------------ message templates

    /** A template node: field number tag, label (1 optional, 2 required, 3 repeated), value type. */
    public static Asset newAsset(int tag, byte label, byte type, Object[] children) {
        Asset a = new Asset();
        a.tag = (short) tag;
        a.label = label;
        a.flags = type;
        a.value = children;
        a.flagged = label == 3;
        return a;
    }

    /**
     * Template of the config reply (92). Field numbers: 1 repeated entry {1 key, 2 version, 3 maxAge,
     * 4 raw flag, 5 deflated flag, 6 header flag, 7 (unused), 8 bytes}, 2 config URL, 3 delay, 4 retry,
     * 5 SSL flag, 6 bookmark URL, 7 and 8 unused, 9 repeated statistic {1 name, 2 value}.
     */
    public static Asset createConfigTemplate() {
        Asset entry = newAsset(1, (byte) 3, (byte) 14, new Object[]{
                newAsset(1, (byte) 1, (byte) 12, null),
                newAsset(2, (byte) 1, (byte) 12, null),
                newAsset(3, (byte) 1, (byte) 1, null),
                newAsset(4, (byte) 1, (byte) 1, null),
                newAsset(5, (byte) 1, (byte) 1, null),
                newAsset(6, (byte) 1, (byte) 1, null),
                newAsset(7, (byte) 1, (byte) 12, null),
                newAsset(8, (byte) 1, (byte) 13, null)});
        Asset stat = newAsset(9, (byte) 3, (byte) 14, new Object[]{
                newAsset(1, (byte) 1, (byte) 12, null),
                newAsset(2, (byte) 1, (byte) 12, null)});
        Asset root = new Asset();
        root.flags = 14;
        root.value = new Object[]{entry,
                newAsset(2, (byte) 1, (byte) 12, null),
                newAsset(3, (byte) 1, (byte) 12, null),
                newAsset(4, (byte) 1, (byte) 12, null),
                newAsset(5, (byte) 1, (byte) 12, null),
                newAsset(6, (byte) 1, (byte) 12, null),
                newAsset(7, (byte) 1, (byte) 12, null),
                newAsset(8, (byte) 1, (byte) 12, null),
                stat};
        return root;
    }

    /** Template of the reslist entry: 1 repeated {1 key, 2 url, 3 ttl, 4 request type, 5 post data}. */
    public static Asset createResListTemplate() {
        Asset row = newAsset(1, (byte) 3, (byte) 14, new Object[]{
                newAsset(1, (byte) 1, (byte) 12, null),
                newAsset(2, (byte) 1, (byte) 12, null),
                newAsset(3, (byte) 1, (byte) 1, null),
                newAsset(4, (byte) 1, (byte) 1, null),
                newAsset(5, (byte) 1, (byte) 12, null)});
        Asset root = new Asset();
        root.flags = 14;
        root.value = new Object[]{row};
        return root;
    }

    /** Template of a local page asset: 1 title, 2 repeated row {1 text, 2 url}. */
    public static Asset openAsset() {
        Asset root = new Asset();
        root.flags = 14;
        root.value = new Object[]{
                newAsset(1, (byte) 1, (byte) 12, null),
                newAsset(2, (byte) 3, (byte) 14, new Object[]{
                        newAsset(1, (byte) 1, (byte) 12, null),
                        newAsset(2, (byte) 1, (byte) 12, null)})};
        return root;
    }

    /** The string value of a decoded field, or def. */
    public static String getString(Asset node, String def) {
        if (node == null || node.value == null) {
            return def;
        }
        if (node.value instanceof byte[]) {
            return StringUtil.decode((byte[]) node.value);
        }
        return node.value.toString();
    }

    /** The int value of a decoded field, or def. */
    public static int getInt(Asset node, int def) {
        if (node != null && node.value instanceof Integer) {
            return ((Integer) node.value).intValue();
        }
        if (node != null && node.value instanceof String) {
            try {
                return Integer.parseInt((String) node.value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /** The bytes of a decoded field, or null. */
    public static byte[] getBytes(Asset node) {
        if (node == null || node.value == null) {
            return null;
        }
        if (node.value instanceof String) {
            return StringUtil.toBytes((String) node.value);
        }
        return node.value instanceof byte[] ? (byte[]) node.value : null;
    }

    // ------------------------------------------------------------------ local pages

    /** Writes a decoded local page asset (openAsset shape) into the page. */
    public void renderAsset(HtmlPage page, Asset asset) {
        Object[] fields = (Object[]) asset.value;
        String title = getString((Asset) fields[0], null);
        if (title != null) {
            page.setTitle(title);
        }
        writeRows(page, (Asset) fields[1]);
        page.endLayoutPass();
    }

    private static void writeRows(HtmlPage page, Asset row) {
        for (; row != null && !row.flagged; row = row.next) {
            Object[] cells = (Object[]) row.value;
            String text = getString((Asset) cells[0], "");
            String url = getString((Asset) cells[1], null);
            if (StringUtil.isNotEmpty(url)) {
                page.pushLinkEntryText(url, null);
                page.pushStringTag(text);
                page.closeTag();
            } else {
                page.pushStringTag(text);
            }
            page.pushSpace();
        }
    }

    /** Writes the rows of the named asset into the page; false when there is no such asset. */
    private static boolean writeNamed(HtmlPage page, String name) {
        if (instance == null || name == null) {
            return false;
        }
        Vector found = PageLoader.readList(instance.items, name, openAsset(), instance.host);
        if (found == null || found.size() == 0) {
            return false;
        }
        writeRows(page, (Asset) ((Object[]) ((Asset) found.elementAt(0)).value)[1]);
        return true;
    }

    /** Writes the named help section: the asset of that name, else for ver_info the version figures. */
    public static void writeSection(HtmlPage page, String name) {
        if (writeNamed(page, name)) {
            return;
        }
        if ("ver_info".equals(name)) {
            page.pushSpace();
            page.pushStringTag(BrowserScreen2.clientVersion);
            page.pushSpace();
            page.pushStringTag(String.valueOf(BrowserScreen2.packVersion));
            page.pushSpace();
        }
    }

    /** Writes the recent pages (lp_history) as links, newest first. */
    public static void writeContent(HtmlPage page) {
        Vector list = Settings.recentPages;
        for (int i = list.size() - 1; i >= 0; i--) {
            Asset entry = (Asset) list.elementAt(i);
            if (entry == null || entry.uri == null) {
                continue;
            }
            page.pushLinkEntryText(entry.uri, null);
            page.pushStringTag(StringUtil.isEmpty(entry.name) ? entry.uri : entry.name);
            page.closeTag();
            page.pushSpace();
        }
        page.endLayoutPass();
    }

    /** A section heading with the given text; level 1 is the top level. */
    public static void addHeading(HtmlPage page, String text, int level) {
        Style style = new Style();
        style.set(0, Settings.colors[3], (byte) 17);
        style.set(4, Settings.colors[4], (byte) 17);
        style.set(38, level == 1 ? 2000 : 1000, (byte) 9);
        style.set(40, level == 1 ? 2000 : 1000, (byte) 9);
        page.pushStyle(style);
        page.pushBreak();
        page.pushStringTag(text);
        page.popNode();
    }

    /** One bookmark row (entry type 59) for BookmarkScreen.bookmarks[index], drawn by BookmarkScreen.paintItem. */
    public static void writeRow(HtmlPage page, int index, int row) {
        int height = Math.max(25, StringUtil.fontHeight(page.borderStyle) + 6);
        BrowserTab.addEntry(page, 59, page.viewWidth, height, new Object[]{new Integer(index), new Integer(row)});
    }

    /** Formats a duration in milliseconds as whole seconds, rounded. */
    public static long convertValue(long millis) {
        return (millis + 500L) / 1000L;
    }

    // ------------------------------------------------------------------ server page commands

    /** show_model: writes the named asset into the page. */
    public static void showModel(HtmlPage page, String name) {
        writeNamed(page, name);
    }

    /** show_ad2: writes the named asset into the page. */
    public void showAd(HtmlPage page, String name) {
        writeNamed(page, name);
    }

    /** show_lp: writes the named local page asset into the page, or opens it when it is not cached. */
    public void showLandingPage(HtmlPage page, String name, BrowserScreen2 screen) {
        if (!writeNamed(page, name)) {
            screen.navigateTo("ext:lp:" + name);
        }
    }

    public static void setDownloadPrompt(HtmlPage page, int flags) {
        downloadPrompt = flags;
    }

    /** Opens a fold named name; state 0 open, 1 closed. */
    public static void addFold(HtmlPage page, String name, int state) {
        page.pushAnchor((short) (name.hashCode() & 0x7FFF), state);
    }

    /** pt: the page title. */
    public static void handlePt(HtmlPage page, String title) {
        page.setTitle(title);
    }

    public static void setFocus(HtmlPage page, String name) {
        focusName = name;
    }

    public static boolean isSiteBarAllowed(String url) {
        return isTrustedHost(url);
    }

    /** Local pages and the host of the config service (its URL came with the config) are trusted. */
    public static boolean isTrustedHost(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("ext:")) {
            return true;
        }
        String config = instance != null ? instance.configUrl : null;
        String host = Cancelable.hostOf(url);
        return config != null && host != null && host.equals(Cancelable.hostOf(config));
    }

    public static void initStatics() {
        if (extParams == null) {
            extParams = new Hashtable();
        }
    }

    public static void setExtParam(String param, String domain) {
        if (domain != null && param != null) {
            extParams.put(domain, param);
        }
    }

    /** Starts a new traffic statistics period. */
    public static void resetFlowStat(boolean save) {
        lastRunTime[0] = System.currentTimeMillis();
        if (save && instance != null) {
            instance.saveState();
        }
    }

    // ------------------------------------------------------------------ search and shortcuts

    /** Pairs the engine names of string 425 with the URL templates of string 424. */
    private void buildSearchEngines() {
        this.lineCursors.removeAllElements();
        if (primaryItems == null || secondaryItems == null) {
            return;
        }
        int n = Math.min(primaryItems.length, secondaryItems.length);
        for (int i = 0; i < n; i++) {
            this.lineCursors.addElement(new Object[]{primaryItems[i], secondaryItems[i], null});
        }
        if (this.lastUpdated == null && n > 0) {
            this.lastUpdated = primaryItems[0];
        }
    }

    /**
     * Icon of the chosen search engine (the search entry of the address bar, BrowserTab type 61),
     * or null when it has none.
     */
    public Image getAvatar() {
        for (int i = 0; i < this.lineCursors.size(); i++) {
            Object[] engine = (Object[]) this.lineCursors.elementAt(i);
            if (engine[0].equals(this.lastUpdated)) {
                return (Image) engine[2];
            }
        }
        return null;
    }

    public void setSearchEngine(int index) {
        if (index >= 0 && index < this.lineCursors.size()) {
            this.lastUpdated = (String) ((Object[]) this.lineCursors.elementAt(index))[0];
            saveState();
        }
    }

    /** URL template (with %s) of the chosen engine, Settings.searchUrl when set, or null. */
    public String getSearchUrl() {
        if (StringUtil.isNotEmpty(Settings.searchUrl)) {
            return Settings.searchUrl;
        }
        for (int i = 0; i < this.lineCursors.size(); i++) {
            Object[] engine = (Object[]) this.lineCursors.elementAt(i);
            if (engine[0].equals(this.lastUpdated)) {
                return (String) engine[1];
            }
        }
        return this.lineCursors.size() > 0 ? (String) ((Object[]) this.lineCursors.elementAt(0))[1] : null;
    }

    /** Shows or hides the navigation shortcut button. */
    public static void setShown(boolean show) {
        shown = show;
        if (instance != null) {
            instance.saveState();
        }
    }

    public boolean isAvailable() {
        return shown;
    }

    /** The navigation shortcut button: opens the navigation page. */
    public void open() {
        this.host.navigateTo(StringUtil.isNotEmpty(naviUrl) ? naviUrl : "ext:startpage");
    }

    /** Sends the page to the service's add-page URL (lineMetrics[2], %s = the page URL). */
    public static void add(HtmlPage page) {
        if (page == null || page.url == null || StringUtil.isEmpty(lineMetrics[2])) {
            return;
        }
        BrowserScreen2.getInstance().navigateTo(StringUtil.replace(lineMetrics[2], "%s", StringUtil.urlEncode(page.url)));
    }

    /** Asks the server for the file list of a form's file field. */
    public void uploadFileList() {
        this.host.navigateTo("http://command/command=lookfileList");
    }

    /** Object[]{form, href} for a link node: href is the node's target. */
    public Object[] resolveLink(boolean resolve, HtmlPage form, byte[] node, Object unused) {
        String href = LayoutNode.readStringField(node, HtmlPage.EMPTY_ARG, 0);
        return new Object[]{form, href};
    }

    /**
     * A new iu_url_input asset from the server: its rows {text, url} become the address bar's
     * suggestions (Settings.assets), replacing those of the previous one.
     */
    public void update(Asset previous, Asset entry) {
        Hashtable single = new Hashtable();
        single.put("iu_url_input", entry);
        Vector found = PageLoader.readList(single, "iu_url_input", openAsset(), null);
        if (found == null || found.size() == 0) {
            return;
        }
        Vector suggestions = new Vector();
        Asset row = (Asset) ((Object[]) ((Asset) found.elementAt(0)).value)[1];
        for (; row != null && !row.flagged; row = row.next) {
            Object[] cells = (Object[]) row.value;
            Asset item = new Asset();
            item.name = getString((Asset) cells[0], "");
            item.uri = getString((Asset) cells[1], null);
            if (item.uri != null) {
                suggestions.addElement(item);
            }
        }
        Settings.assets = suggestions;
    }

    // ------------------------------------------------------------------ kind 60 entries

    /** The end of a local page's layout: plug-in content goes here; none is installed. */
    public void render(HtmlPage page) {
    }

    /** Object[]{text, href, null, button image} of a kind 60 control: its target as text, no image. */
    public Object[] measure(boolean focused, HtmlPage page, byte[] node, long[] values) {
        Object[] link = resolveLink(false, page, node, null);
        String href = (String) link[1];
        return new Object[]{href == null ? "" : href, href, null, null};
    }

    /** Paints a kind 60 entry as its target text in box {x, y, w, h}; false leaves no focus frame. */
    public boolean paintEntry(Graphics2 g, HtmlPage page, byte[] node, int[] box, Object element) {
        if (g == null || box == null) {
            return false;
        }
        g.setColor(Settings.colors[404]);
        g.drawText((String) measure(false, page, node, null)[0], box[0], box[1], box[2], box[3], 1, 1);
        return false;
    }

    /** Opens a kind 60 entry's target; the repaint flags for the caller. */
    public int execute(HtmlPage page, byte[] node, Object element) {
        String href = (String) resolveLink(false, page, node, element)[1];
        if (StringUtil.isEmpty(href)) {
            return 0;
        }
        this.host.navigateTo(href);
        return 2359418;
    }

    // ------------------------------------------------------------------ failed page entries

    public static int getErrorCode(String url) {
        Integer code = url == null ? null : (Integer) errors.get(url);
        return code == null ? 0 : code.intValue();
    }

    public static void setErrorCode(String url, int code) {
        if (url != null) {
            if (code <= 0) {
                errors.remove(url);
            } else {
                errors.put(url, new Integer(code));
            }
        }
    }

    /** Text of error code 1..3 (strings 628..630). */
    public static String getErrorMessage(int code) {
        return ResourceCache.getString(627 + code);
    }

    /** Loads the failed page of an error entry {message, url, code} again. */
    public static void retry(Object entry) {
        String url = (String) ((Object[]) entry)[1];
        setErrorCode(url, 0);
        BrowserScreen2.getInstance().navigateTo(url);
    }
}
