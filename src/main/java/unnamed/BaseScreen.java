package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas base of the browser screen and the loading form. paint hands the subclass a Graphics2
 * (paintAll); key presses and repeats go to handleKeyDown, releases to handleKeyUp, pointer
 * press/release/drag to onTouchDown/onTouchUp/onTouchMove. markDirty(mask) records which parts to
 * redraw in dirtyFlags (the subclass's paintAll reads and clears it) and asks for a repaint.
 */
public abstract class BaseScreen extends Canvas {

    /** Pending repaint mask; 2359418 asks for the full screen. */
    public int dirtyFlags;

    /** Draws the screen. */
    public abstract void paintAll(Graphics2 g);

    /** A key was pressed or repeated. */
    public abstract void handleKeyDown(int keyCode);

    /** A key was released. */
    public void handleKeyUp(int keyCode) {
    }

    public void onTouchDown(int x, int y) {
    }

    public void onTouchUp(int x, int y) {
    }

    public void onTouchMove(int x, int y) {
    }

    /** Adds mask to the pending repaint mask and asks for a repaint. */
    public final void markDirty(int mask) {
        this.dirtyFlags |= mask;
        repaint();
    }

    public static void log(String message) {
        System.out.println(message);
    }

    protected final void paint(Graphics g) {
        paintAll(new Graphics2(g));
    }

    protected void keyPressed(int keyCode) {
        handleKeyDown(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        handleKeyDown(keyCode);
    }

    protected void keyReleased(int keyCode) {
        handleKeyUp(keyCode);
    }

    protected void pointerPressed(int x, int y) {
        onTouchDown(x, y);
    }

    protected void pointerReleased(int x, int y) {
        onTouchUp(x, y);
    }

    protected void pointerDragged(int x, int y) {
        onTouchMove(x, y);
    }
}
