package unnamed;

import cn.uc.application.app.WebClient;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test helper: the MIDlet started once per JVM in MicroEmulator's headless host, with the proxy
 * stand-in on a free loopback port (serving the files of root) and a clean home; start() returns
 * once the splash has ended and the current tab shows a page (or after 30 s).
 */
final class Emulator {
    static File root;
    /** The current tab's page when start() returned (the start page's selected panel). */
    static HtmlPage startPage;
    /** The tab's history page then: the start page, whose frames are the panels. */
    static HtmlPage startForm;

    static synchronized void start() throws Exception {
        if (root != null) {
            return;
        }
        root = Files.createTempDirectory("proxyroot").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String[] args = {"--port", String.valueOf(port), "--root", root.getPath()};
        daemon(() -> {
            try {
                proxy.ProxyServer.main(args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        System.setProperty("webclient.proxy", "127.0.0.1:" + port);
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        System.setProperty("fileconn.root", Files.createTempDirectory("files").toString());
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        daemon(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", WebClient.class.getName()}));
        for (int i = 0; i < 300 && (WebClient.instance == null || WebClient.instance.mainScreen != null || currentPage() == null); i++) {
            Thread.sleep(100);
        }
        startPage = currentPage();
        startForm = WebClient.browser.currentPage().getSelectedItem();
    }

    /** The page shown in the browser's current tab, or null. */
    static HtmlPage currentPage() {
        BrowserTab tab = WebClient.browser == null ? null : WebClient.browser.currentPage();
        return tab == null ? null : tab.getCurrentItem();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
