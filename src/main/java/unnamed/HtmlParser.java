/*
 * Walks HtmlLexer tokens from a stream, recursing once for each element that is not self-closing,
 * and reports tags and text through the overridable onTagOpen, onTagClose, onText and onTextEnd
 * hooks. Once init has run, each start tag whose id passes isAllowed gets a Style built from
 * matched rule nodes, its inline style attribute, the parent style and its presentational
 * attributes. That style and the vectors used to match the element's children are pushed as one
 * frame on styleStack and popped when the element ends. An element whose style has property 5
 * equal to 0 suppresses its whole subtree: the tag counter then tracks nesting depth and the hooks
 * are skipped. The config's isActive is checked before every token, so loading can be cancelled.
 */
package unnamed;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class HtmlParser {

    /**
     * Used as given when supplied to the constructor; parse creates and opens its own lexer only
     * when this is null.
     */
    public HtmlLexer lexer = null;
    public Cancelable config = null;
    public PageLoader document = null;
    public HtmlPage page = null;
    
    /**
     * Holds the attributes of the most recent start tag and is cleared and refilled for each one,
     * so the attribute getters and applyElement see only that tag's attributes.
     */
    private Hashtable attributes;
    /**
     * Collects consecutive text tokens so they reach onText as one string. It is flushed before
     * each start tag, end token and end of input, and set to null when parsing is cancelled.
     */
    private StringBuffer textBuffer = null;
    
    /**
     * Set when the lexer reports type 1; every recursion level tests it and stops.
     */
    public boolean finished = false;
    /**
     * Id handed to each rule that init adds, then incremented.
     */
    byte nextId = 1;
    
    public Style currentStyle = null;
    
    private Vector currentItems = null;
    private Vector currentNodes = null;
    
    public HtmlParser(HtmlPage page, Cancelable config, HtmlLexer lexer, PageLoader doc) {
        this.page = page;
        this.config = config;
        this.lexer = lexer;
        this.document = doc;
    }
    

    /**
     * Resets the attribute table and text buffer on each call. The lexer is created and advanced
     * to its first token only when none was supplied, so a supplied lexer must already sit on the
     * token to start from.
     */
    public final void parse(InputStream in) throws UnsupportedEncodingException {
        try {
            attributes = new Hashtable();
            textBuffer = new StringBuffer();
            if (lexer == null) {
                lexer = new HtmlLexer();
                lexer.open(in, (config == null) ? null : config.encoding);
                lexer.setMode(0);
                lexer.next();
            }
            // -1 stands for no enclosing element, so the top level ends only at end of input or at
            // a type 3 token.
            parseTokens(-1);
        } catch (Throwable e) {
            if (e instanceof UnsupportedEncodingException) {
                throw (UnsupportedEncodingException) e;
            }
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            // any other failure ends parsing quietly
        }
    }
    

    /**
     * Handles one nesting level. It loops over tokens until end of input (type 1) or a type 3
     * token ends the level, and calls itself for each start tag that is not self-closing, passing
     * that tag's id as mode. The mode is the id of the enclosing element and is used only to style
     * that element's text.
     */
    private void parseTokens(int mode) {
        int countAttrs;
        boolean stop = false;
        textBuffer.setLength(0);
        do {
            try {
                // On cancel this level returns at once. Each outer level then runs the close steps
                // for its open element, advances the lexer, meets the same check and returns too.
                if (config != null && !config.isActive()) {
                    textBuffer = null;
                    return;
                } else {
                    switch (lexer.type) {
                        case 1:
                            if (textBuffer != null && textBuffer.length() > 0) {
                                handleText(textBuffer.toString(), mode);
                                textBuffer.setLength(0);
                            }
                            stop = true;
                            finished = true;
                            break;
                        case 2:
                            if (textBuffer != null && textBuffer.length() > 0) {
                                handleText(textBuffer.toString(), mode);
                                textBuffer.setLength(0);
                            }
                            // The lower-cased name is hashed into the integer tag id used by the
                            // filter, the style stack and the hooks.
                            String tagText = lexer.name.toLowerCase();
                            int closeTag = StringUtil.tagHash(tagText);
                            // Attributes are collected, and styling and onTagOpen run, only
                            // outside a suppressed subtree. Inside one, the element only raises
                            // the nesting counter.
                            if (tag == -1) {
                                if (attributes == null) {
                                    attributes = new Hashtable();
                                }
                                attributes.clear();
                                countAttrs = lexer.attributeCount;
                                for (int m = 0; m < countAttrs; m++) {
                                    attributes.put(lexer.attributeName(m), lexer.attributeValue(m));
                                }
                                if (isAllowed(closeTag)) {
                                    applyElement(tagText, closeTag);
                                }
                                // applyElement may have just started suppression by setting tag to
                                // 0; in that case onTagOpen is skipped for this element as well.
                                if (tag == -1) {
                                    onTagOpen(tagText, closeTag);
                                }
                            } else {
                                tag++;
                            }
                            if ((lexer).type != 2) {
                                HtmlLexer.warn("");
                            }
                            // A self-closing element has no content, so no nested level is parsed
                            // for it.
                            if (lexer.selfClosing) {
                                lexer.next();
                            } else {
                                lexer.next();
                                parseTokens(closeTag);
                            }
                            // There are three cases. If nothing is suppressed, the close hook runs
                            // and the element's frame is popped. If tag is 0, this element started
                            // the suppression, so suppression ends and its frame is popped without
                            // onTagClose. If tag is above 0, this is a nested element inside the
                            // suppressed subtree, which pushed no frame. For example, a div whose
                            // style sets property 5 to 0 and that holds a b element raises tag to
                            // 0 and then 1; tag drops back to 0 when b ends and to -1 when the div
                            // ends, and the text inside never reaches onText.
                            if (tag == -1) {
                                onTagClose(tagText, closeTag);
                                popStyle(closeTag);
                            } else if (tag == 0) {
                                tag = -1;
                                popStyle(closeTag);
                            } else {
                                tag--;
                            }
                            // After the element is handled, the lexer is switched to mode 3 and
                            // advanced once more, unless input has already ended.
                            if (!finished) {
                                lexer.setMode(3);
                                lexer.next();
                            }
                            break;
                        // The lexer is not advanced here; the caller's level moves past this token
                        // after the recursion returns.
                        case 3:
                            if (textBuffer != null && textBuffer.length() > 0) {
                                String textContent = textBuffer.toString();
                                textBuffer.setLength(0);
                                handleText(textContent, mode);
                            }
                            stop = true;
                            break;
                        // Tokens of type 998 are skipped without any effect.
                        case 998:
                            lexer.next();
                            break;
                        // Type 4 tokens, and type 6 tokens that have a name, are buffered as text.
                        // Type 9 goes straight to onTextEnd, and any other type is dropped. Empty
                        // token text is ignored for all types.
                        default:
                            String tokText = lexer.text();
                            if (StringUtil.isNotEmpty(tokText)) {
                                int type = lexer.type;
                                if (type == 4 || (type == 6 && lexer.name != null)) {
                                    textBuffer.append(tokText);
                                } else if (type == 9) {
                                    onTextEnd(tokText);
                                }
                            }
                            lexer.next();
                            break;
                    }
                }
            } catch (OutOfMemoryError e) {
                BrowserScreen2.getInstance().openHomePage();
            }
        } while (!stop && !finished);
    }
    
    /**
     * Undoes one applyElement. It empties and drops the top frame's vectors and restores
     * currentStyle from the frame below; when the stack becomes empty, currentStyle keeps the
     * popped style. Rechecking isAllowed with the same id keeps pushes and pops paired.
     */
    private void popStyle(int tagId) {
        if (isAllowed(tagId)) {
            if (styleStack != null && !styleStack.empty()) {
                Object[] frame = (Object[]) styleStack.peek();
                Vector items = (Vector) frame[1];
                items.removeAllElements();
                frame[1] = null;
                Vector nodes = (Vector) frame[2];
                nodes.removeAllElements();
                frame[2] = null;
                styleStack.pop();
                if (styleStack.size() > 0) {
                    frame = (Object[]) styleStack.peek();
                    currentStyle = (Style) frame[0];
                }
            }
        }
    }
    
    public void onTagOpen(String tagName, int tagId) { }
    
    public void onTagClose(String tagName, int tagId) { }
    
    /**
     * Text inside a suppressed subtree is dropped. Otherwise, when the enclosing element passes
     * the filter, the text gets a temporary style: the enclosing frame's style, or a scaled copy
     * inheriting from it when allowedIds is null or lists the enclosing id. currentStyle is
     * restored after onText, so the hook sees the text's style only during the call.
     */
    private void handleText(String text, int tagId) {
        if (tag != -1) {
            return;
        }
        Style outerStyle = currentStyle;
        if (isAllowed(tagId)) {
            selectStyle();
            currentStyle = parentStyle;
            int localTag = tagId;
            boolean matchFound = false;
            if (allowedIds != null) {
                for (int i = 0; i < this.allowedIds.length; i++) {
                    if (this.allowedIds[i] == localTag) {
                        matchFound = true;
                        break;
                    }
                }
            } else {
                matchFound = true;
            }
            if (matchFound && parentStyle != null) {
                Style childStyle = new Style();
                childStyle.inheritFrom(parentStyle);
                applyScale(parentStyle, childStyle);
                currentStyle = childStyle;
            }
        }
        onText(text);
        currentStyle = outerStyle;
    }
    
    public void onText(String text) { }
    
    public void onTextEnd(String tagName) { }
    

    /**
     * Returns "" instead of null for a missing or empty value, so callers can test the result with
     * isNotEmpty without a null check.
     */
    public final String getAttribute(String name) {
        if (attributes == null) {
            return "";
        }
        String val = (String) attributes.get(name);
        if (StringUtil.isEmpty(val)) {
            return "";
        }
        return val;
    }
    

    public final int getAttributeCount() {
        if (attributes == null) {
            return 0;
        }
        return attributes.size();
    }
    

    public final boolean hasAttribute(String name) {
        if (attributes == null) {
            return false;
        }
        return attributes.containsKey(name);
    }
    

    /**
     * Drops the lexer, the text buffer, the style stack and the matching vectors, along with the
     * default node and the excluded ids. rootNode, hasFilter and allowedIds keep their values.
     */
    public void release() {
        if (lexer != null) {
            lexer.close();
            lexer = null;
        }
        textBuffer = null;
        document = null;
        if (styleStack != null) {
            styleStack.removeAllElements();
            styleStack = null;
        }
        if (children != null) {
            children.removeAllElements();
            children = null;
        }
        if (pendingNodes != null) {
            pendingNodes.removeAllElements();
            pendingNodes = null;
        }
        if (currentItems != null) {
            currentItems.removeAllElements();
            currentItems = null;
        }
        if (currentNodes != null) {
            currentNodes.removeAllElements();
            currentNodes = null;
        }
        defaultNode = null;
        parentStyle = null;
        currentStyle = null;
        excludedIds = null;
    }
    
    Node defaultNode = null;

    private Node rootNode = null;
    

    /**
     * Turns styling on. Top-level elements are matched against root and a fresh default node,
     * which receives selectorPattern as a rule when that pattern is not empty. excludeTags lists
     * the tag ids that isAllowed rejects.
     */
    public final void init(Node root, int[] excludeTags, String selectorPattern) {
        this.rootNode = root;
        this.defaultNode = new Node();
        if (StringUtil.isNotEmpty(selectorPattern)) {
            defaultNode.addRule(null, selectorPattern, nextId++);
        }
        hasFilter = true;
        excludedIds = excludeTags;
    }
    
    /**
     * False until init runs. While it is false, isAllowed rejects every id, so no style is
     * computed, pushed or applied to text.
     */
    boolean hasFilter = false;
    
    private int[] excludedIds = null;
    public int[] allowedIds = null;

    // nesting depth inside a suppressed element, -1 when none
    private int tag = -1;

    /**
     * Builds the element's style in this order: styles from the rule nodes that match the tag and
     * attributes, then the inline style attribute, then inheritance from the parent style, then
     * the align, width, height, bgcolor and font attributes. It then pushes the frame, scales the
     * font size, registers any src URL of the style and may start suppression.
     */
    private void applyElement(String tagName, int tagId) {
        selectStyle();
        Style newStyle = new Style();
        Vector newItems = new Vector();
        Vector newNodes = new Vector();
        Vector super_newNodes = new Vector();
        // Both the enclosing frame's children and its pending nodes are matched; each pending node
        // is also added to super_newNodes before its own match.
        for (int i = 0; i < children.size(); i++) {
            Node childNode = (Node) children.elementAt(i);
            childNode.match(tagName, null, attributes, newItems, newNodes, super_newNodes);
        }
        for (int i = 0; i < pendingNodes.size(); i++) {
            Node pendingNode = (Node) pendingNodes.elementAt(i);
            super_newNodes.addElement(pendingNode);
            pendingNode.match(tagName, null, attributes, newItems, newNodes, super_newNodes);
        }
        for (int i = 0; i < newItems.size(); i++) {
            Style matchedItem = (Style) newItems.elementAt(i);
            newStyle.addStyle(matchedItem);
        }
        String styleValue = getAttribute("style");
        if (StringUtil.isNotEmpty(styleValue)) {
            newStyle.applyStyleSheet(styleValue);
        }
        if (parentStyle != null) {
            newStyle.inheritFrom(parentStyle);
        }
        String alignValue = getAttribute("align");
        if (StringUtil.isEmpty(alignValue)) {
            alignValue = getAttribute("halign");
        }
        if (StringUtil.isNotEmpty(alignValue)) {
            // Only left, right and center, after lower-casing and trimming, set property 16; any
            // other value leaves it unset.
            String alignLower = alignValue.toLowerCase().trim();
            if ("left".equals(alignLower)) {
                newStyle.set(16, 59, (byte) 16);
            } else if ("right".equals(alignLower)) {
                newStyle.set(16, 57, (byte) 16);
            } else if ("center".equals(alignLower)) {
                newStyle.set(16, 8, (byte) 16);
            }
        }
        // Width and height attributes are skipped for the tag with this hash.
        if (tagId != 100358090) {
            String widthValue = getAttribute("width");
            // A missing width arrives as "", which fails to parse and sets nothing.
            if (widthValue != null) {
                try {
                    if (widthValue.endsWith("%")) {
                        // Values are stored times 1000. "50%" sets property 42 to 50000 with unit
                        // 1, "120px" or "120" sets it to 120000 with unit 9, and "auto" fails to
                        // parse and leaves it unset.
                        int pctWidth = Integer.parseInt(widthValue.substring(0, widthValue.length() - 1));
                        newStyle.set(42, pctWidth * 1000, (byte) 1);
                    } else {
                        if (widthValue.endsWith("px")) {
                            widthValue = widthValue.substring(0, widthValue.length() - 2);
                        }
                        int pxWidth = Integer.parseInt(widthValue);
                        newStyle.set(42, pxWidth * 1000, (byte) 9);
                    }
                } catch (NumberFormatException ex) {
                }
            }
            String heightValue = getAttribute("height");
            if (StringUtil.isNotEmpty(heightValue)) {
                try {
                    if (heightValue.endsWith("%")) {
                        int pctHeight = Integer.parseInt(heightValue.substring(0, heightValue.length() - 1));
                        newStyle.set(43, pctHeight * 1000, (byte) 1);
                    } else {
                        if (heightValue.endsWith("px")) {
                            heightValue = heightValue.substring(0, heightValue.length() - 2);
                        }
                        int pxHeight = Integer.parseInt(heightValue);
                        newStyle.set(43, pxHeight * 1000, (byte) 9);
                    }
                } catch (NumberFormatException ex) {
                }
            }
        }
        String bgColorValue = getAttribute("bgcolor");
        if (StringUtil.isNotEmpty(bgColorValue)) {
            newStyle.setProperty(0, bgColorValue, 0);
        }
        // Font sizes 1 to 3, 4 to 5 and 6 to 7 map to three fixed property 11 codes; 0, negative
        // values and values above 7 leave the property unset. applyScale then overwrites property
        // 11 with a pixel size.
        if ("font".equals(tagName)) {
            String colorValue = getAttribute("color");
            if (StringUtil.isNotEmpty(colorValue)) {
                newStyle.setProperty(4, colorValue, 0);
            }
            String sizeValue = getAttribute("size");
            if (StringUtil.isNotEmpty(sizeValue)) {
                int sizeNum = StringUtil.parseInt(sizeValue);
                if (sizeNum > 0 && sizeNum <= 3) {
                    newStyle.set(11, 62, (byte) 16);
                } else if (sizeNum >= 4 && sizeNum <= 5) {
                    newStyle.set(11, 10, (byte) 16);
                } else if (sizeNum >= 6 && sizeNum <= 7) {
                    newStyle.set(11, 63, (byte) 16);
                }
            }
        }
        // The frame holds this style together with the vectors from this match; the element's
        // children read it through selectStyle.
        this.currentStyle = newStyle;
        this.currentItems = newItems;
        this.currentNodes = newNodes;
        if (styleStack == null) {
            styleStack = new Stack();
        }
        styleStack.push(new Object[]{currentStyle, currentItems, currentNodes});
        applyScale(parentStyle, currentStyle);
        Style activeStyle = currentStyle;
        // With image mode on, a style src is resolved against the page URL and then against its
        // current name. It is registered in pageEntries to get an index, which is stored as
        // property 51 with unit 19, and a load is requested unless the page is busy.
        if (Settings.imageMode != 0 && activeStyle != null && !activeStyle.isEmpty()) {
            String imgSrc = activeStyle.src;
            if (StringUtil.isNotEmpty(imgSrc)) {
                String resolved = StringUtil.resolveUrl(page.url, imgSrc);
                String fullUrl = StringUtil.resolveUrl(page.currentName, resolved);
                byte[] urlBytes = StringUtil.toBytes(fullUrl);
                int keyIdx = page.pageEntries.findOrAddRecord(urlBytes, null);
                activeStyle.set(51, keyIdx, (byte) 19);
                if (!page.isBusy() && config != null) {
                    Object[] loadTask = {new int[]{1, keyIdx}, resolved};
                    config.requestLoad(loadTask, this, true);
                }
            }
        }
        Style styleCheck = currentStyle;
        // Suppression begins at this element when its style has property 5 equal to 0 and no outer
        // element already suppresses.
        if (styleCheck != null && !styleCheck.isEmpty() && tag == -1) {
            int displayVal = styleCheck.getValue(5);
            if (displayVal == 0) {
                tag = 0;
            }
        }
    }
    

    /**
     * Rejects every id before init; afterwards it rejects only ids listed in excludedIds.
     */
    private boolean isAllowed(int tagId) {
        if (!hasFilter) {
            return false;
        }
        if (excludedIds != null) {
            for (int i = 0; i < excludedIds.length; i++) {
                if (excludedIds[i] == tagId) {
                    return false;
                }
            }
        }
        return true;
    }
    

    /**
     * Sets the matching context for the next element. At top level there is no parent style, an
     * empty child list, and the root and default nodes as pending nodes; otherwise the context is
     * the style and two vectors of the frame on top of the stack.
     */
    private void selectStyle() {
        Vector vector;
        if (styleStack == null || styleStack.empty()) {
            parentStyle = null;
            children = new Vector();
            vector = new Vector();
            vector.addElement(rootNode);
            vector.addElement(defaultNode);
        } else {
            Object[] frame = (Object[]) styleStack.peek();
            parentStyle = (Style) frame[0];
            children = (Vector) frame[1];
            vector = (Vector) frame[2];
        }
        this.pendingNodes = vector;
    }
    
    private Style parentStyle = null;
    private Vector children = null;
    private Vector pendingNodes = null;
    private Stack styleStack = null;
    

    /**
     * Resolves the font size in pixels: the page base size comes from borderStyle, the parent's
     * size is computed relative to it, and this style's size relative to the parent. The result is
     * stored as property 11 in pixels times 1000 with unit 9. Property 12 is then converted to
     * unit 9: with unit 3 it is multiplied by the pixel size, and with unit 1 it is a percentage,
     * so 150 at 16 pixels gives 24. Other units are left unchanged.
     */
    private void applyScale(Style parentStyle, Style currentStyle) {
        if (currentStyle == null) {
            return;
        }
        int parentFontSize = TextMetrics.toPixels(page.borderStyle);
        int currentFontSize = TextMetrics.computeSize(parentStyle, parentFontSize);
        int pixelSize = TextMetrics.computeSize(currentStyle, currentFontSize);
        currentStyle.set(11, pixelSize * 1000, (byte) 9);
        int spacingUnit = currentStyle.getUnit(12);
        int spacingValueRaw = currentStyle.getValue(12);
        if (spacingUnit == 3) {
            currentStyle.set(12, spacingValueRaw * pixelSize, (byte) 9);
            return;
        }
        if (spacingUnit == 1) {
            currentStyle.set(12, spacingValueRaw * pixelSize / 100, (byte) 9);
        }
    }
    
    public byte[] data = null;
}
