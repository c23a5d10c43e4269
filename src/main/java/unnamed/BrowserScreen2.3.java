package unnamed;

import cn.uc.application.app.WebClient;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser's main screen. It routes raw key events, LCDUI command callbacks and numeric action
 * ids to the current tab, the input queue and the download manager. Screens opened from here push
 * the screen to return to onto backStack.
 */
public final class BrowserScreen2 extends BaseScreen
        implements
            ActionHandler2, CommandListener {

    public Vector history = new Vector(3);
    public byte mode = 0;
    public WebClient webClient = null;
    public Display display = null;

    public byte activeIndex = -1;
    public Vector entries = new Vector(4);

    public static byte activeKey = -1;
    private int pendingCount = 0;

    public byte flags2;
    public static byte flags3 = 0;
    public static int[] colorTable = null;

    public static int[] heights = null;
    public static byte focusState = 0;
    public static byte loadState = 0;
    public static byte menuMode = 0;

    public Menu currentElement = null;
    public Menu currentFrame = null;
    public Vector commands = null;
    public byte[] data = null;
    /**
     * Screens to return to after a secondary screen closes. Handlers that open a screen push here,
     * and the handler that closes it pops the same entry, so pushes and pops must stay paired.
     */
    public Stack backStack = new Stack();
    private static boolean busy2 = false;
    public Hashtable settings = null;
    public short flags = 0;
    public static long frameCount = 0;
    public static long startTime;

    public Command2 backCommand;
    public Command2 fallbackKey = new Command2(ResourceCache.getString(0x142),
            (short) -88);
    public Command2 clearCommand;
    public Command2 extraCommand;
    public Command2 deleteCommand;
    public Command2 backCommand2;
    public Command2 addCommand;

    public Command2 renameCommand;

    private Command cancelCommand2;
    public Command2 backMenu;
    public Command2 closeCommand;
    private Command sendCommand;
    public Command openCommand;
    private Command formOkCommand;
    private Command loadCommand;
    private Command confirmCommand;
    private Command downCommand;
    private Command selectCommand;
    public Command exitCommand;
    public Command copyCommand;
    public Command clearTextCommand;
    public Command backCommand3;
    private Command prevCommand2;
    public Command cancelCommand;
    private Command cancelAltCommand;
    private Command cancelCommand3;
    private Command clearAllCommand;
    public Command doneCommand;
    public Command menuCommand = new Command(ResourceCache.getString(0x146),
            Command.OK,
            2);

    public ButtonGroup menuBar;
    public byte viewMode = 0;
    public boolean inputActive = false;
    public boolean busy = false;
    private static char[][] charTable = null;
    public NaviCache naviCache = null;
    public Stack navStack = new Stack();
    public HtmlPage activePage;

    public static int baseTick;
    public static String lastUrl = "";
    public static String lastTitle = "";
    public static String lastCookie = "";
    public static String lastReferer = "";
    public static String platformName = "java";
    public static String httpProfile = "Profile/MIDP-2.0 Configuration/CLDC-1.1";
    public static String authPrefix = "";
    public static String dataVersionQuery = "?dataver=pb";
    public static String cookieHeader2 = "";
    public static String lastUrlText = "";
    public static String lastHostText = "";
    public static String lastPathText = "";

    public static boolean secureMode = false;
    public static byte connectType = 0;
    public static String appId = "352";
    public static String buildCode = "84";
    public static String agentVersion = "3.1";

    public static String buildType = "release";

    public static String pendingUrl = null;
    public static String channelCode = "GJ";
    public static boolean enableCache = true;

    public SearchPanel browserView;
    public HitArea connection;

    /**
     * Key-release handler. Exceptions are swallowed so that a failing handler cannot stop event
     * delivery.
     */
    public final void handleKeyUp(int keyCode) {
        try {
            int c = toKeyCode(keyCode);

            // In modal mode the release goes only to KeyCodes, with state 2.
            if (isModalMode()) {
                KeyCodes.getInstance().handleCode(c, 2);
                return;
            }
            // Code 8 is always ignored on release. The listed codes, and on touch devices any key
            // that is neither a digit nor a direction, are ignored while the input queue is
            // inactive.
            if (c == 8 || !InputQueue.isActive()
                    && !InputQueue.isActive()
                    && (c == -2001 || c == -2035 || c == -2005
                            || c == -2004 || c == 42 || (Device
                                .supportsTouch()
                                    && !KeyCodes.isDigitKey(c)
                                    && !KeyCodes.isDirectionKey(c)))) {
                return;
            }

            // Outside view mode 2, a repaint is requested after the release is handled.
            if (viewMode != 2) {
                handleKeyEvent(keyCode, 2);
                requestRepaint(2359418);
            } else {
                handleKeyEvent(keyCode, 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Key-press handler. OutOfMemoryError is caught separately from Exception so it ends in
     * checkAndRun instead of escaping.
     */
    public final void handleKeyDown(int keyCode) {
        int i = 0;
        int v = 0;

        try {
            // When the input queue is ready, the press goes to both handleKeyEvent and the queue,
            // and nothing else runs.
            if (InputQueue.getInstance().ready) {
                handleKeyEvent(keyCode, 1);
                InputQueue.getInstance().dispatch(keyCode, 1);
                return;
            }

            // Locked input blocks key presses except in form mode. For lock type 1, part of the
            // message is substituted before it is shown.
            if (InputHandler.isLocked() && !isFormMode()) {
                StringUtil.prepareMessage();
                Settings.update();
                String msg = ResourceCache.getString(0x1b5);
                if (InputHandler.getLockType() == 1) {
                    msg = StringUtil.replaceFirst(msg,
                            ResourceCache.getString(0x1b4),
                            ResourceCache.getString(0x1b3));
                }
                showError(new String[]{msg});
                return;
            }

            v = InputQueue.isActive() ? 1 : 0;
            // Each hint is shown at most once. Its flag is cleared and saved before the message
            // appears.
            if (InputHandler.firstKeyHint && v == 0 && InputHandler.isHintKey(keyCode)) {
                InputHandler.firstKeyHint = false;
                Settings.save();
                showMessage(ResourceCache.getString(0x1b9), (Displayable) null);
            }
            if (InputHandler.secondKeyHint
                    && InputHandler.isHintEnabled()
                    && KeyCodes.isDigitKey(keyCode)) {
                InputHandler.secondKeyHint = false;
                Settings.save();
                showMessage(ResourceCache.getString(0x1b8), (Displayable) null);
            }

            i = keyCode;
            // On a compact layout with the queue inactive, keys 112 and 113 are remapped to -6
            // before toKeyCode converts them.
            if (!InputQueue.isActive() && Device.isCompactLayout()) {
                switch (keyCode) {
                    case 112 :
                    case 113 :
                        i = -6;
                        break;
                    default :
                }
            }
            int c = toKeyCode(i);
            if (isModalMode()) {
                KeyCodes.getInstance().handleCode(c, 0);
                return;
            }
            // Any view mode other than 0 handles the converted code directly and skips
            // dispatchKey.
            if (viewMode != 0) {
                handleKeyEvent(c, 1);
                return;
            }

            dispatchKey(c, 0);
        } catch (Exception e) {
        } catch (OutOfMemoryError oom) {
            checkAndRun(131072);
        }
    }

    // ---- event handling ----

    public final void sendKey(int code) {
        dispatchKey(code, 0);
    }

    private void dispatchKey(int code, int state) {
        // A one-element array lets every handler called below read and set flags on the same
        // value.
        int[] abyte = new int[]{0};
        HtmlPage htmlpage = currentTab();

        // The menu path applies while a menu is open, except when the connection is in mode 2 at
        // level 0. In that case keys go through the normal chain and connection.handleKey instead.
        if (hasMenuOpen() && (connection.mode != 2
                || connection.level != 0)) {
            Menu menuTemp;
            // The page's own menu is tried first and htmlpage.menu second. The first one that
            // handles the code stops dispatch; otherwise the code becomes a command on the current
            // item.
            if ((menuTemp = htmlpage.getMenu()) != null
                    && htmlpage.handleKeyCode(menuTemp, code)) {
                return;
            }
            if ((menuTemp = htmlpage.menu) != null
                    && htmlpage.handleKeyCode(menuTemp, code)) {
                return;
            }
            htmlpage.dispatchCommand(code, state,
                    htmlpage.getCurrentItem());
        } else {
            if (SelectionController.getInstance().onKey(htmlpage,
                    state,
                    code)) {
                return;
            }
            if (InputQueue.isActive()) {
                htmlpage.handleItemAction(code, state, new int[]{0});
                return;
            }
            if (isFormMode()) {
                // In form mode only digit, select, direction and the listed codes are forwarded,
                // and they go to activePage rather than the current tab. Any other key is dropped.
                if (KeyCodes.isDigitKey(code)
                        || KeyCodes.isSelectKey(code)
                        || code == 8
                        || KeyCodes.isDirectionKey(code)
                        || code == -2035) {
                    activePage.dispatchAction(code, state, abyte);
                }
                return;
            }
            if (isSecondaryMode()) {
                htmlpage.dispatchAction(code, state, abyte);
                return;
            }

            handleAction(code, abyte);
            if (!StringUtil.hasFlag(abyte[0], 4)) {
                handleInput(code, abyte);
                // Flag 4 in abyte[0] decides which stages run. While it is clear, each stage hands
                // the key to the next: handleAction, then handleInput, then the page or
                // connection. If a later stage sets it, the earlier stages run again in reverse
                // order, first handleInput and then handleAction.
                if (!StringUtil.hasFlag(abyte[0], 4)) {
                    if (connection.level == 0
                            && connection.mode == 2) {
                        connection.handleKey(code, abyte);
                        htmlpage.dispatchCommand(code, state,
                                htmlpage.getCurrentItem());
                    } else {
                        htmlpage.dispatchAction(code, state, abyte);
                    }
                    if (StringUtil.hasFlag(abyte[0], 4)) {
                        handleInput(code, abyte);
                    }
                }
                if (StringUtil.hasFlag(abyte[0], 4)) {
                    handleAction(code, abyte);
                }
            }
        }

        // Every path that returns early above skips this redraw. Only the menu path and the full
        // handler chain reach it.
        redraw();
    }

    public final void commandAction(Command command, Displayable displayable) {
        try {
            // The implicit select command of a List has an empty label and type SCREEN (1). For an
            // OptionList whose type is not 2, it is swapped for the list's default command so the
            // switch below sees a real command.
            if (command.getLabel().length() == 0
                    && command.getCommandType() == 1
                    && displayable instanceof OptionList
                    && ((OptionList) displayable).type != 2) {
                command = ((OptionList) displayable).defaultCommand;
            }

            if (command instanceof Command2) {
                int cid = ((Command2) command).commandId;
                switch (cid) {
                    case 600 :
                        // Case 600 pastes the chosen clip into the screen on top of backStack.
                        // With no selection it just pops back to that screen.
                        int selectedIndex = ((List) displayable)
                                .getSelectedIndex();
                        if (selectedIndex == -1) {
                            display
                                    .setCurrent((Displayable) backStack.pop());
                            break;
                        }
                        String selectedString = (String) Settings.clips
                                .elementAt(selectedIndex);
                        Displayable nextDisplayable = (Displayable) backStack
                                .pop();
                        if (inputActive) {
                            if (InputQueue.isActive()) {
                                InputQueue.getInstance()
                                        .setText(selectedString);
                                InputQueue.getInstance().commit();
                            } else {
                                appendText(selectedString);
                            }
                            display.setCurrent(nextDisplayable);
                            inputActive = false;
                            break;
                        }
                        try {
                            if (nextDisplayable instanceof TextBox) {
                                TextBox tbox = (TextBox) nextDisplayable;
                                // The clip must fit in the remaining capacity, getMaxSize() minus
                                // size(). For example, with 200 max and 190 used, a 15-character
                                // clip is refused.
                                if (selectedString.length() > tbox
                                        .getMaxSize()
                                        - tbox.size()) {
                                    showMessage(
                                            ResourceCache.getString(123),
                                            (Displayable) null);
                                    // The box was already popped, so it is pushed back to keep
                                    // backStack consistent while the clip list stays on screen.
                                    backStack.push(tbox);
                                    break;
                                }
                                try {
                                    tbox.insert(selectedString,
                                            tbox.getCaretPosition());
                                } catch (Exception e) {
                                    // If inserting at the caret throws, the clip is appended to
                                    // the end instead.
                                    tbox.setString(new StringBuffer()
                                            .append(tbox.getString())
                                            .append(selectedString)
                                            .toString());
                                }
                            } else if (nextDisplayable instanceof Form) {
                                Form f = (Form) nextDisplayable;
                                // Only the first TextField in the form receives the clip. The
                                // break after the insert stops at it.
                                for (int i = 0; i < f.size(); ++i) {
                                    Item item;
                                    if ((item = f.get(i)) instanceof TextField) {
                                        TextField tf = (TextField) item;
                                        if (selectedString.length() > tf
                                                .getMaxSize()
                                                - tf.size()) {
                                            showMessage(
                                                    ResourceCache
                                                            .getString(123),
                                                    (Displayable) null);
                                            backStack.push(f);
                                            // Returning rather than breaking leaves the clip list
                                            // displayed, with the form pushed back onto backStack.
                                            return;
                                        }
                                        try {
                                            tf.insert(
                                                    selectedString,
                                                    tf.getCaretPosition());
                                        } catch (Exception e) {
                                            tf.setString(new StringBuffer()
                                                    .append(tf.getString())
                                                    .append(selectedString)
                                                    .toString());
                                        }
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            cancelInput();
                            return;
                        }
                        display.setCurrent(nextDisplayable);
                        break;
                    case 601 :
                        int idx2 = ((List) displayable).getSelectedIndex();
                        if (idx2 != -1) {
                            // Settings.clips and the list rows share indices, so both are removed
                            // at the same position.
                            Settings.clips.removeElementAt(idx2);
                            ((List) displayable).delete(idx2);
                        }
                        break;
                    case 602 :
                        if (!Settings.clips.isEmpty()) {
                            // The list is pushed so that the clearAllCommand handler at the bottom
                            // can pop it after the confirm dialog.
                            backStack.push((List) displayable);
                            StringUtil.showConfirm(display, ResourceCache.getString(0x87),
                                    displayable, 0, 0, clearAllCommand);
                        }
                        break;
                    case 603 :
                        display.setCurrent((Displayable) backStack.pop());
                        break;
                    case 604 :
                        int idx4 = ((List) displayable).getSelectedIndex();
                        if (idx4 == -1) {
                            showMessage(ResourceCache.getString(0x44),
                                    (Displayable) null);
                        } else {
                            backStack.push(displayable);
                            String content = (String) Settings.clips
                                    .elementAt(idx4);
                            int tboxSize = Device.getInstance()
                                    .limitTextSize(
                                            content.length() + 512);
                            // The editor title carries the clip index as "[n]", and case 605
                            // parses it back. Renaming this title breaks that lookup. The size is
                            // the clip length plus 512, as limited by the device.
                            TextBox editBox = new TextBox(new StringBuffer()
                                    .append("[").append(idx4).append("]")
                                    .toString(),
                                    content, tboxSize, 0);
                            editBox.addCommand(new Command2(ResourceCache
                                    .getString(0x46),
                                    (short) 605));
                            editBox.addCommand(new Command2(ResourceCache
                                    .getString(0x49),
                                    (short) 606,
                                    Command.CANCEL,
                                    3));
                            editBox.setCommandListener(this);
                            display.setCurrent(editBox);
                        }
                        break;
                    case 605 :
                        TextBox tb = (TextBox) displayable;
                        String title = tb.getTitle();
                        String newContent = tb.getString();
                        // The index comes from the "[n]" title set in case 604. For example, "[3]"
                        // gives 3.
                        int index = Integer.parseInt(title.substring(
                                1,
                                title.length() - 1));
                        // This pop matches the push of the list in case 604.
                        List list = (List) backStack.pop();
                        // Saving blank text deletes the clip instead of storing an empty entry.
                        if (StringUtil.isBlank(newContent)) {
                            Settings.clips.removeElementAt(index);
                            list.delete(index);
                        } else {
                            Settings.clips.setElementAt(newContent, index);
                            // The full text is kept in Settings.clips, but the list row shows at
                            // most 100 characters. A 250-character clip displays only its first
                            // 100.
                            if (newContent.length() > 100) {
                                newContent = newContent.substring(0, 100);
                            }
                            list.set(index, newContent, null);
                        }
                        display.setCurrent(list);
                        break;
                    case 606 :
                        display
                                .setCurrent((List) backStack.pop());
                        break;
                    case 607 :
                        String keyword = ((TextBox) displayable).getString();
                        handleInputText(keyword, this);
                        break;
                    case 608 :
                        returnToMain();
                        break;
                    case 700 :
                        int idx5 = ((List) displayable).getSelectedIndex();
                        // Without a selection the editor stays on backStack and the history list
                        // remains shown.
                        if (idx5 != -1) {
                            String text5 = (String) Settings.inputHistory.elementAt(idx5);
                            TextBox editor = (TextBox) backStack.pop();
                            editor.setString(text5);
                            display.setCurrent(editor);
                        }
                        break;
                    case 800 :
                        TextBox phoneBox = (TextBox) displayable;
                        String phoneNum = null;
                        phoneNum = phoneBox.getString();
                        // An empty or null number cancels input; nothing is dialed.
                        if (phoneNum == null || phoneNum.length() == 0) {
                            cancelInput();
                            return;
                        }
                        // The main screen is restored before the platform request, so it is
                        // current when the request returns.
                        returnToMain();
                        tryPlatformRequest(
                                new StringBuffer().append("tel:")
                                        .append(phoneNum).toString());
                        break;
                    case 900 :
                        int idx9 = ((List) displayable).getSelectedIndex();
                        if (idx9 == -1) {
                            return;
                        }
                        try {
                            // Case 900 fills field 0 of the form popped from backStack with the
                            // chosen searchHistory entry. Any failure leaves the current screen as
                            // it is.
                            String selectedEmail = (String) Settings.searchHistory
                                    .elementAt(idx9);
                            Form mailForm = (Form) backStack.pop();
                            TextField tf = (TextField) mailForm.get(0);
                            tf.setString(selectedEmail);
                            display.setCurrent(mailForm);
                        } catch (Exception e) {
                        }
                        break;
                }// end switch
                // Every Command2 stops here, so Command2 ids never reach the Displayable-based
                // handling below.
                return;
            }// end if
        } catch (Exception e) {
            returnToMain();
        }

        try {
            if (displayable instanceof TextBox) {
                TextBox tb = (TextBox) displayable;
                String content = tb.getString();
                if (command == cancelCommand2) {
                    // A non-blank entry is opened as a URL before returning to the main screen.
                    // Blank text only closes the box.
                    if (content != null && content.trim().length() > 0) {
                        openUrl(content);
                    }
                    returnToMain();
                    return;
                } else if (command == sendCommand) {
                    currentTab().getCurrentItem().insertText(content.toCharArray());
                    returnToMain();
                } else if (command == openCommand) {
                    if (InputQueue.isActive()) {
                        InputQueue.getInstance()
                                .submit(content);
                    } else if (InputQueue.getInstance().mode == 2) {
                        SuggestionPanel
                                .getInstance()
                                .show(content, 0);
                    } else if (InputQueue.getInstance().mode == 0) {
                        appendText(content);
                    }
                    returnToMain();
                } else if (command == loadCommand) {
                    boolean res = false;
                    if (StringUtil.isNotEmpty(content)) {
                        res = currentTab().load(content);
                    }
                    // The main screen is restored before the notice so that the notice appears on
                    // the canvas.
                    returnToMain();
                    if (!res) {
                        WebClient.browser.showNotice(ResourceCache
                                .getString(157));
                    }
                } else if (command == cancelCommand
                        || command == cancelAltCommand) {
                    returnToMain();
                } else if (command == clearTextCommand) {
                    tb.setString("");
                } else if (command == backCommand3 || command == prevCommand2) {
                    backStack.push(display.getCurrent());
                    showFileMenu();
                } else if (command == exitCommand) {
                    backStack.push(display.getCurrent());
                    showHistoryMenu();
                } else if (command == copyCommand) {
                    handleInputText(tb.getString(), (Displayable) null);
                }
                requestRepaint(2359418);
                return;
            }

            if (displayable instanceof List) {
                if (command == cancelCommand
                        || command == cancelAltCommand) {
                    // Cancelling from a list discards every saved screen, not just the top one.
                    if (backStack != null) {
                        backStack.removeAllElements();
                    }
                    returnToMain();
                } else if (command == selectCommand) {
                    ((List) displayable)
                            .getSelectedFlags(Settings.selectedFlags);
                    showOptions(Settings.selectedFlags);
                } else if (command == confirmCommand) {
                    openFullImage(((List) displayable)
                            .getSelectedIndex());
                } else if (command == downCommand) {
                    openExternal(((List) displayable)
                            .getSelectedIndex());
                }
                requestRepaint(2359418);
                return;
            }

            if (displayable instanceof Form) {
                Form form = (Form) displayable;
                if (command == cancelCommand3
                        || command == cancelCommand
                        || command == cancelAltCommand) {
                    returnToMain();
                } else {
                    TextField urlField = (TextField) form.get(0);
                    if (command == formOkCommand) {
                        ChoiceGroup cg = (ChoiceGroup) form.get(1);
                        String newUrl = urlField.getString();
                        // The query is recorded in search history and the chosen engine is stored
                        // before the URL is built.
                        addToHistory(newUrl, Settings.searchHistory);
                        getPreferences().setSearchEngine(cg.getSelectedIndex());
                        returnToMain();
                        // The ChoiceGroup at index 1 is removed after its selection is read. Only
                        // the text field stays in the form.
                        form.delete(1);
                        String homepage;
                        if ((homepage = getPreferences().getSearchUrl()) != null) {
                            // The first "%s" in the engine URL is replaced with the URL-encoded
                            // query. If getSearchUrl returns null, nothing is loaded.
                            navigate(
                                    StringUtil.replace(homepage, "%s",
                                            StringUtil.urlEncode(newUrl)),
                                    0,
                                    9,
                                    createTab((byte) 0, null, (byte) 4));
                        }
                    } else if (command == backCommand3) {
                        backStack.push(form);
                        showFileMenu();
                    } else if (command == clearTextCommand) {
                        urlField.setString("");
                    } else if (command == copyCommand) {
                        handleInputText(urlField.getString(), (Displayable) null);
                    } else if (command == exitCommand) {
                        backStack.push(form);
                        showUrlInput();
                    }
                }
                return;
            }

            if (command == cancelCommand || command == cancelAltCommand) {
                returnToMain();
            } else if (command == clearAllCommand) {
                // The list is popped only after the main screen is shown; this pop matches the
                // push in case 602.
                Settings.clips.removeAllElements();
                display.setCurrent(this);
                backStack.pop();
            } else if (command == menuCommand || command == doneCommand) {
                // menuCommand and doneCommand both go back to the screen saved on top of
                // backStack.
                display.setCurrent((Displayable) backStack.pop());
            }
        } catch (Exception e) {
            returnToMain();
        }
    }

    /**
     * Each return to the main screen adds one to the current item's showCount.
     */
    public final void returnToMain() {
        display.setCurrent(this);
        refreshLayout();
        HtmlPage htmlpage;
        if ((htmlpage = currentTab()) != null) {
            htmlpage.hasText();
            HtmlPage item;
            if ((item = htmlpage.getCurrentItem()) != null) {
                ++item.showCount;
            }
        }
    }

    // ---- action dispatch ----

    public final void runAction(byte id) {
        // Actions run this way get option -128 and no data.
        executeAction(id, (byte) -128, null);
    }

    public final void executeAction(byte actionId, byte option, Object data) {
        switch (actionId) {
            case -127 :
                // handleTagIfFormAction may claim the action first. When it returns true, the
                // normal behaviour for that id does not run.
                if (handleTagIfFormAction(actionId, (byte) -1, null))
                    return;
                handleClearBrowsed();
                destroyApp();
                break;
            case -126 :
                InputQueue.getInstance().setState(option);
                break;
            case -124 :
                currentTab().setPosition(
                        currentTab().getPosition(),
                        option);
                break;
            case -122 :
                // With no active Downloader this action does nothing.
                if (Downloader.current == null) {
                    break;
                }
                Downloader.current.setMode(option);
                break;
            case -121 :
                currentTab().toolbar.select(option);
                break;
            case -120 :
                applyOption(option, data);
                break;
            case -104 :
                showFirstMenu();
                break;
            case -103 :
                // Ids -103, -102, -101 and 97 are accepted but do nothing.
                break;
            case -102 :
                break;
            case -101 :
                break;
            case -100 :
                stopLoading();
                break;
            case -99 :
                Downloader.current.cancel();
                break;
            case -98 :
                String[] taskParams = (String[]) data;
                if (taskParams != null) {
                    openLinks(currentTab(),
                            taskParams,
                            (byte) 1);
                }
                break;
            case -94 :
                applyResult(
                        option, data);
                break;
            case -56 :
                webClient.menuCanvas = new LoadingForm(
                        webClient, 3);
                display.setCurrent(
                        webClient.menuCanvas);
                break;
            case -55 :
                naviCache.setEnabled(true);
                break;
            case -54 :
                closeMenu();
                refresh();
                break;
            case -53 :
            case -52 :
                HtmlPage tab = currentTab();
                NavigationController urlItem = tab
                        .getCurrentItem().navigation;
                String urlStr = null;
                // -52 follows the left action's URL and -53 the right one's. Tab state is saved
                // unless the URL is "ext:close_window".
                urlStr = (actionId == -52 ? urlItem.leftAction : urlItem.rightAction).url;
                if (!("ext:close_window").equals(urlStr)) {
                    saveTabState(tab);
                }
                navigateTo(urlStr);
                refresh();
                break;
            case -35 :
                NavLinkList.getInstance().showList();
                break;
            case -12 :
                NaviCache.clear();
                break;
            case 1 :
                onAction1();
                break;
            case 2 :
                onAction2();
                break;
            case 4 :
                onAction4();
                break;
            case 5 :
                onAction5();
                break;
            case 6 :
                onAction6();
                break;
            case 7 :
                onAction7();
                break;
            case 8 :
                onAction8();
                break;
            case 9 :
                NaviCache.add(currentTab().getCurrentItem());
                break;
            case 11 :
                if (currentTab().hasSubPage()) {
                    currentTab().closeSubPage();
                } else {
                    showLicense();
                }
                break;
            case 12 :
                currentTab().reload();
                break;
            case 13 :
                onAction13();
                break;
            case 14 :
                onAction14();
                break;
            case 15 :
                onAction15(data);
                break;
            case 16 :
                if (handleTagIfFormAction(actionId, (byte) -1, data)) {
                    refresh();
                } else {
                    onAction16(data);
                }
                break;
            case 21 :
                onAction21();
                break;
            case 22 :
                onAction22();
                break;
            case 23 :
                onAction23();
                break;
            case 24 :
                onAction24();
                break;
            case 25 :
                onAction25();
                break;
            case 28 :
                onAction28();
                break;
            case 29 :
                onAction29();
                break;
            case 33 :
                onAction33();
                break;
            case 34 :
                onAction34();
                break;
            case 35 :
                browserView = new SearchPanel(
                        currentTab().getCurrentItem());
                browserView.show();
                break;
            case 36 :
                onAction36();
                break;
            case 38 :
                onAction38(1);
                break;
            case 41 :
                onAction41(
                        data);
                break;
            case 43 :
                onAction43((Object[]) data);
                break;
            case 44 :
                onAction44();
                break;
            case 45 :
                onAction45();
                break;
            case 46 :
                if (handleTagIfFormAction(actionId, (byte) -1, null))
                    return;
                onToggleAction(false);
                break;
            case 47 :
                onAction47();
                break;
            case 48 :
                onAction48();
                break;
            case 50 :
                openLinks(
                        currentTab(), (String[]) data,
                        (byte) 0);
                break;
            case 52 :
                if (handleTagIfFormAction(actionId, (byte) -1, null))
                    return;
                onToggleAction(true);
                break;
            case 53 :
                onAction53();
                break;
            case 54 :
                onAction54(0);
                break;
            case 55 :
                // Passing null to Display.setCurrent asks for the MIDlet to be moved to the
                // background.
                display.setCurrent(null);
                break;
            case 56 :
                onViewAction(2);
                break;
            case 57 :
                onViewAction(1);
                break;
            case 58 :
                onViewAction(0);
                break;
            case 61 :
                onAction61();
                break;
            case 62 :
                showLicense();
                break;
            case 63 :
                onAction63();
                break;
            case 64 :
                onAction64();
                break;
            case 66 :
                if (StringUtil.isNotEmpty(
                        Settings.startUrl)) {
                    navigateTo(Settings.startUrl);
                }
                break;
            case 67 :
                onSideAction(0);
                break;
            case 68 :
                onSideAction(1);
                break;
            case 71 :
                onAction71(0, 1);
                break;
            case 74 :
                if (handleTagIfFormAction(actionId, (byte) -1, data)) {
                    return;
                }
                Downloader.current.add((HistoryItem) data);
                break;
            case 75 :
                onLevelAction(0);
                break;
            case 76 :
                onLevelAction(1);
                break;
            case 77 :
                onLevelAction(2);
                break;
            case 78 :
                onLevelAction(3);
                break;
            case 79 :
                onLevelAction(4);
                break;
            case 81 :
                onAction81();
                break;
            case 82 :
                onAction82(
                        (byte) 1);
                break;
            case 83 :
                openCurrentTask();
                break;
            case 84 :
                removeCurrentTask();
                break;
            case 85 :
                pauseCurrentTask();
                break;
            case 86 :
                retryCurrentTask();
                break;
            case 87 :
                resumeCurrentTask();
                break;
            case 88 :
                onAction88();
                break;
            case 89 :
                toggleSelection();
                break;
            case 91 :
                openExternal(1);
                break;
            case 94 :
                openExternal(4);
                break;
            case 95 :
                if (StringUtil.isNotEmpty(
                        NaviCache.naviUrl)) {
                    navigateTo(NaviCache.naviUrl);
                }
                break;
            case 96 :
                SelectionController.getInstance().start();
                break;
            case 97 :
                break;
            case 98 :
                onAction98(
                        option);
                break;
            case 99 :
                onAction99();
                break;
            case 100 :
                onAction100(data);
                break;
            case 101 :
                NaviCache.setShown(false);
                break;
            case 102 :
                currentTab().setPosition(-1, -1);
                refresh();
                break;
            case 103 :
                onAction103((HtmlPage) data);
                break;
            case 105 :
                onAction105((HtmlPage) data);
                break;
            case 106 :
                onAction106();
                break;
            case 107 :
                closeMenu();
                HtmlPage pg = currentTab().getCurrentItem();
                // The selection index is copied to the item before setOption uses it.
                pg.optionIndex = BrowserScreen.selectedIndex;
                pg.navigation.setOption(pg.optionName,
                        pg.optionIndex,
                        2);
                runCommand((Command2) null,
                        2);
                break;
            case 108 :
                onAction108((HtmlPage) data);
                break;
            case 109 :
                BrowserScreen.show();
                break;
            case 110 :
                closeMenu();
                runCommand((Command2) null,
                        2);
                // The loaded URL is baseUrl followed by the option at the selected index.
                BrowserScreen.open(new StringBuffer().append(BrowserScreen.baseUrl)
                        .append(BrowserScreen.options[BrowserScreen.selectedIndex]).toString());
                break;
            case 120 :
                onAction120(currentTab());
                break;
            case 121 :
                applyFormData(data);
                break;
            case 122 :
                currentTab().getCurrentItem().reset();
                refresh();
                break;
            case 123 :
                // Actions 123 and 124 run only once the current tab has loaded.
                if (!currentTab().isLoaded()) {
                    break;
                }
                onAction123();
                break;
            case 124 :
                if (!currentTab().isLoaded()) {
                    break;
                }
                onAction124();
                break;
            default :
                break;
        }
    }

    private void toggleSelection() {
        boolean on = SelectionController.getInstance().enabled;
        // The message is chosen from the state before toggle() flips it.
        showMessage(ResourceCache.getString(on ? 142 : 143),
                (Displayable) null);
        SelectionController.getInstance().toggle();
    }

    private void resumeCurrentTask() {
        // findTask returns -1 when no task matches the current item. Then these task helpers do
        // nothing; state 1 resumes a task and 0 pauses it.
        int task = NavLinkList.findTask(currentTab().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().setTaskState(task, 1);
        }
    }

    private void retryCurrentTask() {
        int task = NavLinkList.findTask(currentTab().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().retryTask(task);
        }
    }

    private void pauseCurrentTask() {
        int task = NavLinkList.findTask(currentTab().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().setTaskState(task, 0);
        }
    }

    private void removeCurrentTask() {
        int task = NavLinkList.findTask(currentTab().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().removeTask(task);
        }
    }

    private void openCurrentTask() {
        int task = NavLinkList.findTask(currentTab().getCurrentItem());
        if (task != -1) {
            NavLinkList.getInstance().openTask(task);
        }
    }

    /**
     * Applies form data passed as {tab, fields, optional state string}. Null data is ignored.
     */
    private void applyFormData(Object data) {
        Object[] params = (Object[]) data;
        if (params == null) {
            return;
        }
        Object[] tab = (Object[]) params[0];
        // The optional state is applied to slot 13 of the tab array, and the slot is then cleared.
        if (params.length > 2 && params[2] != null) {
            NavigationController.applyFormState((Object[]) tab[13],
                    (String) params[2]);
            tab[13] = null;
        }
        // The form is submitted only when slot 0 of the tab array is non-empty.
        if (StringUtil.isNotEmpty((String) tab[0])) {
            submitForm(tab, (Object[]) params[1]);
        }
    }

}
