/*
 * Keeps a grid of link slots, each an Object[7] with a url, a title, a visit count, a type and an
 * icon-cache reference, and persists the grid as setting 9. Visits reach addEntry, which ranks
 * type-0 slots by visit count through findFreeSlot and placeSlot. Pinned (type 1) slots come from
 * the edit form or the bookmark picker and keep their index. Slots below capacity get an entry in
 * a small icon cache chosen by rebalanceSlot, and urls still waiting for an icon are queued
 * through addRecent. loadState fills the grid once per run, from the saved record or, when there
 * is none, from the comma-separated config in ResourceCache.version. writeLayout, paintSlot,
 * activate and the form helpers connect the grid to HtmlPage layout, drawing and input.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Singleton: the one instance is built by the static field below and reached through getInstance.
 */
public final class NavLinkList {
    /**
     * Pixel inset of the icon inside a cell, set only by the constructor on the wide layout to (46
     * - 40) / 2 = 3. Its initializer sits above instance, so static initialization runs it first;
     * placed after instance, it would reset the value the constructor wrote.
     */
    private static byte iconOffset = 0;

    /**
     * Cell size as {width, height}; on the narrow layout writeLayout adds 2 to each to get the
     * entry size.
     */
    public short[] itemSize;

    /**
     * Icon cache, present only when lineCursors is true. Entries are Object[3] {icon bytes or
     * null, null, url}, and a filled slot's [0] holds its index here; rebalanceSlot replaces
     * entries instead of growing past capacity.
     */
    private Vector pageEntries;

    /**
     * Holds up to four entries evicted from pageEntries that still had icon bytes. rebalanceSlot
     * moves one back when its url returns to the cached area, and it drops the oldest (index 0)
     * when a fifth arrives.
     */
    private Vector contentList;

    /**
     * Created during class initialization, so the constructor and the naviCache initializer call
     * BrowserScreen2.getInstance() at that moment.
     */
    private static final NavLinkList instance = new NavLinkList();

    /**
     * Set at the end of loadState even after a failed read, so later calls return at once.
     */
    private boolean loaded = false;
    /**
     * columns * 2, so 8. Slots at lower indices get icon-cache entries, and placeSlot, removeSlot
     * and moveSlot treat index capacity as the first slot outside that area.
     */
    private byte capacity;
    // Slot layout: [0] icon cache index, [1] icon state, [2] slot type, [3] visit count,
    // [4] title, [5] url, [6] connection type.
    private Vector lineMetrics;
    /**
     * Whether the icon cache is used. It starts as true and the constructor replaces it with the
     * store-size test; when that test throws, the assignment is skipped and true remains.
     */
    private boolean lineCursors = true;
    /**
     * Time in milliseconds of the last visit-count decay. saveState writes the current time while
     * it is still 0.
     */
    private long lastUpdated;
    /**
     * Number of slots shown and walked by showSlotList, refreshSlots and writeLayout: 4, or
     * capacity (8) on the wide layout when enough slots are pinned or Settings.slotUnits asks for
     * two rows.
     */
    private byte visibleCount;
    private byte columns;
    /**
     * 1 for the narrow layout of text rows, 2 for the wide layout of icon cells; isWide tests for
     * 2.
     */
    private byte layout = 1;
    /**
     * Load counter, raised by one on each loadState up to 6 and saved as the record's last byte.
     * onFocus warns only while it is at most 5.
     */
    private byte updateVersion = 1;
    /**
     * Limits the onFocus notice to once per run.
     */
    private boolean warned = false;
    /**
     * A value of 0 makes addRecent refuse every url; the initial -1, like any other value, leaves
     * it enabled.
     */
    public byte enabledState = -1;
    public String currentName;
    /**
     * Source of the asset tree that encodeBookmarks writes.
     */
    private NaviCache naviCache = BrowserScreen2.getInstance().getPreferences();
    /**
     * Urls queued through addRecent, at most 25 of them. removeRecent drops them by exact string,
     * not by normalizeUrl form.
     */
    public Vector attributes = new Vector(25);
    public static final String[] imageExtensions = {"png", "gif"};
    public byte contextType = 0;
    public long contextSubtype = 0L;
    public long deadline = 0L;
    public long timeoutMs = 60000L;

    /**
     * Screens narrower than 240 use layout 1 with text rows. Row height is max(font height, 14) +
     * 4, e.g. 18 for a 12 pixel font. Width is half of pageWidth minus margins and one space.
     * Wider screens use 40 by 40 icon cells.
     */
    private NavLinkList() {
        int width = BrowserScreen2.getInstance().getWidth();
        BrowserScreen2.getInstance().getHeight();
        this.itemSize = new short[2];

        if (width < 240) {
            int fontHeight = StringUtil.fontHeight(BrowserScreen2.uiFont);
            int rowH = fontHeight > 14 ? fontHeight : 14;
            int rowHeight = rowH + 4;
            this.layout = 1;
            // Example: with pageWidth 176 and a 4 pixel space, 88 - 2 - 2 - 4 = 80 pixels.
            this.itemSize[0] = (short) ((BrowserScreen2.getInstance().pageWidth / 2) - 2 - 2 - StringUtil.charWidth(BrowserScreen2.uiFont, ' '));
            this.itemSize[1] = (short) rowHeight;

        } else {
            this.itemSize[0] = 40;
            this.itemSize[1] = 40;
            iconOffset = (byte) ((46 - this.itemSize[0]) / 2);
            this.layout = 2;
        }

        this.columns = 4;
        this.visibleCount = this.columns;
        // Two rows of columns: 4 << 1 = 8.
        this.capacity = (byte) (this.columns << 1);


        try {
            // The cache is turned on only for the wide layout and only when the store's getSize
            // exceeds 46080. closeStore runs in finally whether or not the test throws.
            this.lineCursors = Settings.openStore().getSize() > 46080 && this.layout == 2;
        } catch (Exception e) {

        } finally {
            Settings.closeStore((RecordStore) null);
        }

        // Both caches are created only here. Readers such as refreshSlots, paintSlot and loadState
        // check lineCursors before touching them.
        if (this.lineCursors) {
            this.pageEntries = new Vector(this.capacity);
            this.contentList = new Vector(4);
        }

        // Starts with capacity null slots, so setElementAt works on the cached area before
        // loadState or initFromConfig fill it. Later slots are appended, and placeSlot's ripple
        // stops appending at 25.
        this.lineMetrics = new Vector(25);
        for (int i = 0; i < this.capacity; i++) {
            this.lineMetrics.addElement(null);
        }
    }

    /**
     * Returns a placeholder image with a different resource id per layout. Any kind other than 0
     * and 2 falls to the default case, as paintSlot's kind 1 does.
     */
    private Image iconFor(int type) {
        int resId;
        switch (type) {
            case 0:
                if (layout == 2) resId = 47;
                else
                    resId = 50;
                return ResourceCache.getImage(resId);
            case 2:
                if (layout == 2) resId = 48;
                else
                    resId = 52;
                return ResourceCache.getImage(resId);
            default:
                if (layout == 2) resId = 48;
                else
                    resId = 51;
                return ResourceCache.getImage(resId);
        }
    }

    private Object[] findSlotByUrl(String url) {
        for (int i = 0; i < this.lineMetrics.size(); i++) {
            Object[] slot;
            if ((slot = (Object[]) this.lineMetrics.elementAt(i)) != null) {
                if (normalizeUrl(url).equals(normalizeUrl((String) slot[5]))) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Returns null for an empty slot; an index at or past lineMetrics.size() throws from getSlot
     * instead.
     */
    private Object getSlotValue(int i, int field) {
        Object[] s;
        if ((s = getSlot(i)) != null) return s[field];
        else return null;
    }

    /**
     * Finds where a type-0 item may move to: the first null index, or the first type-0 slot whose
     * visit count is at most the item's. Pinned slots are passed over. Reaching the item itself
     * first returns -1, so an item never moves down. Example: slots [pinned, type 0 count 5, type
     * 0 count 2] and an item with count 3 give 2.
     */
    private int findFreeSlot(Object[] item) {
        for (int i = 0; i < lineMetrics.size(); i++) {
            Object[] slot = (Object[]) lineMetrics.elementAt(i);
            if (item == slot) return -1;
            if (slot == null ||
                    (((Byte) slot[2]).byteValue() == 0 &&
                            ((Integer) item[3]).intValue() >= ((Integer) slot[3]).intValue()))
                return i;
        }
        return -1;
    }

    /**
     * Puts source at destIndex and pushes what was there further down. Each later type-0 slot
     * takes the slot displaced before it, while slots of other types keep their index and are
     * jumped over. The ripple ends at a null slot, which it fills, or at source's old position, or
     * at the end of the list. Then rebalanceSlot gives source its cache entry.
     */
    private void placeSlot(Object[] source, int destIndex) {
        Object[] displaced = null;

        // Appending at the end displaces nothing.
        if (destIndex == this.lineMetrics.size()) {
            this.lineMetrics.addElement(source);
        } else {
            displaced = (Object[]) this.lineMetrics.elementAt(destIndex);
            this.lineMetrics.setElementAt(source, destIndex);
        }

        // Gets the slot pushed into index capacity, which leaves the cached area; rebalanceSlot
        // can hand that slot's cache entry to source.
        Object[] overflow = null;

        if (displaced != null) {
            int i = destIndex + 1;
            int size = this.lineMetrics.size();

            // When destIndex was the last index and the list has room, the loop is skipped and the
            // displaced slot is appended below. A full list of 25 enters the loop, which then
            // drops it.
            if (i != size || size >= 25) {
                while (true) {
                    if (i >= size) {
                        // The size check skips the append when the last-index branch inside the
                        // loop has already appended.
                        if (this.lineMetrics.size() == size && size < 25) {
                            this.lineMetrics.addElement(displaced);
                        }
                        this.rebalanceSlot(source, destIndex, overflow);
                        return;
                    }


                    Object[] slot;
                    if ((slot = (Object[]) this.lineMetrics.elementAt(i)) == null) {
                        this.lineMetrics.setElementAt(displaced, i);
                        this.rebalanceSlot(source, destIndex, overflow);
                        return;
                    }

                    // Only type-0 slots shift; a pinned slot keeps its index and the displaced
                    // slot goes on to the next one.
                    if (((Byte) slot[2]).byteValue() == 0) {
                        Object[] temp = displaced;
                        displaced = slot;
                        if (i == this.capacity) {
                            overflow = temp;
                        }

                        this.lineMetrics.setElementAt(temp, i);
                        // Source's old spot now holds the displaced slot, so nothing further
                        // moves.
                        if (slot == source) {
                            this.rebalanceSlot(source, destIndex, overflow);
                            return;
                        }

                        // On the last index the newly displaced slot is appended while room
                        // remains; the next pass then ends the loop without appending it a second
                        // time.
                        if (i == size - 1 && size < 25) {
                            this.lineMetrics.addElement(displaced);
                        }
                    }
                    i++;
                }
            }

            this.lineMetrics.addElement(displaced);
        }
        this.rebalanceSlot(source, destIndex, overflow);
    }

    /**
     * Sets target[0] (cache index) and target[1] (load state) for a slot now at destIndex. Outside
     * the cached area the result is -2 and 0. Inside it, with the cache on, an entry already
     * present for the url is reused. Failing that, one is taken back from contentList (state 1) or
     * created empty, and an empty entry for a pinned target gets state 3 and its url queued. A
     * full cache gives up an entry: stored's when supplied, otherwise the first entry whose url no
     * cached slot uses.
     */
    private void rebalanceSlot(Object[] target, int destIndex, Object[] stored) {
        int contentIdx = -2;
        int loadState = 0;

        if (destIndex < this.capacity) {
            int contentType = 1;
            String url = target[5].toString();

            // contentType is read only when the cache is on and target[1] is set. Otherwise it
            // stays 1 and the state-2 branch below cannot fire.
            if (this.lineCursors && (target[1] == null
                    || (contentType = ((Byte) target[1]).byteValue()) != 2)) {
                contentIdx = indexOfUrl(this.pageEntries, url);
                if (contentIdx < 0) {
                    int contentPos = indexOfUrl(this.contentList, url);
                    Object[] replaceEntry;

                    if (contentPos < 0) {
                        replaceEntry = new Object[]{null, null, url};
                        if (((Byte) target[2]).byteValue() == 1) {
                            loadState = 3;
                            addRecent(url);
                        }
                    } else {
                        loadState = 1;
                        replaceEntry = (Object[]) this.contentList.elementAt(contentPos);
                        this.contentList.removeElementAt(contentPos);
                    }


                    // Cache full: an entry has to be replaced rather than appended.
                    if (this.pageEntries.size() >= this.capacity) {
                        if (stored == null) {
                            // An entry is free when no slot in the cached area has its url; the
                            // first free one is taken.
                            for (int i = 0; i < this.pageEntries.size(); i++) {
                                Object[] entry = (Object[]) this.pageEntries.elementAt(i);
                                boolean available = true;

                                for (int k = 0; k < this.capacity; k++) {
                                    Object[] slot = (Object[]) this.lineMetrics.elementAt(k);
                                    if (entry != null && slot != null
                                            && normalizeUrl((String) entry[2]).equals(normalizeUrl((String) slot[5]))) {
                                        available = false;
                                    }
                                }

                                if (available) {
                                    contentIdx = i;
                                    break;
                                }
                            }
                        } else {
                            // Reuses the entry of the slot pushed out of the cached area; if that
                            // slot was queued (state 3), its url leaves the queue.
                            contentIdx = ((Integer) stored[0]).intValue();

                            if (((Byte) stored[1]).byteValue() == 3) {
                                removeRecent(stored[5].toString());
                            }
                        }

                        Object[] evicted;
                        // Only an evicted entry with icon bytes is kept in contentList.
                        if ((evicted = (Object[]) this.pageEntries.elementAt(contentIdx))[0] != null) {
                            if (this.contentList.size() >= 4) {
                                this.contentList.removeElementAt(0);
                            }


                            this.contentList.addElement(evicted);
                        }

                        this.pageEntries.setElementAt(replaceEntry, contentIdx);
                    } else {
                        contentIdx = this.pageEntries.size();
                        this.pageEntries.addElement(replaceEntry);
                    }
                } else if (((Object[]) this.pageEntries.elementAt(contentIdx))[0] != null) {
                    loadState = 1;
                }
            } else if (contentType == 2) {
                loadState = 2;
            }
        }

        target[0] = new Integer(contentIdx);
        target[1] = new Byte((byte) loadState);
    }

    /**
     * Index of the first entry whose url ([2]) matches under normalizeUrl, or -1.
     */
    private static int indexOfUrl(Vector list, String url) {
        for (int i = 0; i < list.size(); i++) {
            if (normalizeUrl(url).equals(normalizeUrl(((Object[]) list.elementAt(i))[2].toString()))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Seeds the slots from the config string. Fields come in groups of five: title, url, encoded
     * icon, type and connect type. A group with an empty title leaves its slot null but still uses
     * up an index. Each filled slot gets state 1 and the next pageEntries index, matching the
     * entry appended for it when the cache is on.
     */
    private void initFromConfig() {
        StringUtil.isEmpty(ResourceCache.version);
        String[] entries = StringUtil.split(ResourceCache.version, ",");
        int slotIndex = 0;
        boolean anyRecent = false;
        int recentCount = 0;

        for (int cursorIndex = 0; cursorIndex < entries.length; cursorIndex += 5) {
            if (StringUtil.isNotEmpty(entries[cursorIndex])) {
                byte typeFlag;
                // Type 1 marks a pinned slot; counting them decides below whether the wide layout
                // shows both rows.
                if ((typeFlag = (byte) StringUtil.parseInt(entries[cursorIndex + 3])) == 1) {
                    if (slotIndex >= this.columns) anyRecent = true;
                    ++recentCount;
                }

                Object[] newSlot = new Object[]{new Integer(this.lineCursors ? this.pageEntries.size() : -1),
                        new Byte((byte) 1), new Byte(typeFlag), new Integer(1),
                        entries[cursorIndex], entries[cursorIndex + 1],
                        new Byte((byte) StringUtil.parseInt(entries[cursorIndex + 4]))
                };
                this.lineMetrics.setElementAt(newSlot, slotIndex);

                if (this.lineCursors) {
                    // The icon text goes through toBytes, so a value that fails to decode stores
                    // null bytes.
                    Object[] neighbor = new Object[]{toBytes(entries[cursorIndex + 2]), null, entries[cursorIndex + 1]};

                    pageEntries.addElement(neighbor);
                }
            }
            slotIndex++;
        }

        // Example: pinned slots at indices 0 and 5 set anyRecent, so visibleCount becomes 8; four
        // pinned slots in the first row have the same effect.
        if (this.layout == 2 && (recentCount >= 4 || anyRecent)) {
            this.visibleCount = this.capacity;
        }

    }

    /**
     * Any exception yields null, which paintSlot draws as a placeholder.
     */
    private static byte[] toBytes(String input) {
        try {
            return StringUtil.decodeChars(input.toCharArray());
        } catch (Exception e) {
            return null;
        }
    }

    private static String normalizeUrl(String url) {
        String normalized = url.trim().toLowerCase();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }

        int portIdx;
        if ((portIdx = normalized.indexOf(":80")) > 0) {
            normalized = normalized.substring(0, portIdx)
                    + normalized.substring(portIdx + 3);
        }

        if ((portIdx = normalized.indexOf("http://")) >= 0) {
            return normalized.substring(portIdx + "http://".length());
        } else {
            return (portIdx = normalized.toLowerCase().indexOf("https://")) >= 0
                    ? normalized.substring(portIdx + "https://".length())
                    : normalized;
        }
    }

    /**
     * Empties each type-0 slot from index 0 up to the first null slot and removes its url from the
     * queue, leaving pinned slots in place. Slots after the first gap are not visited. It ends
     * with the pageOffset bump and markDirty(114) that removeSlot, markDeleted and moveSlot also
     * use after changing the grid.
     */
    public final void clearExpired() {
        Object[] slot;
        int i = 0;

        while (i < this.lineMetrics.size() && (slot = (Object[]) this.lineMetrics.elementAt(i)) != null) {

            if (((Byte) slot[2]).byteValue() == 0) {

                this.removeRecent((String) slot[5]);
                this.lineMetrics.setElementAt(null, i);
            }
            i++;
        }
        BrowserScreen2.getInstance().currentPage().getCurrentItem().pageOffset++;
        BrowserScreen2.getInstance().markDirty(114);
    }

    /**
     * Empties slot i and closes the gap: each following type-0 slot moves up into the last vacated
     * index, pinned slots stay where they are, and the walk stops at a null slot. The last vacated
     * index is then set to null. Example: [A at i, pinned P, type-0 B, type-0 C, null] becomes [B,
     * P, C, null, null].
     */
    private void removeSlot(int i, boolean removeEntry, Object[] stored) {
        Object[] slot = (Object[]) this.lineMetrics.elementAt(i);

        if (removeEntry) {
            this.removeRecent((String) slot[5]);
        }
        this.lineMetrics.setElementAt(null, i);

        int i1 = i;
        for (int i2 = i + 1; i2 < this.lineMetrics.size(); i2++) {
            Object[] other = (Object[]) this.lineMetrics.elementAt(i2);

            if (other == null) {
                break;
            }
            if (((Byte) other[2]).byteValue() == 0) {
                this.lineMetrics.setElementAt(other, i1);
                i1 = i2;
                // A slot leaving index capacity enters the cached area. rebalanceSlot is called
                // with destIndex equal to capacity, so it sets index -2 and state 0, which
                // refreshSlots picks up when the slot is below visibleCount.
                if (i2 == this.capacity) {
                    this.rebalanceSlot(other, i2, stored != null ? stored : slot);
                }
            }
        }

        if (i1 != i) {
            this.lineMetrics.setElementAt(null, i1);
        }
        BrowserScreen2.getInstance().currentPage().getCurrentItem().pageOffset++;
        BrowserScreen2.getInstance().markDirty(114);
    }

    /**
     * Lists the visible slots as "1. title", "2. title" and so on for form page 16, marking only
     * the first entry with 1.
     */
    public final void showSlotList() {
        Vector popupItems = new Vector(this.visibleCount);

        for (int i = 0; i < this.visibleCount; i++) {
            Object[] menuItem = new Object[3];
            menuItem[0] = new StringBuffer().append(i + 1).append(". ").append(StringUtil.formatTitle(this.getTitle(i))).toString();
            menuItem[1] = null;
            menuItem[2] = new int[]{i == 0 ? 1 : 0};
            popupItems.addElement(menuItem);
        }
        BrowserTab.openFormPage(popupItems, 16);
    }

    /**
     * Stores the bookmark selected in the current BookmarkScreen into slot i, so the current
     * item's menuView must be a BookmarkScreen. An empty slot goes through addSlot and a filled
     * one through updateSlot. A bookmark with flag 2 is ignored, and flag 16 becomes connect type
     * 1. The notice shows string 76 when the save succeeded and 261 when it was refused.
     */
    public final void openSlot(int i) {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        Asset mark;
        if ((mark = ((BookmarkScreen) screen.currentPage()
                .getCurrentItem().menuView)
                .getSelectedBookmark()) == null) {

            return;
        }

        if (StringUtil.hasFlag(mark.flags, 2)) {

            return;
        }

        boolean restrictive = StringUtil.hasFlag(mark.flags, 16);
        boolean saved;
        if (this.lineMetrics.elementAt(i) == null) {
            saved = this.addSlot(i, mark.name, mark.uri, (byte) (restrictive ? 1 : 0));
        } else {
            saved = this.updateSlot(i, mark.name, mark.uri, (byte) (restrictive ? 1 : 0));
        }

        screen.showNotice(ResourceCache.getString(saved ? 76 : 261));
    }

    /**
     * On the wide layout the grid shows Settings.slotUnits rows of columns, so 2 units give 8
     * slots; the narrow layout always shows 4. shrink on the wide layout also sets the screen's
     * flags2 to 1.
     */
    public final void setCapacity(boolean shrink) {
        this.visibleCount = this.isWide() ? (byte) (Settings.slotUnits * this.columns) : (byte) 4;
        if (shrink && this.isWide()) {
            BrowserScreen2.getInstance().flags2 = 1;
        }
    }

    public final boolean isWide() {
        return this.layout == 2;
    }

    /**
     * For each visible, non-empty slot whose type is not 2 and whose state is 0, makes sure its
     * url has a cache entry, then marks the slot queued (state 3) and adds its url to the queue.
     * The state is set to 3 even when rebalanceSlot has just set another value.
     */
    public final void refreshSlots() {
        for (int i = 0; i < this.visibleCount; i++) {
            Object[] slot = (Object[]) this.lineMetrics.elementAt(i);
            if (this.lineCursors && slot != null && ((Byte) slot[2]).byteValue() != 2 && ((Byte) slot[1]).byteValue() == 0) {
                String url = (String) slot[5];
                if (indexOfUrl(this.pageEntries, url) < 0) {
                    this.rebalanceSlot(slot, i, null);
                }
                slot[1] = new Byte((byte) 3);
                this.addRecent(slot[5].toString());
            }
        }
    }

    public static NavLinkList getInstance() {
        return instance;
    }

    /**
     * Reads setting 9 in the order saveState writes it. First come the cache-entry count and, for
     * each entry, its url, byte length and icon bytes. Then come the slot count, lastUpdated, each
     * slot's fields or -100 for an empty slot, and a trailing updateVersion byte. When there is no
     * record it seeds from the config string instead. It runs once; a failed read keeps whatever
     * was read before the failure.
     */
    public final void loadState() {
        if (loaded) return;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;
        try {
            byte[] navData = Settings.readSetting((byte) 9);
            if (navData != null) {
                bais = new ByteArrayInputStream(navData);
                dis = new DataInputStream(bais);

                byte neighborCount = dis.readByte();
                for (int n = 0; n < neighborCount; ++n) {
                    Object[] neighbor = new Object[3];
                    neighbor[2] = dis.readUTF();
                    int length;
                    if ((length = dis.readInt()) > 0) {
                        byte[] mark = new byte[length];
                        dis.read(mark);
                        neighbor[0] = mark;
                    }

                    // Entries are read even with the cache off, so the stream stays in step for
                    // the slot part.
                    if (this.lineCursors) {
                        this.pageEntries.addElement(neighbor);
                    }
                }

                byte lineCount = dis.readByte();
                this.lastUpdated = dis.readLong();
                // Whole days since the last decay. Under a day, lastUpdated is kept so the hours
                // add up; once a day has passed it resets to now and the leftover hours are
                // dropped.
                int days = (int) ((System.currentTimeMillis() - this.lastUpdated) / 86400000L);
                this.lastUpdated = days > 0 ? System.currentTimeMillis() : this.lastUpdated;
                int visibleCount = 0;

                for (int i3 = 0; i3 < lineCount; i3++) {
                    Object[] lineObj = null;
                    int val;
                    if ((val = dis.readInt()) != -100) {
                        lineObj = new Object[7];
                        lineObj[0] = new Integer(val);
                        byte state = dis.readByte();
                        // A saved state is lowered to 0, to be fetched again, when the cache is on
                        // and the slot has no entry or its entry has no icon bytes; state 2 is
                        // kept. The val < 0 test comes first, so elementAt never sees a negative
                        // index.
                        if (this.lineCursors && state != 2
                                && (val < 0 || ((Object[]) this.pageEntries.elementAt(val))[0] == null)) {
                            state = 0;
                        }

                        lineObj[1] = new Byte(state);
                        byte typ = dis.readByte();
                        // Tally for the number of visible rows: each pinned slot adds 1, and one
                        // past the first row adds columns more, so such a slot alone reaches 4.
                        if (typ == 1) {
                            visibleCount++;
                            if (i3 >= 4) {
                                visibleCount += this.columns;
                            }
                        }
                        lineObj[2] = new Byte(typ);
                        val = dis.readInt();

                        // visit counts shrink by 1% per elapsed day; the last slots are capped instead
                        if (i3 < 20) {
                            // Integer division: a count of 100 becomes 99 after one day, and any
                            // count from 1 to 100 loses exactly 1 per day, so 3 becomes 0 after
                            // three days.
                            for (int j = 0; j < days; j++) {
                                val = val * 99 / 100;
                            }
                        } else {
                            // Slots 20 to 24 are capped at 5, 3, 2, 1 and 0 instead, whatever the
                            // number of days.
                            int threshold = i3 == 20 ? 5 : 24 - i3;
                            val = val < threshold ? val : threshold;
                        }
                        lineObj[3] = new Integer(val);
                        lineObj[4] = dis.readUTF();
                        lineObj[5] = dis.readUTF();
                        lineObj[6] = new Byte(dis.readByte());
                    }
                    // Slots within capacity overwrite the prefilled nulls; later ones are
                    // appended.
                    if (i3 < this.capacity) {
                        this.lineMetrics.setElementAt(lineObj, i3);
                    } else {
                        this.lineMetrics.addElement(lineObj);
                    }
                }
                // The narrow layout always shows 4. The wide layout shows 4, or 8 once the tally
                // reaches columns. Example: one pinned slot at index 5 tallies 1 + 4 = 5, so 8.
                this.visibleCount = this.layout == 1 ? (byte) 4 : (
                        visibleCount < this.columns ? (byte) this.columns : (byte) this.capacity);

            }

            // A negative slotUnits means no stored preference, and one is derived from
            // visibleCount, for example 8 / 4 = 2. Otherwise setCapacity recomputes visibleCount
            // from the preference. With no record, visibleCount is still 4 here, since
            // initFromConfig runs after this.
            if (Settings.slotUnits < 0) {
                Settings.slotUnits = (byte) (this.visibleCount / this.columns);
            } else {
                this.setCapacity(false);
            }

            if (navData == null || navData.length == 0) {
                this.initFromConfig();
            }

            // Only a stream opened on a saved record has the trailing version byte.
            if (dis != null) {
                this.updateVersion = dis.readByte();
            }
            // Rises by one per load and stops at 6; with no record, 1 becomes 2 on the first load.
            this.updateVersion = this.updateVersion > 5 ? this.updateVersion : (byte) (this.updateVersion + 1);
        } catch (Exception e) {

        } finally {
            StringUtil.close((InputStream) dis);
            StringUtil.close(bais);
            // The config string is dropped whether or not it was used.
            ResourceCache.version = null;
        }
        this.loaded = true;
    }

    /**
     * Serializes the cache entries and every slot into setting 9 in the layout loadState reads
     * back. With the cache off it writes an entry count of 0, so no icon bytes are stored. Any
     * exception is swallowed.
     */
    public final void saveState() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean savePending = false;
        boolean displayedSome = false;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            int storeCount = this.pageEntries == null ? 0 : this.pageEntries.size();
            int actualStore = this.lineCursors ? storeCount : 0;
            savePending = actualStore > 0 || savePending;

            dos.writeByte(actualStore);

            if (this.lineCursors) {
                for (int i = 0; i < actualStore; i++) {
                    Object[] neighbor = (Object[]) this.pageEntries.elementAt(i);
                    dos.writeUTF(neighbor[2].toString());
                    byte[] mark;
                    dos.writeInt((mark = (byte[]) neighbor[0]) == null ? 0 : mark.length);
                    if (mark != null) {
                        dos.write(mark);
                    }
                }
            }
            // A single byte, matching loadState's readByte.
            dos.writeByte(this.lineMetrics.size());

            // 0 means no load has set the decay clock yet, so it starts now.
            dos.writeLong(this.lastUpdated == 0L ? System.currentTimeMillis() : this.lastUpdated);

            for (int j = 0; j < this.lineMetrics.size(); j++) {
                Object[] slot;
                if ((slot = (Object[]) this.lineMetrics.elementAt(j)) != null) {
                    dos.writeInt(((Integer) slot[0]).intValue());
                    dos.writeByte(((Byte) slot[1]).byteValue());
                    dos.writeByte(((Byte) slot[2]).byteValue());
                    dos.writeInt(((Integer) slot[3]).intValue());
                    dos.writeUTF(slot[4].toString());
                    dos.writeUTF(slot[5].toString());
                    dos.writeByte(((Byte) slot[6]).byteValue());
                    displayedSome = savePending || displayedSome;
                } else {
                    // -100 marks an empty slot, taking the place of the cache index that starts a
                    // filled one.
                    dos.writeInt(-100);
                }
            }
            dos.writeByte(this.updateVersion);

            // Written with no slot filled too, so a removed last slot does not come back from the old record.
            Settings.writeSetting((byte) 9, baos.toByteArray());
        } catch (Exception e) {
            return;
        } finally {
            StringUtil.close(dos);
            StringUtil.close(baos);
        }

    }

    private Object[] getSlot(int i) {
        return (Object[]) lineMetrics.elementAt(i);
    }

    public final String getTitle(int i) {
        return (String) getSlotValue(i, 4);

    }

    /**
     * Reports 2 for an empty slot, which activate answers by opening the add form.
     */
    public final byte getType(int i) {
        Object o;
        if ((o = getSlotValue(i, 2)) == null) return 2;
        else return ((Byte) o).byteValue();
    }

    /**
     * The slot's load state: 0 not fetched, 1 icon stored, 2 no icon, 3 queued. An empty slot,
     * or one whose state is unset, reports 0.
     */
    public final byte getState(int i) {
        Object o;
        if ((o = getSlotValue(i, 1)) == null) return 0;
        else return ((Byte) o).byteValue();
    }

    /**
     * Sets the slot's load state back to 0, so refreshSlots fetches it again.
     */
    public final void clearState(int i) {
        Object[] s;
        if ((s = getSlot(i)) != null) s[1] = new Byte((byte) 0);
    }

    public final String getUrl(int i) {
        return (String) getSlotValue(i, 5);
    }

    public final byte getConnectType(int i) {
        Object o;
        if ((o = getSlotValue(i, 6)) == null) return 0;
        else return ((Byte) o).byteValue();
    }

    /**
     * When a type-0 slot gets focus while updateVersion is at most 5, shows a notice once per run:
     * string 145 in touch mode, 144 otherwise. In every case it then queues icons for the visible
     * slots through refreshSlots.
     */
    public final void onFocus(int i) {
        Object[] slot = (Object[]) this.lineMetrics.elementAt(i);

        if (this.updateVersion <= 5 && !this.warned && slot != null && ((Byte) slot[2]).byteValue() == 0) {

            if (Device.isTouchMode()) {

                BrowserScreen2.getInstance().showNotice(ResourceCache.getString(145));
            } else {

                BrowserScreen2.getInstance().showNotice(ResourceCache.getString(144));
            }
            this.warned = true;
        }
        this.refreshSlots();
    }

    /**
     * Counts a visit to slot i by passing the slot's own fields to addEntry, which finds it by url
     * and raises its count; a type-0 slot may then move up. Slot i must not be empty.
     */
    public final void onAction(int i) {
        Object[] slot = (Object[]) this.lineMetrics.elementAt(i);
        this.addEntry((String) slot[4], (String) slot[5], ((Byte) slot[6]).byteValue());
    }

    /**
     * Creates a pinned slot (type 1, count 0) at index i unless the url is already in a slot.
     * Cache index and state are left null for placeSlot's call to rebalanceSlot to set. Saves at
     * once.
     */
    private boolean addSlot(int i, String title, String url, byte connectType) {
        if (this.findSlotByUrl(url) != null) return false;

        placeSlot(new Object[]{null, null, new Byte((byte) 1), new Integer(0), title, url, new Byte(connectType)}, i);
        this.saveState();
        return true;
    }

    /**
     * Records a visit. A new url becomes a type-0 slot with count 1 and an empty title if none is
     * given, unless 25 slots of a type other than 2 already exist. A known url gains one visit: a
     * type-0 slot then moves up to the first null or equal-or-lower-count type-0 slot ahead of it,
     * and a pinned one stays. Nothing is saved here; the change reaches storage at the next
     * saveState.
     */
    public final void addEntry(String title, String url, byte connectType) {
        int position;
        Object[] slot = this.findSlotByUrl(url);
        String entryTitle = title == null ? "" : title;

        if (slot == null) {
            int occupiedSlots = 0;
            for (int j = 0; j < this.lineMetrics.size(); j++) {
                Object[] existing;
                if ((existing = this.getSlot(j)) != null && ((Byte) existing[2]).byteValue() != 2) {
                    occupiedSlots++;
                }
            }


            if (occupiedSlots >= 25) return;

            slot = new Object[7];
            slot[0] = null;
            slot[1] = null;
            slot[2] = new Byte((byte) 0);
            slot[3] = new Integer(1);
            slot[4] = entryTitle;
            slot[5] = url;
            slot[6] = new Byte(connectType);

            position = this.findFreeSlot(slot);
            // No place ahead, so it is appended at the end, which placeSlot does without
            // displacing anything.
            if (position < 0) {
                position = this.lineMetrics.size();
            }
            placeSlot(slot, position);
        } else {

            slot[3] = new Integer(((Integer) slot[3]).intValue() + 1);
            if (((Byte) slot[2]).byteValue() != 0) return;

            position = this.findFreeSlot(slot);
            if (position < 0) return;

            this.placeSlot(slot, position);
        }

    }

    /**
     * Edits slot i, which must not be empty. With an unchanged or empty url, only the title and
     * connect type change. A new url already held by another pinned slot is refused with false.
     * When a type-0 slot holds it, that slot is pinned, put at index i in place of the edited one,
     * and its old index closed up. A url held nowhere else replaces the old one, which leaves the
     * queue, and the slot is pinned with state and count reset. Saves and returns true.
     */
    private boolean updateSlot(int i, String title,
                               String url, byte connectType) {
        Object[] slot = this.getSlot(i);

        String trimmed;
        if (StringUtil.isNotEmpty(url) && !slot[5].equals(trimmed = url.trim())) {

            Object[] existing;

            if ((existing = this.findSlotByUrl(trimmed)) != null && existing != slot) {

                if (((Byte) existing[2]).byteValue() == 1) return false;

                int indexSlot;


                // Taken before the write below, so removeSlot clears the moved slot's old
                // position.
                indexSlot = this.lineMetrics.indexOf(existing);
                existing[2] = new Byte((byte) 1);


                this.lineMetrics.setElementAt(existing, i);

                // false keeps the url queued, since the moved slot at index i still uses it.
                this.removeSlot(indexSlot, false, slot);
                slot = existing;
            } else {
                slot[2] = new Byte((byte) 1);

                this.removeRecent((String) slot[5]);
                slot[5] = trimmed;
                slot[1] = new Byte((byte) 0);
                slot[3] = new Integer(0);
                // Clearing index i first lets placeSlot fill it without treating the slot as
                // displaced, so nothing ripples and rebalanceSlot assigns a cache entry for the
                // new url.
                this.lineMetrics.setElementAt(null, i);

                this.placeSlot(slot, i);
            }
        }

        slot[6] = new Byte(connectType);

        slot[4] = title;

        this.saveState();
        return true;
    }

    /**
     * Also removes the slot's url from the queue.
     */
    public final void removeAt(int i) {
        this.removeSlot(i, true, null);
    }

    /**
     * Type 1 pins the slot at its index, so findFreeSlot, placeSlot and removeSlot no longer move
     * it.
     */
    public final void markDeleted(int i) {
        ((Object[]) this.lineMetrics.elementAt(i))[2] = new Byte((byte) 1);
        BrowserScreen2.getInstance().currentPage().getCurrentItem().pageOffset++;
        BrowserScreen2.getInstance().markDirty(114);
    }

    /**
     * Makes slot i type 0 again and ranks it anew. If findFreeSlot finds a place ahead, placeSlot
     * moves it there. Otherwise it sinks: each following type-0 slot with more visits moves up
     * into the previous type-0 position, pinned slots stay, and the slot lands in the last vacated
     * one. Example: counts 2, 5, 3, 1 from index i become 5, 3, 2, 1.
     */
    public final void moveSlot(int i) {
        Object[] stored;
        (stored = (Object[]) this.lineMetrics.elementAt(i))[2] = new Byte((byte) 0);

        int destIdx;
        if ((destIdx = this.findFreeSlot(stored)) < 0) {

            int accessCount = ((Integer) stored[3]).intValue();
            boolean shifted = false;
            int anchorPos = i;

            int pos = i + 1;
            Object[] slot;
            while (pos < this.lineMetrics.size() && (slot = (Object[]) lineMetrics.elementAt(pos)) != null) {
                if (((Byte) slot[2]).byteValue() != 0) {
                    pos++;
                    continue;
                }

                if (((Integer) slot[3]).intValue() <= accessCount) {
                    break;
                }

                lineMetrics.setElementAt(slot, anchorPos);
                anchorPos = pos;
                shifted = true;
                // A slot moving up out of index capacity enters the cached area; as in removeSlot,
                // rebalanceSlot resets it to index -2 and state 0.
                if (pos == capacity) {
                    rebalanceSlot(slot, pos, stored);
                }
                pos++;
            }

            // Nothing outranked it, so it stays at i.
            if (!shifted) {
                BrowserScreen2.getInstance().currentPage().getCurrentItem().pageOffset++;
                BrowserScreen2.getInstance().markDirty(114);
                return;
            }

            this.lineMetrics.setElementAt(stored, anchorPos);

        } else {
            placeSlot(stored, destIdx);

            // The ripple refills index i only when it reached the slot's old position; otherwise
            // the old copy is cleared here.
            if (getSlot(i) == stored) {
                lineMetrics.setElementAt(null, i);
            }
        }
        BrowserScreen2.getInstance().currentPage().getCurrentItem().pageOffset++;
        BrowserScreen2.getInstance().markDirty(114);
    }

    /**
     * Records a fetch result for a url that has a cache entry: state 1 stores the icon bytes in
     * the entry, and the state is copied to the matching slot. Urls without a cache entry are
     * ignored.
     */
    public final void setSlotData(String url, byte[] data, byte state) {
        int contentIndex;
        if ((contentIndex = indexOfUrl(this.pageEntries, url)) >= 0) {
            if (state == 1) {
                ((Object[]) this.pageEntries.elementAt(contentIndex))[0] = data;
            }
            Object[] slot = this.findSlotByUrl(url);
            if (slot != null) {
                slot[1] = new Byte(state);
            }
        }
    }

    /**
     * Builds the form for adding (i1 0) or editing (i1 1) slot i. It holds title and url text
     * fields, the secure-flag anchor 200, pickable rows for bookmarks and assets, and the
     * navConnectType and navIndex values that applyForm reads back. Edit mode pre-fills title, url
     * and connect type; add mode leaves them empty with connect type -1. With i equal to -1 only
     * the title is set. The page opens with backButton2 when adding and homeCommand when editing.
     */
    public final void writeNavPage(int i, int i1) {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        HtmlPage form = HtmlPage.create();

        form.setContextType(1);

        form.setUpdateFlag(2);

        form.beginForm();
        form.setTitle(
                ResourceCache.getString(i1 == 0 ? 255 : 256));
        form.layoutPass();

        int widgetHeight = StringUtil.fontHeight(form.borderStyle) + 4;
        int widgetWidth = form.viewWidth - 6;

        form.pushBreak();

        if (i != -1) {
            byte[] fieldValue = null;
            byte connectType = -1;

            form.pushBreak();

            form.pushStringTag(ResourceCache.getString(257));

            form.pushSpace();

            byte[] titleKey = "navTitle".getBytes();
            if (i1 == 1) {
                fieldValue = StringUtil.toBytes(this.getTitle(i));
            }

            form.pushTextFieldEntry(0, titleKey, titleKey, fieldValue, null, widgetWidth, widgetHeight, 1024, 1, 1, 0);

            form.popNode();

            String url = this.getUrl(i);

            form.pushBreak();

            // Anchor 200 carries 1 for a secure url; writeRow toggles this node when a picked row
            // changes the url's security.
            form.pushAnchor(200, (byte) (StringUtil.isNotEmpty(url) && StringUtil.isSecure(url) ? 1 : 0));

            form.pushStringTag(
                    ResourceCache.getString(258));

            form.pushSpace();

            byte[] urlKey = "navUrl".getBytes();
            if (i1 == 1) {
                fieldValue = StringUtil.toBytes(url);
            }

            form.pushTextFieldEntry(0, urlKey, urlKey, fieldValue, null, widgetWidth, widgetHeight, 1024, 1, 1, 0);

            form.popNode();

            form.popNode();

            // Loads the bookmark list into the static BookmarkScreen.bookmarks, which this loop,
            // writeRow and paintRow read by index.
            new BookmarkScreen(BrowserScreen2.getInstance(), null, 4).load();
            Vector list = BookmarkScreen.bookmarks;
            int listSize = list.size();

            BrowserScreen2.getInstance().getPreferences();
            NaviCache.addHeading(form, ResourceCache.getString(259), 1);

            // Starts at 1, so element 0 is never listed; entries with flag 1 are skipped as well.
            for (int j = 1; j < listSize; j++) {
                if (!StringUtil.hasFlag(((Asset) list.elementAt(j)).flags, 1)) {

                    appendSlotEntry(form, 1, j);
                }
            }

            form.popNode();

            BrowserScreen2.getInstance().getPreferences();
            NaviCache.addHeading(form, ResourceCache.getString(260), 1);

            int assetCount = Settings.assets.size();
            for (int j = 0; j < assetCount; j++) {
                appendSlotEntry(form, 0, j);
            }

            form.popNode();

            if (i1 == 1) {
                connectType = this.getConnectType(i);
            }

            // -1 tells applyForm to choose the connect type from the url.
            form.pushResetText("navConnectType", "navConnectType", String.valueOf(connectType));

            form.pushResetText("navIndex", "navIndex", String.valueOf(i));

            form.popNode();
        }

        form.endLayoutPass();
        if (i1 == 0) {
            screen.openPage(form, screen.backButton2, screen.quaternaryKey);
        } else {
            screen.openPage(form, screen.homeCommand, screen.quaternaryKey);
        }
        screen.updateView();
    }

    /**
     * Reads the form back and adds (selectedIndex 0) or updates (selectedIndex 1) the slot named
     * by navIndex. Returns -1 when the title or url is blank, -2 when addSlot or updateSlot
     * refused the url, and 0 otherwise; any other selectedIndex changes nothing.
     */
    public final int applyForm(HtmlPage form, int selectedIndex) {

        String[][] table = form.pageEntries.collectAllNames();
        int index = -1;
        String title = null;
        String url = null;
        byte type = 0;

        for (int i = 0; i < table[0].length; ++i) {

            if (table[0][i].equals("navTitle")) {

                if (table[1][i].trim().equals("")) {

                    return -1;
                }

                title = table[1][i];
            }

            if (table[0][i].equals("navUrl")) {

                if (table[1][i].trim().equals("")) {

                    return -1;
                }

                url = table[1][i];
            }

            if (table[0][i].equals("navConnectType")) {

                type = Byte.parseByte(table[1][i]);

                // A -1 connect type becomes 1 for a local url and 0 otherwise, using the url read
                // earlier in this loop.
                if (type == -1) {

                    type = StringUtil.isLocalUrl(url) ? (byte) 1 : 0;
                }
            }

            if (table[0][i].equals("navIndex")) {

                index = Integer.parseInt(table[1][i]);
            }
        }

        return selectedIndex == 0 ? (!this.addSlot(index, title, url, type) ? -2 : 0) : (selectedIndex == 1 ? (!this.updateSlot(index, title, url, type) ? -2 : 0) : 0);

    }

    /**
     * Draws the slot whose Integer index is item into bounds. On the wide layout it draws the
     * cached icon bytes when present, otherwise a placeholder by type, inset by iconOffset. Type 1
     * also gets image 49 at the icon's top-right corner, and the cell gets a frame image in touch
     * mode or a 44 by 44 rounded rectangle otherwise. On the narrow layout it draws a gradient box
     * with a type image centred vertically and the title to its right. Always returns true.
     */
    public final boolean paintSlot(Graphics2 g, int[] bounds, HtmlPage page, Object item) {
        g.save();
        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];
        int index = (Integer) item;
        byte mode = this.layout;

        byte type = this.getType(index);

        Object iconIndex;
        Image icon;
        // A slot with no cache index gets placeholder 0. An index below 0, or an entry without
        // bytes, gets placeholder 1 for type 0 and placeholder 2 otherwise.
        if ((iconIndex = this.getSlotValue(index, 0)) != null) {

            int cacheIndex = (Integer) iconIndex;
            byte contentType = this.getType(index);

            if (cacheIndex >= 0) {
                byte[] iconData = this.lineCursors ? (byte[]) ((Object[]) this.pageEntries.elementAt(cacheIndex))[0] : null;


                if (iconData == null) {

                    icon = iconFor(contentType == 0 ? 1 : 2);
                } else {
                    icon = StringUtil.createImage(iconData, iconData.length);
                }
            } else {

                icon = iconFor(contentType == 0 ? 1 : 2);
            }
        } else {

            icon = iconFor(0);
        }
        Image pinIcon = ResourceCache.getImage(49);
        if (mode == 2) {

            g.drawImage(icon, x + iconOffset, y + iconOffset, 20);

            if (type == 1) {

                g.drawImage(pinIcon, x + iconOffset + icon.getWidth() - pinIcon.getWidth(), y + iconOffset, 20);
            }

            if (Device.isTouchMode() && Device.isTouchMode()) {

                g.drawImageWithOverlay(ResourceCache.getImage(46), BrowserScreen2.getInstance().getStatusIcon(), x, y, 20);
            } else {

                g.setColor(10270158);

                g.drawRoundRect(x + 1, y + 1, 44, 44, 1);
            }
        } else if (mode == 1) {

            String title = getTitle(index);

            // The narrow layout replaces the icon chosen above with one image per type.
            switch (type) {
                case 0:
                    icon = ResourceCache.getImage(51);
                    break;
                case 1:
                    icon = ResourceCache.getImage(52);
                    break;
                case 2:
                    icon = ResourceCache.getImage(50);
                    break;
                default:
                    break;
            }

            byte fontCode = page.borderStyle;

            g.save();
            int boxX = x;
            int boxY = y;
            int boxWidth = width;
            int boxHeight = height;
            g.setColor(Settings.colors[307]);
            // A one-pixel border in colour 307, with the gradient drawn inside it.
            g.fillRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            boxX++;
            boxY++;
            boxWidth -= 2;
            boxHeight -= 2;
            g.fillGradient(Settings.colors, boxX, boxY, boxWidth, boxHeight, 304, 3);

            // Vertical centring: a 14 pixel icon in a 16 pixel box starts 1 pixel down.
            int iconTop = (boxHeight - icon.getHeight()) / 2;
            boxX += 2;

            g.drawImageWithOverlay(icon, BrowserScreen2.getInstance().getStatusIcon(), boxX, boxY + iconTop, 20);


            if (StringUtil.isNotEmpty(title)) {
                int textWidth = boxWidth - icon.getWidth() - 6;
                int textX = boxX + icon.getWidth() + 2;
                // Example: a 16 pixel box and a 12 pixel font give y + (16 - 12 + 1) / 2 + 1 = y +
                // 3.
                int textY = y + (boxHeight - StringUtil.fontHeight(fontCode) + 1) / 2 + 1;

                g.setFont(fontCode);


                g.setColor(Settings.colors[303]);
                g.drawText(title, textX, textY, textWidth, height, 1, 1, "", true, 0);

            }

            g.restore();
        }

        g.restore();
        return true;
    }

    /**
     * Handles selection of slot target. A pinned slot first counts a visit through onAction and
     * then opens like a type-0 slot. Opening marks the visit with the 1-based position, refreshes
     * icons through onFocus and navigates to the url in mode 6 for type 0 or 7 for pinned. An
     * empty slot opens the add form at that position. Always returns 0.
     */
    public final int activate(Object target) {
        int position = (Integer) target;
        byte type;
        switch (type = this.getType(position)) {
            case 1:
                onAction(position);
                // falls through to open the link
            case 0:

                Cancelable.markVisited(this.getUrl(position), (byte) (position + 1), (byte) type);

                this.onFocus(position);

                BrowserScreen2.getInstance().navigate(this.getUrl(position), this.getConnectType(position), type == 0 ? 6 : 7, BrowserScreen2.getInstance().currentPage());
                break;
            case 2:

                instance.writeNavPage(position, 0);
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Copies a picked asset or bookmark (item is {source, index}, as built by appendSlotEntry)
     * into the form's navTitle, navUrl and navConnectType fields. An asset passes its flags as the
     * connect type, and a bookmark gives 1 when flag 16 is set. When the url's security no longer
     * matches node 200, that node is toggled and the layout is reset with scroll at 0, 0. Returns
     * 112.
     */
    public static int writeRow(HtmlPage page, Object item) {
        int source = (Integer) ((Object[]) item)[0];
        int index = (Integer) ((Object[]) item)[1];
        Asset asset = null;
        byte connectType = 0;

        switch (source) {
            case 0:
                asset = (Asset) Settings.assets.elementAt(index);
                connectType = asset.flags;
                break;
            case 1:
                asset = (Asset) BookmarkScreen.bookmarks.elementAt(index);
                connectType = StringUtil.hasFlag(asset.flags, 16) ? (byte) 1 : (byte) 0;
                break;
            default:
                break;
        }

        Vector row = page.pageEntries.getNodeList(0);

        page.pageEntries.setValueByName(row, "navTitle", asset.name);

        page.pageEntries.setValueByName(row, "navUrl", asset.uri);


        page.pageEntries.setValueByName(row, "navConnectType", String.valueOf(connectType));


        if (StringUtil.isNotEmpty(asset.uri)) {

            boolean secure = StringUtil.isSecure(asset.uri);
            // keep the secure flag field (id 200) in step with the chosen url
            byte[] flagData = page.pageEntries.findByCodeFiltered(new LayoutNode[]{page.iconOffset}, new int[]{-1}, 200);
            boolean flagSet = LayoutNode.isNewline(flagData);


            if (secure && !flagSet || !secure && flagSet) {

                if (flagSet) {

                    LayoutNode.markHidden(flagData);
                } else {

                    LayoutNode.clearHidden(flagData);
                }


                page.iconOffset.resetLayout(null);

                page.setScrollX(0);

                page.setScrollY(0);
            }
        }


        page.pageEntries.scrollTo(0, 0);

        page.updateSelection(true, -1);

        page.pageOffset++;

        return 112;
    }

    /**
     * Adds an entry of kind 53, one font height plus 6 tall, holding {source, index}. Source 0
     * indexes Settings.assets and source 1 BookmarkScreen.bookmarks, as writeRow and paintRow
     * expect.
     */
    private static void appendSlotEntry(HtmlPage page, int source, int index) {
        BrowserTab.addEntry(page, 53, BrowserScreen2.getInstance().pageWidth, StringUtil.fontHeight(page.borderStyle) + 6,
                new Object[]{new Integer(source), new Integer(index)});
    }

    /**
     * Lays out the visible slots as entries of kind 54, each holding its Integer slot index for
     * paintSlot, activate and slotFromSelection. The narrow layout puts 2 cells per row, sized
     * itemSize plus 2 with spacing 4; the wide layout puts 4 per row, sized to image 46 with
     * spacing 8. Spacing values are passed multiplied by 1000. One break separates the first row
     * from the rest, so 8 slots give two rows of 4.
     */
    public final void writeLayout(HtmlPage page) {
        short[] dims = this.itemSize;

        int[] cellDims = new int[2];
        int perRow = -1;
        int rowSpacing = 0;
        int padding = 0;
        int cellSpacing = 0;

        switch (this.layout) {
            case 1:
                cellSpacing = 4;
                perRow = 2;
                cellDims[0] = dims[0] + 2;
                cellDims[1] = dims[1] + 2;
                rowSpacing = 4;
                padding = 4;
                break;
            case 2: {
                cellSpacing = 8;
                perRow = 4;
                rowSpacing = 6;
                padding = 6;
                Image frame = ResourceCache.getImage(46);
                cellDims[0] = frame.getWidth();
                cellDims[1] = frame.getHeight();
                break;
            }
            default:
                break;
        }

        byte count = this.visibleCount;

        Style style;

        style = new Style();

        style.set(16, 8, (byte) 16);

        style.set(38, rowSpacing * 1000, (byte) 9);

        style.set(40, padding / 2 * 1000, (byte) 9);
        page.pushStyle(style);
        page.pushBreak();

        style = new Style();

        style.set(16, 8, (byte) 16);
        page.pushStyle(style);
        page.pushBreak();


        for (int i = 0; i < count; i++) {

            style = new Style();

            // (i + 1) % perRow is 0 for the last cell of a row, which gets no spacing style.
            if ((i + 1) % perRow != 0) {

                style.set(23, cellSpacing * 1000, (byte) 9);
            }

            page.pushStyle(style);

            BrowserTab.addEntry(page, 54, cellDims[0], cellDims[1], new Integer(i));


            // The first row's block is closed and a second one opened only when more cells follow;
            // a single row gets no break.
            if (i + 1 == perRow && count > perRow) {
                page.popNode();


                style = new Style();

                style.set(16, 8, (byte) 16);

                style.set(38, 3000, (byte) 9);
                page.pushStyle(style);

                page.pushBreak();
            }
        }


        // These two pops balance the two pushStyle calls before the loop; the inner pop and push
        // only swap one of them.
        page.popNode();
        page.popNode();
    }

    /**
     * Paints a picker row: an asset as a ">" marker and its name, a bookmark as image 28 and its
     * name, truncated with "...". Returns false for a null list element, and true otherwise,
     * drawing nothing for an unknown source.
     */
    public static boolean paintRow(Graphics2 g, int[] bounds, HtmlPage page, Object item) {

        int source = ((Integer) ((Object[]) item)[0]).intValue();
        int index = ((Integer) ((Object[]) item)[1]).intValue();

        int x = bounds[0];
        int y = bounds[1];
        int width = bounds[2];
        int height = bounds[3];

        String text;
        int textX;
        int textY;
        int textWidth;
        int indent;
        switch (source) {
            case 0: {
                g.save();

                Asset asset;
                if ((asset = (Asset) Settings.assets.elementAt(index)) == null) {

                    return false;
                }

                String marker = ">";
                int markerWidth = StringUtil.stringWidth(page.borderStyle, marker);

                g.setColor(
                        Settings.colors[245]);

                g.setFont(page.borderStyle);

                g.drawText(marker, x + 2, y, width - 2, height, 1, 2);

                text = asset.name;
                textX = x + markerWidth + 2;
                textY = y;
                textWidth = width - 2;
                indent = markerWidth;
                break;
            }
            case 1: {
                g.save();

                Asset asset;
                if ((asset = (Asset) BookmarkScreen.bookmarks.elementAt(index)) == null) {

                    return false;
                }

                // (height - 15) >> 1 centres a 15 pixel image, so a 21 pixel row starts it 3
                // pixels down.
                int iconY = y + (height - 15 >> 1);

                Image image;
                if ((image = ResourceCache.getImage(28)) != null) {

                    g.drawImageWithOverlay(image, BrowserScreen2.getInstance().getStatusIcon(), x, iconY, 20);
                }

                g.setColor(
                        Settings.colors[245]);

                g.setFont(page.borderStyle);
                text = asset.name;
                textX = x + 13 + 2;
                textY = y;
                textWidth = width - 13;
                indent = 2;
                break;
            }
            default:
                return true;

        }

        g.drawText(text, textX, textY, textWidth - indent, height, 1, 2, "...", true, 0);

        g.restore();
        return true;
    }

    /**
     * Maps the focused cell back to its slot. Only a kind 54 tag holds a slot, and its index field
     * points into page.entries at the Integer that writeLayout stored. Returns -1 for anything
     * else.
     */
    public static int slotFromSelection(HtmlPage page) {
        byte[] data;
        if ((data = page.getSelectedTag()) != null && data[0] == 54) {
            int index = LayoutNode.readRef(data, BrowserTab.INDEX_FIELD, 0);

            return (Integer) page.entries.elementAt(index);
        }
        return -1;
    }

    /**
     * Produces a 16-byte header followed by the checksummed encoding of the current asset tree;
     * any failure, an Error included, returns null.
     */
    public final byte[] serialize() {
        try {
            return StringUtil.concat(
                    buildHeader(),
                    StringUtil.checksum(encodeBookmarks())
            );
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Writes naviCache's current asset with PageLoader.writeMessage. The asset is released in
     * finally even when writing fails.
     */
    private byte[] encodeBookmarks() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        NaviCache naviCache = this.naviCache;
        Asset root = naviCache.currentAsset();
        try {
            PageLoader.writeMessage(dos, root);
            return baos.toByteArray();
        } finally {
            StringUtil.releaseAsset(root);
            StringUtil.close(baos);
            StringUtil.close(dos);
        }
    }

    /**
     * Four fixed bytes followed by 12 zero bytes, 16 in all.
     */
    private static byte[] buildHeader() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeByte(0x61);
            dos.writeByte(0x00);
            dos.writeByte(0x0B);
            dos.writeByte(0x00);
            dos.write(new byte[12]);
            return baos.toByteArray();
        } finally {
            StringUtil.close(baos);
            StringUtil.close(dos);
        }
    }

    /**
     * Builds a root with flags 14 holding one group asset, whose children are five assets made by
     * newAsset with first arguments 1 to 5.
     */
    public static Asset buildDefaultTree() {
        Asset root = new Asset();
        Asset n1 = NaviCache.newAsset(1, (byte) 1, (byte) 1, null);
        Asset n2 = NaviCache.newAsset(2, (byte) 1, (byte) 1, null);
        Asset n3 = NaviCache.newAsset(3, (byte) 1, (byte) 12, null);
        Asset n4 = NaviCache.newAsset(4, (byte) 2, (byte) 12, null);
        Asset n5 = NaviCache.newAsset(5, (byte) 2, (byte) 13, null);
        Asset group = NaviCache.newAsset(1, (byte) 3, (byte) 14, new Object[]{n1, n2, n3, n4, n5});
        root.flags = 14;
        root.value = new Object[]{group};
        return root;

    }

    /**
     * Queues a url. Returns 1 when it is added and 2 when the exact string is already queued.
     * Returns 0 when enabledState is 0, the string is empty or 25 urls are already queued.
     * synchronized keeps the check and the add together.
     */
    public final synchronized byte addRecent(String s) {
        if (0 != instance.enabledState) {
            if (StringUtil.isNotEmpty(s)) {
                if (this.attributes.indexOf(s) == -1) {

                    if (this.attributes.size() < 25) {

                        this.attributes.addElement(s);

                        return 1;
                    }
                } else {

                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Returns false for an empty name, otherwise whether the exact string was queued and has been
     * removed.
     */
    public final boolean removeRecent(String name) {
        if (StringUtil.isEmpty(name)) {
            return false;
        } else {
            return this.attributes.removeElement(name);
        }
    }
}
