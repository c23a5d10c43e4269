package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener {


    public Vector history = new Vector(3);


    public byte mode = 0;

    public WebClient webClient = null;
    public Display display = null;

    private byte downloadState = -1;


    public byte activeIndex = -1;
    public Vector entries = new Vector(4);

    
    public static byte activeKey = -1;


    private int pendingCount = 0;

    public byte flags2;

    public static byte flags3 = 0;

    public static int[] colorTable = null;

    public static byte loadState = 0;

    public static byte menuMode = 0;

    /**
     * 16777215 is 0xFFFFFF.
     */
    public static int defaultColor = 16777215;

    public Menu currentFrame = null;

    public Vector commands = null;

    public byte[] data = null;

    public Image[] icons = new Image[25];


    public int iconCount = 0;

    public short flags = 0;
    
    private boolean active = false;

    public static boolean enabled  = true;

    public static long startTime;

    private Command cancelCommand2;

    public Command2 dismissKey;
    public Command2 backMenu;
    public Command2 backButton2;
    public Command openCommand;
    public Command copyCommand;
    public Command clearTextCommand;

    public Command backCommand3;
    public Command cancelCommand;

    private boolean initialized;
    
    public boolean busy = false;

    private static char[][] charTable = null;

    public Stack navStack = new Stack();

    private byte clearBrowsedFlag = -1;

    private static int startTick;
    public static int baseTick;
    
    public static String platformName = "java";
    public static String buildCode = "84";
    public static String buildType = "release";
    public static String pendingUrl = null;

    public static String channelCode = "GJ";
    public static String clientVersion = "8.6.0.199";
    public static short languageCode = 1033;

    public static boolean enableCache = true;

    public ProgressBar downloadListener;
    
    private ImageItem btnBottom;
    
    public short cursorPos;
    


    private final void saveDownload2(HtmlPage page)
    {
        String fields[][] = page.formData.namesAndValues();
        // Only a non-empty name is sanitized; an empty or missing dwfn value goes to writeFile as
        // it is.
        String fileName = NavigationController.lookupPair(fields[0], fields[1], "dwfn");
        if (StringUtil.isNotEmpty(fileName)) {
            fileName = sanitizeFileName(fileName);
        }
        Downloader downloader = new Downloader(this);
        byte content[] = entryAt(activeIndex).content;
        // The length is taken from the content before writing and stored in the download record.
        int length = content.length;
        downloader.writeFile(Downloader.currentDir, fileName, content);
        Downloader.instance.addRecord(Downloader.currentDir, fileName, length, (byte)0);
    }

    private final void showUrlInput2(){
		int maxSize = Device.getInstance().limitTextSize(512);
		// Constraint 4 is TextField.URL. The size asked for is 512, possibly lowered by the
		// device.
		TextBox textBox = new TextBox(ResourceCache.getString(608), "", maxSize, 4);        
        textBox.addCommand(cancelCommand2);
        textBox.addCommand(cancelCommand);
        textBox.addCommand(clearTextCommand);
        textBox.addCommand(backCommand3);
        textBox.addCommand(copyCommand);
        textBox.setCommandListener(this);
        display.setCurrent(textBox);
    }

    private final boolean openUrl(String url) {
		HtmlPage page = HtmlPage.create();
		String[] parts = StringUtil.normalizeDownloadInfo(url, null, null, null, null, null, null);

		buildDownloadPage(page, parts, (byte) 1);

		openInTab((byte) 2, page, (byte) 0);
		// Always returns true.
		return true;
    }

    public final void startDownload(BrowserTab tab, String[] parts) {
        handleDownloadCommand(tab, parts, (byte) 0);
    }

    // allowGdtm 为 0 时, jar/jad 文件在条件满足时交由服务端处理
    private void handleDownloadCommand(BrowserTab tab, String[] parts, byte allowGdtm) {
		try {
		    BrowserTab target = tab == null ? currentTab() : tab;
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
		        BrowserScreen2 screen = this;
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
		            out.writeUTF(StringUtil.joinWith("ext:dwbywap:", "||", request[0]));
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
		            screen.startRequest(NavigationController.newElementInfo(StringUtil.joinWith("t:wsr", "|", NaviCache.lineMetrics[1]), 1, 0, "UTF-8",  null, 1, 0, keys, values, null, null, null), NavigationController.newFormInfoAt(requestTab, 3, NavigationController.pageForIndex(3)));
		        }
		    } else if (info[3] != null && info[3].endsWith(".uct")) {
		        String message;
		        // At five or more active downloads nothing is queued. busy is set before
		        // enqueueing and is not cleared in this method, so a second .uct request meanwhile
		        // only gets a message.
		        if (Settings.activeDownloadCount() >= 5) {
		            message = StringUtil.joinWith(ResourceCache.getString(113), ",", ResourceCache.getString(50));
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
		        page.setRenderMode(1);
		        buildDownloadPage(page, info, (byte) 0);
		        target.openItem(page);
		    }
		    ((BaseScreen)this).postEvent(2359418);
		} catch (Exception e) {
		}
	}

    private void buildDownloadPage(HtmlPage page, String[] info, byte allowGdtm) {
		try {
		    String fileName = info[3];
		    page.beginContent();
		    page.beginParagraph();
		    page.setTitle(ResourceCache.getString(90));
		    page.appendText(" ");
		    Style style = new Style();
		    style.set(10, 38, (byte) 16);
		    page.applyStyle(style);
		    page.appendText(StringUtil.concat(ResourceCache.getString(104), ": "));
		    page.appendText(fileName);
		    page.newLine();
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
		    page.appendText("  ");
		    String text;
		    // Both branches open the same link; only jar/jad in enhanced mode get the extra suffix
		    // string.
		    if (!isJarOrJad(info[0]) && !isDescriptorType(info[5]) || !Device.isEnhancedMode()) {
		        page.beginLink(StringUtil.joinWith("ext:dwbywap:", "||", info[0]), null);
		        text = label;
		    } else {
		        page.beginLink(StringUtil.joinWith("ext:dwbywap:", "||", info[0]), null);
		        text = StringUtil.concat(label, ResourceCache.getString(116));
		    }
		    page.appendText(text);
		    page.endLink();
		    page.newLine();
		    if (Device.supportsDownloadQueue()) {
		        String queueLabel = ResourceCache.getString(107);
		        page.appendText("  ");
                if (Device.isEnhancedMode() && (isJarOrJad(info[0]) || isDescriptorType(info[5]))) {
                    pageFlags |= 0x20;
                    page.beginLink(joinArgs("ext:add_dl/", info), null);
                    page.appendText(StringUtil.concat(queueLabel, ResourceCache.getString(117)));
                    page.endLink();
                } else {
		        page.beginLink(joinArgs("ext:add_dl/", info), null);
		        page.appendText(queueLabel);
		        page.endLink();
		        pageFlags |= 8;
                }
		        page.newLine();
		    }
		    // The back link appears only when allowGdtm is 0; openUrl passes 1 and gets no back
		    // link.
		    if (allowGdtm == 0) {
		        String backLabel = ResourceCache.getString(108);
		        page.appendText("  ");
		        page.beginLink("ext:back", null);
		        page.appendText(backLabel);
		        page.endLink();
		    }
		    refreshLayout();
		    NaviCache.applyFlags(page, pageFlags);
		    page.endParagraph();
		    page.endContent();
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
	 * Splits joinArgs output back apart; the tokens come back still URL-encoded.
	 */
	private static String[] parseAddDownloadArgs(String command) {
		String[] parts;
		parts = StringUtil.tokenize(command.substring("ext:add_dl/".length()),
				"||");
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
		// Splits on a single "|". An empty first segment means there is no URL, so the whole entry
		// is rejected with null.
		if (StringUtil.isEmpty((parts = StringUtil.split(args, "|", true))[0]))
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
                save_path = sanitizeFileName(list[i][3]);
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
			page.setRenderMode(1);
			// 下载列表
			page.formMode = true;
			page.setDisplayFlags(7);
			page.setTitle(title);
			page.setUrl(form_url);
			// tab.data is set only for a String[][]; any other data still opens the page, but
			// empty.
			if (data instanceof String[][]) {
				tab.data = data;
				page.beginContent();
				page.beginParagraph();
				int height = StringUtil.sizeOf(activeKey) + 4;
				int pos = page.beginForm(StringUtil.toUtf8(form_url), 1, 0, null, null);
				page.appendText(ResourceCache.getString(563));
				byte[] name = StringUtil.toUtf8("dwurl");
				String dir;
				byte[] keyData = StringUtil.toUtf8(
						((dir = Downloader.currentDir) == "/") ? ResourceCache.getString(564)
								: dir);
				page.addInputField(pos, name, name, keyData, keyData, null, -1, cursorPos, height, 2, 0);
				page.newLine();

				page.appendText(StringUtil.concat(ResourceCache.getString(41), ":"));
				page.newLine();
				for (int i = 0; i < ((String[][]) data).length; i++) {
					// Checkbox names are "file0", "file1" and so on, matching row indexes in
					// tab.data.
					String fieldName = StringUtil.concat("file", "" + i);
					page.addCheckbox(pos, fieldName, fieldName, fieldName);
					page.appendText(((String[][]) data)[i][3]);
					page.newLine();
				}
				page.addSubmitButton(pos, "down", title, activeKey);
				Style v6 = new Style();
				v6
						.set(
								4,
								0xff0000,
								(byte) 17);
				page.applyStyle(v6);
				page.newLine();
				page.newLine();
				page.newLine();
				page.appendText(StringUtil.concat("  ", ResourceCache
						.getString(584)));
				page.newLine();
				if (problem) {
					page.applyStyle(v6);
					page.appendText(StringUtil
							.concat(
									ResourceCache
											.getString(571),
									ResourceCache
											.getString(572)));
					page.newLine();
				}
				page.applyStyle(v6);
				page.appendText(ResourceCache.getString(588));
				page.newLine();
				page.endParagraph();
				page.endContent();
			}
			openPage(page, null, dismissKey);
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
			    	BrowserScreen2 screen = this;
			    	try {
			    		// A short array or a failure in resolveDownloadInfo is ignored, and the
			    		// unresolved info is kept.
			    		if (info[2] == null && info[3] == null) {
			    			info = StringUtil.resolveDownloadInfo(info[0], info[1]);
			    		}
			    	} catch (Exception e) {
			    	}
			    	target.data = info;
			    	String title = ResourceCache.getString(560);  
			    	byte[] nick_name = StringUtil.toUtf8(title);        	
			    	boolean problem = false;
			    	String save_path;
			    	if (target.data != null && (target.data instanceof String[])) {
			    	    String[] data = (String[])target.data;
			    	    // Unlike the batch path, the sanitized name is not written back into data;
			    	    // problem only signals that it differs. A missing name falls back to
			    	    // string 562.
			    	    if (data.length > 3 && data[3] != null && data[3].length() > 0) {
			    	        if (!(save_path = sanitizeFileName(data[3])).equals(data[3])) {
			    	            problem = true;
			    	        }
			    	    } else {
			    	        save_path = ResourceCache.getString(562);
			    	    }
			    	} else {
			    	    save_path = ResourceCache.getString(562);
			    	}
			    	screen.startDownloadWith(nick_name, StringUtil.toUtf8(save_path), "ext:dwsave", problem, target.data);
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
        if((tab = currentTab()) == null){
            return;
        }
        HtmlPage page;
        if((page = tab.getCurrentItem()) == null){
            return;
        }
        int focus;
        // Nothing is sent without a focused element or for internal pages.
        if((focus = page.focusIndex) == -1 || page.url == null || StringUtil.isInternalUrl(page.url))
            return;
        byte types[];
        if(!HtmlPage.isImageType((types = HtmlPage.elementTypeAt(page.elements, focus))[0]) && types[0] != 14) {
            return;
        }
        Vector keys = new Vector();
        Vector values = new Vector();
        keys.addElement("command");
        values.addElement("saveto");
        keys.addElement("page_url");
        values.addElement(page.url);
        String link = page.linkUrl();
        // types is re-read from the focused element's data and later chooses between img_cookie
        // and link_cookie.
        if(HtmlPage.isImageType((types = (byte[])((Object[])page.elementDataAt(page.elements, page.focusIndex).elementAt(0))[0])[0]))
        {
            // An image URL of four characters or fewer is treated as unusable, and the link URL is
            // used instead.
            if((link = page.imageUrl()) == null || link.length() <= 4) {
                link = page.linkUrl();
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
            keys.addElement(HtmlPage.isImageType(types[0]) ? "img_cookie" : "link_cookie");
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
        String args[] = StringUtil.tokenize(command.substring(command.indexOf("ext:dl_by_netdisk:") + "ext:dl_by_netdisk:".length()), "|");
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
        if((tab = currentTab()) == null){
            return;
        }
        HtmlPage page;
        if((page = tab.getCurrentItem()) == null){
            return;
        }
        byte[] types;
        if(!HtmlPage.isImageType((types = HtmlPage.elementTypeAt(page.elements, page.focusIndex))[0]) && types[0] != 14) {
            return;
        }
        types = (byte[])((Object[])page.elementDataAt(page.elements, page.focusIndex).elementAt(0))[0];
        String link = null;
        if(HtmlPage.isImageType(types[0]))
        {
            if((link = page.imageUrl()) == null || link.length() <= 4) {
                link = page.linkUrl();
            }
        } else{
            link = page.linkUrl();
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
                this.startRequest(arr, NavigationController.newFormInfoAt(currentTab(), 0, source));
            }
        }
        dispatchEvent(2359418);
    }
    private final void goBack2()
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
        ((BaseScreen )this).postEvent(2359418);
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
	
	private void resetAndRefresh() {
		StringUtil.clearCache();
		showUrlInput();
		layoutScreen(true);
		initialized = true;
	}
	
    private void destroyApp()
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
        NavLinkList.getInstance().shutdown();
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
            page.setPageType(14);
            page.layoutMode = 2;
            page.beginContent();
            page.beginLink("ext:lp:lp_history", null);
            page.appendText(ResourceCache.getString(308));
            page.endLink();
            page.newLine();
            page.beginLink("ext:lp:lp_help", null);
            page.appendText(ResourceCache.getString(2));
            page.endLink();
            page.endContent();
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
        page.setRenderMode(1);
        page.optionFlags |= 1;
        page.optionFlags |= 2;
        page.optionFlags |= 4;
        page.setPageType(7);
        page.setWidth(WebClient.browser.getWidth());
        page.setUrl("ext:msg");
        page.backgroundColor = Settings.colors[149];
        page.beginContent();
        page.openTable();
        page.openRow();
        Style style = new Style();
        style.set(42, 100000, (byte) 1); 
        style.set(38, 5000, (byte) 9); 
        style.set(40, 5000, (byte) 9); 
        style.set(41, 8000, (byte) 9); 
        style.set(39, 8000, (byte) 9);
        page.applyStyle(style);
        page.openCell();
        return page;
    }

    public static void writeElapsedTime(HtmlPage page)
    {
        // Closes the cell from buildMessagePage, then one more empty cell, the row and the table.
        page.closeElement();
        // For example, a tick difference of 100 with timeScale 512 gives 100*256/512 - 5 = 45,
        // styled as 45000. At timeScale 256 or less it is just 95.
        int duration = startTick - baseTick;
        if(page.timeScale > 256)
        {
            duration = duration * 256 / page.timeScale;
            duration -= 5;
        } else
        {
            duration -= 5;
        }
        Style style = new Style();
        style.set(43, duration * 1000, (byte) 9);
        page.applyStyle(style);
        page.openCell();
        page.closeElement();
        page.closeElement();
        page.closeElement();
        page.endContent();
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
                page.applyStyle(style);
                page.appendText(lines[i]);
                page.newLine();
            }
        }
        // The clear-browsed button appears only when clearBrowsedFlag is -127.
        if(this.clearBrowsedFlag == -127)
        {
            try{
                byte[] bytes = "ext:sbh_clear_browsed".getBytes("UTF-8");
                page.addButton(0, bytes, bytes, bytes, 18, 18, Settings.buttonStyle, false, false, false);
                Style style2 = new Style();
                style2.set(4, Settings.colors[150], (byte)17);
                page.applyStyle(style2);
                page.appendText(ResourceCache.getString(382));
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
        page.applyStyle(style);
        page.appendText(label == null ? " " : label);
        page.applyStyle(style);
        page.appendText(text);
        // text goes into the link target as is, without URL encoding.
        page.beginLink((new StringBuffer()).append("ext:cp:").append(text).toString(), null);
        page.applyStyle(style);
        page.appendText(ResourceCache.getString(294));
        page.endLink();
        page.newLine();
    }

    private static void writeLabelRow(HtmlPage page, String label, String text, int color)
    {
        Style style = new Style();
        style.set(4, color, (byte) 17);
        page.applyStyle(style);
        page.appendText(label == null ? " " : label);
        page.applyStyle(style);
        page.appendText(text == null ? " " : text);
        page.newLine();
    }
}
