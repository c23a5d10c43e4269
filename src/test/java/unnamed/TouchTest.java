/*
 * Taps the browser's touch layout through UserInput, which calls the canvas's pointer methods at
 * points worked out from the page layout and the touch bars, and checks the pages, menus, bars and
 * stored bookmarks that result. tapRecord(kind, n, hold) taps the n-th laid-out record of a kind,
 * and a hold of 2500 ms makes a long press. Work that the browser runs on its event thread is
 * awaited by polling in 100 ms steps. Each test ends with Pages.reset.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Taps on the touch phone (the test host's default device), through the canvas's pointer methods at
 * the element's place on the screen: links, form fields, the page's context menu by a long press,
 * and the commands of dialogs and pages.
 */
public class TouchTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    @Test
    public void aTapFollowsALinkEditsAFieldAndTogglesABox() throws Exception {
        Pages.load("taps.html");
        // The first kind-14 record on taps.html is a link, as the load of one.html shows.
        UserInput.tapRecord(14, 0, 0);
        assertEquals("Page one", Pages.waitFor("one.html").getTitle());
        // Writes a form posting to sent.html, with a text field, a checkbox and a submit button.
        Pages.screen().navigateTo(NavigationTest.write("tapform.html", "Tap form", "<form action=\"" + Pages.url("sent.html")
                + "\"><p><input type=\"text\" name=\"q\"/><input type=\"checkbox\" name=\"c\" value=\"on\"/><input type=\"submit\"/></p></form>"));
        Pages.waitFor("tapform.html");
        // The taps on kinds 7, 4 and 13 must reach the field, the box and the submit button in
        // turn; the query asserted below shows that each one landed.
        UserInput.tapRecord(7, 0, 0);
        UserInput.enter("typed");
        UserInput.tapRecord(4, 0, 0);
        UserInput.tapRecord(13, 0, 0);
        assertEquals("Page sent", Pages.waitFor("sent.html").getTitle());
        assertEquals("the typed text and the ticked box", "q=typed&c=on", Pages.query);
        BrowserScreen2 s = Pages.screen();
        // Taps the bottom-bar item of id 1, and the page shown afterwards is kept to detect the
        // next change.
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) 1));
        HtmlPage start = Pages.current();
        UserInput.tapRecord(54, 0, 0);
        // The quick-access slot may open slowly, so this waits up to 5 s for a different page.
        for (int i = 0; i < 50 && Pages.current() == start; i++) {
            Thread.sleep(100);
        }
        assertTrue("a quick-access slot opens its form or its page", Pages.current() != start);
    }

    @Test
    public void aLongPressOpensTheMenuOfTheLinkOrImageUnderIt() throws Exception {
        // A 40 by 30 RGB image (BufferedImage type 1) gives the second link an image to hold.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", new java.io.File(Emulator.root, "hold.png"));
        Pages.screen().navigateTo(NavigationTest.write("hold.html", "Hold", "<a href=\"one.html\">One</a><br/><a href=\"two.html\"><img src=\"hold.png\" alt=\"pic\"/></a>"));
        Pages.waitFor("hold.html");
        UserInput.tap(150, 150, 0);
        // Holds the second link, the one wrapping the image.
        Menu menu = hold(1);
        if (menu.kind == -126) {
            // the first-use popup comes once; a tap outside closes it
            UserInput.tap(150, 150, 0);
            assertFalse(menu.shown);
            // After the popup closes, the same long press is repeated to get the real menu.
            menu = hold(1);
        }
        assertTrue(menu.shown);
        // Item 3 of the image link's menu has id 36; item 6 of the plain link's menu has id 5.
        assertEquals("the image's menu: view image", 36, ContextMenuTest.id(menu, 3));
        UserInput.tap(150, 150, 0);
        assertFalse(menu.shown);
        menu = hold(0);
        assertEquals("the link's menu: page info", 5, ContextMenuTest.id(menu, 6));
        UserInput.tap(150, 150, 0);
        BrowserScreen2 s = Pages.screen();
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        // The toolbar's cell of id 102 is asserted to open the same menu as holding the focused
        // link.
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) 102));
        menu = s.currentPage().popupMenu;
        assertTrue("the toolbar's context-menu cell", menu.shown);
        assertEquals("opens the focused link's menu", 5, ContextMenuTest.id(menu, 6));
        UserInput.tap(s.bottomBar, 1);
        assertFalse("the bar's close (-83) in forward's place", menu.shown);
        menu = hold(1);
        // Each menu entry is an Object[] whose first element is an int[] holding the id, then the
        // drawn x and y. Tapping 4 pixels inside the top-left corner hits the item.
        int[] item = (int[]) ((Object[]) menu.items.elementAt(3))[0];
        UserInput.tap(item[1] + 4, item[2] + 4, 0);
        assertTrue("a tap on view image", Emulator.currentPage().isImagePage());
    }

    /** A long press on text beside no link opens the page's menu where the finger is, not at its height. */
    @Test
    public void aLongPressOnTextOpensThePagesMenuAtThePress() throws Exception {
        Pages.screen().navigateTo(NavigationTest.write("holdtext.html", "Hold", "plain words<br/>more words<br/>and more words"));
        Pages.waitFor("holdtext.html");
        Menu menu = null;
        // Runs at most twice: a second time only when the first long press met the first-use popup
        // (kind -126).
        for (int i = 0; i < 2 && (menu == null || menu.kind == -126); i++) {
            // the first-use popup comes once; a tap outside closes it
            UserInput.tap(150, 150, 0);
            Thread.sleep(300);
            UserInput.tap(20, 120, 2500);
            menu = Pages.screen().currentPage().popupMenu;
        }
        assertTrue(menu.shown);
        // Painted before reading, so the items carry the positions they are drawn at; the left
        // edge must equal the press's x of 20.
        KeypadTest.paint();
        assertEquals("the menu's left edge at the press", 20, ((int[]) ((Object[]) menu.items.elementAt(0))[0])[1]);
        UserInput.tap(150, 150, 0);
    }

    /** A long press on the link n of the page; the menu it opens. */
    static Menu hold(int n) throws Exception {
        Thread.sleep(300);
        // Held well past the 900 ms the long press takes, which a loaded machine draws late.
        UserInput.tapRecord(14, n, 2500);
        return Pages.screen().currentPage().popupMenu;
    }

    @Test
    public void dialogsAndPagesTakeTheirCommandsFromTheBottomBar() throws Exception {
        BrowserScreen2 s = Pages.screen();
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) 88));
        // A left command equal to extraCommand marks the settings page.
        assertTrue("the toolbar's settings page", s.currentPage().getLeftCommand() == s.extraCommand);
        assertFalse("in the toolbar's place", BrowserScreen2.isToolbarShowing());
        UserInput.tapRecord(9, 0, 0);
        assertEquals("a choice field's list over it", 2, s.navStack.size());
        UserInput.tapRecord(63, 1, 0);
        // Tapping the list's second kind-63 record chooses an entry and closes the list, so the
        // navigation stack drops from 2 to 1.
        assertEquals("an entry where the address strip lies under the list is chosen", 1, s.navStack.size());
        UserInput.tap(s.bottomBar, 2);
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) -127));
        assertTrue("the exit confirmation", BrowserScreen2.isTransientShowing());
        // Kind 0 of the bottom bar shows soft keys; kind 3, asserted after cancelling, shows the
        // icons.
        assertEquals("its soft keys", 0, s.bottomBar.kind);
        UserInput.tapRecord(4, 0, 0);
        // The first kind-4 record, a box, is ticked, which gives the first value of the second
        // group of collectAllNames() a non-empty value.
        assertTrue("its clear-history box ticked", s.activePage.getCurrentItem().pageEntries.collectAllNames()[1][0].length() > 0);
        UserInput.tap(s.bottomBar, 2);
        assertFalse("cancelled", BrowserScreen2.isTransientShowing());
        assertEquals("the icons again", 3, s.bottomBar.kind);
        Pages.screen().navigateTo(NavigationTest.write("reset.html", "Reset", "<a href=\"ext:reset_default\">Reset</a> <a href=\"ext:clear_data\">Clear</a>"));
        Pages.waitFor("reset.html");
        // In page order, kind-14 record 0 is the ext:reset_default link and record 1 (tapped
        // further down) is ext:clear_data.
        UserInput.tapRecord(14, 0, 0);
        assertTrue("the restore-defaults confirmation", BrowserScreen2.isTransientShowing());
        // Bar item 0 accepts the confirmation, which hands over to the settings page.
        UserInput.tap(s.bottomBar, 0);
        assertFalse(BrowserScreen2.isTransientShowing());
        assertTrue("the settings page follows", s.currentPage().getLeftCommand() == s.extraCommand);
        assertTrue("its submit on the left", s.getPopupItem(1) == s.extraCommand);
        UserInput.tap(s.bottomBar, 2);
        assertFalse("closed", s.hasOpenPopups());
        assertEquals(3, s.bottomBar.kind);
        UserInput.tapRecord(14, 1, 0);
        assertTrue("the clear-data page's submit", s.getPopupItem(1) == s.linkCommand);
        UserInput.tap(s.bottomBar, 0);
        assertFalse(s.hasOpenPopups());
    }

    /** The page menu's add bookmark from the touch toolbar; the title emptied, the add command refused (#26). */
    @Test
    public void theBookmarkFormRefusesAnEmptyTitle() throws Exception {
        Pages.reset();
        Pages.load("bm-empty.html");
        BookmarkScreen.reload();
        // Bookmarks are reloaded from storage first, so the count compared at the end comes from
        // the same source.
        int count = BookmarkScreen.bookmarks.size();
        BrowserScreen2 s = Pages.screen();
        s.display.setCurrent(s);
        // Setting the current screen takes effect later, so this waits up to 2 s for it.
        for (int i = 0; i < 20 && s.display.getCurrent() != s; i++) {
            Thread.sleep(100);
        }
        s.serviceRepaints();
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        // the first-use popup (TouchTest) is left for its own test
        boolean intro = BrowserScreen2.showIntroMenu;
        // Turned off only around this tap and then restored, so the first-use popup stays
        // available to the test that checks it.
        BrowserScreen2.showIntroMenu = false;
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) 102));
        BrowserScreen2.showIntroMenu = intro;
        Menu menu = s.currentPage().popupMenu;
        s.serviceRepaints();
        int i = 0;
        // Finds the index of the menu item with id 13, the add-bookmark item, before tapping it at
        // its drawn place.
        while (ContextMenuTest.id(menu, i) != 13) {
            i++;
        }
        int[] item = (int[]) ((Object[]) menu.items.elementAt(i))[0];
        UserInput.tap(item[1] + 4, item[2] + 4, 0);
        for (int k = 0; k < 50 && s.currentPage().popup == null; k++) {
            // the item runs on the event thread, late on a loaded machine
            Thread.sleep(100);
        }
        // The form is kept to check below that the refused command leaves this same popup in
        // place.
        BaseScreen2 form = s.currentPage().popup;
        UserInput.tapRecord(7, 0, 0);
        // Empties the title field, which the add command must then refuse.
        UserInput.enter("");
        // Waits up to 5 s for the TextBox to give way to the browser screen, so the next tap
        // reaches the bottom bar.
        for (int k = 0; k < 50 && s.display.getCurrent() != s; k++) {
            Thread.sleep(100);
        }
        UserInput.tap(s.bottomBar, 0);
        String notice = null;
        // Polls up to 5 s for an Alert and reads its text, which must be string 26.
        for (int k = 0; k < 50 && notice == null; k++) {
            if (s.display.getCurrent() instanceof javax.microedition.lcdui.Alert) {
                notice = ((javax.microedition.lcdui.Alert) s.display.getCurrent()).getString();
            }
            Thread.sleep(100);
        }
        assertEquals(ResourceCache.getString(26), notice);
        assertSame("the form stays", form, s.currentPage().popup);
        BookmarkScreen.reload();
        // Reloading from storage and finding the same count shows nothing was stored.
        assertEquals("nothing stored", count, BookmarkScreen.bookmarks.size());
        Pages.reset();
        // Calls returnToMain up to 50 times, 100 ms apart, until the browser screen is current
        // again.
        for (int k = 0; k < 50 && s.display.getCurrent() != s; k++) {
            // the notice goes back to the screen it covered
            s.returnToMain();
            Thread.sleep(100);
        }
    }
}
