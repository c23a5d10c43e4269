package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Font metrics and CSS size helpers (statics), and the style table of one page (an instance is
 * HtmlPage.textMetrics). Registered styles keep their values per property; lengths are stored in
 * pixels (unit 9), already scaled by the page's 8.8 fixed-point scale, and em lengths are turned
 * into pixels with the style's own font size (property 11).
 */
public final class TextMetrics {

    /** Pixel heights of the small, medium and large system fonts (size codes 0, 1, 2). */
    private static int[] fontSizes = {12, 16, 20};

    /** Extra pixels between lines when the line-spacing option is on. */
    private static int lineSpacing = 0;

    /** Font property of a style: size in pixels times 1000 once the parser has computed it. */
    private static final int FONT_SIZE = 11;

    private static final int KEYWORD_MEDIUM = 10;
    private static final int KEYWORD_SMALL = 62;
    private static final int KEYWORD_LARGE = 63;
    private static final int KEYWORD_X_SMALL = 64;
    private static final int KEYWORD_X_LARGE = 65;
    private static final int KEYWORD_XX_SMALL = 66;
    private static final int KEYWORD_XX_LARGE = 67;
    private static final int KEYWORD_SMALLER = 68;
    private static final int KEYWORD_LARGER = 69;

    /** Reads the heights of the three system font sizes. */
    public static void init() {
        int[] codes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        int[] sizes = new int[3];
        for (int i = 0; i < 3; i++) {
            sizes[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, codes[i]).getHeight();
        }
        fontSizes = sizes;
    }

    /** Takes over the settings that change metrics (line spacing); runs once settings are loaded. */
    public static void initMetrics() {
        lineSpacing = Settings.freeLineSpace ? 2 : 0;
    }

    /** Pixel size of font size code 0..2; larger values are already pixels. */
    public static int toPixels(int sizeCode) {
        if (sizeCode >= 0 && sizeCode < fontSizes.length) {
            return fontSizes[sizeCode];
        }
        return sizeCode;
    }

    /** Height of one text line in the given font. */
    public static int lineHeight(int font) {
        return StringUtil.fontHeight(font) + lineSpacing;
    }

    /** Pixels of a keyword length (medium = 3, as for border widths); 0 for other keywords. */
    public static int keywordSize(int keyword) {
        return keyword == KEYWORD_MEDIUM ? 3 : 0;
    }

    /** Pixels of a CSS font-size keyword against the parent size. */
    private static int fontKeywordSize(int keyword, int parentPx) {
        int medium = fontSizes[1];
        switch (keyword) {
            case KEYWORD_XX_SMALL:
                return medium * 3 / 5;
            case KEYWORD_X_SMALL:
                return medium * 3 / 4;
            case KEYWORD_SMALL:
                return fontSizes[0];
            case KEYWORD_MEDIUM:
                return medium;
            case KEYWORD_LARGE:
                return fontSizes[2];
            case KEYWORD_X_LARGE:
                return medium * 3 / 2;
            case KEYWORD_XX_LARGE:
                return medium * 2;
            case KEYWORD_SMALLER:
                return parentPx * 5 / 6;
            case KEYWORD_LARGER:
                return parentPx * 6 / 5;
            default:
                return parentPx;
        }
    }

    /**
     * Font size in pixels of a style whose parent's size is parentPx: px (unit 9) and em (unit 3)
     * are stored times 1000, percent (unit 1) is of the parent, unit 16 is a keyword, unit 19 plain.
     * Without a font size the parent size is returned.
     */
    public static int computeSize(Style style, int parentPx) {
        if (style == null) {
            return parentPx;
        }
        int value = style.getValue(FONT_SIZE);
        switch (style.getUnit(FONT_SIZE)) {
            case 9:
                return value / 1000;
            case 3:
                return value * parentPx / 1000;
            case 1:
                return parentPx * value / 100;
            case 16:
                return fontKeywordSize(value, parentPx);
            case 19:
                return value;
            default:
                return parentPx;
        }
    }

    // ------------------------------------------------------------------ page style table

    /** int[Style.COUNT] values of each registered style. */
    private Vector values = new Vector();
    /** byte[Style.COUNT] units of each registered style. */
    private Vector units = new Vector();

    public TextMetrics() {
    }

    /** Adds a copy of the style with its lengths in scaled pixels; returns its index. */
    public int register(Style style, int scale) {
        int[] v = new int[Style.COUNT];
        byte[] u = new byte[Style.COUNT];
        int fontPx = style.getUnit(FONT_SIZE) == 9 ? style.getValue(FONT_SIZE) / 1000 : toPixels(1);
        for (int p = 0; p < Style.COUNT; p++) {
            byte unit = (byte) style.getUnit(p);
            int value = style.getValue(p);
            if (unit == 9) {
                value = (value * scale >> 8) / 1000;
            } else if (unit == 3) {
                value = (value * fontPx / 1000) * scale >> 8;
                unit = 9;
            }
            v[p] = value;
            u[p] = unit;
        }
        this.values.addElement(v);
        this.units.addElement(u);
        return this.values.size() - 1;
    }

    /**
     * Stored value of a property (pixels for lengths). Unset gives 0 for the background and text
     * colours (the page's default colours are drawn then), the text decoration and the border
     * colours, widths and styles (0 = none), else -1.
     */
    public int value(int kind, int property) {
        if (kind < 0 || kind >= this.units.size() || ((byte[]) this.units.elementAt(kind))[property] == 0) {
            return property == 0 || property == 4 || property == 17 || property >= 26 && property <= 37 ? 0 : -1;
        }
        return ((int[]) this.values.elementAt(kind))[property];
    }

    /** Unit of a property (0 when unset). */
    public int unit(int kind, int property) {
        if (kind < 0 || kind >= this.units.size()) {
            return 0;
        }
        return ((byte[]) this.units.elementAt(kind))[property];
    }

    /** Pixels of a property: percent of base, keyword lengths, or the stored value; 0 when unset. */
    public int resolve(int kind, int property, int base) {
        int value = value(kind, property);
        switch (unit(kind, property)) {
            case 0:
                return 0;
            case 1:
                return base * value / 100;
            case 16:
                return keywordSize(value);
            default:
                return value;
        }
    }

    public void write(DataOutputStream out) throws IOException {
        int n = this.values.size();
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            int[] v = (int[]) this.values.elementAt(i);
            byte[] u = (byte[]) this.units.elementAt(i);
            for (int p = 0; p < Style.COUNT; p++) {
                out.writeByte(u[p]);
                if (u[p] != 0) {
                    out.writeInt(v[p]);
                }
            }
        }
    }

    public void read(DataInputStream in) throws IOException {
        release();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int[] v = new int[Style.COUNT];
            byte[] u = new byte[Style.COUNT];
            for (int p = 0; p < Style.COUNT; p++) {
                u[p] = in.readByte();
                v[p] = u[p] != 0 ? in.readInt() : -1;
            }
            this.values.addElement(v);
            this.units.addElement(u);
        }
    }

    /** Approximate bytes held. */
    public int size() {
        return this.values.size() * Style.COUNT * 5;
    }

    public void release() {
        this.values.removeAllElements();
        this.units.removeAllElements();
    }
}
