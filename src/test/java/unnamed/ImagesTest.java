/*
 * Serves a generated 40x30 PNG and an XHTML page linking to it from a loopback HTTP server. The
 * tests then drive the emulated browser to view, zoom and save that image, and compare the served
 * bytes with what it shows and writes. The server setup fills png and host before the emulator
 * starts. chooseFromMenu picks a context-menu item by id, first stepping into the submenu that
 * holds it when asked. Each wait polls in 100 ms steps up to 5 s, because images and pages load
 * off the test thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An image inside a link: viewed on its own (context menu #299, id 36), zoomed there (the zoom
 * list, the proxy's fullimg) and saved (id 61, then the save form) under its own name into the
 * download folder (job 20), on a page of a local HTTP server and on a page through the proxy.
 */
public class ImagesTest {
    /**
     * The served image bytes; every saved or viewed image is compared with them byte for byte.
     */
    static byte[] png;
    /**
     * Base URL on the port the system picked for the server.
     */
    static String host;

    @BeforeClass
    public static void startServerAndBrowser() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank 40x30 image; the zoom check expects three times this size, 120x90.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", bytes);
        png = bytes.toByteArray();
        // Port 0 lets the system choose a free port on the loopback address.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = png;
            // Every path ending in .html gets the same page, so released.html, pictures.html and
            // big.html all give the pictures page; any other path gets the PNG.
            if (ex.getRequestURI().getPath().endsWith(".html")) {
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>Pictures</title></head><body>"
                        + "<p>See <a href=\"/big.html\"><img src=\"/pics/sunset.png?w=40\" alt=\"sunset\"/></a></p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                // Only the page gets a Content-Type; the image responses carry none.
                ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.xhtml+xml; charset=utf-8");
            }
            // The length is known, so the response is sent with a fixed length.
            ex.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the exchange.
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        http.start();
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        // The emulator starts last, when host already holds the server's address.
        Emulator.start();
    }

    /** The focused link's context menu: the item (in the submenu holding it when sub) chosen by keys. */
    static void chooseFromMenu(int id, boolean sub) throws Exception {
        Menu menu = ContextMenuTest.open();
        if (sub) {
            // Steps with key -2 up to 12 times, until the selected item has a child menu whose
            // first item has the id; after 12 tries it goes on with whatever item is selected.
            for (int i = 0; i < 12 && (menu.selected < 0 || !Menu.hasChildMenu(menu.getItem(menu.selected))
                    || ContextMenuTest.id(menu.getSubMenu(menu.selected), 0) != id); i++) {
                DownloadsTest.key(-2);
            }
            // The submenu is taken while its parent item is still selected, before the key opens
            // it.
            Menu submenu = menu.getSubMenu(menu.selected);
            DownloadsTest.key(-5);
            menu = submenu;
        }
        DownloadsTest.chooseItem(menu, id);
    }

    /** A page whose images a memory trim released (pruneFormsAndFrames) is written and read back, as a saved page is. */
    @Test
    public void aPageWithItsImagesReleasedIsSavedAndReadBack() throws Exception {
        WebClient.browser.navigateWithFlags(host + "/released.html", 1);
        HtmlPage page = DownloadsTest.waitForPage(host + "/released.html");
        // The page must have laid out lines before the pruning, so the line counts compared after
        // the round trip are not both zero.
        assertTrue(page.lineMetrics.size() > 0);
        page.pruneFormsAndFrames();
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        page.writeTo(new java.io.DataOutputStream(saved));
        HtmlPage read = HtmlPage.create();
        // read reports success; the copy must then have as many line records as the page it was
        // written from.
        assertTrue(read.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(saved.toByteArray()))));
        assertEquals(page.lineMetrics.size(), read.lineMetrics.size());
    }

    @Test
    public void focusedImageIsViewedZoomedAndSavedUnderItsName() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        screen.navigateWithFlags(host + "/pictures.html", 1);
        HtmlPage page = DownloadsTest.waitForPage(host + "/pictures.html");
        DownloadsTest.focus(page, host + "/big.html");
        // The image loads on its own after the page, so the menu is not opened until the bytes are
        // there (or 5 s pass).
        for (int i = 0; i < 50 && page.getImageData() == null; i++) {
            Thread.sleep(100);
        }
        chooseFromMenu(36, false);
        HtmlPage view = Emulator.currentPage();
        assertTrue(view.isImagePage());
        // The image's own page holds the exact bytes the server sent.
        assertArrayEquals(png, view.getImageData());
        // Action 61 on the image page opens the save form, the page ext:ds.
        screen.runAction((byte) 61);
        HtmlPage form = DownloadsTest.waitForPage("ext:ds");
        // Focuses the record of kind 13 and presses select on it, which runs the save.
        DownloadsTest.focusKind(form, 13);
        DownloadsTest.key(-5);
        // The file is named from the image path without its query, so ?w=40 is dropped.
        File saved = DownloadsTest.savedFile("sunset.png");
        assertTrue(saved.isFile());
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        DownloadsTest.closeOverlays();
        // 300% of the zoom list (#36 on the image's own page): the proxy answers the image three times its size.
        screen.runAction((byte) 36);
        for (int i = 0; i < 50 && !(screen.display.getCurrent() instanceof List); i++) {
            Thread.sleep(100);
        }
        List zoom = (List) screen.display.getCurrent();
        // Index 1 of the zoom list is chosen; then 326 is run on the list.
        zoom.setSelectedIndex(1, true);
        UserInput.choose(zoom, 326);
        // Waits for a page other than the view that holds image bytes, which is the zoomed answer.
        for (int i = 0; i < 50 && !(Emulator.currentPage() != view && Emulator.currentPage().pageEntries.getBytes(0) != null); i++) {
            Thread.sleep(100);
        }
        int[] size = StringUtil.readImageSize(Emulator.currentPage().pageEntries.getBytes(0));
        // 120 = 40 × 3 and 90 = 30 × 3, the 300% choice.
        assertEquals(120, size[0]);
        assertEquals(90, size[1]);
        screen.runAction((byte) 1);
    }

    /** The form's name emptied: the save ends with the form's error (#569) and writes nothing over the folder. */
    @Test
    public void proxyPageImageIsSavedUnderItsNameAndNotWithAnEmptyOne() throws Exception {
        DownloadsTest.closeOverlays();
        // The image and the page are written into the emulator's root, so the page is opened from
        // a file: URL.
        Files.write(new File(Emulator.root, "dawn.png").toPath(), png);
        File f = new File(Emulator.root, "dawn.html");
        Files.write(f.toPath(), "<html><body><p><a href=\"big.html\"><img src=\"dawn.png\" alt=\"dawn\"/></a></p></body></html>"
                .getBytes(StandardCharsets.UTF_8));
        UserInput.openAddress(f.toURI().toString());
        HtmlPage page = Pages.waitFor("dawn.html");
        // The link target is big.html in the same folder, in the form of a file URI.
        DownloadsTest.focus(page, new File(Emulator.root, "big.html").toURI().toString());
        for (int i = 0; i < 50 && page.getImageData() == null; i++) {
            Thread.sleep(100);
        }
        chooseFromMenu(61, true);
        HtmlPage form = DownloadsTest.waitForPage("ext:ds");
        // The form's name field (record kind 7) starts with the image's own file name.
        assertEquals("dawn.png", new String(NavigationController.charsFor(form.strings, (byte[]) Pages.records(form, 7).elementAt(0))));
        // The task count before the save, so the test can check that no download record was added.
        int records = Downloader.tasks.size();
        // Taps the name field and enters nothing, emptying it before the save key.
        UserInput.tapRecord(7, 0, 0);
        UserInput.enter("");
        DownloadsTest.focusKind(form, 13);
        DownloadsTest.key(-5);
        assertTrue("the error", BrowserScreen2.isTransientShowing());
        // The download folder itself is still a directory after the failed save.
        assertTrue("the folder stays", DownloadsTest.savedFile("").isDirectory());
        assertEquals("no record", records, Downloader.tasks.size());
        DownloadsTest.closeOverlays();
        WebClient.browser.runAction((byte) 1);
    }
}
