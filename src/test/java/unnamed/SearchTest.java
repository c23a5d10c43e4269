package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Web search: the search form (action 5) with its engine choice opens the results in a new tab. */
public class SearchTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    @Test
    public void searchFormOpensTheEngineUrlWithTheQueryInANewTab() throws Exception {
        // The shipped engine template points at 127.0.0.1:8780: a results server stands there.
        // Another run of the suite on this machine may hold the port a moment: wait for it.
        HttpServer results = null;
        for (int i = 0; results == null; i++) {
            try {
                results = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8780), 0);
            } catch (java.net.BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        results.createContext("/search", exchange -> {
            byte[] body = "<html><head><title>Results</title></head><body>results</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        results.start();
        try {
            search();
        } finally {
            results.stop(0);
        }
    }

    private static void search() throws Exception {
        Pages.load("s.html");
        int tabs = Pages.screen().entries.size();
        Pages.screen().runAction((byte) 5);
        for (int i = 0; i < 50 && !(Pages.screen().display.getCurrent() instanceof Form); i++) {
            Thread.sleep(100);
        }
        Form form = (Form) Pages.screen().display.getCurrent();
        assertTrue("engine choice", ((ChoiceGroup) form.get(1)).size() > 0);
        ((TextField) form.get(0)).setString("hello world");
        UserInput.choose(form, 330);
        String template = Pages.screen().getPreferences().getSearchUrl();
        String url = StringUtil.replace(template, "%s", "hello%20world");
        for (int i = 0; i < 50 && !url.equals(Pages.current().url); i++) {
            Thread.sleep(100);
        }
        assertEquals(tabs + 1, Pages.screen().entries.size());
        assertEquals(url, Pages.current().url);
    }
}
