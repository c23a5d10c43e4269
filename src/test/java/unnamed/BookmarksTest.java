/*
 * Drives the emulated browser through user actions and checks the bookmark list both in memory and
 * after BookmarkScreen.reload reads it back from storage. The emulator starts once for the class,
 * and every test calls Pages.reset at its start and end, because BookmarkScreen.bookmarks is
 * static and shared by all tests. Most tests also trim the stored list with shortList. Element 0
 * of the list is the ".." row, so lookups start at 1. Helpers write link pages, move the focus
 * with keys, choose menu items by id, and wait by polling in 100 ms steps.
 */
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

    /**
     * Runs once before the class's tests, which all share this one emulator and its stored data.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    static Asset find(String name) {
        // Returns the first row with that name from index 1 on, or null; when names repeat, only
        // the earliest row is found.
        for (int i = 1; i < BookmarkScreen.bookmarks.size(); i++) {
            Asset a = (Asset) BookmarkScreen.bookmarks.elementAt(i);
            if (name.equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    /** Taps the shown page's first link (to the start page), then the bar's bookmark cell. */
    static BrowserTab openStartPanel() throws Exception {
        BrowserScreen2 s = Pages.screen();
        // Taps the shown page's first record of type 14, the link named in this helper's
        // description.
        UserInput.tapRecord(14, 0, 0);
        BrowserTab tab = s.currentPage();
        s.serviceRepaints();
        // The bar has five cells across its width less 24. The tap lands in the middle of the
        // second cell from the right, with 12 pixels of margin at the end; with contentWidth 240,
        // cell is 43 and x is originX + 164.
        int cell = (tab.contentWidth - 24) / 5;
        UserInput.tap(tab.originX + tab.contentWidth - 12 - cell - cell / 2, tab.originY + tab.frameBarY + tab.frameBarHeight / 2, 0);
        s.serviceRepaints();
        return tab;
    }

    /** Action 13 on a page, then the form's add command: the bookmark is stored. */
    static void addCurrentPage() {
        BrowserScreen2 s = Pages.screen();
        s.runAction((byte) 13);
        BaseScreen2 form = s.currentPage().popup;
        form.handleCommand(form.leftCommand);
    }

    /** Waits for the added message (34) and closes it. */
    static void dismiss() throws Exception {
        BrowserScreen2 s = Pages.screen();
        // Waits up to 2 s, in 20 polls of 100 ms, for the Alert, then up to 2 s more for the
        // browser screen to be shown again before input resumes.
        for (int i = 0; i < 20 && !(s.display.getCurrent() instanceof javax.microedition.lcdui.Alert); i++) {
            Thread.sleep(100);
        }
        assertTrue("message 34", s.display.getCurrent() instanceof javax.microedition.lcdui.Alert);
        s.display.setCurrent(s);
        for (int i = 0; i < 20 && !s.isShown(); i++) {
            Thread.sleep(100);
        }
        UserInput.settle();
    }

    @Test
    public void theCurrentPageIsAddedAndStored() throws Exception {
        Pages.reset();
        Pages.load("bm-add.html");
        addCurrentPage();
        // The page stays shown after the add; the reload then proves that the entry was written to
        // storage and not only kept in memory.
        assertEquals(Pages.url("bm-add.html"), Pages.current().url);
        BookmarkScreen.reload();
        assertEquals(Pages.url("bm-add.html"), find("Page bm-add").uri);
        Pages.reset();
    }

    /** Leaves no stored bookmark, so that every row of the list fits on the screen. */
    static void shortList() {
        // Keeps only element 0, the ".." row, and saves that, so rows added by earlier tests are
        // gone from storage too.
        BookmarkScreen.bookmarks.setSize(1);
        BookmarkScreen.saveTo(BookmarkScreen.bookmarks, 1);
    }

    /** Moves the focus up, then down, to the row of the bookmark. */
    static void focus(BookmarkScreen panel, Asset a) {
        // Up to 20 UP presses, then up to 20 DOWN presses, stopping as soon as the bookmark is
        // selected, so it is found wherever the focus starts in a short list.
        for (int i = 0; i < 40 && panel.getSelectedBookmark() != a; i++) {
            Pages.key(i < 20 ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN);
        }
        assertSame(a, panel.getSelectedBookmark());
    }

    @Test
    public void aFolderIsCreatedInThePanelAndDeleted() throws Exception {
        Pages.reset();
        shortList();
        links();
        BrowserScreen2 s = Pages.screen();
        Pages.load("bm-links.html");
        follow("ext:bmk");
        BookmarkScreen panel = (BookmarkScreen) Pages.current().menuView;
        // -120 is the menu kind the touch test checks on a row's menu. Item 22 is the one the
        // keypad test reaches through the panel's submenu, and it opens the folder form.
        s.executeAction((byte) -120, (byte) 22, null);
        assertEquals("ext:bmk-add-catalog", Pages.current().url);
        // The name is typed into the form, and the panel's left command saves it and returns to
        // the list.
        Pages.current().setChars("Folder T".toCharArray());
        panel.handleCommand(panel.leftCommand);
        assertEquals("ext:bmk", Pages.current().url);
        Asset folder = find("Folder T");
        // Folders carry flags 5 and bookmarks flags 4, as the tests' own entries in stored() do.
        assertEquals(5, folder.flags);
        focus(panel, folder);
        // FIRE on a folder enters it, which puts the focus on the ".." row at element 0.
        UserInput.key(-5);
        assertSame("in the folder, its \"..\" row", BookmarkScreen.bookmarks.elementAt(0), panel.getSelectedBookmark());
        // The list opened again starts at its root.
        Pages.load("bm-links.html");
        follow("ext:bmk");
        focus(panel, folder);
        // Item 12 asks for the deletion and the left soft command confirms it; the folder must
        // then be gone both in memory and after a reload.
        s.executeAction((byte) -120, (byte) 12, null);
        s.onSoftKey(s.activePage.getLeftCommand());
        assertNull(find("Folder T"));
        BookmarkScreen.reload();
        assertNull(find("Folder T"));
        Pages.reset();
    }

    static Asset stored(int id, String name, String uri, int flags, int parent) {
        // Builds the entry in memory only; nothing is stored until a test calls
        // BookmarkScreen.saveTo.
        Asset a = new Asset();
        a.id = (short) id;
        a.name = name;
        a.uri = uri;
        a.flags = (byte) flags;
        a.parentId = (short) parent;
        BookmarkScreen.bookmarks.addElement(a);
        return a;
    }

    @Test
    public void aBookmarkMovedOntoASameNamedOneInAFolderReplacesItAfterARestartToo() throws Exception {
        Pages.reset();
        shortList();
        links();
        BrowserScreen2 s = Pages.screen();
        // A root folder (parent -1) holds "Same M" with the old address, and a second "Same M"
        // with the new address sits at the root.
        stored(91, "Folder M", "", 5, -1);
        stored(92, "Same M", "http://127.0.0.1/old", 4, 91);
        stored(93, "Same M", "http://127.0.0.1/new", 4, -1);
        BookmarkScreen.saveTo(BookmarkScreen.bookmarks, 93);
        Pages.load("bm-links.html");
        follow("ext:bmk");
        // the list as the panel read it
        Asset moved = (Asset) BookmarkScreen.bookmarks.lastElement();
        BookmarkScreen panel = (BookmarkScreen) Pages.current().menuView;
        focus(panel, moved);
        // Item 15 opens the folder chooser. DOWN and FIRE pick the next entry, and the left
        // command moves the bookmark there.
        s.executeAction((byte) -120, (byte) 15, null);
        assertEquals("ext:bmk-list-catalog", Pages.current().url);
        Pages.key(javax.microedition.lcdui.Canvas.DOWN);
        UserInput.key(-5);
        panel.handleCommand(panel.leftCommand);
        // the replacement confirmed
        s.onSoftKey(s.activePage.getLeftCommand());
        BookmarkScreen.reload();
        // Three rows are the ".." row, the folder and one "Same M": the moved entry replaced the
        // one in the folder, keeping the new address and taking the folder as its parent.
        assertEquals("the folder and the moved bookmark", 3, BookmarkScreen.bookmarks.size());
        assertEquals("http://127.0.0.1/new", find("Same M").uri);
        assertEquals(91, find("Same M").parentId);
        Pages.reset();
    }

    @Test
    public void theListsSecondRowIsFilledWithItsOwnBackground() throws Exception {
        Pages.reset();
        shortList();
        links();
        stored(94, "Row A", "http://127.0.0.1/a", 4, -1);
        stored(95, "Row B", "http://127.0.0.1/b", 4, -1);
        BookmarkScreen.saveTo(BookmarkScreen.bookmarks, 95);
        Pages.load("bm-links.html");
        follow("ext:bmk");
        HtmlPage page = Pages.current();
        LayoutNode[] node = {page.iconOffset};
        int[] index = {-1};
        // Each call updates node and index, so the second call moves on from the first matching
        // record to the second, which is the list's second row.
        page.pageEntries.findMatch(page.iconOffset, 1L << 59, null, node, index, 1);
        page.pageEntries.findMatch(page.iconOffset, 1L << 59, null, node, index, 1);
        // The first run's box holds x, y, width and height, which is how the arithmetic below uses
        // it.
        int[] box = (int[]) ((Object[]) page.collectRuns(node[0], index[0]).elementAt(0))[1];
        BrowserTab tab = Pages.screen().currentPage();
        int[] screen = KeypadTest.paint();
        // the row's right end, past its name
        int x = tab.originX + box[0] - page.viewX + box[2] - 3;
        int y = tab.originY + tab.contentY + box[1] - page.viewY + box[3] / 2;
        // The expected color is forced opaque, and both sides are compared as hex strings so that
        // a failure shows readable colors.
        assertEquals(Integer.toHexString(0xff000000 | Settings.colors[309]), Integer.toHexString(screen[y * Pages.screen().getWidth() + x]));
        Pages.reset();
    }

    /** Moves the focus down to the link to url and presses FIRE. */
    static void follow(String url) throws Exception {
        // Up to 40 DOWN presses. A record of type 14 whose first string field equals url is the
        // link, and FIRE (-5) follows it.
        for (int i = 0; i < 40; i++) {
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
    public void theSyncButtonUploadsTheListShownAndADownloadReplacesItUnderThePanel() throws Exception {
        Pages.reset();
        // A phone whose bookmarks were never changed: none is stored, the list shows its defaults.
        BookmarkScreen.bookmarks.removeAllElements();
        Settings.saveBookmarkData(null);
        BookmarkScreen.reload();
        BrowserScreen2 s = Pages.screen();
        links();
        Pages.load("bm-links.html");
        follow("ext:bmk");
        // Presses DOWN until the selected record has type 13, the sync button named in the test,
        // then presses FIRE.
        for (int i = 0; i < 30 && !(Pages.current().getSelectedTag() != null && Pages.current().getSelectedTag()[0] == 13); i++) {
            Pages.key(javax.microedition.lcdui.Canvas.DOWN);
        }
        UserInput.key(-5);
        // Polls for up to 5 s until the sync page's title shows.
        for (int i = 0; i < 50 && !"Bookmark sync".equals(Pages.current().getTitle()); i++) {
            Thread.sleep(100);
        }
        follow("ext:upload_favo");
        for (int i = 0; i < 50 && !"Bookmarks uploaded".equals(Pages.current().getTitle()); i++) {
            Thread.sleep(100);
        }
        // The uploaded list is read from favorites.txt under the emulator root and must hold the
        // first shown row as |name|uri|.
        String kept = new String(Files.readAllBytes(new File(Emulator.root, "favorites.txt").toPath()), StandardCharsets.UTF_8);
        Asset shown = (Asset) BookmarkScreen.bookmarks.elementAt(1);
        assertTrue(kept, kept.contains("|" + shown.name + "|" + shown.uri + "|"));
        // The start page's bookmark panel shows a folder the download does not bring.
        Asset folder = new Asset();
        folder.id = 90;
        folder.name = "Folder S";
        folder.uri = "";
        folder.flags = 5;
        BookmarkScreen.bookmarks.addElement(folder);
        BookmarkScreen.saveTo(BookmarkScreen.bookmarks, 90);
        // A page whose only link goes to the start page, for openStartPanel's tap on the first
        // link.
        Files.write(new File(Emulator.root, "bm-start").toPath(),
                "<html><body><p><a href=\"ext:startpage\">start</a></p></body></html>".getBytes(StandardCharsets.UTF_8));
        Pages.load("bm-start.html");
        openStartPanel();
        HtmlPage favor = Pages.current();
        BookmarkScreen panel = (BookmarkScreen) favor.menuView;
        s.refreshFavorites(false);
        focus(panel, folder);
        UserInput.key(-5);
        assertSame("in the folder", BookmarkScreen.bookmarks.elementAt(0), panel.getSelectedBookmark());
        // The bottom bar opens the panel's menu, where item 5 leads to the sync page.
        UserInput.tap(s.bottomBar, 0);
        choose(((BaseScreen2) panel).menu, false, 5);
        for (int i = 0; i < 50 && !"Bookmark sync".equals(Pages.current().getTitle()); i++) {
            Thread.sleep(100);
        }
        // The u:bsd link starts the download. The loop then waits up to 5 s for the folder, which
        // the download does not bring, to drop out of the list.
        follow("u:bsd");
        for (int i = 0; i < 50 && find("Folder S") != null; i++) {
            Thread.sleep(100);
        }
        s.serviceRepaints();
        // The panel's rows, the records of type 59, must equal the list size less the ".." row,
        // which shows the panel has left the folder for the root.
        assertEquals("the panel shows the list's root", BookmarkScreen.bookmarks.size() - 1, Pages.records(favor, 59).size());
        BookmarkScreen.reload();
        assertNull(find("Folder S"));
        assertEquals(shown.uri, find(shown.name).uri);
        Pages.reset();
    }

    /** Whether the menu's selected row opens a submenu that holds the item id. */
    static boolean opens(Menu menu, int id) {
        // Only a row with a child menu is searched; for any other row the answer is false.
        Menu sub = Menu.hasChildMenu(menu.getItem(menu.selected)) ? menu.getSubMenu(menu.selected) : null;
        for (int i = 0; sub != null && i < sub.items.size(); i++) {
            if (ContextMenuTest.id(sub, i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Chooses the shown menu's item id with DOWN and FIRE (in its submenu, entered with FIRE on its row). */
    static void choose(Menu menu, boolean sub, int id) {
        for (int i = 0; i < 8; i++) {
            UserInput.key(-1);
        }
        // In submenu mode, DOWN moves to the row whose submenu holds id and FIRE enters it; the
        // active menu is then searched instead.
        for (int i = 0; sub && i < 20 && !opens(menu, id); i++) {
            UserInput.key(-2);
        }
        if (sub) {
            UserInput.key(-5);
            menu = menu.getActiveMenu();
        }
        // At most 20 DOWN presses; the assert fails the test when the id was not reached, before
        // FIRE is pressed.
        for (int i = 0; i < 20 && Menu.getItemId(menu.getItem(menu.selected)) != id; i++) {
            UserInput.key(-2);
        }
        assertEquals(id, Menu.getItemId(menu.getItem(menu.selected)));
        UserInput.key(-5);
    }

    /** Writes the page of links to the list (ext:bmk) and the panel. */
    static void links() throws Exception {
        // The list link comes first, and the touch test's tapRecord(14, 0, 0) taps that first
        // link.
        Files.write(new File(Emulator.root, "bm-links").toPath(), ("<html><head><title>Links</title></head><body><p>"
                + "<a href=\"ext:bmk\">list</a> <a href=\"ext:lp:lp_favor\">panel</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void onATouchPhoneALongPressOnARowOpensItsMenuAndTheBarHoldsThePanelsMenuKey() throws Exception {
        Pages.reset();
        shortList();
        links();
        Pages.load("bm-touch.html");
        addCurrentPage();
        dismiss();
        Pages.load("bm-links.html");
        UserInput.tapRecord(14, 0, 0);
        // Waits up to 5 s for the tapped link to open the list at ext:bmk.
        for (int i = 0; i < 50 && !"ext:bmk".equals(Pages.current().url); i++) {
            Thread.sleep(100);
        }
        BookmarkScreen panel = (BookmarkScreen) Pages.current().menuView;
        BrowserScreen2.showIntroMenu = false;
        // the link tap's long-press timer (woken late on a loaded machine) has ended
        Thread.sleep(300);
        // Rows are the type-59 records the sync test counts. This press on the first row must open
        // the row menu of kind -120 and select the added bookmark without leaving the list.
        UserInput.tapRecord(59, 0, 2500);
        Menu menu = Pages.screen().currentPage().popupMenu;
        assertEquals("the list stays (the history link ends at its text)", "ext:bmk", Pages.current().url);
        assertTrue("the row's menu", menu != null && menu.shown && menu.kind == -120);
        assertSame(find("Page bm-touch"), panel.getSelectedBookmark());
        UserInput.tap(5, 100, 0);
        BrowserScreen2 s = Pages.screen();
        // Tapping the bottom bar must then open the panel's own menu.
        UserInput.tap(s.bottomBar, 0);
        assertTrue("the bar's left key (#4) opens the panel's menu", ((BaseScreen2) panel).menu.shown);
        UserInput.tap(5, 100, 0);
        Pages.reset();
    }

    /** On a keypad: the page menu of the grid's #428 cell (action 102), past a one-time popup or hint. */
    static Menu pageMenu() throws Exception {
        BrowserScreen2 s = Pages.screen();
        // Up to three attempts. A menu of kind -126 is the popup in the way, and key -7 closes it
        // before the next try.
        for (int tries = 0; tries < 3; tries++) {
            // a notice closed first
            s.display.setCurrent(s);
            UserInput.key(-6);
            // Key -3 moves along the toolbar, at most 9 times, until the cell of action 102 is
            // selected; FIRE then opens the page menu.
            for (int i = 0; i < 9 && s.toolbar.selectedIndex != s.toolbar.indexOf((byte) 102); i++) {
                UserInput.key(-3);
            }
            UserInput.key(-5);
            // Waits up to 2 s for a menu to appear.
            for (int i = 0; i < 20 && !s.currentPage().hasMenu(); i++) {
                Thread.sleep(100);
            }
            Menu menu = s.currentPage().hasMenu() ? s.currentPage().popupMenu : null;
            if (menu != null && menu.kind != -126) {
                return menu;
            }
            if (menu != null) {
                UserInput.key(-7);
            }
        }
        throw new AssertionError("no page menu");
    }

    /** On a keypad: the page menu's #292 (action 13), the form's add key. */
    static void addFromGrid() throws Exception {
        // Item 13 of the page menu opens the add form at ext:bmk-add-bookmark; key -6 saves it,
        // and dismiss closes the message that follows.
        choose(pageMenu(), false, 13);
        assertEquals("ext:bmk-add-bookmark", Pages.current().url);
        UserInput.key(-6);
        dismiss();
    }

    @Test
    public void onAKeypadTheListIsManagedWithItsMenu() throws Exception {
        Pages.reset();
        shortList();
        links();
        // Keypad mode is on for this test only; the finally block restores touch and the browser
        // screen even when an assertion fails.
        UserInput.touch(false);
        try {
            BrowserScreen2 s = Pages.screen();
            Pages.load("bm-keys.html");
            addFromGrid();
            Pages.load("bm-links.html");
            follow("ext:bmk");
            BookmarkScreen panel = (BookmarkScreen) Pages.current().menuView;
            Asset page = find("Page bm-keys");
            focus(panel, page);
            // FIRE on a bookmark row opens its page.
            UserInput.key(-5);
            assertEquals(Pages.url("bm-keys.html"), Pages.waitFor("bm-keys.html").url);
            Pages.load("bm-links.html");
            follow("ext:bmk");
            panel = (BookmarkScreen) Pages.current().menuView;
            UserInput.key(-6);
            // Item 22 sits in a submenu of the panel's menu, so choose enters that submenu first.
            choose(((BaseScreen2) panel).menu, true, 22);
            assertEquals("ext:bmk-add-catalog", Pages.current().url);
            Pages.current().setChars("Folder K".toCharArray());
            UserInput.key(-6);
            Asset folder = find("Folder K");
            // The folder's index before the move; item 13 of the panel menu must move it to a
            // lower index.
            int at = BookmarkScreen.bookmarks.indexOf(folder);
            focus(panel, folder);
            UserInput.key(-6);
            choose(((BaseScreen2) panel).menu, false, 13);
            assertTrue(BookmarkScreen.bookmarks.indexOf(folder) < at);
            focus(panel, page);
            UserInput.key(-6);
            // Item 11 opens the edit form, and the new name must show on the same Asset object
            // that find returned earlier.
            choose(((BaseScreen2) panel).menu, false, 11);
            assertEquals("ext:bmk-mod-bookmark", Pages.current().url);
            Pages.current().setChars("Renamed K".toCharArray());
            UserInput.key(-6);
            assertEquals("Renamed K", page.name);
            focus(panel, page);
            UserInput.key(-6);
            // Item 15, in a submenu, opens the folder chooser; the bookmark's parentId must become
            // the folder's id.
            choose(((BaseScreen2) panel).menu, true, 15);
            assertEquals("ext:bmk-list-catalog", Pages.current().url);
            Pages.key(javax.microedition.lcdui.Canvas.DOWN);
            UserInput.key(-5);
            UserInput.key(-6);
            assertEquals(folder.id, page.parentId);
            // FIRE on the ".." row leaves the folder, and the list stays at ext:bmk.
            focus(panel, (Asset) BookmarkScreen.bookmarks.elementAt(0));
            UserInput.key(-5);
            assertEquals("ext:bmk", Pages.current().url);
            focus(panel, folder);
            UserInput.key(-6);
            // Deleting the folder also removes the renamed bookmark inside it, as both lookups
            // after the reload show.
            choose(((BaseScreen2) panel).menu, false, 12);
            UserInput.key(-6);
            BookmarkScreen.reload();
            assertNull(find("Folder K"));
            assertNull(find("Renamed K"));
        } finally {
            UserInput.touch(true);
            Pages.screen().display.setCurrent(Pages.screen());
        }
        Pages.reset();
    }

    @Test
    public void onAKeypadAStandInPageIsAddedUnderItsHttpAddress() throws Exception {
        Pages.reset();
        UserInput.touch(false);
        try {
            // Prepares the page from ContextMenuTest and bookmarks it through the page menu; the
            // stored address must be the http address through Cancelable.proxyAddress() with the
            // path /via-link.
            ContextMenuTest.standInPage();
            addFromGrid();
            BookmarkScreen.reload();
            assertEquals("http://" + Cancelable.proxyAddress() + "/via-link", find("Linked").uri);
        } finally {
            UserInput.touch(true);
            Pages.reset();
        }
    }
}
