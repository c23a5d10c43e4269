package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A widget with bounds {x, y, w, h}, flags, a state and a listener, which is also a container of
 * widgets (items). Touch goes through getButtonAt and handlePress: a press (action 0) on an
 * enabled widget shows it pressed (state 2, also set by activate), the release (action 2) of a
 * pressed widget sends event 2 to the listener.
 * A widget draws its background (color, or pressedColor while pressed; colours with bit 24 set
 * draw no background) and its icon, then its paint hook; a container draws its items.
 */
public class ButtonGroup {

    /** flags: hidden. */
    public static final int HIDDEN = 1;

    private static final int NO_BACKGROUND = 0x1000000;

    public int[] bounds = new int[4];
    public int flags;
    /** 0 normal, 1 focused, 2 pressed / active. */
    public int state;
    public ActionHandler2 listener;
    public int color = NO_BACKGROUND;
    public int pressedColor = NO_BACKGROUND;
    public Image icon;
    public boolean focusable = true;
    public boolean marked;
    /** left, top, right, bottom. */
    public int[] margins = new int[4];
    public Vector items = new Vector();

    public final void setBounds(int x, int y, int w, int h) {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = w;
        this.bounds[3] = h;
    }

    /** Moves the widget and its items horizontally to x. */
    public final void setX(int x) {
        move(x - this.bounds[0], 0);
    }

    /** Moves the widget and its items vertically to y. */
    public final void setY(int y) {
        move(0, y - this.bounds[1]);
    }

    private void move(int dx, int dy) {
        this.bounds[0] += dx;
        this.bounds[1] += dy;
        for (int i = 0; i < this.items.size(); i++) {
            ((ButtonGroup) this.items.elementAt(i)).move(dx, dy);
        }
    }

    public int getHeight() {
        return this.bounds[3];
    }

    public final void setMargins(int left, int top, int right, int bottom) {
        this.margins[0] = left;
        this.margins[1] = top;
        this.margins[2] = right;
        this.margins[3] = bottom;
    }

    /** Shows or hides the widget; a null widget is left alone. */
    public static void setVisible(ButtonGroup widget, boolean visible) {
        if (widget != null) {
            widget.flags = visible ? widget.flags & ~HIDDEN : widget.flags | HIDDEN;
        }
    }

    public final boolean isVisible() {
        return (this.flags & HIDDEN) == 0;
    }

    public final boolean isEnabled() {
        return isVisible();
    }

    // ---- container ----

    public final void add(ButtonGroup widget) {
        this.items.addElement(widget);
    }

    public final void remove(ButtonGroup widget) {
        this.items.removeElement(widget);
    }

    public final int count() {
        return this.items.size();
    }

    public final ButtonGroup get(int index) {
        return (ButtonGroup) this.items.elementAt(index);
    }

    /** Empties the container and clears its state. */
    public final void reset() {
        this.items.removeAllElements();
        this.state = 0;
    }

    /** Focuses one item (state 1); the other items lose the focus. */
    public final void focus(ButtonGroup widget) {
        for (int i = 0; i < this.items.size(); i++) {
            ButtonGroup item = (ButtonGroup) this.items.elementAt(i);
            if (item == widget) {
                item.state = 1;
            } else if (item.state == 1) {
                item.state = 0;
            }
        }
    }

    /**
     * Lays the visible items out in one row across the width, inside the margins, and sets the
     * height to the tallest item plus the top and bottom margins.
     */
    public final void layout() {
        int visible = 0;
        int height = 0;
        for (int i = 0; i < this.items.size(); i++) {
            ButtonGroup item = (ButtonGroup) this.items.elementAt(i);
            if (item.isVisible()) {
                visible++;
                height = Math.max(height, item.getHeight());
            }
        }
        if (visible == 0) {
            return;
        }
        int left = this.bounds[0] + this.margins[0];
        int width = this.bounds[2] - this.margins[0] - this.margins[2];
        int top = this.bounds[1] + this.margins[1];
        int n = 0;
        for (int i = 0; i < this.items.size(); i++) {
            ButtonGroup item = (ButtonGroup) this.items.elementAt(i);
            if (item.isVisible()) {
                int x = left + n * width / visible;
                item.setBounds(x, top, left + (n + 1) * width / visible - x, height);
                n++;
            }
        }
        this.bounds[3] = height + this.margins[1] + this.margins[3];
    }

    // ---- touch ----

    final boolean contains(int x, int y) {
        return x >= this.bounds[0] && y >= this.bounds[1] && x < this.bounds[0] + this.bounds[2]
                && y < this.bounds[1] + this.bounds[3];
    }

    /**
     * The innermost visible widget under the point: an item (the last added wins where items
     * overlap), else this widget itself, else null.
     */
    public final ButtonGroup getButtonAt(int x, int y) {
        if (!isVisible()) {
            return null;
        }
        for (int i = this.items.size() - 1; i >= 0; i--) {
            ButtonGroup hit = ((ButtonGroup) this.items.elementAt(i)).getButtonAt(x, y);
            if (hit != null) {
                return hit;
            }
        }
        return contains(x, y) ? this : null;
    }

    /**
     * Touch action on this widget: 0 press, 1 move, 2 release. A press shows the widget pressed;
     * the release of a pressed widget sends event 2 to the listener. Returns true when handled.
     */
    public final boolean handlePress(int action) {
        if (!isEnabled() || this.listener == null) {
            return false;
        }
        switch (action) {
            case 0:
                this.state = 2;
                return true;
            case 1:
                return this.state == 2;
            case 2:
                if (this.state != 2) {
                    return false;
                }
                this.state = 0;
                return this.listener.handleAction(this, 2);
            default:
                return false;
        }
    }

    /** Shows the widget active without sending an event. */
    public final void activate() {
        this.state = 2;
    }

    /** Ends the pressed or active state. */
    public final void release() {
        this.state = 0;
    }

    // ---- painting ----

    /** Paint hook: a container paints its items; subclasses draw their content. */
    public void paint(Graphics2 g) {
        paintAll(g);
    }

    /** Paints every visible item: background, icon, then its paint hook. */
    public final void paintAll(Graphics2 g) {
        for (int i = 0; i < this.items.size(); i++) {
            ((ButtonGroup) this.items.elementAt(i)).paintWidget(g);
        }
    }

    /** Paints the part of this widget inside piece {x, y, w, h}. */
    public final void paintPiece(Graphics2 g, int[] piece) {
        g.pushClip();
        g.clipRect(piece[0], piece[1], piece[2], piece[3]);
        paintWidget(g);
        g.popClip();
    }

    private void paintWidget(Graphics2 g) {
        if (!isVisible()) {
            return;
        }
        int background = this.state == 2 ? this.pressedColor : this.color;
        if ((background & NO_BACKGROUND) == 0) {
            g.setColor(background);
            g.fillRect(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
        }
        if (this.icon != null) {
            g.drawImage(this.icon, this.bounds[0] + (this.bounds[2] >> 1), this.bounds[1] + (this.bounds[3] >> 1),
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        paint(g);
    }
}
