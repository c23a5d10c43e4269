/*
 * Turns a WML deck into page nodes: the inherited parse loop feeds tags and text to onTagOpen,
 * onTagClose and onText, which push styles, text, links and form records into the HtmlPage. At
 * most one card produces output. A hidden counter mutes the other cards and every head and
 * template, and ensureRoot opens one root block before the first content, which is closed at the
 * card's end or after parsing. An anchor, do or onevent opens a form group whose number is held in
 * task, so the go inside fills in its href and method and later postfields join it until the
 * closing tag clears it. Option text is buffered until its closing tag turns it into a select
 * option.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Builds an HtmlPage from a WML deck. One card is shown: the one the requested address names after
 * '#', else the first. A go task (in an anchor, a do or an onevent) becomes a form group whose
 * first record holds its href and method, with its postfields after it; card events (ontimer,
 * onenterforward and the like) go to events as Item2 entries whose index is that group.
 */
public final class WmlParser extends HtmlParser {

    /** Item2 events of the shown card. */
    public Vector events = new Vector();

    /** The card timer in seconds, -1 when the card has none. */
    public long timerValue = -1L;

    /**
     * CSS rules for b, strong, big, small and u, passed to init by the constructor.
     */
    private static final String DEFAULT_CSS = "b,strong,big{font-weight:bold}big{font-size:large}"
            + "small{font-size:small}u{text-decoration:underline}";

    /**
     * Empty href for the group and link made when an anchor or do opens, before its go names the
     * target.
     */
    private static final byte[] NO_HREF = new byte[0];

    /**
     * Set by ensureRoot; each true state is ended by one popNode, either at the shown card's close
     * or at the end of parse.
     */
    private boolean rootOpen = false;
    /**
     * Once set, every later card is skipped; until then onText drops text.
     */
    private boolean cardShown = false;
    /**
     * Card id from the address fragment; null when the address has no '#'.
     */
    private String wantedCard = null;
    /**
     * Depth of muted regions: head, template and each skipped card count one, and tags and text
     * are ignored while it is above zero.
     */
    private int hidden = 0;
    /**
     * True after a block, break, table or cell start, so leading spaces of the next text are
     * removed.
     */
    private boolean atLineStart = true;

    /** Form group of the open anchor, do or onevent, 0 when none. */
    private int task = 0;
    /**
     * True while a link node opened by a or anchor is waiting for closeLink.
     */
    private boolean taskIsLink = false;
    /**
     * Label of an open do (its label, else its type), kept until its go decides how to show it.
     */
    private String doLabel = null;
    /**
     * An onevent waiting for its go to give it a group; it is dropped at the onevent close if no
     * go came.
     */
    private Item2 pendingEvent = null;

    private boolean inSelect = false;
    /**
     * Preselected option values of the open select, separated by ';'.
     */
    private String selectValue = null;
    /**
     * Non-null only between an option's open and close tags; while set it collects text and makes
     * onTagOpen ignore nested tags.
     */
    private StringBuffer optionText = null;
    private String optionValue = null;
    private String optionPick = null;

    public WmlParser(HtmlPage page, Cancelable config, HtmlLexer lexer, PageLoader doc) {
        super(page, config, lexer, doc);
        init(new Node(), null, DEFAULT_CSS);
        // The fragment is everything after the first '#': deck.wml#c2 gives c2, and deck.wml#
        // gives an empty id, which shows the first card.
        String url = config == null ? null : config.url;
        if (url != null && url.indexOf('#') >= 0) {
            wantedCard = url.substring(url.indexOf('#') + 1);
        }
    }

    /**
     * Parses the deck. A lexer given to the constructor is used as it stands; otherwise one is
     * opened on the stream with the charset.
     */
    public void parse(InputStream in, String charset) throws UnsupportedEncodingException {
        // With no lexer, one is opened here; an I/O failure while opening returns without parsing
        // anything, while an unknown charset is passed on to the caller.
        if (lexer == null) {
            lexer = new HtmlLexer();
            try {
                lexer.open(in, charset);
            } catch (UnsupportedEncodingException e) {
                throw e;
            } catch (java.io.IOException e) {
                return;
            }
            lexer.setMode(0);
            lexer.next();
        }
        parse(in);
        if (!cardShown && wantedCard != null) {
            // No card has the wanted id: the deck is read again without it, at its first card.
            config.url = config.url.substring(0, config.url.indexOf('#'));
        }
        // Closes the root when no card close was seen, as when the deck ends before its closing
        // card tag.
        if (rootOpen) {
            page.popNode();
            rootOpen = false;
        }
    }

    private void ensureRoot() {
        // Only the first call while no root is open pushes it, so every content tag can call this.
        if (!rootOpen) {
            rootOpen = true;
            page.pushStyle(currentStyle);
            page.pushBreak();
        }
    }

    public void onTagOpen(String tagName, int tagId) {
        if (tagName.equals("card")) {
            String id = getAttribute("id");
            // A card is shown when none has been shown yet and the fragment is absent, empty or
            // equal to its id. Example with fragment c2: card c1 is skipped (hidden stays 1 until
            // its close), c2 is shown, and any later card is skipped.
            boolean show = !cardShown && (wantedCard == null || wantedCard.length() == 0 || wantedCard.equals(id));
            if (!show) {
                hidden++;
                return;
            }
            cardShown = true;
            ensureRoot();
            if (hasAttribute("title")) {
                page.setTitle(getAttribute("title"));
            }
            // Timer and entry-event attributes of the shown card become groups and Item2 entries
            // as the card opens.
            cardEvent("ontimer");
            cardEvent("onenterforward");
            cardEvent("onenterbackward");
            return;
        }
        // Counted into hidden even inside the shown card; their close tags decrement it again.
        if (tagName.equals("head") || tagName.equals("template")) {
            hidden++;
            return;
        }
        // The wml tag itself produces nothing, and inside muted regions only card, head and
        // template are acted on.
        if (hidden > 0 || tagName.equals("wml")) {
            return;
        }
        if (optionText != null) {
            return;
        }
        ensureRoot();
        if (tagName.equals("p")) {
            page.pushStyle(currentStyle);
            page.pushBreak();
            atLineStart = true;
        } else if (tagName.equals("br")) {
            page.pushSpace();
            atLineStart = true;
        } else if (tagName.equals("a")) {
            String href = getAttribute("href");
            // A plain link needs a non-empty href and no open task.
            if (href.length() > 0 && task == 0) {
                page.pushStyle(currentStyle);
                page.pushLinkEntryText(href, null);
                taskIsLink = true;
            }
        } else if (tagName.equals("anchor")) {
            if (task == 0) {
                // The group is made first, with an empty href and no method; the link node refers
                // to it through task, and the go inside fills in the target through
                // updateLinkEntry.
                task = page.pushLinkEntryRaw(NO_HREF, 0, 0, null, null);
                page.pushStyle(currentStyle);
                page.pushLinkEntryAt(NO_HREF, null, task);
                taskIsLink = true;
            }
        } else if (tagName.equals("do")) {
            if (task == 0) {
                String label = getAttribute("label");
                // Nothing is pushed yet; go decides whether the do becomes a soft key or an inline
                // link.
                doLabel = label.length() > 0 ? label : getAttribute("type");
            }
        } else if (tagName.equals("onevent")) {
            pendingEvent = new Item2(getAttribute("type"));
        } else if (tagName.equals("go")) {
            go();
        } else if (tagName.equals("postfield")) {
            // Recorded only while a group is open (task > 0), as a record of this field's name and
            // value in that group.
            if (task > 0) {
                page.pushReset(XhtmlParser.bytes(getAttribute("name")), XhtmlParser.bytes(getAttribute("value")),
                        XhtmlParser.bytes(getAttribute("value")), task);
            }
        } else if (tagName.equals("setvar")) {
            // setvar is always recorded with group 0, whatever task is open.
            page.pushHidden(0, XhtmlParser.bytes(getAttribute("name")), XhtmlParser.bytes(getAttribute("value")));
        } else if (tagName.equals("timer")) {
            // WML timer values are in tenths of a second, so 25 gives 2 seconds by integer
            // division. A missing or unreadable value gives -1 and leaves timerValue as it was.
            int tenths = XhtmlParser.number(getAttribute("value"), -1);
            if (tenths >= 0) {
                timerValue = tenths / 10;
            }
        } else if (tagName.equals("img")) {
            image();
        } else if (tagName.equals("input")) {
            input();
        } else if (tagName.equals("select")) {
            // name falls back to iname and the preselection to ivalue; the select pushed here is
            // closed by closeSelect at the select's close.
            String name = getAttribute("name");
            if (name.length() == 0) {
                name = getAttribute("iname");
            }
            selectValue = hasAttribute("value") ? getAttribute("value") : getAttribute("ivalue");
            inSelect = true;
            page.pushStyle(currentStyle);
            page.pushSelectLabel(0, name, page.borderStyle, hasAttribute("multiple"));
        } else if (tagName.equals("option")) {
            // Starts buffering; the option is pushed at its close, where a missing value defaults
            // to the label.
            optionText = new StringBuffer();
            optionValue = hasAttribute("value") ? getAttribute("value") : null;
            optionPick = hasAttribute("onpick") ? getAttribute("onpick") : null;
        } else if (tagName.equals("table")) {
            // Table, row and cell each push a style and a node that the matching close tag pops.
            page.pushStyle(currentStyle);
            page.pushCloseTag();
            atLineStart = true;
        } else if (tagName.equals("tr")) {
            page.pushStyle(currentStyle);
            page.pushTagEnd();
        } else if (tagName.equals("td")) {
            page.pushStyle(currentStyle);
            page.pushZeroByte();
            atLineStart = true;
        }
    }

    /** A card attribute naming an event url becomes a go group and an Item2 event. */
    private void cardEvent(String type) {
        // Empty attributes are skipped; the group holds only the href, with no method, and its
        // index ties the Item2 to it.
        String href = getAttribute(type);
        if (href.length() > 0) {
            Item2 event = new Item2(type);
            event.index = page.pushLinkEntryRaw(XhtmlParser.bytes(href), 0, 0, null, null);
            events.addElement(event);
        }
    }

    /** A go task: the href and method of the enclosing anchor, do or onevent. */
    private void go() {
        String href = getAttribute("href");
        // The method goes in the group's string field 1, which NavigationController reads as the
        // request method ("post" makes Cancelable POST).
        byte[] method = XhtmlParser.bytes(getAttribute("method"));
        // For an onevent, its group becomes the current task so postfields inside the onevent join
        // it, and the event is listed in events.
        if (pendingEvent != null) {
            pendingEvent.index = page.pushLinkEntryRaw(XhtmlParser.bytes(href), 0, 0, method, null);
            task = pendingEvent.index;
            events.addElement(pendingEvent);
            pendingEvent = null;
        } else if (doLabel != null && lexer.selfClosing && method.length == 0 && page.pageEntries != null
                && page.pageEntries.leftCommand == null) {
            // The deck's first two do elements whose go is a plain address (no method, no
            // postfields) are the page's soft keys (actions -52 and -53): a lone one takes the
            // right key, a second one moves it to the left.
            NavigationController keys = page.pageEntries;
            if (keys.rightCommand != null) {
                keys.leftAction = keys.rightAction;
                keys.leftCommand = new Command2(keys.rightCommand.getLabel(), (short) -52);
            }
            // The target is resolved against the page address now and kept in a new HtmlPage from
            // HtmlPage.create as the key's action.
            keys.rightAction = HtmlPage.create();
            keys.rightAction.setUrl(StringUtil.resolveUrl(page.url, href));
            keys.rightCommand = new Command2(doLabel, (short) -53);
            doLabel = null;
        } else if (doLabel != null) {
            // Any other do becomes an inline link showing its label, followed by a space; task
            // stays set, so later postfields in the do join its group.
            task = page.pushLinkEntryRaw(XhtmlParser.bytes(href), 0, 0, method, null);
            page.pushStyle(currentStyle);
            page.pushLinkEntryAt(NO_HREF, null, task);
            page.pushStringTag(doLabel);
            page.closeTag();
            page.pushSpace();
            doLabel = null;
            atLineStart = true;
        } else if (task > 0) {
            // Inside an anchor, the group made when the anchor opened takes this go's href and
            // method.
            page.updateLinkEntry(XhtmlParser.bytes(href), 0, method, task);
        }
    }

    public void onTagClose(String tagName, int tagId) {
        if (tagName.equals("head") || tagName.equals("template")) {
            // Decremented without a check, matching the increment at open.
            hidden--;
            return;
        }
        if (tagName.equals("card")) {
            // A skipped card ends its muted region; the shown card closes any open link and then
            // its root.
            if (hidden > 0) {
                hidden--;
            } else if (rootOpen) {
                closeLink();
                page.popNode();
                rootOpen = false;
            }
            return;
        }
        if (hidden > 0) {
            return;
        }
        if (tagName.equals("p") || tagName.equals("table") || tagName.equals("tr") || tagName.equals("td")) {
            // Pops the node that the open tag pushed.
            page.popNode();
            atLineStart = true;
        } else if (tagName.equals("a") || tagName.equals("anchor")) {
            closeLink();
        } else if (tagName.equals("do") || tagName.equals("onevent")) {
            // Ends the do or onevent: task returns to 0, so later postfields outside it are
            // dropped, and an onevent without a go leaves nothing.
            doLabel = null;
            pendingEvent = null;
            task = 0;
        } else if (tagName.equals("option")) {
            // The label is the collapsed, trimmed text; the value defaults to the label.
            String label = XhtmlParser.collapse(optionText.toString()).trim();
            String value = optionValue == null ? label : optionValue;
            page.pushOption(0, XhtmlParser.bytes(label), XhtmlParser.bytes(value), XhtmlParser.bytes(optionPick),
                    isSelected(value));
            optionText = null;
        } else if (tagName.equals("select")) {
            inSelect = false;
            page.closeSelect(0);
        }
    }

    /** A select value lists the preselected option values, separated by ';'. */
    private boolean isSelected(String value) {
        if (StringUtil.isEmpty(selectValue)) {
            return false;
        }
        // Example: the select value "a;c" is searched as ";a;c;", so value c (";c;") is selected
        // and value d is not.
        return (";" + selectValue + ";").indexOf(";" + value + ";") >= 0;
    }

    private void closeLink() {
        // Only a link opened by a or anchor is closed; resetting task ends that anchor's group.
        if (taskIsLink) {
            page.closeTag();
            taskIsLink = false;
            task = 0;
        }
    }

    public void onText(String text) {
        // Option text is collected before the visibility checks below.
        if (optionText != null) {
            optionText.append(text);
            return;
        }
        // Text outside the shown card, in muted regions, or loose inside a select is dropped.
        if (hidden > 0 || !cardShown || inSelect) {
            return;
        }
        String s = XhtmlParser.collapse(text);
        // At a line start leading spaces are removed: after a br, " Hello" becomes "Hello". Text
        // left empty is not pushed.
        if (atLineStart) {
            int i = 0;
            while (i < s.length() && s.charAt(i) == ' ') {
                i++;
            }
            s = s.substring(i);
        }
        if (s.length() == 0) {
            return;
        }
        page.pushStyle(currentStyle);
        page.pushStringTag(s);
        atLineStart = false;
    }

    private void image() {
        String src = getAttribute("src");
        String alt = getAttribute("alt");
        // Without src, the alt text is shown as plain text instead; with neither, nothing is
        // pushed.
        if (src.length() == 0) {
            if (alt.length() > 0) {
                onText(alt);
            }
            return;
        }
        int w = XhtmlParser.number(getAttribute("width"), 0);
        int h = XhtmlParser.number(getAttribute("height"), 0);
        String url = StringUtil.resolveUrl(page.url, src);
        page.pushStyle(currentStyle);
        // Width and height default to 0 when missing; the last argument is 2 only when both are
        // positive.
        int index = page.pushLinkTag(XhtmlParser.bytes(url), XhtmlParser.bytes(alt), null, w, h, w > 0 && h > 0 ? 2 : 0);
        atLineStart = false;
        // The image is requested only with a config and while the page is not busy; the request
        // carries the entry index and the resolved url.
        if (config != null && !page.isBusy()) {
            config.requestLoad(new Object[]{new int[]{1, index}, url}, this, true);
        }
    }

    /** WML input: type password, or a format of digits only, picks the input constraint. */
    private void input() {
        String format = getAttribute("format");
        // Examples: format NNNN gives kind 2, while NNA or nnn gives 0 (another format letter, or
        // lower case). Type password gives 3 whatever the format.
        int kind = 0;
        if ("password".equalsIgnoreCase(getAttribute("type"))) {
            kind = 3;
        } else if (format.length() > 0 && format.toUpperCase().equals(format) && format.indexOf('N') >= 0
                && format.indexOf('A') < 0 && format.indexOf('X') < 0 && format.indexOf('M') < 0) {
            kind = 2;
        }
        page.pushStyle(currentStyle);
        // maxlength and size default to 0 when absent.
        page.pushTextFieldSized(0, getAttribute("name"), null, getAttribute("value"), getAttribute("title"),
                page.borderStyle, 1, XhtmlParser.number(getAttribute("maxlength"), 0),
                XhtmlParser.number(getAttribute("size"), 0), 1, kind, false);
        atLineStart = false;
    }
}
