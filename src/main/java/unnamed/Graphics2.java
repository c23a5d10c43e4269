package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing context wrapped around a MIDP Graphics. save / restore push and pop the whole state
 * (colour, font, line style, clip, origin); pushClip / popClip use the same stack but restore only
 * the clip. clipRect cuts the new clip to the clip recorded by the last push, so a widget that
 * pushes once can set several clips inside the parent's area. Popping an empty stack goes back to
 * the clip the context started with. Text is drawn in boxes with alignment 1 (start), 2 (centre) or 3 (end),
 * optionally cut with an ellipsis. Gradients take a palette and a run of palette entries.
 */
public final class Graphics2 {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /** The wrapped MIDP graphics. */
    private final Graphics g;
    /** Current translation (origin) in device coordinates. */
    public int originX;
    public int originY;

    private int lineStyle = 0;
    // the clip the context started with, in device coordinates: resetClip and empty pops go back to it
    private final int baseX;
    private final int baseY;
    private final int baseW;
    private final int baseH;
    // entries {int[]{color, lineStyle, clipX, clipY, clipW, clipH, originX, originY}, Font}, pushed by save and pushClip
    private final Vector stack = new Vector();

    public Graphics2(Graphics g) {
        this.g = g;
        this.originX = g.getTranslateX();
        this.originY = g.getTranslateY();
        this.baseX = g.getClipX() + this.originX;
        this.baseY = g.getClipY() + this.originY;
        this.baseW = g.getClipWidth();
        this.baseH = g.getClipHeight();
    }

    // ---- state and clip stacks ----

    private void applyDeviceClip(int x, int y, int w, int h) {
        this.g.setClip(x - this.originX, y - this.originY, w, h);
    }

    private void push() {
        this.stack.addElement(new Object[]{new int[]{this.g.getColor(), this.lineStyle,
                this.g.getClipX() + this.originX, this.g.getClipY() + this.originY, this.g.getClipWidth(),
                this.g.getClipHeight(), this.originX, this.originY}, this.g.getFont()});
    }

    private Object[] pop() {
        int n = this.stack.size();
        if (n == 0) {
            return null;
        }
        Object[] entry = (Object[]) this.stack.elementAt(n - 1);
        this.stack.removeElementAt(n - 1);
        return entry;
    }

    /** Pushes colour, font, line style, clip and origin. */
    public final void save() {
        push();
    }

    /** Pops the last entry and restores all of it; an empty stack only resets the clip. */
    public final void restore() {
        Object[] entry = pop();
        if (entry == null) {
            resetClip();
            return;
        }
        int[] s = (int[]) entry[0];
        setOrigin(s[6], s[7]);
        this.g.setColor(s[0]);
        setLineStyle(s[1]);
        this.g.setFont((Font) entry[1]);
        applyDeviceClip(s[2], s[3], s[4], s[5]);
    }

    /** Pushes the current clip (on the same stack as save). */
    public final void pushClip() {
        push();
    }

    /** Pops the last entry and restores only its clip; an empty stack gives the starting clip. */
    public final void popClip() {
        Object[] entry = pop();
        if (entry == null) {
            resetClip();
            return;
        }
        int[] s = (int[]) entry[0];
        applyDeviceClip(s[2], s[3], s[4], s[5]);
    }

    /** The clip becomes the whole surface the context started with. */
    public final void resetClip() {
        applyDeviceClip(this.baseX, this.baseY, this.baseW, this.baseH);
    }

    /**
     * Sets the clip to the rectangle cut to the parent clip: the clip recorded by the last save or
     * pushClip (the starting clip when the stack is empty). Clipping twice after one push therefore
     * gives the second rectangle within the parent, not the intersection of both.
     */
    public final void clipRect(int x, int y, int w, int h) {
        int px = this.baseX;
        int py = this.baseY;
        int pw = this.baseW;
        int ph = this.baseH;
        int n = this.stack.size();
        if (n > 0) {
            int[] s = (int[]) ((Object[]) this.stack.elementAt(n - 1))[0];
            px = s[2];
            py = s[3];
            pw = s[4];
            ph = s[5];
        }
        int x1 = Math.max(x + this.originX, px);
        int y1 = Math.max(y + this.originY, py);
        int x2 = Math.min(x + this.originX + w, px + pw);
        int y2 = Math.min(y + this.originY + h, py + ph);
        applyDeviceClip(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
    }

    public final int getClipX() {
        return this.g.getClipX();
    }

    public final int getClipY() {
        return this.g.getClipY();
    }

    public final int getClipWidth() {
        return this.g.getClipWidth();
    }

    public final int getClipHeight() {
        return this.g.getClipHeight();
    }

    // ---- origin ----

    /** Moves the origin by (dx, dy). */
    public final void translate(int dx, int dy) {
        this.g.translate(dx, dy);
        this.originX += dx;
        this.originY += dy;
    }

    /** Puts the origin at (x, y) in device coordinates. */
    public final void setOrigin(int x, int y) {
        translate(x - this.originX, y - this.originY);
    }

    // ---- colour, font, line style ----

    public final void setColor(int color) {
        this.g.setColor(color);
    }

    public final void setFont(Font font) {
        if (font != null) {
            this.g.setFont(font);
        }
    }

    /** Sets the font by the program's font id (StringUtil's font table). */
    public final void setFont(int fontId) {
        setFont(StringUtil.getFont(fontId));
    }

    public final Font getFont() {
        return this.g.getFont();
    }

    /** Line style for lines and outlines: Graphics.DOTTED draws dotted, any other value solid. */
    public final void setLineStyle(int style) {
        this.lineStyle = style;
        this.g.setStrokeStyle(style == Graphics.DOTTED ? Graphics.DOTTED : Graphics.SOLID);
    }

    // ---- shapes ----

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int w, int h) {
        this.g.drawRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h) {
        this.g.fillRect(x, y, w, h);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        this.g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * Outline of the box (x, y, w, h), covering x..x+w-1 and y..y+h-1, with corner+1 pixels cut
     * off each corner.
     */
    public final void drawRoundRect(int x, int y, int w, int h, int corner) {
        int r = corner + 1;
        int right = x + w - 1;
        int bottom = y + h - 1;
        this.g.drawLine(x + r, y, right - r, y);
        this.g.drawLine(x + r, bottom, right - r, bottom);
        this.g.drawLine(x, y + r, x, bottom - r);
        this.g.drawLine(right, y + r, right, bottom - r);
        if (corner > 0) {
            this.g.drawLine(x, y + r, x + r, y);
            this.g.drawLine(right - r, y, right, y + r);
            this.g.drawLine(x, bottom - r, x + r, bottom);
            this.g.drawLine(right - r, bottom, right, bottom - r);
        }
    }

    /** Filled ellipse in the box. */
    public final void fillBullet(int x, int y, int w, int h) {
        this.g.fillArc(x, y, w, h, 0, 360);
    }

    /** Fills a bar of width w in the given colour from y down to the bottom of the clip. */
    public final void fillBar(int x, int y, int w, int color) {
        int saved = this.g.getColor();
        this.g.setColor(color);
        this.g.fillRect(x, y, w, this.g.getClipY() + this.g.getClipHeight() - y);
        this.g.setColor(saved);
    }

    /** Outline of the box in colors[index]. */
    public final void drawBorder(int x, int y, int w, int h, int[] colors, int index) {
        if (colors == null) {
            return;
        }
        int saved = this.g.getColor();
        this.g.setColor(colors[index]);
        this.g.drawRect(x, y, w - 1, h - 1);
        this.g.setColor(saved);
    }

    /** Draws a small pixel pattern: rgb[row][column] at (x+column, y+row); -1 leaves the pixel. */
    public final void drawCorner(int x, int y, int[][] rgb) {
        int saved = this.g.getColor();
        for (int row = 0; row < rgb.length; row++) {
            for (int col = 0; col < rgb[row].length; col++) {
                if (rgb[row][col] != -1) {
                    this.g.setColor(rgb[row][col]);
                    this.g.fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        this.g.setColor(saved);
    }

    /** ARGB pixels with the given scan length, alpha honoured. */
    public final void drawRgb(int[] rgb, int scanLength, int x, int y, int w, int h) {
        this.g.drawRGB(rgb, 0, scanLength, x, y, w, h, true);
    }

    /**
     * Small filled arrow in the box pointing to direction: Graphics.TOP (16) up, BOTTOM (32) down,
     * LEFT (4) left, RIGHT (8) right.
     */
    public final void drawIcon(int x, int y, int w, int h, int direction) {
        int cx = x + (w >> 1);
        int cy = y + (h >> 1);
        switch (direction) {
            case Graphics.TOP:
                this.g.fillTriangle(cx, y, x, y + h - 1, x + w - 1, y + h - 1);
                break;
            case Graphics.BOTTOM:
                this.g.fillTriangle(x, y, x + w - 1, y, cx, y + h - 1);
                break;
            case Graphics.LEFT:
                this.g.fillTriangle(x, cy, x + w - 1, y, x + w - 1, y + h - 1);
                break;
            default:
                this.g.fillTriangle(x, y, x, y + h - 1, x + w - 1, cy);
                break;
        }
    }

    // ---- gradients and skins ----

    /**
     * Fills the box with palette[start .. start+count-1] as horizontal bands from top to bottom.
     */
    public final void fillGradient(int[] palette, int x, int y, int w, int h, int start, int count) {
        if (palette == null || count <= 0 || h <= 0) {
            return;
        }
        int saved = this.g.getColor();
        for (int i = 0; i < count; i++) {
            int y0 = y + i * h / count;
            int y1 = y + (i + 1) * h / count;
            if (y1 > y0) {
                this.g.setColor(palette[start + i]);
                this.g.fillRect(x, y0, w, y1 - y0);
            }
        }
        this.g.setColor(saved);
    }

    /**
     * Skin drawing: the skin image tiled over the box, or without a skin image the gradient
     * Settings.colors[start .. start+count-1].
     */
    public final void drawSkin(Image skin, int x, int y, int w, int h, int start, int count) {
        if (skin == null) {
            fillGradient(Settings.colors, x, y, w, h, start, count);
            return;
        }
        tile(skin, x, y, w, h);
    }

    private void tile(Image tile, int x, int y, int w, int h) {
        int tw = tile.getWidth();
        int th = tile.getHeight();
        if (tw <= 0 || th <= 0) {
            return;
        }
        pushClip();
        clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                this.g.drawImage(tile, tx, ty, TOP_LEFT);
            }
        }
        popClip();
    }

    // ---- images ----

    public final void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            this.g.drawImage(image, x, y, anchor);
        }
    }

    /** The dim overlay: the tile image repeated over the box; nothing when tile is null. */
    public final void drawOverlay(Image tile, int x, int y, int w, int h, int anchor) {
        if (tile != null) {
            tile(tile, x, y, w, h);
        }
    }

    /** Draws the image, then the overlay tile over the image's area. */
    public final void drawImageWithOverlay(Image image, Image overlay, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        this.g.drawImage(image, x, y, anchor);
        int w = image.getWidth();
        int h = image.getHeight();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        drawOverlay(overlay, x, y, w, h, TOP_LEFT);
    }

    /**
     * Draws one frame of an animation strip: square frames side by side, frame tick modulo the
     * frame count, top-left at (x, y).
     */
    public final void drawImageFrame(Image strip, int tick, int x, int y, int anchor) {
        if (strip == null) {
            return;
        }
        int size = strip.getHeight();
        int frames = size > 0 ? strip.getWidth() / size : 0;
        if (frames <= 1) {
            this.g.drawImage(strip, x, y, TOP_LEFT);
            return;
        }
        int frame = (tick & 0x7fffffff) % frames;
        pushClip();
        clipRect(x, y, size, size);
        this.g.drawImage(strip, x - frame * size, y, TOP_LEFT);
        popClip();
    }

    /**
     * Moves the area (sx, sy, w, h) of this context's image to (dx, dy). With a scratch image the
     * copy goes through it (buffer -> scratch -> this context); without one Graphics.copyArea is used.
     */
    public final void copyArea(int sx, int sy, int w, int h, int dx, int dy, Image buffer, Image scratch) {
        if (scratch == null) {
            this.g.copyArea(sx, sy, w, h, dx, dy, TOP_LEFT);
            return;
        }
        scratch.getGraphics().drawImage(buffer, 0, 0, TOP_LEFT);
        pushClip();
        clipRect(dx, dy, w, h);
        this.g.drawImage(scratch, dx - sx, dy - sy, TOP_LEFT);
        popClip();
    }

    // ---- text ----

    public final void drawString(String text, int x, int y) {
        if (text != null) {
            this.g.drawString(text, x, y, TOP_LEFT);
        }
    }

    public final void drawChars(char[] data, int offset, int length, int x, int y) {
        if (data != null && length > 0) {
            this.g.drawChars(data, offset, length, x, y, TOP_LEFT);
        }
    }

    /** Text in a box, aligned, clipped to the box, without ellipsis. */
    public final void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        drawText(text, x, y, w, h, hAlign, vAlign, null, true, 0);
    }

    /**
     * One line of text in the box (x, y, w, h), aligned by hAlign / vAlign (1 start, 2 centre, 3
     * end). Text wider than w is cut and ends with ellipsis (when not null). clip keeps the
     * drawing inside the box. style is the callers' text style code (1 on titles, 0 on lists and
     * menus); the drawing is the same for both.
     */
    public final void drawText(String text, int x, int y, int w, int h, int hAlign, int vAlign, String ellipsis,
            boolean clip, int style) {
        if (text == null) {
            return;
        }
        Font font = this.g.getFont();
        String line = ellipsis != null ? fit(font, text, w, ellipsis) : text;
        int tx = align(x, w, font.stringWidth(line), hAlign);
        int ty = align(y, h, font.getHeight(), vAlign);
        if (clip) {
            pushClip();
            clipRect(x, y, w, h);
            this.g.drawString(line, tx, ty, TOP_LEFT);
            popClip();
        } else {
            this.g.drawString(line, tx, ty, TOP_LEFT);
        }
    }

    /**
     * Text broken into lines that fit w (at spaces where possible), the block aligned in the box
     * and clipped to it.
     */
    public final void drawWrappedString(String text, int x, int y, int w, int h, int hAlign, int vAlign) {
        if (text == null) {
            return;
        }
        Font font = this.g.getFont();
        Vector lines = wrap(font, text, w);
        int lineHeight = font.getHeight();
        int ty = align(y, h, lineHeight * lines.size(), vAlign);
        pushClip();
        clipRect(x, y, w, h);
        for (int i = 0; i < lines.size() && ty < y + h; i++, ty += lineHeight) {
            String line = (String) lines.elementAt(i);
            this.g.drawString(line, align(x, w, font.stringWidth(line), hAlign), ty, TOP_LEFT);
        }
        popClip();
    }

    private static int align(int start, int box, int size, int alignment) {
        if (alignment == 2) {
            return start + ((box - size) >> 1);
        }
        if (alignment == 3) {
            return start + box - size;
        }
        return start;
    }

    /** The text unchanged when it fits, else its longest prefix that fits with the ellipsis appended. */
    private static String fit(Font font, String text, int width, String ellipsis) {
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int room = width - font.stringWidth(ellipsis);
        int n = text.length();
        while (n > 0 && font.substringWidth(text, 0, n) > room) {
            n--;
        }
        return text.substring(0, n) + ellipsis;
    }

    /** Splits text into lines no wider than width; a word longer than a line is broken by characters. */
    private static Vector wrap(Font font, String text, int width) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        while (start < length) {
            int end = start;
            int lastSpace = -1;
            while (end < length && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end - start + 1) <= width) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < length && text.charAt(end) == '\n') {
                lines.addElement(text.substring(start, end));
                start = end + 1;
                continue;
            }
            if (end < length && lastSpace > start) {
                end = lastSpace;
            }
            if (end == start) {
                end = start + 1;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            while (start < length && text.charAt(start) == ' ') {
                start++;
            }
        }
        return lines;
    }
}
