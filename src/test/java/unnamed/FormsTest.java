/*
 * Drives forms through the emulated keypad against an HttpServer on a free loopback port whose
 * single handler serves every page. Paths under /login get the login form and all others the GET
 * form, while any path ending in /submit records the method, raw query and body in volatile fields
 * and answers with a page titled Sent. Each test loads a page, fills it with key presses, submits,
 * waits for the result and then reads those fields. After every test Pages.reset returns the
 * browser to one tab.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Forms filled in with the keys (text through the TextBox, checkbox, radio, select through its
 * choice page) and submitted to a server on 127.0.0.1: a GET form loaded directly, a POST form of
 * a page the proxy stand-in built.
 */
public class FormsTest {
    /**
     * The field order is text q, checkbox c, radio pair r (a is preset) and select s; submitted
     * values come back in this order, as the expected strings in the tests show.
     */
    static final String FIELDS = "<input type=\"text\" name=\"q\"/><input type=\"checkbox\" name=\"c\" value=\"on\"/>"
            + "<input type=\"radio\" name=\"r\" value=\"a\" checked=\"checked\"/><input type=\"radio\" name=\"r\" value=\"b\"/>"
            + "<select name=\"s\"><option value=\"x\">X</option><option value=\"y\">Y</option></select><input type=\"submit\" value=\"Go\"/>";
    static String base;
    /**
     * These are volatile because the server's handler thread writes them and the test thread reads
     * them after the result page appears.
     */
    static volatile String method;
    static volatile String query;
    static volatile String body;

    @BeforeClass
    public static void startServerAndMidlet() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // The login form's relative action "submit" resolves to /login/submit, so it too
            // reaches the recording branch below.
            String html = ex.getRequestURI().getPath().startsWith("/login") ? LOGIN : form("get");
            if (ex.getRequestURI().getPath().endsWith("/submit")) {
                method = ex.getRequestMethod();
                query = ex.getRequestURI().getRawQuery();
                body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                html = "<html><head><title>Sent</title></head><body><p>ok</p></body></html>";
            }
            // Each reply starts with an XML prolog and is sent as XHTML Mobile in UTF-8.
            byte[] b = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + html).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/vnd.wap.xhtml+xml; charset=utf-8");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(b);
            }
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        Emulator.start();
    }

    static final String LOGIN = "<html><head><title>Login</title></head><body><form action=\"submit\" method=\"post\"><p>"
            + "<input type=\"text\" name=\"u\"/><input type=\"password\" name=\"p\"/><input type=\"submit\" value=\"In\"/></p></form></body></html>";

    static String form(String method) {
        return "<html><head><title>Form</title></head><body><form action=\"" + base + "/submit\" method=\"" + method
                + "\"><p>" + FIELDS + "</p></form></body></html>";
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    /** Fills the form of the current page: the text, the box, the second radio, the second option. */
    static void fill(String text) throws Exception {
        // Each Pages.focus call must succeed; otherwise the keys that follow would act on the
        // wrong field.
        assertTrue(Pages.focus(7));
        UserInput.key(-5);
        UserInput.enter(text);
        assertTrue(Pages.focus(4));
        UserInput.key(-5);
        // Focus lands on the first, preset radio; the down key moves to the second and select
        // checks it, which yields r=b.
        assertTrue(Pages.focus(5));
        UserInput.key(-2);
        UserInput.key(-5);
        // Selecting the list opens its choice page, where down then select picks the second option
        // and yields s=y.
        assertTrue(Pages.focus(9));
        UserInput.key(-5);
        UserInput.key(-2);
        UserInput.key(-5);
        assertTrue(Pages.focus(13));
        UserInput.key(-5);
    }

    @Test
    public void directGetFormSendsEveryFieldInTheQuery() throws Exception {
        Pages.screen().navigateTo("ext:a:" + base + "/form.html");
        HtmlPage page = Pages.waitFor("/form.html");
        assertEquals("the text field draws its value on one line", 1,
                LayoutNode.readRef((byte[]) Pages.records(page, 7).elementAt(0), HtmlPage.INPUT_FIELDS, 1));
        fill("hello world");
        assertEquals("Sent", Pages.waitFor("/submit").getTitle());
        assertEquals("GET", method);
        // The space in "hello world" is sent as +, the checkbox contributes c=on, and only the
        // checked radio appears, because checking b clears a.
        assertEquals("q=hello+world&c=on&r=b&s=y", query);
    }

    /** A direct page's text field shows the value the page gave it and sends it as it stands. */
    @Test
    public void directTextFieldShowsAndSendsItsValue() throws Exception {
        Files.write(new File(Emulator.root, "valued").toPath(), ("<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\""
                + " \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\"><html><head><title>Valued</title></head><body><form action=\"sent.html\">"
                + "<p><input type=\"text\" name=\"who\" value=\"ann\"/><input type=\"submit\" value=\"Go\"/></p></form></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        Pages.screen().navigateTo("ext:a:" + Pages.url("valued.html"));
        HtmlPage page = Pages.waitFor("valued.html");
        assertEquals("ann", page.pageEntries.readText((byte[]) Pages.records(page, 7).elementAt(0)));
        assertTrue(Pages.focus(13));
        UserInput.key(-5);
        Pages.waitFor("sent.html");
        // The field was never edited, so the preset value is sent exactly as the page gave it.
        assertEquals("who=ann", Pages.query);
    }

    /** Through the stand-in (localhost, a host not fetched directly); the address typed next does not make it read the result page again. */
    @Test
    public void proxyPostFormSendsEveryFieldInTheBody() throws Exception {
        File page = new File(Emulator.root, "post-form");
        Files.write(page.toPath(), form("post").replace("127.0.0.1", "localhost").getBytes(StandardCharsets.UTF_8));
        Pages.screen().navigateTo(page.toURI().toString());
        Pages.waitFor("post-form");
        fill("via proxy");
        assertEquals("Sent", Pages.waitFor("/submit").getTitle());
        assertEquals("POST", method);
        assertEquals("q=via+proxy&c=on&r=b&s=y", body);
        UserInput.openAddress("post-form");
        Pages.waitFor("post-form");
        // Had the form page been opened again by re-reading the result page, the handler would
        // have recorded a GET; method still being POST proves that did not happen.
        assertEquals("no GET of the result page", "POST", method);
    }

    /**
     * The login form, in a folder and sending to an address relative to it: its password asks to
     * be remembered (ext:cf:), and a second visit fills both fields in.
     */
    @Test
    public void loginIsRememberedAndFilledInOnTheNextVisit() throws Exception {
        Pages.screen().navigateTo("ext:a:" + base + "/login/in.html");
        Pages.waitFor("/login/in.html");
        assertTrue(Pages.focus(7));
        UserInput.key(-5);
        UserInput.enter("alice");
        assertTrue(Pages.focus(13));
        UserInput.key(-5);
        // The first visit leaves the password empty and submits straight away, with no prompt in
        // between.
        assertEquals("an empty password is sent without the prompt", "Sent", Pages.waitFor("/submit").getTitle());
        assertEquals("u=alice&p=", body);
        Pages.screen().navigateTo("ext:a:" + base + "/login/in.html");
        Pages.waitFor("/login/in.html");
        assertTrue(Pages.focus(7));
        UserInput.key(-5);
        UserInput.enter("alice");
        // After the user name has been entered, down moves to the password field and select opens
        // its text box.
        UserInput.key(-2);
        UserInput.key(-5);
        UserInput.enter("secret");
        assertTrue(Pages.focus(13));
        UserInput.key(-5);
        assertTrue("the remember prompt", BrowserScreen2.isTransientShowing());
        // the prompt's left soft key: remember
        UserInput.key(-6);
        assertEquals("Sent", Pages.waitFor("/submit").getTitle());
        assertEquals("u=alice&p=secret", body);
        Pages.screen().navigateTo("ext:a:" + base + "/login/in.html");
        HtmlPage again = Pages.waitFor("/login/in.html");
        // Row 1 holds the values the page filled back in, in field order: the user name, then the
        // password.
        String[][] fields = again.pageEntries.collectAllNames();
        assertEquals("alice", fields[1][0]);
        assertEquals("secret", fields[1][1]);
    }
}
