/*
 * Turns raw pointer events into browser actions. Action 0 is a press, 1 a move and 2 a release.
 * handleTouch is the entry point: it throttles moves, records the point, then offers the event to
 * each layer in turn (toolbar and menus, dialog, action menu, bottom bar, panels, address bar,
 * page content). Page touches go on to handleTouchState, handleMapTouch, handleSelectedDrag and
 * handleUnitTouch. The tracked points are moved into each region's local frame by shiftOrigin, and
 * each shift is undone in a finally block. A Worker thread runs runTimerLoop and is woken by a
 * press through BrowserTab.lock. It shares the static moved, holdStart and holdFrames with the UI
 * thread and drawSpinner to detect a long press, which opens the page menu at the press point.
 */
package unnamed;

/**
 * Touch input dispatcher. Routes pointer events to the appropriate handler
 * based on the current {@link BrowserScreen2} state. Handles taps, long-press
 * and drag-scroll gestures. Singleton.
 */
public final class TouchHandler {
    /**
     * Cached screen singleton, fetched once in the constructor and used for every hit test and
     * repaint request.
     */
    private BrowserScreen2 browserScreen;
    /**
     * Built during static initialisation, so loading the class runs the constructor and starts the
     * long-press worker; the static initialisers below it then run and set holdStart and the other
     * fields again.
     */
    private static TouchHandler instance = new TouchHandler();
    /**
     * Written on the UI thread by handleTouchState and polled by runTimerLoop on the worker. It
     * becomes true once the finger leaves the 8-pixel box or is released, and that ends the
     * current hold.
     */
    private static boolean moved = false;
    /** The long-press timer, started by the constructor above (no initializer here, which would run after it). */
    private static Worker longPressTimer;
    /**
     * Press time seen by the hold loop; Long.MAX_VALUE means no hold, and it makes the elapsed
     * time hugely negative so neither hold threshold can fire.
     */
    private static long holdStart = Long.MAX_VALUE;
    /**
     * Press position, set on action 0 and kept for the whole gesture; the long-press menu opens
     * here and the spinner is drawn around it.
     */
    private short originX;
    private short originY;
    /**
     * Position of the last accepted move, updated only after dispatch so handlers can still
     * compare it with curX/curY.
     */
    private short lastX;
    private short lastY;
    /**
     * Count of spinner frames drawn since the hold began; drawSpinner advances it and resetHold
     * sets it back to 0.
     */
    private static int holdFrames = 0;
    /**
     * Current event point, held in whatever local frame the running handler has shifted it to.
     */
    private short curX;
    private short curY;
    /**
     * Movement since the last accepted move; 0 on a press, and not changed by shiftOrigin because
     * it is relative.
     */
    private short deltaX;
    private short deltaY;
    /**
     * Time of the last move event that got through the 40 ms throttle in handleTouch.
     */
    private static long lastClickTime = 0L;
    /**
     * Set on each press while the device is unlocked; the next release shows a resource string and
     * clears it.
     */
    private static boolean menuPending = false;


    /** Returns the singleton touch handler. */
    public static TouchHandler getInstance() {
        return instance;
    }

    /**
     * Each call creates and starts a new Worker with this handler and overwrites the static
     * longPressTimer, so the timer follows the most recently built handler.
     */
    public TouchHandler() {
        this.originX = 0;
        this.originY = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.curX = 0;
        this.curY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.browserScreen = BrowserScreen2.getInstance();
        // The long-press timer waits on BrowserTab.lock from the start (initScreen makes this
        // handler on a touch phone), so that the first press's notify reaches it.
        longPressTimer = new Worker(13, this);
        longPressTimer.start();
    }

    /** Applies a delta to all current touch coordinates. */
    private void shiftOrigin(final int dx, final int dy) {
        this.originX += (short)dx;
        this.originY += (short)dy;
        this.lastX += (short)dx;
        this.lastY += (short)dy;
        this.curX += (short)dx;
        this.curY += (short)dy;
    }

    /** Hit-tests the page layout at the current touch point and focuses or activates the hit item. */
    private boolean handleUnitTouch(final int action, final HtmlPage page) {
        boolean found = false;
        // Moves the point from view coordinates to page coordinates: with viewX 100 and curX 30,
        // the lookup uses x = 130.
        this.shiftOrigin(page.viewX, page.viewY);
        try {
            // The one-element arrays are output slots that findMatch fills with the hit node and
            // index; point is a 1×1 rectangle at the touch.
            LayoutNode[] nodeOut = { page.iconOffset };
            int[] indexOut = { -1 };
            int[] point = { this.curX, this.curY, 1, 1 };
            NavigationController table = page.pageEntries;
            long target = -2533273968155920L;
            if (table.findMatch(nodeOut[0], target, point, nodeOut, indexOut, 1) != null) {
                found = true;
                // The selection counts as unchanged only if both the node and the index within it
                // match.
                if (page.selectedNode != nodeOut[0] || page.selectionBase != indexOut[0]) {
                    page.selectedNode = nodeOut[0];
                    page.selectionBase = indexOut[0];
                    final HtmlPage htmlPage = page;
                    ++htmlPage.pageOffset;
                    // The bar's first cell (input, 89, on an editable field) follows the focus.
                    this.browserScreen.updateSoftKeys();
                    this.browserScreen.markDirty(256);
                }
                else if (action == 2) {
                    final BrowserTab currentTab;
                    if ((currentTab = this.browserScreen.currentPage()).popup != null) {
                        currentTab.popup.handleKey(8, new int[1]);
                    }
                    else if (page != null && page.isMenuAttached()) {
                        page.menuView.handleKey(8, new int[1]);
                    }
                    else {
                        int limit = page.getScrollLimit();
                        this.browserScreen.markDirty(limit);
                    }
                }

            }

        }
        catch (Exception ex) {
        }
        finally {
            // Runs even when the lookup throws, so callers see their coordinates unchanged.
            this.shiftOrigin(-page.viewX, -page.viewY);
        }
        // Stays true once a hit is found, even if a later step threw and was swallowed.
        return found;
    }

    /**
     * Blocks on a lock until a touch initiates, then detects whether the user
     * held still long enough to trigger a long-press gesture.
     * Spins with 60ms sleeps until timeout or movement aborts.
     */
    public final void runTimerLoop() {
        // Runs forever on the worker thread, one hold per pass. A notify that arrives while the
        // worker is polling rather than waiting reaches no waiter and is lost.
        while (true) {
            // Wait for a signal from the UI thread
            synchronized (BrowserTab.lock) {
                // An interrupt leaves the wait just as a notify does, so it also starts a hold
                // pass.
                try { BrowserTab.lock.wait(); } catch (InterruptedException ie) {}
            }

            // State transition: user pressed down
            holdStart = System.currentTimeMillis();

            // Polling loop: check elapsed time or exit immediately if the touch moves
            while (true) {
                long elapsed = System.currentTimeMillis() - holdStart;

                // Show the hold indicator after 200 ms
                if (elapsed > 200) {
                    // Sets bit flag 2 of loadState and asks for a repaint while the finger is
                    // held; resetHold and handleTouchState clear the flag again.
                    BrowserScreen2.loadState = (byte) StringUtil.setFlag(BrowserScreen2.loadState, 2);
                    BrowserScreen2.getInstance().markDirty(512);
                }
                // Polls every 60 ms, so a move or release is noticed within about one sleep.
                StringUtil.sleep(60L);
                if (moved) {
                    resetHold();
                    break;
                }
                // holdFrames runs 1 through 12 after each spinner draw and then wraps to 1, so
                // this needs a poll that sees the count at exactly 12 and at least 900 ms of hold.
                if (holdFrames >= 12 && elapsed >= 900) {
                    BrowserScreen2.getInstance().currentPage().openMenuAt(originX, originY);
                    resetHold();
                    // Marks that the hold produced the menu, so the release that follows skips
                    // dispatch and does not also act as a tap.
                    BrowserScreen2.drawingEnabled = true;
                    break;
                }
            }
        }
    }
    /**
     * Clean up after a hold gesture ends.
     */
    private static void resetHold() {
        BrowserScreen2.loadState = (byte) StringUtil.clearFlag(BrowserScreen2.loadState, 2);
        holdFrames = 0;
        holdStart = Long.MAX_VALUE;
        BrowserScreen2.getInstance().markDirty(2359418);
    }

    /**
     * Primary touch entry point. Dispatches to the appropriate handler based on
     * action type and current screen state. Throttles move events to one per 40 ms.
     */
    public final void handleTouch(final int action, final int x, final int y) {
        // A move within 40 ms of the last accepted one is dropped before any state changes.
        // Example: moves at 0, 25 and 45 ms; the one at 25 is ignored and the one at 45 gets its
        // delta against the move at 0.
        if (action == 1) {
            final long now;
            if ((now = System.currentTimeMillis()) - lastClickTime < 40L) {
                return;
            }
            lastClickTime = now;
        }
        final int px = x;
        // An unlocked press first stops text selection, flushes idle pending input and resets the
        // view and scheduler, so a new gesture starts clean.
        if (!Device.isLocked() && action == 0) {
            if (SelectionController.getInstance().isActive()) {
                SelectionController.getInstance().stop();
            }
            if (InputQueue.hasPending() && InputQueue.getInstance().state == 0) {
                InputQueue.getInstance().flush();
            }
            this.browserScreen.resetView();
            Scheduler.getInstance().reset();
            menuPending = true;
        }
        // Checked on every event, not only on presses; the threshold is compared with
        // Device.freeMemory().
        if (!Device.isLowMemory() && Device.freeMemory() >= 2097152L) {
            Device.getInstance().notifyEvent(29);
            this.browserScreen.markDirty(2359418);
        }
        SelectionController.getInstance().beginTouch();
        this.curX = (short)px;
        this.curY = (short)y;
        // The press records the origin and last point and clears the delta. A move from last
        // (100,200) to (90,230) gives delta (-10,30). lastX/lastY are updated only after dispatch.
        switch (action) {
            case 0: {
                this.browserScreen.startFadeOut();
                BrowserScreen2.menuMode = 0;
                BrowserScreen2.loadState = 0;
                this.lastX = (this.originX = (short)px);
                this.lastY = (this.originY = (short)y);
                this.deltaX = (this.deltaY = 0);
                break;
            }
            case 1: {
                this.deltaX = (short)(px - this.lastX);
                this.deltaY = (short)(y - this.lastY);
                break;
            }
            case 2: {
                if (SelectionController.getInstance().isActive()) {
                    SelectionController.getInstance().needsRedraw = false;
                    break;
                }
                break;
            }
        }
        dispatch: {
            // A release that ends a long press skips all dispatch; the bookkeeping after the block
            // clears drawingEnabled.
            if (action != 2 || !BrowserScreen2.drawingEnabled) {
                if (BrowserScreen2.isToolbarShowing()) {
                    // Above toolbar level 0, a shown popup menu takes the event first, then the
                    // tab's shown menu.
                    if (this.browserScreen.toolbar.level != 0) {
                        final BrowserTab currentTab = this.browserScreen.currentPage();
                        final Menu menu;
                        boolean b;
                        if (currentTab.popupMenu != null && currentTab.popupMenu.shown) {
                            currentTab.handleTouch(currentTab.popupMenu, this.curX, this.curY, action);
                            b = true;
                        }
                        else if ((menu = currentTab.getMenu()) != null && menu.shown) {
                            currentTab.handleTouch(menu, this.curX, this.curY, action);
                            b = true;
                        }
                        else {
                            b = (this.browserScreen.toolbar.level == 0 && this.browserScreen.toolbar.state == 2);
                        }
                        if (b) {
                            this.browserScreen.markDirty(128);
                            break dispatch;
                        }
                    }
                    // In toolbar mode the toolbar, then the address bar, get the touch. A tap
                    // elsewhere at level 0 outside the bottom bar sends key 2 and refreshes the
                    // commands.
                    if (this.browserScreen.toolbar.contains(this.curX, this.curY)) {
                        if (this.browserScreen.toolbar.handlePointer(action, this.curX, this.curY)) {
                            this.browserScreen.markDirty(4096);
                        }
                    }
                    else if (this.browserScreen.addressBar.contains(this.curX, this.curY)) {
                        this.browserScreen.addressBar.handlePointer(action, this.curX, this.curY);
                    }
                    else if (this.browserScreen.toolbar.level == 0 && !this.browserScreen.bottomBar.contains(this.curX, this.curY)) {
                        this.browserScreen.handleKey(2);
                        this.browserScreen.refreshCommands();
                    }
                    // In page mode only touches inside bottomBar continue to the handlers below.
                    if (!this.browserScreen.bottomBar.contains(this.curX, this.curY)) {
                        break dispatch;
                    }
                }
                else if (this.browserScreen.currentPage().hasMenu() && !this.browserScreen.bottomBar.contains(this.curX, this.curY)) {
                    // A menu open without the toolbar (a long press, a page's own menu) takes the
                    // touches the same way; a touch outside it closes it.
                    final BrowserTab tab = this.browserScreen.currentPage();
                    // The popup menu is preferred when shown; otherwise the tab's own menu gets
                    // the touch.
                    tab.handleTouch(tab.popupMenu != null && tab.popupMenu.shown ? tab.popupMenu : tab.getMenu(), this.curX, this.curY, action);
                    this.browserScreen.markDirty(128);
                    break dispatch;
                }
                // A showing dialog ends dispatch only when its handler reports the touch as used.
                if (Dialog.isShowing() && Dialog.getInstance().handleTouch(this.curX, this.curY, action)) {
                    break dispatch;
                }
                if (this.browserScreen.actionMenu != null) {
                    final ButtonGroup buttonAt;
                    // A button that does not take the event but is under a release is released
                    // here, so it does not stay pressed.
                    if ((buttonAt = this.browserScreen.actionMenu.getButtonAt(this.curX, this.curY)) != null) {
                        if (buttonAt.handlePress(action)) {
                            BrowserScreen2.getInstance().markDirty(112);
                            break dispatch;
                        }
                        if (action == 2) {
                            buttonAt.release();
                        }
                    }
                }
                // menuMode is 0 unless a press landed in page content (handleSelectedDrag sets 1),
                // so the bottom bar is skipped during a page drag.
                if (BrowserScreen2.menuMode == 0) {
                    if (this.browserScreen.bottomBar.contains(this.curX, this.curY)) {
                        if (!SelectionController.getInstance().isActive()) {
                            if (this.browserScreen.bottomBar.handlePointer(action, this.curX, this.curY)) {
                                this.browserScreen.markDirty(8);
                                break dispatch;
                            }
                        }
                        else {
                            // With text selection active, a touch on the bottom bar cancels the
                            // selection and then falls through to the handlers below.
                            SelectionController.getInstance().reset();
                            this.browserScreen.markDirty(2359418);
                        }
                    }
                    else if (this.browserScreen.bottomBar.isVisible()) {
                        this.browserScreen.markDirty(8);
                    }
                }
                // Touches under a transient view go to the active page's tab area, bypassing the
                // panels below.
                if (BrowserScreen2.isTransientShowing()) {
                    this.handleMapTouch(this.browserScreen.activePage, action);
                }
                else if (!SuggestionPanel.getInstance().handlePointer(this.curX, this.curY, action) && (this.browserScreen.searchPanel == null || !this.browserScreen.searchPanel.contains(this.curX, this.curY)) && !InputQueue.getInstance().handleInput(this.curX, this.curY, action)) {
                    if (BrowserScreen2.isOverlayShowing()) {
                        final KeyCodes keyCodes = KeyCodes.getInstance();
                        final byte touchAction = (byte)action;
                        // In overlay mode the key panel gets the touch; a release it does not take
                        // releases the keys.
                        if (!this.handleMapTouch(keyCodes.panel, touchAction) && touchAction == 2) {
                            keyCodes.release();
                        }
                    }
                    else {
                        // The address bar is hit-tested only when it, the page and the selection
                        // are all idle; otherwise the touch goes straight to the page.
                        if (this.browserScreen.addressBar.state == 0 && BrowserScreen2.menuMode == 0 && !SelectionController.getInstance().isActive() && !BrowserScreen2.isSuspended() && !BrowserScreen2.isBusyState()) {
                            if (BrowserScreen2.containsPoint(this.browserScreen.addressBar, this.curX, this.curY)) {
                                final short[] bounds = this.browserScreen.addressBar.getBounds(0);
                                // pendingExit records whether the touch is inside the bar's first
                                // bounds rectangle. Only there may handleTouchState consume the
                                // event and track a hold.
                                if ((BrowserScreen2.pendingExit = StringUtil.inRect(this.curX, this.curY, bounds[0], bounds[1], bounds[2], bounds[3])) && this.handleTouchState(this.browserScreen.currentPage().getCurrentItem(), action)) {
                                    break dispatch;
                                }
                                // A release clears pendingExit so it does not carry over to the
                                // next gesture.
                                if (action == 2) {
                                    BrowserScreen2.pendingExit = false;
                                }
                                this.browserScreen.addressBar.handlePointer(action, this.curX, this.curY);
                                break dispatch;
                            }
                            this.browserScreen.addressBar.clearBounds();
                        }
                        final BrowserTab currentTab2 = this.browserScreen.currentPage();
                        // handleTouchState consumes small jitter moves and releases after a long
                        // press; only events it returns false for reach fling detection and the
                        // tab.
                        if (!this.handleTouchState(currentTab2.getCurrentItem(), action)) {
                            boolean handled = false;
                            // Fling tracking is skipped while the selection controller is in state
                            // 2 or 3.
                            if (SelectionController.getInstance().getState() != 2 && SelectionController.getInstance().getState() != 3) {
                                switch (action) {
                                    case 0: {
                                        StringUtil.resetGesture();
                                        StringUtil.velocityY = 0;
                                        StringUtil.velocityX = 0;
                                        break;
                                    }
                                    case 1: {
                                        StringUtil.recordTouch(this.curX, this.curY, System.currentTimeMillis());
                                        break;
                                    }
                                    case 2: {
                                        // A release near the origin counts as a tap and falls
                                        // through to handleMapTouch. A release elsewhere finishes
                                        // the velocity sample, and any nonzero velocity starts a
                                        // fling that replaces the tap.
                                        if (!StringUtil.isNear(this.curX, this.curY, this.originX, this.originY)) {
                                            StringUtil.recordTouch(this.curX, this.curY, System.currentTimeMillis());
                                            StringUtil.finishGesture();
                                            if (StringUtil.velocityX != 0 || StringUtil.velocityY != 0) {
                                                BrowserTab.flingState = 1;
                                                BrowserScreen2.startTime = System.currentTimeMillis();
                                                this.browserScreen.markDirty(112);
                                                handled = true;
                                                break;
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (!handled) {
                                this.handleMapTouch(currentTab2, action);
                            }
                        }
                    }
                }
            }
        }
        SelectionController.getInstance().endTouch();
        boolean refresh = true;
        switch (action) {
            case 1: {
                // Updated only after dispatch, so the next accepted move measures its delta from
                // this point.
                this.lastX = this.curX;
                this.lastY = this.curY;
                break;
            }
            case 2: {
                // Shown on the release of any press that set menuPending.
                if (menuPending) {
                    this.browserScreen.showNotice(ResourceCache.getString(464));
                    menuPending = false;
                }
                // After a long press, the release clears the flag and skips the full repaint.
                if (BrowserScreen2.drawingEnabled) {
                    BrowserScreen2.drawingEnabled = false;
                    refresh = false;
                }
                break;
            }
        }
        // Every other event ends with a full repaint request.
        if (refresh) {
            this.browserScreen.markDirty(2359418);
        }
    }

    /** Handles touches inside the tab area, including selection in the item strip. */
    private boolean handleMapTouch(final BrowserTab browserTab, final int n) {
        // Touches outside 0..pageWidth by 0..viewHeight return false.
        if (!StringUtil.inRect(this.curX, this.curY, 0, 0, this.browserScreen.pageWidth, this.browserScreen.viewHeight)) {
            return false;
        }
        this.shiftOrigin(0, 0);
        try {
            // extentX/extentY are passed to inRect as the tab's size, the same way
            // pageWidth/viewHeight are above.
            if (!StringUtil.inRect(this.curX, this.curY, browserTab.originX, browserTab.originY, browserTab.extentX, browserTab.extentY)) {
                return false;
            }
            final short tabX = browserTab.originX;
            final short tabY = browserTab.originY;
            // Moves the point into tab-local coordinates; the inner finally shifts it back.
            this.shiftOrigin(-tabX, -tabY);
            try {
                // Outside the frame bar band, or when frameBarMode is not 0, the item selection is
                // cleared and the touch goes to handleSelectedDrag.
                if (browserTab.frameBarMode != 0 || this.curY < browserTab.frameBarY || this.curY > browserTab.frameBarY + browserTab.frameBarHeight) {
                    final HtmlPage selectedItem;
                    if ((selectedItem = browserTab.getSelectedItem()) != null) {
                        selectedItem.frameBarFocus = 0;
                    }
                    return this.handleSelectedDrag(browserTab, n);
                }
                final HtmlPage selectedItem2;
                // Strip selection reacts only to presses, and only when the tab is not busy, no
                // text selection is active and the selected item has frames.
                if (!browserTab.isBusy() && !SelectionController.getInstance().isActive() && n == 0 && (selectedItem2 = browserTab.getSelectedItem()).frames != null) {
                    // A 10-pixel zone at each edge steps to the previous or next item. The right
                    // zone is measured from the screen width, not the tab width.
                    if (this.curX < 10) {
                        browserTab.moveToItem(selectedItem2, -1);
                        browserTab.notifyRedraw();
                    }
                    else if (this.curX > BrowserScreen2.getInstance().getWidth() - 10) {
                        browserTab.moveToItem(selectedItem2, 1);
                        browserTab.notifyRedraw();
                    }
                    else {
                        // five slots across the strip; the middle one also takes the remainder
                        int n2 = 12;
                        final int stripWidth = browserTab.contentWidth - 24;
                        final int n3 = stripWidth / 5;
                        final int n4 = n3 + stripWidth % 5;
                        for (int i = 0; i < 5; ++i) {
                            if (this.curX >= n2 && this.curX < n2 + ((i == 2) ? n4 : n3)) {
                                for (int j = 0; j < this.browserScreen.frameOrder.length; ++j) {
                                    // Slot i picks the entry i places after the bar's first cell
                                    // in frameOrder, the entry drawn in that slot. It does
                                    // nothing if that position runs past frameOrder or past the
                                    // frame count.
                                    if (this.browserScreen.frameOrder[j] == selectedItem2.firstVisibleFrame) {
                                        if (j + i < this.browserScreen.frameOrder.length && this.browserScreen.frameOrder[j + i] < selectedItem2.frames.size()) {
                                            browserTab.selectAndRefresh(selectedItem2, this.browserScreen.frameOrder[j + i]);
                                            selectedItem2.frameBarFocus = 1;
                                            browserTab.notifyRedraw();
                                            break;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            // Moves to the next slot's left edge; only slot 2 is n4 wide.
                            n2 += ((i == 2) ? n4 : n3);
                        }
                    }
                }
                // Any press inside the strip band is treated as handled, even one that lands
                // between slots or selects nothing.
                return true;
            }
            catch (Exception ex) {
                return false;
            }
            finally {
                this.shiftOrigin(tabX, tabY);
            }
        }
        catch (Exception ex2) {
            return false;
        }
        finally {
            this.shiftOrigin(0, 0);
        }
    }

    /** Routes drag/tap events to scrollable content or draggable items. */
    private boolean handleSelectedDrag(final BrowserTab browserTab, final int n) {
        if (!StringUtil.inRect(this.curX, this.curY, 0, browserTab.contentY, browserTab.contentWidth, browserTab.contentHeight)) {
            return true;
        }
        // contentY is read once so the finally block undoes exactly the shift applied here.
        final short top = browserTab.contentY;
        // The region's top is browserTab.contentY. Coordinates are shifted up by it and restored in
        // finally.
        this.shiftOrigin(0, -top);
        try {
            final HtmlPage currentItem;
            if ((currentItem = browserTab.getCurrentItem()) == null) {
                return false;
            }
            // Content handling runs only inside this rectangle. Its corner comes from
            // HtmlPage.getScreenWidth/getScreenHeight and its size from the item's content size.
            // Outside it, only the button-group step below runs.
            if (StringUtil.inRect(this.curX, this.curY, HtmlPage.getScreenWidth(), HtmlPage.getScreenHeight(), currentItem.contentWidth, currentItem.contentHeight)) {
                HtmlPage.getScreenWidth();
                HtmlPage.getScreenHeight();
                this.shiftOrigin(0, 0);
                try {
                    boolean b = false;
                    final HtmlPage htmlPage = currentItem;
                    if (!SelectionController.getInstance().isActive()) {
                        // Loadstate flag 1 marks that this gesture already fired a swipe action;
                        // the press in handleTouch zeroes loadState, so at most one fires per
                        // press.
                        if (!StringUtil.hasFlag(BrowserScreen2.loadState, 1)) {
                            boolean handled = false;
                            switch (n) {
                                case 1: {
                                    final int n2 = this.curX - this.originX;
                                    final int n3 = Math.abs(this.curY - this.originY);
                                    final int n4 = (n2 > 0) ? -2005 : -2004;
                                    // Example: screen width 240 gives a 60-pixel threshold. A move
                                    // of dx +70, dy 10 on a page that cannot scroll both ways and
                                    // fails canScroll(3) invokes the positive-direction action
                                    // once.
                                    if (Math.abs(n2) > BrowserScreen2.getInstance().getWidth() >> 2 && n3 <= 40 && (!htmlPage.canScrollX() || !htmlPage.canScrollY()) && !htmlPage.canScroll(3)) {
                                        this.browserScreen.currentPage().invokeAction(n4);
                                        BrowserScreen2.loadState = (byte) StringUtil.setFlag(BrowserScreen2.loadState, 1);
                                        handled = true;
                                        break;
                                    }
                                    break;
                                }
                            }
                            if (handled) {
                                return true;
                            }
                        }
                    }
                    final short curX = this.curX;
                    final short curY = this.curY;
                    // Scrollable items: a drag scrolls vertically, and a release recentres on the
                    // touched point. Example: content point (500,800) with content size 200×300
                    // moves to (400,650).
                    if (htmlPage.isScrollable()) {
                        switch (n) {
                            case 0: {
                                BrowserScreen2.menuMode = 1;
                                break;
                            }
                            case 1: {
                                // The finger moving up (lastY greater than curY) gives a positive
                                // amount, converted to page units by unscaleH.
                                BrowserTab.scrollBy(htmlPage, htmlPage.unscaleH(this.lastY - this.curY));
                                break;
                            }
                            case 2: {
                                BrowserScreen2.menuMode = 0;
                                final int contentX = htmlPage.unscaleW(curX);
                                final int contentY = htmlPage.toPageY(curY);
                                htmlPage.moveTo(contentX - (htmlPage.contentWidth >>> 1), contentY - (htmlPage.contentHeight >>> 1));
                                htmlPage.commit();
                                this.browserScreen.markDirty(2359418);
                                break;
                            }
                        }
                    }
                    else {
                        // Non-scrollable items work in page coordinates: the view offset is added
                        // to the local point.
                        final int viewX = curX + htmlPage.viewX;
                        final int viewY = curY + htmlPage.viewY;
                        switch (n) {
                            case 0: {
                                BrowserScreen2.menuMode = 1;
                                if (SelectionController.getInstance().isActive()) {
                                    SelectionController.getInstance().onPress(viewX, viewY);
                                    break;
                                }
                                this.handleUnitTouch(n, htmlPage);
                                break;
                            }
                            case 1: {
                                // A move counts only if the press that began it landed in this
                                // content (menuMode 1).
                                if (BrowserScreen2.menuMode != 1) {
                                    break;
                                }
                                // The page scrolls against the finger: deltaX +10 scrolls by -10.
                                final int n5 = -this.deltaY;
                                final int n6 = -this.deltaX;
                                if (SelectionController.getInstance().isActive()) {
                                    SelectionController.pointerX = viewX;
                                    SelectionController.pointerY = viewY;
                                    final short viewX2 = htmlPage.viewX;
                                    final int viewY2 = htmlPage.viewY;
                                    final short originX = this.originX;
                                    final int n7 = viewY2 + this.originY;
                                    // The selection controller gets the drag first and receives
                                    // the press's page y as n7; the page scrolls only if the
                                    // controller declines.
                                    if (!SelectionController.getInstance().onDrag(viewX, viewY, n7)) {
                                        b = htmlPage.scrollBy(n6, n5);
                                    }
                                    break;
                                }
                                b = htmlPage.scrollBy(n6, n5);
                                break;
                            }
                            case 2: {
                                BrowserScreen2.menuMode = 0;
                                if (SelectionController.getInstance().isActive()) {
                                    SelectionController.getInstance().onRelease(viewX, viewY);
                                    break;
                                }
                                // On a tap that hits an item, the release point is saved on the
                                // page in page coordinates.
                                if (this.handleUnitTouch(n, htmlPage)) {
                                    htmlPage.lastX = (short)viewX;
                                    htmlPage.lastY = viewY;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // b is true only when scrollBy reported that the page moved, so a drag that
                    // hits a scroll limit requests no repaint.
                    if (b) {
                        this.browserScreen.markDirty(112);
                    }
                    // In focus state 3 the key panel's selected tag is tracked: a press can pick
                    // an id and a move can drop the selection.
                    if (BrowserScreen2.focusState == 3) {
                        final KeyCodes instance = KeyCodes.getInstance();
                        final short curY2 = this.curY;
                        final short curX2 = this.curX;
                        boolean b2 = false;
                        final short n8 = curY2;
                        final short n9 = curX2;
                        final KeyCodes keyCodes = instance;
                        final byte[] keyBuffer = keyCodes.page.getSelectedTag();
                        switch (n) {
                            case 0: {
                                if (keyBuffer == null) {
                                    break;
                                }
                                // For tag type 49 the referenced entry is the Integer id itself;
                                // for type 50 it is an array whose first element is the id.
                                if (keyBuffer[0] == 50 || keyBuffer[0] == 49) {
                                    final Object elementAt = keyCodes.page.entries.elementAt(LayoutNode.readRef(keyBuffer, BrowserTab.INDEX_FIELD, 0));
                                    keyCodes.selectedId = (Integer)((keyBuffer[0] == 49) ? elementAt : ((Object[])elementAt)[0]);
                                    b2 = true;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                if (keyBuffer == null) {
                                    break;
                                }
                                // The selected box is the node's offset from the root plus the x/y
                                // references at selectionBase, sized by the width/height
                                // references. Moving out of it clears the id, the node and the
                                // index.
                                if (!StringUtil.inRect(n9, n8, keyCodes.page.getOffsetFromRoot(keyCodes.page.selectedNode)[0] + keyCodes.page.selectedNode.xRefs[keyCodes.page.selectionBase], keyCodes.page.getOffsetFromRoot(keyCodes.page.selectedNode)[1] + keyCodes.page.selectedNode.yRefs[keyCodes.page.selectionBase], keyCodes.page.selectedNode.widthRefs[keyCodes.page.selectionBase], keyCodes.page.selectedNode.heightRefs[keyCodes.page.selectionBase])) {
                                    keyCodes.selectedId = -1;
                                    keyCodes.page.selectedNode = null;
                                    keyCodes.page.selectionBase = -1;
                                    b2 = true;
                                    break;
                                }
                                break;
                            }
                        }
                        if (b2) {
                            keyCodes.screen.markDirty(64);
                        }
                    }
                }
                catch (Exception ex) {
                }
                finally {
                    this.shiftOrigin(0, 0);
                }
            }
            // Runs for every touch inside the content area, whether or not the item rectangle
            // above was hit.
            if (browserTab.buttonGroup != null) {
                final ButtonGroup buttonAt;
                if ((buttonAt = browserTab.buttonGroup.getButtonAt(this.curX, this.curY)) != null) {
                    // An enabled button is pressed on release. A button with flag 2 is activated
                    // and remembered as menuBar.
                    if (n == 2 && buttonAt.isEnabled()) {
                        buttonAt.handlePress(2);
                    }
                    else if (StringUtil.hasFlag(buttonAt.flags, 2)) {
                        buttonAt.activate();
                        BrowserScreen2.getInstance().markDirty(256);
                        BrowserScreen2.getInstance().menuBar = buttonAt;
                    }
                }
                // A previously remembered button that is not under the finger is released, so at
                // most one stays active.
                if (buttonAt != BrowserScreen2.getInstance().menuBar && BrowserScreen2.getInstance().menuBar != null) {
                    BrowserScreen2.getInstance().menuBar.release();
                    BrowserScreen2.getInstance().markDirty(256);
                }
            }
            return true;
        }
        catch (Exception ex) {
            return true;
        }
        finally {
            // Undoes the content-top shift even on early returns and exceptions.
            this.shiftOrigin(0, top);
        }
    }

    /** Tracks press, move and release for long-press detection; returns true if the event was consumed. */
    private boolean handleTouchState(final HtmlPage htmlPage, final int n) {

        if (htmlPage.isScrollable()) {
            return false;
        }
        switch (n) {
            case 0: {
                // Each press starts with moved false, which the worker needs in order to keep
                // polling.
                moved = false;
                // The timer is not armed in these cases: busy state, a tab menu, active text
                // selection, a popup whose moveUp fails, an action-menu button under the finger,
                // or a visible toolbar. Scrollable or pinned items never arm it. Neither does a
                // press outside the pageWidth area without pendingExit.
                if (longPressTimer != null) {
                    int n2 = 0;
                    if (!BrowserScreen2.isBusyState() && !BrowserScreen2.isToolbarShowing()) {
                        BrowserTab currentTab;
                        if ((currentTab = this.browserScreen.currentPage()) == null) {
                            n2 = 0;
                        }
                        else if (currentTab.hasMenu()) {
                            n2 = 0;
                        }
                        else {
                            final HtmlPage currentItem = this.browserScreen.currentPage().getCurrentItem();
                            if (currentItem.isScrollable() || currentItem.isPinned()) {
                                BrowserScreen2.pendingExit = false;
                            }
                            else if (!StringUtil.inRect(this.originX, this.originY, 0, 0, this.browserScreen.pageWidth, this.browserScreen.viewHeight) && !BrowserScreen2.pendingExit) {
                                BrowserScreen2.pendingExit = false;
                            }
                            else if (SelectionController.getInstance().isActive()) {
                                n2 = 0;
                            }
                            else if (currentTab == null || currentTab.popup == null || currentTab.popup.moveUp()) {
                                final ButtonGroup buttonAt;
                                if (this.browserScreen.actionMenu == null || (buttonAt = this.browserScreen.actionMenu.getButtonAt(this.curX, this.curY)) == null || buttonAt == this.browserScreen.actionMenu) {
                                    n2 = 1;
                                }
                            }
                        }
                    }
                    // Notifying under the lock wakes the worker only if it is waiting; the worker
                    // then sets holdStart itself.
                    if (n2 != 0) {
                        synchronized (BrowserTab.lock) {
                            BrowserTab.lock.notify();
                        }
                    }
                }
                // The press is consumed when the screen flag is set; otherwise it also reaches the
                // page.
                if (BrowserScreen2.isFlagSet()) {
                    return true;
                }
                break;
            }
            case 1: {
                if (!moved) {
                    // Example: origin (100,100). A move to (107,95) stays in the ±8 box and is
                    // consumed as jitter. A move to (110,100) leaves it, cancels the hold and
                    // clears the indicator. Later moves skip this test.
                    if (this.curX - this.originX <= 8 && this.curX - this.originX >= -8 && this.curY - this.originY <= 8 && this.curY - this.originY >= -8) {
                        return true;
                    }
                    moved = true;
                    holdStart = Long.MAX_VALUE;
                    BrowserScreen2.loadState = (byte) StringUtil.clearFlag(BrowserScreen2.loadState, 2);
                }
                // Once a long press has opened the menu, all further moves are consumed.
                if (BrowserScreen2.drawingEnabled) {
                    return true;
                }
                break;
            }
            case 2: {
                // A release always ends the hold: moved true makes the worker's loop exit, and
                // holdStart is reset.
                BrowserScreen2.loadState = (byte) StringUtil.clearFlag(BrowserScreen2.loadState, 2);
                moved = true;
                holdStart = Long.MAX_VALUE;
                // The release right after a long press is consumed once and clears the flag.
                if (BrowserScreen2.drawingEnabled) {
                    BrowserScreen2.drawingEnabled = false;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /** Draws an animated loading spinner at the touch origin. */
    public final void drawSpinner(final Graphics2 g) {
        final int[] array = { 0, 14, 24, 28, 24, 14, 0, -13, -24, -28, -24, -14 };
        final int[] array2 = { -28, -24, -13, 0, 13, 24, 28, 24, 13, 0, -13, -24 };
        final int[] array3 = { 6141426, 5746667, 5285860, 4825565, 4233170, 3641033, 3048639, 2390452, 1863851, 1271714, 876955, 481941 };
        // Saved and restored so the colour change does not affect later drawing.
        g.save();
        // Wrapped before indexing, so the index stays 0..11; after the increment the stored value
        // runs 1..12, which is what runTimerLoop's ≥12 test sees.
        holdFrames %= 12;
        g.setColor(array3[holdFrames]);
        // The 8×8 bullet is centred on the ring point by subtracting 4. Example: frame 3 has
        // offsets (28,0), so the bullet's corner is at (originX+24, originY-4).
        g.fillBullet(this.originX + array[holdFrames] - 4, this.originY + array2[holdFrames] - 4, 8, 8);
        ++holdFrames;
        g.restore();
    }
}
