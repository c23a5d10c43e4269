/*
 * Draws a progress bar by tiling a 16-pixel-wide image across the bar's bounds, clipped to the
 * filled fraction. The tile is cached in the shared screen icon slot 4 and is redrawn from the
 * skin only when that slot is empty or its height differs from the bar's.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 进度条
 */
public final class ProgressBar extends ButtonGroup {

    /** 进度条显示百分比 */
    public int percent = 0;

    public final void paint(Graphics2 graphics2) {
        BrowserScreen2 screen = BrowserScreen2.getInstance();
        Image image;
        if (screen.icons[4] != null
                && (screen.icons[4] == null || ((Image) screen
                        .icons[4]).getHeight() == bounds[3]))
            image = screen.icons[4];
        else {
            screen.icons[4] = null;
            image = screen.icons[4] = Image.createImage(
                    16, bounds[3]);
            Graphics graphics = image.getGraphics();
            Graphics2 graphics2s = new Graphics2(graphics);

            graphics2s.drawSkin(Settings.skinImage, 0, 0, bounds[2], bounds[3], 389, 8);
        }
        // The clip width scales the bar width by percent, so percent 40 with a width of 200 shows
        // 80 pixels.
        graphics2.clipRect(bounds[0], bounds[1], percent * bounds[2] / 100, bounds[3]);
        for (int i = bounds[0]; i < bounds[0] + bounds[2]; i += 16)
            graphics2.drawImage(image, i, bounds[1], 20);
    }
}
