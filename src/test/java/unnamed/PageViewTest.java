/*
 * Drives the running browser through pages written to the proxy folder or served by Pages, and
 * checks what the user sees. It covers find-bar matches and scrolling, line placement on a page
 * taller than 32767 pixels, the page-information page and painted pixels. rect finds a record's
 * rectangle in page coordinates, and pixels counts the screen pixels of one colour inside it.
 * After each test, Pages.reset returns the browser to one tab, so a test that fails with a bar or
 * dialog open does not break the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Viewing a page: drawn as it is written, find text in it (the find bar typed with the keypad),
 * the page information.
 */
public class PageViewTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.reset();
    }

    /** Find (tools menu #298): the typed word's matches, DOWN/UP step between them, a missing word. */
    @Test
    public void findBarCountsTheMatchesOfTheTypedWordAndTheArrowsStepBetweenThem() throws Exception {
        // The two "findme" sit 60 lines apart, so stepping between the matches must move the page.
        StringBuilder body = new StringBuilder("findme here");
        for (int i = 0; i < 60; i++) {
            body.append("<br/>line ").append(i);
        }
        Pages.screen().navigateTo(NavigationTest.write("find.html", "Find", body.append(" findme there").toString()));
        HtmlPage page = Pages.waitFor("find.html");
        BrowserScreen2 s = Pages.screen();
        // the tools menu's item (ToolsTest opens it from the menu)
        s.runAction((byte) 35);
        assertTrue(InputQueue.isShowing());
        // Multi-tap keypad letters: 9999 z, 33 e, 22 b, 777 r, 2 a, giving "zebra".
        for (char c : "999933227772".toCharArray()) {
            UserInput.key(c);
        }
        assertEquals("zebra", InputQueue.getInstance().getText());
        assertEquals("a word that is not there", 0, s.searchPanel.matchCount);
        // Five presses of the right soft key (-7) delete the five letters of "zebra" before the
        // next word is typed.
        for (int i = 0; i < 5; i++) {
            UserInput.key(-7);
        }
        // 333 f, 444 i, 66 n, 3 d, 6 m, 33 e: "findme", found at the top and at the end.
        for (char c : "333444663633".toCharArray()) {
            UserInput.key(c);
        }
        assertEquals("findme", InputQueue.getInstance().getText());
        assertEquals(2, s.searchPanel.matchCount);
        // The page's scroll offset at the first match; the arrow keys are checked by how offsetY
        // moves from it.
        int top = page.offsetY;
        UserInput.key(-2);
        assertTrue("DOWN goes to the second match", page.offsetY > top);
        UserInput.key(-1);
        assertEquals("UP back to the first", top, page.offsetY);
        // At most 10 presses, enough to delete the six letters and then close the bar without
        // looping forever if it stays open.
        for (int i = 0; i < 10 && InputQueue.isShowing(); i++) {
            UserInput.key(-7);
        }
        assertNull("the right soft key clears the word, then closes the bar", s.searchPanel);
    }

    /** A page taller than 32767 pixels: its lines down there are placed below the earlier ones. */
    @Test
    public void aPageTallerThan32767PixelsKeepsItsLinesInOrder() throws Exception {
        StringBuilder body = new StringBuilder("top");
        // 3000 lines push the last ones far below 32767 pixels.
        for (int i = 0; i < 3000; i++) {
            body.append("<br/>line ").append(i);
        }
        Pages.screen().navigateTo(NavigationTest.write("tall.html", "Tall", body.toString()));
        HtmlPage page = Pages.waitFor("tall.html");
        int[] before = rect(page, page.iconOffset, 0, "line 1000");
        int[] last = rect(page, page.iconOffset, 0, "line 2999");
        assertTrue("line 2999 at " + last[1], last[1] > before[1] && last[1] > Short.MAX_VALUE && last[1] < page.contentHeight);
    }

    @Test
    public void pageInformationShowsTheAddressWithACopyLink() throws Exception {
        String url = NavigationTest.write("info.html", "Info", "text");
        Pages.screen().navigateTo(url);
        Pages.waitFor("info.html");
        // Action 33 opens the page information, which becomes the tab's current item; its first
        // link copies the page's address.
        Pages.screen().runAction((byte) 33);
        HtmlPage info = Pages.screen().activePage.getCurrentItem();
        assertEquals("ext:pg_attribute", info.url);
        assertTrue(PageParsingTest.join(info, 14).startsWith("ext:cp:" + url + "|"));
    }

    /** A red PNG of the size in the proxy stand-in's folder. */
    static void png(String name, int w, int h) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, w, h);
        ImageIO.write(image, "png", new File(Emulator.root, name));
    }

    /** The page rectangle of the first record of the kind (text: starting with the text). */
    static int[] rect(HtmlPage page, LayoutNode node, int kind, String text) {
        // Depth first: a match inside a nested node is returned before the node's later children
        // are tried, so the first record in page order wins.
        for (int i = 0; i < node.childCount; i++) {
            Object c = node.children[i];
            int[] r = c instanceof LayoutNode ? rect(page, (LayoutNode) c, kind, text) : null;
            if (r != null) {
                return r;
            }
            // Nested nodes get type -1, so they never match themselves; kind 32 is accepted
            // whenever text (kind 0) is asked for.
            byte type = c instanceof byte[] ? ((byte[]) c)[0] : -1;
            if ((type == kind || type == 32 && kind == 0) && (text == null || LayoutNode.getText((byte[]) c, page).startsWith(text))) {
                int[] o = page.getOffsetFromRoot(node);
                if (type == 32) {
                    // Text wrapped over lines: its first line's place, in the page's segment arrays.
                    return new int[]{o[0] + node.getXs(i, page)[0], o[1] + node.getWidths(i, page)[0], node.getWidthRefs(i, page)[0], node.getYs(i, page)[0]};
                }
                // For a plain record, the result is x, y, width and height: the node's offset from
                // the root plus the child's own offsets.
                return new int[]{o[0] + node.xRefs[i], o[1] + node.yRefs[i], node.widthRefs[i], node.heightRefs[i]};
            }
        }
        return null;
    }

    /** Pixels of the colour the browser paints in the page rectangle. */
    static int pixels(HtmlPage page, int[] r, int color) {
        BrowserScreen2 s = Pages.screen();
        BrowserTab tab = s.currentPage();
        int[] screen = KeypadTest.paint();
        int n = 0;
        // Page coordinates become screen ones: tab origin plus content offset, minus the page's
        // scroll. For example, r[1] 100, contentY 20, originY 0 and viewY 40 give screen row 80.
        for (int y = tab.originY + tab.contentY + r[1] - page.viewY, i = 0; i < r[3]; y++, i++) {
            for (int x = tab.originX + r[0] - page.viewX, j = 0; j < r[2]; x++, j++) {
                // The painted screen is a row-major array of the screen's width; the alpha byte is
                // masked off before comparing colours.
                n += (screen[y * s.getWidth() + x] & 0xffffff) == color ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void proxyPageIsDrawnInItsLinesColoursAndImage() throws Exception {
        // A 40 by 30 image, so 1200 red pixels are expected where it is drawn.
        png("pic.png", 40, 30);
        File f = new File(Emulator.root, "painted.html");
        Files.write(f.toPath(), ("<html><head><title>Test Home</title></head><body><h1>Welcome Page</h1><p>Hello from the local pages folder.</p>"
                + "<a href=\"second.html\">Second page</a><br/><a href=\"form.html\">A form</a><br/>"
                + "<img src=\"pic.png\" alt=\"picture\"/></body></html>").getBytes(StandardCharsets.UTF_8));
        // The same page through the proxy, then typed as a direct address (the test server serves the file "painted", a name no other test loads).
        Files.copy(f.toPath(), new File(Emulator.root, "painted").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The first address goes through the proxy as a file URI; for the second, the Pages server
        // strips ".html" and serves the copied file "painted".
        for (String address : new String[] {f.toURI().toString(), Pages.url("painted.html")}) {
            NavigationTest.typeAddress(address);
            HtmlPage page = Pages.waitFor(address);
            // Polls up to 30 times, 100 ms apart, until getBytes(0) of the page entries is
            // non-null, before the rectangles are read.
            for (int i = 0; i < 30 && page.pageEntries.getBytes(0) == null; i++) {
                Thread.sleep(100);
            }
            int[] heading = rect(page, page.iconOffset, 0, "Welcome");
            int[] text = rect(page, page.iconOffset, 0, "Hello");
            int[] link = rect(page, page.iconOffset, 0, "Second");
            int[] link2 = rect(page, page.iconOffset, 0, "A form");
            int[] image = rect(page, page.iconOffset, 3, null);
            // Each rectangle must start below the previous one, so heading, text, both links and
            // image are on lines of their own.
            assertTrue("lines of their own", heading[1] < text[1] && text[1] + text[3] <= link[1] && link[1] + link[3] <= link2[1] && link2[1] < image[1]);
            // The plain text must contain colour 141 of Settings.colors and none of colour 142,
            // which the link must contain.
            assertTrue("text colour", pixels(page, text, Settings.colors[141]) > 0);
            assertEquals("no link colour in the text", 0, pixels(page, text, Settings.colors[142]));
            assertTrue("link colour", pixels(page, link, Settings.colors[142]) > 0);
            assertEquals("the image drawn at its size", 40 * 30, pixels(page, image, 0xff0000));
        }
    }
}
