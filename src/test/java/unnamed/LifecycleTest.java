/*
 * Drives the shared emulated browser through start-up and service events with JUnit.
 * Emulator.start runs once per class, and Pages.reset runs after each test. The two start-up tests
 * point the system property webclient.proxy at a loopback port that either never answers or has
 * nothing listening. They then watch the LoadingForm splash while the navigation cache requests
 * its data again, and they put the saved property back in a finally block. The other tests cover
 * the service tick Cancelable, the exit dialog, closing a window, and the ext:fresh_us_data
 * refresh offered by a page that a local HttpServer serves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start-up connection's loading screen (cancel = retry while the proxy stand-in does not
 * answer) and the refresh of the service data from a trusted page (ext:fresh_us_data).
 */
public class LifecycleTest {

    /**
     * Runs once for the whole class, so every test here works on the same MIDlet and the same
     * WebClient.instance.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    /**
     * Pages.reset after every test, so each test starts from whatever state reset leaves, whatever
     * tabs or pages the last one opened.
     */
    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    /**
     * Polls every 100 ms, up to 100 times (about 10 s), while form is still the current screen. It
     * returns quietly on timeout, so callers assert the shown screen afterwards.
     */
    private static void waitUntilGone(LoadingForm form) throws Exception {
        for (int i = 0; i < 100 && WebClient.instance.display.getCurrent() == form; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void theStartUpScreenRetriesTheServiceRequestWhenCancelled() throws Exception {
        Pages.load("home.html");
        WebClient c = WebClient.instance;
        String proxy = System.getProperty("webclient.proxy");
        // A backlog-1 server socket that never calls accept: connections can complete into its
        // backlog, but nothing reads or answers them, so the service request hangs and stays
        // running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Only the port changes; try-with-resources closes the socket, and the finally
            // restores the saved property even when an assertion fails.
            System.setProperty("webclient.proxy", "127.0.0.1:" + silent.getLocalPort());
            // as WebClient.navigate and startBrowser do at start-up
            LoadingForm splash = new LoadingForm(c);
            c.mainScreen = splash;
            splash.premium = true;
            c.display.setCurrent(splash);
            splash.setState(1);
            // Expiring the default URL makes ensureInitializedWith start a new service request
            // rather than reuse cached data; the request shows up as the current page's
            // backgroundTask.
            Pages.screen().naviCache.expireDefaultUrl();
            Pages.screen().naviCache.ensureInitializedWith(true, true);
            Cancelable first = Pages.screen().currentPage().backgroundTask;
            assertNotNull(first);
            // Gives the request 300 ms to connect to the silent port before the key -5 press.
            Thread.sleep(300);
            // The assertions after this press require the same task object still running and the
            // splash still current: a cancel here retries rather than ending the request.
            splash.handleKeyDown(-5);
            assertSame("cancel retries the request", first, Pages.screen().currentPage().backgroundTask);
            assertTrue(first.isRunning());
            assertSame(splash, c.display.getCurrent());
            // With the real proxy restored, the second -5 press retries against it, and success
            // replaces the splash with the browser screen.
            System.setProperty("webclient.proxy", proxy);
            splash.handleKeyDown(-5);
            waitUntilGone(splash);
            assertSame("the retry reached the proxy", Pages.screen(), c.display.getCurrent());
        } finally {
            System.setProperty("webclient.proxy", proxy);
        }
    }

    /** A first start while nothing answers at the proxy's port: the splash shows its retries, then the browser. */
    @Test
    public void theStartUpScreenShowsItsRetriesWhileTheProxyIsDown() throws Exception {
        Pages.load("home.html");
        WebClient c = WebClient.instance;
        String proxy = System.getProperty("webclient.proxy");
        int closed;
        // Binds a free loopback port and closes it at once, so connections to that port are
        // refused rather than left hanging.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        // The private state field is read through reflection; the test reads values 20 to 23 as
        // retries 1 to 4.
        java.lang.reflect.Field state = LoadingForm.class.getDeclaredField("state");
        state.setAccessible(true);
        try {
            System.setProperty("webclient.proxy", "127.0.0.1:" + closed);
            LoadingForm splash = new LoadingForm(c);
            c.mainScreen = splash;
            c.display.setCurrent(splash);
            splash.setState(1);
            Pages.screen().naviCache.expireDefaultUrl();
            Pages.screen().naviCache.ensureInitializedWith(true, true);
            int retries = 0;
            // Samples every 50 ms: at least 10 times (0.5 s) even if the splash is already gone,
            // and at most 200 times (10 s) while it stays. retries keeps the highest n - 19, so
            // seeing state 23 gives 4.
            for (int i = 0; i < 200 && (i < 10 || c.display.getCurrent() == splash); i++) {
                int n = state.getInt(splash);
                if (n >= 20 && n <= 23) {
                    retries = Math.max(retries, n - 19);
                }
                Thread.sleep(50);
            }
            assertEquals("retry 1 to 4 on the splash", 4, retries);
            assertSame(Pages.screen(), c.display.getCurrent());
        } finally {
            // The service data the failed start expired is fetched again.
            System.setProperty("webclient.proxy", proxy);
            Pages.screen().naviCache.ensureInitializedWith(true, true);
            // Waits up to about 5 s for that request to finish; a null task ends the loop at once.
            Cancelable again = Pages.screen().currentPage().backgroundTask;
            for (int i = 0; i < 50 && again != null && again.isRunning(); i++) {
                Thread.sleep(100);
            }
        }
    }

    /** The service tick started at start-up pings the proxy (t:cp:); the page shown stays. */
    @Test
    public void theServiceTickPingsTheProxy() throws Exception {
        HtmlPage page = Pages.load("home.html");
        // proxy.ProxyServer.ticks records the requests the proxy received; this waits up to about
        // 15 s for the ping that the start-up tick sends.
        for (int i = 0; i < 150 && !proxy.ProxyServer.ticks.contains("t:cp:"); i++) {
            Thread.sleep(100);
        }
        assertTrue(proxy.ProxyServer.ticks.contains("t:cp:"));
        // A further 0.5 s lets any reaction to the ping happen before checking that the page is
        // unchanged and not busy.
        Thread.sleep(500);
        assertEquals("the page shown stays", page.url, Pages.current().url);
        assertTrue(!Pages.screen().currentPage().isBusy());
    }

    /** With an interval set, the tick sends t:acp: again once the last one is answered. */
    @Test
    public void theServiceTickSendsItsPeriodicRequestAgainOnceTheLastIsAnswered() throws Exception {
        // A non-zero acpInterval makes the tick send t:acp:; the finally puts the shared Settings
        // field back to 0 for later tests.
        Settings.acpInterval = 1L;
        try {
            // A tick built here and run on the test thread, separate from the one start-up made;
            // its constructor argument 2 is used as it stands.
            Cancelable tick = new Cancelable(2, Pages.screen());
            // the first tick pings (t:cp:); the later ones send the periodic request
            tick.run();
            // Each pass waits up to 5 s for BrowserScreen2 to stop being suspended, runs the tick,
            // then waits up to 5 s for the count of t:acp: in ticks to reach sent. Two passes need
            // at least two periodic requests.
            for (int sent = 1; sent <= 2; sent++) {
                for (int i = 0; i < 50 && BrowserScreen2.isSuspended(); i++) {
                    Thread.sleep(100);
                }
                tick.run();
                for (int i = 0; i < 50 && java.util.Collections.frequency(proxy.ProxyServer.ticks, "t:acp:") < sent; i++) {
                    Thread.sleep(100);
                }
            }
            assertTrue(java.util.Collections.frequency(proxy.ProxyServer.ticks, "t:acp:") >= 2);
        } finally {
            Settings.acpInterval = 0L;
        }
    }

    /** The exit itself (destroyApp) would end the shared MIDlet: the dialog is closed without it. */
    @Test
    public void theExitDialogOffersToClearTheHistory() throws Exception {
        Pages.load("home.html");
        BrowserScreen2 s = Pages.screen();
        // Runs browser action -127, which per the assertions shows the exit dialog as a transient
        // page.
        s.runAction((byte) -127);
        assertTrue(BrowserScreen2.isTransientShowing());
        HtmlPage dialog = s.activePage.getCurrentItem();
        // A tap on the touch phone (KeypadTest: the keys).
        UserInput.tapRecord(4, 0, 0);
        // collectAllNames returns names in row 0 and values in row 1; a non-empty value for
        // ext:sbh_clear_browsed after the tap counts as ticked.
        String[][] fields = dialog.pageEntries.collectAllNames();
        assertEquals("ext:sbh_clear_browsed", fields[0][0]);
        assertTrue("ticked", fields[1][0].length() > 0);
        s.onSoftKey(s.activePage.getRightCommand());
        assertTrue(!BrowserScreen2.isTransientShowing());
    }

    @Test
    public void aPageLinkClosesItsWindow() throws Exception {
        BrowserScreen2 s = Pages.screen();
        // Action 23 opens a second tab (two entries); following ext:close_window from the page
        // brings the count back to one.
        s.runAction((byte) 23);
        assertEquals(2, s.entries.size());
        Pages.load("popup.html");
        s.navigateTo("ext:close_window");
        assertEquals(1, s.entries.size());
    }

    @Test
    public void theServiceDataIsRefreshedFromATrustedPage() throws Exception {
        BrowserScreen2 s = Pages.screen();
        // The same page from another host and from the config host (the stand-in's, 127.0.0.1).
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            byte[] b = "<html><body><p><a href=\"ext:fresh_us_data\">Refresh</a></p></body></html>".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/html");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        try {
            s.navigateTo("http://localhost:" + http.getAddress().getPort() + "/elsewhere.html");
            Pages.waitFor("elsewhere.html");
            assertTrue(Pages.focus(14));
            UserInput.key(-5);
            assertTrue("no refresh from another host", !BrowserScreen2.isTransientShowing());
            s.navigateTo("http://127.0.0.1:" + http.getAddress().getPort() + "/refresh.html");
            Pages.waitFor("refresh.html");
            assertTrue(Pages.focus(14));
            UserInput.key(-5);
        } finally {
            http.stop(0);
        }
        assertTrue("the confirmation #176", BrowserScreen2.isTransientShowing());
        // The left soft command accepts the confirmation. mainScreen then holds a LoadingForm in
        // mode 3 whose exitMode becomes 1 once the new data has arrived, polled for up to about 10
        // s.
        s.onSoftKey(s.activePage.getLeftCommand());
        LoadingForm form = WebClient.instance.mainScreen;
        assertEquals(3, form.mode);
        for (int i = 0; i < 100 && form.exitMode != 1; i++) {
            Thread.sleep(100);
        }
        assertEquals("the new data came", 1, form.exitMode);
        // After 0.7 s the form must still be current, so it waits for the user. Pressing -6 then
        // returns to the browser showing the start page.
        Thread.sleep(700);
        assertSame(form, s.display.getCurrent());
        form.handleKeyDown(-6);
        waitUntilGone(form);
        assertSame(s, s.display.getCurrent());
        assertEquals("ext:startpage", s.currentPage().getSelectedItem().url);
    }
}
