/*
 * Checks, on a started emulator, how Graphics2 keeps its clip, origin and colour across
 * save/restore and pushClip/popClip, and how ButtonGroup and HitArea map a point to the item under
 * it. Each test builds its own objects; only Emulator.start is shared, and it runs once before any
 * test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Graphics2 clip stack (on an emulator image's Graphics), ButtonGroup and HitArea hit testing. */
public class WidgetsTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Emulator.start();
    }

    private static Graphics2 screen() {
        return new Graphics2(Image.createImage(240, 320).getGraphics());
    }

    private static void assertClip(Graphics2 g, int x, int y, int w, int h) {
        assertArrayEquals(new int[] {x, y, w, h}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    @Test
    public void clipRectIsCutToTheLastPushedClipAndDoesNotAccumulate() {
        Graphics2 g = screen();
        g.save();
        g.clipRect(10, 10, 100, 100);
        g.pushClip();
        g.clipRect(0, 0, 50, 50);
        assertClip(g, 10, 10, 40, 40);
        // This clip is cut by the pushed clip (10..110), not by the previous 10..50 clip, so it
        // gives 60..110, which is 60,60,50,50.
        g.clipRect(60, 60, 100, 100);
        assertClip(g, 60, 60, 50, 50);
    }

    @Test
    public void restorePopsClipOriginAndColour() {
        Graphics device = Image.createImage(240, 320).getGraphics();
        Graphics2 g = new Graphics2(device);
        g.setColor(5);
        g.save();
        g.setColor(7);
        g.translate(20, 30);
        g.clipRect(0, 0, 10, 10);
        // The restore goes back past the translate, colour 7 and clip, to the state saved while
        // the colour was 5.
        g.restore();
        assertEquals(0, g.originX);
        assertEquals(5, device.getColor());
        assertClip(g, 0, 0, 240, 320);
    }

    @Test
    public void popClipRestoresOnlyTheClipAndAnEmptyStackGivesTheStartingClip() {
        Graphics2 g = screen();
        g.pushClip();
        g.clipRect(5, 5, 10, 10);
        g.setOrigin(5, 5);
        g.popClip();
        assertEquals(5, g.originX);
        // The origin set after the push survives the pop; the restored full 240x320 clip reads as
        // -5,-5 in the moved coordinates.
        assertClip(g, -5, -5, 240, 320);
        g.clipRect(1, 2, 3, 4);
        // Popping with nothing pushed still gives the starting clip.
        g.popClip();
        assertClip(g, -5, -5, 240, 320);
    }

    private static ButtonGroup widget(int x, int y, int w, int h) {
        ButtonGroup b = new ButtonGroup();
        b.setBounds(x, y, w, h);
        return b;
    }

    @Test
    public void getButtonAtFindsTheVisibleItemUnderThePointLastAddedFirst() {
        ButtonGroup group = widget(0, 0, 240, 320);
        ButtonGroup a = widget(10, 10, 50, 50);
        ButtonGroup b = widget(40, 40, 50, 50);
        group.add(a);
        group.add(b);
        assertSame(a, group.getButtonAt(15, 15));
        // The point 45,45 lies in both a (10..60) and b (40..90); b, added last, wins.
        assertSame(b, group.getButtonAt(45, 45));
        // A point that only the group covers gives the group itself; 300,10 lies outside it and
        // gives null.
        assertSame(group, group.getButtonAt(200, 200));
        assertNull(group.getButtonAt(300, 10));
        ButtonGroup.setVisible(b, false);
        assertSame(a, group.getButtonAt(45, 45));
    }

    @Test
    public void toolbarGridHasThreeColumnsAndHitsByCell() {
        HitArea bar = new HitArea(null, 2, 9);
        for (int i = 0; i < 9; i++) {
            bar.addItem(80 + i, "item", i);
        }
        bar.setWidth(90);
        bar.setHeight(60);
        bar.setX(0);
        bar.setY(100);
        // Nine items in a 90x60 area form three 30-wide columns and three 20-high rows starting at
        // y=100. Item 4 is row 1, column 1, so its bounds are 30,120,30,20.
        assertArrayEquals(new short[] {30, 120, 30, 20}, bar.getBounds(4));
        assertEquals(4, bar.itemAt(45, 130));
        assertEquals(8, bar.itemAt(89, 159));
        // The point 89,159 is the last pixel of cell 8; y=99 lies above the area and gives -1.
        assertEquals(-1, bar.itemAt(45, 99));
    }

    @Test
    public void addressBarItemsShareTheWidthByWeight() {
        HitArea bar = new HitArea(null, 1, 2);
        bar.addItem(3, "address", 2);
        bar.addItem(1, "search", 5);
        bar.setWidth(200);
        bar.setHeight(20);
        bar.setX(0);
        // The widths follow the first argument: 3/(3+1) of 200 gives 150 for the address item, so
        // x=160 falls on item 1.
        assertEquals(150, bar.getBounds(0)[2]);
        assertEquals(1, bar.itemAt(160, 5));
    }
}
