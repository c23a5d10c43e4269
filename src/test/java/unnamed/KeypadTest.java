/*
 * Drives the emulated browser as a phone without a touch screen: touch is off for the whole class
 * and on again after it. Keys go through UserInput, and the results are read from the toolbar
 * state, the popup (soft-key) items, the focused record and painted pixels. Two pages are written
 * to the emulator's root once, and the rest come through Pages.load. After each test the browser
 * screen is shown again, an open grid or menu is closed and the tabs are reset. press, gridCell
 * and shown step keys and poll, because grid cells and page builds run on the event thread. paint
 * renders the screen on that thread for the pixel checks.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A phone without a touch screen: the keys (MicroEmulator's codes, through the canvas) reach the
 * menu grid, the focused element of the page and the address strip, and the page is drawn where
 * its focus box is.
 */
public class KeypadTest {

    @BeforeClass
    public static void keypadPhone() throws Exception {
        // Starts the emulator before touch is switched off, so every test runs in keypad mode.
        Emulator.start();
        UserInput.touch(false);
        // keys.html has, in order, a link to keys2.html, a text field and a checkbox, which the
        // focus tests walk with up and down.
        Files.write(new File(Emulator.root, "keys.html").toPath(), ("<html><head><title>Keys</title></head><body><p>"
                + "<a href=\"keys2.html\">Next</a></p><form action=\"keys2.html\"><p><input type=\"text\" name=\"q\"/>"
                + "<input type=\"checkbox\" name=\"c\" value=\"on\"/></p></form></body></html>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(Emulator.root, "keys2.html").toPath(),
                "<html><head><title>Keys two</title></head><body><p>two</p></body></html>".getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void touchPhoneAgain() throws Exception {
        UserInput.touch(true);
    }

    @After
    public void backToOneTab() throws Exception {
        BrowserScreen2 s = Pages.screen();
        s.display.setCurrent(s);
        // State 4 is the open grid, as the first test asserts; handleKey(2) is used to leave it,
        // so the next test starts with the page on top.
        if (s.toolbar.state == 4) {
            s.handleKey(2);
        }
        if (s.currentPage().hasMenu()) {
            s.closeMenu();
        }
        Pages.reset();
    }

    @Test
    public void theGridRunsTheFocusedCellAndItsSoftKeysActAndGiveTheTabItsOwnBack() throws Exception {
        BrowserScreen2 s = Pages.screen();
        Pages.load("grid.html");
        // The left soft key (-6) opens the grid; while it is open, slot 1 holds the back command.
        UserInput.key(-6);
        assertEquals("grid open", 4, s.toolbar.state);
        assertSame(s.backCommand, s.getPopupItem(1));
        // Two RIGHT presses and select run the third cell, which opens the tools menu.
        UserInput.key(-4);
        UserInput.key(-4);
        UserInput.key(-5);
        assertEquals("grid closed", 2, s.toolbar.state);
        assertTrue("tools menu (#273)", shown(s));
        // The right soft key (-7) closes the menu and gives slot 1 back to the tab's menu command.
        UserInput.key(-7);
        assertFalse(s.currentPage().hasMenu());
        assertSame("the tab's own soft keys", s.menuCommand, s.getPopupItem(1));
        // Opening the grid and pressing the right soft key closes it again without running a cell.
        UserInput.key(-6);
        UserInput.key(-7);
        assertEquals("#322 closes the grid", 2, s.toolbar.state);
        assertFalse(s.currentPage().hasMenu());
        assertTrue(Pages.current().url.endsWith("grid.html"));
        assertSame(s.menuCommand, s.getPopupItem(1));
        // LEFT from the first cell wraps to a cell that opens the options page, whose slot 3 is
        // the delete command.
        UserInput.key(-6);
        UserInput.key(-3);
        UserInput.key(-5);
        // The cell runs on the event thread: the next key goes once its page is built, not while the
        // event thread still adds to it.
        UserInput.settle();
        for (int i = 0; i < 50 && !(s.hasOpenPopups() && s.getPopupItem(3) == s.deleteCommand); i++) {
            Thread.sleep(100);
        }
        assertTrue("#432 opens the options page", s.hasOpenPopups());
        assertSame("with its own soft keys", s.deleteCommand, s.getPopupItem(3));
        UserInput.key(-7);
        assertFalse(s.hasOpenPopups());
        assertSame(s.menuCommand, s.getPopupItem(1));
        // The grid is opened, moved right and closed, then opened again; a second left soft key
        // runs the focused cell (#329).
        UserInput.key(-6);
        UserInput.key(-4);
        UserInput.key(-7);
        UserInput.key(-6);
        UserInput.key(-6);
        assertTrue("#329 runs the focused cell", shown(s));
        assertEquals(2, s.toolbar.state);
        UserInput.key(-7);
        UserInput.key(-6);
        // Two DOWN presses from the first cell reach the exit cell (#274), which shows the exit
        // dialog.
        UserInput.key(-2);
        UserInput.key(-2);
        UserInput.key(-5);
        UserInput.settle();
        for (int i = 0; i < 50 && !(BrowserScreen2.isTransientShowing() && s.getPopupItem(3) == s.activePage.getRightCommand()); i++) {
            Thread.sleep(100);
        }
        assertTrue("#274 asks to exit", BrowserScreen2.isTransientShowing());
        assertSame("the dialog's soft keys", s.activePage.getRightCommand(), s.getPopupItem(3));
        // The right soft key dismisses the dialog and restores the tab's menu command.
        UserInput.key(-7);
        assertFalse(BrowserScreen2.isTransientShowing());
        assertSame(s.menuCommand, s.getPopupItem(1));
    }

    /** Waits (up to 5 s: the item runs on the event thread, late on a loaded machine) for the cell's menu. */
    private static boolean shown(BrowserScreen2 s) throws Exception {
        // settle lets queued key events run before polling for up to 5 s.
        UserInput.settle();
        for (int i = 0; i < 50 && !s.currentPage().hasMenu(); i++) {
            Thread.sleep(100);
        }
        return s.currentPage().hasMenu();
    }

    @Test
    public void downAndSelectActivateTheFocusedLinkFieldAndCheckboxInsideTheirFocusBox() throws Exception {
        Pages.screen().navigateTo(new File(Emulator.root, "keys.html").toURI().toString());
        HtmlPage page = Pages.waitFor("keys.html");
        // Key -2 moves the focus down until it lands on a record of kind 7, the text field.
        press(-2, page, 7);
        UserInput.key(-5);
        assertTrue("the field's editor", InputQueue.isShowing());
        // The left soft key closes the editor; the next select opens it again for the right-key
        // check.
        UserInput.key(-6);
        assertFalse(InputQueue.isShowing());
        // The editor's right key (#73) cancels it, and opens nothing else.
        UserInput.key(-5);
        assertTrue(InputQueue.isShowing());
        UserInput.key(-7);
        assertFalse(InputQueue.isShowing());
        assertSame(Pages.screen(), Pages.screen().display.getCurrent());
        press(-2, page, 4);
        // The array is taken before select and read after it, so its first character reflects the
        // tick: '1' once the box is checked.
        byte[] box = page.getSelectedTag();
        UserInput.key(-5);
        assertEquals('1', NavigationController.charsFor(page.strings, box)[0]);
        // Up to kind 14, the link, whose text must be drawn inside its focus box before select
        // follows it.
        press(-1, page, 14);
        assertTrue("the link is drawn in its focus box", drawnInFocusBox(page));
        UserInput.key(-5);
        assertEquals("Keys two", Pages.waitFor("keys2.html").getTitle());
    }

    /** While the field is focused the right soft key is #331 (action -84), which opens its editor again; off it, back. */
    @Test
    public void theInputKeyFollowsTheFocusAndOpensTheEditedFieldsEditorAgain() throws Exception {
        Pages.screen().navigateTo(new File(Emulator.root, "keys.html").toURI().toString());
        HtmlPage page = Pages.waitFor("keys.html");
        press(-2, page, 7);
        UserInput.key(-5);
        UserInput.key(-6);
        // After editing, slot 3 holds renameCommand while the field keeps the focus.
        assertSame(Pages.screen().renameCommand, Pages.screen().getPopupItem(3));
        press(-2, page, 4);
        assertSame("back on the checkbox", Pages.screen().backKey, Pages.screen().getPopupItem(3));
        // Back up on the field, the right soft key reopens its editor.
        press(-1, page, 7);
        UserInput.key(-7);
        assertTrue(InputQueue.isShowing());
        UserInput.key(-6);
    }

    @Test
    public void upToTheAddressStripOpensTheTypedPageAndDrawsIt() throws Exception {
        BrowserScreen2 s = Pages.screen();
        s.navigateTo(new File(Emulator.root, "keys2.html").toURI().toString());
        Pages.waitFor("keys2.html");
        // Up at the top of a page without links reaches the strip (after showing it again).
        UserInput.key(-1);
        UserInput.key(-1);
        UserInput.key(-5);
        // Select on the strip opened the address editor, which takes the full URL of drawn.html.
        UserInput.enter(Pages.url("drawn.html"));
        assertEquals("Page drawn", Pages.waitFor("drawn.html").getTitle());
        int[] screen = paint();
        BrowserTab tab = s.currentPage();
        int stale = 0;
        // Counts pixels still showing MARK in the tab's page rows, from originY down extentY rows
        // across the whole width; any of them would mean part of the page was not painted.
        for (int y = tab.originY; y < tab.originY + tab.extentY; y++) {
            for (int x = 0; x < s.getWidth(); x++) {
                stale += screen[y * s.getWidth() + x] == MARK ? 1 : 0;
            }
        }
        assertEquals("every pixel of the page area drawn", 0, stale);
    }

    @Test
    public void theFindBarsHintGoesFromTheSoftKeysWhenTheBarCloses() throws Exception {
        BrowserScreen2 s = Pages.screen();
        s.navigateTo(NavigationTest.write("keyfind.html", "Find", "zebra one zebra two zebra"));
        Pages.waitFor("keyfind.html");
        s.runAction((byte) 35);
        // On a multi-tap keypad these presses spell "zebra", which occurs three times on the page.
        for (char c : "999933227772".toCharArray()) {
            UserInput.key(c);
        }
        assertEquals(3, s.searchPanel.matchCount);
        UserInput.key(-6);
        // hit is the index of the current match after the left soft key; one step moves it to 1.
        assertEquals("the left soft key (#326) steps one hit", 1, ToolsTest.hit(s));
        // Presses the right soft key up to 10 times, until the find bar's input is gone.
        for (int i = 0; i < 10 && InputQueue.isShowing(); i++) {
            UserInput.key(-7);
        }
        assertEquals("the middle soft key is empty again", null, s.getPopupItem(2));
        assertSame(s.menuCommand, s.getPopupItem(1));
    }

    @Test
    public void theGridOpensOverThePageAndLeavesItAsItWasDrawn() throws Exception {
        BrowserScreen2 s = Pages.screen();
        Pages.load("grid.html");
        int[] before = paint();
        UserInput.key(-6);
        // The rows above the grid's top, toolbar.getY() rows of full width, are compared before
        // and after opening it.
        int above = s.toolbar.getY() * s.getWidth();
        assertArrayEquals("no title bar drawn and nothing moved above the grid", Arrays.copyOf(before, above), Arrays.copyOf(paint(), above));
        UserInput.key(-7);
        assertArrayEquals("the page as before once the grid is closed", before, paint());
    }

    @Test
    public void downReachesTheExitDialogsClearHistoryBoxAndSelectTicksIt() throws Exception {
        BrowserScreen2 s = Pages.screen();
        // Cell 8 is the exit cell, which brings up the transient exit dialog.
        gridCell(s, 8);
        for (int i = 0; i < 50 && !BrowserScreen2.isTransientShowing(); i++) {
            Thread.sleep(100);
        }
        // The dialog's page read and laid out before the key.
        for (int i = 0; i < 50 && (s.activePage.getCurrentItem() == null || s.activePage.isBusy()); i++) {
            Thread.sleep(100);
        }
        s.serviceRepaints();
        HtmlPage dialog = s.activePage.getCurrentItem();
        // The dialog's content begins at baseTick, the height of the bar carrying its title.
        assertEquals("the dialog's title (#65) on the bar above its page", BrowserScreen2.baseTick, s.activePage.contentY);
        UserInput.key(-2);
        // One DOWN moves the focus to the checkbox, a record of kind 4.
        assertEquals("the box (#382) has the focus", 4, dialog.getSelectedTag()[0]);
        UserInput.key(-5);
        // collectAllNames gives names in row 0 and values in row 1; a non-empty value means the
        // box is ticked.
        String[][] fields = dialog.pageEntries.collectAllNames();
        assertEquals("ext:sbh_clear_browsed", fields[0][0]);
        assertTrue("ticked: the exit clears the history", fields[1][0].length() > 0);
        UserInput.key(-7);
        assertFalse(BrowserScreen2.isTransientShowing());
    }

    @Test
    public void downGoesFromTheLanguageSelectToTheOptionsPagesHelpLinkThatOpensTheHelp() throws Exception {
        BrowserScreen2 s = Pages.screen();
        // Cell 1 opens the options page; the wait ends when slot 3 holds the delete command.
        gridCell(s, 1);
        for (int i = 0; i < 50 && !(s.hasOpenPopups() && s.getPopupItem(3) == s.deleteCommand); i++) {
            Thread.sleep(100);
        }
        HtmlPage options = s.currentPage().getCurrentItem();
        String link = null;
        // Steps down up to 60 times, stopping at the help link or the feedback link, whichever
        // comes first; the help link must come first.
        for (int i = 0; i < 60 && !"ext:help_page".equals(link) && !"ext:feed_back".equals(link); i++) {
            UserInput.key(-2);
            byte[] tag = options.getSelectedTag();
            link = tag != null && tag[0] == 14 ? LayoutNode.readStringField(tag, HtmlPage.EMPTY_ARG, 0) : null;
        }
        assertEquals("#2 before #320", "ext:help_page", link);
        UserInput.key(-5);
        assertEquals("ext:lp:lp_help", Pages.waitFor("lp_help").url);
    }

    @Test
    public void theShortcutKeyLinkOpensTheHelpAtItsSectionFromTheServiceData() throws Exception {
        BrowserScreen2 s = Pages.screen();
        File config = new File(Emulator.root, "config");
        config.mkdirs();
        // Two lines of shortcut data; the second line, after a tab, names keys2.html as its
        // target.
        Files.write(new File(config, "shortcut_info.txt").toPath(), "1 back\n* tabs\tkeys2.html\n".getBytes(StandardCharsets.UTF_8));
        s.naviCache.ensureInitializedWith(true, true);
        // Polls up to 10 s for the service data to be read into the cache under shortcut_info.
        for (int i = 0; i < 100 && !s.naviCache.items.containsKey("shortcut_info"); i++) {
            Thread.sleep(100);
        }
        Files.write(new File(Emulator.root, "shortcuts").toPath(),
                "<html><body><p><a href=\"ext:shortcut_key\">Keys</a></p></body></html>".getBytes(StandardCharsets.UTF_8));
        // Focuses the link (kind 14) on the shortcuts page; select follows ext:shortcut_key to the
        // help page.
        press(-2, Pages.load("shortcuts.html"), 14);
        UserInput.key(-5);
        HtmlPage help = Pages.waitFor("lp_help");
        LayoutNode[] node = {help.iconOffset};
        int[] index = {-1};
        byte[] row;
        // node and index are a cursor that findMatch moves forward; the empty loop walks the
        // kind-14 rows until one points to keys2.html or none are left.
        while ((row = help.pageEntries.findMatch(help.iconOffset, 1L << 14, null, node, index, 1)) != null
                && !"keys2.html".equals(LayoutNode.readStringField(row, HtmlPage.EMPTY_ARG, 0))) {
        }
        assertTrue("the section's rows (#449)", row != null);
        // Element [1] of the first run is its rectangle (x, y, width, height), so [1] there is the
        // row's top.
        int y = ((int[]) ((Object[]) help.collectRuns(node[0], index[0]).elementAt(0))[1])[1];
        // The section's row must lie inside the visible band from viewY to viewY + viewHeight,
        // with the page scrolled down from its top.
        assertTrue("opened at the section", help.viewY > 0 && y >= help.viewY && y < help.viewY + help.viewHeight);
    }

    /** Opens the grid (left soft key) and runs its cell (0 #428 ... 8 #274) after moving to it with RIGHT. */
    private static void gridCell(BrowserScreen2 s, int cell) throws Exception {
        UserInput.key(-6);
        // At most 9 RIGHT presses, one for each cell, until the wanted cell is selected.
        for (int i = 0; i < 9 && s.toolbar.selectedIndex != cell; i++) {
            UserInput.key(-4);
        }
        UserInput.key(-5);
        UserInput.settle();
        // The grid opens at its first cell again, where the other tests' steps start.
        s.toolbar.selectedIndex = 0;
    }

    /** Presses the key until the focused record is of the kind. */
    private static void press(int key, HtmlPage page, int kind) {
        // At most 10 presses; if the focus never reaches the kind, the assertion after the loop
        // fails.
        for (int i = 0; i < 10 && (page.getSelectedTag() == null || page.getSelectedTag()[0] != kind); i++) {
            UserInput.key(key);
        }
        assertEquals(kind, page.getSelectedTag()[0]);
    }

    /**
     * Opaque magenta in ARGB, a colour the browser is not expected to paint, so pixels left with
     * it were not painted.
     */
    private static final int MARK = 0xffff00ff;

    /** The screen as the browser paints it over a marked background, as ARGB pixels. */
    static int[] paint() {
        BrowserScreen2 s = Pages.screen();
        // A mutable image, filled with MARK so that unpainted pixels show up.
        Image image = Image.createImage(s.getWidth(), s.getHeight());
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(MARK);
        g.fillRect(0, 0, s.getWidth(), s.getHeight());
        // On the event thread, as the screen's own paints, so that none runs at the same time.
        java.util.concurrent.FutureTask<Object> painted = new java.util.concurrent.FutureTask<>(() -> s.paintAll(new Graphics2(g)), null);
        // Pending repaints finish first; the render then runs through callSerially and is awaited
        // for up to 10 s, and any failure or timeout becomes an AssertionError.
        s.serviceRepaints();
        s.display.callSerially(painted);
        try {
            painted.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        int[] rgb = new int[s.getWidth() * s.getHeight()];
        image.getRGB(rgb, 0, s.getWidth(), 0, 0, s.getWidth(), s.getHeight());
        return rgb;
    }

    /** Text (bluish link pixels) is painted inside the focused element's box. */
    private static boolean drawnInFocusBox(HtmlPage page) {
        BrowserScreen2 s = Pages.screen();
        BrowserTab tab = s.currentPage();
        int[] r = (int[]) ((Object[]) page.collectRuns(page.selectedNode, page.selectionBase).elementAt(0))[1];
        // The run's page coordinates become screen coordinates: the tab origin is added and the
        // scroll (viewX, viewY) is subtracted, and top also adds the tab's contentY offset.
        int left = tab.originX + r[0] - page.viewX;
        int top = tab.originY + tab.contentY + r[1] - page.viewY;
        int[] screen = paint();
        for (int y = top; y < top + r[3]; y++) {
            for (int x = left; x < left + r[2]; x++) {
                int p = screen[y * s.getWidth() + x];
                // Bluish means the blue channel exceeds red by more than 60; 0xff2040c0 has blue
                // 192 against red 32, so it counts.
                if ((p & 0xff) > ((p >> 16) & 0xff) + 60) {
                    return true;
                }
            }
        }
        return false;
    }
}
