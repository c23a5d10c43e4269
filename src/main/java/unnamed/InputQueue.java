package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The text editor of the address bar (mode 2, with SuggestionPanel), the find bar (mode 1,
 * SearchPanel) and form fields (mode 0).
 * <p>
 * Type 1 is the inline editor drawn on the canvas inside the bounds its user gives: keypad keys
 * type by multi-tap (state 0 lower case, 1 upper case, 2 digits; '#' switches), '0' is a space
 * and '1' punctuation, LEFT/RIGHT move the cursor, the clear key or the right soft key deletes
 * (or cancels when the text is empty), FIRE confirms; the left soft key (leftCommand) confirms as
 * the tab's command (BrowserTab.handleCommand: menu -126 item 8). A touch on the inline editor opens
 * the platform TextBox on its text; its OK comes back through setText, reported as typed text, and
 * commit.
 * Type 0 is only the platform TextBox, whose OK BrowserScreen2 hands on by mode.
 * <p>
 * The editor reports to BrowserScreen2.handleCommand(int, Object): 0 the text changed (String),
 * 1 confirm, 2 cancel, 3 UP (TRUE) or DOWN (FALSE) in the find bar, 4 the inline editor of a form
 * field was shown (TRUE) or hidden (FALSE).
 */
public final class InputQueue {

    private static final String[] LETTERS = {" 0", ".,?!1-@/:_'\"", "abc2", "def3", "ghi4", "jkl5", "mno6",
        "pqrs7", "tuv8", "wxyz9"};

    /** A second press of the same key within this time cycles the pending character. */
    private static final long MULTI_TAP_TIMEOUT = 800L;

    private static final String[] STATE_LABELS = {"abc", "ABC", "123"};

    private static InputQueue instance = null;

    /** What is edited: 0 form field, 1 find bar, 2 address bar. */
    public byte mode = 0;
    /** 1 inline editor, 0 platform TextBox. */
    public byte type = 0;
    /** Input method of the inline editor: 0 lower case, 1 upper case, 2 digits. */
    public byte state = 0;
    /** Font id of the inline editor. */
    public int font = -1;
    /** Inner margin of the inline editor in pixels. */
    public int itemSize = 2;
    /** Completion shown after the typed text (address bar); not part of getText(). */
    public String completion = "";
    /** Soft keys while the inline editor is shown: confirm and cancel. */
    public Command2 leftCommand = null;
    public Command2 rightCommand = null;

    private final StringBuffer text = new StringBuffer();
    private int cursor = 0;
    private int maxLength = 1024;
    private int constraints = TextField.ANY;
    private short[] bounds = new short[4];
    private boolean showing = false;

    /** The character before the cursor is still cycling under pendingKey. */
    private boolean pending = false;
    private int pendingKey = 0;
    private int pendingIndex = 0;
    private long pendingTime = 0L;

    private InputQueue() {
        this.leftCommand = new Command2(ResourceCache.getString(326), (short) 8);
        // The editor takes the right key itself (handleKey: delete, or cancel when empty); the
        // tab runs no action for it (id -1).
        this.rightCommand = new Command2(ResourceCache.getString(73), (short) -1, Command.CANCEL, 1);
    }

    public static InputQueue getInstance() {
        if (instance == null) {
            instance = new InputQueue();
        }
        return instance;
    }

    /** The inline editor is open on the canvas. */
    public static boolean isShowing() {
        return instance != null && instance.showing;
    }

    /** A multi-tap character is still waiting to be fixed. */
    public static boolean hasPending() {
        return instance != null && instance.pending;
    }

    /** Whether the inline editor can be used: always with a keypad, on touch devices when chosen. */
    public final boolean isReady() {
        return !Device.isTouchMode() || InputHandler.longPressMode == 1;
    }

    public final void setBounds(short x, short y, short w, short h) {
        this.bounds[0] = x;
        this.bounds[1] = y;
        this.bounds[2] = w;
        this.bounds[3] = h;
    }

    /** Height of the inline editor. */
    public final int getInputHeight() {
        return this.bounds[3];
    }

    /** Sets what is edited without showing anything yet; setType shows it. */
    public final void prepare(byte mode, String value, int constraints, int maxLength) {
        this.mode = mode;
        this.constraints = constraints;
        this.maxLength = maxLength;
        this.text.setLength(0);
        if (value != null) {
            this.text.append(value.length() > maxLength ? value.substring(0, maxLength) : value);
        }
        this.cursor = this.text.length();
        this.completion = "";
        this.pending = false;
        int base = constraints & TextField.CONSTRAINT_MASK;
        this.state = (byte) (base == TextField.NUMERIC || base == TextField.PHONENUMBER || base == TextField.DECIMAL ? 2 : 0);
    }

    /** prepare followed by setType. */
    public final void open(byte mode, byte type, String value, int maxLength, int constraints) {
        prepare(mode, value, constraints, maxLength);
        setType(type);
    }

    /** Shows the prepared text in the inline editor (1) or in the platform TextBox (0). */
    public final void setType(byte type) {
        this.type = type;
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        if (type == 1) {
            if (this.font == -1) {
                this.font = BrowserScreen2.uiFont;
            }
            boolean wasShowing = this.showing;
            this.showing = true;
            if (!wasShowing && this.mode == 0) {
                screen.handleCommand(4, Boolean.TRUE);
            }
            screen.updateSoftKeys();
            screen.markDirty(2359418);
            return;
        }
        openTextBox();
    }

    /** The platform editor on the current text; BrowserScreen2 handles its commands. */
    private void openTextBox() {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        int size = Math.max(this.maxLength, this.text.length());
        TextBox box = new TextBox(this.mode == 2 ? ResourceCache.getString(608) : "", null, size, this.constraints);
        try {
            box.setString(this.text.toString());
        } catch (IllegalArgumentException e) {
            // Text the constraints refuse (for example letters in a number field) is not carried.
        }
        box.addCommand(screen.openCommand);
        box.addCommand(screen.cancelCommand);
        box.setCommandListener(screen);
        screen.display.setCurrent(box);
    }

    public final String getText() {
        return this.text.toString();
    }

    /** Replaces the text, for example with a clip or the TextBox result. */
    public final void setText(String value) {
        this.text.setLength(0);
        if (value != null) {
            this.text.append(value.length() > this.maxLength ? value.substring(0, this.maxLength) : value);
        }
        this.cursor = this.text.length();
        this.pending = false;
        changed();
    }

    public final void setCompletion(String value) {
        this.completion = value == null ? "" : value;
    }

    /** Fixes a cycling multi-tap character. */
    public final void flush() {
        this.pending = false;
        BrowserScreen2.getInstance().markDirty(2359418);
    }

    /** Confirms the text. */
    public final void commit() {
        this.pending = false;
        BrowserScreen2.getInstance().handleCommand(1, null);
    }

    /** Ends editing: the inline editor is hidden and the text cleared. */
    public final void close() {
        boolean wasShowing = this.showing;
        this.showing = false;
        this.pending = false;
        this.text.setLength(0);
        this.cursor = 0;
        this.completion = "";
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        if (wasShowing) {
            if (this.mode == 0) {
                screen.handleCommand(4, Boolean.FALSE);
            }
            screen.updateSoftKeys();
            screen.markDirty(2359418);
        }
    }

    /**
     * Menu -126 of the editor: 8 confirm, 9 copy the text to the clipboard, 2 and 10 paste from
     * the clipboard, 4 edit in the platform TextBox.
     */
    public final boolean isEnabled(int id) {
        switch (id) {
            case 8:
            case 9:
                return this.text.length() > 0;
            default:
                return true;
        }
    }

    /** Runs an item of the editor menu (see isEnabled). */
    public final void execute(int id) {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        switch (id) {
            case 8:
                commit();
                break;
            case 9:
                screen.handleTextCommand(5);
                break;
            case 2:
            case 10:
                // The clipboard list pastes into this editor and then shows the canvas again.
                screen.inputActive = true;
                screen.backStack.push(screen);
                screen.showSavedTexts();
                break;
            case 4:
                openTextBox();
                break;
            default:
                break;
        }
    }

    /**
     * A key for the inline editor. state 2 marks a repeated key: it repeats moves and deletes but
     * does not cycle multi-tap characters.
     */
    public final void handleKey(int keyCode, int state) {
        if (!this.showing) {
            return;
        }
        int code = KeyCodes.normalize(keyCode);
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        switch (code) {
            case Canvas.FIRE:
                if (state != 2) {
                    commit();
                }
                return;
            case -7:
            case -8:
            case -11:
                if (this.text.length() == 0) {
                    if (state != 2) {
                        screen.handleCommand(2, null);
                    }
                } else {
                    deleteBack();
                }
                screen.markDirty(2359418);
                return;
            case Canvas.LEFT:
                this.pending = false;
                if (this.cursor > 0) {
                    this.cursor--;
                }
                screen.markDirty(2359418);
                return;
            case Canvas.RIGHT:
                this.pending = false;
                if (this.cursor < this.text.length()) {
                    this.cursor++;
                }
                screen.markDirty(2359418);
                return;
            case Canvas.UP:
            case Canvas.DOWN:
                // In the find bar UP and DOWN step to the previous and the next match.
                if (this.mode == 1 && state != 2) {
                    screen.handleCommand(3, code == Canvas.UP ? Boolean.TRUE : Boolean.FALSE);
                }
                return;
            default:
                break;
        }
        if (isReadOnly()) {
            return;
        }
        if (code == '#') {
            if (state != 2) {
                this.pending = false;
                if (!isNumeric()) {
                    this.state = (byte) ((this.state + 1) % 3);
                }
                screen.markDirty(2359418);
            }
            return;
        }
        if (code >= '0' && code <= '9' || code == '*') {
            if (state == 2) {
                return;
            }
            if (this.state == 2 || isNumeric()) {
                this.pending = false;
                insert((char) code);
            } else if (code == '*') {
                this.pending = false;
                insert('*');
            } else {
                typeLetter(code);
            }
            changed();
            return;
        }
        // Keyboards with letters send the character itself.
        if (code >= 32 && state != 2) {
            this.pending = false;
            insert((char) code);
            changed();
        }
    }

    /** A touch: true when it falls on the inline editor, which then opens the TextBox on release. */
    public final boolean handleInput(int x, int y, int action) {
        if (!this.showing || !StringUtil.inRect(x, y, this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3])) {
            return false;
        }
        if (action == 2 && !isReadOnly()) {
            openTextBox();
        }
        return true;
    }

    /** The inline editor: box, text with cursor, the cycling character and the completion. */
    public final void paint(Graphics2 g) {
        if (!this.showing) {
            return;
        }
        int x = this.bounds[0];
        int y = this.bounds[1];
        int w = this.bounds[2];
        int h = this.bounds[3];
        int pad = this.itemSize;
        g.save();
        g.setFont(this.font >= 0 ? this.font : StringUtil.defaultFont);
        Font f = g.getFont();
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, w, h);
        g.setColor(0x3C6EB4);
        g.drawRect(x, y, w - 1, h - 1);
        g.pushClip();
        g.clipRect(x + pad, y, w - (pad << 1), h);
        String shown = displayText();
        int textY = y + ((h - f.getHeight()) >> 1);
        int cursorX = f.substringWidth(shown, 0, this.cursor);
        // The text scrolls left so the cursor stays inside the box.
        int offset = Math.max(0, cursorX - (w - (pad << 1) - 2));
        int textX = x + pad - offset;
        if (this.pending && this.cursor > 0) {
            int px = textX + f.substringWidth(shown, 0, this.cursor - 1);
            g.setColor(0x3C6EB4);
            g.fillRect(px, textY, f.charWidth(shown.charAt(this.cursor - 1)), f.getHeight());
        }
        g.setColor(0x000000);
        g.drawString(shown, textX, textY);
        if (this.pending && this.cursor > 0) {
            g.setColor(0xFFFFFF);
            g.drawChars(new char[]{shown.charAt(this.cursor - 1)}, 0, 1,
                    textX + f.substringWidth(shown, 0, this.cursor - 1), textY);
        }
        if (this.completion.length() > 0 && this.cursor == this.text.length()) {
            int cx = textX + f.stringWidth(shown);
            g.setColor(0x3C6EB4);
            g.fillRect(cx, textY, f.stringWidth(this.completion), f.getHeight());
            g.setColor(0xFFFFFF);
            g.drawString(this.completion, cx, textY);
        }
        g.setColor(0x000000);
        g.drawLine(textX + cursorX, textY, textX + cursorX, textY + f.getHeight() - 1);
        g.popClip();
        g.restore();
    }

    /** The input method (abc, ABC, 123) in a small box at the top right of the inline editor. */
    public final void paintPopup(Graphics2 g) {
        if (!this.showing || isReadOnly()) {
            return;
        }
        String label = STATE_LABELS[isNumeric() ? 2 : this.state];
        g.save();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Font f = g.getFont();
        int w = f.stringWidth(label) + 4;
        int h = f.getHeight();
        int x = this.bounds[0] + this.bounds[2] - w;
        int y = this.bounds[1] - h;
        if (y < 0) {
            y = this.bounds[1] + this.bounds[3];
        }
        g.setColor(0x3C6EB4);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawString(label, x + 2, y);
        g.restore();
    }

    private void typeLetter(int key) {
        String letters = LETTERS[key - '0'];
        long now = System.currentTimeMillis();
        if (this.pending && this.pendingKey == key && now - this.pendingTime < MULTI_TAP_TIMEOUT) {
            this.pendingIndex = (this.pendingIndex + 1) % letters.length();
            this.text.setCharAt(this.cursor - 1, letterAt(letters, this.pendingIndex));
        } else {
            this.pending = false;
            this.pendingIndex = 0;
            if (!insert(letterAt(letters, 0))) {
                return;
            }
            this.pending = true;
            this.pendingKey = key;
        }
        this.pendingTime = now;
    }

    private char letterAt(String letters, int index) {
        char c = letters.charAt(index);
        return this.state == 1 ? Character.toUpperCase(c) : c;
    }

    private boolean insert(char c) {
        if (this.text.length() >= this.maxLength) {
            return false;
        }
        this.text.insert(this.cursor, c);
        this.cursor++;
        return true;
    }

    private void deleteBack() {
        this.pending = false;
        if (this.cursor > 0 && !isReadOnly()) {
            this.text.deleteCharAt(this.cursor - 1);
            this.cursor--;
            changed();
        }
    }

    private void changed() {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        screen.handleCommand(0, this.text.toString());
        screen.markDirty(2359418);
    }

    private String displayText() {
        if ((this.constraints & TextField.PASSWORD) == 0) {
            return this.text.toString();
        }
        // A password shows stars except for the character still cycling.
        StringBuffer stars = new StringBuffer();
        for (int i = 0; i < this.text.length(); i++) {
            stars.append(this.pending && i == this.cursor - 1 ? this.text.charAt(i) : '*');
        }
        return stars.toString();
    }

    private boolean isNumeric() {
        int base = this.constraints & TextField.CONSTRAINT_MASK;
        return base == TextField.NUMERIC || base == TextField.PHONENUMBER || base == TextField.DECIMAL;
    }

    private boolean isReadOnly() {
        return (this.constraints & TextField.UNEDITABLE) != 0;
    }
}
