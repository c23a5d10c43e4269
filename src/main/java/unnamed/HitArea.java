package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bar of items on the browser screen: the soft-key bar (kind 0, items are Command2), the
 * address/search bar (kind 1, item widths follow the weight given as first addItem argument),
 * the toolbar grid (kind 2, three columns), the touch bottom bar (kind 3) and the touch toolbar
 * (kind 4). An item other than a command is a record {label (String, Integer image id or null),
 * Boolean enabled, Integer icon id, Byte action id, Boolean highlighted}. Choosing an item runs its
 * action on the owner (runAction) or runs its command as its soft key; the bottom
 * bar's own actions (104 window panel, -86 touch toolbar, -83 close the menus) run here. The
 * toolbars (kinds 2 and 4) are open in state 4; BrowserScreen2.handleKey opens (0) and closes them.
 */
public final class HitArea {

    private static final int LABEL = 0;
    private static final int ENABLED = 1;
    private static final int ICON = 2;
    private static final int ACTION = 3;
    private static final int HIGHLIGHT = 4;

    private final BrowserScreen2 owner;
    /** 0 soft keys, 1 address/search bar, 2 toolbar grid, 3 touch bottom bar, 4 touch toolbar. */
    public final byte kind;
    private final Vector items;
    private short[][] itemBounds = new short[0][];

    /**
     * 0 not placed yet (BrowserScreen2.layoutAll places a bar in state 0); a toolbar (kinds 2 and
     * 4) is ready to open (2) once laid out and again when it closes, and open in state 4.
     */
    public int state;
    /**
     * Bars: 0 shown, 1 collapsed, 2 hidden. A toolbar is in mode 2 while it is open: then it takes
     * the keys (BrowserScreen2.dispatchKey).
     */
    public int mode;
    /** Mode the select command (BrowserTab) switches a shown bar to; nothing changes it from 0. */
    public int defaultMode = 0;
    /**
     * Menu level of the toolbar; 0 is the top level, where the open toolbar takes the keys
     * (BrowserScreen2.dispatchKey) and the taps, and a tap outside it closes it (TouchHandler).
     */
    public int level;
    /** Focused item. */
    public byte selectedIndex;
    /** The address/search bar (kind 1) has the keys: up at the page's top gave it the focus. */
    private boolean focused;
    private int pressedIndex = -1;

    private int x;
    private int y;
    private int width;
    private int height;

    public HitArea(BrowserScreen2 owner, int kind, int capacity) {
        this.owner = owner;
        this.kind = (byte) kind;
        this.items = new Vector(capacity);
    }

    // ---- items ----

    /** Adds a record item: icon id (the width weight on kind 1), label and action id. */
    public final void addItem(int icon, Object label, int action) {
        this.items.addElement(new Object[]{label, new Boolean(true), new Integer(icon), new Byte((byte) action),
                new Boolean(false)});
    }

    public final void addCommand(Command2 command) {
        this.items.addElement(command);
    }

    /** Puts a command at index, appending when index is past the end. */
    public final void setCommand(int index, Command2 command) {
        if (index < this.items.size()) {
            this.items.setElementAt(command, index);
        } else {
            this.items.addElement(command);
        }
    }

    /** The record (Object[]) or Command2 at index, null when there is none. */
    public final Object getItem(int index) {
        return index >= 0 && index < this.items.size() ? this.items.elementAt(index) : null;
    }

    /** Empties the slot; the items after it keep their places (the right soft key stays the third). */
    public final void removeItem(int index) {
        if (index >= 0 && index < this.items.size()) {
            this.items.setElementAt(null, index);
        }
    }

    public final void clear() {
        this.items.removeAllElements();
        this.selectedIndex = 0;
        this.pressedIndex = -1;
    }

    /** Index of the record whose action id is action, or -1. */
    public final int indexOf(byte action) {
        for (int i = 0; i < this.items.size(); i++) {
            Object item = this.items.elementAt(i);
            if (item instanceof Object[] && ((Byte) ((Object[]) item)[ACTION]).byteValue() == action) {
                return i;
            }
        }
        return -1;
    }

    public final void setEnabled(int index, boolean enabled) {
        Object item = getItem(index);
        if (item instanceof Object[]) {
            ((Object[]) item)[ENABLED] = new Boolean(enabled);
        }
    }

    private boolean isEnabled(int index) {
        Object item = getItem(index);
        if (item instanceof Object[]) {
            return ((Boolean) ((Object[]) item)[ENABLED]).booleanValue();
        }
        return item != null;
    }

    // ---- state and geometry ----

    public final void setState(int state) {
        this.state = state;
        if (isToolbar()) {
            this.mode = state == 4 ? 2 : 0;
        }
    }

    /** Sets the mode; returns true when it changed. */
    public final boolean setMode(int mode) {
        if (this.mode == mode) {
            return false;
        }
        this.mode = mode;
        return true;
    }

    /** Closes the toolbar (it is ready to open again) and drops any press. */
    public final void close() {
        this.state = isToolbar() ? 2 : 0;
        if (isToolbar()) {
            this.mode = 0;
        }
        this.pressedIndex = -1;
    }

    private boolean isToolbar() {
        return this.kind == 2 || this.kind == 4;
    }

    public final boolean isVisible() {
        if (isToolbar()) {
            return this.state == 4;
        }
        return this.mode == 0;
    }

    public final void setX(int x) {
        this.x = x;
        measure();
    }

    public final void setY(int y) {
        this.y = y;
        measure();
    }

    public final int getY() {
        return this.y;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final boolean contains(int px, int py) {
        return isVisible() && px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
    }

    /** Bounds {x, y, w, h} of item index. */
    public final short[] getBounds(int index) {
        if (index < 0 || index >= this.itemBounds.length) {
            return new short[4];
        }
        return this.itemBounds[index];
    }

    /** Forgets the item being pressed. */
    public final void clearBounds() {
        this.pressedIndex = -1;
    }

    private int columns() {
        int n = this.items.size();
        if (this.kind == 2) {
            return Math.min(3, Math.max(1, n));
        }
        return Math.max(1, n);
    }

    /** Lays the items out in the bar: kind 1 by weight, kind 2 as a grid of three columns, others in one row. */
    public final void measure() {
        int n = this.items.size();
        short[][] bounds = new short[n][];
        if (this.kind == 1) {
            int total = 0;
            for (int i = 0; i < n; i++) {
                total += weight(i);
            }
            int left = this.x;
            int sum = 0;
            for (int i = 0; i < n; i++) {
                sum += weight(i);
                int right = this.x + (total == 0 ? 0 : this.width * sum / total);
                bounds[i] = new short[]{(short) left, (short) this.y, (short) (right - left), (short) this.height};
                left = right;
            }
        } else {
            int cols = columns();
            int rows = (n + cols - 1) / cols;
            for (int i = 0; i < n; i++) {
                int col = i % cols;
                int row = i / cols;
                int left = this.x + this.width * col / cols;
                int top = this.y + (rows == 0 ? 0 : this.height * row / rows);
                bounds[i] = new short[]{(short) left, (short) top, (short) (this.x + this.width * (col + 1) / cols - left),
                        (short) (this.y + this.height * (row + 1) / rows - top)};
            }
        }
        this.itemBounds = bounds;
        if (isToolbar() && this.state == 0) {
            this.state = 2;
        }
    }

    private int weight(int index) {
        Object item = getItem(index);
        return item instanceof Object[] ? ((Integer) ((Object[]) item)[ICON]).intValue() : 1;
    }

    /** Index of the item at the point, or -1. */
    final int itemAt(int px, int py) {
        for (int i = 0; i < this.itemBounds.length && i < this.items.size(); i++) {
            short[] b = this.itemBounds[i];
            if (px >= b[0] && py >= b[1] && px < b[0] + b[2] && py < b[1] + b[3]) {
                return i;
            }
        }
        return -1;
    }

    // ---- input ----

    /** Runs the item: its action on the owner, or its command as the soft key in its place. */
    private void fire(int index) {
        if (!isEnabled(index)) {
            return;
        }
        Object item = getItem(index);
        if (item instanceof Command2) {
            // A soft-key bar's command (touch phone) acts as its soft key: left, middle, right; the
            // open inline editor takes #73 as its own key (deletes or cancels), #326 is the tab's.
            int key = index == 0 ? -6 : index == 2 ? -7 : 8;
            if (InputQueue.isShowing() && key != -6) {
                InputQueue.getInstance().handleKey(key, 1);
            } else {
                this.owner.sendKey(key);
            }
        } else if (item instanceof Object[]) {
            byte action = ((Byte) ((Object[]) item)[ACTION]).byteValue();
            switch (action) {
                case 104:
                    // Icon 87, as the full-screen layout's middle button: the window panel.
                    if (BrowserScreen2.isOverlayShowing()) {
                        KeyCodes.getInstance().release();
                    } else {
                        KeyCodes.getInstance().show();
                    }
                    break;
                case -86:
                    // Icon 81: opens the touch toolbar (the browser's menu; the menu soft key opens
                    // the grid on keypad phones), or closes it when it is open.
                    this.owner.handleKey(this.owner.toolbar.state == 4 ? action : 0);
                    break;
                case -83:
                    // Icon 82, in the place of forward while a menu is shown: closes the menus.
                    this.owner.closeMenu();
                    break;
                default:
                    this.owner.runAction(action);
                    break;
            }
        }
    }

    /**
     * Moves the focus by a direction key (1 up, 6 down, 2 left, 5 right, or the digits 2, 8, 4, 6);
     * returns false for other keys.
     */
    private boolean move(int key) {
        int n = this.items.size();
        if (n == 0) {
            return false;
        }
        int cols = this.kind == 2 ? columns() : n;
        int step;
        switch (key) {
            case 2:
            case 52:
            case -2033:
                step = -1;
                break;
            case 5:
            case 54:
            case -2034:
                step = 1;
                break;
            case 1:
            case 50:
            case -2031:
                if (cols == n) {
                    return false;
                }
                step = -cols;
                break;
            case 6:
            case 56:
            case -2032:
                if (cols == n) {
                    return false;
                }
                step = cols;
                break;
            default:
                return false;
        }
        int next = this.selectedIndex + step;
        if (next < 0 || next >= n) {
            return false;
        }
        this.selectedIndex = (byte) next;
        return true;
    }

    private static boolean isFire(int key) {
        return key == 8 || key == 53 || key == -2035;
    }

    /**
     * Key for the toolbar (BrowserScreen2.handleKey: 0 show, 2 cancel, 8 run the focused item). Key
     * 0 asks to show it: true when the toolbar is ready or open. While open, fire runs the focused
     * item and any key asks to close it (true); focus moves go through handleKey(key, flags).
     */
    public final boolean processKey(int key) {
        if (key == 0) {
            return this.state == 2 || this.state == 4;
        }
        if (this.state != 4) {
            return false;
        }
        if (isFire(key)) {
            // The item runs once the key is handled: the toolbar is closed and the focus state
            // cleared by then (BrowserScreen2.handleKey), so a dialog it opens keeps its own.
            final int index = this.selectedIndex;
            this.owner.display.callSerially(new Runnable() {
                public void run() {
                    fire(index);
                }
            });
        }
        return true;
    }

    /**
     * Key for the bar: while it has the focus, left/right (and up/down on the grid) move the focus,
     * fire runs the focused item; both set bit 4 of flags[0] (key used) and return true. Down that
     * leaves the bar sets bit 2 of flags[0].
     */
    public final boolean handleKey(int key, int[] flags) {
        if (isToolbar() && this.state == 4) {
            // The open toolbar (dispatchKey hands it presses and releases alike): directions move
            // the focus, fire and its left soft key (the toolbar's select) run the focused item
            // through the owner's handleKey, which closes it; the right soft key closes it. A
            // key it uses goes no further (true).
            if (move(key)) {
                return true;
            }
            if (isFire(key) || key == -6) {
                this.owner.handleKey(8);
                return true;
            }
            if (key == -7) {
                this.owner.handleKey(2);
                return true;
            }
            return false;
        }
        if (!this.focused || this.owner.toolbar.mode == 2) {
            // The page has the keys (and the open toolbar above it). Up at the page's top comes
            // back with bits 2 and 4 set: the bar takes the focus. Any other key sets bit 1 (the
            // page may hand up to the bar), down bit 2.
            if (this.owner.toolbar.mode != 2 && (key == 1 || key == -2031) && (flags[0] & 6) == 6) {
                this.focused = true;
                flags[0] &= ~2;
                return true;
            }
            flags[0] |= key == 6 || key == 56 || key == -2032 ? 2 : 1;
            return false;
        }
        if (move(key)) {
            flags[0] |= 4;
            return true;
        }
        if (isFire(key) && this.items.size() > 0) {
            fire(this.selectedIndex);
            flags[0] |= 4;
            return true;
        }
        if (key == 1 || key == -2031) {
            // Up stays in the bar.
            flags[0] |= 4;
            return true;
        }
        if (key == 6 || key == 56 || key == -2032) {
            // Down gives the focus back to the page.
            this.focused = false;
            flags[0] |= 2;
        }
        return false;
    }

    /**
     * Touch: action 0 press, 1 move, 2 release. The item pressed and released under the finger is
     * focused and run: on the key grid (kind 2) through the owner's handleKey, which also closes
     * it; the touch toolbar (kind 4) is closed the same way first, so a menu it opens gets the taps.
     * Returns true when the bar needs repainting.
     */
    public final boolean handlePointer(int action, int px, int py) {
        int index = itemAt(px, py);
        switch (action) {
            case 0:
                this.pressedIndex = index;
                return index != -1;
            case 1:
                if (index != this.pressedIndex) {
                    this.pressedIndex = -1;
                    return true;
                }
                return false;
            case 2:
                int pressed = this.pressedIndex;
                this.pressedIndex = -1;
                if (pressed == -1 || pressed != index) {
                    return pressed != -1;
                }
                this.selectedIndex = (byte) index;
                if (this.kind == 2) {
                    this.owner.handleKey(8);
                } else {
                    if (this.kind == 4) {
                        // The touch toolbar closes before its item runs, as the grid does.
                        this.owner.handleKey(2);
                    }
                    fire(index);
                }
                return true;
            default:
                return false;
        }
    }

    // ---- painting ----

    public final void paint(Graphics2 g) {
        if (!isVisible() || this.width <= 0 || this.height <= 0) {
            return;
        }
        int[] colors = Settings.colors;
        g.save();
        g.clipRect(this.x, this.y, this.width, this.height);
        g.setColor(colors[this.kind == 0 || this.kind == 1 ? 3 : 422]);
        g.fillRect(this.x, this.y, this.width, this.height);
        g.setFont(BrowserScreen2.uiFont);
        boolean focusShown = this.focused || this.kind == 2 || this.kind == 4;
        for (int i = 0; i < this.items.size() && i < this.itemBounds.length; i++) {
            short[] b = this.itemBounds[i];
            Object item = this.items.elementAt(i);
            String text = null;
            Image image = null;
            boolean highlighted = false;
            if (item instanceof Command2) {
                text = ((Command2) item).getLabel();
            } else if (item instanceof Object[]) {
                Object[] record = (Object[]) item;
                Object label = record[LABEL];
                if (label instanceof String) {
                    text = (String) label;
                } else if (label instanceof Integer) {
                    image = ResourceCache.getImage(((Integer) label).intValue());
                }
                if (this.kind >= 2 && image == null) {
                    image = ResourceCache.getImage(((Integer) record[ICON]).intValue());
                }
                highlighted = ((Boolean) record[HIGHLIGHT]).booleanValue();
            }
            if (i == this.pressedIndex || highlighted || focusShown && i == this.selectedIndex) {
                g.setColor(colors[4]);
                g.drawRoundRect(b[0] + 1, b[1] + 1, b[2] - 2, b[3] - 2, 0);
            }
            int textTop = b[1];
            int textHeight = b[3];
            if (image != null) {
                int imageY = text == null ? b[1] + (b[3] >> 1) : b[1] + 2;
                g.drawImage(image, b[0] + (b[2] >> 1), imageY, text == null ? Graphics.HCENTER | Graphics.VCENTER
                        : Graphics.HCENTER | Graphics.TOP);
                if (text != null) {
                    textTop = b[1] + 2 + image.getHeight();
                    textHeight = b[3] - 2 - image.getHeight();
                }
                if (!isEnabled(i)) {
                    g.drawOverlay(this.owner.getStatusIcon(), b[0], b[1], b[2], b[3], 20);
                }
            }
            if (text != null) {
                int align = this.kind == 0 ? (i == 0 ? 1 : i == this.items.size() - 1 ? 3 : 2) : 2;
                g.setColor(colors[4]);
                g.drawText(text, b[0] + 2, textTop, b[2] - 4, textHeight, align, 2, "...", true, 0);
            }
        }
        g.restore();
    }
}
