package unnamed;

import cn.uc.application.app.WebClient;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;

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

    /** Waits (up to 10 s) until the event thread has run what is queued on it: a grid cell's run. */
    static void settle() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        WebClient.browser.display.callSerially(done::countDown);
        done.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** A tap (hold > 0: a press held that many ms) at screen point x, y through the canvas's pointer methods. */
    static void tap(int x, int y, int hold) throws Exception {
        Method press = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        Method release = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerReleased", int.class, int.class);
        press.setAccessible(true);
        release.setAccessible(true);
        press.invoke(WebClient.browser, x, y);
        for (long end = System.currentTimeMillis() + hold; System.currentTimeMillis() < end; Thread.sleep(20)) {
            WebClient.browser.serviceRepaints();
        }
        release.invoke(WebClient.browser, x, y);
    }

    /** A drag along a line: pressed at x1,y1, moved in 8-pixel steps (apart by more than the 40 ms a move waits), released at x2,y2. */
    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        Method press = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerPressed", int.class, int.class);
        Method move = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerDragged", int.class, int.class);
        Method release = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("pointerReleased", int.class, int.class);
        press.setAccessible(true);
        move.setAccessible(true);
        release.setAccessible(true);
        press.invoke(WebClient.browser, x1, y1);
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) / 8;
        for (int i = 1; i < steps; i++) {
            Thread.sleep(50);
            move.invoke(WebClient.browser, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        Thread.sleep(50);
        move.invoke(WebClient.browser, x2, y2);
        release.invoke(WebClient.browser, x2, y2);
    }

    /**
     * A tap on the record of the kind (n-th in page order) of the page shown (a dialog's), at the middle
     * of its first box as the page lays it out on the screen.
     */
    static void tapRecord(int kind, int n, int hold) throws Exception {
        WebClient.browser.serviceRepaints();
        BrowserTab tab = BrowserScreen2.isTransientShowing() ? WebClient.browser.activePage : WebClient.browser.currentPage();
        HtmlPage page = tab.getCurrentItem();
        LayoutNode[] node = {page.iconOffset};
        int[] index = {-1};
        for (byte[] r; (r = page.pageEntries.findMatch(page.iconOffset, 1L << kind, null, node, index, 1)) != null; ) {
            if (n-- == 0) {
                int[] box = (int[]) ((Object[]) page.collectRuns(node[0], index[0]).elementAt(0))[1];
                tap(tab.originX + box[0] - page.viewX + box[2] / 2, tab.originY + tab.contentY + box[1] - page.viewY + box[3] / 2, hold);
                return;
            }
        }
        throw new AssertionError("no record of kind " + kind + " in " + page.url);
    }

    /** A tap at the centre of item index of a touch bar of the browser, as it is drawn. */
    static void tap(HitArea bar, int index) throws Exception {
        WebClient.browser.serviceRepaints();
        short[] b = bar.getBounds(index);
        tap(b[0] + b[2] / 2, b[1] + b[3] / 2, 0);
    }

    /**
     * Lays the browser out as on a phone with a touch screen or without one (the keypad device of
     * MicroEmulator): the shared MIDlet starts on the default device, which has one.
     */
    static void touch(boolean on) throws Exception {
        java.lang.reflect.Field f = Device.class.getDeclaredField("features");
        f.setAccessible(true);
        int bit = 1 << Device.TOUCH;
        f.setInt(null, on ? f.getInt(null) | bit : f.getInt(null) & ~bit);
        WebClient.browser.resetAndRefresh();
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
        WebClient.browser.commandAction(command(d, labelId), d);
    }

    /** The command of the screen that has the label (string id of ResourceCache). */
    static Command command(Displayable d, int labelId) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands = (Vector) m.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(ResourceCache.getString(labelId))) {
                return c;
            }
        }
        throw new AssertionError("no command " + labelId);
    }

    /**
     * A soft key's command of the screen (label id) pressed as MicroEmulator hands it on: to the
     * screen's own command listener.
     */
    static void softKey(Displayable d, int labelId) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command(d, labelId), d);
    }

    /** The command (label id) chosen from MicroEmulator's command menu of the current screen: Menu, the item, SELECT. */
    static void menuItem(int labelId) throws Exception {
        CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
        Displayable d = null;
        for (int i = 0; i < 50 && !((d = WebClient.browser.display.getCurrent()) instanceof List && "Menu".equals(d.getTitle())); i++) {
            Thread.sleep(100);
        }
        List menu = (List) d;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(ResourceCache.getString(labelId))) {
                menu.setSelectedIndex(i, true);
                // On the event thread, as the phone's key: the menu reads the choice before the screen it shows
                // again refills it (from another thread, it may read the first item).
                WebClient.browser.display.callSerially(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, menu));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + labelId);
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
