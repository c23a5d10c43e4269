package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class BrowserScreen2 extends BaseController implements Callback, CommandListener {

    public MenuCommand goBackCommand = new MenuCommand(ImageCache.getString(321), (short) -89);
    public MenuCommand fallbackKey = new MenuCommand(ImageCache.getString(322), (short) -88);
    public MenuCommand backCommand2;
    public MenuCommand addCommand;
    public MenuCommand dismissKey;

    public Vector history = new Vector(3);

    public byte mode = 0;
    public WebClient webClient = null;
    public Display display = null;
    public Vector entries = new Vector(4);
    public static byte activeKey = -1;
    public byte flags2;
    public static byte flags3 = 0;
    public static int[] colorTable = null;
    public static int[] heights = null;
    public static byte loadState = 0;
    public Stack backStack = new Stack();
    public Hashtable settings = null;
    private int scrollBase = 0;
    public int currentIndex = 0;

    public PageHost activePage;
    public static String agentName = "NovaSurf";
    public static String defaultLanguage = "en-us";
    public static String channelCode = "GJ";

    public Decorator browserView;
    public ConnectionState connection;
    public byte displayMode = 2;
    public short viewHeight;
    public int[] margins = new int[2];
    public short flags = 0;
    public static long savedTime = 0L;
    public static boolean enabled = true;
    public static long startTime;

    private int pendingIndex = 0;
    public byte viewMode = 0;
    private int scrollDelta = 0;
    private int savedScroll = 0;
    private boolean scrollAtTop = true;
    private static long lastCheckTime = 0L;
    private static boolean busy2 = false;

    private static byte quietMode = 0;
    private static char[][] charTable = null;
    // Maximum number of entries kept in the recent pages list
    private static byte historyLimit = 20;

    /**
     * Builds the SMS form page with the given number, message and optional url, then shows it on
     * the current page host. An exception anywhere stops the build silently, and the page is not
     * shown if it fails before show.
     */
    private final void sendSms(String number, String message, String url) {
        try {
            PageHost pg = currentPage();
            Document doc2;
            (doc2 = Document.create()).setType(1);
            doc2.setAction("ext:sms");
            doc2.open();
            doc2.beginContent();
            doc2.setTitle(ImageCache.getString(64));
            int formIdx2 = doc2.addForm(Util.toBytes("ext:sms"), 0, 0, null, null);
            doc2.addText(ImageCache.getString(60));
            doc2.newLine();
            doc2.addInput(formIdx2, "ext:num", null, number, null, activeKey, 1,
                25, -1, 1, 4, false);
            doc2.addText(ImageCache.getString(61));
            doc2.newLine();
            doc2.addInput(formIdx2, "txt", null, message, null, activeKey, 4,
                1024, -1, 2, 1, false);
            // The hidden url field is added only for a non-empty url.
            if (Util.notEmpty(url))
                doc2.addHidden(Util.toBytes("url"), null,
                    Util.toBytes(url), formIdx2);
            doc2.addSubmit(formIdx2, "send", ImageCache.getString(62), activeKey);
            doc2.newLine();
            doc2.addText(ImageCache.getString(65));
            doc2.newLine();
            doc2.addText(ImageCache.getString(126));
            doc2.endSection();
            doc2.finish();
            pg.show(doc2);
            this.setSoftKeys(this.goBackCommand, this.backCommand2);
            ((BaseController)this).invalidate(2359418);
        } catch (Exception e) {
        }
    }

    /** Builds the settings page into the given document. */
    private final void buildSettingsMenu(Document doc) {
        // Each select's option value is its index as a decimal string, and an option is
        // preselected when the stored setting equals that index. Any exception ends the build
        // silently and leaves the page as far as it got.
        try {
            doc.clear();
            // Despite its name, labelWidth is one text line plus 4. With a font height of 16 it is
            // 20, and the classify field below gets three times that, 60.
            int labelWidth = Util.fontHeight(doc.font);
            labelWidth += 4;
            int inputWidth = doc.width - 6;
            doc.open();
            doc.setTitle(ImageCache.getString(217));
            this.getPreferences();
            SectionBuilder.addHeader(doc, ImageCache.getString(285), 1);
            doc.beginLink("ext:manager_theme", null);
            doc.addText(ImageCache.getString(431));
            doc.endLink();
            doc.newLine();
            doc.addText(ImageCache.getString(309));
            doc.newLine();
            byte[] cursorKey = Util.toBytes("33");
            doc.beginSelect(0, cursorKey, cursorKey, inputWidth, labelWidth, false, false, false);
            String[] cursorLabels = {ImageCache.getString(310), ImageCache.getString(311)};
            for (int option = 0; option < 2; option++) {
                doc.addOption(0, Util.toBytes(cursorLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.cursorMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ImageCache.getString(198));
            doc.newLine();
            byte[] scrollKey = Util.toBytes("1");
            doc.beginSelect(0, scrollKey, scrollKey, inputWidth, labelWidth, false, false, false);
            String[] scrollLabels = {ImageCache.getString(199), ImageCache.getString(200), ImageCache.getString(201)};
            for (int option = 0; option < 3; option++) {
                doc.addOption(0, Util.toBytes(scrollLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.scrollMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ImageCache.getString(389));
            doc.newLine();
            byte[] inputKey = Util.toBytes("36");
            doc.beginSelect(0, inputKey, inputKey, inputWidth, labelWidth, false, false, false);
            String[] inputLabels = {ImageCache.getString(390), ImageCache.getString(391), ImageCache.getString(392),
                ImageCache.getString(393), ImageCache.getString(394)};
            for (int option = 0; option < inputLabels.length; option++) {
                doc.addOption(0, Util.toBytes(inputLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.inputMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ImageCache.getString(211));
            doc.newLine();
            byte[] imageKey = Util.toBytes("2");
            doc.beginSelect(0, imageKey, imageKey, inputWidth, labelWidth, false, false, false);
            String[] imageLabels = {ImageCache.getString(220), "8K", "15K", "25K", "50K", "100K", "200K",
                "Handler Segment"};
            for (int option = 0; option < 8; option++) {
                doc.addOption(0, Util.toBytes(imageLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.imageQuality == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ImageCache.getString(202));
            doc.newLine();
            byte[] displayKey = Util.toBytes("3");
            doc.beginSelect(0, displayKey, displayKey, inputWidth, labelWidth, false, false, false);
            String[] displayLabels = {ImageCache.getString(203), ImageCache.getString(204), ImageCache.getString(205),
                ImageCache.getString(206), ImageCache.getString(207)};
            for (int option = 0; option < 5; option++) {
                doc.addOption(0, Util.toBytes(displayLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.imageDisplay == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] imageUrlKey = Util.toBytes("6");
            doc.addCheckbox(0, imageUrlKey, imageUrlKey, imageUrlKey, 18, 18,
                AppData.showImageUrl, false, false, false);
            doc.addText(ImageCache.getString(216));
            doc.newLine();
            byte[] autoBrowseKey = Util.toBytes("7");
            doc.addCheckbox(0, autoBrowseKey, autoBrowseKey, autoBrowseKey, 18, 18,
                AppData.autoBrowse == 1, false, false, false);
            doc.addText(ImageCache.getString(227));
            doc.newLine();
            // The priority select appears only while the download manager is available.
            if (DownloadManager.getInstance().isAvailable()) {
                doc.addText(ImageCache.getString(243));
                doc.newLine();
                byte[] priorityKey = Util.toBytes("10");
                doc.beginSelect(0, priorityKey, priorityKey, inputWidth, labelWidth, false, false, false);
                String[] priorityLabels = {ImageCache.getString(244), ImageCache.getString(245)};
                for (int option = 0; option <= 1; option++) {
                    // Download priority is stored as 1 or 2, one more than the option index.
                    doc.addOption(0, Util.toBytes(priorityLabels[option]), String.valueOf(option + 1).getBytes(), null,
                        AppData.downloadPriority == option + 1);
                }
                doc.endSelect(0);
                doc.newLine();
            }
            doc.addText(ImageCache.getString(434));
            doc.newLine();
            byte[] permissionKey = Util.toBytes("34");
            doc.beginSelect(0, permissionKey, permissionKey, inputWidth, labelWidth, false, false, false);
            String[] permissionLabels = {ImageCache.getString(436), ImageCache.getString(435)};
            for (int option = 0; option < 2; option++) {
                doc.addOption(0, Util.toBytes(permissionLabels[option]), String.valueOf(option).getBytes(), null,
                    Permissions.getWapPermission() == option);
            }
            doc.endSelect(0);
            doc.newLine();
            if (Settings.supportsPermissionLevels()) {
                doc.addText(ImageCache.getString(476));
                doc.newLine();
                byte[] levelKey = Util.toBytes("37");
                doc.beginSelect(0, levelKey, levelKey, inputWidth, labelWidth, false, false, false);
                String[] levelLabels = {ImageCache.getString(477), ImageCache.getString(478), ImageCache.getString(479)};
                for (int option = 0; option < levelLabels.length; option++) {
                    doc.addOption(0, Util.toBytes(levelLabels[option]), String.valueOf(option).getBytes(), null,
                        Permissions.permissionLevel == option);
                }
                doc.endSelect(0);
                doc.newLine();
            }
            doc.endSection();
            this.getPreferences();
            SectionBuilder.addHeader(doc, ImageCache.getString(286), 1);
            doc.addText(ImageCache.getString(219));
            doc.newLine();
            byte[] browseModeKey = Util.toBytes("14");
            doc.beginSelect(0, browseModeKey, browseModeKey, inputWidth, labelWidth, false, false, false);
            String[] browseModeLabels = {"", ImageCache.getString(471), ImageCache.getString(472), "Handler UA"};
            // The loop starts at 1, so the empty first label is never shown and the stored browse
            // modes are 1 to 3.
            for (int option = 1; option < browseModeLabels.length; option++) {
                doc.addOption(0, Util.toBytes(browseModeLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.browseMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] gprsKey = Util.toBytes("15");
            doc.addCheckbox(0, gprsKey, gprsKey, gprsKey, 18, 18,
                AppData.gprsOptimize != 0, false, false, false);
            doc.addText(ImageCache.getString(222));
            doc.newLine();
            byte[] altTextKey = Util.toBytes("16");
            doc.addTextField(0, altTextKey, altTextKey,
                Util.toBytes(Util.isEmpty(AppData.altText) ? ImageCache.getString(248) : AppData.altText), null,
                inputWidth, labelWidth, 64, 1, 1, 0);
            doc.addText(ImageCache.getString(249));
            doc.newLine();
            Style hintStyle;
            (hintStyle = new Style()).set(4, 16711680, (byte) 17);
            doc.setStyle(hintStyle);
            doc.addText(ImageCache.getString(250));
            doc.newLine();
            doc.addText(ImageCache.getString(251));
            doc.newLine();
            byte[] classifyKey = Util.toBytes("17");
            doc.addTextField(0, classifyKey, classifyKey,
                Util.toBytes(Util.isEmpty(AppData.classifyText) ? ImageCache.getString(252) : AppData.classifyText),
                null, inputWidth, labelWidth * 3, 1024, 2, 1, 0);
            doc.addText(ImageCache.getString(253));
            doc.newLine();
            doc.setStyle(hintStyle);
            doc.addText(ImageCache.getString(254));
            doc.newLine();
            if (Settings.supportsBlockSize()) {
                doc.addText(ImageCache.getString(212));
                doc.newLine();
                byte[] blockKey = Util.toBytes("18");
                doc.beginSelect(0, blockKey, blockKey, inputWidth, labelWidth, false, false, false);
                String[] sizeLabels = {"10K", "50K", "100K", "300K", "600K",
                    "1M", "2M", "5M", "Handler Block"};
                // Out-of-range stored values fall back to the second entry
                byte displaySize = AppData.blockSize % sizeLabels.length == AppData.blockSize
                    ? AppData.blockSize : (byte) 1;
                for (int option = 0; option < sizeLabels.length; option++) {
                    doc.addOption(0, Util.toBytes(sizeLabels[option]), String.valueOf(option).getBytes(), null,
                        displaySize == option);
                }
                doc.endSelect(0);
                doc.newLine();
            }
            byte[] popupKey = Util.toBytes("20");
            doc.addCheckbox(0, popupKey, popupKey, popupKey, 18, 18,
                AppData.popupLinkUri == 1, false, false, false);
            doc.addText(ImageCache.getString(221));
            doc.newLine();
            doc.endSection();
            this.getPreferences();
            SectionBuilder.addHeader(doc, ImageCache.getString(287), 1);
            byte[] startPageKey = Util.toBytes("22");
            doc.addCheckbox(0, startPageKey, startPageKey, startPageKey, 18, 18,
                AppData.isStartPageMode(), false, false, false);
            doc.addText(ImageCache.getString(214));
            doc.newLine();
            doc.addText(ImageCache.getString(223));
            doc.newLine();
            byte[] layoutKey = Util.toBytes("23");
            doc.beginSelect(0, layoutKey, layoutKey, inputWidth, labelWidth, false, false, false);
            String[] layoutLabels = {ImageCache.getString(224), ImageCache.getString(225)};
            for (int option = 0; option < 2; option++) {
                doc.addOption(0, Util.toBytes(layoutLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.keyboardLayout == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] lineSpaceKey = Util.toBytes("24");
            doc.addCheckbox(0, lineSpaceKey, lineSpaceKey, lineSpaceKey, 18, 18,
                AppData.freeLineSpace, false, false, false);
            doc.addText(ImageCache.getString(215));
            doc.newLine();
            byte[] animationKey = Util.toBytes("25");
            // The checkbox shows the inverse of noAnimation.
            doc.addCheckbox(0, animationKey, animationKey, animationKey, 18, 18,
                !AppData.noAnimation, false, false, false);
            doc.addText(ImageCache.getString(491));
            doc.newLine();
            // The news option is offered only when permission levels are unsupported and news is
            // supported.
            if (!Settings.supportsPermissionLevels() && Settings.supportsNews()) {
                byte[] newsKey = Util.toBytes("26");
                doc.addCheckbox(0, newsKey, newsKey, newsKey, 18, 18,
                    AppData.readNews, false, false, false);
                doc.addText(ImageCache.getString(226));
                doc.newLine();
            }
            byte[] tipsKey = Util.toBytes("27");
            doc.addCheckbox(0, tipsKey, tipsKey, tipsKey, 18, 18,
                AppData.readTips, false, false, false);
            doc.addText(ImageCache.getString(228));
            doc.newLine();
            doc.endSection();
            this.getPreferences();
            SectionBuilder.addHeader(doc, ImageCache.getString(229), 1);
            doc.newLine();
            doc.addText(ImageCache.getString(230));
            doc.newLine();
            byte[] skinKey = Util.toBytes("28");
            doc.beginSelect(0, skinKey, skinKey, inputWidth, labelWidth, false, false, false);
            String[] skinLabels = {ImageCache.getString(231), ImageCache.getString(232), ImageCache.getString(233)};
            for (int option = 0; option < 3; option++) {
                doc.addOption(0, Util.toBytes(skinLabels[option]), String.valueOf(option).getBytes(), null,
                    AppData.skin == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] uiToggleKey = Util.toBytes("31");
            doc.addCheckbox(0, uiToggleKey, uiToggleKey, uiToggleKey, 18, 18,
                AppData.uiToggle, false, false, false);
            doc.addText(ImageCache.getString(242));
            doc.newLine();
            doc.endSection();
            this.getPreferences();
            SectionBuilder.addHeader(doc, ImageCache.getString(234), 1);
            Style languageStyle;
            (languageStyle = new Style()).set(4, 16711680, (byte) 17);
            doc.setStyle(languageStyle);
            doc.addText(ImageCache.getString(235));
            doc.newLine();
            byte[] languageKey = Util.toBytes("35");
            doc.beginSelect(0, languageKey, languageKey, inputWidth, labelWidth, false, false, false);
            // Entries come in groups of three: code, display name, and a third value
            String[] langData = ImageCache.getLanguageList();
            if (langData != null) {
                // Integer division ignores a trailing incomplete group, so a list of 10 strings
                // yields 3 options. The selected option matches the stored language, or
                // defaultLanguage when none is stored.
                int langColCount = langData.length / 3;
                for (int r3 = 0; r3 < langColCount; ++r3) {
                    String langIso = langData[r3 * 3];
                    String langEng = langData[r3 * 3 + 1];
                    doc.addOption(0, Util.toBytes(langEng), langIso.getBytes(), null,
                        Util.notEmpty(AppData.language) ?
                            Util.matches(langIso, AppData.language) :
                            Util.matches(langIso,
                                BrowserScreen2.defaultLanguage));
                }
            } else
                doc.addOption(0, Util.toBytes("English"), null, null, true);
            doc.endSelect(0);
            doc.newLine();
            doc.endSection();
            doc.beginLink("ext:help_page", null);
            doc.addText(ImageCache.getString(2));
            doc.endLink();
            doc.newLine();
            doc.beginLink("ext:feed_back", null);
            doc.addText(ImageCache.getString(320));
            doc.endLink();
            doc.newLine();
            doc.beginLink("ext:clear_data", null);
            doc.addText(ImageCache.getString(284));
            doc.endLink();
            doc.newLine();
            doc.beginLink("ext:clear_heap", null);
            doc.addText("Clear Heap");
            doc.endLink();
            doc.newLine();
            doc.beginLink("ext:handler_menu", null);
            doc.addText("Handler Menu");
            doc.endLink();
            doc.newLine();
            doc.beginLink("ext:reset_default", null);
            doc.addText(ImageCache.getString(283));
            doc.endLink();
            doc.newLine();
            doc.finish();
        } catch (Exception e) {}
    }

    /** Moves the URL to the front of the list, keeping at most ten entries. */
    public static void addRecentUrl(String urlStr, Vector urlList) {
        // An empty URL is ignored, and a URL already at the front leaves the list unchanged. A URL
        // found elsewhere is removed and then reinserted at index 0, so the newest entry is always
        // first.
        if (Util.isEmpty(urlStr)) return;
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
    public static void recordPage(Document doc, String url) {
        Vector list = AppData.recentPages;
        String urlStr = doc != null && doc.url != null ? doc.url : url;
        if (Util.isEmpty(urlStr) || urlStr.startsWith("t:") ||
            Util.isInternal(urlStr) || urlStr.startsWith("http://command/command="))
            return;
        String title = null;
        // If getTitle throws, the title stays null and the URL is used as the title. An empty
        // title is replaced by the URL as well.
        try {
            title = doc.getTitle();
        } catch (Exception e) {}
        String titleStr2;
        CacheEntry entry;
        (entry = new CacheEntry()).title =
            Util.isEmpty(titleStr2 = title) ? urlStr : titleStr2;
        entry.url = urlStr;
        entry.type = (byte) ((int[]) doc.properties[9])[0];
        int i;
        CacheEntry existing;
        // Iterating backwards lets removeElementAt run without skipping the next element. Every
        // earlier entry with the same URL is removed, not just the first, and null slots are left
        // in place.
        for (i = list.size() - 1; i >= 0; --i) {
            if ((existing = (CacheEntry) list.elementAt(i)) == null)
                continue;
            if (existing.url != null && existing.url.equals(entry.url)) {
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
            BrowserScreen2 screen = this;
            if (Settings.exitAfterRequest()) {
                screen.destroyApp();
            }
        }
    }

    public final void openExternal(String url) {
        int result;
        // An error always shows the message, and a success shows it only when notifyAfterRequest
        // is set. A result of 0 shows nothing.
        if ((result = this.tryPlatformRequest(url)) == 2 ||
            (result == 1 && Settings.notifyAfterRequest())) {
            this.showMessage(ImageCache.getString(125), (Displayable) null);
        }
    }

    public static void releaseDisplay() {
        // The saved references are cleared after restoring, so a second call passes nulls to
        // restoreDisplay.
        Util.restoreDisplay(Util.savedDisplay, Util.savedScreen);
        Util.savedDisplay = null;
        Util.savedScreen = null;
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
        Util.showAlert(this.display, text,
            current != null ? current : this.display.getCurrent());
    }

    /** Shows a notice over the current screen. */
    public final void showNotice(String text) {
        this.showMessage(text, (Displayable) null);
    }

    /** Shows a notice only when quietMode is 0. */
    public final void showNoticeIfIdle(String text) {
        if (quietMode == 0) {
            this.showMessage(text, (Displayable) null);
        }
    }

    public final void showAbout() {
        this.showMessage(ImageCache.getString(76), (Displayable) null);
    }

    public final void showLicense() {
        this.showMessage(ImageCache.getString(78), (Displayable) null);
    }

    private void showUserAgent() {
        // While the link registry is active, its selected text is sent. Otherwise the current
        // document's URL is sent, or a placeholder address when it is empty, followed by a tag.
        if (LinkRegistry.getInstance().isActive()) {
            this.sendSms(null,
                LinkRegistry.getInstance().getSelectedText(),
                null);
        } else {
            String ua = currentPage().currentDocument().url;
            BrowserScreen2 screen = this;
            StringBuffer buf;
            (buf = new StringBuffer()).append(Util.isEmpty(ua) ? "http://wap.nova.example" : ua).append(' ').append("(Nova Surf)");
            screen.sendSms(null, buf.toString(), null);
        }
    }

    /** Navigate to startup page */
    public final void goStartPage() {
        PageHost page;
        // A page still loading is stopped first. initPlugins runs only once per set of flags2,
        // because the flag is cleared right after.
        if ((page = currentPage()) != null && page.isLoading()) {
            page.stop();
        }
        if (this.flags2 == 1) {
            this.initPlugins();
            this.flags2 = 0;
        }
        this.navigateWithFlags("ext:startpage", 0);
    }

    /** Runs the memory release steps when a shortage is reported for the given amount. */
    public final boolean checkAndRun(int key) {
        // With no shortage for this amount, nothing is released and the result is true. Otherwise
        // the result is whatever dispatchAction reports, which may be false without any attempt
        // while the back-off is active.
        boolean result = true;
        if (Settings.getInstance().lacksMemory(key)) {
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
                Document doc = null;
                try {
                    doc = currentPage().currentDocument();
                } catch (Exception e) {
                }
                ImageDecoder.release(1, doc);
                ImageDecoder.release(2, null);
                ImageCache.clearAll();
                Settings.collectGarbage();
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
                    PageHost entry = (PageHost) this.entries.elementAt(i);
                    indices[0][i] = i;
                    indices[1][i] = entry.documents.size();
                }
                int[] order = Util.sort(indices)[0];
                for (int j = 0; j < order.length; ++j) {
                    PageHost entry;
                    if ((entry = (PageHost) this.entries.elementAt(order[j])) == null)
                        continue;
                    if (result = entry.releaseMemory(key, cycle))
                        break;
                }
                break;
            }
            case 2: {
                this.freeMemory();
                Document.registry.clear();
                Settings.collectGarbage();
                break;
            }
            }
            if (result) {
                return result;
            }
            // This both records the outcome and ends the run as soon as the shortage is gone. A
            // true result skips the back-off below.
            if (result = !Settings.getInstance().lacksMemory(key)) {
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
        return this.checkAndRun(131072);
    }

    /** Maps the key through Permissions unless the mapping does not apply. */
    private int resolveMode(int key) {
        // The key is returned unchanged while ModeManager is showing. It is also returned
        // unchanged when Permissions is enabled and the key is unmapped, an overlay is present, or
        // the connection state is 0. Only in the remaining cases is it mapped.
        int result;
        result = key;
        if ((!ModeManager.isShowing() &&
            !ModeManager.isShowing() ?
            !(Permissions.isEnabled() && (!KeyMapper.isMapped(key) || hasOverlay() || this.connection.state == 0)) :
            false)) {
            result = Permissions.mapKey(key);
        }
        return result;
    }

    /** Handle command event */
    private void handleCommand(int cmd, Object value) {
        // Each command acts by ModeManager mode: 2 goes to the suggestion panel, 1 to browserView,
        // 0 to the text input. Command 0 expects a String value, and commands 3 and 4 expect a
        // Boolean. Other command numbers are ignored.
        switch (cmd) {
        case 0: {
            String text = (String) value;
            if (ModeManager.getInstance().mode == 2) {
                SuggestionPanel.getInstance().setText(text);
            } else if (ModeManager.getInstance().mode == 1) {
                if (this.browserView != null) {
                    this.browserView.setText(text);
                }
            } else {
                this.refresh(2359418);
            }
            return;
        }
        case 1:
            if (ModeManager.getInstance().mode == 2) {
                String query = SuggestionPanel.getInstance().text;
                SuggestionPanel.getInstance().reset();
                SuggestionPanel.getInstance().navigate(query, 0);
            } else if (ModeManager.getInstance().mode == 1) {
                if (this.browserView != null) {
                    if (DeviceInfo.isShown()) {
                        DeviceInfo.getInstance().close();
                    } else {
                        this.browserView.move((byte) 1);
                    }
                }
            } else if (ModeManager.getInstance().mode == 0) {
                String inputText = ModeManager.getInstance().getText();
                ModeManager.getInstance().clear();
                this.appendText(inputText);
            }
            this.refresh(2359418);
            return;
        case 2:
            if (ModeManager.getInstance().mode == 2) {
                SuggestionPanel.getInstance().reset();
            } else if (ModeManager.getInstance().mode == 1) {
                if (this.browserView != null) {
                    this.browserView.close();
                    this.browserView = null;
                }
                currentPage().currentDocument().changeCount++;
            } else if (ModeManager.getInstance().mode == 0) {
                ModeManager.getInstance().clear();
            }
            currentPage().currentDocument().changeCount++;
            this.refresh(2359418);
            return;
        case 3: {
            boolean show = (Boolean) value;
            if (ModeManager.getInstance().mode == 2) {
                SuggestionPanel.getInstance().show(show);
            } else if (ModeManager.getInstance().mode == 1) {
                if (this.browserView != null) {
                    this.browserView.move(
                        show ? (byte) -1 : (byte) 1);
                }
            } else if (ModeManager.getInstance().mode == 0) {
                String content = ModeManager.getInstance().getText();
                this.appendText(content);
                ModeManager.getInstance().clear();
                this.refresh(2359418);
            }
            return;
        }
        // Command 4 keeps the cursor visible while the input area is shown (value true) and undoes
        // that when it hides (value false). It acts only in mode 0, and value must be a non-null
        // Boolean.
        case 4: {
            if (ModeManager.getInstance().mode == 0) {
                boolean add = (Boolean) value;
                Document doc = currentPage().currentDocument();
                if (add) {
                    int[] topInfo = cursorPosition(doc);
                    int threshold = ModeManager.getInstance().getInputHeight();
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
                            doc.scrollY + doc.visibleHeight -
                            this.scrollDelta <= doc.contentHeight;
                        if (this.scrollAtTop) {
                            doc.scrollBy(0, -this.scrollDelta, false);
                        } else {
                            this.savedScroll = this.viewHeight;
                            this.viewHeight = (short) (this.getHeight() - 184);
                            this.relayout(true);
                            doc.scrollBy(0,
                                -this.scrollDelta - 20,
                                false);
                        }
                        this.refresh(2359418);
                    }
                } else if (this.scrollDelta < 0) {
                    if (this.scrollAtTop) {
                        doc.scrollBy(0, this.scrollDelta, false);
                    } else {
                        this.viewHeight = (short) this.savedScroll;
                        this.relayout(true);
                        doc.scrollBy(0,
                            this.scrollDelta + 20,
                            false);
                    }
                    this.scrollAtTop = true;
                    this.refresh(2359418);
                    this.scrollDelta = 0;
                }
            }
            return;
        }
        case 7:
            if (ModeManager.getInstance().mode == 2) {
                SuggestionPanel.getInstance().navigate(
                    ModeManager.getInstance().getText(), 1);
                SuggestionPanel.getInstance().reset();
            } else if (ModeManager.getInstance().mode == 1 &&
                this.browserView != null) {
                this.browserView.move((byte) -1);
            }
        }
    }

    /** Handle key event */
    public final void onKeyAction(int key, int modifier) {
        // Modifiers 0 and 1 forward the key as given. Modifier 2 forwards pendingIndex instead of
        // the key, and redraws unless viewMode is 2. Any other modifier is ignored.
        ModeManager manager;
        switch (modifier) {
        case 0:
            this.dispatchKey(key, modifier);
            manager = ModeManager.getInstance();
            break;
        case 1:
            this.dispatchKey(key, modifier);
            manager = ModeManager.getInstance();
            break;
        case 2:
            if (this.viewMode == 2) {
                this.dispatchKey(key, 2);
            } else {
                this.dispatchKey(key, 2);
                this.invalidate(2359418);
            }
            manager = ModeManager.getInstance();
            key = this.pendingIndex;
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
        Document doc = currentPage().currentDocument();
        if (this.activePage != null) {
            doc = this.activePage.currentDocument();
        }
        doc.insertText(text.toCharArray());
        doc.changeCount++;
    }
}
