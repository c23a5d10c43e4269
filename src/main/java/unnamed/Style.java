/*
 * Holds CSS properties as two parallel 64-slot arrays, a value and a unit per property id, plus a
 * background image URL. applyStyleSheet splits a declaration string into name and value pairs and
 * maps each name through NAMES and IDS to a property id. applyDeclaration then either sets one
 * property or expands a shorthand (a negative id) through setBox, setBorderSide or per-token
 * checks. setProperty turns one value into a color, a keyword id or a length in thousandths with
 * its unit code. inheritFrom and addStyle merge styles, using unit 0 to tell unset slots apart.
 */
package unnamed;

/**
 * CSS property bag: one value and one unit per property id. Units: 1 percent, 3 em, 9 pixels
 * (lengths are stored times 1000), 16 keyword id, 17 color 0xRRGGBB, 19 plain number. Unit 0
 * means the property is not set.
 */
public class Style {

    /**
     * Number of property slots; the highest id used by IDS, setBox and setBorderSide is 60. set
     * does no range check, so an id of 64 or more throws ArrayIndexOutOfBoundsException.
     */
    public static final int COUNT = 64;

    /**
     * Indexed by property id in step with units; a value counts only while its unit is nonzero, so
     * getValue reports -1 for an unset slot whatever is stored here.
     */
    public final int[] values = new int[COUNT];
    public final byte[] units = new byte[COUNT];

    /** Background image URL as written; property 51 later holds its page entry index. */
    public String src = null;

    /** Keyword names; the index is the id stored with unit 16. Unused ids are null. */
    private static final String[] KEYWORDS = new String[128];

    /** Properties a child takes from its parent when it sets none itself. */
    private static final int[] INHERITED = {4, 7, 11, 12, 16, 17, 25};

    /** CSS property names and their ids; a box name sets all four sides. */
    private static final String[] NAMES = {"background-color", "background", "color", "display",
            "font-weight", "font-size", "line-height", "text-align", "text-decoration", "border-spacing",
            "list-style-type", "width", "height", "background-image", "background-repeat",
            "background-position", "vertical-align", "padding-top", "padding-right", "padding-bottom",
            "padding-left", "padding", "border-color", "border-width", "border-style", "border",
            "border-top", "border-right", "border-bottom", "border-left", "font"};
    /**
     * Same order as NAMES, so IDS[i] belongs to NAMES[i]. A non-negative entry is set directly by
     * setProperty; a negative one marks a shorthand handled in applyDeclaration. For border-top,
     * -right, -bottom and -left it is minus that side's style id (34, 37, 36, 35).
     */
    private static final int[] IDS = {0, -2, 4, 5, 7, 11, 12, 16, 17, 23, 25, 42, 43, 51, 50, -9, 60,
            38, 41, 40, 39, -3, -4, -5, -6, -7, -34, -37, -36, -35, -8};

    static {
        // Indexes here are the ids stored with unit 16; gaps stay null and keyword() never matches
        // them. Entries are lower case, so callers lowercase first. The font-size keywords lie
        // together at 62..69 and the border styles at 70..78, so applyDeclaration and
        // setBorderSide test them as ranges.
        String[] k = KEYWORDS;
        k[0] = "none";
        k[8] = "center";
        k[10] = "medium";
        k[21] = "repeat-x";
        k[22] = "repeat-y";
        k[23] = "no-repeat";
        k[24] = "repeat";
        k[37] = "inline";
        k[38] = "block";
        k[57] = "right";
        k[58] = "bottom";
        k[59] = "left";
        k[60] = "top";
        k[62] = "small";
        k[63] = "large";
        k[64] = "x-small";
        k[65] = "x-large";
        k[66] = "xx-small";
        k[67] = "xx-large";
        k[68] = "smaller";
        k[69] = "larger";
        k[70] = "solid";
        k[71] = "dashed";
        k[72] = "dotted";
        k[73] = "double";
        k[74] = "inset";
        k[75] = "outset";
        k[76] = "groove";
        k[77] = "ridge";
        k[78] = "hidden";
        k[79] = "inline-block";
        k[80] = "list-item";
        k[81] = "table";
        k[82] = "disc";
        k[83] = "circle";
        k[84] = "square";
        k[85] = "decimal";
        k[86] = "justify";
        k[87] = "italic";
        k[88] = "normal";
        k[104] = "underline";
        k[105] = "overline";
        k[106] = "line-through";
        k[111] = "middle";
        k[115] = "bold";
    }

    public Style() {
    }

    /** Sets one property. */
    public void set(int property, int value, byte unit) {
        // Any byte is stored as the unit; passing unit 0 unsets the property.
        values[property] = value;
        units[property] = unit;
    }

    public int getValue(int property) {
        // A stored value of -1 and an unset slot look alike here; callers that need the difference
        // check getUnit.
        return units[property] == 0 ? -1 : values[property];
    }

    public int getUnit(int property) {
        return units[property];
    }

    /** True when no property and no background image is set. */
    public boolean isEmpty() {
        // A background image alone makes the style non-empty, even when every unit is 0.
        if (src != null) {
            return false;
        }
        for (int i = 0; i < COUNT; i++) {
            if (units[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** Takes the inherited properties this style does not set from the parent. */
    public void inheritFrom(Style parent) {
        if (parent == null) {
            return;
        }
        // Only slots still unset here are filled, so values the child set itself win; src is never
        // inherited.
        for (int i = 0; i < INHERITED.length; i++) {
            int p = INHERITED[i];
            if (units[p] == 0 && parent.units[p] != 0) {
                values[p] = parent.values[p];
                units[p] = parent.units[p];
            }
        }
    }

    /** Copies every property the other style sets over this one. */
    public void addStyle(Style other) {
        if (other == null) {
            return;
        }
        // Later calls win: applying a, then b, leaves b's value wherever both set a property,
        // while slots b leaves unset keep this style's value.
        for (int i = 0; i < COUNT; i++) {
            if (other.units[i] != 0) {
                values[i] = other.values[i];
                units[i] = other.units[i];
            }
        }
        if (other.src != null) {
            src = other.src;
        }
    }

    /** Applies declarations written "name: value; name: value". */
    public void applyStyleSheet(String declarations) {
        int pos = 0;
        int len = declarations.length();
        // Each pass takes one declaration from pos up to the next ';' or the end of the string.
        // Example: "color: red; width:10px !important" gives key color with value red, then key
        // width with value 10px.
        while (pos < len) {
            int end = declarations.indexOf(';', pos);
            if (end < 0) {
                end = len;
            }
            int colon = declarations.indexOf(':', pos);
            // colon > pos rejects an empty name, and colon < end stops a colon that belongs to a
            // later declaration from being used.
            if (colon > pos && colon < end) {
                String key = declarations.substring(pos, colon).trim().toLowerCase();
                String value = declarations.substring(colon + 1, end).trim();
                // Matched case-insensitively and cut off together with everything after it; the
                // priority itself is not kept.
                int important = value.toLowerCase().indexOf("!important");
                if (important >= 0) {
                    value = value.substring(0, important).trim();
                }
                // Unknown names and empty values are dropped without effect.
                int at = indexOf(NAMES, key);
                if (at >= 0 && value.length() > 0) {
                    applyDeclaration(IDS[at], value);
                }
            }
            pos = end + 1;
        }
    }

    private void applyDeclaration(int id, String value) {
        // Non-negative ids are single properties and get the value string whole, unsplit.
        if (id >= 0) {
            setProperty(id, value, 0);
            return;
        }
        // Shorthands are first split into tokens, with parenthesised parts such as url(...) kept
        // as one token.
        String[] parts = split(value);
        switch (id) {
            case -2:
                // background: color, image, repeat
                for (int i = 0; i < parts.length; i++) {
                    // Each token is classified on its own; tokens of none of these kinds, such as
                    // positions, are ignored. Example: "#fff url(a.png) no-repeat" sets 0 to
                    // 0xffffff, src to a.png and 50 to keyword 23.
                    String p = parts[i].toLowerCase();
                    if (p.startsWith("url(")) {
                        setProperty(51, parts[i], 0);
                    } else if (p.startsWith("repeat") || p.equals("no-repeat")) {
                        setProperty(50, p, 0);
                    } else if (parseColor(p) != -1) {
                        setProperty(0, p, 0);
                    }
                }
                break;
            case -9:
                // background-position: x then y
                if (parts.length > 0) {
                    setProperty(48, parts[0], 0);
                    setProperty(49, parts.length > 1 ? parts[1] : "center", 0);
                }
                break;
            case -3:
                setBox(38, parts);
                break;
            case -4:
                setBox(26, parts);
                break;
            case -5:
                setBox(30, parts);
                break;
            case -6:
                setBox(34, parts);
                break;
            case -7:
                // The same tokens are applied to every side, style ids 34 through 37.
                for (int side = 0; side < 4; side++) {
                    setBorderSide(34 + side, parts);
                }
                break;
            case -8:
                // Only weight and size are taken; tokens such as italic or family names are
                // skipped. Example: for "bold 12px/1.5 serif", bold sets 7, and 12px/1.5 sets 12
                // to 1500 em and 11 to 12000 px.
                for (int i = 0; i < parts.length; i++) {
                    String p = parts[i].toLowerCase();
                    int slash = p.indexOf('/');
                    // The keyword lookup uses the part before any slash, so "large/2" still counts
                    // as a size.
                    int k = keyword(slash < 0 ? p : p.substring(0, slash));
                    if (p.equals("bold") || p.equals("normal")) {
                        setProperty(7, p, 0);
                    } else if (p.length() > 0 && (Character.isDigit(p.charAt(0)) || k == 10 || (k >= 62 && k <= 69))) {
                        if (slash >= 0) {
                            // start = slash + 1 makes setProperty read only the line height after
                            // the slash.
                            setProperty(12, p, slash + 1);
                            p = p.substring(0, slash);
                        }
                        setProperty(11, p, 0);
                    }
                }
                break;
            default:
                // border-top/-right/-bottom/-left: minus the side's style id
                setBorderSide(-id, parts);
                break;
        }
    }

    /** Sets top, right, bottom, left from 1 to 4 values; base is the top property id. */
    private void setBox(int base, String[] parts) {
        // With no tokens, all four sides stay unchanged.
        if (parts.length == 0) {
            return;
        }
        // Follows the CSS box rule: one value sets all sides, two give vertical then horizontal,
        // and three give top, horizontal, bottom. Example: "1px 2px 3px" gives top 1, right 2,
        // bottom 3 and left 2, copied from right.
        String top = parts[0];
        String right = parts.length > 1 ? parts[1] : top;
        String bottom = parts.length > 2 ? parts[2] : top;
        String left = parts.length > 3 ? parts[3] : right;
        if (base == 38) {
            // padding ids: top 38, left 39, bottom 40, right 41
            setProperty(38, top, 0);
            setProperty(41, right, 0);
            setProperty(40, bottom, 0);
            setProperty(39, left, 0);
        } else {
            // border ids per side: top +0, left +1, bottom +2, right +3
            setProperty(base, top, 0);
            setProperty(base + 3, right, 0);
            setProperty(base + 2, bottom, 0);
            setProperty(base + 1, left, 0);
        }
    }

    /** Border shorthand for the side whose style id is given: width, style and color. */
    private void setBorderSide(int styleId, String[] parts) {
        // Token order is free: none or solid..hidden sets the style, a token starting with a digit
        // or the keyword medium sets the width at styleId - 4, and a color sets styleId - 8. For
        // border-top (34) that means width 30 and color 26. Other tokens, such as thin, are
        // ignored.
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].toLowerCase();
            int k = keyword(p);
            if (k == 0 || (k >= 70 && k <= 78)) {
                setProperty(styleId, p, 0);
            } else if (p.length() > 0 && (Character.isDigit(p.charAt(0)) || k == 10)) {
                setProperty(styleId - 4, p, 0);
            } else if (parseColor(p) != -1) {
                setProperty(styleId - 8, p, 0);
            }
        }
    }

    /**
     * Sets a property from a CSS value read from position start: a color for properties 0 and
     * 26..29, url(...) for 51, else a keyword, a length (px, pt, em, ex, %) or a number.
     */
    public void setProperty(int property, String value, int start) {
        // start lets a caller skip a prefix, as the font shorthand does after a slash; a value
        // that is empty from there on sets nothing.
        String v = value.substring(start).trim();
        if (v.length() == 0) {
            return;
        }
        String lower = v.toLowerCase();
        // url( and the last ')' are removed, then a leading quote together with the final
        // character. none or an empty result clears src. Example: url('a.png') gives a.png.
        if (property == 51) {
            if (lower.startsWith("url(")) {
                int close = v.lastIndexOf(')');
                v = v.substring(4, close < 0 ? v.length() : close).trim();
            }
            if (v.length() > 1 && (v.charAt(0) == '"' || v.charAt(0) == '\'')) {
                v = v.substring(1, v.length() - 1);
            }
            src = v.length() == 0 || lower.equals("none") ? null : v;
            return;
        }
        // These properties try a color before a keyword, so red becomes 0xff0000 with unit 17; for
        // any other property a color name is not read as a color.
        if (property == 0 || property == 4 || (property >= 26 && property <= 29)) {
            int color = parseColor(lower);
            if (color != -1) {
                set(property, color, (byte) 17);
                return;
            }
        }
        // A known keyword wins over number parsing for every property.
        int k = keyword(lower);
        if (k >= 0) {
            set(property, k, (byte) 16);
            return;
        }
        // The number is built in thousandths from the whole digits and up to three fraction
        // digits. Example: "-1.25em" gives whole 1, frac 250 and milli -1250 with unit 3. Text
        // with no digit at all, as in "auto", leaves the property unchanged.
        int i = 0;
        int len = lower.length();
        boolean negative = false;
        if (lower.charAt(0) == '-' || lower.charAt(0) == '+') {
            negative = lower.charAt(0) == '-';
            i++;
        }
        int whole = 0;
        int frac = 0;
        int scale = 1000;
        boolean digits = false;
        while (i < len && Character.isDigit(lower.charAt(i))) {
            whole = whole * 10 + (lower.charAt(i++) - '0');
            digits = true;
        }
        if (i < len && lower.charAt(i) == '.') {
            i++;
            while (i < len && Character.isDigit(lower.charAt(i))) {
                // scale steps through 100, 10 and 1, so a fourth or later fraction digit is read
                // but adds nothing: 0.1239 gives 123.
                if (scale > 1) {
                    scale /= 10;
                    frac += (lower.charAt(i) - '0') * scale;
                }
                i++;
                digits = true;
            }
        }
        if (!digits) {
            return;
        }
        int milli = whole * 1000 + frac;
        if (negative) {
            milli = -milli;
        }
        // The trimmed text after the number picks the unit, and an unlisted unit such as cm sets
        // nothing. ex is taken as half an em, and pt as 4/3 px: 12pt gives 12000 * 4 / 3 = 16000,
        // that is 16 px.
        String unit = lower.substring(i).trim();
        if (unit.equals("%")) {
            set(property, milli, (byte) 1);
        } else if (unit.equals("em")) {
            set(property, milli, (byte) 3);
        } else if (unit.equals("ex")) {
            set(property, milli / 2, (byte) 3);
        } else if (unit.equals("pt")) {
            set(property, milli * 4 / 3, (byte) 9);
        } else if (unit.equals("px") || unit.length() == 0) {
            // On every other property a bare number counts as px, so width: 10 equals width: 10px.
            if (unit.length() == 0 && property == 12) {
                // a bare line-height is a factor of the font size
                set(property, milli, (byte) 3);
            } else {
                set(property, milli, (byte) 9);
            }
        }
    }

    /** Keyword id of a CSS keyword, or -1. */
    public static int keyword(String name) {
        // A linear scan over all 128 slots, case-sensitive; name must not be null.
        for (int i = 0; i < KEYWORDS.length; i++) {
            if (name.equals(KEYWORDS[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Parses #rgb, #rrggbb, rgb(r,g,b) or a basic color name; -1 when it is none of these. */
    public static int parseColor(String value) {
        // Input is lowercased first, so #ABC and #abc give the same color.
        String v = value.trim().toLowerCase();
        try {
            if (v.startsWith("#")) {
                v = v.substring(1);
            } else if (v.startsWith("rgb(")) {
                int close = v.indexOf(')');
                // Commas become spaces, so "rgb(255, 0, 50%)" splits into 255, 0 and 50%. A
                // percent is scaled as 50 * 255 / 100 = 127 and each channel is clamped to 0..255,
                // giving 0xff007f. A count other than three gives -1.
                String[] parts = split(v.substring(4, close < 0 ? v.length() : close).replace(',', ' '));
                if (parts.length != 3) {
                    return -1;
                }
                int rgb = 0;
                for (int i = 0; i < 3; i++) {
                    String p = parts[i];
                    int c = p.endsWith("%") ? Integer.parseInt(p.substring(0, p.length() - 1)) * 255 / 100
                            : Integer.parseInt(p);
                    rgb = (rgb << 8) | Math.max(0, Math.min(255, c));
                }
                return rgb;
            } else {
                // A named color returns at once; any other text falls through to the hex length
                // checks below, just like text after '#'.
                int at = indexOf(COLOR_NAMES, v);
                if (at >= 0) {
                    return COLOR_VALUES[at];
                }
            }
            if (v.length() == 3) {
                int r = Integer.parseInt(v.substring(0, 1), 16);
                int g = Integer.parseInt(v.substring(1, 2), 16);
                int b = Integer.parseInt(v.substring(2, 3), 16);
                // Multiplying by 17 doubles each short hex digit: #abc gives 0xaa, 0xbb, 0xcc,
                // that is 0xaabbcc.
                return (r * 17 << 16) | (g * 17 << 8) | b * 17;
            }
            if (v.length() == 6) {
                return Integer.parseInt(v, 16);
            }
        } catch (NumberFormatException e) {
        }
        // Reached for a bad hex digit or integer (NumberFormatException) and for any hex length
        // other than 3 or 6.
        return -1;
    }

    /**
     * Parallel to COLOR_VALUES; gray and grey share a value.
     */
    private static final String[] COLOR_NAMES = {"black", "silver", "gray", "white", "maroon", "red",
            "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua",
            "orange", "grey"};
    private static final int[] COLOR_VALUES = {0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000,
            0xff0000, 0x800080, 0xff00ff, 0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff,
            0x008080, 0x00ffff, 0xffa500, 0x808080};

    /**
     * Exact, case-sensitive match giving the first index, or -1.
     */
    private static int indexOf(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /** Splits on white space, keeping rgb(...) and url(...) in one piece. */
    private static String[] split(String value) {
        // Characters at or below a space count as blanks. Inside parentheses blanks do not end a
        // token, so "url(a b.png) repeat" gives two tokens; empty input gives an empty array.
        java.util.Vector out = new java.util.Vector();
        int len = value.length();
        int i = 0;
        while (i < len) {
            while (i < len && value.charAt(i) <= ' ') {
                i++;
            }
            int start = i;
            int depth = 0;
            while (i < len && (depth > 0 || value.charAt(i) > ' ')) {
                char c = value.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
                i++;
            }
            // Skips the empty token that trailing blanks would leave.
            if (i > start) {
                out.addElement(value.substring(start, i));
            }
        }
        String[] parts = new String[out.size()];
        out.copyInto(parts);
        return parts;
    }
}
