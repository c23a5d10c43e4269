package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

// Browser screen: soft keys, popup menu, tool buttons and key handling.
public final class BrowserScreen2 extends BaseScreen implements ActionHandler2, CommandListener {
    public Vector history = new Vector(3);
    public byte mode = 0;
    public WebClient webClient = null;
    public Vector entries = new Vector(4);
    public static byte activeKey = -1;
    private int sessionCount = 0;
    public static byte layout = 0;
    public static int[] heights = null;
    public static byte focusState = 0;
    public static byte loadState = 0;
    public static byte menuMode = 0;
    private static boolean suspended = false;
    private static boolean busy2 = false;
    public int iconCount = 0;
    public Command2 goBackCommand = new Command2(ResourceCache.getString(321), (short) -89);
    public Command2 cancelButton = new Command2(ResourceCache.getString(328), (short) -1);
    public Command2 backCommand = null;
    public Command2 fallbackKey = new Command2(ResourceCache.getString(322), (short) -88);
    public Command2 reloadCommand = null;
    public Command2 zoomAction = null;
    public Command2 loadImagesCommand = null;
    public Command2 helpCommand = null;
    public Command exitCommand = null;
    private boolean initialized = false;
    private static char[][] charTable = null;
    private int cacheSize = 0;
    public NaviCache bookmarks = null;
    public HitArea connection;
    private ImageItem btnLeft;
    private ImageItem btnMiddle;
    private ImageItem btnRight;
    private ImageItem btnBottom;
    public ButtonGroup actionMenu;
    public byte displayMode = 2;
    private byte savedViewMode = 2;
    private boolean shiftActive = false;
    private static short baseOffset;
    public short scrollOffset;
    public HitArea leftMenu;
    public static boolean g_is_select_mode;
    private byte savedLeftIndex = 2;
    public short cursorPos;
    public HitArea menuView;
    private short savedPopupIndex;

    public final void refreshCommands() {
        BrowserTab browserTab;
        if ((browserTab = this.getCurrentTab()) == null) return;
        // Only focusState 0 counts as idle. Any other state hides the navigation buttons and
        // clears the popup.
        boolean idle = BrowserScreen2.focusState == 0;
        int popupMode;
        if (BrowserScreen2.layout == 1) {
            boolean navigable = idle && browserTab.canNavigate() && !this.isModalMode();
            popupMode = navigable && !this.isPageMode() ? 2 : 0;
            // The left button also needs a previous entry in the tab. Middle and right need only
            // the navigable check.
            ButtonGroup.setVisible(this.btnRight, navigable);
            ButtonGroup.setVisible(this.btnLeft, navigable && browserTab.hasPrevious());
            ButtonGroup.setVisible(this.btnMiddle, navigable);
            this.setPopupMode(popupMode);
        } else if (BrowserScreen2.layout == 2) {
            popupMode = idle && !this.isPageMode() ? 2 : 0;
            this.setPopupMode(popupMode);
        }
        if (this.bookmarks.isAvailable()) {
            boolean showBottom = !this.isModalMode() && this.connection.mode != 0 && BrowserScreen2.focusState == 0 && !browserTab.isNested();
            ButtonGroup.setVisible(this.btnBottom, showBottom);
        }
        // This runs after the visibility updates. A busy tab gets the right (stop) button in place
        // of the left one, and an idle tab gets the reverse.
        this.swapMenuItems(browserTab.isBusy() ? (byte) 0 : (byte) 1);
    }

    public final void focusBottomButton() {
        this.actionMenu.focus(this.btnBottom);
    }

    // Puts the button that fits the loading state into the slot of the other one.
    private void swapMenuItems(byte state) {
        // Only layout 1 has these tool buttons in actionMenu.
        if (layout != 1) return;
        ImageItem current;
        ImageItem replacement;
        switch (state) {
            case 0:
                current = this.btnLeft;
                replacement = this.btnRight;
                break;
            case 1:
                current = this.btnRight;
                replacement = this.btnLeft;
                break;
            default:
                return;
        }
        int index;
        // If the outgoing button is not in the list, for example because it was already swapped,
        // nothing changes.
        if ((index = this.actionMenu.items.indexOf(current)) >= 0) {
            this.actionMenu.items.setElementAt(replacement, index);
        }
    }

    public final boolean handleAction(ButtonGroup source, int event) {
        switch (event) {
            case 2:
                if (source == this.btnLeft) {
                    this.runAction((byte) 12);
                    break;
                }
                if (source == this.btnMiddle) {
                    this.btnMiddle.marked = false;
                    this.showPanel(0);
                    break;
                }
                if (source == this.btnRight) {
                    // The left button is put back before loading stops, so the stop button leaves
                    // the menu straight away.
                    this.swapMenuItems((byte) 1);
                    this.getCurrentTab().stopLoading();
                    break;
                }
                if (source == this.btnBottom) {
                    this.bookmarks.open();
                }
                break;
            default:
                break;
        }
        // Always reports the event as handled, even for unknown sources or events.
        return true;
    }

    public final void setViewMode(int viewMode) {
        // Passing 3 always marks dirty, because displayMode is never assigned 3 here.
        if (this.displayMode != viewMode) {
            this.markDirty(114);
        }
        // Mode 3 restores the mode saved by the last other call. There is only one level of save,
        // so two calls in a row overwrite it.
        if (viewMode == 3) {
            this.displayMode = this.savedViewMode;
        } else {
            this.savedViewMode = this.displayMode;
            this.displayMode = (byte) viewMode;
        }
        // Modes other than 0 and 1 keep the current scrollOffset.
        switch (this.displayMode) {
            case 1: {
                this.scrollOffset = 10;
                break;
            }
            case 0: {
                this.scrollOffset = baseOffset;
                break;
            }
        }
        this.initialized = true;
    }

    public final int scrollLeft() {
        BrowserTab browserTab = this.getCurrentTab();
        int offset = 0;
        if (this.displayMode == 0) {
            this.setViewMode(1);
            // Mode 0 uses baseOffset and mode 1 uses 10, so the top moves by their difference. For
            // example, baseOffset 30 gives an offset of -20.
            offset = 0 - (baseOffset - 10);
        }
        if (this.leftMenu.mode == 0) {
            this.setLeftMode(1);
            offset -= this.leftMenu.getExtent();
        }
        int minTop = BrowserScreen2.layout == 4 ? 0 : 10;
        // The origin moves only if it stays at or below minTop. The modes are switched either way.
        if (browserTab.originY + offset >= minTop) {
            browserTab.setOriginY(browserTab.originY + offset);
            // The extent changes by the opposite amount, so the bottom edge stays fixed.
            browserTab.setExtentY(browserTab.height - offset);
        }
        this.initialized = true;
        return offset;
    }

    public final int scrollRight() {
        BrowserTab browserTab;
        // A busy tab keeps its layout, and 0 is returned.
        if ((browserTab = this.getCurrentTab()).isBusy()) return 0;
        int offset = 0;
        if (this.displayMode == 1) {
            this.setViewMode(0);
            offset = 0 + (baseOffset - 10);
        }
        if (this.leftMenu.mode == 1) {
            this.setLeftMode(0);
            offset += this.leftMenu.getExtent();
        }
        int minTop = BrowserScreen2.layout == 4 ? 0 : 10;
        // The origin is shifted back only when it sits exactly at minTop, which is where a full
        // scrollLeft leaves it.
        if (browserTab.originY == minTop) {
            browserTab.setOriginY(browserTab.originY + offset);
            browserTab.setExtentY(browserTab.height - offset);
        }
        this.initialized = true;
        return offset;
    }

    private void handleKey(int keyCode, int[] flags) {
        // Keys are ignored unless there are at least two entries, no overlay, a non-zero
        // connection mode and no active InputQueue. flags is a one-element in/out array.
        if (this.entries.size() >= 2 && !this.isOverlayActive() && this.connection.mode != 0 && !InputQueue.isActive()) {
            if (this.shiftActive) {
                // Each case pairs a MIDP game action with digit keys: UP/2, LEFT/4, RIGHT/3/6,
                // DOWN/8, FIRE/1/5.
                switch (keyCode) {
                    case -8:
                        break;
                    case 1:
                    case 50:
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        if (this.dirtyFlags != 0) {
                            this.markDirty(2);
                        }
                        break;
                    case 2:
                    case 52:
                        this.moveFocusLeft();
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        this.markDirty(2359418);
                        break;
                    case 5:
                    case 51:
                    case 54:
                        this.moveFocusRight();
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        // 0x24007a is the same mask as 2359418 in the other cases. Here it is set
                        // directly instead of through markDirty.
                        this.dirtyFlags |= 0x24007a;
                        break;
                    case 6:
                    case 56:
                        flags[0] = StringUtil.setFlag(flags[0], 2);
                        this.shiftActive = false;
                        this.markDirty(2);
                        break;
                    case 8:
                    case 49:
                    case 53:
                        this.showHistoryMenu2();
                        flags[0] = StringUtil.setFlag(flags[0], 4);
                        this.markDirty(2359418);
                        break;
                    default:
                        // Any unlisted key leaves shift mode. Key -8 keeps it.
                        this.shiftActive = false;
                        break;
                }
            } else if (keyCode == 1 || keyCode == 50) {
                // UP with bit 2 set enters shift mode and swaps bit 2 for bit 4.
                if (StringUtil.hasFlag(flags[0], 2)) {
                    flags[0] = StringUtil.setFlag(flags[0], 4);
                    flags[0] = StringUtil.clearFlag(flags[0], 2);
                    this.shiftActive = true;
                    this.markDirty(2);
                } else if (this.displayMode != 2) {
                    flags[0] = StringUtil.setFlag(flags[0], 1);
                }
            }
            this.updateScreen();
            return;
        }
    }

    private static void drawTab(Graphics2 g, int x, String title, int width, int height, int style) {
        g.reset();
        g.saveState();
        g.clipRect(x, 2, width, height);
        g.setColor(Settings.palette[style + 10]);
        g.drawRect(x, 2, width - 1, height - 1, 0);
        g.fillGradient(Settings.palette, x + 1, 3, width - 3, height - 3, style, 8);
        g.setColor(Settings.palette[style + 11]);
        g.setFont(StringUtil.getFont(activeKey));
        g.drawText(title, x, 2, width, height, 2, 2, "...", false, 1);
        g.restoreState();
        g.reset();
    }

    public static void drawHeader(Graphics2 g, int width, int height, String title) {
        g.reset();
        g.setColor(Settings.palette[3]);
        g.fillRect(0, 0, width, height);
        g.setColor(Settings.palette[4]);
        g.setFont(StringUtil.getFont(activeKey));
        g.drawText(title, 0, 0, width, height, 2, 2, "...", true, 1);
        WebClient.browser.drawOverlay(g, 0, 0, width, height);
        g.commit();
    }

    private void handleLeftMenuKey(int keyCode, int[] flags) {
        if (this.leftMenu.mode == 0) {
            // Key -2003 on the first left-menu row starts select mode instead of going to the
            // menu.
            if (keyCode == -2003 && this.leftMenu.cursor == 0) {
                BrowserScreen2.g_is_select_mode = true;
                this.getCurrentTab().sendEvent(50, this.leftMenu.getOffset() + this.leftMenu.getExtent());
                this.markDirty(128);
                flags[0] = StringUtil.setFlag(flags[0], 4);
                return;
            }
            if (this.leftMenu.handleKey(keyCode, flags)) {
                this.markDirty(4);
            }
            // DOWN collapses the left menu only after the menu has seen the key, and only while
            // idle with bit 2 set.
            if (keyCode == 6 && focusState == 0 && !this.getCurrentTab().isBusy() && StringUtil.hasFlag(flags[0], 2)) {
                this.scrollLeft();
                return;
            }
        } else if (StringUtil.hasFlag(flags[0], 4)) {
            // UP with bit 4 set expands it again.
            if (keyCode == 1) {
                this.scrollRight();
                return;
            }
        } else if (this.leftMenu.mode != 2) {
            flags[0] = StringUtil.setFlag(flags[0], 1);
        }
    }

    public final void setLeftMode(int leftMode) {
        // Same single-level save and restore as setViewMode, but markDirty runs only when setMode
        // reports a change.
        if (leftMode == 3) {
            leftMode = this.savedLeftIndex;
        } else {
            this.savedLeftIndex = (byte) this.leftMenu.mode;
        }
        if (this.leftMenu.setMode(leftMode)) {
            this.markDirty(112);
            this.initialized = true;
        }
    }

    public final int getTotalOffset() {
        int offset = 0;
        if (this.displayMode == 0 || this.displayMode == 1) {
            offset = 0 + this.scrollOffset;
        }
        if (this.leftMenu.mode == 0) {
            offset += this.leftMenu.getExtent();
        }
        return offset;
    }

    private void buildPopup(boolean create, int style) {
        if (create) {
            if (style == 3) {
                this.menuView = new HitArea(this, 3, 5);
                this.menuView.addItem(78, null, 12);
                this.menuView.addItem(79, null, 11);
                this.menuView.addItem(87, null, 104);
                this.menuView.addItem(81, null, -86);
                this.menuView.addItem(88, null, 1);
            } else {
                this.menuView = new HitArea(this, 0, 3);
                this.menuView.addCommand(this.goBackCommand);
                // The placeholder holds the middle slot (index 1), so that setPopupItem can fill
                // or remove it.
                this.menuView.addItem(1, (Object) null, -1);
                this.menuView.addCommand(this.cancelButton);
            }
            if (BrowserScreen2.layout != 0 && BrowserScreen2.layout != 4) {
                this.menuView.setMode(2);
            } else {
                this.menuView.setMode(0);
            }
        }
        // Sizes are recomputed even when create is false, so menuView must already exist.
        int height = StringUtil.getFontHeight(activeKey) + 6;
        if (Device.isTouchScreen()) {
            height += 11;
        }
        this.menuView.setHeight(height);
        this.menuView.setWidth(WebClient.browser.getWidth());
    }

    public final void setPopupMode(int popupMode) {
        if (popupMode == 3) {
            popupMode = this.savedPopupIndex;
        } else {
            this.savedPopupIndex = (short) this.menuView.mode;
        }
        if (this.menuView.setMode(popupMode)) {
            this.markDirty(8);
            this.initialized = true;
        }
    }

    /**
     * Slot 2 maps to index 1 and slot 3 maps to index 2. Every other slot, including 1, maps to
     * index 0.
     */
    private static int mapPopupIndex(int slot) {
        switch (slot) {
            default: {
                return 0;
            }
            case 2: {
                return 1;
            }
            case 3:
        }
        return 2;
    }

    public final void setPopupItem(Command2 command, int slot) {
        if (this.menuView.kind != 0) {
            return;
        }
        if (slot == 2) {
            // A null command empties only the middle slot. For the outer slots, null is stored
            // like any command.
            if (command == null) {
                this.menuView.removeItem(BrowserScreen2.mapPopupIndex(slot));
                return;
            }
        }
        // Setting the command that is already there is skipped.
        if (this.getPopupItem(slot) == command) {
            return;
        }

        this.menuView.setCommand(BrowserScreen2.mapPopupIndex(slot), command);
    }

    public final Command2 getPopupItem(int slot) {
        if (this.menuView.kind == 0) {
            return (Command2) this.menuView.getItem(BrowserScreen2.mapPopupIndex(slot));
        }
        return null;
    }

    public final void setSoftKeys(Command2 command2, Command2 command22) {
        // The left soft key goes to index 0 and the right to index 2. The middle slot is left
        // unchanged.
        this.setPopupItem(command2, 1);
        this.setPopupItem(command22, 3);
        this.menuView.relayout();
        this.markDirty(8);
    }

    public final boolean isCompact() {
        return this.checkAndRun(131072);
    }

    // Allocates ever larger arrays until memory runs out, so that unused memory gets reclaimed.
    private void clearHeap() {
        int size = 0;
        while (true) {
            int allocated = 0;
            // Each pass asks for 10240 more ints than the last, so the fifth pass asks for 51200
            // ints, about 200 KB.
            size += 10240;
            try {
                int[] block = new int[size];
                allocated = 1;
            }
            catch (OutOfMemoryError outOfMemoryError) {
            }
            // Each block goes out of scope at the end of its pass. The loop stops at the first
            // failed allocation.
            if (allocated == 1) continue;
            break;
        }
        BaseScreen.log("Heap cleared!");
    }
}
