package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloads as the user runs them: a link of a page on a local HTTP server saved through the
 * context menu's Download, the "add to queue" link and the save form (job 34); the download
 * list on the start page, its task menu retrying a failed task, opening and removing it, and the
 * list read back after a restart on a keypad phone (job 35).
 */
public class DownloadsTest {
    static final byte[] DATA = new byte[20000];
    static final AtomicInteger retryHits = new AtomicInteger();
    static final CountDownLatch cutOff = new CountDownLatch(1);
    static String host;

    @BeforeClass
    public static void startServerAndBrowser() throws Exception {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = DATA;
            int code = 200;
            if (path.endsWith(".html")) {
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>Files</title></head><body>"
                        + "<p>Get <a href=\"ext:uc_dw_batch:" + host + "/batch.bin|batch.bin\">the files</a></p><p><a href=\"" + host
                        + "/report.bin\">the report</a></p><p><a href=\"ext:dl_by_netdisk:" + host + "/disk.bin|a|b|" + host
                        + "/files.html\">by disk</a></p><p><a href=\"ext:uc_dw:|empty.txt\">no address</a></p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.xhtml+xml; charset=utf-8");
            } else if (path.equals("/half.bin")) {
                // Cut off: 8000 of its bytes, then nothing until the test ends.
                ex.sendResponseHeaders(code, body.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(body, 0, 8000);
                    o.flush();
                    cutOff.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return;
            } else if (path.equals("/retry.bin") && retryHits.getAndIncrement() == 0) {
                code = 404;
                body = new byte[0];
            }
            ex.getResponseHeaders().putIfAbsent("Content-Type", java.util.List.of("application/octet-stream"));
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        http.start();
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        // PhoneTest's listener hears the files handed to the phone.
        Class.forName(PhoneTest.class.getName());
        Emulator.start();
    }

    static void key(int code) throws Exception {
        WebClient.browser.handleKeyDown(code);
        WebClient.browser.handleKeyUp(code);
        Thread.sleep(100);
    }

    /** Moves the focus down until it is on a link starting with prefix. */
    static void focus(HtmlPage page, String prefix) throws Exception {
        for (int i = 0; i < 15; i++) {
            String link = page.getTextValue();
            if (link != null && link.startsWith(prefix)) {
                return;
            }
            key(-2);
        }
        throw new AssertionError("no focus on " + prefix + " in " + page.url);
    }

    /** Moves the focus down until it is on a record of the kind (6 file or folder field, 7 text, 13 button). */
    static void focusKind(HtmlPage page, int kind) throws Exception {
        for (int i = 0; i < 15; i++) {
            byte[] tag = page.getSelectedTag();
            if (tag != null && tag[0] == kind) {
                return;
            }
            key(-2);
        }
        throw new AssertionError("no field of kind " + kind + " in " + page.url);
    }

    static HtmlPage waitForPage(String url) throws Exception {
        for (int i = 0; i < 100; i++) {
            HtmlPage p = Emulator.currentPage();
            if (p != null && url.equals(p.url) && !WebClient.browser.currentPage().isLoading()) {
                // Drawn, as Pages.waitFor returns it.
                WebClient.browser.serviceRepaints();
                return p;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("page " + url + " not shown; now " + Emulator.currentPage().url);
    }

    /** The file name saved into the download folder (Downloader.contextType, which the folder chooser sets; "/" is the first root). */
    static File savedFile(String name) {
        String dir = "/".equals(Downloader.contextType) ? "/root1/" : FileBase.normalizePath(Downloader.contextType);
        return new File(System.getProperty("fileconn.root") + dir, name);
    }

    /**
     * Closes a notice (alerts don't time out in the headless emulator), a dialog and the forms and
     * file browsers left open over the tabs (as their back keys do).
     */
    static void closeOverlays() {
        BrowserScreen2 screen = WebClient.browser;
        screen.returnToMain();
        if (BrowserScreen2.isTransientShowing() && screen.activePage != null) {
            screen.onSoftKey(screen.activePage.getRightCommand());
        }
        for (int i = 0; i < 10 && !WebClient.browser.navStack.isEmpty(); i++) {
            WebClient.browser.closeActivePage();
        }
    }

    static void waitForStatus(HistoryItem task, int status) throws Exception {
        // The worker ends after the status is set (it rebuilds the list then).
        for (int i = 0; i < 100 && (task.status != status || Downloader.isRunning()); i++) {
            Thread.sleep(100);
        }
        assertEquals(status, task.status);
    }

    /** Focuses the task's row, opens the task menu with select (open, pause, resume, remove, cancel) and picks item n (1 based). */
    static void chooseFromTaskMenu(HistoryItem task, int n) throws Exception {
        for (int i = 0; i < 10 && Downloader.current.current() != task; i++) {
            key(-2);
        }
        assertEquals(task, Downloader.current.current());
        key(-5);
        Menu menu = WebClient.browser.currentPage().popupMenu;
        assertEquals(-122, menu.kind);
        for (int i = 0; i < 10 && menu.selected != n - 1; i++) {
            key(-2);
        }
        key(-5);
    }

    /** Chooses the item of the shown popup menu (or its open submenu) that runs action id, by keys. */
    static void chooseItem(Menu menu, int id) throws Exception {
        for (int i = 0; i < 12 && (menu.selected < 0 || ContextMenuTest.id(menu, menu.selected) != id); i++) {
            key(-2);
        }
        assertEquals(id, ContextMenuTest.id(menu, menu.selected));
        key(-5);
    }

    /** Submits the download form shown (its button, by keys) and waits for the file under the first root. */
    static void submitAndWaitFor(String name, byte[] data) throws Exception {
        HtmlPage form = waitForPage("ext:dwsave");
        focusKind(form, 13);
        key(-5);
        File file = savedFile(name);
        for (int i = 0; i < 100 && file.length() < data.length; i++) {
            Thread.sleep(100);
        }
        assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(file.toPath())));
        file.delete();
    }

    @Test
    public void proxyPageLinkIsDownloadedThroughTheContextMenusDownload() throws Exception {
        closeOverlays();
        File page = new File(Emulator.root, "dl.html");
        Files.write(page.toPath(), ("<html><head><title>Get</title></head><body><p><a href=\"" + host
                + "/report.bin\">the report</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
        WebClient.browser.navigateTo(page.toURI().toString());
        focus(waitForPage(page.toURI().toString()), host + "/report.bin");
        // The context menu's #281 submenu, then #301 (action 47): the proxy answers with the download form.
        Menu menu = ContextMenuTest.open();
        for (int i = 0; i < 12 && (menu.selected < 0 || !Menu.hasChildMenu(menu.getItem(menu.selected)) || ContextMenuTest.id(menu.getSubMenu(menu.selected), 0) != 47); i++) {
            key(-2);
        }
        Menu sub = menu.getSubMenu(menu.selected);
        key(-5);
        chooseItem(sub, 47);
        submitAndWaitFor("report.bin", DATA);
        closeOverlays();
    }

    @Test
    public void aFollowedLinkToAFileBringsUpTheDownloadForm() throws Exception {
        closeOverlays();
        WebClient.browser.navigateTo(host + "/files.html");
        focus(waitForPage(host + "/files.html"), host + "/report.bin");
        // Not a page: the stand-in answers with the download commands, as for #301.
        key(-5);
        submitAndWaitFor("report.bin", DATA);
        closeOverlays();
    }

    /** A download link naming no file, to a file whose name holds a plus sign: saved under that name, the plus kept. */
    @Test
    public void downloadLinkKeepsThePlusOfTheFileName() throws Exception {
        closeOverlays();
        File page = new File(Emulator.root, "plus.html");
        Files.write(page.toPath(), ("<html><head><title>Plus</title></head><body><p><a href=\"ext:uc_dw:" + host
                + "/c++.bin\">the notes</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
        WebClient.browser.navigateTo(page.toURI().toString());
        focus(waitForPage(page.toURI().toString()), "ext:uc_dw:");
        key(-5);
        // The download page: its "add to queue" link (#107) brings up the save form.
        focus(Emulator.currentPage(), "ext:add_dl/");
        key(-5);
        submitAndWaitFor("c++.bin", DATA);
        Downloader.tasks.removeElement(Downloader.tasks.lastElement());
        closeOverlays();
    }

    @Test
    public void saveToAndNetDiskLinkAreDoneByTheProxy() throws Exception {
        closeOverlays();
        // A page of a web server, through the proxy (a local file's page has no #302).
        WebClient.browser.navigateTo(host + "/files.html");
        focus(waitForPage(host + "/files.html"), host + "/report.bin");
        // #281, then #302 (action 48): the proxy keeps the file and its page says so.
        Menu menu = ContextMenuTest.open();
        for (int i = 0; i < 12 && (menu.selected < 0 || !Menu.hasChildMenu(menu.getItem(menu.selected)) || ContextMenuTest.id(menu.getSubMenu(menu.selected), 0) != 47); i++) {
            key(-2);
        }
        Menu sub = menu.getSubMenu(menu.selected);
        key(-5);
        chooseItem(sub, 48);
        File kept = new File(Emulator.root, "saveto/report.bin");
        for (int i = 0; i < 100 && !kept.isFile(); i++) {
            Thread.sleep(100);
        }
        assertTrue(java.util.Arrays.equals(DATA, Files.readAllBytes(kept.toPath())));
        // The net-disk link: the proxy fetches the file and hands it back as a download.
        WebClient.browser.navigateTo(host + "/files.html");
        focus(waitForPage(host + "/files.html"), "ext:dl_by_netdisk:");
        key(-5);
        submitAndWaitFor("disk.bin", DATA);
        closeOverlays();
    }

    @Test
    public void batchLinkDownloadsTheListedFiles() throws Exception {
        closeOverlays();
        WebClient.browser.navigateWithFlags(host + "/files.html", 1);
        focus(waitForPage(host + "/files.html"), "ext:uc_dw_batch:");
        key(-5);
        // Every file of the list comes checked.
        submitAndWaitFor("batch.bin", DATA);
        closeOverlays();
    }

    @Test
    public void downloadLinkWithoutAnAddressIsRejected() throws Exception {
        closeOverlays();
        WebClient.browser.navigateWithFlags(host + "/address.html", 1);
        HtmlPage page = waitForPage(host + "/address.html");
        focus(page, "ext:uc_dw:|");
        int tasks = Downloader.tasks.size();
        key(-5);
        Thread.sleep(300);
        // No download page (#104) for it, and nothing queued.
        assertEquals(page, Emulator.currentPage());
        assertEquals(tasks, Downloader.tasks.size());
    }

    @Test
    public void listAfterARestartShowsTheBytesOnDiskAndItsLastRowAboveTheSoftKeys() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        closeOverlays();
        for (int i = 0; i < 10; i++) {
            Downloader.instance.addRecord("/", "row" + i + ".bin", 100, (byte) 1);
        }
        screen.navigateTo("ext:dwo_new:" + host + "/half.bin");
        File half = savedFile("half.bin");
        try {
            for (int i = 0; i < 100 && half.length() < 8000; i++) {
                Thread.sleep(100);
            }
            // The exit keeps the list, and the next start reads it back into the start page's
            // panel (in this one JVM: the list read at the first start is dropped).
            BrowserScreen2.flushCache(true);
            UserInput.touch(false);
            screen.runAction((byte) 1);
            HtmlPage start = screen.currentPage().getSelectedItem();
            HtmlPage list = (HtmlPage) ((Object[]) start.frames.elementAt(1))[2];
            java.lang.reflect.Field loaded = Downloader.class.getDeclaredField("loaded");
            loaded.setAccessible(true);
            loaded.setBoolean(null, false);
            Downloader.tasks = new Vector();
            Downloader panel = new Downloader(screen, (byte) 0);
            panel.attach(list);
            list.setMenuView(panel);
            HistoryItem cut = (HistoryItem) Downloader.tasks.lastElement();
            assertEquals("half.bin", cut.name);
            assertEquals(8000, cut.received);
            // On a keypad phone: from the start page up to the panels' bar, left to the list,
            // down to its last row.
            key(-2);
            for (int i = 0; i < 20 && start.frameBarFocus == 0; i++) {
                key(-1);
            }
            for (int i = 0; i < 3 && Emulator.currentPage() != list; i++) {
                key(-3);
            }
            assertEquals(list, Emulator.currentPage());
            for (int i = 0; i < 20 && panel.current() != cut; i++) {
                key(-2);
            }
            assertEquals(cut, panel.current());
            screen.serviceRepaints();
            BrowserTab tab = screen.currentPage();
            assertTrue("the list ends above the soft keys", tab.originY + tab.contentY + list.viewHeight <= screen.bottomBar.getY());
            int[] row = (int[]) ((Object[]) list.collectRuns(list.selectedNode, list.selectionBase).elementAt(0))[1];
            assertTrue("its last row in view", row[1] + row[3] <= list.viewY + list.viewHeight);
        } finally {
            cutOff.countDown();
            UserInput.touch(true);
            Downloader.tasks.removeAllElements();
            closeOverlays();
        }
    }

    /** With the download list open in the start page's panel, a page saved from the tools menu (#583) gets its row at once. */
    @Test
    public void pageSavedFromTheToolsMenuIsListedAtOnce() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        closeOverlays();
        screen.runAction((byte) 1);
        screen.executeAction((byte) -124, (byte) 1, null);
        HtmlPage list = waitForPage("ext:lp:lp_dw_manager");
        int rows = Pages.records(list, 55).size();
        screen.navigateTo(host + "/files.html");
        waitForPage(host + "/files.html");
        UserInput.tap(screen.bottomBar, screen.bottomBar.indexOf((byte) -86));
        UserInput.tap(screen.toolbar, screen.toolbar.indexOf((byte) -104));
        chooseItem(screen.currentPage().popupMenu, 64);
        focusKind(waitForPage("ext:pagesave"), 13);
        key(-5);
        assertEquals(rows + 1, Pages.records(list, 55).size());
        Downloader.tasks.removeElement(Downloader.tasks.lastElement());
        closeOverlays();
    }

    /** A page saved into a folder that is gone since it was chosen: the error, and no finished row or saved page for a file that is not there. */
    @Test
    public void pageThatCannotBeSavedIsNotListed() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        closeOverlays();
        String folder = Downloader.contextSubtype;
        Downloader.contextSubtype = "/root1/gone/";
        try {
            int rows = Downloader.tasks.size();
            int saved = Settings.savedPages.size();
            Pages.load("unsaved.html");
            UserInput.tap(screen.bottomBar, screen.bottomBar.indexOf((byte) -86));
            UserInput.tap(screen.toolbar, screen.toolbar.indexOf((byte) -104));
            chooseItem(screen.currentPage().popupMenu, 64);
            focusKind(waitForPage("ext:pagesave"), 13);
            key(-5);
            for (int i = 0; i < 50 && !BrowserScreen2.isTransientShowing(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
            assertTrue("the error is shown", BrowserScreen2.isTransientShowing());
            assertEquals(rows, Downloader.tasks.size());
            assertEquals(saved, Settings.savedPages.size());
        } finally {
            Downloader.contextSubtype = folder;
            closeOverlays();
        }
    }

    @Test
    public void failedTaskIsRetriedAndRemovedFromTheList() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        closeOverlays();
        screen.navigateTo("ext:dwo_new:" + host + "/retry.bin");
        HistoryItem task = (HistoryItem) Downloader.tasks.lastElement();
        waitForStatus(task, 5);
        // The start page's download panel lists the task; its menu (long press) retries it.
        screen.runAction((byte) 1);
        screen.executeAction((byte) -124, (byte) 1, null);
        HtmlPage list = waitForPage("ext:lp:lp_dw_manager");
        BrowserScreen2.showIntroMenu = false;
        chooseFromTaskMenu(task, 3);
        waitForStatus(task, 4);
        assertEquals(DATA.length, savedFile("retry.bin").length());
        // Open (#314): a file no player takes is handed to the phone.
        chooseFromTaskMenu(task, 1);
        assertTrue(PhoneTest.requested("file://" + savedFile("retry.bin").getPath().substring(System.getProperty("fileconn.root").length())));
        chooseFromTaskMenu(task, 4);
        assertFalse(Downloader.tasks.contains(task));
        assertEquals(list, Emulator.currentPage());
        screen.executeAction((byte) -124, (byte) 0, null);
    }
}
