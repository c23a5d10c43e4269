package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener {
    public Vector history = new Vector<>(3);
    public byte mode = 0;
    public WebClient webClient = null;
    public Display display = null;
    public byte activeIndex = -1;
    public Vector entries = new Vector<>(4);
    public static byte activeKey = -1;
    private int counter = 0;
    public byte flags2;
    public static byte flags3 = 0;
    public static int[] colorTable = null;
    public static int[] heights = null;
    public static byte focusState = 0;
    public static byte loadState = 0;
    public static byte menuMode = 0;
    public Menu popupMenu = null;
    public Vector commands = null;
    public byte[] data = null;
    public static String pendingText = "";
    public Hashtable settings = null;
    public int iconCount = 0;
    public short flags = 0;
    public static long startTime;
    public Command2 cancelButton = new Command2(ResourceCache.getString(328), (short) -1);
    public Command2 rightKey;
    public Command2 backButton2;
    public Command openCommand;
    private Command formOkCommand;
    public Command exitCommand;
    public Command copyCommand;
    public Command clearTextCommand;
    public Command backCommand3;
    private Command cancelCommand3;
    private static char[][] charTable = null;
    public Stack navStack = new Stack<>();
    public static String cookieHeader = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String cookieHeader2 = "";
    public static String lastUrlText = "";
    public static String currentUrl = "";
    public static String lastHostText = "";
    public static String lastPathText = "";
    public static boolean secureMode = false;
    public static String agentName = "UCBrowser";
    public static String defaultLanguage = "en-us";
    public static boolean enableCache = true;
    public byte displayMode = 2;

    private void addFavorite() {
        BookmarkScreen bookmarkScreen;
        HtmlPage currentItem = getCurrentTab().getCurrentItem();
        int byKey = currentItem.getFlags() == 1 ? 4 : 0;
        String label = currentItem.getLabel();
        String url = currentItem.url;

        if (!StringUtil.isBlank(url)) {
            HtmlPage favoritePage = HtmlPage.create();
            favoritePage.setType(1);
            setFlag(favoritePage, null, null);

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
        BrowserTab currentTab = getCurrentTab();
        if (currentTab.isNested()) {
            return;
        }

        HtmlPage page = currentItem;
        if ((page != null) && (page.attributes != null) && !page.hasFlag(14) && !page.hasFlag(21)) {
            BrowserTab.saveScroll(currentItem);
            page.deadline = StringUtil.setFlag(page.deadline, 2);
            page.setFlag(9);
            Cancelable task = new Cancelable(this, currentTab, page, page.url, 0, null, null, null, null, null, page.getFlags(), null, 0);
            currentTab.setPendingTask(task);
            task.start();
        }
    }

    private void reloadCurrentPage() {
        startTask(getCurrentTab().getCurrentItem());
    }

    private final void openFullImage(int size) {
        String url = getCurrentTab().getCurrentItem().getUrl();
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

        startRequest(elementInfo, NavigationController.newFormInfoAt(getCurrentTab(), 3, page));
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
                navigate("u:cc", 0, 0, obtainTab((byte) 1, null, (byte) 0));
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
                NavLinkList.getInstance().flush();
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
    }

    private static void refreshNetworkStatus() {
        boolean canWifi = Device.isSupported() && Settings.wifiOnly && !WebClient.browser.getCurrentTab().isBusy() && !isRtlLocale();
        SearchService.getInstance().setEnabled(canWifi);
    }

    /**
     * 判断默认语言是否是从右往左书写
     */
    public static final boolean isRtlLocale() {
        boolean lang = false;
        String property = System.getProperty("microedition.locale");
        if (StringUtil.hasText(property)) {
            lang = StringUtil.contains(property, "ar") || StringUtil.contains(property, "fa");
        }

        return lang;
    }


    /**
     * 显示可编辑选中文本或页面文本的表单。
     */
    private final void showUrlForm() {
        final Form form = new Form(ResourceCache.getString(56));

        String selectedText = SelectionController.getInstance().getSelectedText();
        if (StringUtil.isEmpty(selectedText)) {
            selectedText = getCurrentTab().getCurrentItem().getText();
        }

        String s = StringUtil.isEmpty(selectedText) ? "" : selectedText;
        if (s.length() > 1024) {
            s = s.substring(0, 1023);
        }
        TextField url = new TextField("", s, 1024, TextField.ANY);

        form.append(url);
        form.addCommand(formOkCommand);
        form.addCommand(backCommand3);
        form.addCommand(exitCommand);
        form.addCommand(copyCommand);
        form.addCommand(clearTextCommand);
        form.addCommand(cancelCommand3);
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
        setRefreshing(true);

        updateSoftKeys();

        requestRepaint(2359418);
    }

    public final void navigateTo(String s) {
        navigateWithFlags(s, 0);
    }

    public final void navigateWithFlags(String url, int flags) {
        navigate(url, flags, 0, getCurrentTab());
    }

    public final void navigate(String url, int flags, int method, BrowserTab tab) {
        BrowserTab nc = tab;
        Object[] elementInfo = NavigationController.newElementInfoFromNames(url, flags);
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

        markState(131072);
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
            page[0] = NavigationController.newElementInfo(page[0], targetUrl, from != null && from.isSecure(), (byte) nextFlag);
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
                nc.listener = task;
            }

            if (from != null && from.hasFlag(12)) {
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

        if (!StringUtil.isJarOrJadUrl(url)) {
            return true;
        } else if (handleTelUrl(url)) {//拨打电话
            return true;
        } else if (tryPlayRtsp(url)) {// RTSP视频
            return true;
        } else if (handleOtherScheme(url)) {
            return true;
        }
        if ((reload != 2) && handlePausedCommand(nextFlag, url, nc)) {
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
                String[] urls = BookmarkScreen.favoriteList();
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
                handleDwCommand(getCurrentTab(), url);
            } else if (url.startsWith("ext:uc_dw_batch:")) {
                // 批量下载
                handleBatchDownload(getCurrentTab(), url);
            } else if (url.equals("ext:refresh")) {
                reloadCurrentPage();
            } else if (url.equals("ext:close_window")) {
                // 关闭窗口
                closeWindow();
                updateView();
            } else if (url != null && url.startsWith("ext:web_share")) {
                String shareUrl = url.substring("ext:web_share".length());
                if (shareUrl.startsWith(":")) {
                    shareUrl = shareUrl.substring(1);
                }
                executeAction((byte) 31, (byte) -128, shareUrl);
            } else if (url.equals("ext:manager_theme")) {
                closeWindow();
                runAction((byte) 6);
            } else if (url.equals("ext:clear_history")) {
                closeWindow();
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
                closeWindow();
                applyFeedback(2359418);
                runAction((byte) 95);
            } else if (url.equals("ext:help_page")) {
                closeWindow();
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
                    Cancelable.mark((Object) fxfsType, 1);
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
                    BrowserTab tab = nc != null ? nc : getCurrentTab();

                    if (!(pageName != null && new StringBuffer().append("ext:lp:").append(pageName).toString().equals(tab.getCurrentItem().url) && (hashIndex > 0))) {
                        p = findPageByName(pageName);
                        if (p == null) {
                            p = createLocalPage(pageName);
                        }
                    }
                    if (p != null) {
                        tab.setItem(p);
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
                    openExternal(url.substring("ext:cp:".length(), url.length()), this);
                } else if (url.startsWith("ext:sms")) {
                    String phoneSmsBody = url.substring(8);
                    String[] body = new String[3];

                    String[] sia = StringUtil.split(phoneSmsBody, "|");
                    body[1] = sia.length > 0 && sia[0] != null ? sia[0] : "";
                    body[0] = sia.length > 1 && sia[1] != null ? sia[1] : "";
                    body[2] = sia.length > 2 && sia[2] != null ? sia[2] : "";

                    executeAction((byte) 41, (byte) -128, body);
                } else if (url.startsWith("ext:wo:")) {
                    if (isWapSession()) {
                        closeWindow();
                    }// if
                    url = url.substring(("ext:wo:").length());
                    openWapPage(url);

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

                    attrs[0] = StringUtil.hasText(cancelUrl1) ? StringUtil.resolveUrl(from.parsedUrl, cancelUrl1) : url3;
                    final Object[] attrsCopy = new Object[attrs.length];
                    System.arraycopy(attrs, 0, attrsCopy, 0, attrsCopy.length);


                    attrsCopy[0] = StringUtil.hasText(cancelUrl2) ? StringUtil.resolveUrl(from.parsedUrl, cancelUrl2)
                            : url4 == null ? null : url3;

                    showPrompt(title, cancelLabel1, new Object[]{attrs, optionInts, url4}, cancelLabel2, new Object[]{attrsCopy, optionInts, method});

                } else if (url.startsWith("ext:fresh_us_data")) {
                    if (NaviCache.isTrustedHost(nc.getCurrentItem().url)) {
                        buildCommandMenu((byte) -56, (byte) -1, null);
                    }

                } else if (url.startsWith("ext:add_favorite")) {
                    addFavorite();
                } else if (url.startsWith("ext:dwo_new:")) {
                    goBack2();
                    Downloader downloader = Downloader.instance;
                    downloader.setTask(url);
                    downloader.open();
                } else if (url.startsWith("ext:dwlist_offline")) {
                    closeWindow();
                    goBack2();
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
        boolean hasFormUrl = url != null && StringUtil.hasText(formUrl);
        if (postAttributes == null && hasFormUrl == false && style != -1) {
            if (!nc.getCurrentItem().hasFlagsSet()) {
                if (handleInTab(url, nc)) {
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
                callNumber(serviceNum);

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
            handleRtspUrl(urlParam);
            return true;
        } else {
            return false;
        }
    }
}
