/*
 * Captures MicroEmulator's log messages about platform requests in a static list and polls it to
 * check that tel: and sms: links reach the device. The appender is added in a static initializer,
 * before any test runs. Requests are never removed, so one made in an earlier test also satisfies
 * a later check. Pages.reset runs after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The phone hand-off: a tel: link asks for the number, whose call command hands tel:NUMBER to the
 * device (MicroEmulator logs each platformRequest).
 */
public class PhoneTest {
    /**
     * Filled by the logger's appender and read by the polling test, through Vector's synchronized
     * methods.
     */
    private static final Vector requests = new Vector();

    static {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                // Only messages containing "following URL" count as requests; all other log output
                // is ignored.
                if (event.getMessage() != null && event.getMessage().indexOf("following URL") >= 0) {
                    requests.addElement(event.getMessage());
                }
            }
        });
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    /**
     * Polls up to 30 times, 100 ms apart. Matching on " " + url means a message must end with
     * exactly that URL after a space.
     */
    static boolean requested(String url) throws Exception {
        for (int i = 0; i < 30; i++) {
            for (int j = 0; j < requests.size(); j++) {
                if (((String) requests.elementAt(j)).endsWith(" " + url)) {
                    return true;
                }
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    public void aTelLinkAsksForTheNumberAndCallsIt() throws Exception {
        Pages.load("home.html");
        Pages.screen().navigateTo("tel:5556789");
        // The tel: link opens a text box holding the number before anything is called.
        assertEquals("5556789", UserInput.textBox().getString());
        // Command 303 on the text box is the call that hands tel:NUMBER to the device.
        UserInput.choose(UserInput.textBox(), 303);
        assertTrue(requested("tel:5556789"));
        assertTrue(Pages.screen().display.getCurrent() == Pages.screen());
    }

    @Test
    public void anSmsLinksFormSendsWithItsLeftKeyAndClosesWithItsRight() throws Exception {
        // On a keypad phone: the link's select key opens the form; its left soft key (#321) on the
        // send button sends, its right (#322) leaves it.
        UserInput.touch(false);
        try {
            Pages.screen().navigateTo(NavigationTest.write("sms.html", "Sms", "<a href=\"sms:5550002?body=hi\">S</a>"));
            Pages.waitFor("sms.html");
            assertTrue(Pages.focus(14));
            UserInput.key(-5);
            assertEquals("ext:sms", Pages.current().url);
            assertTrue("the send button", Pages.focus(13));
            // The left soft key (-6) on the focused send button sends the message and closes the
            // form.
            UserInput.key(-6);
            assertTrue(requested("sms:5550002?body=hi"));
            assertTrue("sent and closed", Pages.current().url.endsWith("sms.html"));
            assertTrue(Pages.focus(14));
            UserInput.key(-5);
            assertEquals("ext:sms", Pages.current().url);
            // The right soft key (-7) leaves the form without sending.
            UserInput.key(-7);
            assertTrue("closed", Pages.current().url.endsWith("sms.html"));
        } finally {
            UserInput.touch(true);
        }
    }
}
