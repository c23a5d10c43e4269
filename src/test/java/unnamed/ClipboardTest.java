package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.uc.application.app.WebClient;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A page's ext:cp: links and the tools menu's copy of the page text (id 54) copy text to the clipboard (newest first),
 * whose manager (tools menu, id 38) lists, edits,
 * deletes (blank text deletes too) and clears the clips (job 26); the address box pastes a clip.
 */
public class ClipboardTest {

    @BeforeClass
    public static void startBrowser() throws Exception {
        Emulator.start();
    }

    static Displayable shown(Class<?> kind) throws Exception {
        for (int i = 0; i < 50 && !kind.isInstance(WebClient.browser.display.getCurrent()); i++) {
            Thread.sleep(100);
        }
        return WebClient.browser.display.getCurrent();
    }

    static void command(Displayable d, int label, int id) {
        WebClient.browser.commandAction(new Command2(ResourceCache.getString(label), (short) id, 4, 1), d);
    }

    /** Opens the tools menu (as its toolbar cell does) and runs its item id with keys. */
    static void toolsItem(int id) throws Exception {
        WebClient.browser.runAction((byte) -104);
        Menu menu = WebClient.browser.currentPage().popupMenu;
        for (int i = 0; i < 10 && (menu.selected < 0 || ContextMenuTest.id(menu, menu.selected) != id); i++) {
            DownloadsTest.key(-2);
        }
        DownloadsTest.key(-5);
    }

    @Test
    public void copyLinksFillTheClipboardWhichEditsDeletesAndClears() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        Settings.savedTexts.removeAllElements();
        String url = NavigationTest.write("clip.html", "Clip", "<a href=\"ext:cp:alpha\">A</a> <a href=\"ext:cp:beta two\">B</a>");
        screen.navigateTo(url);
        HtmlPage page = DownloadsTest.waitForPage(url);
        DownloadsTest.focus(page, "ext:cp:alpha");
        DownloadsTest.key(-5);
        screen.display.setCurrent(screen);
        DownloadsTest.focus(page, "ext:cp:beta two");
        DownloadsTest.key(-5);
        screen.display.setCurrent(screen);
        assertEquals("beta two", Settings.savedTexts.elementAt(0));
        assertEquals("alpha", Settings.savedTexts.elementAt(1));
        // the tools menu's copy of the page text (54), then its clipboard item (38)
        toolsItem(54);
        screen.display.setCurrent(screen);
        assertEquals("the whole page's text", "A B", Settings.savedTexts.elementAt(0));
        Settings.savedTexts.removeElementAt(0);
        toolsItem(38);
        List clips = (List) shown(List.class);
        assertEquals(2, clips.size());
        // edit the first clip (604) and save it (605)
        clips.setSelectedIndex(0, true);
        command(clips, 97, 604);
        TextBox box = (TextBox) shown(TextBox.class);
        box.setString("beta 3");
        command(box, 70, 605);
        // the list is shown again (its showNotify on the event thread) before the test touches it
        UserInput.settle();
        assertEquals("beta 3", Settings.savedTexts.elementAt(0));
        // saved blank, the second clip is deleted
        clips.setSelectedIndex(1, true);
        command(clips, 97, 604);
        box = (TextBox) shown(TextBox.class);
        box.setString(" ");
        command(box, 70, 605);
        UserInput.settle();
        assertEquals(1, Settings.savedTexts.size());
        assertEquals(1, clips.size());
        // delete (601), then clear all (602) once there is something to clear
        clips.setSelectedIndex(0, true);
        command(clips, 71, 601);
        assertTrue(Settings.savedTexts.isEmpty());
        Settings.savedTexts.addElement("gamma");
        command(clips, 72, 602);
        // the confirm's #326
        UserInput.softKey(shown(Alert.class), 326);
        assertTrue(Settings.savedTexts.isEmpty());
        assertFalse(screen.display.getCurrent() instanceof List);
        screen.returnToMain();
        DownloadsTest.closeOverlays();
    }

    /** The address box's #338, chosen from the phone's command menu, lists the clips; #70 pastes the chosen one into the box. */
    @Test
    public void aClipPastesIntoTheAddressBox() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        Settings.savedTexts.insertElementAt("pasted", 0);
        // the browser shown again before the box opens, so the box found is the new one
        UserInput.settle();
        screen.runAction((byte) 2);
        TextBox box = UserInput.textBox();
        box.setString("");
        UserInput.menuItem(338);
        UserInput.softKey(shown(OptionList.class), 70);
        assertEquals("pasted", box.getString());
        assertEquals(box, shown(TextBox.class));
        Settings.savedTexts.removeElementAt(0);
        screen.returnToMain();
    }
}
