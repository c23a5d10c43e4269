/*
 * Holds one browser page and builds it between beginLayout and endLayout. The push methods add
 * records to a tree of LayoutNode objects, and they fill side tables: a string pool, token streams
 * grouped by form, field value strings, and link records kept by NavigationController. Deadline
 * value 32 marks an open build, and pushNode drops every entry while it is clear, so beginLayout
 * must come before any push. Pending attribute slots, set by pushTokens and pushStyle, are flushed
 * into the next record that allocTag creates. The page also paints its content, the focus
 * highlight, the zoom frame and the scroll bars. writeState and readState save and restore it in
 * one fixed field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances come only from the static create factories, which run init; the private constructor
 * alone leaves every table null.
 */
public final class HtmlPage {

    /**
     * Page address: setUrl sets it, writeState saves it, readState copies it into attributes[0],
     * and releaseAll clears it.
     */
    public String url = null;

    /**
     * StringUtil instance parsed from the address by setUrl.
     */
    public StringUtil parsedUrl = null;

    /**
     * Base for resolving relative hrefs (getDisplayName, getTextValue, pushLinkEntryRaw); setUrl
     * sets it to the address.
     */
    public String currentName = null;

    /**
     * Slot 9 holds an int[] whose element 0 is the selection offset; writeState saves that array
     * and readState creates a 12-slot array when none exists.
     */
    public Object[] attributes = null;

    /**
     * Value 3 makes this an image view page (isImagePage).
     */
    public byte imageExtensions = -1;

    /**
     * Page context: 0 for isRoot, 1 for isAltFocus, 2 for isNodeKindB; together with
     * contextSubtype it selects the isFocusMode predicates.
     */
    public byte contextType = 0;

    public byte contextSubtype = 0;

    /**
     * Bit set addressed by bit number through setUpdateFlag, clearUpdateFlag and hasUpdateFlag,
     * and saved by writeState. Bits read here: 2 build finished, 3, 8 (set with the context,
     * needed by rebuildFrames), 9 page kept, 11 plain, 12 https address, 14 second layout pass, 15
     * no zoom icons, 18 refreshNode off.
     */
    private int updateFlags = 0;

    /**
     * Flag word tested by value: 32 is an open build, 4 is the overview (isAltMode false), 2 is
     * read by refreshFocus, and init sets 16 and clears 256. setDeadlineBit, deadline and
     * hasDeadlineBit take a bit number instead.
     */
    public int deadline = 0;

    /**
     * Font id used to measure and draw page text: paint sets it on the graphics, and
     * paintHighlights and scrollLine measure with it.
     */
    public byte borderStyle = StringUtil.defaultFont;

    /**
     * Root of the layout tree. The first LayoutNode pushed while no node is open becomes the root,
     * and getOffsetFromRoot measures every offset from it.
     */
    public LayoutNode iconOffset = null;

    /**
     * Text pool: a text record (kind 0) holds a two-byte index into it; endLayout freezes it into
     * a plain byte array.
     */
    public StringPool dataBuffer = null;

    /**
     * Vectors of short[] saved and restored with marker 7 by writeFrameList and readFrameList.
     */
    public Vector layout = null;

    public Vector frameList = null;

    /**
     * int[] entries, saved with marker 6 after their count.
     */
    public Vector formList = null;

    /**
     * Link records, focus moves and scrolling of this page; NavigationController is built with
     * this page.
     */
    public NavigationController pageEntries = null;

    /**
     * Address bytes indexed by link record index: getTagValue reads it for field 0, and an image
     * page's image is entry 0.
     */
    public Vector contentList = null;

    /**
     * Byte arrays that lineMetrics entries point into; isLineVisible treats a null entry as
     * missing, and pruneFormsAndFrames empties the vector.
     */
    public Vector capacity = null;

    /**
     * Per-entry line data: a short[] of (value, end) pairs, an Integer index into capacity, or
     * null once pruned.
     */
    public Vector lineMetrics = null;

    /**
     * int[]{lineMetrics index, current pair} cursors, added by buildLineCursors for short[]
     * entries only.
     */
    public Vector lineCursors = null;

    /**
     * Object[] rows: readNode stores a node in slot 0 of the row whose index a kind-62 record
     * names.
     */
    public Vector entries = null;

    /**
     * Size of the laid-out content in page pixels; setViewport accepts only positive values, and
     * layout and updateScale never shrink the height.
     */
    public short contentWidth = 0;

    public int contentHeight = 0;

    /**
     * Scroll position: updateSelection tests visibility against it, and paintFrame copies it into
     * viewX/viewY in link mode.
     */
    public short offsetX = 0;

    public int offsetY = 0;

    /**
     * Top-left of the visible window in page coordinates; paint translates by its negative in
     * normal view.
     */
    public short viewX = 0;

    public int viewY = 0;

    /**
     * Top of the page band shown in the overview: paint translates by it there, and toPageY and
     * toViewX scale around it.
     */
    public int baseY = 0;

    public int baseX = 0;

    /**
     * baseY saved at the moment toggleScaling switches the view.
     */
    public int pageScrollBase = 0;

    /**
     * x where the link-mode frame fill starts in paint.
     */
    public short zoomOffset = 0;

    /**
     * Zoom as a fixed-point fraction with 256 meaning 1:1; a 960-pixel-wide page in a 240-pixel
     * view gets 64, a quarter size.
     */
    public short scale = 256;

    /**
     * Set to 1 or -1 by toggleScaling; any nonzero value makes isLinkMode true.
     */
    public byte scrollDir = 0;

    /**
     * Scale that pushStyle passes with each style: 256 up to a 240-pixel view, wider views
     * proportionally more (see init).
     */
    public short scaleBase = 256;

    public short zoomLevel = 256;

    public Vector highlights = null;

    /**
     * Pointer position where it was last painted; paintFrame copies anchorX/anchorY here, and
     * getSelectionBounds joins both points.
     */
    public short cursorX = 20;

    public int cursorY = 0;

    public short cursorWidth = 20;

    public int cursorHeight = 0;

    /**
     * Zoom icon choice: paintFrame copies styleHeight into styleWidth, and 104 (the initial value)
     * or -1 draws no icon.
     */
    public byte styleWidth = 104;

    public byte styleHeight = 104;

    /**
     * Title characters; null or empty means no title (getTitle returns null).
     */
    private char[] titleChars = null;

    public short selectionIndex = -1;

    public int selectionOffset = -1;

    /**
     * Node receiving pushes; pushNode descends into each pushed node, and popNode returns to its
     * parent.
     */
    public LayoutNode currentNode = null;

    /**
     * Child index of the anchor opened by pushLinkEntryAt, or -1; closeTag uses it and then clears
     * it.
     */
    private short pendingMark = -1;

    /**
     * Stream index of the first option of the open select (its record's index + 1), or -1;
     * closeSelect reads it and clears it.
     */
    private short pendingTagIndex = -1;

    /**
     * One char[2][] per form field, with [0] the initial value; a field record carries its index
     * in slot 24.
     */
    public Vector strings = null;

    /**
     * Vector of record streams. Stream 0 starts with a null placeholder, and each form stream
     * starts with its form record (kind 16) at position 0.
     */
    public Vector tokenStreams = null;

    public Vector pendingTokens = null;

    public static final Hashtable registry = new Hashtable();

    /**
     * Build-time scratch: beginLayout creates these two vectors, and endLayout empties them and
     * drops them.
     */
    public Vector nodeStack = null;

    public Vector listeners = null;

    /**
     * Build scratch int[4]: [0] is the payload offset allocTag returns for the record being
     * written, [1] the relayout interval in ms, [3] the time of the last relayout.
     */
    public int[] timing = null;

    /**
     * Focused item: selectedNode plus the child index selectionBase; -1 means no focus.
     */
    public LayoutNode selectedNode = null;

    public int selectionBase = -1;

    /**
     * Focus as seen by the last paintFrame; updateSelection reports 2 when it is a kind-54 record.
     */
    public LayoutNode lastNode = null;

    public int lastIndex = -1;

    /**
     * One-shot bits: 1 pruneFormsAndFrames, 2 releaseIfIdle, 4 releaseAll; each method runs only
     * while its bit is clear.
     */
    public byte lockFlags = 0;

    /**
     * Page bits: 1 isSized, 2 menu attached, 4 fillsViewport, 8 isNodeAvailable, 32 beginUpdate.
     */
    public byte pageFlags = 0;

    public Vector tags = null;

    public byte orientation = 0;

    public byte decodeMode = 3;

    public byte gap = 0;

    /**
     * Frame fill colour; -1, or night mode, uses BrowserScreen2.defaultColor (see resolveFocus).
     */
    public int focusIndex = -1;

    /**
     * paint clears this before painting each frame.
     */
    public byte drawFlags = 0;

    /**
     * Bits 1, 2 and 4 are set together by beginForm; bit 8 stops paintBorder.
     */
    public byte renderFlags = 0;

    public short historyIndex = -1;

    /**
     * Record and node that updateSelection focuses when anchorKind is not 0; writeState saves the
     * node as an index path from the root.
     */
    public byte[] keyBytes = null;

    public LayoutNode keyNode = null;

    public String[] tagNames = null;

    public boolean dirty = false;

    public Vector errors = null;

    /**
     * updateSelection takes candidateNode/candidateIndex when this is 0, and keyNode/keyBytes
     * otherwise.
     */
    public byte anchorKind = -1;

    public LayoutNode anchorNode = null;

    public int anchorIndex = -1;

    public LayoutNode candidateNode = null;

    public int candidateIndex = -1;

    public BaseScreen2 menuView = null;

    /**
     * Style table: pushStyleScaled registers styles in it, and the returned index goes into slot 0
     * of the next record.
     */
    public TextMetrics textMetrics = new TextMetrics();

    /**
     * Counter bumped by rebuildFrames, toggleScaling, zoomStep, layout and onSelected.
     */
    public int pageOffset = 0;

    public BrowserTab attrs;

    /**
     * Pending attribute slots: values by slot id, a bit per pending slot, and the byte count
     * allocTag will write for them.
     */
    private byte[][] slotValues = null;

    private byte[] slotBits = null;

    private int slotCount = 0;

    // attribute slot sizes: 0 style index, 20 name, 21 value, 22 flags, 24 char-table slot
    public static final byte[] SLOT_TYPES = {2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5, 5, 1, 0, 2};

    /**
     * Shared one-byte records (kinds 30 and 2), pushed as they are, without the slot header that
     * allocTag writes.
     */
    private static byte[] BREAK_MARK = {30};

    private static byte[] SPACE_MARK = {2};

    public static final byte[] TAG_PAIR = {2, 2};

    // kind 3 image: link index, alt bytes, flags
    public static final byte[] EMPTY_KEY = {2, 5, 1};

    // kind 14 anchor: href, target, two bytes, end-delta byte, mark byte
    public static final byte[] EMPTY_ARG = {5, 5, 1, 1, 1};

    // kind 7 text input: color, size, mode, extra bytes
    public static final byte[] INPUT_FIELDS = {2, 1, 1, 5};

    // kind 24 object / list marker: id, height, focus, type bytes
    public static final byte[] MARKER_FIELDS = {2, 1, 1, 5};

    // kind 16 form: action, name, sub, target, method
    public static final byte[] FIELD_ACTION = {5, 5, 5, 1, 1};

    public static final byte[] OPEN_SEQ;

    public static final byte[] CLOSE_SEQ;

    public static final byte[] NOOP_SEQ;

    public static final byte[] BLOB_LAYOUT;

    public static final byte[] BYTE_LAYOUT;

    public static final byte[] FORM_KEY;

    public static final byte[] SELECT_KEY;

    public static final byte[] LINK_KEYS;

    public static final byte[] SHORT_BYTE_LAYOUT;

    public static final byte[] OPTION_KEY;

    public static final byte[] DATA_LAYOUT;

    public static final byte[] NAME_LAYOUT;

    public static final byte[] FLAG_LAYOUT;

    public short viewWidth;

    public short viewHeight;

    static {
        (new byte[1])[0] = 1;
        // Field layouts in the same size codes as SLOT_TYPES (1 to 4 fixed bytes, 5 a two-byte
        // length then bytes); CLOSE_SEQ is an option record (kind 10): label, value, text, flags.
        OPEN_SEQ = new byte[]{2, 2};
        CLOSE_SEQ = new byte[]{5, 5, 5, 1};
        NOOP_SEQ = new byte[]{};
        (new byte[1])[0] = 1;
        (new byte[1])[0] = 5;
        BLOB_LAYOUT = new byte[]{5};
        BYTE_LAYOUT = new byte[]{1};
        // FORM_KEY is an image input (kind 17): record id, extra bytes, flags byte; LINK_KEYS is a
        // text area (kind 6): rows, columns, extra, text, four-byte limit.
        FORM_KEY = new byte[]{2, 5, 1};
        SELECT_KEY = new byte[]{2, 2};
        LINK_KEYS = new byte[]{1, 1, 5, 5, 4};
        SHORT_BYTE_LAYOUT = new byte[]{2, 1};
        OPTION_KEY = new byte[]{};
        DATA_LAYOUT = new byte[]{5};
        NAME_LAYOUT = new byte[]{5};
        byte[] reserved = {};
        FLAG_LAYOUT = new byte[]{1};
    }

    public final int[] zoomIconBounds() {
        return new int[]{};
    }

    public final boolean fillsViewport() {
        // Pages with this bit show at least a full view: paintBorder uses the view height as total
        // when the content is shorter.
        return StringUtil.hasFlag(pageFlags, 4);
    }

    private int resolveFocus() {
        // Frame background colour: focusIndex, unless it is -1 or night mode is on.
        return (focusIndex != -1 && !Settings.isNightMode()) ? focusIndex : BrowserScreen2.defaultColor;
    }

    /**
     * Factories: each builds through the private constructor and init; create uses context 0/0.
     */
    public static final HtmlPage create() { return createWithContext(0, 0); }
    public static final HtmlPage createOfType(int type) { return createWithContext(type, 0); }
    public static final HtmlPage createWithContext(int contextType, int contextSubtype) {
        return new HtmlPage().init(contextType, contextSubtype);
    }

    private HtmlPage() {
    }

    /**
     * Runs init again with the current context, which replaces the controller, the pool and every
     * build vector.
     */
    public final void reinit() { init(contextType, contextSubtype); }

    private HtmlPage init(int type, int subtype) {
        // Clears deadline value 256; setContext then sets update flag 8, which rebuildFrames needs
        // before it lays anything out.
        this.deadline(8);
        this.setContext(type, subtype);
        this.pageEntries = new NavigationController(this);
        this.dataBuffer = new StringPool();
        this.layout = new Vector();
        this.frameList = new Vector();
        this.formList = new Vector();
        this.entries = new Vector();
        this.contentList = new Vector();
        this.capacity = new Vector();
        this.lineMetrics = new Vector();
        this.lineCursors = new Vector();
        this.highlights = new Vector();
        this.strings = new Vector();
        this.tokenStreams = new Vector();

        // Stream 0 gets a null at position 0, so records added to the default group start at 1, as
        // fields after a form record do.
        Vector stream = new Vector();
        stream.addElement(null);
        this.tokenStreams.addElement(stream);

        this.viewWidth = (short) BrowserScreen2.getInstance().pageWidth;
        this.viewHeight = (short) BrowserScreen2.getInstance().viewHeight;

        this.contentWidth = this.viewWidth;
        this.contentHeight = this.viewHeight;

        this.borderStyle = StringUtil.defaultFont;

        this.deadline |= 0x10;

        // Example: viewWidth 320 gives (320 << 8) / 240 = 341; views of 240 pixels or less keep
        // 256.
        this.scaleBase = (short) (this.viewWidth > 240 ? (this.viewWidth << 8) / 240 : 256);

        this.lockFlags = 0;
        this.textMetrics = new TextMetrics();

        return this;
    }

    public final void setContextType(int contextType) { this.contextType = (byte) contextType; setUpdateFlag(8); }
    /**
     * Sets page flag 2 and links the view back to this page.
     */
    public final void setMenuView(BaseScreen2 view) { this.pageFlags |= 2; this.menuView = view; this.menuView.page = this; }
    public final void addRenderFlags(int flags) { this.renderFlags |= flags; }
    /** No zoom controls are drawn over the page (update flag 15), as on dialog and file pages. */
    public final void hideHeader() { setUpdateFlag(15); }

    public final void setUpdateFlag(int bit) { this.updateFlags |= 1 << bit; }
    public final void clearUpdateFlag(int bit) { this.updateFlags = StringUtil.clearFlag(this.updateFlags, 1 << bit); }
    public final boolean hasUpdateFlag(int bit) { return StringUtil.hasFlag(this.updateFlags, 1 << bit); }
    public final void setDeadlineBit(int bit) { this.deadline |= 1 << bit; }
    /**
     * Clears the flag with value 1 << bit.
     */
    public final void deadline(int bit) { this.deadline = StringUtil.clearFlag(this.deadline, 1 << bit); }
    public final boolean hasDeadlineBit(int bit) { return StringUtil.hasFlag(this.deadline, 1 << bit); }

    public final void setContext(int type, int subtype) { this.setContextType(type); this.contextSubtype = (byte) subtype; }

    public final void resizeCache(long size) {
        // Example: size 7000 on a default page gives 7000 / 7 = 1000 bytes; context 1 divides by
        // 20 and isFocusMode4 by 6.
        long divisor = this.isAltFocus() ? 20L : (this.isFocusMode4() ? 6L : 7L);
        int cacheSize = (int) (size / divisor);
        // Only while a build is open and the current pool has capacity 0; a quotient of 0 keeps
        // the old pool.
        if (StringUtil.hasFlag(this.deadline, 32) && this.dataBuffer != null && this.dataBuffer.capacity == 0 && this.dataBuffer.capacity < cacheSize) {
            this.dataBuffer = new StringPool(cacheSize);
        }
    }

    public final void setViewport(int width, int height) {
        // Zero or negative values leave that dimension unchanged, so setViewportWidth changes only
        // the width.
        if (width > 0) { this.contentWidth = (short) width; }
        if (height > 0) { this.contentHeight = height; }
    }

    public final void setViewportWidth(int width) { this.setViewport(width, 0); }

    public final boolean isScaled() {
        // Scaled only when flag 3 is clear, a build has ended (flag 2), scale is below 256, and
        // the content is over twice the view width: with a 240-pixel view, 481 qualifies and 480
        // does not.
        return !hasUpdateFlag(3) && hasUpdateFlag(2) && scale < 256 && contentWidth > viewWidth << 1;
    }

    /**
     * Normal view while deadline value 4 is clear; link mode covers the overview and a pending
     * switch (scrollDir nonzero).
     */
    public final boolean isAltMode() { return !StringUtil.hasFlag(this.deadline, 4); }
    public final boolean isLinkMode() { return StringUtil.hasFlag(this.deadline, 4) || this.scrollDir != 0; }
    /**
     * Enters the overview only on a page already zoomed below 1:1.
     */
    public final void enableScaling() { if (scale < 256) { deadline |= 4; } }

    public final void toggleScaling() {
        // On a zoomed page: the direction is 1 when leaving the overview and -1 when entering it,
        // and the current baseY is kept; the repaint happens in every case.
        if (this.scale < 256) {
            this.scrollDir = (byte) (StringUtil.hasFlag(this.deadline, 4) ? 1 : -1);
            this.pageScrollBase = this.baseY;
            this.deadline ^= 4;
            this.pageOffset++;
        }
        BrowserScreen2.getInstance().repaint();
    }

    public final boolean updateScale() {
        // Example: viewWidth 240 and contentWidth 960 give 64; the height then becomes at least
        // unscaleY(viewHeight), four view heights, so the overview fills the screen.
        this.scale = (short) (256 * this.viewWidth / this.contentWidth);
        this.contentHeight = Math.max(this.contentHeight, this.unscaleY(this.viewHeight));
        return this.isScaled();
    }

    /**
     * unscale* divide by scale (view to page), scale* multiply (page to view): at scale 128,
     * scaleW(100) = 50 and unscaleW(50) = 100.
     */
    public final int unscaleW(int val) { return (val << 8) / scale; }
    public final int toPageY(int val) { return baseY + (val << 8) / scale; }
    public final int unscaleH(int val) { return (val << 8) / scale; }
    public final int unscaleY(int val) { return (val << 8) / scale; }
    public final int scaleW(int val) { return val * scale >> 8; }
    /**
     * Applied to y values in paint: scales the distance from baseY and keeps baseY fixed, so at
     * scale 64, baseY 1000 and val 1400 the result is 1100.
     */
    public final int toViewX(int val) { return baseY + ((val - baseY) * scale >> 8); }
    public final int scaleH(int val) { return val * scale >> 8; }
    public final int scaleX(int val) { return val * scale >> 8; }
    public final int scaleY(int val) { return val * scale >> 8; }

    public final boolean needsRepaint() {
        // Zoom icons show only when globally on and flag 15 is clear, and the page is unscaled in
        // zoom mode 1, scaled in normal view, or unscaled and wider than the view.
        return BrowserScreen2.showZoomIcons && !hasUpdateFlag(15)
                && (!isScaled() && Settings.zoomMode == 1 || isScaled() && isAltMode() || !isScaled() && contentWidth > viewWidth);
    }

    public final void layoutPass() { this.beginLayout(1); }

    public final void beginLayout(int pass) {
        // A second call while a build is open changes nothing.
        if (StringUtil.hasFlag(this.deadline, 32)) {
            return;
        }
        // Resets pending slots, the pool and the timer before anything is pushed; from this point
        // pushNode accepts entries.
        this.slotValues = new byte[SLOT_TYPES.length][];
        this.slotBits = new byte[SLOT_TYPES.length + 7 >> 3];
        this.slotCount = 0;
        this.dataBuffer.reset();
        this.timing = new int[4];
        this.listeners = new Vector();
        this.nodeStack = new Vector();
        this.deadline |= 0x20;
        this.buildStart = System.currentTimeMillis();

        if (pass == 1) {
            Style style = new Style();
            // Plain pages (flag 11) leave property 38 out of the root style; the style goes into
            // slot 0 of the root break node pushed below.
            if (this.hasUpdateFlag(11)) {
                style.set(41, 1000, (byte) 9);
                style.set(39, 1000, (byte) 9);
            } else {
                style.set(38, 2000, (byte) 9);
                style.set(41, 1000, (byte) 9);
                style.set(39, 1000, (byte) 9);
            }
            this.pushStyle(style);
        } else {
            // Pass 2 builds only with update flag 14: an outer break node holds NavLinkList's
            // layout, then the inner node opened below.
            if (pass != 2 || !this.hasUpdateFlag(14)) {
                return;
            }
            this.pushBreak();
            NavLinkList.getInstance().writeLayout(this);
        }
        this.pushBreak();
    }

    public final void endLayoutPass() { this.endLayout(1); }

    public final void endLayout(int pass) {
        // Ignored when no build is open, so a second call is harmless.
        if (!StringUtil.hasFlag(this.deadline, 32)) {
            return;
        }
        // Pass 2 pops the inner node, lets the preferences render into the outer one, then pops
        // that; pass 1 pops the single root node.
        if (pass != 1) {
            if (pass == 2 && this.hasUpdateFlag(14)) {
                this.popNode();
                BrowserScreen2.getInstance().getPreferences().render(this);
                this.popNode();
            }
        } else {
            this.popNode();
        }
        // Runs before deadline value 32 is cleared below, because rebuildFrames does nothing once
        // the build is closed.
        this.rebuildFrames(false);
        this.rebuildFrames(true);
        this.timing = null;
        this.listeners.removeAllElements();
        this.listeners = null;
        this.nodeStack.removeAllElements();
        this.nodeStack = null;
        this.deadline = StringUtil.clearFlag(this.deadline, 32);
        this.setUpdateFlag(2);
        // Build time from beginLayout to here, returned by getLoadTime.
        this.loadTime = (int) (System.currentTimeMillis() - this.buildStart);

        if (this.tokenStreams != null) { this.tokenStreams.trimToSize(); }
        if (this.strings != null) { this.strings.trimToSize(); }
        if (this.entries != null) { this.entries.trimToSize(); }
        if (this.layout != null) { this.layout.trimToSize(); }
        if (this.frameList != null) { this.frameList.trimToSize(); }
        if (this.formList != null) { this.formList.trimToSize(); }
        if (this.contentList != null) { this.contentList.trimToSize(); }
        if (this.capacity != null) { this.capacity.trimToSize(); }
        if (this.lineMetrics != null) { this.lineMetrics.trimToSize(); }
        if (this.highlights != null) { this.highlights.trimToSize(); }

        if (this.dataBuffer != null) {
            StringPool buf = this.dataBuffer;
            // Freezes the pool: keeps only the byte array and drops the writer and the lookup
            // table, so no text can be added after the build.
            buf.data = (buf.data != null) ? buf.data : buf.out.toByteArray();
            StringUtil.release(buf.out);
            StringUtil.release(buf.lookup);
            buf.out = null;
            buf.lookup = null;
        }

        this.currentNode = null;
        // allocTag recreates slotBits when a record is made after the build (see allocTag).
        this.slotValues = null;
        this.slotBits = null;
        this.slotCount = 0;
    }

    public final void refreshBounds() { this.rebuildFrames(false); }

    private void rebuildFrames(boolean recursive) {
        // Lays out only during a build, with metrics present, a root, and update flag 8;
        // pageOffset is bumped whenever a build is open.
        if (StringUtil.hasFlag(this.deadline, 32) && this.textMetrics != null) {
            if (this.iconOffset != null && this.hasUpdateFlag(8)) {
                this.iconOffset.markRowDirty(0, 0);
                if (recursive) {
                    LayoutNode[] cursor = {this.iconOffset};
                    int[] index = {-1};
                    // Recursive pass: each child node matching mask 524288 is invalidated and the
                    // search goes on inside it, from index -1.
                    while (this.pageEntries.findMatch(this.iconOffset, 524288L, null, cursor, index, 1) != null) {
                        ((LayoutNode) cursor[0].children[index[0]]).invalidate();
                        cursor[0] = (LayoutNode) cursor[0].children[index[0]];
                        index[0] = -1;
                    }
                }
                this.iconOffset.layout(this.viewWidth, recursive ? 1 : 0, this);
                // Content height follows the root's laid-out height, which can shrink or grow.
                this.contentHeight = LayoutNode.parentHeightRef(this.iconOffset, this);
            }
            this.pageOffset++;
        }
    }

    public final boolean tryAdvanceTimer() {
        try {
            int currentTime;
            // Returns false outside a build or while less than timing[1] ms have passed since
            // timing[3].
            if (!StringUtil.hasFlag(this.deadline, 32)
                    || Math.abs((currentTime = (int) System.currentTimeMillis()) - this.timing[3]) <= this.timing[1]) {
                return false;
            }
            this.rebuildFrames(false);
            BrowserScreen2.getInstance().markDirty(112);

            // Each relayout doubles the wait: 0 becomes 50, then 100, 200, 400, up to a cap of
            // 32767 ms.
            this.timing[1] = this.timing[1] == 0 ? 50 : this.timing[1] << 1;
            if (this.timing[1] > 32767) {
                this.timing[1] = 32767;
            }
            this.timing[3] = currentTime;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void paint(Graphics2 g, Vector frames) {
        g.save();
        g.clipRect(0, 0, this.viewWidth, this.viewHeight);

        // No root or an empty root: the view is filled with the default colour, and on themes
        // other than 0 a loading spinner is drawn.
        if (!this.hasContent()) {
            g.setColor(BrowserScreen2.defaultColor);
            g.fillRect(this.viewX, this.viewY, this.viewWidth, this.viewHeight);

            if (Settings.theme == 0) {
                BrowserScreen2.getInstance().paintBackground(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            } else {
                // The twelve dots and colours of the touch hold spinner (TouchHandler.drawSpinner).
                int[] colors = {6141426, 5746667, 5285860, 4825565, 4233170, 3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941};
                int[] dx = {0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14};
                int[] dy = {-28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24};
                String title = ResourceCache.getString(192);

                // The label size is measured once and cached in BrowserScreen2 statics; -1 means
                // not yet measured.
                if (BrowserScreen2.loadingTextWidth == -1) {
                    byte font = BrowserScreen2.uiFont;
                    BrowserScreen2.loadingTextWidth = (short) StringUtil.stringWidth(font, title);
                    BrowserScreen2.loadingTextHeight = (short) StringUtil.fontHeight(font);
                }

                int frame = BrowserScreen2.loadingFrame;
                int centerX = this.viewX + (this.viewWidth >> 1);
                // Shift binds after the subtractions: with view height 300 and text height 16 the
                // centre is (300 - 14 - 16) >> 1 = 135.
                int centerY = this.viewHeight - 14 - BrowserScreen2.loadingTextHeight >> 1;
                byte start = BrowserScreen2.loadingFrame;

                // Dot colours stay in order while the positions start at loadingFrame + 1, so each
                // paint advances the spinner by one step; each dot is a plus made of a 6×4 and a
                // 4×6 rectangle.
                for (int i = start; i < start + colors.length; i++) {
                    int index = i - start;
                    g.setColor(colors[index < colors.length ? index : colors.length]);
                    frame++;
                    frame %= colors.length;
                    g.fillRect(centerX + dx[frame], centerY + dy[frame] + 1, 6, 4);
                    g.fillRect(centerX + dx[frame] + 1, centerY + dy[frame], 4, 6);
                }

                int labelX = this.viewX + (this.viewWidth - BrowserScreen2.loadingTextWidth >> 1);
                g.setColor(2763318);
                g.setFont(BrowserScreen2.uiFont);
                g.drawString(title, labelX, centerY + 25 + 14);

                BrowserScreen2.loadingFrame = (byte) (++BrowserScreen2.loadingFrame % colors.length);

                BrowserScreen2.getInstance().paintBackground(g, this.viewX, this.viewY, this.viewWidth, this.viewHeight);
            }
        } else {
            // The origin is saved and put back below, because the view or overview translation
            // must not leak out to the caller.
            int savedX = g.originX;
            int savedY = g.originY;
            g.translate(0, 0);

            // Normal view maps page coordinates through -viewX/-viewY; the overview through -baseY
            // only, the rest coming from the scale* helpers.
            if (this.isAltMode()) {
                g.translate(-this.viewX, -this.viewY);
            } else {
                g.translate(0, -this.baseY);
            }

            if (frames != null && frames.size() != 0) {
                boolean isLink = this.isLinkMode();
                g.setFont(this.borderStyle);
                g.save();

                for (int i = 0; i < frames.size(); i++) {
                    int[] frame = (int[]) frames.elementAt(i);
                    // Frames are int[]{x, y, w, h} in page coordinates; a frame of zero height is
                    // skipped.
                    if (frame != null && frame[3] != 0) {
                        // Link mode clips to the scaled frame and fills the whole screen from
                        // zoomOffset/baseY; normal view fills only the frame.
                        if (isLink) {
                            g.clipRect(scaleW(frame[0]), toViewX(frame[1]), scaleY(frame[2]) + 1, scaleY(frame[3]) + 1);
                            g.setColor(resolveFocus());
                            g.fillRect(this.zoomOffset, this.baseY, BrowserScreen2.getInstance().getWidth(), BrowserScreen2.getInstance().getHeight());
                        } else {
                            g.clipRect(frame[0], frame[1], frame[2], frame[3]);
                            g.setColor(resolveFocus());
                            g.fillRect(frame[0], frame[1], frame[2], frame[3]);
                        }
                        this.drawFlags = 0;

                        if (!isLink) {
                            // Normal view clamps the painted size to the view; link mode passes
                            // the frame as it is.
                            this.iconOffset.paint(g, this, frame[0], frame[1], Math.min(frame[2], this.viewWidth), Math.min(frame[3], this.viewHeight), 2);
                        } else {
                            this.iconOffset.paint(g, this, frame[0], frame[1], frame[2], frame[3], 2);
                        }

                        BrowserScreen2.getInstance().paintBackground(g, isLink ? (int) this.zoomOffset : frame[0], isLink ? this.baseY : frame[1],
                                isLink ? BrowserScreen2.getInstance().getWidth() : frame[2],
                                isLink ? BrowserScreen2.getInstance().getHeight() : frame[3]);
                    }
                }
                g.restore();
            }

            g.setOrigin(savedX, savedY);
        }

        g.restore();
    }

    private void paintHighlights(Graphics2 g, int clipX) {
        int[] rect = new int[4];
        Vector rows = new Vector();
        int minY = Integer.MAX_VALUE;
        int first = 0;
        // Runs wider than 40 and taller than this (two text lines plus 2) count as large; the
        // sweep below shades only areas no large run covers.
        int gap = 2 + (StringUtil.fontHeight(this.borderStyle) << 1);

        Vector nodePairs = this.collectRuns(this.selectedNode, this.selectionBase);
        int pairCount = nodePairs.size();
        // A lone run is grown by 2 pixels per side, several runs by 3.
        int pad = (pairCount == 1) ? 2 : 3;

        for (int i = 0; i < pairCount; i++) {
            Object[] entry = (Object[]) nodePairs.elementAt(i);
            byte[] tag = (byte[]) entry[0];
            rect = (int[]) entry[1];

            if (clipX > 0) {
                rect[2] = clipX;
            }

            // A lone image (kind 3 or 17) wider than the page arms the label drawn at the end, but
            // only when its image data is loaded.
            if (isInlineTagB(tag[0]) && rect[2] > BrowserScreen2.getInstance().pageWidth && pairCount == 1) {
                int keyOffset = LayoutNode.readRef(tag, tag[0] == 3 ? EMPTY_KEY : FORM_KEY, 0);
                first = this.pageEntries.getBytes(keyOffset) != null ? 1 : 0;
            }

            // Kinds whose bit is set in this mask move up-left by one pixel and keep their size;
            // the others grow by pad.
            if ((1L << tag[0] & 0x2050000000000030L) != 0L) {
                rect[0]--;
                rect[1]--;
            } else {
                // Growth stops at 0: x = 10 with pad 3 gives x 7 and width + 4; x = 1 gives x 0
                // and width + 0. The right edge is then kept pad pixels inside the view.
                if (rect[0] >= pad) {
                    rect[0] -= pad;
                    rect[2] += (pad << 1) - 2;
                } else {
                    rect[2] += 2 * rect[0] - 2;
                    rect[0] = 0;
                }
                if (rect[1] >= pad) {
                    rect[1] -= pad;
                    rect[3] += (pad << 1) - 2;
                } else {
                    rect[3] += 2 * rect[1] - 2;
                    rect[1] = 0;
                }
                if (rect[0] + rect[2] > this.viewX + this.viewWidth - pad) {
                    rect[2] = this.viewX + this.viewWidth - pad - rect[0];
                }
            }
        }

        // Edge list sorted by x: each entry is x, top, bottom, +1/-1 and a fill marker.
        int i = 0;
        while (i < pairCount) {
            rect = (int[]) ((Object[]) nodePairs.elementAt(i))[1];
            minY = Math.min(minY, rect[1]);
            int left = rect[0];
            int right = left + rect[2];
            int scanIdx = 0;
            // Scans the 5-int entries for the first x at or past the run's left edge and inserts
            // its entry there: x, top, bottom, +1, and +1 for a large run; then left becomes
            // MAX_VALUE so it is not inserted again.
            while (true) {
                int bound = 2147483646;
                if (scanIdx < rows.size()) {
                    bound = ((Integer) rows.elementAt(scanIdx)).intValue();
                }
                if (bound >= left) {
                    rows.insertElementAt(new Integer(left), scanIdx++);
                    rows.insertElementAt(new Integer(rect[1]), scanIdx++);
                    rows.insertElementAt(new Integer(rect[1] + rect[3]), scanIdx++);
                    rows.insertElementAt(new Integer(1), scanIdx++);
                    rows.insertElementAt(new Integer(rect[2] > 40 && rect[3] > gap ? 1 : 0), scanIdx++);
                    left = Integer.MAX_VALUE;
                }
                // The right entry is inserted in reverse order at one index, so it reads x, top,
                // bottom, -1, and -1 for a large run, before the first edge further right.
                if (bound > right) {
                    rows.insertElementAt(new Integer(rect[2] > 40 && rect[3] > gap ? -1 : 0), scanIdx);
                    rows.insertElementAt(new Integer(-1), scanIdx);
                    rows.insertElementAt(new Integer(rect[1] + rect[3]), scanIdx);
                    rows.insertElementAt(new Integer(rect[1]), scanIdx);
                    rows.insertElementAt(new Integer(right), scanIdx);
                    i++;
                    break;
                }
                scanIdx += 5;
            }
        }

        // Sweep the covered area band by band, shading it and drawing its outline.
        int prevMaxY = minY;
        // The sweep visits minY and then each next distinct top or bottom; nextY stays MAX_VALUE
        // once no edge lies below, which ends the loop.
        int nextY;
        for (int scanY = minY; scanY != Integer.MAX_VALUE; scanY = nextY) {
            nextY = Integer.MAX_VALUE;
            int rowStart = 0;
            int depthAbove = 0;
            int depthBelow = 0;
            int fillCount = 0;
            int fillStep = 0;
            int idx = 0;
            // Groups all entries whose x lies within one pixel of the first, then updates the
            // depths for the band just above scanY (depthAbove) and just below it (depthBelow).
            while (idx < rows.size()) {
                int prevAbove = depthAbove;
                int prevBelow = depthBelow;
                int edgeX = ((Integer) rows.elementAt(idx)).intValue() + 1;
                fillCount += fillStep;
                fillStep = 0;
                do {
                    idx++;
                    int top = ((Integer) rows.elementAt(idx++)).intValue();
                    int bottom = ((Integer) rows.elementAt(idx++)).intValue();
                    int delta = ((Integer) rows.elementAt(idx++)).intValue();
                    int fillDelta = ((Integer) rows.elementAt(idx++)).intValue();
                    if (top > scanY) {
                        nextY = Math.min(nextY, top);
                    }
                    if (bottom > scanY) {
                        nextY = Math.min(nextY, bottom);
                    }
                    if (top < scanY && bottom >= scanY) {
                        depthAbove += delta;
                        fillStep += fillDelta;
                    }
                    if (top <= scanY && bottom > scanY) {
                        depthBelow += delta;
                    }
                } while (idx < rows.size() && ((Integer) rows.elementAt(idx)).intValue() <= edgeX);
                edgeX--;
                // fillCount holds the large runs open to the left; an area that is covered above
                // but lies under no large run is shaded with the tile.
                if (fillCount == 0 && prevAbove > 0) {
                    Image image = null;
                    // A 16×16 tile in colour 21 with alpha 20 is made once, on devices with alpha,
                    // and cached in icons[15]; the anchor 20 is Graphics.TOP | LEFT.
                    if (Device.supportsAlpha() && (image = BrowserScreen2.getInstance().icons[15]) == null) {
                        Image base = Image.createImage(16, 16);
                        Graphics graphics = base.getGraphics();
                        graphics.setColor(Settings.colors[21]);
                        graphics.fillRect(0, 0, base.getWidth(), base.getHeight());
                        image = StringUtil.withAlpha(20, base);
                        BrowserScreen2.getInstance().icons[15] = image;
                    }
                    if (image != null) {
                        g.save();
                        g.clipRect(rowStart + 1, prevMaxY + 1, edgeX - rowStart, scanY - prevMaxY);
                        for (int tileY = prevMaxY; tileY <= scanY; tileY += image.getHeight()) {
                            for (int tileX = rowStart; tileX <= edgeX; tileX += image.getWidth()) {
                                g.drawImage(image, tileX, tileY, 20);
                            }
                        }
                        g.restore();
                    }
                }
                g.setColor(Settings.colors[25]);
                // (a | -a) >>> 31 ^ 1 is 1 only when a is 0, so this draws a vertical line where
                // the cover above changes between none and some, e.g. prevAbove 2 and depthAbove
                // 0.
                if (((prevAbove | -prevAbove) >>> 31 ^ 1 ^ ((depthAbove | -depthAbove) >>> 31 ^ 1)) != 0) {
                    g.fillRect(edgeX, prevMaxY + 1, 2, scanY - prevMaxY);
                }
                // A horizontal line is drawn where the cover above and below scanY differ between
                // none and some.
                if (((prevAbove | -prevAbove) >>> 31 ^ 1 ^ ((prevBelow | -prevBelow) >>> 31 ^ 1)) != 0) {
                    g.fillRect(rowStart + 1, scanY, edgeX - rowStart, 2);
                }
                rowStart = edgeX;
            }
            prevMaxY = scanY;
        }

        // Label over a lone wide image that has data: only in context 2 with flag 3 clear, at the
        // top-left of the last run.
        if (first != 0 && !hasUpdateFlag(3) && contextType == 2) {
            g.save();
            g.clipRect(rect[0], rect[1], rect[2], rect[3]);
            String title = ResourceCache.getString(120);
            g.setColor(Settings.colors[298]);
            g.fillRect(rect[0] + 3, rect[1] + 3, StringUtil.stringWidth(0, title) + 2, StringUtil.fontHeight(0) + 4);
            g.setColor(16777215);
            g.setFont(StringUtil.makeFont(8, 0));
            g.drawString(title, rect[0] + 4, rect[1] + 4);
            g.restore();
        }
    }

    public final int[] getPosition(LayoutNode node, int col, int row) {
        // A child node gives its own offset; a record adds its position within the node, per line
        // at index row for kind 32.
        if (node.children[col] instanceof LayoutNode) {
            return getOffsetFromRoot((LayoutNode) node.children[col]);
        }

        int[] result = getOffsetFromRoot(node);
        if (((byte[]) node.children[col])[0] == 32) {
            short[] xs = node.getXs(col, this);
            int[] ys = node.getWidths(col, this);
            result[0] += xs[row];
            result[1] += ys[row];
        } else {
            result[0] += node.xRefs[col];
            result[1] += node.yRefs[col];
        }
        return result;
    }

    public final int[] getPositionAt(LayoutNode node, int index) {
        return getPosition(node, index, 0);
    }

    public final int[] getOffsetFromRoot(LayoutNode target) {
        return accumulateOffset(iconOffset, target);
    }

    /**
     * Adds each node's position in its parent, walking up until the anchor or a node without a
     * parent; a null node gives {0, 0}.
     */
    public static int[] accumulateOffset(LayoutNode anchor, LayoutNode node) {
        int[] accum = new int[2];
        for (; node != null && node.parent != null && node != anchor; node = node.parent) {
            accum[0] += LayoutNode.parentXRef(node);
            accum[1] += LayoutNode.parentYRef(node);
        }
        return accum;
    }

    public final Vector collectRuns(LayoutNode node, int index) {
        return collectRunsFrom(node, index, 0);
    }

    private Vector collectRunsFrom(LayoutNode node, int field, int relative) {
        // field may equal childCount, in which case getTagAt returns null and the result is an
        // empty vector; out of range or a null node gives null.
        if (node != null && field >= 0 && field <= node.childCount) {
            byte[] tag = getTagAt(node, field);
            boolean selfClosed = false;
            // An anchor (kind 14) starts at the next record and collects through the closing kind
            // 15 record or the end of the node, so its runs are the boxes of its content.
            if (tag[0] == 14) {
                field++;
                selfClosed = true;
            }

            Vector runs = new Vector();
            int[] origin = new int[2];
            // relative 0 gives root coordinates; other values leave the rectangles in the node's
            // own coordinates.
            if (relative == 0) {
                origin = getOffsetFromRoot(node);
            }

            byte[] prev;
            do {
                if ((prev = getTagAt(node, field)) == null) {
                    return runs;
                }
                // A kind-32 record has one box per line; only kinds that pass isLayoutTag, and
                // kinds 24 and 25, give runs.
                if (prev[0] == 32) {
                    short[] xs = node.getXs(field, this);
                    int[] ys = node.getWidths(field, this);
                    short[] widths = node.getWidthRefs(field, this);
                    int[] heights = node.getYs(field, this);
                    for (int i = 0; i < xs.length; i++) {
                        int[] rect = new int[4];
                        rect[0] = xs[i] + origin[0];
                        rect[1] = ys[i] + origin[1];
                        rect[2] = widths[i];
                        rect[3] = heights[i];
                        if (isLayoutTag(prev[0]) || prev[0] == 24 || prev[0] == 25) {
                            runs.addElement(new Object[]{prev, rect});
                        }
                    }
                } else {
                    int[] rect = new int[4];
                    rect[0] = node.xRefs[field] + origin[0];
                    rect[1] = node.yRefs[field] + origin[1];
                    rect[2] = node.widthRefs[field];
                    rect[3] = node.heightRefs[field];
                    if (isLayoutTag(prev[0]) || prev[0] == 24 || prev[0] == 25) {
                        runs.addElement(new Object[]{prev, rect});
                    }
                }
                field++;
            } while (selfClosed && prev[0] != 15 && field < node.childCount);

            return runs;
        }
        return null;
    }

    public final String getDisplayName() {
        // Field 0 of the image linked under the focused anchor, made absolute when it is relative;
        // null when there is none.
        String href = StringUtil.decode(getTagValue(0));
        if (StringUtil.isNotEmpty(href) && StringUtil.isRelative(href)) {
            href = StringUtil.resolveUrl(this.currentName, href);
        }
        return href;
    }

    public final byte[] getTagData() { return getTagValue(1); }

    private byte[] getTagValue(int n) {
        // Only a visible anchor focus counts: the search from it (mask 32776) must reach an image
        // record (kind 3), whose link index selects the address (n 0) or the loaded data.
        if (selectedNode != null && selectionBase != -1) {
            if (!isVisibleAt(selectedNode, selectionBase)) {
                return null;
            }
            if (getSelectedTag()[0] == 14) {
                LayoutNode[] cursor = {selectedNode};
                int[] index = {selectionBase};
                byte[] chain;
                if ((chain = pageEntries.findTarget(iconOffset, 32776L, cursor, index)) != null && chain[0] == 3) {
                    int linkIndex = LayoutNode.readRef(chain, EMPTY_KEY, 0);
                    if (n == 0) {
                        return (byte[]) contentList.elementAt(linkIndex);
                    }
                    return pageEntries.getBytes(linkIndex);
                }
            }
            return null;
        }
        return null;
    }

    /**
     * URL of the focused element: the image of an image view page, the focused image, else the
     * focused link (getTextValue).
     */
    public final String getUrl() {
        if (this.isImagePage()) {
            return this.contentList.size() > 0 ? StringUtil.decode((byte[]) this.contentList.elementAt(0)) : null;
        }
        String image = this.getDisplayName();
        return image != null ? image : this.getTextValue();
    }

    public final String getTextValue() {
        // A hidden or missing focus gives "" rather than null.
        if (!isVisibleAt(selectedNode, selectionBase)) {
            return "";
        }

        byte[] b;
        if ((b = getSelectedTag()) != null) {
            if (b[0] == 14) {
                String href;
                // Anchor: field 0 of EMPTY_ARG is the href, resolved against currentName when it
                // is relative; kind 60 asks the preferences for the link, element 1 being the
                // address.
                if (StringUtil.isRelative(href = LayoutNode.readStringField(b, EMPTY_ARG, 0))) {
                    return StringUtil.resolveUrl(currentName, href);
                }
                return href;
            }
            if (b[0] == 60) {
                Object[] entry;
                if ((entry = BrowserScreen2.getInstance().getPreferences().resolveLink(false, this, b, null)) == null) {
                    return null;
                }
                return (String) entry[1];
            }
        }
        return null;
    }

    private String readText(LayoutNode root, int start) {
        StringBuffer sb = new StringBuffer();
        LayoutNode[] cursor = {root};
        int[] index = {start};
        byte[] tag;
        // Joins the text records (kind 0) found from start onward, up to the first match that is
        // not text.
        while ((tag = pageEntries.findTarget(root, 4295000065L, cursor, index)) != null && tag[0] == 0) {
            sb.append(LayoutNode.getText(tag, this));
        }
        return sb.toString();
    }

    /**
     * The page's text in page order, as a selection of the whole page reads it: a space record
     * gives a space, a line break or a block a new line.
     */
    public final String getText() {
        StringBuffer sb = new StringBuffer();
        LayoutNode[] node = {iconOffset};
        int[] index = {-1};
        byte[] tag;
        // The mask matches text records and separators; a separator adds one character only after
        // text, and never a second new line in a row.
        while ((tag = pageEntries.findMatch(iconOffset, 0x140381007L, null, node, index, 1)) != null) {
            if (isTextTag(tag[0])) {
                sb.append(LayoutNode.getText(tag, this));
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                sb.append(tag[0] == 0x1E ? ' ' : '\n');
            }
            // A block matched as a break is entered: the walk goes on with its first child.
            if (node[0].children[index[0]] instanceof LayoutNode) {
                node[0] = (LayoutNode) node[0].children[index[0]];
                index[0] = -1;
            }
        }
        // Leading and trailing separators are trimmed from the result.
        return sb.toString().trim();
    }

    public final boolean containsText(String needle) {
        boolean found = false;
        LayoutNode[] root = {iconOffset};
        int[] offset = {-1};
        // Each match of mask 16384 has its own text run read; the needle is looked for inside one
        // run at a time, and the first hit gets the focus.
        while (pageEntries.findMatch(iconOffset, 16384L, null, root, offset, 1) != null) {
            if (readText(root[0], offset[0]).indexOf(needle) != -1) {
                found = true;
                break;
            }
        }
        if (found) {
            pageEntries.focusNode(root[0], offset[0], 0);
        }
        return found;
    }

    public final String getStringAt(short offset) { return this.dataBuffer.get(offset); }

    public final byte[] getRootTag() { return getTagAt(this.currentNode, this.currentNode.childCount - 1); }

    public static byte[] getTagAt(LayoutNode target, int index) {
        // A child node yields its own record (data); an index outside 0..childCount-1 or a null
        // node gives null.
        if (target != null && index >= 0 && index < target.childCount) {
            if (target.children[index] instanceof LayoutNode) {
                return ((LayoutNode) target.children[index]).data;
            }
            return (byte[]) target.children[index];
        }
        return null;
    }

    public final boolean isVisibleAt(LayoutNode node, int index) {
        return this.isInsideRect(node, index, this.viewX, this.viewY, this.viewWidth, this.viewHeight, 0);
    }

    public final boolean isInsideRect(LayoutNode node, int index, int rx, int ry, int rw, int rh, int clip) {
        // True when any run of the item intersects the rectangle; clip is passed on as
        // collectRunsFrom's relative flag.
        if (node != null && index <= node.childCount - 1 && index >= 0) {
            Vector runs;
            if ((runs = collectRunsFrom(node, index, clip)) != null && runs.size() > 0) {
                for (int i = 0; i < runs.size(); i++) {
                    int[] rect = (int[]) ((Object[]) runs.elementAt(i))[1];
                    if (StringUtil.intersects(rect[0], rect[1], rect[2], rect[3], rx, ry, rw, rh)) {
                        return true;
                    }
                    rect[3] = 0;
                    rect[2] = 0;
                    rect[1] = 0;
                    rect[0] = 0;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final boolean hasMixedTags(LayoutNode node, int index) {
        // True only when the runs include an image (kind 3) and no text record (kind 0); any text
        // run gives false.
        boolean hasLink = false;
        Vector records = collectRunsFrom(node, index, 0);
        int count = records.size();
        for (int i = 0; i < count; i++) {
            byte[] tag = (byte[]) ((Object[]) records.elementAt(i))[0];
            if (tag[0] == 0) {
                hasLink = false;
                break;
            }
            if (tag[0] == 3) {
                hasLink = true;
            }
        }
        return hasLink;
    }

    public final void relayout() { this.pushBreak(); }

    public final void popNode() {
        if (this.currentNode == null) {
            return;
        }

        // An empty node in context 2 whose style sets property 42 or 43 gets layoutMark -32768.
        if (this.currentNode.childCount == 0 && this.isNodeKindB()
                && (LayoutNode.styleValueAt(42, LayoutNode.recordIndexOf(this.currentNode.data), this, 0) != 0
                || LayoutNode.styleValueAt(43, LayoutNode.recordIndexOf(this.currentNode.data), this, 0) != 0)) {
            this.currentNode.layoutMark = -32768;
        }

        // In context 1 an empty node is taken out of its parent, where it is the last child.
        if (this.isAltFocus() && this.currentNode.childCount == 0) {
            if (this.currentNode.parent != null) {
                this.currentNode.parent.children[this.currentNode.parent.childCount - 1] = null;
                this.currentNode.parent.childCount--;
            }
        } else {
            // Other context-1 nodes grow the viewport to cover their bottom plus 2: root height
            // 400 and a node at y 390 of height 30 give 422.
            if (this.contextType == 1 && this.currentNode != this.iconOffset
                    && (this.currentNode.data[0] != 25 || !LayoutNode.isNewline(this.currentNode.data))) {
                int nodeY = LayoutNode.parentYRef(this.currentNode);
                int nodeHeight = LayoutNode.parentHeightRef(this.currentNode, this);
                int rootHeight = LayoutNode.parentHeightRef(this.iconOffset, this);
                this.setViewport(LayoutNode.parentWidthRef(this.iconOffset, this), Math.max(rootHeight, nodeY + nodeHeight + 2));
            }

            LayoutNode cur = this.currentNode;
            // Shrinks the children array and all four ref arrays to childCount together, giving
            // back the spare room pushNode reserved.
            if (cur.children.length != cur.childCount) {
                Object[] newElems = new Object[cur.childCount];
                System.arraycopy(cur.children, 0, newElems, 0, cur.childCount);
                cur.children = null;
                cur.children = newElems;
                cur.xRefs = StringUtil.shrinkShorts(cur.xRefs, cur.childCount);
                cur.yRefs = StringUtil.shrinkInts(cur.yRefs, cur.childCount);
                cur.widthRefs = StringUtil.shrinkShorts(cur.widthRefs, cur.childCount);
                cur.heightRefs = StringUtil.shrinkInts(cur.heightRefs, cur.childCount);
            }
        }

        this.currentNode = this.currentNode.parent;
    }

    public final void addError(String msg) {
        if (this.errors == null) { this.errors = new Vector(); }
        this.errors.addElement(msg);
    }

    /**
     * 4095 and 1048575 are the "no size" sentinels: pushNode keeps the default width and height
     * for them.
     */
    public final void pushItem(Object entry) { pushNode(entry, 4095, 1048575); }

    public final synchronized void pushNode(Object entry, int width, int height) {
        // Outside a build every push is dropped.
        if (!StringUtil.hasFlag(this.deadline, 32)) {
            return;
        }

        if (this.currentNode != null) {
            LayoutNode current = this.currentNode;
            // Growth: new length = old length + 2 × count, e.g. 4 + 8 = 12; the four ref arrays
            // grow with it, given the same sentinels.
            if (current.children.length <= current.childCount) {
                int newSize = current.children.length + (current.childCount << 1);
                Object[] buf = new Object[newSize];
                System.arraycopy(current.children, 0, buf, 0, current.childCount);
                current.children = null;
                current.children = buf;
                current.xRefs = StringUtil.growShorts(current.xRefs, newSize, 4095);
                current.yRefs = StringUtil.growInts(current.yRefs, newSize, 1048575);
                current.widthRefs = StringUtil.growShorts(current.widthRefs, newSize, 4095);
                current.heightRefs = StringUtil.growInts(current.heightRefs, newSize, 1048575);
            }

            current.children[current.childCount] = entry;
            if (width != 4095) {
                current.widthRefs[current.childCount] = (short) width;
            }
            if (height != 1048575) {
                current.heightRefs[current.childCount] = height;
            }
            current.childCount++;
            // markDirty runs after the count is raised, so it sees the new child's index.
            current.markDirty(current.childCount - 1);

            if (entry instanceof LayoutNode) {
                ((LayoutNode) entry).parent = current;
            }
        }

        // A pushed node becomes the current node, and the first one, pushed with no node open,
        // becomes the root and gets its origin.
        if (entry instanceof LayoutNode) {
            if (this.currentNode == null) {
                this.iconOffset = (LayoutNode) entry;
                this.iconOffset.setOrigin(this, this.viewWidth, this.viewHeight);
            }
            this.currentNode = (LayoutNode) entry;
            return;
        }

        // Each layout-kind record may run a throttled relayout (tryAdvanceTimer).
        if (isLayoutTag(((byte[]) entry)[0])) {
            this.tryAdvanceTimer();
        }
    }

    public final void pushStringTag(String str) {
        if (str != null && str.length() != 0) {
            // Text record (kind 0): a two-byte pool index, then two bytes of -1; null or empty
            // text adds nothing.
            byte[] tag = allocTag(4, this.timing);
            int ti = this.timing[0];
            tag[0] = 0;
            StringUtil.writeShort(tag, ti, (short) this.dataBuffer.add(StringUtil.toBytes(str)));
            ti += 2;
            StringUtil.writeShort(tag, ti, (short) -1);
            this.pushItem(tag);
        }
    }

    public final void pushBytes(byte[] strm) {
        if (strm != null && strm.length != 0) {
            byte[] tag = allocTag(4, this.timing);
            int ti = this.timing[0];
            tag[0] = 0;
            StringUtil.writeShort(tag, ti, (short) this.dataBuffer.add(strm));
            ti += 2;
            StringUtil.writeShort(tag, ti, (short) -1);
            this.pushItem(tag);
        }
    }

    public final void pushBreak() {
        // Kind-1 node, opened at once: later pushes go into it until popNode.
        byte[] n = allocTag(0, this.timing);
        n[0] = 1;
        LayoutNode node = new LayoutNode();
        node.data = n;
        this.pushItem(node);
    }

    public final void pushMarkerBreak() {
        byte[] n = allocTag(0, this.timing);
        n[0] = 33;
        LayoutNode node = new LayoutNode();
        node.data = n;
        this.pushItem(node);
    }

    public final void pushSpace() { this.pushItem(SPACE_MARK); }
    public final void pushBreakMark() { this.pushItem(BREAK_MARK); }

    public final int pushLink(byte[] url, byte[] params, byte[] target) {
        return pushLinkTag(url, params, target, 0, 0, 0);
    }

    public final int pushLinkTag(byte[] url, byte[] params, byte[] target, int width, int height, int flags) {
        // Payload: two-byte record index, params with a two-byte length, then a flags byte, as in
        // EMPTY_KEY.
        byte[] n = this.allocTag((params == null ? 0 : params.length) + 5, this.timing);
        n[0] = 3;
        // The same address and target give the same record index (findOrAddRecord).
        int index = this.pageEntries.findOrAddRecord(url, target);
        StringUtil.writeShort(n, this.timing[0], (short) index);
        this.timing[0] += 2;
        StringUtil.writeBytes(n, this.timing[0], params);
        n[n.length - 1] = (byte) flags;

        // Sized only when flag 2 is set and both sizes are nonzero; otherwise default sizes.
        if (width != 0 && height != 0 && StringUtil.hasFlag(flags, 2)) {
            pushNode(n, width, height);
        } else {
            pushItem(n);
        }
        return index;
    }

    private static int packFlags(boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6) {
        // Example: (true, false, true, false, false, false) gives 1 | 4 = 5.
        int key = 0;
        if (b1) { key = 1; }
        if (b2) { key |= 2; }
        if (b3) { key |= 4; }
        if (b4) { key |= 8; }
        if (b5) { key |= 0x10; }
        if (b6) { key |= 0x20; }
        return key;
    }

    public final void pushTextField(int group, byte[] name, byte[] value, byte[] label,
                                    int width, int height, int color, int size, int mode,
                                    boolean l, boolean m, boolean n, boolean o) {
        pushTextFieldEntry(group, name, value, label, null, width, height, color, size, mode, packFlags(l, m, n, false, o, false));
    }

    public final void pushTextFieldSized(int group, String name, String value, String label, String extra,
                                         int font, int rows, int color, int columns, int size, int mode, boolean readOnly) {
        // Default width is the larger screen side; with columns, it is the width of 'a' × (columns
        // + 1), e.g. 6 × 21 = 126, and the height is rows × (font height + 4).
        int width = Math.max(BrowserScreen2.getInstance().getHeight(), BrowserScreen2.getInstance().getWidth());
        if (columns > 0) {
            width = StringUtil.charWidth(font, 'a') * (columns + 1);
        }
        int height = rows * (StringUtil.fontHeight(font) + 4);
        pushTextFieldEntry(group, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), StringUtil.toBytes(extra),
                width, height, color, size, mode, packFlags(readOnly, false, false, false, false, false));
    }

    public final void pushTextFieldEntry(int group, byte[] name, byte[] value, byte[] label, byte[] extra,
                                         int width, int height, int color, int size, int mode, int flags) {
        // Order matters: pushTokens fills slots 20 to 24 for the record made next, and slot 24
        // holds strings.size() before pushCharsTag adds this field's value, so it indexes that
        // value.
        this.pushTokens(name, value, flags, this.strings.size());
        this.pushCharsTag(label);
        byte[] tag = this.allocTag(6 + (extra == null ? 0 : extra.length), this.timing);
        // Text field (kind 7), laid out as INPUT_FIELDS: mapped colour, size, mode, extra bytes;
        // it goes into the tree and into its form's stream.
        tag[0] = 7;
        int mapped = Device.getInstance().mapColor(color);
        StringUtil.writeShort(tag, this.timing[0], (short) mapped);
        this.timing[0] += 2;
        tag[this.timing[0]++] = (byte) size;
        tag[this.timing[0]++] = (byte) mode;
        StringUtil.writeBytes(tag, this.timing[0], extra);
        this.pushNode(tag, width, height);
        this.addToStream(group, tag);
    }

    public final void pushSelect(int group, byte[] name, byte[] value, int width, int height, boolean l, boolean m, boolean n) {
        pushSelectEntry(group, name, value, width, height, packFlags(false, l, m, n, false, false));
    }

    public final void pushSelectLabel(int group, String name, int font, boolean multiple) {
        // Width 100 and one text line plus 4; multiple becomes flag 8.
        int height = StringUtil.fontHeight(font);
        height += 4;
        pushSelectEntry(group, StringUtil.toBytes(name), StringUtil.toBytes((String) null), 100, height, packFlags(false, false, false, multiple, false, false));
    }

    private void pushSelectEntry(int group, byte[] name, byte[] value, int width, int height, int flags) {
        pushTokens(name, value, flags, strings.size());
        byte[] tag = allocTag(4, timing);
        tag[0] = 9;
        // The select (kind 9) stores its own stream position + 1, the position of its first
        // option; closeSelect later writes the option count into the last two bytes.
        pendingTagIndex = (short) (addToStream(group, tag) + 1);
        StringUtil.writeShort(tag, timing[0], pendingTagIndex);
        timing[0] += 2;
        pushNode(tag, width, height);
        // Empty value entry; closeSelect replaces it with the chosen option positions.
        pushChars(new char[0]);
    }

    public final void pushOption(int group, byte[] label, byte[] value, byte[] text, boolean selected) {
        // selected sets flags 8 and 32; closeSelect tests 32. An option goes into its stream only,
        // not into the tree.
        int flags = packFlags(false, false, false, selected, false, selected);
        int labelSize = (label == null ? 0 : label.length) + 2;
        int valueSize = (value == null ? 0 : value.length) + 2;
        int textSize = (text == null ? 0 : text.length) + 2;
        byte[] tag = this.allocTag(labelSize + valueSize + textSize + 1, this.timing);
        tag[0] = 10;
        StringUtil.writeBytes(tag, this.timing[0], label);
        this.timing[0] += labelSize;
        StringUtil.writeBytes(tag, this.timing[0], value);
        this.timing[0] += valueSize;
        StringUtil.writeBytes(tag, this.timing[0], text);
        this.timing[0] += textSize;
        tag[this.timing[0]++] = (byte) flags;
        this.addToStream(group, tag);
    }

    public final void pushOptionText(String label, String value, boolean selected) {
        pushOption(0, StringUtil.toBytes(label), StringUtil.toBytes(value), null, selected);
    }

    public final void closeSelect(int group) {
        if (pendingTagIndex != -1) {
            Vector entries;
            // Options counted are the stream entries from pendingTagIndex to the end.
            int optionCount = (entries = pageEntries.getNodeList(group)).size() - pendingTagIndex;
            byte[] tag;
            // Works only while the select is still the last child of the current node; otherwise
            // nothing changes and the pending index stays.
            if ((tag = (byte[]) currentNode.children[currentNode.childCount - 1])[0] != 9) {
                return;
            }
            StringUtil.writeShort(tag, tag.length - 2, (short) optionCount);
            boolean multiple;
            // Multiple when bit 8 of the value getRecordKind reads is set (pushSelectLabel passes
            // multiple there); a single select keeps one slot.
            char[] selected = new char[(multiple = StringUtil.hasFlag((byte) NavigationController.getRecordKind(tag), 8)) ? optionCount : 1];
            int found = 0;
            // Scans from the last option back, so a single select takes the last selected option:
            // options at 5 to 8 with 7 selected and pendingTagIndex 5 give 2.
            for (int i = entries.size() - 1; i >= pendingTagIndex; i--) {
                byte[] option;
                if ((option = (byte[]) entries.elementAt(i))[0] == 10 && StringUtil.hasFlag((byte) LayoutNode.readRef(option, CLOSE_SEQ, 3), 32)) {
                    if (!multiple) {
                        selected[0] = (char) (i - pendingTagIndex);
                        break;
                    }
                    selected[found++] = (char) (i - pendingTagIndex);
                }
            }
            // A multiple select keeps only the slots filled, listed from the last option to the
            // first.
            if (multiple) {
                char[] trimmed = new char[found];
                System.arraycopy(selected, 0, trimmed, 0, found);
                selected = trimmed;
            }
            short id = (short) NavigationController.getRecordOffset(tag);
            pageEntries.setCharsAtMode(id, selected, 0);
            pendingTagIndex = -1;
        }
    }

    public final void pushButton(int group, byte[] name, byte[] value, byte[] label, int width, int height, int type,
                                 boolean l, boolean m, boolean n) {
        pushButtonEntry(group, name, value, label, width, height, type, packFlags(l, m, n, false, false, false));
    }

    public final void pushButtonLabel(int group, String name, String label, int font) {
        // Label width + 10 and font height + 6; an empty label is measured with resource string
        // 35.
        int width = StringUtil.stringWidth(font, label);
        int height = StringUtil.fontHeight(font);
        height += 6;
        if (width == 0) {
            width = StringUtil.stringWidth(font, ResourceCache.getString(35));
        }
        width += 10;
        pushButtonEntry(group, StringUtil.toBytes(name), StringUtil.toBytes((String) null), StringUtil.toBytes(label), width, height, 1,
                packFlags(false, false, false, false, false, false));
    }

    public final void pushButtonText(int group, int width, int height, String name, String value, String label, int type, boolean disabled) {
        pushButtonEntry(group, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), width, height, type,
                packFlags(disabled, false, false, false, false, false));
    }

    private void pushButtonEntry(int group, byte[] name, byte[] value, byte[] label, int width, int height, int type, int flags) {
        pushTokens(name, value, flags, strings.size());
        pushCharsTag(label);
        // Button record (kind 13) holding the type byte.
        byte[] tag = allocTag(1, timing);
        tag[0] = 13;
        tag[timing[0]++] = (byte) type;
        pushNode(tag, width, height);
        addToStream(group, tag);
    }

    public final int pushImageInput(int group, byte[] name, byte[] value, byte[] src, byte[] extra, boolean disabled) {
        int flags = packFlags(disabled, false, false, false, false, false);
        this.pushTokens(name, value, flags, this.strings.size());
        this.pushCharsTag((byte[]) null);
        // Image input (kind 17), laid out as FORM_KEY; the image address is a link record and its
        // id is returned.
        byte[] tag = this.allocTag((extra != null ? extra.length : 0) + 5, this.timing);
        tag[0] = 17;
        short id = (short) this.pageEntries.findOrAddRecord(src, null);
        StringUtil.writeShort(tag, this.timing[0], id);
        this.timing[0] += 2;
        StringUtil.writeBytes(tag, this.timing[0], extra);
        this.pushItem(tag);
        this.addToStream(group, tag);
        return id;
    }

    public final void pushCheckboxText(int group, String name, String value, String label) {
        // Fixed at 18 × 18 and always checked.
        pushCheckbox(group, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), 18, 18, true, false, false, false);
    }

    public final void pushCheckbox(int group, byte[] name, byte[] value, byte[] label, int width, int height,
                                   boolean checked, boolean l, boolean m, boolean n) {
        int flags = packFlags(l, m, n, false, false, false);
        // A null label becomes empty, so the record always has a length field.
        if (label == null || label.length == 0) {
            label = StringUtil.toBytes("");
        }
        this.pushTokens(name, value, flags, this.strings.size());
        // The value entry is "1" or "0", read from the strings table.
        this.pushChars(new char[]{checked ? '1' : '0'});
        int size = (label == null ? 0 : label.length) + 2;
        byte[] tag = this.allocTag(size, this.timing);
        // Checkbox record (kind 4) holding the label bytes.
        tag[0] = 4;
        StringUtil.writeBytes(tag, this.timing[0], label);
        this.timing[0] += size;
        this.pushNode(tag, width, height);
        this.addToStream(group, tag);
    }

    public final void pushRadioText(String name, String label, boolean checked) {
        pushRadio(0, StringUtil.toBytes(name), StringUtil.toBytes((String) null), StringUtil.toBytes(label), 18, 18, checked, false, false, false);
    }

    public final void pushRadio(int group, byte[] name, byte[] value, byte[] label, int width, int height,
                                boolean checked, boolean l, boolean m, boolean n) {
        int flags = packFlags(l, m, n, false, false, false);
        if (label == null || label.length == 0) {
            label = StringUtil.toBytes("");
        }
        this.pushTokens(name, value, flags, this.strings.size());
        this.pushChars(new char[]{checked ? '1' : '0'});
        int size = (label == null ? 0 : label.length) + 2;
        byte[] tag = this.allocTag(size, this.timing);
        // Radio record (kind 5); the rest matches pushCheckbox.
        tag[0] = 5;
        StringUtil.writeBytes(tag, this.timing[0], label);
        this.timing[0] += size;
        this.pushNode(tag, width, height);
        this.addToStream(group, tag);
    }

    public final void pushHidden(int group, byte[] name, byte[] value) {
        // Hidden field (kind 26): the value becomes the field text, and the record goes into the
        // stream only.
        pushTokens(name, null, 0, strings.size());
        pushCharsTag(value);
        byte[] tag = allocTag(0, timing);
        tag[0] = 26;
        addToStream(group, tag);
    }

    public final void pushResetText(String name, String value, String label) {
        pushReset(StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), 0);
    }

    public final void pushReset(byte[] name, byte[] value, byte[] label, int group) {
        // Reset (kind 18): stream only, never in the tree.
        pushTokens(name, value, 0, strings.size());
        pushCharsTag(label);
        byte[] tag = allocTag(0, timing);
        tag[0] = 18;
        addToStream(group, tag);
    }

    public final void pushTextAreaText(int group, String name, String value, String label, String text,
                                       int limit, int font, int columns, int rows) {
        // One text line high (font height + 4), as wide as the larger screen side.
        int width = Math.max(BrowserScreen2.getInstance().getHeight(), BrowserScreen2.getInstance().getWidth());
        int height = StringUtil.fontHeight(font);
        height += 4;
        pushTextArea(group, StringUtil.toBytes(name), StringUtil.toBytes(value), StringUtil.toBytes(label), null, StringUtil.toBytes(text),
                limit, width, height, columns, rows);
    }

    public final void pushTextArea(int group, byte[] name, byte[] value, byte[] label, byte[] extra, byte[] text,
                                   int limit, int width, int height, int columns, int rows) {
        pushTokens(name, value, 0, strings.size());
        pushCharsTag(label);
        int extraSize = (extra != null ? extra.length : 0) + 2;
        int textSize = (text != null ? text.length : 0) + 2;
        // Text area (kind 6), laid out as LINK_KEYS: rows, columns, extra, text, then a four-byte
        // limit.
        byte[] tag = allocTag(extraSize + textSize + 6, timing);
        tag[0] = 6;
        tag[timing[0]++] = (byte) rows;
        tag[timing[0]++] = (byte) columns;
        StringUtil.writeBytes(tag, timing[0], extra);
        timing[0] += extraSize;
        StringUtil.writeBytes(tag, timing[0], text);
        timing[0] += textSize;
        StringUtil.writeInt(tag, timing[0], limit);
        timing[0] += 4;
        pushNode(tag, width, height);
        addToStream(group, tag);
    }

    public final int pushFormText(String action, int method, int target, String name, String base) {
        // A non-empty base is put in front of the action; method becomes the count byte and target
        // the offset byte.
        if (StringUtil.isNotEmpty(base)) {
            action = StringUtil.concat("", base, "", action);
        }
        return pushLinkEntryRaw(StringUtil.toBytes(action), method, target, StringUtil.toBytes(name), StringUtil.toBytes((String) null));
    }

    public final int pushLinkEntryRaw(byte[] key, int count, int offset, byte[] value, byte[] sub) {
        byte[] s = this.buildFormTag(key, count, offset, value, sub);
        // A null key makes no stream and returns 0, so the form's fields go into the default
        // stream.
        if (key == null) {
            return 0;
        }

        Vector index = new Vector();
        index.addElement(s);
        // The form record sits at position 0 of a new stream, whose index the form's fields use as
        // their group.
        int line = this.tokenStreams.size();
        this.tokenStreams.addElement(index);

        // Outside subtype 2 the hash of the resolved action is stored in pageEntries.state.
        if (this.contextSubtype != 2) {
            String s1 = StringUtil.decode(key);
            String resolved = StringUtil.resolveUrl(this.currentName, s1);
            this.pageEntries.state = key == null ? 0 : NavigationController.hashUrlKey(resolved);
        }

        return line;
    }

    public final void updateLinkEntry(byte[] key, int count, byte[] value, int index) {
        byte[] n = buildFormTag(key, count, 0, value, null);
        // A null key still replaces entry 0 with null unless index is -1.
        if (key == null && index == -1) {
            return;
        }
        ((Vector) tokenStreams.elementAt(index)).setElementAt(n, 0);
    }

    private byte[] buildFormTag(byte[] key, int count, int offset, byte[] value, byte[] sub) {
        if (key == null) {
            return null;
        }
        int keySize = key.length + 2;
        int valueSize = (value != null ? value.length : 0) + 2;
        int subSize = (sub != null ? sub.length : 0) + 2;
        // Form record (kind 16), laid out as FIELD_ACTION: the three length-prefixed fields, then
        // the offset and count bytes.
        byte[] tag = allocTag(keySize + valueSize + subSize + 2, timing);
        tag[0] = 16;
        StringUtil.writeBytes(tag, timing[0], key);
        timing[0] += keySize;
        StringUtil.writeBytes(tag, timing[0], value);
        timing[0] += valueSize;
        StringUtil.writeBytes(tag, timing[0], sub);
        timing[0] += subSize;
        tag[timing[0]++] = (byte) offset;
        tag[timing[0]++] = (byte) count;
        return tag;
    }

    private int addToStream(int group, byte[] data) {
        // Negative groups fall back to the default stream 0; the return value is the record's
        // position in its stream.
        if (group < 0) {
            group = 0;
        }
        Vector v = (Vector) this.tokenStreams.elementAt(group);
        int index = v.size();
        v.addElement(data);
        return index;
    }

    public final void pushLinkEntryText(String key, String base) {
        if (StringUtil.isNotEmpty(base)) {
            key = StringUtil.concat("", base, "", key);
        }
        this.pushLinkEntryAt(StringUtil.toBytes(key), null, -1);
    }

    public final void pushLinkEntryAt(byte[] key, byte[] value, int count) {
        // A given record longer than one byte is used as it is; otherwise an anchor is built
        // without a mark byte.
        byte[] tag = value != null && value.length > 1 ? value : this.buildAnchorTag(key, null, -2);
        this.pushItem(tag);
        // Remembers the anchor's position so closeTag can tie the end record to it.
        this.pendingMark = (short) (this.currentNode.childCount - 1);
        if (count > 0) {
            this.addToStream(count, tag);
        }
    }

    public final byte[] buildAnchorTag(byte[] key, byte[] sub, int mark) {
        // Kind 14: key and sub, each with a two-byte length, then two zero bytes, and a mark byte
        // unless mark is -2.
        byte[] pair = allocTag((key == null ? 0 : key.length) + (sub == null ? 0 : sub.length) + 6 + (mark == -2 ? 0 : 1), this.timing);
        pair[0] = 14;
        StringUtil.writeBytes(pair, this.timing[0], key);
        this.timing[0] += (key == null ? 0 : key.length) + 2;
        StringUtil.writeBytes(pair, this.timing[0], sub);
        this.timing[0] += (sub == null ? 0 : sub.length) + 2;
        pair[this.timing[0]++] = 0;
        pair[this.timing[0]++] = 0;
        if (mark != -2) {
            pair[this.timing[0]++] = (byte) mark;
        }
        return pair;
    }

    public final void closeTag() {
        if (this.pendingMark != -1) {
            // Appends the end record (kind 15) and writes the distance from the anchor to it into
            // both records; anchor at 3 and end at 7 give 4.
            byte[] n = allocTag(1, this.timing);
            n[0] = 15;
            this.pushItem(n);

            int delta = this.currentNode.childCount - 1 - this.pendingMark;
            byte[] anchor = (byte[]) this.currentNode.children[this.pendingMark];
            n[n.length - 1] = anchor[anchor.length - 2] = (byte) delta;

            this.pendingMark = -1;
        }
    }

    public final void pushCloseTag() {
        // Kind-19 and kind-20 nodes, opened like pushBreak.
        byte[] n = allocTag(1, this.timing);
        n[0] = 19;
        LayoutNode node = new LayoutNode();
        node.data = n;
        this.pushItem(node);
    }

    public final void pushTagEnd() {
        byte[] n = allocTag(0, this.timing);
        n[0] = 20;
        LayoutNode node = new LayoutNode();
        node.data = n;
        this.pushItem(node);
    }

    public final void pushZeroByte() { this.pushByte((byte) 0); }

    /**
     * Kind-21 node with one value byte, opened like pushBreak.
     */
    private void pushByte(byte b) {
        byte[] n = allocTag(1, this.timing);
        n[0] = 21;
        n[n.length - 1] = b;
        LayoutNode node = new LayoutNode();
        node.data = n;
        this.pushItem(node);
    }

    public final void pushFlag(int focus, int height) {
        // A focus value over 1 is stored with the high bit set (3 becomes 0x83); otherwise a
        // height over 1 is stored; otherwise 0.
        byte b = 0;
        if (focus > 1) {
            b = (byte) (focus | 0x80);
        } else if (height > 1) {
            b = (byte) height;
        }
        this.pushByte(b);
    }

    public final void pushEmptyTag() {
        // Kind 12, sized 100 × 1.
        byte[] n = allocTag(0, this.timing);
        n[0] = 12;
        this.pushNode(n, 100, 1);
    }

    public final void pushSize(byte[] name) {
        byte[] n = allocTag(name == null ? 0 : name.length + 2, this.timing);
        n[0] = 28;
        // 7/8 of the page width and 3/4 of the view height: 240 gives 210 and 320 gives 240.
        int viewW = BrowserScreen2.getInstance().pageWidth - (BrowserScreen2.getInstance().pageWidth >> 3);
        int contentH = this.viewHeight - (this.viewHeight >> 2);
        StringUtil.writeBytes(n, this.timing[0], name);
        this.pushNode(n, viewW, contentH);
    }

    // Tag layout: type byte, two-byte length of the packed slots, then each pending slot's id and value.
    public final byte[] allocTag(int size, int[] offset) {
        if (this.slotBits == null) {
            // A page outside a layout pass (BrowserTab.addLinkEntry on a finished page) has no pending slots.
            this.slotBits = new byte[SLOT_TYPES.length + 7 >> 3];
        }
        // slotCount counts each pending slot's id byte plus its value bytes; the payload starts
        // after the type byte, the two-byte length and those slots. One style slot gives 1 + 2 =
        // 3, so the payload starts at 6.
        int headerEnd = slotCount + 2;
        int start = headerEnd + 1;
        if (offset != null) {
            offset[0] = start;
        }
        byte[] n = new byte[start + size];
        headerEnd -= 2;
        StringUtil.writeShort(n, 1, (short) headerEnd);
        int pos = 3;
        // Slots are written in ascending id order: fixed slots copy 1 to 4 bytes, and type-5 slots
        // write a two-byte length and then the bytes.
        for (int i = 0; i < this.slotBits.length; i++) {
            if (this.slotBits[i] != 0) {
                for (int bit = 0; bit < 8; bit++) {
                    int slot = (i << 3) + bit;
                    if (StringUtil.hasFlag(this.slotBits[i], 1 << bit)) {
                        n[pos++] = (byte) slot;
                        switch (SLOT_TYPES[slot]) {
                            case 5:
                                StringUtil.writeShort(n, pos, (short) this.slotValues[slot].length);
                                pos += 2;
                                System.arraycopy(this.slotValues[slot], 0, n, pos, this.slotValues[slot].length);
                                pos += this.slotValues[slot].length;
                                break;
                            default:
                                n[pos++] = this.slotValues[slot][0];
                                if (1 != SLOT_TYPES[slot]) {
                                    n[pos++] = this.slotValues[slot][1];
                                    if (2 != SLOT_TYPES[slot]) {
                                        n[pos++] = this.slotValues[slot][2];
                                        if (3 != SLOT_TYPES[slot]) {
                                            n[pos++] = this.slotValues[slot][3];
                                        }
                                    }
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Pending bits are cleared after the copy, so each slot goes into exactly one record;
        // slotValues arrays are kept for reuse.
        for (int i = 0; i < this.slotBits.length; i++) {
            this.slotBits[i] = 0;
        }
        this.slotCount = 0;
        return n;
    }

    private void pushTokens(byte[] name, byte[] value, int flags, int index) {
        // Name and value are set only when not null; flags (1 byte) and the strings index (2
        // bytes) always are.
        this.setSlot(20, name);
        this.setSlot(21, value);
        this.setSlotInt(22, flags, (byte[]) null);
        this.setSlotInt(24, index, (byte[]) null);
    }

    private void setSlot(int slot, byte[] m) {
        if (m != null) {
            this.setSlotInt(slot, 0, m);
        }
    }

    private void setSlotInt(int slot, int n, byte[] m) {
        // Marks the slot pending and counts its id byte; the value bytes are added per type, most
        // significant byte first: 0x1234 as type 2 gives 0x12, 0x34.
        this.slotBits[slot >> 3] |= 1 << (slot & 7);
        this.slotCount++;
        switch (SLOT_TYPES[slot]) {
            case 1:
                if (this.slotValues[slot] == null) {
                    this.slotValues[slot] = new byte[1];
                }
                this.slotValues[slot][0] = (byte) n;
                this.slotCount += 1;
                break;
            case 2:
                if (this.slotValues[slot] == null) {
                    this.slotValues[slot] = new byte[2];
                }
                this.slotValues[slot][0] = (byte) (n >> 8);
                this.slotValues[slot][1] = (byte) n;
                this.slotCount += 2;
                break;
            case 3:
                if (this.slotValues[slot] == null) {
                    this.slotValues[slot] = new byte[3];
                }
                this.slotValues[slot][0] = (byte) (n >> 16);
                this.slotValues[slot][1] = (byte) (n >> 8);
                this.slotValues[slot][2] = (byte) n;
                this.slotCount += 3;
                break;
            case 4:
                if (this.slotValues[slot] == null) {
                    this.slotValues[slot] = new byte[4];
                }
                this.slotValues[slot][0] = (byte) (n >> 24);
                this.slotValues[slot][1] = (byte) (n >> 16);
                this.slotValues[slot][2] = (byte) (n >> 8);
                this.slotValues[slot][3] = (byte) n;
                this.slotCount += 4;
                break;
            case 5:
                this.slotValues[slot] = m;
                // A type-5 slot keeps the caller's array, not a copy, until allocTag copies it.
                this.slotCount += 2 + m.length;
                break;
            default:
                return;
        }
    }

    /** Absolute scroll to (x, y), kept inside the content; true when the view moved. */
    public final boolean moveTo(int x, int y) { return this.pageEntries.scrollTo(x, y); }
    /** Discards the edited values of the page's form fields. */
    public final void reset() { this.pageEntries.refreshChecks(); }

    public final int updateSelection(boolean byKey, int focused) {
        int result = 0;

        byte[] buf;
        // Result 2 when the last painted focus is a kind-54 record.
        if ((buf = getTagAt(this.lastNode, this.lastIndex)) != null && buf[0] == 54) {
            result = 2;
        }

        // Key navigation searches the view for the next focusable item in direction -focused and
        // takes whatever it finds as the focus.
        if (byKey && focused != 0) {
            LayoutNode[] cursor = {this.iconOffset};
            int[] index = {-1};
            this.pageEntries.findMatch(this.iconOffset, -2533273968155920L,
                    new int[]{this.viewX, this.viewY, this.viewWidth, this.viewHeight}, cursor, index, -focused);
            this.selectedNode = cursor[0];
            this.selectionBase = index[0];
        } else if (this.anchorKind == 0) {
            // A candidate or key record outside the view, measured at offsetX/offsetY, leaves the
            // focus unchanged and returns 0 or 2.
            if (!this.isInsideRect(this.candidateNode, this.candidateIndex, this.offsetX, this.offsetY, this.viewWidth, this.viewHeight, 0)) {
                return result;
            }
            this.selectedNode = this.lastNode = this.candidateNode;
            this.selectionBase = this.lastIndex = this.candidateIndex;
        } else {
            if (this.keyNode == null || this.keyBytes == null) {
                return result;
            }
            int idx = this.keyNode.indexOf(this.keyBytes);
            if (!this.isInsideRect(this.keyNode, idx, this.offsetX, this.offsetY, this.viewWidth, this.viewHeight, 0)) {
                return result;
            }
            this.selectedNode = this.keyNode;
            this.selectionBase = idx;
        }

        // Adds 112 (0x70) whenever the focus was set.
        result |= 0x70;
        return result;
    }

    /** Scrolls by whole views (minus the scrollbar overlap) in each direction. */
    public final boolean hasKeyAt(int a, int key) { return this.pageEntries.moveByCells(a, key); }

    public final boolean scrollBy(int dx, int dy) { return this.moveFocus(dx, dy, true); }

    public final boolean moveFocus(int a, int b, boolean visible) { return this.pageEntries.scrollView(a, b, false, visible); }

    /** Focus to the next focusable item in direction a (1 down, -1 up); mode b; repaint flags. */
    public final int locate(int a, int b, int[] buf) { return this.pageEntries.moveFocus(a, b, buf); }

    /** Activates the focused item; the repaint flags of that activation. */
    public final int getScrollLimit() { return this.pageEntries.activateFocused(); }

    /** Anchor-point (pointer) navigation for key code key (1, 2, 5, 6) in key state f; repaint flags. */
    public final int handleSelectionKey(int key, int f, int[] buf) { return this.pageEntries.scrollPanelBy(key, f, buf); }

    /** Moves the paged window by key whole windows. */
    public final boolean isKeyIndexed(int key) { return this.pageEntries.scrollPanel(key); }

    /** Key scrolling of a scrollable page by (dx, dy); repaint flags (112 moved, 256 at an edge). */
    public final int scrollBy(int keyState, int direction, int dx, int dy, int[] control) {
        return this.pageEntries.handleDirection(keyState, direction, dx, dy, control);
    }

    public final String getTitle() {
        // Returns null for no title or an empty one.
        if (this.titleChars != null && this.titleChars.length > 0) {
            return new String(this.titleChars);
        }
        return null;
    }

    public final void setTitle(String value) {
        // Empty values are ignored, so an earlier title stays.
        if (StringUtil.isNotEmpty(value)) {
            this.titleChars = value.toCharArray();
        }
    }

    public final void setTitleBytes(byte[] bytes) {
        if (bytes != null) {
            this.setTitle(StringUtil.decode(bytes));
        }
    }

    public final void setMargins(int top, int right, int bottom, int left) {
        if (currentNode == null) { return; }
        currentNode.setCursor(this, top, right, bottom, left);
    }

    public final void setLastChildMargins(int top, int right, int bottom, int left) {
        // Needs an open node that has at least one child.
        if (currentNode != null && currentNode.childCount != 0) {
            currentNode.setRect(currentNode.childCount - 1, top, right, bottom, left);
        }
    }

    public final void applyRootWidth(int flag) {
        if (iconOffset != null) {
            iconOffset.layout(LayoutNode.parentWidthRef(iconOffset, this), flag, this);
        }
    }

    public final void pushIndex() {
        // Kinds 23 and 22: records without size (isNonSizedType).
        byte[] n = allocTag(0, this.timing);
        n[0] = 23;
        this.pushItem(n);
    }

    public final void pushEnd() {
        byte[] n = allocTag(0, this.timing);
        n[0] = 22;
        this.pushItem(n);
    }

    public final void pushObject(int id, int height, int focus, byte[] type) {
        // Kind 24, laid out as MARKER_FIELDS: two-byte id, height, focus, then type bytes with a
        // two-byte length.
        byte[] n = allocTag(4 + (type != null ? type.length : 0) + 2, this.timing);
        n[0] = 24;
        int w = this.timing[0];
        StringUtil.writeShort(n, w, (short) id);
        w += 2;
        n[w++] = (byte) height;
        n[w++] = (byte) focus;
        StringUtil.writeBytes(n, w, type);
        this.pushItem(n);
    }

    public static boolean isLayoutTag(int t) {
        // These three test bit t of a 64-bit mask; a shift of a long uses t & 63, so only kinds 0
        // to 63 are told apart.
        return (1L << t & ~0xfffc4e84cd04L) != 0L;
    }

    public static boolean isLayoutType(int t) {
        return (1L << t & ~0xfffc4dc5cc00L) != 0L;
    }

    public static boolean isNodeTag(int t) {
        return (1L << t & ~0x8ffffcefd9d0fL) != 0L;
    }

    public final boolean isSelectionValid() {
        boolean valid = false;
        // Valid only when the index is in range and the item is visible.
        if (selectedNode != null && selectionBase >= 0 && selectionBase < selectedNode.childCount) {
            valid = isVisibleAt(selectedNode, selectionBase);
        }
        return valid;
    }

    public static boolean isInlineTagB(int t) {
        // Kinds 3 (image) and 17 (image input); both keep their flags in field 2.
        return (1L << t & 0x20008L) != 0L;
    }

    public static boolean isSpaceTag(int t) {
        // isSpaceTag and isTextTag select the same kinds: 0 and 32.
        return t == 0 || t == 32;
    }

    public static boolean isTextTag(int t) {
        return (1L << t & 0x100000001L) != 0L;
    }

    public static void markTag(byte[] n) {
        // Sets flag 2 in the record's flags field.
        if (n != null && isInlineTagB(n[0])) {
            LayoutNode.writeField(n, n[0] == 3 ? EMPTY_KEY : FORM_KEY, 2,
                    LayoutNode.readRef(n, n[0] == 3 ? EMPTY_KEY : FORM_KEY, 2) & 0xff | 2);
        }
    }

    public static int tagValue(byte[] n) {
        try {
            // Any failure, such as a null or short record, gives 0.
            return LayoutNode.readRef(n, n[0] == 3 ? EMPTY_KEY : FORM_KEY, 2);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isLinkTag(int t) {
        // Kinds 13, 14, 17, 54 and 60.
        return (1L << t & 0x1040000000026000L) != 0L;
    }

    private static boolean isFormTag(int t) {
        // Kinds 4, 5, 6, 7, 8, 9, 11, 13, 14 and 17; writeNode saves their stream positions.
        return (1L << t & 0x26bf0L) != 0L;
    }

    public final boolean isSized() {
        return StringUtil.hasFlag(pageFlags, 1);
    }

    public final boolean hasForm() {
        // Needs more than one element in tags.
        return tags != null && tags.size() > 1;
    }

    public final boolean isMenuAttached() {
        // Not a pageFlags bit: resetAll (every clearContent) zeroes those, and a panel page (bookmarks)
        // is repainted that way while it stays attached.
        return menuView != null;
    }

    public final boolean hasContent() {
        // A root with a record and at least one child.
        return iconOffset != null && iconOffset.data != null && iconOffset.childCount > 0;
    }

    public final void setChars(char[] value) {
        // Stores an edited value for the focused field, keyed by its record offset.
        short id = (short) NavigationController.getRecordOffset(getSelectedTag());
        pageEntries.setCharsAt(id, value);
    }

    private void pushCharsTag(byte[] value) {
        // No text is an empty text (a new field, an image input, a WML postfield without value).
        this.pushChars(value == null ? new char[0] : StringUtil.decode(value).toCharArray());
    }

    private void pushChars(char[] n) {
        // Slot 0 holds the value; slot 1 is left null.
        char[][] arr = new char[2][];
        arr[0] = n;
        this.strings.addElement(arr);
    }

    public final byte[] getSelectedTag() {
        if (selectedNode != null && selectionBase >= 0 && selectionBase < selectedNode.childCount) {
            return getTagAt(selectedNode, selectionBase);
        }
        return null;
    }

    public final boolean pruneFormsAndFrames() {
        // Runs once (lock bit 1), and never on a page kept in memory (update flag 9).
        if (!StringUtil.hasFlag(this.lockFlags, 1) && !this.hasUpdateFlag(9)) {
            this.lockFlags |= 1;
            this.historyIndex = -1;
            boolean dirty = false;

            if (this.capacity != null) {
                int size;
                if ((size = this.capacity.size()) > 0) { dirty = true; }
                for (int i = 0; i < size; i++) {
                    this.capacity.setElementAt(null, i);
                }
                this.capacity.removeAllElements();
            }

            // lineMetrics entries become null but stay in the vector, so indexes stay valid and
            // are saved with marker 0.
            if (this.lineMetrics != null) {
                int size;
                if ((size = this.lineMetrics.size()) > 0) { dirty = true; }
                for (int i = 0; i < size; i++) {
                    this.lineMetrics.setElementAt(null, i);
                }
            }

            if (this.highlights != null) {
                this.highlights.removeAllElements();
                this.highlights = null;
                dirty = true;
            }

            // True when any capacity or lineMetrics entry existed, or highlights was set.
            return dirty;
        }
        return false;
    }

    public final boolean releaseIfIdle(boolean force) {
        // Runs once (lock bit 2); update flag 9 blocks it unless forced.
        if (!StringUtil.hasFlag(this.lockFlags, 2) && (!this.hasUpdateFlag(9) || force)) {
            this.lockFlags |= 2;
            return this.resetAll();
        }
        return false;
    }

    private boolean resetAll() {
        this.clearNode(this.iconOffset);
        this.iconOffset = null;
        this.borderStyle = StringUtil.defaultFont;
        this.dataBuffer = null;
        if (this.layout != null) {
            this.layout.removeAllElements();
            this.layout = null;
        }
        if (this.frameList != null) {
            this.frameList.removeAllElements();
            this.frameList = null;
        }
        if (this.formList != null) {
            this.formList.removeAllElements();
            this.formList = null;
        }
        if (this.pageEntries != null) {
            this.pageEntries = null;
        }
        if (this.contentList != null) {
            this.contentList.removeAllElements();
            this.contentList = null;
        }
        if (this.capacity != null) {
            this.capacity.removeAllElements();
            this.capacity = null;
        }
        if (this.lineMetrics != null) {
            this.lineMetrics.removeAllElements();
            this.lineMetrics = null;
        }
        if (this.lineCursors != null) {
            this.lineCursors.removeAllElements();
            this.lineCursors = null;
        }
        if (this.entries != null) {
            this.entries.removeAllElements();
            this.entries = null;
        }
        this.offsetX = 0;
        this.offsetY = 0;
        this.viewX = 0;
        this.viewY = 0;
        this.cursorX = 20;
        this.cursorY = 0;
        this.cursorWidth = 20;
        this.cursorHeight = 0;
        this.styleWidth = 104;
        this.styleHeight = 104;
        this.baseY = 0;
        this.baseX = 0;
        this.pageScrollBase = 0;
        this.zoomOffset = 0;
        this.scale = 256;
        this.scaleBase = 256;
        this.scrollDir = 0;
        this.zoomLevel = 1;
        this.zoomLevel = 256;
        if (this.highlights != null) {
            this.highlights.removeAllElements();
            this.highlights = null;
        }
        // Clears every deadline value, including the build mark, so pushes are dropped until
        // beginLayout.
        this.deadline = 0;
        this.titleChars = null;
        this.currentNode = null;
        this.pendingMark = -1;
        this.pendingTagIndex = -1;
        if (this.strings != null) {
            this.strings.removeAllElements();
            this.strings = null;
        }
        if (this.tokenStreams != null) {
            this.tokenStreams.removeAllElements();
            this.tokenStreams = null;
        }
        if (this.nodeStack != null) {
            this.nodeStack.removeAllElements();
            this.nodeStack = null;
        }
        if (this.listeners != null) {
            this.listeners.removeAllElements();
            this.listeners = null;
        }
        this.timing = null;
        this.selectedNode = null;
        this.selectionBase = -1;
        this.lastNode = null;
        this.lastIndex = -1;
        this.pageFlags = 0;
        if (this.tags != null) {
            this.tags.removeAllElements();
            this.tags = null;
        }
        this.orientation = 0;
        this.decodeMode = 3;
        this.gap = 0;
        this.focusIndex = -1;
        this.renderFlags = 0;
        this.historyIndex = -1;
        if (this.pendingTokens != null) {
            this.pendingTokens.removeAllElements();
            this.pendingTokens = null;
        }
        this.dirty = false;
        this.keyBytes = null;
        this.keyNode = null;
        this.tagNames = null;
        this.anchorIndex = -1;
        this.anchorNode = null;
        this.anchorKind = -1;
        if (this.textMetrics != null) {
            this.textMetrics.release();
            this.textMetrics = null;
        }
        return true;
    }

    private void clearNode(LayoutNode node) {
        // Clears records recursively; the arrays of nested nodes are dropped by their own call.
        if (node == null) { return; }
        node.data = null;
        for (int i = 0; i < node.childCount; i++) {
            if (node.children[i] instanceof LayoutNode) {
                this.clearNode((LayoutNode) node.children[i]);
            } else {
                node.children[i] = null;
            }
        }
        node.childCount = 0;
        node.children = null;
    }

    public final boolean resetAllSafe() { return this.releaseIfIdle(false); }

    public final boolean resetAllForce() { return this.releaseAll(); }

    public final boolean releaseAll() {
        // Runs once (lock bit 4); it also drops the address and attributes, and isSkipped reads
        // this bit.
        if (!StringUtil.hasFlag(this.lockFlags, 4) && !this.hasUpdateFlag(9)) {
            this.lockFlags |= 4;
            this.attributes = null;
            this.url = null;
            return this.resetAll();
        }
        return false;
    }

    /**
     * The page's tab is closed: a request still loading into it stops. Its content is left as it
     * is, since a closed choice page is still read after closing (BrowserTab.submitChoice reads its
     * entries and selection); the page is dropped with the tab.
     */
    public final void destroy() {
        if (this.loader != null) {
            this.loader.cancel();
        }
    }

    public final void setUrl(String u) {
        if (u == null) { return; }

        this.url = u;
        this.baseHref = StringUtil.toBytes(u);
        this.parsedUrl = new StringUtil(u);
        this.currentName = u;
        if (u != null && u.startsWith("https://")) {
            this.setUpdateFlag(12);
            return;
        }
        this.clearUpdateFlag(12);
    }

    public final void pushAnchor(int id, int value) {
        // Kind-25 node: two-byte id and a value byte, opened like pushBreak.
        byte[] n = this.allocTag(3, this.timing);
        n[0] = 25;
        int w = this.timing[0];
        StringUtil.writeShort(n, w, (short) id);
        w += 2;
        n[w] = (byte) value;
        LayoutNode entry = new LayoutNode();
        entry.data = n;
        this.pushItem(entry);
    }

    public final void resetFormsSafe() { this.popNode(); }

    public final boolean isRenderFlag1() { return StringUtil.hasFlag(this.renderFlags, 1); }
    public final boolean isRenderFlag2() { return StringUtil.hasFlag(this.renderFlags, 2); }
    public final boolean isRenderFlag4() { return StringUtil.hasFlag(this.renderFlags, 4); }

    public final boolean isRoot() { return contextType == 0; }

    public final boolean isAltFocus() { return contextType == 1; }

    public final boolean isNodeKindB() { return contextType == 2; }

    public final boolean isFocusMode1() { return contextType == 1 && contextSubtype == 1; }

    public final boolean isFocusMode2() { return contextType == 1 && contextSubtype == 2; }

    public final boolean isFocusMode3() { return contextType == 2 && contextSubtype == 3; }

    public final boolean isFocusMode4() { return contextType == 2 && contextSubtype == 2; }

    public final boolean isFocusMode5() { return contextType == 2 && contextSubtype == 4; }

    public final boolean isNodeAvailable() {
        return StringUtil.hasFlag(pageFlags, 8);
    }

    public final void setSelectionOffset(int value) {
        // Needs attributes, with an int[] in slot 9.
        if (attributes != null) {
            ((int[]) attributes[9])[0] = value;
        }
    }

    public final int getSelectionOffset() {
        // Missing attributes or a bad slot 9 give 0.
        int value = 0;
        try {
            if (attributes != null) {
                value = ((int[]) attributes[9])[0];
            }
        } catch (Exception e) {
        }
        return value;
    }

    /** Display mode of the page's images (-1 follows the settings); BrowserScreen's file views set 2. */
    public final void setAlign(int mode) {
        this.imageExtensions = (byte) mode;
    }

    public final int getCapacity() {
        if (capacity != null) {
            return capacity.size();
        }
        return 0;
    }

    public final void setFocusText(String value) {
        // Empty text and values starting with "ucfocus|" add nothing; otherwise a kind-27 record
        // holds the bytes.
        if (StringUtil.isNotEmpty(value)) {
            if (value.startsWith("ucfocus|")) { return; }
            byte[] n = StringUtil.toBytes(value);
            byte[] buf = allocTag(n.length + 2, timing);
            buf[0] = 27;
            StringUtil.writeBytes(buf, timing[0], n);
            pushItem(buf);
        }
    }

    public final void pushRefresh() {
        // The style (property 7) goes into slot 0 of the kind-31 record, sized 12 × 12.
        Style style = new Style();
        style.set(7, 115, (byte) 16);
        this.pushStyle(style);

        byte[] n = allocTag(0, this.timing);
        n[0] = 31;
        this.pushNode(n, 12, 12);
    }

    public final void writeTo(DataOutputStream dos) { this.writeState(dos); }
    public final boolean read(DataInputStream dis) { return this.readState(dis); }

    private boolean writeState(DataOutputStream dos) {
        boolean saved = false;
        try {
            // Header: an empty string, version 3, byte 1, the client version, ten -1 bytes, the
            // address. readState checks only the version, and reads the remaining fields in this
            // exact order.
            dos.writeUTF("");
            dos.writeByte(3);
            dos.writeByte(1);
            dos.writeUTF(BrowserScreen2.clientVersion);
            for (int i = 0; i < 10; i++) {
                dos.writeByte(-1);
            }
            dos.writeUTF(this.url);

            int[] entry = null;
            if (this.attributes != null && this.attributes[9] != null && this.attributes[9] instanceof int[]) {
                entry = (int[]) this.attributes[9];
            }
            writeVarintArray(dos, entry);

            dos.writeByte(this.contextType);
            dos.writeByte(this.contextSubtype);
            dos.writeInt(this.updateFlags);
            dos.writeByte(this.borderStyle);

            StringPool buf = this.dataBuffer;
            // Saving during a build reads the pool's open writer.
            byte[] data = buf.data == null ? buf.out.toByteArray() : buf.data;
            dos.writeInt(buf.capacity);
            dos.writeShort(buf.count);
            int[] offsets = buf.offsets;
            short count = buf.count;
            for (int i = 0; i < count; i++) {
                dos.writeInt(offsets[i]);
            }
            dos.writeInt(data.length);
            dos.write(data);

            writeFrameList(dos, this.layout);
            writeFrameList(dos, this.frameList);

            Vector fl = this.formList;
            int formCount = (fl == null) ? 0 : fl.size();
            dos.writeInt(formCount);
            if (formCount > 0) {
                dos.writeByte(6);
                for (int i = 0; i < formCount; i++) {
                    Object form = fl.elementAt(i);
                    writeVarintArray(dos, form != null && form instanceof int[] ? (int[]) form : null);
                }
            }

            writeByteVectors(dos, this.contentList);
            writeByteVectors(dos, this.capacity);

            // Only form (16) and option (10) tags are kept in the saved token streams.
            Vector ts = this.tokenStreams;
            // Other records become null placeholders, so the stream positions saved by writeNode
            // stay valid.
            int tsSize = (ts == null) ? 0 : ts.size();
            Vector kept = new Vector(tsSize);
            for (int i = 0; i < tsSize; i++) {
                Vector tokenized = new Vector();
                Vector compact = (Vector) ts.elementAt(i);
                for (int j = 0; compact != null && j < compact.size(); j++) {
                    byte[] span = (byte[]) compact.elementAt(j);
                    tokenized.addElement(span != null && (span[0] == 16 || span[0] == 10) ? span : null);
                }
                kept.addElement(tokenized);
            }
            writeVectorList(dos, kept);

            writeCharVectors(dos, this.strings);
            writeNode(dos, this.iconOffset);
            dos.writeInt(this.contentWidth);
            dos.writeInt(this.contentHeight);
            writeChars(dos, this.titleChars);
            dos.writeByte(this.lockFlags);
            dos.writeByte(this.pageFlags);
            dos.writeInt(this.focusIndex);
            dos.writeByte(this.renderFlags);
            dos.writeBoolean(this.dirty);
            dos.writeShort(this.historyIndex);
            this.textMetrics.write(dos);
            writeNodeChain(dos, this.keyNode, this.keyBytes);
            writeShortVectors(dos, this.lineMetrics);
            // Any exception leaves a partly written stream and returns false.
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }

    private boolean readState(DataInputStream dis) {
        boolean loaded = false;
        try {
            // Starts from a fresh page; the root is created before the tree is read into it.
            init(0, 0);
            byte ver;
            try {
                dis.readUTF();
                ver = dis.readByte();
                iconOffset = new LayoutNode();
                dis.readByte();
                dis.readUTF();
                for (int i = 0; i < 10; i++) {
                    dis.readByte();
                }
                setUrl(dis.readUTF());
            } catch (Exception e) {
                // A bad header counts as a version mismatch.
                ver = -1;
            }

            // A wrong version builds a one-line page with a link to the address, and returns
            // false.
            if (ver == -1 || ver != 3) {
                beginLayout(1);
                pushBreak();
                pushStringTag(ResourceCache.getString(590));
                pushItem(SPACE_MARK);
                pushLinkEntryText(url, null);
                pushStringTag(url);
                closeTag();
                popNode();
                endLayout(1);
                return false;
            }

            if (attributes == null) {
                attributes = new Object[12];
            }
            attributes[0] = url;
            attributes[9] = readVarintArray(dis);

            contextType = dis.readByte();
            contextSubtype = dis.readByte();
            updateFlags = dis.readInt();
            borderStyle = dis.readByte();

            StringPool buf = this.dataBuffer;
            if (dis != null) {
                buf.capacity = dis.readInt();
                buf.count = dis.readShort();
                int[] offsets = new int[buf.count];
                for (int i = 0; i < buf.count; i++) {
                    offsets[i] = dis.readInt();
                }
                buf.offsets = offsets;
                buf.data = new byte[dis.readInt()];
                // The pool is restored as frozen data, as endLayout leaves it.
                dis.read(buf.data);
            }

            layout = readFrameList(dis);
            frameList = readFrameList(dis);

            int formCount;
            Vector fl;
            if ((formCount = dis.readInt()) <= 0) {
                fl = new Vector();
            } else {
                fl = new Vector(formCount);
                if (dis.readByte() == 6) {
                    for (int i = 0; i < formCount; i++) {
                        fl.addElement(readVarintArray(dis));
                    }
                }
            }
            formList = fl;

            contentList = readByteVectors(dis);
            capacity = readByteVectors(dis);
            // The token streams are read before the tree, because readNode puts records back into
            // their stream positions.
            tokenStreams = readVectorList(dis);
            strings = readCharVectors(dis);
            readNode(dis, iconOffset);
            contentWidth = (short) dis.readInt();
            contentHeight = dis.readInt();
            titleChars = readChars(dis);
            lockFlags = dis.readByte();
            pageFlags = dis.readByte();
            focusIndex = dis.readInt();
            renderFlags = dis.readByte();
            dirty = dis.readBoolean();
            historyIndex = dis.readShort();
            textMetrics.read(dis);

            LayoutNode[] ctx = new LayoutNode[1];
            byte[][] h = new byte[1][];
            readKeyBytes(dis, ctx, h);
            keyNode = ctx[0];
            keyBytes = h[0];

            lineMetrics = readShortArrays(dis);
            loaded = true;
        } catch (Exception e) {
        }
        return loaded;
    }

    private void writeNode(DataOutputStream dos, LayoutNode n) throws IOException {
        // Count -1 marks a missing node.
        if (n == null) {
            dos.writeShort(-1);
            return;
        }

        dos.writeShort(n.childCount);
        writeBytes(dos, n.data);
        writeShortArray(dos, n.xRefs);
        writeVarintArray(dos, n.yRefs);
        writeShortArray(dos, n.widthRefs);
        writeVarintArray(dos, n.heightRefs);

        // Each child is tagged 0 for a record or 1 for a node; form-kind records also save
        // {stream, position}, -1 when not found.
        for (int i = 0; i < n.childCount; i++) {
            if (n.children[i] instanceof byte[]) {
                dos.writeByte(0);
                writeBytes(dos, (byte[]) n.children[i]);
                if (isFormTag(((byte[]) n.children[i])[0])) {
                    byte[] tagBytes = (byte[]) n.children[i];
                    int[] indexes = {-1, -1};
                    int stream = pageEntries.indexOfRecord(tagBytes);
                    indexes[0] = stream;
                    // A form record counts as position 0.
                    if (tagBytes[0] == 16) {
                        indexes[1] = 0;
                    } else if (stream >= 0) {
                        Vector v = (Vector) tokenStreams.elementAt(stream);
                        indexes[1] = NavigationController.lastIndexOfRecord(v, tagBytes);
                    }
                    writeVarintArray(dos, indexes);
                }
            } else {
                dos.writeByte(1);
                writeNode(dos, (LayoutNode) n.children[i]);
            }
        }
    }

    private void readNode(DataInputStream dis, LayoutNode n) throws IOException {
        short count;
        // A count of -1 leaves the node as it is.
        if ((count = dis.readShort()) == -1) { return; }

        n.children = new Object[count];
        n.childCount = count;
        n.data = readBytes(dis);
        n.xRefs = readShortArray(dis);
        n.yRefs = readVarintArray(dis);
        n.widthRefs = readShortArray(dis);
        n.heightRefs = readVarintArray(dis);

        for (int i = 0; i < count; i++) {
            byte ref;
            if ((ref = dis.readByte()) == 0) {
                byte[] cell = readBytes(dis);
                n.children[i] = cell;

                int[] indexes;
                // The restored record replaces its stream entry, so tree and stream share one
                // array; position 0 is left as read.
                if (isFormTag(cell[0]) && (indexes = readVarintArray(dis)) != null && indexes[0] >= 0 && indexes[1] > 0) {
                    ((Vector) tokenStreams.elementAt(indexes[0])).setElementAt(cell, indexes[1]);
                }

                int slot;
                if (cell[0] == 62 && ((slot = LayoutNode.readRef(cell, BrowserTab.INDEX_FIELD, 0)) >= 0 && slot < entries.size())) {
                    ((Object[]) entries.elementAt(slot))[0] = n;
                }
            } else if (ref == 1) {
                LayoutNode child = new LayoutNode();
                n.children[i] = child;
                child.parent = n;
                readNode(dis, child);
            }
        }
    }

    /**
     * Example: the node is child 5 of the root's child 2; the loop collects 5, then 2, and the
     * path is saved root first as [2, 5].
     */
    private static void writeNodeChain(DataOutputStream dos, LayoutNode node, byte[] tagBytes) throws IOException {
        Vector pos = new Vector();
        // A null node or record saves an empty path.
        if (node != null && tagBytes != null) {
            try {
                LayoutNode current = node;
                while (current.parent != null) {
                    pos.addElement(new Integer(current.parent.indexOf(current)));
                    current = current.parent;
                }
            } catch (Exception e) {
            }
        }

        int n = pos.size();
        int[] indexes = new int[n];
        for (int i = 0; i < n; i++) {
            indexes[i] = ((Integer) pos.elementAt(n - i - 1)).intValue();
        }
        writeVarintArray(dos, indexes);
        writeBytes(dos, tagBytes);
    }

    private void readKeyBytes(DataInputStream dis, LayoutNode[] n, byte[][] tagBytes) throws IOException {
        int[] indices = readVarintArray(dis);
        int len = indices.length;
        // An empty path leaves n[0] as it was.
        if (len > 0) {
            n[0] = iconOffset;
            for (int i = 0; i < len - 1; i++) {
                n[0] = (LayoutNode) n[0].children[indices[i]];
            }
        }
        tagBytes[0] = readBytes(dis);
    }

    public final String getLinkKey() {
        try {
            byte[] bs1;
            // Only a text area (kind 6): field 3 is its text; no focus gives null through the
            // catch.
            if ((bs1 = getSelectedTag())[0] != 6) {
                return null;
            }
            return LayoutNode.readStringField(bs1, LINK_KEYS, 3);
        } catch (Exception e) {
            return null;
        }
    }

    public final int getLimit() {
        try {
            byte[] bs1;
            // Field 4 is the four-byte limit; anything else gives -1.
            if ((bs1 = getSelectedTag())[0] != 6) { return -1; }
            return LayoutNode.readRef(bs1, LINK_KEYS, 4);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void writeChars(DataOutputStream dos, char[] chars) throws IOException {
        // Null is saved as -1: readChars returns null for it and an empty array for 0.
        int len = chars == null ? -1 : chars.length;
        dos.writeInt(len);
        for (int i = 0; chars != null && i < len; i++) {
            dos.writeChar(chars[i]);
        }
    }

    private static char[] readChars(DataInputStream dis) throws IOException {
        int count;
        if ((count = dis.readInt()) < 0) { return null; }
        if (count <= 0) { return new char[0]; }

        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = dis.readChar();
        }
        return chars;
    }

    private static char[][] readCharArrays(DataInputStream dis) throws IOException {
        int count;
        // A count of 0 or less gives an empty array.
        if ((count = dis.readInt()) <= 0) { return new char[0][]; }

        char[][] items = new char[count][];
        for (int i = 0; i < count; i++) {
            items[i] = readChars(dis);
        }
        return items;
    }

    private static void writeCharVectors(DataOutputStream dos, Vector targets) throws IOException {
        int len = targets == null ? 0 : targets.size();
        dos.writeInt(len);
        // Count, marker 4, then per entry a count of char arrays; entries that are not char[][]
        // count 0.
        if (len <= 0) { return; }

        dos.writeByte(4);
        for (int i = 0; i < len; i++) {
            Object obj = targets.elementAt(i);
            char[][] items = obj != null && obj instanceof char[][] ? (char[][]) obj : null;
            dos.writeInt(items == null ? 0 : items.length);
            for (int j = 0; items != null && j < items.length; j++) {
                writeChars(dos, items[j]);
            }
        }
    }

    private static Vector readCharVectors(DataInputStream dis) throws IOException {
        int count;
        // A count of 0 or less gives null; a wrong marker gives an empty vector.
        if ((count = dis.readInt()) <= 0) { return null; }

        Vector targets = new Vector(count);
        if (dis.readByte() == 4) {
            for (int i = 0; i < count; i++) {
                targets.addElement(readCharArrays(dis));
            }
        }
        return targets;
    }

    public static void writeByteVectors(DataOutputStream dos, Vector targets) throws IOException {
        int len = targets == null ? 0 : targets.size();
        dos.writeInt(len);
        // Marker 1; entries that are not byte arrays are saved as length 0.
        if (len <= 0) { return; }

        dos.writeByte(1);
        for (int i = 0; i < len; i++) {
            Object obj = targets.elementAt(i);
            writeBytes(dos, obj != null && obj instanceof byte[] ? (byte[]) obj : null);
        }
    }

    public static Vector readByteVectors(DataInputStream dis) throws IOException {
        int count;
        // A count of 0 or less gives an empty vector, not null.
        if ((count = dis.readInt()) <= 0) { return new Vector(); }

        Vector targets = new Vector(count);
        if (dis.readByte() == 1) {
            for (int i = 0; i < count; i++) {
                targets.addElement(readBytes(dis));
            }
        }
        return targets;
    }

    private static void writeVectorList(DataOutputStream dos, Vector targets) throws IOException {
        int len = targets == null ? 0 : targets.size();
        dos.writeInt(len);
        if (len <= 0) { return; }

        // Marker 5, then each stream as a byte vector.
        dos.writeByte(5);
        for (int i = 0; i < len; i++) {
            writeByteVectors(dos, (Vector) targets.elementAt(i));
        }
    }

    private static Vector readVectorList(DataInputStream dis) throws IOException {
        int count;
        // A count of 0 or less gives null.
        if ((count = dis.readInt()) <= 0) { return null; }

        Vector targets = new Vector(count);
        if (dis.readByte() == 5) {
            for (int i = 0; i < count; i++) {
                targets.addElement(readByteVectors(dis));
            }
        }
        return targets;
    }

    private static void writeFrameList(DataOutputStream dos, Vector targets) throws IOException {
        int len = targets == null ? 0 : targets.size();
        dos.writeInt(len);
        if (len <= 0) { return; }

        // Marker 7; entries that are not short[] are saved with length 0.
        dos.writeByte(7);
        for (int i = 0; i < len; i++) {
            Object obj = targets.elementAt(i);
            writeShortArray(dos, obj != null && obj instanceof short[] ? (short[]) obj : null);
        }
    }

    private static Vector readFrameList(DataInputStream dis) throws IOException {
        int count;
        // A count of 0 or less gives an empty vector.
        if ((count = dis.readInt()) <= 0) { return new Vector(); }

        Vector targets = new Vector(count);
        if (dis.readByte() == 7) {
            for (int i = 0; i < count; i++) {
                targets.addElement(readShortArray(dis));
            }
        }
        return targets;
    }

    private static void writeShortVectors(DataOutputStream dos, Vector targets) throws IOException {
        int len = targets == null ? 0 : targets.size();
        dos.writeInt(len);
        if (len <= 0) { return; }

        // Each entry has its own kind byte: 7 for short[], 8 for Integer, 0 otherwise.
        for (int i = 0; i < len; i++) {
            Object obj = targets.elementAt(i);
            if (obj != null && obj instanceof short[]) {
                dos.writeByte(7);
                writeShortArray(dos, (short[]) obj);
            } else if (obj instanceof Integer) {
                dos.writeByte(8);
                dos.writeInt(((Integer) obj).intValue());
            } else {
                // an entry pruneFormsAndFrames released
                dos.writeByte(0);
            }
        }
    }

    private static Vector readShortArrays(DataInputStream dis) throws IOException {
        int count;
        // A count of 0 or less gives an empty vector; unknown kind bytes come back as null
        // entries.
        if ((count = dis.readInt()) <= 0) { return new Vector(); }

        Vector targets = new Vector(count);
        for (int i = 0; i < count; i++) {
            byte kind = dis.readByte();
            if (kind == 7) {
                targets.addElement(readShortArray(dis));
            } else if (kind == 8) {
                targets.addElement(new Integer(dis.readInt()));
            } else {
                targets.addElement(null);
            }
        }
        return targets;
    }

    private static void writeBytes(DataOutputStream dos, byte[] data) throws IOException {
        // Null and empty both save as length 0.
        int len = data == null ? 0 : data.length;
        dos.writeInt(len);
        if (len <= 0) { return; }
        dos.write(data);
    }

    private static byte[] readBytes(DataInputStream dis) throws IOException {
        return StringUtil.readBytes(dis, dis.readInt(), 2048);
    }

    private static void writeVarintArray(DataOutputStream dos, int[] values) throws IOException {
        int len = values == null ? 0 : values.length;
        // Each value is a four-byte int; null saves as count 0, which reads back as an empty
        // array.
        dos.writeInt(len);
        for (int i = 0; values != null && i < len; i++) {
            dos.writeInt(values[i]);
        }
    }

    private static int[] readVarintArray(DataInputStream dis) throws IOException {
        int count;
        if ((count = dis.readInt()) <= 0) { return new int[0]; }

        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = dis.readInt();
        }
        return values;
    }

    private static void writeShortArray(DataOutputStream dos, short[] values) throws IOException {
        int len = values == null ? 0 : values.length;
        dos.writeInt(len);
        for (int i = 0; values != null && i < len; i++) {
            dos.writeShort(values[i]);
        }
    }

    private static short[] readShortArray(DataInputStream dis) throws IOException {
        int count;
        if ((count = dis.readInt()) <= 0) { return new short[0]; }

        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = dis.readShort();
        }
        return values;
    }

    public final int getSize() {
        // Memory estimate: tree bytes, capacity and contentList bytes (+4 each), the pool text at
        // 2 bytes a char, the metrics, and 5120 more.
        int total = 0 + this.countNodeBytes(this.iconOffset);

        int capacityTotal;
        if (this.capacity != null && !this.capacity.isEmpty()) {
            int sum = 0;
            for (int i = 0; i < this.capacity.size(); i++) {
                byte[] entry;
                if ((entry = (byte[]) this.capacity.elementAt(i)) != null) {
                    sum += entry.length;
                    sum += 4;
                }
            }
            capacityTotal = sum;
        } else {
            capacityTotal = 0;
        }
        total += capacityTotal;

        if (this.contentList != null) {
            for (int i = 0; i < this.contentList.size(); i++) {
                byte[] v;
                if ((v = (byte[]) this.contentList.elementAt(i)) != null) {
                    total += v.length;
                    total += 4;
                }
            }
        }

        String text;
        if ((text = this.dataBuffer != null ? this.dataBuffer.toString() : null) != null) {
            total += text.length() << 1;
        }

        if (this.textMetrics != null) {
            total += this.textMetrics.size();
        }

        total += 5120;
        return total;
    }

    /**
     * Per child node: record + 4 per children slot + 52; per record: length + 12.
     */
    private int countNodeBytes(LayoutNode n) {
        if (n == null) { return 0; }

        int total = 0;
        for (int i = 0; i < n.childCount; i++) {
            if (n.children[i] instanceof LayoutNode) {
                LayoutNode child = (LayoutNode) n.children[i];
                total += child.data.length + (child.children != null ? child.children.length << 2 : 0);
                total += 20;
                total += 24;
                total += 8;
                total += countNodeBytes(child);
            } else {
                total += ((byte[]) n.children[i]).length;
                total += 12;
            }
        }
        return total;
    }

    public static void writeShortAt(byte[] n, int index, short value) {
        StringUtil.writeShort(n, index, value);
    }

    public static int readIntAt(byte[] n, int index) {
        return StringUtil.readInt(n, index);
    }

    public static final void writeIntAt(byte[] n, int index, int value) {
        StringUtil.writeInt(n, index, value);
    }

    public static final int readShortAt(byte[] n, int index) {
        return StringUtil.readShort(n, index);
    }

    public final void pushStyle(Style style) { this.pushStyleScaled(style, this.scaleBase); }

    public final void pushStyleScaled(Style style, int scale) {
        // A pending alignment goes in as property 16 and is used up even when the style is
        // otherwise empty.
        if (style != null && pendingAlign != -1) {
            style.set(16, pendingAlign, (byte) 16);
            pendingAlign = -1;
        }
        // The registered index goes into slot 0 of the next record; an empty style or missing
        // metrics adds nothing.
        if (style != null && !style.isEmpty() && this.textMetrics != null) {
            this.setSlotInt(0, this.textMetrics.register(style, scale), (byte[]) null);
        }
    }

    public final int getTagStyleValue(int nodeIndex) {
        // Pairs are (value, end); cursor 1 reads lines[2]. An empty entry gives -1.
        int localIndex = getLocalIndex(nodeIndex);
        short[] lines;
        if ((lines = (short[]) lineMetrics.elementAt(nodeIndex)).length <= 0) {
            return -1;
        }
        return lines[localIndex << 1];
    }

    public final int nextCursor(int[] key, int nodeIndex) {
        // Steps the cursor back with wrap-around: cursor 0 with 3 lines gives -1, then -1 % 3 =
        // -1, then +3 = 2, so lines[4].
        key[0]--;
        int lineCount;
        // No lines gives -1, after key[0] was already decremented.
        if ((lineCount = countLines(nodeIndex)) <= 0) {
            return -1;
        }
        key[0] %= lineCount;
        if (key[0] < 0) {
            key[0] += lineCount;
        }
        return ((short[]) lineMetrics.elementAt(nodeIndex))[key[0] << 1];
    }

    public final int getLocalIndex(int nodeIndex) {
        // Entries without a cursor read as 0.
        int size = lineCursors.size();
        int result = 0;
        for (int i = 0; i < size; i++) {
            int[] pair;
            if ((pair = (int[]) lineCursors.elementAt(i))[0] == nodeIndex) {
                result = pair[1];
                break;
            }
        }
        return result;
    }

    public final short getLineEnd(int lineIndex) {
        // Out of range or empty gives -1.
        if (lineIndex < lineMetrics.size() && lineIndex >= 0) {
            int localIdx = getLocalIndex(lineIndex);
            short[] entries;
            if ((entries = (short[]) lineMetrics.elementAt(lineIndex)).length <= 0) {
                return -1;
            }
            return entries[(localIdx << 1) + 1];
        }
        return -1;
    }

    public final void advanceCursor(int nodeIndex) {
        // Wraps forward: with 3 lines, cursor 2 goes to 0; entries without a cursor stay
        // unchanged.
        int size = lineCursors.size();
        int total = countLines(nodeIndex);
        for (int i = 0; i < size; i++) {
            int[] pair;
            if ((pair = (int[]) lineCursors.elementAt(i))[0] == nodeIndex) {
                pair[1] = (pair[1] + 1) % total;
                return;
            }
        }
    }

    private int countLines(int nodeIndex) {
        // Pairs count; Integer entries and out-of-range indexes give 0.
        if (nodeIndex >= 0 && nodeIndex < lineMetrics.size()) {
            int half = 0;
            Object obj;
            if ((obj = lineMetrics.elementAt(nodeIndex)) instanceof short[]) {
                half = ((short[]) obj).length / 2;
            }
            return half;
        }
        return 0;
    }

    public final boolean isShortLine(int index) {
        if (index >= 0 && index < lineMetrics.size()) {
            return lineMetrics.elementAt(index) instanceof short[];
        }
        return false;
    }

    public final void buildLineCursors() {
        // Only short[] entries get a cursor, starting at pair 0.
        int size = lineMetrics.size();
        for (int i = 0; i < size; i++) {
            if (lineMetrics.elementAt(i) instanceof short[]) {
                lineCursors.addElement(new int[]{i, 0});
            }
        }
    }

    public final void fillLineMetrics() {
        int capSize = this.capacity.size();
        int lineSize = this.lineMetrics.size();
        // Only when lineMetrics is empty and capacity is not: entry i points to capacity[i].
        if (capSize != 0 && lineSize == 0) {
            for (int i = 0; i < capSize; i++) {
                this.lineMetrics.addElement(new Integer(i));
            }
        }
    }

    public final boolean isLineVisible(int index) {
        // True when the referenced capacity entry is missing: a null entry, an out-of-range index,
        // or a null capacity slot.
        Object obj = this.lineMetrics.elementAt(index);
        int val = -1;
        boolean missing = true;
        if (obj != null) {
            val = this.isShortLine(index) ? this.getTagStyleValue(index) : ((Integer) obj).intValue();
        }
        if (val >= 0 && val < this.capacity.size() && this.capacity.elementAt(val) != null) {
            missing = false;
        }
        return missing;
    }

    public final void refreshFocus() {
        // With deadline value 2 the page is shown before the repaint.
        if (StringUtil.hasFlag(deadline, 2)) {
            BrowserScreen2.getInstance().show(this);
        }
        BrowserScreen2.getInstance().repaint();
    }

    public final void refreshNode() {
        // Needs a key record and update flag 18 clear; the record is marked with flag 1 and opened
        // on the current page.
        if (keyBytes != null && !hasUpdateFlag(18)) {
            pageEntries.setFlag(keyBytes, (byte) 1);
            pageEntries.processLink(keyBytes, BrowserScreen2.getInstance(), BrowserScreen2.getInstance().currentPage());
        }
    }

    public static int readFlag1() {
        return 0;
    }

    public static int readFlag2() {
        return 0;
    }

    public final void setWidth(int width) {
        this.viewWidth = (short) width;
    }

    public final void setHeight(int height) {
        this.viewHeight = (short) height;
    }

    public final void paintFrame(Graphics2 g, int state) {
        // Paints only for states 256, 64 or 2048.
        if (!StringUtil.hasFlag(state, 256) && !StringUtil.hasFlag(state, 64) && !StringUtil.hasFlag(state, 2048)) {
            return;
        }

        g.save();
        g.clipRect(0, 0, this.viewWidth, this.viewHeight);

        int savedX = g.originX;
        int savedY = g.originY;
        g.translate(0, 0);

        // Saves the focus and pointer of this paint; updateSelection and getSelectionBounds read
        // them.
        this.lastNode = this.selectedNode;
        this.lastIndex = this.selectionBase;
        this.cursorX = this.anchorX;
        this.cursorY = this.anchorY;

        if (this.isAltMode()) {
            g.translate(-this.viewX, -this.viewY);
        } else {
            g.translate(0, -this.baseY);
        }

        // The highlight needs no type-1 input showing, normal view, no active selection, and a
        // visible focus while not busy.
        if ((!InputQueue.isShowing() || InputQueue.getInstance().type != 1) && !this.isLinkMode()
                && !SelectionController.getInstance().isActive() && this.selectionBase != -1
                && this.isVisibleAt(this.selectedNode, this.selectionBase) && !BrowserScreen2.isBusyState()) {
            g.save();
            byte[] selEntry;
            // Kind 60 only: the highlight is narrowed to the field text + 2, plus the width of its
            // image, when that is less than the record's width.
            if ((1L << (selEntry = (byte[]) this.selectedNode.children[this.selectionBase])[0] & 0x1000000000000000L) != 0L) {
                int highlightW = -1;
                switch (selEntry[0]) {
                    case 60: {
                        long[] values = ControlData.valuesOf(this, selEntry);
                        Object[] fieldArr = BrowserScreen2.getInstance().getPreferences().measure(true, this, selEntry, values);
                        short available = this.selectedNode.widthRefs[this.selectionBase];
                        String selText = (String) fieldArr[0];
                        Image buttonImg = (Image) fieldArr[3];
                        int resultW = StringUtil.stringWidth(this.borderStyle, selText) + 2;
                        if (buttonImg != null) {
                            resultW += buttonImg.getWidth();
                        }
                        if (available > resultW) {
                            highlightW = resultW;
                        }
                        break;
                    }
                    default:
                        break;
                }
                this.paintHighlights(g, highlightW);
            } else if (!StringUtil.hasFlag(state, 256) && !StringUtil.hasFlag(state, 64)) {
                Vector rects = BrowserScreen2.getInstance().history;
                for (int i = 0; i < rects.size(); i++) {
                    int[] rect = (int[]) rects.elementAt(i);
                    g.save();
                    g.clipRect(rect[0], rect[1], rect[2], rect[3]);
                    this.paintHighlights(g, -1);
                    g.restore();
                }
            } else {
                this.paintHighlights(g, -1);
            }
            g.restore();
        }

        // Runs when the selection controller paints nothing and no input is showing.
        if (!SelectionController.getInstance().paint(g, this) && !InputQueue.isShowing()) {
            if (this.isLinkMode()) {
                this.viewX = this.offsetX;
                this.viewY = this.offsetY;
            }

            // The frame shows the view on the overview only while the view lies inside the shown
            // band: at scale 64, a 240 × 300 view gives a 58 × 73 frame.
            if (BrowserScreen2.showZoomFrame && this.isLinkMode() && this.zoomLevel != 0 && this.viewY >= this.baseY
                    && this.viewY + this.viewHeight <= this.baseY + this.unscaleY(this.viewHeight)) {
                int indX = this.scaleW(this.viewX) + 1;
                int indY = this.toViewX(this.viewY) + 1;
                int indW = this.scaleH(this.viewWidth) - 2;
                int indH = this.scaleX(this.viewHeight) - 2;

                g.save();

                // From the spinner's blues: 0 the tint and the corners' outer pixels, 1 and 2 the
                // corners, 3 the outer line, 4 the inner one.
                int[] colors = {6141426, 4233170, 2390452, 481941, 4825565};
                // The tint is a 16 × 16 tile in colours[0] with alpha 100, cached in icons[8]; an
                // Error while making or drawing it is ignored, so the outline is still drawn.
                try {
                    if (Device.supportsAlpha()) {
                        Image bufImg;
                        if ((bufImg = BrowserScreen2.getInstance().icons[8]) == null) {
                            Image newBuf = Image.createImage(16, 16);
                            Graphics ng = newBuf.getGraphics();
                            ng.setColor(colors[0]);
                            ng.fillRect(0, 0, newBuf.getWidth(), newBuf.getHeight());
                            bufImg = StringUtil.withAlpha(100, newBuf);
                            BrowserScreen2.getInstance().icons[8] = bufImg;
                        }
                        if (bufImg != null) {
                            g.save();
                            g.clipRect(indX + 1, indY + 2, indW - 2, indH - 4);
                            int offY = 1;
                            int curY;
                            for (int prevY = indY; (curY = prevY + offY) < indY + 1 + indH - 2; prevY = curY, offY = bufImg.getHeight()) {
                                int offX = 1;
                                int curX;
                                for (int prevX = indX; (curX = prevX + offX) < indX + 1 + indW - 2; prevX = curX, offX = bufImg.getWidth()) {
                                    g.drawImage(bufImg, curX, curY, 20);
                                }
                            }
                            g.restore();
                        }
                    }
                } catch (Error e) {
                }

                // Outer and inner lines stop 3 pixels short of each corner, where the corner
                // patterns go.
                g.setColor(colors[3]);
                g.drawLine(indX + 3, indY, indX + indW - 4, indY);
                g.drawLine(indX + 3, indY + indH - 1, indX + indW - 4, indY + indH - 1);
                g.drawLine(indX, indY + 3, indX, indY + indH - 4);
                g.drawLine(indX + indW - 1, indY + 3, indX + indW - 1, indY + indH - 4);

                g.setColor(colors[4]);
                g.drawLine(indX + 3, indY + 1, indX + indW - 4, indY + 1);
                g.drawLine(indX + 3, indY + indH - 2, indX + indW - 4, indY + indH - 2);
                g.drawLine(indX + 1, indY + 3, indX + 1, indY + indH - 4);
                g.drawLine(indX + indW - 2, indY + 3, indX + indW - 2, indY + indH - 4);

                // Corner pattern, mirrored for each of the four corners.
                int[][] corner = {{-1, colors[0], colors[1]}, {colors[0], colors[1], colors[2]}, {colors[1], colors[2], colors[0]}};
                int[][] rgb = new int[3][3];

                // Corner pattern as given for top-left; rows reversed for bottom-left, columns for
                // top-right, both for bottom-right.
                for (int ii = 0; ii < corner.length; ii++) {
                    for (int jj = 0; jj < corner[ii].length; jj++) {
                        rgb[ii][jj] = corner[ii][jj];
                    }
                }
                g.drawCorner(indX, indY, rgb);

                for (int ii = 0; ii < corner.length; ii++) {
                    for (int jj = 0; jj < corner[ii].length; jj++) {
                        rgb[ii][jj] = corner[2 - ii][jj];
                    }
                }
                g.drawCorner(indX, indY + indH - 3, rgb);

                for (int ii = 0; ii < corner.length; ii++) {
                    for (int jj = 0; jj < corner[ii].length; jj++) {
                        rgb[ii][jj] = corner[ii][2 - jj];
                    }
                }
                g.drawCorner(indX + indW - 3, indY, rgb);

                for (int ii = 0; ii < corner.length; ii++) {
                    for (int jj = 0; jj < corner[ii].length; jj++) {
                        rgb[ii][jj] = corner[2 - ii][2 - jj];
                    }
                }
                g.drawCorner(indX + indW - 3, indY + indH - 3, rgb);

                Image dragIcon;
                // Drawn only when it fits inside the frame, and centred for a 20-pixel icon.
                if ((dragIcon = ResourceCache.getImage(24)) != null && dragIcon.getWidth() < indW && dragIcon.getHeight() < indH) {
                    g.drawImage(dragIcon, indX + (this.scaleH(this.viewWidth) - 20 >> 1), indY + (this.scaleX(this.viewHeight) - 20 >> 1), 20);
                }

                g.restore();
            }

            if (BrowserScreen2.showZoomIcons && (!InputQueue.isShowing() || InputQueue.getInstance().type != 1)) {
                this.styleWidth = this.styleHeight;
                // Image id is styleWidth - 78; drawn on full repaints (256, 64) or when its box is
                // on screen.
                if (this.needsRepaint() && (this.styleWidth != 104 && this.styleWidth != -1)) {
                    int[] boxRect = this.zoomIconBounds();
                    if (StringUtil.hasFlag(state, 256) || StringUtil.hasFlag(state, 64)
                            || BrowserScreen2.getInstance().isVisible(boxRect[0], boxRect[1], boxRect[2], boxRect[3])) {
                        g.drawImage(ResourceCache.getImage(this.styleWidth - 78), boxRect[0], boxRect[1], 20);
                    }
                }
            }
        }

        g.setOrigin(savedX, savedY);
        g.restore();
    }

    public final void paintBorder(Graphics2 g) {
        if (StringUtil.hasFlag(this.renderFlags, 8)) {
            return;
        }
        int x = BrowserScreen2.getInstance().getWidth() - 3 - 1;
        short height = this.viewHeight;
        // Total is the content height, or the view height when fillsViewport and the content is
        // shorter.
        int total = this.contentHeight < height && this.fillsViewport() ? (int) height : this.contentHeight;
        int position = this.viewY;
        // In link mode the bar follows the overview: position baseY × scale / 256 and the scaled
        // height.
        if (this.isLinkMode()) {
            position = this.baseY * this.scale >> 8;
            total = this.scaleX(this.contentHeight);
        }
        paintScrollBar(g, x, 0, 3, height, total, height, position, Settings.colors[57], 0);

        // Horizontal bar only for a page wider than the view and outside link mode.
        if (this.contentWidth > this.viewWidth && !this.isLinkMode()) {
            paintScrollBar(g, 0, 0 + this.viewHeight - 3, this.viewWidth, 3, this.contentWidth, this.viewWidth, this.viewX, Settings.colors[57], 1);
        }
    }

    public static int paintScrollBar(Graphics2 g, int x, int y, int w, int h, int total, int visible, int position, int color, int orientation) {
        // Nothing is drawn, and 0 returned, when w ≤ 0 or the content fits.
        if (w > 0 && total >= visible) {
            // Example: track 300, total 1200, visible 300 gives thumb 75 (at least 10); position
            // 450 gives offset 450 × 225 / 900 = 112.
            int thumb = Math.max(10, visible * (orientation == 0 ? h : w) / total);
            int offset = position * ((orientation == 0 ? h : w) - thumb) / (total - visible == 0 ? 1 : total - visible);
            int barX = x;
            y++;
            int barW = 0;
            int barH = 0;
            if (orientation == 0) {
                y += offset;
                barW = w;
                // A vertical thumb filling the whole track draws nothing.
                if ((barH = total == thumb ? 0 : thumb) == 0) {
                    return 0;
                }
            } else if (orientation == 1) {
                barX = x + offset;
                barH = h;
                barW = total == thumb ? 0 : thumb;
            }

            // The bar's rectangle, caps included, is stored in BrowserScreen2 unless touch mode
            // has no active selection.
            if (!(Device.isTouchMode() && !SelectionController.getInstance().isActive())) {
                if (orientation == 0) {
                    if (BrowserScreen2.verticalBar == null) {
                        BrowserScreen2.verticalBar = new int[4];
                    }
                    BrowserScreen2.verticalBar[0] = barX;
                    BrowserScreen2.verticalBar[1] = y - 1;
                    BrowserScreen2.verticalBar[2] = barW;
                    BrowserScreen2.verticalBar[3] = barH + 2;
                } else if (orientation == 1) {
                    if (BrowserScreen2.horizontalBar == null) {
                        BrowserScreen2.horizontalBar = new int[4];
                    }
                    BrowserScreen2.horizontalBar[0] = barX - 1;
                    BrowserScreen2.horizontalBar[1] = y;
                    BrowserScreen2.horizontalBar[2] = barW + 2;
                    BrowserScreen2.horizontalBar[3] = barH;
                }
            }

            int[] pattern = new int[9];
            int brightColor = Settings.colors[61] | 0x7f000000;
            int darkColor = color | 0x7f000000;
            int phase = 0;
            // 3 × 3 tile at half alpha: vertical bars get a dark middle column, horizontal bars a
            // dark middle row.
            for (int i = 0; i < pattern.length; i++) {
                if (orientation == 0) {
                    pattern[i] = phase != 0 && phase != 2 ? darkColor : brightColor;
                    if (phase == 2) {
                        phase = 0;
                    } else {
                        phase++;
                    }
                } else if (orientation == 1) {
                    pattern[i] = i >= 3 && i < pattern.length - 3 ? darkColor : brightColor;
                }
            }

            g.save();
            g.save();
            g.clipRect(barX, y, barW, barH);
            for (int px = barX; px < barX + barW; px += 3) {
                for (int py = y; py < y + barH; py += 3) {
                    g.drawRgb(pattern, 3, px, py, 3, 3);
                }
            }

            int[] cap = new int[3];
            // End caps one pixel thick: bright in the middle, faint (alpha 0x30) at the sides.
            for (int i = 0; i < cap.length; i++) {
                cap[i] = i == 1 ? brightColor : Settings.colors[61] | 0x30000000;
            }

            if (orientation == 0) {
                g.drawRgb(cap, 3, barX, y - 1, 3, 1);
                g.drawRgb(cap, 3, barX, y + barH, 3, 1);
                BrowserScreen2.getInstance().paintBackground(g, barX, y - 1, 3, barH + 2);
            } else {
                g.drawRgb(cap, 1, barX - 1, y, 1, 3);
                g.drawRgb(cap, 1, barX + barW, y, 1, 3);
                BrowserScreen2.getInstance().paintBackground(g, barX - 1, y, barW + 2, 3);
            }
            g.restore();
            g.restore();
            return thumb;
        }
        return 0;
    }

    // ---------------------------------------------------------------- state read by the navigation and layout code

    /** Anchor point of anchor navigation (NavigationController.scrollPanelBy) and its reference point. */
    public short anchorX = 0;
    public int anchorY = 0;
    public int anchorXBase = 0;
    public int anchorYBase = 0;

    /** Pending activation code left by the navigation code (100, 101, 104), 0 when none. */
    public int action = 0;

    /** Fragment name sent with the page's requests. */
    public String anchor = null;

    /** Drag state armed by a downward move while paging. */
    public int dragFlag = 0;

    /** Item under the pointer, -1 when none. */
    public int hoverIndex = -1;

    /** Page mode read by anchor navigation: 1 scrolls the kind-23 item under the anchor into view. */
    public byte frameMode = 0;

    /** Frame pages of a frame set, null when the page has none. */
    public Vector frames = null;

    /** Focus request kept while the page is locked: node, index and mode (-1 none), and its result. */
    public int lockCount = 0;
    public int pendingMode = -1;
    public LayoutNode pendingNode = null;
    public int pendingIndex = -1;
    public LayoutNode resultNode = null;
    public int resultIndex = -1;

    /** Top of the paged content window and its height; a height of 0 means the page is not paged. */
    public int minTop = 0;
    public int pageWindow = 0;

    /** Layout scratch: the items of the line being filled, the text segments of one record, line break result. */
    public Vector lineItems = new Vector();
    public Vector lineSegments = new Vector();
    public int[] breakResult = new int[3];

    /** Photo data of the page's photo fields (photo://UC_Photo_n.png indexes it). */
    public Vector photos = null;

    /** Page events from the parser: Item2 entries and "type|content" strings. */
    public Vector events = null;

    /** True once the page has started to release its content. */
    public final boolean isBusy() {
        // Any of the one-shot lock bits: prune, release or releaseAll.
        return lockFlags != 0;
    }

    /** Plain pages get no box decorations (the same flag gives the root its narrow padding). */
    public final boolean isPlainMode() {
        return hasUpdateFlag(11);
    }

    public final boolean hasPagedContent() {
        return pageWindow > 0;
    }

    public final boolean isScrollable() {
        return hasPagedContent();
    }

    /** Height of the paged window for a view height. */
    public final int scrollExtent(short height) {
        // Example: no paged window and height 300 give 300.
        return Math.max(pageWindow, height);
    }

    /** Space kept below the paged window. */
    public final int getPad(short height) {
        // Example: 300 gives 37.
        return height >> 3;
    }

    /** Focus moves wrap around on list pages. */
    public final boolean canWrap() {
        return isAltFocus();
    }

    public final boolean hasFrames() {
        return frames != null && frames.size() > 0;
    }

    /**
     * A page built from the proxy's packets (context 1): its links and forms go back through the
     * proxy (open mode 0) with the page-wide changed fields; direct pages' links stay direct.
     */
    public final boolean isDirectOnly() {
        return isAltFocus();
    }

    /** A WML deck: go requests send the postfields (kind 18) only, and variables are refreshed. */
    public final boolean isRawMode() {
        return isFocusMode4();
    }

    /** Vertical scroll offset moved by delta, kept inside the content. */
    public final int clampScroll(int delta) {
        // Example: content 1000, view 300, offset 650 + 100 gives 700; content shorter than the
        // view gives 0.
        return Math.max(0, Math.min(offsetY + delta, contentHeight - viewHeight));
    }

    /** Alignment (keyword id) for the next pushed style, -1 when none. */
    private int pendingAlign = -1;

    /** The next item is centred. */
    public final void alignCenter() {
        // pushStyleScaled takes the pending alignment with its next non-null style.
        pendingAlign = 8;
    }

    /** The next item is aligned right. */
    public final void alignRight() {
        pendingAlign = 57;
    }

    /** Index of the last child pushed into the current node. */
    public final int elementIndex() {
        // -1 with no open node.
        return currentNode == null ? -1 : currentNode.childCount - 1;
    }

    /** Loading stage ([0]: 0 none, 2 receiving) and a progress mark ([1]). */
    public int[] loadState = new int[2];

    public final void setStage(int stage) {
        loadState[0] = stage;
    }

    /** Loading has ended: the stage goes back to none. */
    public final void stopLoading() {
        loadState[0] = 0;
    }

    /** True once a build has finished (endLayout sets update flag 2). */
    public final boolean isLoaded() {
        return hasUpdateFlag(2);
    }

    /** True while the page is being built. */
    public final boolean isLoading() {
        return StringUtil.hasFlag(deadline, 32);
    }

    /** Drops the built content and starts building the page again (a layout pass is open; endLayoutPass ends it). */
    public final void clearContent() {
        // resetAll clears the build mark, reinit recreates the tables, then beginLayout can open
        // the build.
        resetAll();
        reinit();
        layoutPass();
    }

    public final void setScrollX(int x) {
        offsetX = (short) x;
    }

    public final void setScrollY(int y) {
        offsetY = y;
    }

    /** x of the page in its tab's content area (TouchHandler's hit rectangle): BrowserTab paints it at 0. */
    public static int getScreenWidth() {
        return 0;
    }

    /** y of the page in its tab's content area (below contentY): 0. */
    public static int getScreenHeight() {
        return 0;
    }

    /** Starts a paint of the root: no anchor is open. */
    public final void prepareRoot(LayoutNode root) {
        drawFlags = 0;
    }

    /** Kinds without an extent of their own: links, form records, values and marks. */
    public static boolean isNonSizedType(byte kind) {
        return kind == 14 || kind == 15 || kind == 16 || kind == 18 || kind == 22 || kind == 23 || kind == 26
                || kind == 27 || kind == 30;
    }

    /** Closes an open link and every open node, so a page whose parse stopped early is complete. */
    public final void finishParse() {
        // closeTag runs first, because it writes into the current node.
        closeTag();
        while (currentNode != null) {
            popNode();
        }
    }

    // ---------------------------------------------------------------- tab, frame bar, pointer and loading state (BrowserTab, TouchHandler, PageLoader)

    /** Frame set kind: 1 for a frame set whose frames are shown by the frame bar; bit 8 marks a choice list page. */
    public byte frameType = 0;

    /** Selected frame of a frame set, and the frame shown in the first cell of the frame bar. */
    public byte frameIndex = 0;
    public byte firstVisibleFrame = 0;

    /** 1 while the frame bar has the focus, 0 while the frame page has it. */
    public byte frameBarFocus = 0;

    /** Frame bar cells; a frame set with more frames scrolls its bar. */
    private static final int FRAME_CELLS = 5;

    /** "sleep and jump" requests (delay;url) waiting to be opened, oldest first. */
    public Vector pendingUrls = null;

    /** Top of the zoomed-out (overview) window, moved by touch drags; baseY follows it when painting. */
    public int pageScrollY = 0;

    /** Scroll position kept while the page is left; savedScrollY -1 means none is kept. */
    public short savedScrollX = 0;
    public int savedScrollY = -1;

    /** Page events posted while loading (bit n for event n): 0 loading ended, 1 content released, 2 content packet, 19 timer. */
    public int stateFlags = 0;

    /** Record index (NavigationController.findOrAddRecord) of the page's favicon, -1 when none. */
    public short faviconId = -1;

    /** The page address as bytes: relative hrefs of the page resolve against it. */
    public byte[] baseHref = null;

    /** A negative id keeps the page out of a tab's history. */
    public int pageId = 0;

    /** Page that "forward" opens when the tab has no later history item. */
    public HtmlPage nextPage = null;

    /** Release point of the last touch that hit an item (page coordinates). */
    public short lastX = 0;
    public int lastY = 0;

    /** Pointer size in pixels (anchor navigation). */
    private static final int POINTER_SIZE = 12;

    /** Called when the page becomes the tab's current page: hover state is dropped and painting starts afresh. */
    public final void onSelected() {
        // The hover is dropped and pageOffset is bumped.
        this.hoverIndex = -1;
        this.pageOffset++;
    }

    /** Called once the page is shown: a focused item outside the view is scrolled into it. */
    public final void onShown() {
        if (this.selectedNode != null && this.selectionBase >= 0 && !this.isVisibleAt(this.selectedNode, this.selectionBase)) {
            // Scrolls so the item's top is at the top of the view and keeps x.
            int[] rect = this.getPositionAt(this.selectedNode, this.selectionBase);
            this.pageEntries.scrollTo(this.offsetX, rect[1]);
        }
    }

    /** A page whose content and address were released cannot be shown again; tab navigation skips it. */
    public final boolean isSkipped() {
        return StringUtil.hasFlag(this.lockFlags, 4);
    }

    /** Pointer (anchor point) navigation is on: direction keys move the pointer instead of the focus. */
    public final boolean hasSelection() {
        return Settings.cursorMode == 1;
    }

    /** Page area to repaint for the pointer: where it was last painted and where it is now. */
    public final int[] getSelectionBounds() {
        // Example: cursor (10, 20), anchor (30, 25) gives {9, 19, 34, 19}.
        int x = Math.min(this.cursorX, this.anchorX) - 1;
        int y = Math.min(this.cursorY, this.anchorY) - 1;
        return new int[]{x, y, Math.abs(this.cursorX - this.anchorX) + POINTER_SIZE + 2,
                Math.abs(this.cursorY - this.anchorY) + POINTER_SIZE + 2};
    }

    /** Paints the pointer at the anchor point while pointer navigation is on (view coordinates). */
    public final void paintCursor(Graphics2 g) {
        if (!this.hasSelection()) {
            return;
        }
        // The point is given in page coordinates and drawn relative to the view.
        int x = this.anchorX - this.viewX;
        int y = this.anchorY - this.viewY;
        g.setColor(0xffffff);
        // White fill: row i is i/2 pixels wide over 12 rows; a black left edge and two diagonals
        // outline it.
        for (int i = 0; i < POINTER_SIZE; i++) {
            g.drawLine(x, y + i, x + (i >> 1), y + i);
        }
        g.setColor(0);
        g.drawLine(x, y, x, y + POINTER_SIZE - 1);
        g.drawLine(x, y, x + (POINTER_SIZE >> 1), y + (POINTER_SIZE >> 1) + 1);
        g.drawLine(x, y + POINTER_SIZE - 1, x + (POINTER_SIZE >> 1), y + (POINTER_SIZE >> 1) + 1);
    }

    /** When the focus did not move (force), scrolls one text line in direction; 112 when the view moved. */
    public final int scrollLine(boolean force, int direction) {
        if (!force) {
            return 0;
        }
        // One line is the font height + 2.
        return this.pageEntries.scrollView(0, direction * (StringUtil.fontHeight(this.borderStyle) + 2), false, true) ? 112 : 0;
    }

    /** One zoom step on a scaled page (direction 1 in, -1 out), between fit-to-width and full size. */
    public final boolean zoomStep(int direction) {
        if (this.contentWidth <= 0) {
            return false;
        }
        // Steps of 32 between fit-to-width and 255: with fit 64, zooming in goes 64, 96, ... up to
        // 255, and at a limit nothing changes and false is returned.
        int fit = 256 * this.viewWidth / this.contentWidth;
        int level = Math.max(fit, Math.min(255, this.scale + direction * 32));
        if (level == this.scale) {
            return false;
        }
        this.scale = (short) level;
        this.zoomLevel = (short) level;
        this.contentHeight = Math.max(this.contentHeight, this.unscaleY(this.viewHeight));
        this.pageOffset++;
        return true;
    }

    /** Pointer position: reset to 0 it is moved back to the view centre by the next pointer key. */
    public final void setFocusX(int x) {
        this.anchorX = (short) x;
    }

    public final void setFocusY(int y) {
        this.anchorY = y;
    }

    /** Whether the content is larger than the view along an axis of mask (1 horizontal, 2 vertical). */
    public final boolean canScroll(int mask) {
        // Mask 3 checks both axes.
        return StringUtil.hasFlag(mask, 1) && this.canScrollX() || StringUtil.hasFlag(mask, 2) && this.canScrollY();
    }

    public final boolean canScrollX() {
        return this.contentWidth > this.viewWidth;
    }

    public final boolean canScrollY() {
        return this.contentHeight > this.viewHeight;
    }

    /** Ends a move of the zoomed-out overview: the page zooms back in at the new position. */
    public final void commit() {
        // Only from the overview.
        if (!this.isAltMode()) {
            this.toggleScaling();
        }
    }

    /**
     * Pages kept in memory (update flag 9) are not left by a swipe; a panel's page (bookmarks, downloads)
     * is not pinned, so that a long press on a row opens the panel's row menu (BrowserTab.openMenuAt).
     */
    public final boolean isPinned() {
        // Flag 9 pins the page unless a menu view is attached.
        return this.hasUpdateFlag(9) && this.menuView == null;
    }

    /** The frame bar scrolls when the frame set has more frames than it has cells. */
    public final boolean isFrameBarScrollable() {
        // Example: 6 frames in 5 cells scroll.
        return this.frames != null && this.frames.size() > FRAME_CELLS;
    }

    /** No context menu while the page is being built. */
    public final boolean isMenuDisabled() {
        return this.isLoading();
    }

    /** The focused image (or the image of the focused link) has its data, so it can be saved. */
    public final boolean canSaveImage() {
        return this.getImageData() != null;
    }

    /** An image view page (BrowserScreen2.setPageImage: image mode 3): its only link record is the image. */
    public final boolean isImagePage() {
        return this.imageExtensions == 3;
    }

    /**
     * Data of the image shown: the image of an image view page, else the focused image (or the image of
     * the focused link); null when no such image data is loaded.
     */
    public final byte[] getImageData() {
        if (this.isImagePage()) {
            // Image page: record 0's data, when contentList has an entry.
            return this.contentList.size() > 0 ? this.pageEntries.getBytes(0) : null;
        }
        if (this.selectedNode == null || this.selectionBase < 0) {
            return null;
        }
        // Otherwise the first run of the focus must be an image (kind 3 or 17); its record id
        // selects the data.
        Vector runs = this.collectRuns(this.selectedNode, this.selectionBase);
        if (runs == null || runs.size() == 0) {
            return null;
        }
        byte[] rec = (byte[]) ((Object[]) runs.elementAt(0))[0];
        return isInlineTagB(rec[0]) ? this.pageEntries.getBytes(LayoutNode.readRef(rec, rec[0] == 3 ? EMPTY_KEY : FORM_KEY, 0)) : null;
    }

    /**
     * What BrowserTab.paintItems still moves the origin by before it copies the page buffer to the
     * screen: nothing, as BrowserTab.paint has already moved it to the tab's content area (the
     * frame and cursor are drawn there too).
     */
    public static int getOffsetX() {
        return 0;
    }

    public static int getOffsetY() {
        return 0;
    }

    /** Records page event n in stateFlags. */
    public final void postEvent(int event) {
        // Bit n of stateFlags; isPending reads it.
        this.stateFlags |= 1 << event;
    }

    /** Queues a "sleep and jump" request (delay;url); the tab opens it through t:slp:. */
    public final void scheduleJump(String request) {
        // The queue is created on first use.
        if (this.pendingUrls == null) {
            this.pendingUrls = new Vector();
        }
        this.pendingUrls.addElement(request);
    }

    /** Page flag 32: the page is being added to, not rebuilt; BookmarkScreen.paint neither clears nor ends it. */
    public final void beginUpdate() {
        this.pageFlags |= 32;
    }

    public final void endUpdate() {
        this.pageFlags &= ~32;
    }

    /** Marks a form page: its fields are drawn, editable and submitted (render flags 1, 2 and 4). */
    public final void beginForm() {
        // Sets bits 1, 2 and 4 of renderFlags.
        this.renderFlags |= 7;
    }

    /** Lays the whole page out again at its content width. */
    public final void layout() {
        if (this.iconOffset != null) {
            // Full relayout at the content width; the height only grows.
            this.iconOffset.invalidate();
            this.iconOffset.layout(this.contentWidth, 0, this);
            this.contentHeight = Math.max(this.contentHeight, LayoutNode.parentHeightRef(this.iconOffset, this));
            this.pageOffset++;
        }
    }

    /** Scrolls to (x, y), kept inside the content. */
    public final void setScroll(int x, int y) {
        this.pageEntries.scrollTo(x, y);
    }

    /** The page has style rules, so image sizes come from the styles (properties 42 and 43). */
    public final boolean hasInlineSize() {
        // True once any style is registered.
        return this.textMetrics != null && this.textMetrics.size() > 0;
    }

    // ---------------------------------------------------------------- request, soft keys and input state (BrowserScreen2)

    /** How the page was requested (Cancelable mode): 0 through the proxy, 1 direct (WAP direct), 3 service request. */
    public int mode = 0;

    /** The request that loads into this page (Cancelable), cancelled when a secure page is left; null when none. */
    public Cancelable loader = null;

    public final int getFlags() {
        return this.mode;
    }

    public final void setFlagValue(int requestMode) {
        this.mode = requestMode;
    }

    /** Loaded directly from the site rather than through the proxy. */
    public final boolean isWapDirect() {
        return this.mode == 1;
    }

    /** True while page event n (see postEvent) has not been posted; event 0 is the end of loading. */
    public final boolean isPending(int event) {
        // True while bit n of stateFlags is clear.
        return !StringUtil.hasFlag(this.stateFlags, 1 << event);
    }

    /**
     * Link records of the page's two soft-key actions; when both are set, the page behind cancelCommand
     * is requested ahead (BrowserScreen2.openLinkedPage) and cached in the tab.
     */
    public byte[] doneCommand = null;
    public byte[] cancelCommand = null;

    /** The select field (by name) whose option list is shown, and the option picked from it (BrowserScreen2 action 107). */
    public String optionName = null;
    public int optionIndex = -1;

    /** The focused item is a text field (kind 7) or text area (kind 8). */
    public final boolean hasInput() {
        // Kinds 7 and 8.
        byte[] rec = this.getSelectedTag();
        return rec != null && (rec[0] == 7 || rec[0] == 8);
    }

    /** The focused field is in view and not disabled (flag 1 of attribute 22), so it can be edited now. */
    public final boolean isInputActive() {
        byte[] rec = this.getSelectedTag();
        // Reads the flags slot (22) of the focused record.
        return rec != null && this.isVisibleAt(this.selectedNode, this.selectionBase)
                && !StringUtil.hasFlag(LayoutNode.readAttribute(rec, 22), 1);
    }

    /** A choice list page opened over a page (frame type bit 8): its right soft key cancels it. */
    public final boolean isSubPage() {
        return StringUtil.hasFlag(this.frameType, 8);
    }

    /** Build time of the page in milliseconds: from the start of its last build to its end. */
    private long buildStart = 0;
    private int loadTime = 0;

    public final int getLoadTime() {
        return this.loadTime;
    }

    /** Address of the page before this one in its tab's history (the page it was opened from); null when none. */
    public final String getReferrer() {
        if (this.attrs == null) {
            return null;
        }
        // An index of 0 or below gives null.
        int index = this.attrs.indexOf(this);
        if (index <= 0) {
            return null;
        }
        return ((HtmlPage) this.attrs.items.elementAt(index - 1)).url;
    }
}
