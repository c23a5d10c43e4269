/*
 * Exercises page loading and navigation in the shared emulated browser. The tests drive it through
 * UserInput taps and keys, then check the result through Pages, the current HtmlPage, and pixels
 * painted into an offscreen image. Test pages are written as files under Emulator.root. write and
 * file turn a name into its file URI, and Pages.url gives an address loaded directly. The ext:a:
 * prefix also loads directly (flags 1), while ext:e: goes through the proxy (flags 0), as the
 * assertions check. The static helpers write, file, inked, typeAddress, named and deck are shared
 * by the tests; LookTest also uses write.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading and navigating: the address bar (proxy and direct), following a link with the keys,
 * back/forward, reload/stop and the home page. Pages nav1/nav2 are files the proxy stand-in serves.
 */
public class NavigationTest {

    /**
     * nav1 links to nav2; both are written once for the class and reused by several tests.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
        write("nav1.html", "Nav one", "<a href=\"nav2.html\">Two</a>");
        write("nav2.html", "Nav two", "Second");
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    /**
     * Writes an XHTML page as UTF-8 with the title and the body wrapped in one p element,
     * overwriting any earlier file of that name, and returns its file URI. The reload tests call
     * it a second time to change a page's title on disk.
     */
    static String write(String name, String title, String body) throws Exception {
        File f = new File(Emulator.root, name);
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html><head><title>" + title
                + "</title></head><body><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    /**
     * Only builds the file URI under Emulator.root; nothing is written.
     */
    static String file(String name) {
        return new File(Emulator.root, name).toURI().toString();
    }

    /** Pixels of the page area that differ from its background (its first pixel), as the browser paints it. */
    static int inked() {
        BrowserScreen2 s = Pages.screen();
        BrowserTab tab = s.currentPage();
        // Paints the whole screen into a new Image, then reads only the current tab's content
        // rows: from originY + contentY, contentHeight rows down, across the full screen width.
        Image image = Image.createImage(s.getWidth(), s.getHeight());
        s.paintAll(new Graphics2(image.getGraphics()));
        int top = tab.originY + tab.contentY;
        int[] rgb = new int[s.getWidth() * tab.contentHeight];
        image.getRGB(rgb, 0, s.getWidth(), 0, top, s.getWidth(), tab.contentHeight);
        int n = 0;
        // Counts pixels that differ from rgb[0]; an empty area gives 0, and the typed-address test
        // expects more than 100 once text is drawn.
        for (int i = 0; i < rgb.length; i++) {
            n += rgb[i] != rgb[0] ? 1 : 0;
        }
        return n;
    }

    /** The address strip's first item (#36) tapped, the text typed and "go" (#326). */
    static void typeAddress(String text) throws Exception {
        // The strip shows again (a key down on an earlier page may have scrolled it away).
        Pages.screen().setLeftMode(0);
        // The repaint and the 200 ms pause let the restored strip lay out before item 0 is tapped.
        Pages.screen().serviceRepaints();
        Thread.sleep(200);
        UserInput.tap(Pages.screen().addressBar, 0);
        UserInput.enter(text);
    }

    @Test
    public void theAddressBoxLoadsATypedAddressDirectlyAndShowsAnErrorForABadOne() throws Exception {
        // An address typed from Pages.url loads directly (flags 1); the ext:e: form with a file
        // URI loads through the proxy (flags 0).
        typeAddress(Pages.url("typed.html"));
        HtmlPage page = Pages.waitFor("typed.html");
        assertEquals("Page typed", page.getTitle());
        assertEquals("directly", 1, page.getFlags());
        assertTrue("its text is drawn", inked() > 100);
        typeAddress("ext:e:" + file("nav1.html"));
        assertEquals("through the proxy", 0, Pages.waitFor("nav1.html").getFlags());
        page = Pages.current();
        // Neither an empty address nor the text box's choice 322 may change the page or the shown
        // screen; each gets 300 ms to act.
        typeAddress("");
        Thread.sleep(300);
        assertTrue("an empty address changes nothing", Pages.current() == page && Pages.screen().display.getCurrent() == Pages.screen());
        UserInput.tap(Pages.screen().addressBar, 0);
        UserInput.choose(UserInput.textBox(), 322);
        Thread.sleep(300);
        assertTrue("cancel closes the box", Pages.current() == page && Pages.screen().display.getCurrent() == Pages.screen());
        // 127.0.0.18820 has no colon before a port, so it names a host the load cannot reach. The
        // failure shows an Alert with resource string 164, and the current page stays.
        typeAddress("http://127.0.0.18820/d1.html");
        for (int i = 0; i < 50 && !(Pages.screen().display.getCurrent() instanceof Alert); i++) {
            Thread.sleep(100);
        }
        Alert notice = (Alert) Pages.screen().display.getCurrent();
        assertEquals(ResourceCache.getString(164), notice.getString());
        assertTrue(Pages.current() == page);
        typeAddress(Pages.url("missing.html"));
        // Waits for an Alert other than the earlier notice object, so the notice still on screen
        // cannot satisfy the check.
        for (int i = 0; i < 50 && !(Pages.screen().display.getCurrent() instanceof Alert && Pages.screen().display.getCurrent() != notice); i++) {
            Thread.sleep(100);
        }
        // A direct load answered with an error status fails as the bad host does (its notice waits for the user).
        assertEquals("a missing page", ResourceCache.getString(164), ((Alert) Pages.screen().display.getCurrent()).getString());
        assertTrue(Pages.current() == page);
    }

    @Test
    public void theFocusedLinkIsFollowedWithDownAndFire() throws Exception {
        Pages.screen().navigateTo(file("nav1.html"));
        HtmlPage page = Pages.waitFor("nav1.html");
        // Key -2 moves focus to the first link (record type 14) and -5 follows it; the same keys
        // then follow a link on a page loaded directly through ext:a:.
        UserInput.key(-2);
        assertEquals(14, page.getSelectedTag()[0]);
        UserInput.key(-5);
        assertEquals("link of a proxy page", "Nav two", Pages.waitFor("nav2.html").getTitle());
        Pages.screen().navigateTo("ext:a:" + Pages.url("links.html"));
        Pages.waitFor("links.html");
        UserInput.key(-2);
        UserInput.key(-5);
        assertEquals("link of a direct page", "Page one", Pages.waitFor("one.html").getTitle());
    }

    /**
     * A direct page's images, with or without a size, are drawn on the lines they lie on: the linked
     * one, tapped at the middle of where it is drawn (the image's colour lowest on the screen), opens
     * its own link (what came after an image was drawn higher than it lay).
     */
    @Test
    public void aDirectPagesLinkedImageIsTappedWhereItIsDrawn() throws Exception {
        // A solid 40 by 24 image of colour 0x00c000, saved as pic.png beside the pages; the scan
        // below finds it on the screen by that colour.
        BufferedImage pic = new BufferedImage(40, 24, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = pic.getGraphics();
        g.setColor(new java.awt.Color(0x00c000));
        g.fillRect(0, 0, 40, 24);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(pic, "png", png);
        Files.write(new File(Emulator.root, "pic.png").toPath(), png.toByteArray());
        // Two passes: img tags without a size, then with width and height. Each page has a text
        // link, a plain image, and then the linked image.
        for (String size : new String[]{"", " width=\"40\" height=\"24\""}) {
            Files.write(new File(Emulator.root, "pics").toPath(), ("<html><body><p><a href=\"d1.html\">To d1</a></p><p><img src=\"pic.png\""
                    + size + "></p><p><a href=\"d2.html\"><img src=\"pic.png\"" + size + "></a></p></body></html>").getBytes(StandardCharsets.UTF_8));
            Pages.screen().navigateTo("ext:a:" + Pages.url("pics.html"));
            Pages.waitFor("pics.html");
            BrowserScreen2 s = Pages.screen();
            int bottom = -1;
            // Repaints every 100 ms for up to 5 s until column 37 shows the image colour. bottom
            // keeps the last matching row, so it ends on the lowest row of the lower, linked
            // image.
            for (int i = 0; i < 50 && bottom < 0; i++, Thread.sleep(100)) {
                int[] rgb = KeypadTest.paint();
                for (int y = 0; y < s.getHeight(); y++) {
                    bottom = (rgb[y * s.getWidth() + 37] & 0xffffff) == 0x00c000 ? y : bottom;
                }
            }
            // Taps at x 20, 11 rows above that lowest row, which is near the middle of the
            // 24-pixel-high image; for example, bottom 150 gives a tap at y 139.
            UserInput.tap(20, bottom - 11, 0);
            assertEquals("Page d2", Pages.waitFor("d2.html").getTitle());
        }
    }

    /** Where the page's named place (record 27) lies in the view, or -1. */
    static int named(HtmlPage page, String name) {
        // findMatch walks the page's records for bit 27 from iconOffset, advancing node[0] and
        // index[0] in place; each call returns the next record, or null when none is left.
        LayoutNode[] node = {page.iconOffset};
        int[] index = {-1};
        for (byte[] r; (r = page.pageEntries.findMatch(page.iconOffset, 1L << 27, null, node, index, 1)) != null; ) {
            if (name.equals(LayoutNode.readStringField(r, HtmlPage.DATA_LAYOUT, 0))) {
                // The record's position minus offsetY, the page's scroll offset, gives where the
                // name lies in the view.
                return page.getPositionAt(node[0], index[0])[1] - page.offsetY;
            }
        }
        return -1;
    }

    /** Links to a name (an anchor's name, an element's id) tapped, on a page typed by name and on a direct page. */
    @Test
    public void aLinkToANameScrollsThePageThereWithoutANewRequest() throws Exception {
        // Thirty lines before, between and after the targets make the page tall enough that
        // reaching a target needs scrolling.
        String lines = "<p>" + "line<br/>".repeat(30) + "</p>";
        Files.write(new File(Emulator.root, "named").toPath(), ("<html><body><p><a href=\"#none\">N</a> <a href=\"named2#mid\">M</a></p>"
                + lines + "</body></html>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(Emulator.root, "named2").toPath(), ("<html><body>" + lines + "<p id=\"mid\"><a href=\"#end\">E</a></p>" + lines
                + "<p><a name=\"end\">end</a></p>" + lines + "</body></html>").getBytes(StandardCharsets.UTF_8));
        // Once by a bare name, which becomes a page on the proxy's host, and once by the full
        // served address; the URL assertion expects the matching form.
        for (String address : new String[]{"named", Pages.url("named")}) {
            typeAddress(address);
            HtmlPage page = Pages.waitFor("/named");
            assertEquals("a name is the stand-in's page", address.startsWith("http") ? address : "http://" + Cancelable.proxyAddress() + "/named", page.url);
            // The first link points at #none, a name the page lacks, so the page and offset stay
            // put. The second opens named2 and must place #mid within the top third of the view.
            UserInput.tapRecord(14, 0, 0);
            assertTrue("a missing name leaves the page where it is", Pages.current() == page && page.offsetY == 0);
            UserInput.tapRecord(14, 1, 0);
            page = Pages.waitFor("/named2");
            int y = named(page, "mid");
            assertTrue("opened at the id: " + y, y >= 0 && y < page.viewHeight / 3);
            // Waits up to 2.5 s for the drawn view to reach the scroll offset, so the next tap
            // lands on the link where it is drawn.
            for (int i = 0; i < 50 && page.viewY != page.offsetY; i++) {
                Thread.sleep(50);
                Pages.screen().serviceRepaints();
            }
            // The E link to #end must scroll the same page object, with no new page loaded.
            UserInput.tapRecord(14, 0, 0);
            y = named(page, "end");
            assertTrue("the same page at the anchor: " + y, Pages.current() == page && y >= 0 && y < page.viewHeight / 3);
        }
    }

    @Test
    public void backAndForwardMoveInTheTabHistory() throws Exception {
        Pages.screen().navigateTo(file("nav1.html"));
        HtmlPage first = Pages.waitFor("nav1.html");
        Pages.screen().navigateTo(file("nav2.html"));
        HtmlPage second = Pages.waitFor("nav2.html");
        // Bottom bar cell 0 goes back and cell 1 goes forward. Both checks compare page objects,
        // so history returns the pages already loaded.
        UserInput.tap(Pages.screen().bottomBar, 0);
        assertTrue("the touch bar's back", Pages.current() == first);
        UserInput.tap(Pages.screen().bottomBar, 1);
        assertTrue("and forward", Pages.current() == second);
    }

    @Test
    public void theToolbarsReloadFetchesThePageAgainAndItsStopEndsAHangingLoad() throws Exception {
        Pages.screen().navigateTo(write("reload.html", "Before", "x"));
        HtmlPage page = Pages.waitFor("reload.html");
        // Rewrites the file with a new title. Bottom bar cell 3 opens the toolbar, and its cell 2
        // reloads; the same page object's title is then polled for up to 10 s.
        write("reload.html", "After", "x");
        UserInput.tap(Pages.screen().bottomBar, 3);
        UserInput.tap(Pages.screen().toolbar, 2);
        assertFalse("the cell run closes the toolbar, as the keypad's grid", BrowserScreen2.isToolbarShowing());
        for (int i = 0; i < 100 && !"After".equals(page.getTitle()); i++) {
            Thread.sleep(100);
        }
        assertEquals("After", page.getTitle());
        // A socket that never accepts keeps the load hanging. Toolbar cell 3 must stop it at once
        // and leave the previous page current.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Pages.screen().navigateTo("ext:a:http://127.0.0.1:" + silent.getLocalPort() + "/never.html");
            for (int i = 0; i < 50 && !Pages.screen().currentPage().isLoading(); i++) {
                Thread.sleep(100);
            }
            assertTrue(Pages.screen().currentPage().isLoading());
            UserInput.tap(Pages.screen().bottomBar, 3);
            UserInput.tap(Pages.screen().toolbar, 3);
            assertFalse(Pages.screen().currentPage().isLoading());
            assertTrue(Pages.current() == page);
        }
        // After the stop, the toolbar is opened again, and a tap in the page area a third of the
        // way down must close it.
        Thread.sleep(500);
        UserInput.tap(Pages.screen().bottomBar, 3);
        UserInput.tap(10, Pages.screen().getHeight() / 3, 0);
        assertFalse("a tap on the page closes the toolbar", BrowserScreen2.isToolbarShowing());
    }

    /**
     * Writes a one-card WML deck whose accept do (label L) goes to left and whose options do
     * (label R) goes to right.
     */
    static void deck(String name, String left, String right) throws Exception {
        Files.write(new File(Emulator.root, name).toPath(), ("<?xml version=\"1.0\"?>\n<wml><card id=\"c\" title=\"Deck\">"
                + "<do type=\"accept\" label=\"L\"><go href=\"" + left + "\"/></do><do type=\"options\" label=\"R\"><go href=\""
                + right + "\"/></do><p>deck</p></card></wml>").getBytes(StandardCharsets.UTF_8));
    }

    /** On a keypad phone, then on a touch phone. */
    @Test
    public void aDecksDoElementsAreThePagesSoftKeys() throws Exception {
        // touch(false) makes the phone a keypad phone for this block; the finally turns touch back
        // on even when an assertion fails.
        UserInput.touch(false);
        try {
            deck("deck.wml", "two.html", "three.html");
            Pages.screen().navigateTo("ext:a:" + Pages.url("deck.wml"));
            Pages.waitFor("deck.wml");
            // Popup item 3 carries the options label R; key -7 follows right, and key -6 follows
            // left.
            assertEquals("R", Pages.screen().getPopupItem(3).getLabel());
            UserInput.key(-7);
            assertEquals("right soft key", "Page three", Pages.waitFor("three.html").getTitle());
            Pages.screen().navigateTo("ext:a:" + Pages.url("deck.wml"));
            Pages.waitFor("deck.wml");
            UserInput.key(-6);
            assertEquals("left soft key", "Page two", Pages.waitFor("two.html").getTitle());
            deck("close.wml", "ext:close_window", "ext:startpage");
            // Opens a second tab so that the deck's ext:close_window on key -6 can be seen
            // bringing the count back to one.
            Pages.screen().runAction((byte) 23);
            Pages.screen().navigateTo("ext:a:" + Pages.url("close.wml"));
            Pages.waitFor("close.wml");
            assertEquals(2, Pages.screen().entries.size());
            UserInput.key(-6);
            assertEquals("the window is closed", 1, Pages.screen().entries.size());
        } finally {
            UserInput.touch(true);
        }
        // On a touch phone the deck's keys take the bottom bar's place and a tap on one runs it.
        Pages.screen().navigateTo("ext:a:" + Pages.url("deck.wml"));
        Pages.waitFor("deck.wml");
        UserInput.tap(Pages.screen().bottomBar, 2);
        assertEquals("right soft key tapped", "Page three", Pages.waitFor("three.html").getTitle());
    }

    /** A do whose go carries postfields is a link on the card; it sends its fields. */
    @Test
    public void aDecksDoWithPostfieldsSendsThem() throws Exception {
        // The go uses method get with one postfield; Pages.query holds the query string the load
        // sent, expected as f=v.
        Files.write(new File(Emulator.root, "fields.wml").toPath(), ("<?xml version=\"1.0\"?>\n<wml><card id=\"c\"><do type=\"accept\" label=\"L\">"
                + "<go href=\"three.html\" method=\"get\"><postfield name=\"f\" value=\"v\"/></go></do><p>deck</p></card></wml>")
                .getBytes(StandardCharsets.UTF_8));
        Pages.load("fields.wml");
        UserInput.tapRecord(14, 0, 0);
        Pages.waitFor("three.html");
        assertEquals("f=v", Pages.query);
    }

    @Test
    public void aDecksCardLinksShowTheirCards() throws Exception {
        Files.write(new File(Emulator.root, "cards.wml").toPath(), ("<?xml version=\"1.0\"?>\n<wml><card id=\"c1\" title=\"One\">"
                + "<p><a href=\"#c2\">on</a></p></card><card id=\"c2\" title=\"Two\"><p><a href=\"#cnone\">back</a></p></card></wml>")
                .getBytes(StandardCharsets.UTF_8));
        Pages.screen().navigateTo("ext:a:" + Pages.url("cards.wml"));
        HtmlPage page = Pages.waitFor("cards.wml");
        // The first tap follows #c2 to card Two; the second follows #cnone, which no card has, and
        // must come back to card One.
        for (String title : new String[]{"Two", "One"}) {
            UserInput.tapRecord(14, 0, 0);
            // A card the deck lacks opens the deck again at its first card.
            for (int i = 0; i < 50 && !title.equals(Pages.current().getTitle()); i++) {
                Thread.sleep(100);
            }
            page = Pages.waitFor("cards.wml");
            assertEquals(title, page.getTitle());
        }
    }

    @Test
    public void aPagesSchemeLinksRunTheirCommands() throws Exception {
        // Six scheme links tapped by index 0 to 5: sms, a local ext:lp: page, a direct ext:a:
        // load, ext:refresh, ext:back and ext:startpage. Bottom bar cell 0 steps back between
        // them.
        String links = "<a href=\"sms:5550001\">S</a> <a href=\"ext:lp:lp_help\">H</a> <a href=\"ext:a:" + Pages.url("two.html")
                + "\">A</a> <a href=\"ext:refresh\">R</a> <a href=\"ext:back\">B</a> <a href=\"ext:startpage\">P</a>";
        HtmlPage before = Pages.current();
        Pages.screen().navigateTo(write("schemes.html", "Schemes", links));
        HtmlPage page = Pages.waitFor("schemes.html");
        UserInput.tapRecord(14, 0, 0);
        assertEquals("the SMS form", "ext:sms", Pages.current().url);
        UserInput.tap(Pages.screen().bottomBar, 0);
        UserInput.tapRecord(14, 1, 0);
        assertEquals("the local help page", "ext:lp:lp_help", Pages.current().url);
        UserInput.tap(Pages.screen().bottomBar, 0);
        UserInput.tapRecord(14, 2, 0);
        assertEquals("directly", 1, Pages.waitFor("two.html").getFlags());
        UserInput.tap(Pages.screen().bottomBar, 0);
        // Rewriting the file before ext:refresh shows that refresh fetched the page again, as the
        // changed title on the same object proves.
        write("schemes.html", "Schemes again", links);
        UserInput.tapRecord(14, 3, 0);
        for (int i = 0; i < 50 && !"Schemes again".equals(page.getTitle()); i++) {
            Thread.sleep(100);
        }
        assertEquals("fetched again", "Schemes again", page.getTitle());
        UserInput.tapRecord(14, 4, 0);
        assertTrue("back", Pages.current() == before);
        // Forward returns to the schemes page before its start page link is tapped.
        UserInput.tap(Pages.screen().bottomBar, 1);
        UserInput.tapRecord(14, 5, 0);
        assertEquals("ext:startpage", Pages.screen().currentPage().getSelectedItem().url);
    }

    @Test
    public void homeShowsTheStartPage() throws Exception {
        Pages.screen().navigateTo(file("nav1.html"));
        Pages.waitFor("nav1.html");
        // Action 1 must show the start page, whose selected item has three frames.
        Pages.screen().runAction((byte) 1);
        assertEquals("ext:startpage", Pages.screen().currentPage().getSelectedItem().url);
        assertEquals(3, Pages.screen().currentPage().getSelectedItem().frames.size());
    }
}
