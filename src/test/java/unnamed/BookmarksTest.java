package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Bookmarks: add the current page; in the bookmark panel create a folder and delete it. */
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

    @Test
    public void aFolderIsCreatedInThePanelAndDeleted() throws Exception {
        Pages.reset();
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
        for (int i = 0; i < 20 && panel.getSelectedBookmark() != folder; i++) {
            Pages.key(javax.microedition.lcdui.Canvas.DOWN);
        }
        assertSame(folder, panel.getSelectedBookmark());
        s.executeAction((byte) -120, (byte) 12, null);
        s.onSoftKey(s.activePage.getLeftCommand());
        assertNull(find("Folder T"));
        BookmarkScreen.reload();
        assertNull(find("Folder T"));
        Pages.reset();
    }
}
