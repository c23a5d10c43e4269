/*
 * Keeps one browser tab: a history of HtmlPage entries in items with selectedIndex marking the one
 * shown, the tab's rectangle on the screen, and the layout of its optional tab bar, frame bar and
 * content area. Keys arrive through dispatchAction or handleKey. dispatchCommand turns command
 * codes into BrowserScreen2.runAction ids, and the rest scroll, zoom or move focus on the current
 * page, then mark screen regions dirty. paint draws the header, the frame bar and the page
 * content, either straight to the screen or through the off-screen buffer the screen keeps in
 * icons[16], then the progress bar and status text. Menus, popups and soft keys are routed through
 * the screen, which this tab shares with the other tabs, as it shares the static flingState.
 * Static helpers add, paint and run the special entries (tag types 49 to 63) that list, form and
 * error pages are built from.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BrowserTab
{
    /**
     * Owning screen. destroy sets it to null, and most methods dereference it, so a destroyed tab
     * must not receive further calls; notifyRedraw alone checks for null.
     */
    private BrowserScreen2                screen                = null;
    /**
     * Read only by executeCommand, which hands a command to the parent's popup when this tab has
     * no popup of its own.
     */
    public BrowserTab                     parent                = null;
    /**
     * Fallback soft-key commands. getLeftCommand and getRightCommand return the attached menu
     * view's commands instead whenever the current page has one and the tab is neither loading nor
     * under an overlay.
     */
    public Command2                       leftCommand           = null;
    public Command2                       rightCommand          = null;
    /**
     * History of HtmlPage entries; each added page gets attrs pointing back at this tab. destroy
     * sets it to null, and itemAt tolerates that.
     */
    public Vector                         items;
    /**
     * Pages parked by cacheItem under a string key. cacheItem empties it once two entries are
     * present, so it never holds more than two.
     */
    private Hashtable                     cache                 = new Hashtable();
    /**
     * Index into items of the page shown; -1 until the first selectIndex. selectIndex ignores
     * out-of-range values, so it only ever takes a valid index.
     */
    public int                            selectedIndex         = -1;
    public Cancelable                     backgroundTask        = null;
    /**
     * Task tied to the current load. setState(0), setPendingTask with a different task and destroy
     * all cancel it.
     */
    public Cancelable                     pendingTask           = null;
    /**
     * 1 while loading (isLoading), 1 or 3 while busy (isBusy), 0 when idle, and 2 once destroy has
     * run.
     */
    public byte                           state                 = 0;
    /**
     * 0 for a top-level tab; anything above 0 counts as nested (hasParent). Nested tabs keep at
     * most three history entries, and depth 2 makes getParentTab search the screen's navStack.
     */
    public byte                           depth                 = 0;
    /**
     * Drawn by paintStatusBar and paintTitle only while isBusy is true; setState clears statusText
     * when the tab returns to state 0 or 3.
     */
    public String                         statusText            = null;
    public int                            progress              = 0;
    /**
     * Overlay screen that receives keys and commands ahead of the page. setMenu installs it, and
     * dispatchAction and executeCommand consult it first.
     */
    public BaseScreen2                    popup                 = null;
    public Object                         userData              = null;
    public byte[]                         userBytes             = null;
    public static Object                  lock                  = new Object();
    /**
     * Shared by all tabs. 1 means a fling is still decelerating: updateScroll then steps it
     * through applyFling, and applyFling sets it back to 0 once both shared velocities reach zero.
     */
    public static int                     flingState            = 0;
    /**
     * Reset at every paint call and set again only when content flags 256, 2048 or 64 made paint
     * draw the page area.
     */
    public boolean                        contentPainted        = false;
    /** Set when a page is added while this tab is not the current one (tab bar marker). */
    private boolean                       updated               = false;
    /**
     * Field selector handed to LayoutNode.readRef to read back the entries index that addEntry
     * writes into each special entry's tag.
     */
    public static final byte[]            INDEX_FIELD           = { 2 };
    /**
     * Main menu used when the current page has no attached menu view; getMenu and setMenuItem
     * choose between the two.
     */
    private Menu                          softMenu              = null;
    /**
     * Context or popup menu opened by showMenuAt; painted separately by paintSecondaryMenu.
     */
    public Menu                           popupMenu             = null;
    /**
     * Assumed popup width, used only to centre a popup horizontally when showPopup gets -1, -1.
     */
    private static int                    popupMenuWidth        = 100;
    /**
     * Set by a touch press outside every open menu level; a release that follows while it is set
     * closes the menu.
     */
    private boolean                       pendingClose          = false;
    /**
     * Per-tab switch for the one-time hint shown after the first matching main-menu action.
     */
    private boolean                       showMenuHint          = true;
    private short                         tabBarWidth;
    private short                         tabBarHeight;
    /**
     * 0 means the tab's own header bar is shown; starts at 2 (no header) until layout() switches
     * it to 0.
     */
    private byte                          tabBarMode            = 2;
    /**
     * Frame bar position and size inside the tab; width and height are assigned in selectIndex
     * when the bar switches on.
     */
    public short                          frameBarY;
    public short                          frameBarWidth;
    public short                          frameBarHeight;
    /**
     * Frame bar height applied whenever a frameset page is selected; shared by all tabs.
     */
    public static byte                    frameBarDefaultHeight;
    /**
     * 0 shows the frame bar and 2 hides it; setFrameBarMode changes it and reports whether it
     * changed.
     */
    public byte                           frameBarMode          = 2;
    /**
     * Page area inside the tab, below the header and frame bar and in tab coordinates; computed by
     * layoutContent.
     */
    public short                          contentY;
    public short                          contentWidth;
    public short                          contentHeight;
    /**
     * Optional buttons pinned to the bottom of the content area; layoutContent subtracts their
     * height from the page height.
     */
    public ButtonGroup                    buttonGroup;
    /**
     * Tab rectangle in screen coordinates; paint clips to it and translates to its origin.
     */
    public short                          originX;
    public short                          originY;
    public short                          extentX;
    public short                          extentY;

    /**
     * Top-level tab (depth 0) with the screen's menu command on the left and no right command.
     */
    public BrowserTab(final BrowserScreen2 screen) {
        this(screen, (byte)0, screen.menuCommand, null);
    }

    /**
     * Geometry is set before setMenuItem and layoutContent because layoutContent reads extentX and
     * extentY. The tab starts below the screen's fixed bars and reaches the bottom of the view:
     * with viewHeight 320 and a total offset of 40, originY is 40 and extentY 280.
     */
    public BrowserTab(final BrowserScreen2 screen, final byte depth, final Command2 leftCommand, final Command2 rightCommand) {
        this.screen = screen;
        this.depth = depth;
        this.items = new Vector();
        this.originX = 0;
        final int totalOffset = screen.getTotalOffset();
        this.extentX = (short)screen.pageWidth;
        this.originY = (short)totalOffset;
        this.extentY = (short)(screen.viewHeight - totalOffset);
        // items is still empty here, so getCurrentItem returns null and setMenuItem stores the
        // menu as softMenu.
        this.setMenuItem(screen.rootMenu);
        this.leftCommand = leftCommand;
        this.rightCommand = rightCommand;
        this.layoutContent();
    }
    /**
     * When two pages are already parked, both are released with releaseAll and dropped before the
     * new one is stored, so the third insert leaves one entry. Putting a page under an existing
     * key replaces the old page without releasing it.
     */
    public final void cacheItem(final HtmlPage htmlPage, final String s) {
        if (this.cache.size() > 1) {
            this.clearCache();
        }
        this.cache.put(s, htmlPage);
    }
    /**
     * Hands a parked page back and removes it from the cache, so the caller now owns it;
     * clearCache will no longer release it. A key StringUtil.isEmpty accepts returns null without
     * a lookup.
     */
    public final HtmlPage removeCached(final String s) {
        if (StringUtil.isEmpty(s)) {
            return null;
        }
        HtmlPage htmlPage;
        if ((htmlPage = (HtmlPage)this.cache.get(s)) != null) {
            this.cache.remove(s);
        }
        return htmlPage;
    }
    /**
     * popup must be non-null because its cacheKey is read at once. Any page parked under that key
     * is taken out of the cache and is not released here.
     */
    public final void setMenu(final BaseScreen2 popup) {
        this.popup = popup;
        this.removeCached(this.popup.cacheKey);
    }
    
    public final Command2 getLeftCommand() {
        final HtmlPage currentItem;
        // The page's own menu view supplies the soft key only when it is attached and the tab is
        // neither loading nor under an overlay; otherwise the tab's stored command is used.
        if ((currentItem = this.getCurrentItem()) != null && currentItem.isMenuAttached() && !this.isLoading() && !BrowserScreen2.isOverlayShowing()) {
            return currentItem.menuView.leftCommand;
        }
        return this.leftCommand;
    }
    
    public final Command2 getRightCommand() {
        final HtmlPage currentItem;
        if ((currentItem = this.getCurrentItem()) != null && currentItem.isMenuAttached() && !this.isLoading() && !BrowserScreen2.isOverlayShowing()) {
            return currentItem.menuView.rightCommand;
        }
        return this.rightCommand;
    }
    public final void setStatus(final String statusText, final int progress) {
        this.progress = progress;
        this.statusText = statusText;
    }
    /**
     * Setting the current value again does nothing. Soft keys and status are refreshed only when
     * this tab is the screen's current page, but the pending task is cancelled on entering state 0
     * whether or not the tab is current.
     */
    public final void setState(final int n) {
        if (this.state == n) {
            return;
        }
        this.state = (byte)n;
        if (this.screen.currentPage() == this) {
            switch (n) {
                // States 0 and 3 drop the status text; state 1 restarts progress at 0 and
                // refreshes soft keys unless BrowserScreen2 has them locked.
                case 0:
                case 3:
                    this.statusText = null;
                    this.screen.updateSoftKeys();
                    break;
                case 1:
                    this.progress = 0;
                    if (!BrowserScreen2.isSoftKeysLocked()) {
                        this.screen.updateSoftKeys();
                    }
                    break;
                default:
                    break;
            }
        }
        if (this.pendingTask != null && n == 0) {
            this.pendingTask.cancel();
            this.pendingTask = null;
        }
    }
    /**
     * Used by the stop command: forgets the current page's saved scroll position, then returns to
     * state 0, which also cancels any pending task.
     */
    public final void resetCurrent() {
        clearSaved(this.getCurrentItem());
        this.setState(0);
    }
    /**
     * True only on a touch device for a top-level tab whose current page has no attached menu
     * view, while no menu is shown, outside full screen and with no overlay. showMenu and
     * showMenuAt fall back to select and cancel soft keys when it is false.
     */
    public final boolean canNavigate() {
        final Menu menu;
        if ((menu = this.getMenu()) != null && menu.shown) {
            return false;
        }
        final HtmlPage currentItem = this.getCurrentItem();
        return Device.isTouchMode() && currentItem != null && !currentItem.isMenuAttached() && !this.hasParent() && !BrowserScreen2.isFullScreen() && this.depth == 0 && !BrowserScreen2.isOverlayShowing();
    }
    /**
     * The old task is cancelled only when a different one replaces it; passing the same task again
     * keeps it running, and passing null cancels the old one and leaves none.
     */
    public final void setPendingTask(final Cancelable pendingTask) {
        if (this.pendingTask != null && pendingTask != this.pendingTask) {
            this.pendingTask.cancel();
        }
        this.pendingTask = null;
        this.pendingTask = pendingTask;
    }
    /**
     * Returns null for a negative index, an index past the end or a null items vector, so callers
     * can probe neighbours without bounds checks.
     */
    private HtmlPage itemAt(final int n) {
        if (n >= 0 && this.items != null && n < this.items.size()) {
            return (HtmlPage)this.items.elementAt(n);
        }
        return null;
    }
    /**
     * Replacing the selected entry re-runs selectIndex so the frame bar, page size and soft keys
     * follow the new page. The replaced page is not released here.
     */
    public final void setItem(final int n, final HtmlPage htmlPage) {
        this.items.setElementAt(htmlPage, n);
        if (n == this.selectedIndex) {
            this.selectIndex(this.selectedIndex);
        }
        htmlPage.attrs = this;
    }
    /**
     * Every parked page is released before the table is emptied; a null or empty cache is left as
     * it is.
     */
    public final void clearCache() {
        if (this.cache != null && !this.cache.isEmpty()) {
            final Enumeration elements = this.cache.elements();
            while (elements.hasMoreElements()) {
                ((HtmlPage)elements.nextElement()).releaseAll();
            }
            this.cache.clear();
        }
    }
    /**
     * Runs the freeing pass of moveFocus over all items from level n2, stopping at the first check
     * where Device.getInstance().hasMemory(n) is false, and returns true in that case. The freeing
     * already done stays done.
     */
    public final boolean canMove(final int n, final int n2) {
        return this.moveFocus(n, n2, 0, -1, false);
    }
    /**
     * Freeing pass from level 1 over all items with no memory checks: each unlocked item is pruned
     * at level 2 and reset at level 4, with the selected one spared as moveFocus describes.
     */
    public final void prepareBack() {
        this.moveFocus(-1, 1, 0, -1, true);
    }
    /**
     * Level 8 selects the removal branch of moveFocus over the whole list, so every entry except
     * the selected one is released and removed; the selection then moves to the last remaining
     * index.
     */
    public final void prepareForward() {
        this.moveFocus(-1, 8, 0, -1, true);
    }
    /**
     * findSelectable returns -1 when there is no usable neighbour, and selectIndex ignores -1, so
     * at either end of the history nothing changes.
     */
    public final void selectPrevious() {
        this.selectIndex(this.findSelectable(-1));
    }
    public final void selectNext() {
        this.selectIndex(this.findSelectable(1));
    }
    /**
     * Any index outside the current history is ignored. Otherwise the selection is stored, the
     * frame bar is switched on or off for the new page, the page is resized to the content area,
     * and a repaint with flag 112 (the whole visible window, per collectRegions) is requested.
     */
    public final void selectIndex(final int selectedIndex) {
        if (this.items == null || selectedIndex < 0 || selectedIndex > this.items.size() - 1) {
            return;
        }
        this.selectedIndex = selectedIndex;
        // May be a frame's page rather than the selected frameset itself, so the frame decision
        // below reads getSelectedItem while sizing and onSelected use this page.
        final HtmlPage currentItem = this.getCurrentItem();
        // Frame bar width and height are set only when the bar switches on, and refreshLayout runs
        // only when the mode actually changes. The frame set, not its shown panel, holds the frames.
        if (this.getSelectedItem().hasFrames()) {
            if (this.setFrameBarMode(0)) {
                this.frameBarWidth = this.extentX;
                this.frameBarHeight = frameBarDefaultHeight;
                this.screen.refreshLayout();
            }
        }
        else if (this.setFrameBarMode(2)) {
            this.screen.refreshLayout();
        }
        currentItem.onSelected();
        // The page is resized only when its view size differs from the content area, so
        // reselecting an unchanged page keeps its layout.
        if (currentItem.viewWidth != this.contentWidth || currentItem.viewHeight != this.contentHeight) {
            currentItem.setWidth(this.contentWidth);
            currentItem.setHeight(this.contentHeight);
        }
        // With more than two pages in the history, image loading is paused after a selection.
        if (this.items.size() > 2) {
            ImageLoader.pause();
        }
        // The soft keys (or the touch bar's back and forward) follow the page shown.
        if (this.screen.currentPage() == this) {
            this.screen.updateSoftKeys();
        }
        this.screen.markDirty(112);
    }
    /**
     * Looks one step from selectedIndex in direction n through StringUtil.findIndex and accepts
     * the result only if that item exists and is not skipped; a skipped neighbour gives -1 rather
     * than a further search.
     */
    private int findSelectable(final int n) {
        final int index = StringUtil.findIndex(this.items, this.selectedIndex, n, false);
        final HtmlPage itemAt;
        if ((itemAt = this.itemAt(index)) != null && !itemAt.isSkipped()) {
            return index;
        }
        return -1;
    }
    /**
     * Destroys every non-null page, then empties the vector; selectedIndex is left as it was, so
     * callers selecting afterwards must reset it.
     */
    public final void removeAllItems() {
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            final HtmlPage htmlPage;
            if ((htmlPage = (HtmlPage)this.items.elementAt(i)) != null) {
                htmlPage.destroy();
            }
        }
        this.items.removeAllElements();
    }
    /**
     * Identity comparison, so an equal but different page object is not found; -1 when absent.
     */
    public final int indexOf(final HtmlPage htmlPage) {
        for (int size = this.items.size(), i = 0; i < size; ++i) {
            if (this.itemAt(i) == htmlPage) {
                return i;
            }
        }
        return -1;
    }
    /**
     * The task is cancelled and the thread yields once so it can notice the cancellation before
     * its references are dropped. Pages and cached pages are destroyed before items and cache are
     * set to null, since both loops need the vectors.
     */
    public final void destroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel();
            Thread.yield();
        }
        this.pendingTask = null;
        this.backgroundTask = null;
        this.removeAllItems();
        this.clearCache();
        this.screen = null;
        this.softMenu = null;
        this.popupMenu = null;
        this.leftCommand = null;
        this.rightCommand = null;
        this.buttonGroup = null;
        this.items = null;
        this.cache = null;
        this.statusText = null;
        this.state = 2;
        this.userData = null;
        this.userBytes = null;
        Device.collectGarbage();
    }
    /**
     * Any exception from the lookup is swallowed, so a destroyed or empty tab simply yields null.
     */
    public final HtmlPage getSelectedItem() {
        HtmlPage itemAt = null;
        try {
            itemAt = this.itemAt(this.selectedIndex);
        }
        catch (Exception ex) {}
        return itemAt;
    }
    /**
     * For a frameset with frameType 1 this returns the page stored in slot 2 of the frame entry at
     * frameIndex, using frame 0 when frameIndex is out of range (with three frames, frameIndex 5
     * gives frame 0). Any other page is returned as it is.
     */
    public final HtmlPage getCurrentItem() {
        final HtmlPage htmlPage;
        if ((htmlPage = this.getSelectedItem()) != null && htmlPage.frames != null && !htmlPage.frames.isEmpty() && htmlPage.frameType == 1) {
            byte frameIndex;
            if ((frameIndex = htmlPage.frameIndex) < 0 || frameIndex >= htmlPage.frames.size()) {
                frameIndex = 0;
            }
            return (HtmlPage)((Object[])htmlPage.frames.elementAt(frameIndex))[2];
        }
        return htmlPage;
    }
    public final boolean isBusy() {
        return this.state == 1 || this.state == 3;
    }
    public final boolean isLoading() {
        return this.state == 1;
    }
    /**
     * True only when a task is set and still reports that it is running.
     */
    public final boolean hasPendingTask() {
        return this.pendingTask != null && this.pendingTask.isRunning();
    }
    /**
     * Sends key n with no extra argument and an empty flag word through the full dispatch.
     */
    public final void invokeAction(final int n) {
        this.dispatchAction(n, 0, new int[] { 0 });
    }
    /**
     * array[0] is a flag word shared with handleFrameBarKey: bit 4 means the key was consumed, and
     * bits 1 and 2 carry frame-bar focus handover between the two calls. The frame bar sees the
     * key first; unless it consumed it, the popup, the page's menu view or handleKey gets it, and
     * if that handler then set bit 4 the frame bar sees the key once more.
     */
    public final void dispatchAction(final int n, final int n2, final int[] array) {
        final HtmlPage currentItem;
        if ((currentItem = this.getCurrentItem()) != null && this.getSelectedItem().hasFrames()) {
            this.handleFrameBarKey(n, array);
        }
        if (!StringUtil.hasFlag(array[0], 4)) {
            if (this.popup != null) {
                this.popup.handleKey(n, array);
                // A popup takes the key exclusively, so the second frame-bar pass is skipped.
                return;
            }
            if (currentItem != null && currentItem.isMenuAttached()) {
                currentItem.menuView.handleKey(n, array);
            }
            else {
                this.handleKey(n, n2, array);
            }
            if (StringUtil.hasFlag(array[0], 4) && this.getSelectedItem().hasFrames()) {
                this.handleFrameBarKey(n, array);
            }
        }
    }
    public final void handleAction(final int n, final int[] array) {
        this.handleKey(n, 0, array);
    }
    /**
     * Every key first goes through dispatchCommand for its command meaning. Direction, fire and
     * navigation keys then scroll, zoom or move focus on the current page. The repaint flags
     * gathered are applied, and the screen is told to service repaints before the method returns.
     */
    public final void handleKey(final int n, final int n2, final int[] array) {
        final HtmlPage currentItem = this.getCurrentItem();
        this.dispatchCommand(n, n2, currentItem);
        if (currentItem != null && (KeyCodes.isDirectionKey(n) || n == 8 || KeyCodes.isNavigationKey(n) || n == -2035)) {
            final boolean scaled = currentItem.isScaled();
            final boolean selecting = currentItem.hasSelection();
            int repaint = 0;
            // Offsets and the editing state are captured before the key so that afterwards a
            // change in either can be detected.
            final short targetX = currentItem.offsetX;
            final int targetY = currentItem.offsetY;
            final boolean input = currentItem.hasInput() && currentItem.isInputActive();
            switch (n) {
                case -2035:
                case 8:
                    // When DeviceInfo is showing, key -2035 only closes it.
                    if (DeviceInfo.isShown() && n == -2035) {
                        DeviceInfo.getInstance().close();
                        break;
                    }
                    // The condition is (scrollable and key -2035) or scaled. A scaled page whose
                    // view lies above baseY or below the scaled window is pulled back into range;
                    // otherwise, and on a scrollable page, scaling is toggled. With viewHeight 320
                    // the margin is 320 >>> 4 = 20 screen pixels before unscaleW.
                    if (currentItem.isScrollable() && n == -2035 || currentItem.isScaled()) {
                        if (currentItem.isScaled() && currentItem.viewY < currentItem.baseY) {
                            currentItem.offsetY = currentItem.baseY + currentItem.unscaleW(currentItem.viewHeight >>> 4);
                        }
                        else if (currentItem.isScaled() && currentItem.viewY + currentItem.viewHeight > currentItem.baseY + currentItem.unscaleH(currentItem.viewHeight)) {
                            currentItem.offsetY = currentItem.toPageY(currentItem.viewHeight - (currentItem.viewHeight >>> 4) - currentItem.scaleH(currentItem.viewHeight));
                        }
                        else {
                            currentItem.toggleScaling();
                        }
                        // The same repaint value notifyRedraw marks.
                        repaint = 2359418;
                        break;
                    }
                    // Otherwise fire activates the focused entry, and its return value becomes the
                    // repaint flags.
                    repaint = currentItem.pageEntries.activateFocused();
                    break;
                case -2034:
                case 5: {
                    // A scaled page pans instead of moving focus: key 5 by a sixteenth of the view
                    // width and -2034 by a quarter, so with viewWidth 240 that is 15 or 60 screen
                    // pixels before unscaleW.
                    if (scaled) {
                        if (n == 5) {
                            repaint = currentItem.scrollBy(n2, n, currentItem.unscaleW(currentItem.viewWidth >>> 4), 0, array);
                            break;
                        }
                        repaint = currentItem.scrollBy(n2, n, currentItem.unscaleW(currentItem.viewWidth >>> 2), 0, array);
                        break;
                    }
                    // While text is being selected, -2034 moves the selection focus sideways when
                    // the content is wider than the view and downward otherwise; key 5 goes to
                    // handleSelectionKey.
                    if (selecting) {
                        if (n == -2034) {
                            if (currentItem.contentWidth > currentItem.viewWidth) {
                                repaint = currentItem.moveFocus(1, 0, true) ? 112 : 0;
                                break;
                            }
                            repaint = currentItem.moveFocus(0, 1, true) ? 112 : 0;
                            break;
                        }
                        repaint = currentItem.handleSelectionKey(n, n2, array);
                        break;
                    }
                    final boolean moved;
                    // Focus moves first; scrollLine is told whether focus stayed put, and its
                    // flags are ORed with 112 when focus did move.
                    if (moved = currentItem.moveFocus(0, 1, true)) {
                        repaint = 112;
                    }
                    repaint |= currentItem.scrollLine(!moved, 1);
                    break;
                }
                // Mirror of the 5/-2034 case in the negative x direction.
                case -2033:
                case 2: {
                    if (scaled) {
                        if (n == 2) {
                            repaint = currentItem.scrollBy(n2, n, -currentItem.unscaleW(currentItem.viewWidth >>> 4), 0, array);
                            break;
                        }
                        repaint = currentItem.scrollBy(n2, n, -currentItem.unscaleW(currentItem.viewWidth >>> 2), 0, array);
                        break;
                    }
                    if (selecting) {
                        if (n == -2033) {
                            if (currentItem.contentWidth > currentItem.viewWidth) {
                                repaint = currentItem.moveFocus(-1, 0, true) ? 112 : 0;
                                break;
                            }
                            repaint = currentItem.moveFocus(0, -1, true) ? 112 : 0;
                            break;
                        }
                        repaint = currentItem.handleSelectionKey(n, n2, array);
                        break;
                    }
                    final boolean moved;
                    if (moved = currentItem.moveFocus(0, -1, true)) {
                        repaint = 112;
                    }
                    repaint |= currentItem.scrollLine(!moved, -1);
                    break;
                }
                case -2032:
                case 6:
                    // On a scaled page key 6 pans down by a sixteenth of the view height, while
                    // -2032 zooms one step with zoomStep(1) and repaints with 112 only when the
                    // zoom changed.
                    if (scaled) {
                        if (n == 6) {
                            repaint = currentItem.scrollBy(n2, n, 0, currentItem.unscaleW(currentItem.viewHeight >>> 4), array);
                            break;
                        }
                        repaint = currentItem.zoomStep(1) ? 112 : 0;
                        break;
                    }
                    if (selecting) {
                        if (n == -2032) {
                            repaint = currentItem.moveFocus(0, 1, true) ? 112 : 0;
                            break;
                        }
                        repaint = currentItem.handleSelectionKey(n, n2, array);
                        break;
                    }
                    // Unscaled and not selecting: the page's entries move focus forward and return
                    // the repaint flags.
                    repaint = currentItem.pageEntries.moveFocus(1, n2, array);
                    break;
                case -2031:
                case 1:
                    // Mirror of the 6/-2032 case: pans up, or zooms with zoomStep(-1).
                    if (scaled) {
                        if (n == 1) {
                            repaint = currentItem.scrollBy(n2, n, 0, -currentItem.unscaleW(currentItem.viewHeight >>> 4), array);
                            break;
                        }
                        repaint = currentItem.zoomStep(-1) ? 112 : 0;
                        break;
                    }
                    if (selecting) {
                        if (n == -2031) {
                            repaint = currentItem.moveFocus(0, -1, true) ? 112 : 0;
                            break;
                        }
                        repaint = currentItem.handleSelectionKey(n, n2, array);
                        break;
                    }
                    repaint = currentItem.pageEntries.moveFocus(-1, n2, array);
                    break;
                default:
                    // Direction or navigation keys not listed above clear the flag word so no
                    // later stage treats them as handled.
                    array[0] = 0;
                    break;
            }
            // Any scroll change invalidates the saved position, so restoreScroll will not jump
            // back to an older place.
            if (targetX != currentItem.offsetX || targetY != currentItem.offsetY) {
                clearSaved(currentItem);
            }
            // Applied even when repaint is 0.
            BrowserScreen2.getInstance().markDirty(repaint);
            // The right soft key (#331 while an editable field is focused) and the touch bar follow
            // the focus, where they are the tab's (a page's own, as the SMS form's, stay).
            if (input != (currentItem.hasInput() && currentItem.isInputActive())
                    && (this.isToolbarMode() || this.screen.getPopupItem(1) == this.leftCommand)) {
                this.screen.updateSoftKeys();
            }
        }
        // These are set for every key, command keys included, before pending repaints are
        // serviced.
        BrowserScreen2.inputDirty = true;
        BrowserScreen2.layoutDirty = true;
        BrowserScreen2.getInstance().serviceRepaints();
    }
    /**
     * Maps command key codes (-2001 to -2036 and -20106) and the soft keys -6, -7, -8, -11 and 8
     * to screen actions. Guarded codes use canPerform: false checks the current frame's page, true
     * the selected frameset page. htmlPage is dereferenced for -2028 and -2001, so it must be
     * non-null for those codes.
     */
    public final void dispatchCommand(final int n, final int n2, final HtmlPage htmlPage) {
        switch (n) {
            case -20106: {
                this.screen.runAction((byte)122);
                break;
            }
            case -2036: {
                this.screen.runAction((byte)23);
                break;
            }
            case -2030: {
                this.screen.runAction((byte)(-13));
                break;
            }
            case -2029: {
                this.screen.runAction((byte)(-12));
                break;
            }
            case -2028: {
                // With the bookmarks panel as the page's menu view, key 8 goes to that panel and
                // the screen action is not run.
                if (htmlPage.menuView instanceof BookmarkScreen) {
                    ((BookmarkScreen)htmlPage.menuView).onKey((byte)8);
                    return;
                }
                this.screen.runAction((byte)31);
                break;
            }
            case -2027: {
                if (this.canPerform(false)) {
                    this.screen.runAction((byte)62);
                }
                break;
            }
            case -2026: {
                if (this.canPerform(false)) {
                    this.screen.runAction((byte)61);
                    this.screen.repaint();
                }
                break;
            }
            case -2025: {
                this.screen.runAction((byte)120);
                break;
            }
            case -2024: {
                this.screen.runAction((byte)53);
                break;
            }
            case -2023: {
                this.screen.runAction((byte)45);
                break;
            }
            case -2022: {
                this.screen.runAction((byte)99);
                break;
            }
            case -2021: {
                this.screen.runAction((byte)33);
                break;
            }
            case -2020: {
                // The left command runs only when it is the screen's menu command or the popup's
                // own left command; anything else leaves -2020 without effect.
                if (this.leftCommand != this.screen.menuCommand && (this.popup == null || this.leftCommand != this.popup.leftCommand)) {
                    break;
                }
                this.executeCommand(this.leftCommand);
                break;
            }
            case -2019: {
                this.screen.runAction((byte)(-100));
                break;
            }
            case -2018: {
                this.screen.runAction((byte)124);
                break;
            }
            case -2017: {
                this.screen.runAction((byte)123);
                break;
            }
            case -2015: {
                if (this.canPerform(false)) {
                    this.screen.runAction((byte)89);
                }
                break;
            }
            case -2014: {
                if (this.canPerform(false)) {
                    this.screen.runAction((byte)44);
                }
                break;
            }
            case -2013: {
                this.screen.runAction((byte)5);
                break;
            }
            case -2012: {
                if (this.canPerform(false)) {
                    this.screen.runAction((byte)13);
                }
                break;
            }
            case -2011: {
                // Window switching (action 24) needs at least two screen entries; -8 below applies
                // the same rule.
                if (BrowserScreen2.getInstance().entries.size() < 2) {
                    break;
                }
                this.screen.runAction((byte)24);
                break;
            }
            case -2010: {
                // Action 21 is allowed only on a top-level tab.
                if (this.depth <= 0) {
                    this.screen.runAction((byte)21);
                }
                break;
            }
            case -2009: {
                this.screen.runAction((byte)22);
                break;
            }
            case -2008: {
                if (this.canPerform(false)) {
                    this.screen.runAction((byte)4);
                }
                break;
            }
            case -2007: {
                this.screen.runAction((byte)28);
                break;
            }
            case -2006: {
                this.screen.runAction((byte)2);
                break;
            }
            case -2005: {
                if (this.canPerform(true)) {
                    this.screen.runAction((byte)12);
                }
                break;
            }
            case -2004: {
                if (this.canPerform(true)) {
                    this.screen.runAction((byte)11);
                }
                break;
            }
            case -2003: {
                this.screen.runAction((byte)102);
                break;
            }
            case -2002: {
                if (this.canPerform(false)) {
                    this.screen.runAction((byte)14);
                }
                break;
            }
            case -2001: {
                // Home needs a top-level tab, an idle page and no transient view showing.
                if (this.depth <= 0 && !htmlPage.isBusy() && !BrowserScreen2.isTransientShowing()) {
                    this.goHome();
                }
                break;
            }
            case -11: {
                // -11 with n2 == 2 runs action 12 only while popup slot 3 holds the screen's clear
                // command.
                if (this.screen.getPopupItem(3) == this.screen.clearCommand && n2 == 2) {
                    this.screen.runAction((byte)12);
                }
                break;
            }
            case -8: {
                if (BrowserScreen2.getInstance().entries.size() < 2) {
                    break;
                }
                this.screen.runAction((byte)24);
                break;
            }
            case -7: {
                // Soft keys run whatever the screen currently has in popup slots 3 (-7), 1 (-6)
                // and 2 (key 8), through executeCommand's routing.
                this.executeCommand(this.screen.getPopupItem(3));
                break;
            }
            case -6: {
                this.executeCommand(this.screen.getPopupItem(1));
                break;
            }
            case 8: {
                this.executeCommand(this.screen.getPopupItem(2));
                break;
            }
            default:
                break;
        }
    }
    /**
     * Null is ignored. Routing order: a transient view takes the command through screen.onSoftKey,
     * then this tab's popup, then the parent tab's popup, then the page's attached menu view, and
     * only then this tab's handleCommand.
     */
    private void executeCommand(final Command2 command2) {
        if (command2 == null) {
            return;
        }
        final HtmlPage currentItem = this.getCurrentItem();
        if (BrowserScreen2.isTransientShowing()) {
            this.screen.onSoftKey(command2);
        }
        else if (this.popup != null) {
            this.popup.handleCommand(command2);
        }
        else if (this.parent != null && this.parent.popup != null) {
            this.parent.popup.handleCommand(command2);
        }
        else if (currentItem != null && currentItem.isMenuAttached()) {
            currentItem.menuView.handleCommand(command2);
        }
        else {
            this.handleCommand(command2);
        }
    }
    /**
     * SelectionController gets the command first, and anything it handles skips the rest. The screen is
     * repainted either way.
     */
    public final void handleCommand(final Command2 command2) {
        // Read before SelectionController runs so the menu-command branches use the menu that was
        // current when the key arrived.
        final Menu menu = this.getMenu();
        if (!SelectionController.getInstance().handleCommand(command2)) {
            if (menu != null && command2 == this.screen.menuCommand) {
                // On a keypad phone's top-level tab with no overlay, the menu command is forwarded
                // as screen key 0; in every other case the menu is opened here.
                if (this.depth == 0 && !BrowserScreen2.isOverlayShowing() && !Device.isTouchMode()) {
                    this.screen.handleKey(0);
                }
                else {
                    this.showMenu(menu);
                }
            }
            else if (command2 == this.screen.selectCommand) {
                // The select command only restores the bottom bar's default mode, and only when
                // its mode is 0.
                if (this.screen.bottomBar.mode == 0) {
                    this.screen.bottomBar.setMode(this.screen.bottomBar.defaultMode);
                }
            }
            else if (command2 == this.screen.openMenuCommand) {
                this.showMenu(menu);
            }
            else if (command2 == this.screen.cancelCommand) {
                // Cancel is replayed as screen key 2.
                this.screen.handleKey(2);
            }
            else if (command2 == this.screen.moreCommand) {
                this.showMenu(menu);
            }
            else if (command2 == this.screen.closeCommand) {
                this.screen.closeActivePage();
            }
            // The right (back) key of the quick-link form (NavLinkList), of the settings page
            // (BrowserScreen2.showMenu, and #430 when the tools menu opened it) and of the download
            // and page-save forms and of the clear-data page (#322) closes the page.
            else if (command2 == this.screen.quaternaryKey || command2 == this.screen.deleteCommand || command2 == this.screen.prevCommand || command2 == this.screen.dismissKey || command2 == this.screen.nextCommand) {
                this.screen.closeActivePage();
            }
            // The SMS form's right key (#322) goes back from it (as a sent form does, action 12);
            // its left key (#321) acts on the focused field or send button, as the fire key does.
            else if (command2 == this.screen.backCommand2) {
                this.screen.runAction((byte)12);
            }
            else if (command2 == this.screen.goBackCommand && !this.hasMenu()) {
                // With no menu shown, goBack activates the focused entry and repaints with the
                // flags that returns.
                this.screen.markDirty(this.getCurrentItem().pageEntries.activateFocused());
            }
            else if (command2 == this.screen.stopCommand) {
                this.resetCurrent();
            }
            else if (command2 == this.screen.submitCommand) {
                this.submitChoice(this.getCurrentItem());
            }
            else if (command2 == this.screen.extraCommand) {
                // Action 100 receives Byte.MIN_VALUE as its argument and the current page.
                this.screen.executeAction((byte)100, Byte.MIN_VALUE, this.getCurrentItem());
            }
            else if (command2 == this.screen.okCommand) {
                this.screen.closeActivePage();
            }
            else if (command2 == this.screen.cancelButton) {
                // Steps to the next frame in the screen's frame order.
                this.moveToItem(this.getSelectedItem(), 1);
            }
            else if (command2 == this.screen.searchHistoryCommand) {
                this.screen.destroyApp();
            }
            else if (command2 == this.screen.searchHistoryCommand) {
                this.screen.closeActivePage();
            }
            else if (command2 == InputQueue.getInstance().leftCommand) {
                // The input queue's left command runs action -126 with argument 8.
                this.screen.executeAction((byte)(-126), (byte)8, null);
            }
            else if (command2 == this.screen.reloadCommand) {
                this.refresh();
            }
            else if (command2 == this.screen.backButton2) {
                // applyForm results: -2 and -1 show alerts with strings 261 and 262 and keep the
                // page open, 0 closes it, and any other value does nothing. The home command below
                // applies the form in mode 1 with the same outcomes.
                switch (NavLinkList.getInstance().applyForm(this.getCurrentItem(), 0)) {
                    case -2: {
                        this.screen.showAlert(ResourceCache.getString(261), false);
                        break;
                    }
                    case -1: {
                        this.screen.showAlert(ResourceCache.getString(262), false);
                        break;
                    }
                    case 0: {
                        this.screen.closeActivePage();
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (command2 == this.screen.homeCommand) {
                switch (NavLinkList.getInstance().applyForm(this.getCurrentItem(), 1)) {
                    case -2: {
                        this.screen.showAlert(ResourceCache.getString(261), false);
                        break;
                    }
                    case -1: {
                        this.screen.showAlert(ResourceCache.getString(262), false);
                        break;
                    }
                    case 0: {
                        this.screen.closeActivePage();
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (command2 == this.screen.addCommand) {
                this.screen.runAction((byte)24);
            }
            else if (command2 == this.screen.linkCommand) {
                // d[0] holds form field names and d[1] the values at the same index. A listed name
                // with a non-empty value sets its clearOptions slot to true, and an empty value sets
                // it to false. Slots with no matching field keep their previous value; for
                // example, "ext:cookies" with a value sets slot 4.
                final String[][] d = this.getCurrentItem().pageEntries.collectAllNames();
                for (int i = 0; i < d[0].length; ++i) {
                    if ("ext:page_cache".equals(d[0][i])) {
                        Settings.clearOptions[0] = !d[1][i].equals("");
                    }
                    else if ("ext:input_history".equals(d[0][i])) {
                        Settings.clearOptions[1] = !d[1][i].equals("");
                    }
                    else if ("ext:access_history".equals(d[0][i])) {
                        Settings.clearOptions[2] = !d[1][i].equals("");
                    }
                    else if ("ext:access_flow_rate".equals(d[0][i])) {
                        Settings.clearOptions[3] = !d[1][i].equals("");
                    }
                    else if ("ext:cookies".equals(d[0][i])) {
                        Settings.clearOptions[4] = !d[1][i].equals("");
                    }
                    else if ("ext:form_password".equals(d[0][i])) {
                        Settings.clearOptions[5] = !d[1][i].equals("");
                    }
                    else if ("ext:clipboard_data".equals(d[0][i])) {
                        Settings.clearOptions[6] = !d[1][i].equals("");
                    }
                    else if ("ext:my_nav_data".equals(d[0][i])) {
                        Settings.clearOptions[7] = !d[1][i].equals("");
                    }
                    else if ("ext:system_data".equals(d[0][i])) {
                        Settings.clearOptions[8] = !d[1][i].equals("");
                    }
                }
                // The whole options array is passed on after the loop, then the page is closed.
                BrowserScreen2.getInstance().applyRefreshFlags(Settings.clearOptions);
                this.screen.closeActivePage();
            }
            else if (command2 == this.screen.doneCommand) {
                this.screen.closeActivePage();
            }
            else if (command2 == this.screen.resetCommand) {
                // The page is closed before the settings are reset.
                this.screen.closeActivePage();
                BrowserScreen2.getInstance().resetSettings();
            }
            else {
                // Any other command whose id is neither -1 nor -128 is run as a screen action with
                // that id.
                if (command2.commandId != -1 && command2.commandId != -128) {
                    this.screen.runAction((byte)command2.commandId);
                }
            }
        }
        // Repaints after every command, including those SelectionController handled.
        BrowserScreen2.getInstance().repaint();
    }
    /**
     * Leaves alternate mode by toggling scaling, then asks for a redraw; nothing is loaded again.
     */
    public final void refresh() {
        final HtmlPage currentItem;
        if ((currentItem = this.getCurrentItem()).isAltMode()) {
            currentItem.toggleScaling();
        }
        this.notifyRedraw();
    }
    public final void goHome() {
        this.screen.runAction((byte)1);
    }
    /**
     * Steps n positions through the screen's frameOrder from the current frame, wrapping around:
     * with an order of length 5, position 4 and n = 1 give (4 + 1 + 5) % 5 = 0. A landing value
     * beyond the last frame is replaced by frameOrder[i - n * (size - 1)], and if the current
     * frame is not found frame 0 is chosen. page.frames must be non-null.
     */
    public final void moveToItem(final HtmlPage htmlPage, final int n) {
        final HtmlPage page = htmlPage == null ? this.getSelectedItem() : htmlPage;
        byte b = 0;
        for (int length = this.screen.frameOrder.length, size = page.frames.size(), i = 0; i < length; ++i) {
            if (this.screen.frameOrder[i] == page.frameIndex) {
                if ((b = this.screen.frameOrder[(i + n + length) % length]) > size - 1) {
                    b = this.screen.frameOrder[i - n * (size - 1)];
                }
                break;
            }
        }
        this.selectAndRefresh(page, b);
        this.notifyRedraw();
    }
    /**
     * Shows the frame, opens its first pending URL if it has one, then refreshes the soft keys.
     */
    public final void selectAndRefresh(final HtmlPage htmlPage, final int frameIndex) {
        this.setSelectedIndex(htmlPage, frameIndex);
        this.openPendingUrl(this.getCurrentItem());
        this.screen.updateSoftKeys();
    }
    /**
     * A null page, a page without frames or an index past the last frame is ignored.
     */
    public final void setSelectedIndex(final HtmlPage htmlPage, final int frameIndex) {
        if (htmlPage == null || htmlPage.frames == null || frameIndex > htmlPage.frames.size() - 1) {
            return;
        }
        htmlPage.frameIndex = (byte)frameIndex;
        // The next layout gives the frame shown the content area's height (a frame's page is made
        // at the screen's, so its last rows would lie under the soft keys).
        this.screen.refreshLayout();
        final byte firstVisible;
        // With more than five frames on a scrollable bar, firstVisibleFrame is moved so the chosen
        // frame falls within the five cells painted. If the chosen frame lies before the first
        // visible one it becomes first; if it lies more than four positions after it, the frame
        // four positions before it becomes first, so a frame at position 7 with the first at 1
        // makes position 3 first.
        if ((firstVisible = htmlPage.firstVisibleFrame) >= 0 && htmlPage.isFrameBarScrollable() && htmlPage.frames.size() > 5) {
            final int length = this.screen.frameOrder.length;
            int i = 0;
            int n = -1;
            int n2 = -1;
            while (i < length) {
                if (this.screen.frameOrder[i] == frameIndex) {
                    n2 = i;
                }
                else if (this.screen.frameOrder[i] == firstVisible) {
                    n = i;
                }
                if (n != -1 && n2 != -1) {
                    break;
                }
                ++i;
            }
            if (n2 < n) {
                htmlPage.firstVisibleFrame = this.screen.frameOrder[n2];
            }
            else if (n2 - 4 > n) {
                htmlPage.firstVisibleFrame = this.screen.frameOrder[n2 - 4];
            }
        }
        // Flag 32 makes paint redraw the frame bar.
        this.screen.markDirty(32);
        // While the frame bar has focus, the newly shown frame's page starts with no focused
        // element.
        if (htmlPage.frameBarFocus == 1) {
            final HtmlPage currentItem;
            (currentItem = (HtmlPage)((Object[])htmlPage.frames.elementAt(htmlPage.frameIndex))[2]).selectedNode = null;
            currentItem.selectionBase = -1;
        }
    }
    /**
     * Navigates the owning tab (attrs, or the screen's current tab when that is null) to the first
     * pending URL with the prefix "t:slp:", and returns true when it did so. The URL stays in
     * pendingUrls.
     */
    public final boolean openPendingUrl(final HtmlPage htmlPage) {
        final HtmlPage currentItem = htmlPage == null ? this.getCurrentItem() : htmlPage;
        BookmarkScreen.openFrom(htmlPage);
        if (currentItem.pendingUrls == null || currentItem.pendingUrls.size() == 0) {
            return false;
        }
        final String s = (String)currentItem.pendingUrls.elementAt(0);
        BrowserTab browserTab;
        if (currentItem.attrs == null) {
            browserTab = this.screen.currentPage();
        }
        else {
            browserTab = currentItem.attrs;
        }
        this.screen.navigate("t:slp:" + s, 0, 0, browserTab);
        return true;
    }
    /**
     * true checks the selected frameset page, false the current frame's page. Either way the tab
     * must be top-level, neither tab nor page busy, and no transient view showing.
     */
    private boolean canPerform(final boolean b) {
        final HtmlPage htmlPage = b ? this.getSelectedItem() : this.getCurrentItem();
        return this.depth <= 0 && !this.isBusy() && !htmlPage.isBusy() && !BrowserScreen2.isTransientShowing();
    }
    public final boolean canInteract() {
        return this.canPerform(false);
    }
    /**
     * Entry type 52 runs action 2 and type 61 action 5; exceptions are swallowed. Always returns
     * 0, so executeItem requests no repaint for these types.
     */
    private static int handleProtocol(final byte[] array) {
        try {
            if (array[0] == 52) {
                BrowserScreen2.getInstance().runAction((byte)2);
            }
            else if (array[0] == 61) {
                BrowserScreen2.getInstance().runAction((byte)5);
            }
        }
        catch (Exception ex) {}
        return 0;
    }
    public final boolean hasText(final String s) {
        return this.getCurrentItem().containsText(s);
    }
    public final void setText(final String s) {
        // Replaces the current page's text buffer with the characters of s; s must be non-null.
        this.getCurrentItem().setChars(s.toCharArray());
    }
    /**
     * Draws the main menu only while it is shown, using the UI font, with graphics state saved and
     * restored around it.
     */
    public final void paintMenu(final Graphics2 graphics2) {
        final Menu menu;
        if ((menu = this.getMenu()) != null && menu.shown) {
            graphics2.save();
            graphics2.setFont(BrowserScreen2.uiFont);
            menu.paint(graphics2);
            graphics2.restore();
            graphics2.popClip();
        }
    }
    public final void paintSecondaryMenu(final Graphics2 graphics2) {
        if (this.popupMenu != null && this.popupMenu.shown) {
            graphics2.save();
            graphics2.setFont(BrowserScreen2.uiFont);
            this.popupMenu.paint(graphics2);
            graphics2.restore();
        }
    }
    /**
     * Only the tab the screen currently shows marks itself dirty; after destroy screen is null and
     * the call does nothing.
     */
    public final void notifyRedraw() {
        if (this.screen != null && this.screen.currentPage() == this) {
            this.screen.markDirty(2359418);
        }
    }
    /**
     * n holds dirty flags: 32 redraws the frame bar, and 256, 2048 or 64 redraw the page area.
     * Everything is clipped to the tab rectangle and drawn relative to its origin; the title
     * progress bar and status text follow in the caller's coordinates. Always returns true.
     */
    public final boolean paint(final Graphics2 graphics2, final int n) {
        graphics2.pushClip();
        graphics2.clipRect(this.originX, this.originY, this.extentX, this.extentY);
        // The incoming origin is saved so the translation below can be undone before the title and
        // status are drawn.
        final int offsetX = graphics2.originX;
        final int offsetY = graphics2.originY;
        graphics2.translate(this.originX, this.originY);
        if (this.tabBarMode == 0) {
            BrowserScreen2.drawHeader(graphics2, this.tabBarWidth, this.tabBarHeight, this.getCurrentItem().getTitle());
        }
        final HtmlPage selectedItem;
        if (StringUtil.hasFlag(n, 32) && (selectedItem = this.getSelectedItem()) != null && selectedItem.hasFrames()) {
            graphics2.save();
            graphics2.pushClip();
            // The frame bar gets its own clip and origin, restored in the finally block even if
            // drawing throws.
            graphics2.clipRect(0, this.frameBarY, this.frameBarWidth, this.frameBarHeight);
            final int barOffsetX = graphics2.originX;
            final int barOffsetY = graphics2.originY;
            graphics2.translate(0, this.frameBarY);
            try {
                final short top = this.frameBarY;
                final short width = this.frameBarWidth;
                final short height = this.frameBarHeight;
                // A bar of zero width or height draws nothing.
                if (width != 0 && height != 0) {
                    // The frame bar background is built once into icons[9] and rebuilt only
                    // when missing or when the bar height changes.
                    if (this.screen.icons[9] == null || this.screen.icons[9].getHeight() != height) {
                        final int[] colors = Settings.colors;
                        final int[] lineColors = Settings.colors;
                        final Image topImage = ResourceCache.getImage(11);
                        final Image bottomImage = ResourceCache.getImage(12);
                        // The inner maximum is at least eight times the screen width, so the
                        // result always equals the screen width; on a 240-pixel screen the inner
                        // value is at least 1920 and min gives 240.
                        final int min = Math.min(Math.max(Math.max(topImage.getWidth(), bottomImage.getWidth()), BrowserScreen2.getInstance().getWidth() << 3), BrowserScreen2.getInstance().getWidth());
                        final Image background = Image.createImage(min, height);
                        final Graphics2 graphics3 = new Graphics2(background.getGraphics());
                        graphics3.fillGradient(colors, 0, 0, min, height, 67, 10);
                        if (lineColors != null) {
                            // Two lines at the bottom of the background, taken from colors 77 and
                            // 78.
                            for (int i = 0; i < 2; ++i) {
                                graphics3.setColor(lineColors[i + 77]);
                                graphics3.drawLine(0, height - 2 + i, min, height - 2 + i);
                            }
                        }
                        if (topImage != null) {
                            // Anchor 20 is TOP|LEFT in MIDP Graphics; the top image is tiled along
                            // the full width.
                            for (int tileWidth = topImage.getWidth(), x = 0; x < min; x += tileWidth) {
                                graphics3.drawImage(topImage, x, 0, 20);
                            }
                        }
                        if (bottomImage != null) {
                            for (int tileHeight = bottomImage.getHeight(), tileWidth = bottomImage.getWidth(), x = 0; x < min; x += tileWidth) {
                                graphics3.drawImage(bottomImage, x, height - tileHeight, 20);
                            }
                        }
                        this.screen.icons[9] = background;
                    }
                    if (this.screen.icons[9] != null) {
                        // The cached background is tiled across the bar, so a bar wider than the
                        // image still fills.
                        for (int tileWidth = this.screen.icons[9].getWidth(), x = 0; x < width; x += tileWidth) {
                            graphics2.drawImage(this.screen.icons[9], x, top, 20);
                        }
                    }
                    // Twelve pixels are reserved at each end for the arrows, and the rest is split
                    // into five cells with the remainder going to the centre cell. For width 240:
                    // 216 pixels, cells of 43 and a centre cell of 44.
                    final int iconTop = top + 2;
                    final int barWidth = width - 24;
                    final int iconHeight = height - 3;
                    final int cellWidth = barWidth / 5;
                    final int centerCellWidth = cellWidth + barWidth % 5;
                    final Image tabImage;
                    // Tab image 14 is used while the frame bar has focus, 13 otherwise.
                    if ((tabImage = ResourceCache.getImage((selectedItem.frameBarFocus == 1) ? 14 : 13)) != null) {
                        final int tabWidth = tabImage.getWidth();
                        final int tabHeight = tabImage.getHeight();
                        int frameCount = 0;
                        if (selectedItem.frames != null) {
                            frameCount = selectedItem.frames.size();
                            int x = 12;
                            int frame = selectedItem.firstVisibleFrame;
                            for (int cell = 0; cell < 5; ++cell) {
                                final int cw = (2 == cell) ? centerCellWidth : cellWidth;
                                final int tw = Math.min(tabWidth, cw);
                                final int tx = x + (cw - tw >> 1);
                                // The selected frame's cell gets a tab. With image tabs the left
                                // half is drawn left-anchored and the right half right-anchored
                                // (anchor 24 is TOP|RIGHT), so the image stretches to the cell's
                                // tab width tw; otherwise a filled rectangle with two vertical
                                // edge lines on each side is drawn.
                                if (selectedItem.frameIndex == frame) {
                                    final int ty = top + height - tabHeight - 1;
                                    graphics2.pushClip();
                                    if (Device.useImageTabs()) {
                                        graphics2.clipRect(tx, top, tw >> 1, height);
                                        graphics2.drawImage(tabImage, tx, ty, 20);
                                        graphics2.clipRect(tx + (tw >> 1), top, tw + 1 >> 1, height);
                                        graphics2.drawImage(tabImage, tx + tw - 1, ty, 24);
                                    }
                                    else {
                                        graphics2.clipRect(tx, top + 1, tw, height - 2);
                                        graphics2.setColor((selectedItem.frameBarFocus == 1) ? Settings.colors[65] : Settings.colors[64]);
                                        graphics2.fillRect(tx, top, tw, height);
                                        graphics2.setColor(Settings.colors[62]);
                                        graphics2.drawLine(tx, top, tx, top + height - 1);
                                        graphics2.drawLine(tx + tw - 1, top, tx + tw - 1, top + height - 1);
                                        graphics2.setColor(Settings.colors[63]);
                                        graphics2.drawLine(tx + 1, top, tx + 1, top + height - 1);
                                        graphics2.drawLine(tx + tw - 2, top, tx + tw - 2, top + height - 1);
                                    }
                                    graphics2.popClip();
                                }
                                // Frame entries are Object[] with the key string in slot 0 and a
                                // default icon in slot 1; an icon in screen.frameIcons under the
                                // same key takes precedence. The icon is centred in its cell.
                                if (frame < frameCount) {
                                    final Object[] array;
                                    final String s = (String)(array = (Object[])selectedItem.frames.elementAt(frame))[0];
                                    final Image icon = (Image)((this.screen.frameIcons != null && this.screen.frameIcons.containsKey(s)) ? this.screen.frameIcons.get(s) : array[1]);
                                    final int iconH = (icon != null) ? icon.getHeight() : 0;
                                    final int iconW = (icon != null) ? icon.getWidth() : 0;
                                    final int iy = iconTop + (Math.max(iconHeight - iconH, 0) >> 1);
                                    final int ix = x + (Math.max(cw - iconW, 0) >> 1);
                                    if (icon != null) {
                                        graphics2.drawImage(icon, ix, iy, 20);
                                    }
                                }
                                x += ((2 == cell) ? centerCellWidth : cellWidth);
                                // Odd frames step down by two until frame 1, which steps to 0, and
                                // even frames step up by two, so starting at 5 the cells show 5,
                                // 3, 1, 0, 2.
                                frame = (((frame & 0x1) == 0x1 && frame != 1) ? (frame - 2) : ((frame == 1) ? 0 : (frame + 2)));
                            }
                        }
                        // More than five frames adds scroll arrows at both ends of the bar.
                        if (frameCount > 5) {
                            graphics2.setColor(Settings.colors[66]);
                            final int arrowY = top + (height >> 1);
                            final int arrowX = width - 4;
                            graphics2.fillTriangle(4, arrowY, 8, arrowY - 4, 8, arrowY + 4);
                            graphics2.fillTriangle(arrowX, arrowY, arrowX - 4, arrowY - 4, arrowX - 4, arrowY + 4);
                        }
                    }
                    graphics2.drawOverlay(BrowserScreen2.getInstance().getStatusIcon(), 0, top, width, height, 20);
                    BrowserScreen2.getInstance().paintBackground(graphics2, 0, top, width, height);
                }
            }
            catch (Exception ex) {}
            finally {
                // Restores origin, clip and graphics state even when an exception was swallowed,
                // so the page area below still paints correctly.
                graphics2.setOrigin(barOffsetX, barOffsetY);
                graphics2.popClip();
                graphics2.restore();
            }
        }
        this.contentPainted = false;
        if (StringUtil.hasFlag(n, 256) || StringUtil.hasFlag(n, 2048) || StringUtil.hasFlag(n, 64)) {
            this.contentPainted = true;
            final HtmlPage htmlPage = this.getCurrentItem();
            try {
                graphics2.pushClip();
                graphics2.clipRect(0, this.contentY, this.contentWidth, this.contentHeight);
                final int contentOffsetX = graphics2.originX;
                final int contentOffsetY = graphics2.originY;
                graphics2.translate(0, this.contentY);
                // Buffered painting needs a top-level tab, device support and no active
                // SelectionController. The result is also stored in the static
                // BrowserScreen2.bufferedPaint, which collectHits may switch on later in this
                // call.
                final boolean buffered = BrowserScreen2.bufferedPaint = (!this.isNested() && Device.supportsBuffer() && !SelectionController.getInstance().isActive());
                // Zoom animation and scroll easing run before the dirty regions are computed, so
                // the regions use this frame's view position.
                animateZoom(htmlPage);
                this.updateScroll(htmlPage);
                collectRegions(htmlPage, this.screen.history, n);
                if (buffered) {
                    this.paintItems(graphics2, htmlPage, this.screen.history);
                }
                else {
                    // Unbuffered painting on a top-level tab drops the page buffers, so the next
                    // buffered paint rebuilds them from scratch.
                    if (this.screen.icons[16] != null && !this.isNested()) {
                        this.screen.icons[16] = null;
                        this.screen.icons[17] = null;
                    }
                    // Overlay and cursor hit checks are skipped for flags 64 and 2048.
                    if (!StringUtil.hasFlag(n, 64) && !StringUtil.hasFlag(n, 2048)) {
                        collectHits(htmlPage, this.screen.history);
                    }
                    htmlPage.paint(graphics2, this.screen.history);
                }
                htmlPage.paintFrame(graphics2, n);
                // The cursor is drawn for flag 64 or whenever bufferedPaint is set, including when
                // collectHits set it.
                if (StringUtil.hasFlag(n, 64) || BrowserScreen2.bufferedPaint) {
                    htmlPage.paintCursor(graphics2);
                }
                if (this.buttonGroup != null) {
                    this.buttonGroup.paint(graphics2);
                }
                graphics2.setOrigin(contentOffsetX, contentOffsetY);
                graphics2.popClip();
            }
            catch (Throwable t) {}
            finally {
                // While the view is still catching up with the target offset, or a zoom is
                // animating, another frame is requested with flag 112; a zoom also bumps
                // pageOffset so paintItems treats the buffer as stale.
                if (htmlPage != null && (htmlPage.viewY != htmlPage.offsetY || htmlPage.viewX != htmlPage.offsetX) && Settings.animations) {
                    this.screen.markDirty(112);
                }
                if (htmlPage != null && htmlPage.scrollDir != 0 && Settings.animations) {
                    ++htmlPage.pageOffset;
                    this.screen.markDirty(112);
                }
                ImageLoader.wake();
            }
        }
        // Back to the caller's origin; the clip stays the tab rectangle until the final popClip.
        graphics2.setOrigin(offsetX, offsetY);
        this.paintTitle(graphics2);
        this.paintStatusBar(graphics2);
        graphics2.popClip();
        return true;
    }
    /**
     * Draws a box with the status text only when the tab is busy, a pending task exists and
     * statusText is not empty. The box is right-aligned 5 pixels inside the tab, just below the
     * progress bar: text 60 pixels wide gives a width of 66 and x = 240 - 66 - 5 = 169 for a
     * 240-pixel tab.
     */
    private void paintStatusBar(final Graphics2 graphics2) {
        if (this.isBusy()) {
            final byte font;
            final int height = StringUtil.fontHeight(font = StringUtil.makeFont(0, 0));
            final int y = this.screen.progressBar.bounds[1] + this.screen.progressBar.bounds[3] + 1;
            String s = null;
            int width = 0;
            if (this.pendingTask != null) {
                s = this.statusText;
                width = StringUtil.stringWidth(font, s) + 6;
            }
            if (StringUtil.isEmpty(s)) {
                return;
            }
            final int x = this.extentX - width - 5;
            final int background = Settings.isNightMode() ? 4813332 : 7979292;
            final int foreground = Settings.isNightMode() ? 12698049 : 16777215;
            graphics2.setColor(background);
            graphics2.fillRect(x, y, width, height - 1);
            graphics2.setColor(background);
            graphics2.drawRoundRect(x - 1, y - 1, width + 2, height + 1, 0);
            graphics2.setColor(foreground);
            graphics2.setFont(font);
            graphics2.drawText(s, x, y, width, height, 2, 2);
        }
    }
    /**
     * The progress bar's y adds up the bars above the page: the screen's tab bar unless
     * displayMode is 2, this tab's header unless tabBarMode is 2, and the address bar when its
     * mode is 0.
     */
    private void paintTitle(final Graphics2 graphics2) {
        if (this.isBusy()) {
            final ProgressBar progressBar = this.screen.progressBar;
            int y = ((this.screen.displayMode != 2) ? this.screen.tabBarHeight : (short)0) + ((this.tabBarMode != 2) ? this.tabBarHeight : (short)0);
            if (this.screen.addressBar != null && this.screen.addressBar.mode == 0) {
                y += this.screen.addressBar.getHeight();
            }
            progressBar.setY(y);
            progressBar.percent = this.progress;
            progressBar.color = Settings.colors[18];
            progressBar.paint(graphics2);
        }
    }
    /**
     * baseY follows pageScrollY on every frame. A scaled page stops there, with no easing or
     * fling, and a fling takes precedence over easing for unscaled pages.
     */
    private void updateScroll(final HtmlPage htmlPage) {
        if (htmlPage.isScaled()) {
            htmlPage.baseY = htmlPage.pageScrollY;
            return;
        }
        htmlPage.baseY = htmlPage.pageScrollY;
        // kinetic scrolling after a fling gesture
        if (flingState == 1) {
            // Elapsed time since the previous frame drives both fling axes; each axis that still
            // moved snaps the eased view to its offset.
            final int elapsed = (int)(System.currentTimeMillis() - BrowserScreen2.lastFrameTime);
            BrowserScreen2.lastFrameTime = System.currentTimeMillis();
            if (applyFling(htmlPage, 0, elapsed)) {
                htmlPage.viewX = htmlPage.offsetX;
            }
            if (applyFling(htmlPage, 1, elapsed)) {
                htmlPage.viewY = htmlPage.offsetY;
            }
            this.screen.markDirty(112);
            return;
        }
        // Remaining distance between where the view is drawn (viewX, viewY) and where it should be
        // (offsetX, offsetY), split into magnitude and sign.
        final int dy = htmlPage.offsetY - htmlPage.viewY;
        final int dx = htmlPage.offsetX - htmlPage.viewX;
        final int signY = (dy < 0) ? -1 : 1;
        final int signX = (dx < 0) ? -1 : 1;
        final short viewHeight = htmlPage.viewHeight;
        final short viewWidth = htmlPage.viewWidth;
        final int absY = Math.abs(dy);
        final int absX = Math.abs(dx);
        int threshold = 6;
        // With a selection, the threshold grows to the larger of 6 and the cursor-to-anchor
        // distances, plus 2: a cursor 10 pixels from its anchor gives 12.
        if (htmlPage.hasSelection()) {
            threshold = Math.max(Math.max(6, Math.abs(htmlPage.cursorX - htmlPage.anchorX)), Math.abs(htmlPage.cursorY - htmlPage.anchorY));
            threshold += 2;
        }
        // Each frame covers half the remaining distance, plus another quarter when paintTime
        // exceeds 100, but at least the threshold. Eased steps only happen when the distance
        // exceeds the threshold, so a step never overshoots. For example, 100 px moves 50 at
        // paintTime 50 and 75 at paintTime 150.
        final int stepY = Math.max((absY >> 1) + ((this.screen.paintTime > 100) ? (absY >> 2) : 0), threshold);
        final int stepX = Math.max((absX >> 1) + ((this.screen.paintTime > 100) ? (absX >> 2) : 0), threshold);
        // The jump is immediate when a SelectionController is active, scrollStyle is 1, animations are
        // off, the distance is within the threshold, or paintTime is above 200 with the distance
        // at most half the view.
        if (!SelectionController.getInstance().isActive() && Settings.keyboardLayout != 1 && Settings.animations && Math.abs(absY) > threshold && (this.screen.paintTime <= 200 || Math.abs(absY) > viewHeight >> 1)) {
            htmlPage.viewY = htmlPage.viewY + stepY * signY;
        }
        else {
            htmlPage.viewY = htmlPage.offsetY;
        }
        if (!SelectionController.getInstance().isActive() && Settings.keyboardLayout != 1 && Settings.animations && Math.abs(absX) > threshold && (this.screen.paintTime <= 200 || Math.abs(absX) > viewWidth >> 1)) {
            htmlPage.viewX = (short)(htmlPage.viewX + stepX * signX);
        }
        else {
            htmlPage.viewX = htmlPage.offsetX;
        }
    }
    /**
     * Animates zoomLevel toward 255 (scrollDir 1) or back toward the fit level 256 * viewWidth /
     * contentWidth, in steps of a third of the gap: for a 240-wide view of 960-wide content the
     * level is 64 and the step 63, so zoomLevel goes 64, 127, 190, 253 and then finishes.
     * Finishing resets pageScrollY to pageScrollBase, zoomOffset and scrollDir to 0, and zoomLevel
     * to the fit level.
     */
    private static void animateZoom(final HtmlPage htmlPage) {
        if (htmlPage.scrollDir != 0) {
            final short level = (short)(256 * htmlPage.viewWidth / htmlPage.contentWidth);
            if (Settings.animations) {
                final int step = (255 - level) / 3;
                if (htmlPage.scrollDir == 1) {
                    if (255 - htmlPage.zoomLevel <= step) {
                        htmlPage.pageScrollY = htmlPage.pageScrollBase;
                        htmlPage.zoomLevel = (short)level;
                        htmlPage.scrollDir = 0;
                        htmlPage.zoomOffset = 0;
                        return;
                    }
                    // pageScrollY moves a third of the way between base and viewY; zoomOffset
                    // scales viewX by that progress, and both divisors are at least 1, so equal
                    // positions cannot divide by zero.
                    htmlPage.pageScrollY += (htmlPage.viewY - htmlPage.pageScrollBase) / 3;
                    htmlPage.zoomOffset = (short)(htmlPage.viewX * Math.max(1, htmlPage.pageScrollY - htmlPage.pageScrollBase) / Math.max(1, htmlPage.viewY - htmlPage.pageScrollBase));
                    htmlPage.zoomLevel = (short)(htmlPage.zoomLevel + step);
                }
                else {
                    // Zooming out starts by jumping to full level 255 at viewY, then steps down
                    // like the zoom-in branch.
                    if (htmlPage.zoomLevel == level) {
                        htmlPage.zoomLevel = 255;
                        htmlPage.pageScrollY = htmlPage.viewY;
                    }
                    if (htmlPage.zoomLevel - level <= step) {
                        htmlPage.pageScrollY = htmlPage.pageScrollBase;
                        htmlPage.zoomLevel = (short)level;
                        htmlPage.scrollDir = 0;
                        htmlPage.zoomOffset = 0;
                        return;
                    }
                    htmlPage.pageScrollY -= (htmlPage.viewY - htmlPage.pageScrollBase) / 3;
                    htmlPage.zoomOffset = (short)(htmlPage.viewX * Math.max(1, htmlPage.pageScrollY - htmlPage.pageScrollBase) / Math.max(1, htmlPage.viewY - htmlPage.pageScrollBase));
                    htmlPage.zoomLevel = (short)(htmlPage.zoomLevel - step);
                }
                return;
            }
            // With animations off the zoom ends at once with scrollDir 0.
            htmlPage.scrollDir = (byte)level;
            htmlPage.scrollDir = 0;
        }
    }
    /**
     * On the unbuffered path, checks the dirty regions and the selected element's boxes against
     * overlayRect and cursorRect. A region failing StringUtil.intersects with the overlay adds
     * overlayRect; one passing it with the cursor adds cursorRect. Either addition sets
     * bufferedPaint, which makes paint draw the cursor. The scan stops once both are found.
     */
    private static void collectHits(final HtmlPage htmlPage, final Vector vector) {
        boolean b = false;
        boolean b2 = false;
        // Works on a copy so the focused element's boxes are tested without being added to the
        // caller's region list.
        final Vector vector2 = new Vector();
        StringUtil.copyRegions(vector, vector2);
        final Vector bounds;
        if ((bounds = htmlPage.collectRuns(htmlPage.selectedNode, htmlPage.selectionBase)) != null) {
            for (int size = bounds.size(), i = 0; i < size; ++i) {
                vector2.addElement(((Object[])bounds.elementAt(i))[1]);
            }
        }
        for (int size2 = vector2.size(), j = 0; j < size2 && (!b || !b2); ++j) {
            final int[] array;
            if ((array = (int[])vector2.elementAt(j)) != null) {
                if (BrowserScreen2.overlayRect != null && !b && !StringUtil.intersects(array[0], array[1], array[2], array[3], BrowserScreen2.overlayRect[0], BrowserScreen2.overlayRect[1], BrowserScreen2.overlayRect[2], BrowserScreen2.overlayRect[3])) {
                    b = true;
                }
                if (BrowserScreen2.cursorRect != null && !b2 && StringUtil.intersects(array[0], array[1], array[2], array[3], BrowserScreen2.cursorRect[0], BrowserScreen2.cursorRect[1], BrowserScreen2.cursorRect[2], BrowserScreen2.cursorRect[3])) {
                    b2 = true;
                }
            }
        }
        if (b) {
            vector.addElement(BrowserScreen2.overlayRect);
        }
        if (b2) {
            vector.addElement(BrowserScreen2.cursorRect);
        }
        if (b || b2) {
            BrowserScreen2.bufferedPaint = true;
        }
    }
    /**
     * One deceleration step of a fling on axis n (0 for x, 1 for y), using the shared
     * StringUtil.velocityX and StringUtil.velocityY over n2 elapsed milliseconds. Returns true when that axis
     * still had velocity and was stepped. flingState is cleared once both velocities are zero.
     */
    private static boolean applyFling(final HtmlPage htmlPage, final int n, int n2) {
        final int[] velocity = { StringUtil.velocityX, StringUtil.velocityY };
        if (n2 == 0) {
            // A zero elapsed time is treated as 15 ms.
            n2 = 15;
        }
        if (velocity[n] != 0) {
            final boolean positive = velocity[n] > 0;
            int friction = 1;
            // Speeds above 2500 are clamped to 2500 and decelerate three times faster.
            if (Math.abs(velocity[n]) > 2500) {
                velocity[n] = 2500 * ((velocity[n] > 0) ? 1 : -1);
                friction = 3;
            }
            // Friction removes friction * n2 from the speed, and the step is minus the average
            // speed times the time: v = 1000 with n2 = 20 gives next 980 and delta -(1980 * 20) /
            // 2000 = -19.
            int next = velocity[n] + friction * (positive ? -1 : 1) * n2;
            int delta;
            // When the speed crosses zero the last step is next squared over 2,000,000 times
            // friction, at least one pixel, and the axis stops.
            if ((positive && next < 0) || (!positive && next > 0)) {
                if ((delta = next * next / (friction * 1000000 << 1)) == 0) {
                    delta = (positive ? -1 : 1);
                }
                next = 0;
            }
            else if ((delta = -(velocity[n] + next) * n2 / 2000) == 0) {
                delta = (positive ? -1 : 1);
                velocity[n] = -2000 / n2 - next;
            }
            // When the page cannot scroll any further on this axis its velocity is set to zero.
            if (!htmlPage.scrollBy((n == 0) ? delta : 0, (n == 1) ? delta : 0)) {
                next = 0;
            }
            if (n == 0) {
                StringUtil.velocityX = next;
            }
            else {
                StringUtil.velocityY = next;
            }
            return true;
        }
        if (StringUtil.velocityX == 0 && StringUtil.velocityY == 0) {
            flingState = 0;
        }
        return false;
    }
    /**
     * Adds to vector the page areas to repaint for flags n. With flag 112, or for a scaled page,
     * that is the whole visible window. Otherwise it is the SelectionController's regions when one is
     * active, or the selection and, with flag 256, each box of the focused element.
     */
    private static void collectRegions(final HtmlPage htmlPage, final Vector vector, final int n) {
        final boolean scaled = htmlPage.isScaled();
        int margin = 0;
        if (scaled) {
            if (StringUtil.hasFlag(n, 112)) {
                vector.addElement(new int[] { htmlPage.zoomOffset, htmlPage.baseY, htmlPage.unscaleW(htmlPage.viewWidth), htmlPage.unscaleH(htmlPage.viewHeight) });
            }
            else {
                vector.addElement(new int[] { htmlPage.viewX, htmlPage.viewY, htmlPage.viewWidth, htmlPage.viewHeight });
            }
        }
        else if (StringUtil.hasFlag(n, 112)) {
            vector.addElement(new int[] { htmlPage.viewX, htmlPage.viewY, htmlPage.viewWidth, htmlPage.viewHeight });
        }
        else if (SelectionController.getInstance().isActive()) {
            SelectionController.getInstance().collectDirtyRects(vector);
        }
        else {
            if (htmlPage.hasSelection()) {
                vector.addElement(htmlPage.getSelectionBounds());
            }
            if (StringUtil.hasFlag(n, 256)) {
                final LayoutNode focusNode = htmlPage.selectedNode;
                final int focusIndex = htmlPage.focusIndex;
                int count;
                if (focusNode != null && focusIndex >= 0 && focusIndex < focusNode.childCount) {
                    final Vector bounds;
                    if ((bounds = htmlPage.collectRuns(focusNode, focusIndex)) != null && bounds.size() > 0) {
                        final int size = bounds.size();
                        for (int i = 0; i < size; ++i) {
                            vector.addElement((int[])((Object[])bounds.elementAt(i))[1]);
                        }
                        count = size;
                    }
                    else {
                        count = 0;
                    }
                }
                else {
                    count = 0;
                }
                // The margin is 3 pixels when the focused element spans several boxes and 2
                // otherwise.
                margin = ((count > 1) ? 3 : 2);
            }
        }
        // The margin is applied to every region in the vector, including any already queued there
        // by earlier calls: with margin 2, [10, 20, 100, 30] becomes [8, 18, 104, 34]. Scaled
        // pages and flag 112 get no margin.
        for (int size2 = vector.size(), j = 0; j < size2; ++j) {
            final int[] array = (int[])vector.elementAt(j);
            if (!htmlPage.isScaled() && !StringUtil.hasFlag(n, 112)) {
                array[0] -= margin;
                array[1] -= margin;
                array[2] += margin << 1;
                array[3] += margin << 1;
            }
        }
    }
    /**
     * Buffered paint draws each dirty region into the off-screen page image icons[16], then
     * copies it to the screen clipped to that region. The screen's cachedPageHash,
     * cachedPageVersion and cachedScroll record which page, version and scroll position the buffer
     * currently holds.
     */
    private void paintItems(Graphics2 graphics2, final HtmlPage htmlPage, final Vector vector) {
        Graphics2 target = null;
        // One reusable region inside a one-element vector is handed to htmlPage.paint, so each
        // dirty region is painted on its own.
        final Vector regions = new Vector(1);
        final int[] region = new int[4];
        regions.addElement(region);
        for (int i = 0; i < vector.size(); ++i) {
            final int[] bounds;
            System.arraycopy(bounds = (int[])vector.elementAt(i), 0, region, 0, 4);
            try {
                // A missing buffer or one whose size differs from the view is recreated;
                // pageOffset is bumped so the version check below sees a change, and the region is
                // widened to the whole view.
                if (this.screen.icons[16] == null || this.screen.icons[16].getHeight() != htmlPage.viewHeight || this.screen.icons[16].getWidth() != htmlPage.viewWidth) {
                    ++htmlPage.pageOffset;
                    this.screen.icons[16] = null;
                    this.screen.icons[16] = Image.createImage(htmlPage.viewWidth, htmlPage.viewHeight);
                    if (htmlPage.isScaled()) {
                        region[0] = htmlPage.zoomOffset;
                        region[1] = htmlPage.baseY;
                        region[2] = htmlPage.unscaleW(htmlPage.viewWidth);
                        region[3] = htmlPage.unscaleH(htmlPage.viewHeight);
                    }
                    else {
                        region[0] = htmlPage.viewX;
                        region[1] = htmlPage.viewY;
                        region[2] = htmlPage.viewWidth;
                        region[3] = htmlPage.viewHeight;
                    }
                    // icons[17] is allocated only when the device is low on memory, has a
                    // small heap, is slow or lacks copyArea. It is handed to copyArea together
                    // with the buffer. Allocation failures are ignored.
                    final boolean noScrollBuffer = !Device.isLowMemory() && !Device.isLimited() && !Device.isSlowDevice() && Device.supportsCopyArea();
                    try {
                        if (!noScrollBuffer) {
                            this.screen.icons[17] = Image.createImage(htmlPage.viewWidth, htmlPage.viewHeight);
                        }
                    }
                    catch (Throwable t) {}
                }
                target = graphics2;
                graphics2 = new Graphics2(this.screen.icons[16].getGraphics());
                // A different page or a new pageOffset only updates the record and repaints the
                // given region; only the same page and version at a new unscaled scroll position
                // reuse the buffer by shifting it.
                if (this.screen.cachedPageHash != htmlPage.hashCode()) {
                    this.screen.cachedPageHash = htmlPage.hashCode();
                    this.screen.cachedPageVersion = htmlPage.pageOffset;
                }
                else if (htmlPage.pageOffset != this.screen.cachedPageVersion) {
                    this.screen.cachedPageVersion = htmlPage.pageOffset;
                }
                else if ((this.screen.cachedScroll[0] != htmlPage.viewX || this.screen.cachedScroll[1] != htmlPage.viewY) && !htmlPage.isScaled()) {
                    // reuse the buffered page by shifting it and repainting only the uncovered strip
                    if (Math.abs(htmlPage.viewX - this.screen.cachedScroll[0]) <= htmlPage.viewWidth && Math.abs(htmlPage.viewY - this.screen.cachedScroll[1]) <= htmlPage.viewHeight) {
                        if (this.screen.cachedScroll[0] != htmlPage.viewX && this.screen.cachedScroll[1] == htmlPage.viewY) {
                            try {
                                // Scrolling from viewX 100 to 130 in a 240-wide view copies 210
                                // columns from x 30 to x 0, then repaints the 30-column strip
                                // starting at page x 130 + 210 = 340.
                                final int abs = Math.abs(htmlPage.viewX - this.screen.cachedScroll[0]);
                                final int direction = (htmlPage.viewX - this.screen.cachedScroll[0] > 0) ? 1 : -1;
                                final int sourceX = (direction == 1) ? abs : 0;
                                final int destX = (direction == 1) ? 0 : abs;
                                final int w = htmlPage.viewWidth - abs;
                                graphics2.copyArea(sourceX, 0, w, htmlPage.viewHeight, destX, 0, WebClient.browser.icons[16], WebClient.browser.icons[17]);
                                region[0] = htmlPage.viewX + ((direction == 1) ? w : 0);
                                region[2] = abs;
                            }
                            catch (Throwable t2) {}
                        }
                        else if (this.screen.cachedScroll[0] == htmlPage.viewX && this.screen.cachedScroll[1] != htmlPage.viewY) {
                            try {
                                // Scrolling from viewY 0 to 50 in a 300-high view copies 250 rows
                                // up and repaints page rows from 298, height 54: the strip plus 2
                                // pixels each side.
                                final int abs = Math.abs(htmlPage.viewY - this.screen.cachedScroll[1]);
                                final int direction = (htmlPage.viewY - this.screen.cachedScroll[1] > 0) ? 1 : -1;
                                final int sourceY = (direction == 1) ? abs : 0;
                                final int destY = (direction == 1) ? 0 : abs;
                                final int h = htmlPage.viewHeight - abs;
                                graphics2.copyArea(0, sourceY, htmlPage.viewWidth, h, 0, destY, this.screen.icons[16], this.screen.icons[17]);
                                region[1] = htmlPage.viewY + ((direction == 1) ? h : 0) - 2;
                                region[3] = abs + 4;
                            }
                            catch (Throwable t3) {}
                        }
                    }
                    else {
                        region[0] = htmlPage.viewX;
                        region[1] = htmlPage.viewY;
                        region[2] = htmlPage.viewWidth;
                        region[3] = htmlPage.viewHeight;
                    }
                }
            }
            catch (Throwable t4) {}
            // graphics2 now draws into the buffer, so the region is painted off screen first.
            htmlPage.paint(graphics2, regions);
            // The position the buffer now shows is recorded for the next frame's shift decision.
            if (htmlPage.isScaled()) {
                this.screen.cachedScroll[0] = htmlPage.zoomOffset;
                this.screen.cachedScroll[1] = htmlPage.baseY;
            }
            else {
                this.screen.cachedScroll[0] = htmlPage.viewX;
                this.screen.cachedScroll[1] = htmlPage.viewY;
            }
            // Back on the screen graphics, the original dirty rectangle (bounds, not the shifted
            // region) is converted to view coordinates, directly in alternate mode and through the
            // scale helpers otherwise, and the whole buffer is drawn clipped to it.
            if (this.screen.icons[16] != null) {
                graphics2 = target;
                final int savedX = target.originX;
                final int savedY = graphics2.originY;
                graphics2.translate(HtmlPage.getOffsetX(), HtmlPage.getOffsetY());
                int x;
                int y;
                int w;
                int h;
                if (htmlPage.isAltMode()) {
                    x = bounds[0] - htmlPage.viewX;
                    y = bounds[1] - htmlPage.viewY;
                    w = bounds[2];
                    h = bounds[3];
                }
                else {
                    x = htmlPage.toViewX(bounds[0]);
                    y = htmlPage.scaleY(bounds[1]) - htmlPage.baseY;
                    w = htmlPage.scaleW(bounds[2]);
                    h = htmlPage.scaleH(bounds[3]);
                }
                graphics2.pushClip();
                graphics2.clipRect(x, y, w, h);
                graphics2.drawImage(this.screen.icons[16], 0, 0, 20);
                graphics2.popClip();
                graphics2.setOrigin(savedX, savedY);
            }
        }
    }
    /**
     * Draws entry types 52 and 61 as an icon plus a label. Type 61 uses the preferences avatar
     * when one exists and lastUpdated is not empty, otherwise image 7. Returns false only for null
     * arguments; a drawing exception still returns true.
     */
    private static boolean paintProtocolEntry(final Graphics2 graphics2, final int[] array, final byte[] array2, final HtmlPage htmlPage) {
        if (array2 == null || graphics2 == null || htmlPage == null) {
            return false;
        }
        graphics2.save();
        try {
            final int n = array[0];
            final int n2 = array[1];
            final int n3 = array[2];
            final int n4 = array[3];
            String s = null;
            Image image = null;
            if (array2[0] == 52) {
                image = ResourceCache.getImage(8);
                s = ResourceCache.getString(36);
            }
            else if (array2[0] == 61) {
                final Image avatar;
                image = ((avatar = BrowserScreen2.getInstance().getPreferences().getAvatar()) != null && !StringUtil.isEmpty(BrowserScreen2.getInstance().getPreferences().lastUpdated)) ? avatar : ResourceCache.getImage(7);
                s = ResourceCache.getString(39);
            }
            final int x = paintEntryBackground(graphics2, image, n, n2, n3, n4, Settings.colors[294]);
            graphics2.setColor(Settings.colors[293]);
            graphics2.setFont(htmlPage.borderStyle);
            graphics2.drawText(s, x, n2, n3 - (x - n), n4, 1, 2, "...", true, 0);
        }
        catch (Exception ex) {
            return true;
        }
        finally {
            graphics2.restore();
        }
        return true;
    }
    /**
     * Fills the entry's inset background, draws the icon 5 pixels from the left, vertically
     * centred and with the status overlay, then the border from color index 295. Returns where
     * text should start: an icon 16 wide at x 0 gives 26; with no icon, or an exception while
     * drawing it, x + 5.
     */
    private static int paintEntryBackground(final Graphics2 graphics2, final Image image, final int x, final int n, final int n2, final int n3, final int n4) {
        graphics2.save();
        graphics2.setColor(n4);
        graphics2.fillRect(x + 1, n + 2, n2 - 2, n3 - 4);
        int n5 = x;
        try {
            final Image image2 = image;
            if (image != null) {
                graphics2.pushClip();
                graphics2.clipRect(x, n, n2, n3);
                final int n6 = n + (n3 - image2.getHeight() >> 1);
                graphics2.drawImageWithOverlay(image2, BrowserScreen2.getInstance().getStatusIcon(), x + 5, n6, 20);
                n5 = x + (image2.getWidth() + 5);
                image2.getWidth();
                graphics2.popClip();
            }
        }
        catch (Exception ex) {}
        graphics2.drawBorder(x, n, n2, n3, Settings.colors, 295);
        graphics2.restore();
        return n5 + 5;
    }
    /**
     * Static helper drawing a gradient box with a top line and a bottom line in theme colors; the
     * graphics state is restored afterwards.
     */
    public static void paintFrame(final Graphics2 graphics2, final int[] array) {
        graphics2.save();
        final int n = array[0];
        final int n2 = array[1];
        final int n3 = array[2];
        final int n4 = array[3];
        graphics2.fillGradient(Settings.colors, n, n2, n3, n4, 269, 10);
        graphics2.setColor(Settings.colors[279]);
        graphics2.drawLine(n, n2, n + n3 - 1, n2);
        graphics2.setColor(Settings.colors[291]);
        graphics2.drawLine(n, n2 + n4 - 1, n + n3 - 1, n2 + n4 - 1);
        graphics2.restore();
    }
    private boolean hasParent() {
        return this.depth > 0;
    }
    public final boolean isNested() {
        return this.hasParent();
    }
    /**
     * Records the drawn view position for restoreScroll; pages without pageEntries are skipped.
     */
    public static void saveScroll(final HtmlPage htmlPage) {
        if (htmlPage == null || htmlPage.pageEntries == null) {
            return;
        }
        htmlPage.savedScrollX = htmlPage.viewX;
        htmlPage.savedScrollY = htmlPage.viewY;
    }
    /**
     * savedScrollY -1 means nothing is saved.
     */
    private static void clearSaved(final HtmlPage htmlPage) {
        if (htmlPage == null || htmlPage.pageEntries == null) {
            return;
        }
        htmlPage.savedScrollY = -1;
    }
    /**
     * Restores a saved position once and then forgets it, so a second call does nothing.
     */
    public final void restoreScroll(final HtmlPage htmlPage) {
        if (htmlPage == null || htmlPage.savedScrollY < 0) {
            return;
        }
        htmlPage.setScroll(htmlPage.savedScrollX, htmlPage.savedScrollY);
        this.screen.repaint();
        htmlPage.savedScrollY = -1;
    }
    /**
     * Moves pageScrollY by n and clamps it to between 0 and content height minus visible height;
     * the maximum is at least the visible height, so the limit is never negative. With content
     * 1000 and visible 300 the limit is 700, so 650 + 100 gives 700 and true, and a further +100
     * gives false.
     */
    public static boolean scrollBy(final HtmlPage htmlPage, final int n) {
        if (htmlPage.isScrollable()) {
            final int previous = htmlPage.pageScrollY;
            final int visible = htmlPage.unscaleH(htmlPage.viewHeight);
            final int max = Math.max(htmlPage.contentHeight, htmlPage.unscaleH(htmlPage.viewHeight));
            htmlPage.pageScrollY += n;
            final int limit;
            if (htmlPage.pageScrollY > (limit = max - visible)) {
                htmlPage.pageScrollY = limit;
            }
            else if (htmlPage.pageScrollY < 0) {
                htmlPage.pageScrollY = 0;
            }
            return previous != htmlPage.pageScrollY;
        }
        return false;
    }
    /**
     * Acts only while the frame bar is shown (frameBarMode 0). Bit 4 of array[0] tells
     * dispatchAction the key was consumed; bits 1 and 2 pass focus between the page and the bar
     * across dispatchAction's two calls.
     */
    private void handleFrameBarKey(final int n, final int[] array) {
        final HtmlPage selectedItem = this.getSelectedItem();
        if (this.frameBarMode != 0) {
            return;
        }
        switch (n) {
            case -2035:
            case -2003:
            case 8: {
                // Fire opens the screen's frame menu under the selected cell only while the bar
                // has focus and the tab is idle; -2035 never does.
                if (!this.isBusy() && selectedItem.frameBarFocus == 1 && n != -2035) {
                    final int cellWidth = (BrowserScreen2.getInstance().getWidth() - 24) / 5;
                    int cell = -1;
                    // Counts the cells from the first visible frame to the selected one in
                    // frameOrder order: first visible at position 2 and selected at position 4
                    // give cell 2.
                    for (int i = 0; i < this.screen.frameOrder.length; ++i) {
                        if (this.screen.frameOrder[i] == selectedItem.firstVisibleFrame) {
                            cell = 0;
                        }
                        if (this.screen.frameOrder[i] == selectedItem.frameIndex) {
                            break;
                        }
                        if (cell >= 0) {
                            ++cell;
                        }
                    }
                    final int centerWidth = cellWidth + BrowserScreen2.getInstance().getWidth() % 5;
                    // On a 240-pixel screen, cellWidth and centerWidth are both 43, so cell 2
                    // gives x = 86 + 21 + 21 = 128.
                    final int x = 0 + cell * cellWidth + centerWidth / 2 + ((centerWidth > 0) ? (centerWidth >> 1) : 0);
                    final int y = 0 + this.frameBarHeight;
                    this.showMenuAt(this.screen.currentFrame, x, y);
                    array[0] = StringUtil.setFlag(array[0], 4);
                    this.screen.repaint();
                }
                return;
            }
            case -2034:
            case -2033:
            case 2:
            case 5: {
                if (selectedItem.frameBarFocus == 1 && !this.isBusy()) {
                    // While the bar has focus and the tab is idle, keys 5 and -2034 step one frame
                    // forward and 2 and -2033 one frame back, and the key is consumed.
                    this.moveToItem(selectedItem, (n != 5 && n != -2034) ? -1 : 1);
                    array[0] = StringUtil.setFlag(array[0], 4);
                    this.screen.repaint();
                }
                return;
            }
            case -2032:
            case 6: {
                // Down with the page focused moves focus to the bar only when bit 2 was already
                // set, consuming the key; otherwise bit 1 is set and the page handles it. Down
                // with the bar focused hands focus back to the page and sets bit 2.
                if (selectedItem.frameBarFocus == 0) {
                    if (StringUtil.hasFlag(array[0], 2)) {
                        array[0] = StringUtil.clearFlag(array[0], 2);
                        array[0] = StringUtil.setFlag(array[0], 4);
                        selectedItem.frameBarFocus = 1;
                        this.screen.repaint();
                        return;
                    }
                    array[0] = StringUtil.setFlag(array[0], 1);
                    return;
                }
                array[0] = StringUtil.setFlag(array[0], 2);
                selectedItem.frameBarFocus = 0;
                break;
            }
            case -2031:
            case 1: {
                // Up with the page focused moves focus to the bar only when bit 2 was set;
                // otherwise it sets bit 1. With the bar focused, bit 1 hands focus to the page;
                // either way the key is consumed.
                if (selectedItem.frameBarFocus == 0) {
                    if (StringUtil.hasFlag(array[0], 2)) {
                        array[0] = StringUtil.clearFlag(array[0], 2);
                        array[0] = StringUtil.setFlag(array[0], 4);
                        selectedItem.frameBarFocus = 1;
                        return;
                    }
                    array[0] = StringUtil.setFlag(array[0], 1);
                    break;
                }
                if (StringUtil.hasFlag(array[0], 1)) {
                    array[0] = StringUtil.setFlag(array[0], 2);
                    selectedItem.frameBarFocus = 0;
                    this.screen.repaint();
                }
                else {
                    array[0] = StringUtil.clearFlag(array[0], 2);
                }
                array[0] = StringUtil.setFlag(array[0], 4);
                return;
            }
            default:
                return;
        }
        // Reached only from the down and up branches that hand focus over without consuming the
        // key.
        this.screen.markDirty(32);
    }
    public final void replaceCurrent(final HtmlPage htmlPage) {
        this.setItem(this.selectedIndex, htmlPage);
    }
    public final void appendItem(final HtmlPage htmlPage) {
        this.addItem(htmlPage);
    }
    /**
     * A null page or one with a negative pageId is not added. Forward history after the selection
     * is dropped first, then the oldest entry when the cap is reached, and the new page is
     * appended and selected.
     */
    public final void addItem(final HtmlPage itemAt) {
        if (itemAt == null || itemAt.pageId < 0) {
            return;
        }
        itemAt.attrs = this;
        // The history cap is StringUtil.maxHistory() + 1 for a top-level tab and 3 for a nested one; a
        // maxHistory() of 9 would cap it at 10.
        int max = StringUtil.maxHistory() + 1;
        if (this.hasParent()) {
            max = 3;
        }
        // Level 8 makes moveFocus remove entries, here everything after the selected one.
        this.moveFocus(-1, 8, this.selectedIndex + 1, -1, true);
        if (this.items.size() == max) {
            // At the cap the oldest entry is removed (range 0 to 1): with a cap of 10, ten entries
            // and the last one selected, the first is dropped, the selection moves to index 8, and
            // the new page becomes the tenth.
            this.moveFocus(-1, 8, 0, 1, true);
        }
        this.items.addElement(itemAt);
        this.selectIndex(this.items.size() - 1);
        // A page that arrives for a tab other than the current one sets the tab-bar marker.
        if (this.screen.currentPage() != this) {
            this.updated = true;
        }
    }
    /**
     * Two modes. n2 == 8 removes entries in [start, end) except the selected one, with n3 == -1
     * meaning the end of the list. Any other n2 frees resources on each entry from level n2 up to
     * 4: level 2 prunes forms and frames, and level 4 resets the page and sets bit 2 of its
     * stateFlags. With b false, after each level it stops and returns true as soon as
     * Device.getInstance().hasMemory(n) is false.
     */
    public final boolean moveFocus(final int n, final int n2, final int start, final int n3, final boolean b) {
        boolean failed = false;
        final int end = (n3 == -1) ? this.items.size() : n3;
        int index = start;
        // release page resources level by level until enough memory is available
        outer:
        while (n2 != 8 && index < end) {
            final HtmlPage itemAt = this.itemAt(index);
            int level = n2;
            while (true) {
                // An entry whose lockFlags has the level's bit set is skipped at that level and
                // all higher ones. The selected entry is freed only below level 4, and only while
                // the tab is idle and not the screen's current page.
                if (itemAt != null && !StringUtil.hasFlag(itemAt.lockFlags, level) && (index != this.selectedIndex || (level != 4 && !this.isBusy() && this.screen.currentPage() != this))) {
                    switch (level) {
                        case 2: {
                            if (itemAt.pruneFormsAndFrames()) {
                                Device.collectGarbage();
                            }
                            break;
                        }
                        case 4: {
                            if (itemAt.resetAllSafe()) {
                                Device.collectGarbage();
                                itemAt.stateFlags |= 0x2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (!b && (failed = !Device.getInstance().hasMemory(n))) {
                        break outer;
                    }
                    if (++level != 5) {
                        continue;
                    }
                }
                ++index;
                continue outer;
            }
        }
        if (n2 == 8) {
            // Removing from the end keeps the indices of entries not yet visited valid.
            for (int k = end - 1; k >= start; --k) {
                if (k != this.selectedIndex) {
                    final HtmlPage itemAt2;
                    if ((itemAt2 = this.itemAt(k)) != null) {
                        itemAt2.releaseAll();
                    }
                    this.items.removeElementAt(k);
                }
            }
            // If removals left the selection past the end, the last remaining entry is selected.
            if (this.selectedIndex > this.items.size() - 1) {
                this.selectIndex(this.items.size() - 1);
            }
        }
        return failed;
    }
    /**
     * Writes type n into a new tag, stores the payload's future index (the current entries size)
     * as a short at offset timing[0], pushes an n2 by n3 node, and appends the payload, so the
     * index matches: with three entries present it writes 3. paintItem and executeItem read the
     * index back through INDEX_FIELD.
     */
    public static final byte[] addEntry(final HtmlPage htmlPage, final int n, final int n2, final int n3, final Object o) {
        final byte[] entry;
        (entry = htmlPage.allocTag(2, htmlPage.timing))[0] = (byte)n;
        final int size = htmlPage.entries.size();
        HtmlPage.writeShortAt(entry, htmlPage.timing[0], (short)size);
        htmlPage.pushNode((Object)entry, n2, n3);
        htmlPage.entries.addElement(o);
        return entry;
    }
    /**
     * A bare type-51 tag wrapped in its own LayoutNode and pushed as an item, with no payload in
     * entries.
     */
    public static final void addLinkEntry(final HtmlPage htmlPage) {
        final byte[] entry;
        (entry = htmlPage.allocTag(0, htmlPage.timing))[0] = 51;
        final LayoutNode layoutNode;
        (layoutNode = new LayoutNode()).data = entry;
        htmlPage.pushItem((Object)layoutNode);
    }
    /**
     * Adds an error row only when errorMode is not 2 and NaviCache reports code 1, 2 or 3 for the
     * page URL. The height is the number of wrapped lines times the font height plus 2, at least
     * 19: text 400 wide in a 240-wide view (225 usable) gives 2 lines, so 34 with 16-pixel lines.
     */
    public static final void addErrorEntry(final HtmlPage htmlPage) {
        if (Settings.errorMode == 2) {
            return;
        }
        final int code;
        if ((code = NaviCache.getErrorCode(htmlPage.url)) <= 0 || code > 3) {
            return;
        }
        final String message = NaviCache.getErrorMessage(code);
        int n;
        if ((n = (StringUtil.stringWidth(htmlPage.borderStyle, message) / (htmlPage.viewWidth - 15) + 1) * StringUtil.fontHeight(htmlPage.borderStyle) + 2) < 19) {
            n = 19;
        }
        // The entry object is {message, url, code}. paintItem reads slot 0, and executeItem passes
        // it to NaviCache.retry.
        addEntry(htmlPage, 58, htmlPage.viewWidth, n, new Object[] { message, htmlPage.url, new Integer(code) });
    }
    /**
     * Reads the entry's payload through the index stored in its tag and draws it by tag type.
     * Returns what each painter gives; types 55, 56 and 58 and unknown types return false.
     */
    public static final boolean paintItem(final Graphics2 graphics2, final byte[] array, final int[] array2, final HtmlPage htmlPage) {
        final int index = LayoutNode.readRef(array, INDEX_FIELD, 0);
        final Object element = htmlPage.entries.elementAt(index);
        boolean b2 = false;
        switch (array[0]) {
            case 49: {
                final KeyCodes keyMapper = KeyCodes.getInstance();
                final int n = array2[0];
                final int n2 = array2[1];
                final int n3 = array2[2];
                final int n4 = array2[3];
                // Type 49 stores an Integer id and is highlighted when it equals KeyCodes's
                // selectedId.
                final int id = ((Integer)element).intValue();
                Image image = Settings.getImage(59);
                if (keyMapper.selectedId == id) {
                    graphics2.fillGradient(Settings.colors, n, n2, n3, n4, 327, 8);
                    // The selected type-49 entry uses image 61 when the key mapper page's selected
                    // tag is also type 49, and image 59 otherwise.
                    image = Settings.getImage((keyMapper.page.getSelectedTag()[0] == 49) ? 61 : 59);
                }
                final int ix = n + (n3 - image.getWidth() >> 1);
                final int iy = n2 + (n4 - image.getHeight() >> 1);
                graphics2.drawImage(image, ix, iy, 20);
                graphics2.drawOverlay(BrowserScreen2.getInstance().getStatusIcon(), ix, iy, image.getWidth(), image.getHeight(), 20);
                b2 = true;
                break;
            }
            case 50: {
                final KeyCodes keyMapper = KeyCodes.getInstance();
                final int n = array2[0];
                final int n2 = array2[1];
                final int n3 = array2[2];
                final int n4 = array2[3];
                final Object[] os;
                // Type-50 payload: Integer id in slot 0, label in slot 1. The marker image is
                // drawn only for the entry whose id equals groupId, but the text always starts
                // after that image's width plus 6.
                final int id = ((Integer)(os = (Object[])element)[0]).intValue();
                final String s = (String)os[1];
                int color = Settings.colors[325];
                if (keyMapper.selectedId == id) {
                    graphics2.fillGradient(Settings.colors, n, n2, n3, n4, 327, 8);
                    color = Settings.colors[326];
                }
                final Image image;
                final int width = (image = Settings.getImage(62)).getWidth();
                if (id == keyMapper.groupId) {
                    final int iy = n2 + (n4 - image.getHeight() >> 1);
                    graphics2.drawImage(image, n, iy, 20);
                    graphics2.drawOverlay(BrowserScreen2.getInstance().getStatusIcon(), n, iy, image.getWidth(), image.getHeight(), 20);
                }
                final int tx = n + (width + 6);
                graphics2.setFont(htmlPage.borderStyle);
                graphics2.setColor(color);
                graphics2.drawText(s, tx, n2, n3 - (width << 1), n4, 1, 2, "...", true, 0);
                b2 = true;
                break;
            }
            case 52:
            case 61: {
                b2 = paintProtocolEntry(graphics2, array2, array, htmlPage);
                break;
            }
            case 53: {
                b2 = NavLinkList.paintRow(graphics2, array2, htmlPage, element);
                break;
            }
            case 54: {
                b2 = NavLinkList.getInstance().paintSlot(graphics2, array2, htmlPage, element);
                break;
            }
            case 55:
            case 56: {
                Downloader.paintEntry(graphics2, htmlPage, array, array2, element);
                return b2;
            }
            case 57: {
                b2 = BrowserScreen.paintEntry(graphics2, htmlPage, array2, element);
                break;
            }
            case 58: {
                // Payload built by addErrorEntry; the message is drawn wrapped beside image 45,
                // dimmed in night mode.
                final String s = (String)((Object[])element)[0];
                graphics2.save();
                final int n = array2[0];
                final int n2 = array2[1];
                final int n3 = array2[2];
                final int n4 = array2[3];
                final byte font = htmlPage.borderStyle;
                graphics2.setColor(Settings.colors[405]);
                graphics2.fillRect(n, n2, n3, n4);
                final Image image = ResourceCache.getImage(45);
                final int ix = n + 2;
                int ty = n2;
                graphics2.drawImage(image, ix, n2 + 2, 20);
                if (Settings.isNightMode()) {
                    LayoutNode.drawDimOverlay(graphics2, ix, n2 + 2, 18, 123);
                }
                final int tx = ix + (image.getWidth() + 1);
                ty += 2;
                graphics2.setFont(font);
                graphics2.setColor(Settings.colors[404]);
                graphics2.drawWrappedString(s, tx, ty, n3, n4, 1, 1);
                graphics2.restore();
                b2 = false;
                break;
            }
            case 59: {
                b2 = BookmarkScreen.paintItem(graphics2, htmlPage, array2, element);
                break;
            }
            case 60: {
                b2 = BrowserScreen2.getInstance().getPreferences().paintEntry(graphics2, htmlPage, array, array2, element);
                break;
            }
            case 62: {
                if (array2 != null && graphics2 != null && element != null) {
                    // Type-62 payload: node in slot 0, Integer child index in 1, label in 2, image
                    // in 4. The collapsed arrow is shown when the child's tag is type 25 and not
                    // open.
                    final String s = (String)((Object[])element)[2];
                    final Image image = (Image)((Object[])element)[4];
                    final LayoutNode node = (LayoutNode)((Object[])element)[0];
                    final int intValue = ((Integer)((Object[])element)[1]).intValue();
                    boolean collapsed = false;
                    final byte[] entry;
                    if ((entry = HtmlPage.getTagAt(node, intValue)) != null && entry[0] == 25) {
                        collapsed = !LayoutNode.isOpen(entry);
                    }
                    b2 = paintButton(graphics2, array2, image, s, collapsed, htmlPage);
                    break;
                }
                b2 = false;
                break;
            }
            case 63: {
                graphics2.save();
                final int n = array2[0];
                final int n2 = array2[1] + 2;
                final int n3 = array2[2];
                final int n4 = array2[3];
                final Object[] array4 = (Object[])element;
                // Type-63 payload from openFormPage: label in slot 0 and a one-element int[] state
                // in slot 2. With update flag 5, image 18 (state 1) or 17 is drawn and the text is
                // shifted 18 pixels right.
                final int[] array5 = (int[])array4[2];
                final String s = (String)array4[0];
                final boolean f = htmlPage.hasUpdateFlag(5);
                final int n5 = f ? 18 : 0;
                final int n6 = n2 + (n4 - (f ? 18 : 0) >> 1);
                if (f) {
                    graphics2.drawImage(ResourceCache.getImage((array5[0] == 1) ? 18 : 17), n, n6, 20);
                }
                graphics2.setColor(Settings.colors[222]);
                graphics2.drawWrappedString(s, n + n5 + 4, n2, n3 - n5 - 6, n4, 1, 2);
                graphics2.restore();
                b2 = true;
                break;
            }
            default:
                return b2;
        }
        return b2;
    }
    /**
     * b chooses image 34 over 36 at the right end. The text width excludes that image and the
     * width of "  .."; with no item image a 2 by 2 bullet is drawn and the text starts 10 pixels
     * in. Returns false only for a null rectangle or null graphics.
     */
    public static final boolean paintButton(final Graphics2 graphics2, final int[] array, final Image image, final String s, final boolean b, final HtmlPage htmlPage) {
        if (array == null || graphics2 == null) {
            return false;
        }
        graphics2.save();
        try {
            final int n = array[0];
            final int n2 = array[1];
            final int n3 = array[2];
            final int n4 = array[3];
            final int n5 = Settings.colors[251];
            final int n6 = Settings.colors[252];
            final Image d = ResourceCache.getImage(b ? 34 : 36);
            final byte i = htmlPage.borderStyle;
            int n7 = n3 - StringUtil.stringWidth(i, "  ..");
            if (d != null) {
                n7 -= d.getWidth();
            }
            graphics2.fillGradient(Settings.colors, n, n2, n3, n4, 253, 7);
            graphics2.setColor(n5);
            graphics2.drawLine(n, n2, n + n3 - 1, n2);
            graphics2.setColor(n6);
            graphics2.drawLine(n, n2 + n4 - 1, n + n3 - 1, n2 + n4 - 1);
            graphics2.setColor(Settings.colors[267]);
            if (s != null) {
                int n8;
                if (image != null) {
                    graphics2.drawImage(image, n + 4, n2 + (n4 - image.getHeight() >> 1), 20);
                    n8 = image.getWidth() + 8;
                }
                else {
                    graphics2.fillBullet(n + 4, n2 + (n4 - 2 >> 1), 2, 2);
                    n8 = 10;
                }
                graphics2.setFont(i);
                graphics2.drawText(s, n + n8, n2, n7, n4, 1, 2, "...", true, 0);
            }
            if (d != null) {
                graphics2.drawImage(d, n + n3 - 4, n2 + (n4 - d.getHeight() >> 1), 24);
            }
        }
        catch (Exception ex) {
            return true;
        }
        finally {
            graphics2.restore();
        }
        return true;
    }
    /**
     * Runs a special entry through its stored payload and returns the repaint flags to apply, 0
     * when nothing needs redrawing.
     */
    public final int executeItem(final byte[] array, final HtmlPage htmlPage) {
        final int index = LayoutNode.readRef(array, INDEX_FIELD, 0);
        final Object element = htmlPage.entries.elementAt(index);
        int n = 0;
        switch (array[0]) {
            case 49: {
                final KeyCodes keyMapper = KeyCodes.getInstance();
                // Type 49 selects the screen page with the stored id, then refreshes the key
                // mapper.
                BrowserScreen2.getInstance().selectPage(((Integer)element).intValue());
                keyMapper.refresh();
                n = 2359418;
                break;
            }
            case 50: {
                final KeyCodes keyMapper = KeyCodes.getInstance();
                final int id = ((Integer)((Object[])element)[0]).intValue();
                // Type 50 makes its id the key mapper's group and commits it.
                keyMapper.groupId = id;
                keyMapper.commit();
                n = 2359418;
                break;
            }
            case 52:
            case 61: {
                n = handleProtocol(array);
                break;
            }
            case 53: {
                n = NavLinkList.writeRow(htmlPage, element);
                break;
            }
            case 54: {
                n = NavLinkList.getInstance().activate(element);
                break;
            }
            case 58: {
                NaviCache.retry(element);
                break;
            }
            case 60: {
                n = BrowserScreen2.getInstance().getPreferences().execute(htmlPage, array, element);
                break;
            }
            // Type 62 closes DeviceInfo, then toggles the child's type-25 tag between open and
            // hidden. A closing child gets its focus recomputed, an opening one a zero scroll;
            // pageOffset is bumped so the buffer repaints with flag 112. Other child tags return
            // 0.
            case 62: {
                DeviceInfo.getInstance().close();
                final LayoutNode node = (LayoutNode)((Object[])element)[0];
                final int intValue = ((Integer)((Object[])element)[1]).intValue();
                final byte[] entry;
                if ((entry = HtmlPage.getTagAt(node, intValue)) == null || entry[0] != 25) {
                    n = 0;
                    break;
                }
                final LayoutNode child;
                if ((child = (LayoutNode)node.children[intValue]).isLoaded()) {
                    child.invalidate();
                }
                final boolean wasOpen;
                if (wasOpen = LayoutNode.isOpen(entry)) {
                    LayoutNode.markHidden(entry);
                }
                else {
                    LayoutNode.clearHidden(entry);
                }
                node.markDirty(intValue);
                htmlPage.setFocusX(0);
                htmlPage.setFocusY(0);
                if (wasOpen) {
                    htmlPage.pageEntries.focusNode(htmlPage.selectedNode, htmlPage.selectionBase, 1);
                }
                else {
                    htmlPage.scrollBy(0, 0);
                }
                ++htmlPage.pageOffset;
                n = 112;
                break;
            }
            case 63: {
                // With update flag 5 a type-63 entry toggles its state between 0 and 1 and
                // repaints with flag 256; without it the choice is submitted at once.
                if (htmlPage.hasUpdateFlag(5)) {
                    final int[] state;
                    (state = (int[])((Object[])element)[2])[0] = ((state[0] == 1) ? 0 : 1);
                    ++htmlPage.pageOffset;
                    n = 256;
                    break;
                }
                this.submitChoice(htmlPage);
                n = 2359418;
                break;
            }
            default:
                break;
        }
        return n;
    }
    /**
     * Builds and opens a choice page titled with string 41, one type-63 row per Object[] in
     * vector, each with an int[] state in slot 2. n becomes the page's update flag, which
     * submitChoice checks for 20, 6, 16 and 5. Focus starts on the first row whose state is 1; any
     * exception means no page is opened.
     */
    public static final void openFormPage(final Vector vector, final int n) {
        final String s = ResourceCache.getString(41);
        try {
            final BrowserScreen2 browserScreen = BrowserScreen2.getInstance();
            final HtmlPage htmlPage;
            (htmlPage = HtmlPage.create()).setTitle(s);
            htmlPage.frameType |= 0x8;
            LayoutNode layoutNode = null;
            int j = -1;
            htmlPage.layoutPass();
            htmlPage.pushBreak();
            htmlPage.setUpdateFlag(n);
            for (int k = 0; k < vector.size(); ++k) {
                final Object[] array = (Object[])vector.elementAt(k);
                final int height = StringUtil.fontHeight(BrowserScreen2.uiFont) + 8;
                addEntry(htmlPage, 63, htmlPage.viewWidth - 6, height, array);
                if (layoutNode == null && j == -1 && ((int[])array[2])[0] == 1) {
                    layoutNode = htmlPage.currentNode;
                    j = htmlPage.currentNode.childCount - 1;
                }
            }
            htmlPage.popNode();
            htmlPage.endLayoutPass();
            htmlPage.pageEntries.focusNode(layoutNode, j, 2);
            browserScreen.openPage(htmlPage, browserScreen.submitCommand, browserScreen.closeCommand);
            htmlPage.onShown();
        }
        catch (Exception ex) {}
    }
    /**
     * Closes the choice page and applies the choice according to the page's update flags. Flag 6
     * and flag 16 act on selectionBase; otherwise the chosen indices are written as chars into the
     * page underneath.
     */
    private void submitChoice(final HtmlPage htmlPage) {
        final BrowserScreen2 browserScreen = BrowserScreen2.getInstance();
        final Vector entries = htmlPage.entries;
        if (htmlPage.hasUpdateFlag(20)) {
            final int selected;
            // With flag 20, a choice that differs from InputHandler.getMode() opens a confirmation
            // first. The flag is cleared so the next submit goes through.
            if (InputHandler.getMode() != (selected = htmlPage.selectionBase)) {
                String[] array;
                if (selected == 0) {
                    array = new String[] { ResourceCache.getString(439) };
                }
                else {
                    array = new String[] { ResourceCache.getString(438) };
                }
                final HtmlPage message = BrowserScreen2.getInstance().buildListPage(array, ResourceCache.getString(65));
                this.screen.showDialog(message, null, null, ResourceCache.getString(138), (byte)(-96), htmlPage, ResourceCache.getString(139), (byte)(-95), null);
                htmlPage.clearUpdateFlag(20);
                return;
            }
        }
        // The dialog is closed before the current page is read below, so currentItem is the page
        // the choice applies to.
        this.screen.closeActivePage();
        if (entries != null && !entries.isEmpty()) {
            if (htmlPage.hasUpdateFlag(6)) {
                final Object[] array3;
                // Flag 6 compares the chosen label with strings 136 and 137 to reload, open the
                // app menu, or upload the file list.
                if ((array3 = (Object[])entries.elementAt(htmlPage.selectionBase))[0].equals(ResourceCache.getString(136))) {
                    BrowserScreen2.getInstance().reloadPage();
                }
                else if (array3[0].equals(ResourceCache.getString(137))) {
                    AppHandler.instance.showMenu();
                }
                else {
                    BrowserScreen2.getInstance().naviCache.uploadFileList();
                }
                return;
            }
            if (htmlPage.hasUpdateFlag(16)) {
                final int selected = htmlPage.selectionBase;
                NavLinkList.getInstance().openSlot(selected);
                return;
            }
            final HtmlPage currentItem = browserScreen.currentPage().getCurrentItem();
            final boolean f;
            char[] array4 = new char[(f = htmlPage.hasUpdateFlag(5)) ? entries.size() : 1];
            String s = null;
            if (f) {
                int n2 = 0;
                // With flag 5 every row in state 1 contributes its index: states [1, 0, 1] give
                // the chars {0, 2}.
                for (int i = 0; i < entries.size(); ++i) {
                    if (((int[])((Object[])entries.elementAt(i))[2])[0] == 1) {
                        array4[n2++] = (char)i;
                    }
                }
                if (f) {
                    final char[] destination = new char[n2];
                    System.arraycopy(array4, 0, destination, 0, n2);
                    array4 = destination;
                }
            }
            else {
                // A single choice stores selectionBase; a non-empty URL in the row's slot 1 is
                // resolved against the page URL and opened instead of submitting the form.
                final int n = htmlPage.selectionBase;
                final Object[] array5 = (Object[])entries.elementAt(n);
                array4[0] = (char)n;
                final String s2;
                if (StringUtil.isNotEmpty(s2 = (String)array5[1])) {
                    s = StringUtil.resolveUrl(currentItem.url, s2);
                }
            }
            currentItem.setChars(array4);
            if (StringUtil.isNotEmpty(s)) {
                browserScreen.navigateWithFlags(s, 1);
                return;
            }
            currentItem.pageEntries.handleTagIfForm(currentItem.getSelectedTag());
        }
    }
    /**
     * True when the history has a usable next entry, or the current page has a nextPage and update
     * flag 18 is not set.
     */
    public final boolean hasForward() {
        if (this.hasNext()) {
            return true;
        }
        final HtmlPage currentItem;
        return (currentItem = this.getCurrentItem()) != null && currentItem.nextPage != null && !currentItem.hasUpdateFlag(18);
    }
    /**
     * Stores into the attached menu view when the current page has one and no overlay is showing,
     * otherwise into softMenu; getMenu reads back from the same place.
     */
    public final void setMenuItem(final Menu softMenu) {
        final HtmlPage currentItem;
        if ((currentItem = this.getCurrentItem()) != null && currentItem.isMenuAttached() && !BrowserScreen2.isOverlayShowing()) {
            currentItem.menuView.menu = softMenu;
            return;
        }
        this.softMenu = softMenu;
    }
    public final Menu getMenu() {
        final HtmlPage currentItem;
        if ((currentItem = this.getCurrentItem()) != null && currentItem.isMenuAttached() && !BrowserScreen2.isOverlayShowing()) {
            return currentItem.menuView.menu;
        }
        return this.softMenu;
    }
    public final boolean hasMenu() {
        final Menu menu;
        // True if either the main menu or the popup menu is shown.
        return ((menu = this.getMenu()) != null && menu.shown) || (this.popupMenu != null && this.popupMenu.shown);
    }
    /**
     * Always opens softMenu, even when the current page has its own menu view.
     */
    public final void showCurrentMenu() {
        this.showMenu(this.softMenu);
    }
    /**
     * A null menu is ignored. The menu is placed above the bottom bar and its items are re-enabled
     * for the current state; without touch navigation the soft keys become select and cancel, and
     * the screen enters menu mode.
     */
    public final void showMenu(final Menu menu) {
        if (menu == null) {
            return;
        }
        menu.showAbove(BrowserScreen2.getInstance().getHeight() - this.screen.bottomBar.getHeight());
        this.updateMenuItems(menu);
        BrowserScreen2.menuMode = 1;
        // The touch bar's forward becomes close (-83) while a menu is shown.
        this.screen.updateSoftKeys();
        if (!this.canNavigate()) {
            this.screen.setSoftKeys(this.screen.selectCommand, (Command2) this.screen.cancelCommand);
        }
        BrowserScreen2.getInstance().markDirty(128);
        this.enterMenuMode();
    }
    /**
     * popupMenu must be non-null. The menu is opened at (n, n2) with the same soft-key and
     * menu-mode steps as showMenu.
     */
    public final void showMenuAt(final Menu popupMenu, final int n, final int n2) {
        this.popupMenu = popupMenu;
        this.popupMenu.showAt(n, n2);
        this.updateMenuItems(this.popupMenu);
        this.screen.updateSoftKeys();
        if (!this.canNavigate()) {
            this.screen.setSoftKeys(this.screen.selectCommand, (Command2) this.screen.cancelCommand);
        }
        BrowserScreen2.menuMode = 1;
        this.enterMenuMode();
    }
    /**
     * Kind -126 makes updateMenuItems ask InputQueue for each item's state; the intro version has
     * a single item.
     */
    private static Menu createPopupMenu() {
        final Menu menu = new Menu(-126);
        if (BrowserScreen2.showIntroMenu) {
            menu.addItem(ResourceCache.getString(183), 4);
        }
        else {
            menu.addItem(ResourceCache.getString(294), 9);
            menu.addItem(ResourceCache.getString(338), 10);
            menu.addItem(ResourceCache.getString(183), 4);
            menu.addItem(ResourceCache.getString(69), 2);
        }
        return menu;
    }
    /**
     * The frame bar gets the first chance as a fire key (-2003); if it consumed it, nothing else
     * opens. Otherwise the screen's current tab is used, and a missing page or one with its menu
     * disabled opens nothing.
     */
    public final void openMenuAt(final int n, final int n2) {
        final int[] array = { 0 };
        this.handleFrameBarKey(-2003, array);
        if (array[0] == 4) {
            return;
        }
        final BrowserTab tab;
        final HtmlPage currentItem;
        if ((currentItem = (tab = this.screen.currentPage()).getCurrentItem()) == null || currentItem.isMenuDisabled()) {
            return;
        }
        // The intro menu is shown once; the flag is cleared before the menu opens.
        if (BrowserScreen2.showIntroMenu) {
            final Menu createPopupMenu = createPopupMenu();
            BrowserScreen2.showIntroMenu = false;
            InputQueue.getInstance().prepare((byte)2, null, 4, 1024);
            this.showPopup(createPopupMenu, currentItem, n, n2, false);
        }
        else if (tab.popup != null && tab.popup.hasContextMenu()) {
            tab.popup.showContextMenu();
        }
        else if (currentItem.menuView != null && currentItem.menuView.hasContextMenu()) {
            currentItem.menuView.showContextMenu();
        }
        else {
            // n and n2 are passed as x and y. Link menus are
            // placed from the link's bounds instead.
            this.showPopup(null, currentItem, n, n2, true);
        }
    }
    public final void showPopup(final Menu menu, final HtmlPage htmlPage, final int n) {
        // The single n serves as both x and y, and link placement stays enabled.
        this.showPopup(menu, htmlPage, n, n, true);
    }
    private void showPopup(final Menu menu, final HtmlPage htmlPage, int n, final int n2, final boolean b) {
        final boolean isLink = (htmlPage == null) ? false : htmlPage.isVisibleAt(htmlPage.selectedNode, htmlPage.selectionBase);
        byte[] c = null;
        Menu menu2 = null;
        int n3;
        // For a focused link, x is the centre of its first box, or -1 when the box spans the
        // screen width, and y is its bottom edge in screen coordinates: a box at page y 500, 20
        // high, with viewY 400 and originY 40 gives 160.
        if (isLink && b) {
            c = HtmlPage.getTagAt(htmlPage.selectedNode, htmlPage.selectionBase);
            final int[] array = (int[])((Object[])htmlPage.collectRuns(htmlPage.selectedNode, htmlPage.selectionBase).elementAt(0))[1];
            n = ((array[2] == BrowserScreen2.getInstance().getWidth()) ? -1 : (array[0] + ((array[2] > 0) ? (array[2] >> 1) : 0)));
            n3 = array[1] - htmlPage.viewY + this.originY + array[3];
        }
        else if (n == -1 && n2 == -1) {
            // (-1, -1) centres the popup using popupMenuWidth: a 240-wide page gives (240 - 100)
            // >> 1 = 70, at half the screen height.
            n = BrowserScreen2.getInstance().pageWidth - popupMenuWidth >> 1;
            n3 = BrowserScreen2.getInstance().getHeight() >> 1;
        }
        else {
            n3 = n2;
        }
        if (menu != null) {
            menu2 = menu;
        }
        else if (isLink) {
            // The link's tag type picks the action list: 17 or a mixed 14, plain 14, 60, 54 by its
            // NavLinkList type, or 7, which also shows the entry's status. Anything left without a
            // menu gets the generic list below.
            if (c[0] == 17 || (c[0] == 14 && htmlPage.hasMixedTags(htmlPage.selectedNode, htmlPage.selectionBase))) {
                BrowserScreen2.buildMenu(menu2 = new Menu(1), new int[] { 28, 24, 60, 36, 30, 13, 33, 63 });
            }
            else if (c[0] == 14) {
                BrowserScreen2.buildMenu(menu2 = new Menu(1), new int[] { 28, 24, 30, 47, 13, 33, 5, 63 });
            }
            else if (c[0] == 60) {
                BrowserScreen2.buildMenu(menu2 = new Menu(1), new int[] { 28, 24 });
            }
            else if (c[0] == 54) {
                final int index = LayoutNode.readRef(c, INDEX_FIELD, 0);
                final int id = ((Integer)htmlPage.entries.elementAt(index)).intValue();
                switch (NavLinkList.getInstance().getType(id)) {
                    case 0: {
                        menu2 = new Menu(1);
                        BrowserScreen2.buildMenu(menu2, new int[] { 82, 84, 87, 86 });
                        break;
                    }
                    case 1: {
                        menu2 = new Menu(1);
                        BrowserScreen2.buildMenu(menu2, new int[] { 82, 83, 87 });
                        break;
                    }
                    case 2: {
                        menu2 = new Menu(1);
                        BrowserScreen2.buildMenu(menu2, new int[] { 85 });
                        break;
                    }
                    default:
                        break;
                }
            }
            else if (c[0] == 7) {
                this.getCurrentItem().pageEntries.showStatus(c);
                menu2 = createPopupMenu();
            }
        }
        if (menu2 == null) {
            BrowserScreen2.buildMenu(menu2 = new Menu(1), new int[] { 23, 24, 30, 13, 33, 63 });
        }
        this.showMenuAt(menu2, n, n3);
    }
    /**
     * Enter and exit mirror each other, with modes 0 and 3; the view mode changes only when
     * BrowserScreen2.flags3 is 0 or 2. Entering also closes the address bar.
     */
    public final void enterMenuMode() {
        BrowserScreen2.menuMode = 1;
        if (BrowserScreen2.flags3 == 2 || BrowserScreen2.flags3 == 0) {
            this.screen.setViewMode(0);
        }
        this.screen.setLeftMode(0);
        this.screen.setPopupMode(0);
        this.screen.addressBar.close();
        this.screen.markDirty(2359418);
    }
    public final void exitMenuMode() {
        BrowserScreen2.menuMode = 0;
        if (BrowserScreen2.flags3 == 2 || BrowserScreen2.flags3 == 0) {
            this.screen.setViewMode(3);
        }
        this.screen.setLeftMode(3);
        this.screen.setPopupMode(3);
        this.screen.updateSoftKeys();
        BrowserScreen2.getInstance().markDirty(2359418);
    }
    /**
     * Sets every item's enabled state from the menu type and item id. For types 1 and 4 it then
     * replaces each label with InputHandler.getLabel of the item's id.
     */
    private void updateMenuItems(final Menu menu) {
        // Menus are laid out for the screen minus the bottom bar, with large items on touch
        // devices.
        Menu.setScreenSize(BrowserScreen2.getInstance().getWidth(), BrowserScreen2.getInstance().getHeight() - this.screen.bottomBar.getHeight());
        Menu.largeMode = Device.isTouchMode();
        for (int i = 0; i < menu.items.size(); ++i) {
            final Object item = menu.getItem(i);
            final int id = Menu.getItemId(item);
            boolean enabled = true;
            switch (menu.kind) {
                case -126: {
                    enabled = InputQueue.getInstance().isEnabled(id);
                    break;
                }
                case -125:
                case 0:
                case 1:
                case 3:
                case 4: {
                    final HtmlPage currentItem;
                    // Reading selectedNode dereferences the current page, so these menu kinds need
                    // one.
                    final byte[] entry = HtmlPage.getTagAt((currentItem = this.getCurrentItem()).selectedNode, currentItem.selectionBase);
                    switch (id) {
                        case -127:
                        case -103:
                        case 0:
                        case 1:
                        case 5:
                        case 23:
                        case 33:
                        case 38:
                        case 66:
                        case 82:
                        case 83:
                        case 84:
                        case 85:
                        case 86:
                        case 87:
                        case 98:
                        case 99:
                        case 102:
                        case 122:
                            // These ids stay enabled regardless of state.
                            break;
                        case -12:
                            if (currentItem.url != null && currentItem.url.startsWith("ext:lp:")) {
                                enabled = false;
                            }
                            break;
                        case 8:
                            enabled = Settings.savedPages.size() > 0 && !this.isBusy();
                            break;
                        case 9:
                            enabled = currentItem.url != null && !StringUtil.isLocalUrl(currentItem.url) && !StringUtil.isEmpty(NaviCache.lineMetrics[2]);
                            break;
                        case 11:
                            enabled = !this.isNested() && (currentItem.nextPage != null || !this.hasNext()) && !this.isBusy();
                            break;
                        case 12:
                            enabled = !this.isNested() && !this.hasPrevious() && !this.isBusy();
                            break;
                        case 13:
                        case 64:
                            enabled = currentItem.url != null && !StringUtil.isLocalUrl(currentItem.url) && !this.isBusy();
                            break;
                        case 14:
                            enabled = !this.isNested() && currentItem != null && currentItem.dataBuffer != null && !this.isBusy();
                            break;
                        case 21:
                        case 22:
                        case 24:
                        case 25:
                            // Window actions need more than one screen entry.
                            if (this.screen.entries.size() <= 1) {
                                enabled = false;
                            }
                            break;
                        case 28: {
                            final String s;
                            enabled = (s = currentItem.getTextValue()) != null && StringUtil.isWebUrl(s) && s.length() != 0;
                            break;
                        }
                        case 36: {
                            if (currentItem != null && currentItem.selectedNode != null && currentItem.selectionBase != -1 && !this.isBusy()) {
                                final Vector bounds;
                                if ((bounds = currentItem.collectRuns(currentItem.selectedNode, currentItem.selectionBase)) != null && bounds.size() > 0) {
                                    final byte[] data;
                                    // Saving an image needs an inline image tag, no update flag 3
                                    // and images not turned off, and either the page can save the
                                    // image or the tab is idle. Alternatively the element is wider
                                    // than the page.
                                    enabled = (HtmlPage.isInlineTagB((data = (byte[])((Object[])bounds.elementAt(0))[0])[0]) && !currentItem.hasUpdateFlag(3) && Settings.imageMode != 0 && (currentItem.canSaveImage() || !this.isBusy())) || currentItem.selectedNode.getWidth(currentItem, currentItem.selectedNode.indexOf((Object)data)) > this.screen.pageWidth;
                                    break;
                                }
                                enabled = false;
                                break;
                            }
                            enabled = false;
                            break;
                        }
                        case 47:
                            enabled = currentItem != null && currentItem.selectedNode != null && currentItem.selectionBase != -1 && entry[0] == 14 && !this.isBusy() && !currentItem.hasUpdateFlag(14) && currentItem.isVisibleAt(currentItem.selectedNode, currentItem.selectionBase);
                            break;
                        case 48:
                            enabled = currentItem.url != null && currentItem.selectedNode != null && currentItem.selectionBase != -1 && !StringUtil.isLocalUrl(currentItem.url) && !this.isBusy();
                            break;
                        case 56:
                            enabled = Settings.fontSize != 2 && !this.isBusy();
                            break;
                        case 57:
                            enabled = Settings.fontSize != 1 && !this.isBusy();
                            break;
                        case 58:
                            enabled = Settings.fontSize != 0 && !this.isBusy();
                            break;
                        case 61:
                            enabled = Settings.imageMode != 0 && currentItem != null && currentItem.selectedNode != null && currentItem.selectionBase != -1 && !this.isBusy() && currentItem.isVisibleAt(currentItem.selectedNode, currentItem.selectionBase) && HtmlPage.getTagAt(currentItem.selectedNode, currentItem.selectionBase)[0] == 14 && currentItem.hasMixedTags(currentItem.selectedNode, currentItem.selectionBase);
                            break;
                        case 63: {
                            final String url;
                            enabled = (url = currentItem.url) != null && !StringUtil.isLocalUrl(url) && !this.isBusy();
                            break;
                        }
                        case 67:
                            if (Settings.textLayout == 0) {
                                enabled = false;
                            }
                            break;
                        case 68:
                            if (Settings.textLayout == 1) {
                                enabled = false;
                            }
                            break;
                        case 75:
                            if (Settings.theme == 0) {
                                enabled = false;
                            }
                            break;
                        case 76:
                            if (Settings.theme == 1) {
                                enabled = false;
                            }
                            break;
                        case 77:
                            if (Settings.theme == 2) {
                                enabled = false;
                            }
                            break;
                        case 78:
                            if (Settings.theme == 3) {
                                enabled = false;
                            }
                            break;
                        case 79:
                            if (Settings.theme == 4) {
                                enabled = false;
                            }
                            break;
                        case 89:
                            enabled = SelectionController.getInstance().hasSelectableText() && !this.isBusy() && this.canPerform(false);
                            break;
                        case 91:
                            if (this.isBusy()) {
                                enabled = false;
                            }
                            break;
                        default:
                            enabled = !this.isBusy() && this.canPerform(false);
                            break;
                    }
                    break;
                }
                case -122: {
                    enabled = this.isMediaItemEnabled(id);
                    break;
                }
                case -121: {
                    final BrowserScreen popupScreen;
                    // Kind -121 requires popup to be a BrowserScreen; its tab's page decides the
                    // items.
                    final HtmlPage currentItem = (popupScreen = (BrowserScreen)this.popup).tab.getCurrentItem();
                    switch (id) {
                        case 0:
                        case 24:
                        case 25:
                        case 102:
                            enabled = currentItem.isLoaded() && popupScreen.canEdit();
                            break;
                        case 3:
                            enabled = currentItem.isLoaded() && popupScreen.hasSelectedName();
                            break;
                        case 21:
                        case 23:
                            enabled = currentItem.isLoaded() && popupScreen.canDelete();
                            break;
                        case 103: {
                            final HtmlPage page;
                            final byte[] data;
                            if ((data = (byte[])(page = this.screen.currentPage().getCurrentItem()).getSelectedTag()) == null) {
                                enabled = false;
                            }
                            if (page.pageEntries.nodesOfRecord(data) == null) {
                                enabled = false;
                            }
                            break;
                        }
                        case 105: {
                            final String s;
                            enabled = (s = popupScreen.fullSelectedPath()) != null && Downloader.isPlayable(s);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case -120: {
                    final HtmlPage currentItem = this.getCurrentItem();
                    Asset asset = null;
                    // A selected bookmark with flag 2 is treated as no selection.
                    if (currentItem.menuView instanceof BookmarkScreen && (asset = ((BookmarkScreen)currentItem.menuView).getSelectedBookmark()) != null && StringUtil.hasFlag(asset.flags, 2)) {
                        asset = null;
                    }
                    switch (id) {
                        case 2:
                        case 13:
                            enabled = asset != null && BookmarkScreen.findNeighbor(asset, -1) != null;
                            break;
                        case 3:
                        case 14:
                            enabled = asset != null && BookmarkScreen.findNeighbor(asset, 1) != null;
                            break;
                        case 4:
                            if (BookmarkScreen.bookmarks.size() < 2) {
                                enabled = false;
                            }
                            break;
                        case 6:
                            enabled = asset != null && !StringUtil.hasFlag(asset.flags, 1);
                            break;
                        case 7:
                            enabled = !this.isNested() && !this.hasPrevious();
                            break;
                        case 11:
                        case 12:
                        case 15:
                            if (asset == null) {
                                enabled = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            Menu.setItemEnabled(item, enabled);
        }
        // Kinds 1 and 4 relabel every item with InputHandler.getLabel of the first value in the
        // item's int[].
        if (menu.kind == 1 || menu.kind == 4) {
            if (menu != null) {
                for (int j = 0; j < menu.items.size(); ++j) {
                    final Object[] array;
                    final String label = InputHandler.getLabel(((int[])(array = (Object[])menu.items.elementAt(j))[0])[0]);
                    array[2] = label;
                }
            }
        }
    }
    /**
     * Only a shown menu is closed: the root of its chain is hidden and menu mode ends.
     */
    public final void closeMenu(final Menu menu) {
        if (menu != null && menu.shown) {
            final Menu submenu;
            if ((submenu = menu.getRoot()) != null) {
                submenu.hide();
            }
            this.exitMenuMode();
        }
    }
    public final void hideAllMenus() {
        this.closeMenu(this.popupMenu);
        this.closeMenu(this.getMenu());
    }
    /**
     * Refreshes the selected item's submenu, then opens it at the parent's right edge, overlapping
     * it by 2 pixels.
     */
    private void moveMenuCursor(final Menu menu) {
        if (menu == null) {
            return;
        }
        final int selection = menu.selected;
        final Menu submenu;
        if ((submenu = menu.getSubMenu(selection)) != null) {
            this.updateMenuItems(submenu);
            submenu.showAt(menu.getRight() - 2, menu.getItemExtra(selection) - 2);
        }
    }
    /**
     * Arrows scroll, disabled items are ignored, and submenu items open their submenu. Any other
     * item closes the menu first, capturing the selection beforehand, and then runs the item's
     * action by the menu's kind.
     */
    private void handleMenuKey(final Menu menu, final Object o) {
        if (o == null) {
            return;
        }
        if (Menu.isUpArrow(o)) {
            menu.moveUp();
            return;
        }
        if (Menu.isDownArrow(o)) {
            menu.moveDown();
            return;
        }
        if (!Menu.isItemEnabled(o)) {
            return;
        }
        if (Menu.hasChildMenu(o)) {
            this.moveMenuCursor(menu);
            return;
        }
        final int selection = menu.selected;
        this.closeMenu(menu);
        if (this.screen.toolbar.state == 4) {
            // The item runs with the touch toolbar that opened its menu closed, as the keypad's.
            this.screen.handleKey(2);
        }
        final byte b = (byte)Menu.getItemId(o);
        switch (menu.kind) {
            case -126:
            case -124:
            case -122:
            case -121:
            case -120: {
                // These menu kinds pass their own kind and the item id to executeAction.
                this.screen.executeAction((byte)menu.kind, b, null);
                break;
            }
            case 4: {
                // In kind 4, items up to the first divider run with their position as the
                // argument.
                if (selection <= menu.firstDivider()) {
                    this.screen.executeAction(b, (byte)selection, null);
                    break;
                }
                // In the tab list itself, its own item (24) closes the other tabs.
                if (b == 24) {
                    this.screen.closeOtherWindows();
                    break;
                }
                this.screen.runAction(b);
                break;
            }
            default: {
                this.screen.runAction(b);
                break;
            }
        }
        // the first use of a main menu action shows a one-time hint
        if (menu.kind == 0 && InputHandler.isSupported() && this.showMenuHint) {
            int[] array;
            int[] array2;
            if (InputHandler.isCompact()) {
                array = new int[] { 1, 11, 12, 14, 23, 28, 21 };
                array2 = new int[] { 370, 372, 373, 371, 374, 375, 376 };
            }
            else {
                array = new int[] { 1, 11, 12, 14, 23, 21, 4, 28, 13 };
                array2 = new int[] { 361, 362, 363, 364, 365, 366, 367, 368, 369 };
            }
            boolean b2 = false;
            int n = -1;
            // An action's position in the first array picks the hint string from the second: in
            // the compact layout id 14 is at position 3 and shows string 371. Only the first
            // matching action shows a hint.
            for (int i = 0; i < array.length; ++i) {
                if (b == array[i]) {
                    b2 = true;
                    n = i;
                    break;
                }
            }
            if (b2) {
                this.screen.showNoticeIfIdle(ResourceCache.getString(array2[n]));
                this.showMenuHint = false;
            }
        }
    }
    /**
     * Returns true and consumes the key whenever a menu level is shown. A digit selects the item
     * at its position in "1234567890*#" (key 1 is index 0, key 0 index 9), or in "0123456789*#"
     * for kind -125; the switch below still runs afterwards.
     */
    public final boolean handleKeyCode(final Menu menu, final int n) {
        final Menu i;
        if ((i = menu.getActiveMenu()) != null && i.shown) {
            if (KeyCodes.isDigitKey(n)) {
                String s = "1234567890*#";
                if (i.kind == -125) {
                    s = "0123456789*#";
                }
                final int index = s.indexOf(n);
                final Object d;
                if ((d = i.getItem(index)) != null && Menu.isItemEnabled(d)) {
                    i.setSelected(index);
                    this.handleMenuKey(i, d);
                }
            }
            switch (n) {
                case -7: {
                    this.closeMenu(menu);
                    break;
                }
                case -6:
                case 8: {
                    this.handleMenuKey(i, i.getSelectedItem());
                    break;
                }
                case 1:
                    i.moveUp();
                    break;
                // Key 2 closes only a submenu and refocuses its parent; at the top level it closes
                // the whole menu.
                case 2: {
                    if (i.hasParent()) {
                        i.hide();
                        i.parent.setFocused(true);
                        break;
                    }
                    this.closeMenu(menu);
                    break;
                }
                case 5: {
                    if (Menu.hasChildMenu(i.getSelectedItem())) {
                        this.moveMenuCursor(i);
                    }
                    break;
                }
                case 6:
                    i.moveDown();
                    break;
                default:
                    break;
            }
            BrowserScreen2.getInstance().markDirty(128);
            return true;
        }
        return false;
    }

    /**
     * Returns false when no menu is shown and true otherwise. The active menu and its ancestors
     * are checked from the innermost outward, and the first one containing the point handles it:
     * n3 0 and 1 focus and select (1 also scrolls on arrows), and 2 activates.
     */
    public final boolean handleTouch(final Menu menu, final int n, final int n2, final int n3) {
        final Menu i;
        if ((i = menu.getActiveMenu()) == null || !i.shown) {
            return false;
        }
        final Vector vector = new Vector();
        Menu current = i;
        while (true) {
            vector.addElement(current);
            if (current.parent == null) {
                break;
            }
            current = current.parent;
        }
        boolean b = false;
        for (int j = 0; j < vector.size(); ++j) {
            final Menu menu2;
            if (!(menu2 = (Menu)vector.elementAt(j)).contains(n, n2)) {
                continue;
            }
            final Object c = menu2.getItemAt(n, n2);
            switch (n3) {
                case 0: {
                    menu2.hideChildren();
                    menu2.setFocused(true);
                    if (!Menu.isDownArrow(c) && !Menu.isUpArrow(c) && Menu.isItemEnabled(c)) {
                        menu2.selectItem(c);
                    }
                    break;
                }
                case 1: {
                    menu2.hideChildren();
                    menu2.setFocused(true);
                    if (Menu.isDownArrow(c)) {
                        menu2.moveDown();
                        break;
                    }
                    if (Menu.isUpArrow(c)) {
                        menu2.moveUp();
                        break;
                    }
                    if (Menu.isItemEnabled(c)) {
                        menu2.selectItem(c);
                    }
                    break;
                }
                case 2: {
                    this.handleMenuKey(menu2, c);
                    break;
                }
                default:
                    break;
            }
            b = true;
            break;
        }
        // A touch outside every level arms pendingClose on n3 0, and a later 2 closes the menu.
        if (!b) {
            if (n3 == 0) {
                this.pendingClose = true;
            }
            if (this.pendingClose && n3 == 2) {
                this.closeMenu(i);
                this.pendingClose = false;
            }
        }
        return true;
    }

    /**
     * Item states for the media menu, based on Downloader's current item. Status stays -2 and type
     * 0 when there is no item.
     */
    private final boolean isMediaItemEnabled(final int n) {
        boolean z = true;
        final HistoryItem d = Downloader.current.current();
        byte b = -2;
        byte q = 0;
        if (d != null) {
            b = d.status;
            q = d.type;
        }
        switch (n) {
            case -99:
            case 4: {
                return d != null && q == 1 && b == 4 && Downloader.isReady();
            }
            case 1:
            case 3: {
                return d != null;
            }
            case 5:
            case 6: {
                return d != null && q == 1 && b == 4 && d.getSize() != 0 && Downloader.isReady();
            }
            case 10: {
                return d != null && b != 1 && b != 3;
            }
            case 11: {
                return d != null && b != -1 && b != 0;
            }
            case 13: {
                if (d != null) {
                    return !(q == 1 && ((b != 6 && b != 5 && b != 7 && b != 4 && b != 8) || !Downloader.isReady()));
                }
                return false;
            }
            case 14: {
                return Downloader.canPlay(Downloader.mode);
            }
            case 17:
            case 18: {
                return Downloader.canPlay(1);
            }
            case 32:
            case 33: {
                return d != null && b != -1 && b != 0;
            }
            case 34: {
                // status is 2 only when an item exists, so d.url is read only then.
                return b == 2 && (Downloader.current.isQueued((HistoryItem)null) || Downloader.isPlayable(d.url) || Device.canStream());
            }
            case 63: {
                if (NaviCache.borderStyle != 1) {
                    z = false;
                }
                if (!BrowserScreen2.isSupportedFormat(Downloader.current.getFormat())) {
                    z = false;
                }
                return z;
            }
            case 64: {
                return !this.hasParent() && !this.hasPrevious();
            }
            case 65:
            case 68: {
                return d != null;
            }
            default: {
                return z;
            }
        }
    }
    /**
     * Kind 3 with actions 13, -12, 64 and 24.
     */
    public static Menu createDefaultMenu() {
        final Menu menu;
        (menu = new Menu(3)).addItem(ResourceCache.getString(292), 13);
        menu.addItem(ResourceCache.getString(400), -12);
        menu.addItem(ResourceCache.getString(583), 64);
        menu.addItem(ResourceCache.getString(356), 24);
        return menu;
    }
    public final boolean hasPrevious() {
        // Both checks look at the adjacent history entry only.
        return this.findSelectable(-1) != -1;
    }
    public final boolean hasNext() {
        return this.findSelectable(1) != -1;
    }
    /**
     * Clears the tab-bar marker, recomputes the origin and height, and reselects the current entry
     * to refresh the frame bar, page size and soft keys.
     */
    public final void activate() {
        this.updated = false;
        this.updateLayout();
        this.selectIndex(this.selectedIndex);
        DeviceInfo.getInstance().close();
        // On a keypad phone the soft keys become this tab's (a page closed over it leaves its own
        // otherwise); the touch layout's bottom bar follows its toolbar instead.
        if (!Device.isTouchMode()) {
            this.screen.updateSoftKeys();
        }
    }
    public final void updateLayout() {
        final int y;
        // Full screen places the tab at the top; otherwise it starts below the screen's fixed
        // bars. The height is recomputed only outside full screen.
        if ((y = (BrowserScreen2.isFullScreen() ? 0 : this.screen.getTotalOffset())) != this.originY) {
            this.originY = (short)y;
        }
        if (!BrowserScreen2.isFullScreen() && this.originY + this.extentY != this.screen.viewHeight) {
            this.extentY = (short)(this.screen.viewHeight - this.originY);
        }
    }
    /**
     * A NavLinkList slot's title takes precedence over the page title.
     */
    public final String getTitle() {
        final HtmlPage currentItem;
        final int index;
        if ((index = NavLinkList.slotFromSelection(currentItem = this.getCurrentItem())) != -1) {
            return NavLinkList.getInstance().getTitle(index);
        }
        return currentItem.getTitle();
    }
    public final void layout() {
        // Sizes the header and turns it on; content positions change only on the next
        // layoutContent.
        this.tabBarWidth = this.extentX;
        this.tabBarHeight = (short)BrowserScreen2.baseTick;
        if (this.tabBarMode != 0) {
            this.tabBarMode = 0;
        }
    }
    /**
     * The toolbar (the keypad's grid, the touch phone's toolbar) is drawn over the tab: the tab
     * keeps its layout while it is open and after it closes.
     */
    public final void onToolbarShown() {
    }
    public final void onToolbarHidden() {
    }
    /**
     * True for a browsing tab (not a dialog or a page pushed over the tabs) on a touch phone: the
     * bottom bar's icons then take the soft keys' place. A keypad phone keeps its soft keys, and so
     * does a page with its own soft keys (a WML deck's do elements, a panel's keys: the bookmarks' menu),
     * and so does the open inline editor (the find bar's #326/#73).
     */
    public final boolean isToolbarMode() {
        final HtmlPage page = this.getCurrentItem();
        return Device.isTouchMode() && this.depth == 0 && !InputQueue.isShowing() && (page == null || page.pageEntries == null || page.pageEntries.rightCommand == null)
                && (page == null || !page.isMenuAttached() || page.menuView.leftCommand == null && page.menuView.rightCommand == null);
    }
    /** True when a page arrived while another tab was current; cleared when the tab is selected. */
    public final boolean isUpdated() {
        return this.updated;
    }
    /** The context menu (action 102): openMenuAt; -1, -1 places it at the focused link or the screen centre. */
    public final void setPosition(final int x, final int y) {
        this.openMenuAt(x, y);
    }
    /**
     * Returns whether the mode changed, so callers relayout only on a real change.
     */
    private boolean setFrameBarMode(final int mode) {
        if (this.frameBarMode != mode) {
            this.frameBarMode = (byte)mode;
            return true;
        }
        return false;
    }
    /**
     * These setters only store values; contentWidth, contentHeight and the page size follow on the
     * next layoutContent.
     */
    public final void setOriginX(final int x) {
        this.originX = (short)x;
    }
    public final void setOriginY(final int y) {
        this.originY = (short)y;
    }
    public final void setExtentX(final int width) {
        this.extentX = (short)width;
    }
    public final void setExtentY(final int height) {
        this.extentY = (short)height;
    }
    /**
     * Stacks the header, frame bar and content from the top of the tab. With extentY 280, a
     * 20-pixel header and a 24-pixel frame bar, contentY is 44 and contentHeight 236; a 30-pixel
     * button group then sits at y 206 and the page height becomes 206.
     */
    public final void layoutContent() {
        int y = 0;
        if (this.tabBarMode == 0) {
            y = 0 + this.tabBarHeight;
        }
        if (this.frameBarMode == 0) {
            this.frameBarY = (short)y;
            y += this.frameBarHeight;
        }
        this.contentWidth = this.extentX;
        int height = this.extentY;
        if (this.frameBarMode == 0) {
            height -= this.frameBarHeight;
        }
        if (this.tabBarMode == 0) {
            height -= this.tabBarHeight;
        }
        this.contentHeight = (short)height;
        if (this.buttonGroup != null) {
            this.buttonGroup.layout();
            this.buttonGroup.setX(0);
            this.buttonGroup.setY(this.contentHeight - this.buttonGroup.bounds[3]);
            height -= this.buttonGroup.bounds[3];
        }
        final HtmlPage currentItem;
        if ((currentItem = this.getCurrentItem()) != null) {
            // The page height excludes the button group, while contentHeight does not.
            currentItem.setHeight(height);
            if (currentItem.viewWidth != this.contentWidth) {
                currentItem.setWidth(this.contentWidth);
            }
        }
        this.contentY = (short)y;
    }
    /**
     * Only depth-2 tabs have a parent: the entry before them in navStack, or the screen's active
     * page when they are first in navStack or absent from it. Any other depth gives null.
     */
    public final BrowserTab getParentTab() {
        if (this.depth == 2) {
            final int index;
            if ((index = this.screen.navStack.indexOf(this)) > 0) {
                return (BrowserTab)this.screen.navStack.elementAt(index - 1);
            }
            return this.screen.pageAt(this.screen.activeIndex);
        }
        return null;
    }
}
