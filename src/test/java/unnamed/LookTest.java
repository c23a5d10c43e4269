package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Look and feel: the theme links of the settings pages switch the colour mode. */
public class LookTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    @After
    public void backToOneTab() throws Exception {
        Pages.screen().navigateTo("ext:use_theme:0");
        Pages.reset();
    }

    @Test
    public void useThemeAndManagerSwitchTheColourMode() throws Exception {
        Pages.load("theme.html");
        Pages.screen().navigateTo("ext:use_theme:0");
        int[] first = (int[]) Settings.colors.clone();
        Pages.screen().navigateTo("ext:use_theme:1");
        assertEquals(1, Settings.activeMode);
        assertFalse("other colours", Arrays.equals(first, Settings.colors));
        Pages.screen().navigateTo("ext:manager_theme");
        assertEquals("the next mode, wrapping", (1 + 1) % ResourceCache.getTotal(), Settings.activeMode);
    }

    /**
     * Find (tapped in the tools menu, the word typed by keys) fills its matches under their letters:
     * the other matches (414) and the current one (415) in colours unlike the page's text, day and night.
     */
    @Test
    public void findFillsItsMatchesUnlikeThePageTextInBothModes() throws Exception {
        BrowserScreen2 s = Pages.screen();
        s.navigateTo(NavigationTest.write("lookfind.html", "Find", "plain apple"));
        Pages.waitFor("lookfind.html");
        for (int mode = 0; mode < 2; mode++) {
            s.navigateTo("ext:use_theme:" + mode);
            ToolsTest.tapItem(ToolsTest.toolsMenu(s), 35);
            for (char c : "7555".toCharArray()) {
                UserInput.key(c);
            }
            assertEquals(2, s.searchPanel.matchCount);
            assertTrue("other matches", Settings.colors[414] != Settings.colors[141]);
            assertTrue("the current match", Settings.colors[415] != Settings.colors[141]);
            for (int i = 0; i < 10 && InputQueue.isShowing(); i++) {
                UserInput.key(-7);
            }
        }
    }

    /** With the background tinted, a page not yet loaded paints its spinner; a page in its overview paints the zoom frame. */
    @Test
    public void aTintedPageLoadingAndAPageInItsOverviewPaint() throws Exception {
        Graphics2 g = new Graphics2(javax.microedition.lcdui.Image.createImage(176, 200).getGraphics());
        Settings.theme = 1;
        try {
            HtmlPage.create().paint(g, null);
        } finally {
            Settings.theme = 0;
        }
        HtmlPage page = Pages.load("overview.html");
        page.scale = 128;
        page.deadline |= 4;
        page.paintFrame(g, 256);
    }

    /** At night the start page's bookmark panel (the bar's right cell) draws a bookmark's name in #245, unlike its rows. */
    @Test
    public void theStartPagesBookmarkPanelDrawsItsNamesInTheNightTextColour() throws Exception {
        java.nio.file.Files.write(new java.io.File(Emulator.root, "looknight").toPath(),
                "<html><head><title>N</title></head><body><p><a href=\"ext:startpage\">start</a></p></body></html>".getBytes("UTF-8"));
        Pages.load("looknight.html");
        BookmarksTest.addCurrentPage();
        BookmarksTest.dismiss();
        BrowserScreen2 s = Pages.screen();
        s.navigateTo("ext:use_theme:1");
        BrowserTab tab = BookmarksTest.openStartPanel();
        // The first row's box on the screen: pixels of the name's colour.
        HtmlPage page = Pages.current();
        LayoutNode[] node = {page.iconOffset};
        int[] index = {-1};
        page.pageEntries.findMatch(page.iconOffset, 1L << 59, null, node, index, 1);
        int[] box = (int[]) ((Object[]) page.collectRuns(node[0], index[0]).elementAt(0))[1];
        int[] screen = KeypadTest.paint();
        int left = tab.originX + box[0] - page.viewX;
        int top = tab.originY + tab.contentY + box[1] - page.viewY;
        int inked = 0;
        for (int y = top; y < top + box[3]; y++) {
            for (int x = left; x < left + box[2]; x++) {
                inked += (screen[y * s.getWidth() + x] & 0xFFFFFF) == Settings.colors[245] ? 1 : 0;
            }
        }
        assertTrue("the name drawn in #245", inked > 0);
    }

    /** The settings page's #431 (ext:manager_theme) turns the night palette on; the page then shows its labels. */
    @Test
    public void theNightSettingsPageShowsItsLabels() throws Exception {
        BrowserScreen2 s = Pages.screen();
        s.navigateTo("ext:use_theme:0");
        s.serviceRepaints();
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) 88));
        BookmarksTest.follow("ext:manager_theme");
        assertEquals(1, Settings.activeMode);
        s.serviceRepaints();
        UserInput.tap(s.bottomBar, s.bottomBar.indexOf((byte) -86));
        UserInput.tap(s.toolbar, s.toolbar.indexOf((byte) 88));
        // The first label (#309): pixels of its box unlike the box's corner.
        HtmlPage page = Pages.current();
        LayoutNode[] node = {page.iconOffset};
        int[] index = {-1};
        // Texts in page order: the heading (#285), the theme link's (#431), then the label.
        for (int i = 0; i < 3; i++) {
            page.pageEntries.findMatch(page.iconOffset, 1L, null, node, index, 1);
        }
        int[] box = (int[]) ((Object[]) page.collectRuns(node[0], index[0]).elementAt(0))[1];
        int[] screen = KeypadTest.paint();
        BrowserTab tab = s.currentPage();
        int left = tab.originX + box[0] - page.viewX;
        int top = tab.originY + tab.contentY + box[1] - page.viewY;
        int inked = 0;
        for (int y = top; y < top + box[3]; y++) {
            for (int x = left; x < left + box[2]; x++) {
                inked += screen[y * s.getWidth() + x] != screen[top * s.getWidth() + left] ? 1 : 0;
            }
        }
        assertTrue("the label drawn", inked > 0);
    }
}
