package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener {

    public Command2 goBackCommand = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 fallbackKey = new Command2(ResourceCache.getString(322), (short) -88);
    public Command2 backCommand2;
    public Command2 addCommand;
    public Command2 dismissKey;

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

    public BrowserTab activePage;
    public static String agentName = "NovaSurf";
    public static String defaultLanguage = "en-us";
    public static String channelCode = "GJ";

    public SearchPanel browserView;
    public HitArea connection;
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
            BrowserTab pg = currentPage();
            HtmlPage doc2;
            (doc2 = HtmlPage.create()).setType(1);
            doc2.setAction("ext:sms");
            doc2.open();
            doc2.beginContent();
            doc2.setTitle(ResourceCache.getString(64));
            int formIdx2 = doc2.addForm(StringUtil.toBytes("ext:sms"), 0, 0, null, null);
            doc2.addText(ResourceCache.getString(60));
            doc2.newLine();
            doc2.addInput(formIdx2, "ext:num", null, number, null, activeKey, 1,
                25, -1, 1, 4, false);
            doc2.addText(ResourceCache.getString(61));
            doc2.newLine();
            doc2.addInput(formIdx2, "txt", null, message, null, activeKey, 4,
                1024, -1, 2, 1, false);
            // The hidden url field is added only for a non-empty url.
            if (StringUtil.notEmpty(url))
                doc2.addHidden(StringUtil.toBytes("url"), null,
                    StringUtil.toBytes(url), formIdx2);
            doc2.addSubmit(formIdx2, "send", ResourceCache.getString(62), activeKey);
            doc2.newLine();
            doc2.addText(ResourceCache.getString(65));
            doc2.newLine();
            doc2.addText(ResourceCache.getString(126));
            doc2.endSection();
            doc2.finish();
            pg.show(doc2);
            this.setSoftKeys(this.goBackCommand, this.backCommand2);
            ((BaseScreen)this).invalidate(2359418);
        } catch (Exception e) {
        }
    }

    /** Builds the settings page into the given document. */
    private final void buildSettingsMenu(HtmlPage doc) {
        // Each select's option value is its index as a decimal string, and an option is
        // preselected when the stored setting equals that index. Any exception ends the build
        // silently and leaves the page as far as it got.
        try {
            doc.clear();
            // Despite its name, labelWidth is one text line plus 4. With a font height of 16 it is
            // 20, and the classify field below gets three times that, 60.
            int labelWidth = StringUtil.fontHeight(doc.font);
            labelWidth += 4;
            int inputWidth = doc.width - 6;
            doc.open();
            doc.setTitle(ResourceCache.getString(217));
            this.getPreferences();
            NaviCache.addHeader(doc, ResourceCache.getString(285), 1);
            doc.beginLink("ext:manager_theme", null);
            doc.addText(ResourceCache.getString(431));
            doc.endLink();
            doc.newLine();
            doc.addText(ResourceCache.getString(309));
            doc.newLine();
            byte[] cursorKey = StringUtil.toBytes("33");
            doc.beginSelect(0, cursorKey, cursorKey, inputWidth, labelWidth, false, false, false);
            String[] cursorLabels = {ResourceCache.getString(310), ResourceCache.getString(311)};
            for (int option = 0; option < 2; option++) {
                doc.addOption(0, StringUtil.toBytes(cursorLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.cursorMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ResourceCache.getString(198));
            doc.newLine();
            byte[] scrollKey = StringUtil.toBytes("1");
            doc.beginSelect(0, scrollKey, scrollKey, inputWidth, labelWidth, false, false, false);
            String[] scrollLabels = {ResourceCache.getString(199), ResourceCache.getString(200), ResourceCache.getString(201)};
            for (int option = 0; option < 3; option++) {
                doc.addOption(0, StringUtil.toBytes(scrollLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.scrollMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ResourceCache.getString(389));
            doc.newLine();
            byte[] inputKey = StringUtil.toBytes("36");
            doc.beginSelect(0, inputKey, inputKey, inputWidth, labelWidth, false, false, false);
            String[] inputLabels = {ResourceCache.getString(390), ResourceCache.getString(391), ResourceCache.getString(392),
                ResourceCache.getString(393), ResourceCache.getString(394)};
            for (int option = 0; option < inputLabels.length; option++) {
                doc.addOption(0, StringUtil.toBytes(inputLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.inputMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ResourceCache.getString(211));
            doc.newLine();
            byte[] imageKey = StringUtil.toBytes("2");
            doc.beginSelect(0, imageKey, imageKey, inputWidth, labelWidth, false, false, false);
            String[] imageLabels = {ResourceCache.getString(220), "8K", "15K", "25K", "50K", "100K", "200K",
                "Handler Segment"};
            for (int option = 0; option < 8; option++) {
                doc.addOption(0, StringUtil.toBytes(imageLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.imageQuality == option);
            }
            doc.endSelect(0);
            doc.newLine();
            doc.addText(ResourceCache.getString(202));
            doc.newLine();
            byte[] displayKey = StringUtil.toBytes("3");
            doc.beginSelect(0, displayKey, displayKey, inputWidth, labelWidth, false, false, false);
            String[] displayLabels = {ResourceCache.getString(203), ResourceCache.getString(204), ResourceCache.getString(205),
                ResourceCache.getString(206), ResourceCache.getString(207)};
            for (int option = 0; option < 5; option++) {
                doc.addOption(0, StringUtil.toBytes(displayLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.imageDisplay == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] imageUrlKey = StringUtil.toBytes("6");
            doc.addCheckbox(0, imageUrlKey, imageUrlKey, imageUrlKey, 18, 18,
                Settings.showImageUrl, false, false, false);
            doc.addText(ResourceCache.getString(216));
            doc.newLine();
            byte[] autoBrowseKey = StringUtil.toBytes("7");
            doc.addCheckbox(0, autoBrowseKey, autoBrowseKey, autoBrowseKey, 18, 18,
                Settings.autoBrowse == 1, false, false, false);
            doc.addText(ResourceCache.getString(227));
            doc.newLine();
            // The priority select appears only while the download manager is available.
            if (NavLinkList.getInstance().isAvailable()) {
                doc.addText(ResourceCache.getString(243));
                doc.newLine();
                byte[] priorityKey = StringUtil.toBytes("10");
                doc.beginSelect(0, priorityKey, priorityKey, inputWidth, labelWidth, false, false, false);
                String[] priorityLabels = {ResourceCache.getString(244), ResourceCache.getString(245)};
                for (int option = 0; option <= 1; option++) {
                    // Download priority is stored as 1 or 2, one more than the option index.
                    doc.addOption(0, StringUtil.toBytes(priorityLabels[option]), String.valueOf(option + 1).getBytes(), null,
                        Settings.downloadPriority == option + 1);
                }
                doc.endSelect(0);
                doc.newLine();
            }
            doc.addText(ResourceCache.getString(434));
            doc.newLine();
            byte[] permissionKey = StringUtil.toBytes("34");
            doc.beginSelect(0, permissionKey, permissionKey, inputWidth, labelWidth, false, false, false);
            String[] permissionLabels = {ResourceCache.getString(436), ResourceCache.getString(435)};
            for (int option = 0; option < 2; option++) {
                doc.addOption(0, StringUtil.toBytes(permissionLabels[option]), String.valueOf(option).getBytes(), null,
                    InputHandler.getWapPermission() == option);
            }
            doc.endSelect(0);
            doc.newLine();
            if (Device.supportsPermissionLevels()) {
                doc.addText(ResourceCache.getString(476));
                doc.newLine();
                byte[] levelKey = StringUtil.toBytes("37");
                doc.beginSelect(0, levelKey, levelKey, inputWidth, labelWidth, false, false, false);
                String[] levelLabels = {ResourceCache.getString(477), ResourceCache.getString(478), ResourceCache.getString(479)};
                for (int option = 0; option < levelLabels.length; option++) {
                    doc.addOption(0, StringUtil.toBytes(levelLabels[option]), String.valueOf(option).getBytes(), null,
                        InputHandler.permissionLevel == option);
                }
                doc.endSelect(0);
                doc.newLine();
            }
            doc.endSection();
            this.getPreferences();
            NaviCache.addHeader(doc, ResourceCache.getString(286), 1);
            doc.addText(ResourceCache.getString(219));
            doc.newLine();
            byte[] browseModeKey = StringUtil.toBytes("14");
            doc.beginSelect(0, browseModeKey, browseModeKey, inputWidth, labelWidth, false, false, false);
            String[] browseModeLabels = {"", ResourceCache.getString(471), ResourceCache.getString(472), "Handler UA"};
            // The loop starts at 1, so the empty first label is never shown and the stored browse
            // modes are 1 to 3.
            for (int option = 1; option < browseModeLabels.length; option++) {
                doc.addOption(0, StringUtil.toBytes(browseModeLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.browseMode == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] gprsKey = StringUtil.toBytes("15");
            doc.addCheckbox(0, gprsKey, gprsKey, gprsKey, 18, 18,
                Settings.gprsOptimize != 0, false, false, false);
            doc.addText(ResourceCache.getString(222));
            doc.newLine();
            byte[] altTextKey = StringUtil.toBytes("16");
            doc.addTextField(0, altTextKey, altTextKey,
                StringUtil.toBytes(StringUtil.isEmpty(Settings.altText) ? ResourceCache.getString(248) : Settings.altText), null,
                inputWidth, labelWidth, 64, 1, 1, 0);
            doc.addText(ResourceCache.getString(249));
            doc.newLine();
            Style hintStyle;
            (hintStyle = new Style()).set(4, 16711680, (byte) 17);
            doc.setStyle(hintStyle);
            doc.addText(ResourceCache.getString(250));
            doc.newLine();
            doc.addText(ResourceCache.getString(251));
            doc.newLine();
            byte[] classifyKey = StringUtil.toBytes("17");
            doc.addTextField(0, classifyKey, classifyKey,
                StringUtil.toBytes(StringUtil.isEmpty(Settings.classifyText) ? ResourceCache.getString(252) : Settings.classifyText),
                null, inputWidth, labelWidth * 3, 1024, 2, 1, 0);
            doc.addText(ResourceCache.getString(253));
            doc.newLine();
            doc.setStyle(hintStyle);
            doc.addText(ResourceCache.getString(254));
            doc.newLine();
            if (Device.supportsBlockSize()) {
                doc.addText(ResourceCache.getString(212));
                doc.newLine();
                byte[] blockKey = StringUtil.toBytes("18");
                doc.beginSelect(0, blockKey, blockKey, inputWidth, labelWidth, false, false, false);
                String[] sizeLabels = {"10K", "50K", "100K", "300K", "600K",
                    "1M", "2M", "5M", "Handler Block"};
                // Out-of-range stored values fall back to the second entry
                byte displaySize = Settings.blockSize % sizeLabels.length == Settings.blockSize
                    ? Settings.blockSize : (byte) 1;
                for (int option = 0; option < sizeLabels.length; option++) {
                    doc.addOption(0, StringUtil.toBytes(sizeLabels[option]), String.valueOf(option).getBytes(), null,
                        displaySize == option);
                }
                doc.endSelect(0);
                doc.newLine();
            }
            byte[] popupKey = StringUtil.toBytes("20");
            doc.addCheckbox(0, popupKey, popupKey, popupKey, 18, 18,
                Settings.popupLinkUri == 1, false, false, false);
            doc.addText(ResourceCache.getString(221));
            doc.newLine();
            doc.endSection();
            this.getPreferences();
            NaviCache.addHeader(doc, ResourceCache.getString(287), 1);
            byte[] startPageKey = StringUtil.toBytes("22");
            doc.addCheckbox(0, startPageKey, startPageKey, startPageKey, 18, 18,
                Settings.isStartPageMode(), false, false, false);
            doc.addText(ResourceCache.getString(214));
            doc.newLine();
            doc.addText(ResourceCache.getString(223));
            doc.newLine();
            byte[] layoutKey = StringUtil.toBytes("23");
            doc.beginSelect(0, layoutKey, layoutKey, inputWidth, labelWidth, false, false, false);
            String[] layoutLabels = {ResourceCache.getString(224), ResourceCache.getString(225)};
            for (int option = 0; option < 2; option++) {
                doc.addOption(0, StringUtil.toBytes(layoutLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.keyboardLayout == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] lineSpaceKey = StringUtil.toBytes("24");
            doc.addCheckbox(0, lineSpaceKey, lineSpaceKey, lineSpaceKey, 18, 18,
                Settings.freeLineSpace, false, false, false);
            doc.addText(ResourceCache.getString(215));
            doc.newLine();
            byte[] animationKey = StringUtil.toBytes("25");
            // The checkbox shows the inverse of noAnimation.
            doc.addCheckbox(0, animationKey, animationKey, animationKey, 18, 18,
                !Settings.noAnimation, false, false, false);
            doc.addText(ResourceCache.getString(491));
            doc.newLine();
            // The news option is offered only when permission levels are unsupported and news is
            // supported.
            if (!Device.supportsPermissionLevels() && Device.supportsNews()) {
                byte[] newsKey = StringUtil.toBytes("26");
                doc.addCheckbox(0, newsKey, newsKey, newsKey, 18, 18,
                    Settings.readNews, false, false, false);
                doc.addText(ResourceCache.getString(226));
                doc.newLine();
            }
            byte[] tipsKey = StringUtil.toBytes("27");
            doc.addCheckbox(0, tipsKey, tipsKey, tipsKey, 18, 18,
                Settings.readTips, false, false, false);
            doc.addText(ResourceCache.getString(228));
            doc.newLine();
            doc.endSection();
            this.getPreferences();
            NaviCache.addHeader(doc, ResourceCache.getString(229), 1);
            doc.newLine();
            doc.addText(ResourceCache.getString(230));
            doc.newLine();
            byte[] skinKey = StringUtil.toBytes("28");
            doc.beginSelect(0, skinKey, skinKey, inputWidth, labelWidth, false, false, false);
            String[] skinLabels = {ResourceCache.getString(231), ResourceCache.getString(232), ResourceCache.getString(233)};
            for (int option = 0; option < 3; option++) {
                doc.addOption(0, StringUtil.toBytes(skinLabels[option]), String.valueOf(option).getBytes(), null,
                    Settings.skin == option);
            }
            doc.endSelect(0);
            doc.newLine();
            byte[] uiToggleKey = StringUtil.toBytes("31");
            doc.addCheckbox(0, uiToggleKey, uiToggleKey, uiToggleKey, 18, 18,
                Settings.uiToggle, false, false, false);
            doc.addText(ResourceCache.getString(242));
            doc.newLine();
            doc.endSection();
            this.getPreferences();
            NaviCache.addHeader(doc, ResourceCache.getString(234), 1);
            Style languageStyle;
            (languageStyle = new Style()).set(4, 16711680, (byte) 17);
            doc.setStyle(languageStyle);
            doc.addText(ResourceCache.getString(235));
            doc.newLine();
            byte[] languageKey = StringUtil.toBytes("35");
            doc.beginSelect(0, languageKey, languageKey, inputWidth, labelWidth, false, false, false);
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
                    doc.addOption(0, StringUtil.toBytes(langEng), langIso.getBytes(), null,
                        StringUtil.notEmpty(Settings.language) ?
                            StringUtil.matches(langIso, Settings.language) :
                            StringUtil.matches(langIso,
                                BrowserScreen2.defaultLanguage));
                }
            } else
                doc.addOption(0, StringUtil.toBytes("English"), null, null, true);
            doc.endSelect(0);
            doc.newLine();
            doc.endSection();
            doc.beginLink("ext:help_page", null);
            doc.addText(ResourceCache.getString(2));
            doc.endLink();
            doc.newLine();
            doc.beginLink("ext:feed_back", null);
            doc.addText(ResourceCache.getString(320));
            doc.endLink();
            doc.newLine();
            doc.beginLink("ext:clear_data", null);
            doc.addText(ResourceCache.getString(284));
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
            doc.addText(ResourceCache.getString(283));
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
            StringUtil.isInternal(urlStr) || urlStr.startsWith("http://command/command="))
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
            StringUtil.isEmpty(titleStr2 = title) ? urlStr : titleStr2;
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
            if (Device.exitAfterRequest()) {
                screen.destroyApp();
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
        if (quietMode == 0) {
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
            String ua = currentPage().currentDocument().url;
            BrowserScreen2 screen = this;
            StringBuffer buf;
            (buf = new StringBuffer()).append(StringUtil.isEmpty(ua) ? "http://wap.nova.example" : ua).append(' ').append("(Nova Surf)");
            screen.sendSms(null, buf.toString(), null);
        }
    }

    /** Navigate to startup page */
    public final void goStartPage() {
        BrowserTab page;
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
        if (Device.getInstance().lacksMemory(key)) {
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
                    doc = currentPage().currentDocument();
                } catch (Exception e) {
                }
                ObjectCache.release(1, doc);
                ObjectCache.release(2, null);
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
                    indices[1][i] = entry.documents.size();
                }
                int[] order = StringUtil.sort(indices)[0];
                for (int j = 0; j < order.length; ++j) {
                    BrowserTab entry;
                    if ((entry = (BrowserTab) this.entries.elementAt(order[j])) == null)
                        continue;
                    if (result = entry.releaseMemory(key, cycle))
                        break;
                }
                break;
            }
            case 2: {
                this.freeMemory();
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
            if (result = !Device.getInstance().lacksMemory(key)) {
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

    /** Maps the key through InputHandler unless the mapping does not apply. */
    private int resolveMode(int key) {
        // The key is returned unchanged while InputQueue is showing. It is also returned
        // unchanged when InputHandler is enabled and the key is unmapped, an overlay is present, or
        // the connection state is 0. Only in the remaining cases is it mapped.
        int result;
        result = key;
        if ((!InputQueue.isShowing() &&
            !InputQueue.isShowing() ?
            !(InputHandler.isEnabled() && (!KeyCodes.isMapped(key) || hasOverlay() || this.connection.state == 0)) :
            false)) {
            result = InputHandler.mapKey(key);
        }
        return result;
    }

    /** Handle command event */
    private void handleCommand(int cmd, Object value) {
        // Each command acts by InputQueue mode: 2 goes to the suggestion panel, 1 to browserView,
        // 0 to the text input. Command 0 expects a String value, and commands 3 and 4 expect a
        // Boolean. Other command numbers are ignored.
        switch (cmd) {
        case 0: {
            String text = (String) value;
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().setText(text);
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.browserView != null) {
                    this.browserView.setText(text);
                }
            } else {
                this.refresh(2359418);
            }
            return;
        }
        case 1:
            if (InputQueue.getInstance().mode == 2) {
                String query = SuggestionPanel.getInstance().text;
                SuggestionPanel.getInstance().reset();
                SuggestionPanel.getInstance().navigate(query, 0);
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.browserView != null) {
                    if (DeviceInfo.isShown()) {
                        DeviceInfo.getInstance().close();
                    } else {
                        this.browserView.move((byte) 1);
                    }
                }
            } else if (InputQueue.getInstance().mode == 0) {
                String inputText = InputQueue.getInstance().getText();
                InputQueue.getInstance().clear();
                this.appendText(inputText);
            }
            this.refresh(2359418);
            return;
        case 2:
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().reset();
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.browserView != null) {
                    this.browserView.close();
                    this.browserView = null;
                }
                currentPage().currentDocument().changeCount++;
            } else if (InputQueue.getInstance().mode == 0) {
                InputQueue.getInstance().clear();
            }
            currentPage().currentDocument().changeCount++;
            this.refresh(2359418);
            return;
        case 3: {
            boolean show = (Boolean) value;
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().show(show);
            } else if (InputQueue.getInstance().mode == 1) {
                if (this.browserView != null) {
                    this.browserView.move(
                        show ? (byte) -1 : (byte) 1);
                }
            } else if (InputQueue.getInstance().mode == 0) {
                String content = InputQueue.getInstance().getText();
                this.appendText(content);
                InputQueue.getInstance().clear();
                this.refresh(2359418);
            }
            return;
        }
        // Command 4 keeps the cursor visible while the input area is shown (value true) and undoes
        // that when it hides (value false). It acts only in mode 0, and value must be a non-null
        // Boolean.
        case 4: {
            if (InputQueue.getInstance().mode == 0) {
                boolean add = (Boolean) value;
                HtmlPage doc = currentPage().currentDocument();
                if (add) {
                    int[] topInfo = cursorPosition(doc);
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
            if (InputQueue.getInstance().mode == 2) {
                SuggestionPanel.getInstance().navigate(
                    InputQueue.getInstance().getText(), 1);
                SuggestionPanel.getInstance().reset();
            } else if (InputQueue.getInstance().mode == 1 &&
                this.browserView != null) {
                this.browserView.move((byte) -1);
            }
        }
    }

    /** Handle key event */
    public final void onKeyAction(int key, int modifier) {
        // Modifiers 0 and 1 forward the key as given. Modifier 2 forwards pendingIndex instead of
        // the key, and redraws unless viewMode is 2. Any other modifier is ignored.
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
            if (this.viewMode == 2) {
                this.dispatchKey(key, 2);
            } else {
                this.dispatchKey(key, 2);
                this.invalidate(2359418);
            }
            manager = InputQueue.getInstance();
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
        HtmlPage doc = currentPage().currentDocument();
        if (this.activePage != null) {
            doc = this.activePage.currentDocument();
        }
        doc.insertText(text.toCharArray());
        doc.changeCount++;
    }
}
