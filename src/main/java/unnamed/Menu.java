/*
 * Builds and paints a popup menu tree whose items are small arrays holding an id, the item's last
 * painted position, an enabled flag and a child index, with sub-menus linked through parent and
 * children. Callers add items, dividers and sub-menus, open a menu with showAt or showAbove, and
 * move the selection with moveUp or moveDown. paint then measures the text, sizes the box, clamps
 * it to the shared screen bounds from setScreenSize, and records where each visible row and arrow
 * was drawn. contains, getItemAt and selectItem all read those recorded positions, so they reflect
 * the most recent paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Menu {
  /**
   * Set only by the constructors and copied into each sub-menu by addSubMenu; nothing else here
   * reads it.
   */
  public int kind;
  public Menu parent;
  /**
   * Item records in display order; their index is what selected, scrollOffset and dividers refer
   * to.
   */
  public Vector items;
  /**
   * Created on the first addSubMenu; an item's subMenuIndex slot indexes into this list.
   */
  private Vector children;
  /**
   * Integer indices of items that have a one-pixel line drawn below them; each entry also adds one
   * pixel to the height.
   */
  private Vector dividers;
  public boolean shown;
  private boolean focused;
  /**
   * -1 means nothing is selected; paint then selects the first enabled item it measures.
   */
  public int selected;
  /**
   * Index of the first item in the visible window.
   */
  private int scrollOffset;
  /**
   * Set by paint, so it stays 0 until the first paint and the scrolling logic in stepSelection
   * depends on paint having run.
   */
  private int visibleCount;
  private int posX;
  private int posY;
  private int anchorX;
  private int anchorY;
  private int width;
  private int height;
  /**
   * Only ever grows across paints through Math.max, capped at the screen width.
   */
  private int itemWidth;
  private int rowHeight;
  /**
   * Widest marker seen so far; like itemWidth it is never reduced.
   */
  private int markerWidth;
  private int padding;
  private int verticalPad;
  /**
   * Created lazily by paint the first time the menu needs scrolling; getItemAt reads it only while
   * scrollable is true, which paint sets at the same point.
   */
  private int[] upArrow;
  private int[] downArrow;
  private boolean scrollable;
  /**
   * Height of each arrow strip; 10 normally and 20 once paint sees largeMode.
   */
  private int scrollBarSize;
  /**
   * Selects which corner of the box sits on the anchor point in paint's switch: 0 top-left, 1
   * top-right, 2 bottom-left, 3 bottom-right.
   */
  private int alignment;

  // Item data structure: Object[] {
  //   int[5] {id, bounds_x, bounds_y, enabled, subMenuIndex},
  //   String label,
  //   String marker
  // }
  //   enabled: > 0 is enabled, 0 and negative is disabled
  //   subMenuIndex: >= 0 is index of sub-menu, negative for no sub-menu
  // Scroll arrows are int[3] {id, bounds_x, bounds_y} with id -65530 (up) or -65531 (down)
  
  private static int[] screenBounds = new int[4]; // x, y, width, height
  /**
   * Static, so it affects every menu; once paint has seen it true, that menu keeps the larger
   * padding even if it is later set back to false.
   */
  public static boolean largeMode = false;

  /**
   * New menus start hidden, unfocused, with nothing selected and with no child or divider lists
   * until they are needed.
   */
  public Menu() {
    this.kind = -1;
    this.parent = null;
    this.items = new Vector();
    this.children = null;
    this.dividers = null;
    this.shown = false;
    this.focused = false;
    this.selected = -1;
    this.scrollOffset = 0;
    this.visibleCount = 0;
    this.posX = 0;
    this.posY = 0;
    this.anchorX = 0;
    this.anchorY = 0;
    this.markerWidth = 0;
    this.padding = 4;
    this.verticalPad = 3;
    this.upArrow = null;
    this.downArrow = null;
    this.scrollable = false;
    this.scrollBarSize = 10;
    this.alignment = 0;
  }

  public Menu(int kind) {
    this();
    this.kind = kind;
  }

  public final Object addItem(String label, int id) {
    return createItem(label, id);
  }

  /**
   * New items are enabled (slot 3 is 1), have no sub-menu (slot 4 is -1) and no marker; their
   * bounds stay 0 until the first paint.
   */
  public final Object createItem(String label, int id) {
    int[] itemData = new int[]{id, 0, 0, 1, -1};
    Object[] item = new Object[]{itemData, label, null};
    this.items.addElement(item);
    return item;
  }

  /**
   * Records the index of the most recently added item, so it must be called right after the item
   * the line should follow; with no items the stored index is -1.
   */
  public final void addDivider() {
    if (this.dividers == null) {
      this.dividers = new Vector();
    }
    this.dividers.addElement(new Integer(this.items.size() - 1));
  }

  /**
   * Adds an ordinary item and links a new child to it; for example, in a menu with two items and
   * no children the new item gets index 2 and its slot 4 becomes 0, the position of the child in
   * children.
   */
  public final Menu addSubMenu(String label, int id) {
    createItem(label, id);
    Menu subMenu = new Menu(this.kind);
    int itemIndex = this.items.size() - 1;
    if (itemIndex >= 0 && itemIndex <= this.items.size() - 1) {
      if (this.children == null) {
        this.children = new Vector();
      }
      int[] itemData = (int[]) ((Object[]) this.items.elementAt(itemIndex))[0];
      itemData[4] = this.children.size();
      subMenu.parent = this;
      this.children.addElement(subMenu);
    }
    return subMenu;
  }

  /**
   * Empties the items, child and divider lists, but selected, scrollOffset and the measured widths
   * keep their current values.
   */
  public final void clear() {
    this.items.removeAllElements();
    if (this.children != null) {
      this.children.removeAllElements();
    }
    if (this.dividers != null) {
      this.dividers.removeAllElements();
    }
  }

  /**
   * Looks up the child through the item's slot 4 and returns null when there is no child list or
   * the list is too short for that index.
   */
  public final Menu getSubMenu(int itemIndex) {
    int[] itemData = (int[]) ((Object[]) this.items.elementAt(itemIndex))[0];
    return this.children != null && this.children.size() > itemData[4] ? (Menu) this.children.elementAt(itemData[4]) : null;
  }

  /**
   * Returns the first divider registered, which is the earliest call to addDivider and not
   * necessarily the smallest index, or -1 when there are none.
   */
  public final int firstDivider() {
    return this.dividers != null && this.dividers.size() > 0 ? ((Integer) this.dividers.firstElement()).intValue() : -1;
  }

  /**
   * Follows parent links until it reaches a menu without a parent.
   */
  public final Menu getRoot() {
    Menu current = this;
    while (true) {
      Menu parent = current;
      if (current.parent == null) {
        return parent;
      }
      current = current.parent;
    }
  }

  public final boolean hasParent() {
    return this.parent != null;
  }

  /**
   * Focusing this menu clears the focus on its parent and on its direct children.
   */
  private void show() {
    this.shown = true;
    this.setFocused(true);
  }

  /**
   * Only stores the anchor; the real position is computed and clamped on the next paint.
   */
  public final void showAt(int x, int y) {
    this.show();
    this.setAnchor(x, y, 0);
  }

  /**
   * Alignment 2 makes the box's bottom-left corner sit at x 1 and the given y, so the menu opens
   * upward from that line before clamping.
   */
  public final void showAbove(int y) {
    this.show();
    this.setAnchor(1, y, 2);
  }

  /**
   * Hides all descendants as well and resets the selection and scroll position, so the next paint
   * starts from the top and picks the first enabled item again.
   */
  public final void hide() {
    this.shown = false;
    this.focused = false;
    this.selected = -1;
    this.scrollOffset = 0;
    this.hideChildren();
    BrowserScreen2.getInstance().markDirty(112);
  }

  public final void hideChildren() {
    if (this.children != null) {
      for (int i = 0; i < this.children.size(); ++i) {
        ((Menu) this.children.elementAt(i)).hide();
      }
    }
  }

  /**
   * Finds an enabled item with the same id and the same painted x and y, so two items that share
   * an id are told apart by where they were drawn; the selection stays unchanged when nothing
   * matches.
   */
  public final void selectItem(Object itemObj) {
    Object[] item;
    if ((item = (Object[]) itemObj) != null && item.length > 0) {
      int[] itemData;
      if ((itemData = (int[]) item[0]) != null && itemData.length > 0) {
        for (int i = 0; i < this.items.size(); ++i) {
          int[] data = (int[]) ((Object[]) this.items.elementAt(i))[0];
          if (data[0] == itemData[0] && data[1] == itemData[1] && data[2] == itemData[2] && data[3] > 0) {
            this.selected = i;
            return;
          }
        }
      }
    }
  }

  private void setAnchor(int x, int y, int alignment) {
    this.anchorX = x;
    this.anchorY = y;
    this.alignment = alignment;
  }

  /**
   * Based on the position from the last paint.
   */
  public final int getRight() {
    return this.posX + this.width;
  }

  /**
   * Only a true value spreads, and only one level up and one level down; the calls pass false, so
   * grandparents and grandchildren keep their flags.
   */
  public final void setFocused(boolean focused) {
    this.focused = focused;
    if (this.focused) {
      if (this.parent != null) {
        this.parent.setFocused(false);
      }
      if (this.children != null) {
        for (int i = 0; i < this.children.size(); ++i) {
          ((Menu) this.children.elementAt(i)).setFocused(false);
        }
      }
    }
  }

  /**
   * An unfocused menu searches its children in order and returns the first shown menu found below
   * it; otherwise, or when none are shown, it returns itself.
   */
  public final Menu getActiveMenu() {
    Menu menu;
    if (!this.focused && this.children != null) {
      for (int i = 0; i < this.children.size(); ++i) {
        if ((menu = ((Menu) this.children.elementAt(i)).getActiveMenu()) != null && menu.shown) {
          return menu;
        }
      }
    }
    return this;
  }

  /**
   * Out-of-range indices wrap around. For example, with 10 items and visibleCount 4, an index of
   * -1 selects item 9 and sets scrollOffset to 9 - 4 + 1 = 6, so rows 6 to 9 are visible; an index
   * past the end selects item 0 and scrolls to the top.
   */
  public final void setSelected(int index) {
    if (index == this.selected) {
      return;
    }
    if (index < 0) {
      this.selected = this.items.size() - 1;
      this.scrollOffset = this.selected - this.visibleCount + 1;
    } else {
      if (index > this.items.size() - 1) {
        this.selected = 0;
        this.scrollOffset = 0;
        return;
      }
      this.selected = index;
    }
  }

  /**
   * The check for enabled items comes first because stepSelection loops until it reaches an
   * enabled item and would never stop without one.
   */
  public final void moveUp() {
    if (!this.hasEnabledItem()) {
      this.selected = -1;
    } else {
      this.stepSelection(true);
    }
  }

  public final void moveDown() {
    if (!this.hasEnabledItem()) {
      this.selected = -1;
    } else {
      this.stepSelection(false);
    }
  }

  /**
   * When the selection is at the edge of the window and more items lie beyond it, the window
   * scrolls along with it; otherwise setSelected moves it and wraps at the ends. For example, with
   * 6 items, visibleCount 4, offset 0 and selected 3, a move down gives offset 1 and selected 4.
   * The loop repeats until it lands on an enabled item, which skips disabled ones.
   */
  private void stepSelection(boolean up) {
    do {
      if (up) {
        if (this.selected == this.scrollOffset && this.scrollOffset > 0) {
          --this.scrollOffset;
          --this.selected;
          continue;
        }
        this.setSelected(this.selected - 1);
      } else {
        if (this.selected - this.scrollOffset == this.visibleCount - 1 && this.scrollOffset + this.visibleCount < this.items.size()) {
          ++this.scrollOffset;
          ++this.selected;
          continue;
        }
        this.setSelected(this.selected + 1);
      }
    } while (!isItemEnabled(this.getSelectedItem()));
  }

  private boolean hasEnabledItem() {
    for (int i = 0; i < this.items.size(); ++i) {
      if (((int[]) ((Object[]) this.items.elementAt(i))[0])[3] > 0) {
        return true;
      }
    }
    return false;
  }

  public final Object getSelectedItem() {
    return this.selected >= 0 && this.selected < this.items.size() ? this.items.elementAt(this.selected) : null;
  }

  public final Object getItem(int index) {
    return index >= 0 && index < this.items.size() ? this.items.elementAt(index) : null;
  }

  /**
   * Returns slot 2, which paint overwrites with the item's painted top y, or 0 for an index out of
   * range.
   */
  public final int getItemExtra(int index) {
    int result = 0;
    if (index >= 0 && index < this.items.size()) {
      int[] itemData = (int[]) ((Object[]) this.items.elementAt(index))[0];
      result = itemData[2];
    }
    return result;
  }

  /**
   * Uses strict comparisons, so points on the outer edge count as outside.
   */
  public final boolean contains(int x, int y) {
    return x > this.posX && x < this.posX + this.width && y > this.posY && y < this.posY + this.height;
  }

  /**
   * Arrow strips are tested before the rows and their hit area is the full item width by
   * scrollBarSize. The result is an arrow's int[] (see isUpArrow and isDownArrow), an item record,
   * or null.
   */
  public final Object getItemAt(int x, int y) {
    if (this.scrollable) {
      if (x > this.upArrow[1] && x < this.upArrow[1] + this.itemWidth && y > this.upArrow[2] && y < this.upArrow[2] + this.scrollBarSize) {
        return this.upArrow;
      }
      if (x > this.downArrow[1] && x < this.downArrow[1] + this.itemWidth && y > this.downArrow[2] && y < this.downArrow[2] + this.scrollBarSize) {
        return this.downArrow;
      }
    }
    for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i) {
      Object[] item;
      int[] itemData = (int[]) (item = (Object[]) this.items.elementAt(i))[0];
      if (x > itemData[1] && x < itemData[1] + this.itemWidth && y > itemData[2] && y < itemData[2] + this.rowHeight) {
        return item;
      }
    }
    return null;
  }

  public final void paint(Graphics2 g2) {
    if (!this.shown) {
      return;
    }
    Font currentFont = g2.getFont();
    // adjust spacing for large mode
    if (largeMode) {
      // Large mode makes the padding and arrow strips bigger, which changes both the row height
      // and the number of rows that fit.
      this.verticalPad = 6;
      this.padding = 6;
      this.scrollBarSize = 20;
    }
    // measure all the markers
    int fontH = StringUtil.fontCode(currentFont);
    for (int i = 0; i < this.items.size(); ++i) {
      Object[] item = (Object[]) this.items.elementAt(i);
      if (item.length > 2 && item[2] != null) {
        int markerW = StringUtil.stringWidth(fontH, (String) item[2]) + 2;
        this.markerWidth = Math.max(this.markerWidth, markerW);
      }
    }
    // adjust menu width
    for (int i = 0; i < this.items.size(); ++i) {
      Object[] item = (Object[]) this.items.elementAt(i);
      // Row width is the label plus padding on both sides, the marker column and 8 more; for
      // example, a 50 px label with padding 4 and markerWidth 20 gives 50 + 8 + 20 + 8 = 86, or
      // 102 with the 16 px added for a sub-menu arrow.
      int textW = StringUtil.stringWidth(fontH, (String) item[1]) + 2 * this.padding + this.markerWidth + 8;
      int[] itemData = (int[]) item[0];
      if (itemData[4] >= 0) {
        textW += 16;
      }
      // Auto-selects the first enabled item when nothing is selected.
      if (this.selected == -1 && itemData[3] > 0) {
        this.selected = i;
      }
      this.itemWidth = Math.max(this.itemWidth, textW);
    }
    if (this.itemWidth > screenBounds[2]) {
      this.itemWidth = screenBounds[2];
    }
    // For example, a 12 px font with verticalPad 3 gives rows 18 px tall.
    this.rowHeight = StringUtil.fontHeight(fontH) + 2 * this.verticalPad;
    this.width = this.itemWidth;
    this.height = this.rowHeight * this.items.size();
    if (this.dividers != null) {
      this.height += this.dividers.size();
    }
    // calculate the number shown items
    if (this.height > screenBounds[3]) {
      int dividerCount = this.dividers != null ? this.dividers.size() : 0;
      this.visibleCount = (screenBounds[3] - 2 * this.scrollBarSize - dividerCount) / this.rowHeight;
      this.height = this.rowHeight * this.visibleCount + 2 * this.scrollBarSize + dividerCount;
      this.scrollable = true;
    } else {
      this.visibleCount = this.items.size();
      this.scrollable = false;
    }
    // Pulls the window back so that it does not run past the last item after the item count or
    // visibleCount has changed.
    if (this.scrollOffset > this.items.size() - this.visibleCount) {
      this.scrollOffset = Math.max(0, this.items.size() - this.visibleCount);
    }
    // adjust menu position based on alignment
    switch (this.alignment) {
    case 0: // top-left
      this.posX = this.anchorX;
      this.posY = this.anchorY;
      break;
    case 1: // top-right
      this.posX = this.anchorX - this.width;
      this.posY = this.anchorY;
      break;
    case 2: // bottom-left
      this.posX = this.anchorX;
      this.posY = this.anchorY - this.height;
      break;
    case 3: // bottom-right
      this.posX = this.anchorX - this.width;
      this.posY = this.anchorY - this.height;
    }
    // These checks keep the box inside the screen bounds after alignment; because the right and
    // bottom checks run last, they win when the box is bigger than the screen.
    if (this.posX < screenBounds[0]) {
      this.posX = screenBounds[0];
    }
    if (this.posX > screenBounds[0] + screenBounds[2] - this.width) {
      this.posX = screenBounds[0] + screenBounds[2] - this.width;
    }
    if (this.posY < screenBounds[1]) {
      this.posY = screenBounds[1];
    }
    if (this.posY > screenBounds[1] + screenBounds[3] - this.height) {
      this.posY = screenBounds[1] + screenBounds[3] - this.height;
    }
    Font font = g2.getFont();
    fontH = StringUtil.fontCode(font);

    // draw menu background
    g2.resetClip();
    g2.clipRect(this.posX, this.posY, this.width, this.height);
    // The focused and unfocused states use different entries of the Settings.colors palette for
    // the fill, border and edge.
    g2.setColor(Settings.colors[this.focused ? 26 : 30]);
    g2.fillRect(this.posX + 1, this.posY + 1, this.width - 2, this.height - 2);
    // draw menu border
    g2.setColor(Settings.colors[this.focused ? 27 : 37]);
    g2.drawRect(this.posX + 1, this.posY + 1, this.width - 3, this.height - 3);
    // draw menu edges
    g2.setColor(Settings.colors[this.focused ? 28 : 38]);
    g2.drawRoundRect(this.posX, this.posY, this.width, this.height, 0);

    // Running top of the next strip or row as drawing moves down the box.
    int offsetY = this.posY;
    // draw up arrow if scrollable
    if (this.scrollable) {
      if (this.upArrow == null) {
        this.upArrow = new int[]{-65530, 0, 0};
      }
      if (this.downArrow == null) {
        this.downArrow = new int[]{-65531, 0, 0};
      }
      g2.setColor(Settings.colors[this.focused ? 33 : 34]);
      g2.drawIcon(this.posX + (this.width - 10) / 2, offsetY + 2 + (this.scrollBarSize - 10) / 2, 10, 10, 16);
      // Stores where the up strip was drawn so that getItemAt can hit-test it.
      this.upArrow[1] = this.posX;
      this.upArrow[2] = offsetY;
      offsetY += this.scrollBarSize;
    }
    // draw the visible menu items
    for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleCount; ++i) {
      Object[] item = (Object[]) this.items.elementAt(i);
      int[] itemData = (int[]) item[0];
      // Stores the row's position into the item record; getItemAt, selectItem and getItemExtra
      // depend on these values.
      itemData[1] = this.posX;
      itemData[2] = offsetY;
      // highlight the selected item
      boolean selected = this.selected == i;
      if (selected) {
        g2.save();
        g2.fillGradient(
          new int[]{
            Settings.colors[29],
            Settings.colors[53],
            Settings.colors[54],
            Settings.colors[55],
            Settings.colors[56]
          },
          this.posX + this.padding / 2, offsetY + 2,
          this.itemWidth - this.padding, this.rowHeight - 4,
          0, 5);
        g2.restore();
      }
      // draw item text
      int textColor = Settings.colors[this.focused ? 33 : 34];
      // A disabled item gets its own text color, but the selected color overrides it.
      if (itemData[3] == 0) {
        textColor = Settings.colors[this.focused ? 31 : 39];
      }
      if (selected) {
        textColor = Settings.colors[this.focused ? 32 : 52];
      }
      g2.setColor(textColor);
      // Leaves room for the sub-menu arrow and the marker; longer labels are cut off and end with
      // "...".
      int textWidth = this.itemWidth - 2 * this.padding;
      if (itemData[4] >= 0) {
        textWidth -= 8;
      }
      if (item.length > 2 && item[2] != null) {
        textWidth -= this.markerWidth;
      }
      g2.drawText((String) item[1], this.posX + this.padding, offsetY, textWidth, this.rowHeight, 1, 2, "...", false, 0);
      // draw arrow if item has sub-menu
      if (itemData[4] >= 0) {
        g2.drawIcon(this.posX + this.itemWidth - this.padding - 8, offsetY + this.rowHeight / 2 - 4, 8, 8, 8);
      }
      // draw item marker
      if (item.length > 2 && item[2] != null) {
        int[] markerColors = new int[3];
        if (itemData[3] == 0) {
          markerColors[0] = Settings.colors[49];
          markerColors[1] = Settings.colors[50];
          markerColors[2] = Settings.colors[51];
        } else if (selected) {
          markerColors[0] = Settings.colors[46];
          markerColors[1] = Settings.colors[47];
          markerColors[2] = Settings.colors[48];
        } else {
          markerColors[0] = Settings.colors[43];
          markerColors[1] = Settings.colors[44];
          markerColors[2] = Settings.colors[45];
        }
        int markerW = this.markerWidth;
        int markerH = StringUtil.fontHeight(fontH);
        // The marker box is right-aligned inside the padding, and its text is centred within
        // markerWidth.
        int markerX = this.posX + this.itemWidth - this.padding - markerW;
        int markerY = offsetY + this.verticalPad;
        String markerText = (String) item[2];
        g2.setColor(markerColors[0]);
        g2.fillRect(markerX + 1, markerY + 1, markerW - 2, markerH - 2);
        g2.drawRoundRect(markerX, markerY, markerW, markerH, 0);
        g2.setColor(markerColors[1]);
        g2.drawLine(markerX + 1, markerY + 1, markerX + markerW - 2, markerY + 1);
        g2.setColor(markerColors[2]);
        int markerTextX = markerX + (markerW - StringUtil.stringWidth(fontH, markerText)) / 2;
        g2.drawString(markerText, markerTextX, offsetY + this.verticalPad);
      }
      offsetY += this.rowHeight;
      // draw a divider line after this item if one is registered for it
      if (this.dividers != null && this.dividers.size() > 0) {
        boolean isDivider = false;
        for (int j = 0; j < this.dividers.size(); ++j) {
          if (((Integer) this.dividers.elementAt(j)).intValue() == i) {
            isDivider = true;
            break;
          }
        }
        if (isDivider) {
          g2.setColor(Settings.colors[this.focused ? 31 : 39]);
          g2.drawLine(this.posX + 2, offsetY, this.posX + this.itemWidth - 4, offsetY);
          ++offsetY;
        }
      }
    }
    // draw scroll down arrow if is scrollable
    if (this.scrollable) {
      g2.setColor(Settings.colors[this.focused ? 33 : 34]);
      g2.drawIcon(this.posX + (this.width - 10) / 2, offsetY - 2 + (this.scrollBarSize - 10) / 2, 10, 10, 32);
      this.downArrow[1] = this.posX;
      // Stores where the down strip starts so that getItemAt can hit-test it.
      this.downArrow[2] = offsetY;
    }

    BrowserScreen2.getInstance().paintBackground(g2, this.posX, this.posY, this.width + 1, this.height + 1);
    g2.popClip();

    // Children are painted after the parent so that open sub-menus appear on top of it; hidden
    // ones return at once.
    if (this.children != null) {
      for (int i = 0; i < this.children.size(); ++i) {
        ((Menu) this.children.elementAt(i)).paint(g2);
      }
    }
  }

  /**
   * The origin is always 0,0, and the bounds are shared by every menu.
   */
  public static void setScreenSize(int screenWidth, int screenHeight) {
    screenBounds[0] = 0;
    screenBounds[1] = 0;
    screenBounds[2] = screenWidth;
    screenBounds[3] = screenHeight;
  }

  /**
   * Values that are not item records, such as the arrow arrays, are ignored.
   */
  public static void setItemEnabled(Object item, boolean enabled) {
    Object[] itemArray;
    int[] itemData;
    if (item instanceof Object[] && (itemArray = (Object[]) item) != null && itemArray.length > 1 && (itemData = (int[]) itemArray[0]) != null && itemData.length > 4) {
      itemData[3] = enabled ? 1 : 0;
    }
  }

  /**
   * Returns false for null, for arrow arrays and for malformed records, so stepSelection keeps
   * moving past them.
   */
  public static boolean isItemEnabled(Object item) {
    Object[] itemArray;
    int[] items;
    return item instanceof Object[] && (itemArray = (Object[]) item) != null && itemArray.length > 1 && (items = (int[]) itemArray[0]) != null && items.length > 4 && items[3] > 0;
  }

  public static boolean hasChildMenu(Object item) {
    Object[] itemArray;
    int[] items;
    return item instanceof Object[] && (itemArray = (Object[]) item) != null && itemArray.length > 1 && (items = (int[]) itemArray[0]) != null && items.length > 4 && items[4] >= 0;
  }

  /**
   * Returns -1 for anything that is not an item record, including the arrow arrays, which are
   * int[] rather than Object[].
   */
  public static int getItemId(Object item) {
    Object[] itemArray;
    int[] itemData;
    int id = -1;
    if (item instanceof Object[] && (itemArray = (Object[]) item) != null && itemArray.length > 1 && (itemData = (int[]) itemArray[0]) != null && itemData.length > 4) {
      id = itemData[0];
    }
    return id;
  }

  /**
   * Recognizes the int[] that getItemAt returns for the up strip by its id.
   */
  public static boolean isUpArrow(Object item) {
    int[] itemArray;
    return item instanceof int[] && (itemArray = (int[]) item) != null && itemArray.length > 0 && itemArray[0] == -65530;
  }

  public static boolean isDownArrow(Object item) {
    int[] itemArray;
    return item instanceof int[] && (itemArray = (int[]) item) != null && itemArray.length > 0 && itemArray[0] == -65531;
  }
}
