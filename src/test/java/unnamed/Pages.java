package unnamed;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper for the job tests: a small HTTP server on 127.0.0.1 whose page "x.html" is titled
 * "Page x" and links to one.html and two.html (a file of Emulator.root is served as it is, a name
 * starting with "missing" is not found); loading a page into the current tab and waiting
 * for it; keys; and putting the browser back into one tab with no dialog or panel open.
 */
final class Pages {
    private static String base;
    /** The query of the last request the server answered. */
    static volatile String query;

    static synchronized String url(String name) throws Exception {
        if (base == null) {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                query = ex.getRequestURI().getRawQuery();
                String n = path.substring(path.lastIndexOf('/') + 1).replace(".html", "");
                java.io.File f = new java.io.File(Emulator.root, n);
                if (n.startsWith("missing") || f.isFile()) {
                    // A file written by the test (a .wml deck is served as WML), or a 404.
                    byte[] b = n.startsWith("missing") ? new byte[0] : java.nio.file.Files.readAllBytes(f.toPath());
                    ex.getResponseHeaders().add("Content-Type", n.endsWith(".wml") ? "text/vnd.wap.wml" : "text/html");
                    ex.sendResponseHeaders(b.length == 0 ? 404 : 200, b.length == 0 ? -1 : b.length);
                    try (OutputStream o = ex.getResponseBody()) {
                        o.write(b);
                    }
                    return;
                }
                byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\""
                        + " \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n<html><head><title>Page " + n + "</title></head><body><p>"
                        + n + " <a href=\"one.html\">One</a> <a href=\"two.html\">Two</a></p></body></html>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.xhtml+xml; charset=utf-8");
                ex.sendResponseHeaders(200, b.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(b);
                }
            });
            http.start();
            base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }
        return base + name;
    }

    static BrowserScreen2 screen() {
        return WebClient.browser;
    }

    static HtmlPage current() {
        return screen().currentPage().getCurrentItem();
    }

    /** Loads the page into the current tab, as the address bar does, and waits for it. */
    static HtmlPage load(String name) throws Exception {
        screen().navigateTo(url(name));
        return waitFor(name);
    }

    /** Waits (up to 10 s) until the current tab shows a loaded page whose URL ends with the text, drawn. */
    static HtmlPage waitFor(String end) throws Exception {
        for (int i = 0; i < 100; i++) {
            BrowserTab tab = screen().currentPage();
            HtmlPage page = tab.getCurrentItem();
            if (page != null && page.url != null && page.url.endsWith(end) && !tab.isBusy()) {
                // Laid out and drawn as the user sees it before the test reads or taps it.
                screen().serviceRepaints();
                return page;
            }
            Thread.sleep(100);
        }
        return current();
    }

    /** A key as the browser gets it after mapping (Canvas.DOWN, Canvas.FIRE, '1'...). */
    static void key(int code) {
        screen().sendKey(code);
    }

    /** Moves the focus down until the focused record is of the kind; false when none is reached. */
    static boolean focus(int kind) {
        for (int i = 0; i < 20; i++) {
            byte[] tag = current().getSelectedTag();
            if (tag != null && tag[0] == kind) {
                return true;
            }
            key(Canvas.DOWN);
        }
        return false;
    }

    /** The records of the kind in the page, in page order. */
    static Vector records(HtmlPage page, int kind) {
        Vector out = new Vector();
        collect(page.iconOffset, kind, out);
        return out;
    }

    private static void collect(LayoutNode node, int kind, Vector out) {
        for (int i = 0; node != null && i < node.childCount; i++) {
            Object c = node.children[i];
            if (c instanceof LayoutNode) {
                collect((LayoutNode) c, kind, out);
            } else if (((byte[]) c)[0] == kind) {
                out.addElement(c);
            }
        }
    }

    /** One tab, no dialog, toolbar, menu or panel, no page over it, a web page shown. */
    static void reset() throws Exception {
        BrowserScreen2 s = screen();
        // What a failed test may have left open, so the next test starts as the others do: a
        // notice that waits for the user (the browser's keys and taps reach it only when shown).
        for (int i = 0; i < 50 && s.display.getCurrent() != s; i++) {
            s.display.setCurrent(s);
            Thread.sleep(100);
        }
        if (BrowserScreen2.isOverlayShowing()) {
            KeyCodes.getInstance().release();
        }
        if (BrowserScreen2.isToolbarShowing()) {
            s.handleKey(2);
        }
        s.currentPage().hideAllMenus();
        if (BrowserScreen2.isTransientShowing()) {
            s.onSoftKey(null);
        }
        while (s.hasOpenPopups()) {
            s.removePage(s.currentPage());
        }
        while (s.entries.size() > 1) {
            s.closeActivePage();
        }
        load("home.html");
        // The title and address bars a key scroll down hid are shown again, as at the start.
        s.scrollRight();
    }
}
