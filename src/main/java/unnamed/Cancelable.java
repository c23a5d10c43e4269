package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The page request: a task that opens the URL over HttpConnection, either directly (mode 1: the
 * body is WML/XHTML/HTML for PageLoader.parseDocument) or through the proxy (mode 0: a packet
 * stream for parseAll; mode 3: a service message for parseResponse). It drives the tab's and the
 * splash's states, keeps direct cookies, loads a direct page's images on a sub-request, follows
 * the redirects PageLoader leaves in url/timer/forward, and stops when cancelled. As a TimerTask
 * it also runs small jobs (action 1: end the screen's popup fade; 2: the
 * service tick, BrowserScreen2.onTick; 7: warm up the connection).
 * The statics hold the request bookkeeping: hosts known to load directly, visit statistics,
 * messages queued for the proxy.
 */
public final class Cancelable extends TimerTask implements Runnable {
    /** Text queued for the proxy; sent with the next proxy request. */
    public static Vector messages = new Vector();
    public static int pendingCount = 0;
    public static int pendingFlag = 0;
    /** Connection class; below 2 the phone's own download service may be used. */
    public static int scale = 0;
    /** Upload target the proxy named with set_para upload_href. */
    public static String uploadHref = null;
    /** Statistics switch from the server config; 0 collects nothing. */
    public static byte statisticSwitch = 0;
    /** Statistic key → Integer count. */
    public static Hashtable statisticData = new Hashtable();
    /** Per kind, host → Boolean: kind 1 holds the hosts that loaded directly. */
    private static Hashtable[] registry = {new Hashtable(), new Hashtable()};

    public BrowserScreen2 host = null;
    public BrowserTab tab = null;
    /** The page the response is built into. */
    public HtmlPage target = null;
    public HtmlPage from = null;
    public String url = null;
    public String previousUrl = null;
    /** Set by PageLoader when a WML timer or meta refresh asks for url after a delay. */
    public boolean timer = false;
    /** Set by PageLoader when onenterforward asks for url at once. */
    public boolean forward = false;
    public String[] paramNames = null;
    public String[] paramValues = null;
    /** 0 GET, else POST (PageLoader's redirect method). */
    public byte method = 0;
    private String[] regNames = null;
    private String[] regValues = null;
    /** {charset, content type ("" none, urlencoded or multipart), method ("post" or else GET)}. */
    private String[] postInfo = null;
    private int linkFlags = 0;
    private int reload = 0;
    /** 1 direct, 0 proxy, 3 service. */
    public int mode = 0;
    public String charset = null;
    public String wmlCharset = null;
    public String encoding = null;
    /** 2 waiting for the answer, 3 receiving it or its images. */
    public int phase = 0;
    /** 1 while the body is parsed, 2 when it may be shown, 3 once shown. */
    public int loadState = 0;
    /** [0]: bytes read from the response. */
    public int[] counters = new int[1];
    /** 2 for a fast link (8 KB read chunks). */
    public int networkType = 0;
    /** Loads the images of a direct page. */
    public Cancelable subRequest = null;
    public Vector resources = null;
    public Object lock = new Object();
    /** Of a sub-request: 0 loading, 1 the parse is done (no more images come), 2 finished. */
    public int syncState = 0;
    public int progress = 0;
    public int trafficBytes = 0;
    /** The fragment of the URL ("#name"), which the page is scrolled to once shown. */
    public byte[] anchorBytes = null;
    public int anchorLength = -1;
    public boolean hasExtParam = false;
    public String formUrl = null;
    public byte pageStyle = 0;
    /** Upload helper of a proxy form with files. */
    public Downloader downloader = null;
    /** 0 a request; 1 end the popup fade of the screen given; 7 warm up the connection. */
    public int action = 0;
    private Object arg = null;

    private volatile boolean cancelled = false;
    private volatile boolean running = false;
    private int state = 0;
    private Thread thread = null;
    private HttpConnection connection = null;
    private InputStream input = null;
    private int retries = 0;
    /** Pages of this request that answered with a redirect. */
    private Vector redirects = null;

    public Cancelable(BrowserScreen2 host, BrowserTab tab, HtmlPage target, String url, int linkFlags, String[] names, String[] values, String[] regNames, String[] regValues, String[] postInfo, int mode, HtmlPage from, int reload) {
        this.host = host;
        this.tab = tab;
        this.target = target;
        this.url = url;
        this.linkFlags = linkFlags;
        this.paramNames = names;
        this.paramValues = values;
        this.regNames = regNames;
        this.regValues = regValues;
        this.postInfo = postInfo;
        this.mode = mode;
        this.from = from;
        this.reload = reload;
        if (postInfo != null) {
            this.charset = postInfo[0];
            this.method = (byte) ("post".equalsIgnoreCase(postInfo[2]) ? 1 : 0);
        }
    }

    /** A job: action 1 ends the popup fade of the BrowserScreen2 given. */
    public Cancelable(int action, Object arg) {
        this.action = action;
        this.arg = arg;
    }

    /** A job whose action is set afterwards. */
    public Cancelable(Object arg) {
        this.arg = arg;
    }

    /** The image loader of a direct page. */
    private Cancelable(Cancelable parent) {
        this.host = parent.host;
        this.target = parent.target;
        this.url = parent.url;
        this.mode = 1;
        this.action = -1;
        this.resources = new Vector();
    }

    // ---------------------------------------------------------------- lifecycle

    public final void start() {
        this.cancelled = false;
        this.running = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        switch (this.action) {
            case 1:
                if (this.arg instanceof BrowserScreen2) {
                    ((BrowserScreen2) this.arg).startFadeOut();
                }
                return;
            case 2:
                // The service tick: the first one sends t:cp:, later ones t:acp: once its interval passed.
                ((BrowserScreen2) this.arg).onTick(this.running ? 1 : 0);
                this.running = true;
                return;
            case 7:
                this.warmUp();
                return;
            case -1:
                this.loadImages();
                return;
            default:
                this.request();
        }
    }

    /** True while the task works and was not cancelled. */
    public final boolean isRunning() {
        return this.running && !this.cancelled;
    }

    /** False once cancelled: parsers stop then. */
    public final boolean isActive() {
        return !this.cancelled;
    }

    /**
     * Only requests meant to hold the tab become its pending task; service requests do not, nor
     * the service tick (page style 12, BrowserScreen2.onTick), whose answer shows no page.
     */
    public final boolean canStart() {
        return this.mode != 3 && this.pageStyle != 12;
    }

    public final boolean cancel() {
        this.cancelled = true;
        this.closeConnection();
        Cancelable sub = this.subRequest;
        if (sub != null) {
            sub.cancel();
        }
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
        return super.cancel();
    }

    /** Cancels; with wait true, gives the worker thread up to two seconds to stop. */
    public final void cancel(boolean wait) {
        this.cancel();
        Thread t = this.thread;
        if (wait && t != null && t != Thread.currentThread()) {
            try {
                t.join(2000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Runs the request again (a retry): on this thread when now is true, else on a new one. */
    public final void execute(boolean now) {
        this.cancelled = false;
        this.state = 0;
        this.loadState = 0;
        this.counters[0] = 0;
        if (now) {
            this.running = true;
            this.thread = Thread.currentThread();
            this.run();
        } else {
            this.start();
        }
    }

    /**
     * 1: the page is received; it is shown in the tab. 2: the request is over; the tab and the
     * splash go idle.
     */
    public final void setState(int n) {
        if (n <= this.state) {
            return;
        }
        this.state = n;
        if (n == 1) {
            this.loadState = 3;
            if (this.tab != null && this.target != null && this.pageStyle != 12) {
                if (this.tab.indexOf(this.target) < 0) {
                    this.tab.addItem(this.target);
                    // A page shown in a tab goes into the recent pages (lp_history).
                    BrowserScreen2.recordPage(this.target, this.url);
                } else {
                    this.tab.refresh();
                }
                this.tab.setState(3);
            }
            this.repaint();
        } else if (n == 2) {
            this.running = false;
            if (this.tab != null && this.canStart()) {
                if (this.tab.pendingTask == this) {
                    this.tab.pendingTask = null;
                }
                this.tab.setState(0);
            }
            this.repaint();
        }
    }

    /** Progress text, such as the upload count; shown in the tab's status. */
    public final void setStatus(String text) {
        if (this.tab != null) {
            this.tab.setStatus(text, this.progress);
        }
        this.repaint();
    }

    public final void setPhase(int n) {
        this.phase = n;
        this.setSplash(n);
        if (this.tab != null) {
            this.tab.setStatus(ResourceCache.getString(n == 2 ? 160 : 161), this.progress);
        }
        this.repaint();
    }

    /** The body may be shown: PageLoader calls this when its script or parse is done. */
    public final void finish() {
        if (this.loadState < 3) {
            this.setState(1);
        }
    }

    private void repaint() {
        if (this.host != null) {
            this.host.repaint();
        }
    }

    /** The start-up splash follows a service request, or the request it was given. */
    private void setSplash(int n) {
        LoadingForm splash = WebClient.instance == null ? null : WebClient.instance.mainScreen;
        if (splash != null && (splash.task == this || this.mode == 3)) {
            splash.setState(n);
        }
    }

    /**
     * How the refresh form (LoadingForm mode 3) ends at state 99: 1 the new data came (its buttons
     * reopen the start page or go back), 0 none came (back to the browser with a notice).
     */
    private void setSplashExit(int n) {
        LoadingForm splash = WebClient.instance == null ? null : WebClient.instance.mainScreen;
        if (splash != null && this.mode == 3) {
            splash.exitMode = (byte) n;
        }
    }

    private void closeConnection() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception e) {
        }
        this.input = null;
        this.connection = null;
    }

    // ---------------------------------------------------------------- the request

    /** The proxy's host:port: system property webclient.proxy, else 127.0.0.1:8780 (the stand-in's default). */
    public static String proxyAddress() {
        String p = null;
        try {
            p = System.getProperty("webclient.proxy");
        } catch (Exception e) {
        }
        if (p == null || p.length() == 0) {
            p = "127.0.0.1:8780";
        }
        return p.startsWith("http://") ? p.substring(7) : p;
    }

    private void request() {
        this.running = true;
        this.redirects = null;
        ++pendingCount;
        boolean ok = false;
        try {
            while (!this.cancelled) {
                int result;
                try {
                    result = this.fetch();
                } catch (IOException e) {
                    // No answer (the proxy is down or the link failed): a service request retries.
                    result = 0;
                }
                if (result == 1) {
                    ok = true;
                    break;
                }
                if (result == -1 && this.mode == 1 && !this.cancelled) {
                    // Not a page parseDocument reads: ask the proxy for it instead.
                    this.mode = 0;
                    continue;
                }
                if (this.mode == 3 && this.retries < 4 && !this.cancelled) {
                    // Service request: retries show on the splash as states 20 to 23.
                    this.setSplash(20 + this.retries);
                    ++this.retries;
                    Thread.sleep(1000L);
                    continue;
                }
                break;
            }
        } catch (Throwable e) {
        } finally {
            this.closeConnection();
            if (pendingCount > 0) {
                --pendingCount;
            }
            if (this.pageStyle == 12) {
                BrowserScreen2.suspended = false;
            }
        }
        if (this.cancelled) {
            this.running = false;
            return;
        }
        if (ok) {
            this.finish();
            if (this.anchorLength > 0 && this.host != null && this.tab != null && this.tab.getCurrentItem() == this.target) {
                // A link to a name in another page shows that page at the name.
                this.host.openAnchorPage(StringUtil.decode(this.anchorBytes), this.tab);
            }
            if (this.mode == 3 && this.host != null) {
                this.setSplashExit(1);
                this.host.getPreferences().loadPending(false);
                this.host.setProgress(99);
            }
            this.followRedirect();
        } else {
            this.setSplashExit(0);
            this.setSplash(99);
            if (this.host != null && this.mode != 3) {
                this.host.showAlert(ResourceCache.getString(164), true);
            }
        }
        this.setState(2);
    }

    /** One request and parse. 1 done, -1 the body is no page for parseDocument, 0 failed. */
    private int fetch() throws IOException {
        this.tabState(1);
        this.setSplash(1);
        String pageUrl = this.url == null ? "" : this.url;
        if (pageUrl.startsWith("t:ppff|")) {
            // A page saved for offline reading (BrowserScreen2.openSavedPage): read from its file.
            this.host.loadPageData(pageUrl.substring(7), this.target, this.tab);
            return 1;
        }
        int hash = pageUrl.indexOf('#');
        if (hash >= 0) {
            this.anchorBytes = utf8(pageUrl.substring(hash));
            this.anchorLength = this.anchorBytes.length;
            pageUrl = pageUrl.substring(0, hash);
        }
        boolean direct = this.mode == 1;
        if (direct && pageUrl.indexOf(":/") < 0) {
            pageUrl = "http://" + pageUrl;
        }
        if (direct && !StringUtil.isWebUrl(pageUrl)) {
            // Only http(s) is fetched directly; the proxy takes other schemes (request() asks it).
            return -1;
        }
        String contentType = this.postInfo == null ? "" : this.postInfo[1];
        boolean multipart = contentType != null && contentType.startsWith("multipart") || !direct && this.downloader != null;
        String[] names = this.paramNames;
        String[] values = this.paramValues;
        String requestUrl;
        boolean post;
        if (direct) {
            post = this.method != 0 && names != null;
            requestUrl = pageUrl;
            if (!post && names != null && names.length > 0) {
                requestUrl = pageUrl + (pageUrl.indexOf('?') < 0 ? '?' : '&') + encodePairs(names, values);
            }
        } else {
            post = true;
            requestUrl = "http://" + proxyAddress() + "/";
            Vector n = new Vector();
            Vector v = new Vector();
            add(n, v, "url", pageUrl);
            add(n, v, "mode", String.valueOf(this.mode));
            add(n, v, "method", this.method != 0 ? "POST" : "GET");
            add(n, v, "charset", this.charset);
            add(n, v, "referer", this.from == null ? null : this.from.url);
            add(n, v, "width", this.host == null ? null : String.valueOf(this.host.getWidth()));
            add(n, v, "version", BrowserScreen2.clientVersion);
            add(n, v, "form", this.formUrl);
            for (int i = 0; names != null && i < names.length; i++) {
                add(n, v, "n", names[i]);
                add(n, v, "v", values != null && i < values.length && values[i] != null ? values[i] : "");
            }
            for (int i = 0; this.regNames != null && i < this.regNames.length; i++) {
                add(n, v, "rn", this.regNames[i]);
                add(n, v, "rv", this.regValues != null && i < this.regValues.length && this.regValues[i] != null ? this.regValues[i] : "");
            }
            synchronized (messages) {
                while (!messages.isEmpty()) {
                    add(n, v, "msg", (String) messages.elementAt(0));
                    messages.removeElementAt(0);
                }
            }
            names = new String[n.size()];
            n.copyInto(names);
            values = new String[v.size()];
            v.copyInto(values);
        }

        HttpConnection c = (HttpConnection) Connector.open(requestUrl, Connector.READ_WRITE, true);
        this.connection = c;
        c.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
        if (Settings.userAgent != null && Settings.userAgent.length() > 0) {
            c.setRequestProperty("User-Agent", Settings.userAgent);
        }
        if (direct) {
            String cookie = CookieManager.cookieFor(pageUrl);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (this.from != null && this.from.url != null && this.from.url.startsWith("http")) {
                c.setRequestProperty("Referer", this.from.url);
            }
        }
        if (post) {
            this.setPhase(2);
            byte[] body;
            if (multipart) {
                String boundary = "----webclient" + System.currentTimeMillis();
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = this.multipartBody(boundary, names, values, direct);
            } else {
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                body = utf8(encodePairs(names, values));
            }
            c.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream out = c.openOutputStream();
            out.write(body);
            out.flush();
            out.close();
        }
        if (this.cancelled) {
            return 0;
        }
        int code = c.getResponseCode();
        if (direct) {
            this.storeCookies(c, pageUrl);
            String location = c.getHeaderField("Location");
            if (code >= 300 && code < 400 && location != null) {
                // A redirect of a POST: fetch the new place with GET.
                this.closeConnection();
                if (this.redirects == null) {
                    this.redirects = new Vector();
                }
                if (this.redirects.contains(pageUrl)) {
                    return 0;
                }
                this.redirects.addElement(pageUrl);
                this.url = resolve(pageUrl, location);
                this.method = 0;
                this.paramNames = null;
                this.paramValues = null;
                return this.fetch();
            }
        }
        if (code != HttpConnection.HTTP_OK) {
            return 0;
        }
        this.setPhase(3);
        this.setSplash(3);
        this.input = c.openInputStream();
        long length = c.getLength();
        BoundedInputStream stream = new BoundedInputStream(this.input, length < 0 ? Integer.MAX_VALUE : (int) length);
        stream.counters = this.counters;
        PageLoader loader = new PageLoader(this.host, this.tab, this.target, new DataInputStream(stream), stream);
        loader.page = this;
        loader.setCacheState(new Object[]{new Hashtable(), new Hashtable()});
        this.loadState = 1;
        try {
            if (this.mode == 3) {
                loader.parseResponse(this.host.getPreferences().items);
                return 1;
            }
            if (!direct && c.getHeaderField("Content-Location") != null) {
                // The proxy names the page's own address (a page asked for by name is one of its pages).
                pageUrl = c.getHeaderField("Content-Location");
            }
            if (this.target != null) {
                this.target.setUrl(pageUrl);
                // How the page came (1 direct, 0 proxy): its reload and downloads go the same way.
                this.target.setFlagValue(this.mode);
            }
            if (!direct) {
                loader.parseAll();
                return 1;
            }
            String type = c.getType();
            this.readCharset(type);
            // Once parsed, the page may be shown while its images still load (PageLoader.awaitLoad).
            this.loadState = 2;
            int result = loader.parseDocument(documentMode(type));
            if (result == 1) {
                registry[1].put(hostOf(pageUrl), Boolean.TRUE);
                if (this.anchorLength > 0 && this.url.indexOf('#') < 0) {
                    // A WML deck without the named card (WmlParser dropped the name from url).
                    this.anchorLength = 0;
                    this.closeConnection();
                    return this.fetch();
                }
                return 1;
            }
            return -1;
        } finally {
            loader.release();
            this.trafficBytes += this.counters[0];
            this.counters[0] = 0;
        }
    }

    /** parseDocument's mode for a Content-Type: 6 WML, 1 XHTML, 3 HTML, 0 sniff. */
    private static int documentMode(String type) {
        String t = type == null ? "" : type.toLowerCase();
        if (t.indexOf("wml") >= 0) {
            return 6;
        }
        if (t.indexOf("xhtml") >= 0) {
            return 1;
        }
        if (t.indexOf("html") >= 0) {
            return 3;
        }
        return 0;
    }

    private void readCharset(String type) {
        if (type == null) {
            return;
        }
        int at = type.toLowerCase().indexOf("charset=");
        if (at < 0) {
            return;
        }
        String cs = type.substring(at + 8).trim();
        int end = cs.indexOf(';');
        if (end >= 0) {
            cs = cs.substring(0, end).trim();
        }
        if (cs.startsWith("\"") && cs.endsWith("\"") && cs.length() > 1) {
            cs = cs.substring(1, cs.length() - 1);
        }
        this.charset = cs;
        this.wmlCharset = cs;
        this.encoding = cs;
    }

    private void storeCookies(HttpConnection c, String pageUrl) {
        try {
            for (int i = 0; ; i++) {
                String key = c.getHeaderFieldKey(i);
                if (key == null) {
                    if (i > 0) {
                        break;
                    }
                    continue;
                }
                if ("set-cookie".equals(key.toLowerCase())) {
                    CookieManager.getInstance().setCookie(pageUrl, c.getHeaderField(i));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Form fields as multipart parts. A file field's value naming an existing local file (direct
     * forms) or a file the upload helper resolved (proxy forms) is sent as that file's content.
     */
    private byte[] multipartBody(String boundary, String[] names, String[] values, boolean direct) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Vector files = new Vector();
        // the kind of each field's record (NavigationController's element info, slot 12): 6 a file field
        Object[] info = this.target == null ? null : this.target.attributes;
        byte[] kinds = info == null || info.length <= 12 ? null : (byte[]) info[12];
        for (int i = 0; names != null && i < names.length; i++) {
            String value = values != null && i < values.length && values[i] != null ? values[i] : "";
            boolean fileField = kinds != null && i < kinds.length && kinds[i] == 6;
            String file = direct ? (fileField && value.indexOf('/') >= 0 && Downloader.exists(value) ? value : null) : (this.downloader == null ? null : this.downloader.pathOf(value));
            if (file != null) {
                files.addElement(new String[]{names[i], file});
                continue;
            }
            out.write(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + names[i] + "\"\r\n\r\n" + value + "\r\n"));
        }
        for (int i = 0; i < files.size(); i++) {
            String[] f = (String[]) files.elementAt(i);
            out.write(utf8("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"; filename=\""
                    + f[1].substring(f[1].lastIndexOf('/') + 1) + "\"\r\nContent-Type: application/octet-stream\r\n\r\n"));
            BrowserScreen.streamFile(f[1], out, this, this.from, i, files.size(), 0);
            out.write(utf8("\r\n"));
        }
        out.write(utf8("--" + boundary + "--\r\n"));
        return out.toByteArray();
    }

    /** A WML timer, meta refresh or onenterforward that PageLoader found: open its url. */
    private void followRedirect() {
        if (!(this.timer || this.forward) || this.url == null || this.host == null) {
            return;
        }
        String next = this.url;
        long delay = 0;
        if (this.timer) {
            // "N;url" or "N; url=..." : N seconds, then the address.
            int semi = next.indexOf(';');
            if (semi > 0) {
                try {
                    delay = Long.parseLong(next.substring(0, semi).trim()) * 1000L;
                } catch (NumberFormatException e) {
                }
                next = next.substring(semi + 1).trim();
                if (next.toLowerCase().startsWith("url=")) {
                    next = next.substring(4).trim();
                }
            }
        }
        final String target = resolve(this.previousUrl == null ? "" : this.previousUrl, next);
        final BrowserScreen2 screen = this.host;
        final BrowserTab redirectTab = this.tab;
        final int openMode = this.mode;
        final Timer clock = new Timer();
        TimerTask job = new TimerTask() {
            public void run() {
                clock.cancel();
                screen.navigate(target, openMode, 0, redirectTab);
            }
        };
        clock.schedule(job, delay);
    }

    private void tabState(int n) {
        if (this.tab != null && this.canStart()) {
            this.tab.setState(n);
        }
    }

    /** Opens and closes a connection to the proxy, so the link is up before the first page. */
    private void warmUp() {
        HttpConnection c = null;
        try {
            c = (HttpConnection) Connector.open("http://" + proxyAddress() + "/ping");
            c.getResponseCode();
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // ---------------------------------------------------------------- images of a direct page

    /**
     * Queues an image of a direct page: job is {int[]{kind, id}, url}. Kind 1 gives the page's
     * image id, 6 its alternative image. Nothing is queued while images are switched off.
     */
    public final void requestLoad(Object[] job, HtmlParser parser, boolean queue) {
        if (Settings.imageMode == 0 || job == null || this.cancelled) {
            return;
        }
        Cancelable sub = this.subRequest;
        if (sub == null) {
            sub = new Cancelable(this);
            this.subRequest = sub;
            sub.start();
        }
        synchronized (sub.lock) {
            sub.resources.addElement(job);
            sub.lock.notifyAll();
        }
    }

    /** The sub-request's loop: fetch queued images until the parse is done and the queue is empty. */
    private void loadImages() {
        int next = 0;
        try {
            while (!this.cancelled) {
                Object[] job = null;
                synchronized (this.lock) {
                    if (next < this.resources.size()) {
                        job = (Object[]) this.resources.elementAt(next++);
                    } else if (this.syncState == 1) {
                        break;
                    } else {
                        this.lock.wait(200L);
                    }
                }
                if (job != null) {
                    this.loadImage(job);
                    ++this.progress;
                }
            }
        } catch (Throwable e) {
        } finally {
            this.running = false;
            this.syncState = 2;
        }
    }

    private void loadImage(Object[] job) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            int[] key = (int[]) job[0];
            String src = resolve(this.url, (String) job[1]);
            c = (HttpConnection) Connector.open(src);
            this.connection = c;
            String cookie = CookieManager.cookieFor(src);
            if (cookie != null) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return;
            }
            in = c.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while (!this.cancelled && (n = in.read(buf, 0, buf.length)) > 0) {
                bytes.write(buf, 0, n);
            }
            byte[] data = bytes.toByteArray();
            this.trafficBytes += data.length;
            if (this.cancelled || this.target == null || data.length == 0) {
                return;
            }
            if (key[0] == 6) {
                this.target.pageEntries.cacheCompound(key[1], data);
            } else {
                this.target.pageEntries.cacheBytes(key[1], data);
            }
        } catch (Throwable e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
            this.connection = null;
        }
    }

    // ---------------------------------------------------------------- registry and statistics

    /** What is known of url's host under kind (1: it loads directly), or null. */
    public static Object find(String url, int kind) {
        String h = hostOf(url);
        return h == null || kind < 0 || kind >= registry.length ? null : registry[kind].get(h);
    }

    /** Counts the opening of quick-link slot (1-based) of the given type. */
    public static void markVisited(String url, byte slot, byte type) {
        pushEntry("nav" + slot + ":" + type, 1);
    }

    /** Counts one event under key (kind 0: a host's page was shown, 1: a named service was used). */
    public static void pushEntry(Object key, int kind) {
        if (statisticSwitch == 0 || key == null) {
            return;
        }
        String k = kind + ":" + key;
        synchronized (statisticData) {
            Integer n = (Integer) statisticData.get(k);
            statisticData.put(k, new Integer(n == null ? 1 : n.intValue() + 1));
        }
        if (kind == 0) {
            registry[0].put(key.toString(), Boolean.TRUE);
        }
    }

    public static boolean hasStatistics() {
        return !statisticData.isEmpty();
    }

    /**
     * Writes the statistics to the record store "statistics" when flush is true. With the switch
     * off, what was collected is dropped instead.
     */
    public static void saveStatistics(Object data, boolean flush) {
        if (statisticSwitch == 0) {
            statisticData.clear();
        }
        if (!flush || !(data instanceof Hashtable)) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Hashtable table = (Hashtable) data;
            out.writeInt(table.size());
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                String k = (String) e.nextElement();
                out.writeUTF(k);
                out.writeInt(((Integer) table.get(k)).intValue());
            }
            Settings.saveRecord("statistics", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- small helpers

    private static void add(Vector names, Vector values, String name, String value) {
        if (value != null) {
            names.addElement(name);
            values.addElement(value);
        }
    }

    static String hostOf(String url) {
        if (url == null) {
            return null;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = start;
        while (end < url.length() && "/?#:".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        return end > start ? url.substring(start, end).toLowerCase() : null;
    }

    /** ref resolved against base: absolute, host-relative ("/x") or path-relative. */
    static String resolve(String base, String ref) {
        if (ref == null) {
            return base;
        }
        if (ref.indexOf("://") > 0 || base == null || base.indexOf("://") < 0) {
            return ref;
        }
        int hostEnd = base.indexOf('/', base.indexOf("://") + 3);
        String origin = hostEnd < 0 ? base : base.substring(0, hostEnd);
        if (ref.startsWith("//")) {
            return base.substring(0, base.indexOf("://") + 1) + ref;
        }
        if (ref.startsWith("/")) {
            return origin + ref;
        }
        String path = hostEnd < 0 ? "/" : base.substring(hostEnd);
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        if (ref.startsWith("?")) {
            return origin + path + ref;
        }
        return origin + path.substring(0, path.lastIndexOf('/') + 1) + ref;
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    /** name=value pairs, URL-encoded as UTF-8 and joined with '&'. */
    static String encodePairs(String[] names, String[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i] == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            encode(sb, names[i]);
            sb.append('=');
            encode(sb, values != null && i < values.length && values[i] != null ? values[i] : "");
        }
        return sb.toString();
    }

    private static void encode(StringBuffer sb, String s) {
        byte[] b = utf8(s);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
    }
}
