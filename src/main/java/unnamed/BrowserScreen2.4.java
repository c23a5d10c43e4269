package unnamed;

import cn.uc.application.app.WebClient;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Screen that owns the browser tabs in entries, with activeIndex marking the current one, and
 * routes menu and list commands to the actions below. Most actions end with the same
 * refresh(2359418) call.
 */
public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener
{

    public Vector history = new Vector(3);

    public byte mode = 0;

    public WebClient webClient = null;
    public Display display = null;
    public byte activeIndex = -1;
    public Vector entries = new Vector(4);
    public static byte pendingState = -1;
    private int step = 0;
    public byte viewType;
    public static int[] colorTable = null;
    public static int[] altColorTable = null;
    public static byte screenState = 0;
    public static byte inputState = 0;
    public static byte drawState = 0;
    public static int backgroundColor = 16777215;
    private String defaultPageName;
    public Menu currentItem = null;
    public Menu focusItem = null;
    private Menu previousItem = null;
    public Vector commands = null;
    public byte[] rawData = null;
    public Stack backStack = new Stack();
    private static boolean initialized = false;
    public Hashtable cache = null;
    public Image[] icons = new Image[25];
    public int scrollX = 0;
    public int scrollY = 0;
    public static boolean optionEnabled = true;
    public static boolean displayEnabled = true;
    public static boolean busy = false;
    public static long lastTime;
    public Command2 returnCommand = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 returnCommandAlt = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 defaultCommand = new Command2(ResourceCache.getString(328), (short) -1);
    public Command2 optionCommand;
    public Command2 stopCommand = new Command2(ResourceCache.getString(322), (short) -88);
    public Command2 backCommand2;
    public Command2 menuCommand;
    public Command2 selectCommand;
    public Command2 linkCommand;
    public Command2 nextCommand;
    public Command2 prevCommand;
    private Command confirmCommand;
    public Command okCommand;
    public Command cancelCommand;
    public boolean loading = false;
    public boolean paused = false;
    private static char[][] charTable = null;
    public Stack dialogStack = new Stack();
    public BrowserTab pendingTab;
    private byte pageInfoState = -1;
    private Object pendingObject = null;
    public static int startCount;
    public static String clientId = "";
    public static String clientVersion = "";
    public static String clientChannel = "";
    public static String clientLanguage = "";
    public static String clientModel = "";
    public static String platform = "java";
    public static String platformProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String clientSerial = "";
    public static String clientExtra = "";
    public static String productName = "SampleBrowser";
    public static String productCode = "GJ";
    public static boolean firstLaunch = true;
    public SearchPanel extension;

    /**
     * Applies a submitted settings form. Fields arrive as parallel arrays: p[0][i] is the field
     * name and p[1][i] its value. A non-numeric value for a byte field throws
     * NumberFormatException out of this method before Settings.save runs.
     */
    private void applySettings(Object o)
    {
        BrowserTab tab = getCurrentTab();
        // With no argument the current tab's document is used, so a current tab must exist.
        HtmlPage doc = o == null ? tab.currentDocument() : (HtmlPage) o;
        boolean isReload = false;//设置是否需要重新载入页面
        if(doc != null)
        {
            String p[][] = doc.form.getFields();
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
                    Settings.fontSize = Byte.parseByte(p[1][index]);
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
                    Settings.scrollMode = Byte.parseByte(p[1][index]);
                else
                if("24".equals(p[0][index]))
                    Settings.smoothScroll = !p[1][index].equals("");
                else
                if("6".equals(p[0][index]))
                    Settings.showImages = !p[1][index].equals("");
                else
                if("7".equals(p[0][index]))
                    Settings.fullScreen = (byte)(p[1][index].equals("") ? 0 : 1);
                else
                if("ext:bh_bt".equals(p[0][index]))
                    Settings.tabCount = Byte.parseByte(p[1][index]);
                else
                if("14".equals(p[0][index]))
                    Settings.encoding = Byte.parseByte(p[1][index]);
                else
                if("12".equals(p[0][index]))
                    Settings.cacheSize = Byte.parseByte(p[1][index]);
                else
                if("20".equals(p[0][index]))
                    Settings.showStatusBar = (byte)(p[1][index].equals("") ? 0 : 1);
                else
                if("25".equals(p[0][index]))
                    Settings.urlBarHidden = p[1][index].equals("");
                else
                if("25".equals(p[0][index]))
                    Settings.urlBarHidden = p[1][index].equals("");
                else
                if("ext:bh_uz".equals(p[0][index]))
                    Settings.zoomEnabled = !p[1][index].equals("");
                else
                if("15".equals(p[0][index]))
                    Settings.searchMode = "15".equals(p[1][index]) ? (byte) 1 : (byte) 0;
                else
                if("16".equals(p[0][index]))
                    Settings.startUrl = ResourceCache.getString(248).equals(p[1][index]) ? "" : p[1][index];
                else
                if("17".equals(p[0][index]))
                    Settings.searchUrl = ResourceCache.getString(252).equals(p[1][index]) ? "" : p[1][index];
                else
                if("18".equals(p[0][index]))
                    Settings.homePageMode = Byte.parseByte(p[1][index]);
                else
                if("26".equals(p[0][index]))
                    Settings.keepShortcuts = !p[1][index].equals("");
                else
                if("27".equals(p[0][index]))
                    Settings.rotateScreen = !p[1][index].equals("");
                else
                if("29".equals(p[0][index]))
                    Settings.rareCharMode = Byte.parseByte(p[1][index]);
                else
                if("30".equals(p[0][index]))
                    Settings.keepCookies = !p[1][index].equals("");
                else
                if("31".equals(p[0][index]))
                    Settings.uploadCookies = !p[1][index].equals("");
                else
                if("10".equals(p[0][index]))
                {
                    // The download manager is flagged dirty only when the mode actually changes.
                    byte value = Byte.parseByte(p[1][index]);
                    if(value != Settings.downloadMode)
                    {
                        Settings.downloadMode = value;
                        NavLinkList.getInstance().setDirty(true);
                    }
                } else
                if("33".equals(p[0][index]))
                    Settings.layoutMode = Byte.parseByte(p[1][index]);
                else
                if("28".equals(p[0][index]))
                    Settings.orientation = Byte.parseByte(p[1][index]);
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
                            if(Settings.textUrl != null)
                                Settings.textUrl = null;
                        } else
                        {
                            Settings.textUrl = url;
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
            reset();
            resetAndRefresh();
            StringUtil.updateLayout();
        }

        showMessage(ResourceCache.getString(218), (Displayable) null);
        resetView();
        // The reload is limited to an image mode change, and it comes after resetView.
        if(isReload)
            reloadCurrent();
        refresh(2359418);
    }

    private void showZoomMenu()
    {
        BrowserTab tab = getCurrentTab();
        HtmlPage doc = tab.currentDocument();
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
            refresh(2359418);
        } else
        {
            setPageImage(tab, doc.getImageData(), doc.getUrl());
        }
    }

    private void selectModeNormal()
    {
        setViewMode((byte)0);
        refresh(2359418);
    }

    private void selectModeAlt()
    {
        setViewMode((byte)1);
        refresh(2359418);
    }

    private void closeOtherWindows()
    {
        if(entries.size() > 1)
        {
            // Walks from the last index down so that closing a tab does not shift the indices
            // still to be visited.
            for(int i = entries.size() - 1; i >= 0; i--)
                if(i != activeIndex)
                    closeTab(i);

        }
        refresh(2359418);
    }

    private void resetView2()
    {
        resetView();
        refresh(2359418);
    }

    private void showPageSetup()
    {
        openTab((byte)1, null, (byte)0);
        refresh(2359418);
    }

    private void goBack()
    {
        navigateBack();
        refresh(2359418);
    }

    private void goForward()
    {
        navigateForward();
        refresh(2359418);
    }

    private void saveOptionValue(Object obj)
    {
        ResourceCache.load(StringUtil.parseValue((String)obj));
        Settings.createOptionsPage();
        refresh(2359418);
    }

    private void openInputPrompt(Object obj)
    {
        openInputDialog(StringUtil.parseValue((String)obj), 31);
    }

    private void openSelectedLink()
    {
        openPage(Settings.createOptionsPage(), null, prevCommand);
    }

    private void saveImageFile()
    {
        try
        {
            HtmlPage doc = getCurrentTab().currentDocument();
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
            getCurrentTab().imageData = imageData;
            saveData(StringUtil.toBytes(ResourceCache.getString(565)), nameBytes, "ext:ds");
        }
        catch(Exception exception) { }
    }

    private void savePageFile()
    {
        try
        {
            BrowserTab tab = getCurrentTab();
            HtmlPage doc;
            if((doc = tab.currentDocument()) == null)
                return;
            byte folderBytes[] = StringUtil.toBytes(ResourceCache.getString(583));
            String s = doc.getTitle();
            if(StringUtil.isEmpty(s))
                s = defaultPageName;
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
            tab.data = doc;
            saveData(folderBytes, nameBytes, "ext:pagesave");
        }
        catch(Exception exception) { }
    }

    private void startDownload(HtmlPage doc)
    {
        String p[][];
        String s;
        p = doc.form.getFields();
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
        p = doc.form.getFields();
        s1 = NavigationController.lookupPair(p[0], p[1], "dwfn");
        if(StringUtil.isEmpty(s1))
        {
            showMessage(ResourceCache.getString(562), (Displayable) null);
            return;
        }
        // Saved pages get the ".uhtml" suffix appended to the entered name.
        s = StringUtil.appendSuffix(s1, ".uhtml");
        (new Downloader(this)).start(Downloader.PAGE, s, (HtmlPage)getTab(activeIndex).data);
    }

    public final void openSavedPage(String s)
    {
        String s1;
        // The saved-page path is joined to the "t:ppff" prefix with "|". The cache is reset before
        // the load starts.
        s1 = StringUtil.join("t:ppff", "|", s);
        StringUtil.resetCache();
        loadUrl(s1, 7);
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
                inputstream = file.openInputStream();
            ResponseStream responseStream = new ResponseStream(inputstream);
            datainputstream = new DataInputStream(responseStream);
            // The document is attached to the tab before reading, so the tab shows it even if
            // reading or layout throws part way.
            tab.setDocument(doc);
            doc.read(datainputstream);
            doc.layout();
            doc.finishLoading();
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
                file.close();
            updateState(131072);
        }
    }

    private void resetPageState()
    {
        BrowserTab tab;
        if((tab = getCurrentTab()) == null)
            return;
        tab.currentDocument().reset();
    }

    private final void sendToHandler(int i, Object obj)
    {
        BrowserTab tab = getCurrentTab();
        // The action code is narrowed to a byte, so values outside -128..127 wrap. For example,
        // 200 becomes -56.
        byte action = (byte)i;
        BaseScreen2 handler;
        // Panel tabs use the tab's own handler. Other tabs use their document's handler, and the
        // action is dropped when the document has none.
        if(tab.isPanel())
        {
            handler = tab.handler;
        } else
        {
            HtmlPage doc;
            if(!(doc = tab.currentDocument()).hasHandler())
                return;
            handler = doc.handler;
        }
        handler.handle(action, obj);
    }

    private void repaintWithAction()
    {
        BrowserTab tab;
        // Panel tabs are left alone. Only document tabs get the start form.
        if((tab = getCurrentTab()).isPanel())
            return;
        tab.showForm(createStartForm());
        refresh(2359418);
    }

    public final boolean initPlugins()
    {
        for(int i = 0; i < commands.size(); i++)
        {
            // Each element of commands is an Object[] with a HtmlPage at index 2. Only the first
            // entry with the "ext:lp:lp_navi" address is opened.
            String address = ((HtmlPage) ((Object[]) commands.elementAt(i))[2]).address;
            if("ext:lp:lp_navi".equals(address))
            {
                openUrl(address);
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
        HtmlPage page = createDocument();
        HtmlPage current = getCurrentTab().currentDocument();
        page.setId("ext:pg_attribute");
        page.setTitle(ResourceCache.getString(74));
        int color = Settings.colors[150];
        Style style;
        (style = new Style()).set(4, color, (byte)17);
        page.setStyle(style);
        page.appendText(ResourceCache.getString(84));
        String title = current.getTitle();
        page.appendText(title == null ? " " : title);
        page.newLine();
        String address;
        // Internal "ext:" addresses and referrers are hidden from the info page. Only non-empty
        // values get a copy link.
        if((address = current.address) != null && StringUtil.isExtUrl(address))
            address = null;
        if(StringUtil.isNotEmpty(address))
            writeCopyLink(page, ResourceCache.getString(81), address, color);
        String url;
        if(StringUtil.isNotEmpty(url = current.getUrl()))
            writeCopyLink(page, ResourceCache.getString(82), url, color);
        String referrer;
        if((referrer = current.getReferrer()) != null && StringUtil.isExtUrl(referrer))
            referrer = null;
        if(StringUtil.isNotEmpty(referrer))
            writeCopyLink(page, ResourceCache.getString(83), referrer, color);
        writeLabelRow(page, ResourceCache.getString(85), String.valueOf(current.getSize()), color);
        writeLabelRow(page, ResourceCache.getString(87), StringUtil.formatSize(Device.freeMemory()), color);
        writeLabelRow(page, ResourceCache.getString(88), StringUtil.formatSize(Device.totalMemory()), color);
        writeLabelRow(page, ResourceCache.getString(75), String.valueOf(NaviCache.convertValue((long) current.getLoadTime())), color);
        writeElapsedTime(page);
        pageInfoState = -1;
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
            if((size = StringUtil.getImageSize(imageData))[0] <= 0 || size[1] <= 0)
                return;
            HtmlPage doc;
            (doc = HtmlPage.create()).setRenderMode(1);
            doc.setLayout(3);
            // The width is narrowed to short, so images wider than 32767 pixels wrap.
            doc.width = (short)size[0];
            // Body, block and tag calls must stay nested in this order, with each close matching
            // the most recent open.
            doc.beginBody();
            doc.beginBlock();
            doc.openTag("img", null);
            doc.addImage(nameBytes, null, imageData);
            doc.closeTag();
            doc.endBlock();
            doc.endBody();
            tab.setDocument(doc);
            refresh(2359418);
        }
        catch(Exception exception) { }
    }

    private final void buildSettingsMenu()
    {
        HtmlPage page = HtmlPage.create();
        page.setRenderMode(1);
        page.setColumns(2);
        page.clear();
        openPage(page, linkCommand, nextCommand);
        page.setTitle(ResourceCache.getString(284));
        page.beginBody();
        Style style;
        (style = new Style()).set(41, 4000, (byte)9);
        style.set(38, 4000, (byte)9);
        page.setStyle(style);
        page.beginBlock();
        // Each checkbox uses the same key for its three byte arguments. The order matches
        // Settings.clearOptions indices 0 to 8.
        byte key[] = StringUtil.toBytes("ext:page_cache");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[0], false, false, false);
        page.appendText(ResourceCache.getString(91));
        page.newLine();
        key = StringUtil.toBytes("ext:input_history");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[1], false, false, false);
        page.appendText(ResourceCache.getString(92));
        page.newLine();
        key = StringUtil.toBytes("ext:access_history");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[2], false, false, false);
        page.appendText(ResourceCache.getString(93));
        page.newLine();
        key = StringUtil.toBytes("ext:access_flow_rate");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[3], false, false, false);
        page.appendText(ResourceCache.getString(94));
        page.newLine();
        key = StringUtil.toBytes("ext:cookies");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[4], false, false, false);
        page.appendText(ResourceCache.getString(95));
        page.newLine();
        key = StringUtil.toBytes("ext:form_password");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[5], false, false, false);
        page.appendText(ResourceCache.getString(230));
        page.newLine();
        key = StringUtil.toBytes("ext:clipboard_data");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[6], false, false, false);
        page.appendText(ResourceCache.getString(483));
        page.newLine();
        key = StringUtil.toBytes("ext:my_nav_data");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[7], false, false, false);
        page.appendText(ResourceCache.getString(484));
        page.newLine();
        key = StringUtil.toBytes("ext:system_data");
        page.addCheckBox(0, key, key, key, 18, 18, Settings.clearOptions[8], false, false, false);
        page.appendText(ResourceCache.getString(482));
        page.newLine();
        page.endBlock();
        page.endBody();
        refresh(2359418);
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
        int maxSize = Device.getInstance().getValue(25);
        tb = new TextBox(ResourceCache.getString(398), s1 == null ? "" : s1, maxSize, 3);
        tb.addCommand(new Command2(ResourceCache.getString(303), (short)800));
        tb.addCommand(cancelCommand);
        tb.setCommandListener(this);
        display.setCurrent(tb);
    }

    private final void addEntryFromArray(Object obj)
    {
        // A null argument adds an entry with three null fields.
        String values[] = obj != null ? (String[])obj : new String[3];
        addEntry(values[0], values[1], values[2]);
    }

    private final void showHistoryMenu()
    {
        // With an empty history, only a message is shown and no list is opened.
        if(Settings.historyList.size() == 0)
        {
            WebClient.browser.showMessage(ResourceCache.getString(80), (Displayable) null);
            return;
        }

        OptionList list;
        (list = Settings.createHistoryList()).setSelectedIndex(0, true);
        list.addCommand(new Command2(ResourceCache.getString(70), (short)700, 4, 1));
        list.addCommand(new Command2(ResourceCache.getString(73), (short)603, 3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    private final void showBookmarksMenu()
    {
        OptionList list;
        if(Settings.bookmarks.size() == 0)
        {
            showMessage(ResourceCache.getString(80), (Displayable) null);
            return;
        }
        list = new OptionList(ResourceCache.getString(339));
        for(int i = 0; i < Settings.bookmarks.size(); i++)
        {
            String obj;
            // Labels are cut to 100 characters for display only. List positions still match
            // Settings.bookmarks indices.
            if((obj = (String)Settings.bookmarks.elementAt(i)).length() > 100)
                obj = obj.substring(0, 100);
            list.append(obj, null);
        }
        list.setSelectedIndex(0, true);
        list.addCommand(new Command2(ResourceCache.getString(70), (short)900, 4, 1));
        list.addCommand(new Command2(ResourceCache.getString(73), (short)603, 3, 4));
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    public final void showFileMenu()
    {
        buildFileMenu(0);
    }

    private void buildFileMenu(int i)
    {
        if(Settings.savedFiles.size() == 0)
        {
            showMessage(ResourceCache.getString(68), (Displayable) null);
            return;
        }
        OptionList list = new OptionList(ResourceCache.getString(69));
        for(int j = 0; j < Settings.savedFiles.size(); j++)
        {
        	String obj = StringUtil.displayName((String)Settings.savedFiles.elementAt(j));
        	if(obj.length() > 100){
        		obj = obj.substring(0, 100);
        	}
            list.append(obj, null);
        }

        list.setSelectedIndex(0, true);
        // Mode 0 adds command 600 and ends with command 603. Any other mode omits 600 and ends
        // with cancelCommand instead.
        if(i == 0){
            list.addCommand(new Command2(ResourceCache.getString(70), (short)600, 4, 1));
        }

        list.addCommand(new Command2(ResourceCache.getString(97), (short)604, 4, 1));
        list.addCommand(new Command2(ResourceCache.getString(71), (short)601, 4, 1));
        list.addCommand(new Command2(ResourceCache.getString(72), (short)602, 4, 1));
        list.addCommand(i != 0 ? cancelCommand : new Command2(ResourceCache.getString(73), (short) 603, 3, 1));
        list.setCommandListener(this);
        display.setCurrent(list);
    }
}
