package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * The download manager: its panel (the page ext:lp:lp_dw_manager, one row per task), the task
 * list (HistoryItem records, kept in the record store "downloads"), and the worker that fetches
 * each waiting task over HTTP into a file through FileBase. It also writes saved pages (.uhtml),
 * reads local files for the file browser, resolves the files of a proxy form upload, and hands a
 * finished media file to javax.microedition.media for playback.
 */
public final class Downloader extends BaseScreen2 implements Runnable {
    /** Kind of start(kind, name, page) that saves a page. */
    public static final int PAGE = 1;
    public static Downloader instance = null;
    /** The manager panel acted on by the task commands (the one last shown). */
    public static Downloader current = null;
    public static Vector tasks = new Vector();
    /** 1: the panel must be rebuilt. */
    public static byte state = 0;
    /**
     * The folder downloads and saved images go to (storage type 0) and the one saved pages go to
     * (storage type 1); "/" is the file system root. The file browser's folder chooser starts in
     * them and sets them.
     */
    public static String contextType = "/";
    public static String contextSubtype = "/";
    /** Playback mode: 0 none, 1 a player is open. */
    public static int mode = 0;
    private static final String STORE = "downloads";
    private static Thread worker = null;
    private static Object player = null;

    /** Upload helper: the form page and the files its fields name. */
    private HtmlPage form = null;
    private Vector uploads = null;

    /** A helper for saving and opening files. */
    public Downloader(BrowserScreen2 screen) {
        super(screen, screen.currentPage());
        if (instance == null) {
            load();
        }
    }

    /** The manager panel (kind 0), which becomes the shared instance. */
    public Downloader(BrowserScreen2 screen, byte kind) {
        super(screen, screen.currentPage());
        instance = this;
        current = this;
        load();
    }

    /** The upload helper of a proxy form. */
    public Downloader(BrowserScreen2 screen, HtmlPage form) {
        super(screen, screen.currentPage());
        this.form = form;
        this.uploads = new Vector();
        if (form != null && form.pageEntries != null) {
            form.pageEntries.loadResources(this);
        }
    }

    // ---------------------------------------------------------------- files

    private static String filePath(String dir, String name) {
        if (dir == null || dir.length() == 0 || dir.equals("/")) {
            // "/" holds only the roots the file browser lists: a file goes into the first one.
            try {
                dir = FileBase.open(null, Connector.READ).listRoots()[0];
            } catch (Exception e) {
                return name;
            }
        }
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    public static boolean exists(String path) {
        FileBase f = null;
        try {
            f = FileBase.open(path, Connector.READ);
            return f.exists() && !f.isDirectory();
        } catch (Exception e) {
            return false;
        } finally {
            close(f);
        }
    }

    /** Length of the file at path, 0 when there is none. */
    private static int sizeOf(String path) {
        FileBase f = null;
        try {
            f = FileBase.open(path, Connector.READ);
            return f.exists() ? (int) f.size() : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            close(f);
        }
    }

    public static byte[] readBytes(String path) {
        FileBase f = null;
        InputStream in = null;
        try {
            f = FileBase.open(path, Connector.READ);
            in = f.openInput();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
            close(f);
        }
    }

    private static void close(FileBase f) {
        try {
            if (f != null) {
                f.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes content as dir/name, replacing a file of that name. False, with the error shown, when
     * it can't: an empty name names the folder itself, which is not written over.
     */
    public final boolean writeFile(String dir, String name, byte[] content) {
        FileBase f = null;
        OutputStream out = null;
        try {
            f = FileBase.open(filePath(dir, name), Connector.READ_WRITE);
            if (f.isDirectory()) {
                throw new Exception(name);
            }
            if (f.exists()) {
                f.delete();
            }
            f.create();
            out = f.openOutput();
            out.write(content);
            out.flush();
            return true;
        } catch (Exception e) {
            this.screen.showError();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
            close(f);
        }
    }

    /** Lists a finished file of the given type among the tasks. */
    public final void addRecord(String dir, String name, int length, byte type) {
        HistoryItem item = new HistoryItem();
        item.name = name;
        item.path = dir;
        item.size = length;
        item.received = length;
        item.status = 4;
        item.type = type;
        tasks.addElement(item);
        state = 1;
        persist(tasks, true);
        // The list shown gets the row at once, as the other changes redraw it.
        if (current != null) {
            current.refresh();
        }
    }

    /** A file renamed in the file browser keeps its record. */
    public final void rename(String oldName, String newName) {
        for (int i = 0; i < tasks.size(); i++) {
            HistoryItem item = (HistoryItem) tasks.elementAt(i);
            if (oldName != null && oldName.equals(filePath(item.path, item.name))) {
                int slash = newName.lastIndexOf('/');
                item.name = slash < 0 ? newName : newName.substring(slash + 1);
            }
        }
        persist(tasks, true);
    }

    /** A file deleted in the file browser loses its record. */
    public final void removeEntry(String path) {
        Settings.savedPages.removeElement(path);
        for (int i = tasks.size() - 1; i >= 0; i--) {
            HistoryItem item = (HistoryItem) tasks.elementAt(i);
            if (path != null && path.equals(filePath(item.path, item.name))) {
                tasks.removeElementAt(i);
            }
        }
        persist(tasks, true);
    }

    /** Opens a local file: a saved page in the browser (the file browser closes first), anything else with the phone. */
    public final void download(String path, BrowserScreen from) {
        if (path.endsWith(".uhtml")) {
            if (from != null) {
                from.rememberPath();
            }
            this.screen.openSavedPage(path);
            return;
        }
        try {
            WebClient.instance.platformRequest("file:///" + FileBase.normalizePath(path).substring(1));
        } catch (Exception e) {
        }
    }

    /** kind PAGE: saves page as contextSubtype/name (HtmlPage.writeTo), read back through PushStream. */
    public final void start(int kind, String name, HtmlPage page) {
        if (kind != PAGE || page == null) {
            return;
        }
        // A name already taken is not written over: the download form's "file exists" (568).
        if (exists(filePath(contextSubtype, name))) {
            this.screen.showNotice(ResourceCache.getString(568));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            page.writeTo(new DataOutputStream(bytes));
        } catch (Exception e) {
            return;
        }
        byte[] data = bytes.toByteArray();
        if (!this.writeFile(contextSubtype, name, data)) {
            return;
        }
        this.addRecord(contextSubtype, name, data.length, (byte) 0);
        // The saved pages (the menu's "saved pages" item is offered while there is one).
        if (!Settings.savedPages.contains(filePath(contextSubtype, name))) {
            Settings.savedPages.addElement(filePath(contextSubtype, name));
            Settings.save();
        }
    }

    // ---------------------------------------------------------------- tasks

    /**
     * Queues a download. info is {url, referer, cookie, file name, …} as
     * StringUtil.normalizeDownloadInfo gives it; dir null means contextType.
     */
    public static HistoryItem enqueue(String[] info, String dir, byte type) {
        HistoryItem item = new HistoryItem();
        item.url = info[0];
        item.referer = info.length > 1 ? info[1] : null;
        item.cookie = info.length > 2 ? info[2] : null;
        item.name = info.length > 3 && info[3] != null && info[3].length() > 0 ? info[3] : nameOf(info[0]);
        item.path = dir == null ? contextType : dir;
        item.type = type;
        item.status = 0;
        tasks.addElement(item);
        state = 1;
        return item;
    }

    /** Queues info into dir and starts it; a file of that name already there throws Exception("exist"). */
    public static void save(String[] info, String dir, byte type) throws Exception {
        String name = info.length > 3 && info[3] != null && info[3].length() > 0 ? info[3] : nameOf(info[0]);
        if (exists(filePath(dir, name))) {
            throw new Exception("exist");
        }
        // Saved downloads are files on the phone (type 1), whatever the caller's kind.
        enqueue(info, dir, (byte) 1);
        if (instance != null) {
            instance.start();
        }
    }

    private static String nameOf(String url) {
        if (url == null) {
            return "download";
        }
        String u = url;
        int q = u.indexOf('?');
        if (q >= 0) {
            u = u.substring(0, q);
        }
        String n = u.substring(u.lastIndexOf('/') + 1);
        return n.length() == 0 ? "download" : n;
    }

    /** An ext:dwo_new:<url> command: queue that url. */
    public final void setTask(String command) {
        String url = command.startsWith("ext:dwo_new:") ? command.substring("ext:dwo_new:".length()) : command;
        if (url.length() > 0) {
            enqueue(new String[]{url}, null, (byte) 1);
            this.start();
        }
    }

    /** Starts the worker when a task waits and none runs. */
    public final synchronized void start() {
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public static boolean isRunning() {
        return worker != null && worker.isAlive();
    }

    /** The worker: fetches waiting tasks one after another. */
    public final void run() {
        HistoryItem item;
        while ((item = nextWaiting()) != null) {
            fetch(item);
            state = 1;
            persist(tasks, true);
            this.refresh();
        }
    }

    private static synchronized HistoryItem nextWaiting() {
        for (int i = 0; i < tasks.size(); i++) {
            HistoryItem item = (HistoryItem) tasks.elementAt(i);
            if (item.status == 0) {
                item.status = 1;
                return item;
            }
        }
        return null;
    }

    private static void fetch(HistoryItem item) {
        HttpConnection c = null;
        InputStream in = null;
        FileBase f = null;
        OutputStream out = null;
        try {
            c = (HttpConnection) Connector.open(item.url);
            if (item.cookie != null && item.cookie.length() > 0) {
                c.setRequestProperty("Cookie", item.cookie);
            } else {
                String cookie = CookieManager.cookieFor(item.url);
                if (cookie != null) {
                    c.setRequestProperty("Cookie", cookie);
                }
            }
            if (item.referer != null && item.referer.length() > 0) {
                c.setRequestProperty("Referer", item.referer);
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                item.status = 5;
                return;
            }
            item.status = 2;
            item.size = (int) c.getLength();
            in = c.openInputStream();
            f = FileBase.open(filePath(item.path, item.name), Connector.READ_WRITE);
            if (f.exists()) {
                f.delete();
            }
            f.create();
            out = f.openOutput();
            byte[] buf = new byte[4096];
            int n;
            item.received = 0;
            while (item.status == 2 && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                item.received += n;
            }
            if (item.status == 2) {
                item.status = 4;
                if (item.size <= 0) {
                    item.size = item.received;
                }
            }
        } catch (Exception e) {
            item.status = 5;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
            close(f);
        }
    }

    /** The task of the panel's focused row, or null. */
    public final HistoryItem current() {
        HtmlPage p = this.page;
        if (p == null) {
            return null;
        }
        byte[] ref = HtmlPage.getTagAt(p.selectedNode, p.selectionBase);
        if (ref == null || ref[0] != 55) {
            return null;
        }
        Object item = p.entries.elementAt(LayoutNode.readRef(ref, BrowserTab.INDEX_FIELD, 0));
        return item instanceof HistoryItem ? (HistoryItem) item : null;
    }

    /** Whether item (any task, for null) waits or runs. */
    public final boolean isQueued(HistoryItem item) {
        for (int i = 0; i < tasks.size(); i++) {
            HistoryItem t = (HistoryItem) tasks.elementAt(i);
            if ((item == null || item == t) && t.status >= 0 && t.status <= 2) {
                return true;
            }
        }
        return false;
    }

    /** Extension of the selected task's file, lower case ("" when none). */
    public final String getFormat() {
        HistoryItem item = this.current();
        if (item == null || item.name == null || item.name.lastIndexOf('.') < 0) {
            return "";
        }
        return item.name.substring(item.name.lastIndexOf('.') + 1).toLowerCase();
    }

    /** Action 74: downloads the item again (a finished or failed one restarts). */
    public final void add(HistoryItem item) {
        if (item == null) {
            return;
        }
        if (tasks.indexOf(item) < 0) {
            tasks.addElement(item);
        }
        item.status = 0;
        item.received = 0;
        this.start();
        this.refresh();
    }

    /** Action -99: closes the player open() started, and stops the selected task (it stays listed as paused). */
    public final void cancel() {
        if (player != null) {
            ((javax.microedition.media.Player) player).close();
            player = null;
            mode = 0;
        }
        HistoryItem item = this.current();
        if (item != null && item.status >= 0 && item.status <= 2) {
            item.status = 3;
        }
        this.refresh();
    }

    /** Items of the task menu (kind -122, whose items run executeAction(-122, id) = setMode(id)). */
    private static final int PAUSE = 1;
    private static final int RESUME = 3;
    private static final int REMOVE = 65;
    /** Open and cancel, offered (BrowserTab.isMediaItemEnabled) for a finished downloaded file. */
    private static final int OPEN = 4;
    private static final int CANCEL = -99;

    /** A focused task row has the task menu. */
    public final boolean hasContextMenu() {
        return this.current() != null;
    }

    /** The task menu over the focused row: pause, resume (a failed or finished task starts again), remove. */
    public final void showContextMenu() {
        if (!this.hasContextMenu()) {
            return;
        }
        Menu m = new Menu(-122);
        m.addItem(ResourceCache.getString(314), OPEN);
        m.addItem(ResourceCache.getString(316), PAUSE);
        m.addItem(ResourceCache.getString(317), RESUME);
        m.addItem(ResourceCache.getString(315), REMOVE);
        m.addItem(ResourceCache.getString(322), CANCEL);
        this.screen.currentPage().showPopup(m, this.page, -1);
    }

    /** An item of the task menu on the selected task; REMOVE drops the task (its file stays). */
    public final void setMode(int option) {
        HistoryItem item = this.current();
        if (item == null) {
            return;
        }
        if (option == OPEN) {
            this.play();
            return;
        }
        if (option == PAUSE || option == CANCEL) {
            this.cancel();
            return;
        }
        if (option == RESUME) {
            if (item.status != 1 && item.status != 2) {
                this.add(item);
            }
            return;
        }
        item.status = item.status == 1 || item.status == 2 ? 3 : item.status;
        tasks.removeElement(item);
        state = 1;
        persist(tasks, true);
        this.refresh();
    }

    public static String getTitle(HistoryItem item) {
        if (item == null) {
            return null;
        }
        return item.name != null ? item.name : nameOf(item.url);
    }

    // ---------------------------------------------------------------- the panel

    /** Shows the manager page. */
    public final void open() {
        current = this;
        state = 1;
        this.screen.navigateWithFlags("ext:lp:lp_dw_manager", 0);
        this.refresh();
    }

    /** The panel's page: the tasks read back from the record store are drawn at once. */
    public final void attach(HtmlPage page) {
        super.attach(page);
        state = 1;
        this.refresh();
    }

    /** Rebuilds the panel's page when it is attached. */
    public final void refresh() {
        if (this.page != null && state == 1) {
            state = 0;
            this.render(this.page);
            this.screen.markDirty(2359418);
        }
    }

    /** Builds the panel: one row (entry type 55) per task. */
    public final void render(HtmlPage page) {
        current = this;
        page.clearContent();
        for (int i = 0; i < tasks.size(); i++) {
            BrowserTab.addEntry(page, 55, page.viewWidth, 24, tasks.elementAt(i));
            page.pushSpace();
        }
        page.endLayoutPass();
    }

    /** The panel has no commands of its own; the task commands come as screen actions. */
    public final void handleCommand(Command2 command) {
    }

    /**
     * The tab hands the panel its keys; they go back to the tab, which moves the focus over the
     * rows. Select (8, also a tap on the focused row) opens the focused task's menu, as the tab's
     * context menu does (BrowserTab.openMenuAt; a page with a panel has no long press).
     */
    public final void handleKey(int key, int[] flags) {
        if (key == 8 && this.hasContextMenu()) {
            this.showContextMenu();
            return;
        }
        this.screen.currentPage().handleAction(key, flags);
    }

    public final void flush() {
        persist(tasks, true);
    }

    /** Draws one task row: name, then received / total or the state. */
    public static boolean paintEntry(Graphics2 g, HtmlPage page, byte[] entry, int[] region, Object data) {
        if (!(data instanceof HistoryItem) || region == null) {
            return false;
        }
        HistoryItem item = (HistoryItem) data;
        int x = region[0];
        int y = region[1];
        int w = region[2];
        int h = region[3];
        g.setColor(Settings.colors[252]);
        g.fillRect(x, y, w, h);
        Image icon = ResourceCache.getImage(28);
        if (icon != null) {
            g.drawImage(icon, x + 2, y + (h - icon.getHeight()) / 2, 20);
        }
        g.setColor(page.borderStyle);
        String status = item.status == 4 ? StringUtil.formatSize(item.size)
                : item.status == 5 ? ResourceCache.getString(164)
                : StringUtil.formatSize(item.received) + (item.size > 0 ? "/" + StringUtil.formatSize(item.size) : "");
        g.drawText(getTitle(item) + "  " + status, x + 17, y, w - 19, h, 1, 2, "...", true, 0);
        return false;
    }

    // ---------------------------------------------------------------- persistence

    /** Writes the task list to the record store "downloads" (flush false: only while a task runs). */
    public static void persist(Vector list, boolean flush) {
        if (!flush && !isRunning()) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(contextType);
            out.writeUTF(contextSubtype);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                HistoryItem item = (HistoryItem) list.elementAt(i);
                out.writeUTF(item.url == null ? "" : item.url);
                out.writeUTF(item.name == null ? "" : item.name);
                out.writeUTF(item.path == null ? "" : item.path);
                // A task cut off by the exit waits again at the next start.
                out.writeByte(item.status == 1 || item.status == 2 ? 0 : item.status);
                out.writeByte(item.type);
                out.writeInt(item.size);
            }
            Settings.saveRecord(STORE, bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    private static boolean loaded = false;

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Settings.loadRecord(STORE)));
            // Interned: the forms tell the root ("/") by identity.
            contextType = in.readUTF().intern();
            contextSubtype = in.readUTF().intern();
            for (int n = in.readInt(); n > 0; n--) {
                HistoryItem item = new HistoryItem();
                item.url = in.readUTF();
                item.name = in.readUTF();
                item.path = in.readUTF();
                item.status = in.readByte();
                item.type = in.readByte();
                item.size = in.readInt();
                // What an unfinished task got so far is the file on disk.
                item.received = sizeOf(filePath(item.path, item.name));
                tasks.addElement(item);
            }
        } catch (Exception e) {
        }
    }

    // ---------------------------------------------------------------- uploads (proxy forms)

    /** True when the form names a local file to upload. */
    public final boolean isValid() {
        return this.uploads != null && !this.uploads.isEmpty();
    }

    /** A file field's path: remembered for the upload; the field then shows the file's name. */
    public final String resolve(String path) {
        if (this.uploads != null && exists(path)) {
            this.uploads.addElement(path);
        }
        return FileBase.fileNameOf(path);
    }

    /** The path of an upload by the name resolve gave, or null. */
    public final String pathOf(String name) {
        for (int i = 0; this.uploads != null && i < this.uploads.size(); i++) {
            String path = (String) this.uploads.elementAt(i);
            if (name != null && name.equals(FileBase.fileNameOf(path))) {
                return path;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- playback

    private static String[] contentTypes() {
        try {
            return javax.microedition.media.Manager.getSupportedContentTypes(null);
        } catch (Throwable e) {
            return new String[0];
        }
    }

    /** Whether a player exists for the type of url (by its extension). */
    public static boolean isPlayable(String url) {
        if (url == null) {
            return false;
        }
        String u = url.toLowerCase();
        String[] types = contentTypes();
        for (int i = 0; i < types.length; i++) {
            String t = types[i];
            String ext = t.substring(t.indexOf('/') + 1);
            if (u.endsWith("." + ext) || t.startsWith("audio/mpeg") && u.endsWith(".mp3")) {
                return true;
            }
        }
        return false;
    }

    /** The platform has the media API (it may name no content types, as MicroEmulator's does). */
    public static boolean isReady() {
        try {
            return Class.forName("javax.microedition.media.Manager") != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Whether playback mode m can be entered: 1 needs a player for the selected task's file. */
    public static boolean canPlay(int m) {
        if (m != 1) {
            return mode == 1;
        }
        HistoryItem item = current == null ? null : current.current();
        return item != null && item.status == 4 && isPlayable(item.name);
    }

    /** Opens the selected finished task's file: a media file plays with javax.microedition.media, any other opens as download(path) does. */
    public final void play() {
        HistoryItem item = this.current();
        if (item == null || item.status != 4) {
            return;
        }
        if (!isPlayable(item.name)) {
            this.download(filePath(item.path, item.name), null);
            return;
        }
        try {
            if (player != null) {
                ((javax.microedition.media.Player) player).close();
            }
            javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer("file:///" + FileBase.normalizePath(filePath(item.path, item.name)).substring(1));
            player = p;
            mode = 1;
            p.start();
        } catch (Throwable e) {
            mode = 0;
        }
    }
}
