package unnamed;

import static org.junit.Assert.assertEquals;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A page fetched by the request task (Cancelable, as BrowserScreen2 starts it) ends as an HtmlPage
 * with its title and links: once directly from a small HTTP server on 127.0.0.1 (mode 1), once
 * through the proxy stand-in (mode 0).
 */
public class PageFetchTest {
    static final byte[] PAGE = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n"
            + "<html><head><title>Fetch test</title></head><body><p>Hello <a href=\"one.html\">One</a>"
            + " <a href=\"/two.html\">Two</a></p></body></html>").getBytes(StandardCharsets.UTF_8);
    static int httpPort;
    static final AtomicInteger loopHits = new AtomicInteger();

    @BeforeClass
    public static void startServerAndBrowser() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.xhtml+xml; charset=utf-8");
            ex.sendResponseHeaders(200, PAGE.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(PAGE);
            }
        });
        // Two pages that redirect to each other; only after 20 requests does the server give up and answer.
        http.createContext("/loop/", ex -> {
            if (loopHits.incrementAndGet() <= 20) {
                ex.getResponseHeaders().add("Location", ex.getRequestURI().getPath().endsWith("a") ? "b" : "a");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, PAGE.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(PAGE);
            }
        });
        http.start();
        httpPort = http.getAddress().getPort();
        Emulator.start();
        Files.write(new File(Emulator.root, "page.html").toPath(), PAGE);
    }

    static HtmlPage fetch(String url, int mode) {
        HtmlPage page = HtmlPage.create();
        BrowserScreen2 screen = WebClient.browser;
        new Cancelable(screen, screen.currentPage(), page, url, 0, null, null, null, null, null, mode, null, 0).execute(true);
        return page;
    }

    @Test
    public void directPageHasTitleAndLinks() {
        String host = "http://127.0.0.1:" + httpPort;
        HtmlPage page = fetch(host + "/dir/start.html", 1);
        assertEquals("Fetch test", page.getTitle());
        assertEquals(host + "/dir/one.html|" + host + "/two.html|", PageParsingTest.join(page, 14));
    }

    @Test
    public void proxyPageHasTitleAndLinks() {
        File file = new File(Emulator.root, "page.html");
        HtmlPage page = fetch(file.toURI().toString(), 0);
        assertEquals("Fetch test", page.getTitle());
        assertEquals(new File(Emulator.root, "one.html").toURI() + "|file:/two.html|", PageParsingTest.join(page, 14));
    }

    /** A page whose server redirects in a cycle: the request stops once a page redirects again, and does not ask on and on. */
    @Test
    public void redirectCycleIsNotFollowedOnAndOn() {
        fetch("http://127.0.0.1:" + httpPort + "/loop/a", 1);
        assertEquals(3, loopHits.get());
    }
}
