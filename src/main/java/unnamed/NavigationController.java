/*
 * Drives navigation and form handling for one HtmlPage: its instance methods read and change that
 * page's fields, chiefly selectedNode/selectionBase (the focused child), offsetX/offsetY (scroll
 * position) and anchorX/anchorY (a free cursor). findMatch and searchNode walk the LayoutNode tree
 * from an in/out cursor (a one-element node array plus a one-element index array) to the next
 * child whose tag bit is in a mask. moveFocus, scrollPanelBy, loadPending and the link lookups
 * step through content with them and then call scroll, whose result feeds the status codes they
 * return. activateFocused dispatches the focused record by its tag byte; links and forms become a
 * 14-slot info array, built by collectValuesTyped and passed to BrowserScreen2.startRequest. The
 * static keyCache remembers field values per url hash and field-name hash, is shared by all
 * instances, and is persisted through saveKeyCache and restoreKeyCache.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class NavigationController {

	/**
	 * Set once by the constructor; every instance method works through this page rather than
	 * through state of its own.
	 */
	private HtmlPage page = null;

	/** Pages of the left and right soft-key actions (BrowserScreen2 actions -52 and -53 open their url). */
	public HtmlPage leftAction = null;
	public HtmlPage rightAction = null;

	/** Soft-key commands the page defines; they take the soft keys while the page is shown (null when none). */
	public Command2 leftCommand = null;
	public Command2 rightCommand = null;

	// Each entry: url key hash (2 chars), field name hash (2 chars), then the remembered value.
	private static Vector keyCache = new Vector(20);
	public int state = 0;

	public NavigationController(HtmlPage page) {
		this.page = page;
	}

	/**
	 * Stores value in page.capacity and records its capacity index in lineMetrics at node, so
	 * getBytes can find it later. A missing table, a node out of range or a null value is ignored
	 * without error.
	 */
	public final void cacheBytes(int node, byte[] value) {
		if (this.page.lineMetrics == null || node < 0 || node >= this.page.lineMetrics.size() || value == null) {
			return;
		}
		// Only an empty slot is filled. A second call for the same node keeps the first index and
		// does not append to capacity, so the first value stored wins.
		if (this.page.lineMetrics.elementAt(node) == null) {
			this.page.capacity.addElement(value);
			this.page.lineMetrics.setElementAt(new Integer(this.page.capacity.size() - 1), node);
		}
	}

	/**
	 * Parses a short count followed by count pairs of (int length, bytes, short). The bytes are
	 * read through StringUtil.readBytes with 8192 as its last argument and appended to capacity.
	 * The node's lineMetrics slot then holds a short[] of (capacity index, short) pairs: for
	 * example, a count of 2 gives {idx0, s0, idx1, s1}. A cursor {node, 0} is added to
	 * lineCursors.
	 */
	public final void cacheCompound(int node, byte[] value) {
		try {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(value));
			short count = din.readShort();
			short[] entries = new short[count << 1];
			for (int index = 0; index < count; index++) {
				byte[] sub = StringUtil.readBytes(din, din.readInt(), 8192);
				// The bytes go into the capacity of the page reached through page.pageEntries, and
				// the stored index is read from that same vector immediately after the append.
				NavigationController owner = this.page.pageEntries;
				owner.page.capacity.addElement(sub);
				entries[index << 1] = (short) (owner.page.capacity.size() - 1);
				entries[(index << 1) + 1] = din.readShort();
			}
			// This replaces whatever the slot held, Integer or null, with the pair array, so
			// getBytes takes its short[] branch for this node from then on.
			this.page.lineMetrics.setElementAt(entries, node);
			this.page.lineCursors.addElement(new int[]{node, 0});
		} catch (Throwable e) {
			// rethrow lets the checked IOException from the stream reads leave this method
			// unchanged and without wrapping, even though the method declares no checked
			// exception.
			throw rethrow(e);
		}
	}

	/**
	 * Overwrites the name stored at node in contentList. Unlike findOrAddRecord, it does not touch
	 * lineMetrics or capacity, and an out-of-range node is ignored.
	 */
	public final void setRecord(int node, byte[] value) {
		if (this.page.contentList == null || node < 0 || node >= this.page.contentList.size()) {
			return;
		}
		this.page.contentList.setElementAt(value, node);
	}

	/**
	 * Looks up name by byte content in contentList and returns its index. On a miss it appends
	 * name together with a matching lineMetrics entry, so the two vectors grow in step. When the
	 * name already exists, record is ignored. A null or empty name returns -1 and adds nothing.
	 */
	public final int findOrAddRecord(byte[] name, byte[] record) {
		if (name == null || name.length == 0) {
			return -1;
		}
		int found = -1;
		int size = this.page.contentList.size();
		for (int b = 0; b < size; b++) {
			if (StringUtil.bytesEqual(name, (byte[]) this.page.contentList.elementAt(b))) {
				found = b;
				break;
			}
		}
		int index = found;
		if (found == -1) {
			this.page.contentList.addElement(name);
			index = this.page.contentList.size() - 1;
			// A new name with data gets the capacity index of that data; without data it gets a
			// null slot, which cacheBytes can fill later.
			if (record != null) {
				this.page.capacity.addElement(record);
				this.page.lineMetrics.addElement(new Integer(this.page.capacity.size() - 1));
			} else {
				this.page.lineMetrics.addElement(null);
			}
		}
		return index;
	}

	/**
	 * Resolves the lineMetrics entry at index to the bytes in capacity. An Integer entry is used
	 * directly as the capacity index; a short[] entry is a pair table from cacheCompound, and one
	 * pair's first element is chosen. A null entry returns null.
	 */
	public final byte[] getBytes(int index) {
		Object value = this.page.lineMetrics.elementAt(index);
		if (value == null) {
			return null;
		}
		int id = 0;
		if (value instanceof Integer) {
			id = (Integer) value;
		} else if (value instanceof short[]) {
			int d = this.page.getLocalIndex(index);
			// In Java, % binds tighter than <<, so the slot is (d % length) << 1, which always
			// lands on the even element holding a capacity index. For example, d = 1 with a
			// 4-element table reads element 2.
			id = (int) ((short[]) value)[d % ((short[]) value).length << 1];
		}
		return (byte[]) this.page.capacity.elementAt(id);
	}

	/**
	 * Searches forward with no bounds. The cursor arrays are both input and output: they say where
	 * to start and, on a match, receive its node and child index.
	 */
	public final byte[] findTarget(LayoutNode rootNode, long mask, LayoutNode[] enclosingNode, int[] subIndex) {
		return findMatch(rootNode, mask, null, enclosingNode, subIndex, 1);
	}

	/**
	 * The search starts at the sibling next to the cursor in the given direction. For example,
	 * index 3 going backward starts at 2, and -1 going forward starts at 0. Index -1 going
	 * backward starts at the node's last child, so -1 means "before the first child" in either
	 * direction. On a match, enclosingNode[0] and subIndex[0] are overwritten; on a miss they keep
	 * their earlier values.
	 */
	public final byte[] findMatch(LayoutNode rootNode, long mask, int[] bounds, LayoutNode[] enclosingNode, int[] subIndex, int direction) {
		if (enclosingNode == null || enclosingNode[0] == null || subIndex == null) {
			return null;
		}
		return searchNode(enclosingNode[0],
				(subIndex[0] == -1 && direction == -1) ? enclosingNode[0].childCount - 1 : subIndex[0] + direction,
				mask, bounds, rootNode, null, enclosingNode, subIndex, direction);
	}

	/**
	 * Depth-first scan: the children of currentNode are visited from currentIndex in the travel
	 * direction. A child whose tag bit is set in mask is the match; a nested LayoutNode is
	 * searched recursively. When the node is exhausted, the loop climbs to the parent and
	 * continues past the node it came from. A non-null bounds array {x, y, w, h} limits matches to
	 * children that overlap that rectangle.
	 */
	private byte[] searchNode(LayoutNode currentNode, int currentIndex, long mask, int[] bounds,
	                          LayoutNode rootNode, LayoutNode skipNode, LayoutNode[] enclosingNode, int[] subIndex, int direction) {
		while (true) {
			boolean forward = direction == 1;
			int[] rootOffset = null;
			byte[] matched = null;

			// Bounds are shifted into currentNode's own coordinates for the isInsideRect tests and
			// shifted back after the scan, so the caller's array ends unchanged whether or not a
			// match is found. From the tree root the offset is accumulated down from the root;
			// inside a recursive call only the node's own offset within its parent is used,
			// because the caller has already shifted bounds into the parent's space.
			if (bounds != null && currentNode != page.iconOffset) {
				if (rootNode == page.iconOffset) {
					rootOffset = HtmlPage.accumulateOffset(rootNode, currentNode);
				} else {
					rootOffset = new int[2];
					rootOffset[0] = LayoutNode.parentXRef(currentNode);
					rootOffset[1] = LayoutNode.parentYRef(currentNode);
				}
				bounds[0] -= rootOffset[0];
				bounds[1] -= rootOffset[1];
			}

			int idx = currentIndex;
			while (idx <= currentNode.childCount - 1 && idx >= 0) {
				if (currentNode.children[idx] != skipNode &&
						(bounds == null || this.page.isInsideRect(currentNode, idx, bounds[0], bounds[1], bounds[2], bounds[3], 1))) {

					byte[] record = HtmlPage.getTagAt(currentNode, idx);

					// Shift binds tighter than &, so this tests bit record[0] of mask; for
					// example, tag 6 tests bit value 0x40. Tag codes of 64 or more cannot be
					// matched this way.
					if ((1L << record[0] & mask) != 0L) {
						enclosingNode[0] = currentNode;
						subIndex[0] = idx;
						matched = record;
						break;
					}

					// Only LayoutNode children are descended into. A tag 25 record for which
					// LayoutNode.isNewline is true is skipped even when it is a LayoutNode.
					if (currentNode.children[idx] instanceof LayoutNode &&
							(record[0] != 25 || !LayoutNode.isNewline(record))) {

						// Inside the child, a forward search starts at its first child and a
						// backward search at its last.
						int nextTarget = direction == 1 ? 0 : ((LayoutNode) currentNode.children[idx]).childCount - 1;

						// The child itself is passed as rootNode, so the nested call returns null
						// at the child's end instead of climbing out; this loop then goes on to
						// the next sibling.
						matched = searchNode((LayoutNode) currentNode.children[idx],
								nextTarget, mask, bounds,
								(LayoutNode) currentNode.children[idx],
								skipNode, enclosingNode, subIndex, direction);

						// The recursive call has already set the cursor to the nested match, so
						// this level keeps it and stops scanning.
						if (matched != null) break;
					}
				}

				idx += forward ? 1 : -1;
			}

			if (bounds != null && currentNode != page.iconOffset) {
				bounds[0] += rootOffset[0];
				bounds[1] += rootOffset[1];
			}

			if (matched != null) return matched;
			// The climb ends at rootNode or at the top of the tree, and null is returned with the
			// cursor untouched.
			if (currentNode == rootNode || currentNode.parent == null) return null;

			// up navigation
			int indexInParent = currentNode.parent.indexOf(currentNode);
			// The scan resumes at the sibling just after the finished node (or just before it when
			// going backward), so that node is not visited a second time.
			indexInParent += forward ? 1 : -1;

			currentNode = currentNode.parent;
			currentIndex = indexInParent;
			// After the first climb, rootNode becomes the tree root. Later climbs therefore
			// continue to the top, and bounds offsets are then accumulated from the root.
			rootNode = page.iconOffset;
		}
	}

	/**
	 * Scrolls by whole views minus one font height of the border style, so a page step keeps one
	 * line of overlap. For example, a view height of 300 with a font height of 20 and a vertical
	 * delta of 1 scrolls 280 pixels down.
	 */
	public final boolean moveByCells(int viewWidthDelta, int viewHeightDelta) {
		int scrollbarSize = StringUtil.fontHeight(this.page.borderStyle);
		return scroll(viewWidthDelta * (this.page.viewWidth - scrollbarSize),
				viewHeightDelta * (this.page.viewHeight - scrollbarSize),
				false);
	}

	/**
	 * Does nothing when the content fits the view. Otherwise the offset is snapped to one end,
	 * chosen by comparing viewY with half the maximum scroll.
	 */
	public final void alignScroll() {
		if (this.page.contentHeight <= this.page.viewHeight) {
			return;
		}
		// Subtraction binds tighter than >>, which binds tighter than >=. With content height 1000
		// and view height 200, the threshold is 400: a viewY of 500 sets the offset to 0, and a
		// viewY of 100 sets it to 800.
		boolean align = this.page.viewY >= this.page.contentHeight - this.page.viewHeight >> 1;
		if (align) {
			this.scrollRaw(0, 0 - this.page.offsetY);
		} else {
			this.scrollRaw(0, this.page.contentHeight - this.page.viewHeight - this.page.offsetY);
		}
	}

	/**
	 * Converts an absolute target position into deltas from the current offsets. The paged path is
	 * taken whenever the page has paged content.
	 */
	public final boolean scrollTo(int viewWidth, int viewHeight) {
		return scroll(viewWidth - this.page.offsetX,
				viewHeight - this.page.offsetY,
				this.page.hasPagedContent());
	}

	private boolean scrollRaw(int viewWidth, int viewHeight) {
		return scroll(viewWidth, viewHeight, false);
	}

	private boolean scroll(int viewWidth, int viewHeight, boolean withPaging) {
		return scrollView(viewWidth, viewHeight, withPaging, true);
	}

	/**
	 * Adds the deltas to offsetX and offsetY and clamps each into [0, content size minus view
	 * size]. Without paging it returns whether either offset moved; with paging it returns the
	 * scrollPaged result, which is false when the page has no paged content. updateNavbar lets the
	 * navigation bar take part in the scroll.
	 */
	public final boolean scrollView(int viewWidth, int viewHeight, boolean withPaging, boolean updateNavbar) {
		short oldOffsetX = this.page.offsetX;
		int oldOffsetY = this.page.offsetY;

		this.page.offsetX += viewWidth;
		// The lower clamp runs after the upper one, so content narrower than the view ends at 0.
		// For example, content width 240 and view width 320 give a maximum of -80; offsetX is
		// first set to -80 and then raised to 0.
		short maxOffsetX = (short) (this.page.contentWidth - (short) this.page.viewWidth);
		if (this.page.offsetX > maxOffsetX) {
			this.page.offsetX = maxOffsetX;
		}
		if (this.page.offsetX < 0) {
			this.page.offsetX = 0;
		}

		int previousOffsetY = this.page.offsetY;
		this.page.offsetY += viewHeight;
		int maxOffsetY = this.page.contentHeight - (short) this.page.viewHeight;
		if (this.page.offsetY > maxOffsetY) {
			this.page.offsetY = maxOffsetY;
		}
		if (this.page.offsetY < 0) {
			this.page.offsetY = 0;
		}

		boolean result = false;
		if (withPaging) {
			int drawAdjust = 0;
			// freeScroll is the part of the requested vertical delta that survived the clamp, so
			// its size is what scrollPaged moves on the paged axis.
			int freeScroll = this.page.offsetY - previousOffsetY;
			if (this.page.hasPagedContent()) {
				int scrollExtent = this.page.scrollExtent(this.page.viewHeight);
				int viewBottom = this.page.offsetY + this.page.viewHeight;
				int absFree = Math.abs(freeScroll);
				// At or above minTop the paged offset is pulled back by that amount; past the
				// bottom of the scroll extent it is pushed forward. In between, drawAdjust stays
				// 0, and scrollPaged then reports a change only if its own clamp moves the offset.
				if (this.page.offsetY <= this.page.minTop) {
					drawAdjust = 0 - absFree;
				} else if (viewBottom > this.page.minTop + scrollExtent) {
					drawAdjust = absFree;
				}
				result = this.scrollPaged(drawAdjust);
			}
		} else {
			result = oldOffsetX != this.page.offsetX || oldOffsetY != this.page.offsetY;
		}

		// When BrowserScreen2.flags3 is 0 and the screen is not busy, a successful downward scroll
		// adds the int returned by scrollLeft to offsetY after the clamp, so that addition is not
		// bounded here. An upward request at offset 0 calls scrollRight.
		if (BrowserScreen2.flags3 == 0 && !BrowserScreen2.isBusyState() && updateNavbar) {
			if (result && viewHeight > 0) {
				this.page.offsetY += BrowserScreen2.getInstance().scrollLeft();
			} else if (this.page.offsetY == 0 && viewHeight < 0) {
				BrowserScreen2.getInstance().scrollRight();
			}
		}
		return result;
	}

	/**
	 * Moves the focus one focusable item up (direction -1) or down (1). Mode 0 takes the next
	 * item; mode 1 keeps the column and picks the item nearest the current x on the next line. It
	 * returns 256 (or 258, see below) when a visible item was selected and 112 when the view was
	 * scrolled or wrapped instead. control[0] carries flag bits in both directions.
	 */
	public final int moveFocus(int direction, int mode, int[] control) {
		LayoutNode[] nodes = new LayoutNode[1];
		int[] indices = new int[1];
		boolean wrapped = false;
		boolean jumped = false;
		// step counts the candidates visited. Starting from an existing selection, the start item
		// must be passed first; starting from a fresh search, the first visible hit may be taken
		// at once. The loop below treats only step > 1 as a new candidate.
		int step = 0;
		byte[] record;
		if (this.page.selectedNode != null && this.page.selectionBase != -1) {
			nodes[0] = this.page.selectedNode;
			indices[0] = this.page.selectionBase;
			// The selected child is read directly as a byte[] record.
			record = (byte[]) nodes[0].children[indices[0]];
		} else {
			nodes[0] = this.page.iconOffset;
			indices[0] = -1;
			// With no selection, the first match from the tree root in the travel direction
			// becomes the starting point, using the same mask as every focus search in this class.
			record = findMatch(this.page.iconOffset, -2533273968155920L, null, nodes, indices, direction);
			step = 1;
		}
		int inset = 0;
		if (record != null) {
			Vector vector = this.page.collectRuns(nodes[0], indices[0]);
			if (vector.size() > 0) {
				// inset is the smaller of the item's first run height and the font height, minus
				// 1. For example, a run 30 high with a font 16 high gives 15. Going down, the
				// visibility test starts 15 pixels below the view top, so an item showing less
				// than a line there counts as hidden.
				inset = Math.min(((int[]) ((Object[]) vector.elementAt(0))[1])[3], StringUtil.fontHeight(this.page.borderStyle)) - 1;
			}
			vector.removeAllElements();
		}
		short viewX = this.page.viewX;
		int top = this.page.viewY + (direction == 1 ? inset : 0);
		short viewWidth = this.page.viewWidth;
		int height = this.page.viewHeight - inset;
		// hidden also holds when the cursor still sits before the first child (index -1) after a
		// failed search.
		boolean hidden = !this.page.isInsideRect(nodes[0], indices[0], viewX, top, viewWidth, height, 0);
		if (record == null || hidden) {
			step = 2;
			boolean keep = false;
			Vector vector;
			int[] rect;
			// A hidden selection is kept as the search start when it reaches past the view edge it
			// is moving toward: going down, its top is at or above the view top; going up, its
			// bottom is at or below the view bottom. Otherwise the search restarts from the root.
			if (record != null && (vector = this.page.collectRuns(nodes[0], indices[0])).size() > 0
					&& ((rect = (int[]) ((Object[]) vector.elementAt(0))[1])[1] <= this.page.viewY && direction == 1
					|| direction == -1 && rect[1] + rect[3] >= this.page.viewY + this.page.viewHeight)) {
				keep = true;
			}
			if (!keep) {
				nodes[0] = this.page.iconOffset;
				indices[0] = -1;
			}
			// The search then runs inside the view rectangle, advancing until a match lies within
			// the view shrunk by min(run height, font height) at its leading edge. If none is
			// found, record ends null.
			while ((record = findMatch(this.page.iconOffset, -2533273968155920L, new int[]{this.page.viewX, this.page.viewY, this.page.viewWidth, this.page.viewHeight}, nodes, indices, direction)) != null) {
				// The first run of the match is assumed to exist here.
				int min = Math.min(((int[]) ((Object[]) this.page.collectRuns(nodes[0], indices[0]).elementAt(0))[1])[3], StringUtil.fontHeight(this.page.borderStyle));
				if (this.page.isInsideRect(nodes[0], indices[0], this.page.viewX, this.page.viewY + (direction == 1 ? min : 0), this.page.viewWidth, this.page.viewHeight - min, 0)) {
					break;
				}
			}
		} else {
			step++;
		}
		int targetY = 0;
		int targetX = 0;
		// In column mode the target is the current item's left x, and its bottom edge (going down)
		// or top edge (going up) as the line to pass.
		if (mode == 1 && record != null) {
			Vector vector = this.page.collectRuns(nodes[0], indices[0]);
			if (vector.size() > 0) {
				int[] rect = (int[]) ((Object[]) vector.elementAt(0))[1];
				targetY = rect[1] + (direction == 1 ? rect[3] : 0);
				targetX = rect[0];
			}
			vector.removeAllElements();
		}
		// These fields track the best candidate on the first qualifying line while the loop
		// advances one match at a time.
		int bestIndex = -1;
		LayoutNode bestNode = null;
		int bestLine = -1;
		int bestDistance = -1;
		while (true) {
			if (record != null) {
				Vector vector;
				// Only candidates after the start (step > 1) with a node tag and at least one run
				// are weighed. In mode 0, or right after a wrap, the first such candidate ends the
				// loop.
				if (step > 1 && HtmlPage.isNodeTag(record[0]) && (vector = this.page.collectRuns(nodes[0], indices[0])).size() > 0) {
					if (mode == 0 || wrapped || vector.size() <= 0) {
						break;
					}
					int[] rect = (int[]) ((Object[]) vector.elementAt(0))[1];
					int x = rect[0];
					int line = direction == 1 ? rect[1] : rect[1] + rect[3];
					// A candidate qualifies when its top lies at or below the target line going
					// down, or its bottom lies at or above it going up.
					if (line >= targetY && direction == 1 || line <= targetY && direction == -1) {
						int distance = Math.abs(x - targetX);
						// A candidate within 5 pixels of the column is taken immediately.
						if (distance < 5) {
							break;
						}
						// When the line changes after a best has been recorded, or the distance
						// stops shrinking, the recorded best is restored and chosen. For example,
						// with target x 100 and candidates at x 40 (distance 60), x 90 (10) and x
						// 160 (60) on one line, x 90 is chosen when x 160 is reached.
						if (line != bestLine && bestLine != -1 || distance >= bestDistance && bestDistance != -1) {
							indices[0] = bestIndex;
							nodes[0] = bestNode;
							record = (byte[]) nodes[0].children[indices[0]];
							break;
						}
						bestDistance = distance;
						bestLine = line;
						bestIndex = indices[0];
						bestNode = nodes[0];
					}
				}
				// For a container child, the cursor moves to before its first child so that the
				// next findMatch searches inside it.
				if (nodes[0].children[indices[0]] instanceof LayoutNode) {
					nodes[0] = (LayoutNode) nodes[0].children[indices[0]];
					indices[0] = -1;
				}
				record = findMatch(this.page.iconOffset, -2533273968155920L, null, nodes, indices, direction);
				step++;
				wrapped = false;
				// At the content edge with nothing further, wrapping scrolls to the other end and
				// restarts from the root. jumped makes the method return 112 with that item
				// focused. Going up, control bit 1 (a strip above the page) goes there instead.
				if ((this.page.viewY == 0 && direction == -1 && !StringUtil.hasFlag(control[0], 1) || this.page.viewY + this.page.viewHeight >= this.page.contentHeight && direction == 1)
						&& record == null && this.page.canWrap()) {
					// The wrap scrolls to the opposite end: going up it moves to the bottom, and
					// going down it moves to offset 0.
					scroll(0, direction == -1 ? this.page.contentHeight - this.page.viewHeight - this.page.offsetY : -this.page.offsetY, false);
					nodes[0] = this.page.iconOffset;
					indices[0] = -1;
					record = findMatch(this.page.iconOffset, -2533273968155920L, null, nodes, indices, direction);
					wrapped = true;
					jumped = true;
				}
				continue;
			}
			// When the candidates run out in column mode, the loop falls back to the best
			// candidate recorded.
			if (mode == 1) {
				indices[0] = bestIndex;
				nodes[0] = bestNode;
				record = HtmlPage.getTagAt(nodes[0], indices[0]);
			}
			break;
		}
		// After a wrap the item found is selected without the visibility test below, and the
		// status reports a scroll.
		if (jumped) {
			this.page.selectedNode = nodes[0];
			this.page.selectionBase = indices[0];
			return 112;
		}
		int result;
		if (record != null) {
			int[] rect = (int[]) ((Object[]) this.page.collectRuns(nodes[0], indices[0]).elementAt(0))[1];
			// The test rectangle is shrunk by min(height, font height) minus 1. Here the view top
			// is moved down for upward moves, so an item must show at least that much to be
			// selected.
			int edge = Math.min(rect[3], StringUtil.fontHeight(this.page.borderStyle)) - 1;
			if (this.page.isInsideRect(nodes[0], indices[0], this.page.viewX, this.page.viewY + (direction == -1 ? edge : 0), this.page.viewWidth, this.page.viewHeight - edge, 0)) {
				this.page.selectedNode = nodes[0];
				this.page.selectionBase = indices[0];
				byte[] anchor = HtmlPage.getTagAt(this.page.anchorNode, this.page.anchorIndex);
				// Bit 2 is added to 256 when either the chosen record or the page anchor has tag
				// 54; scrollPanelBy sets the same bit.
				result = record[0] != 54 && (anchor == null || anchor[0] != 54) ? 256 : 258;
			} else {
				// An item straddling the view edge in the travel direction is brought in by
				// focusNode: centred (mode 2) going up, top-aligned (mode 1) going down. Otherwise
				// the view scrolls a quarter of its height; for example, 80 pixels for a 320-pixel
				// view.
				if (direction == -1 && rect[1] + rect[3] >= this.page.viewY + this.page.viewHeight || direction == 1 && rect[1] < this.page.viewY) {
					focusNode(nodes[0], indices[0], direction == -1 ? 2 : 1);
				} else {
					scroll(0, (this.page.viewHeight >> 2) * direction, false);
				}
				result = 112;
			}
			control[0] = 0;
		} else {
			// When nothing is found, the view scrolls a quarter height. If that moves nothing
			// while going up with control bit 1 set, the selection is cleared and bit 1 becomes
			// bit 6 in control, giving 256; otherwise control is cleared and 112 is returned.
			if (!scroll(0, (this.page.viewHeight >> 2) * direction, false) && StringUtil.hasFlag(control[0], 1) && direction == -1) {
				this.page.selectedNode = null;
				this.page.selectionBase = -1;
				control[0] = StringUtil.setFlag(control[0], 6);
				control[0] = StringUtil.clearFlag(control[0], 1);
				result = 256;
			} else {
				control[0] = 0;
				result = 112;
			}
		}
		return result;
	}

	/**
	 * Acts on the focused child according to its tag byte: it toggles checkboxes and radios, opens
	 * lists and menus, starts text input, follows links, expands sections or runs scripts. It
	 * returns 0 when nothing happened or the selection is invalid or not visible. The other codes
	 * (112, 256, 2359418, or the executeItem result) are passed straight to the caller.
	 */
	public final int activateFocused() {
		LayoutNode current = this.page.selectedNode;
		int index = this.page.selectionBase;
		if (current != null && index >= 0 && index < current.childCount && this.page.isVisibleAt(current, index)) {
			if (current != null && index != -1) {
				// A child may be a raw record or a LayoutNode, in which case its data array holds
				// the record.
				byte[] record = current.children[index] instanceof byte[] ? (byte[]) current.children[index] : ((LayoutNode) current.children[index]).data;
				switch (record[0]) {
					case 4: {
						// Flag 1 in attribute word 22 blocks activation here, as it does for every
						// interactive tag handled below.
						if (StringUtil.hasFlag(LayoutNode.readAttribute(record, 22), 1)) {
							return 0;
						}
						short slot = (short) LayoutNode.readAttribute(record, 24);
						// copyCharsAt returns a fresh copy of the original when there is no edit,
						// and the edit array itself otherwise. Storing the flipped value as an
						// edit means toggling back to the original clears the edit.
						char[] chars = copyCharsAt(this.page.strings, slot);
						chars[0] = chars[0] == '1' ? '0' : '1';
						setCharsAtMode(slot, chars, 1);
						// A record with flag 2 in word 22 is submitted immediately through
						// processLink.
						handleTagIfForm(record);
						// pageOffset is bumped after each change to a record or form value in this
						// class.
						this.page.pageOffset++;
						return 256;
					}
					case 5: {
						if (StringUtil.hasFlag(LayoutNode.readAttribute(record, 22), 1)) {
							return 0;
						}
						short slot = (short) LayoutNode.readAttribute(record, 24);
						char[] chars = copyCharsAt(this.page.strings, slot);
						// A radio that is already on is left as it is, so the ternary below always
						// sets '1'.
						if (chars[0] == '1') {
							return 0;
						}
						chars[0] = chars[0] == '1' ? '0' : '1';
						setCharsAtMode(slot, chars, 1);
						String group = readAttrString(record, 0);
						Vector nodes = nodesOfRecord(record);
						int size = nodes.size();
						// Index 0 of a form stream is skipped here, as in every stream loop in
						// this class. The other type 5 records with the same group name (attribute
						// string 20) are switched off as edits.
						for (int j = 1; j < size; j++) {
							byte[] other = (byte[]) nodes.elementAt(j);
							if (other[0] == 5 && other != record && group.equals(readAttrString(other, 0))) {
								setCharsAtMode((short) LayoutNode.readAttribute(other, 24), new char[]{'0'}, 1);
							}
						}
						handleTagIfForm(record);
						this.page.pageOffset++;
						return 112;
					}
					case 6: {
						if (!StringUtil.hasFlag(LayoutNode.readAttribute(record, 22), 1) && !handleTagIfForm(record)) {
							// LINK_KEYS field 1 selects the action and field 0 holds flags; flag 1
							// disables the link.
							int action = LayoutNode.readRef(record, HtmlPage.LINK_KEYS, 1);
							int flags = LayoutNode.readRef(record, HtmlPage.LINK_KEYS, 0);
							if (StringUtil.hasFlag(flags, 1)) {
								return 0;
							}
							BrowserScreen2 screen = BrowserScreen2.getInstance();
							switch (action) {
								// Action 0 uploads the file list (flag 32), shows the menu (flag
								// 16), or otherwise reloads the page.
								case 0:
									if (StringUtil.hasFlag(flags, 32)) {
										BrowserScreen2.getInstance().naviCache.uploadFileList();
									} else if (StringUtil.hasFlag(flags, 16)) {
										AppHandler.instance.showMenu();
									} else {
										screen.reloadPage();
									}
									break;
								case 1: {
									// Action 1 builds a form page whose rows are {label, null,
									// {checked}}; flags 8, 16 and 32 each add one row.
									Vector choices = new Vector(3);
									if (StringUtil.hasFlag(flags, 8)) {
										choices.addElement(new Object[]{ResourceCache.getString(136), null, new int[]{1}});
									}
									if (StringUtil.hasFlag(flags, 16)) {
										choices.addElement(new Object[]{ResourceCache.getString(137), null, new int[]{0}});
									}
									if (StringUtil.hasFlag(flags, 32)) {
										choices.addElement(new Object[]{ResourceCache.getString(383), null, new int[]{0}});
									}
									BrowserTab.openFormPage(choices, 6);
									break;
								}
								case 2:
									screen.onPageSave(this.page);
									break;
								default:
									break;
							}
							return 2359418;
						}
						return 0;
					}
					case 7: {
						if (!StringUtil.hasFlag(LayoutNode.readAttribute(record, 22), 1) && !handleTagIfForm(record)) {

							showStatus(record);

							BrowserTab tab = BrowserScreen2.getInstance().currentPage();

							InputQueue inputQueue;
							byte touchFlag;

							// Input goes straight to the queue's type 0 when INPUT_FIELDS field 2
							// is 2, or when the tab is busy, has a pending task, or a transient
							// screen is showing. Otherwise the touch handler runs first, and type
							// 0 is used only in touch mode with the queue not yet showing.
							boolean cond =
									(LayoutNode.readRef(record, HtmlPage.INPUT_FIELDS, 1) == 2)
											|| tab.isBusy()
											|| tab.hasPendingTask()
											|| BrowserScreen2.isTransientShowing();

							if (!cond) {
								BrowserScreen2.getInstance().handleTouchRecord(record);
								cond = Device.isTouchMode() && !InputQueue.isShowing();

								inputQueue = InputQueue.getInstance();
								touchFlag = (byte) (cond ? 0 : 1);
							} else {
								inputQueue = InputQueue.getInstance();
								touchFlag = 0;
							}

							inputQueue.setType(touchFlag);
							return 0;
						}
						return 0;
					}
					case 9:
						// Select lists open as a form page; see buildChoiceList.
						return buildChoiceList(record);
					case 13:
					case 14:
					case 17:
						dispatchElement(BrowserScreen2.getInstance().currentPage(), record);
						return 112;
					case 24: {
						// The record found by key 'h' has its hidden mark cleared, and everything
						// after it moves up by its height as the page shrinks by that amount. The
						// record found by key 'e' is then marked hidden, and the content after it
						// moves down by its height.
						LayoutNode[] prevNodes = {current};
						int[] prevIndices = {index};
						byte[] prev = findPrevLink(prevNodes, prevIndices);
						if (prev != null) {
							int height = prevNodes[0].heightRefs[prevIndices[0]];
							LayoutNode.clearHidden(prev);
							shiftNodeOffset(prevNodes[0], prevIndices[0], -height);
							this.page.contentHeight -= height;
						}
						LayoutNode[] nextNodes = {current};
						int[] nextIndices = {index};
						byte[] next = findNextLink(nextNodes, nextIndices);
						if (next != null) {
							int height = nextNodes[0].heightRefs[nextIndices[0]];
							LayoutNode.markHidden(next);
							shiftNodeOffset(nextNodes[0], nextIndices[0], height);
							this.page.contentHeight += height;
						}
						// Focus moves to the record found by key 'f' when there is one, and the
						// view scrolls to 4 pixels above the focused item.
						LayoutNode[] targetNodes = {current};
						int[] targetIndices = {index};
						if (findLinkByKey(targetNodes, targetIndices, 'f') != null) {
							this.page.selectedNode = targetNodes[0];
							this.page.selectionBase = targetIndices[0];
						}
						// This position is taken even when no key 'f' was found, so it is the
						// previous selection's position.
						int[] bounds = this.page.getPositionAt(this.page.selectedNode, this.page.selectionBase);
						scrollTo(bounds[0], bounds[1] - 4);
						this.page.pageOffset++;
						return 112;
					}
					case 28:
						return runScript(record);
					default:
						return BrowserScreen2.getInstance().currentPage().executeItem(record, this.page);
				}
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Handles tags 54, 13, 17 and 14 and returns true for them, even when a disabled record does
	 * nothing. Any other tag, or a null record, returns false.
	 */
	public final boolean dispatchElement(BrowserTab focusedTab, byte[] record) {
		if (record == null) {
			return false;
		}
		switch (record[0]) {
			case 54:
				NavLinkList links = NavLinkList.getInstance();
				// Tag 54 refers to a NavLinkList slot chosen from the page's selection. A cached
				// state of 1 is cleared before the visit is recorded, and navigation uses mode 6
				// for state 0 and 7 otherwise.
				int index = NavLinkList.slotFromSelection(this.page);
				byte cachedState = links.getState(index);
				if (cachedState == 1) {
					links.clearState(index);
				}
				Cancelable.markVisited(links.getUrl(index), (byte) (index + 1), (byte) cachedState);
				links.onAction(index);
				BrowserScreen2.getInstance().navigate(links.getUrl(index), 0, (cachedState == 0) ? 6 : 7, focusedTab);
				return true;
			case 13:
			case 17:
				if (!StringUtil.hasFlag(LayoutNode.readAttribute(record, 22), 1)) {
					boolean bool1 = false;
					switch (record[0]) {
						case 13: {
							// Tag 13 follows the link for BYTE_LAYOUT types 1 and 3 and applies
							// its radio-group reset for type 2; tag 17 always follows the link.
							int type = LayoutNode.readRef(record, HtmlPage.BYTE_LAYOUT, 0);
							if (type == 1 || type == 3) {
								bool1 = true;
							}
							break;
						}
						case 17:
							bool1 = true;
							break;
						default:
							break;
					}
					if (bool1) {
						processLink(record, BrowserScreen2.getInstance(), focusedTab);
					} else if (record[0] == 13 && LayoutNode.readRef(record, HtmlPage.BYTE_LAYOUT, 0) == 2) {
						applyRadioGroup(record, 0);
					}
				}
				return true;
			case 14:
				// Tag 14 gets field 3 set to 1 before the link is followed.
				setFlag(record, (byte) 1);
				processLink(record, BrowserScreen2.getInstance(), focusedTab);
				return true;
			default:
				break;
		}
		return false;
	}

	/**
	 * Selects the child at index, scrolling vertically first. Mode 0 scrolls only if the item is
	 * not visible and aligns its top; mode 1 always aligns the top, mode 2 centres the item, and
	 * mode 3 aligns its bottom. It returns false for an invalid index, a non-node tag, or an item
	 * without runs, leaving the selection unchanged.
	 */
	public final boolean focusNode(LayoutNode node, int index, int mode) {
		if (node == null || index < 0 || index >= node.childCount) {
			return false;
		}
		byte[] record = HtmlPage.getTagAt(node, index);
		if (!HtmlPage.isNodeTag(record[0])) {
			return false;
		}
		if (!this.page.isVisibleAt(node, index) || mode != 0) {
			Vector vector = this.page.collectRuns(node, index);
			if (vector == null || vector.size() <= 0) {
				return false;
			}
			int[] rect = (int[]) ((Object[]) vector.elementAt(0))[1];
			if (mode == 0 || mode == 1) {
				scroll(0, rect[1] - this.page.offsetY, false);
			} else if (mode == 2) {
				// Subtraction binds tighter than >>. A rectangle at y 500 with height 40 in a
				// 300-pixel view targets offset 500 + (40 - 300) / 2 = 370; the scroll clamp may
				// move it further.
				scroll(0, rect[1] + (rect[3] - this.page.viewHeight >> 1) - this.page.offsetY, false);
			} else if (mode == 3) {
				scroll(0, rect[1] + rect[3] - this.page.viewHeight - this.page.offsetY, false);
			}
		}
		// The selection is set even when the scroll could not bring the item fully into view.
		this.page.selectedNode = node;
		this.page.selectionBase = index;
		return true;
	}

	/**
	 * Turns a link or form record into a request and starts it on activeWindow. An invalid url
	 * shows an error instead, and the method still returns true. It returns false only when no
	 * info can be built. Before sending, it checks remembered field values against keyCache and
	 * may store the new ones or wrap the url in a confirmation.
	 */
	public final boolean processLink(byte[] record, BrowserScreen2 activeWindow, BrowserTab listener) {
		Object[] info = getElementValues(record, 0);
		if (info == null) {
			return false;
		}
		// The target page type comes from openMode, the first element of info slot 9.
		HtmlPage target = pageForIndex(((int[]) info[9])[0]);
		Object[] formInfo = newFormInfoAt(listener, this.page, 0, target);
		if (!StringUtil.isValidUrl((String) info[0])) {
			activeWindow.showError(new String[]{ResourceCache.getString(102)});
		} else {
			HtmlPage pageWindow = this.page;
			// Remembering is skipped for pages with update flag 12, and when
			// Settings.formMemoryMode is 2.
			if (!pageWindow.hasUpdateFlag(12) && Settings.formMemoryMode != 2) {
				Object[] form = info;
				// A WML card (context type 2, subtype 2) rebuilds the values from the first token
				// stream, which holds the card's inputs, and the page anchor, instead of using the
				// clicked element's values. A direct XHTML page keeps each form in its own stream.
				if (pageWindow.isFocusMode4()) {
					form = pageWindow.pageEntries.collectValuesTyped((Vector) pageWindow.tokenStreams.elementAt(0), null, 0, (byte) 2);
					form[0] = pageWindow.anchor;
				}
				// Types parallel the fields that have a source record. -1 marks a type 7 input
				// whose INPUT_FIELDS field 2 is 3; k counts those fields up to 2, and m holds the
				// position of the last one counted.
				byte[] types = (byte[]) form[12];
				int k = 0;
				int m = -1;
				if (types != null) {
					for (int b1 = 0; b1 < types.length; b1++) {
						if (types[b1] == -1) {
							m = b1;
							if (++k > 1) {
								break;
							}
						}
					}
				}
				boolean bool = false;
				String[] formValues;
				// Names and values may hold one extra leading entry (clientAction) that has no
				// type, so the value index moves by one when the lengths differ. Only a form with
				// exactly one -1 field and a non-empty value for it goes on.
				if (k == 1 && !StringUtil.isEmpty((formValues = (String[]) form[6])[formValues.length == types.length ? m : m + 1])) {
					bool = true;
				}
				String[] names;
				String url;
				if (bool && (names = (String[]) form[5]) != null && !StringUtil.isEmpty(url = (String) form[0])) {
					String[] values = (String[]) form[6];
					byte[] kinds = (byte[]) form[12];
					int b = 0;
					// The url key ignores any query, so submissions to the same address share
					// entries.
					int n = hashUrlKey(url);
					boolean aligned = kinds.length == names.length;
					// 1: a remembered value differs, 2: all remembered values match
					loop:
					for (int b3 = aligned ? 0 : 1; b3 < names.length; b3++) {
						byte kind = kinds[aligned ? b3 : b3 - 1];
						if (kind != 7 && kind != -1) {
							continue;
						}
						for (int b4 = 0; b4 < keyCache.size(); b4++) {
							char[] entry = (char[]) keyCache.elementAt(b4);
							if (n == StringUtil.charsToInt(entry, 0) && names[b3].hashCode() == StringUtil.charsToInt(entry, 2)) {
								if (!values[b3].equals(charsToString(entry))) {
									b = 1;
									break loop;
								}
								b = 2;
							}
						}
						// The scan stops after the first -1 field, the same cut-off applyFormState
						// uses when storing.
						if (kind == -1) {
							break;
						}
					}
					if (b != 2) {
						// With formMemoryMode 1 and nothing remembered (b is 0 here), the values
						// are stored at once with code "1".
						if (Settings.formMemoryMode == 1 && b != 1) {
							applyFormState(form, (b == 1) ? "2" : "1");
						} else {
							String str;
							String code;
							if (b == 1) {
								str = ResourceCache.getString(156);
								code = "2";
							} else {
								str = ResourceCache.getString(155);
								code = "1";
							}
							// Otherwise the message, two labelled choices and the code are joined
							// with backquotes. The url becomes the ext:cf: marker, that text, the
							// marker again, and the original url. The form array goes into info
							// slot 13 so that the values can be applied once the user answers.
							StringBuffer stringBuffer2 = new StringBuffer(str);
							stringBuffer2.append('`').append(ResourceCache.getString(138)).append(":");
							stringBuffer2.append('`').append(ResourceCache.getString(139)).append(":");
							stringBuffer2.append('`').append(code);
							info[0] = StringUtil.concat("ext:cf:", stringBuffer2.toString(), "ext:cf:", (String) info[0]);
							info[13] = form;
						}
					}
				}
			}
			activeWindow.startRequest(info, formInfo);
		}
		return true;
	}

	/**
	 * Writes value into field 3 of the record's EMPTY_ARG layout and counts the change.
	 */
	public final void setFlag(byte[] record, byte value) {
		LayoutNode.writeField(record, HtmlPage.EMPTY_ARG, 3, value);
		this.page.pageOffset++;
	}

	/**
	 * Moves the free cursor (anchorX/anchorY) in direction pixels (1 up, 2 left, 5 right, 6 down)
	 * and selects what it lands on. steps 0 makes a directional step through nearby items, steps 1
	 * starts a key press and scrolls freely, and steps 2 picks the item at the cursor point. It
	 * returns 112 when the view scrolled and 256 otherwise, with bit 2 added for tag 54 items.
	 */
	public final int scrollPanelBy(int pixels, int steps, int[] control) {
		int extra = 0;
		boolean defaultDirection = false;
		// A cursor outside the view is first recentred in it.
		if (!StringUtil.inRect(this.page.anchorX, this.page.anchorY, this.page.viewX, this.page.viewY, this.page.viewWidth, this.page.viewHeight)) {
			this.page.anchorX = (short) (this.page.viewX + (this.page.viewWidth >>> 1));
			this.page.anchorY = this.page.viewY + (this.page.viewHeight >>> 1);
		}
		short cX = this.page.anchorX;
		int cY = this.page.anchorY;
		LayoutNode[] back = new LayoutNode[1];
		int[] backIndex = new int[1];
		try {
			// A horizontal step is 1/32 of the view width; the vertical step comes from the
			// screen.
			int stepX = this.page.viewWidth >>> 5;
			int stepY = BrowserScreen2.getInstance().getScrollOffset();
			// On the first press while scrolling is idle, the screen's mode is set to 1 and a type
			// 1 task is scheduled 800 ms later.
			if (steps == 1 && BrowserScreen2.getInstance().isScrollIdle()) {
				BrowserScreen2.getInstance().mode = 1;
				Scheduler.getInstance().schedule(Scheduler.createTask((byte) 1, null), 800L);
			}
			// Edge bands are 1/8 of the view on each axis, and the probe strips are 1/4 of the
			// view long.
			int edgeX = this.page.viewWidth >>> 3;
			int edgeY = this.page.viewHeight >>> 3;
			int spanX = this.page.viewWidth >>> 2;
			int spanY = this.page.viewHeight >>> 2;

			boolean directed = false;
			this.page.hoverIndex = -1;
			if (steps != 1) {
				int[] neighborhoodRegion = new int[4];
				Vector hitList = new Vector(10);
				// The probe is a 2-pixel strip reaching one span from the cursor in the step
				// direction. For example, with the cursor at (100, 400) and a 320-pixel view, an
				// upward probe is (100, 320, 2, 80). A steps 2 probe is the single pixel at the
				// cursor.
				if (steps == 0) {
					switch (pixels) {
						case 1:
						case 6:
							neighborhoodRegion[0] = this.page.anchorX;
							neighborhoodRegion[1] = this.page.anchorY + ((pixels == 1) ? -spanY : 0);
							neighborhoodRegion[2] = 2;
							neighborhoodRegion[3] = spanY;
							break;
						case 2:
						case 5:
							neighborhoodRegion[0] = this.page.anchorX - ((pixels == 2) ? spanX : 0);
							neighborhoodRegion[1] = this.page.anchorY;
							neighborhoodRegion[2] = spanX;
							neighborhoodRegion[3] = 2;
							break;
						default:
							break;
					}
				} else if (steps == 2) {
					neighborhoodRegion[0] = this.page.anchorX;
					neighborhoodRegion[1] = this.page.anchorY;
					neighborhoodRegion[2] = 1;
					neighborhoodRegion[3] = 1;
				}
				back[0] = this.page.iconOffset;
				backIndex[0] = -1;
				byte[] foundNode;
				// Every match overlapping the probe contributes all of its runs, each stored as
				// {run, node, index}.
				do {
					if ((foundNode = findMatch(this.page.iconOffset, -2533273968155920L, neighborhoodRegion, back, backIndex, 1)) != null) {
						Vector vector1 = this.page.collectRuns(back[0], backIndex[0]);
						for (int b1 = 0; b1 < vector1.size(); b1++) {
							hitList.addElement(new Object[]{vector1.elementAt(b1), back[0], new Integer(backIndex[0])});
						}
					}
				} while (foundNode != null);
				boolean moved = false;
				int nearestDistance = Integer.MAX_VALUE;
				int nearestCellIndex = -1;
				int size = hitList.size();
				if (steps == 2) {
					if (size > 0) {
						// A pick takes the last hit found, using action 101 for a hit and 100 for
						// empty space.
						Object[] hit = (Object[]) hitList.elementAt(size - 1);
						this.page.selectedNode = (LayoutNode) hit[1];
						this.page.selectionBase = (Integer) hit[2];
						this.page.action = 101;
					} else {
						this.page.selectedNode = null;
						this.page.selectionBase = -1;
						this.page.action = 100;
					}
					moved = true;
				} else if (steps == 0) {
					// Hits are checked from the last. The cursor's own item (tag 32, or the only
					// hit) is selected if it is not already selected. Otherwise the cursor moves
					// one step within it, as long as it stays inside. Hits the cursor is not in
					// are ranked by their distance from the base anchor, and the nearest is kept.
					for (int z = size - 1; z >= 0; z--) {
						Object[] hit = (Object[]) hitList.elementAt(z);
						byte[] cell = (byte[]) ((Object[]) hit[0])[0];
						int[] rect = (int[]) ((Object[]) hit[0])[1];
						int x = rect[0],
								y = rect[1],
								width = rect[2],
								height = rect[3];
						if (StringUtil.intersects(x, y, width, height, neighborhoodRegion[0], neighborhoodRegion[1], neighborhoodRegion[2], neighborhoodRegion[3])) {
							if (StringUtil.inRect(cX, cY, x, y, width, height)) {
								if (nearestCellIndex == -1 && (cell[0] == 32 || size <= 1)) {
									if (this.page.selectedNode == null || !this.page.selectedNode.equals(hit[1]) || this.page.selectionBase != ((Integer) hit[2]).intValue()) {
										this.page.selectedNode = (LayoutNode) hit[1];
										this.page.selectionBase = (Integer) hit[2];
										this.page.action = 101;
										nearestCellIndex = z;
										break;
									}
									moved = false;
									int curValue;
									switch (pixels) {
										case 1:
											if ((curValue = this.page.anchorY - stepY) >= y) {
												this.page.anchorY = (short) curValue;
												moved = true;
											}
											break;
										case 2:
											if ((curValue = this.page.anchorX - stepX) >= x) {
												this.page.anchorX = (short) curValue;
												moved = true;
											}
											break;
										case 5:
											if ((curValue = this.page.anchorX + stepX) <= x + width) {
												this.page.anchorX = (short) curValue;
												moved = true;
											}
											break;
										case 6:
											if ((curValue = this.page.anchorY + stepY) <= y + height) {
												this.page.anchorY = curValue;
												moved = true;
											}
											break;
										default:
											break;
									}
									if (moved) {
										this.page.action = 101;
										break;
									}
								}
							} else {
								int distance;
								switch (pixels) {
									case 1:
										// Distances are measured from the base anchor to the near
										// edge of the hit. Hits behind that base give negative
										// values and so rank as nearest.
										distance = this.page.anchorYBase - (y + height);
										if (distance < nearestDistance) {
											nearestCellIndex = z;
											nearestDistance = distance;
										}
										break;
									case 2:
										distance = this.page.anchorXBase - (x + width);
										if (distance < nearestDistance) {
											nearestCellIndex = z;
											nearestDistance = distance;
										}
										break;
									case 5:
										distance = x - this.page.anchorXBase;
										if (distance < nearestDistance) {
											nearestCellIndex = z;
											nearestDistance = distance;
										}
										break;
									case 6:
										distance = y - this.page.anchorYBase;
										if (distance < nearestDistance) {
											nearestCellIndex = z;
											nearestDistance = distance;
										}
										break;
									default:
										break;
								}
							}
						}
					}
				}
				// When the cursor did not move within its own item, the nearest hit is selected.
				// The cursor goes to the far end of the probe if that point lies inside the hit;
				// otherwise it is placed just inside the hit's near side and its other coordinate
				// is clamped into the hit.
				if (!moved && nearestCellIndex != -1 && nearestCellIndex < hitList.size()) {
					Object[] hit = (Object[]) hitList.elementAt(nearestCellIndex);
					int[] rect = (int[]) ((Object[]) hit[0])[1];
					int x = rect[0],
							y = rect[1],
							width = rect[2],
							height = rect[3];
					this.page.selectedNode = (LayoutNode) hit[1];
					this.page.selectionBase = (Integer) hit[2];
					this.page.action = 101;
					int curValue;
					switch (pixels) {
						case 1:
							if (StringUtil.inRect(this.page.anchorX, (curValue = neighborhoodRegion[1]), x, y, width, height)) {
								this.page.anchorY = curValue;
								break;
							}
							this.page.anchorY = y + 2;
							if (x > this.page.anchorX) {
								this.page.anchorX = (short) (x + 2);
							}
							if (x + width < this.page.anchorX) {
								this.page.anchorX = (short) (x + width - 2);
							}
							break;
						case 2:
							if (StringUtil.inRect((curValue = neighborhoodRegion[0]), this.page.anchorY, x, y, width, height)) {
								this.page.anchorX = (short) curValue;
								break;
							}
							this.page.anchorX = (short) (x + 2);
							if (y > this.page.anchorY) {
								this.page.anchorY = y;
							}
							if (y + height < this.page.anchorY) {
								this.page.anchorY = y + height;
							}
							break;
						case 5:
							if (StringUtil.inRect((curValue = neighborhoodRegion[0] + neighborhoodRegion[2]), this.page.anchorY, x, y, width, height)) {
								this.page.anchorX = (short) curValue;
								break;
							}
							this.page.anchorX = (short) (x + width - 2);
							if (y > this.page.anchorY) {
								this.page.anchorY = y;
							}
							if (y + height < this.page.anchorY) {
								this.page.anchorY = y + height;
							}
							break;
						case 6:
							if (StringUtil.inRect(this.page.anchorX, (curValue = neighborhoodRegion[1] + neighborhoodRegion[3]), x, y, width, height)) {
								this.page.anchorY = curValue;
								break;
							}
							this.page.anchorY = y + height - 3;
							if (x > this.page.anchorX) {
								this.page.anchorX = (short) (x + 2);
							}
							if (x + width < this.page.anchorX) {
								this.page.anchorX = (short) (x + width - 2);
							}
							break;
						default:
							break;
					}
				}
				if (moved || nearestCellIndex != -1) {
					directed = true;
				}
				hitList.removeAllElements();
			}
			// A move counts only if the cursor moved in the requested direction. Otherwise the
			// selection is cleared (action 100), and the cursor moves one free step from the
			// farther of its old and new positions. For example, going up with step 10 from an
			// unchanged 400 gives 390.
			if (steps != 2 && (!directed || (this.page.anchorX == cX && this.page.anchorY == cY) ||
					(pixels == 1 && this.page.anchorY >= cY) ||
					(pixels == 6 && this.page.anchorY <= cY) ||
					(pixels == 2 && this.page.anchorX >= cX) ||
					(pixels == 5 && this.page.anchorX <= cX))) {
				this.page.selectedNode = null;
				this.page.selectionBase = -1;
				this.page.action = 100;
				if (pixels == 2) {
					this.page.anchorX = (short) Math.min(this.page.anchorX, cX);
					this.page.anchorX -= stepX;
				} else if (pixels == 5) {
					this.page.anchorX = (short) Math.max(this.page.anchorX, cX);
					this.page.anchorX += stepX;
				} else if (pixels == 1) {
					this.page.anchorY = Math.min(this.page.anchorY, cY);
					this.page.anchorY -= stepY;
				} else if (pixels == 6) {
					this.page.anchorY = Math.max(this.page.anchorY, cY);
					this.page.anchorY += stepY;
				}
			}
			int maxX;
			// The cursor is kept at least 4 pixels inside the content and never negative.
			if (this.page.anchorX > (maxX = this.page.contentWidth - 4)) {
				this.page.anchorX = (short) maxX;
			} else if (this.page.anchorX < 0) {
				this.page.anchorX = 0;
			}
			int maxY;
			if (this.page.anchorY > (maxY = Math.max(this.page.contentHeight, this.page.viewHeight) - 4)) {
				this.page.anchorY = maxY;
			} else if (this.page.anchorY < 0) {
				this.page.anchorY = 0;
			}
			switch (pixels) {
				case 1:
					// The view scrolls by the cursor's displacement only when the cursor left the
					// view or entered the edge band on its side. Near the start or end of the
					// content, the band does not trigger a scroll.
					if (this.page.anchorY > this.page.viewY && (this.page.anchorY <= edgeY || this.page.anchorY >= this.page.viewY + edgeY)) {
						break;
					}
					defaultDirection = scrollRaw(0, this.page.anchorY - cY);
					break;
				case 2:
					if (this.page.anchorX >= this.page.viewX && (this.page.anchorX <= edgeX || this.page.anchorX >= this.page.viewX + edgeX)) {
						break;
					}
					defaultDirection = scrollRaw(this.page.anchorX - cX, 0);
					break;
				case 5:
					if (this.page.anchorX < this.page.viewX + this.page.viewWidth
							&& (this.page.anchorX >= Math.max(this.page.contentWidth, this.page.viewWidth) - edgeX || this.page.anchorX <= this.page.viewX + this.page.viewWidth - edgeX)) {
						break;
					}
					defaultDirection = scrollRaw(this.page.anchorX - cX, 0);
					break;
				case 6:
					if (this.page.anchorY < this.page.viewY + this.page.viewHeight
							&& (this.page.anchorY >= Math.max(this.page.contentHeight, this.page.viewHeight) - edgeY || this.page.anchorY <= this.page.viewY + this.page.viewHeight - edgeY)) {
						break;
					}
					defaultDirection = scrollRaw(0, this.page.anchorY - cY);
					break;
				default:
					break;
			}
			// In frame mode 1 the cell under the cursor is searched backward within the scroll
			// window. If the cell's left or right edge is off screen, the view scrolls
			// horizontally to show it.
			if (steps != 1 && this.page.frameMode == 1) {
				short viewX = this.page.offsetX;
				int viewY = this.page.offsetY;
				short viewWidth1 = this.page.viewWidth;
				short viewHeight = this.page.viewHeight;
				back[0] = this.page.iconOffset;
				backIndex[0] = -1;
				int[] region = new int[4];
				region[0] = viewX;
				region[1] = viewY;
				region[2] = viewWidth1;
				region[3] = viewHeight;
				byte[] foundNode;
				do {
					if ((foundNode = findMatch(this.page.iconOffset, 8388608L, region, back, backIndex, -1)) != null) {
						int[] bounds = this.page.getPositionAt(back[0], backIndex[0]);
						int x = bounds[0];
						int y1 = bounds[1];
						int width = LayoutNode.cellWidth(this.page, back[0], backIndex[0]);
						int height = LayoutNode.getHeightOf(this.page, back[0], backIndex[0]);
						if (StringUtil.inRect(this.page.anchorX, this.page.anchorY, x, y1, width, height)) {
							if ((pixels == 1 || pixels == 6 || pixels == 2) && this.page.anchorX <= x + width - (width >> 2)
									&& !StringUtil.inRect(x, y1, viewX, viewY, viewWidth1, viewHeight)) {
								defaultDirection = scrollTo(x, this.page.offsetY);
							}
							if (pixels != 1 && pixels != 6 && pixels != 5 || this.page.anchorX < x + (width >> 2)
									|| StringUtil.inRect(x + width, y1, viewX, viewY, viewWidth1, viewHeight)) {
								break;
							}
							defaultDirection = scrollTo(x + width - viewWidth1 + 1, this.page.offsetY);
							break;
						}
					}
				} while (foundNode != null);
			}
		} catch (Exception exception) {
		}
		byte[] current = HtmlPage.getTagAt(this.page.selectedNode, this.page.selectionBase);
		byte[] anchor = HtmlPage.getTagAt(this.page.anchorNode, this.page.anchorIndex);
		if ((current != null && current[0] == 54) || (anchor != null && anchor[0] == 54)) {
			extra = 2;
		}
		int status;
		if (!defaultDirection) {
			// With no scroll, a cursor at the top moving up with control bit 1 set returns 256 at
			// once on a first press. Otherwise the selection is cleared with action 104, and bit 1
			// becomes bit 6 in control.
			if (this.page.anchorY == 0 && pixels == 1 && steps == 1 && StringUtil.hasFlag(control[0], 1)) {
				return 256;
			}
			if (this.page.anchorY == 0 && StringUtil.hasFlag(control[0], 1) && pixels == 1) {
				this.page.selectedNode = null;
				this.page.selectionBase = -1;
				this.page.action = 104;
				control[0] = StringUtil.setFlag(control[0], 6);
				control[0] = StringUtil.clearFlag(control[0], 1);
				status = 256;
			} else {
				control[0] = 0;
				status = 256;
			}
		} else {
			status = 112;
		}
		return extra | status;
	}

	/**
	 * Moves offsetY by the given amount within [0, max(content height, extent) - extent] and
	 * reports whether it changed. For example, content 1000 with extent 300 caps the offset at
	 * 700. Pages without paged content are left untouched and give false.
	 */
	private boolean scrollPaged(int verticalScrollRange) {
		boolean leftDirection = false;
		if (this.page.hasPagedContent()) {
			int lastLeftX = this.page.offsetY;
			int currentScrollableIndex = this.page.scrollExtent(this.page.viewHeight);
			int newScrollLimitStart = Math.max(this.page.contentHeight, this.page.scrollExtent(this.page.viewHeight));
			this.page.offsetY += verticalScrollRange;
			if (this.page.offsetY > newScrollLimitStart - currentScrollableIndex) {
				this.page.offsetY = newScrollLimitStart - currentScrollableIndex;
			} else if (this.page.offsetY < 0) {
				this.page.offsetY = 0;
			}
			if (lastLeftX != this.page.offsetY) {
				leftDirection = true;
			}
		}
		return leftDirection;
	}

	/**
	 * Moves by whole scroll extents; for example, step -1 moves back one extent.
	 */
	public final boolean scrollPanel(int step) {
		return scrollPaged(step * this.page.scrollExtent(this.page.viewHeight));
	}

	/**
	 * Handles a direction key on a scrollable page and returns 0, 112 or 256; pages that cannot
	 * scroll give 0. The first direction 6 press only arms dragFlag. An offset above minTop snaps
	 * to minTop plus |dy|, and one past the extent is clamped through clampScroll; in both cases
	 * 112 is returned without a normal scroll.
	 */
	public final int handleDirection(int keyState, int direction, int dx, int dy, int[] control) {
		int returnValue = 0;
		if (this.page.isScrollable()) {
			if (this.page.viewY == 0 && direction == 1 && keyState == 1 && StringUtil.hasFlag(control[0], 1)) {
				return 0;
			}
			if (this.page.dragFlag == 0 && direction == 6) {
				this.page.dragFlag = 1;
				return 0;
			}
			if (this.page.viewY < this.page.minTop) {
				this.page.offsetY = this.page.minTop + Math.abs(dy);
				return 112;
			}
			if (this.page.viewY + this.page.viewHeight > this.page.minTop + this.page.scrollExtent(this.page.viewHeight)) {
				this.page.offsetY = this.page.clampScroll(this.page.viewHeight - (this.page.viewHeight >>> 4) - this.page.getPad(this.page.viewHeight));
				return 112;
			}
			// The normal case scrolls with paging. When nothing moves at the top while going in
			// direction 1 with control bit 1 set, dragFlag is reset and bit 1 is moved to bit 6 in
			// control.
			boolean bool = scroll(dx, dy, true);
			if (!bool && this.page.viewY == 0 && StringUtil.hasFlag(control[0], 1) && direction == 1) {
				this.page.dragFlag = 0;
				control[0] = StringUtil.setFlag(control[0], 6);
				control[0] = StringUtil.clearFlag(control[0], 1);
				returnValue = 256;
			} else if (!bool) {
				returnValue = 256;
			} else {
				returnValue = 112;
				control[0] = 0;
			}
		}
		return returnValue;
	}

	/**
	 * The maximum length comes from FIELD_ATTR 0 (0 or less means the device limit), and
	 * Device.limitTextSize caps it in every case; the current text is cut to that length. FIELD_ATTR
	 * 2 selects the input constraint, and flags 16 or 1 in word 22 add 0x20000.
	 */
	public final void showStatus(byte[] record) {
		int maxLength = LayoutNode.readRef(record, HtmlPage.INPUT_FIELDS, 0);
		if (maxLength <= 0) {
			maxLength = Device.getInstance().limitTextSize(Integer.MAX_VALUE);
		}
		int m = Device.getInstance().limitTextSize(maxLength);
		String str1 = readText(record);
		if (str1.length() > m) {
			str1 = str1.substring(0, m);
		}
		int b3 = 0;
		// INPUT_FIELDS field 2 maps to constraint 2 (value 2), 65536 (value 3) or 3 (value 4); any
		// other value gives 0.
		switch (LayoutNode.readRef(record, HtmlPage.INPUT_FIELDS, 2)) {
			case 2:
				b3 = 2;
				break;
			case 3:
				b3 = 65536;
				break;
			case 4:
				b3 = 3;
				break;
			default:
				break;
		}
		int flags = LayoutNode.readAttribute(record, 22);
		if (StringUtil.hasFlag(flags, 16) || StringUtil.hasFlag(flags, 1)) {
			b3 |= 0x20000;
		}
		InputQueue.getInstance().close();
		InputQueue.getInstance().prepare((byte) 0, str1, b3, m);
	}

	/**
	 * Opens the options of a select record as a form page. The options are stream entries from
	 * SELECT_KEY field 0 onward, and field 1 gives their count. The value chars hold the chosen
	 * indices. Flag 8 in word 22 makes it a multi-select list (form type 5 instead of 4). A
	 * disabled record returns 0.
	 */
	private int buildChoiceList(byte[] record) {
		if (StringUtil.hasFlag(LayoutNode.readAttribute(record, 22), 1)) {
			return 0;
		}
		Vector vector1 = nodesOfRecord(record);
		Vector vector2 = this.page.strings;
		char[] arrayOfChar = charsAt(vector2, record, 1);
		byte b = (byte) LayoutNode.readAttribute(record, 22);
		int n = LayoutNode.readRef(record, HtmlPage.SELECT_KEY, 0);
		int i1 = LayoutNode.readRef(record, HtmlPage.SELECT_KEY, 1);
		boolean bool1;
		int b1 = ((bool1 = StringUtil.hasFlag(b, 8)) ? 5 : 4);
		StringBuffer stringBuffer = new StringBuffer();
		Vector vector3 = new Vector(i1);
		for (int b2 = 0; b2 < i1; b2++) {
			int checked = 0;
			// Indices count every entry in the range, but only tag 10 entries become rows. Each
			// row is {label from CLOSE_SEQ field 0, value from field 2, {checked}}.
			byte[] option = (byte[]) vector1.elementAt(n + b2);
			if (option[0] == 10) {
				if (bool1) {
					for (int b3 = 0; b3 < arrayOfChar.length; b3++) {
						if (arrayOfChar[b3] == b2) {
							checked = 1;
							break;
						}
					}
				} else {
					// A single select compares only the first value char with the index.
					checked = (b2 == arrayOfChar[0]) ? 1 : 0;
				}
				LayoutNode.appendStringField(option, HtmlPage.CLOSE_SEQ, 0, stringBuffer);
				String str1 = stringBuffer.toString();
				stringBuffer.setLength(0);
				LayoutNode.appendStringField(option, HtmlPage.CLOSE_SEQ, 2, stringBuffer);
				String str2 = stringBuffer.toString();
				stringBuffer.setLength(0);
				vector3.addElement(new Object[]{str1, str2, new int[]{checked}});
			}
		}
		// The attribute string "34" adds 0x14, giving types 0x14 or 0x15.
		if ("34".equals(readAttrString(record, 0))) {
			b1 |= 0x14;
		}
		BrowserTab.openFormPage(vector3, b1);
		return 2359418;
	}

	/**
	 * Submits the record through processLink when flag 2 is set in word 22, and returns whether a
	 * request was started.
	 */
	public final boolean handleTagIfForm(byte[] recordAt) {
		boolean rebuildFormByRecord = false;
		if (StringUtil.hasFlag(LayoutNode.readAttribute(recordAt, 22), 2)) {
			rebuildFormByRecord = processLink(recordAt, BrowserScreen2.getInstance(), BrowserScreen2.getInstance().currentPage());
		}
		return rebuildFormByRecord;
	}

	public final byte[] findByCodeFiltered(LayoutNode[] enclosingNode, int[] subIndex, int code) {
		return findByFieldCode(enclosingNode, subIndex, code, 33554432L, HtmlPage.SHORT_BYTE_LAYOUT);
	}

	/**
	 * Repeats the forward search from the cursor until a record's field 0 in the given layout
	 * equals code. The cursor is left on that record, or after the last match tried when the
	 * search returns null.
	 */
	private byte[] findByFieldCode(LayoutNode[] enclosingNode, int[] subIndex, int code, long mask, byte[] field) {
		byte[] record = null;
		while ((record = findMatch(this.page.iconOffset, mask, null, enclosingNode, subIndex, 1)) != null) {
			if (record == null || LayoutNode.readRef(record, field, 0) == code) {
				break;
			}
		}
		return record;
	}

	public final byte[] findNextLink(LayoutNode[] enclosingNode, int[] subIndex) {
		return findLinkByKey(enclosingNode, subIndex, 'e');
	}

	public final byte[] findPrevLink(LayoutNode[] enclosingNode, int[] subIndex) {
		return findLinkByKey(enclosingNode, subIndex, 'h');
	}

	/**
	 * Reads the record's key list (the offset is in MARKER_FIELDS field 3): a short byte length,
	 * then entries of key byte, length byte and data. The first entry with matchKey gives a short
	 * code. The search then restarts from the root: key 'f' matches MARKER_FIELDS codes, and other
	 * keys match SHORT_BYTE_LAYOUT codes. Without a matching entry it returns null and leaves the
	 * cursor as it was.
	 */
	private byte[] findLinkByKey(LayoutNode[] enclosingNode, int[] subIndex, char matchKey) {
		byte[] record = HtmlPage.getTagAt(enclosingNode[0], subIndex[0]);
		int offset = LayoutNode.readRef(record, HtmlPage.MARKER_FIELDS, 3);
		int length = StringUtil.readShort(record, offset) & 0xFFFF;
		offset += 2;
		int offsetEnd = offset + length;
		byte type;
		// entries: key byte, entry length byte, then the entry data
		for (int runner = offset; runner < offsetEnd; runner += type) {
			byte key = record[runner++];
			type = record[runner++];
			if (key == matchKey) {
				int code = StringUtil.readShort(record, runner);
				enclosingNode[0] = this.page.iconOffset;
				subIndex[0] = -1;
				if (matchKey == 'f') {
					return findByFieldCode(enclosingNode, subIndex, code, 16777216L, HtmlPage.MARKER_FIELDS);
				}
				return findByCodeFiltered(enclosingNode, subIndex, code);
			}
		}
		return null;
	}

	/**
	 * Moves the siblings after index by delta. Each ancestor's height entry grows by delta and the
	 * siblings after it move by delta too, up to the root, so the layout above stays consistent
	 * with the changed height.
	 */
	private static void shiftNodeOffset(LayoutNode node, int index, int delta) {
		for (int i = index + 1; i < node.childCount; i++) {
			node.setSlot(i, node.xRefs[i], node.yRefs[i] + delta);
		}
		while (node.parent != null) {
			int j = node.parent.indexOf(node);
			node.parent.setExtent(j, node.parent.widthRefs[j], node.parent.heightRefs[j] + delta);
			node = node.parent;
			for (int b = j + 1; b < node.childCount; b++) {
				node.setSlot(b, node.xRefs[b], node.yRefs[b] + delta);
			}
		}
	}

	/**
	 * BLOB_LAYOUT field 0 points at a string, which is resolved against the page url and opened
	 * externally. Any failure gives 0 instead of 112.
	 */
	private int runScript(byte[] record) {
		try {
			int nameOffset = LayoutNode.readRef(record, HtmlPage.BLOB_LAYOUT, 0);
			String str = StringUtil.resolveUrl(this.page.url, StringUtil.readString(record, nameOffset));
			BrowserScreen2.getInstance().openExternal(str);
			return 112;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * For each form stream that has entries beyond its head, drops the edits of type 7 records
	 * with INPUT_FIELDS field 2 equal to 3.
	 */
	public final void refreshChecks() {
		int i = this.page.tokenStreams.size();
		for (int b = 0; b < i; b++) {
			Vector vector = (Vector) this.page.tokenStreams.elementAt(b);
			if (vector.size() > 1) {
				applyRadioGroup((byte[]) vector.elementAt(1), 1);
			}
		}
	}

	/**
	 * For the records after the head in record's stream, orientation 0 drops every edit, returning
	 * the fields to their originals; orientation 1 drops only the edits of type 7 records with
	 * INPUT_FIELDS field 2 equal to 3. Slots outside the string table are skipped.
	 */
	private boolean applyRadioGroup(byte[] record, int orientation) {
		Vector nodes = nodesOfRecord(record);
		int k = nodes.size();
		int j = this.page.strings.size();
		boolean vertical = orientation == 0;
		boolean horizontal = orientation == 1;
		for (int i = 1; i < k; i++) {
			byte[] node = (byte[]) nodes.elementAt(i);
			short offset = (short) LayoutNode.readAttribute(node, 24);
			if (offset >= 0 && offset < j) {
				char[][] cachedChars = getCharTable(this.page.strings, offset);
				if (vertical || (horizontal && node[0] == 7 && LayoutNode.readRef(node, HtmlPage.INPUT_FIELDS, 2) == 3)) {
					cachedChars[1] = null;
				}
			}
		}
		return true;
	}

	public final Object[] getNodeValues(Vector nodes) {
		return collectValues(nodes, null, 0);
	}

	/**
	 * A record in a form stream yields that form's values. A stand-alone tag 14 link yields its
	 * EMPTY_ARG url (field 0, normalized and resolved when relative) and target (field 1). Any
	 * other record gives null.
	 */
	public final Object[] getElementValues(byte[] record, int mode) {
		Vector vector = nodesOfRecord(record);
		if (vector != null) {
			return collectValues(vector, record, mode);
		}
		if (record[0] != 14) {
			return null;
		}
		String str1 = StringUtil.normalizeUrl(LayoutNode.readStringField(record, HtmlPage.EMPTY_ARG, 0));
		String str4 = LayoutNode.readStringField(record, HtmlPage.EMPTY_ARG, 1);
		String[][] pairs = new String[2][];
		if (StringUtil.isRelative(str1)) {
			str1 = StringUtil.resolveUrl(this.page.url, str1);
		}
		int j;
		// Frame pages and direct-only pages open in mode 0; other pages open in mode 1.
		// Direct-only pages also send the changed values of every form as the registry pair.
		if (this.page.hasFrames()) {
			j = 0;
		} else if (this.page.isDirectOnly()) {
			j = 0;
			pairs = collectNameValuePairs(this.page.tokenStreams, record);
		} else {
			j = 1;
		}
		// With a menu attached or in alt mode, $ variables in the url are expanded from the page
		// fields.
		if (this.page.isMenuAttached() || this.page.isAltMode()) {
			str1 = resolveVariables(str1, record);
		}
		return newElementInfo(str1, 0, -1, null, str4, j, mode, null, null, pairs[0], pairs[1], this.page.anchor);
	}

	/**
	 * Builds the request info for a form stream whose head may be a tag 16 record. That record
	 * gives the action url (resolved), method, detail, link index and link type. contextType -1
	 * means the field mode is chosen from the page: 3 in raw mode and 2 otherwise.
	 */
	private Object[] collectValuesTyped(Vector nodes, byte[] selectedNode, int mode, byte contextType) {
		if (nodes == null) {
			return null;
		}
		Downloader downloader = null;
		byte[] firstNode = (byte[]) nodes.elementAt(0);
		String str1 = null;
		String str2 = null;
		String str3 = null;
		int m = 0;
		int j = 0;
		if (firstNode != null && firstNode[0] == 16) {
			String str5 = LayoutNode.readStringField(firstNode, HtmlPage.FIELD_ACTION, 0);
			str1 = StringUtil.resolveUrl(this.page.url, str5);
			str2 = LayoutNode.readStringField(firstNode, HtmlPage.FIELD_ACTION, 1);
			str3 = LayoutNode.readStringField(firstNode, HtmlPage.FIELD_ACTION, 2);
			m = LayoutNode.readRef(firstNode, HtmlPage.FIELD_ACTION, 3);
			j = LayoutNode.readRef(firstNode, HtmlPage.FIELD_ACTION, 4);
		}
		String[] registry = null;
		String[] registryValues = null;
		Vector elementNames1 = new Vector();
		Vector elementValues1 = new Vector();
		Vector sourceNodes = new Vector();
		String[] arrayOfString3;
		String[] arrayOfString2;
		// Target mode 1 sends only this stream's fields. Mode 0 also adds a downloader (except for
		// the file-list command url), a clientAction pair naming the selected element, the changed
		// values of all streams as the registry, and this stream's checked values.
		int i = resolveTargetMode(!this.page.hasFrames() && !this.page.isDirectOnly() ? 1 : 0, str1, this.page.isMenuAttached(), (byte) j);
		if (i == 1) {
			collectStringsWithSource(nodes, selectedNode, (contextType == -1) ? (this.page.isRawMode() ? 3 : 2) : (int) contextType, elementNames1, elementValues1, sourceNodes);
			arrayOfString3 = new String[elementNames1.size()];
			elementNames1.copyInto(arrayOfString3);
			arrayOfString2 = new String[elementValues1.size()];
			elementValues1.copyInto(arrayOfString2);
		} else {
			if (StringUtil.isNotEmpty(str1) && !str1.startsWith("http://command/command=lookfileList")) {
				downloader = new Downloader(BrowserScreen2.getInstance(), this.page);
			}
			Vector tokenStreams = this.page.tokenStreams;
			String action;
			if (selectedNode != null && !this.page.isAltMode()
					&& (StringUtil.isNotEmpty(action = readAttrString(selectedNode, 1)) || StringUtil.isNotEmpty(action = readAttrString(selectedNode, 0)))) {
				elementNames1.addElement("clientAction");
				elementValues1.addElement(StringUtil.concat(action, ".click"));
			}
			String[][] arrayOfString4 = collectNameValuePairs(tokenStreams, selectedNode);
			registry = arrayOfString4[0];
			registryValues = arrayOfString4[1];
			if (firstNode != null) {
				collectStringsWithSource(nodes, selectedNode, 1, elementNames1, elementValues1, sourceNodes);
			}
			arrayOfString3 = new String[elementNames1.size()];
			elementNames1.copyInto(arrayOfString3);
			arrayOfString2 = new String[elementValues1.size()];
			elementValues1.copyInto(arrayOfString2);
			elementNames1.removeAllElements();
			elementValues1.removeAllElements();
		}
		// types parallels sourceNodes and marks type 7 records with INPUT_FIELDS field 2 equal to
		// 3 as -1. Because clientAction has no source record, names and values can be one longer
		// than types, which processLink and applyFormState account for.
		byte[] arrayOfByte = new byte[sourceNodes.size()];
		for (int b = 0; b < arrayOfByte.length; b++) {
			byte[] arrayOfByte1 = (byte[]) sourceNodes.elementAt(b);
			arrayOfByte[b] = (arrayOfByte1[0] == 7 && LayoutNode.readRef(arrayOfByte1, HtmlPage.INPUT_FIELDS, 2) == 3) ? -1 : arrayOfByte1[0];
		}
		elementNames1.removeAllElements();
		elementValues1.removeAllElements();
		// Raw and alt pages expand $ variables in the values, using the map buildNameMap fills.
		if (this.page.isRawMode() || this.page.isAltMode()) {
			refreshNames(arrayOfString2, nodes, selectedNode);
		}
		return newElementInfoFull(str1, j, str3, m, str2, null, i, mode, arrayOfString3, arrayOfString2, registry, registryValues, this.page.anchor, downloader, arrayOfByte);
	}

	private Object[] collectValues(Vector nodes, byte[] selectedNode, int mode) {
		return collectValuesTyped(nodes, selectedNode, mode, (byte) -1);
	}

	/**
	 * For every kind 6 record, the original value is replaced. Text starting with
	 * NaviCache.LOCAL_FILE is kept as it is, other text is resolved through downloader, and empty
	 * text gives an empty array.
	 */
	public final void loadResources(Downloader downloader) {
		Vector vector1 = this.page.tokenStreams;
		for (int b = 0; b < vector1.size(); b++) {
			Vector vector2 = (Vector) vector1.elementAt(b);
			for (int b1 = 0; b1 < vector2.size(); b1++) {
				byte[] arrayOfByte = (byte[]) vector2.elementAt(b1);
				if (arrayOfByte != null && arrayOfByte[0] == 6) {
					String str = readText(arrayOfByte);
					short k = (short) LayoutNode.readAttribute(arrayOfByte, 24);
					// Mode 0 replaces the original in slot 0, so an edit in slot 1 is kept as it
					// was.
					setCharsAtMode(k, StringUtil.isNotEmpty(str) ? (
							(str.startsWith(NaviCache.LOCAL_FILE)) ? str.toCharArray() : downloader.resolve(str).toCharArray()
					) : new char[0], 0);
				}
			}
		}
	}

	/**
	 * Collects, over all streams, the names (attribute string 21) and values of fields changed
	 * from their originals, plus every type 6 field. It returns {names, values}.
	 */
	private String[][] collectNameValuePairs(Vector streams, byte[] selectedNode) {
		int i = streams.size();
		Vector elementNames = new Vector();
		Vector elementValues = new Vector();
		for (int b = 0; b < i; b++) {
			Vector vector = (Vector) streams.elementAt(b);
			collectStrings(vector, selectedNode, 0, elementNames, elementValues);
		}
		String[] arrayOfString1 = new String[elementNames.size()];
		String[] arrayOfString2 = new String[elementValues.size()];
		elementNames.copyInto(arrayOfString1);
		elementValues.copyInto(arrayOfString2);
		return new String[][]{arrayOfString1, arrayOfString2};
	}

	public static Object[] newElementInfo(String url, int linkFlags, int linkIndex, String method, String target, int openMode, int mode, String[] names, String[] values, String[] registry, String[] registryValues, String anchor) {
		return newElementInfoFull(url, linkFlags, null, linkIndex, method, target, openMode, mode, names, values, registry, registryValues, anchor, null, null);
	}

	/**
	 * Slots: 0 url, 1 detail, 2 method, 3 target, 4 null, 5 names, 6 values, 7 registry names, 8
	 * registry values, 9 {openMode, mode, linkFlags, linkIndex}, 10 anchor, 11 downloader, 12
	 * types. Slot 13 stays null; processLink stores a form there when asking for confirmation.
	 */
	private static Object[] newElementInfoFull(String url, int linkFlags, String detail, int linkIndex, String method, String target, int openMode, int mode, String[] names, String[] values, String[] registry, String[] registryValues, String anchor, Downloader downloader, byte[] types) {
		Object[] info = new Object[14];
		info[0] = url;
		info[1] = detail;
		info[2] = method;
		info[3] = target;
		info[4] = null;
		info[5] = names;
		info[6] = values;
		info[7] = registry;
		info[8] = registryValues;
		info[9] = new int[]{openMode, mode, linkFlags, linkIndex};
		info[10] = anchor;
		info[11] = downloader;
		info[12] = types;
		return info;
	}

	public static Object[] newFormInfo(BrowserTab tab, HtmlPage page, HtmlPage target) {
		return newFormInfoAt(tab, page, 0, target);
	}

	public static Object[] newFormInfoAt(BrowserTab tab, int mode, HtmlPage target) {
		return newFormInfoAt(tab, tab.getCurrentItem(), mode, target);
	}

	/**
	 * Request context as {tab, page, {mode}, target page}.
	 */
	public static Object[] newFormInfoAt(BrowserTab tab, HtmlPage page, int mode, HtmlPage target) {
		return new Object[]{tab, page, new int[]{mode}, target};
	}

	/**
	 * Later rules override earlier ones. Mode 1 drops to 0 when new windows are disabled, link
	 * type 1 with keepOpen forces 1, a url known to Cancelable.find turns 0 into 1, and mode 3
	 * gives 1. Command and mailto: urls in mode 1 end at 0. An empty url returns mode unchanged,
	 * so mode 3 can be returned as it is.
	 */
	public static int resolveTargetMode(int mode, String url, boolean keepOpen, byte linkType) {
		int result = mode;
		if (StringUtil.isEmpty(url)) {
			return mode;
		}
		if (!Settings.enableNewWindow && mode == 1) {
			result = 0;
		}
		if (1 == linkType && keepOpen) {
			result = 1;
		}
		if (result == 0 && Cancelable.find(url, 1) != null) {
			result = 1;
		}
		if (mode == 3) {
			result = 1;
		}
		if (mode == 1 && url.startsWith("http://command/command=")) {
			result = 0;
		}
		if (mode == 1 && StringUtil.hasPrefix(url, "mailto:")) {
			result = 0;
		}
		return result;
	}

	public static HtmlPage pageForIndex(int index) {
		// Index 0 makes a type 1 page, index 3 a type 2 page, and any other index a type 0 page.
		return HtmlPage.createOfType(index == 0 ? 1 : index != 0 && index != 3 ? 0 : 2);
	}

	public static Object[] newElementInfoByName(String url) {
		return newElementInfoWithType(url, 0);
	}

	public static Object[] newElementInfoWithType(String url, int openMode) {
		return newElementInfo(url, 0, -1, null, null, openMode, 0, null, null, null, null, null);
	}

	/** A request of the proxy's own commands: no page URL ("", as the u: commands send), only the names and values. */
	public static Object[] newElementInfoFromNames(String[] names, String[] values) {
		return newElementInfo("", 0, -1, null, null, 0, 0, names, values, null, null, null);
	}

	/**
	 * Returns the value paired with the first equal key. Arrays of different lengths, or any null
	 * argument, give null.
	 */
	public static String lookupPair(String[] keys, String[] values, String key) {
		if (keys == null || values == null || keys.length != values.length || key == null) {
			return null;
		}
		int length = keys.length;
		for (int b = 0; b < length; b++) {
			if (key.equals(keys[b])) {
				return values[b];
			}
		}
		return null;
	}

	/**
	 * Lists every field of every stream in mode 6, as {names, values}; names come from attribute
	 * string 20.
	 */
	public final String[][] collectAllNames() {
		Vector vector1 = this.page.tokenStreams;
		Vector vector2 = new Vector();
		Vector vector3 = new Vector();
		int i = vector1.size();
		for (int b = 0; b < i; b++) {
			Vector vector = (Vector) vector1.elementAt(b);
			collectStrings(vector, null, 6, vector2, vector3);
		}
		String[][] arrayOfString = new String[2][];
		arrayOfString[0] = new String[vector2.size()];
		arrayOfString[1] = new String[vector3.size()];
		vector2.copyInto(arrayOfString[0]);
		vector3.copyInto(arrayOfString[1]);
		return arrayOfString;
	}

	private void collectStrings(Vector nodes, byte[] selectedNode, int mode, Vector names, Vector values) {
		collectStringsWithSource(nodes, selectedNode, mode, names, values, null);
	}

	/**
	 * Appends a name and value per field of one stream. Mode 0 keeps only edited fields (plus type
	 * 6) and names them by attribute string 21; all other modes use attribute string 20. Modes 1
	 * and 2 skip disabled fields and any tag 13 or 17 other than selectedNode. Mode 3 keeps only
	 * tag 18, mode 4 only tags 9 and 7, and mode 5 only tag 26. sources, when given, receives the
	 * record behind each pair.
	 */
	private void collectStringsWithSource(Vector nodes, byte[] selectedNode, int mode, Vector names, Vector values, Vector sources) {
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		int width = nodes.size();
		boolean includeSelected = (mode == 0);
		boolean checkedOnly = (mode == 1);
		boolean graphicItem = (mode == 2);
		boolean inlineGraphic = (mode == 3);
		boolean block = (mode == 4);
		boolean variable = (mode == 5);
		for (int b = 0; b < width; b++) {
			byte[] record = (byte[]) nodes.elementAt(b);
			if (record == null) {
				continue;
			}
			int k = LayoutNode.readAttribute(record, 22);
			if ((checkedOnly || graphicItem) && StringUtil.hasFlag(k, 1)) {
				continue;
			}
			if ((checkedOnly || graphicItem) && (record[0] == 13 || record[0] == 17) && selectedNode != record) {
				continue;
			}
			String candidate = readAttrString(record, includeSelected ? 1 : 0);
			if (StringUtil.isEmpty(candidate)) {
				continue;
			}
			if (includeSelected) {
				short slot = (short) LayoutNode.readAttribute(record, 24);
				char[][] table = getCharTable(this.page.strings, slot);
				// A field is unchanged when it has no edit, or when its edit equals the original.
				boolean unchanged = table[1] == null || StringUtil.charsEqual(table[0], table[1]);
				if (unchanged && record[0] != 6) {
					continue;
				}
			}
			if ((!inlineGraphic || record[0] == 18) && (!block || record[0] == 9 || record[0] == 7)
					&& (!variable || record[0] == 26)) {
				if (record[0] == 9) {
					Vector parts;
					// A select gives one pair per chosen option. In mode 4, several choices are
					// joined into one value; for example, options a and c give "a;c".
					int k1 = (parts = splitValues(this.page.strings, nodes, record, 2, mode)).size();
					if (block && k1 > 1) {
						StringBuffer queryParams = new StringBuffer();
						for (int k2 = 0; k2 < k1; k2++) {
							queryParams.append(parts.elementAt(k2));
							if (k2 < k1 - 1) {
								queryParams.append(";");
							}
						}
						parts.removeAllElements();
						parts.addElement(queryParams.toString());
						k1 = parts.size();
					}
					for (int k2 = 0; k2 < k1; k2++) {
						names.addElement(candidate);
						values.addElement(parts.elementAt(k2));
						if (sources != null) {
							sources.addElement(record);
						}
					}
				} else {
					String value;
					// Fields whose text reads as null, such as an unticked checkbox outside mode
					// 6, add nothing.
					if ((value = readTextMode(this.page.strings, record, mode)) != null) {
						names.addElement(candidate);
						values.addElement(value);
						if (sources != null) {
							sources.addElement(record);
						}
					}
				}
			}
		}
	}

	public final Vector nodesOfRecord(byte[] record) {
		return getNodeList(indexOfRecord(record));
	}

	public final Vector getNodeList(int index) {
		if (index < 0 || index >= this.page.tokenStreams.size()) {
			return null;
		}
		return (Vector) this.page.tokenStreams.elementAt(index);
	}

	/**
	 * Finds by identity the stream that contains record, searching from the last stream, and
	 * returns -1 when none does. nodesOfRecord then returns null.
	 */
	public final int indexOfRecord(byte[] record) {
		for (int b = this.page.tokenStreams.size() - 1; b >= 0; b--) {
			Vector vector = (Vector) this.page.tokenStreams.elementAt(b);
			for (int i = vector.size() - 1; i >= 0; i--) {
				if ((byte[]) vector.elementAt(i) == record) {
					return b;
				}
			}
		}
		return -1;
	}

	/**
	 * Position of record by identity in nodes, searching from the end, or -1.
	 */
	public static int lastIndexOfRecord(Vector nodes, byte[] record) {
		if (nodes == null || nodes.isEmpty()) {
			return -1;
		}
		for (int i = nodes.size() - 1; i >= 0; i--) {
			if ((byte[]) nodes.elementAt(i) == record) {
				return i;
			}
		}
		return -1;
	}

	public final String readText(byte[] record) {
		return readTextMode(this.page.strings, record, 2);
	}

	public static String readTextFrom(Vector tables, byte[] record) {
		return readTextMode(tables, record, 2);
	}

	/**
	 * Text of a field by tag. Tags 4 and 5 give "check"/"uncheck" in mode 0; otherwise they give
	 * the NAME_LAYOUT value when ticked, and null when not. Tags 6, 13, 17 and 18 give the
	 * original in modes 0 and 1, and the current text otherwise. Tags 7 and 26 give the current
	 * text. Other tags give null.
	 */
	private static String readTextMode(Vector tables, byte[] record, int mode) {
		charsAt(tables, record, 1);
		String str = null;
		switch (record[0]) {
			case 4:
			case 5: {
				char[] arrayOfChar = charsAt(tables, record, 1);
				if (mode == 0) {
					return (arrayOfChar[0] == '1') ? "check" : "uncheck";
				}
				if (arrayOfChar[0] == '1') {
					str = LayoutNode.readStringField(record, HtmlPage.NAME_LAYOUT, 0);
				}
				if (mode == 6 && record[0] == 4) {
					// Mode 6 (collectAllNames) lists a box that is not ticked too, with an empty
					// value, as the settings and clear-data forms read them.
					str = str == null ? "" : StringUtil.urlEncode(str);
				}
				return str;
			}
			case 6:
			case 13:
			case 17:
			case 18: {
				if (mode != 0 && mode != 1) {
					return new String(charsAt(tables, record, 1));
				}
				char[] arrayOfChar = charsAt(tables, record, 0);
				if (arrayOfChar != null) {
					return new String(arrayOfChar);
				}
				return str;
			}
			case 7:
			case 26:
				return new String(charsAt(tables, record, 1));
			default:
				return str;
		}
	}

	/**
	 * With no edit, returns a new copy of the original; with an edit, returns the edit array
	 * itself, so changing the result changes the stored edit.
	 */
	private static char[] copyCharsAt(Vector tables, int slot) {
		char[][] arrayOfChar = getCharTable(tables, slot);
		char[] arrayOfChar1 = (arrayOfChar[1] == null) ?
				new char[arrayOfChar[0].length] :
				arrayOfChar[1];
		if (arrayOfChar[1] == null) {
			System.arraycopy(arrayOfChar[0], 0, arrayOfChar1, 0, arrayOfChar[0].length);
		}
		return arrayOfChar1;
	}

	public static char[] charsFor(Vector tables, byte[] record) {
		return charsAt(tables, record, 1);
	}

	/**
	 * Each slot in tables is {original, edit or null}, with the slot number in attribute word 24.
	 * Mode 1 gives the current text (the edit if present), mode 2 only the edit, and any other
	 * mode the original. An empty table list gives null.
	 */
	public static char[] charsAt(Vector tables, byte[] record, int mode) {
		if (tables.size() == 0) {
			return null;
		}
		int slot = (short) LayoutNode.readAttribute(record, 24);
		char[][] arrayOfChar = getCharTable(tables, slot);
		if (mode == 1) {
			return arrayOfChar[(arrayOfChar[1] == null) ? 0 : 1];
		}
		if (mode == 2) {
			return arrayOfChar[1];
		}
		return arrayOfChar[0];
	}

	private static char[][] getCharTable(Vector tables, int slot) {
		return (char[][]) tables.elementAt(slot);
	}

	public static String readAttrText(byte[] record) {
		return readAttrString(record, 1);
	}

	private static String readAttrString(byte[] record, int mode) {
		// Attribute word 20 (mode 0) or 21 holds the offset of an unsigned-short length followed
		// by the string bytes; -1 means the string is absent.
		int attrOffset = (short) LayoutNode.readAttribute(record, mode == 0 ? 20 : 21);
		if (attrOffset == -1) {
			return null;
		}
		int length = StringUtil.readShort(record, attrOffset) & 0xFFFF;
		StringBuffer stringBuffer = new StringBuffer(length >> 1);
		StringUtil.appendBytes(record, attrOffset + 2, length, stringBuffer);
		return stringBuffer.toString();
	}

	/**
	 * Joins the chosen option indices as decimal numbers separated by ';'; for example, chars {1,
	 * 3} give "1;3". Returns null when no value comes back.
	 */
	public static String joinValues(Vector tables, Vector nodes, byte[] record) {
		Vector vector;
		int i = (vector = splitValues(tables, nodes, record, 0, 2)).size();
		if (i > 0) {
			StringBuffer stringBuffer = new StringBuffer();
			for (int b = 0; b < i; b++) {
				stringBuffer.append(vector.elementAt(b));
				if (i > 1 && b < i - 1) {
					stringBuffer.append(";");
				}
			}
			return stringBuffer.toString();
		}
		return null;
	}

	/**
	 * Mode 0 returns the chosen indices as numbers. A multi-select (flag 8) pads with empty
	 * strings up to the option count, so chars {0, 2} with 4 options give "0", "2", "", "". Other
	 * modes return the CLOSE_SEQ text of each chosen tag 10 option, found at the index plus the
	 * SELECT_KEY start. Field 2 reads CLOSE_SEQ field 1. An exception stops the list early and
	 * returns it as it is.
	 */
	private static Vector splitValues(Vector tables, Vector nodes, byte[] record, int field, int mode) {
		char[] arrayOfChar = charsAt(tables, record, 1);
		int k = arrayOfChar.length;
		Vector vector = new Vector();
		int n = LayoutNode.readRef(record, HtmlPage.SELECT_KEY, 0);
		int i1 = LayoutNode.readRef(record, HtmlPage.SELECT_KEY, 1);
		boolean bool1 = StringUtil.hasFlag((byte) getRecordKind(record), 8);
		try {
			if (mode == 0) {
				if (bool1) {
					for (int b = 0; b < k; b++) {
						vector.addElement(Integer.toString(arrayOfChar[b]));
					}
					for (int b = 0; b < i1 - k; b++) {
						vector.addElement("");
					}
				} else {
					vector.addElement(Integer.toString(arrayOfChar[0]));
				}
			} else {
				StringBuffer stringBuffer = new StringBuffer();
				for (int b = 0; b < k; b++) {
					int j;
					byte[] arrayOfByte1;
					if ((j = arrayOfChar[b] + n) != -1 && (arrayOfByte1 = (byte[]) nodes.elementAt(j))[0] == 10) {
						LayoutNode.appendStringField(arrayOfByte1, HtmlPage.CLOSE_SEQ, (field == 2) ? 1 : field, stringBuffer);
						vector.addElement(stringBuffer.toString());
						stringBuffer.setLength(0);
					}
				}
			}
		} catch (Exception exception) {
		}
		return vector;
	}

	public static int getRecordKind(byte[] record) {
		return LayoutNode.readAttribute(record, 22);
	}

	/**
	 * Sets, as an edit, the first field after the head whose attribute string 21 equals name, and
	 * reports whether one was found.
	 */
	public final boolean setValueByName(Vector nodes, String name, String value) {
		if (nodes == null || nodes.isEmpty() || StringUtil.isEmpty(name)) {
			return false;
		}
		int size = nodes.size();
		for (int b = 1; b < size; b++) {
			byte[] arrayOfByte = (byte[]) nodes.elementAt(b);
			if (name.equals(readAttrString(arrayOfByte, 1))) {
				setCharsAtMode((short) LayoutNode.readAttribute(arrayOfByte, 24), (value == null) ? null : value.toCharArray(), 1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks option index of the select field named name (first match in the page's form streams): the
	 * index becomes the field's value, written as setCharsAtMode type mode.
	 */
	public final void setOption(String name, int index, int mode) {
		if (StringUtil.isEmpty(name)) {
			return;
		}
		int count = this.page.tokenStreams.size();
		for (int s = 0; s < count; s++) {
			Vector nodes = (Vector) this.page.tokenStreams.elementAt(s);
			for (int b = 1; b < nodes.size(); b++) {
				byte[] record = (byte[]) nodes.elementAt(b);
				if (record[0] == 9 && name.equals(readAttrString(record, 1))) {
					setCharsAtMode((short) LayoutNode.readAttribute(record, 24), new char[]{(char) index}, mode);
					return;
				}
			}
		}
	}

	public final void setCharsAt(int node, char[] value) {
		setCharsAtMode(node, value, 1);
	}

	/**
	 * Type 1 writes the edit slot and leaves the original; any other type replaces the original
	 * and keeps any edit. A negative slot is ignored.
	 */
	public final void setCharsAtMode(int node, char[] value, int type) {
		if (node < 0) {
			return;
		}
		char[][] arrayOfChar = (char[][]) this.page.strings.elementAt(node);
		char[] arrayOfChar1 = arrayOfChar[0];
		if (type == 1) {
			// an edit equal to the original value is stored as "unchanged"
			arrayOfChar[1] = StringUtil.charsEqual(value, arrayOfChar1) ? null : value;
		} else {
			arrayOfChar[0] = value;
		}
	}

	public static int getRecordOffset(byte[] record) {
		return LayoutNode.readAttribute(record, 24);
	}

	/**
	 * Replaces each $name or $(name) after fromIndex. In mode 1 the replacement is the
	 * HtmlPage.registry value of the name without any ":" suffix, or "" when none is registered;
	 * other modes rewrite it as $(name). For example, "$(abc)x" with abc registered as "1" gives
	 * "1x". The scan resumes after the inserted text, so replacements are not expanded again.
	 */
	public static String expandVariables(String text, int mode, int fromIndex) {
		String str = text;
		while (!StringUtil.isEmpty(str)) {
			int j = str.indexOf('$', fromIndex);
			if (j == -1) {
				return str;
			}
			int[] arrayOfInt = new int[1];
			int length = str.length();
			int k = j + 1;
			int start = k;
			int end = length;
			for (int i = k; i < length; i++) {
				char ch = str.charAt(i);
				// A closing parenthesis ends the name and is consumed; an opening one only moves
				// the name start past it.
				if (ch == ')') {
					end = start + 1;
					break;
				}
				if (ch == '(') {
					k++;
				} else if (ch == '$') {
					end = start;
					if (k == start) {
						arrayOfInt[0]++;
					}
					break;
				} else if (!StringUtil.isNameChar(ch)) {
					end = start;
					break;
				}
				start++;
			}
			String rawName = str.substring(k, start);
			String replacement = "";
			if (mode == 1) {
				int colon = rawName.indexOf(':');
				if (colon != -1) {
					rawName = rawName.substring(0, colon);
				}
				if (HtmlPage.registry.get(rawName) != null) {
					replacement = (String) HtmlPage.registry.get(rawName);
				}
			} else {
				replacement = StringUtil.concat("$(", rawName, ")");
			}
			arrayOfInt[0] += j + replacement.length();
			// A string that is one whole variable becomes the replacement itself.
			str = (j == 0 && end == length) ? replacement :
					StringUtil.concat(str.substring(0, j), replacement, str.substring(end)).toString();
			fromIndex = arrayOfInt[0];
		}
		return str;
	}

	/**
	 * Fills the registry from the page's fields and then expands $ variables in every value, in
	 * place.
	 */
	private void refreshNames(String[] values, Vector nodes, byte[] record) {
		buildNameMap(nodes, record);
		int i = values.length;
		for (int b = 0; b < i; b++) {
			values[b] = expandVariables(values[b], 1, 0);
		}
	}

	/**
	 * Text without '$' is returned as it is, and the registry is not rebuilt.
	 */
	public final String resolveVariables(String text, byte[] record) {
		if (StringUtil.isEmpty(text)) {
			return text;
		}
		if (text.indexOf('$') == -1) {
			return text;
		}
		buildNameMap(null, record);
		return expandVariables(text, 1, 0);
	}

	/**
	 * Fills the static HtmlPage.registry with variables. Tag 26 fields of nodes come first (mode
	 * 5), followed by tag 9 and 7 fields of every other stream (mode 4). Values are expanded
	 * before they are stored, except where the entry at the same position in sourceList is a tag 7
	 * record.
	 */
	private void buildNameMap(Vector nodes, byte[] record) {
		Vector vector = this.page.tokenStreams;
		Vector nameList = new Vector();
		Vector valueList = new Vector();
		Vector sourceList = new Vector();
		int j = vector.size();
		collectStrings(nodes, record, 5, nameList, valueList);
		for (int b1 = 0; b1 < j; b1++) {
			Vector vector1 = (Vector) vector.elementAt(b1);
			if (nodes != vector1) {
				collectStringsWithSource(vector1, record, 4, nameList, valueList, sourceList);
			}
		}
		int k = nameList.size();
		for (int b2 = 0; b2 < k; b2++) {
			byte[] arrayOfByte = null;
			if (b2 < sourceList.size()) {
				arrayOfByte = (byte[]) sourceList.elementAt(b2);
			}
			String str1 = (String) nameList.elementAt(b2);
			String str2 = (String) valueList.elementAt(b2);
			if (arrayOfByte == null || arrayOfByte[0] != 7) {
				str2 = expandVariables(str2, 1, 0);
			}
			HtmlPage.registry.put(str1, str2);
		}
		nameList.removeAllElements();
		valueList.removeAllElements();
	}

	/**
	 * Restores a pending focus: the search runs forward from pendingNode/pendingIndex, and the
	 * result cursor is stored even when nothing is found. Mode 0 sets both the selection and the
	 * anchor, but only for a visible item; other modes pass to focusNode. A lockCount above 0, or
	 * pendingMode -1, does nothing.
	 */
	public final void loadPending() {
		if (this.page.lockCount > 0) {
			return;
		}
		if (this.page.pendingMode == -1) {
			return;
		}
		LayoutNode[] enclosingNode = {this.page.pendingNode};
		int[] subIndex = {this.page.pendingIndex};
		byte[] record = findMatch(this.page.iconOffset, -2533273968155920L, null, enclosingNode, subIndex, 1);
		this.page.resultNode = enclosingNode[0];
		this.page.resultIndex = subIndex[0];
		if (record == null) {
			return;
		}
		if (this.page.pendingMode == 0) {
			if (this.page.isVisibleAt(enclosingNode[0], subIndex[0])) {
				this.page.selectedNode = this.page.anchorNode = enclosingNode[0];
				this.page.selectionBase = this.page.anchorIndex = subIndex[0];
			}
		} else {
			focusNode(enclosingNode[0], subIndex[0], this.page.pendingMode);
		}
	}

	/**
	 * The value follows the four header chars, which hold the two int hashes.
	 */
	private static String charsToString(char[] entry) {
		return new String(entry, 4, entry.length - 4);
	}

	/**
	 * Returns the remembered value for url hash id and field name value (compared by hashCode);
	 * the newest entry wins. An empty name or no entry gives null.
	 */
	public static String lookupCachedString(int id, String value) {
		if (StringUtil.isNotEmpty(value)) {
			int h = value.hashCode();
			int s = id;
			for (int b = 0; b < keyCache.size(); b++) {
				char[] arrayOfChar;
				if (StringUtil.charsToInt(arrayOfChar = (char[]) keyCache.elementAt(b), 0) == s &&
						StringUtil.charsToInt(arrayOfChar, 2) == h) {
					return charsToString(arrayOfChar);
				}
			}
			return null;
		}
		return null;
	}

	public static void clearKeyCache() {
		keyCache.removeAllElements();
	}

	/**
	 * Trims keyCache to min(Settings.getCacheLimit(), 2048) bytes, counting 2 bytes per char, and
	 * serializes what remains. It returns null when form memory is off or writing fails.
	 */
	public static byte[] saveKeyCache() {
		if (Settings.formMemoryMode == 2) {
			return null;
		}
		int length = 0;
		int m = 0;
		int n = 0;
		int limit;
		int i = Settings.getCacheLimit();
		limit = i < 2048 ? i : 2048;
		int b = 0;
		// drop whole url groups from the one that exceeds the size limit onwards
		while (b < keyCache.size()) {
			char[] arrayOfChar = (char[]) keyCache.elementAt(b);
			int j = StringUtil.charsToInt(arrayOfChar, 0);
			if (m != j) {
				n = b;
				m = j;
			}
			if ((length += arrayOfChar.length << 1) <= limit) {
				b++;
				continue;
			}
			for (int b2 = keyCache.size() - 1; b2 >= n; b2--) {
				keyCache.removeElementAt(b2);
			}
			break;
		}
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			int size = keyCache.size();
			// Layout: a short entry count, then for each entry a short char count and the chars.
			// The whole buffer goes through StringUtil.maskBytes; restoreKeyCache calls
			// StringUtil.maskBytes before parsing the same layout.
			dataOutputStream.writeShort(size);
			for (int b2 = 0; b2 < size; b2++) {
				char[] arrayOfChar = (char[]) keyCache.elementAt(b2);
				dataOutputStream.writeShort(arrayOfChar.length);
				for (int b3 = 0; b3 < arrayOfChar.length; b3++) {
					dataOutputStream.writeChar(arrayOfChar[b3]);
				}
			}
			return StringUtil.maskBytes(byteArrayOutputStream.toByteArray());
		} catch (Exception exception) {
			return null;
		} finally {
			StringUtil.close(byteArrayOutputStream);
			StringUtil.close(dataOutputStream);
		}
	}

	/**
	 * Appends the entries from data to keyCache without clearing the existing ones. A read failure
	 * keeps the entries read before it; null data does nothing.
	 */
	public static void restoreKeyCache(byte[] data) {
		if (data == null) {
			return;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try {
			StringUtil.maskBytes(data);
			byteArrayInputStream = new ByteArrayInputStream(data);
			dataInputStream = new DataInputStream(byteArrayInputStream);
			short s = dataInputStream.readShort();
			for (int b = 0; b < s; b++) {
				char[] arrayOfChar = new char[dataInputStream.readShort()];
				for (int b2 = 0; b2 < arrayOfChar.length; b2++) {
					arrayOfChar[b2] = dataInputStream.readChar();
				}
				keyCache.addElement(arrayOfChar);
			}
		} catch (Exception exception) {
			return;
		} finally {
			StringUtil.close(byteArrayInputStream);
			StringUtil.close((InputStream) dataInputStream);
		}
	}

	/**
	 * Remembers the type 7 and -1 fields of formInfo under its url hash, up to and including the
	 * first -1 field. Each new entry goes to the front. Status "2" first removes every entry for
	 * that url. Each entry is the url hash, the name hash (two chars each) and the value chars;
	 * for example, the value "ab" gives six chars.
	 */
	public static void applyFormState(Object[] formInfo, String statusCode) {
		int hash = hashUrlKey((String) formInfo[0]);
		String[] names = (String[]) formInfo[5];
		String[] values = (String[]) formInfo[6];
		byte[] indexTypes = (byte[]) formInfo[12];
		if (statusCode.equals("2")) {
			for (int k = keyCache.size() - 1; k >= 0; k--) {
				if (StringUtil.charsToInt((char[]) keyCache.elementAt(k), 0) == hash) {
					keyCache.removeElementAt(k);
				}
			}
		}
		for (int b = 0; b < indexTypes.length; b++) {
			if (indexTypes[b] == 7 || indexTypes[b] == -1) {
				// Names can have one more leading entry than types, so the field index moves by
				// one when the lengths differ.
				int baseIdx = indexTypes.length == names.length ? b : b + 1;
				int keyHash = names[baseIdx].hashCode();
				String value = values[baseIdx];
				char[] valueChars = (value == null) ? new char[0] : value.toCharArray();
				char[] entry = new char[4 + valueChars.length];
				StringUtil.intToChars(entry, 0, hash);
				StringUtil.intToChars(entry, 2, keyHash);
				for (int j = 4; j < entry.length; j++) {
					entry[j] = valueChars[j - 4];
				}
				keyCache.insertElementAt(entry, 0);
				if (indexTypes[b] == -1) {
					return;
				}
			}
		}
	}

	/**
	 * Hashes the text before any '?'; an empty or null string gives 0.
	 */
	public static int hashUrlKey(String str) {
		if (StringUtil.isNotEmpty(str)) {
			int endIndex = str.indexOf('?');
			return ((endIndex >= 0) ? str.substring(0, endIndex) : str).hashCode();
		}
		return 0;
	}

	/**
	 * The unchecked cast to T is erased, so the original throwable is rethrown unchanged. The
	 * return type lets callers write throw rethrow(e) where the compiler expects a statement that
	 * always ends in a throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
