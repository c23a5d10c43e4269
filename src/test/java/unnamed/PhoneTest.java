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
    private static final Vector requests = new Vector();

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                if (event.getMessage() != null && event.getMessage().indexOf("following URL") >= 0) {
                    requests.addElement(event.getMessage());
                }
            }
        });
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    private static boolean requested(String url) throws Exception {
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
        assertEquals("5556789", UserInput.textBox().getString());
        UserInput.choose(UserInput.textBox(), 303);
        assertTrue(requested("tel:5556789"));
        assertTrue(Pages.screen().display.getCurrent() == Pages.screen());
    }
}
