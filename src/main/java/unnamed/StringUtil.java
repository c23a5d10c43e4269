package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: strings, UTF-8, bytes, URLs, fonts, images, streams and the touch gesture
 * tracker. An instance is a parsed URL (scheme, host, value).
 *
 * A font is passed around as a byte code: sizeIndex << 3 | style, where sizeIndex is 0 small,
 * 1 medium, 2 large and style holds the Font.STYLE_* bits. Code 0 is the small plain font.
 */
public final class StringUtil {

    // ---------------------------------------------------------------- URL object

    /** Lower-case scheme without "://", "http" when the text had none. */
    public String scheme;
    /** Lower-case host, with ":port" when the URL names one. */
    public String host;
    /** The whole URL as parsed (scheme added when missing, dot segments removed). */
    public String value;
    private String path = "/";
    private String query;

    public StringUtil(String url) {
        this(url, true);
    }

    /** With full false only the scheme and host are parsed and value keeps the text as given. */
    public StringUtil(String url, boolean full) {
        if (url == null) {
            url = "";
        }
        url = url.trim();
        int schemeEnd = schemeLength(url);
        String rest;
        if (schemeEnd > 0) {
            this.scheme = url.substring(0, schemeEnd).toLowerCase();
            rest = url.substring(schemeEnd + 1);
            if (rest.startsWith("//")) {
                rest = rest.substring(2);
            }
        } else {
            this.scheme = "http";
            rest = url.startsWith("//") ? url.substring(2) : url;
        }
        int hostEnd = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                hostEnd = i;
                break;
            }
        }
        String h = rest.substring(0, hostEnd);
        int at = h.lastIndexOf('@');
        if (at != -1) {
            h = h.substring(at + 1);
        }
        this.host = h.toLowerCase();
        if (!full) {
            this.value = url;
            return;
        }
        String tail = rest.substring(hostEnd);
        int hash = tail.indexOf('#');
        String fragment = null;
        if (hash != -1) {
            fragment = tail.substring(hash);
            tail = tail.substring(0, hash);
        }
        int q = tail.indexOf('?');
        if (q != -1) {
            this.query = tail.substring(q);
            tail = tail.substring(0, q);
        }
        this.path = removeDots(tail.length() == 0 ? "/" : tail);
        StringBuffer sb = new StringBuffer();
        sb.append(this.scheme).append("://").append(this.host).append(this.path);
        if (this.query != null) {
            sb.append(this.query);
        }
        if (fragment != null) {
            sb.append(fragment);
        }
        this.value = sb.toString();
    }

    public String getHost() {
        return this.host;
    }

    /** The host (with port) of url, or null when url is empty. */
    public static String getHost(String url) {
        if (isEmpty(url)) {
            return null;
        }
        return new StringUtil(url, false).host;
    }

    /** Length of the scheme name before ':' or 0 when s starts with none. */
    private static int schemeLength(String s) {
        if (s == null) {
            return 0;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ':') {
                return i;
            }
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            if (!(letter || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.')))) {
                return 0;
            }
        }
        return 0;
    }

    /** Removes "." and ".." segments from an absolute path. */
    private static String removeDots(String p) {
        if (p.indexOf("/.") == -1) {
            return p;
        }
        Vector segs = new Vector();
        int start = 1;
        boolean trailing = false;
        while (start <= p.length()) {
            int end = p.indexOf('/', start);
            if (end == -1) {
                end = p.length();
            }
            String seg = p.substring(start, end);
            trailing = false;
            if (seg.equals(".")) {
                trailing = true;
            } else if (seg.equals("..")) {
                if (segs.size() > 0) {
                    segs.removeElementAt(segs.size() - 1);
                }
                trailing = true;
            } else {
                segs.addElement(seg);
            }
            start = end + 1;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < segs.size(); i++) {
            sb.append('/').append((String) segs.elementAt(i));
        }
        if (trailing || sb.length() == 0) {
            sb.append('/');
        }
        return sb.toString();
    }

    /** True when s has no scheme, so it must be resolved against a base. */
    public static boolean isRelative(String s) {
        return s != null && schemeLength(s) == 0;
    }

    /** Resolves href against a base URL (RFC 3986, section 5.2). */
    public static String resolveUrl(String base, String href) {
        if (href == null) {
            return base;
        }
        href = href.trim();
        if (isEmpty(base)) {
            return href;
        }
        if (!isRelative(href)) {
            return href;
        }
        return resolveUrl(new StringUtil(base), href);
    }

    public static String resolveUrl(StringUtil base, String href) {
        if (href == null) {
            return base == null ? null : base.value;
        }
        href = href.trim();
        if (base == null || !isRelative(href)) {
            return href;
        }
        String origin = base.scheme + "://" + base.host;
        if (href.startsWith("//")) {
            return base.scheme + ":" + href;
        }
        if (href.length() == 0) {
            return withoutFragment(base.value);
        }
        if (href.charAt(0) == '#') {
            return withoutFragment(base.value) + href;
        }
        if (href.charAt(0) == '?') {
            return origin + base.path + href;
        }
        String suffix = "";
        int cut = firstIndexOf(href, '?', '#');
        if (cut != -1) {
            suffix = href.substring(cut);
            href = href.substring(0, cut);
        }
        String p;
        if (href.startsWith("/")) {
            p = href;
        } else {
            p = base.path.substring(0, base.path.lastIndexOf('/') + 1) + href;
        }
        return origin + removeDots(p) + suffix;
    }

    /** resolveUrl on UTF-8 bytes. */
    public static byte[] resolveHref(byte[] base, byte[] href) {
        if (href == null) {
            return base;
        }
        if (base == null) {
            return href;
        }
        return toBytes(resolveUrl(decode(base), decode(href)));
    }

    private static String withoutFragment(String s) {
        int i = s.indexOf('#');
        return i == -1 ? s : s.substring(0, i);
    }

    private static int firstIndexOf(String s, char a, char b) {
        int i = s.indexOf(a);
        int j = s.indexOf(b);
        if (i == -1) {
            return j;
        }
        return (j == -1 || i < j) ? i : j;
    }

    /** Removes surrounding space and the tab and line breaks inside an href. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.indexOf('\n') == -1 && url.indexOf('\r') == -1 && url.indexOf('\t') == -1) {
            return url;
        }
        StringBuffer sb = new StringBuffer(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c != '\n' && c != '\r' && c != '\t') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Percent-encodes the UTF-8 bytes of s; only letters, digits and "-_.~" stay as they are. */
    public static String urlEncode(String s) {
        if (s == null) {
            return null;
        }
        byte[] b = toBytes(s);
        StringBuffer sb = new StringBuffer(b.length + 16);
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 15]);
            }
        }
        return sb.toString();
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** URL-decodes s ('+' is a space, %XX a byte) and reads the bytes in charset. */
    public static String decode(String s, String charset) throws IOException {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hexValue(s.charAt(i + 1)) >= 0 && hexValue(s.charAt(i + 2)) >= 0) {
                out.write(hexValue(s.charAt(i + 1)) << 4 | hexValue(s.charAt(i + 2)));
                i += 2;
            } else if (c < 0x80) {
                out.write(c);
            } else {
                byte[] b = toBytes(String.valueOf(c));
                out.write(b, 0, b.length);
            }
        }
        byte[] bytes = out.toByteArray();
        if (charset == null || "UTF-8".equalsIgnoreCase(charset) || "UTF8".equalsIgnoreCase(charset)) {
            return decode(bytes);
        }
        return new String(bytes, charset);
    }

    private static int hexValue(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /** A host name, optionally followed by a path: no spaces, only host characters before '/'. */
    public static boolean isHost(String s) {
        if (isEmpty(s)) {
            return false;
        }
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' || c == '?' || c == '#' || c == ':') {
                end = i;
                break;
            }
        }
        if (end == 0) {
            return false;
        }
        for (int i = 0; i < end; i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_')) {
                return false;
            }
        }
        return s.indexOf(' ') == -1;
    }

    /** Text that reads as an address rather than search words: a scheme, or a dotted host. */
    public static boolean looksLikeUrl(String s) {
        if (s == null) {
            return false;
        }
        s = s.trim();
        if (s.length() == 0 || s.indexOf(' ') != -1) {
            return false;
        }
        int n = schemeLength(s);
        if (n > 0) {
            return n + 1 < s.length();
        }
        int dot = s.indexOf('.');
        return isHost(s) && dot > 0 && dot < s.length() - 1;
    }

    /** A link's target: as looksLikeUrl, but what follows a scheme may hold spaces (ext:cp:TEXT). */
    public static boolean isValidUrl(String s) {
        int n = s == null ? 0 : schemeLength(s.trim());
        return n > 0 ? n + 1 < s.trim().length() : looksLikeUrl(s);
    }

    public static boolean isSecure(String url) {
        return hasPrefix(url, "https://");
    }

    public static boolean isWebUrl(String url) {
        return hasPrefix(url, "http://") || hasPrefix(url, "https://");
    }

    /** The browser's own "ext:" pages and commands. */
    public static boolean isInternalUrl(String url) {
        return hasPrefix(url, "ext:");
    }

    /** A URL with a scheme other than http and https (ext:, file:, ...). */
    public static boolean isLocalUrl(String url) {
        return url != null && schemeLength(url) > 0 && !isWebUrl(url);
    }

    public static boolean isJarOrJadUrl(String url) {
        if (url == null) {
            return false;
        }
        int cut = firstIndexOf(url, '?', '#');
        String p = (cut == -1 ? url : url.substring(0, cut)).toLowerCase();
        return p.endsWith(".jar") || p.endsWith(".jad");
    }

    /** A link that leads somewhere: not empty, not a bare "#fragment" and not script. */
    public static boolean isNavigable(String href) {
        if (href == null) {
            return false;
        }
        href = href.trim();
        return href.length() > 0 && href.charAt(0) != '#' && !hasPrefix(href, "javascript:");
    }

    /** Case-insensitive startsWith. */
    public static boolean hasPrefix(String s, String prefix) {
        return s != null && prefix != null && s.length() >= prefix.length()
                && s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * Completes a download description: {url, referrer, 2, file name, 4, content type, 6}. A
     * missing file name is taken from the last path segment of the URL.
     */
    public static String[] normalizeDownloadInfo(String url, String s1, String s2, String name, String s4, String type, String s6) {
        String[] info = new String[] {url, s1, s2, name, s4, type, s6};
        if (isEmpty(name) && url != null) {
            int cut = firstIndexOf(url, '?', '#');
            String p = cut == -1 ? url : url.substring(0, cut);
            String last = p.substring(p.lastIndexOf('/') + 1);
            try {
                last = decode(replace(last, "+", "%2B"), "UTF-8");
            } catch (Exception e) {
            }
            info[3] = last;
        }
        if (isEmpty(type) && isJarOrJadUrl(url)) {
            info[5] = info[3] != null && info[3].toLowerCase().endsWith(".jad")
                    ? "text/vnd.sun.j2me.app-descriptor" : "application/java-archive";
        }
        return info;
    }

    public static String[] resolveDownloadInfo(String url, String referrer) {
        return normalizeDownloadInfo(url, referrer, null, null, null, null, null);
    }

    // ---------------------------------------------------------------- flags

    public static boolean hasFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    public static int setFlag(int value, int mask) {
        return value | mask;
    }

    public static int clearFlag(int value, int mask) {
        return value & ~mask;
    }

    // ---------------------------------------------------------------- strings

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static String concat(String a, String b) {
        return new StringBuffer().append(a).append(b).toString();
    }

    public static String concat(String a, String b, String c) {
        return new StringBuffer().append(a).append(b).append(c).toString();
    }

    public static String concat(String a, String b, String c, String d) {
        return new StringBuffer().append(a).append(b).append(c).append(d).toString();
    }

    public static String concat(String a, String b, String c, String d, String e) {
        return new StringBuffer().append(a).append(b).append(c).append(d).append(e).toString();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Null-safe equals. */
    public static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null-safe equalsIgnoreCase. */
    public static boolean matches(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** s holds part (case-sensitive); false for null. */
    public static boolean contains(String s, String part) {
        return s != null && part != null && s.indexOf(part) != -1;
    }

    /** Case-insensitive indexOf, -1 when either string is null. */
    public static int indexOf(String text, String word, int from) {
        if (text == null || word == null) {
            return -1;
        }
        return text.toLowerCase().indexOf(word.toLowerCase(), from < 0 ? 0 : from);
    }

    /** Splits at every sep; empty pieces are kept, a trailing empty piece is kept too. */
    public static String[] split(String s, String sep) {
        return split(s, sep, false);
    }

    /** Splits at every sep; with skipEmpty the empty pieces are dropped. */
    public static String[] split(String s, String sep, boolean skipEmpty) {
        if (isEmpty(s)) {
            return new String[0];
        }
        Vector parts = new Vector();
        int start = 0;
        int n = sep.length();
        while (true) {
            int i = s.indexOf(sep, start);
            String part = i == -1 ? s.substring(start) : s.substring(start, i);
            if (!skipEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            if (i == -1) {
                break;
            }
            start = i + n;
        }
        String[] r = new String[parts.size()];
        parts.copyInto(r);
        return r;
    }

    /** Replaces every occurrence of from. */
    public static String replace(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = s.indexOf(from, start)) != -1) {
            sb.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return sb.append(s.substring(start)).toString();
    }

    public static String replaceFirst(String s, String from, String to) {
        if (s == null || isEmpty(from)) {
            return s;
        }
        int i = s.indexOf(from);
        return i == -1 ? s : s.substring(0, i) + to + s.substring(i + from.length());
    }

    /** The number in s, or -1 when s is not a decimal number. */
    public static int parseInt(String s) {
        if (s == null) {
            return -1;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A bookmark or folder id; an empty or bad id is -1. */
    public static int parseId(String s) {
        return parseInt(s);
    }

    /** The number in a "key=value" option (the whole text when it has no '='), -1 when none. */
    public static int parseValue(String s) {
        if (s == null) {
            return -1;
        }
        return parseInt(s.substring(s.indexOf('=') + 1));
    }

    public static boolean isNumber(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') {
                if (!(i == 0 && c == '-' && s.length() > 1)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Null becomes "" and "\r\n" or '\r' become '\n'. */
    public static String normalize(String s) {
        if (s == null) {
            return "";
        }
        if (s.indexOf('\r') == -1) {
            return s;
        }
        return replace(replace(s, "\r\n", "\n"), "\r", "\n");
    }

    /** Trims and drops the '`' and '|' characters that separate saved bookmark records. */
    public static String sanitize(String s) {
        if (s == null) {
            return "";
        }
        s = s.trim();
        if (s.indexOf('`') == -1 && s.indexOf('|') == -1) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '`' && c != '|') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Null-safe trim. */
    public static String trimmed(String s) {
        return s == null ? null : s.trim();
    }

    /** A list title: null becomes "" and surrounding space is dropped. */
    public static String formatTitle(String s) {
        return s == null ? "" : s.trim();
    }

    /** The file name of a path or URL: the text after the last '/'. */
    public static String displayName(String path) {
        if (path == null) {
            return null;
        }
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** Adds suffix unless name already ends with it (ignoring case). */
    public static String appendSuffix(String name, String suffix) {
        if (name == null) {
            return suffix;
        }
        if (suffix == null || name.toLowerCase().endsWith(suffix.toLowerCase())) {
            return name;
        }
        return name + suffix;
    }

    /** A byte count as "512B", "1.5K" or "2.3M". */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return oneDecimal(size * 10 / 1024) + "K";
        }
        return oneDecimal(size * 10 / (1024 * 1024)) + "M";
    }

    private static String oneDecimal(long tenths) {
        return (tenths / 10) + "." + (tenths % 10);
    }

    /** A time as "yyyy-mm-dd hh:mm"; a field other than -1 gives the date alone. */
    public static String formatPair(int field, long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        StringBuffer sb = new StringBuffer();
        sb.append(c.get(Calendar.YEAR)).append('-');
        twoDigits(sb, c.get(Calendar.MONTH) + 1).append('-');
        twoDigits(sb, c.get(Calendar.DAY_OF_MONTH));
        if (field == -1) {
            sb.append(' ');
            twoDigits(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            twoDigits(sb, c.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    private static StringBuffer twoDigits(StringBuffer sb, int n) {
        if (n < 10) {
            sb.append('0');
        }
        return sb.append(n);
    }

    /** Letters, digits, '_', '-' and '.' make up a variable name. */
    public static boolean isNameChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '-' || c == '.' || c > 0x7F;
    }

    /** The id of a lower-case tag name. */
    public static int tagHash(String tag) {
        return tag == null ? 0 : tag.hashCode();
    }

    public static String getProperty(String key) {
        try {
            return System.getProperty(key);
        } catch (Throwable e) {
            return null;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---------------------------------------------------------------- UTF-8

    /** UTF-8 bytes of s (empty for null). */
    public static byte[] toBytes(String s) {
        if (s == null) {
            return new byte[0];
        }
        int n = s.length();
        int len = 0;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            if (c < 0x80) {
                len++;
            } else if (c < 0x800) {
                len += 2;
            } else if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF) {
                len += 4;
                i++;
            } else {
                len += 3;
            }
        }
        byte[] b = new byte[len];
        int p = 0;
        for (int i = 0; i < n; i++) {
            int c = s.charAt(i);
            if (c < 0x80) {
                b[p++] = (byte) c;
            } else if (c < 0x800) {
                b[p++] = (byte) (0xC0 | c >> 6);
                b[p++] = (byte) (0x80 | c & 0x3F);
            } else if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && s.charAt(i + 1) >= 0xDC00 && s.charAt(i + 1) <= 0xDFFF) {
                int cp = 0x10000 + ((c - 0xD800) << 10) + (s.charAt(++i) - 0xDC00);
                b[p++] = (byte) (0xF0 | cp >> 18);
                b[p++] = (byte) (0x80 | cp >> 12 & 0x3F);
                b[p++] = (byte) (0x80 | cp >> 6 & 0x3F);
                b[p++] = (byte) (0x80 | cp & 0x3F);
            } else {
                b[p++] = (byte) (0xE0 | c >> 12);
                b[p++] = (byte) (0x80 | c >> 6 & 0x3F);
                b[p++] = (byte) (0x80 | c & 0x3F);
            }
        }
        return b;
    }

    /** The low byte of every char (text that carries raw bytes). */
    public static byte[] toBytes(char[] chars) {
        byte[] b = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            b[i] = (byte) chars[i];
        }
        return b;
    }

    /** The String of UTF-8 bytes; null for null. */
    public static String decode(byte[] b) {
        return b == null ? null : decode(b, 0, b.length);
    }

    public static String decode(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer(len);
        appendBytes(b, off, len, sb);
        return sb.toString();
    }

    /** Appends the UTF-8 text in b[off..off+len) to sb; a bad byte is taken as Latin-1. */
    public static void appendBytes(byte[] b, int off, int len, StringBuffer sb) {
        int end = off + len;
        int i = off;
        while (i < end) {
            int c = b[i] & 0xFF;
            if (c < 0x80) {
                sb.append((char) c);
                i++;
            } else if (c >= 0xC0 && c < 0xE0 && i + 1 < end && (b[i + 1] & 0xC0) == 0x80) {
                sb.append((char) ((c & 0x1F) << 6 | b[i + 1] & 0x3F));
                i += 2;
            } else if (c >= 0xE0 && c < 0xF0 && i + 2 < end && (b[i + 1] & 0xC0) == 0x80 && (b[i + 2] & 0xC0) == 0x80) {
                sb.append((char) ((c & 0x0F) << 12 | (b[i + 1] & 0x3F) << 6 | b[i + 2] & 0x3F));
                i += 3;
            } else if (c >= 0xF0 && c < 0xF8 && i + 3 < end && (b[i + 1] & 0xC0) == 0x80 && (b[i + 2] & 0xC0) == 0x80
                    && (b[i + 3] & 0xC0) == 0x80) {
                int cp = (c & 0x07) << 18 | (b[i + 1] & 0x3F) << 12 | (b[i + 2] & 0x3F) << 6 | b[i + 3] & 0x3F;
                cp -= 0x10000;
                sb.append((char) (0xD800 + (cp >> 10)));
                sb.append((char) (0xDC00 + (cp & 0x3FF)));
                i += 4;
            } else {
                sb.append((char) c);
                i++;
            }
        }
    }

    /** The bytes of Base64 text (the reverse of encodeBytes); '=' padding and line breaks are skipped. */
    public static byte[] decodeChars(char[] chars) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(chars.length * 3 / 4);
        int bits = 0;
        int n = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+' || c == '-') {
                v = 62;
            } else if (c == '/' || c == '_') {
                v = 63;
            } else if (c == '=' || c == '\r' || c == '\n' || c == ' ') {
                continue;
            } else {
                throw new IllegalArgumentException("base64");
            }
            bits = bits << 6 | v;
            n += 6;
            if (n >= 8) {
                n -= 8;
                out.write(bits >> n & 0xFF);
            }
        }
        return out.toByteArray();
    }

    /** Base64 of the bytes. */
    public static char[] encodeBytes(byte[] b) {
        char[] out = new char[(b.length + 2) / 3 * 4];
        int o = 0;
        for (int i = 0; i < b.length; i += 3) {
            int n = (b[i] & 0xFF) << 16;
            if (i + 1 < b.length) {
                n |= (b[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < b.length) {
                n |= b[i + 2] & 0xFF;
            }
            out[o++] = B64[n >> 18 & 63];
            out[o++] = B64[n >> 12 & 63];
            out[o++] = i + 1 < b.length ? B64[n >> 6 & 63] : '=';
            out[o++] = i + 2 < b.length ? B64[n & 63] : '=';
        }
        return out;
    }

    private static final char[] B64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** Masks b in place (each byte XORed with a position key) and returns it; a second call undoes it. */
    public static byte[] maskBytes(byte[] b) {
        if (b != null) {
            for (int i = 0; i < b.length; i++) {
                b[i] ^= (byte) (0x5A + i * 7);
            }
        }
        return b;
    }

    /** The data followed by its 4-byte Adler-32. */
    public static byte[] checksum(byte[] data) {
        int a = 1;
        int s = 0;
        for (int i = 0; i < data.length; i++) {
            a = (a + (data[i] & 0xFF)) % 65521;
            s = (s + a) % 65521;
        }
        byte[] r = new byte[data.length + 4];
        System.arraycopy(data, 0, r, 0, data.length);
        writeInt(r, data.length, s << 16 | a);
        return r;
    }

    // ---------------------------------------------------------------- bytes

    public static int readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
    }

    public static void writeShort(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 8);
        b[off + 1] = (byte) v;
    }

    public static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
    }

    public static void writeInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }

    /** Writes a 2-byte length and the bytes of src at off (length 0 for null). */
    public static void writeBytes(byte[] dst, int off, byte[] src) {
        int n = src == null ? 0 : src.length;
        writeShort(dst, off, n);
        if (n > 0) {
            System.arraycopy(src, 0, dst, off + 2, n);
        }
    }

    /** The UTF-8 text at pos (2-byte length first), null when pos is negative. */
    public static String readString(byte[] rec, int pos) {
        if (rec == null || pos < 0) {
            return null;
        }
        return decode(rec, pos + 2, readShort(rec, pos) & 0xFFFF);
    }

    /** The number written as decimal text in b. */
    public static int toInt(byte[] b) {
        return Integer.parseInt(decode(b).trim());
    }

    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean charsEqual(char[] a, char[] b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** The int stored in two chars at off (high half first). */
    public static int charsToInt(char[] c, int off) {
        return c[off] << 16 | c[off + 1];
    }

    public static void intToChars(char[] c, int off, int v) {
        c[off] = (char) (v >>> 16);
        c[off + 1] = (char) v;
    }

    /** A cache key for an image: the data's hash with its index and size. */
    public static Long makeKey(byte[] data, int index, int width, int height) {
        int h = 0;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                h = 31 * h + data[i];
            }
        }
        long low = ((long) (index & 0xFFFF) << 16 | (width & 0xFF) << 8 | height & 0xFF) ^ ((long) width << 24) ^ ((long) height << 12);
        return new Long((long) h << 32 ^ low);
    }

    /** Reads exactly len bytes, chunk bytes at a time. */
    public static byte[] readBytes(DataInputStream in, int len, int chunk) throws IOException {
        byte[] b = new byte[len];
        int off = 0;
        while (off < len) {
            int n = in.read(b, off, Math.min(chunk, len - off));
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
        return b;
    }

    /** A 2-byte length and that many bytes. */
    public static byte[] readBlock(DataInput in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return b;
    }

    /** Everything the stream gives up to max bytes (all of it when max is negative). */
    public static byte[] inflate(InputStream in, int max, int chunk) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int total = 0;
        while (max < 0 || total < max) {
            int want = max < 0 ? chunk : Math.min(chunk, max - total);
            int n = in.read(buf, 0, want);
            if (n < 0) {
                break;
            }
            out.write(buf, 0, n);
            total += n;
        }
        return out.toByteArray();
    }

    /** The bytes of a jar resource, null when it is missing or unreadable. */
    public static byte[] readResource(String name, Object owner) {
        InputStream in = null;
        try {
            in = (owner == null ? StringUtil.class : owner.getClass()).getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            return inflate(in, -1, 1024);
        } catch (IOException e) {
            return null;
        } finally {
            close((InputStream) in);
        }
    }

    // ---------------------------------------------------------------- arrays

    public static void fillInts(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    public static void fillShorts(short[] a, short v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    /** A copy of a with length n, the new slots set to fill. */
    public static int[] growInts(int[] a, int n, int fill) {
        int[] r = new int[n];
        int k = a == null ? 0 : Math.min(a.length, n);
        if (k > 0) {
            System.arraycopy(a, 0, r, 0, k);
        }
        for (int i = k; i < n; i++) {
            r[i] = fill;
        }
        return r;
    }

    public static short[] growShorts(short[] a, int n, int fill) {
        short[] r = new short[n];
        int k = a == null ? 0 : Math.min(a.length, n);
        if (k > 0) {
            System.arraycopy(a, 0, r, 0, k);
        }
        for (int i = k; i < n; i++) {
            r[i] = (short) fill;
        }
        return r;
    }

    /** The first n entries of a (a itself when it is that long already). */
    public static int[] shrinkInts(int[] a, int n) {
        if (a == null || a.length == n) {
            return a;
        }
        int[] r = new int[n];
        System.arraycopy(a, 0, r, 0, Math.min(n, a.length));
        return r;
    }

    public static short[] shrinkShorts(short[] a, int n) {
        if (a == null || a.length == n) {
            return a;
        }
        short[] r = new short[n];
        System.arraycopy(a, 0, r, 0, Math.min(n, a.length));
        return r;
    }

    public static String[] grow(String[] a, int n) {
        String[] r = new String[n];
        System.arraycopy(a, 0, r, 0, Math.min(a.length, n));
        return r;
    }

    /** Appends every element of src to dst. */
    public static void copyRegions(Vector src, Vector dst) {
        for (int i = 0, n = src.size(); i < n; i++) {
            dst.addElement(src.elementAt(i));
        }
    }

    /** current + step; past either end it wraps around, or gives -1 without wrap. */
    public static int findIndex(Vector v, int current, int step, boolean wrap) {
        int n = v.size();
        if (n == 0) {
            return -1;
        }
        int i = current + step;
        if (i < 0 || i >= n) {
            if (!wrap) {
                return -1;
            }
            i = ((i % n) + n) % n;
        }
        return i;
    }

    /**
     * Orders the columns of m by row 1, largest first (stable), and returns m. Row 0 then lists
     * the original positions in that order.
     */
    public static int[][] sort(int[][] m) {
        int n = m[0].length;
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && m[1][j - 1] < m[1][j]; j--) {
                for (int r = 0; r < m.length; r++) {
                    int t = m[r][j];
                    m[r][j] = m[r][j - 1];
                    m[r][j - 1] = t;
                }
            }
        }
        return m;
    }

    /** Empties a buffer, table or list that is being dropped. */
    public static void release(Object o) {
        if (o instanceof ByteArrayOutputStream) {
            ((ByteArrayOutputStream) o).reset();
        } else if (o instanceof Hashtable) {
            ((Hashtable) o).clear();
        } else if (o instanceof Vector) {
            ((Vector) o).removeAllElements();
        }
    }

    /**
     * Drops an asset tree that is no longer used: child messages (value as Object[]) and
     * repeated fields (next) are cut loose node by node.
     */
    public static void releaseAsset(Asset asset) {
        while (asset != null) {
            if (asset.value instanceof Object[]) {
                Object[] kids = (Object[]) asset.value;
                for (int i = 0; i < kids.length; i++) {
                    if (kids[i] instanceof Asset) {
                        releaseAsset((Asset) kids[i]);
                    }
                }
            }
            asset.value = null;
            Asset next = asset.next;
            asset.next = null;
            asset = next;
        }
    }

    // ---------------------------------------------------------------- geometry

    /** The point (px, py) lies in the rectangle x, y, w, h. */
    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /** The two rectangles overlap. */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** Two pointer positions within the tap distance of each other. */
    public static boolean isNear(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) <= TAP_DISTANCE && Math.abs(y1 - y2) <= TAP_DISTANCE;
    }

    private static final int TAP_DISTANCE = 8;

    // ---------------------------------------------------------------- gesture

    /** Fling speed in pixels per second from the last gesture (finger direction). */
    public static int velocityX;
    public static int velocityY;

    private static final int SAMPLES = 8;
    private static final int[] sampleX = new int[SAMPLES];
    private static final int[] sampleY = new int[SAMPLES];
    private static final long[] sampleTime = new long[SAMPLES];
    private static int sampleCount;

    public static void resetGesture() {
        sampleCount = 0;
        velocityX = 0;
        velocityY = 0;
    }

    public static void recordTouch(int x, int y, long time) {
        int i = sampleCount % SAMPLES;
        sampleX[i] = x;
        sampleY[i] = y;
        sampleTime[i] = time;
        sampleCount++;
    }

    /** Sets velocityX/velocityY from the samples of the last 150 ms of the gesture. */
    public static void finishGesture() {
        velocityX = 0;
        velocityY = 0;
        if (sampleCount < 2) {
            return;
        }
        int last = (sampleCount - 1) % SAMPLES;
        int first = last;
        int kept = Math.min(sampleCount, SAMPLES);
        for (int k = 1; k < kept; k++) {
            int i = (sampleCount - 1 - k) % SAMPLES;
            if (sampleTime[last] - sampleTime[i] > 150) {
                break;
            }
            first = i;
        }
        long dt = sampleTime[last] - sampleTime[first];
        if (dt <= 0) {
            return;
        }
        velocityX = (int) ((sampleX[last] - sampleX[first]) * 1000L / dt);
        velocityY = (int) ((sampleY[last] - sampleY[first]) * 1000L / dt);
    }

    // ---------------------------------------------------------------- fonts

    /** The page font and the message font, as font codes. */
    public static byte defaultFont = 8;
    public static byte messageFont = 8;

    private static final Font[] fonts = new Font[24];

    /** The code of the font with a Font.SIZE_* size and Font.STYLE_* bits. */
    public static byte makeFont(int size, int style) {
        int index = size == Font.SIZE_SMALL ? 0 : size == Font.SIZE_LARGE ? 2 : 1;
        return (byte) (index << 3 | style & 7);
    }

    public static Font getFont(int code) {
        code &= 31;
        if (code >= fonts.length) {
            code = 8;
        }
        Font f = fonts[code];
        if (f == null) {
            int index = code >> 3;
            int size = index == 0 ? Font.SIZE_SMALL : index == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM;
            f = Font.getFont(Font.FACE_SYSTEM, code & 7, size);
            fonts[code] = f;
        }
        return f;
    }

    /** The code of a Font. */
    public static byte fontCode(Font f) {
        return makeFont(f.getSize(), f.getStyle());
    }

    public static int fontHeight(int code) {
        return getFont(code).getHeight();
    }

    public static int stringWidth(int code, String s) {
        return s == null ? 0 : getFont(code).stringWidth(s);
    }

    public static int charWidth(int code, char c) {
        return getFont(code).charWidth(c);
    }

    /** The width of one character cell ('W'). */
    public static int charWidth(int code) {
        return getFont(code).charWidth('W');
    }

    public static int charsWidth(int code, char[] chars, int off, int len) {
        return len <= 0 ? 0 : getFont(code).charsWidth(chars, off, len);
    }

    /** CJK and other wide scripts may break between any two characters. */
    private static boolean breaksAnywhere(char c) {
        return c >= 0x2E80;
    }

    /**
     * Finds how much of chars from start fits in width. result[2] holds the full line width on
     * entry and the pixel width taken on return. The end index is returned: start when nothing
     * fits, -1 when not even one character fits on a whole line. Breaks go after a space or
     * beside a wide character; a word longer than a whole line is cut.
     */
    public static int findLineBreak(char[] chars, int start, int width, int code, int[] result) {
        Font f = getFont(code);
        boolean wholeLine = width >= result[2];
        int w = 0;
        int lastBreak = -1;
        int lastBreakWidth = 0;
        int i = start;
        for (; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\n') {
                result[2] = w;
                return i + 1;
            }
            int cw = f.charWidth(c);
            if (w + cw > width && c != ' ') {
                break;
            }
            w += cw;
            if (c == ' ' || breaksAnywhere(c) || (i + 1 < chars.length && breaksAnywhere(chars[i + 1]))) {
                lastBreak = i + 1;
                lastBreakWidth = w;
            }
        }
        if (i >= chars.length) {
            result[2] = w;
            return chars.length;
        }
        if (lastBreak > start) {
            result[2] = lastBreakWidth;
            return lastBreak;
        }
        if (!wholeLine) {
            result[2] = 0;
            return start;
        }
        if (i == start) {
            result[2] = 0;
            return -1;
        }
        result[2] = w;
        return i;
    }

    /**
     * Breaks text into lines no wider than width, in font (or the font of code when font is
     * null). Null or empty text gives null.
     */
    public static char[][] wrapText(String text, int width, Font font, int code) {
        if (isEmpty(text)) {
            return null;
        }
        if (font == null) {
            font = getFont(code);
        }
        Vector lines = new Vector();
        char[] chars = text.toCharArray();
        int start = 0;
        while (start < chars.length) {
            int w = 0;
            int i = start;
            int lastBreak = -1;
            while (i < chars.length && chars[i] != '\n') {
                int cw = font.charWidth(chars[i]);
                if (w + cw > width && i > start) {
                    break;
                }
                w += cw;
                if (chars[i] == ' ' || breaksAnywhere(chars[i])) {
                    lastBreak = i + 1;
                }
                i++;
            }
            int end = i;
            if (i < chars.length && chars[i] != '\n' && lastBreak > start) {
                end = lastBreak;
            }
            int e = end;
            while (e > start && chars[e - 1] == ' ') {
                e--;
            }
            char[] line = new char[e - start];
            System.arraycopy(chars, start, line, 0, line.length);
            lines.addElement(line);
            start = end;
            if (start < chars.length && chars[start] == '\n') {
                start++;
            }
            while (start < chars.length && chars[start] == ' ' && end != i) {
                start++;
            }
        }
        char[][] r = new char[lines.size()][];
        lines.copyInto(r);
        return r;
    }

    // ---------------------------------------------------------------- images and colours

    /** Shown where a page image cannot be decoded. */
    public static Image placeholderImage;

    public static Image createImage(byte[] data, int len) {
        return Image.createImage(data, 0, len);
    }

    /** Nearest-neighbour scaling to w x h (alpha kept). */
    public static Image scaleImage(Image src, int w, int h) {
        int sw = src.getWidth();
        int sh = src.getHeight();
        if (w <= 0 || h <= 0 || (sw == w && sh == h)) {
            return src;
        }
        int[] in = new int[sw * sh];
        src.getRGB(in, 0, sw, 0, 0, sw, sh);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = (y * sh / h) * sw;
            for (int x = 0; x < w; x++) {
                out[y * w + x] = in[row + x * sw / w];
            }
        }
        return Image.createRGBImage(out, w, h, true);
    }

    /** A copy of img whose every pixel has the given alpha (0 transparent ... 255 opaque). */
    public static Image withAlpha(int alpha, Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        int a = (alpha & 0xFF) << 24;
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = rgb[i] & 0xFFFFFF | a;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    /** rgb with the translucent colour argb painted over it. */
    public static int blendColor(int rgb, int argb) {
        int a = argb >>> 24;
        int r = ((rgb >> 16 & 0xFF) * (255 - a) + (argb >> 16 & 0xFF) * a) / 255;
        int g = ((rgb >> 8 & 0xFF) * (255 - a) + (argb >> 8 & 0xFF) * a) / 255;
        int b = ((rgb & 0xFF) * (255 - a) + (argb & 0xFF) * a) / 255;
        return r << 16 | g << 8 | b;
    }

    public static boolean isPng(byte[] d) {
        return d != null && d.length > 8 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
    }

    public static boolean isGif(byte[] d) {
        return d != null && d.length > 10 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F';
    }

    public static boolean isJpeg(byte[] d) {
        return d != null && d.length > 4 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8;
    }

    /** {width, height} from a PNG, GIF or JPEG header; {-1, -1} when unknown. */
    public static int[] readImageSize(byte[] d) {
        int[] size = new int[] {-1, -1};
        try {
            if (isPng(d) && d.length >= 24) {
                size[0] = readInt(d, 16);
                size[1] = readInt(d, 20);
            } else if (isGif(d)) {
                size[0] = (d[6] & 0xFF) | (d[7] & 0xFF) << 8;
                size[1] = (d[8] & 0xFF) | (d[9] & 0xFF) << 8;
            } else if (isJpeg(d)) {
                int i = 2;
                while (i + 9 < d.length) {
                    if ((d[i] & 0xFF) != 0xFF) {
                        i++;
                        continue;
                    }
                    int m = d[i + 1] & 0xFF;
                    if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
                        size[1] = (d[i + 5] & 0xFF) << 8 | d[i + 6] & 0xFF;
                        size[0] = (d[i + 7] & 0xFF) << 8 | d[i + 8] & 0xFF;
                        break;
                    }
                    if (m == 0xD8 || m == 0x01 || (m >= 0xD0 && m <= 0xD7) || m == 0xFF) {
                        i += m == 0xFF ? 1 : 2;
                        continue;
                    }
                    i += 2 + ((d[i + 2] & 0xFF) << 8 | d[i + 3] & 0xFF);
                }
            }
        } catch (RuntimeException e) {
            size[0] = -1;
            size[1] = -1;
        }
        return size;
    }

    // ---------------------------------------------------------------- streams

    public static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static void close(OutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public static void close(FileBase file) {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    // ---------------------------------------------------------------- screens

    /** Text and number handed to the "ext:" SMS page. */
    public static String extText;
    public static String extNum;

    /** A screen saved to be shown again by restoreDisplay. */
    public static Display savedDisplay;
    public static Displayable savedScreen;

    /** Receives the confirm command of showConfirm (the browser screen given to setup). */
    private static CommandListener confirmListener;

    public static void restoreDisplay(Display display, Displayable screen) {
        if (display != null && screen != null) {
            display.setCurrent(screen);
        }
    }

    public static void showAlert(Display display, String text, Displayable next) {
        showAlert(display, text, next, 1);
    }

    /** Type 2 is an error that waits for the user, any other type a timed notice. */
    public static void showAlert(Display display, String text, Displayable next, int type) {
        Alert alert = new Alert(null, text, null, type == 2 ? AlertType.ERROR : AlertType.INFO);
        if (type == 2) {
            alert.setTimeout(Alert.FOREVER);
        }
        if (next == null || next instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, next);
        }
    }

    /**
     * Asks to confirm text. The confirm command goes to the browser screen's listener with the
     * alert as its displayable; the other choice returns to back. A timeout of 0 waits for the user.
     */
    public static void showConfirm(final Display display, String text, final Displayable back, int timeout, int type,
            final Command confirm) {
        Alert alert = new Alert(null, text, null, type == 2 ? AlertType.WARNING : AlertType.CONFIRMATION);
        alert.setTimeout(timeout <= 0 ? Alert.FOREVER : timeout);
        final Command cancel = new Command(ResourceCache.getString(322), Command.BACK, 1);
        alert.addCommand(confirm);
        alert.addCommand(cancel);
        alert.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == confirm && confirmListener != null) {
                    confirmListener.commandAction(c, d);
                } else {
                    display.setCurrent(back);
                }
            }
        });
        display.setCurrent(alert);
    }

    // ---------------------------------------------------------------- lifecycle

    /** Saved by setMode at start-up. */
    public static boolean lowMemoryMode;

    public static void init() {
        if (placeholderImage == null) {
            placeholderImage = Image.createImage(1, 1);
        }
        updateLayout();
    }

    /** Takes the browser screen: its size goes to Device and it receives confirm commands. */
    public static void setup(Canvas screen, boolean full) {
        if (screen instanceof CommandListener) {
            confirmListener = (CommandListener) screen;
        }
        Device.screenWidth = screen.getWidth();
        Device.screenHeight = screen.getHeight();
        if (full) {
            clearCache();
        }
        updateLayout();
    }

    public static void setMode(boolean lowMemory) {
        lowMemoryMode = lowMemory;
    }

    /** Sets the page and message fonts from the font size setting (0 small, 1 medium, 2 large). */
    public static void updateLayout() {
        int size = Settings.fontSize;
        if (size < 0 || size > 2) {
            size = 1;
        }
        defaultFont = (byte) (size << 3);
        messageFont = defaultFont;
    }

    /** Drops the cached Font objects and takes the font size setting again (setMode, resetAndRefresh). */
    public static void clearCache() {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = null;
        }
        updateLayout();
    }

    /** How many pages back a tab keeps (one more is held as the current page). */
    public static int maxHistory() {
        return Device.isLimited() ? 4 : 9;
    }
}
