package unnamed;

import static org.junit.Assert.assertArrayEquals;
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

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An image of a page on a local HTTP server viewed on its own (menu id 36) and saved from there
 * (id 61, then the save form) under its own name into the download folder (job 20).
 */
public class ImagesTest {
    static byte[] png;
    static String host;

    @BeforeClass
    public static void startServerAndBrowser() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", bytes);
        png = bytes.toByteArray();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] body = png;
            if (ex.getRequestURI().getPath().endsWith(".html")) {
                body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><html><head><title>Pictures</title></head><body>"
                        + "<p>See <a href=\"/big.html\"><img src=\"/pics/sunset.png?w=40\" alt=\"sunset\"/></a></p></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.xhtml+xml; charset=utf-8");
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        http.start();
        host = "http://127.0.0.1:" + http.getAddress().getPort();
        Emulator.start();
    }

    @Test
    public void focusedImageIsViewedAndSavedUnderItsName() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        screen.navigateWithFlags(host + "/pictures.html", 1);
        HtmlPage page = DownloadsTest.waitForPage(host + "/pictures.html");
        DownloadsTest.focus(page, host + "/big.html");
        for (int i = 0; i < 50 && page.getImageData() == null; i++) {
            Thread.sleep(100);
        }
        screen.runAction((byte) 36);
        HtmlPage view = Emulator.currentPage();
        assertTrue(view.isImagePage());
        assertArrayEquals(png, view.getImageData());
        screen.runAction((byte) 61);
        HtmlPage form = DownloadsTest.waitForPage("ext:ds");
        DownloadsTest.focusKind(form, 13);
        DownloadsTest.key(-5);
        File saved = DownloadsTest.savedFile("sunset.png");
        assertTrue(saved.isFile());
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
        DownloadsTest.closeOverlays();
        screen.runAction((byte) 1);
    }
}
