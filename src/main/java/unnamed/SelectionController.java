/*
 * Text selection for a browser page. A single instance keeps two caret positions, anchor and
 * focus, inside the page's layout records. It moves them by keys, pointer drags or an auto-scroll
 * loop, collects the records between them, paints the carets and turns the range into a string.
 * Keys, pointer events and soft-key commands all pass through handleInput, which switches on a
 * state byte: 0 inactive, 1 placing the anchor, 2 moving the focus, 3 moving the anchor. After a
 * handle moves, updateSelection rebuilds selectedSegments and selectedCount, which
 * getSelectedText, containsSegment and getSelectionRange read; paint snapshots the handles into
 * marker slots that later rebuilds and repaints compare against. A worker running runAutoScroll
 * shares needsRedraw, threadWaiting, touchY and pendingPosition with the drag path and is woken by
 * notify on this object.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Only one instance exists, built eagerly in a static field. The private constructor reads the
 * screen singleton and the handle image, so both must be usable when the class is first touched.
 */
public final class SelectionController {

    // Selection state
    private Object[] anchorPosition = null;
    /**
     * Positions have the form {LayoutNode, int[]{record offset, caret index}}. The offset picks a
     * record of the node. The caret index is the character after which the caret stands, with -1
     * meaning before the first character, or the left edge of a non-text record. A position whose
     * node slot is null counts as empty.
     */
    private Object[] focusPosition = null;
    /**
     * The markers hold copies of anchor and focus taken by paint. updateSelection rebuilds only
     * when a handle differs from its marker, and collectDirtyRects uses the markers as the last
     * painted place.
     */
    private Object[] anchorMarker = null;
    private Object[] focusMarker = null;
    /**
     * Records covered by the selection, in traversal order, including line-break and other
     * non-text records. The list is created when selection starts and set to null by reset, so
     * readers must check for null.
     */
    private Vector selectedSegments = null;
    /**
     * Characters counted by updateSelection: the selected characters of text records plus one for
     * each line-break record added. The total is compared against maxSelectedSize.
     */
    private int selectedCount = 0;

    // Interaction state
    private byte state = 0;
    /**
     * When set as selection starts, the anchor is left for the following pointer press instead of
     * being placed in the viewport. handleInput clears it after every handled event.
     */
    public boolean touchActive = false;

    // Handle dimensions (cached from images)
    private byte handleWidth = 16;
    /**
     * Handle image sizes stay at 16 until the constructor reads the image. containsPoint uses them
     * for the touch hit box and getHandleRect for repaint areas.
     */
    private byte handleHeight = 16;
    private byte endHandleWidth = 16;
    private byte endHandleHeight = 16;

    // References
    private BrowserScreen2 canvas = null;
    /**
     * Static initializers run in textual order, so scrollZoneHeight further down is still 0 while
     * this constructor runs; the constructor does not read it.
     */
    private static final SelectionController instance = new SelectionController();

    // Canned commands
    private Command2 pressCommand = new Command2(ResourceCache.getString(334), (short)-1);
    /**
     * pressCommand is the left soft key while the anchor is placed by keys. menuCommand replaces
     * it once characters are counted and the limit holds. wakeCommand, the right soft key
     * throughout, ends selection in handleCommand.
     */
    private Command2 menuCommand = new Command2(ResourceCache.getString(335), (short)-1);
    private Command2 wakeCommand = new Command2(ResourceCache.getString(322), (short)-1);

    /**
     * States are 0 inactive, 1 placing the anchor, 2 moving the focus handle and 3 moving the
     * anchor handle; only the first has a named constant.
     */
    private static final byte STATE_INACTIVE = 0;

    /**
     * Set when selection starts: pressCommand for a key-started session and null for a
     * touch-started one. defaultCommand is set to wakeCommand at the same point.
     */
    public Command2 currentCommand = null;
    public Command2 defaultCommand = null;

    /**
     * These flags record which handle the current press landed on. A drag moves a handle only
     * while its flag is set, and onRelease and reset clear both.
     */
    private boolean startHandleHit = false;
    private boolean endHandleHit = false;

    /**
     * This is the auto-scroll request. scrollAndSelect sets it when the pointer is in a
     * screen-edge zone, and runAutoScroll waits on this object while it is false.
     */
    public boolean needsRedraw = false;
    /**
     * The worker sets this just before it waits, and notify is only sent when it is set.
     */
    private boolean threadWaiting = false;
    /**
     * scrollAndSelect starts this thread, creating a new one only when none exists or the last one
     * is no longer alive.
     */
    private Worker scrollThread = null;

    /**
     * Last pointer coordinates from a press, drag or release. The auto-scroll loop moves touchY by
     * one text line per step, so each step searches a new row.
     */
    private int touchX = 0, touchY = 0;

    /**
     * This is the handle array itself (anchorPosition or focusPosition), not a copy, so
     * auto-scroll moves the live handle.
     */
    private Object[] pendingPosition = null;

    // Scroll zone height (pixels at screen edge that trigger auto-scroll)
    private static final int scrollZoneHeight = BrowserScreen2.getInstance().getHeight() / 5;

    /**
     * Read by isPointerAtTop and isPointerAtBottom to decide whether a drag hands over to
     * auto-scroll.
     */
    public static int pointerX = 0, pointerY = 0;

    // Selection size limits
    private int maxSelectedSize = Integer.MAX_VALUE;
    /**
     * Set when updateSelection finds the count over the limit. It hides the menu soft key, makes
     * extendSelection refuse growing moves and ends the auto-scroll loop.
     */
    private boolean limitReached = false;
    // Number of space records written by getSelectedText
    public int spaceCount = 0;
    // Set while a handle drag is in progress
    private boolean hasMoved = false;

    // ---- Private constructor ----

    private SelectionController() {
        this.canvas = BrowserScreen2.getInstance();
        // Both handle sizes come from image 53. When that image is absent the 16-pixel defaults
        // stay.
        Image img = ResourceCache.getImage(53);
        if (img != null) {
            this.handleWidth = (byte)img.getWidth();
            this.handleHeight = (byte)img.getHeight();
        }
        Image img2 = ResourceCache.getImage(53);
        if (img2 != null) {
            this.endHandleWidth = (byte)img2.getWidth();
            this.endHandleHeight = (byte)img2.getHeight();
        }
        createKeyMap();
    }

    // =====================================================================
    //  Static Position Utilities (Object[]{LayoutNode, int[]{offset, line}})
    // =====================================================================

    private static Object[] newPosition() {
        // A fresh empty position: null node, with offset and caret both -1.
        return new Object[]{ null, new int[]{ -1, -1 } };
    }

    /**
     * Allocates new arrays, so later writes to either position do not affect the other.
     */
    private static Object[] copyPosition(Object[] pos) {
        Object[] copy = newPosition();
        setPosition(copy, pos);
        return copy;
    }

    /**
     * Copies values into dest's own int array. dest must still hold that array, so a slot emptied
     * by clearSlot cannot be a target.
     */
    private static void setPosition(Object[] dest, Object[] src) {
        setSlot(dest, getNode(src), getOffset(src), getLine(src));
    }

    private static void setSlot(Object[] pos, LayoutNode node, int offset, int line) {
        pos[0] = node;
        setOffset(pos, offset);
        setLine(pos, line);
    }

    private static void setOffset(Object[] dest, int value) {
        ((int[])dest[1])[0] = value;
    }

    private static void setLine(Object[] dest, int value) {
        ((int[])dest[1])[1] = value;
    }

    /**
     * getOffset and getLine return -1 for a null or cleared position, the same value as a caret
     * before the first character.
     */
    private static int getOffset(Object[] pos) {
        if (pos != null && pos[1] != null) {
            return ((int[])pos[1])[0];
        }
        return -1;
    }

    private static int getLine(Object[] pos) {
        if (pos != null && pos[1] != null) {
            return ((int[])pos[1])[1];
        }
        return -1;
    }

    private static LayoutNode getNode(Object[] pos) {
        if (pos == null) return null;
        return (LayoutNode)pos[0];
    }

    /**
     * Empty means no node. A null array is also empty, since getNode returns null for it.
     */
    private static boolean isEmpty(Object[] pos) {
        return getNode(pos) == null;
    }

    /**
     * Compares the record only, ignoring the caret index; true means both positions lie in the
     * same record.
     */
    private static boolean isSamePosition(Object[] pos1, Object[] pos2) {
        return getNode(pos1) == getNode(pos2) &&
               getOffset(pos1) == getOffset(pos2);
    }

    /**
     * Full comparison including the caret index. Two null arrays count as different, so
     * updateSelection rebuilds while a marker is absent.
     */
    private static boolean isSameRange(Object[] pos1, Object[] pos2) {
        if (pos1 != null && pos2 != null &&
            getNode(pos1) == getNode(pos2) &&
            getOffset(pos1) == getOffset(pos2) &&
            getLine(pos1) == getLine(pos2)) {
            return true;
        }
        return false;
    }

    private static boolean isAt(Object[] pos, LayoutNode node, int offset) {
        return getNode(pos) == node && getOffset(pos) == offset;
    }

    /**
     * Compares by reference with the record found at the position, so it matches only the
     * identical array.
     */
    private static boolean holdsSegment(Object[] pos, byte[] segment) {
        return HtmlPage.getTagAt(getNode(pos), getOffset(pos)) == segment;
    }

    // =====================================================================
    //  Segment Helpers
    // =====================================================================

    private static int getSegmentStart(Object[] pos) {
        // Returns the record's first byte, its type, which updateSelection uses as a bit number in
        // its traversal mask.
        return HtmlPage.getTagAt(getNode(pos), getOffset(pos))[0];
    }

    // =====================================================================
    //  Lifecycle
    // =====================================================================

    public static SelectionController getInstance() {
        return instance;
    }

    /**
     * Start text selection mode. Resets state and enters anchor positioning.
     */
    public final void start() {
        // Command 0 only acts in state 0. When selection is already active the selection itself
        // stays as it is, and only the size limit below is recomputed.
        handleKey(-1, 0, 0);
        // Set max selection size based on memory
        BrowserScreen2.getInstance();
        int limit = BrowserScreen2.getMemoryLimit();
        // On limited devices at most 2048 characters may be selected; otherwise the screen's
        // memory-based limit applies as is.
        this.maxSelectedSize = Device.isLimited() ?
            Math.min(2048, limit) : limit;
    }

    /**
     * Stop text selection mode. Resets all state.
     */
    public final void stop() {
        // Command 1 runs reset inside handleInput whatever the state.
        if (isActive()) {
            handleKey(-1, 0, 1);
        }
        this.needsRedraw = false;
        // Wakes a waiting auto-scroll worker so that, after its sleep, it sees state 0 and
        // returns.
        if (this.threadWaiting) {
            synchronized (this) { this.notify(); }
        }
    }

    /**
     * Check if text selection is currently active.
     */
    public final boolean isActive() {
        return this.state != STATE_INACTIVE;
    }

    /**
     * Ends selection mode when it is on, otherwise starts it.
     */
    public final void toggle() {
        if (isActive()) {
            stop();
        } else {
            start();
        }
    }

    /**
     * Extract selected text and end selection mode.
     */
    public final String getSelectedText() {
        // Always ends selection mode, whatever the result. Returns null when inactive, when both
        // handles stand on the same caret, or when no records are listed.
        String result = null;
        if (isActive()) {
            this.spaceCount = 0;

            BrowserTab tab = canvas.currentPage();
            HtmlPage currentPage = tab.getCurrentItem();
            StringBuffer sbuffer = new StringBuffer();

            if (!isSameRange(this.anchorPosition, this.focusPosition)) {
                if (isSamePosition(this.anchorPosition, this.focusPosition)) {
                    byte[] segment = HtmlPage.getTagAt(getNode(this.anchorPosition), getOffset(this.anchorPosition));
                    int selStart = Math.min(getLine(this.anchorPosition), getLine(this.focusPosition)) + 1;
                    int selEnd = Math.max(getLine(this.anchorPosition), getLine(this.focusPosition));
                    // Both handles are in one record, so this takes characters from the lower
                    // caret + 1 through the higher caret. Example: carets 2 and 5 in "selection"
                    // give substring(3, 6) = "ect". Math.max keeps the end from dropping below the
                    // start.
                    sbuffer.append(LayoutNode.getText(segment, currentPage).substring(selStart, Math.max(selEnd + 1, selStart)));
                    result = sbuffer.toString();
                } else if (this.selectedSegments != null && this.selectedSegments.size() > 0) {
                    for (int k = 0; k < this.selectedSegments.size(); k++) {
                        byte[] segment = (byte[])this.selectedSegments.elementAt(k);
                        if (segment[0] == 0x1E) {      // space record
                            sbuffer.append(' ');
                            this.spaceCount++;
                            continue;
                        }
                        // These are the same break types addSegment keeps; each becomes one
                        // newline.
                        if (segment[0] == 2 || segment[0] == 1 || segment[0] == 12 ||
                            segment[0] == 0x14 || segment[0] == 0x13 || segment[0] == 0x15) {
                            sbuffer.append('\n');
                            continue;        // Start new line
                        }
                        if (HtmlPage.isTextTag(segment[0])) {
                            String text = LayoutNode.getText(segment, currentPage);
                            int selStart;
                            int selEnd;
                            // The first record is cut from just after the caret of whichever
                            // handle lies in it to its end; the last record from its start through
                            // that handle's caret. Example: caret 3 in a 10-character first record
                            // gives substring(4, 10), and caret 2 in the last gives substring(0,
                            // 3). These match the counts updateSelection makes.
                            if (k == 0) {
                                // Initial segment: include from the handle inside it
                                selStart = getLine(holdsSegment(this.anchorPosition, segment)
                                     ? this.anchorPosition : this.focusPosition) + 1;
                                selEnd = text.length() - 1;
                            } else if (k == this.selectedSegments.size() - 1) {
                                // Last segment: include up to the handle inside it
                                selStart = 0;
                                selEnd = getLine(holdsSegment(this.anchorPosition, segment)
                                     ? this.anchorPosition : this.focusPosition);
                            } else {
                                // Middle segment: include all
                                selStart = 0;
                                selEnd = text.length() - 1;
                            }
                            sbuffer.append(text.substring(selStart, Math.max(selEnd + 1, selStart)));
                        }
                    }
                    // trim drops leading and trailing spaces and newlines, but spaceCount still
                    // counts any space records that trim removed.
                    result = sbuffer.toString().trim();
                }
            }
        }
        String output = result;
        stop();
        return output;
    }

    // =====================================================================
    //  Navigation
    // =====================================================================

    /**
     * Compute the pixel rectangle { x, y, height } of a cursor position.
     * Accounts for word wrapping within text segments.
     */
    private static int[] computeBounds(Object[] pos, HtmlPage page) {
        // Returns {x, y, height} in the coordinates page positions use, or null when no record
        // exists at the position. For text, x is the right end of the characters up to and
        // including the caret index.
        int[] bounds = null;
        LayoutNode node = getNode(pos);
        int offset = getOffset(pos);
        int line = getLine(pos);

        byte[] segment = HtmlPage.getTagAt(node, offset);
        if (segment != null) {
            bounds = new int[3];
            int x, y;

            if (HtmlPage.isTextTag(segment[0])) {
                String text = LayoutNode.getText(segment, page);
                int font = LayoutNode.fontOf(segment, page);
                short wrapStart = 0;
                int wrapIndex = 0;

                // Find the wrapped chunk holding the line position
                if (segment[0] == 0x20) {
                    // Word-run records (type 0x20) carry a list of wrap points in page.layout,
                    // reached through readRef. The loop picks the wrapped chunk, that is the line,
                    // the caret is on.
                    int markerIndex;
                    short[] resources = page != null && segment != null
                        ? (markerIndex = LayoutNode.readRef(segment, HtmlPage.TAG_PAIR, 1)) == -1 ? null
                            : (short[])page.layout.elementAt(markerIndex)
                        : null;
                    // Example with wrap points {5, 12}: caret 7 fails the first test (7 < 4 is
                    // false) and moves on to chunk 1 with wrapStart 5. It passes there (4 <= 7 <
                    // 11), so x is chunk 1's origin plus the width of characters 5..7. Caret 4
                    // also lands in chunk 1, with an empty width, at its left edge.
                    for (int i = 0; i < resources.length; i++) {
                        short wrapEnd = resources[i];
                        // The wrap points are chunk end indices. The loop picks the chunk the
                        // caret stands in: a caret after a chunk's last character stands at the
                        // start of the next chunk, on the line where that text is; a caret at -1
                        // stays in the first chunk, and one after the text in the last.
                        if (line == -1 || line >= wrapStart - 1 && line < wrapEnd - 1 || i == resources.length - 1) {
                            break;
                        }
                        wrapIndex++;
                        wrapStart = wrapEnd;
                    }
                    // A word run's height comes from the node's getYs for this record; other text
                    // uses the stored per-record height.
                    bounds[2] = node.getYs(offset, page)[0];
                } else {
                    bounds[2] = node.heightRefs[offset];
                }

                // Position cursor at wrapped chunk start + text width
                int width = StringUtil.stringWidth(font, text.substring(wrapStart, Math.max(line + 1, wrapStart)));
                // x is the chunk origin plus the width of the text from the chunk start through
                // the caret. Caret -1 in chunk 0 gives substring(0, 0), so the caret sits at the
                // chunk's left edge.
                int[] position = page.getPosition(node, offset, wrapIndex);
                x = position[0] + width;
                y = position[1];
            } else {
                // Non-text segment: use full dimensions
                int[] position = page.getPositionAt(node, offset);
                // A non-text record has two caret places: -1 at its left edge, and any other index
                // at its right edge (origin plus stored width).
                x = (line == -1) ? position[0] : (position[0] + node.widthRefs[offset]);
                y = position[1];
                bounds[2] = node.heightRefs[offset];
            }

            bounds[0] = x;
            bounds[1] = y;

            // Limit tall items to their bottom 20 pixels
            if (bounds[2] >= page.viewHeight) {
                // Records at least as tall as the view get a caret only over their last 20 pixels.
                // Example: height 500 in a 300-pixel view moves y down by 480 and sets the height
                // to 20.
                bounds[1] += bounds[2] - 20;
                bounds[2] = 20;
            }
        }
        return bounds;
    }

    /**
     * Position the selection anchor near the current scroll viewport.
     */
    private void adjustToView(HtmlPage currentPage) {
        // Tries three ways in turn to place the anchor. First, at the page's remembered record
        // when its run begins inside the viewport. Second, when that record yields no run but the
        // page has a selection in view, at the page's cursor. Otherwise, at the first record found
        // in the viewport with its top trimmed. Whichever succeeds, the page then scrolls to show
        // the anchor.
        Vector items = currentPage.collectRuns(currentPage.lastNode, currentPage.lastIndex);
        boolean found = false;
        int[] viewport = { currentPage.viewX, currentPage.viewY,
                          currentPage.viewWidth, currentPage.viewHeight };

        topCheck: {
            if (items != null && items.size() > 0) {
                // The top item is visible in viewport
                int[] pos = (int[])((Object[])items.elementAt(0))[1];
                // Each run item is {record, int[] position}. Only the first item's top-left corner
                // is tested against the viewport.
                if (StringUtil.inRect(pos[0], pos[1], viewport[0], viewport[1], viewport[2], viewport[3])) {
                    byte[] topSeg = HtmlPage.getTagAt(currentPage.lastNode, currentPage.lastIndex);
                    int cursorIdx = currentPage.lastIndex;

                    // For a 0x0E record the anchor moves forward to the first following record
                    // whose type bit is not in the mask. Meeting a 0x0F record first abandons this
                    // way and falls through to the viewport scan.
                    if (topSeg[0] == 0x0E) {
                        // Skip the following records whose types are in the mask
                        byte[] record;
                        long bit;
                        do {
                            if ((record = HtmlPage.getTagAt(currentPage.lastNode, ++cursorIdx))[0] == 0x0F) {
                                break topCheck;
                            }
                        } while (((bit = 1L << record[0]) & ~0x8fffecefddd06L) != bit);
                        setSlot(this.anchorPosition, currentPage.lastNode, cursorIdx, -1);
                        found = true;
                    } else {
                        setSlot(this.anchorPosition, currentPage.lastNode, cursorIdx, -1);
                        found = true;
                    }
                }
            } else if (currentPage.hasSelection() && StringUtil.inRect(currentPage.cursorX, currentPage.cursorY,
                             viewport[0], viewport[1], viewport[2], viewport[3])) {
                found = selectAt(currentPage, currentPage.cursorX, currentPage.cursorY);
            }
        }

        // The scan skips the top eighth of the view: y moves down by height/8 and the height
        // shrinks by the same amount, so the bottom edge stays. Example: view y 1000 and height
        // 320 give y 1040 and height 280, with the bottom still at 1320.
        if (!found) {
            // Inset viewport vertically by 1/8 of page height
            viewport[1] += currentPage.viewHeight >> 3;
            viewport[3] -= currentPage.viewHeight >> 3;

            // Scan for the first visible position in viewport
            LayoutNode[] startNode = new LayoutNode[1];
            int[] curPos = new int[1];
            int[] pageEnd = new int[2];
            startNode[0] = currentPage.iconOffset;
            curPos[0] = -1;
            Object[] foundPos;

            scan:
            while (true) {
                // findMatch advances the node and offset cursors it is handed to the next matching
                // record inside the rectangle. Once it returns null, foundPos is null and the
                // anchor is left unchanged.
                if (currentPage.pageEntries.findMatch(currentPage.iconOffset, -2533269673204999L,
                        viewport, startNode, curPos, 1) == null) {
                    foundPos = null;
                    break;
                }

                Vector row = currentPage.collectRuns(startNode[0], curPos[0]);
                if (row != null) {
                    int size = row.size();
                    int segmentIdx = -1;
                    short[] attributes = null;

                    for (int i = 0; i < size; i++) {
                        Object[] itemData = (Object[])row.elementAt(i);
                        byte[] segment = (byte[])itemData[0];
                        // segmentIdx counts consecutive word-run items of the row so that each
                        // maps to one wrap point; it resets on any other item.
                        if (segment[0] == 0x20 && segmentIdx == -1) {
                            segmentIdx = 0;
                            // Wrap points of the word run
                            int markerIndex = LayoutNode.readRef(segment, HtmlPage.TAG_PAIR, 1);
                            attributes = (short[])currentPage.layout.elementAt(markerIndex);
                        } else if (segment[0] == 0x20) {
                            segmentIdx++;
                        } else if (segmentIdx != -1) {
                            segmentIdx = -1;
                        }

                        // Compute segment bounds
                        int[] position = (int[])itemData[1];
                        pageEnd[0] = position[0];
                        pageEnd[1] = position[1];
                        int h = position[3];
                        // An item counts as visible when its top-left lies in the trimmed
                        // viewport, or when it reaches to or past the viewport's bottom edge.
                        boolean inView = (StringUtil.inRect(pageEnd[0], pageEnd[1],
                                           viewport[0], viewport[1], viewport[2], viewport[3]) ||
                                           pageEnd[1] + h >= viewport[1] + viewport[3]);
                        if (inView) {
                            short wordStart = -1;
                            // The caret index for a later chunk of a word run is the wrap point
                            // before that chunk. The first chunk and other records keep -1.
                            if (segment[0] == 0x20 && segmentIdx != 0) {
                                wordStart = attributes[segmentIdx - 1];
                            }
                            Object[] thisPos = newPosition();
                            setSlot(thisPos, startNode[0], curPos[0], wordStart);
                            foundPos = thisPos;
                            break scan;
                        }
                    }
                }
            }

            // isEmpty accepts null, so a scan that finds nothing simply leaves found false.
            if (!isEmpty(foundPos)) {
                setPosition(this.anchorPosition, foundPos);
                found = true;
            }
        }

        if (found) {
            scrollIntoView(currentPage, this.anchorPosition);
        }
    }

    /**
     * Move a handle in a navigation direction, one character or record at a time.
     */
    private void moveHandle(HtmlPage page, Object[] pos, int keyCode) {
        if (isEmpty(pos)) return;

        // Keys 1 and -2031 move backward vertically and 6 and -2032 forward vertically. Keys 2 and
        // -2033 move backward by one place, and any other key forward by one place. Each step of
        // the caret index is counted into selCount, so the move stops before passing
        // maxSelectedSize.
        int direction = (keyCode != 1 && keyCode != 2 && keyCode != -2031 && keyCode != -2033) ? 1 : -1;
        boolean reverse = (direction == -1);
        boolean visualDir = (keyCode == 1 || keyCode == -2031 || keyCode == 6 || keyCode == -2032);
        byte[] segment = HtmlPage.getTagAt(getNode(pos), getOffset(pos));
        byte[] firstSegment = null;
        boolean overflow = false;
        int selCount = this.selectedCount;
        // The other handle stays fixed. How a step is counted depends on whether the moving handle
        // is the start or the end of the selection.
        Object[] otherExtreme = (pos == this.anchorPosition) ? this.focusPosition : this.anchorPosition;
        if (this.selectedSegments.size() != 0) {
            firstSegment = (byte[])this.selectedSegments.firstElement();
        }
        // path: handle at the start of the selection, path2: handle at its end
        Object[] path = (segment == firstSegment) ? pos : otherExtreme;
        Object[] path2 = (segment == firstSegment) ? otherExtreme : pos;
        // cursor is the last accepted place and candidate the place being tried. The handle itself
        // is only written once the move ends.
        Object[] cursor = copyPosition(pos);
        Object[] candidate = copyPosition(pos);
        LayoutNode currentNode = getNode(cursor);
        int currentOffset = getOffset(cursor);
        int currentLine = getLine(cursor);
        int[] head = null;
        int[] swap = null;
        boolean initialized = false;

        // For vertical moves, swap keeps the starting caret rectangle, and head becomes the first
        // rectangle found on another line.
        if (visualDir) {
            head = computeBounds(cursor, page);
            swap = head;
        }

        LayoutNode[] startNode = new LayoutNode[1];
        int[] curPos = new int[1];
        byte[] tailSegment = HtmlPage.getTagAt(currentNode, currentOffset);
        startNode[0] = currentNode;
        curPos[0] = currentOffset;
        int j = currentLine;
        boolean advance = false;

        records:
        while (true) {
            boolean isText = HtmlPage.isTextTag(tailSegment[0]);
            // A text record has one caret place per character plus -1. A non-text record has -1
            // and 0, so n is 1 for it.
            int n = isText ? LayoutNode.getTextLength(tailSegment, page) : 1;

            while (true) {
                done: {
                    nextRecord: {
                        boolean newNode;
                        // Entering a record backward starts at its last character (or 0 for
                        // non-text), and forward at -1. Except in the other handle's record, the
                        // step into a new record does not change the count.
                        if (advance) {
                            // Entered a new record: start at its near end
                            j = reverse
                                ? (isText ? n - 1 : 0)
                                : -1;
                            advance = false;
                            newNode = false;
                        } else {
                            // Backward steps go down to -1 and forward steps up to n - 1; past
                            // either end the walk moves on to the adjacent record.
                            if (reverse && j >= 0) {
                                j--;
                            } else {
                                if (reverse || j >= n - 1) {
                                    break nextRecord;
                                }
                                j++;
                            }
                            newNode = true;
                        }

                        // Update candidate for limit tracking
                        setSlot(candidate, startNode[0], curPos[0], j);

                        // Counting only applies while both handles are set and the candidate is
                        // not exactly on the other handle.
                        if (!isEmpty(this.anchorPosition) && !isEmpty(this.focusPosition) && !isSameRange(otherExtreme, candidate)) {
                            if (isSamePosition(otherExtreme, candidate)) {
                                // In the other handle's record the count is simply the caret
                                // distance. A move is refused only if it exceeds the limit and
                                // grows the selection. Example: other caret 3, candidate 10 and
                                // limit 5 give 7 > 5, refused if 7 also exceeds the count before
                                // the move.
                                if ((selCount = Math.abs(getLine(otherExtreme) - getLine(candidate))) > this.maxSelectedSize
                                        && selCount > this.selectedCount) {
                                    // Limit exceeded
                                    overflow = true;
                                    break nextRecord;
                                }
                            } else if (newNode) {
                                // Elsewhere, a step adds one when the start handle moves backward
                                // or the end handle moves forward. Any other step removes one.
                                if ((pos == path && reverse) || (pos == path2 && !reverse)) {
                                    selCount++;
                                    if (selCount > this.maxSelectedSize) {
                                        // Limit exceeded
                                        overflow = true;
                                        break nextRecord;
                                    }
                                } else {
                                    selCount--;
                                }
                            }
                        }
                        // The candidate is accepted. For horizontal moves this single step ends
                        // the move.
                        setSlot(cursor, startNode[0], curPos[0], j);

                        if (visualDir) {
                            // Vertical moves continue until the next line is reached
                            int[] posTail = computeBounds(cursor, page);
                            // Backward: first find a caret whose rectangle ends at or above the
                            // start's top. After that, keep stepping while x stays right of the
                            // starting x and the caret has not climbed yet another line.
                            if (reverse) {
                                if (initialized) {
                                    if (posTail[0] > swap[0] && !isNotSatisfied(posTail, head)) {
                                        continue;
                                    }
                                    break done;
                                }
                                if (initialized = isNotSatisfied(posTail, swap)) {
                                    head = posTail;
                                }
                                continue;
                            }
                            // Forward: first find a caret whose top is at or below the start's
                            // bottom. After that, keep stepping while x is left of the starting x
                            // and the caret is still on that line.
                            if (!initialized) {
                                if (initialized = isNotSatisfied(swap, posTail)) {
                                    head = posTail;
                                }
                                continue;
                            }
                            if (posTail[0] < swap[0] && !isNotSatisfied(head, posTail)) {
                                continue;
                            }
                        }
                        break done;
                    }
                    // End of record: go on with the adjacent one unless the limit was hit
                    if (!overflow) {
                        // findMatch with no rectangle steps to the adjacent matching record in the
                        // move direction. At the page end it returns null, and the move ends at
                        // the last accepted place.
                        advance = true;
                        if ((tailSegment = page.pageEntries.findMatch(page.iconOffset, -2533269673204999L,
                                null, startNode, curPos, direction)) != null) {
                            continue records;
                        }
                    }
                }

                // Even when the limit is hit, the handle moves to the last accepted place, and a
                // notice is then shown.
                scrollIntoView(page, cursor);
                setPosition(pos, cursor);
                if (overflow) {
                    BrowserScreen2.getInstance().showNoticeIfIdle(ResourceCache.getString(379));
                }
                return;
            }
        }
    }

    /**
     * Scroll the viewport so the given position is visible.
     * Returns true if the page scrolled.
     */
    private boolean scrollIntoView(HtmlPage page, Object[] pos) {
        // Keeps the caret one eighth of the view height away from both edges. Example: view y 1000
        // and height 320 give a 40-pixel margin. A caret at y 1020 scrolls by -20. One at y 1290
        // with height 16 ends at 1306, 26 past 1280, so it scrolls by 26.
        boolean scrolled = false;
        int[] bounds = computeBounds(pos, page);
        int margin = page.viewHeight >> 3;

        int delta = 0;
        if ((delta = bounds[1] - (page.viewY + margin)) < 0) {
            scrolled = page.scrollBy(0, delta);
        } else if ((delta = (bounds[1] + bounds[2]) - (page.viewY + page.viewHeight - margin)) > 0) {
            scrolled = page.scrollBy(0, delta);
        }
        if (scrolled) {
            canvas.markDirty(112);
        }
        return scrolled;
    }

    /**
     * Check if the first rectangle ends at or above the top of the second.
     */
    private static boolean isNotSatisfied(int[] pos1, int[] pos2) {
        // True when pos1's bottom is at or above pos2's top, meaning pos1 lies on an earlier line;
        // touching rectangles count.
        return (pos1[1] + pos1[2] <= pos2[1]);
    }

    /**
     * Check if pos1 comes before pos2 in reading order.
     */
    private static boolean isVisibleBefore(HtmlPage currentPage, Object[] pos1, Object[] pos2) {
        // Earlier means a smaller top y, or the same top y and a smaller x. An empty position is
        // never before anything.
        if (!isEmpty(pos1) && !isEmpty(pos2)) {
            int[] offset = computeBounds(pos1, currentPage);
            int[] offsetHeight = computeBounds(pos2, currentPage);
            if ((offset[1] == offsetHeight[1] && offset[0] < offsetHeight[0]) ||
                (offset[1] < offsetHeight[1])) {
                return true;
            }
        }
        return false;
    }

    // =====================================================================
    //  Selection Building
    // =====================================================================

    /**
     * Build the selection by traversing the records between anchor and focus.
     * Rebuilds only if a handle moved since the last paint.
     */
    private void updateSelection(HtmlPage currentPage) {
        // Skips the rebuild while both handles match their markers from the last paint; the soft
        // keys are refreshed either way.
        if (!isEmpty(this.anchorPosition) && !isEmpty(this.focusPosition) &&
            (!isSameRange(this.anchorPosition, this.anchorMarker) ||
             !isSameRange(this.focusPosition, this.focusMarker))) {

            // Reset selection vector
            this.selectedSegments.removeAllElements();
            this.selectedCount = 0;

            // Both handles are in one record. Only a text record adds characters, equal to the
            // caret distance, and the record is listed once.
            if (isSamePosition(this.anchorPosition, this.focusPosition)) {
                byte[] segment = HtmlPage.getTagAt(getNode(this.anchorPosition), getOffset(this.anchorPosition));
                if (HtmlPage.isTextTag(segment[0])) {
                    this.selectedCount += Math.abs(getLine(this.anchorPosition) - getLine(this.focusPosition));
                }
                this.selectedSegments.addElement(segment);
            } else {
                // Otherwise the page is walked from its root, record by record, until the second
                // handle is met. Records before the first handle are passed over.
                LayoutNode[] node = new LayoutNode[1];
                int[] offset = new int[1];
                boolean inSelection = false;
                boolean startedAtAnchor = false;
                node[0] = currentPage.iconOffset;
                offset[0] = -1;
                // The search mask starts with the types of both handle records plus bits 0 and 32,
                // the two text types the switch below counts.
                long retainMask = 0L | 1L << getSegmentStart(this.anchorPosition)
                        | 1L << getSegmentStart(this.focusPosition) | 1L | 0x100000000L;
                boolean reachedEnd = false;
                LayoutNode prevNode = null;

                byte[] segment;
                do {
                    if ((segment = currentPage.pageEntries.findMatch(currentPage.iconOffset,
                            retainMask, null, node, offset, 1)) != null) {
                        boolean atHandle;
                        if (inSelection) {
                            // atHandle is true on the record holding the first or the second
                            // handle. startedAtAnchor records which handle came first, so the
                            // other one is taken as the end.
                            if (atHandle = isAt(startedAtAnchor ? this.focusPosition : this.anchorPosition,
                                                node[0], offset[0])) {
                                reachedEnd = true;
                            }
                        } else {
                            if (atHandle = isAt(this.anchorPosition, node[0], offset[0])) {
                                inSelection = true;
                                startedAtAnchor = true;
                            } else if (atHandle = isAt(this.focusPosition, node[0], offset[0])) {
                                inSelection = true;
                            }
                            if (inSelection) {
                                if (prevNode == null) {
                                    prevNode = node[0];
                                }
                                // Inside the selection the mask adds bits 1, 2, 12, 19, 20, 21 and
                                // 30, the break and space types that the switch and
                                // getSelectedText handle.
                                retainMask |= 0x40381006L;
                            }
                        }

                        if (inSelection) {
                            switch (segment[0]) {
                                case 0x00:
                                case 0x20: {
                                    // When text starts in a new node, the previous node's data
                                    // record is offered to addSegment as a break. The exception is
                                    // a type-21 record whose node has no parent or is not its
                                    // parent's last child.
                                    if (prevNode != node[0] && (prevNode.data[0] != 21 || prevNode.data[0] == 21
                                            && prevNode.parent != null
                                            && prevNode.parent.indexOf((Object)prevNode) == prevNode.parent.childCount - 1)) {
                                        addSegment(prevNode.data);
                                    }
                                    prevNode = node[0];
                                    int length = LayoutNode.getTextLength(segment, currentPage);
                                    // At the first handle, length - 1 - caret characters are
                                    // counted; at the second, caret + 1; elsewhere, the whole
                                    // length. Example: length 10 with the first caret at 3 gives
                                    // 6, and a second caret at 2 gives 3.
                                    int c = atHandle
                                        ? reachedEnd ? getLine(startedAtAnchor ? this.focusPosition : this.anchorPosition) + 1
                                            : length - 1 - getLine(startedAtAnchor ? this.anchorPosition : this.focusPosition)
                                        : length;
                                    this.selectedCount += c;
                                    this.selectedSegments.addElement(segment);
                                    break;
                                }
                                case 0x01:
                                case 0x13:
                                case 0x14:
                                case 0x15:
                                    // These records open a child node. The walk continues inside
                                    // it from offset -1, and every type except 0x15 adds a break.
                                    node[0] = (LayoutNode)node[0].children[offset[0]];
                                    offset[0] = -1;
                                    if (segment[0] != 0x15) {
                                        addSegment(segment);
                                    }
                                    break;
                                case 0x02:
                                case 0x0C:
                                    addSegment(segment);
                                    break;
                                default:
                                    this.selectedSegments.addElement(segment);
                                    break;
                            }
                        }
                        // The walk ends once the second handle's record is processed; a null from
                        // findMatch ends it at the page end.
                        if (reachedEnd) {
                            break;
                        }
                    }
                } while (segment != null);
            }

            // Check count
            if (this.selectedCount > this.maxSelectedSize) {
                this.limitReached = true;
                BrowserScreen2.getInstance().showNoticeIfIdle(ResourceCache.getString(379));
            } else {
                this.limitReached = false;
                BrowserScreen2.getInstance().startFadeOut();
            }
        }

        // update soft key
        canvas.setSoftKeys(this.selectedCount != 0 && !this.limitReached ? this.menuCommand : null, this.wakeCommand);
    }

    /**
     * Add a line-break segment to the selection, skipping it when
     * the last segment is already a line break.
     */
    private void addSegment(byte[] segment) {
        // Only the six break types are added, and not when the last listed record is already a
        // break or is this same record. Example: two break records in a row yield one newline and
        // one counted character.
        if (segment[0] == 2 || segment[0] == 1 || segment[0] == 12 ||
            segment[0] == 0x14 || segment[0] == 0x13 || segment[0] == 0x15) {

            boolean shouldAdd = false;
            if (this.selectedSegments.size() != 0) {
                byte[] lastSegment = (byte[])this.selectedSegments.lastElement();
                if (segment != lastSegment &&
                    lastSegment[0] != 2 && lastSegment[0] != 1 &&
                    lastSegment[0] != 12 && lastSegment[0] != 0x14 &&
                    lastSegment[0] != 0x13 && lastSegment[0] != 0x15) {
                    shouldAdd = true;
                }
            } else {
                shouldAdd = true;
            }
            if (shouldAdd) {
                this.selectedCount++;
                this.selectedSegments.addElement(segment);
            }
        }
    }

    // =====================================================================
    //  Hit Testing
    // =====================================================================

    /**
     * Check if screen coordinates hit a given position's handle
     * (includes a small hit area around the handle).
     */
    private boolean containsPoint(Object[] pos, HtmlPage page, int x, int y) {
        // Hit boxes are 2w+1 by 2h+1 pixels, centred horizontally on the caret. The anchor box
        // starts 1.5h above the caret top, and the focus box h/2 above the caret bottom. Example
        // with 16-pixel handles and an anchor caret at (100, 200): the box starts at x 83, y 175
        // and spans 33 pixels each way.
        int[] bounds = computeBounds(pos, page);
        if (pos == this.anchorPosition) {
            return StringUtil.inRect(x, y, bounds[0] - this.handleWidth - 1,
                   bounds[1] - this.handleHeight * 3 / 2 - 1,
                   (this.handleWidth << 1) + 1, (this.handleHeight << 1) + 1);
        }
        return StringUtil.inRect(x, y, bounds[0] - this.handleWidth - 1,
                   bounds[1] + bounds[2] - this.handleHeight / 2 - 1,
                   (this.handleWidth << 1) + 1, (this.handleHeight << 1) + 1);
    }

    /**
     * Get the area covered by a handle (anchor or focus) and its caret.
     * Returns { x, y, width, height }.
     */
    private int[] getHandleRect(HtmlPage page, Object[] pos, boolean isAnchor) {
        // The anchor handle sits above the caret, so its rectangle starts handleHeight higher; the
        // focus handle sits below, so only the height grows. The width is the handle width plus 2,
        // shifted left by half the handle width.
        int[] rect = new int[4];
        int[] bounds = computeBounds(pos, page);
        int halfWidth;
        halfWidth = (isAnchor ? this.handleWidth : this.endHandleWidth) >> 1;
        rect[0] = bounds[0] - halfWidth;
        rect[1] = bounds[1] - (isAnchor ? this.handleHeight : 0);
        rect[2] = (isAnchor ? this.handleWidth : this.endHandleWidth) + 2;
        rect[3] = bounds[2] + (isAnchor ? this.handleHeight : this.endHandleHeight);
        return rect;
    }

    // =====================================================================
    //  Selection Execution
    // =====================================================================

    /**
     * Open the selection menu.
     */
    private void notifySelection() {
        // The popup gets a fresh menu from createKeyMap each time and opens only when something is
        // counted.
        if (this.selectedSegments != null && this.selectedSegments.size() > 0 && this.selectedCount > 0) {
            canvas.currentPage().showPopup(createKeyMap(),
                canvas.currentPage().getCurrentItem(), -1);
        }
    }

    // =====================================================================
    //  External Events
    // =====================================================================

    /**
     * Check if a segment is in the selection.
     */
    public final boolean containsSegment(byte[] segment) {
        if (!isActive() || this.selectedSegments == null) {
            return false;
        }
        int size = this.selectedSegments.size();
        if (size == 0) {
            return false;
        }
        // Any exception during the scan yields false.
        try {
            for (int i = 0; i < size; i++) {
                if (segment == this.selectedSegments.elementAt(i)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Check if the current page has any selectable record.
     */
    public final boolean hasSelectableText() {
        BrowserTab browserTab = canvas.currentPage();
        HtmlPage page = browserTab.getCurrentItem();

        // No search is made while the tab is busy or the page is loading or has no content.
        if (browserTab.isBusy() || page.isLoading() || !page.hasContent()) {
            return false;
        }

        LayoutNode[] node = new LayoutNode[1];
        int[] offset = new int[1];
        node[0] = page.iconOffset;
        offset[0] = -1;
        // True as soon as one record anywhere on the page, searched from its root, matches the
        // mask.
        byte[] segment = page.pageEntries.findMatch(page.iconOffset, -2533269673204999L, null, node, offset, 1);
        if (segment == null) {
            return false;
        }
        return true;
    }

    /**
     * handleInput takes a key (keyEvent 1 with its code), a pointer action (2 press, 3 drag, 4
     * release, with coordinates) or a command (0 start, 1 stop). The kinds not in use are passed
     * as -1.
     */
    private boolean handlePointer(int action, int x, int y, int prevY) {
        return handleInput(-1, 0, action, x, y, prevY, -1);
    }

    private void handleKey(int keyEvent, int keyCode, int command) {
        handleInput(keyEvent, keyCode, -1, 0, 0, 0, command);
    }

    /**
     * Core dispatch method. Handles all state transitions based on input events.
     * command 0 starts selection, command 1 ends it.
     */
    private boolean handleInput(int keyEvent, int keyCode, int action, int x, int y, int prevY, int command) {
        // Keys -2035 and 8 confirm: in state 1 they begin selecting, and in states 2 and 3 they
        // open the menu.
        boolean navAction = (keyEvent == 1 && (KeyCodes.isNavigationKey(keyCode) || KeyCodes.isDirectionKey(keyCode)));
        boolean backspaceAction = (keyEvent == 1 && (keyCode == -2035 || keyCode == 8));
        boolean keyAction = (keyEvent == 1);
        boolean dragAction = (action == 2 || action == 3 || action == 4);
        BrowserTab currentTab = canvas.currentPage();
        HtmlPage page;

        if (currentTab == null || (page = currentTab.getCurrentItem()) == null) {
            return false;
        }

        boolean consumed = true;
        // Presses, drags and releases record the pointer for the auto-scroll loop.
        if (dragAction) {
            touchX = x;
            touchY = y;
        }

        try {
            // Stop is handled before the state switch, so it works in every state.
            if (command == 1) {
                reset();
            } else {
                switch (this.state) {
                case 0: // inactive
                    if (command == 0) {
                        // Arrays left from an earlier session are reused with their node cleared;
                        // otherwise new ones are allocated.
                        if (anchorPosition == null) {
                            anchorPosition = newPosition();
                            anchorMarker = copyPosition(anchorPosition);
                        } else {
                            anchorPosition[0] = null;
                            anchorMarker[0] = null;
                        }
                        if (focusPosition == null) {
                            focusPosition = newPosition();
                            // copyPosition of a null array yields an empty position, since the
                            // getters return null and -1 for it.
                            focusMarker = copyPosition(focusMarker);
                        } else {
                            focusPosition[0] = null;
                            focusMarker[0] = null;
                        }
                        if (selectedSegments == null) {
                            selectedSegments = new Vector();
                        }
                        selectedSegments.removeAllElements();
                        selectedCount = 0;
                        state = 1;

                        // Position anchor in viewport unless started by touch
                        if (this.touchActive) {
                            this.currentCommand = null;
                        } else {
                            adjustToView(page);
                            this.currentCommand = this.pressCommand;
                        }
                        this.defaultCommand = wakeCommand;
                        canvas.updateSoftKeys();
                    }
                    break;

                case 1: // placing the anchor
                    if (keyAction) {
                        // A key first places an anchor that is still empty, for example after a
                        // touch start with no press.
                        if (isEmpty(anchorPosition)) {
                            adjustToView(page);
                            canvas.setSoftKeys(this.pressCommand, wakeCommand);
                        }
                        if (backspaceAction) {
                            // Start selecting: focus begins at anchor
                            state = 2;
                            canvas.setSoftKeys(null, wakeCommand);
                            setPosition(focusPosition, anchorPosition);
                        } else if (navAction) {
                            moveHandle(page, anchorPosition, keyCode);
                        }
                    } else if (dragAction) {
                        switch (action) {
                        case 2: // press
                            // A press away from the anchor handle moves the anchor to the pressed
                            // place, where a drag starts (its first move comes some pixels on).
                            if (isEmpty(anchorPosition) || !containsPoint(anchorPosition, page, x, y)) {
                                anchorPosition[0] = null;
                                selectAt(page, x, y);
                                canvas.setSoftKeys(null, wakeCommand);
                            }
                            break;
                        case 3: // drag
                            if (isEmpty(anchorPosition)) {
                                selectAt(page, x, y);
                            }
                            // A drag in state 1 turns into moving the focus: the focus starts at
                            // the anchor, and endHandleHit lets the rest of the drag move it in
                            // state 2.
                            if (!isEmpty(anchorPosition)) {
                                setPosition(this.focusPosition, this.anchorPosition);
                                this.endHandleHit = true;
                                this.state = 2;
                            }
                            break;
                        }
                    }
                    break;

                case 2: // moving the focus handle
                    if (keyAction) {
                        if (backspaceAction) {
                            notifySelection();
                        } else if (navAction) {
                            moveHandle(page, this.focusPosition, keyCode);
                            updateSelection(page);
                        }
                    } else if (dragAction) {
                        switch (action) {
                        case 2: // press
                            // A press sets hasMoved, a drag away from any handle clears it, and a
                            // release opens the menu when it is still set. A press on the anchor
                            // handle switches to state 3, and in state 3 a press on the focus
                            // handle switches back.
                            this.hasMoved = true;
                            if (this.startHandleHit = containsPoint(this.anchorPosition, page, x, y)) {
                                state = 3;
                                break;
                            }
                            this.endHandleHit = containsPoint(this.focusPosition, page, x, y);
                            break;
                        case 3: // drag
                            if (this.endHandleHit) {
                                this.scrollAndSelect(this.focusPosition, page, x, y, prevY);
                                this.hasMoved = true;
                            } else {
                                consumed = false;
                                this.hasMoved = false;
                            }
                            break;
                        case 4: // release
                            if (this.hasMoved) {
                                notifySelection();
                                this.hasMoved = false;
                            }
                            break;
                        }
                    }
                    break;

                case 3: // moving the anchor handle
                    if (keyAction) {
                        if (backspaceAction) {
                            notifySelection();
                        } else if (navAction) {
                            moveHandle(page, this.anchorPosition, keyCode);
                            updateSelection(page);
                        }
                    } else if (dragAction) {
                        switch (action) {
                        case 2: // press
                            this.hasMoved = true;
                            if (this.endHandleHit = containsPoint(this.focusPosition, page, x, y)) {
                                state = 2;
                                break;
                            }
                            this.startHandleHit = containsPoint(this.anchorPosition, page, x, y);
                            break;
                        case 3: // drag
                            if (this.startHandleHit) {
                                this.scrollAndSelect(this.anchorPosition, page, x, y, prevY);
                                this.hasMoved = true;
                            } else {
                                consumed = false;
                                this.hasMoved = false;
                            }
                            break;
                        case 4: // release
                            if (this.hasMoved) {
                                notifySelection();
                                this.hasMoved = false;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure while handling input ends selection entirely.
            reset();
        }

        // Runs after every handled input: touchActive is cleared, pageOffset is bumped and the
        // canvas is marked for repaint. Besides when there is no page, the result is false only
        // for drags that miss the active handle.
        this.touchActive = false;
        page.pageOffset++;
        canvas.markDirty(0x10A);
        return consumed;
    }

    /**
     * Reset all selection state to inactive.
     */
    public final void reset() {
        // Slot contents are cleared first, so other holders of these arrays, such as
        // pendingPosition, see empty positions.
        this.state = 0;
        clearSlot(this.anchorPosition);
        clearSlot(this.focusPosition);
        clearSlot(this.anchorMarker);
        clearSlot(this.focusMarker);
        this.anchorPosition = null;
        this.focusPosition = null;
        this.anchorMarker = null;
        this.focusMarker = null;
        if (this.selectedSegments != null) {
            this.selectedSegments.removeAllElements();
            this.selectedSegments = null;
        }
        this.selectedCount = 0;
        // Restores the page's root menu and the normal soft keys.
        canvas.currentPage().setMenuItem(this.canvas.rootMenu);
        this.canvas.updateSoftKeys();
        this.startHandleHit = false;
        this.endHandleHit = false;
        this.touchActive = false;
        this.canvas.startFadeOut();
    }

    private static void clearSlot(Object[] pos) {
        if (pos != null) {
            pos[0] = null;
            pos[1] = null;
        }
    }

    // =====================================================================
    //  Pointer Events
    // =====================================================================

    public final void onPress(int x, int y) {
        handlePointer(2, x, y, y);
    }

    public final boolean onDrag(int x, int y, int prevY) {
        return handlePointer(3, x, y, prevY);
    }

    public final void onRelease(int x, int y) {
        // The flags are cleared after the release is handled, so the release still sees them.
        handlePointer(4, x, y, y);
        this.touchActive = false;
        this.startHandleHit = false;
        this.endHandleHit = false;
    }

    private static Menu createKeyMap() {
        Menu menu = new Menu();
        menu.addItem(ResourceCache.getString(294), 94);
        menu.addItem(ResourceCache.getString(276), 5);
        menu.addItem(ResourceCache.getString(313), 63);
        menu.addItem(ResourceCache.getString(322), 96);
        return menu;
    }

    public final void beginTouch() {
        this.touchActive = true;
    }

    public final void endTouch() {
        this.touchActive = false;
    }

    // =====================================================================
    //  Key Events
    // =====================================================================

    /**
     * Handle a key event. Routes navigation/action keys to selection handling.
     */
    public final boolean onKey(BrowserTab tab, int key, int keyCode) {
        if (tab == null || !isActive()) return false;
        boolean isPageMode = BrowserScreen2.isToolbarShowing();

        // While the toolbar shows, every key goes to the page. Otherwise, keys other than
        // navigation, direction, -2035 and 8 go to the page only when they are action keys. Either
        // way, the key counts as consumed while selection is active.
        if (isPageMode || (!KeyCodes.isNavigationKey(keyCode) && !KeyCodes.isDirectionKey(keyCode) &&
            keyCode != -2035 && keyCode != 8)) {
            // Not a selection event: dispatch to page actions
            if (isPageMode || KeyCodes.isActionKey(keyCode)) {
                tab.dispatchAction(keyCode, key, new int[] { 0 });
            }
        } else {
            handleKey(1, keyCode, -1);
        }
        return true;
    }

    /**
     * Get the current interaction state for external queries (e.g., repaint logic).
     */
    public final int getState() {
        if (isActive()) {
            return this.state;
        }
        return 0;
    }

    /**
     * Collect dirty rectangles for partial repaint.
     */
    public final void collectDirtyRects(Vector rects) {
        if (rects != null && isActive()) {
            HtmlPage page = canvas.currentPage().getCurrentItem();
            int[] rect;
            switch (this.state) {
                // State 1 repaints the anchor's last painted handle, grown by one pixel on each
                // side.
                case 1:
                    if (isEmpty(this.anchorMarker)) {
                        return;
                    }
                    rect = getHandleRect(page, this.anchorMarker, true);
                    rect[0]--;
                    rect[1]--;
                    rect[2] += 2;
                    rect[3] += 2;
                    break;
                case 2:
                case 3:
                    if (isEmpty(this.focusMarker)) {
                        return;
                    }
                    // In states 2 and 3, one band across the whole view width covers the moving
                    // handle's old and new places, and the still handle adds its own rectangle.
                    // Example: old rectangle y 100 with height 36 and new y 140 with height 36
                    // give a band from 100 with height 76.
                    boolean anchorActive = 3 == this.state;
                    int[] previous = getHandleRect(page, anchorActive ? this.anchorMarker : this.focusMarker, anchorActive);
                    int[] current = getHandleRect(page, anchorActive ? this.anchorPosition : this.focusPosition, anchorActive);
                    // Full-width band between the old and new handle place
                    int[] band = new int[4];
                    band[0] = 0;
                    band[1] = Math.min(previous[1], current[1]);
                    band[2] = page.viewWidth;
                    band[3] = Math.max(previous[1] + previous[3], current[1] + current[3]) - band[1];
                    rects.addElement(band);
                    rect = getHandleRect(page, !anchorActive ? this.anchorMarker : this.focusMarker, !anchorActive);
                    break;
                default:
                    return;
            }
            rects.addElement(rect);
        }
    }

    /**
     * Handle one of the selection soft key commands.
     */
    public final boolean handleCommand(Command2 command) {
        if (isActive()) {
            // The press and menu soft keys act like key -2035; the wake key ends selection and
            // wakes a waiting worker. Any command returns true while selection is active.
            if (this.pressCommand == command) {
                handleKey(1, -2035, -1);
            } else if (this.menuCommand == command) {
                handleKey(1, -2035, -1);
            } else if (this.wakeCommand == command) {
                handleKey(-1, 0, 1);
                if (this.threadWaiting) {
                    synchronized (this) { this.notify(); }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Get the start and end character indices of a segment in the current selection.
     * Used for partial repaint of text segments.
     */
    public final int[] getSelectionRange(byte[] segment) {
        // Returns {start, end} character indices, end exclusive, of the selected part of a text
        // record. At least one record must be listed.
        BrowserTab browserTab = canvas.currentPage();
        HtmlPage currentPage = browserTab.getCurrentItem();
        int anchorLine = getLine(this.anchorPosition);
        int focusLine = getLine(this.focusPosition);
        byte[] firstSegment = (byte[])this.selectedSegments.elementAt(0);
        byte[] lastSegment = (byte[])this.selectedSegments.elementAt(this.selectedSegments.size() - 1);

        if (isSamePosition(this.anchorPosition, this.focusPosition)) {
            // Both handles are in one record, so the range runs from the lower caret + 1 to the
            // higher caret + 1. Example: carets 5 and 2 give {3, 6}.
            return anchorLine < focusLine ? new int[] { anchorLine + 1, focusLine + 1 } :
                                             new int[] { focusLine + 1, anchorLine + 1 };
        }

        if (segment == firstSegment) {
            int end = getLine(holdsSegment(this.anchorPosition, segment) ? this.anchorPosition : this.focusPosition);
            int c = LayoutNode.getTextLength(segment, currentPage);
            // First record: from after the caret to the end, or an empty range at the end when the
            // caret is already past the last character.
            return (end + 1 > c) ? new int[] { c, c } : new int[] { end + 1, c };
        }

        if (segment == lastSegment) {
            int end = getLine(holdsSegment(this.anchorPosition, segment) ? this.anchorPosition : this.focusPosition);
            // Last record: from its start through the caret. Any other record is fully selected.
            return new int[] { 0, end + 1 };
        }

        return new int[] { 0, LayoutNode.getTextLength(segment, currentPage) };
    }

    /**
     * Moves the anchor to the position nearest the given screen coordinates.
     * @return true if a position was found
     */
    private boolean selectAt(HtmlPage page, int x, int y) {
        Object[] rtnObj;
        // Leaves the anchor unchanged when no record lies on the pointer's row.
        if (!isEmpty(rtnObj = findNearest(page, x, y))) {
            setPosition(this.anchorPosition, rtnObj);
            return true;
        }
        return false;
    }

    /**
     * Moves a handle to the position nearest the pointer,
     * scrolling the page and enforcing the selection limit.
     */
    private void extendSelection(HtmlPage page, Object[] pos, int x, int y, int prevY) {
        try {
            Object[] searchStart;
            // With no record on the pointer's row, the page scrolls with the pointer's movement
            // instead.
            if ((searchStart = findNearest(page, x, y)) == null) {
                page.scrollBy(0, y - prevY);
                return;
            }
            Object[] tail = null;

            // Selection limit enforcement: only allow shrinking moves
            if (this.limitReached && (this.state == 2 || this.state == 3) && this.selectedSegments.size() != 0) {
                byte[] seed = HtmlPage.getTagAt(getNode(pos), getOffset(pos));
                byte[] firstSegment = (byte[])this.selectedSegments.firstElement();
                byte[] lastSegment = (byte[])this.selectedSegments.lastElement();

                // Both handles are in one record: the handle with the larger caret is the end and
                // may only move earlier, the other only later.
                if (isSamePosition(pos, searchStart)) {
                    if (pos == this.focusPosition) {
                        tail = this.anchorPosition;
                    } else if (pos == this.anchorPosition) {
                        tail = this.focusPosition;
                    }
                    if (getLine(tail) < getLine(pos)) {
                        if (isVisibleBefore(page, pos, searchStart)) {
                            BrowserScreen2.getInstance().showNoticeIfIdle(ResourceCache.getString(379));
                            return;
                        }
                    } else if (isVisibleBefore(page, searchStart, pos)) {
                        BrowserScreen2.getInstance().showNoticeIfIdle(ResourceCache.getString(379));
                        return;
                    }
                } else if (seed == firstSegment && isVisibleBefore(page, searchStart, pos)) {
                    BrowserScreen2.getInstance().showNoticeIfIdle(ResourceCache.getString(379));
                    return;
                } else if (seed == lastSegment && isVisibleBefore(page, pos, searchStart)) {
                    BrowserScreen2.getInstance().showNoticeIfIdle(ResourceCache.getString(379));
                    return;
                } else {
                    // Any allowed move between different records clears the flag; in the
                    // one-record case it stays set.
                    this.limitReached = false;
                }
            }

            if (isEmpty(searchStart)) {
                page.scrollBy(0, y - prevY);
                this.needsRedraw = false;
                return;
            }

            // When the pointer stays on the same caret inside a record taller than the view, the
            // page scrolls by an eighth of the view height toward the drag. Example: a 320-pixel
            // view scrolls by 40.
            if (isSameRange(pos, searchStart)) {
                // Same place inside a tall item: scroll through it
                if (LayoutNode.getHeightOf(page, getNode(pos), getOffset(pos)) >= page.viewHeight) {
                    page.scrollBy(0, (y - prevY < 0) ?
                        -(page.viewHeight >>> 3) : (page.viewHeight >>> 3));
                }
            } else {
                // Position changed: scroll to show new position
                scrollIntoView(page, searchStart);
                setPosition(pos, searchStart);
            }
        } catch (Exception e) {
            // Errors during drag extension are ignored
        }
    }

    /**
     * Finds the selectable position nearest to the given screen coordinates
     * among the records on the row at y.
     */
    private static Object[] findNearest(HtmlPage page, int x, int y) {
        LayoutNode[] startNode = new LayoutNode[1];
        int[] curPos = new int[1];
        startNode[0] = page.iconOffset;
        curPos[0] = -1;
        // The search band is the full view width, 3 pixels high, starting at y.
        int[] arraySpan = {
            0, y,
            page.viewWidth,
            3
        };
        Object[] tail = null;
        Object[] foundPos = null;
        int bestDist = Integer.MAX_VALUE;
        byte[] segment;

        do {
            if ((segment = page.pageEntries.findMatch(page.iconOffset, -2533269673204999L, arraySpan, startNode, curPos, 1)) != null) {
                // The first matching record seeds both the result, at caret -1, and the reusable
                // trial position.
                if (tail == null) {
                    foundPos = newPosition();
                    setSlot(foundPos, startNode[0], curPos[0], -1);
                    tail = newPosition();
                }
                tail[0] = startNode[0];
                setOffset(tail, curPos[0]);
                int toLine = 0;

                if (HtmlPage.isTextTag(segment[0])) {
                    toLine = LayoutNode.getTextLength(segment, page) - 1;
                }

                // Every caret place is tried: -1 through length - 1 for text, and -1 and 0 for
                // other records. The distance is the pointer's to the caret's middle (a wrapped
                // record's carets stand on several lines, and a pointer on a line is nearer the
                // next line's top than its own). Squared distance is enough because it is only
                // compared. On a tie the earlier place wins.
                for (int j = -1; j <= toLine; j++) {
                    setLine(tail, j);
                    int[] position = computeBounds(tail, page);
                    int dy = position[1] + position[2] / 2 - y;
                    int dist = Math.abs((position[0] - x) * (position[0] - x) + dy * dy);
                    if (dist < bestDist) {
                        bestDist = dist;
                        setPosition(foundPos, tail);
                    }
                }
            }
        } while (segment != null);

        // null when no record meets the band.
        return foundPos;
    }

    /**
     * Paints the selection carets and handles.
     * @return true if painting was performed
     */
    public final boolean paint(Graphics2 g, HtmlPage currentPage) {
        if (!isActive()) return false;

        // The caret colour depends on night mode.
        int color = Settings.isNightMode() ? 0x168AC5 : 0x9CE7;
        // These marker copies are what updateSelection compares against and what collectDirtyRects
        // repaints next time.
        setPosition(this.anchorMarker, this.anchorPosition);
        setPosition(this.focusMarker, this.focusPosition);
        int[] bounds = computeBounds(this.anchorMarker, currentPage);

        g.save();
        g.setColor(color);
        if (bounds != null) {
            // The 2-pixel caret is kept inside the view width at the right edge. The anchor handle
            // is drawn at the caret's top, and the focus handle at its bottom.
            int left = Math.min(bounds[0], currentPage.viewWidth - 2);
            g.fillRect(left, bounds[1], 2, bounds[2]);
            Image handleImage;
            if ((handleImage = ResourceCache.getImage(53)) != null) {
                g.drawImage(handleImage, left + 1, bounds[1], 33);
            }
            BrowserScreen2.getInstance().paintBackground(g, left, bounds[1], 2, bounds[2]);
        }

        if ((bounds = computeBounds(this.focusMarker, currentPage)) != null) {
            int left = Math.min(bounds[0], currentPage.viewWidth - 2);
            g.fillRect(left, bounds[1], 2, bounds[2]);
            Image handleImage;
            if ((handleImage = ResourceCache.getImage(53)) != null) {
                g.drawImage(handleImage, left + 1, bounds[1] + bounds[2], 17);
            }
            BrowserScreen2.getInstance().paintBackground(g, left, bounds[1], 2, bounds[2]);
        }
        g.restore();
        return true;
    }

    /**
     * Checks if the pointer is within the bottom auto-scroll zone.
     */
    private static boolean isPointerAtBottom() {
        // scrollZoneHeight is a fifth of the screen height, measured at class load. Example: a
        // 320-pixel screen gives zones 64 pixels high, the bottom one starting at 256.
        return StringUtil.inRect(pointerX, pointerY,
            0, BrowserScreen2.getInstance().getHeight() - scrollZoneHeight,
            BrowserScreen2.getInstance().getWidth(), scrollZoneHeight);
    }

    /**
     * Checks if the pointer is within the top auto-scroll zone.
     */
    private static boolean isPointerAtTop() {
        return StringUtil.inRect(pointerX, pointerY,
            0, 0,
            BrowserScreen2.getInstance().getWidth(), scrollZoneHeight);
    }

    /**
     * Auto-scroll thread main loop.
     * Scrolls content while a selection handle is held at the screen edge.
     */
    public final void runAutoScroll() {
        // The page is read once when the loop begins. The loop ends when the limit is reached or
        // selection stops.
        HtmlPage page = canvas.currentPage().getCurrentItem();

        while (!this.limitReached) {
            if (this.state == 0) {
                return;
            }

            // With no request the worker waits on this object; scrollAndSelect, stop and the wake
            // command notify it. needsRedraw is checked again inside the lock.
            if (!this.needsRedraw) {
                try {
                    synchronized (this) {
                        this.threadWaiting = true;
                        if (!this.needsRedraw) {
                            wait();
                        }
                    }
                } catch (Exception e) {}
            } else {
                // Each step searches the row at touchY and then moves touchY up by one step. prevY
                // is passed one step below, so a row with no record scrolls the page up by that
                // step. Example: a 15-pixel font gives 16-pixel steps.
                if (isPointerAtTop()) {
                    // Scroll up
                    int stepU = StringUtil.fontHeight(page.borderStyle) + 1;
                    extendSelection(page, pendingPosition, touchX, touchY,
                        touchY + stepU);
                    updateSelection(page);
                    this.touchY -= stepU;
                    canvas.markDirty(2359418);
                } else if (isPointerAtBottom()) {
                    // Scroll down
                    int step = StringUtil.fontHeight(page.borderStyle) + 1;
                    // Moving down mirrors this: the search is one step below touchY, with prevY at
                    // touchY, so a miss scrolls down by one step.
                    extendSelection(page, pendingPosition, touchX, touchY + step,
                        touchY);
                    updateSelection(page);
                    this.touchY += step;
                    canvas.markDirty(2359418);
                }
            }
            // 150 ms between steps.
            StringUtil.sleep(150L);
        }
    }

    /**
     * Handle drag with auto-scroll support.
     * If the pointer is in a scroll zone, the auto-scroll thread takes over.
     */
    private void scrollAndSelect(Object[] pos, HtmlPage page, int x, int y, int prevY) {
        // Auto-scroll starts only when the recorded touchY lies in the middle band of the view
        // while the static pointer is in an edge zone.
        if (this.touchY <= page.viewHeight - scrollZoneHeight && this.touchY >= scrollZoneHeight) {
            if (isPointerAtBottom() || isPointerAtTop()) {
                // Pointer is in scroll zone: trigger auto-scroll
                this.needsRedraw = true;
                this.pendingPosition = pos;
                // A worker is started when none is alive; otherwise a waiting one is woken. Either
                // way, this drag does not move the handle itself.
                if ((this.scrollThread == null) || !this.scrollThread.isAlive()) {
                    this.scrollThread = new Worker(19, null);
                    this.threadWaiting = false;
                    this.scrollThread.start();
                } else if (this.threadWaiting) {
                    synchronized (this) { this.notify(); }
                }
                return;
            }
        }

        // Extend normally
        this.needsRedraw = false;
        extendSelection(page, pos, x, y, prevY);
        updateSelection(page);
    }
}
