package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bookmarks: add the current page; in the bookmark panel create a folder and delete it; sync the
 * list with the server (the proxy stand-in keeps an upload and sends it back on download).
 */
public class BookmarksTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    static Asset find(String name) {
        for (int i = 1; i < BookmarkScreen.bookmarks.size(); i++) {
            Asset a = (Asset) BookmarkScreen.bookmarks.elementAt(i);
            if (name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    /** Action 13 on a page, then the form's add command: the bookmark is stored. */
    static void addCurrentPage() {
        BrowserScreen2 s = Pages.screen();
        s.runAction((byte) 13);
        BaseScreen2 form = s.currentPage().popup;
        form.handleCommand(form.leftCommand);
    }

    @Test
    public void theCurrentPageIsAddedAndStored() throws Exception {
        Pages.reset();
        Pages.load("bm-add.html");
        addCurrentPage();
        assertEquals(Pages.url("bm-add.html"), Pages.current().url);
        BookmarkScreen.reload();
        assertEquals(Pages.url("bm-add.html"), find("Page bm-add").uri);
        Pages.reset();
    }

    /** Leaves no stored bookmark, so that every row of the list fits on the screen. */
    static void shortList() {
        BookmarkScreen.bookmarks.setSize(1);
        BookmarkScreen.saveTo(BookmarkScreen.bookmarks, 1);
    }

    /** Moves the focus up, then down, to the row of the bookmark. */
    static void focus(BookmarkScreen panel, Asset a) {
        for (int i = 0; i < 40 && panel.getSelectedBookmark() != a; i++) {
            Pages.key(i < 20 ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN);
        }
        assertSame(a, panel.getSelectedBookmark());
    }

    @Test
    public void aFolderIsCreatedInThePanelAndDeleted() throws Exception {
        Pages.reset();
        shortList();
        BrowserScreen2 s = Pages.screen();
        s.runAction((byte) 4);
        BookmarkScreen panel = (BookmarkScreen) Pages.current().menuView;
        s.executeAction((byte) -120, (byte) 22, null);
        assertEquals("ext:bmk-add-catalog", Pages.current().url);
        Pages.current().setChars("Folder T".toCharArray());
        panel.handleCommand(panel.leftCommand);
        assertEquals("ext:bmk", Pages.current().url);
        Asset folder = find("Folder T");
        assertEquals(5, folder.flags);
        focus(panel, folder);
        UserInput.key(-5);
        assertSame("in the folder, its \"..\" row", BookmarkScreen.bookmarks.elementAt(0), panel.getSelectedBookmark());
        s.navigateTo("ext:bmk");
        focus(panel, folder);
        s.executeAction((byte) -120, (byte) 12, null);
        s.onSoftKey(s.activePage.getLeftCommand());
        assertNull(find("Folder T"));
        BookmarkScreen.reload();
        assertNull(find("Folder T"));
        Pages.reset();
    }

    /** Moves the focus down to the link to url and presses FIRE. */
    static void follow(String url) throws Exception {
        for (int i = 0; i < 20; i++) {
            byte[] tag = Pages.current().getSelectedTag();
            if (tag != null && tag[0] == 14 && url.equals(LayoutNode.readStringField(tag, HtmlPage.EMPTY_ARG, 0))) {
                UserInput.key(-5);
                return;
            }
            Pages.key(javax.microedition.lcdui.Canvas.DOWN);
        }
        throw new AssertionError("no link " + url);
    }

    @Test
    public void theSyncButtonUploadsTheListAndADownloadBringsADeletedBookmarkBack() throws Exception {
        Pages.reset();
        shortList();
        Pages.load("bm-sync.html");
        addCurrentPage();
        BrowserScreen2 s = Pages.screen();
        s.navigateTo("ext:bmk");
        for (int i = 0; i < 30 && !(Pages.current().getSelectedTag() != null && Pages.current().getSelectedTag()[0] == 13); i++) {
            Pages.key(javax.microedition.lcdui.Canvas.DOWN);
        }
        UserInput.key(-5);
        for (int i = 0; i < 50 && !"Bookmark sync".equals(Pages.current().getTitle()); i++) {
            Thread.sleep(100);
        }
        follow("ext:upload_favo");
        for (int i = 0; i < 50 && !"Bookmarks uploaded".equals(Pages.current().getTitle()); i++) {
            Thread.sleep(100);
        }
        String kept = new String(Files.readAllBytes(new File(Emulator.root, "favorites.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(kept, kept.contains("|Page bm-sync|" + Pages.url("bm-sync.html") + "|"));
        BookmarkScreen.bookmarks.removeElement(find("Page bm-sync"));
        BookmarkScreen.saveTo(BookmarkScreen.bookmarks, 100);
        follow("u:bsd");
        for (int i = 0; i < 50 && find("Page bm-sync") == null; i++) {
            Thread.sleep(100);
        }
        BookmarkScreen.reload();
        assertEquals(Pages.url("bm-sync.html"), find("Page bm-sync").uri);
        Pages.reset();
    }
}
