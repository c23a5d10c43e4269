package unnamed;

import cn.uc.application.app.WebClient;

/**
 * Runs one of the browser's background actions on its own thread. The action code picks the work
 * and the object given to the constructor is the one called back:
 * <ul>
 * <li>5, 6, 7: paste, rename, delete in the file manager ({@link BrowserScreen});</li>
 * <li>20: list a folder, argument {BrowserScreen, HtmlPage, String path};</li>
 * <li>10: send the SMS whose number and text the SMS form left in StringUtil.extNum/extText;</li>
 * <li>12: save the current page under the name typed in the save form ({@link BrowserScreen2});</li>
 * <li>13: the long-press timer loop of the {@link TouchHandler};</li>
 * <li>19: the selection auto-scroll loop of the {@link SelectionController};</li>
 * <li>26: refresh the service data from the server while a {@link LoadingForm} shows progress.</li>
 * </ul>
 */
public final class Worker extends Thread {

    private final int action;
    private final Object arg;

    public Worker(int action, Object arg) {
        this.action = action;
        this.arg = arg;
    }

    public final void run() {
        try {
            switch (this.action) {
                case 5:
                    ((BrowserScreen) this.arg).pasteItem();
                    break;
                case 6:
                    ((BrowserScreen) this.arg).renameItem();
                    break;
                case 7:
                    ((BrowserScreen) this.arg).deleteItem();
                    break;
                case 20: {
                    Object[] args = (Object[]) this.arg;
                    ((BrowserScreen) args[0]).browse((HtmlPage) args[1], (String) args[2]);
                    break;
                }
                case 10: {
                    // The number and text were stored by the SMS form before this thread started.
                    StringBuffer uri = new StringBuffer("sms:").append(StringUtil.extNum);
                    if (StringUtil.extText != null && StringUtil.extText.length() > 0) {
                        uri.append("?body=").append(StringUtil.urlEncode(StringUtil.extText));
                    }
                    ((BrowserScreen2) this.arg).webClient.platformRequest(uri.toString());
                    break;
                }
                case 12: {
                    // The save form holding the "dwfn" name is the current page's current item.
                    BrowserScreen2 screen = (BrowserScreen2) this.arg;
                    screen.openDownloadPage(screen.currentPage().getCurrentItem());
                    break;
                }
                case 13:
                    ((TouchHandler) this.arg).runTimerLoop();
                    break;
                case 19:
                    SelectionController.getInstance().runAutoScroll();
                    break;
                case 26: {
                    // The form becomes the start-up progress screen, so the configuration request
                    // reports to it and ends it at state 99.
                    WebClient.instance.mainScreen = (LoadingForm) this.arg;
                    NaviCache cache = BrowserScreen2.getInstance().naviCache;
                    cache.expireDefaultUrl();
                    cache.ensureInitializedWith(true, true);
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable e) {
            // the action failed before it could report: the failure notice (#569)
            BrowserScreen2.getInstance().showError();
        }
    }
}
