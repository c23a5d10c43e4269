package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The browser's settings and saved state, all static. It holds the colour table of the active
 * theme (mode 0 day, mode 1 night), the images of the resource pack, the options of the settings
 * page, the recent URL and history lists, bookmark data and the clear-data flags.
 * <p>
 * Everything is kept in one record store of numbered slots (slot n is record n + 1): slot 0 the
 * options, 1 the history lists, 2 the clipboard, 3 the theme and view state, 4 the bookmark data,
 * 9 the quick-navigation data of NavLinkList. Slot writes and clears are buffered by the Store
 * returned by getStore() and reach the record store on its flush(). Larger blobs (the resource
 * pack, the server asset table) live in record stores of their own, named by recordKeys.
 */
public final class Settings {

    private Settings() {
    }

    // ------------------------------------------------------------------ record stores

    /** Name of the record store that holds the numbered slots. */
    private static final String STORE_NAME = "settings";

    /** Number of numbered slots. */
    private static final int SLOT_COUNT = 16;

    private static final byte SLOT_OPTIONS = 0;
    private static final byte SLOT_HISTORY = 1;
    private static final byte SLOT_CLIPBOARD = 2;
    private static final byte SLOT_THEME = 3;
    private static final byte SLOT_BOOKMARKS = 4;

    /** Version written at the head of slot 0; a different version resets the options. */
    private static final byte OPTIONS_VERSION = 1;

    /**
     * Names of the record stores for named records: index 2 holds the server asset table
     * (NaviCache.items), index 26 the resource pack pushed by the server.
     */
    public static final String[] recordKeys = new String[32];

    static {
        for (int i = 0; i < recordKeys.length; i++) {
            recordKeys[i] = "rec" + i;
        }
        recordKeys[2] = "assets";
        recordKeys[26] = "pack";
    }

    private static RecordStore store;

    /** Buffered slot contents; loaded[i] tells whether slots[i] reflects the record store. */
    private static final byte[][] slots = new byte[SLOT_COUNT][];
    private static final boolean[] loaded = new boolean[SLOT_COUNT];
    private static final boolean[] dirty = new boolean[SLOT_COUNT];

    private static final Store storeHandle = new Store();

    /** Commits buffered slot writes and clears to the record store. */
    public static final class Store {

        private Store() {
        }

        public void flush() {
            synchronized (slots) {
                try {
                    RecordStore rs = openStore();
                    for (int i = 0; i < SLOT_COUNT; i++) {
                        if (dirty[i]) {
                            writeRecord(rs, i + 1, slots[i]);
                            dirty[i] = false;
                        }
                    }
                } catch (Exception e) {
                    // the slots stay dirty and are tried again on the next flush
                } finally {
                    closeStore(null);
                }
            }
        }
    }

    /** Opens (creating it when needed) the record store of the numbered slots. */
    public static RecordStore openStore() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore(STORE_NAME, true);
        }
        return store;
    }

    /** Closes the given store, or the slot store when rs is null. */
    public static void closeStore(RecordStore rs) {
        try {
            if (rs == null || rs == store) {
                if (store != null) {
                    RecordStore s = store;
                    store = null;
                    s.closeRecordStore();
                }
            } else {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // already closed
        }
    }

    public static Store getStore() {
        return storeHandle;
    }

    /** Writes data (null meaning empty) into record id, adding empty records up to it. */
    private static void writeRecord(RecordStore rs, int id, byte[] data) throws Exception {
        byte[] bytes = data == null ? new byte[0] : data;
        while (rs.getNextRecordID() <= id) {
            rs.addRecord(new byte[0], 0, 0);
        }
        rs.setRecord(id, bytes, 0, bytes.length);
    }

    /** Reads record id, or null when it is missing or empty. */
    private static byte[] readRecord(RecordStore rs, int id) {
        try {
            if (id >= rs.getNextRecordID()) {
                return null;
            }
            byte[] data = rs.getRecord(id);
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    /** The content of slot id, or null when it is empty. */
    public static byte[] readSetting(byte id) {
        synchronized (slots) {
            if (!loaded[id]) {
                try {
                    slots[id] = readRecord(openStore(), id + 1);
                } catch (Exception e) {
                    slots[id] = null;
                } finally {
                    closeStore(null);
                }
                loaded[id] = true;
            }
            return slots[id];
        }
    }

    /** Replaces slot id and commits it. */
    public static void writeSetting(byte id, byte[] data) {
        synchronized (slots) {
            slots[id] = data;
            loaded[id] = true;
            dirty[id] = true;
        }
        storeHandle.flush();
    }

    /** Empties slot id; the record store sees it on the next getStore().flush(). */
    public static void clearLayer(byte id) {
        synchronized (slots) {
            slots[id] = null;
            loaded[id] = true;
            dirty[id] = true;
        }
    }

    /** The single record of the named store, or null. */
    public static byte[] loadRecord(String name) {
        RecordStore rs = null;
        try {
            if (!hasRecord(name)) {
                return null;
            }
            rs = RecordStore.openRecordStore(name, false);
            return readRecord(rs, 1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /** Replaces the single record of the named store; null or empty data deletes the store. */
    public static boolean saveRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            if (data == null || data.length == 0) {
                if (hasRecord(name)) {
                    RecordStore.deleteRecordStore(name);
                }
                return true;
            }
            rs = RecordStore.openRecordStore(name, true);
            writeRecord(rs, 1, data);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    public static boolean hasRecord(String name) {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ themes, colours, images

    /** Colour table of the active theme. Entries 389..396 are slice offsets of skinImage. */
    public static int[] colors = buildTheme(0);

    /** Active theme (mode): 0 day, 1 night. */
    public static byte activeMode = 0;

    /** Theme saved by the last run, applied by WebClient at start-up. */
    public static byte startState = 0;

    /** Tint level of the page background (index into BrowserScreen2.levelOffsets). */
    public static byte theme = 0;

    /** Skin sprite sheet, sliced by colors[389..396]. */
    public static Image skinImage;

    /** Decoded images by id (Hashtable Integer -> Image); null after the pack changes. */
    public static Object cachedData;

    /** Number of themes. */
    private static final int THEME_COUNT = 2;

    private static final int COLOR_COUNT = 424;

    /** Image id of the skin sprite sheet in the resource pack. */
    private static final int SKIN_IMAGE = 0;

    public static int getTotal() {
        return THEME_COUNT;
    }

    /** The mode itself when it names a theme, else -1. */
    public static int getCount(int mode) {
        return mode >= 0 && mode < THEME_COUNT ? mode : -1;
    }

    public static boolean isEnabled(int mode) {
        return getCount(mode) >= 0;
    }

    public static boolean isNightMode() {
        return activeMode == 1;
    }

    /** Re-reads the colour table and the skin of the active theme. */
    public static void refresh() {
        colors = buildTheme(activeMode);
        // the page background (message pages' 149) under the theme's text colours
        BrowserScreen2.defaultColor = colors[149];
        skinImage = getImage(SKIN_IMAGE);
    }

    /**
     * The image with this id from the resource pack's raw entries (key = decimal id, value = PNG
     * bytes), or null. Decoded images are kept until the pack changes.
     */
    public static Image getImage(int id) {
        Hashtable cache;
        if (cachedData instanceof Hashtable) {
            cache = (Hashtable) cachedData;
        } else {
            cachedData = cache = new Hashtable();
        }
        Integer key = new Integer(id);
        Image image = (Image) cache.get(key);
        if (image == null) {
            byte[] bytes = (byte[]) ResourceCache.rawEntries.get(String.valueOf(id));
            if (bytes != null) {
                try {
                    image = Image.createImage(bytes, 0, bytes.length);
                    cache.put(key, image);
                } catch (Exception e) {
                    image = null;
                }
            }
        }
        return image;
    }

    /** Fills t[from..to] with color. */
    private static void fill(int[] t, int from, int to, int color) {
        for (int i = from; i <= to; i++) {
            t[i] = color;
        }
    }

    /** Fills t[from..from+count-1] with a vertical gradient from top to bottom. */
    private static void gradient(int[] t, int from, int count, int top, int bottom) {
        for (int i = 0; i < count; i++) {
            int r = ((top >> 16 & 0xFF) * (count - 1 - i) + (bottom >> 16 & 0xFF) * i) / Math.max(1, count - 1);
            int g = ((top >> 8 & 0xFF) * (count - 1 - i) + (bottom >> 8 & 0xFF) * i) / Math.max(1, count - 1);
            int b = ((top & 0xFF) * (count - 1 - i) + (bottom & 0xFF) * i) / Math.max(1, count - 1);
            t[from + i] = r << 16 | g << 8 | b;
        }
    }

    /**
     * The colour table of a theme. The day table has light backgrounds and dark text; the night
     * table inverts every colour of it (the skin slice offsets 389..396 stay).
     */
    private static int[] buildTheme(int mode) {
        int[] t = new int[COLOR_COUNT];
        fill(t, 0, COLOR_COUNT - 1, 0xC0C0C0);
        t[0] = 0x808080;
        t[3] = 0x2A5DB0;
        t[4] = 0xFFFFFF;
        // styles 5 and 18: gradient at style+0..7, border at +10, text at +11
        gradient(t, 5, 8, 0xF4F4F4, 0xCFCFCF);
        t[15] = 0x808080;
        t[16] = 0x000000;
        t[18] = 0x3399FF;
        gradient(t, 19, 8, 0xFFFFFF, 0xDDE6F4);
        t[21] = 0x000000;
        t[25] = 0x999999;
        t[29] = 0x7F9DB9;
        t[30] = 0x808080;
        // menus: focused/unfocused backgrounds, borders and texts
        t[26] = 0x2A5DB0;
        t[27] = 0xFFFFFF;
        t[28] = 0xF0F0F0;
        t[31] = 0xFFFFFF;
        t[32] = 0x808080;
        t[33] = 0x000000;
        t[34] = 0x000000;
        t[37] = 0xFFFFFF;
        t[38] = 0xF0F0F0;
        t[39] = 0x000000;
        t[52] = 0x808080;
        fill(t, 43, 45, 0x2A5DB0);
        fill(t, 46, 48, 0x3399FF);
        fill(t, 49, 51, 0x808080);
        gradient(t, 53, 4, 0xFFFFFF, 0xE0E0E0);
        t[57] = 0x808080;
        t[61] = 0x404040;
        t[62] = 0x000000;
        t[63] = 0x808080;
        t[64] = 0xC0C0C0;
        t[65] = 0x2A5DB0;
        t[66] = 0x808080;
        gradient(t, 67, 10, 0xF8F8F8, 0xD0D0D0);
        t[77] = 0x808080;
        t[78] = 0xFFFFFF;
        // tab bar (BrowserScreen2.drawTab) styles 93 active, 79 its alternate, 107 other, 119 updated
        gradient(t, 79, 8, 0x3399FF, 0x2A5DB0);
        t[89] = 0x2A5DB0;
        t[90] = 0xFFFFFF;
        gradient(t, 93, 8, 0x3C6FC2, 0x1F4A8F);
        t[103] = 0x1F4A8F;
        t[104] = 0xFFFFFF;
        gradient(t, 107, 8, 0xF4F4F4, 0xCFCFCF);
        t[117] = 0x808080;
        t[118] = 0x000000;
        gradient(t, 119, 8, 0xFFFFFF, 0xDDE6F4);
        t[129] = 0x7F9DB9;
        t[130] = 0x000000;
        // file-input button
        t[133] = 0x7F9DB9;
        t[134] = 0xFFFFFF;
        gradient(t, 135, 4, 0xFFFFFF, 0xD6D6D6);
        t[139] = 0x000000;
        t[140] = 0x808080;
        t[141] = 0x000000;
        t[142] = 0x0033CC;
        t[146] = 0x000000;
        t[147] = 0xFFFFFF;
        t[148] = 0x7F9DB9;
        t[149] = 0xFFFFFF;
        t[150] = 0x000000;
        // search and suggestion panels
        t[151] = 0xFFFFFF;
        gradient(t, 152, 10, 0xF8F8F8, 0xD0D0D0);
        t[162] = 0x000000;
        t[163] = 0x2A5DB0;
        t[164] = 0xFFFFFF;
        t[165] = 0x808080;
        gradient(t, 177, 7, 0xFFFFFF, 0xE4E4E4);
        t[185] = 0x000000;
        gradient(t, 190, 3, 0xFFFFFF, 0xE8E8E8);
        // the fading notice's line under it and its text (BrowserScreen2.paintAll)
        t[194] = 0x808080;
        t[195] = 0x000000;
        t[222] = 0x000000;
        // buttons and toggles
        t[226] = 0x7F9DB9;
        t[227] = 0xFFFFFF;
        gradient(t, 228, 4, 0xFFFFFF, 0xD6D6D6);
        t[232] = 0x000000;
        t[233] = 0x808080;
        t[234] = 0x2A5DB0;
        t[235] = 0x000000;
        gradient(t, 236, 4, 0xFFFFFF, 0xD6D6D6);
        t[240] = 0x7F9DB9;
        t[241] = 0x2A5DB0;
        t[242] = 0x000000;
        t[245] = 0x000000;
        t[250] = 0x000000;
        // list entries
        t[251] = 0xD0D0D0;
        t[252] = 0xFFFFFF;
        gradient(t, 253, 7, 0xFFFFFF, 0xE6E6E6);
        t[267] = 0x000000;
        // tab and title entries
        gradient(t, 269, 10, 0x3C6FC2, 0x1F4A8F);
        t[279] = 0xFFFFFF;
        t[291] = 0xFFFFFF;
        t[293] = 0xFFFFFF;
        t[294] = 0x2A5DB0;
        fill(t, 295, 296, 0x1F4A8F);
        t[298] = 0xFFFFE0;
        t[299] = 0x808080;
        t[300] = 0x404040;
        t[301] = 0xF0F0F0;
        // quick navigation
        t[303] = 0x000000;
        gradient(t, 304, 3, 0xFFFFFF, 0xEEEEEE);
        t[307] = 0xD0D0D0;
        t[308] = 0xFFFFFF;
        t[309] = 0xF3F6FB;
        // key panel
        t[324] = 0x808080;
        t[325] = 0x000000;
        t[326] = 0xFFFFFF;
        gradient(t, 327, 8, 0x3C6FC2, 0x1F4A8F);
        t[367] = 0x999999;
        t[404] = 0x000000;
        t[405] = 0xFFFFFF;
        // find in page: the fill under the other matches and the current one, and the counter's total
        // and current on the panel (152..161): mid tones, read under the page's letters and on the panel
        t[414] = 0x6070D0;
        t[415] = 0xC06040;
        t[416] = 0x808080;
        t[422] = 0x2A5DB0;
        if (mode == 1) {
            for (int i = 0; i < COLOR_COUNT; i++) {
                t[i] = 0xFFFFFF - (t[i] & 0xFFFFFF);
            }
        }
        // skin slices of the progress bar: four (x, width) pairs over an 8-px-wide sheet
        int[] slices = {0, 2, 2, 2, 4, 2, 6, 2};
        System.arraycopy(slices, 0, t, 389, slices.length);
        return t;
    }

    // ------------------------------------------------------------------ options

    /** Key 1 of the settings page: image loading mode, 0 = no images. */
    public static byte imageMode = 1;
    /** Key 2: image quality (size limit) option. */
    public static byte imageQuality = 0;
    /** Key 3: image zoom option; lastZoomLevel keeps the last non-zero one. */
    public static byte zoomLevel = 0;
    public static byte lastZoomLevel = 1;
    /** Key 6. */
    public static boolean showImageUrl = false;
    /** Key 7. */
    public static byte autoBrowse = 0;
    /** Key 10: download priority 1 or 2. */
    public static byte downloadMode = 1;
    /** Key 12 (page cache size option) and 13 (thread count option). */
    public static byte cacheSize = 0;
    public static byte threadCount = 0;
    /** Key 14: browse mode 1..3. */
    public static byte browseMode = 1;
    /** Key 15. */
    public static byte gprsOptimize = 0;
    /** Key 16: start page URL, empty for the default. */
    public static String startUrl = "";
    /** Key 17: search URL, empty for the default. */
    public static String searchUrl = "";
    /** Key 18: page block size option. */
    public static byte blockSize = 1;
    /** Key 20. */
    public static byte popupLinkUri = 0;
    /** Keys 21 and 22 as bits 0 and 1; bit 1 is the start-page mode. */
    private static int options = 2;
    /** Key 23. */
    public static byte keyboardLayout = 0;
    /** Key 24. */
    public static boolean freeLineSpace = false;
    /** Key 25: scrolling and zoom animations. */
    public static boolean animations = true;
    /** Keys 26 and 27. */
    public static boolean readNews = false;
    public static boolean readTips = true;
    /** Key 28. */
    public static byte skin = 0;
    /** Key 29. */
    public static byte rareCharMode = 0;
    /** Key 30. */
    public static boolean keepCookies = true;
    /** Key 31. */
    public static boolean uiToggle = false;
    /** Key 33. */
    public static byte cursorMode = 0;
    /** Key 35: language of the string pack, null for the default one. */
    public static String language = null;
    /** The default language; choosing it clears language. */
    public static String defaultTextUrl = null;
    /** Key 36. */
    public static byte hotkeyMode = 0;
    /** Settings keys ext:bh_bt and ext:bh_uz. */
    public static byte tabCount = 0;
    public static boolean zoomEnabled = true;

    /** View menu state: font size 0..2, text layout 0/1, zoom 0..4, fit-width zoom mode. */
    public static byte fontSize = 1;
    public static byte textLayout = 0;
    public static byte zoomMode = 0;
    public static byte layout = 0;
    public static boolean altLayout = false;
    public static boolean landscape = false;
    public static byte displayStyle = 0;

    /** Form memory: 0 ask, 1 remember, 2 never. */
    public static byte formMemoryMode = 0;
    public static boolean enableNewWindow = true;
    /** 2 hides the error entries of failed pages. */
    public static byte errorMode = 0;
    public static boolean scanBeforeDownload = true;
    public static boolean serviceDownloadEnabled = true;
    public static boolean wifiOnly = false;
    public static boolean clearBrowsed = false;
    public static boolean showHints = true;
    public static byte preRead = 0;
    public static byte refreshMode = 0;
    public static byte sortOrder = 0;
    public static byte savedSortOrder = 1;
    public static byte slotUnits = -1;
    public static byte launchCount = 0;
    public static long acpInterval = 0L;
    public static long lastAcpTime = 0L;
    public static String locale = null;
    public static String forcedLocale = null;

    /** Runtime state. */
    public static String userAgent = "";
    public static String startText = null;
    public static boolean needsReload = false;
    public static boolean resetRequired = false;
    public static boolean[] selectedFlags = new boolean[64];

    /** Clear-data page checkboxes: page cache, input history, access history, traffic, cookies,
     * form passwords, clipboard, my navigation data, system data. */
    public static boolean[] clearOptions = {true, true, true, false, false, false, false, false, false};

    private static boolean firstRun = true;

    public static void enableOption(int bit) {
        options |= 1 << bit;
    }

    public static void disableOption(int bit) {
        options &= ~(1 << bit);
    }

    public static boolean isStartPageMode() {
        return (options & 2) != 0;
    }

    public static void setPreRead(int value) {
        preRead = (byte) value;
    }

    public static void setRefreshMode(int value) {
        refreshMode = (byte) value;
    }

    public static boolean isCacheOnLoad() {
        return preRead == 1;
    }

    public static boolean isSaveOnLoad() {
        return refreshMode == 1;
    }

    /** True until settings have been saved once. */
    public static boolean isFirstRun() {
        return firstRun;
    }

    /** Byte limit of the remembered form values. */
    public static int getCacheLimit() {
        return Device.isLowMemory() ? 1024 : 2048;
    }

    // ------------------------------------------------------------------ lists

    /** Typed URLs, newest first, at most 10. */
    public static Vector recentUrls = new Vector();
    /** Recently shown pages (Asset: name title, uri url, flags type), newest last. */
    public static Vector recentPages = new Vector();
    public static Vector historyList = new Vector();
    public static Vector searchHistory = new Vector();
    public static Vector inputHistory = new Vector();
    /** Saved text snippets, newest first. */
    public static Vector savedTexts = new Vector();
    public static Vector clips = new Vector();
    public static Vector savedFiles = new Vector();
    public static Vector savedPages = new Vector();
    /** Bookmark labels of the bookmark list screen. */
    public static Vector bookmarks = new Vector();
    /** Quick-link assets offered by the navigation editor and the suggestions. */
    public static Vector assets = new Vector();

    /** Empties the input histories (clear-data option 1). */
    public static void reset() {
        inputHistory.removeAllElements();
        searchHistory.removeAllElements();
        saveLists();
    }

    /** Empties the clipboard and the saved texts (clear-data option 6). */
    public static void clearRecentVisits() {
        clips.removeAllElements();
        savedTexts.removeAllElements();
        saveLists();
    }

    public static OptionList createHistoryList() {
        OptionList list = new OptionList(ResourceCache.getString(44));
        for (int i = 0; i < historyList.size(); i++) {
            list.append((String) historyList.elementAt(i), null);
        }
        return list;
    }

    /** The settings page. */
    public static HtmlPage createOptionsPage() {
        HtmlPage page = HtmlPage.create();
        page.setContextType(1);
        page.setUpdateFlag(2);
        BrowserScreen2.getInstance().buildSettingsMenu(page);
        return page;
    }

    /** Downloads waiting, connecting or receiving (HistoryItem status 0, 1, 2). */
    public static int activeDownloadCount() {
        int n = 0;
        for (int i = 0; i < Downloader.tasks.size(); i++) {
            HistoryItem item = (HistoryItem) Downloader.tasks.elementAt(i);
            if (item.status >= 0 && item.status <= 2) {
                n++;
            }
        }
        return n;
    }

    public static MemoryInfo getMemoryInfo() {
        return new MemoryInfo();
    }

    public static byte[] readBookmarkData() {
        return readSetting(SLOT_BOOKMARKS);
    }

    public static void saveBookmarkData(byte[] data) {
        writeSetting(SLOT_BOOKMARKS, data);
    }

    // ------------------------------------------------------------------ load / save

    /** Sets every option and the theme to its default. */
    public static void initDefaults() {
        imageMode = 1;
        imageQuality = 0;
        zoomLevel = 0;
        lastZoomLevel = 1;
        showImageUrl = false;
        autoBrowse = 0;
        downloadMode = 1;
        cacheSize = 0;
        threadCount = 0;
        browseMode = 1;
        gprsOptimize = 0;
        startUrl = "";
        searchUrl = "";
        blockSize = 1;
        popupLinkUri = 0;
        options = 2;
        keyboardLayout = 0;
        freeLineSpace = false;
        animations = true;
        readNews = false;
        readTips = true;
        skin = 0;
        rareCharMode = 0;
        keepCookies = true;
        uiToggle = false;
        cursorMode = 0;
        language = null;
        hotkeyMode = 0;
        tabCount = 0;
        zoomEnabled = true;
        fontSize = 1;
        textLayout = 0;
        zoomMode = 0;
        layout = 0;
        altLayout = false;
        landscape = false;
        formMemoryMode = 0;
        enableNewWindow = true;
        errorMode = 0;
        scanBeforeDownload = true;
        serviceDownloadEnabled = true;
        wifiOnly = false;
        clearBrowsed = false;
        preRead = 0;
        refreshMode = 0;
        sortOrder = 0;
        savedSortOrder = 1;
        theme = 0;
        activeMode = 0;
        startState = 0;
        InputHandler.setMode(0);
        InputHandler.apply();
        refresh();
    }

    /** Reads every slot; a missing or unreadable slot leaves the defaults. */
    public static void load() {
        synchronized (slots) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                if (!dirty[i]) {
                    loaded[i] = false;
                }
            }
        }
        initDefaults();
        byte[] data = readSetting(SLOT_OPTIONS);
        firstRun = data == null;
        if (data != null) {
            try {
                readOptions(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
                // older or broken data: the rest keeps its defaults
            }
        }
        data = readSetting(SLOT_THEME);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                startState = in.readByte();
                activeMode = (byte) Math.max(0, getCount(startState));
                theme = in.readByte();
                fontSize = in.readByte();
                textLayout = in.readByte();
                zoomMode = in.readByte();
                layout = in.readByte();
                altLayout = in.readBoolean();
                landscape = in.readBoolean();
                slotUnits = in.readByte();
                launchCount = in.readByte();
            } catch (Exception e) {
                // keep defaults
            }
        }
        readLists(readSetting(SLOT_HISTORY), new Vector[]{recentUrls, historyList, searchHistory, inputHistory,
                savedFiles, savedPages, bookmarks});
        readLists(readSetting(SLOT_CLIPBOARD), new Vector[]{clips, savedTexts});
        readPages(loadRecord("history"));
        refresh();
    }

    /** The recent pages, kept in the record "history": their count, then url, title and type of each. */
    private static byte[] writePages() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(recentPages.size());
        for (int i = 0; i < recentPages.size(); i++) {
            Asset page = (Asset) recentPages.elementAt(i);
            out.writeUTF(page.uri);
            out.writeUTF(page.name);
            out.writeByte(page.flags);
        }
        out.flush();
        return bytes.toByteArray();
    }

    private static void readPages(byte[] data) {
        recentPages.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readShort(); n > 0; n--) {
                Asset page = new Asset();
                page.uri = in.readUTF();
                page.name = in.readUTF();
                page.flags = in.readByte();
                recentPages.addElement(page);
            }
        } catch (Exception e) {
            // none kept, or what was read is kept
        }
    }

    private static void readOptions(DataInputStream in) throws IOException {
        if (in.readByte() != OPTIONS_VERSION) {
            resetRequired = true;
            return;
        }
        imageMode = in.readByte();
        imageQuality = in.readByte();
        zoomLevel = in.readByte();
        lastZoomLevel = in.readByte();
        showImageUrl = in.readBoolean();
        autoBrowse = in.readByte();
        downloadMode = in.readByte();
        cacheSize = in.readByte();
        threadCount = in.readByte();
        browseMode = in.readByte();
        gprsOptimize = in.readByte();
        startUrl = in.readUTF();
        searchUrl = in.readUTF();
        blockSize = in.readByte();
        popupLinkUri = in.readByte();
        options = in.readInt();
        keyboardLayout = in.readByte();
        freeLineSpace = in.readBoolean();
        animations = in.readBoolean();
        readNews = in.readBoolean();
        readTips = in.readBoolean();
        skin = in.readByte();
        rareCharMode = in.readByte();
        keepCookies = in.readBoolean();
        uiToggle = in.readBoolean();
        cursorMode = in.readByte();
        language = readString(in);
        hotkeyMode = in.readByte();
        tabCount = in.readByte();
        zoomEnabled = in.readBoolean();
        formMemoryMode = in.readByte();
        enableNewWindow = in.readBoolean();
        errorMode = in.readByte();
        scanBeforeDownload = in.readBoolean();
        serviceDownloadEnabled = in.readBoolean();
        wifiOnly = in.readBoolean();
        clearBrowsed = in.readBoolean();
        showHints = in.readBoolean();
        preRead = in.readByte();
        refreshMode = in.readByte();
        sortOrder = in.readByte();
        savedSortOrder = in.readByte();
        acpInterval = in.readLong();
        lastAcpTime = in.readLong();
        locale = readString(in);
        for (int i = 0; i < clearOptions.length; i++) {
            clearOptions[i] = in.readBoolean();
        }
        InputHandler.read(in);
    }

    private static void writeOptions(DataOutputStream out) throws IOException {
        out.writeByte(OPTIONS_VERSION);
        out.writeByte(imageMode);
        out.writeByte(imageQuality);
        out.writeByte(zoomLevel);
        out.writeByte(lastZoomLevel);
        out.writeBoolean(showImageUrl);
        out.writeByte(autoBrowse);
        out.writeByte(downloadMode);
        out.writeByte(cacheSize);
        out.writeByte(threadCount);
        out.writeByte(browseMode);
        out.writeByte(gprsOptimize);
        out.writeUTF(startUrl == null ? "" : startUrl);
        out.writeUTF(searchUrl == null ? "" : searchUrl);
        out.writeByte(blockSize);
        out.writeByte(popupLinkUri);
        out.writeInt(options);
        out.writeByte(keyboardLayout);
        out.writeBoolean(freeLineSpace);
        out.writeBoolean(animations);
        out.writeBoolean(readNews);
        out.writeBoolean(readTips);
        out.writeByte(skin);
        out.writeByte(rareCharMode);
        out.writeBoolean(keepCookies);
        out.writeBoolean(uiToggle);
        out.writeByte(cursorMode);
        writeString(out, language);
        out.writeByte(hotkeyMode);
        out.writeByte(tabCount);
        out.writeBoolean(zoomEnabled);
        out.writeByte(formMemoryMode);
        out.writeBoolean(enableNewWindow);
        out.writeByte(errorMode);
        out.writeBoolean(scanBeforeDownload);
        out.writeBoolean(serviceDownloadEnabled);
        out.writeBoolean(wifiOnly);
        out.writeBoolean(clearBrowsed);
        out.writeBoolean(showHints);
        out.writeByte(preRead);
        out.writeByte(refreshMode);
        out.writeByte(sortOrder);
        out.writeByte(savedSortOrder);
        out.writeLong(acpInterval);
        out.writeLong(lastAcpTime);
        writeString(out, locale);
        for (int i = 0; i < clearOptions.length; i++) {
            out.writeBoolean(clearOptions[i]);
        }
        InputHandler.write(out);
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    /** Reads string vectors written by writeLists into the given vectors (emptied first). */
    private static void readLists(byte[] data, Vector[] lists) {
        for (int i = 0; i < lists.length; i++) {
            lists[i].removeAllElements();
        }
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < lists.length; i++) {
                int n = in.readShort();
                for (int j = 0; j < n; j++) {
                    lists[i].addElement(in.readUTF());
                }
            }
        } catch (Exception e) {
            // what was read is kept
        }
    }

    private static byte[] writeLists(Vector[] lists) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < lists.length; i++) {
            Vector list = lists[i];
            out.writeShort(list.size());
            for (int j = 0; j < list.size(); j++) {
                Object o = list.elementAt(j);
                out.writeUTF(o == null ? "" : o.toString());
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** Writes the options and the theme and view state. */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeOptions(out);
            out.flush();
            bufferSlot(SLOT_OPTIONS, bytes.toByteArray());
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeByte(activeMode);
            out.writeByte(theme);
            out.writeByte(fontSize);
            out.writeByte(textLayout);
            out.writeByte(zoomMode);
            out.writeByte(layout);
            out.writeBoolean(altLayout);
            out.writeBoolean(landscape);
            out.writeByte(slotUnits);
            out.writeByte(launchCount);
            out.flush();
            bufferSlot(SLOT_THEME, bytes.toByteArray());
            firstRun = false;
        } catch (IOException e) {
            return;
        }
        storeHandle.flush();
    }

    private static void saveLists() {
        try {
            bufferSlot(SLOT_HISTORY, writeLists(new Vector[]{recentUrls, historyList, searchHistory, inputHistory,
                    savedFiles, savedPages, bookmarks}));
            bufferSlot(SLOT_CLIPBOARD, writeLists(new Vector[]{clips, savedTexts}));
            saveRecord("history", writePages());
        } catch (IOException e) {
            return;
        }
        storeHandle.flush();
    }

    private static void bufferSlot(byte id, byte[] data) {
        synchronized (slots) {
            slots[id] = data;
            loaded[id] = true;
            dirty[id] = true;
        }
    }

    /** Writes everything kept in memory: options, theme and the lists. */
    public static void flush() {
        saveLists();
        save();
    }

    /** Closes the record store; the next access opens it again. */
    public static void close() {
        closeStore(null);
    }

    /** Makes changed options take effect: colours of the active theme, then saves. */
    public static void apply() {
        refresh();
        save();
    }

    // ------------------------------------------------------------------ server asset table

    /** The table most recently applied or restored (NaviCache.items). */
    private static Hashtable assetTable;

    /** The asset stored under name, from the current table or else from the saved one. */
    public static Asset getAsset(String name) {
        if (assetTable == null) {
            restoreTable(new Hashtable());
        }
        return (Asset) assetTable.get(name);
    }

    /** Saves the table (name -> Asset chain) into its record store. */
    public static boolean applyTable(Hashtable table) {
        assetTable = table;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(table.size());
            Enumeration keys = table.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                out.writeUTF(key);
                int n = 0;
                for (Asset a = (Asset) table.get(key); a != null; a = a.next) {
                    n++;
                }
                out.writeShort(n);
                for (Asset a = (Asset) table.get(key); a != null; a = a.next) {
                    writeAsset(out, a);
                }
            }
            out.flush();
            return saveRecord(recordKeys[2], bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    /** Fills table from the saved one; false when nothing is saved or it cannot be read. */
    public static boolean restoreTable(Hashtable table) {
        assetTable = table;
        byte[] data = loadRecord(recordKeys[2]);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                int n = in.readShort();
                Asset first = null;
                Asset last = null;
                for (int j = 0; j < n; j++) {
                    Asset a = readAsset(in);
                    if (first == null) {
                        first = a;
                    } else {
                        last.next = a;
                    }
                    last = a;
                }
                if (first != null) {
                    table.put(key, first);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeAsset(DataOutputStream out, Asset a) throws IOException {
        writeString(out, a.name);
        writeString(out, a.version);
        out.writeByte(a.flags);
        out.writeBoolean(a.flagged);
        out.writeByte(a.label);
        out.writeShort(a.tag);
        out.writeInt(a.maxAge);
        Object[] meta = a.meta;
        out.writeBoolean(meta != null && meta.length >= 3);
        if (meta != null && meta.length >= 3) {
            writeString(out, (String) meta[0]);
            out.writeLong(meta[1] instanceof Long ? ((Long) meta[1]).longValue() : 0L);
            writeString(out, (String) meta[2]);
        }
        byte[] value = a.value instanceof byte[] ? (byte[]) a.value : null;
        out.writeInt(value == null ? -1 : value.length);
        if (value != null) {
            out.write(value);
        }
    }

    private static Asset readAsset(DataInputStream in) throws IOException {
        Asset a = new Asset();
        a.name = readString(in);
        a.version = readString(in);
        a.flags = in.readByte();
        a.flagged = in.readBoolean();
        a.label = in.readByte();
        a.tag = in.readShort();
        a.maxAge = in.readInt();
        if (in.readBoolean()) {
            a.meta = new Object[]{readString(in), new Long(in.readLong()), readString(in)};
        }
        int n = in.readInt();
        if (n >= 0) {
            byte[] value = new byte[n];
            in.readFully(value);
            a.value = value;
        }
        return a;
    }

    static {
        load();
    }
}
