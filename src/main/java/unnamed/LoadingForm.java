/*
 * Shows a waiting screen while a task runs, or a start-up progress bar in mode 2, and lets the
 * user cancel it or leave it. The constructor starts a thread running run. That thread requests a
 * repaint every tick until setState moves state to 99, then hands the display to the browser or,
 * in mode 3, offers a choice; its finally block releases images and font. paintAll draws either
 * the mode 2 bar, fed by addProgress, or a tip or status message above five animated dots.
 * Commands, select and back keys, and taps on the drawn buttons all lead to performAction,
 * showBrowser or showStartPage, gated by canAct and isWaitingExit.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.util.Random;

import javax.microedition.lcdui.Display;

public final class LoadingForm extends BaseScreen implements Runnable, javax.microedition.lcdui.CommandListener
{
	private WebClient                client                = null;
	private Display                  display               = null;
	private int                      screenWidth           = 0;
	private int                      screenHeight          = 0;
	/**
	 * Set on show and on resize; makes paintAll redraw the background and images, not just the
	 * message panel.
	 */
	private boolean                  repaintNeeded         = true;
	/**
	 * State 99 is final: setState ignores changes once it is reached, and run finishes when it
	 * sees it.
	 */
	private int                      state                 = 0;
	/**
	 * Hit areas recorded by drawButton and read by pointerPressed; they stay 0 until a button has
	 * been drawn.
	 */
	private short                    leftEdge              = 0;
	private short                    leftTextEnd           = 0;
	private short                    rightTextStart        = 0;
	private int                      buttonTop             = 0;
	private int                      dotIndex              = 0;
	/**
	 * performAction sets this to -1 so paintAll shows string 165 instead of the state text.
	 */
	public byte                      statusCode            = 0;
	/**
	 * Used in mode 3: 0 returns to the browser when state reaches 99, and 1 makes isWaitingExit
	 * true and disables canAct.
	 */
	public byte                      exitMode              = -1;
	private javax.microedition.lcdui.Command resumeCommand;
	private javax.microedition.lcdui.Command backCommand;
	private javax.microedition.lcdui.Command actionCommand;
	public boolean                      premium               = false;
	public byte                      mode                  = 0;
	private javax.microedition.lcdui.Font    font                  = javax.microedition.lcdui.Font.getFont(0, 0, 8);
	private int                      lineHeight            = 0;
	private javax.microedition.lcdui.Image       headerImage           = null;
	private javax.microedition.lcdui.Image       footerImage           = null;
	private javax.microedition.lcdui.Image[]     dotImages             = null;
	private int                      panelTop              = 0;
	private int                      dotsY                 = 0;
	private int                      panelHeight           = 0;
	/**
	 * Percent shown by the mode 2 bar, from 0 to 100.
	 */
	private int                      progress              = 0;
	private boolean                  needsInit             = true;
	/**
	 * Stays -1 until paintAll picks a tip; after that the same tip is kept for the life of the
	 * form.
	 */
	private byte                     tipIndex              = -1;
	/**
	 * Cancelled by performAction only when the browser has no current tab.
	 */
	public Cancelable                task;

	public LoadingForm(WebClient client)
	{
		this(client, 0);
	}

	/**
	 * The cancel command is registered only on devices with command keys and only when canAct
	 * allows. Without command keys the form goes full screen, and paintAll draws the same label
	 * instead. The thread is started last, after every field it reads has been set.
	 */
	public LoadingForm(WebClient client, int mode)
	{
		this.client = client;
		this.display = client.display;
		this.mode = (byte) mode;
		this.actionCommand = new javax.microedition.lcdui.Command(ResourceCache.getString(322), javax.microedition.lcdui.Command.CANCEL, 0);
		try
		{
			if (!Device.hasCommandKeys())
			{
				this.setFullScreenMode(true);
			}
		}
		catch (Throwable e)
		{
			;
		}

		// Example: a small font 12 px high gives lineHeight 14.
		this.lineHeight = this.font.getHeight() + 2;
		// very small fonts get the line height of a larger font
		if (this.font.getHeight() <= 9)
		{
			this.lineHeight = javax.microedition.lcdui.Font.getFont(0, 0, 16).getHeight() + 1;
		}

		StringUtil.updateLayout();
		if (Device.hasCommandKeys() && this.canAct())
		{
			this.addCommand(this.actionCommand);
			this.setCommandListener(this);
		}

		(new Thread(this)).start();
	}

	/**
	 * Each time the form is shown in mode 3, a new Worker is started with this form.
	 */
	public final void showNotify()
	{
		if (this.mode == 3)
		{
			Worker action;
			(action = new Worker(26, this)).start();
		}

		this.repaintNeeded = true;
	}

	public final void sizeChanged(int width, int height)
	{
		this.repaintNeeded = true;
	}

	/**
	 * resumeCommand and backCommand exist only after run has seen mode 3 end with exitMode other
	 * than 0.
	 */
	public final void commandAction(javax.microedition.lcdui.Command command,
			javax.microedition.lcdui.Displayable displayable)
	{
		if (this.actionCommand == command)
		{
			this.performAction();
		}
		else if (this.resumeCommand == command)
		{
			this.showStartPage();
		}
		else if (this.backCommand == command)
		{
			this.showBrowser();
		}
	}

	/**
	 * Select goes back to the browser while the exit choice is pending, and otherwise cancels when
	 * canAct allows. Back opens the start page only while the choice is pending. Back is tested on
	 * the raw code, select on the normalized one.
	 */
	public final void handleKeyDown(int rawKeyCode)
	{
		int keyCode = KeyCodes.normalize(rawKeyCode);
		if (KeyCodes.isSelectKey(keyCode))
		{
			if (this.isWaitingExit())
			{
				this.showBrowser();
				return;
			}
			if (this.canAct())
			{
				this.performAction();
				return;
			}
		}
		else if (KeyCodes.isBackKey(rawKeyCode) &&
			this.isWaitingExit())
		{
			this.showStartPage();
			return;
		}
	}

	/**
	 * Both areas are tested, so one tap is checked against the right button and the left button.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (x > this.rightTextStart && y > this.buttonTop)
		{
			if (this.isWaitingExit())
			{
				this.showBrowser();
			}
			else if (this.canAct())
			{
				this.performAction();
			}
		}

		if (this.leftEdge < x && x < this.leftTextEnd && y > this.buttonTop && this.isWaitingExit())
		{
			this.showStartPage();
		}
	}

	private void showBrowser()
	{
		this.display.setCurrent(BrowserScreen2.getInstance());
	}

	private void showStartPage()
	{
		BrowserScreen2 screen = BrowserScreen2.getInstance();
		this.display.setCurrent(screen);
		// flags2 is set on the shared browser screen before goStartPage runs on it.
		screen.flags2 = 1;
		screen.goStartPage();
	}

	/**
	 * Picks what to cancel: the current tab's pendingTask, which also ends the form with state 99,
	 * otherwise the tab's backgroundTask, or this.task when there is no tab. Only a running task
	 * is cancelled, and its tab is then set back to state 0.
	 */
	private void performAction()
	{
		long now = System.currentTimeMillis();
		this.statusCode = (byte) -1;
		this.serviceRepaints();
		BrowserTab tab = WebClient.browser != null
			? WebClient.browser.currentPage() : null;
		Cancelable cancelable = null;
		if (tab != null)
		{
			if ((cancelable = tab.pendingTask) != null)
			{
				this.setState(99);
			}
			else
			{
				cancelable = tab.backgroundTask;
			}
		}
		else
		{
			cancelable = this.task;
		}

		if (cancelable != null && cancelable.isRunning())
		{
            cancelable.cancel(true);
            // now was read before cancel(true), so this measures how long the cancel blocked;
            // example: 9 s in mode 1 with the task stopped shows alert string 395.
            if (this.mode == 1 &&
				System.currentTimeMillis() - now > 8000L &&
				!cancelable.isRunning())
			{
				BrowserScreen2.getInstance().showAlert(
					ResourceCache.getString(395), true);
			}

			if (tab != null)
			{
				tab.setState(0);
			}

			// Example: state 50 in mode 0 runs the task again with execute(false); state 51, state
			// 99 or any other mode does not. If the new run throws, the form ends with state 99.
			boolean shouldRetry = this.state < 51 && this.state >= 0 && this.mode == 0;
			if (shouldRetry)
			{
				try
				{
					cancelable.execute(false);
					return;
				}
				catch (Throwable e)
				{
					this.setState(99);
				}
			}
		}
	}

	// align 1 draws at the right edge, align 0 at the left edge
	private void drawButton(Graphics2 g, String text,
			int bgColor, byte align)
	{
		// Besides drawing, records the hit area for pointerPressed: rightTextStart for the right
		// label, leftEdge and leftTextEnd for the left label. buttonTop, one line plus 2 px above
		// the bottom edge, is shared by both.
		short x;
		if (align == 1)
		{
			x = (short) (this.screenWidth - this.font
				.stringWidth(text) - 2);
			this.rightTextStart = x;
		}
		else
		{
			x = 2;
			this.leftEdge = 2;
		}

		short textX = x;
		if (align == 0)
		{
			this.leftTextEnd = (short) (this.leftEdge + this.font
				.stringWidth(text));
		}

		this.buttonTop = this.screenHeight - (this.lineHeight + 2);
		// bgColor -1 draws the label with no background strip.
		if (bgColor != -1)
		{
			g.setColor(bgColor);
			g.fillRect(0, this.buttonTop, this.screenWidth, this
				.lineHeight + 2);
		}

		g.setFont(this.font);
		g.setColor(5658956);
		g.drawString(text, textX, this.buttonTop);
	}

	public final void paintAll(Graphics2 g)
	{
		this.screenWidth = this.getWidth();
		this.screenHeight = this.getHeight();

		// Any Throwable while drawing ends the paint silently, leaving the frame partly drawn.
		try
		{
			char[][] lines;
			if (this.mode == 2)
			{
				// Width and height were just read, so this redraws unless memory is low and no
				// repaint was requested.
				if (this.screenWidth != this.getWidth() ||
					this.screenHeight != this.getHeight() ||
					this.repaintNeeded || !Device.isLowMemory())
				{
					if (this.headerImage == null)
					{
						this.headerImage = ResourceCache.getImage(this.screenHeight >= 200 ? 30 : 29);
					}

					g.setColor(5942783);
					g.fillRect(0, 0, this.screenWidth, this
						.screenHeight);
					// Centres the image plus four lines vertically; dotsY then moves to the image
					// bottom, where the prompt area starts.
					this.dotsY = this.screenHeight - (this.headerImage
						.getHeight() + (this.lineHeight << 2)) >> 1;
					g.drawImage(this.headerImage, this.screenWidth -
						this.headerImage.getWidth() >> 1,
						this.dotsY, 20);
					this.dotsY += this.headerImage.getHeight();
					// On low memory the image is dropped after drawing and reloaded on the next
					// full redraw.
					if (Device.isLowMemory())
					{
						this.headerImage = null;
					}
				}

				int barWidth = this.screenWidth - 40;
				char[][] promptLines = StringUtil.wrapText(ResourceCache.getString(169),
					barWidth, this.font, -1);
				// Centres the prompt plus three lines below the image, raised by 10 px; textY
				// grows before each line is drawn, so the first line sits one line below this
				// start.
				int textY = this.dotsY + (this.screenHeight -
					this.dotsY -
					this.lineHeight * (promptLines.length + 3) >>
					1) - 10;
				g.setFont(this.font);
				g.setColor(5658956);

				char[] line;
				for (int i = 0; i < promptLines.length; ++i)
				{
					g.drawChars(line = promptLines[i], 0, line.length,
						this.screenWidth -
						this.font.charsWidth(line, 0, line
							.length) >> 1,
						textY += this.lineHeight);
				}

				g.setColor(8882055);
				// The bar goes one and a half lines below the text, pulled up to 2 px above the
				// last line slot if it would start lower than screenHeight - lineHeight.
				int barY = (textY = textY + (this.lineHeight + (
					this.lineHeight >> 1)))
					< this.screenHeight - this.lineHeight ? textY :
					this.screenHeight - this.lineHeight - 2;
				g.drawRect(20, barY, barWidth, this.lineHeight - 2);
				// past 60 percent the bar creeps forward on its own, up to 99
				if (this.progress != 100 && this.progress >= 60)
				{
					++this.progress;
					this.progress = this.progress < 99 ?
						this.progress : 99;
				}

				g.setColor(14775819);
				// Example: barWidth 200 at 50 percent fills 97 px inside the 2 px border.
				g.fillRect(22, barY + 2, (barWidth * this.progress /
					100) - 3, this.lineHeight - 5);
				g.setColor(8882055);
				String percent = new StringBuffer().append(this.progress).append(
					"%").toString();
				int percentWidth = this.font.stringWidth(percent);
				g.drawText(percent, this.screenWidth - percentWidth - 23,
					barY, percentWidth, this
					.lineHeight, 2, 2);
				return;
			}

			// Runs once, on the first mode 0 paint after the start-up is done (WebClient.navigate): the
			// browser is laid out again with the settings and given its tab's soft keys.
			if (this.mode == 0 && this.needsInit && Device.isReady())
			{
				StringUtil.updateLayout();
				StringUtil.clearCache();
				TextMetrics.initMetrics();
				// Cleared before the browser calls, so if they throw, the set-up is not repeated
				// on later paints.
				this.needsInit = false;
				BrowserScreen2.getInstance().resetAndRefresh();
				BrowserScreen2.getInstance().updateView();
			}

			String message;
			if (this.mode == 0 && !this.premium)
			{
				if (this.tipIndex == -1)
				{
					// Even for Integer.MIN_VALUE, whose absolute value stays negative, the
					// remainder is 0, so the index is always 0 to 3.
					this.tipIndex = (byte) (Math.abs(new Random().nextInt()) % 4);
				}

				message = (new String[]
					{
						ResourceCache.getString(177), ResourceCache.getString(178),
						ResourceCache.getString(179), ResourceCache.getString(180)
					})[this.tipIndex];
			}
			else
			{
				String prefix;
				// Order of choice: mode 3 ended without exitMode 0 gives 173, any other mode 3
				// paint gives 172, a pending cancel gives 165. Otherwise a mode 0 prefix is joined
				// to the text for the state. States 20 to 23 show 166 with a bracketed step from 1
				// to 4 (state 21 gives 2), and unknown states add nothing.
				String status = this.mode == 3 && this.state == 99
					&& this.exitMode != 0
					? ResourceCache.getString(173)
					: (this.mode == 3 ? ResourceCache.getString(172)
					: (this.statusCode == -1
					? ResourceCache.getString(165)
					: ((prefix = this.mode == 0
					? (this.premium
					? ResourceCache.getString(158)
					: ResourceCache.getString(167))
					: "") + (this.state == 1
					? ResourceCache.getString(159)
					: (this.state == 2
					? ResourceCache.getString(160)
					: (this.state == 3
					? ResourceCache.getString(161)
					: (this.state == 99
					? ResourceCache.getString(
					this.mode ==
					1
					? 168
					: 164)
					: (this.state ==
					50
					? ResourceCache
					.getString(162)
					: (this.state
					== 51
					? ResourceCache
					.getString(163)
					: (this.state
					>= 20
					&& this.state
					<= 23
					? (ResourceCache
					.getString(166) +
					"[" +
					ResourceCache
					.getString(170) +
					(this.state -
					19) +
					ResourceCache
					.getString(171) + "]")
					: ""))))))))));
				message = status;
			}

			if ((lines = StringUtil.wrapText(message, this.screenWidth, this
				.font, -1)) == null)
			{
				// An empty result keeps the loops valid; the layout still reserves one line.
				lines = new char[0][0];
			}

			if (this.screenWidth != this.getWidth() ||
				this.screenHeight != this.getHeight() ||
				this.repaintNeeded || !Device.isLowMemory())
			{
				g.setColor(5942783);
				g.fillRect(0, 0, this.screenWidth, this
					.screenHeight);
				// The top image is drawn only on screens at least 220 high; on shorter ones it is
				// loaded but takes no space.
				int tall = this.screenHeight >= 220 ? 1 : 0;
				if (this.headerImage == null)
				{
					this.headerImage = ResourceCache.getImage(30);
				}

				if (this.footerImage == null)
				{
					this.footerImage = ResourceCache.getImage(29);
				}

				int headerHeight = tall != 0 ? this.headerImage.getHeight() : 0;
				int footerHeight = this.footerImage.getHeight();
				int contentHeight = headerHeight + footerHeight + this.lineHeight *
					Math.max(1, lines.length) + 10;
				// Free height split into sixths; example: screen 320, content 200 and lineHeight
				// 20 give gap 16, and the first image goes at y 24 + 16 = 40. A gap of 10 or less
				// adds only 2.
				int gap = (this.screenHeight - contentHeight - this.lineHeight)
					/ 6;
				int imageY = gap * 3 / 2 + (gap > 10 ? gap : 2);
				if (tall != 0)
				{
					g.drawImage(this.headerImage, this.screenWidth -
						this.headerImage.getWidth() >> 1, imageY,
						javax.microedition.lcdui.Graphics.TOP |
						javax.microedition.lcdui.Graphics.LEFT);
				}

				imageY += headerHeight + (gap >> 1);
				g.drawImage(this.footerImage, this.screenWidth -
					this.footerImage.getWidth() >> 1, imageY,
					javax.microedition.lcdui.Graphics.TOP |
					javax.microedition.lcdui.Graphics.LEFT);
				// dotsY is the panel bottom before the extra 10 px, so the band cleared on every
				// paint reaches 10 px past the top of the dots.
				this.panelTop = imageY += footerHeight + gap;
				this.panelHeight = this.lineHeight * Math.max(1, lines.length) + gap;
				this.dotsY = imageY + this.panelHeight;
				this.panelHeight += 10;
				if (this.canAct())
				{
					this.drawButton(g, ResourceCache.getString(322), -1, (byte) 1);
				}

				if (Device.isLowMemory())
				{
					this.headerImage = null;
					this.footerImage = null;
				}

				// Only a full redraw clears this; on low-memory devices later paints then redraw
				// only the panel, the dots and the exit buttons.
				this.repaintNeeded = false;
			}

			if (this.isWaitingExit())
			{
				this.drawButton(g, ResourceCache.getString(174), 5942783, (byte) 0);
				this.drawButton(g, ResourceCache.getString(175), -1, (byte) 1);
			}

			g.setColor(5942783);
			// Cleared on every paint so a changed message does not overlap the old text.
			g.fillRect(0, this.panelTop, this.screenWidth, this.panelHeight);
			g.setFont(this.font);
			g.setColor(5658956);
			int lineY = this.panelTop;

			char[] line;
			for (int i = 0; i < lines.length; ++i)
			{
				g.drawChars(line = lines[i], 0, line.length,
					this.screenWidth - this.font.charsWidth
					(line, 0, line.length) >> 1, lineY);
				lineY += this.lineHeight;
			}

			if (this.dotImages == null)
			{
				this.dotImages = new javax.microedition.lcdui.Image[2];
				this.dotImages[0] = ResourceCache.getImage(31);
				this.dotImages[1] = ResourceCache.getImage(32);
			}

			// The start offset centres a row 70 px wide.
			int dotsX = this.screenWidth - 70 >> 1;

			// five dots, the current one highlighted
			for (int i = 0; i < 5; ++i)
			{
				g.drawImage(this.dotImages[i == this.dotIndex ? 1 : 0],
					dotsX + i * 15, this.dotsY,
					javax.microedition.lcdui.Graphics.TOP |
					javax.microedition.lcdui.Graphics.LEFT);
			}

			// Moves the highlight once per paint, wrapping from 4 back to 0.
			this.dotIndex = ++this.dotIndex % 5;
		}
		catch (Throwable e)
		{
			;
		}
	}

	/**
	 * Once state is 99 or more, every later call is ignored, so the end state sticks; each
	 * accepted change requests a repaint through markDirty.
	 */
	public final synchronized void setState(int state)
	{
		if (this.state >= 99)
		{
			return;
		}

		this.state = state;
		this.markDirty(2359418);
	}

	/**
	 * Each tick requests a repaint, which drives the dots and the creeping mode 2 bar. At state
	 * 99, mode 3 either returns to the browser and shows its notice, or adds the resume and back
	 * commands and stays. Other modes paint once more, wait one tick, then show the browser if it
	 * is not current.
	 */
	public final void run()
	{
		long delay;
		if (this.mode == 2)
		{
			delay = 1000L;
		}
		else
		{
			delay = 300L;
		}

		try
		{
			while (true)
			{
				Thread.sleep(delay);
				if (this.state == 99)
				{
					if (this.mode == 3)
					{
						if (this.exitMode == 0)
						{
							this.display.setCurrent(WebClient.browser);
							BrowserScreen2.getInstance().showNotice();
							return;
						}

						// Mode 3 with exitMode other than 0 stays on this form; without command
						// keys the buttons are drawn in paintAll instead.
						if (Device.hasCommandKeys())
						{
							this.resumeCommand = new javax.microedition.lcdui.Command(ResourceCache.getString(174), javax.microedition.lcdui.Command.OK, 0);
							this.addCommand(this.resumeCommand);
							this.backCommand = new javax.microedition.lcdui.Command(ResourceCache.getString(175), javax.microedition.lcdui.Command.CANCEL, 0);
							this.addCommand(this.backCommand);
						}

						this.serviceRepaints();
						return;
					}

					this.markDirty(2359418);
					Thread.sleep(delay);
					if (this.display.getCurrent() != WebClient.browser)
					{
						this.display.setCurrent(WebClient.browser);
					}

					return;
				}

				this.markDirty(2359418);
			}
		}
		catch (Throwable e)
		{
			// Any error, interruption included, falls back to the browser; with no browser yet it
			// waits ten seconds first, and any error here is ignored.
			try
			{
				if (WebClient.browser != null)
				{
					this.display.setCurrent(WebClient.browser);
				}
				else
				{
					Thread.sleep(10000L);
					this.display.setCurrent(WebClient.browser);
				}
			}
			catch (Exception ignored)
			{
				;
			}
		}
		finally
		{
			// Runs on every exit of the thread, including the mode 3 path that keeps the form on
			// screen.
			this.client.menuVisible = true;
			this.releaseResources();
			WebClient.instance.mainScreen = null;
		}
	}

	/**
	 * Steps add up while the total stays below 60; from there a step can only raise progress to
	 * its own value. Example: 10 plus 70 becomes 70, while 50 plus 20 stays 50 and paintAll creeps
	 * it toward 99. The repaint completes before this returns.
	 */
	public final void addProgress(int amount)
	{
		if (this.progress + amount < 60)
		{
			this.progress += amount;
		}
		else if (this.progress <= amount)
		{
			this.progress = amount;
		}

		this.repaint();
		this.serviceRepaints();
	}

	private boolean canAct()
	{
		// && binds tighter than ||, so this is true when premium, in mode 1, or in mode 3 unless
		// exitMode is 1.
		return this.premium || this.mode == 1 || this.mode == 3 &&
			this.exitMode != 1;
	}

	private boolean isWaitingExit()
	{
		// True while the ended mode 3 form waits for the user to pick the start page or the
		// browser.
		return this.mode == 3 && this.state == 99 && this.exitMode == 1;
	}

	private void releaseResources()
	{
		this.font = null;
		this.actionCommand = null;
		this.dotImages = null;
		this.headerImage = null;
		this.footerImage = null;
	}
}
