/*
 * Turns a byte stream of WML, XHTML or loose HTML into a balanced sequence of tokens that the
 * caller pulls one at a time through next() and reads from the public fields. read() decodes
 * characters with its own UTF-8 decoder, a 256-entry table for single-byte charsets, or an
 * InputStreamReader fed through Rest, and a pushback stack gives the scanners their lookahead.
 * readToken() sorts raw markup by its first characters. next() then runs each raw token past a
 * stack of open element names and a queue of pending tokens, where end tags are added, reordered
 * or dropped and comments and instructions are filtered. open() must come before next().
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Pull tokenizer for WML, XHTML and loose HTML. Token types: 1 end of document, 2 start tag,
 * 3 end tag, 4 text, 8 processing instruction, 9 comment, 10 doctype, 998 xml declaration.
 * Every start tag is followed by its end tag: a self-closing or void element gets a made-up one,
 * an end tag closes the elements left open inside it, stray end tags are dropped, and the open
 * elements are closed at the end of input. Text comes with its entities decoded.
 */
public final class HtmlLexer {

    /** Current token type. */
    public int type = 0;

    /** Lowercased element name of a start or end tag, target of a processing instruction. */
    public String name = null;

    /** Attribute count of the current start tag or xml declaration. */
    public int attributeCount = 0;

    /** True when the current start tag closes itself (written "/>" or a void element). */
    public boolean selfClosing = false;

    /** Charset in use, null while none was given or declared. */
    public String encoding = null;

    /**
     * Text of the current text, comment, doctype or instruction token; every raw read resets it to
     * null, so tags report null.
     */
    private String tokenText = null;
    /**
     * Flat name/value pairs, name at 2i and value at 2i+1; next() may swap in a queued token's
     * exact-size copy.
     */
    private String[] attributes = new String[16];

    /** Bit 1: report comments; bit 2: report processing instructions. */
    private int mode = 0;

    /**
     * The byte source; after a switch to a multi-byte charset the reader reads it through Rest,
     * and close() closes whichever of the two is set.
     */
    private InputStream in = null;
    /**
     * Bytes decoded by read() itself: those from bufPos up to bufLen are not yet read; fill()
     * refills only when bufPos reaches bufLen.
     */
    private byte[] buf = new byte[2048];
    private int bufPos = 0;
    private int bufLen = 0;
    /**
     * Set only for charsets that do not map one byte to one char; once set, read() takes every
     * character from it instead of buf.
     */
    private Reader reader = null;
    /**
     * Chars for bytes 0x80 to 0xff of a single-byte charset; lower bytes bypass it and come back
     * as themselves.
     */
    private char[] table = null;
    /**
     * Pushback stack read before any other source; last in, first out, so a sequence is pushed
     * back in reverse; it doubles when full.
     */
    private char[] back = new char[16];
    private int backCount = 0;

    /**
     * Names of elements whose start tag was handed out and whose end tag is not yet queued,
     * outermost first.
     */
    private final Vector open = new Vector();
    /**
     * Tokens waiting to be handed out, each an Object[5] of type, name, text, a non-null marker
     * when self-closing, and attribute pairs; they go out before any new input is read.
     */
    private final Vector queue = new Vector();
    /**
     * The first start tag sets xml when it is wml, which turns off the implied end tags of loose
     * HTML for the whole document.
     */
    private boolean started = false;
    private boolean xml = false;
    /**
     * Shared scratch buffer for text, attribute values and declaration bodies; each user clears it
     * first, so its contents last only through one raw token.
     */
    private final StringBuffer sb = new StringBuffer();

    /**
     * Elements given a made-up end tag even without "/>".
     */
    private static final String[] VOID_TAGS = {"br", "img", "hr", "input", "meta", "link", "area",
            "base", "col", "param", "wbr", "frame", "basefont", "isindex", "embed", "keygen", "source"};

    /**
     * Start tags that close a p when p is the innermost open element.
     */
    private static final String[] BLOCK_TAGS = {"p", "div", "ul", "ol", "dl", "table", "h1", "h2",
            "h3", "h4", "h5", "h6", "form", "pre", "blockquote", "hr", "address", "center", "fieldset"};

    /**
     * ENTITY_NAMES[i] decodes to ENTITY_CHARS.charAt(i), so both must keep the same order and
     * length.
     */
    private static final String[] ENTITY_NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy",
            "reg", "trade", "yen", "euro", "pound", "cent", "sect", "para", "middot", "bull", "hellip",
            "laquo", "raquo", "lsquo", "rsquo", "ldquo", "rdquo", "sbquo", "bdquo", "ndash", "mdash",
            "times", "divide", "deg", "plusmn", "iexcl", "iquest", "shy", "micro", "frac12", "frac14",
            "frac34", "sup2", "sup3", "larr", "rarr", "uarr", "darr", "hearts", "auml", "ouml", "uuml",
            "Auml", "Ouml", "Uuml", "szlig", "eacute", "egrave", "agrave", "ccedil", "ntilde", "ensp",
            "emsp", "thinsp"};

    private static final String ENTITY_CHARS = "&<>\"'\u00a0\u00a9\u00ae\u2122\u00a5\u20ac\u00a3\u00a2"
            + "\u00a7\u00b6\u00b7\u2022\u2026\u00ab\u00bb\u2018\u2019\u201c\u201d\u201a\u201e\u2013\u2014"
            + "\u00d7\u00f7\u00b0\u00b1\u00a1\u00bf\u00ad\u00b5\u00bd\u00bc\u00be\u00b2\u00b3\u2190\u2192"
            + "\u2191\u2193\u2665\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df\u00e9\u00e8\u00e0\u00e7\u00f1"
            + "\u2002\u2003\u2009";

    public HtmlLexer() {
    }

    /**
     * Starts reading the stream. A null or empty charset reads UTF-8 until the document
     * declares another one through changeEncoding; encoding stays null then.
     */
    public void open(InputStream stream, String charset) throws IOException {
        in = stream;
        // Resets every per-document field so the same lexer can read another stream from a clean
        // start.
        bufPos = 0;
        bufLen = 0;
        backCount = 0;
        reader = null;
        table = null;
        open.removeAllElements();
        queue.removeAllElements();
        started = false;
        xml = false;
        type = 0;
        encoding = null;
        // Once a table or reader is set the mark check below is passed over; a given UTF-8 charset
        // leaves both null, so the mark is still skipped.
        if (charset != null && charset.length() > 0) {
            changeEncoding(stream, charset);
        }
        // a UTF-8 byte order mark is skipped
        if (reader == null && table == null && fill() && bufLen - bufPos >= 3 && (buf[bufPos] & 0xff) == 0xef
                && (buf[bufPos + 1] & 0xff) == 0xbb && (buf[bufPos + 2] & 0xff) == 0xbf) {
            // The three mark bytes are stepped over undecoded; they must all sit in the first
            // chunk fill() read.
            bufPos += 3;
        }
    }

    /**
     * Decodes the rest of the input with the named charset. UTF-8 and single-byte charsets are
     * decoded here; others go through an InputStreamReader. An encoding Java lacks throws
     * UnsupportedEncodingException.
     */
    public void changeEncoding(InputStream stream, String charset) throws UnsupportedEncodingException {
        // A null stream keeps the current input, so decoding switches in place for the rest of it.
        if (stream != null) {
            in = stream;
        }
        String cs = charset.trim();
        encoding = cs;
        // UTF-8 clears any table or reader and goes back to the decoder in read().
        if (cs.equalsIgnoreCase("utf-8") || cs.equalsIgnoreCase("utf8")) {
            table = null;
            reader = null;
            return;
        }
        // Probe: decode every byte value once; 256 chars back means one char per byte, and the
        // result becomes the table, otherwise a reader is needed. An unknown name throws here,
        // after encoding is set but before table or reader change.
        byte[] all = new byte[256];
        for (int i = 0; i < 256; i++) {
            all[i] = (byte) i;
        }
        String decoded = new String(all, cs);
        if (decoded.length() == 256) {
            table = decoded.toCharArray();
            reader = null;
        } else {
            // Buffered bytes not yet decoded reach the reader first through Rest, and bufPos =
            // bufLen marks them used; chars already in the pushback stack are still read before
            // the reader.
            reader = new InputStreamReader(new Rest(buf, bufPos, bufLen, in), cs);
            bufPos = bufLen;
            table = null;
        }
    }

    /** Sets the token filter: bit 1 reports comments, bit 2 processing instructions. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Text of a text, comment, doctype or processing instruction token; null for tags. */
    public String text() {
        return tokenText;
    }

    public String attributeName(int index) {
        // Index runs from 0 to attributeCount - 1; the pair sits at slots 2i and 2i+1.
        return attributes[index << 1];
    }

    public String attributeValue(int index) {
        return attributes[(index << 1) + 1];
    }

    /** Closes the stream. */
    public void close() {
        // Closing the reader closes Rest and the stream under it; close errors are swallowed.
        try {
            if (reader != null) {
                reader.close();
            } else if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        reader = null;
        in = null;
        open.removeAllElements();
        queue.removeAllElements();
    }

    /** Logs a tokenizer complaint. */
    public static void warn(String message) {
        // Null and empty messages print nothing.
        if (message != null && message.length() > 0) {
            System.err.println("HtmlLexer: " + message);
        }
    }

    /** Moves to the next token and returns its type; a read error ends the document. */
    public int next() {
        // Each pass hands out a queued token, or reads one raw token and returns it, queues it
        // with others, or drops it and loops.
        while (true) {
            if (queue.size() > 0) {
                Object[] t = (Object[]) queue.elementAt(0);
                queue.removeElementAt(0);
                type = ((Integer) t[0]).intValue();
                name = (String) t[1];
                tokenText = (String) t[2];
                selfClosing = t[3] != null;
                attributeCount = 0;
                if (t[4] != null) {
                    String[] a = (String[]) t[4];
                    attributes = a;
                    attributeCount = a.length >> 1;
                }
                return type;
            }
            // Once end of document has gone out, later calls return it again without reading.
            if (type == 1) {
                return type;
            }
            try {
                readToken();
            } catch (IOException e) {
                // A read failure counts as end of input, so the open elements still get their end
                // tags.
                type = 1;
            }
            switch (type) {
                case 1:
                    // End tags for every open element, innermost first, then the end token itself,
                    // go last in the queue; open html, body, p gives end p, end body, end html,
                    // end of document.
                    for (int i = open.size() - 1; i >= 0; i--) {
                        queueEnd((String) open.elementAt(i));
                    }
                    open.removeAllElements();
                    if (queue.size() == 0) {
                        return type;
                    }
                    queue.addElement(new Object[]{new Integer(1), null, null, null, null});
                    type = 0;
                    continue;
                case 2:
                    if (!started) {
                        started = true;
                        xml = "wml".equals(name);
                    }
                    if (!xml) {
                        // Implied ends are queued before this tag, so once any exist the start tag
                        // must be queued behind them to keep order.
                        impliedEnds(name);
                    }
                    if (!selfClosing && isVoid(name)) {
                        selfClosing = true;
                    }
                    // Fast path: nothing queued and a real container, so the fields already hold
                    // the token and its attributes are handed out in place.
                    if (queue.size() == 0 && !selfClosing) {
                        open.addElement(name);
                        return type;
                    }
                    // The attributes are copied because the next raw read reuses the attributes
                    // array while this token waits.
                    String[] a = new String[attributeCount << 1];
                    System.arraycopy(attributes, 0, a, 0, a.length);
                    queue.addElement(new Object[]{new Integer(2), name, null, selfClosing ? Boolean.TRUE : null, a});
                    // A self-closing or void tag is followed at once by its made-up end tag and
                    // never enters open.
                    if (selfClosing) {
                        queueEnd(name);
                    } else {
                        open.addElement(name);
                    }
                    continue;
                case 3:
                    // The raw end tag closes the nearest open element of that name and all opened
                    // inside it: with html, body, div, p open, </div> queues end p and end div and
                    // leaves html, body. Without a match it is dropped.
                    int at = open.lastIndexOf(name);
                    if (at < 0) {
                        continue;
                    }
                    for (int i = open.size() - 1; i >= at; i--) {
                        queueEnd((String) open.elementAt(i));
                    }
                    open.setSize(at);
                    continue;
                case 8:
                    // Instructions and comments are read but skipped unless mode asks for them;
                    // text, doctype and xml declaration tokens always return.
                    if ((mode & 2) == 0) {
                        continue;
                    }
                    return type;
                case 9:
                    if ((mode & 1) == 0) {
                        continue;
                    }
                    return type;
                default:
                    return type;
            }
        }
    }

    private void queueEnd(String tag) {
        queue.addElement(new Object[]{new Integer(3), tag, null, null, null});
    }

    private static boolean isVoid(String tag) {
        return indexOf(VOID_TAGS, tag) >= 0;
    }

    private static int indexOf(String[] list, String s) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    /** Queues the end tags a loose HTML start tag implies: p before a block, li, option, rows, cells. */
    private void impliedEnds(String tag) {
        // Nothing open means nothing to close.
        int top = open.size() - 1;
        if (top < 0) {
            return;
        }
        // closes lists what the new tag ends, and stops bounds the search, so an item in a nested
        // list leaves the outer list's items open.
        String[] stops = null;
        String[] closes = null;
        if (tag.equals("li")) {
            closes = new String[]{"li"};
            stops = new String[]{"ul", "ol"};
        } else if (tag.equals("option") || tag.equals("optgroup")) {
            closes = new String[]{"option"};
            stops = new String[]{"select", "optgroup"};
        } else if (tag.equals("tr")) {
            closes = new String[]{"tr", "td", "th"};
            stops = new String[]{"table", "tbody", "thead", "tfoot"};
        } else if (tag.equals("td") || tag.equals("th")) {
            closes = new String[]{"td", "th"};
            stops = new String[]{"tr", "table"};
        } else if (tag.equals("dt") || tag.equals("dd")) {
            closes = new String[]{"dt", "dd"};
            stops = new String[]{"dl"};
        }
        if (closes != null) {
            // the outermost one before a stop: a new row closes the open cell and its row
            int at = -1;
            // Walking from the innermost element out to the first stop, at ends on the outermost
            // closable one: with table, tr, td open and a new tr, td gives 2, tr gives 1, table
            // stops; end td and end tr are queued and open shrinks to table.
            for (int i = top; i >= 0 && indexOf(stops, (String) open.elementAt(i)) < 0; i--) {
                if (indexOf(closes, (String) open.elementAt(i)) >= 0) {
                    at = i;
                }
            }
            // Elements such as a b left open inside the item are closed along with it.
            for (int j = top; at >= 0 && j >= at; j--) {
                queueEnd((String) open.elementAt(j));
            }
            if (at >= 0) {
                open.setSize(at);
            }
            return;
        }
        // Only a p on top of the stack is closed; with body, p open, a div start tag queues end p.
        if (indexOf(BLOCK_TAGS, tag) >= 0 && "p".equals(open.elementAt(top))) {
            queueEnd("p");
            open.setSize(top);
        }
    }

    // ---------------------------------------------------------------- raw tokens

    private void readToken() throws IOException {
        // Clears the per-token fields so a token reports only what this read found.
        name = null;
        tokenText = null;
        attributeCount = 0;
        selfClosing = false;
        // A queued token's exact-size array may have become attributes; a short one is replaced,
        // since addAttribute grows by doubling and a zero-length array would never grow.
        if (attributes.length < 16) {
            attributes = new String[16];
        }
        int c = read();
        if (c == -1) {
            type = 1;
            return;
        }
        // One char of lookahead after '<' picks the kind of markup; anything else, as in "a < b",
        // goes back with its follower and is read as text.
        if (c == '<') {
            int d = read();
            if (d == '/') {
                readEndTag();
                return;
            }
            if (d == '!') {
                readDeclaration();
                return;
            }
            if (d == '?') {
                readInstruction();
                return;
            }
            if (isNameStart(d)) {
                unread(d);
                readStartTag();
                return;
            }
            unread(d);
            // Pushed back in reverse so c comes out first.
            unread(c);
        } else {
            unread(c);
        }
        readText();
    }

    private void readText() throws IOException {
        sb.setLength(0);
        // Inside script or style everything up to the matching end tag is text; the end tag is
        // pushed back to be read as an end tag next.
        String raw = rawTextEnd();
        if (raw != null) {
            readUntil("</" + raw, true);
            type = 4;
            tokenText = sb.toString();
            return;
        }
        int c;
        // first lets a leading '<' pushed back by readToken count as text; otherwise readText
        // would stop at once and next() would loop on empty tokens.
        boolean first = true;
        while ((c = read()) != -1) {
            // Text stops before a '<' that opens markup, which goes back for the next raw token;
            // other '<' stay in the text.
            if (c == '<' && !first) {
                int d = read();
                unread(d);
                if (d == '/' || d == '!' || d == '?' || isNameStart(d)) {
                    unread(c);
                    break;
                }
            }
            first = false;
            if (c == '&') {
                readEntity(sb);
            } else {
                sb.append((char) c);
            }
        }
        type = 4;
        tokenText = sb.toString();
    }

    /** Name of the open script or style element, whose content is raw text. */
    private String rawTextEnd() {
        int n = open.size();
        if (n > 0) {
            String top = (String) open.elementAt(n - 1);
            if (top.equals("script") || top.equals("style")) {
                return top;
            }
        }
        return null;
    }

    /**
     * Reads up to 10 letters, digits or '#'; with ';' the name is decoded or kept literally with
     * its ';'. Without ';' reading stops at the first other char, pushed back, and the name is
     * still tried: "&amp " gives "&", "&foo " stays "&foo".
     */
    private void readEntity(StringBuffer out) throws IOException {
        StringBuffer ent = new StringBuffer();
        int c;
        while (ent.length() < 10 && (c = read()) != -1) {
            if (c == ';') {
                String s = ent.toString();
                if (!appendEntity(out, s)) {
                    out.append('&').append(s).append(';');
                }
                return;
            }
            if (!(c == '#' || (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                unread(c);
                break;
            }
            ent.append((char) c);
        }
        // no semicolon: loose HTML still names the entity
        String s = ent.toString();
        if (!appendEntity(out, s)) {
            out.append('&').append(s);
        }
    }

    private static boolean appendEntity(StringBuffer out, String ent) {
        // Numeric forms: "#65" and "#x41" both give 'A'; a malformed number reports unknown, so
        // the caller keeps the literal text.
        if (ent.length() > 1 && ent.charAt(0) == '#') {
            try {
                int code;
                if (ent.charAt(1) == 'x' || ent.charAt(1) == 'X') {
                    code = Integer.parseInt(ent.substring(2), 16);
                } else {
                    code = Integer.parseInt(ent.substring(1));
                }
                // Code points above 0xffff become a surrogate pair: 0x1F600 gives 0xD83D then
                // 0xDE00.
                if (code > 0xffff) {
                    code -= 0x10000;
                    out.append((char) (0xd800 + (code >> 10)));
                    out.append((char) (0xdc00 + (code & 0x3ff)));
                } else {
                    out.append((char) code);
                }
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Exact match first; a recased name counts only when it maps to a char that is not a
        // lowercase letter, so "&AMP;" gives '&' but "&EACUTE;" stays literal. One-letter names
        // never match this way.
        int i = indexOf(ENTITY_NAMES, ent);
        if (i < 0) {
            i = indexOf(ENTITY_NAMES, ent.toLowerCase());
            if (i < 0 || ent.length() < 2 || Character.isLowerCase(ENTITY_CHARS.charAt(i))) {
                return false;
            }
        }
        out.append(ENTITY_CHARS.charAt(i));
        return true;
    }

    private void readEndTag() throws IOException {
        // Anything after the name up to '>' is skipped; an empty name, as in "</>", yields an end
        // tag next() drops.
        name = readName().toLowerCase();
        int c;
        while ((c = read()) != -1 && c != '>') {
        }
        type = 3;
    }

    private void readStartTag() throws IOException {
        name = readName().toLowerCase();
        readAttributes('>');
        type = 2;
    }

    /** Reads attributes up to the closing character; "/" before it marks a self-closing tag. */
    private void readAttributes(int end) throws IOException {
        int c;
        while (true) {
            c = skipSpace();
            // End of input also ends the tag, so a cut-off start tag still counts as one.
            if (c == -1 || c == end) {
                return;
            }
            // "/>" marks the tag self-closing, "?>" ends an xml declaration without doing so; a
            // '/' or '?' not before '>' is skipped.
            if (c == '/' || (c == '?' && end == '>')) {
                int d = read();
                if (d == '>') {
                    selfClosing = c == '/';
                    return;
                }
                unread(d);
                continue;
            }
            if (c == '<') {
                // a tag left unfinished by a loose page
                unread(c);
                return;
            }
            unread(c);
            String key = readName().toLowerCase();
            // readName consumes nothing when the first char is one it never takes, such as '=' or
            // a quote; dropping that char keeps the loop moving.
            if (key.length() == 0) {
                read();
                continue;
            }
            // A bare attribute takes its own name as value: selected gives selected="selected".
            String value = key;
            c = skipSpace();
            if (c == '=') {
                c = skipSpace();
                sb.setLength(0);
                // Quoted values run to the matching quote and may hold spaces and '>'; entities
                // are decoded in both forms.
                if (c == '"' || c == '\'') {
                    int q = c;
                    while ((c = read()) != -1 && c != q) {
                        if (c == '&') {
                            readEntity(sb);
                        } else {
                            sb.append((char) c);
                        }
                    }
                } else {
                    // An unquoted value ends at whitespace or '>', which goes back so the outer
                    // loop sees it.
                    while (c != -1 && c != '>' && !isSpace(c)) {
                        if (c == '&') {
                            readEntity(sb);
                        } else {
                            sb.append((char) c);
                        }
                        c = read();
                    }
                    unread(c);
                }
                value = sb.toString();
            } else {
                // The char after a bare name goes back to start the next attribute or end the tag.
                unread(c);
            }
            addAttribute(key, value);
        }
    }

    private void addAttribute(String key, String value) {
        // Capacity doubles when the next pair would not fit.
        int i = attributeCount << 1;
        if (i + 2 > attributes.length) {
            String[] grown = new String[attributes.length << 1];
            System.arraycopy(attributes, 0, grown, 0, attributes.length);
            attributes = grown;
        }
        attributes[i] = key;
        attributes[i + 1] = value;
        attributeCount++;
    }

    private void readDeclaration() throws IOException {
        sb.setLength(0);
        // What follows "<!" decides: "--" a comment, '[' a CDATA section or bracket form, a word a
        // declaration.
        int c = read();
        if (c == '-') {
            int d = read();
            if (d == '-') {
                readUntil("-->", false);
                type = 9;
                tokenText = sb.toString();
                return;
            }
            // "<!-" without a second dash: both chars go back, '-' last so it reads first, and the
            // rest is read as a plain declaration.
            unread(d);
        } else if (c == '[') {
            // <![CDATA[ ... ]]>; other bracket declarations end at ">"
            int d;
            while ((d = read()) != -1 && d != '[' && d != '>') {
                sb.append((char) d);
            }
            // Only the bracket word CDATA, in any case, opens a section; its content returns as
            // text with no entity decoding. Other forms such as "<![if IE]>" become a comment
            // token holding what was read.
            if (d == '[' && sb.toString().equalsIgnoreCase("CDATA")) {
                sb.setLength(0);
                readUntil("]]>", false);
                type = 4;
                tokenText = sb.toString();
                return;
            }
            // The stopping char goes back so readUntil consumes it; for '>' the token ends at
            // once.
            unread(d);
            readUntil(">", false);
            type = 9;
            tokenText = sb.toString();
            return;
        }
        unread(c);
        String word = readName();
        if (word.equalsIgnoreCase("doctype")) {
            // Whitespace after DOCTYPE is skipped and its first other char pushed back; "<!DOCTYPE
            // html>" gives the text "html".
            unread(skipSpace());
            sb.setLength(0);
            readUntil(">", false);
            type = 10;
            tokenText = sb.toString().trim();
            return;
        }
        // Any other declaration becomes a comment token holding the text after its keyword.
        sb.setLength(0);
        readUntil(">", false);
        type = 9;
        tokenText = sb.toString();
    }

    private void readInstruction() throws IOException {
        // The target keeps its case, unlike tag names; "xml" in any case reads a declaration whose
        // pseudo-attributes such as version fill the attribute fields.
        name = readName();
        if (name.equalsIgnoreCase("xml")) {
            readAttributes('>');
            type = 998;
            return;
        }
        sb.setLength(0);
        // name holds the target and text everything up to "?>".
        readUntil("?>", false);
        type = 8;
        tokenText = sb.toString();
    }

    /**
     * Appends characters to sb up to the end marker, which is consumed and left out. With
     * ignoreCase the marker matches in any case (a raw-text end tag), and the rest of that tag
     * is left for the tokenizer.
     */
    private void readUntil(String marker, boolean endTag) throws IOException {
        int n = marker.length();
        int c;
        while ((c = read()) != -1) {
            sb.append((char) c);
            int len = sb.length();
            // The tail of sb is compared only when the new char matches the marker's last char,
            // lowercasing the buffered chars, so markers are given in lowercase. At end of input
            // without the marker sb keeps all that was read, so an unclosed comment takes the rest
            // of the document.
            if (len >= n && Character.toLowerCase((char) c) == marker.charAt(n - 1)) {
                boolean hit = true;
                for (int i = 0; i < n; i++) {
                    if (Character.toLowerCase(sb.charAt(len - n + i)) != marker.charAt(i)) {
                        hit = false;
                        break;
                    }
                }
                if (hit) {
                    sb.setLength(len - n);
                    // The marker goes back in reverse, in its lowercase spelling, so the next raw
                    // token begins with "</script" and reads as that end tag.
                    if (endTag) {
                        for (int i = n - 1; i >= 0; i--) {
                            unread(marker.charAt(i));
                        }
                    }
                    return;
                }
            }
        }
    }

    /**
     * Stops before whitespace, tag punctuation or quotes without consuming them; '?' ends a name
     * only after its first char, so "<?xml?>" gives "xml". The result may be empty.
     */
    private String readName() throws IOException {
        StringBuffer s = new StringBuffer();
        int c;
        while ((c = read()) != -1) {
            if (isSpace(c) || c == '>' || c == '/' || c == '=' || c == '<' || c == '"' || c == '\''
                    || (c == '?' && s.length() > 0)) {
                unread(c);
                break;
            }
            s.append((char) c);
        }
        return s.toString();
    }

    /**
     * Returns the first non-space char, consumed, or -1.
     */
    private int skipSpace() throws IOException {
        int c;
        while ((c = read()) != -1 && isSpace(c)) {
        }
        return c;
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    /**
     * Any char above 127 may start a name.
     */
    private static boolean isNameStart(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == ':' || c > 127;
    }

    // ---------------------------------------------------------------- decoding

    private void unread(int c) {
        // -1 is never pushed, so end of input is asked of the source again.
        if (c == -1) {
            return;
        }
        if (backCount == back.length) {
            char[] grown = new char[back.length << 1];
            System.arraycopy(back, 0, grown, 0, backCount);
            back = grown;
        }
        back[backCount++] = (char) c;
    }

    /**
     * A read of zero or fewer bytes counts as end of input.
     */
    private boolean fill() throws IOException {
        if (bufPos < bufLen) {
            return true;
        }
        if (in == null) {
            return false;
        }
        int n = in.read(buf, 0, buf.length);
        if (n <= 0) {
            return false;
        }
        bufPos = 0;
        bufLen = n;
        return true;
    }

    private int readByte() throws IOException {
        if (!fill()) {
            return -1;
        }
        return buf[bufPos++] & 0xff;
    }

    /** Next character; UTF-8 bytes that do not decode are taken as Latin-1. */
    private int read() throws IOException {
        // Pushback comes first in every mode, even after a switch to a reader.
        if (backCount > 0) {
            return back[--backCount];
        }
        if (reader != null) {
            return reader.read();
        }
        // ASCII and end of input pass straight through, so table serves only 0x80 and up.
        int b = readByte();
        if (b < 0x80 || b == -1) {
            return b;
        }
        if (table != null) {
            return table[b];
        }
        // The lead byte gives the continuation count: 0xC0 to 0xDF one, 0xE0 to 0xEF two, 0xF0 and
        // up three; 0x80 to 0xBF are stray and return as their Latin-1 char.
        int extra = b >= 0xf0 ? 3 : b >= 0xe0 ? 2 : b >= 0xc0 ? 1 : 0;
        // When the sequence runs past the buffer, more() pulls in bytes; if the stream ends first
        // the lead byte alone returns as Latin-1.
        if (extra == 0 || !fill() || bufLen - bufPos < extra && !more(extra)) {
            return b;
        }
        // Continuation bytes are only peeked at and skipped once all are valid, so a bad one is
        // read later as a char of its own. Example: C3 A9 gives 0x03 << 6 | 0x29 = 0xE9, 'é'.
        int code = b & (0x3f >> extra);
        for (int i = 0; i < extra; i++) {
            int nb = buf[bufPos + i] & 0xff;
            if ((nb & 0xc0) != 0x80) {
                return b;
            }
            code = (code << 6) | (nb & 0x3f);
        }
        bufPos += extra;
        // Above 0xffff the high surrogate returns now and the low one is pushed back for the next
        // read.
        if (code > 0xffff) {
            code -= 0x10000;
            unread(0xdc00 + (code & 0x3ff));
            return 0xd800 + (code >> 10);
        }
        return code;
    }

    /** Moves the unread bytes to the front and reads until count bytes are buffered. */
    private boolean more(int count) throws IOException {
        // Compacting to the front lets the needed bytes lie in one row at bufPos.
        int left = bufLen - bufPos;
        System.arraycopy(buf, bufPos, buf, 0, left);
        bufPos = 0;
        bufLen = left;
        while (bufLen < count) {
            int n = in.read(buf, bufLen, buf.length - bufLen);
            if (n <= 0) {
                return false;
            }
            bufLen += n;
        }
        return true;
    }

    /** The buffered bytes, then the rest of the stream; feeds a Reader after a charset change. */
    private static final class Rest extends InputStream {
        private final byte[] b;
        private int pos;
        private final int len;
        private final InputStream in;

        /**
         * Copies only the undecoded span from pos to len, so later refills of the lexer's buffer
         * cannot change it.
         */
        Rest(byte[] b, int pos, int len, InputStream in) {
            this.b = new byte[len - pos];
            System.arraycopy(b, pos, this.b, 0, len - pos);
            this.pos = 0;
            this.len = len - pos;
            this.in = in;
        }

        public int read() throws IOException {
            if (pos < len) {
                return b[pos++] & 0xff;
            }
            return in == null ? -1 : in.read();
        }

        /**
         * Returns at most the copied bytes in one call, never mixed with stream bytes; after them
         * calls go to the stream, or report end when there is none.
         */
        public int read(byte[] out, int off, int n) throws IOException {
            if (pos < len) {
                int k = Math.min(n, len - pos);
                System.arraycopy(b, pos, out, off, k);
                pos += k;
                return k;
            }
            return in == null ? -1 : in.read(out, off, n);
        }

        /**
         * Closing Rest also closes the stream it wraps.
         */
        public void close() throws IOException {
            if (in != null) {
                in.close();
            }
        }
    }
}
