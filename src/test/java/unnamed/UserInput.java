package unnamed;

import cn.uc.application.app.WebClient;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Test helper: what a user does on the device. Raw keys (the emulator's codes: -1 up, -2 down,
 * -5 fire, -6/-7 soft keys, '0'..'9') pressed and released on the browser; the platform TextBox
 * the browser shows; a command of the current screen chosen by its label; the address bar.
 */
final class UserInput {

    /** Presses and releases a raw key. */
    static void key(int raw) {
        BrowserScreen2 s = WebClient.browser;
        s.handleKeyDown(raw);
        s.handleKeyUp(raw);
    }

    /** Waits (up to 5 s) for the platform TextBox to be shown. */
    static TextBox textBox() throws Exception {
        for (int i = 0; i < 50; i++) {
            Displayable d = WebClient.browser.display.getCurrent();
            if (d instanceof TextBox) {
                return (TextBox) d;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no TextBox shown");
    }

    /** Chooses the command of the screen that has the label (string id of ResourceCache). */
    static void choose(Displayable d, int labelId) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(ResourceCache.getString(labelId))) {
                WebClient.browser.commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + labelId);
    }

    /** Types the text into the shown TextBox and confirms it (label 326). */
    static void enter(String text) throws Exception {
        TextBox box = textBox();
        box.setString(text);
        choose(box, 326);
    }

    /** The address bar (action 2): the URL typed and "go". */
    static void openAddress(String url) throws Exception {
        WebClient.browser.runAction((byte) 2);
        enter(url);
    }
}
