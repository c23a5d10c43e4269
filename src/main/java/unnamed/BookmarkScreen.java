package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Invariant for the static list: index 0 holds a placeholder and real assets start at 1. Every
 * loop, move and insert here starts at 1 or stops above 0 to keep it that way. Flag bits: 1 marks
 * a catalog, 2 marks the ".." row, 8 marks locked, 16 marks the "w" option.
 */
public final class BookmarkScreen extends BaseScreen2 {

	private Command2 addCmd = null;

	private Command2 modCmd = null;

	private Command2 openCmd = null;

	private boolean dirty = false;

	/** Stored links. */
	public static Vector bookmarks = new Vector();

	/** Last asset ID. */
	private static short lastId = 1;

	/** Operation mode. */
	private int mode = 0;

	/** Popup menu of the list. */
	private Menu menu = null;

	/** Selection state set by the last handled key. */
	private byte pendingState = 0;

	/** Command that opens the options menu. */
	private Command2 rootCommand = null;

	/** Command that leaves the list. */
	private Command2 backCommand = null;

	/** ID of the catalog being shown; -1 is the root. */
	private short currentId = -1;

	/** Path of the catalog being shown, e.g. "/A/B/". */
	private String currentPath = "/";

	/** Hash of the asset to focus again at the next paint; -1 for none. */
	private int focusHash = -1;

	/** Scroll anchor to restore at the next paint; -1 for none. */
	private int savedPos = -1;

	/** Whether preserved values were loaded. */
	public static boolean loaded = false;

	/** Whether the embedded view is visited for the first time. */
	private static boolean firstTime = true;

	/** Imported bookmark data waiting to be flushed. **/
	private static StringBuffer pendingData = null;

	//-----------------------------------------------------------------------

	/** Creates a bookmark screen instance. */
	public BookmarkScreen(BrowserScreen2 scr,BrowserTab tab) {
		// Mode 2 gives an open command instead of the root menu.
		this(scr, tab,  2);
	}

	/** Creates a bookmark screen instance. */
	public BookmarkScreen(BrowserScreen2 scr, BrowserTab tab, int mode) {
		super(scr, tab);
		this.mode = mode;
		rootCommand   = new Command2(ResourceCache.getString(4), (short) -1);
		backCommand   = new Command2(ResourceCache.getString(5),     (short) -1);
		addCmd  = new Command2(ResourceCache.getString(19), (short) -1);
		modCmd  = new Command2(ResourceCache.getString(5),     (short) -1);

		// Embedded mode.
		if (mode == 4) {
			buildMenu();
			leftCommand = rootCommand;
		} else {
			if (mode == 2) {
				openCmd = new Command2(ResourceCache.getString(22), (short) -1);
				leftCommand = openCmd;
			} else {
				buildMenu();
				leftCommand = rootCommand;
			}
			rightCommand = backCommand;
		}

		// Popup menu.
		menu = new Menu(-120);
		menu.addItem(ResourceCache.getString(28), 6);
		menu.addItem(ResourceCache.getString(9),   11);
		menu.addItem(ResourceCache.getString(13),  12);
		menu.addItem(ResourceCache.getString(10), 13);
		menu.addItem(ResourceCache.getString(11), 14);
		menu.addItem(ResourceCache.getString(32), -35);
	}

	/** Returns whether the screen runs in embedded mode. */
	private final boolean isEmbedded() {
		return mode == 4;
	}

	private final BrowserTab getCurrentPage() {
		// Embedded mode follows the screen's current tab. Otherwise it uses the tab given at
		// construction.
		return isEmbedded() ? screen.currentPage() : this.tab;
	}

	private HtmlPage getCurrentPageView() {
		return isEmbedded() ? this.page : getCurrentPage().getCurrentItem();
	}

	/**
	 * Embedded mode reuses the one embedded page and counts the operation instead of creating a
	 * page.
	 */
	private final HtmlPage newPageView() {
		if (isEmbedded()) {
			this.page.pageOffset++;
			return this.page;
		}
		return HtmlPage.create();
	}

	private final void showPage(HtmlPage page) {
		BrowserTab tab = BrowserScreen2.getInstance().currentPage();
		if (!isEmbedded()) {
			tab.addItem(page);
		} else {
			tab.selectIndex(tab.selectedIndex);
		}
	}

	private final void prepareView() {
		if (isEmbedded() && this.page != null) {
			this.page.addRenderFlags(2);
			this.page.beginUpdate();
			this.page.renderFlags |= 6;
			this.page.setUpdateFlag(9);
			this.page.endUpdate();
		}
	}

	/** Remembers the selection state for the given key. */
	private void handleKey(int keyCode) {
		Asset selected = null;
		// Key 12 is called after a deletion, when the selection no longer points at a live asset.
		// Skipping the lookup keeps the neighbor focusHash that case 12 set.
		if (keyCode != 12) {
			selected = getSelectedBookmark();
		}
		if (keyCode == 11 || keyCode == 21 || keyCode == 22 || keyCode == 1
				|| keyCode == 13 || keyCode == 14 || keyCode == 12
				|| keyCode == 15 || keyCode == 2 || keyCode == 3) {
			// State 1 (open, edit, add, move to catalog) stops paint from restoring the old focus.
			// 0 and -1 let it restore. focusHash and savedPos are taken from the current
			// selection.
			pendingState = keyCode == 11 || keyCode == 21 || keyCode == 22 || keyCode == 1
					|| keyCode == 53 || keyCode == 15 ? (byte) 1 : 0;
			if (selected != null) {
				focusHash = selected.hashCode();
			}
			savedPos = this.page.anchorIndex;
		} else if (keyCode == -7 || keyCode == -6 || keyCode == -1) {
			pendingState = -1;
		}
	}

	/** Displays the bookmark list. */
	public final void render(HtmlPage page) {
		showCatalog(page, "/", (short)-1);
	}

	//-----------------------------------------------------------------------

	public final synchronized void load() {
		// loaded is static, so the record store is read once per run, starting at root.
		if (!loaded) {
			currentId = -1;
			loadData();
			loaded = true;
		}
	}

	public final void paint(HtmlPage page) {
		page.renderFlags |= 5;
		// Page flag 32 means an update of existing content. Only a fresh paint clears the page and
		// ends the form.
		boolean refresh = !StringUtil.hasFlag(page.pageFlags, 32);

		BrowserScreen2.getInstance().getPreferences();
		if (refresh) {
			page.clearContent();
		}
		int bmkCount = bookmarks.size();
		int index = 0;

		// Add a link to return upward level.
		if (currentId != -1) {
			// Element 0 is never a stored bookmark. Each paint reuses it as the ".." row. Its id
			// becomes the parent of the current catalog and its flags become 3 (catalog plus bit
			// 2), so opening it enters the parent catalog like any other catalog.
			Asset item = (Asset) bookmarks.elementAt(0);
			item.id  = findById(currentId).parentId;
			item.parentId    = currentId;
			item.flags = 3;
			NaviCache.writeRow(page, 0, index ++);
		}

		// Paint bookmarks.
		page.selectedNode = page.iconOffset;
		if (currentId == -1) {
			// Add a link to the browsing history.
			Image img = ResourceCache.getImage(76);
			if (img != null) {
				page.pushLinkTag(StringUtil.toBytes("ext:li:76"), null, null, img.getWidth(), img.getHeight(), 3);
			}
			page.pushLinkEntryText("ext:lp:lp_history", null);
			page.pushStringTag(ResourceCache.getString(44));
			page.closeTag();
			page.pushSpace();
		}
		for (int bmkIndex = 1; bmkIndex < bmkCount; bmkIndex++) {
			Asset assets = (Asset) bookmarks.elementAt(bmkIndex);
			int  bmkHash    = assets.hashCode();
			if (assets.parentId == currentId) {
				// Add a link to current asset.
				NaviCache.writeRow(page, bmkIndex, index ++);
				// See if this item was selected.
				if (focusHash == bmkHash
						&& (pendingState == -1 || pendingState == 0)) {
					// Select this asset.
					page.selectedNode = page.iconOffset;
					page.selectionBase  = page.iconOffset.childCount - 1;
					focusHash    = -1;
				}
			}
		}

		// Add action command at the bottom of the catalog view.
		if (currentId == -1) {
			Style style = new Style();
			style.set(38, 300, (byte) 3);
			style.set(16, 8, (byte) 16);
			page.pushStyle(style);
			page.pushBreak();
			byte[] action = StringUtil.toBytes("ext:e:u:bsc");
			page.pushButtonLabel(page.pushLinkEntryRaw(action, 1, 0, null, null), null, ResourceCache.getString(27), page.borderStyle);
			page.popNode();
		}

		// Reset the select location.
		if (savedPos != -1
				&& page.selectedNode != null && page.selectionBase != -1
				&& (pendingState == -1 || pendingState == 0)) {
			// The scroll anchor is restored only once and only when the last key allowed it.
			page.anchorIndex = page.anchorIndex = savedPos;
			savedPos = -1;
		}

		// Select the first item as needed.
		if (page.selectedNode != null && page.selectionBase == -1) {
			// Default focus: at root the first row, inside a catalog row 1 so the ".." row is
			// skipped, unless it is the only row.
			page.selectionBase = page.selectionIndex =
					(short) ((currentId == -1 || page.selectedNode.childCount <= 1) ? 0 : 1);
		}
		if (refresh) {
			page.endLayoutPass();
			page.pageEntries.focusNode(page.selectedNode, page.selectionBase, 0);
		}
	}

	/** Displays the catalog list.
	 * @param  path  Catalog path.
	 * @param parentId  ID of the catalog. */
	private void showCatalog(HtmlPage page, String path, short parentId) {
		prepareView();
		currentPath = path;
		currentId   = parentId;
		try {
			page.setUrl("ext:bmk");
			String title = ResourceCache.getString(3);
			title = StringUtil.concat(title, new StringBuffer().append(" ").append(currentId  == -1 ? "" : currentPath).toString());
			page.setTitle(title);
			paint(page);
		} catch (Exception e) {
		}
	}

	/** Gets a bookmark by ID. */
	private static Asset findById(int id) {
		int size = bookmarks.size();
		for (int i = 1; i < size; i ++) {
			Asset item = (Asset) bookmarks.elementAt(i);
			if (item.id == id)
				return item;
		}
		return null;
	}

	/** Gets child assets under the given ID. */
	private static Asset[] getChildren(int parentId) {
		int count  = bookmarks.size();
		Vector children = new Vector();
		for (int index = 1; index < count; index ++) {
			Asset item = (Asset) bookmarks.elementAt(index);
			if (item.parentId == parentId) {
				children.addElement(item);
			}
		}

		// Fill the fixed-size array.
		Asset[] assets = new Asset[children.size()];
		children.copyInto(assets);
		return assets;
	}

	/** Writes the bookmark catalog list. */
	private void writeCatalogs(HtmlPage page) {
		page.pushSelectLabel(0, "cl", page.borderStyle, false);
		// The root entry has value "-1", which onCommand parses as the parent ID.
		page.pushOptionText(ResourceCache.getString(24), "-1", false);

		// Fill the catalog data.
		int count   = bookmarks.size();
		for (int i = 1; i < count; i ++) {
			Asset assets = (Asset) bookmarks.elementAt(i);
			if ((assets.flags & 1) == 1) {
				boolean select = false;
				if (assets.id == currentId) {
					select = true;
				}
				page.pushOptionText(assets.name, String.valueOf(assets.id), select);
			}
		}
		page.closeSelect(0);
	}

	/** Writes the edit form.
	 * @param  type  Form type.
	 * @param  name  Name of the asset.
	 * @param  uri  URL of the asset.
	 * @param  id  Asset ID. */
	private void writeEditForm(HtmlPage page, int type, String name, String uri, int id) {
		prepareView();
		try {
			String msg = null;
			String action = null;
			String title = "ext:bmk";
			page.clearContent();
			int  mode = 0;
			switch (type) {
			case 4:
				mode = 1;
				type = 0;
				// falls through
			case 0:        // Bookmark creation.
				msg = ResourceCache.getString(6);
				page.setTitle(msg);
				msg = ResourceCache.getString(16);
				page.pushStringTag(msg);
				action = "-add-bookmark";
				break;
			case 1:        // Catalog creation.
				msg = ResourceCache.getString(7);
				page.setTitle(msg);
				msg = ResourceCache.getString(7);
				page.pushStringTag(msg);
				action = "-add-catalog";
				break;
			case 2:
				msg = ResourceCache.getString(20);
				page.setTitle(msg);
				msg = ResourceCache.getString(17);
				page.pushStringTag(msg);
				action = "-mod-bookmark";
				break;
			case 3:
				msg = ResourceCache.getString(21);
				page.setTitle(msg);
				msg = ResourceCache.getString(15);
				page.pushStringTag(msg);
				action = "-mod-catalog";
				break;
			default:
				break;
			}
			// The page name "ext:bmk" plus the action suffix is what onCommand matches, e.g.
			// "ext:bmk-add-bookmark".
			page.setUrl(title + action);
			page.renderFlags |= 7;

			// Fill the form controls.
			page.pushSpace();
			page.pushTextFieldSized(0, "n", null, name, null, page.borderStyle,
					1, 1024, -1, 1, 0, false);
			if (type == 0
					|| type == 2) {
				// Fill the URL.
				if (StringUtil.isNotEmpty(uri) && StringUtil.isNumber(uri)) {
					// A numeric uri goes into a hidden field so it can't be edited. Any other uri
					// gets a text field.
					page.pushResetText("v", null, uri);
				} else {
					msg = ResourceCache.getString(18);
					page.pushStringTag(msg);
					page.pushSpace();
					page.pushTextFieldSized(0, "v", null, uri, null, page.borderStyle,
							1, 1024, -1, 1, 0, false);
				}
				if (type == 0) {
					// Add a catalog list.
					page.pushSpace();
					page.pushStringTag(ResourceCache.getString(15));
					page.pushSpace();
					writeCatalogs(page);
				}
			}
			if (type == 2
					|| type == 3) {
				// Edit forms carry the asset ID back in "i" for findById.
				page.pushResetText("i", null, String.valueOf(id));
			}
			if (mode  != 0) {
				// Form type 4 sends "w", which onCommand turns into flag 16.
				page.pushResetText("w", null, "1");
			}
			page.endLayoutPass();
		} catch (Exception e) {}
	}

	/** Goes to the root catalog. */
	public final void goRoot() {
		enterCatalog((short) -1);
	}

	//-----------------------------------------------------------------------

	/** Re-enters the current catalog, or the root when it is gone (an import replaced the list). */
	public final void reloadCurrent() {
		enterCatalog(findById(currentId) == null ? (short) -1 : currentId);
	}

	/** Enters the catalog with the given ID. */
	private void enterCatalog(short id) {
		currentId = id;

		// Compute the full path.
		String path = "/";
		Stack stack = new Stack();
		short parentId = currentId;
		// Collects names from the current catalog up to root, then pops them in reverse. For
		// example, B inside A gives "/A/B/". An unknown parent ends the walk early.
		for (; parentId != -1;) {
			Asset assets = findById(parentId);
			if (assets == null) {
				break;
			}
			stack.push(assets.name);
			parentId = assets.parentId;
		}
		for (; stack.size() != 0;) {
			String name = (String) stack.pop();
			path += name;
			path += "/";
		}
		currentPath = path;
		HtmlPage page = newPageView();
		showCatalog(page, currentPath, currentId);
		leftCommand  = isEmbedded() ? rootCommand : (mode == 2 ? openCmd : rootCommand);
		rightCommand = isEmbedded() ? null : backCommand;
		showPage(page);
		getCurrentPage().refresh();
	}

	/** Shows the edit form of the given type. */
	public final void openEdit(int command, String name, String address) {
		HtmlPage page = newPageView();
		writeEditForm(page, command, name, address, -1);
		leftCommand  = addCmd;
		rightCommand = modCmd;
		showPage(page);
		page.updateSelection(true, -1);
	}

	//-----------------------------------------------------------------------

	/** Determines if an asset is the descendant of the given parent ID. */
	private static boolean isDescendant(int ancestor, int id) {
		boolean isDescendant = false;
		// Walks up the parent chain until it reaches root or finds the ancestor.
		for (;;) {
			Asset assets = findById(id);
			if (assets.parentId == -1) {  // Reached the top level.
				break;
			}
			if (assets.parentId == ancestor) {
				isDescendant = true;
				break;
			}
			id = assets.parentId;
		}
		return isDescendant;
	}

	/** Gets the selected asset. */
	public final Asset getSelectedBookmark() {
		HtmlPage page = getCurrentPageView();
		byte[] ref = HtmlPage.getTagAt(page.selectedNode, page.selectionBase);
		if (ref != null && ref[0] == 59) {
			// A first byte of 59 marks a list row. Element 0 of its slot is the index into
			// bookmarks, and index 0 is the ".." row.
			int   slotIndex = LayoutNode.readRef(ref, BrowserTab.INDEX_FIELD, 0);
			Object[] slot = (Object[]) page.entries.elementAt(slotIndex);
			int bmkIndex = ((Integer)slot[0]).intValue();
			if (bmkIndex >= 0 && bmkIndex < bookmarks.size()) {
				return (Asset) bookmarks.elementAt(bmkIndex);
			}
			return null;
		}
		return null;
	}

	//-----------------------------------------------------------------------

	/** Draws list items. */
	public static final boolean paintItem(Graphics2 g, HtmlPage page, int[] region, Object tag) {
		if (tag == null) {
			return false;
		}
		Object[] args = (Object[]) tag;
		int   bmkIndex   = ((Integer) args[0]).intValue();
		int rowIndex = ((Integer) args[1]).intValue();
		Asset bmk   = (Asset) bookmarks.elementAt(bmkIndex);
		if (region == null || bmk == null) {
			return false;
		}
		int x = region[0];
		int y = region[1];
		int width = region[2];
		int height    = region[3];

		// Fill the background.
		if (!Settings.isNightMode()) {
			g.setColor(rowIndex % 2 == 0 ? Settings.colors[308]
					: Settings.colors[309]);
			g.fillRect(x, y, width, height);
		}
		// Centers the 15-pixel icon: a 25-pixel row gives (25 - 15) >> 1 = 5.
		int  offsetY  = (height - 15 >> 1);
		Image   icon = null;

		// Draw as a catalog or link.
		if ((bmk.flags & 1) == 1) {
			// Draw a catalog icon.
			int    type   = StringUtil.hasFlag(bmk.flags, 2)
					? 27
							: 26;
					icon = ResourceCache.getImage(type);
		} else if ((bmk.flags & 1) == 0) {
			// Draw a link icon.
			icon = ResourceCache.getImage(28);
		}
		if (icon != null) {
			g.drawImageWithOverlay(icon, BrowserScreen2.getInstance().getStatusIcon(), x, y + offsetY, 20);
		}

		// Draw the bookmark name.
		g.setColor(Settings.colors[245]);
		if (StringUtil.isEmpty(bmk.name)) {
			bmk.name = " ";
		}
		g.setFont(page.borderStyle);
		// The text starts past the 13-pixel icon and a 2-pixel gap.
		g.drawText(bmk.name, x + 13 + 2, y, width - 13 - 2, height, 1, 2, "...", true, 0);
		return true;
	}

	//-----------------------------------------------------------------------

	public final void handleCommand(Command2 cmd) {
		if (cmd == null) {
			return;
		}
		Menu menu = getCurrentPage().getMenu();

		// Open the popup menu.
		if (cmd == rootCommand) {
			getCurrentPage().showMenu(menu);
			return;
		} else if (cmd == backCommand) {
			// Handles the back command.
			if (menu != null && menu.shown) {
				getCurrentPage().closeMenu(menu);
				getCurrentPage().refresh();
			} else {
				if (currentId != -1) {
					Asset assets = findById(currentId);
					enterCatalog(assets.parentId);
				} else {
					restoreView();
					screen.markDirty(2359418);
				}
			}
		} else if (cmd == addCmd) {
			HtmlPage page = getCurrentPageView();
			String[][] form = page.pageEntries.collectAllNames();
			Asset item;
			String name  = null;
			String uri   = null;
			String nonmask = null;
			int cataId  = -1;
			item = new Asset();
			if (page.url.equals("ext:bmk-add-bookmark")) {  // Create a bookmark.
				name = NavigationController.lookupPair(form[0], form[1], "n");
				uri  = NavigationController.lookupPair(form[0], form[1], "v");
				nonmask = NavigationController.lookupPair(form[0], form[1], "w");
				try {
					cataId = Integer.parseInt(
							NavigationController.lookupPair(form[0], form[1], "cl"));
				} catch (Exception e) {
				}
				if (name == null || name.length() == 0 || uri == null || uri.length() == 0) {
					screen.showNotice(ResourceCache.getString(26));
					return;
				}
				item.name = name;
				item.uri  = uri;
				item.flags = 4;

				if (nonmask != null) {
					item.flags |= 0x10;
				}
				Asset item0 = null;
				// The ID is taken before the duplicate check, so a rejected or replacing entry
				// still uses up a number.
				item.id = (short)(++ lastId);
				item.parentId = (short) cataId;
				// A same-named bookmark in the target catalog is replaced in place through key 33,
				// not added twice.
				if ((item0 = findSibling(item, item.parentId)) != null) {  // Replace the item with the same name.
					Asset[] change = new Asset[2];
					change[0] = item0;
					change[1] = item;
					handleAction((byte) 33, change);
					screen.markDirty(2359418);
					return;
				} else {  // Create a new item.
					addItem(item);
				}
			} else if (page.url.equals("ext:bmk-add-catalog")) {  // Create a catalog.
				name = NavigationController.lookupPair(form[0], form[1], "n");
				if (name == null || name.length() == 0) {
					screen.showNotice(ResourceCache.getString(26));
					return;
				} else {
					name = StringUtil.sanitize(name);
				}
				item.name = name;
				item.uri  = "";
				item.flags = 5;
				// A duplicate catalog name is rejected, but the incremented ID is still consumed.
				item.id = (short)(++ lastId);
				item.parentId = currentId;
				if (findSibling(item, item.parentId) != null) {
					screen.showNotice(ResourceCache.getString(33));
					return ;
				}
				addItem(item);
			} else if (page.url.equals("ext:bmk-mod-bookmark")) {  // Modify the bookmark.
				name = NavigationController.lookupPair(form[0], form[1], "n");
				uri  = NavigationController.lookupPair(form[0], form[1], "v");
				if (name == null || name.length() == 0 || uri == null || uri.length() == 0) {
					screen.showNotice(ResourceCache.getString(26));
					return;
				}
				item = findById(Integer.parseInt(NavigationController.lookupPair(form[0], form[1], "i")));
				item.name = name;
				item.uri  = uri;
				save();
			} else if (page.url.equals("ext:bmk-mod-catalog")) {  // Modify the catalog.
				name = NavigationController.lookupPair(form[0], form[1], "n");
				if (name == null || name.length() == 0) {
					screen.showNotice(ResourceCache.getString(26));
					return;
				}
				item = findById(Integer.parseInt(NavigationController.lookupPair(form[0], form[1], "i")));
				item.name = name;
				save();
			} else if (page.url.equals("ext:bmk-list-catalog")) {  // Choose a catalog.
				String id = NavigationController.lookupPair(form[0], form[1], "id");
				String catalog = NavigationController.lookupPair(form[0], form[1], "catalog");
				if (catalog != null) {  // Move the bookmark under the catalog.
					int iid   = StringUtil.parseId(id);
					int parent = StringUtil.parseId(catalog);

					// Find an asset with the same name.
					Asset source   = findById(iid);
					Asset dest = findSibling(source, parent);
					// Moving onto a same-named sibling goes through key 34. If the item is already
					// there, source equals dest and the list just refreshes.
					if (dest != null && source != dest) {
						Asset[] change = new Asset[2];
						change[0] = dest;
						change[1] = source;
						handleAction((byte) 34, change);
						screen.markDirty(2359418);
						return;
					} else if (dest == null) {
						// Move the bookmark item.
						setParent(iid, parent);
						enterCatalog((short) parent);
						return;
					}
				} else {
					handleCommand(modCmd);
				}
			}

			// Refresh the current list.
			if (mode != 2) {
				reloadCurrent();
			} else {
				restoreView();
				screen.markDirty(2359418);
			}
		} else if (cmd == modCmd) {
			// Refresh the current list.
			if (mode != 2) {
				reloadCurrent();
			} else {
				restoreView();
				screen.markDirty(2359418);
			}
		}else if (cmd == openCmd) {
			openSelected(false);
		} else if (cmd != null) {
			getCurrentPage().handleCommand(cmd);
		}
	}

	/** Restores to the normal mode. */
	private final void restoreView() {
		// Refresh the favorite list if there are modifications.
		if (dirty) {
			screen.refreshFavorites(true);
		}
		if (!isEmbedded()) {
			screen.closeActivePage();
		}
	}

	/** Processes key events. */
	public final void onKey(byte keyCode) {
		handleAction(keyCode, null);
	}

	/** Processes key events.
	 * @param  keyCode  Key code.
	 * @param  param  Object associated with the key. */
	public final void handleAction(byte keyCode, Object param) {
		// Keys 12 and 34 call handleKey themselves after their change, so calling it here would
		// overwrite that focus.
		if (keyCode != 12 && keyCode != 34) {
			handleKey(keyCode);
		}
		HtmlPage page = getCurrentPageView();

		switch (keyCode) {
		case -35:
			if (page.selectionBase < 0) return;
			NavLinkList.getInstance().showSlotList();
			break;
		case 1:
			handleKey(8, new int[1]);
			return;
		case 2:  // Moves the item to the top.
			if (page.selectionBase < 0) return;
			moveToEdge(-1);
			reloadCurrent();
			return;
		case 3:  // Moves the item to the bottom.
			if (page.selectionBase < 0) return;
			moveToEdge(1);
			reloadCurrent();
			return;
		case 4: {  // Removes all unlocked items.
			if (screen.buildCommandMenu((byte) -120, keyCode, null)) {
				return;
			}
			// Counts down so removals don't shift indexes not yet visited. Stops at 1 to keep the
			// placeholder.
			for (int i = bookmarks.size() - 1; i > 0; i--) {
				if (!isLocked((Asset) bookmarks.elementAt(i))) {
					bookmarks.removeElementAt(i);
				}
			}
			save();
			enterCatalog((short) -1);
			return;
		}
		case 5:  // Exit the current screen.
			restoreView();
			screen.navigateTo("u:bsc");
			return;
		case 6:  // Open the selected item.
			if (page.selectionBase < 0) return;
			openSelected(true);
			return;
		case 7:
			screen.runAction((byte) 12);
			return;
		case 11: {  // Edits the selected item.
			if (page.selectionBase < 0) return;
			try {
				Asset selected = getSelectedBookmark();
				if (selected == null || StringUtil.hasFlag(selected.flags, 2)) {
					return;
				}
				HtmlPage newPage = newPageView();
				Asset assets = findById(selected.id);
				if (assets == null || isLocked(assets)
						|| StringUtil.hasFlag(assets.flags, 2)) {
					return;
				}
				// Maps flags to edit form types: a bookmark (bit 1 clear) gives 2, mod-bookmark; a
				// catalog gives 3, mod-catalog.
				writeEditForm(newPage, (selected.flags & 1) + 2, selected.name, selected.uri, selected.id);
				leftCommand = addCmd;
				rightCommand = modCmd;
				showPage(newPage);
				newPage.updateSelection(true, -1);
				return;
			} catch (Exception e) {
				return;
			}
		}
		case 12: case 16: {  // Deletes the selected item.
			if (page.selectionBase < 0) return;
			// Catalogs use the menu of key 16.
			byte renameMode = keyCode;
			if(getSelectedBookmark() != null && StringUtil.hasFlag(getSelectedBookmark().flags, 1)){
				renameMode = 16;
			}

			// Show the confirmation menu.
			if (screen.buildCommandMenu((byte) -120,
					renameMode, null)) {
				return;
			}

			// Find an asset that can be selected afterwards.
			Asset selected = getSelectedBookmark();
			// The next sibling gets focus after deletion, and the previous one if there is no
			// next.
			Asset assets = findNeighbor(selected, 1);
			if (assets == null) {
				assets = findNeighbor(selected, -1);
			}
			if (assets != null) {
				focusHash = assets.hashCode();
			}

			// Remove the selected item.
			if (selected != null && !StringUtil.hasFlag(selected.flags, 2)) {
				short assetId = selected.id;
				removeBookmark(assetId);
				save();
			}

			handleKey(12);
			reloadCurrent();
			return;
		}
		case 13:
			if (page.selectionBase < 0) return;
			moveNode(-1);
			reloadCurrent();
			return;
		case 14:
			if (page.selectionBase < 0) return;
			moveNode(1);
			reloadCurrent();
			return;
		case 15: {  // Changes the catalog of the bookmark.
			if (page.selectionBase < 0) return;
			try {
				Asset selected = getSelectedBookmark();
				if (selected == null || isLocked(selected)
						|| StringUtil.hasFlag(selected.flags, 2)) {
					return;
				}
				HtmlPage newPage = newPageView();

				// Build the catalog choice page.
				short id = selected.id;
				prepareView();
				try {
					String title = "ext:bmk";
					String title2 = "-list-catalog";
					newPage.clearContent();
					String desc = ResourceCache.getString(15);
					newPage.setTitle(desc);
					newPage.setUrl(title + title2);
					newPage.renderFlags = 5;
					int bmkCount = bookmarks.size();
					byte[] catalogIcon = StringUtil.toBytes("ext:li:26");

					// Specifies the root element.
					desc = "catalog";
					newPage.pushRadioText(desc, "-1", true);
					newPage.pushLinkTag(catalogIcon, null, null, 13, 15, 3);
					newPage.pushStringTag(ResourceCache.getString(24));
					newPage.pushSpace();

					// Fill the catalog content.
					Asset assets = findById(id);
					for (int i = 1; i < bmkCount; i ++) {
						// Avoid using the current asset and its descendants as the new parent.
						Asset item = (Asset) bookmarks.elementAt(i);
						if (item.id  != id
								&& (item.flags & 1) == 1) {
							// A plain bookmark may go to any catalog. A catalog can't be moved
							// into itself or one of its descendants, which would form a parent
							// cycle.
							if ((assets.flags & 1) != 1
									|| !isDescendant(id, item.id)) {
								newPage.pushRadioText(desc, String.valueOf(item.id), false);
								newPage.pushLinkTag(catalogIcon, null, null, 13, 15, 3);
								newPage.pushStringTag(item.name);
								newPage.pushSpace();
							}
						}
					}

					// Add the ID.
					newPage.pushResetText("id", null, String.valueOf(id));
					newPage.endLayoutPass();
				} catch (Exception e) {}
				leftCommand = addCmd;
				rightCommand = modCmd;
				showPage(newPage);
				newPage.updateSelection(true, -1);
				return;
			} catch (Exception x) {
				return;
			}
		}
		case 21:
			openEdit(0, null, null);
			return;
		case 22:
			openEdit(1, null, null);
			return;
		case 31:
			screen.runAction((byte) 11);
			return;
		case 32:
			screen.runAction((byte) 12);
			return;
		case 33: {  // Replaces an item with another.
			// When buildCommandMenu returns true this call stops here. The change runs only on a
			// call where it returns false.
			if (screen.buildCommandMenu((byte) -120, keyCode, param)) {
				return;
			}
			Asset[] change = (Asset[]) param;
			int index = bookmarks.indexOf(change[0]);
			// The new item takes the old item's slot, so its position in the catalog is kept.
			bookmarks.setElementAt(change[1], index);
			save();
			if (mode != 2) {
				reloadCurrent();
				return;
			}
			restoreView();
			screen.markDirty(2359418);
			return;
		}
		case 34: {  // Moves an item over a same-named one in another catalog.
			if (screen.buildCommandMenu((byte) -120, keyCode, param)) {
				return;
			}
			handleKey(-1);
			Asset[] change = (Asset[]) param;
			Asset dest = change[0];
			Asset source = change[1];
			// The source takes over the parent of the same-named item, which is then dropped.
			setParent(source.id, dest.parentId);
			bookmarks.removeElement(dest);
			save();
			if (mode != 2) {
				enterCatalog(source.parentId);
				return;
			}
			restoreView();
			screen.markDirty(2359418);
			return;
		}
		default:
			break;
		}
	}

	/** Adds a new item. */
	private void addItem(Asset item) {
		bookmarks.addElement(item);
		save();
		BrowserScreen2.getInstance().showNotice(ResourceCache.getString(34));
	}

	/** Sets the catalog ID of the bookmark with the given ID. */
	private void setParent(int bmkId, int parentId) {
		Asset assets = findById(bmkId);
		assets.parentId = (short) parentId;
		save();
	}

	/** Removes the bookmark with the given ID. */
	private final void removeBookmark(int assetId) {
		Asset item = findById(assetId);
		if (item == null) return;
		if (isLocked(item) || StringUtil.hasFlag(item.flags, 2)) {
			return;
		}
		// Remove the children items recursively.
		Asset[] children = getChildren(assetId);
		// Children are removed first, recursively. Locked children and children with flag 2 stay
		// in the list.
		if (children.length > 0) {
			for (int index = 0; index < children.length; index ++) {
				removeBookmark(children[index].id);
			}
		}

		// Remove the item.
		bookmarks.removeElement(item);
	}

	/** Determines if an asset is locked and cannot be moved. */
	private static final boolean isLocked(Asset item) {
		if (item == null) {
			return false;
		}
		return StringUtil.hasFlag(item.flags, 8);
	}

	/** Swaps the selected item with the next sibling in the given direction. */
	private void moveNode(int delta) {
		Asset assets = getSelectedBookmark();
		if (assets == null) return;
		if (isLocked(assets)) {
			return;
		}
		int  index = bookmarks.indexOf(assets);
		int next  = index + delta;
		int  count = bookmarks.size();
		// Walks toward the edge, skipping other catalogs and locked siblings, and swaps with the
		// first match. It stops above index 0. Nothing changes when no sibling qualifies.
		for (int i = next; i > 0 && i < count; i += delta) {
			Asset temp = (Asset) bookmarks.elementAt(i);
			if (temp.parentId != assets.parentId
					|| temp == assets || isLocked(temp)) {
				continue;
			}
			// Exchange the bookmark positions.
			bookmarks.setElementAt(temp, index);
			bookmarks.setElementAt(assets, i);
			save();
			return;
		}
	}

	/** Moves the selected asset to the beginning or the end of the list. */
	private void moveToEdge(int direction) {
		Asset selected = getSelectedBookmark();
		if (selected == null) {
			return;
		}
		if (isLocked(selected)) {
			return;                      // A locked asset cannot be moved.
		}
		bookmarks.removeElement(selected);

		// Inserting at 1 rather than 0 keeps the placeholder first. Siblings are listed in Vector
		// order, so this makes the item the first or last of its catalog.
		if (direction == -1) {
			// Inserts to the beginning of the list.
			bookmarks.insertElementAt(selected, 1);
		} else if (direction == 1) {
			// Inserts to the end of the list.
			bookmarks.insertElementAt(selected, bookmarks.size());
		}
		save();
	}

	//-----------------------------------------------------------------------
	/** Handles the events related to the toolbar and menus. */
	public final void handleKey(int event, int[] par) {
		Menu popup = getCurrentPage().getMenu();
		Menu tabMenu;
		// The popup menu, this screen's menu and the tab menu are checked in that order. Whichever
		// is shown takes the event.
		if (popup  != null && popup.shown) {
			getCurrentPage().handleKeyCode(popup, event);
			return;
		}
		if (this.menu != null && this.menu.shown) {
			getCurrentPage().handleKeyCode(this.menu, event);
			return;
		}
		if ((tabMenu = getCurrentPage().popupMenu) != null && tabMenu.shown) {
			getCurrentPage().handleKeyCode(tabMenu, event);
			return;
		}
		boolean process = false;
		switch (event) {
		case -2035:
		// openSelected returns false when nothing usable is selected. The key then goes on to the
		// tab.
		case 8:
			// Open the bookmark item.
			process = !openSelected(false);
			break;
		case -2003:
			showContextMenu();
			break;
		case -2001: {
			BrowserTab tab = getCurrentPage();
			if (isEmbedded() && !tab.isBusy()) {
				tab.goHome();
			}
			break;
		}
		case -8: {
			process = false;
			// In embedded mode this key deletes the selected row. Without a row selected it goes
			// on to the tab.
			if (isEmbedded()) {
				HtmlPage page0 = getCurrentPageView();
				byte[] ref = HtmlPage.getTagAt(page0.selectedNode, page0.selectionBase);
				if (ref != null && ref[0] == 59) {
					handleAction((byte) 12, null);
				} else {
					process = true;
				}
			}
			getCurrentPage().refresh();
			break;
		}
		case -7: {
			Command2 cmd = screen.getPopupItem(3);
			// Clears the pending state so the list restores its previous focus after the form
			// closes.
			if (cmd == modCmd) {
				handleKey(-1);
			}
			handleCommand(cmd);
			break;
		}
		case -6: {
			Command2 cmd = screen.getPopupItem(1);
			if (cmd == addCmd) {
				handleKey(-1);
			}
			handleCommand(cmd);
			break;
		}
		default:
			process = true;
			break;
		}
		if (process) {
			getCurrentPage().handleAction(event, par);
		}
	}

	/** Opens the selected item. */
	private boolean openSelected(boolean silently) {
		HtmlPage page = getCurrentPageView();
		if (!page.isVisibleAt(page.selectedNode, page.selectionBase)) {
			return false;
		}
		Asset selected = getSelectedBookmark();
		if (selected == null) {
			return false;
		}
		// The ".." row has flag 2, so entering it keeps state -1 and the earlier focus can be
		// restored. Entering a real catalog uses state 1.
		if ((selected.flags & 1) == 1) {
			// Enter the catalog.
			handleKey(StringUtil.hasFlag(selected.flags, 2) ? -1 : 1);
			enterCatalog(selected.id);
		} else if ((selected.flags & 1) == 0) {
			handleKey(53);
			short assetId = selected.id;
			boolean choose = silently;
			Asset item = findById(assetId);
			int nonmask = StringUtil.hasFlag(item.flags, 16) ? 1 : 0;
			if (mode == 4) {
				// The silent path opens in the focused page, the other path in the current page.
				if (choose) {
					screen.navigate(item.uri, nonmask,
							5, screen.pageAt(screen.activeIndex));
				} else {
					screen.navigate(item.uri, nonmask,
							5, screen.currentPage());
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					screen.navigateWithFlags(item.uri, 1);
				}
			}
			restoreView();
			screen.markDirty(2359418);
		}
		return true;
	}

	//-----------------------------------------------------------------------
	private void save() {
		// Marks a change so restoreView refreshes the favorites list.
		dirty = true;
		saveTo(bookmarks, (int)lastId);
	}

	/** Save to the record store. */
	public static void saveTo(Vector bookmarks, int lastAssetId) {
		if (!writeStore(bookmarks, lastAssetId)) {
			// Not enough space
			WebClient.browser.ensureMemory(120 << 10);
			writeStore(bookmarks, lastAssetId);
		}
	}

	/** Writes bookmarks to the record store.
	 * @param  assets  Asset list.
	 * @param  assetId  Last asset ID. */
	private static boolean writeStore(Vector assets, int assetId) {
		boolean succ = false;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(os);

		int itemCount = assets.size();
		try {
			// Writes to the record store after all assets are written.
			dos.writeInt(itemCount - 1);
			dos.writeShort((short) assetId);
			for (int n = 1; n < itemCount; n ++) {
				Asset va = (Asset) assets.elementAt(n);
				dos.writeShort((short) va.id);
				dos.writeShort((short) va.parentId);
				dos.writeByte((byte) va.flags);
				dos.writeUTF(va.name);
				dos.writeUTF(va.uri);
			}
			final byte[] bookmarkData = os.toByteArray();
			Settings.saveBookmarkData(bookmarkData);
			return true;
		} catch (Exception e) {
		} finally {
			StringUtil.close(dos);
			StringUtil.close(os);
		}
		return succ;
	}

	//-----------------------------------------------------------------------
	/** Reloads the record store.  */
	public static void reload() {
		loadData();
	}

	//-----------------------------------------------------------------------
	/** Loads bookmarks from the record store. */
	private static void loadData() {
		lastId = readStore(bookmarks);
		// Nothing stored yet: the list starts with the placeholder and the default bookmarks.
		if (bookmarks.size() == 0) {
			lastId = loadDefaults(bookmarks, (short) 1);
		}
	}

	/** Reads bookmarks. */
	private static short readStore(Vector bookmarks) {
		byte[] data = Settings.readBookmarkData();
		// With no stored data the list is left as it was and the last ID returned is 0.
		if (data  == null) return 0;
		ByteArrayInputStream is = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(is);

		int number = 0;
		int assetId = 0;
		try {
			// Read the quantity and the last ID.
			number = (int)dis.readInt();
			assetId = dis.readShort();
			// The list is cleared only after the count and last ID were read. If the stream fails
			// part way, the assets read so far stay and the rest are dropped.
			bookmarks.removeAllElements();

			// Add the upward-link item.
			Asset item = null;
			// The placeholder is recreated on read because writeStore never stores index 0.
			item = new Asset();
			item.name = " .. ";
			bookmarks.addElement(item);
			for (int i = 0; i < number; i ++) {
				item = new Asset();
				item.id = dis.readShort();
				item.parentId = dis.readShort();
				item.flags = dis.readByte();
				item.name = dis.readUTF();
				item.uri  = dis.readUTF();
				bookmarks.addElement(item);
			}
		} catch (Exception ex) {
		} finally {
			StringUtil.close(dis);
			StringUtil.close(is);
		}
		return (short)assetId;
	}

	//-----------------------------------------------------------------------

	private void buildMenu() {
		super.menu = new Menu(-120);
		super.menu.addItem(ResourceCache.getString(9),  11);
		super.menu.addItem(ResourceCache.getString(13), 12);
		super.menu.addItem(ResourceCache.getString(10),   13);
		super.menu.addItem(ResourceCache.getString(11),  14);
		Menu menu = super.menu.addSubMenu(ResourceCache.getString(8), 0);
		menu.addItem(ResourceCache.getString(6),  21);
		menu.addItem(ResourceCache.getString(7), 22);
		menu.addItem(ResourceCache.getString(30), 2);
		menu.addItem(ResourceCache.getString(31),  3);
		menu.addItem(ResourceCache.getString(12),        15);
		menu.addItem(ResourceCache.getString(14),  4);
		super.menu.addItem(ResourceCache.getString(27), 5);
		super.menu.addItem(ResourceCache.getString(5), 7);
	}

	//-----------------------------------------------------------------------

	/**
	 * Load bookmark data from full resource string.
	 */
	public static void loadFromString(String data) {
		if (StringUtil.isEmpty(data)) {
			return;
		}
		InflateStream is = null;
		try {
			char[] ca = data.toCharArray();
			byte[] ba = StringUtil.toBytes(ca);
			is = new InflateStream(new ByteArrayInputStream(ba));
			is.length = Integer.MAX_VALUE;
			if (pendingData == null) pendingData = new StringBuffer(256);
			// Calls accumulate: each inflated chunk is appended to pendingData until flushPending
			// parses it.
			ba = StringUtil.inflate(is, -1, 512);
			StringUtil.appendBytes(ba, 0, ba.length, pendingData);
		} catch (Exception e) { // Do nothing.
		}
	}

	/**
	 * Parse saved bookmarks data.
	 */
	private static short parseBookmarks(String data, Vector assets, short lastId) {
		String[] parts = StringUtil.split(data, "`");
		Asset item0 = new Asset();  // Empty asset
		assets.addElement(item0);
		for (int i = 0; i < parts.length; i ++) {
			String[] fields = StringUtil.split(parts[i], "|");
			if (fields.length == 0) continue;  // id|父id|名称|url|直连标示`
			String assetId = null;
			String parentId = null;
			String name = null;
			String value = null;
			String nonmask = null;
			try {
				// A short row throws here and leaves the missing fields null. For example, a
				// four-field row gets no flag 16, and an empty parent field becomes root (-1).
				assetId = fields[0];
				parentId = fields[1];
				name = fields[2];
				value = fields[3];
				nonmask = fields[4];
			} catch (Exception e) {}
			try {
				// The header row fails Short.parseShort on "id", so the catch below skips it.
				if (StringUtil.isEmpty(assetId)) continue;
				short id = Short.parseShort(assetId);
				short pid = StringUtil.isEmpty(parentId) ? -1 : Short.parseShort(parentId);
				if (id > lastId) {
					lastId = id;
				}
				if (pid  > lastId) {
					lastId = pid;
				}
				Asset item = new Asset();
				item.id   = id;
				item.parentId   = pid;
				item.name     = StringUtil.sanitize(name);
				// An empty url field makes the row a catalog (flags 5). Otherwise it becomes a
				// bookmark (flags 4).
				if (StringUtil.isNotEmpty(value)) {
					item.uri  = StringUtil.sanitize(value);
					item.flags = 4;
				} else {
					item.uri  = "";
					item.flags = 5;
				}
				if ("1".equals(nonmask)) {
					item.flags |= 0x10;
				}
				assets.addElement(item);
			} catch (Exception e2) {} // Continue parsing next item.
		}
		return lastId;
	}

	public static final short loadDefaults(Vector assets, short lastId) {
		String bmkNames[] = {ResourceCache.getString(409), ResourceCache.getString(410)};
		String bmkUrls[] = {ResourceCache.getString(411), ResourceCache.getString(412)};
		String addOn = BrowserScreen2.getInstance().webClient.getAppProperty("bk");
		if(addOn == null) {
			try {
				byte[] bytes = StringUtil.readResource("/data", BrowserScreen2.getInstance());
				if(bytes != null) {
					Device.init();
					addOn = Device.getValue("bk", bytes);
				}
			} catch(Exception e) {
			}
		}
		if(addOn != null) {
			// The "bk" value is read as "name=url". Only the first two parts are used.
			String[] d = StringUtil.split(addOn, "=");
			bmkNames = StringUtil.grow(bmkNames, bmkNames.length + 1);
			bmkUrls = StringUtil.grow(bmkUrls, bmkUrls.length + 1);
			bmkNames[bmkNames.length - 1] = d[0];
			bmkUrls[bmkUrls.length - 1] = d[1];
		}
		if (bmkNames == null || bmkUrls == null) {
			return 1;
		}
		// Add the upward-link item.
		Asset item0 = new Asset();
		assets.addElement(item0);

		// Add predefined bookmark items.
		for (int i = 0; i < bmkNames.length; i ++) {
			Asset item = new Asset();
			item.name = StringUtil.sanitize(bmkNames[i]);
			item.uri  = StringUtil.sanitize(bmkUrls[i]);
			item.flags = 0;
			// Post-increment: with lastId 1 and two defaults, the IDs are 1 and 2 and the return
			// value is 3.
			item.id = (short)(lastId++);
			assets.addElement(item);
		}
		return lastId;
	}

	/**
	 * Flushes pended data from loading session.
	 */
	public static boolean flushPending() {
		boolean b = false;
		try {
			if (pendingData != null && pendingData.length() > 0) {
				b = true;
				// Import replaces the whole list rather than merging. Numbering restarts at 1, and
				// lastId becomes the largest ID or parent ID in the data. The record store is
				// written before the static list is swapped in.
				Vector bookmarks = new Vector();
				lastId = parseBookmarks(pendingData.toString(), bookmarks, (short)1);
				saveTo(bookmarks, lastId);
				// The old Vector is emptied before the reference moves, so any holder of the old
				// list sees it empty.
				BookmarkScreen.bookmarks.removeAllElements();
				BookmarkScreen.bookmarks = null;
				BookmarkScreen.bookmarks = bookmarks;
			}
			pendingData = null;
		} catch (Throwable th) {
			b = false;
		}
		return b;
	}

	//-----------------------------------------------------------------------

	/** Returns the full bookmark data as an array of strings. */
	public static final String[] exportStrings() {
		// The bookmarks the list shows: its defaults while none were stored.
		Vector bookmarks = BookmarkScreen.bookmarks;
		String sep0 = "id|父id|名称|url|直连标示";
		String sep1 = "`";
		String sep2 = "|";
		String esc  = "%7C";
		StringBuffer sb = new StringBuffer();
		sb.append(sep0).append(sep1);
		Vector strings = new Vector(8);
		for (int i = 1; i < bookmarks.size(); i ++) {
			Asset item = (Asset) bookmarks.elementAt(i);
			// Locked assets are left out of the export.
			if (isLocked(item)) continue;
			sb.append(item.id).append(sep2);
			sb.append(item.parentId == -1
					? sep2 : item.parentId + sep2);
			// A "|" in a name is swapped for a full-width bar, so the field split on import still
			// sees five fields.
			sb.append(item.name.replace('|', '｜')).append(sep2);

			// Replace PIPE as %7C.
			int start = 0;
			int offset = 0;
			// Only the uri escapes "|" as %7C. For example, id 5 at root named "A" with uri "x|y"
			// and flag 16 gives "5||A|x%7Cy|1`". Root parent -1 is written as an empty field.
			if (StringUtil.isNotEmpty(item.uri)
					&& (offset = item.uri.indexOf('|')) != -1) {
				String url = item.uri;
				for (; offset != -1;) {
					sb.append(url.substring(start, offset));
					sb.append(esc);

					start   = offset + 1;
					offset = url.indexOf('|', start);
				}
				sb.append(url.substring(start));
			} else {
				sb.append(item.uri);
			}
			sb.append(sep2);
			if (StringUtil.hasFlag(item.flags, 16)) {
				sb.append("1");
			}
			// Each row is closed with "`" before the size check, so every chunk ends on a whole
			// row. Only the first chunk carries the header row.
			sb.append(sep1);

			// Make as a separate string after 10K bytes data.
			if (sb.length() > (10 << 10)) {
				strings.addElement(sb.toString());
				sb.setLength(0);
				sb = new StringBuffer();
			}
		}

		// Make a string if not filling 10K bytes.
		if (sb.length() > 0) {
			strings.addElement(sb.toString());
		}

		// Fill-in the fixed length array.
		String[] list = new String[strings.size()];
		strings.copyInto(list);
		strings.removeAllElements();
		return list;
	}

	/** Returns the URLs of all bookmarks saved in the record store. */
	public static Vector exportValues() {
		Vector bookmarks = new Vector();
		readStore(bookmarks);
		// Only reached when there was no stored data, because readStore always adds the
		// placeholder otherwise.
		if (bookmarks.size() <= 0)
			return null;
		Vector values = new Vector();
		// Starts at 0, so the placeholder's uri is included.
		for (int i = 0; i < bookmarks.size(); i ++) {
			values.addElement(((Asset)bookmarks.elementAt(i)).uri);
		}
		return values;
	}

	//-----------------------------------------------------------------------

	/** Shows the command menu. */
	public final void showContextMenu() {
		if (!isEmbedded())
			return;
		BrowserTab tab = getCurrentPage();
		HtmlPage  page = getCurrentPageView();

		// Ignores if no list item is selected.
		if (!hasContextMenu()) return;
		tab.showPopup(menu, page, -1);
	}

	/** Looks for the sibling asset with same name and type. */
	private static Asset findSibling(Asset item, int nextId) {
		// A match needs the same name and type. The ".." row (flag 2) never matches.
		if (item == null || item.name == null)
			return null;
		boolean isCatalog = StringUtil.hasFlag(item.flags, 1);
		Asset[] assets = null;
		if ((assets = getChildren(nextId)) == null || assets.length <= 0)
			return null;
		for (int i = 0; i < assets.length; i ++) {
			if (item.name.equals(assets[i].name)
					&& !StringUtil.hasFlag(assets[i].flags, 2)
					&& isCatalog == StringUtil.hasFlag(assets[i].flags, 1)) {
				return assets[i];
			}
		}
		return null;
	}

	/** Gets the sibling asset on previous/next position. */
	public static Asset findNeighbor(Asset bmk, int offset) {
		int index = bookmarks.indexOf(bmk);
		int count  = bookmarks.size();
		for (int next = index + offset;
				next > 0 && next < count;
				next += offset) {
			if (((Asset)bookmarks.elementAt(next)).parentId == bmk.parentId) {
				return (Asset) bookmarks.elementAt(next);
			}
		}
		return null;
	}

	/** Determines if a list item is selected. */
	public final boolean hasContextMenu() {
		HtmlPage page = getCurrentPageView();
		byte[] ref = HtmlPage.getTagAt(page.selectedNode, page.selectionBase);
		if (ref != null && ref[0] == 59) {
			return true;
		}
		return false;
	}

	/** Fills the bookmark list into a favorites page on the first visit. */
	public static void openFrom(HtmlPage page) {
		// Runs only on the first visit and only for these two page names.
		if (page != null
				&& firstTime
				&& ("ext:lp:lp_favor".equals(page.url)
						|| "ext:bmk".equals(page.url))) {
			BookmarkScreen sc = new BookmarkScreen(BrowserScreen2.getInstance(), null, 4);
			sc.load();
			// A fresh paint: it clears the empty panel page and ends its layout pass (with the
			// update flag set, paint pushed rows outside any layout pass).
			sc.paint(page);
			page.setMenuView(sc);
			firstTime = false;
		}
	}

}
