/*
 * Lays out and paints a tree of page content. Each node holds child records (byte arrays) and
 * nested LayoutNodes, and keeps every child's x, y, width and height in parallel arrays at that
 * child's index. A node's own box therefore lives in its parent's arrays, which is why setOrigin,
 * setCursor and markRowDirty write to the parent, while the root writes page.contentWidth and
 * contentHeight instead. layout walks the children, breaks text with StringUtil.findLineBreak, and
 * queues the pieces of a line in page.lineItems; flushRow then gives them their final positions,
 * and type-19 tables go through collectColumns and distributeColumns. Text split over several
 * lines (type 32) keeps its per-segment geometry in page.frameList, page.formList and page.layout,
 * and its four slots hold indices into those lists. markDirty or invalidate must lower layoutMark
 * before layout does any work, and paint reads only the geometry that layout left behind.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayoutNode {
    /**
     * Each entry is either a byte[] record or a nested LayoutNode, and the code tells them apart
     * with instanceof. The constructor allocates 16 entries and sizes the four geometry arrays to
     * match.
     */
    public Object[] children = null;
    /**
     * Number of entries in use in children and in the geometry arrays; every loop over children
     * stops here.
     */
    public short childCount = 0;
    /**
     * X of each child, or for a type-32 record the index of its segment x array in page.frameList.
     * 4095 marks a slot with no position yet, and isSized, hasExplicitSize and paint test for it.
     */
    public short[] xRefs;
    /**
     * Y of each child, or for a type-32 record the index of its segment y array in page.formList.
     * 1048575 marks a slot with no position yet.
     */
    public int[] yRefs;
    /**
     * Width of each child, or for a type-32 record the index of its segment width array in
     * page.frameList. Values are stored as short, so widths above 32767 wrap.
     */
    public short[] widthRefs;
    /**
     * Height of each child, or for a type-32 record the index of its segment height array in
     * page.formList.
     */
    public int[] heightRefs;
    /**
     * Owning node, or null at the root. Every parent-relative read or write finds this node's slot
     * through parent.indexOf.
     */
    public LayoutNode parent = null;
    /**
     * This node's own record. Byte 0 is its type, which is compared against values such as 19, 20,
     * 21, 25, 33 and 51.
     */
    public byte[] data = null;
    /**
     * Lowest child index that needs layout. 32767 means nothing is pending, and layout then
     * returns at once. markDirty only ever lowers the value, and layout raises it back to 32767
     * when a pass starts.
     */
    public short layoutMark = 32767;

    /**
     * Starts every slot at the sentinel values, so a child counts as unplaced until layout or
     * setRect writes real numbers.
     */
    public LayoutNode() {
        this.children = new Object[16];
        this.xRefs = new short[16];
        StringUtil.fillShorts(this.xRefs, (short) 4095);
        this.yRefs = new int[16];
        StringUtil.fillInts(this.yRefs, 1048575);
        this.widthRefs = new short[16];
        StringUtil.fillShorts(this.widthRefs, (short) 4095);
        this.heightRefs = new int[16];
        StringUtil.fillInts(this.heightRefs, 1048575);
    }

    /**
     * Lowers layoutMark to index here. At each ancestor it lowers the mark to the position of the
     * child it came from, so the whole path to the root becomes pending. Example: marking index 3
     * on a child that sits at index 5 of a clean parent leaves 3 here and 5 on the parent. A mark
     * that is already lower is kept.
     */
    public final void markDirty(int index) {
        LayoutNode node = this;
        while (true) {
            if (index < node.layoutMark) {
                node.layoutMark = (short) index;
            }
            if (node.parent == null) {
                return;
            }
            LayoutNode parent = node.parent;
            index = node.parent.indexOf(node);
            node = parent;
        }
    }

    /**
     * Forces a full relayout of this subtree by dropping the mark of this node and of every nested
     * node to 0. The argument is passed down but never read.
     */
    public final void resetLayout(Object unusedContext) {
        // A mark already at 0 or below is left alone, so a negative mark survives here.
        if (this.layoutMark > 0) {
            this.layoutMark = 0;
        }
        for (int i = 0; i < this.childCount; i++) {
            // Only nested nodes carry marks; record children have nothing to reset.
            if (this.children[i] instanceof LayoutNode) {
                ((LayoutNode) this.children[i]).layoutMark = 0;
                ((LayoutNode) this.children[i]).resetLayout(unusedContext);
            }
        }
    }

    /**
     * Marks the path to the root and then the whole subtree, so the ancestors and every descendant
     * are all laid out again on the next pass.
     */
    public final void invalidate() {
        markDirty(0);
        resetLayout(null);
    }

    /**
     * Finds a child by identity, scanning from the last entry, and returns -1 when it is absent.
     * Every parent-relative read and write in this class depends on this lookup.
     */
    public final int indexOf(Object child) {
        for (int i = this.childCount - 1; i >= 0; i--) {
            if (this.children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lays out all children within width and stores this node's final width and height in its
     * parent's slot. Inline items and text segments are queued in page.lineItems and placed one
     * row at a time by flushRow. Kind-38 children are stacked vertically. Nested nodes are laid
     * out recursively before they are placed, so their sizes are known. flags is passed on to
     * children: flag 1 suppresses the explicit width from style property 42, and flag 2 tells
     * children that measureItem already ran during measuring.
     */
    public final void layout(int width, int flags, HtmlPage page) {
        try {
            // Nothing is pending. A childless node whose slot in the parent still holds a sentinel
            // gets a zero-size rectangle at 0,0, so it no longer counts as unplaced.
            if (this.layoutMark == 32767) {
                if (this.childCount <= 0 && isSized()) {
                    setCursor(page, 0, 0, 0, 0);
                }
                return;
            }
            // Type-33 nodes are never laid out. Returning before the mark is reset leaves them
            // pending.
            if (this.data[0] == 33) {
                return;
            }
            // The old mark is kept only to check whether it was Short.MIN_VALUE. The mark is reset
            // before the children are visited, so a markDirty call made during this pass (see the
            // image check near the end of the loop) leaves the node pending for another pass.
            short origMark = this.layoutMark;
            this.layoutMark = 32767;
            int kind = recordIndexOf(this.data);
            int flags2 = flags;
            int sizeMode = 0;
            // Horizontal margins and paddings of this node's own record, resolved against the
            // width offered by the parent.
            int marginAdj = marginLeft(this.data, page, width) + marginRight(this.data, page, width);
            int padding = paddingLeft(this.data, page, width) + paddingRight(this.data, page, width);
            // An explicit width from style property 42, taken only when flag 1 is clear.
            if (kind != -1 && !StringUtil.hasFlag(flags2, 1)) {
                sizeMode = styleValueAt(42, kind, page, width);
            }
            int kindTag = defaultKind(this, page);
            int availWidth;
            // && binds tighter than ||, so kinds 41 and 37 always take this path, and kind 50
            // takes it only when flag 1 is clear. Such a node is as wide as its widest content
            // line as measured by measureNode. Flag 2 is set because that measuring already sized
            // the leaf records.
            if (!StringUtil.hasFlag(flags2, 1) && kindTag == 50 || kindTag == 41 || kindTag == 37) {
                availWidth = measureNode(page, width, true, false)[0];
                flags2 |= 2;
            } else {
                // Otherwise the width is the explicit width plus padding, or the whole offered
                // width minus margins.
                availWidth = sizeMode > 0 ? sizeMode + padding : width - marginAdj;
            }
            // Clamps the chosen width to between 0 and width minus margins. Example: width 240,
            // margins 10, and an explicit width of 300 with padding 8 give min(230, 308) = 230.
            int[] sized = new int[]{Math.max(0, Math.min(width - marginAdj, availWidth)), flags2};
            int availWidth2 = sized[0];
            int flags3 = sized[1];
            // Stores the width now, keeping the old height, so that flushRow's
            // parentWidthRef(this) reads the new width while rows are still being placed.
            setOrigin(page, availWidth2, parentHeightRef(this, page));
            // Any mark other than Short.MIN_VALUE restarts at child 0, so a pass always redoes
            // every child. Short.MAX_VALUE skips the loop, and only the height is recomputed.
            int startIndex = origMark == Short.MIN_VALUE ? Short.MAX_VALUE : 0;
            int lineAdvance = 0;
            // The line advance comes from style property 12 when it is set; otherwise it is 1.2
            // times the font height, rounded. Example: a font height of 15 gives (180 + 9) / 10 =
            // 18.
            if (kind != -1) {
                lineAdvance = styleValueAt(12, kind, page, 0);
            }
            if (lineAdvance <= 0) {
                lineAdvance = (StringUtil.fontHeight(fontFor(page, kind)) * 12 + 9) / 10;
            }
            // Character position where the next text segment starts; -1 until a text run is
            // opened.
            int lineStartIndex = -1;
            // Current pen position inside this node; it starts inside the top and left padding.
            int cursorY = 0 + paddingTop(this.data, page);
            int padLeft = paddingLeft(this.data, page, width);
            int padRight = paddingRight(this.data, page, width);
            int cursorX = padLeft;
            // Content width, the node width minus its horizontal padding. remainingWidth tracks
            // what is left of it on the current line.
            int cursorAvailWidth = availWidth2 - padLeft - padRight;
            char[] chars = null;
            int font = 0;
            // page.lineItems is shared with ancestors whose rows are still open, so this node's
            // flushRow calls only position items queued from this index onward.
            int startRowCount = page.lineItems.size();
            int remainingWidth = cursorAvailWidth;
            int index = startIndex;
            // index advances only when a child is fully placed. A text run that wraps stays on the
            // same index and continues with its next segment.
            while (index < this.childCount) {
                byte[] rec = HtmlPage.getTagAt(this, index);
                // Non-layout records take no space and are stepped over.
                if (!HtmlPage.isLayoutType(rec[0])) {
                    if (rec[0] == 27) {
                        // A named place takes no room: it lies where the line it stands in starts.
                        setSlot(index, cursorX, cursorY);
                    }
                    index++;
                    continue;
                }
                int recKind = recordIndexOf(rec);
                int styleTag = defaultKind(this.children[index], page);
                // Kinds 37, 41 and 50, the same kinds treated as shrink-to-fit above, use up their
                // own horizontal margins from the room left on the line.
                if (styleTag == 37 || styleTag == 41 || styleTag == 50) {
                    remainingWidth = remainingWidth - marginLeft(rec, page, cursorAvailWidth) - marginRight(rec, page, cursorAvailWidth);
                }
                // Leaf records get their size from measureItem, unless flag 2 says measuring
                // already did it.
                if (this.children[index] instanceof byte[] && !StringUtil.hasFlag(flags3, 2)) {
                    measureItem(rec, index, cursorAvailWidth, page);
                }
                switch (rec[0]) {
                    case 0:
                    case 32: {
                        // text runs are split into line segments
                        int[] dims = new int[4];
                        // chars stays non-null while one run is in progress across several loop
                        // turns. Null means the next text child starts a new run at position 0
                        // with its own font.
                        if (chars == null) {
                            chars = getText(rec, page).toCharArray();
                            lineStartIndex = 0;
                            font = fontFor(page, recKind);
                        }
                        int leftPad = paddingLeft(rec, page, cursorAvailWidth);
                        int rightPad = paddingRight(rec, page, cursorAvailWidth);
                        // If the content width cannot hold even the first character, the line is
                        // widened to the parent's width minus this node's padding. This lets the
                        // run progress instead of breaking before every character.
                        if (cursorAvailWidth - leftPad - rightPad < StringUtil.charWidth(font, chars[0])) {
                            remainingWidth = cursorAvailWidth = width - padLeft - padRight;
                        }
                        // No room is left once the item's own paddings are counted, so the current
                        // row is closed and a fresh one starts.
                        if (remainingWidth <= leftPad + rightPad) {
                            cursorY = flushRow(page, cursorY, cursorX, cursorAvailWidth, lineAdvance, remainingWidth, startRowCount);
                            remainingWidth = cursorAvailWidth;
                        }
                        // breakResult[2] is preset to the full line width before the call.
                        // Afterwards it is read as the width of the segment that was found.
                        page.breakResult[2] = cursorAvailWidth;
                        int breakPos;
                        // A result beyond lineStartIndex means at least one character fit.
                        if ((breakPos = StringUtil.findLineBreak(chars, lineStartIndex, remainingWidth - leftPad - rightPad, font, page.breakResult)) > lineStartIndex) {
                            lineStartIndex = breakPos;
                            // The segment's box width includes the item's paddings, and its height
                            // is the font's line height. Each segment is kept in page.lineSegments
                            // together with the character position where it ends.
                            page.breakResult[2] += leftPad + rightPad;
                            dims[2] = page.breakResult[2];
                            dims[3] = TextMetrics.lineHeight(font);
                            page.lineSegments.addElement(new Object[]{dims, new Integer(lineStartIndex)});
                            // Characters remain: this segment is queued with its segment number,
                            // the row is closed, and the loop runs again on the same child for the
                            // rest of the text.
                            if (lineStartIndex < chars.length) {
                                page.lineItems.addElement(new Object[]{rec, ((Object[]) page.lineSegments.lastElement())[0],
                                        new Integer(index), new Integer(page.lineSegments.size() - 1)});
                                cursorY = flushRow(page, cursorY, cursorX, cursorAvailWidth, lineAdvance, remainingWidth - page.breakResult[2], startRowCount);
                                remainingWidth = cursorAvailWidth;
                                continue;
                            }
                            // Last segment. updateItemRecord stores all segments of the run. When
                            // the run was split it becomes type 32 and the queued item carries the
                            // segment number, so flushRow writes into the segment arrays instead
                            // of the child's slot.
                            if (updateItemRecord(page, index, rec)) {
                                page.lineItems.addElement(new Object[]{rec, dims, new Integer(index), new Integer(page.lineSegments.size() - 1)});
                            } else {
                                page.lineItems.addElement(new Object[]{rec, dims, new Integer(index)});
                            }
                            chars = null;
                            index++;
                            // lineSegments holds only the run being built, so it is emptied once
                            // the run is stored.
                            page.lineSegments.removeAllElements();
                            // The final segment shares its line with what follows, so only its
                            // width is taken from the room left.
                            remainingWidth -= page.breakResult[2];
                            continue;
                        }
                        // A result of -1 drops the whole run without placing anything and moves on
                        // to the next child.
                        if (breakPos == -1) {
                            chars = null;
                            page.lineSegments.removeAllElements();
                            index++;
                            continue;
                        }
                        // Nothing fit in the room left. With remainingWidth at 0, the next turn
                        // closes the row at the check above and retries the same characters on an
                        // empty line.
                        remainingWidth = 0;
                        continue;
                    }
                    case 2:
                        // Type 2 closes the current row.
                        cursorY = flushRow(page, cursorY, cursorX, cursorAvailWidth, lineAdvance, remainingWidth, startRowCount);
                        remainingWidth = cursorAvailWidth;
                        index++;
                        continue;
                    default: {
                        // Type-25 records for which isNewline holds are skipped, together with
                        // everything under them.
                        if (rec[0] == 25 && isNewline(rec)) {
                            index++;
                            continue;
                        }
                        if (this.children[index] instanceof LayoutNode) {
                            // A kind-38 child (the kind defaultKind gives any node without a style
                            // kind) ends the current row before it is laid out.
                            if (styleTag == 38) {
                                cursorY = flushRow(page, cursorY, cursorX, cursorAvailWidth, lineAdvance, remainingWidth, startRowCount);
                                remainingWidth = cursorAvailWidth;
                            }
                            // A type-19 node tries the column algorithm when flag 1 is set. If
                            // distributeColumns returns false, or in any other case, the child
                            // gets an ordinary recursive layout.
                            if (rec[0] != 19 || !StringUtil.hasFlag(flags3, 1) || !((LayoutNode) this.children[index]).distributeColumns(cursorAvailWidth, flags3, page)) {
                                ((LayoutNode) this.children[index]).layout(cursorAvailWidth, flags3, page);
                            }
                        }
                        // Kind-38 children are stacked vertically. The top margin is added only
                        // after a non-node sibling, because between two nodes the gap is set at
                        // the bottom step below.
                        if (styleTag == 38) {
                            if (index == 0 || !(this.children[index - 1] instanceof LayoutNode)) {
                                cursorY += marginTop(rec, page);
                            }
                            int dx = -1;
                            int childKind;
                            // Horizontal offset from style property 25. A unit-16 value of 1
                            // centres the child as (content width - child width) >> 1, e.g. (200 -
                            // 120) >> 1 = 40. Any other value is the resolved offset. Without a
                            // style the child sits at cursorX.
                            if ((childKind = recordIndexOf(rec)) != -1) {
                                int unit = page.textMetrics.unit(childKind, 25);
                                int value = page.textMetrics.value(childKind, 25);
                                dx = unit == 16 && value == 1 ? cursorAvailWidth - this.widthRefs[index] >> 1 : styleValueAt(25, childKind, page, cursorAvailWidth);
                            }
                            setSlot(index, dx == -1 ? cursorX : cursorX + dx, cursorY);
                            // The next child starts below this one by the larger of this bottom
                            // margin and the next node's top margin, so adjacent margins are not
                            // added together. Example: a bottom margin of 10 and a next top margin
                            // of 16 give a gap of 16.
                            int nextY = cursorY + this.heightRefs[index];
                            int bottomMargin = marginBottom(rec, page);
                            if (index + 1 < this.childCount && this.children[index + 1] instanceof LayoutNode) {
                                bottomMargin = Math.max(bottomMargin, marginTop(((LayoutNode) this.children[index + 1]).data, page));
                            }
                            cursorY = nextY + bottomMargin;
                        } else {
                            int[] dims = new int[4];
                            // Any other child is an inline box of its stored size. If it is wider
                            // than the room left, the row is closed first, so a box wider than the
                            // whole line sits alone on its own row.
                            short itemWidth = this.widthRefs[index];
                            dims[2] = itemWidth;
                            dims[3] = this.heightRefs[index];
                            if (itemWidth > remainingWidth) {
                                cursorY = flushRow(page, cursorY, cursorX, cursorAvailWidth, lineAdvance, remainingWidth, startRowCount);
                                remainingWidth = cursorAvailWidth;
                            }
                            page.lineItems.addElement(new Object[]{rec, dims, new Integer(index)});
                            // Zero or negative widths do not consume room.
                            if (itemWidth > 0) {
                                remainingWidth -= itemWidth;
                            }
                        }
                        index++;
                        int imageFlags;
                        // Applies to an inline image (isInlineTagB) whose record has neither flag
                        // 1 nor flag 2, while images are on and the page is still loading. Such an
                        // image marks the next index dirty, so this node stays pending and is laid
                        // out again once more is known.
                        if (HtmlPage.isInlineTagB(rec[0]) && Settings.imageMode != 0 && !StringUtil.hasFlag(imageFlags = HtmlPage.tagValue(rec), 1)
                                && !StringUtil.hasFlag(imageFlags, 2) && page.isLoading()) {
                            markDirty(index);
                        }
                        continue;
                    }
                }
            }
            // Closes the last row; its result is the bottom of the content.
            int row = flushRow(page, cursorY, cursorX, cursorAvailWidth, lineAdvance, remainingWidth, startRowCount);
            int kind2;
            // Adds the bottom padding (property 40). When a bottom border style (property 36) is
            // set, it also adds the bottom border width (property 32), the same pair that
            // drawBoxDecoration draws.
            int contentHeight = row + ((kind2 = recordIndexOf(this.data)) != -1
                    ? styleValueAt(40, kind2, page, 0) + (page.textMetrics.value(kind2, 36) == 0 ? 0 : styleValueAt(32, kind2, page, 0))
                    : 0);
            if (kind != -1) {
                // Style property 43 sets a minimum height.
                contentHeight = Math.max(contentHeight, page.textMetrics.resolve(kind, 43, 0));
            }
            // The final width and height are written to the parent's slot, or to the page at the
            // root.
            setOrigin(page, availWidth2, contentHeight);
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Works out the width and height of one leaf record at index, and stores them only when
     * changed is true. changed starts from hasExplicitSize, which for ordinary records is true
     * while the slot has no position yet. Records for which isNonSizedType holds, and type-2
     * records, are left alone.
     */
    private void measureItem(byte[] rec, int index, int availWidth, HtmlPage page) {
        if (!HtmlPage.isNonSizedType(rec[0]) && rec[0] != 2) {
            boolean changed = hasExplicitSize(page, index);
            int w = this.widthRefs[index];
            int height = this.heightRefs[index];
            int kind = recordIndexOf(rec);
            // Style width (property 42) resolved against availWidth, and style height (property
            // 43).
            int width = styleValueAt(42, kind, page, availWidth);
            int height2 = styleValueAt(43, kind, page, 0);
            // Inline images that lack a style width or height take their size from the image
            // itself or from a placeholder.
            if (HtmlPage.isInlineTagB(rec[0]) && (width == 0 || height2 == 0)) {
                try {
                    // Field 0 is the image id. Type-3 records use the EMPTY_KEY field layout; all
                    // others use FORM_KEY.
                    int rawRef = readRef(rec, rec[0] == 3 ? HtmlPage.EMPTY_KEY : HtmlPage.FORM_KEY, 0);
                    int flags;
                    // Records whose tag value already has flag 1 or flag 2 keep their stored size.
                    if (!StringUtil.hasFlag(flags = HtmlPage.tagValue(rec), 1) && !StringUtil.hasFlag(flags, 2)) {
                        int[] imgDims = null;
                        byte[] imgData;
                        // If the image bytes are present, StringUtil.readImageSize gives the size
                        // and the record is marked.
                        if ((imgData = page.pageEntries.getBytes(rawRef)) != null) {
                            imgDims = StringUtil.readImageSize(imgData);
                            changed = true;
                            HtmlPage.markTag(rec);
                        } else if (hasExplicitSize(page, index)) {
                            imgDims = new int[2];
                            String altText;
                            if (StringUtil.isEmpty(altText = StringUtil.readString(rec, readRef(rec, rec[0] == 3 ? HtmlPage.EMPTY_KEY : HtmlPage.FORM_KEY, 1)))) {
                                imgDims[0] = 18;
                                imgDims[1] = 14;
                            } else {
                                byte font = StringUtil.makeFont(8, 0);
                                imgDims[0] = Math.min(StringUtil.stringWidth(font, altText) + 18, page.viewWidth / 2);
                                imgDims[1] = Math.max(14, StringUtil.fontHeight(font));
                            }
                        }
                        // Only a positive width and height replace the stored size.
                        if (imgDims != null && imgDims[0] > 0 && imgDims[1] > 0) {
                            w = imgDims[0];
                            height = imgDims[1];
                        }
                    }
                } catch (Exception ignored) {
                }
            } else {
                // A width in unit 1 depends on availWidth, so it is recomputed on every call.
                if (kind != -1 && page.textMetrics.unit(kind, 42) == 1) {
                    changed = true;
                }
                // Horizontal padding (properties 41 and 39) and margin (properties 25 and 23) of
                // the item, the same properties read by paddingLeft/paddingRight and
                // marginLeft/marginRight.
                int hPadding = styleValueAt(41, kind, page, availWidth) + styleValueAt(39, kind, page, availWidth);
                int hMargin = styleValueAt(25, kind, page, availWidth) + styleValueAt(23, kind, page, availWidth);
                // The width becomes the style width plus padding, never wider than the room left
                // after margins. The height becomes the style height plus vertical padding
                // (properties 38 and 40).
                if (changed) {
                    if (width > 0) {
                        w = width + hPadding;
                    }
                    w = Math.min(w, availWidth - hMargin);
                    if (height2 > 0) {
                        height = height2 + styleValueAt(38, kind, page, availWidth) + styleValueAt(40, kind, page, availWidth);
                    }
                }
                // Type 13, painted by drawButton, grows to fit its label plus 10 and the font
                // height plus 6. This happens only when property 51, the background image id read
                // by drawBackgroundImage, is negative.
                if (rec[0] == 13) {
                    String visText = NavigationController.readTextFrom(page.strings, rec);
                    if (kind != -1) {
                        int font = fontFor(page, kind);
                        if (page.textMetrics.value(kind, 51) < 0) {
                            w = Math.max(width, StringUtil.stringWidth(font, visText) + 10);
                            height = Math.max(height2, StringUtil.fontHeight(font) + 6);
                        }
                    }
                }
                // An inline image record with a positive size is marked through HtmlPage.markTag.
                if (HtmlPage.isInlineTagB(rec[0]) && w > 0 && height > 0) {
                    HtmlPage.markTag(rec);
                }
            }
            if (changed) {
                setExtent(index, w, height);
            }
            return;
        }
    }

    /**
     * Lays out a table node. Column widths come from the content sizes gathered by collectColumns,
     * then each type-20 row and its type-21 cells are laid out and stacked. Returns false, having
     * placed nothing, when there are no rows or columns or when the minimum widths do not fit;
     * layout then falls back to an ordinary pass.
     */
    private boolean distributeColumns(int availWidth, int flags, HtmlPage page) {
        int recordIndex = recordIndexOf(this.data);
        Object[] results = collectColumns(page, availWidth);
        Object[][][] cells = (Object[][][]) results[0];
        int[][] colSizes = (int[][]) results[1];
        LayoutNode[] rows = (LayoutNode[]) results[2];
        int rowCount = ((int[]) results[3])[0];
        int colCount = ((int[]) results[3])[1];
        if (rowCount > 0 && colCount > 0) {
            int[] widths = new int[colCount];
            int padLeft = paddingLeft(this.data, page, availWidth);
            int padRight = paddingRight(this.data, page, availWidth);
            // Room for the columns: the offered width minus this table's margins and paddings.
            int maxWidth = availWidth - marginLeft(this.data, page, availWidth) - marginRight(this.data, page, availWidth) - padLeft - padRight;
            // Specified table width from property 42, capped at maxWidth. A value of 0 or less
            // means none was given.
            int specWidth = Math.min(styleValueAt(42, recordIndex, page, availWidth), maxWidth);
            int tableWidth = 0;
            int totalMinWidth = 0;
            int totalPercent = 0;
            int fixedTotal = 0;
            int autoMinTotal = 0;
            int autoMaxTotal = 0;
            int percentSpace = 0;
            int extra = 0;
            boolean useMax = false;
            boolean shrinkToMin = false;
            int otherMax = 0;
            int otherMin = 0;
            // column size slots: 0 max, 1 min, 2 percent, 3 fixed width
            for (int col = 0; col < colCount; col++) {
                // Percentages are accepted in column order while their total stays at or below
                // 100. A column that would push the total over 100 loses its percentage and is
                // counted as fixed or auto. Example: 60 then 50 keeps the 60 and drops the 50.
                totalMinWidth += colSizes[col][1];
                if (colSizes[col][2] > 0 && totalPercent <= 100 - colSizes[col][2]) {
                    totalPercent += colSizes[col][2];
                } else {
                    if (colSizes[col][2] > 0) {
                        colSizes[col][2] = 0;
                    }
                    otherMax += colSizes[col][0];
                    otherMin += colSizes[col][1];
                    if (colSizes[col][3] > 0) {
                        fixedTotal += colSizes[col][3];
                    } else {
                        autoMinTotal += colSizes[col][1];
                        autoMaxTotal += colSizes[col][0];
                    }
                }
            }
            // The columns cannot fit even at their minimum widths.
            if (totalMinWidth > maxWidth) {
                return false;
            }
            // A specified width above the minimum sum is used as is. A specified width at or below
            // that sum shrinks every column to its minimum. With no specified width, tableWidth
            // stays 0 and is derived below.
            if (totalMinWidth < specWidth && specWidth > 0) {
                tableWidth = specWidth;
            } else if (specWidth > 0) {
                shrinkToMin = true;
                tableWidth = totalMinWidth;
            }
            if (!shrinkToMin) {
                int autoSpace;
                if (totalPercent != 0) {
                    // With no width given, the table takes the width that lets the non-percent
                    // columns reach their maximum within the share left by the percentages,
                    // rounded up and capped at maxWidth. At exactly 100 percent it uses maxWidth.
                    // Example: otherMax 120 and 40 percent give (12000 + 59) / 60 = 200.
                    if (tableWidth == 0) {
                        int needed;
                        tableWidth = totalPercent != 100 && (needed = (otherMax * 100 + 99 - totalPercent) / (100 - totalPercent)) < maxWidth ? needed : maxWidth;
                    }
                    // The non-percent share is cut from tableWidth but never falls below those
                    // columns' minimum sum. Whatever is left goes to the percentage columns.
                    if ((autoSpace = tableWidth * (100 - totalPercent) / 100) < otherMin) {
                        autoSpace = otherMin;
                    }
                    percentSpace = tableWidth - autoSpace;
                } else {
                    if (tableWidth == 0) {
                        // Without percentages the table is as wide as the auto maxima plus the
                        // fixed widths, up to maxWidth.
                        tableWidth = autoMaxTotal + fixedTotal < maxWidth ? autoMaxTotal + fixedTotal : maxWidth;
                    }
                    autoSpace = tableWidth;
                }
                // There are three cases. Auto columns get their maximum and the surplus becomes
                // extra; or they get their minimum and the surplus becomes extra; or even the
                // minimum is too wide and fixed widths are cut.
                if (autoMaxTotal + fixedTotal <= autoSpace) {
                    useMax = true;
                    extra = autoSpace - autoMaxTotal - fixedTotal;
                } else if (autoMinTotal + fixedTotal <= autoSpace) {
                    extra = autoSpace - autoMinTotal - fixedTotal;
                } else {
                    // Fixed widths shrink in proportion to their size. Recomputing each share from
                    // the shrinking totals hands the remainder to the last fixed column. Example:
                    // an excess of 30 over fixed widths 100 and 50 cuts 30*100/150 = 20, then
                    // 10*50/50 = 10.
                    int excess = autoMinTotal + fixedTotal - autoSpace;
                    for (int col = 0; col < colCount; col++) {
                        if (colSizes[col][3] > 0) {
                            int cut = excess * colSizes[col][3] / fixedTotal;
                            fixedTotal -= colSizes[col][3];
                            colSizes[col][3] -= cut;
                            excess -= cut;
                        }
                    }
                    extra = 0;
                }
            }
            for (int col = 0; col < colCount; col++) {
                if (shrinkToMin) {
                    widths[col] = colSizes[col][1];
                } else if (colSizes[col][2] > 0) {
                    // Each percentage column takes its share of the remaining percent space, at
                    // least its minimum. Reducing the pools as it goes gives the last column
                    // whatever is left. Example: 300 split 40/60 gives 120, then 180*60/60 = 180.
                    widths[col] = percentSpace * colSizes[col][2] / totalPercent;
                    widths[col] = Math.max(colSizes[col][1], widths[col]);
                    percentSpace -= widths[col];
                    totalPercent -= colSizes[col][2];
                } else if (colSizes[col][3] > 0) {
                    widths[col] = colSizes[col][3];
                } else {
                    // Auto columns start from their maximum or minimum and receive extra in
                    // proportion to their own max-min gap. The pools shrink as they go, so the
                    // last column absorbs rounding.
                    widths[col] = colSizes[col][useMax ? 0 : 1];
                    if (autoMaxTotal != autoMinTotal) {
                        int share = extra * (colSizes[col][0] - colSizes[col][1]) / (autoMaxTotal - autoMinTotal);
                        widths[col] += share;
                        extra -= share;
                        autoMaxTotal -= colSizes[col][0];
                        autoMinTotal -= colSizes[col][1];
                    } else if (colSizes[col][0] != colSizes[col][1] && extra > 0) {
                        widths[col] += extra;
                        extra = 0;
                    }
                }
            }
            int padTop;
            // Rows start below the table's top padding.
            int y = padTop = paddingTop(this.data, page);
            int rowIndex = 0;
            for (int i = 0; i < this.childCount; i++) {
                // Rows are type-20 nodes; cells are type-21 nodes inside them.
                if (this.children[i] instanceof LayoutNode && ((LayoutNode) this.children[i]).data[0] == 20) {
                    int rowHeight = 0;
                    int x = 0;
                    int col = 0;
                    // Positions the row inside the table at the left padding and the current y.
                    rows[rowIndex].markRowDirty(padLeft, y);
                    LayoutNode tr = (LayoutNode) this.children[i];
                    for (int j = 0; j < tr.childCount; j++) {
                        if (tr.children[j] instanceof LayoutNode && ((LayoutNode) tr.children[j]).data[0] == 21) {
                            int colSpan = 1;
                            int rowSpan = 1;
                            LayoutNode cell;
                            // The grid entry for this row and column holds the cell placed there
                            // and its {rowSpan, colSpan}, or null. An empty entry keeps a span of
                            // 1.
                            if ((cell = (LayoutNode) cells[rowIndex][col][0]) != null) {
                                colSpan = ((int[]) cells[rowIndex][col][1])[1];
                                rowSpan = ((int[]) cells[rowIndex][col][1])[0];
                            }
                            int cellWidth = 0;
                            // A cell is as wide as the columns it spans.
                            for (int k = 0; k < colSpan; k++) {
                                cellWidth += widths[col + k];
                            }
                            if (cell != null) {
                                // The cell is positioned within the row and laid out at its final
                                // width. It contributes to the row height only when it spans one
                                // row; taller spanning cells are handled in the next loop.
                                cell.markRowDirty(x, 0);
                                cell.layout(cellWidth, flags, page);
                                if (rowSpan == 1) {
                                    rowHeight = Math.max(rowHeight, parentHeightRef(cell, page));
                                }
                            }
                            // When the grid column belongs to a different cell, or is covered by a
                            // span marker (the table itself), the same child is tried again at the
                            // next column.
                            if (tr.children[j] != cell && cell != null || cell == null && cells[rowIndex][col][1] == this) {
                                j--;
                            }
                            x += cellWidth;
                            col += colSpan;
                        } else {
                            setSlot(i, 4095, 1048575);
                        }
                    }
                    int rowWidth = padLeft + x;
                    // A second pass over the grid aligns cells vertically and settles row heights.
                    for (int c = 0; c < colCount; c++) {
                        LayoutNode cell;
                        if ((cell = (LayoutNode) cells[rowIndex][c][0]) != null) {
                            int cellKind = recordIndexOf(cell.data);
                            int cellHeight = parentHeightRef(cell, page);
                            int rowSpan = ((int[]) cells[rowIndex][c][1])[0];
                            int spannedHeight = 0;
                            int ownHeight = 0;
                            // A cell spanning rows is registered in its last row. The heights of
                            // the rows above are estimated from the first cell found in each. This
                            // row keeps whatever the cell needs beyond them, and rowHeight
                            // temporarily holds the full span height for alignment.
                            if (rowSpan > 1) {
                                for (int k = 1; k < rowSpan; k++) {
                                    for (int m = 0; m < colCount; m++) {
                                        if (cells[rowIndex - k][m][0] != null) {
                                            spannedHeight += parentHeightRef((LayoutNode) cells[rowIndex - k][m][0], page);
                                            break;
                                        }
                                    }
                                }
                                int max;
                                ownHeight = max = Math.max(cellHeight - spannedHeight, rowHeight);
                                rowHeight = max + spannedHeight;
                            }
                            // The content of a shorter cell is shifted. Property 60 value 115 (the
                            // default when unstyled) or 111 centres it, 58 moves it to the bottom,
                            // and any other value leaves it at the top. Example: a row of 40 and a
                            // centred cell of 30 give a shift of 5.
                            if (cellHeight != rowHeight) {
                                int valign = 115;
                                if (cellKind != -1) {
                                    valign = page.textMetrics.value(cellKind, 60);
                                }
                                int shift = 0;
                                if (valign != 115 && valign != 111) {
                                    if (valign == 58) {
                                        shift = rowHeight - cellHeight;
                                    }
                                } else {
                                    shift = rowHeight - cellHeight >> 1;
                                }
                                // Every laid-out child except breaks is moved down by the shift.
                                // For type-32 text, every segment y in its formList array is moved
                                // instead of a single slot.
                                for (int k = 0; k < cell.childCount; k++) {
                                    byte[] rec;
                                    if (HtmlPage.isLayoutType((rec = HtmlPage.getTagAt(cell, k))[0]) && rec[0] != 2) {
                                        if (rec[0] == 32) {
                                            short[] xs = cell.getXs(k, page);
                                            int[] ys = cell.getWidths(k, page);
                                            if (xs != null && xs.length > 0) {
                                                for (int m = 0; m < xs.length; m++) {
                                                    ys[m] += shift;
                                                }
                                            }
                                        } else {
                                            cell.setSlot(k, cell.xRefs[k], cell.yRefs[k] + shift);
                                        }
                                    }
                                }
                                // The cell is stretched to the row height.
                                cell.setOrigin(page, parentWidthRef(cell, page), rowHeight);
                            }
                            // For a spanning cell, the row holding it gets the full span height,
                            // and rowHeight goes back to this row's own share.
                            if (rowSpan > 1) {
                                cell.parent.setOrigin(page, parentWidthRef(cell.parent, page), rowHeight);
                                rowHeight = ownHeight;
                            }
                        }
                    }
                    y += rowHeight;
                    // Advances y and stores the row's width and height in the table's slots.
                    rows[rowIndex++].setOrigin(page, rowWidth - padLeft, rowHeight);
                } else {
                    // Other children of a table are stacked at their own x. Type-32 text keeps its
                    // segment positions but still advances y by the sum of its segment heights.
                    if (HtmlPage.getTagAt(this, i)[0] != 32) {
                        setSlot(i, this.xRefs[i], y);
                    }
                    y += getHeightOf(page, this, i);
                }
            }
            // Table size: the column widths plus horizontal padding, and the content height plus
            // bottom padding and bottom border width, as in layout.
            setOrigin(page, tableWidth + padLeft + padRight, y + (recordIndex != -1
                    ? styleValueAt(40, recordIndex, page, 0) + (page.textMetrics.value(recordIndex, 36) == 0 ? 0 : styleValueAt(32, recordIndex, page, 0))
                    : 0));
            return true;
        }
        return false;
    }

    /**
     * Builds the cell grid and the per-column sizes used by distributeColumns and measureNode.
     * Returns {cells[row][col][2], colSizes[col][4], row nodes, {rowCount, colCount}}.
     */
    private Object[] collectColumns(HtmlPage page, int availWidth) {
        int rowCount = 0;
        int colCount = 0;
        int rowIndex = 0;
        int widthUnit = 0;
        int widthValue = 0;
        int pendingRowSpans = 0;
        // The first pass counts rows and finds the widest row in columns.
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutNode && ((LayoutNode) this.children[i]).data[0] == 20) {
                rowCount++;
                int cols = 0;
                LayoutNode row = (LayoutNode) this.children[i];
                for (int j = 0; j < row.childCount; j++) {
                    if (row.children[j] instanceof LayoutNode && ((LayoutNode) row.children[j]).data[0] == 21) {
                        // FLAG_LAYOUT field 0 of a cell: a positive value is its column span, and
                        // a negative value marks a row span.
                        int span = readRef(((LayoutNode) row.children[j]).data, HtmlPage.FLAG_LAYOUT, 0);
                        int cellCols = 1;
                        if (span > 0) {
                            cellCols = span;
                        } else if (span < 0) {
                            pendingRowSpans++;
                        }
                        cols += cellCols;
                    }
                }
                // Each pending row span reserves one extra column, and one reservation is released
                // per row.
                colCount = Math.max(colCount, cols + pendingRowSpans);
                if (pendingRowSpans > 0) {
                    pendingRowSpans--;
                }
            }
        }
        // Each grid entry holds {cell, {rowSpan, colSpan}}, or a span marker.
        Object[][][] cells = new Object[rowCount][colCount][2];
        int[][] colSizes = new int[colCount][4];
        LayoutNode[] rows = new LayoutNode[rowCount];
        for (int i = 0; i < this.childCount; i++) {
            if (this.children[i] instanceof LayoutNode && ((LayoutNode) this.children[i]).data[0] == 20) {
                LayoutNode row = (LayoutNode) this.children[i];
                rows[rowIndex] = row;
                int col = 0;
                int spanLeft = 0;
                for (int j = 0; j < row.childCount; j++) {
                    if (row.children[j] instanceof LayoutNode && ((LayoutNode) row.children[j]).data[0] == 21) {
                        LayoutNode td;
                        int cellKind;
                        // Width unit and value for the cell, from style property 42.
                        if ((cellKind = recordIndexOf((td = (LayoutNode) row.children[j]).data)) != -1) {
                            widthUnit = page.textMetrics.unit(cellKind, 42);
                            widthValue = page.textMetrics.value(cellKind, 42);
                        }
                        int colSpan = 1;
                        int rowSpan = 1;
                        int span;
                        // A column span registers the same cell in each column it covers. spanLeft
                        // counts the columns still to go, and the j-- at the end of the loop
                        // revisits the cell once for each.
                        if ((span = readRef(td.data, HtmlPage.FLAG_LAYOUT, 0)) > 0) {
                            colSpan = span;
                            if (spanLeft == 0) {
                                spanLeft = colSpan;
                            }
                        } else if (span < 0) {
                            // negative spans carry the row span in the low seven bits
                            rowSpan = span & 0x7f;
                            // Intermediate rows of the span get the table itself as a marker in
                            // this column. The cell is stored in the last row of its span.
                            for (int k = rowIndex + 1; k < rowIndex + rowSpan - 1; k++) {
                                cells[k][col][1] = this;
                            }
                        }
                        // Skips columns already taken in the target row.
                        for (; cells[rowIndex + rowSpan - 1][col][1] != null && col < colCount; col++) {
                        }
                        cells[rowIndex + rowSpan - 1][col][0] = td;
                        cells[rowIndex + rowSpan - 1][col][1] = new int[]{rowSpan, colSpan};
                        // The cell's max and min content widths, divided evenly over its column
                        // span, raise the column's max and min. Example: colspan 3 with a max of
                        // 300 raises each covered column to at least 100.
                        int[] curSizes = td.measureNode(page, availWidth, true, true);
                        colSizes[col][0] = Math.max(colSizes[col][0], curSizes[0] / colSpan);
                        colSizes[col][1] = Math.max(colSizes[col][1], curSizes[1] / colSpan);
                        // Unit-1 values go to the percentage slot.
                        if (widthUnit == 1) {
                            colSizes[col][2] = Math.max(colSizes[col][2], widthValue / colSpan);
                        }
                        // Unit-9 values become a fixed width, but a fixed width smaller than the
                        // column's max content width is dropped to 0.
                        if (widthUnit == 9) {
                            colSizes[col][3] = Math.max(colSizes[col][3], widthValue / colSpan);
                            if (colSizes[col][3] < colSizes[col][0]) {
                                colSizes[col][3] = 0;
                            }
                        } else if (curSizes[2] != 0) {
                            colSizes[col][3] = Math.max(colSizes[col][3], curSizes[2] / colSpan);
                        }
                        col++;
                        if (spanLeft > 0 && --spanLeft > 0) {
                            j--;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return new Object[]{cells, colSizes, rows, new int[]{rowCount, colCount}};
    }

    /**
     * Positions the queued line items from startRow onward as one row whose top is at y, starting
     * at x, and returns the y where the next row starts. The steps are: align the row
     * horizontally, assign x positions, work out a baseline and each item's vertical offset, write
     * the positions, and pop the items from page.lineItems.
     */
    private int flushRow(HtmlPage page, int y, int x, int lineWidth, int lineHeight, int remaining, int startRow) {
        int minTop;
        int maxBottom;
        try {
            int size;
            // No items of this node are queued, so y is returned unchanged and closing an empty
            // row adds no height.
            if ((size = page.lineItems.size()) == 0 || startRow >= size) {
                return y;
            }
            // Row alignment comes from style property 16 (default 59). It is applied only when
            // some, but not all, of the line is left. 57 shifts the row by the whole remainder,
            // against the far edge, and 8 shifts it by half. Example: 40 left gives +40 or +20.
            int align = 59;
            int kind;
            if ((kind = recordIndexOf(this.data)) != -1) {
                align = page.textMetrics.value(kind, 16);
            }
            if (remaining > 0 && remaining < lineWidth) {
                if (align == 57) {
                    x = x + remaining;
                } else if (align == 8) {
                    x = x + (remaining >> 1);
                }
            }
            int valign = 111;
            int[] offsets = new int[size - startRow];
            int count = 0;
            byte[] baseRec = null;
            int baseHeight = 0;
            int segmentIndex = -1;
            int maxFontHeight = 0;
            int baseLineHeight = 0;
            // First pass: each item gets its x from left to right with its margins. The pass also
            // finds the tallest font and the largest line height, and picks a base text item whose
            // height defines the baseline.
            for (int k = startRow; k < size; k++) {
                Object[] item;
                byte[] rec = (byte[]) (item = (Object[]) page.lineItems.elementAt(k))[0];
                int[] box = (int[]) item[1];
                ((Integer) item[2]).intValue();
                if (rec[0] == 32) {
                    segmentIndex = ((Integer) item[3]).intValue();
                }
                int recKind = recordIndexOf(rec);
                maxFontHeight = Math.max(maxFontHeight, StringUtil.fontHeight(fontFor(page, recKind)));
                int recLineHeight = styleValueAt(12, recKind, page, 0);
                if (HtmlPage.isTextTag(rec[0])) {
                    valign = 111;
                    if (recKind != -1) {
                        valign = page.textMetrics.value(recKind, 60);
                    }
                    // Text aligned with value 111 competes to be the base: the one with the
                    // largest line height wins, otherwise the first one. Later text with no line
                    // height, or with the same one as the base, is flagged -1 to share the base's
                    // position.
                    if (valign == 111) {
                        if (recLineHeight > lineHeight) {
                            baseRec = rec;
                            baseHeight = box[3];
                            lineHeight = recLineHeight;
                            baseLineHeight = recLineHeight;
                        } else if (baseRec == null) {
                            baseRec = rec;
                            baseHeight = box[3];
                            baseLineHeight = recLineHeight;
                        } else if (recLineHeight <= 0 || recLineHeight == baseLineHeight) {
                            offsets[count] = -1;
                        }
                    }
                } else if (size == 1 && (rec[0] == 12 || box[3] <= 5)) {
                    lineHeight = box[3];
                    maxFontHeight = 0;
                } else if (recLineHeight > lineHeight) {
                    lineHeight = recLineHeight;
                }
                int left = x + marginLeft(rec, page, lineWidth);
                box[0] = left;
                x = left + box[2] + marginRight(rec, page, lineWidth);
                count++;
            }
            minTop = 0;
            maxBottom = 0;
            // The base text's box height stands in for the font height.
            if (baseRec != null) {
                maxFontHeight = baseHeight;
            }
            if (lineHeight < maxFontHeight) {
                lineHeight = maxFontHeight;
            }
            int halfLeading;
            // The half-leading is half of the spare height, rounded up, and the baseline sits just
            // below it. Example: a line of 18 and a font of 15 give a half-leading of 2 and a
            // baseline of 17.
            int baseline = (halfLeading = (lineHeight - maxFontHeight + 1) / 2) + maxFontHeight;
            int pos = 0;
            // Second pass: offsets are measured relative to the row top. minTop records how far
            // items rise above the row (a negative value), and maxBottom how far they hang below
            // it.
            for (int k = startRow; k < size; k++) {
                Object[] item;
                byte[] rec = (byte[]) (item = (Object[]) page.lineItems.elementAt(k))[0];
                int[] box = (int[]) item[1];
                int recKind = recordIndexOf(rec);
                int itemHeight = box[3];
                // Non-text items count their vertical margins; text uses its own line height when
                // it has one.
                if (!HtmlPage.isTextTag(rec[0])) {
                    itemHeight = itemHeight + marginTop(rec, page) + marginBottom(rec, page);
                } else {
                    int recLineHeight;
                    if ((recLineHeight = styleValueAt(12, recKind, page, 0)) != 0) {
                        itemHeight = recLineHeight;
                    }
                }
                if (recKind != -1) {
                    valign = page.textMetrics.value(recKind, 60);
                }
                if (rec != baseRec && offsets[pos] != -1) {
                    switch (valign) {
                        // Value 111 puts the item's bottom on the baseline. Example: a baseline of
                        // 17 and a 30-high image give -13, which raises minTop to -13.
                        case 111:
                            offsets[pos] = baseline - itemHeight;
                            if (offsets[pos] < minTop) {
                                minTop = offsets[pos];
                            }
                            break;
                        // Value 114 puts the item's top at the half-leading, and the item may hang
                        // below the row.
                        case 114:
                            offsets[pos] = halfLeading;
                            if (itemHeight + halfLeading > maxBottom + lineHeight) {
                                maxBottom = itemHeight + halfLeading - lineHeight;
                            }
                            break;
                        // Value 116 puts the item's bottom at the row bottom minus the
                        // half-leading, and the item may rise above the row.
                        case 116:
                            offsets[pos] = -(itemHeight + halfLeading - lineHeight);
                            if (offsets[pos] < minTop) {
                                minTop = offsets[pos];
                            }
                            break;
                        default:
                            break;
                    }
                    // For 58, an item taller than the whole row moves minTop up so the row grows.
                    // For 115, the item is centred on the line, and minTop or maxBottom grows when
                    // it sticks out.
                    int span = -minTop + lineHeight + maxBottom;
                    switch (valign) {
                        case 58:
                            if (itemHeight > span) {
                                minTop += lineHeight + maxBottom - itemHeight;
                            }
                            break;
                        case 115:
                            if (lineHeight - itemHeight < minTop << 1) {
                                minTop = (lineHeight - itemHeight + 1) / 2;
                            }
                            if (itemHeight - lineHeight > maxBottom << 1) {
                                maxBottom = itemHeight - lineHeight + minTop;
                            }
                            offsets[pos] = (lineHeight - itemHeight) / 2;
                            break;
                        default:
                            break;
                    }
                    pos++;
                } else {
                    // The base item, and items sharing its position, stay at offset 0.
                    offsets[pos++] = 0;
                }
            }
            // Third pass: 58 aligns the item's bottom with the row bottom, and unknown values put
            // the item at the top of the grown row, extending maxBottom when needed. topOffset
            // then adds a non-text item's top margin, or for text half the gap between its line
            // height and its box height.
            int pos2 = 0;
            for (int k = startRow; k < size; k++) {
                Object[] item;
                byte[] rec = (byte[]) (item = (Object[]) page.lineItems.elementAt(k))[0];
                int[] box = (int[]) item[1];
                int recKind = recordIndexOf(rec);
                int boxHeight = box[3];
                int topOffset;
                int fullHeight;
                if (!HtmlPage.isTextTag(rec[0])) {
                    topOffset = marginTop(rec, page);
                    fullHeight = boxHeight + topOffset + marginBottom(rec, page);
                } else {
                    int recLineHeight;
                    if ((recLineHeight = styleValueAt(12, recKind, page, 0)) <= 0) {
                        recLineHeight = lineHeight;
                    }
                    topOffset = recLineHeight - boxHeight >> 1;
                    fullHeight = recLineHeight;
                }
                // valign carries over from the previous item when a record has no style.
                if (recKind != -1) {
                    valign = page.textMetrics.value(recKind, 60);
                }
                switch (valign) {
                    case 58:
                        offsets[pos2] = lineHeight + maxBottom - fullHeight;
                        break;
                    default:
                        if (valign != 114 && valign != 116 && valign != 111 && valign != 115) {
                            offsets[pos2] = minTop;
                            if (fullHeight > -minTop + lineHeight + maxBottom) {
                                maxBottom = fullHeight + minTop - lineHeight;
                            }
                        }
                        break;
                }
                offsets[pos2++] += topOffset;
            }
            int pos3 = 0;
            for (int k = startRow; k < size; k++) {
                Object[] item;
                byte[] rec = (byte[]) (item = (Object[]) page.lineItems.elementAt(k))[0];
                int[] box = (int[]) item[1];
                int childIndex = ((Integer) item[2]).intValue();
                if (rec[0] == 32) {
                    segmentIndex = ((Integer) item[3]).intValue();
                }
                // The final y is the row top plus the offset measured from minTop, never above the
                // row top.
                box[1] = y + Math.max(0, offsets[pos3] - minTop);
                // For split text, the segment's x and y go into the run's segment arrays at its
                // segment number. The child's type is checked again because a run can revert to
                // type 0 in updateItemRecord. All other items get their slot set.
                if (rec[0] == 32) {
                    if (((byte[]) this.children[childIndex])[0] == 32) {
                        short xsRef = this.xRefs[childIndex];
                        short[] xs = (short[]) page.frameList.elementAt(xsRef);
                        if (segmentIndex < xs.length) {
                            xs[segmentIndex] = (short) box[0];
                            int ysRef = this.yRefs[childIndex];
                            ((int[]) page.formList.elementAt(ysRef))[segmentIndex] = box[1];
                        }
                    }
                } else {
                    setSlot(childIndex, box[0], box[1]);
                }
                pos3++;
            }
            // Items are removed from the end back to startRow, which leaves an ancestor's queued
            // items in place.
            for (int k = size - 1; k >= startRow; k--) {
                page.lineItems.removeElementAt(k);
            }
            // Keeps this node's stored height at least y, so heights read during layout do not lag
            // behind the rows already placed.
            if (parentHeightRef(this, page) < y) {
                setOrigin(page, parentWidthRef(this, page), y);
            }
        } catch (Exception e) {
            return 0;
        }
        return y + maxBottom + lineHeight - minTop;
    }

    /**
     * For type-32 text, returns true when the x and y slots are valid indices into page.frameList
     * and page.formList. For any other record, returns true when x or y still holds its sentinel,
     * i.e. the child has not been positioned.
     */
    private boolean hasExplicitSize(HtmlPage page, int index) {
        if (HtmlPage.getTagAt(this, index)[0] == 32) {
            short rawX;
            if ((rawX = this.xRefs[index]) >= 0 && rawX < page.frameList.size()) {
                int rawY;
                if ((rawY = this.yRefs[index]) >= 0 && rawY < page.formList.size()) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (this.xRefs[index] != 4095 && this.yRefs[index] != 1048575) {
            return false;
        }
        return true;
    }

    /**
     * True when this node's x or y in its parent still holds a sentinel. At the root both read as
     * 0, so the result is false.
     */
    public final boolean isSized() {
        if (parentXRef(this) != 4095 && parentYRef(this) != 1048575) {
            return false;
        }
        return true;
    }

    /**
     * Writes a full rectangle for this node into its parent's slot. At the root only w and h are
     * kept, as the page content size.
     */
    public final void setCursor(HtmlPage page, int x, int y, int w, int h) {
        if (this.parent != null) {
            this.parent.setRect(this.parent.indexOf(this), x, y, w, h);
            return;
        }
        page.contentWidth = (short) w;
        page.contentHeight = h;
    }

    /**
     * Sets this node's position in its parent; it has no effect at the root.
     */
    public final void markRowDirty(int x, int y) {
        if (this.parent != null) {
            this.parent.setSlot(this.parent.indexOf(this), x, y);
        }
    }

    /**
     * Sets this node's width and height in its parent (x is the width, y the height), or the page
     * content size at the root.
     */
    public final void setOrigin(HtmlPage page, int x, int y) {
        if (this.parent != null) {
            this.parent.setExtent(this.parent.indexOf(this), x, y);
            return;
        }
        page.contentWidth = (short) x;
        page.contentHeight = y;
    }

    /**
     * x and w are cast to short, so values outside the short range wrap; e.g. 40000 becomes
     * -25536.
     */
    public final void setRect(int index, int x, int y, int w, int h) {
        this.xRefs[index] = (short) x;
        this.yRefs[index] = y;
        this.widthRefs[index] = (short) w;
        this.heightRefs[index] = h;
    }

    /**
     * Sets the position only; the size is kept.
     */
    public final void setSlot(int index, int x, int y) {
        this.xRefs[index] = (short) x;
        this.yRefs[index] = y;
    }

    /**
     * Sets the size only; the position is kept.
     */
    public final void setExtent(int index, int w, int h) {
        this.widthRefs[index] = (short) w;
        this.heightRefs[index] = h;
    }

    private int getXRef(int index) {
        return this.xRefs[index];
    }

    /**
     * Segment x positions of a type-32 child, found in page.frameList through xRefs. Returns null
     * when the index is outside the list.
     */
    public final short[] getXs(int index, HtmlPage page) {
        short idx;
        if ((idx = this.xRefs[index]) >= 0 && idx < page.frameList.size()) {
            return (short[]) page.frameList.elementAt(idx);
        }
        return null;
    }

    /**
     * x of the given node within its parent; 0 at the root.
     */
    public static int parentXRef(LayoutNode node) {
        if (node.parent == null) {
            return 0;
        }
        return node.parent.getXRef(node.parent.indexOf(node));
    }

    /**
     * Position of a child for painting, scaled with page.scaleX when the page is scaled.
     */
    private int getX(HtmlPage page, int index) {
        short sx = this.xRefs[index];
        if (page.isScaled()) {
            return page.scaleX(sx);
        }
        return sx;
    }

    private int getYRef(int index) {
        return this.yRefs[index];
    }

    /**
     * Array in page.formList found through yRefs. For type-32 text it holds the segment y values,
     * which distributeColumns shifts. Returns null when the index is out of range.
     */
    public final int[] getWidths(int index, HtmlPage page) {
        int idx;
        if ((idx = this.yRefs[index]) >= 0 && idx < page.formList.size()) {
            return (int[]) page.formList.elementAt(idx);
        }
        return null;
    }

    /**
     * y of the node within its parent; 0 at the root.
     */
    public static int parentYRef(LayoutNode node) {
        if (node.parent == null) {
            return 0;
        }
        return node.parent.getYRef(node.parent.indexOf(node));
    }

    /**
     * y is scaled with the same page.scaleX as x.
     */
    private int getY(HtmlPage page, int index) {
        int y = this.yRefs[index];
        if (page.isScaled()) {
            return page.scaleX(y);
        }
        return y;
    }

    /**
     * A type-32 child has no single width slot, so the node's own width in its parent is used
     * instead.
     */
    public static int cellWidth(HtmlPage page, LayoutNode node, int index) {
        if (HtmlPage.getTagAt(node, index)[0] == 32) {
            return parentWidthRef(node, page);
        }
        return node.widthRefs[index];
    }

    public final int getWidthRef(int index) {
        return this.widthRefs[index];
    }

    /**
     * Segment widths of a type-32 child, from page.frameList through widthRefs. Returns null when
     * the index is out of range.
     */
    public final short[] getWidthRefs(int index, HtmlPage page) {
        short idx;
        if ((idx = this.widthRefs[index]) >= 0 && idx < page.frameList.size()) {
            return (short[]) page.frameList.elementAt(idx);
        }
        return null;
    }

    /**
     * Width of the node in its parent, or page.contentWidth at the root.
     */
    public static int parentWidthRef(LayoutNode node, HtmlPage page) {
        if (node.parent == null) {
            return page.contentWidth;
        }
        return node.parent.widthRefs[node.parent.indexOf(node)];
    }

    /**
     * A scaled width never drops below 1.
     */
    public final int getWidth(HtmlPage page, int index) {
        int w = cellWidth(page, this, index);
        if (page.isScaled()) {
            return Math.max(1, page.scaleX(w));
        }
        return w;
    }

    /**
     * The height of a type-32 child is the sum of its segment heights; other children read their
     * slot.
     */
    public static int getHeightOf(HtmlPage page, LayoutNode node, int index) {
        if (HtmlPage.getTagAt(node, index)[0] == 32) {
            int[] hs = node.getYs(index, page);
            int total = 0;
            for (int k = 0; k < hs.length; k++) {
                total += hs[k];
            }
            return total;
        }
        return node.heightRefs[index];
    }

    private int getHeightRef(int index) {
        return this.heightRefs[index];
    }

    /**
     * Segment heights of a type-32 child, from page.formList through heightRefs. Returns null when
     * the index is out of range.
     */
    public final int[] getYs(int index, HtmlPage page) {
        int idx;
        if ((idx = this.heightRefs[index]) >= 0 && idx < page.formList.size()) {
            return (int[]) page.formList.elementAt(idx);
        }
        return null;
    }

    /**
     * Height of the node in its parent, or page.contentHeight at the root.
     */
    public static int parentHeightRef(LayoutNode node, HtmlPage page) {
        if (node.parent == null) {
            return page.contentHeight;
        }
        return node.parent.heightRefs[node.parent.indexOf(node)];
    }

    /**
     * A scaled height never drops below 1.
     */
    public final int getHeight(HtmlPage page, int index) {
        int h = getHeightOf(page, this, index);
        if (page.isScaled()) {
            return Math.max(1, page.scaleX(h));
        }
        return h;
    }

    /**
     * Left margin from property 25, resolved against base. A text record with neither a left
     * margin nor left padding gets 1, so bare text runs on one line are spaced apart by flushRow.
     * Unstyled records get 0.
     */
    private static int marginLeft(byte[] rec, HtmlPage page, int base) {
        int kind;
        if ((kind = recordIndexOf(rec)) != -1) {
            int value = styleValueAt(25, kind, page, base);
            if (HtmlPage.isTextTag(rec[0]) && value == 0 && paddingLeft(rec, page, base) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * Right margin from property 23, with the same 1-pixel rule for bare text.
     */
    private static int marginRight(byte[] rec, HtmlPage page, int base) {
        int kind;
        if ((kind = recordIndexOf(rec)) != -1) {
            int value = styleValueAt(23, kind, page, base);
            if (HtmlPage.isTextTag(rec[0]) && value == 0 && paddingRight(rec, page, base) == 0) {
                return 1;
            }
            return value;
        }
        return 0;
    }

    /**
     * Top margin from property 22, resolved against 0.
     */
    private static int marginTop(byte[] rec, HtmlPage page) {
        int kind;
        if ((kind = recordIndexOf(rec)) != -1) {
            return styleValueAt(22, kind, page, 0);
        }
        return 0;
    }

    /**
     * Bottom margin from property 24, resolved against 0.
     */
    private static int marginBottom(byte[] rec, HtmlPage page) {
        int kind;
        if ((kind = recordIndexOf(rec)) != -1) {
            return styleValueAt(24, kind, page, 0);
        }
        return 0;
    }

    /**
     * Left padding (property 41) plus the left border width (33) when a left border style (37) is
     * set. This matches the left side drawn by drawBoxDecoration.
     */
    private static int paddingLeft(byte[] rec, HtmlPage page, int base) {
        int kind;
        if ((kind = recordIndexOf(rec)) != -1) {
            return styleValueAt(41, kind, page, base) + (page.textMetrics.value(kind, 37) == 0 ? 0 : styleValueAt(33, kind, page, base));
        }
        return 0;
    }

    /**
     * Right padding (property 39) plus the right border width (31) when a right border style (35)
     * is set.
     */
    private static int paddingRight(byte[] rec, HtmlPage page, int base) {
        int kind;
        if ((kind = recordIndexOf(rec)) != -1) {
            return styleValueAt(39, kind, page, base) + (page.textMetrics.value(kind, 35) == 0 ? 0 : styleValueAt(31, kind, page, base));
        }
        return 0;
    }

    /**
     * Top padding (property 38) plus the top border width (30) when a top border style (34) is
     * set.
     */
    private static int paddingTop(byte[] rec, HtmlPage page) {
        int kind;
        if ((kind = recordIndexOf(rec)) != -1) {
            return styleValueAt(38, kind, page, 0) + (page.textMetrics.value(kind, 34) == 0 ? 0 : styleValueAt(30, kind, page, 0));
        }
        return 0;
    }

    /**
     * Unit 16 values are keyword sizes looked up through TextMetrics. Other values are resolved
     * against base and never go below 0. A missing style gives 0.
     */
    public static int styleValueAt(int property, int style, HtmlPage page, int base) {
        if (style != -1) {
            if (page.textMetrics.unit(style, property) == 16) {
                return TextMetrics.keywordSize(page.textMetrics.value(style, property));
            }
            return Math.max(0, page.textMetrics.resolve(style, property, base));
        }
        return 0;
    }

    /**
     * Kind of a node or record, from style property 5. Without a style value it is 38 for nodes
     * and 37 for records. layout and measureNode stack kind 38 vertically and flow kinds 37, 41
     * and 50 inline.
     */
    private static int defaultKind(Object node, HtmlPage page) {
        int display = -1;
        boolean isNode;
        int kind;
        if ((kind = recordIndexOf((isNode = node instanceof LayoutNode) ? ((LayoutNode) node).data : (byte[]) node)) != -1) {
            display = page.textMetrics.value(kind, 5);
        }
        if (display == -1) {
            display = isNode ? 38 : 37;
        }
        return display;
    }

    /**
     * Raw style value, or 0 when there is no style.
     */
    private static int getStyleValue(int style, HtmlPage page, int property) {
        if (style != -1) {
            return page.textMetrics.value(style, property);
        }
        return 0;
    }

    /**
     * Style property 0. Callers treat 0 as no background.
     */
    private static int backgroundColor(int style, HtmlPage page) {
        if (style != -1) {
            return page.textMetrics.value(style, 0);
        }
        return 0;
    }

    /**
     * Returns 0 for a null record or a null page.
     */
    public static int fontOf(byte[] rec, HtmlPage page) {
        if (rec != null && page != null) {
            return fontFor(page, recordIndexOf(rec));
        }
        return 0;
    }

    /**
     * Font from style property 7. page.borderStyle is used when there is no style or when the
     * value is -1.
     */
    public static int fontFor(HtmlPage page, int style) {
        int font;
        if ((font = style == -1 ? (int) page.borderStyle : page.textMetrics.value(style, 7)) == -1) {
            return page.borderStyle;
        }
        return font;
    }

    /**
     * The text is a page string whose index is TAG_PAIR field 0, read as a short.
     */
    public static String getText(byte[] rec, HtmlPage page) {
        return page.getStringAt((short) readRef(rec, HtmlPage.TAG_PAIR, 0));
    }

    public static int getTextLength(byte[] rec, HtmlPage page) {
        return page.getStringAt((short) readRef(rec, HtmlPage.TAG_PAIR, 0)).length();
    }

    /**
     * Reads a length-prefixed string field. readRef gives the offset of the unsigned 16-bit
     * length, and the bytes follow it.
     */
    public static final String readStringField(byte[] rec, byte[] fields, int field) {
        StringBuffer buffer = new StringBuffer();
        appendStringField(rec, fields, field, buffer);
        return buffer.toString();
    }

    /**
     * Same read as readStringField, appended to an existing buffer.
     */
    public static final void appendStringField(byte[] rec, byte[] fields, int field, StringBuffer buffer) {
        int pos = readRef(rec, fields, field);
        StringUtil.appendBytes(rec, pos + 2, StringUtil.readShort(rec, pos) & 0xFFFF, buffer);
    }

    /**
     * Stores the segments held in page.lineSegments for the child at index. Returns true when the
     * run spans more than one segment.
     */
    private boolean updateItemRecord(HtmlPage page, int index, byte[] rec) {
        int nCells;
        // One segment: a record that was split before reverts to type 0. Its five list entries are
        // set to null rather than removed, so indices held by other records stay valid, and the
        // single box becomes the child's size.
        if ((nCells = page.lineSegments.size()) == 1) {
            if (rec[0] == 32) {
                rec[0] = 0;
                int origCellRef = readRef(rec, HtmlPage.TAG_PAIR, 1);
                page.frameList.setElementAt(null, this.xRefs[index]);
                page.formList.setElementAt(null, this.yRefs[index]);
                page.frameList.setElementAt(null, this.widthRefs[index]);
                page.formList.setElementAt(null, this.heightRefs[index]);
                page.layout.setElementAt(null, origCellRef);
            }
            int[] geo = (int[]) ((Object[]) page.lineSegments.elementAt(0))[0];
            setExtent(index, geo[2], geo[3]);
        } else {
            // Several segments: parallel arrays are built for x, y, width, height, and the
            // character position where each segment ends.
            short[] xs = new short[nCells];
            int[] ys = new int[nCells];
            short[] widths = new short[nCells];
            int[] heights = new int[nCells];
            short[] indices = new short[nCells];
            for (int i = 0; i < nCells; i++) {
                Object[] cellResult = (Object[]) page.lineSegments.elementAt(i);
                int[] geo = (int[]) cellResult[0];
                Integer idx = (Integer) cellResult[1];
                xs[i] = (short) geo[0];
                ys[i] = geo[1];
                widths[i] = (short) geo[2];
                heights[i] = geo[3];
                indices[i] = idx.shortValue();
            }
            // First split: the record becomes type 32 and the arrays are appended. x and widths go
            // to frameList at cellStart and cellStart+1, y and heights go to formList at
            // heightStart and heightStart+1, and those four indices replace the slots. Example:
            // list sizes 10 and 6 give xRefs 10, widthRefs 11, yRefs 6 and heightRefs 7. The end
            // positions go to page.layout, indexed by TAG_PAIR field 1.
            if (rec[0] == 0) {
                rec[0] = 32;
                int cellStart = page.frameList.size();
                int heightStart = page.formList.size();
                page.frameList.addElement(xs);
                page.formList.addElement(ys);
                page.frameList.addElement(widths);
                page.formList.addElement(heights);
                setRect(index, cellStart, heightStart, cellStart + 1, heightStart + 1);
                int indicesPos = page.layout.size();
                page.layout.addElement(indices);
                writeField(rec, HtmlPage.TAG_PAIR, 1, indicesPos);
            } else {
                page.frameList.setElementAt(xs, this.xRefs[index]);
                page.formList.setElementAt(ys, this.yRefs[index]);
                page.frameList.setElementAt(widths, this.widthRefs[index]);
                page.formList.setElementAt(heights, this.heightRefs[index]);
                int indicesPos = readRef(rec, HtmlPage.TAG_PAIR, 1);
                page.layout.setElementAt(indices, indicesPos);
            }
        }
        return nCells > 1;
    }

    /**
     * Reads field number field of a record. Bytes 1-2 hold the unsigned length of the attribute
     * area, so fields start at 3 + that length. fields lists their sizes: 1 is a byte, 2 a signed
     * short, 4 an int, 5 a length-prefixed string. Example: length 5 and fields {2, 1} put field 1
     * at offset 10. Returns -1 when the field is not in the list, which cannot be told apart from
     * a stored -1.
     */
    public static int readRef(byte[] rec, byte[] fields, int field) {
        int pos = (HtmlPage.readShortAt(rec, 1) & 0xFFFF) + 1 + 2;
        for (int k = 0; k < fields.length; k++) {
            switch (fields[k]) {
                case 1:
                    if (k == field) {
                        return rec[pos];
                    }
                    pos++;
                    break;
                case 2:
                    if (k == field) {
                        return (short) HtmlPage.readShortAt(rec, pos);
                    }
                    pos += 2;
                    break;
                case 4:
                    if (k == field) {
                        return HtmlPage.readIntAt(rec, pos);
                    }
                    pos += 4;
                    break;
                case 5:
                    // string fields: the offset of the length prefix is returned
                    if (k == field) {
                        return pos;
                    }
                    pos += 2 + (HtmlPage.readShortAt(rec, pos) & 0xFFFF);
                    break;
                default:
                    break;
            }
        }
        return -1;
    }

    /**
     * Writes a field at the offset readRef would read, truncated to the field's size. String
     * fields are stepped over and cannot be written.
     */
    public static void writeField(byte[] rec, byte[] fields, int field, int value) {
        int pos = (HtmlPage.readShortAt(rec, 1) & 0xFFFF) + 1 + 2;
        for (int k = 0; k < fields.length; k++) {
            switch (fields[k]) {
                case 1:
                    if (k == field) {
                        rec[pos] = (byte) value;
                        return;
                    }
                    pos++;
                    break;
                case 2:
                    if (k == field) {
                        HtmlPage.writeShortAt(rec, pos, (short) value);
                        return;
                    }
                    pos += 2;
                    break;
                case 4:
                    if (k == field) {
                        HtmlPage.writeIntAt(rec, pos, value);
                        return;
                    }
                    pos += 4;
                    break;
                case 5:
                    pos += (StringUtil.readShort(rec, pos) & 0xFFFF) + 2;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scans the attribute area, bytes 3 up to 3 + length, for the entry with tag id. Each entry is
     * a tag byte whose value size comes from HtmlPage.SLOT_TYPES: 1 byte, 2 short, 3 three-byte
     * unsigned, 4 int, or 5 string. For a string, the offset of its length prefix is returned. The
     * scan stops at the first match and returns -1 when the tag is absent.
     */
    public static int readAttribute(byte[] rec, int id) {
        int end = (HtmlPage.readShortAt(rec, 1) & 0xFFFF) + 1 + 2;
        int value = -1;
        int pos = 3;
        while (pos < end) {
            byte attr;
            switch (HtmlPage.SLOT_TYPES[attr = rec[pos]]) {
                case 1:
                    if (rec[pos] == id) {
                        value = rec[pos + 1];
                    }
                    pos += 2;
                    break;
                case 2:
                    if (rec[pos] == id) {
                        value = HtmlPage.readShortAt(rec, pos + 1);
                    }
                    pos += 3;
                    break;
                case 3:
                    if (rec[pos] == id) {
                        value = ((rec[pos + 1] & 0xff) << 16) + ((rec[pos + 2] & 0xff) << 8) + (rec[pos + 3] & 0xff);
                    }
                    pos += 4;
                    break;
                case 4:
                    if (rec[pos] == id) {
                        value = HtmlPage.readIntAt(rec, pos + 1);
                    }
                    pos += 5;
                    break;
                case 5:
                    if (rec[pos] == id) {
                        value = pos + 1;
                    }
                    pos += (HtmlPage.readShortAt(rec, pos + 1) & 0xFFFF) + 3;
                    break;
                default:
                    break;
            }
            if (attr == id) {
                break;
            }
        }
        return value;
    }

    /**
     * Attribute 0 is the style index passed to page.textMetrics. Returns -1 for null or for
     * records of 3 bytes or fewer, which have no attributes.
     */
    public static int recordIndexOf(byte[] rec) {
        if (rec != null && rec.length > 3) {
            return readAttribute(rec, 0);
        }
        return -1;
    }

    /**
     * Size of one leaf as {max, min, 0}, margins included. Text may wrap down to one character's
     * width, so its min is the smaller of its full width and StringUtil.charWidth(font). Other
     * records use their stored width for both values. Short records (3 bytes or fewer) count only
     * margins.
     */
    private int[] measureLeaf(byte[] rec, int index, HtmlPage page, int availWidth, boolean measureItems) {
        int margins;
        int maxWidth = margins = marginLeft(rec, page, availWidth) + marginRight(rec, page, availWidth);
        int minWidth = margins;
        if (measureItems) {
            measureItem(rec, index, availWidth, page);
        }
        if (HtmlPage.isTextTag(rec[0])) {
            int extra = paddingLeft(rec, page, availWidth) + paddingRight(rec, page, availWidth);
            int font = fontOf(rec, page);
            int textWidth = StringUtil.stringWidth(font, getText(rec, page));
            maxWidth = margins + textWidth + extra;
            minWidth = margins + Math.min(textWidth, StringUtil.charWidth(font)) + extra;
        } else if (rec.length > 3) {
            maxWidth = margins + this.widthRefs[index];
            minWidth = margins + this.widthRefs[index];
        }
        return new int[]{maxWidth, minWidth, 0};
    }

    /**
     * Returns {max content width, min width, fixed width}; max and min include this node's margins
     * and paddings. Inline children add up along a line, while kind-38 children and type-2 breaks
     * end the line, and max is the widest line. min is the largest min of any child. The third
     * value comes from the last layout child measured.
     */
    private int[] measureNode(HtmlPage page, int availWidth, boolean measureItems, boolean measureTables) {
        int maxWidth = 0;
        int fixedWidth = 0;
        int margins = marginLeft(this.data, page, availWidth) + marginRight(this.data, page, availWidth);
        int paddings = paddingLeft(this.data, page, availWidth) + paddingRight(this.data, page, availWidth);
        int lineWidth = 0;
        int minWidth = 0;
        // Children are measured against the width inside this node's margins and paddings.
        int innerWidth = availWidth - paddings - margins;
        for (int k = 0; k < this.childCount; k++) {
            byte[] rec = HtmlPage.getTagAt(this, k);
            boolean isNode = this.children[k] instanceof LayoutNode;
            if (HtmlPage.isLayoutType(rec[0])) {
                int[] sizes;
                if (isNode) {
                    if (rec[0] == 25 && isNewline(rec)) {
                        continue;
                    }
                    sizes = ((LayoutNode) this.children[k]).measureNode(page, innerWidth, measureItems, measureTables);
                } else {
                    sizes = measureLeaf((byte[]) this.children[k], k, page, innerWidth, measureItems);
                }
                fixedWidth = sizes[2];
                int display;
                if ((display = defaultKind(this.children[k], page)) != 37 && display != 41 && display != 50) {
                    // With measureTables, a type-19 child reports a fixed width: its column maxima
                    // plus its own and this node's horizontal padding and margins.
                    if (rec[0] == 19 && measureTables) {
                        LayoutNode table = (LayoutNode) this.children[k];
                        int[][] colSizes = (int[][]) table.collectColumns(page, innerWidth)[1];
                        int total = 0;
                        for (int m = 0; m < colSizes.length; m++) {
                            total += colSizes[m][0];
                        }
                        fixedWidth = total + paddingLeft(table.data, page, innerWidth) + paddingRight(table.data, page, innerWidth)
                                + marginLeft(table.data, page, innerWidth) + marginRight(table.data, page, innerWidth) + margins + paddings;
                    }
                    maxWidth = Math.max(maxWidth, Math.max(lineWidth, sizes[0]));
                    lineWidth = 0;
                } else if (rec[0] != 2) {
                    lineWidth = lineWidth + sizes[0];
                } else {
                    maxWidth = Math.max(maxWidth, lineWidth);
                    lineWidth = 0;
                }
                minWidth = Math.max(minWidth, sizes[1]);
            }
        }
        int max = Math.max(maxWidth, lineWidth);
        return new int[]{max + margins + paddings, minWidth + margins + paddings, fixedWidth};
    }

    /**
     * Paints this node, and those of its children that intersect the clip rectangle, which is
     * given in the parent's coordinates. The painter is translated to this node's position so
     * children are drawn in local coordinates, and the clip is converted the same way for them.
     */
    public final void paint(Graphics2 painter, HtmlPage page, int clipX, int clipY, int clipW, int clipH, int paintFlags) {
        try {
            int[] box;
            (box = new int[4])[0] = parentXRef(this);
            box[1] = parentYRef(this);
            box[2] = parentWidthRef(this, page);
            box[3] = parentHeightRef(this, page);
            int dx = box[0];
            int dy = box[1];
            // A node with no position, or with zero size, draws nothing, and neither do its
            // children.
            if (box[0] == 4095 || box[1] == 1048575 || box[2] == 0 || box[3] == 0) {
                return;
            }
            // Type-25 records for which isNewline holds are hidden together with their subtree.
            if (this.data[0] == 25 && isNewline(this.data)) {
                return;
            }
            if (StringUtil.intersects(box[0], box[1], box[2], box[3], clipX, clipY, clipW, clipH)) {
                // Type 51 draws a frame through BrowserTab instead of style decoration.
                if (this.data[0] == 51) {
                    BrowserTab.paintFrame(painter, box);
                } else {
                    drawBoxDecoration(painter, this.data, box, page, paintFlags);
                }
                // When the page is scaled, the translation comes from the node's offset
                // accumulated up the tree, scaled around page.baseX and baseY. The root draws at
                // 0,0 after page.prepareRoot.
                if (page.isScaled()) {
                    int scaledY;
                    if (this.parent == null) {
                        page.prepareRoot(this);
                        dx = 0;
                        scaledY = 0;
                    } else {
                        int[] pos = HtmlPage.accumulateOffset(this.parent, this);
                        dx = page.baseX + page.scaleX(pos[0] - page.baseX);
                        scaledY = page.baseY + page.scaleX(pos[1] - page.baseY);
                    }
                    dy = scaledY;
                }
                painter.translate(dx, dy);
                // Clip origin in this node's local coordinates, as used by the items and nested
                // nodes.
                int localX = clipX - box[0];
                int localY = clipY - box[1];
                for (int k = 0; k < this.childCount; k++) {
                    if (this.children[k] instanceof byte[]) {
                        byte[] rec = (byte[]) this.children[k];
                        // Type 14 sets page.drawFlags from EMPTY_ARG field 3 when that field is
                        // present, then shifts it left with flag 1 set, so drawText finds flag 1
                        // and reads the value back as drawFlags >> 1. Type 15 clears it. The state
                        // carries over to every later child in paint order.
                        if (rec[0] == 14) {
                            byte style;
                            if ((style = (byte) readRef(rec, HtmlPage.EMPTY_ARG, 3)) != -1) {
                                page.drawFlags = style;
                            }
                            page.drawFlags = (byte) StringUtil.setFlag(page.drawFlags <<= 1, 1);
                        } else if (rec[0] == 15) {
                            page.drawFlags = 0;
                        }
                        int[] itemBox = null;
                        // Type-32 text has no single box; drawText tests each segment against the
                        // clip.
                        if (rec[0] != 32) {
                            (itemBox = new int[4])[0] = getXRef(k);
                            itemBox[1] = getYRef(k);
                            itemBox[2] = getWidthRef(k);
                            itemBox[3] = getHeightRef(k);
                            if (!StringUtil.intersects(itemBox[0], itemBox[1], itemBox[2], itemBox[3], localX, localY, clipW, clipH)) {
                                continue;
                            }
                        }
                        if (HtmlPage.isLayoutTag(rec[0])) {
                            // Style decoration is skipped in plain mode.
                            if (!page.isPlainMode()) {
                                drawBoxDecoration(painter, rec, itemBox, page, paintFlags);
                            }
                            switch (rec[0]) {
                                case 0:
                                case 32:
                                    drawText(painter, rec, k, page, localX, localY, clipW, clipH, paintFlags);
                                    break;
                                case 3:
                                    drawImage(painter, rec, k, page, paintFlags);
                                    break;
                                case 4: {
                                    // checkbox
                                    Image image = ResourceCache.getImage(NavigationController.charsFor(page.strings, rec)[0] == '1' ? 18 : 17);
                                    int x = getX(page, k);
                                    int y = getY(page, k);
                                    // The checkbox image depends on whether the stored value
                                    // starts with '1'. Nothing is drawn when the page is scaled.
                                    if (!page.isScaled()) {
                                        painter.drawImageFrame(image, BrowserScreen2.getInstance().tick(), x, y, 0);
                                    }
                                    break;
                                }
                                case 5:
                                    drawRadio(painter, rec, k, page);
                                    break;
                                case 6:
                                    drawFileInput(painter, rec, k, page);
                                    break;
                                case 7: {
                                    // text input
                                    painter.save();
                                    int x = getX(page, k);
                                    int y = getY(page, k);
                                    int w = getWidth(page, k);
                                    int h = getHeight(page, k);
                                    int style = recordIndexOf(rec);
                                    painter.pushClip();
                                    painter.clipRect(x, y, w, h);
                                    boolean scaled = page.isScaled();
                                    int font = fontFor(page, style);
                                    // INPUT_FIELDS field 1 picks the drawing mode and field 2 the
                                    // input type. With no value, field 3 is shown as a placeholder
                                    // in a different color.
                                    int inputMode = readRef(rec, HtmlPage.INPUT_FIELDS, 1);
                                    int inputType = readRef(rec, HtmlPage.INPUT_FIELDS, 2);
                                    char[] value = NavigationController.charsFor(page.strings, rec);
                                    boolean placeholder = false;
                                    if (value == null || value.length <= 0) {
                                        value = StringUtil.readString(rec, readRef(rec, HtmlPage.INPUT_FIELDS, 3)).toCharArray();
                                        placeholder = true;
                                    }
                                    painter.setColor(Settings.colors[147]);
                                    painter.fillRect(x + 1, y + 1, w - 2, h - 2);
                                    if (!scaled && value != null && value.length > 0) {
                                        painter.setColor(Settings.colors[placeholder ? 367 : 146]);
                                        painter.setFont(font);
                                        int textX = x + 5;
                                        int textW = w - 10;
                                        // Type 3 with a real value shows a fixed row of asterisks.
                                        // Mode 1 draws one line cut with an ellipsis, mode 2
                                        // wraps, and other modes draw no text.
                                        if (inputType == 3 && !placeholder) {
                                            painter.drawText("*********", textX, y, textW, h, 1, 2);
                                        } else if (inputMode == 1) {
                                            painter.drawText(new String(value), textX, y, textW, h, 1, 2, "...", true, 0);
                                        } else if (inputMode == 2) {
                                            painter.drawWrappedString(new String(value), textX, y + 2, textW, h, 1, 1);
                                        }
                                    }
                                    painter.popClip();
                                    painter.setColor(Settings.colors[148]);
                                    painter.drawRoundRect(x, y, w, h, 0);
                                    painter.restore();
                                    break;
                                }
                                case 9: {
                                    // drop-down list
                                    painter.save();
                                    painter.setColor(0);
                                    boolean scaled = page.isScaled();
                                    int style = recordIndexOf(rec);
                                    int x = itemBox[0];
                                    int y = itemBox[1];
                                    int w = itemBox[2];
                                    int h = itemBox[3];
                                    int[] colors = Settings.colors;
                                    // Geometry: a 20-pixel button at the right edge, holding an
                                    // arrow centred in it, with 5 pixels of text padding.
                                    int padding = 5;
                                    int right = x + w;
                                    int bottom = y + h;
                                    int buttonX;
                                    int buttonInnerX = (buttonX = right - 20) + 1;
                                    int buttonInnerY = y + 1;
                                    int buttonW = 18;
                                    int buttonH = h - 2;
                                    int buttonBorderW = 17;
                                    int buttonBorderH = h - 3;
                                    int arrowX = buttonX + (right - buttonX >> 1);
                                    int arrowY = y + (bottom - y >> 1);
                                    arrowX--;
                                    arrowY += 3;
                                    // Scaled drawing scales every coordinate and leaves out the
                                    // arrow and the text.
                                    if (scaled) {
                                        x = page.scaleX(x);
                                        y = page.scaleX(y);
                                        w = page.scaleX(w);
                                        h = page.scaleX(h);
                                        buttonX = page.scaleX(buttonX);
                                        padding = page.scaleX(5);
                                        buttonInnerX = page.scaleX(buttonInnerX);
                                        buttonInnerY = page.scaleX(buttonInnerY);
                                        buttonW = page.scaleX(18);
                                        buttonH = page.scaleX(buttonH);
                                        buttonBorderW = page.scaleX(17);
                                        buttonBorderH = page.scaleX(buttonBorderH);
                                        arrowX = page.scaleX(arrowX);
                                        arrowY = page.scaleX(arrowY);
                                    }
                                    painter.setColor(colors[226]);
                                    painter.fillRect(x + 1, y + 1, w - 2, h - 2);
                                    painter.setColor(colors[227]);
                                    painter.drawRoundRect(x, y, w, h, 0);
                                    painter.drawLine(buttonX, y, buttonX, y + h - 1);
                                    painter.fillGradient(colors, buttonInnerX, buttonInnerY, buttonW, buttonH, 228, 4);
                                    painter.setColor(colors[232]);
                                    painter.drawRect(buttonInnerX, buttonInnerY, buttonBorderW, buttonBorderH);
                                    if (!scaled) {
                                        painter.setColor(colors[235]);
                                        painter.drawLine(arrowX - 4, arrowY - 4, arrowX, arrowY);
                                        painter.drawLine(arrowX + 1 + 4, arrowY - 4, arrowX + 1, arrowY);
                                        painter.setColor(colors[233]);
                                        painter.drawLine(arrowX - 4, arrowY - 5, arrowX, arrowY - 1);
                                        painter.drawLine(arrowX + 1 + 4, arrowY - 5, arrowX + 1, arrowY - 1);
                                        painter.drawLine(arrowX - 3, arrowY - 5, arrowX, arrowY - 2);
                                        painter.drawLine(arrowX + 1 + 3, arrowY - 5, arrowX + 1, arrowY - 2);
                                        painter.drawLine(arrowX - 3, arrowY - 6, arrowX, arrowY - 3);
                                        painter.drawLine(arrowX + 1 + 3, arrowY - 6, arrowX + 1, arrowY - 3);
                                    }
                                    // The shown text is built from this record's options by
                                    // NavigationController.joinValues.
                                    Vector options = page.pageEntries.nodesOfRecord(rec);
                                    String selected = NavigationController.joinValues(page.strings, options, rec);
                                    if (!scaled && selected != null && selected.length() > 0) {
                                        int font = fontFor(page, style);
                                        painter.setColor(colors[234]);
                                        painter.setFont(font);
                                        painter.drawText(selected, x + padding, y, buttonX - x - (padding << 1), h, 1, 2, "...", true, 0);
                                    }
                                    painter.restore();
                                    break;
                                }
                                case 12:
                                    drawRule(painter, rec, itemBox, page);
                                    break;
                                case 13:
                                    drawButton(painter, rec, k, page, paintFlags);
                                    break;
                                case 17:
                                    drawImage(painter, rec, k, page, paintFlags);
                                    break;
                                case 22:
                                    drawFill(painter, rec, k, page);
                                    break;
                                case 24:
                                    drawListMarker(painter, rec, k, itemBox, page);
                                    break;
                                case 28:
                                    drawPlugin(painter, itemBox);
                                    break;
                                case 31:
                                    drawPlusMark(painter, itemBox);
                                    break;
                                default:
                                    // All other layout types are painted by BrowserTab.paintItem.
                                    BrowserTab.paintItem(painter, rec, itemBox, page);
                                    break;
                            }
                        }
                    } else {
                        ((LayoutNode) this.children[k]).paint(painter, page, localX, localY, clipW, clipH, paintFlags);
                    }
                }
                // Undoes the translation made above.
                painter.translate(-dx, -dy);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws a file field: a box with the chosen value on the left and a button at the right, as
     * wide as resource string 79 plus 4.
     */
    private void drawFileInput(Graphics2 painter, byte[] rec, int index, HtmlPage page) {
        int x = getX(page, index);
        int y = getY(page, index);
        int w = getWidth(page, index);
        int h = getHeight(page, index);
        byte font = page.borderStyle;
        String value = new String(NavigationController.charsFor(page.strings, rec));
        boolean scaled = page.isScaled();
        painter.save();
        try {
            String buttonLabel = ResourceCache.getString(79);
            int buttonWidth = StringUtil.stringWidth(font, buttonLabel) + 4;
            if (scaled) {
                buttonWidth = page.scaleW(buttonWidth);
            }
            int[] colors = Settings.colors;
            int buttonX;
            int textRight = (buttonX = x + w - buttonWidth) - 1;
            painter.setColor(colors[133]);
            painter.fillRect(x + 1, y + 1, w - 2, h - 2);
            painter.setColor(colors[134]);
            painter.drawRoundRect(x, y, w, h, 0);
            painter.drawLine(buttonX - 1, y, buttonX - 1, y + h - 1);
            if (!scaled) {
                // Which text shows depends on the value. An empty value shows LINK_KEYS field 2. A
                // photo value takes the number after its prefix as an index into page.photos: if
                // that photo exists, the value from character 8 onward is shown; otherwise the
                // stored value is cleared and nothing is shown. A NaviCache.LOCAL_FILE value shows
                // field 2, and a screenshot value shows what follows its prefix.
                if (StringUtil.isEmpty(value)) {
                    value = readStringField(rec, HtmlPage.LINK_KEYS, 2);
                } else if (value.startsWith("photo://UC_Photo_")) {
                    int photoIndex = Integer.parseInt(value.substring("photo://UC_Photo_".length(), value.indexOf(".png")));
                    String shown;
                    if (page.photos != null && page.photos.elementAt(photoIndex) != null) {
                        shown = value.substring(8);
                    } else {
                        short resourceId = (short) NavigationController.getRecordOffset(rec);
                        page.pageEntries.setCharsAt((int) resourceId, (char[]) null);
                        shown = null;
                    }
                    value = shown;
                } else if (value.startsWith(NaviCache.LOCAL_FILE)) {
                    value = readStringField(rec, HtmlPage.LINK_KEYS, 2);
                } else if (value.startsWith("ext:screenshot:")) {
                    value = value.substring("ext:screenshot:".length());
                }
                if (StringUtil.isNotEmpty(value)) {
                    painter.setColor(colors[140]);
                    painter.drawText(value, x + 1, y, textRight - x - 1, h, 1, 2);
                }
            }
            int iconMode = readRef(rec, HtmlPage.LINK_KEYS, 1);
            int fileType = readRef(rec, HtmlPage.LINK_KEYS, 0);
            painter.fillGradient(colors, buttonX, y + 1, buttonWidth - 2, h - 2, 135, 4);
            painter.setColor(colors[139]);
            painter.drawRect(buttonX, y + 1, buttonWidth - 2, h - 3);
            // LINK_KEYS field 0 equal to 16 with field 1 equal to 0 shows icon 19 instead of the
            // label.
            if (iconMode == 0 && fileType == 16) {
                Image image;
                if ((image = ResourceCache.getImage(19)) != null) {
                    painter.drawImage(image, buttonX + (buttonWidth >> 1), y + (h >> 1), 3);
                }
            } else {
                painter.setColor(colors[140]);
                painter.drawText(buttonLabel, buttonX, y, buttonWidth, h, 2, 2);
            }
        } catch (Exception e) {
            return;
        } finally {
            // The painter is restored on every path, including the early return.
            painter.restore();
        }
    }

    /**
     * Draws an image item, or a placeholder when no image is available.
     */
    private void drawImage(Graphics2 painter, byte[] rec, int index, HtmlPage page, int paintFlags) {
        int imageFlags = HtmlPage.tagValue(rec);
        // In night mode, a type-3 image with flag 4 is not drawn.
        if (Settings.isNightMode() && rec[0] == 3 && StringUtil.hasFlag(imageFlags, 4)) {
            return;
        }
        int imageId = readRef(rec, rec[0] == 3 ? HtmlPage.EMPTY_KEY : HtmlPage.FORM_KEY, 0);
        // Loading is attempted for flag 1, or for flag 2 (sized) once the image's data is there
        // (isLineVisible is true while it is missing). Paint flag bit 2 must also be set.
        boolean loadable = StringUtil.hasFlag(imageFlags, 2) && !page.isLineVisible(imageId) || StringUtil.hasFlag(imageFlags, 1);
        // Zero-size images draw nothing.
        int w = getWidth(page, index);
        int h = getHeight(page, index);
        if (w > 0 && h > 0) {
            painter.save();
            int x = getX(page, index);
            int y = getY(page, index);
            Image image = null;
            if (StringUtil.hasFlag(paintFlags, 2) && loadable) {
                ImageLoader.getInstance();
                // ImageLoader supplies the image for this record. For a page.isShortLine image
                // with no image yet, frames are tried from the current cursor until one is found
                // in ObjectCache or the cursor comes back to the frame it started from.
                image = ImageLoader.getImage(page, this, indexOf(rec), imageFlags, imageId, new int[]{w, h}, false);
                if (page.isShortLine(imageId)) {
                    int startFrame = page.getLocalIndex(imageId);
                    int[] frame = {startFrame};
                    if (image == null) {
                        int frameId;
                        while ((frameId = page.nextCursor(frame, imageId)) >= 0) {
                            Object source = ImageLoader.makeImageData(page, frameId, ImageLoader.computeSize(page, rec, frameId, w, h));
                            ObjectCache.getInstance();
                            if ((image = (Image) ObjectCache.get(source)) != null || startFrame == frame[0]) {
                                break;
                            }
                        }
                    }
                }
            }
            if (image != null && image != StringUtil.placeholderImage) {
                if (page.isPlainMode()) {
                    Image tile = image;
                    painter.pushClip();
                    painter.clipRect(x, y, w, h);
                    int tileW = tile.getWidth();
                    int tileH = tile.getHeight();
                    int visX = painter.getClipX();
                    int visY = painter.getClipY();
                    int visW = painter.getClipWidth();
                    int visH = painter.getClipHeight();
                    // small images are pre-tiled into a larger one to cut the number of draw calls
                    if (visW * visH / (tileW * tileH) > 500 && tileW * tileH < 625) {
                        int bigW = tileW;
                        int bigH = tileH;
                        // Example: a 10 by 10 tile in a 240 by 300 view repeats 720 times. Since
                        // 240/10 = 24 is less than 300/10 = 30, the tiles are stacked four high
                        // into a 10 by 40 image.
                        if (visW / tileW > visH / tileH) {
                            bigW = tileW << 2;
                        } else {
                            bigH = tileH << 2;
                        }
                        try {
                            Image big;
                            Graphics graphics = (big = Image.createImage(bigW, bigH)).getGraphics();
                            for (int tx = 0; tx < bigW; tx += tileW) {
                                for (int ty = 0; ty < bigH; ty += tileH) {
                                    graphics.drawImage(tile, tx, ty, 20);
                                }
                            }
                            tile = big;
                            tileW = bigW;
                            tileH = bigH;
                        } catch (Throwable e) {
                        }
                    }
                    // A tile smaller than the box repeats across it, drawing only the tiles in the
                    // visible area; otherwise the image is drawn once.
                    if (tileW < w || tileH < h) {
                        for (int ty = y; ty < y + h; ty += tileH) {
                            for (int tx = x; tx < x + w; tx += tileW) {
                                if (StringUtil.intersects(visX, visY, visW, visH, tx, ty, tileW, tileH)) {
                                    painter.drawImage(tile, tx, ty, 20);
                                }
                            }
                        }
                    } else {
                        painter.drawImage(tile, x, y, 20);
                    }
                    painter.popClip();
                } else {
                    painter.drawImage(image, x, y, 20);
                }
                if (Device.supportsAlpha() && Settings.isNightMode()) {
                    drawDimOverlay(painter, x, y, w, h);
                }
                // For a page.isShortLine image, the next frame is scheduled after
                // page.getLineEnd(imageId). This is skipped when it is already scheduled, the page
                // is scaled, the screen is paused, or the delay is not positive.
                short delay;
                if (page.isShortLine(imageId) && !page.isScaled() && !BrowserScreen2.isPaused() && !Scheduler.getInstance().isScheduled(this, index)
                        && (delay = page.getLineEnd(imageId)) > 0) {
                    Object[] task = Scheduler.createTask((byte) 0, new Object[]{page, this, new Integer(index)});
                    Scheduler.getInstance().schedule(task, delay);
                }
            } else if (page.lineMetrics.elementAt(imageId) != null && (rec[0] != 3 || !StringUtil.hasFlag(imageFlags, 4))) {
                if (!page.isScaled() && !loadable) {
                    int borderColor = Settings.colors[299];
                    int textColor = Settings.colors[300];
                    Image icon = ResourceCache.getImage(!page.isLoading() && Settings.imageMode != 0 ? 21 : 20);
                    painter.setColor(borderColor);
                    painter.drawRoundRect(x, y, w, h, 0);
                    painter.pushClip();
                    if (icon != null) {
                        painter.clipRect(x + 1, y + 1, w - 1, h - 1);
                        painter.drawImageFrame(icon, BrowserScreen2.getInstance().tick(), x + 1, y + 1, 20);
                    }
                    String altText;
                    if (StringUtil.isNotEmpty(altText = StringUtil.readString(rec, readRef(rec, rec[0] == 3 ? HtmlPage.EMPTY_KEY : HtmlPage.FORM_KEY, 1)))) {
                        painter.setColor(textColor);
                        painter.setFont(0);
                        painter.drawText(altText, x + 2 + 16, y + 1, w - 3, h - 2, 1, 1);
                    }
                    painter.popClip();
                } else {
                    painter.setColor(Settings.colors[301]);
                    painter.fillRect(x, y, w, h);
                }
            }
            painter.restore();
            return;
        }
    }

    /**
     * Darkens a box by tiling a 16-by-16 black image with alpha 140. The image is built once and
     * kept in icons slot 19 of BrowserScreen2.
     */
    public static void drawDimOverlay(Graphics2 painter, int x, int y, int w, int h) {
        BrowserScreen2 browser;
        if ((browser = BrowserScreen2.getInstance()).icons[19] == null) {
            Image image;
            Graphics graphics;
            (graphics = (image = Image.createImage(16, 16)).getGraphics()).setColor(0);
            graphics.fillRect(0, 0, 16, 16);
            browser.icons[19] = StringUtil.withAlpha(140, image);
        }
        painter.pushClip();
        painter.clipRect(x, y, w, h);
        int bottom = y + h;
        int right = x + w;
        for (int ty = y; ty < bottom; ty += 16) {
            for (int tx = x; tx < right; tx += 16) {
                painter.drawImage(browser.icons[19], tx, ty, 20);
            }
        }
        painter.popClip();
    }

    /**
     * Draws a text record, either whole at its slot or segment by segment for type 32, with the
     * search panel's matches and the selection highlighted.
     */
    private void drawText(Graphics2 painter, byte[] rec, int index, HtmlPage page, int clipX, int clipY, int clipW, int clipH, int paintFlags) {
        painter.save();
        SearchPanel highlighter;
        if ((highlighter = BrowserScreen2.getInstance().searchPanel) != null) {
            highlighter.paintMatches(this, index, painter);
        }
        char[] chars = getText(rec, page).toCharArray();
        int style = recordIndexOf(rec);
        int color = getStyleValue(style, page, 4);
        int background = backgroundColor(style, page);
        // With flag 1 in page.drawFlags, the text is in a state set by a type-14 record: values 1
        // and 2 select fixed colors, otherwise color 142 is used when the style gives no color or
        // at night. Outside such a state, color 141 is used when the style gives no color or at
        // night.
        if (StringUtil.hasFlag(page.drawFlags, 1)) {
            byte linkState;
            if ((linkState = (byte) (page.drawFlags >> 1)) == 1) {
                color = Settings.isNightMode() ? 5242960 : 8388736;
            } else if (linkState == 2) {
                color = Settings.isNightMode() ? 1400599 : 46336;
            } else if (color == 0 || Settings.isNightMode()) {
                color = Settings.colors[142];
            }
        } else if (color == 0 || Settings.isNightMode()) {
            color = Settings.colors[141];
        }
        int font = fontFor(page, style);
        painter.setFont(font);
        // Decoration from style property 17, drawn by drawDecoration.
        int decoration = style != -1 && page.textMetrics != null ? page.textMetrics.value(style, 17) : 0;
        int padLeft = styleValueAt(41, style, page, 0);
        int padRight = styleValueAt(39, style, page, 0);
        int highlightBg;
        int highlightFg;
        if (Settings.isNightMode()) {
            highlightBg = 467001;
            highlightFg = 3175835;
        } else {
            highlightBg = 12967415;
            highlightFg = 2768725;
        }
        boolean scaled = page.isScaled();
        // Unsplit text is drawn from its slot, shifted right by the left padding.
        if (rec[0] != 32) {
            int x = this.xRefs[index] + padLeft;
            int y = this.yRefs[index];
            int w = this.widthRefs[index] - padRight - padRight;
            int h = this.heightRefs[index];
            if (scaled) {
                // Scaled pages draw a bar in the text color instead of glyphs.
                drawTextPlaceholder(painter, page.scaleX(x), page.scaleX(y), page.scaleX(w), page.scaleX(h), color);
            } else {
                if (background != 0 && !Settings.isNightMode()) {
                    painter.setColor(background);
                    painter.fillRect(x - padLeft, y, w + padRight + padRight, h);
                }
                drawBackgroundImage(painter, rec, page, x - padLeft, y, w + padRight + padRight, h, paintFlags);
                int decoX;
                int decoW;
                // A selected range splits the text into before, match and after. The match gets
                // the highlight colors, and each part gets its own decoration.
                if (SelectionController.getInstance().containsSegment(rec)) {
                    int[] range = SelectionController.getInstance().getSelectionRange(rec);
                    int beforeWidth = StringUtil.charsWidth(font, chars, 0, range[0]);
                    int matchWidth = StringUtil.charsWidth(font, chars, range[0], range[1] - range[0]);
                    int afterWidth = w - beforeWidth - matchWidth;
                    painter.setColor(color);
                    painter.drawChars(chars, 0, range[0], x, y);
                    drawDecoration(painter, x, y, beforeWidth, h, decoration);
                    int matchX = x + beforeWidth;
                    painter.setColor(highlightBg);
                    painter.fillRect(matchX, y, matchWidth, h);
                    painter.setColor(highlightFg);
                    painter.drawChars(chars, range[0], range[1] - range[0], matchX, y);
                    drawDecoration(painter, matchX, y, matchWidth, h, decoration);
                    int afterX = matchX + matchWidth;
                    painter.setColor(color);
                    painter.drawChars(chars, range[1], chars.length - range[1], afterX, y);
                    decoX = afterX;
                    decoW = afterWidth;
                } else {
                    painter.setColor(color);
                    painter.drawChars(chars, 0, chars.length, x, y);
                    decoX = x;
                    decoW = w;
                }
                drawDecoration(painter, decoX, y, decoW, h, decoration);
            }
        } else {
            // Split text: page.layout at TAG_PAIR field 1 holds the end position of each segment,
            // and every segment draws the characters from the previous end up to its own.
            int segRef = readRef(rec, HtmlPage.TAG_PAIR, 1);
            short[] ends = (short[]) page.layout.elementAt(segRef);
            short start = 0;
            short[] xs = getXs(index, page);
            int[] ys = getWidths(index, page);
            short[] ws = getWidthRefs(index, page);
            int[] hs = getYs(index, page);
            for (int k = 0; k < xs.length; k++) {
                short end = ends[k];
                int x = xs[k] + (scaled ? 0 : padLeft);
                int y = ys[k];
                int w = ws[k] - (scaled ? 0 : padRight + padLeft);
                int h = hs[k];
                // Only segments that meet the clip are drawn, but start still advances for skipped
                // ones.
                if (StringUtil.intersects(x, y, w, h, clipX, clipY, clipW, clipH)) {
                    if (scaled) {
                        drawTextPlaceholder(painter, x, y, w, h, color);
                    } else {
                        if (background != 0 && !Settings.isNightMode()) {
                            painter.setColor(background);
                            painter.fillRect(x - padLeft, y, w + padRight + padRight, h);
                        }
                        drawBackgroundImage(painter, rec, page, x - padLeft, y, w + padRight + padRight, h, paintFlags);
                        if (SelectionController.getInstance().containsSegment(rec)) {
                            int[] range = SelectionController.getInstance().getSelectionRange(rec);
                            // A segment overlaps the selection when its range and the selection's
                            // range share a position, ends included. The overlap is clipped to the
                            // segment.
                            if (start <= range[1] && end >= range[0]) {
                                int matchStart = Math.max(start, range[0]);
                                int matchEnd = Math.min(range[1], end);
                                int beforeWidth = StringUtil.charsWidth(font, chars, start, matchStart - start);
                                int matchWidth = StringUtil.charsWidth(font, chars, matchStart, matchEnd - matchStart);
                                int afterWidth = w - beforeWidth - matchWidth;
                                painter.setColor(color);
                                painter.drawChars(chars, start, matchStart - start, x, y);
                                drawDecoration(painter, x, y, w, h, decoration);
                                drawDecoration(painter, x, y, beforeWidth, h, decoration);
                                int matchX = x + beforeWidth;
                                painter.setColor(highlightBg);
                                painter.fillRect(matchX, y, matchWidth, h);
                                painter.setColor(highlightFg);
                                painter.drawChars(chars, matchStart, matchEnd - matchStart, matchX, y);
                                drawDecoration(painter, matchX, y, matchWidth, h, decoration);
                                int afterX = matchX + matchWidth;
                                painter.setColor(color);
                                painter.drawChars(chars, matchEnd, end - matchEnd, afterX, y);
                                drawDecoration(painter, afterX, y, afterWidth, h, decoration);
                            } else {
                                painter.setColor(color);
                                painter.drawChars(chars, start, end - start, x, y);
                            }
                        } else {
                            painter.setColor(color);
                            painter.drawChars(chars, start, end - start, x, y);
                            drawDecoration(painter, x, y, w, h, decoration);
                        }
                    }
                }
                start = end;
            }
        }
        painter.restore();
    }

    /**
     * Decoration 105 draws a line along the top of the box and 106 through its middle; other
     * values draw nothing.
     */
    private static void drawDecoration(Graphics2 painter, int x, int y, int w, int h, int decoration) {
        if (decoration == 106 || decoration == 105) {
            int lineY = 0;
            switch (decoration) {
                case 105:
                    lineY = y;
                    break;
                case 106:
                    lineY = y + (h >> 1);
                    break;
                default:
                    break;
            }
            painter.drawLine(x, lineY, x + w - 1, lineY);
        }
    }

    /**
     * Fills a bar of the given width within the box, clipped to it.
     */
    private static void drawTextPlaceholder(Graphics2 painter, int x, int y, int w, int h, int color) {
        painter.pushClip();
        painter.clipRect(x, y, w, h);
        painter.fillBar(x, y, w, color);
        painter.popClip();
    }

    /**
     * Fills the style background, draws any background image, and then draws the borders of a
     * record's box. Skipped at night, for type-32 text, for type-20 rows and for unstyled records.
     */
    private void drawBoxDecoration(Graphics2 painter, byte[] rec, int[] box, HtmlPage page, int paintFlags) {
        if (!Settings.isNightMode() && rec[0] != 32 && rec[0] != 20) {
            int style;
            if ((style = recordIndexOf(rec)) == -1) {
                return;
            }
            painter.save();
            int x = box[0];
            int y = box[1];
            int w = box[2];
            int h = box[3];
            int background;
            if ((background = page.textMetrics.value(style, 0)) != 0) {
                painter.setColor(background);
                painter.fillRect(x, y, w, h);
            }
            drawBackgroundImage(painter, rec, page, x, y, w, h, paintFlags);
            // rows: line style, color, width; columns: top, left, bottom, right
            int[][] borders = new int[3][4];
            boolean[] visible = new boolean[4];
            // A side is drawn only when its line style, color and width are all nonzero.
            if ((borders[0][0] = page.textMetrics.value(style, 34)) != 0 && (borders[1][0] = page.textMetrics.value(style, 26)) != 0
                    && (borders[2][0] = styleValueAt(30, style, page, 0)) != 0) {
                visible[0] = true;
            }
            if ((borders[0][1] = page.textMetrics.value(style, 37)) != 0 && (borders[1][1] = page.textMetrics.value(style, 29)) != 0
                    && (borders[2][1] = styleValueAt(33, style, page, 0)) != 0) {
                visible[1] = true;
            }
            if ((borders[0][2] = page.textMetrics.value(style, 36)) != 0 && (borders[1][2] = page.textMetrics.value(style, 28)) != 0
                    && (borders[2][2] = styleValueAt(32, style, page, 0)) != 0) {
                visible[2] = true;
            }
            if ((borders[0][3] = page.textMetrics.value(style, 35)) != 0 && (borders[1][3] = page.textMetrics.value(style, 27)) != 0
                    && (borders[2][3] = styleValueAt(31, style, page, 0)) != 0) {
                visible[3] = true;
            }
            int lineX = x;
            int lineY = y;
            // Each side is drawn as width parallel lines stepping inward. Example: a top width of
            // 3 draws rows y, y+1 and y+2.
            for (int side = 0; side < 4; side++) {
                if (visible[side]) {
                    painter.setLineStyle(borders[0][side]);
                    painter.setColor(borders[1][side]);
                    for (int k = 0; k < borders[2][side]; k++) {
                        switch (side) {
                            case 0:
                                painter.drawLine(lineX, lineY, lineX + w - 1, lineY);
                                lineY++;
                                break;
                            case 1:
                                painter.drawLine(lineX, lineY, lineX, lineY + h - 1);
                                lineX++;
                                break;
                            case 2:
                                painter.drawLine(lineX, lineY + h - 1, lineX + w - 1, lineY + h - 1);
                                lineY--;
                                break;
                            case 3:
                                painter.drawLine(lineX + w - 1, lineY, lineX + w - 1, lineY + h - 1);
                                lineX--;
                                break;
                            default:
                                break;
                        }
                    }
                    lineX = x;
                    lineY = y;
                }
            }
            painter.restore();
            return;
        }
    }

    /**
     * Draws the background image from style property 51 over the box and returns whether it drew.
     * It returns false when there is no image, when paintFlags lacks flag 2, when the image is not
     * loaded, or on any exception.
     */
    private boolean drawBackgroundImage(Graphics2 painter, byte[] rec, HtmlPage page, int x, int y, int w, int h, int paintFlags) {
        int style = recordIndexOf(rec);
        int imageId = -1;
        if (style != -1) {
            imageId = page.textMetrics.value(style, 51);
        }
        try {
            if (imageId != -1 && StringUtil.hasFlag(paintFlags, 2)) {
                int[] size;
                // The size comes from the raw image bytes and grows with page.scaleBase above 256.
                // Example: a scaleBase of 384 turns 40 into 60.
                if ((size = StringUtil.readImageSize(page.pageEntries.getBytes(imageId)))[0] > 0 && size[0] > 0) {
                    if (page.scaleBase > 256) {
                        size[0] = size[0] * page.scaleBase >> 8;
                        size[1] = size[1] * page.scaleBase >> 8;
                    }
                    ImageLoader.getInstance();
                    Image image;
                    if ((image = ImageLoader.getImage(page, this.parent, this.parent.indexOf(this), 0, imageId, size, true)) == StringUtil.placeholderImage) {
                        image = null;
                    }
                    int repeat = page.textMetrics.value(style, 50);
                    if (image != null) {
                        painter.pushClip();
                        painter.clipRect(x, y, w, h);
                        int tileW = image.getWidth();
                        int tileH = image.getHeight();
                        int startX = x;
                        int startY = y;
                        // Unless repeat is 23, small tiles (area under 625) repeated 200 times or
                        // more are pre-tiled. For 21 and 22 the tile is multiplied 8 times along
                        // the only repeat axis; otherwise 4 times along the longer direction.
                        if (repeat != 23 && tileW * tileH < 625 && w * h / (tileW * tileH) >= 200) {
                            int bigW = tileW;
                            int bigH = tileH;
                            if (repeat == 21) {
                                bigW = tileW << 3;
                            } else if (repeat == 22) {
                                bigH = tileH << 3;
                            } else if (w / tileW > h / tileH) {
                                bigW = tileW << 2;
                            } else {
                                bigH = tileH << 2;
                            }
                            try {
                                Image big;
                                Graphics graphics = (big = Image.createImage(bigW, bigH)).getGraphics();
                                for (int tx = 0; tx < bigW; tx += tileW) {
                                    for (int ty = 0; ty < bigH; ty += tileH) {
                                        graphics.drawImage(image, tx, ty, 20);
                                    }
                                }
                                image = big;
                                tileW = bigW;
                                tileH = bigH;
                            } catch (Throwable e) {
                            }
                        }
                        // The start position comes from properties 48 and 49. A unit-16 value of 8
                        // centres, 57 (x) or 58 (y) aligns with the far edge, and 59 or 56 keep
                        // the start; unit 9 is a pixel offset.
                        int xUnit = page.textMetrics.unit(style, 48);
                        int yUnit = page.textMetrics.unit(style, 49);
                        int xPos = page.textMetrics.value(style, 48);
                        int yPos = page.textMetrics.value(style, 49);
                        if (xPos != -1) {
                            if (xUnit == 16) {
                                if (xPos != 59) {
                                    if (xPos == 8) {
                                        startX = x + (w - tileW >> 1);
                                    } else if (xPos == 57) {
                                        startX = x + (w - tileW);
                                    }
                                }
                            } else if (xUnit == 9) {
                                startX = x + xPos;
                            }
                        }
                        if (yPos != -1) {
                            if (yUnit == 16) {
                                if (yPos != 56) {
                                    if (yPos == 8) {
                                        startY = y + (h - tileH >> 1);
                                    } else if (yPos == 58) {
                                        startY = y + (h - tileH);
                                    }
                                }
                            } else if (yUnit == 9) {
                                startY = y + yPos;
                            }
                        }
                        // 21 repeats horizontally only, 22 vertically only, 23 not at all
                        for (int tx = startX; tx < x + w; tx += tileW) {
                            boolean stop = false;
                            for (int ty = startY; ty < y + h; ty += tileH) {
                                painter.drawImage(image, tx, ty, 20);
                                if (repeat == 23) {
                                    stop = true;
                                    break;
                                }
                                if (repeat == 21) {
                                    break;
                                }
                            }
                            if (stop || repeat == 22) {
                                break;
                            }
                        }
                        if (repeat != 23) {
                            // Tiles are also drawn backward from the start position to one tile
                            // before the box edge, so partly visible tiles on the left and top are
                            // filled.
                            for (int tx = repeat == 22 ? startX : startX - tileW; tx >= x - tileW; tx -= tileW) {
                                for (int ty = repeat == 21 ? startY : startY - tileH; ty >= y - tileH; ty -= tileH) {
                                    painter.drawImage(image, tx, ty, 20);
                                    if (repeat == 21) {
                                        break;
                                    }
                                }
                                if (repeat == 22) {
                                    break;
                                }
                            }
                        }
                        // At night the drawn area is dimmed when alpha is supported.
                        if (Device.supportsAlpha() && Settings.isNightMode()) {
                            drawDimOverlay(painter, x, y, w, h);
                        }
                        painter.popClip();
                        return true;
                    }
                    return false;
                }
                return false;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Draws a button. The background is the background image, or else a gradient in the style
     * color or the theme colors. The border comes from style property 29 or the theme colors. The
     * label is then drawn centred.
     */
    private void drawButton(Graphics2 painter, byte[] rec, int index, HtmlPage page, int paintFlags) {
        painter.save();
        int x = getX(page, index);
        int y = getY(page, index);
        int w = getWidth(page, index);
        int h = getHeight(page, index);
        boolean scaled = page.isScaled();
        int style = recordIndexOf(rec);
        int[] colors = Settings.colors;
        String label = NavigationController.readTextFrom(page.strings, rec);
        int buttonType = readRef(rec, HtmlPage.BYTE_LAYOUT, 0);
        boolean night = Settings.isNightMode();
        int textColor = colors[242];
        int styleColor;
        if (!night && (styleColor = getStyleValue(style, page, 4)) != 0) {
            textColor = styleColor;
        }
        if (!drawBackgroundImage(painter, rec, page, x, y, w, h, paintFlags)) {
            int background = backgroundColor(style, page);
            if (!night && background != 0) {
                painter.fillGradient(new int[]{background}, x + 1, y + 1, w - 3, h - 2, 0, 1);
            } else {
                painter.fillGradient(colors, x + 1, y + 1, w - 3, h - 2, 236, 4);
            }
            int borderColor;
            if ((borderColor = getStyleValue(style, page, 29)) != 0) {
                painter.setColor(borderColor);
                painter.drawRect(x + 1, y + 1, w - 3, h - 3);
                painter.setColor(borderColor);
                painter.drawRoundRect(x, y, w, h, 0);
            } else {
                painter.setColor(night ? colors[240] : background == 0 ? colors[240] : 16777215);
                painter.drawRect(x + 1, y + 1, w - 3, h - 3);
                painter.setColor(night ? colors[241] : background == 0 ? colors[241] : 11382189);
                if (!night && background != 0) {
                    painter.drawRect(x, y, w - 1, h - 1);
                } else {
                    painter.drawRoundRect(x, y, w, h, 0);
                }
            }
        }
        // In plain mode, a button whose BYTE_LAYOUT field 0 is 3 shows no label. Scaled pages draw
        // a bar instead of text.
        if (label != null && (!page.isPlainMode() || buttonType != 3)) {
            if (scaled) {
                drawTextPlaceholder(painter, x + (w >> 3) * 3, y + (h >> 2), w >> 2, h >> 1, textColor);
            } else {
                int font = fontFor(page, style);
                painter.setFont(font == -1 ? (int) page.borderStyle : font);
                painter.setColor(textColor);
                painter.drawText(new String(label), x, y, w, h, 2, 2);
            }
        }
        painter.restore();
    }

    /**
     * The radio image depends on whether the value starts with '1'. Nothing is drawn when the page
     * is scaled.
     */
    private void drawRadio(Graphics2 painter, byte[] rec, int index, HtmlPage page) {
        Image image = ResourceCache.getImage(NavigationController.charsFor(page.strings, rec)[0] == '1' ? 16 : 15);
        int x = getX(page, index);
        int y = getY(page, index);
        if (!page.isScaled()) {
            painter.drawImageFrame(image, BrowserScreen2.getInstance().tick(), x, y, 0);
        }
    }

    /**
     * Fills a box with its style background. Skipped at night and when no background is set.
     */
    private void drawFill(Graphics2 painter, byte[] rec, int index, HtmlPage page) {
        if (Settings.isNightMode()) {
            return;
        }
        painter.save();
        int x = getX(page, index);
        int y = getY(page, index);
        int w = getWidth(page, index);
        int h = getHeight(page, index);
        int background;
        if ((background = backgroundColor(recordIndexOf(rec), page)) != 0) {
            painter.setColor(background);
            painter.fillRect(x, y, w, h);
        }
        painter.restore();
    }

    /**
     * A one-line rule along the top of the box, in the style color or color 299, drawn with line
     * style 29.
     */
    private static void drawRule(Graphics2 painter, byte[] rec, int[] box, HtmlPage page) {
        painter.save();
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int color = Settings.colors[299];
        int styleColor;
        if ((styleColor = getStyleValue(recordIndexOf(rec), page, 4)) != 0) {
            color = styleColor;
        }
        painter.setColor(color);
        painter.setLineStyle(29);
        painter.drawLine(x, y, x + w, y);
        painter.restore();
    }

    /**
     * A light box with resource image 25 centred and two borders.
     */
    private static void drawPlugin(Graphics2 painter, int[] box) {
        painter.save();
        int x = box[0];
        int y = box[1];
        int w = box[2];
        int h = box[3];
        Image image = ResourceCache.getImage(25);
        painter.setColor(14740470);
        painter.fillRect(x, y, w, h);
        painter.drawImage(image, x + (w - image.getWidth() >> 1), y + (h - image.getHeight() >> 1), 20);
        painter.setColor(11258341);
        painter.drawRect(x, y, w - 1, h - 1);
        painter.setColor(15791611);
        painter.drawRect(x + 1, y + 1, w - 3, h - 3);
        painter.restore();
    }

    /**
     * A small plus sign drawn as two crossing rectangles at fixed offsets.
     */
    private static void drawPlusMark(Graphics2 painter, int[] box) {
        painter.save();
        int x = box[0];
        int y = box[1];
        painter.setColor(Settings.colors[141]);
        painter.fillRect(x + 6, y + 3, 2, 4);
        painter.fillRect(x + 5, y + 4, 4, 2);
        painter.restore();
    }

    /**
     * Drawn only when MARKER_FIELDS field 2 has flag 2. Finds the entries before and after this
     * item with pageEntries.findPrevLink and findNextLink, and passes BrowserTab.paintButton
     * whether the next one is taller than the previous one.
     */
    private final void drawListMarker(Graphics2 painter, byte[] rec, int index, int[] box, HtmlPage page) {
        if (StringUtil.hasFlag(readRef(rec, HtmlPage.MARKER_FIELDS, 2), 2)) {
            int nextHeight = 0;
            int prevHeight = 0;
            LayoutNode[] nodes = {this};
            int[] indices = {index};
            if (page.pageEntries.findPrevLink(nodes, indices) != null) {
                LayoutNode node = nodes[0];
                int found = indices[0];
                prevHeight = node.heightRefs[found];
            }
            nodes[0] = this;
            indices[0] = index;
            if (page.pageEntries.findNextLink(nodes, indices) != null) {
                LayoutNode node = nodes[0];
                int found = indices[0];
                nextHeight = node.heightRefs[found];
            }
            BrowserTab.paintButton(painter, box, null, "", nextHeight > prevHeight, page);
        }
    }

    /**
     * True only for a type-25 record whose SHORT_BYTE_LAYOUT field 1 is 1. Such records and their
     * subtrees are skipped by layout, measureNode and paint.
     */
    public static boolean isNewline(byte[] rec) {
        if (rec[0] == 25) {
            if (readRef(rec, HtmlPage.SHORT_BYTE_LAYOUT, 1) == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /** A type-25 fold record that is not collapsed (isNewline false). */
    public static boolean isOpen(byte[] rec) {
        // Also true for every record that is not type 25.
        return !isNewline(rec);
    }

    /** True once this node is laid out, with no change waiting for the next layout pass. */
    public final boolean isLoaded() {
        return this.layoutMark == 32767;
    }

    /**
     * Sets the field that isNewline reads, so the record and its subtree are skipped until
     * clearHidden is called.
     */
    public static void markHidden(byte[] rec) {
        if (rec[0] == 25) {
            writeField(rec, HtmlPage.SHORT_BYTE_LAYOUT, 1, 1);
        }
    }

    /**
     * Resets that field to 0, so isNewline becomes false again.
     */
    public static void clearHidden(byte[] rec) {
        if (rec[0] == 25) {
            writeField(rec, HtmlPage.SHORT_BYTE_LAYOUT, 1, 0);
        }
    }
}
