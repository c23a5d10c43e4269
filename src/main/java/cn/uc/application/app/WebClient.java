/*
 * MIDlet entry point that keeps the display, the shared browser screen and the running instance in
 * fields, and moves the app between startup, pause and resume. startApp creates the AppHandler on
 * the first start and calls its run method on later starts. navigate does a one-time setup the
 * first time it runs. After that, it restores the screen that was showing before a pause, or else
 * shows the browser. pauseApp only sets a flag, and navigate reads and clears it.
 */
package cn.uc.application.app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppHandler;
import unnamed.BrowserScreen2;
import unnamed.BrowserTab;
import unnamed.Device;
import unnamed.LoadingForm;
import unnamed.Host;
import unnamed.HtmlPage;
import unnamed.NaviCache;
import unnamed.ResourceCache;
import unnamed.Settings;
import unnamed.StringUtil;
import unnamed.TextMetrics;

public class WebClient extends MIDlet implements Host {
	
	public Display display = Display.getDisplay(this);
	private boolean paused = false;
	/**
	 * True until the first navigate call finishes its one-time setup. navigate clears it, so later
	 * calls only switch screens.
	 */
	private boolean initializing = true;
	
	public boolean menuVisible = false;
	public boolean lowMemoryMode = false;
	public boolean darkTheme = false;
	
	public static BrowserScreen2 browser = null;
	public LoadingForm mainScreen = null;
	
	public static WebClient instance = null;
	public static AppHandler appHandler;

	public void onIdle() {
		
	}

	public void startApp() {
		// On the first start this only creates the handler. Each later start, such as a resume
		// after pauseApp, calls run on the existing handler instead.
		if (appHandler == null) {
			appHandler = new AppHandler(this);
		} else {
			appHandler.run();
		}
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean unconditional) {
		if (browser != null) {
			browser.cleanupIfNeeded();
		}
	}
	
	public WebClient() {
		instance = this;
	}
	
	public void navigate() {
		WebClient self = this;
		if (initializing) {
			ResourceCache.loadPack();
			if (self.display == null) self.display = Display.getDisplay(self);
			Device.init();
			StringUtil.init();
			TextMetrics.init();
			browser = new BrowserScreen2(self);
			self.lowMemoryMode = !Settings.isFirstRun();
			Settings.userAgent = StringUtil.trimmed(NaviCache.bcMessage);
			StringUtil.setMode(self.lowMemoryMode);
			int code = browser.applyState(Settings.startState, 1);
			// A negative result from applyState ends the MIDlet through notifyDestroyed. The
			// command refresh and view update below still run in this call.
			if (code < 0) {
				notifyDestroyed();
				if (browser != null) {
					browser.refreshCommands();
					BrowserTab tab;
					HtmlPage item;
					if ((tab = browser.currentPage()) != null) {
						if ((item = tab.getCurrentItem()) != null) {
							item.pageOffset++;
							browser.updateView();
						}
					}
				}
			} else {
				self.mainScreen = new LoadingForm(self);
				// An empty lastTitle selects the premium case. That case also turns on darkTheme
				// and forces the second startBrowser flag to true.
				boolean premium = StringUtil.isEmpty(BrowserScreen2.lastTitle);
				self.mainScreen.premium = premium;
				self.darkTheme = premium;
				self.display.setCurrent(self.mainScreen);
				self.mainScreen.setState(1);
				browser.initScreen();
				browser.startBrowser(premium, lowMemoryMode || premium || !NaviCache.bcMessage.equals(BrowserScreen2.clientVersion));
				if (browser != null) {
					browser.refreshCommands();
					BrowserTab tab;
					HtmlPage item;
					if ((tab = browser.currentPage()) != null) {
						if ((item = tab.getCurrentItem()) != null) {
							item.pageOffset++;
							browser.updateView();
						}
					}
				}
			}
			self.initializing = false;
			Device.init();
			return;
		}
		// After a pause, the menu flag and the loading form's mode choose the screen to restore.
		// The loading form is restored while its mode is 1. Otherwise the current screen is kept,
		// or the browser is shown when nothing or a LoadingForm is showing. Clearing paused sends
		// the next call straight to the browser.
		if (self.paused) {
			if (self.menuVisible) {
				if (self.mainScreen == null || self.mainScreen.mode != 1) {
					if (self.display.getCurrent() == null || (self.display.getCurrent() instanceof LoadingForm)) {
						self.display.setCurrent(browser);
					} else self.display.setCurrent(self.display.getCurrent());
				} else self.display.setCurrent(self.mainScreen);
			} else {
				if (self.mainScreen != null) self.display.setCurrent(self.mainScreen);
			}
			self.paused = false;
			return;
		}
		self.display.setCurrent(browser);
	}
}
