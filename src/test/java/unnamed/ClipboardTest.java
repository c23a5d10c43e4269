package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.uc.application.app.WebClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The URL of a page (from the proxy stand-in) copied with the page info's copy link lands first in the clipboard, whose manager
 * (menu id 38) lists it and deletes it (job 26).
 */
public class ClipboardTest {

    @BeforeClass
    public static void startBrowser() throws Exception {
        Emulator.start();
    }

    @Test
    public void pageUrlIsCopiedListedAndDeleted() throws Exception {
        BrowserScreen2 screen = WebClient.browser;
        DownloadsTest.closeOverlays();
        File file = new File(Emulator.root, "clip.html");
        Files.write(file.toPath(), "<html><head><title>Clip</title></head><body><p>Text</p></body></html>".getBytes(StandardCharsets.UTF_8));
        String url = file.toURI().toString();
        screen.navigateTo(url);
        DownloadsTest.waitForPage(url);
        screen.runAction((byte) 33);
        // The info dialog's copy link of the page address.
        DownloadsTest.focus(screen.activePage.getCurrentItem(), "ext:cp:" + url);
        DownloadsTest.key(-5);
        assertEquals(url, Settings.savedTexts.elementAt(0));
        screen.runAction((byte) 38);
        for (int i = 0; i < 50 && !(screen.display.getCurrent() instanceof List); i++) {
            Thread.sleep(100);
        }
        List clips = (List) screen.display.getCurrent();
        assertEquals(Settings.savedTexts.size(), clips.size());
        clips.setSelectedIndex(0, true);
        // The list's delete command (id 601, label 71).
        screen.commandAction(new Command2(ResourceCache.getString(71), (short) 601, 4, 1), clips);
        assertFalse(Settings.savedTexts.contains(url));
        screen.returnToMain();
        DownloadsTest.closeOverlays();
    }
}
