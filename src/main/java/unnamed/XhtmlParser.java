/*
 * Turns the lexer's callbacks into page records. onTagOpen, onText and onTagClose push styles,
 * breaks, text, links, images, table cells and form controls into the HtmlPage, and fields carry
 * the context from one callback to the next. ensureRoot opens a root block lazily before the first
 * visible content, and parse closes it after the inherited parse returns. Text inside title,
 * style, option and textarea is buffered, then turned into a title, a style rule or a control when
 * the element closes. The index returned when a form opens is passed to every control until that
 * form closes.
 */
package unnamed;

import java.util.Vector;

/**
 * Builds an HtmlPage from XHTML-MP or loose HTML: blocks, line breaks, text, links, images,
 * tables, forms and their controls. Style sheets in style elements and style attributes are
 * applied through the style frames of HtmlParser. A meta refresh goes to events as
 * "refresh|content".
 */
public final class XhtmlParser extends HtmlParser {

    /** Page events found while parsing (meta refresh). */
    public Vector events = new Vector();

    /** Default look of the elements, applied before the page's own rules. */
    private static final String DEFAULT_CSS = "h1,h2,h3,h4,h5,h6,b,strong,th{font-weight:bold}"
            + "h1,h2{font-size:large}center,th,caption{text-align:center}u,ins{text-decoration:underline}"
            + "s,strike,del{text-decoration:line-through}";

    /** Elements that start a block of their own. */
    private static final String[] BLOCKS = {"p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol",
            "li", "dl", "dt", "dd", "blockquote", "pre", "center", "address", "fieldset", "caption", "form",
            "noscript", "nav", "header", "footer", "section", "article"};

    /** Elements whose content is not shown as text. */
    private static final String[] HIDDEN = {"head", "script", "style", "title", "option", "textarea",
            "select", "noframes", "object", "applet"};

    /**
     * Rule store for this page. The constructor loads DEFAULT_CSS into it, and each closed style
     * element adds its text with the next number from ruleOrder, starting at 1.
     */
    private final Node sheet = new Node();
    private byte ruleOrder = 1;

    /**
     * True between ensureRoot and finishRoot, so the root block is pushed only once.
     */
    private boolean rootOpen = false;
    /**
     * Depth of open HIDDEN elements; while it is above zero, tags and uncollected text are
     * ignored. An option inside a select raises it to 2, and each close lowers it by one.
     */
    private int hidden = 0;
    private int preDepth = 0;
    /**
     * Set after block, break and cell boundaries and cleared once text is pushed, so the first
     * text of a line loses its leading space.
     */
    private boolean atLineStart = true;

    /**
     * Index returned by pushFormText for the open form, given to each control pushed; 0 outside a
     * form and again after its close.
     */
    private int form = 0;
    private boolean inSelect = false;
    private String selectName = null;
    /**
     * Non-null only inside title, style, option or textarea; onText and onTextEnd append to it
     * instead of pushing text.
     */
    private StringBuffer collected = null;
    private String optionValue = null;
    private boolean optionSelected = false;
    private String textareaName = null;
    private int textareaRows = 0;
    private boolean textareaReadOnly = false;
    /**
     * Only 0 or 1: an a element opened while a link is open does not start a second link, and the
     * first close of an a ends the open one.
     */
    private int linkDepth = 0;
    /**
     * Address that relative URLs resolve against, set by parse(in, url) and by base elements;
     * while it is null, page.url is used.
     */
    private String base = null;

    public XhtmlParser(HtmlPage page, Cancelable config, HtmlLexer lexer, PageLoader doc) {
        super(page, config, lexer, doc);
        if (lexer != null) {
            // comments are reported, so style sheets hidden in comments are read
            lexer.setMode(3);
        }
        // The default rules go in first, before any style element of the page reaches onTagClose.
        init(sheet, null, DEFAULT_CSS);
    }

    /** Opens the page's root block before the first visible content. */
    private void ensureRoot() {
        if (!rootOpen) {
            rootOpen = true;
            // A style followed by a break, the same pair a block element pushes, forms the root
            // that finishRoot pops.
            page.pushStyle(currentStyle);
            page.pushBreak();
        }
    }

    private static boolean isIn(String[] list, String name) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    static byte[] bytes(String s) {
        if (s == null) {
            return null;
        }
        // Encodes as UTF-8 and falls back to the platform default if that encoding is unsupported;
        // null stays null.
        try {
            return s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /**
     * Any failure, including a null string or text such as "5px", yields the fallback; " 12 "
     * yields 12 after trimming.
     */
    static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    public void onTagOpen(String tagName, int tagId) {
        if (tagName.equals("meta")) {
            meta();
            return;
        }
        // A base without href falls through and is handled as an ordinary tag. Each base resolves
        // against the previous one, so a relative base builds on the earlier base.
        if (tagName.equals("base") && hasAttribute("href")) {
            base = StringUtil.resolveUrl(base != null ? base : page.url, getAttribute("href"));
            return;
        }
        // The buffer starts before the HIDDEN test so that these four elements collect their text;
        // all four are also in HIDDEN.
        if (tagName.equals("title") || tagName.equals("style") || tagName.equals("option")
                || tagName.equals("textarea")) {
            collected = new StringBuffer();
        }
        if (isIn(HIDDEN, tagName)) {
            hidden++;
            if (tagName.equals("option")) {
                // The option's value and selection are kept until its close tag, where its label
                // text is known.
                optionValue = hasAttribute("value") ? getAttribute("value") : null;
                optionSelected = hasAttribute("selected");
            } else if (tagName.equals("select")) {
                // A select is shown, unlike the rest of HIDDEN, so it opens the root and pushes
                // its label record; its options are added from onTagClose.
                ensureRoot();
                inSelect = true;
                selectName = getAttribute("name");
                page.pushStyle(currentStyle);
                page.pushSelectLabel(form, selectName, page.borderStyle, hasAttribute("multiple"));
            } else if (tagName.equals("textarea")) {
                textareaName = getAttribute("name");
                // Rows default to 3 when the attribute is absent or not a number.
                textareaRows = number(getAttribute("rows"), 3);
                textareaReadOnly = hasAttribute("readonly");
            }
            return;
        }
        // html and head push nothing, and a tag inside a hidden element is dropped here along with
        // its id.
        if (hidden > 0 || tagName.equals("html") || tagName.equals("head")) {
            return;
        }
        if (tagName.equals("body")) {
            ensureRoot();
            return;
        }
        // Every other tag, including one that none of the branches below handles, opens the root
        // and reaches setFocusText at the end.
        ensureRoot();
        if (tagName.equals("br")) {
            page.pushSpace();
            atLineStart = true;
        } else if (tagName.equals("hr")) {
            page.pushStyle(currentStyle);
            page.pushEmptyTag();
            atLineStart = true;
        } else if (tagName.equals("a")) {
            String href = getAttribute("href");
            // An empty href, or a link already open, leaves the text unlinked. A fragment such as
            // "#top" is kept as written; any other address resolves against base when one is set.
            if (href.length() > 0 && linkDepth == 0) {
                page.pushStyle(currentStyle);
                page.pushLinkEntryText(base != null && !href.startsWith("#") ? StringUtil.resolveUrl(base, href) : href, null);
                linkDepth = 1;
            }
        } else if (tagName.equals("img")) {
            image(getAttribute("src"), getAttribute("alt"));
        } else if (tagName.equals("table")) {
            page.pushStyle(currentStyle);
            page.pushCloseTag();
            atLineStart = true;
        } else if (tagName.equals("tr")) {
            page.pushStyle(currentStyle);
            page.pushTagEnd();
        } else if (tagName.equals("td") || tagName.equals("th")) {
            page.pushStyle(currentStyle);
            page.pushZeroByte();
            atLineStart = true;
        } else if (tagName.equals("input")) {
            input();
        } else if (tagName.equals("button")) {
            String type = getAttribute("type").toLowerCase();
            page.pushStyle(currentStyle);
            // Buttons get a fixed width of 60 and a height of the font height plus 6. Type reset
            // gives kind 2 and every other type 1, and the value serves as both value and label.
            page.pushButtonText(form, 60, StringUtil.fontHeight(page.borderStyle) + 6, getAttribute("name"),
                    getAttribute("value"), getAttribute("value"), type.equals("reset") ? 2 : 1, hasAttribute("disabled"));
        } else if (isIn(BLOCKS, tagName)) {
            if (tagName.equals("form")) {
                // The form record's fields as NavigationController.collectValuesTyped reads them:
                // string 1 the method ("post" makes Cancelable POST), byte 3 the encoding (0
                // urlencoded, 1 multipart), byte 4 the link type.
                String method = getAttribute("method");
                // The returned index becomes form, so the controls up to the form's close belong
                // to this form.
                form = page.pushFormText(getAttribute("action"), 0,
                        getAttribute("enctype").startsWith("multipart") ? 1 : 0, method, null);
            } else if (tagName.equals("pre")) {
                // Counted rather than flagged, so nested pre elements keep the newline handling
                // until the outer one closes.
                preDepth++;
            }
            page.pushStyle(currentStyle);
            page.pushBreak();
            atLineStart = true;
        }
        // An anchor's name or an element's id names the place a link's #name scrolls to.
        page.setFocusText(tagName.equals("a") && hasAttribute("name") ? getAttribute("name") : getAttribute("id"));
    }

    public void onTagClose(String tagName, int tagId) {
        // The HIDDEN test comes first, so hidden is decremented on every HIDDEN close, even one
        // nested inside another hidden element.
        if (isIn(HIDDEN, tagName)) {
            hidden--;
            // Elements that did not collect, such as script, see an empty string here.
            String text = collected == null ? "" : collected.toString();
            if (tagName.equals("title")) {
                // Whitespace runs become single spaces and the ends are trimmed, so "  My\n Page "
                // becomes "My Page".
                page.setTitle(collapse(text).trim());
                collected = null;
            } else if (tagName.equals("style")) {
                // Each style element's text is added with the next order number, so a later sheet
                // gets a higher number.
                sheet.addRule(null, text, ruleOrder++);
                collected = null;
            } else if (tagName.equals("option")) {
                String label = collapse(text).trim();
                if (inSelect) {
                    // Without a value attribute the label is submitted, so "<option> Red
                    // </option>" gives label and value "Red"; an option outside a select is
                    // dropped.
                    page.pushOption(form, bytes(label), bytes(optionValue == null ? label : optionValue), null,
                            optionSelected);
                }
                collected = null;
            } else if (tagName.equals("select")) {
                inSelect = false;
                page.closeSelect(form);
            } else if (tagName.equals("textarea")) {
                page.pushStyle(currentStyle);
                // A rows value of 0 or less still gives one row through Math.max.
                page.pushTextFieldSized(form, textareaName, null, text, null, page.borderStyle,
                        Math.max(1, textareaRows), 0, 0, 2, 0, textareaReadOnly);
                collected = null;
            }
            return;
        }
        if (hidden > 0) {
            return;
        }
        if (tagName.equals("a")) {
            if (linkDepth > 0) {
                page.closeTag();
                linkDepth = 0;
            }
        } else if (tagName.equals("table") || tagName.equals("tr") || tagName.equals("td") || tagName.equals("th")) {
            // Each of these four elements pushed one node when it opened, so each close pops one.
            page.popNode();
            atLineStart = true;
        } else if (isIn(BLOCKS, tagName)) {
            // Leaving a form sets form back to 0, so the controls that follow belong to no form.
            if (tagName.equals("form")) {
                form = 0;
            } else if (tagName.equals("pre")) {
                preDepth--;
            }
            page.popNode();
            atLineStart = true;
        }
    }

    /** Closes an open link and the root block. */
    private void finishRoot() {
        // A link left open because its close tag is missing is closed before the root is popped.
        if (linkDepth > 0) {
            page.closeTag();
            linkDepth = 0;
        }
        page.popNode();
        rootOpen = false;
    }

    public void onText(String text) {
        // Collecting is checked before hidden, so title, style, option and textarea text is kept
        // while script text is dropped.
        if (collected != null) {
            collected.append(text);
            return;
        }
        if (hidden > 0) {
            return;
        }
        // Preformatted text is not collapsed, and each newline becomes the same space record a br
        // pushes. "a\nb" pushes "a", a space and "b", and two newlines in a row push two spaces.
        if (preDepth > 0) {
            ensureRoot();
            int start = 0;
            int nl;
            page.pushStyle(currentStyle);
            while ((nl = text.indexOf('\n', start)) >= 0) {
                if (nl > start) {
                    page.pushStringTag(text.substring(start, nl));
                }
                page.pushSpace();
                start = nl + 1;
            }
            if (start < text.length()) {
                page.pushStringTag(text.substring(start));
            }
            return;
        }
        // Outside pre, "  Hello\n  world" becomes " Hello world", and at a line start the leading
        // space is removed as well.
        String s = collapse(text);
        if (atLineStart) {
            s = trimStart(s);
        }
        // Text that is only white space at a line start pushes nothing and does not open the root.
        if (s.length() == 0) {
            return;
        }
        ensureRoot();
        page.pushStyle(currentStyle);
        page.pushStringTag(s);
        atLineStart = false;
    }

    /** Comments: inside a style element they carry the style sheet. */
    public void onTextEnd(String comment) {
        if (collected != null && hidden > 0) {
            collected.append(comment);
        }
    }

    private static String trimStart(String s) {
        int i = 0;
        // Only plain spaces need trimming, because collapse has already turned all other white
        // space into spaces.
        while (i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return s.substring(i);
    }

    /** Turns every run of white space into one space. */
    static String collapse(String text) {
        // "a \t\n b" becomes "a b"; a leading run is kept as one space, for trimStart to remove.
        StringBuffer sb = new StringBuffer(text.length());
        boolean space = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f') {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    /** Pushes an image record and queues its load. */
    private void image(String src, String alt) {
        // An image without src shows its alt text through onText, which collapses and trims it
        // like any other text.
        if (src.length() == 0) {
            if (alt.length() > 0) {
                onText(alt);
            }
            return;
        }
        // width and height default to 0; only when both are positive is 2 passed instead of 0.
        int w = number(getAttribute("width"), 0);
        int h = number(getAttribute("height"), 0);
        String url = StringUtil.resolveUrl(base != null ? base : page.url, src);
        page.pushStyle(currentStyle);
        int index = page.pushLinkTag(bytes(url), bytes(alt), null, w, h, w > 0 && h > 0 ? 2 : 0);
        atLineStart = false;
        // The load is queued only when a loader exists and the page is not busy. The request
        // carries {1, index}, with the record index returned above, and the resolved url, and this
        // parser is passed along with it.
        if (config != null && !page.isBusy()) {
            config.requestLoad(new Object[]{new int[]{1, index}, url}, this, true);
        }
    }

    private void input() {
        String type = getAttribute("type").toLowerCase();
        String name = getAttribute("name");
        String value = getAttribute("value");
        boolean disabled = hasAttribute("disabled");
        int font = page.borderStyle;
        page.pushStyle(currentStyle);
        if (type.equals("hidden")) {
            // A hidden input passes its value in both value positions.
            page.pushReset(bytes(name), bytes(value), bytes(value), form);
        } else if (type.equals("submit") || type.equals("reset") || type.equals("button")) {
            // Without a value, the type becomes the label, so a bare submit shows "submit". The
            // width is the label's text width plus 10, and the kinds are 2 for reset, 3 for button
            // and 1 for submit.
            String label = value.length() > 0 ? value : type;
            page.pushButtonText(form, StringUtil.stringWidth(font, label) + 10, StringUtil.fontHeight(font) + 6,
                    name, value, label, type.equals("reset") ? 2 : type.equals("button") ? 3 : 1, disabled);
        } else if (type.equals("image")) {
            String url = StringUtil.resolveUrl(base != null ? base : page.url, getAttribute("src"));
            // Image inputs resolve and queue their src the same way img elements do, using the
            // record index that pushImageInput returns.
            int index = page.pushImageInput(form, bytes(name), bytes(value), bytes(url), null, disabled);
            if (config != null && !page.isBusy()) {
                config.requestLoad(new Object[]{new int[]{1, index}, url}, this, true);
            }
        } else if (type.equals("checkbox")) {
            // The record's own field (the label argument) is what a checked box or radio submits
            // (NavigationController.readTextMode), as in BookmarkScreen's folder radios.
            byte[] on = bytes(value.length() > 0 ? value : "on");
            // A checkbox without a value submits "on"; the same bytes go in both value positions,
            // at a size of 18 by 18.
            page.pushCheckbox(form, bytes(name), on, on, 18, 18,
                    hasAttribute("checked"), disabled, false, false);
        } else if (type.equals("radio")) {
            page.pushRadio(form, bytes(name), bytes(value), bytes(value), 18, 18, hasAttribute("checked"), disabled, false,
                    false);
        } else if (type.equals("file")) {
            page.pushTextAreaText(form, name, value, null, null, -1, font, 0, 0);
        } else {
            // The kinds are 3 for password, 2 for number, 4 for tel and 0 for any other type.
            // maxlength and size default to 0 when absent or not numeric, and a disabled field is
            // also made read-only.
            int kind = type.equals("password") ? 3 : type.equals("number") ? 2 : type.equals("tel") ? 4 : 0;
            // Size 1 draws the value on one line, as the proxy's text fields; a text area has 2.
            page.pushTextFieldSized(form, name, null, value, getAttribute("placeholder"), font, 1,
                    number(getAttribute("maxlength"), 0), number(getAttribute("size"), 0), 1, kind,
                    hasAttribute("readonly") || disabled);
            // A value remembered for this form's address (the ext:cf: prompt) fills the field in,
            // as PageLoader does for the proxy's pages.
            String saved = NavigationController.lookupCachedString(page.pageEntries.state, name);
            // The saved text goes into the last entry of page.strings, which is the field pushed
            // just above; an empty or missing saved value leaves the value attribute in place.
            if (StringUtil.isNotEmpty(saved)) {
                page.pageEntries.setCharsAt(page.strings.size() - 1, saved.toCharArray());
            }
        }
        atLineStart = false;
    }

    /** Meta refresh becomes an event; a declared charset switches the lexer when none is known. */
    private void meta() {
        String equiv = getAttribute("http-equiv").toLowerCase();
        String content = getAttribute("content");
        if (equiv.equals("refresh") && content.length() > 0) {
            // The whole content follows the bar, so content "5; url=/next" gives "refresh|5;
            // url=/next".
            events.addElement("refresh|" + content);
        }
        String charset = getAttribute("charset");
        // The content-type content is searched only when there is no charset attribute.
        // "text/html; charset=UTF-8" gives "UTF-8", the text after the 8 characters of "charset=",
        // in its original case.
        if (charset.length() == 0 && equiv.equals("content-type")) {
            int at = content.toLowerCase().indexOf("charset=");
            if (at >= 0) {
                charset = content.substring(at + 8).trim();
            }
        }
        // An encoding the lexer already knows wins over the page's declaration, and an unsupported
        // name is ignored.
        if (charset.length() > 0 && lexer != null && StringUtil.isEmpty(lexer.encoding)) {
            try {
                lexer.changeEncoding(null, charset);
            } catch (java.io.UnsupportedEncodingException e) {
                // the page keeps the charset it is read with
            }
        }
    }

    /**
     * Parses the rest of the document; url is the page address that relative links and images
     * resolve against. Whatever the document left open is closed at the end.
     */
    public void parse(java.io.InputStream in, String url) throws java.io.UnsupportedEncodingException {
        // A null url keeps whatever base was set before this call.
        if (url != null) {
            base = url;
        }
        parse(in);
        // Only the root and an open link are closed here. When the document had no visible
        // content, rootOpen is still false and nothing is popped.
        if (rootOpen) {
            finishRoot();
        }
    }
}
