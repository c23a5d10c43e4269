package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local files as the user handles them: a page saved for offline reading into a chosen folder
 * and opened again from the saved-pages list, a save under a taken name refused (job 36); the
 * file browser listing a folder, renaming and deleting a file, and picking a file for a form's
 * upload field (job 37).
 */
public class FilesTest {
    static String host;
    static volatile String posted = "";
    static File folder;

    @BeforeClass
    public static void startServerAndBrowser() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            String body = "<p>Offline <a href=\"/next.html\">next</a></p>";
            if (ex.getRequestURI().getPath().equals("/form.html")) {
                body = "<form action=\"/up\" method=\"post\" enctype=\"multipart/form-data\"><p><input type=\"hidden\" name=\"h\" value=\"/root1/note.txt\"/>"
                        + "<input type=\"file\" name=\"doc\"/><input type=\"submit\" value=\"Send\"/></p></form>";
            } else if (ex.getRequestURI().getPath().equals("/up")) {
                posted = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            byte[] page = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>Reading</title></head><body>"
                    + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.xhtml+xml; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(page);
            }
        });
        http.start();
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        Emulator.start();
        folder = new File(System.getProperty("fileconn.root"), "root1");
        folder.mkdirs();
    }

    static BrowserScreen fileBrowser() {
        return (BrowserScreen) WebClient.browser.currentPage().popup;
    }

    /** Moves the file browser's focus (down, then up) to the row named name. */
    static void select(String name) throws Exception {
        for (int i = 0; i < 30 && !name.equals(selectedName()); i++) {
            DownloadsTest.key(i < 15 ? -2 : -1);
        }
        assertEquals(name, selectedName());
    }

    static String selectedName() {
        try {
            return fileBrowser().selectedName();
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens the folder root1 when the browser shows the roots. */
    static void openRoot1() throws Exception {
        Thread.sleep(500);
        // A loaded machine may list the rows later.
        for (int i = 0; i < 45 && !rowsShown(); i++) {
            Thread.sleep(100);
        }
        if (WebClient.browser.currentPage().getCurrentItem().entries.size() == 1 && "root1".equals(firstRow())) {
            select("root1");
            DownloadsTest.key(-5);
            Thread.sleep(500);
            for (int i = 0; i < 45 && (!rowsShown() || "root1".equals(firstRow())); i++) {
                Thread.sleep(100);
            }
        }
    }

    static boolean rowsShown() {
        try {
            return WebClient.browser.currentPage().popup instanceof BrowserScreen
                    && WebClient.browser.currentPage().getCurrentItem().entries.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    static String firstRow() {
        return (String) ((Object[]) WebClient.browser.currentPage().getCurrentItem().entries.elementAt(0))[0];
    }

    /** Confirms the dialog shown, as its left soft key does. */
    static void confirm() {
        BrowserScreen2 screen = WebClient.browser;
        if (BrowserScreen2.isTransientShowing() && screen.activePage != null) {
            screen.onSoftKey(screen.activePage.getLeftCommand());
        }
    }

    /** Waits (up to 5 s) for the result's notice, which a loaded machine may show late. */
    private static void waitForNotice() throws Exception {
        Thread.sleep(500);
        for (int i = 0; i < 45 && !BrowserScreen2.isTransientShowing(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void pageSavedIntoAChosenFolderOpensFromTheSavedPages() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        screen.navigateWithFlags(host + "/offline.html", 1);
        HtmlPage page = DownloadsTest.waitForPage(host + "/offline.html");
        // The touch toolbar's tools menu, its item #583 (action 64) tapped.
        ToolsTest.tapItem(ToolsTest.toolsMenu(screen), 64);
        HtmlPage form = DownloadsTest.waitForPage("ext:pagesave");
        // The folder field opens the folder chooser; root1 is chosen with its menu's #554 (item
        // 100), the menu opened from the bar's left soft key (#321).
        DownloadsTest.focusKind(form, 6);
        DownloadsTest.key(-5);
        openRoot1();
        UserInput.tap(screen.bottomBar, 0);
        ToolsTest.tapItem(screen.currentPage().getMenu(), 100);
        assertEquals("/root1/", Downloader.contextSubtype);
        DownloadsTest.focusKind(form, 13);
        DownloadsTest.key(-5);
        assertTrue(new File(folder, "Reading.uhtml").isFile());
        screen.runAction((byte) 8);
        openRoot1();
        select("Reading.uhtml");
        DownloadsTest.key(-5);
        HtmlPage opened = DownloadsTest.waitForPage(host + "/offline.html");
        assertNotSame(page, opened);
        assertEquals("Reading", opened.getTitle());
        assertEquals(host + "/next.html|", PageParsingTest.join(opened, 14));
        DownloadsTest.closeOverlays();
    }

    @Test
    public void pageSavedUnderATakenNameGetsTheFileExistsNotice() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        screen.navigateWithFlags(host + "/taken.html", 1);
        DownloadsTest.waitForPage(host + "/taken.html");
        ToolsTest.tapItem(ToolsTest.toolsMenu(screen), 64);
        HtmlPage form = DownloadsTest.waitForPage("ext:pagesave");
        // The name field's text box: the page goes in as Taken.uhtml, then the same name again.
        DownloadsTest.focusKind(form, 7);
        DownloadsTest.key(-5);
        UserInput.enter("Taken");
        DownloadsTest.focusKind(form, 13);
        DownloadsTest.key(-5);
        File taken = new File(folder, "Taken.uhtml");
        assertTrue(taken.isFile());
        Files.write(taken.toPath(), "kept".getBytes());
        DownloadsTest.key(-5);
        Displayable notice = screen.display.getCurrent();
        assertTrue("a notice", notice instanceof Alert);
        assertEquals(ResourceCache.getString(568), ((Alert) notice).getString());
        screen.display.setCurrent(screen);
        assertEquals("kept", new String(Files.readAllBytes(taken.toPath())));
        int rows = 0;
        for (int i = 0; i < Downloader.tasks.size(); i++) {
            rows += "Taken.uhtml".equals(((HistoryItem) Downloader.tasks.elementAt(i)).name) ? 1 : 0;
        }
        assertEquals("one row in the download list", 1, rows);
        taken.delete();
        DownloadsTest.closeOverlays();
    }

    @Test
    public void fileBrowserRenamesDeletesAndPicksAFileForUpload() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        Files.write(new File(folder, "old.uhtml").toPath(), "x".getBytes());
        Files.write(new File(folder, "gone.uhtml").toPath(), "y".getBytes());
        Files.write(new File(folder, "note.txt").toPath(), "hello upload".getBytes());
        // On a keypad phone: the file manager (action 71, which no menu lists); its own menu (left
        // soft key) renames and deletes.
        UserInput.touch(false);
        try {
            Pages.load("home.html");
            Thread.sleep(500);
            screen.runAction((byte) 71);
            openRoot1();
            select("old.uhtml");
            DownloadsTest.key(-6);
            DownloadsTest.chooseItem(screen.currentPage().getMenu(), 24);
            BrowserTab renameForm = screen.currentPage();
            DownloadsTest.focusKind(renameForm.getCurrentItem(), 7);
            renameForm.getCurrentItem().setChars("new.uhtml".toCharArray());
            DownloadsTest.key(-6);
            waitForNotice();
            // The result's notice closes with its right soft key.
            DownloadsTest.key(-7);
            assertTrue(new File(folder, "new.uhtml").isFile());
            select("gone.uhtml");
            DownloadsTest.key(-6);
            DownloadsTest.chooseItem(screen.currentPage().getMenu(), 21);
            DownloadsTest.key(-6);
            waitForNotice();
            DownloadsTest.key(-7);
            assertFalse(new File(folder, "gone.uhtml").exists());
            screen.executeAction((byte) -121, (byte) 101, null);
        } finally {
            UserInput.touch(true);
        }
        // A form's file field opens the browser in pick mode; the picked file is sent.
        screen.navigateWithFlags(host + "/form.html", 1);
        HtmlPage form = DownloadsTest.waitForPage(host + "/form.html");
        DownloadsTest.focusKind(form, 6);
        DownloadsTest.key(-5);
        openRoot1();
        select("note.txt");
        DownloadsTest.key(-5);
        DownloadsTest.focusKind(form, 13);
        DownloadsTest.key(-5);
        DownloadsTest.waitForPage(host + "/up");
        assertTrue(posted, posted.contains("filename=\"note.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nhello upload\r\n"));
        // a hidden field naming a file sends the name, not the file
        assertTrue(posted, posted.contains("name=\"h\"\r\n\r\n/root1/note.txt\r\n"));
        // A proxy page's file field (the stand-in marks it a plain file field) opens the picker too.
        File proxyForm = new File(Emulator.root, "upload.html");
        Files.write(proxyForm.toPath(), ("<html><head><title>Up</title></head><body><form action=\"" + host
                + "/up\" method=\"post\" enctype=\"multipart/form-data\"><p><input type=\"file\" name=\"doc\"/></p></form></body></html>").getBytes());
        screen.navigateTo(proxyForm.toURI().toString());
        DownloadsTest.focusKind(DownloadsTest.waitForPage(proxyForm.toURI().toString()), 6);
        DownloadsTest.key(-5);
        openRoot1();
        select("note.txt");
        DownloadsTest.closeOverlays();
    }

    /**
     * The upload form of a page that came through the stand-in, typed in the address box: its field
     * and the picked file reach the server, forwarded by the stand-in (the action's host not known
     * as direct) and sent directly (the host known).
     */
    @Test
    public void aStandInPagesUploadFormSendsItsFieldAndTheFile() throws Exception {
        Files.write(new File(folder, "note.txt").toPath(), "hello upload".getBytes());
        for (String action : new String[] {host.replace("127.0.0.1", "localhost"), host}) {
            Files.write(new File(Emulator.root, "upform").toPath(), ("<html><head><title>Up</title></head><body><form action=\"" + action
                    + "/up\" method=\"post\" enctype=\"multipart/form-data\"><p><input type=\"text\" name=\"who\" value=\"ann\"/>"
                    + "<input type=\"file\" name=\"doc\"/><input type=\"submit\" value=\"Send\"/></p></form></body></html>").getBytes());
            DownloadsTest.closeOverlays();
            if (action.equals(host)) {
                // a page of the host opened directly makes it known as direct
                UserInput.openAddress(host + "/offline.html");
                DownloadsTest.waitForPage(host + "/offline.html");
            }
            UserInput.openAddress("upform");
            HtmlPage form = DownloadsTest.waitForPage("http://" + Cancelable.proxyAddress() + "/upform");
            DownloadsTest.focusKind(form, 6);
            DownloadsTest.key(-5);
            openRoot1();
            select("note.txt");
            DownloadsTest.key(-5);
            posted = "";
            DownloadsTest.focusKind(form, 13);
            DownloadsTest.key(-5);
            DownloadsTest.waitForPage(action + "/up");
            assertTrue(action + ": " + posted, posted.contains("name=\"who\"\r\n\r\nann\r\n"));
            assertTrue(action + ": " + posted, posted.contains("name=\"doc\"; filename=\"note.txt\"\r\nContent-Type: application/octet-stream\r\n\r\nhello upload\r\n"));
        }
    }
}
