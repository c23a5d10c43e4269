package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CSS rule tree. Each node is one simple selector (element, .class, #id, :pseudo-class) and holds
 * the declarations of the rules that end there; its children continue the selector for
 * descendant elements. The root matches nothing itself.
 */
public final class Node extends Style {

    private String tag = null;
    private String className = null;
    private String id = null;
    private String pseudo = null;
    private Vector children = null;

    /** Source order of the last rule that ended here. */
    public byte order = 0;

    public Node() {
    }

    private Node(String selector) {
        int end = selector.length();
        int colon = selector.indexOf(':');
        if (colon >= 0) {
            pseudo = selector.substring(colon + 1);
            end = colon;
        }
        int hash = selector.indexOf('#');
        int dot = selector.indexOf('.');
        int tagEnd = end;
        if (hash >= 0 && hash < tagEnd) {
            tagEnd = hash;
        }
        if (dot >= 0 && dot < tagEnd) {
            tagEnd = dot;
        }
        String t = selector.substring(0, tagEnd);
        tag = t.length() == 0 || t.equals("*") ? null : t;
        if (hash >= 0 && hash < end) {
            int stop = dot > hash && dot < end ? dot : end;
            id = selector.substring(hash + 1, stop);
        }
        if (dot >= 0 && dot < end) {
            int stop = hash > dot && hash < end ? hash : end;
            className = selector.substring(dot + 1, stop);
        }
    }

    /**
     * Adds the rules of a style sheet text ("sel, sel { declarations } ..."). Each selector is
     * a chain of simple selectors for descendants; the declarations, after the base style when
     * one is given, go to the node where the chain ends.
     */
    public void addRule(Style base, String css, byte ruleOrder) {
        String text = stripComments(css);
        int pos = 0;
        int len = text.length();
        while (pos < len) {
            int open = text.indexOf('{', pos);
            if (open < 0) {
                break;
            }
            int close = text.indexOf('}', open);
            if (close < 0) {
                close = len;
            }
            String selectors = text.substring(pos, open).trim();
            String declarations = text.substring(open + 1, close);
            pos = close + 1;
            if (selectors.startsWith("@")) {
                continue;
            }
            int start = 0;
            while (start <= selectors.length()) {
                int comma = selectors.indexOf(',', start);
                if (comma < 0) {
                    comma = selectors.length();
                }
                String selector = selectors.substring(start, comma).trim().toLowerCase();
                start = comma + 1;
                if (selector.length() == 0) {
                    continue;
                }
                Node leaf = path(selector);
                if (base != null) {
                    leaf.addStyle(base);
                }
                leaf.applyStyleSheet(declarations);
                leaf.order = ruleOrder;
            }
        }
    }

    /** Finds or makes the chain of child nodes for a descendant selector. */
    private Node path(String selector) {
        Node at = this;
        int i = 0;
        int len = selector.length();
        while (i < len) {
            while (i < len && (selector.charAt(i) <= ' ' || selector.charAt(i) == '>' || selector.charAt(i) == '+')) {
                i++;
            }
            int s = i;
            while (i < len && selector.charAt(i) > ' ' && selector.charAt(i) != '>' && selector.charAt(i) != '+') {
                i++;
            }
            if (i > s) {
                at = at.child(selector.substring(s, i));
            }
        }
        return at;
    }

    private Node child(String selector) {
        if (children == null) {
            children = new Vector();
        }
        Node probe = new Node(selector);
        for (int i = 0; i < children.size(); i++) {
            Node c = (Node) children.elementAt(i);
            if (same(c.tag, probe.tag) && same(c.className, probe.className) && same(c.id, probe.id)
                    && same(c.pseudo, probe.pseudo)) {
                return c;
            }
        }
        children.addElement(probe);
        return probe;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Matches this node's children against an element. Children whose selector fits go to
     * matched (their declarations apply, and their own children are tried on the element's
     * children); this node goes to pending so it is tried again on deeper descendants. A node
     * already in pending has been tried on this element and is skipped.
     */
    public void match(String tagName, String pseudoClass, Hashtable attributes, Vector matched, Vector pending,
            Vector tried) {
        if (pending.contains(this)) {
            return;
        }
        pending.addElement(this);
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            Node c = (Node) children.elementAt(i);
            if (c.fits(tagName, pseudoClass, attributes) && !matched.contains(c)) {
                matched.addElement(c);
            }
        }
    }

    private boolean fits(String tagName, String pseudoClass, Hashtable attributes) {
        if (tag != null && !tag.equals(tagName)) {
            return false;
        }
        if (pseudo != null && !pseudo.equals(pseudoClass) && !(pseudo.equals("link") && "a".equals(tagName))) {
            return false;
        }
        if (id != null && (attributes == null || !id.equalsIgnoreCase((String) attributes.get("id")))) {
            return false;
        }
        if (className != null) {
            String cls = attributes == null ? null : (String) attributes.get("class");
            if (cls == null) {
                return false;
            }
            String padded = " " + cls.toLowerCase() + " ";
            return padded.indexOf(" " + className + " ") >= 0;
        }
        return true;
    }

    private static String stripComments(String css) {
        int at = css.indexOf("/*");
        if (at < 0) {
            return css;
        }
        StringBuffer sb = new StringBuffer();
        int pos = 0;
        while (at >= 0) {
            sb.append(css.substring(pos, at));
            int end = css.indexOf("*/", at + 2);
            pos = end < 0 ? css.length() : end + 2;
            at = css.indexOf("/*", pos);
        }
        sb.append(css.substring(pos));
        return sb.toString();
    }
}
