package unnamed;

import cn.uc.application.app.WebClient;

/**
 * Start-up handler created by the MIDlet's startApp: it runs host.navigate() on its own thread,
 * so startApp returns while the loading screen shows and the browser is built. It also opens the
 * handler menu (the menu canvas, action -56) and tells the host before a platform request.
 */
public final class AppHandler implements Runnable {

    public static AppHandler instance;

    private final Host host;

    public AppHandler(Host host) {
        this.host = host;
        instance = this;
        new Thread(this).start();
    }

    public void run() {
        this.host.navigate();
    }

    /** Shows the handler menu screen. */
    public final void showMenu() {
        WebClient.browser.runAction((byte) -56);
    }

    /** Called before url is handed to MIDlet.platformRequest. */
    public static void beforeRequest(String url) {
        instance.host.onIdle();
    }
}
