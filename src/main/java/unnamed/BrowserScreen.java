/*
 * Lets the user walk the device's file system as a list of rows and act on the selected row, in
 * one of three modes chosen at construction: mode 0 manages files (open, copy and paste, rename,
 * delete, attributes), mode 1 picks a folder, and mode 2 picks a file for a form field, with an
 * image preview. showPath passes the screen, a page and a path to a Worker, and browse is what
 * lists a folder into a page, one row per entry. Each row is backed by an entry array of display
 * text, target name and a two-byte kind and flags pair. Keys, soft-key commands and menu action
 * codes meet in handleKey, handleCommand and handleAction, which read the selected row back
 * through selectedData and findEntry. The static currentPath, fileNames and fileIndex carry the
 * last listed folder and its names across instances and into openNextFile.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class BrowserScreen extends BaseScreen2 {
    /**
     * Soft key that submits the rename form, matched by identity in handleCommand; only mode 0
     * creates it, so it stays null in the other modes.
     */
    private Command2 renameCommand = null;
    /**
     * Soft key that just closes the active page; mode 0 passes it as the left key of the rename
     * and attributes forms.
     */
    private Command2 optionsCommand = null;

    /**
     * Folder browse was last asked for, set before the listing is known to succeed; rememberPath
     * resets it to the folder actually shown. Mode 0 with storage type 0 starts here, and
     * openNextFile prefixes it to the names in fileNames.
     */
    public static String currentPath = "/";
    /**
     * 0, 1 or 2; decides the menu and what activating a file row does.
     */
    private byte mode = 0;
    /**
     * String array of {new name, old path} taken from the rename form for renameItem.
     */
    private Object renameArgs = null;
    /**
     * Copy clipboard: action 23 sets both, copyFile and hasSelectedName read them; they stay set
     * after a paste, so the same file can be pasted again.
     */
    private String selectedPath = null, selectedName = null;
    /**
     * 0 or 1; picks which Downloader context string the screen starts in and writes back to, and
     * with 1 browse lists only folders and .uhtml files.
     */
    private byte storageType = 0;
    /**
     * Root shortcut rows, built once by buildRoots.
     */
    private Vector shortcuts;
    /**
     * The directory this screen lists: "/" at root, otherwise a path without a leading slash.
     */
    private String frameList;
    /**
     * Left and right soft keys of the list; setCommands drops the left one at the root.
     */
    private Command2 selectCommand = null;
    private Command2 backCommand = null;

    /**
     * Names of the last listing at the same positions their rows were added, with the leading
     * slots for the parent or shortcut rows left null; only filled when storage type is 0.
     */
    public static String[] fileNames = null;
    /**
     * Position in fileNames of the file being previewed; openNextFile advances it.
     */
    public static int fileIndex = 0;
    /**
     * Length of the fixed photo-name prefix; streamFile reads the photo index right after it.
     */
    private static final int PHOTO_PREFIX_LEN = "photo://UC_Photo_".length();

    /**
     * Starts at currentPath or a Downloader context depending on mode and storage type, builds the
     * commands and the action menu, and builds the shortcuts last. Mode 2 also shows a hint notice
     * on its first three launches, counting them in Settings.
     */
    public BrowserScreen(BrowserScreen2 screen, BrowserTab tab, int mode, int storageType) {
        super(screen, tab);
        this.mode = (byte) mode;
        this.storageType = (byte) storageType;
        frameList = "/";

        if (this.mode == 0) {
            if (this.storageType == 0) {
                this.frameList = BrowserScreen.currentPath;
            } else if (this.storageType == 1) {
                this.frameList = Downloader.contextSubtype;
            }

            selectCommand = new Command2(ResourceCache.getString(321), (short) -1);
            backCommand = new Command2(ResourceCache.getString(327), (short) -1);

            renameCommand = new Command2(ResourceCache.getString(326), (short) -1);
            optionsCommand = new Command2(ResourceCache.getString(322), (short) -1);

            // Reassigns the parameter from the narrowed byte field, so the check below sees the
            // same value as the field.
            storageType = this.storageType;

            // Each addItem pairs a label with the action code handleAction later receives; open
            // (104) is offered only with file access or storage type 1, the same test
            // activateSelected applies.
            this.menu = new Menu(-121);
            if (Device.hasFileAccess() || storageType == 1) {
                this.menu.addItem(ResourceCache.getString(539), 104);
            }

            this.menu.addItem(ResourceCache.getString(540), 21);
            this.menu.addItem(ResourceCache.getString(541), 23);
            this.menu.addItem(ResourceCache.getString(543), 24);
            this.menu.addItem(ResourceCache.getString(544), 25);
            this.menu.addItem(ResourceCache.getString(542), 3);
            this.menu.addItem(ResourceCache.getString(555), 101);

        } else if (this.mode == 1) {
            if (this.storageType == 0) {
                this.frameList = Downloader.contextType;
            } else if (this.storageType == 1) {
                this.frameList = Downloader.contextSubtype;
            }

            selectCommand = new Command2(ResourceCache.getString(321), (short) -1);
            backCommand = new Command2(ResourceCache.getString(327), (short) -1);

            buildMenu(1);

        } else if (this.mode == 2) {
            this.frameList = Downloader.contextType;

            selectCommand = new Command2(ResourceCache.getString(321), (short) -1);
            backCommand = new Command2(ResourceCache.getString(327), (short) -1);

            buildMenu(2);

            // The incremented count is saved before the notice, so the hint appears on at most
            // three launches.
            if (Settings.launchCount < 3) {
                Settings.launchCount++;
                Settings.save();
                screen.showNotice(ResourceCache.getString(488));
            }
        }
        // Runs before any listing, so isRoot reflects the starting path: a screen starting at the
        // root has no left key.
        setCommands(this.selectCommand, this.backCommand);

        shortcuts = buildRoots();
    }

    /**
     * Only the right key survives at the root; elsewhere both keys are installed.
     */
    private void setCommands(Command2 leftCommand, Command2 rightCommand) {
        if (isRoot()) {
            this.leftCommand = null;
            this.rightCommand = rightCommand;
        } else {
            this.leftCommand = leftCommand;
            this.rightCommand = rightCommand;
        }
    }

    /**
     * Lists the folder held in frameList into the given page.
     */
    public final void render(HtmlPage page) {
        showPath(page, this.frameList);
    }

    private final boolean isRoot() {
        // Compares with the literal "/", so the root is recognised only in exactly that form.
        return "/".equals(this.frameList);
    }

    /**
     * A null page is replaced with a fresh one, and the page is added to the tab right after the
     * Worker starts, without waiting for it.
     */
    private void showPath(HtmlPage page, String path) {
        if (page == null) {
            page = HtmlPage.create();
        }

        Object[] argument = {this, page, path};
        new Worker(20, argument).start();

        this.tab.addItem(page);
    }

    /**
     * Folders are opened with FileBase mode 3 and listed with listFiles; the root ("/") uses
     * listRoots on a FileBase opened with null. A folder that throws or lists nothing falls back
     * to the root, a throw also showing an error. If even the root can't be listed, the user gets
     * a missing-access notice (without file access) or an error and the screen closes through
     * rememberPath. On success frameList becomes the shown path and the page gets parent or
     * shortcut rows followed by the entry rows.
     */
    public final void browse(HtmlPage page, String path) {
        // Set before the path is known to open; every failure path resets it through rememberPath.
        BrowserScreen.currentPath = path;
        String[] files = null;
        FileBase directory = null;

        int count = 0;
        try {
            boolean exception = false;
            if (!"/".equals(path)) {
                try {
                    if ((directory = FileBase.open(path, 3)) != null) {
                        files = directory.listFiles();
                    }
                } catch (Exception ex) {
                    this.screen.showError();
                    exception = true;
                    path = "/";
                } finally {
                    // Open returning null or listFiles returning null also falls back to the root,
                    // but only when no exception already did.
                    if (!exception) {
                        if (files == null) {
                            path = "/";
                        }
                    }
                }
            }

            if ("/".equals(path)) {
                FileBase roots = FileBase.open(null, -1);
                files = (roots != null) ? roots.listRoots() : null;
            }

            if (files == null) {
                if (!Device.hasFileAccess()) {
                    this.screen.showNotice(ResourceCache.getString(78) + ResourceCache.getString(570));
                } else {
                    this.screen.showError();
                }
                rememberPath();
                return;
            }
            this.frameList = path;

            if (page == null) {
                page = HtmlPage.create();
            }
            page.setContextType(1);

            page.setUrl("ext:fls");

            page.setUpdateFlag(10);
            page.setUpdateFlag(9);
            page.setUpdateFlag(15);
            page.pageFlags |= 8;
            page.setAlign(2);
            // The folder shown is the page's title (no text can be added before the layout pass).
            page.setTitle(this.frameList);

            page.layoutPass();
            page.pushBreak();

            // Rows span the screen less 2 pixels and are the UI font height plus 4 tall: a
            // 240-pixel screen and 16-pixel font give 238 by 20 pixel rows.
            int width = Device.screenWidth - 2;
            int height = StringUtil.fontHeight(BrowserScreen2.uiFont);
            height += 4;

            page.offsetY = 0;
            if (!isRoot()) {
                // Flags 3 mark the parent row: activateSelected and paintEntry test it for flag 2,
                // canEdit refuses rows with flag 2 and canDelete those with flag 1.
                BrowserTab.addEntry(page, 57, width, height, new Object[]{"...", "...", new byte[]{1, (byte) 0x03}});
                count++;
            } else {
                for (int i = 0; i < this.shortcuts.size(); i++) {
                    BrowserTab.addEntry(page, 57, width, height, (Object[]) this.shortcuts.elementAt(i));
                    count++;
                }
            }

            // Sized for the leading rows plus every listed name; names skipped below leave
            // trailing slots null.
            BrowserScreen.fileNames = new String[count + files.length];

            // Storage type 1 lists folders and .uhtml files in listing order and never fills
            // fileNames.
            if (this.storageType == 1) {
                for (int i = 0; files != null && i < files.length; i++) {
                    String name = files[i];

                    boolean file = !name.endsWith("/");

                    if (!file || name.endsWith(".uhtml")) {
                        // A name is kept only if its sole '/' is a trailing one: "docs/" (slash at
                        // index 4 of 5 characters) becomes the folder "docs", while "a/b/" (first
                        // slash at index 1) is skipped.
                        int index = name.indexOf('/');

                        if (index < 0 || index >= name.length() - 1) {
                            if (!file) {
                                name = name.substring(0, name.length() - 1);
                            }

                            // Folders get kind 1 and flags 1, files kind 0 and flags 0.
                            BrowserTab.addEntry(page, 57, width, height, new Object[]{name, name, new byte[]{((!file) ? (byte) 0x01 : (byte) 0x00), ((!file) ? (byte) 0x01 : (byte) 0x00)}});
                        }
                    }
                }
            } else {
                // first pass lists the directories, second pass the files
                for (int j = 0, i = 0; i < 2; ++i) {
                    for (int k = 0; files != null && k < files.length; ++k) {
                        String name = files[k];

                        boolean file = !name.endsWith("/");

                        // Folders are taken on pass 0 and files on pass 1, so folders come first,
                        // each group in listing order.
                        if ((!file && i == 0) || (file && i == 1)) {
                            int index = name.indexOf('/');

                            if (index < 0 || index >= name.length() - 1) {
                                if (!file) {
                                    name = name.substring(0, name.length() - 1);
                                }

                                // j counts only kept names, keeping fileNames aligned with the
                                // rows that follow the count leading ones.
                                BrowserScreen.fileNames[j + count] = name;
                                ++j;

                                BrowserTab.addEntry(page, 57, width, height, new Object[]{name, name, new byte[]{((!file) ? (byte) 0x01 : (byte) 0x00), ((!file) ? (byte) 0x01 : (byte) 0x00)}});
                            }
                        }
                    }
                }
            }

            page.popNode();
            page.endLayoutPass();

            page.updateSelection(true, -1);

            setCommands(selectCommand, backCommand);
            // The soft keys follow the folder (the root has no select key).
            this.screen.updateSoftKeys();
            this.screen.markDirty(2359418);
        } catch (Exception e) {
            // A failure while building the page also closes the screen; a SecurityException is
            // recognised only by its name in the exception text and gets the missing-access notice
            // instead of a generic error.
            rememberPath();

            if (e.toString().toLowerCase().indexOf("securityexception") != -1) {
                this.screen.showNotice(ResourceCache.getString(78) + ResourceCache.getString(570));
            } else {
                this.screen.showError();
            }
            return;
        } finally {
            // Runs on every exit, including the early returns, so the page offset is bumped and
            // the tab redrawn even when listing failed.
            page.pageOffset++;
            this.tab.notifyRedraw();

            StringUtil.close(directory);
        }
    }

    /**
     * Dispatches by identity against this screen's own commands; any other command goes to the
     * tab.
     */
    public final void handleCommand(Command2 command) {
        if (command == null) {
            return;
        }

        if (command == this.selectCommand) {
            // Other menus close first (closeMenu closes every menu of the tab), then the list's shows.
            this.screen.closeMenu();
            this.tab.showCurrentMenu();
        } else if (command == this.backCommand) {
            if (this.tab.getMenu() != null && this.tab.getMenu().shown) {
                this.tab.closeMenu(this.tab.getMenu());
                this.tab.notifyRedraw();
                return;
            }

            if (!isRoot()) {
                navigateTo(null);
                return;
            }

            rememberPath();
            this.screen.closeMenu();
        } else if (command == this.optionsCommand) {
            this.screen.closeActivePage();
        } else if (command == this.renameCommand) {
            // Reads the rename form's fields: the first row must hold the field names n and h, the
            // second their values, the new name and the old path.
            HtmlPage page = BrowserScreen2.getInstance().currentPage().getCurrentItem();

            String[][] names = page.pageEntries.collectAllNames();

            if (page.url.equals("ext:fls-rename") && names != null && names[0][0] != null && names[0][0].equals("n") && names[0][1] != null && names[0][1].equals("h") && names[1][0] != null && names[1][1] != null) {
                String name = names[1][0];
                String path = names[1][1];

                // Stored as {name, path}; renameItem passes them to renameFile in the reverse
                // order.
                Object[] arguments = new String[]{name, path};
                this.renameArgs = arguments;
                // The form closes first: the worker's result dialog then opens over the list.
                this.screen.closeActivePage();
                Worker worker = new Worker(6, this);
                worker.start();
                return;
            }
            // Any other page open under this command is simply closed.
            this.screen.closeActivePage();
        } else if (command != null && this.tab != null) {
            this.tab.handleCommand(command);
        }
    }

    /**
     * Writes the shown folder back to currentPath, undoing a path browse set but couldn't list,
     * then closes the active page.
     */
    public final void rememberPath() {
        currentPath = this.frameList;
        this.screen.closeActivePage();
    }

    /**
     * Puts path into the form field of the current page's parent tab after two checks: a set limit
     * (not -1) below the file size warns with the limit, and a non-empty link key that doesn't
     * contain the normalized path minus its first character warns as well. A size that can't be
     * read is -1, so it passes the limit check.
     */
    public static final void writeFile(String path) {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        BrowserTab tab = screen.currentPage().getParentTab();

        HtmlPage form = tab.getCurrentItem();
        String url = form.getLinkKey();
        int limit = form.getLimit();
        if (limit != -1 && limit < fileSize(path)) {
            String[] keys = new String[]{StringUtil.concat(ResourceCache.getString(146), StringUtil.formatSize(limit))};
            screen.showWarning(keys);

            return;
        } else if (StringUtil.isNotEmpty(url) && StringUtil.indexOf(url, FileBase.normalizePath(path).substring(1), 0) == -1) {
            String[] keys = new String[]{ResourceCache.getString(147)};
            screen.showWarning(keys);
        } else {
            form.setChars(path.toCharArray());

            screen.closeActivePage();
        }
    }

    /**
     * True only when open and rename raise nothing; an empty path or name returns false without
     * touching the file, and names over 200 characters are cut to their first 200.
     */
    public static boolean renameFile(String file, String name) {
        boolean renamed = false;

        FileBase resource = null;

        try {
            if (StringUtil.isNotEmpty(file)) {
                if (StringUtil.isNotEmpty(name)) {
                    if (name.length() > 200) {
                        name = name.substring(0, 200);
                    }

                    resource = null;
                    resource = FileBase.open(file, 3);
                    resource.rename(name);
                    renamed = true;
                }
            }
        } catch (Exception ex) {
            renamed = false;
        } finally {
            StringUtil.close(resource);
        }

        return renamed;
    }

    /**
     * Starts from true and turns false only if opening or deleting throws, so a failure counts
     * only when it surfaces as an exception.
     */
    public static boolean deleteFile(String path) {
        boolean deleted = true;

        FileBase resource = null;

        try {
            resource = null;
            resource = FileBase.open(path, 3);
            resource.delete();
        } catch (Exception ex) {
            deleted = false;
        } finally {
            StringUtil.close(resource);
        }

        return deleted;
    }

    /**
     * Runs a menu action code: the codes are the ones added by the constructor and buildMenu, and
     * activateSelected reuses 100 and 102 for file rows.
     */
    public final void handleAction(byte action, Object data) {
        HtmlPage page = null;

        switch (action) {
            case 1: {
                handleKey(8, new int[1]);
                return;
            }

            // Paste needs a name remembered by an earlier copy (action 23).
            case 3: {
                if (!hasSelectedName()) {
                    this.screen.showNotice(ResourceCache.getString(553));
                    return;
                }

                Worker worker = new Worker(5, this);
                worker.start();
                break;
            }

            // Refused with no selection or on a row canEdit rejects; if buildCommandMenu takes the
            // action it is left to that menu, otherwise a Worker is started with this screen.
            case 21: {
                if (!hasSelection()) {
                    break;
                }

                if (!canEdit()) {
                    break;
                }

                if (this.screen.buildCommandMenu((byte) -121, action, null)) {
                    return;
                }

                Worker worker = new Worker(7, this);
                worker.start();

                break;
            }

            // allowed ends up true exactly when StringUtil.hasFlag finds no flag 1 in the row's
            // flags; folder, shortcut and parent rows are built with flags 1 or 3.
            case 23: {
                int attributes = selectedFlags();
                boolean allowed = false;
                if (attributes == -1) {
                    allowed = false;
                }

                if (!StringUtil.hasFlag(attributes, 1)) {
                    allowed = true;
                }

                // Copy only records the full path and name; copyFile does the work on paste.
                if (allowed) {
                    this.selectedPath = fullSelectedPath();
                    this.selectedName = selectedName();
                    this.screen.showNotice(ResourceCache.getString(552));
                } else {
                    this.screen.showError();
                }
                return;
            }

            case 24: {
                if (!hasSelection()) {
                    break;
                }

                if (!canEdit()) {
                    break;
                }
                // The form gets renameCommand as its right key and optionsCommand as its left.
                showRename(fullSelectedPath(), this.tab, HtmlPage.create(), selectedName(), this.renameCommand, this.optionsCommand);
                break;
            }

            case 25: {
                if (!hasSelection()) {
                    break;
                }

                if (!canEdit()) {
                    break;
                }
                showAttributes(this.tab, HtmlPage.create(), this.frameList, selectedName(), this.optionsCommand);

                break;
            }

            // In the folder picker the shown folder, not the selected row, goes to the parent
            // tab's text and into the Downloader context for the storage type; other modes just
            // close the menu.
            case 100: {
                if (this.mode == 1) {
                    this.tab.getParentTab().setText(this.frameList);

                    rememberPath();

                    if (this.storageType == 0) {
                        Downloader.contextType = this.frameList;
                    } else if (this.storageType == 1) {
                        Downloader.contextSubtype = this.frameList;
                    }
                }

                this.screen.closeMenu();
                break;
            }

            case 101: {
                rememberPath();
                this.screen.closeMenu();
                break;
            }

            // Picks a file in mode 2: the row must pass canEdit and canDelete, then the same limit
            // and link-key checks as writeFile apply, against the field of the tab's parent. On
            // success the folder is also kept in Downloader.contextType. The menu closes in every
            // case, after a warning too.
            case 102: {
                if (!hasSelection()) {
                    break;
                }

                if (!canEdit()) {
                    break;
                }

                if (!canDelete()) {
                    break;
                }

                if (this.mode == 2) {
                    if (this.tab != null) {
                        page = this.tab.getParentTab().getCurrentItem();
                        String url = page.getLinkKey();
                        int limit = page.getLimit();
                        String path = fullSelectedPath();
                        if (limit != -1 && limit < fileSize(path)) {
                            String[] keys = new String[]{StringUtil.concat(ResourceCache.getString(146), StringUtil.formatSize(limit))};
                            this.screen.showWarning(keys);
                        } else if (StringUtil.isNotEmpty(url) && StringUtil.indexOf(url, FileBase.normalizePath(path).substring(1), 0) == -1) {
                            String[] keys = new String[]{ResourceCache.getString(147)};
                            this.screen.showWarning(keys);
                        } else {
                            page.setChars(path.toCharArray());
                            Downloader.contextType = this.frameList;

                            rememberPath();
                        }
                    } else {
                        rememberPath();
                    }
                }

                this.screen.closeMenu();
                break;
            }

            // Clears the parent tab's field and leaves the screen.
            case 103: {
                if (this.screen != null) {
                    BrowserTab input = this.screen.currentPage().getParentTab();
                    input.setText("");
                }

                rememberPath();
                break;
            }

            case 104: {
                activateSelected();
                break;
            }

            // Previews the selected file: bytes readImageSize can't size get a notice, and running
            // out of memory shows a placeholder page instead.
            case 105: {
                String name = fullSelectedPath();
                byte[] bytes = null;
                page = null;
                try {
                    bytes = Downloader.readBytes(name);

                    // The selected row index doubles as the fileNames index, since both count the
                    // leading rows the same way.
                    BrowserScreen.fileIndex = this.tab.getCurrentItem().selectionBase;

                    page = buildFileView(name, bytes);
                    if (page == null) {
                        this.screen.showNotice(ResourceCache.getString(489));
                        return;
                    }
                } catch (OutOfMemoryError e) {
                    page = createEmptyView();
                }

                Command2 castCommand = new Command2(ResourceCache.getString(329), (short) 110);
                Command2 nextCommand = new Command2(ResourceCache.getString(487), (short) 107);

                this.screen.openPage(page, castCommand, nextCommand);

                page.pushStringTag(selectedName());

                Command2 applyCommand = new Command2(ResourceCache.getString(485), (short) 109);
                BrowserScreen2.getInstance().setPopupItem(applyCommand, 2);

                break;
            }

            default:
                break;
        }
    }

    /**
     * Steps fileIndex forward with wrap-around and shows the first following file that exists and
     * sizes as an image, trying the starting index last: with 5 names and fileIndex 3 it tries 4,
     * 0, 1, 2 and then 3. If none qualify, fileIndex ends where it started and nothing is added.
     * prepareForward runs for every existing candidate, including ones then skipped as non-images.
     */
    public static void openNextFile() {
        int startIndex = BrowserScreen.fileIndex;
        do {
            BrowserScreen.fileIndex = (BrowserScreen.fileIndex + 1) % BrowserScreen.fileNames.length;

            if (Downloader.exists(BrowserScreen.currentPath + BrowserScreen.fileNames[BrowserScreen.fileIndex])) {
                BrowserTab headerTab = BrowserScreen2.getInstance().currentPage();
                headerTab.prepareForward();

                HtmlPage page = null;
                byte[] bytes = null;
                try {
                    bytes = Downloader.readBytes(BrowserScreen.currentPath + BrowserScreen.fileNames[BrowserScreen.fileIndex]);

                    page = buildFileView(BrowserScreen.fileNames[BrowserScreen.fileIndex], bytes);
                    if (page == null) {
                        // continue jumps to the loop test, so a non-image just moves on to the
                        // next index.
                        continue;
                    }
                } catch (OutOfMemoryError e) {
                    page = createEmptyView();
                }

                page.pushStringTag(BrowserScreen.fileNames[BrowserScreen.fileIndex]);

                headerTab.addItem(page);

                return;
            }
        } while (startIndex != BrowserScreen.fileIndex);
    }

    /**
     * Builds a page holding only a placeholder message, pushed down by half the free height: a
     * 300-pixel content area and 20-pixel text give 140, passed to the style scaled by 1000 as
     * 140000.
     */
    private static HtmlPage createEmptyView() {
        HtmlPage page = HtmlPage.create();

        page.layoutPass();

        int textHeight = StringUtil.fontHeight(page.borderStyle);
        int top = (page.contentHeight - textHeight) / 2;
        Style style = new Style();

        style.set(16, 8, (byte) 16);
        style.set(38, top * 1000, (byte) 9);
        page.pushStyle(style);

        page.pushBreak();
        page.pushStringTag(ResourceCache.getString(490));
        page.popNode();
        page.endLayoutPass();

        return page;
    }

    /**
     * Returns null when readImageSize reports a non-positive width or height, which callers treat
     * as not an image; otherwise the page holds the bytes as a link under the file name and takes
     * the image width as its content width.
     */
    private static HtmlPage buildFileView(String file, byte[] bytes) {
        int[] dimensions = StringUtil.readImageSize(bytes);
        if (dimensions[0] <= 0 || dimensions[1] <= 0) {
            return null;
        }

        HtmlPage page = HtmlPage.createWithContext(2, 4);
        page.setAlign(2);

        page.layoutPass();

        page.pushLink(file.getBytes(), null, bytes);

        page.endLayoutPass();
        page.contentWidth = (short) dimensions[0];

        return page;
    }

    /**
     * Copies one file or in-memory photo to output in 10 KB blocks, reporting progress through
     * context after each block and stopping once context is no longer running. Type 1 takes the
     * photo from form.photos by the number between the fixed prefix and ".png", so a name ending
     * "3.png" right after the prefix gives element 3. Other types open a file, and a folder or
     * missing file writes nothing. Every error is swallowed.
     */
    public static final void streamFile(String file, OutputStream output, Cancelable context, HtmlPage form, int number, int count, int type) {
        FileBase resource = null;
        ByteArrayInputStream apis = null;
        InputStream input = null;
        int position = 0;

        boolean photo = type == 1;
        byte[] image = null;
        try {
            if (photo) {
                if (form != null && form.photos != null) {
                    int index = Integer.parseInt(file.substring(PHOTO_PREFIX_LEN, file.indexOf(".png")));
                    image = (byte[]) form.photos.elementAt(index);
                }

                if (image != null) {
                    apis = new ByteArrayInputStream(image);
                    input = new DataInputStream(apis);
                }
            } else {
                resource = null;
                if ((resource = FileBase.open(file, 3)).isDirectory() || !resource.exists()) {
                    return;
                }

                input = resource.openInput();
            }

            if (input != null) {
                byte[] buffer = new byte[10 * 1024];
                StringBuffer indicator = new StringBuffer();

                int length = 0;

                // Total for the progress label: the photo's byte count or the file's size.
                long size = (photo) ? image.length : resource.size();

                while ((length = input.read(buffer)) != -1 && context.isRunning()) {
                    output.write(buffer, 0, length);

                    position += length;
                    indicator.setLength(0);
                    // The part counter shows only when several files go out: number 1 of count 3
                    // reads " [2/3] ", followed by bytes written over total.
                    if (count > 1) {
                        indicator.append(" [").append(number + 1).append('/').append(count).append("] ");
                    }

                    String label = indicator.append(StringUtil.formatSize(position)).append('/').append(StringUtil.formatSize(size)).toString();

                    if (context.isRunning()) {
                        context.setStatus(label);
                    }
                }
                output.flush();
            }
        } catch (Throwable ex) {
            return;
        } finally {
            StringUtil.close(input);
            StringUtil.close(apis);
            StringUtil.close(resource);
        }
    }

    /**
     * Pastes the remembered file into the shown folder under its remembered name, creating the
     * target if missing and copying in 1 KB blocks. Refused with no remembered name or at the
     * root; any exception returns false.
     */
    private final boolean copyFile() {
        boolean copied = false;

        if (this.selectedName == null || this.selectedName.length() == 0 || isRoot()) {
            return false;
        }

        FileBase source = null;
        FileBase target = null;
        OutputStream stream = null;
        InputStream input = null;
        try {
            String path = this.frameList + this.selectedName;

            target = FileBase.open(path, 3);
            source = FileBase.open(this.selectedPath, 3);

            if (!target.exists()) {
                target.create();
            }

            input = source.openInput();
            stream = target.openOutput();

            byte[] buffer = new byte[1024];
            int count = 0;

            // The loop ends on the first read that returns 0 or less.
            while ((count = input.read(buffer, 0, buffer.length)) > 0) {
                stream.write(buffer, 0, count);
            }

            // Closed here so a failing close leaves copied false; the finally closes again on
            // every path.
            input.close();
            stream.close();

            copied = true;
        } catch (Exception ex) {
        } finally {
            StringUtil.close(input);
            StringUtil.close(stream);
            StringUtil.close(source);
            StringUtil.close(target);
        }

        return copied;
    }

    /**
     * Builds the rename form: text field n preset to the current name, and field h carrying the
     * full path, which handleCommand reads back on renameCommand. The opened page's parent is set
     * to tab; errors are swallowed and the tab is redrawn either way.
     */
    private static final void showRename(String file, BrowserTab tab, HtmlPage page, String fileName, Command2 right, Command2 left) {
        try {
            page.setUrl("ext:fls" + "-rename");
            page.setContextType(1);

            page.layoutPass();
            page.pushBreak();

            page.pushStringTag(ResourceCache.getString(543));
            page.pushStringTag(file);
            page.pushSpace();
            page.pushTextFieldSized(0, "n", null, fileName, null, BrowserScreen2.uiFont, 4, 512, -1, 2, 1, false);

            page.pushReset(StringUtil.toBytes("h"), null, StringUtil.toBytes(file), 0);

            page.updateSelection(true, -1);
            page.popNode();
            page.endLayoutPass();

            BrowserTab screen = BrowserScreen2.getInstance().openPage(page, right, left);
            screen.parent = tab;
            // The form's own soft keys (the menu item that opens it left the list's).
            BrowserScreen2.getInstance().updateSoftKeys();
        } catch (Exception ex) {
        } finally {
            tab.notifyRedraw();
        }
    }

    /**
     * Builds a read-only page of name, folder, size (files only), last-modified time and the
     * readable, writable and hidden answers, each picked from two strings by the FileBase test.
     * The entry opened is path plus name; any failure drops the page silently, and the view
     * refreshes either way.
     */
    public static final void showAttributes(BrowserTab tab, HtmlPage page, String path, String name, Command2 left) {

        page.setContextType(1);

        FileBase resource = null;

        try {
            page.setUrl("ext:fls" + "-attribute");

            page.layoutPass();
            page.pushBreak();

            page.pushStringTag(ResourceCache.getString(544));
            Style style = new Style();
            style.set(0, 1602765, (byte) 17);
            page.pushStyle(style);
            page.pushBreak();

            page.pushStringTag(StringUtil.concat(ResourceCache.getString(551), ":"));
            page.popNode();

            page.pushStringTag(name);
            page.pushSpace();

            page.pushStyle(style);
            page.pushBreak();
            page.pushStringTag(StringUtil.concat(ResourceCache.getString(545), ":"));
            page.popNode();

            page.pushStringTag(path);
            page.pushSpace();

            String file = path + name;

            resource = FileBase.open(file, 3);
            if (!resource.isDirectory()) {
                Style style2 = new Style();
                style2.set(0, 6535423, (byte) 17);
                page.pushStyle(style2);
                page.pushBreak();
                page.pushStringTag(StringUtil.concat(ResourceCache.getString(546), ":"));
                page.popNode();

                page.pushStringTag(StringUtil.formatSize(resource.size()));
            }

            Style style3 = new Style();
            style3.set(42, 100000, (byte) 1);
            page.pushStyle(style3);
            page.pushBreak();
            page.pushStringTag(StringUtil.concat(ResourceCache.getString(547), ":"));
            long time = resource.lastModified();
            page.pushStringTag(StringUtil.formatPair(-1, time));

            page.pushStyle(style3);
            page.pushBreak();
            page.pushStringTag(StringUtil.concat(ResourceCache.getString(548), ":"));
            page.pushStringTag(ResourceCache.getString(resource.canRead() ? 0x8a : 0x8b));
            page.pushSpace();

            page.pushStringTag(StringUtil.concat(ResourceCache.getString(549), ":"));
            page.pushStringTag(ResourceCache.getString(resource.canWrite() ? 0x8a : 0x8b));
            page.pushSpace();

            page.pushStringTag(StringUtil.concat(ResourceCache.getString(550), ":"));
            page.pushStringTag(ResourceCache.getString(resource.isHidden() ? 0x8a : 0x8b));

            page.pushSpace();
            page.popNode();
            page.endLayoutPass();

            BrowserTab screen = BrowserScreen2.getInstance().openPage(page, null, left);
            screen.parent = tab;
        } catch (Exception ex) {
        } finally {
            StringUtil.close(resource);
            BrowserScreen2.getInstance().updateView();
        }
    }

    /**
     * On success the Downloader's record is renamed too; either way the folder is relisted with
     * navigateTo("") before the outcome shows.
     */
    public final void renameItem() {
        String[] names = (String[]) this.renameArgs;
        if (renameFile(((String[]) this.renameArgs)[1], ((String[]) this.renameArgs)[0])) {
            Downloader.instance.rename(names[1], names[0]);
            navigateTo("");
            this.screen.showSuccess();
        } else {
            navigateTo("");
            this.screen.showError();
        }
    }

    public final boolean hasSelectedName() {
        return this.selectedName != null && this.selectedName.length() > 0;
    }

    /**
     * The Downloader entry for the path is removed only after deleteFile succeeds; the folder is
     * relisted either way.
     */
    public final void deleteItem() {
        String path = fullSelectedPath();
        if (deleteFile(fullSelectedPath())) {
            Downloader.instance.removeEntry(path);
            navigateTo("");
            this.screen.showSuccess();
        } else {
            navigateTo("");
            this.screen.showError();
        }
    }

    /**
     * Relists the folder whether or not the copy worked, then shows the result.
     */
    public final void pasteItem() {
        if (copyFile()) {
            navigateTo("");
            this.screen.showNotice(ResourceCache.getString(559));
        } else {
            navigateTo("");
            this.screen.showError();
        }
    }

    // null goes up to the parent directory, otherwise descends into the given entry
    private void navigateTo(String token) {
        StringBuffer buffer = new StringBuffer(30);

        if (token == null) {
            if (isRoot()) {
                return;
            }
            buffer.append(parentPath(frameList));
        } else {
            buffer.append(frameList).append(token);
            if (!"".equals(token) && !token.endsWith("/")) {
                buffer.append('/');
            }
        }
        showPath(null, buffer.toString());
    }

    /**
     * Cuts just after the second-to-last '/', counting the trailing one first: "E:/photos/trips/"
     * has its last '/' at 15 and the one before at 9, giving "E:/photos/".
     */
    private static String parentPath(String path) {
        String parent = path;

        int separators = 0;
        for (int i = path.length() - 1; i >= 0; i--) {
            if (path.charAt(i) == '/') {
                if (separators == 1) {
                    separators = i;
                    break;
                }
                separators++;
            }
        }

        if (separators >= 0) {
            parent = parent.substring(0, separators + 1);
        }
        return parent;
    }

    /**
     * Draws one browser row: an icon for its kind and the display text to its right, clipped with
     * "..." when too wide; always returns true.
     */
    public static boolean paintEntry(Graphics2 parent, HtmlPage page, int[] params, Object params2) {
        int left = params[0];
        // Drawing starts 2 pixels into the row, and the icon is then offset by (height - 15) >> 1,
        // e.g. 4 pixels for a 24-pixel row.
        int top = params[1] + 2;
        int width = params[2];
        int height = params[3];

        // the 15 pixel high icon is centered vertically in the row
        int iconTop = top + (height - 15 >> 1);

        Object[] entry = (Object[]) params2;

        String file = (String) entry[0];
        byte[] attributes = (byte[]) entry[2];

        Image image = null;
        int offset = 0;
        // Image 27 for the parent row (flag 2), 26 for other folders, 28 for files; any other kind
        // draws no icon.
        if (attributes[0] == 1) {
            offset = (StringUtil.hasFlag(attributes[1], 2)) ? 27 : 26;
            image = ResourceCache.getImage(offset);
        } else if (attributes[0] == 0) {
            offset = 28;
            image = ResourceCache.getImage(offset);
        }

        if (image != null) {
            parent.drawImageWithOverlay(image, BrowserScreen2.getInstance().getStatusIcon(), left, iconTop, 20);
        }

        parent.setColor(Settings.colors[250]);
        parent.setFont(page.borderStyle);
        // Text starts 15 pixels right of left, leaving room for the icon.
        parent.drawText(file, left + 13 + 2, top, width - 13 - 2, height, 1, 2, "...", true, 0);
        return true;
    }

    /**
     * Mode 1 gets actions 100 and 101, mode 2 gets 102, 103, 105 and 101; any other type leaves
     * the menu empty.
     */
    private final void buildMenu(int type) {
        this.menu = new Menu(-121);

        if (type == 1) {
            this.menu.addItem(ResourceCache.getString(554), 100);
            this.menu.addItem(ResourceCache.getString(555), 101);
        } else if (type == 2) {
            this.menu.addItem(ResourceCache.getString(556), 102);
            this.menu.addItem(ResourceCache.getString(582), 103);
            this.menu.addItem(ResourceCache.getString(557), 105);
            this.menu.addItem(ResourceCache.getString(555), 101);
        }
    }

    /**
     * Builds the root shortcut rows: with file access from the JSR-75 fileconn.dir system
     * properties, otherwise three fixed Nand folders when the device has them. Only slots with a
     * path become rows, each {title, path, {1, 1}}.
     */
    private static Vector buildRoots() {
        Vector paths = new Vector(5);

        String[] titles = new String[5];
        String[] paths2 = new String[5];

        if (Device.hasFileAccess()) {
            titles[0] = StringUtil.getProperty("fileconn.dir.graphics.name");
            paths2[0] = StringUtil.getProperty("fileconn.dir.graphics");
            titles[1] = StringUtil.getProperty("fileconn.dir.music.name");
            paths2[1] = StringUtil.getProperty("fileconn.dir.music");
            titles[2] = StringUtil.getProperty("fileconn.dir.tones.name");
            paths2[2] = StringUtil.getProperty("fileconn.dir.tones");
            titles[3] = StringUtil.getProperty("fileconn.dir.photos.name");
            paths2[3] = StringUtil.getProperty("fileconn.dir.photos");
            titles[4] = StringUtil.getProperty("fileconn.dir.videos.name");
            paths2[4] = StringUtil.getProperty("fileconn.dir.videos");

            String prefix = "file://";
            try {
                int[] textAtributes = new int[]{577, 578, 579, 580, 581};

                for (int i = 0; i < titles.length; ++i) {
                    titles[i] = lastSegment(titles[i]);

                    // A title is kept only if its first character is above 256; otherwise, or when
                    // the property is missing, the localized fallback in the same slot is used.
                    if (titles[i] == null || (titles[i] != null && titles[i].charAt(0) <= 256)) {
                        titles[i] = ResourceCache.getString(textAtributes[i]);
                    }
                }

                {
                    int offset = prefix.length();
                    for (int i = 0; i < paths2.length; ++i) {
                        if (paths2[i] != null && paths2[i].startsWith(prefix)) {
                            paths2[i] = paths2[i].substring(offset + 1);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        } else if (Device.hasNand()) {
            titles[0] = ResourceCache.getString(577);
            paths2[0] = "Nand/picture/";

            titles[1] = ResourceCache.getString(578);
            paths2[1] = "Nand/music/";

            titles[2] = ResourceCache.getString(581);
            paths2[2] = "Nand/video/";
        }

        for (int i = 0; i < titles.length; i++) {
            if (paths2[i] != null) {
                paths.addElement(new Object[]{titles[i], paths2[i], new byte[]{1, 1}});
            }
        }

        return paths;
    }

    private static String lastSegment(String path) {
        if (path == null || path.length() <= 1) {
            return path;
        }

        try {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            int position = path.lastIndexOf('/');
            if (position >= 0 && position < path.length()) {
                path = path.substring(position + 1);
            }
        } catch (Exception ex) {
        }

        return path;
    }

    /**
     * -1 on any failure, which the limit checks treat as within the limit.
     */
    private static long fileSize(String path) {
        FileBase resource = null;
        try {
            resource = FileBase.open(path, 3);
            return resource.size();
        } catch (IOException ioe) {
        } catch (Exception e) {
        } finally {
            StringUtil.close(resource);
        }

        return -1;
    }

    /**
     * False when the row's flags are -1 or include flag 2, as the parent row's do; true otherwise.
     */
    public final boolean canEdit() {
        int status = selectedFlags();
        if (status == -1) {
            return false;
        }

        if (StringUtil.hasFlag(status, 2)) {
            return false;
        }

        return true;
    }

    /**
     * False when the row's flags are -1 or include flag 1; true otherwise.
     */
    public final boolean canDelete() {
        int attributes = selectedFlags();
        if (attributes == -1) {
            return false;
        }

        if (StringUtil.hasFlag(attributes, 1)) {
            return false;
        }

        return true;
    }

    /**
     * Second byte of the selected row's entry attributes, its flags.
     */
    private final int selectedFlags() {
        byte[] byteFour = (byte[]) ((Object[]) findEntry(selectedData()))[2];

        return byteFour[1];
    }

    /**
     * Row data of the selected child, or null with no selected node, an out-of-range index or a
     * row that isn't visible; a child is either raw data or a LayoutNode carrying it.
     */
    private byte[] selectedData() {
        HtmlPage page = this.tab.getCurrentItem();
        LayoutNode cursor = page.selectedNode;
        int active = page.selectionBase;

        if (cursor == null || active < 0 || active >= cursor.childCount || !page.isVisibleAt(cursor, active)) {
            return null;
        }

        byte[] data = null;

        if (cursor != null && active != -1) {
            if (cursor.children[active] instanceof byte[]) {
                data = (byte[]) cursor.children[active];
            } else {
                data = ((LayoutNode) cursor.children[active]).data;
            }
        }
        return data;
    }

    /**
     * The row data holds, at BrowserTab.INDEX_FIELD, the position of its entry in the page's
     * entries vector; callers read each entry as {display text, name or path, {kind, flags}}.
     */
    private Object findEntry(byte[] data) {
        HtmlPage page = this.tab.getCurrentItem();
        int index = LayoutNode.readRef(data, BrowserTab.INDEX_FIELD, 0);

        return (Object[]) page.entries.elementAt(index);
    }

    /**
     * Returns false only for a selected row that isn't a browser entry (type 57), letting
     * onKeyPressed pass the key on to the tab. An empty selection also counts as handled.
     */
    private boolean activateSelected() {
        byte[] data = selectedData();
        if (data == null) {
            return true;
        }

        if (data[0] != 57) {
            return false;
        }

        Object[] entry = (Object[]) findEntry(data);
        byte[] attributes = (byte[]) entry[2];

        if (attributes[0] == 1) {
            if (StringUtil.hasFlag(attributes[1], 2)) {
                // the "..." entry leads to the parent directory
                navigateTo(null);
            } else {
                navigateTo((String) entry[1]);
            }
        } else if (attributes[0] == 0) {
            // A file row in the pickers runs the same action as the menu's pick item.
            if (this.mode == 1) {
                handleAction((byte) 100, null);
            } else if (this.mode == 2) {
                handleAction((byte) 102, null);
            } else if (this.mode == 0) {
                // Mode 0 hands the file to a new Downloader, under the same condition that adds
                // the open menu item.
                if (Device.hasFileAccess() || this.storageType == 1) {
                    Downloader downloader = new Downloader(this.screen);
                    downloader.download(fullSelectedPath(), this);
                }
            }
        }

        return true;
    }

    /**
     * An open tab menu or popup menu takes every key first. Otherwise -8 runs action 21 and closes
     * the menu, 8 and -2035 activate the selected row, -6 and -7 run popup items 1 and 3 as
     * commands, and any key not consumed goes to the tab.
     */
    public final void handleKey(int key, int[] actions) {
        if (this.tab.getMenu() != null && this.tab.getMenu().shown) {
            this.tab.handleKeyCode(this.tab.getMenu(), key);
            return;
        } else if (this.tab.popupMenu != null && this.tab.popupMenu.shown) {
            this.tab.handleKeyCode(this.tab.popupMenu, key);
            return;
        }

        switch (key) {
            case -8: {
                handleAction((byte) 21, null);
                this.screen.closeMenu();
                return;
            }

            case -2035:
            case 8: {
                if (activateSelected()) {
                    return;
                }
                break;
            }
            case -6: {
                handleCommand(this.screen.getPopupItem(1));
                return;
            }
            case -7: {
                handleCommand(this.screen.getPopupItem(3));
                return;
            }
            default:
                break;
        }

        this.tab.handleAction(key, actions);
    }

    /**
     * Looser than selectedData: a selected node and an index other than -1 are enough, with no
     * range or visibility check.
     */
    private boolean hasSelection() {
        HtmlPage page = this.tab.getCurrentItem();
        if (page.selectedNode != null && page.selectionBase != -1) {
            return true;
        }

        return false;
    }

    public final String selectedName() {
        Object[] entry = (Object[]) findEntry(selectedData());
        return (String) entry[0];
    }

    /**
     * Appends the row's display name to frameList; paths built by navigateTo and parentPath
     * already end in '/'.
     */
    public final String fullSelectedPath() {
        return this.frameList + selectedName();
    }
}
