package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A WML deck and an XHTML page parsed by PageLoader.parseDocument into an HtmlPage: its links,
 * text and form fields. HtmlPage reads the running browser screen, so the MIDlet is started first.
 */
public class PageParsingTest {

    @BeforeClass
    public static void startBrowser() throws Exception {
        Emulator.start();
    }

    /** Parses doc (sniffing WML or XHTML) with the loader a direct request uses. */
    private static HtmlPage parse(String doc) throws Exception {
        HtmlPage page = HtmlPage.create();
        page.setUrl("http://127.0.0.1/site/index");
        byte[] bytes = doc.getBytes("UTF-8");
        // The stream is given the document's byte count as its limit, and the same object is
        // passed to the loader twice: once wrapped as a DataInputStream, once as it is.
        BoundedInputStream in = new BoundedInputStream(new ByteArrayInputStream(bytes), bytes.length);
        // parseDocument(0) must return 1 for both the WML and the XHTML document; otherwise the
        // test fails here rather than checking a half-built page.
        assertEquals(1, new PageLoader(WebClient.browser, null, page, new DataInputStream(in), in).parseDocument(0));
        return page;
    }

    /** The page's leaf records of one kind (0 text, 7 input, 9 select, 13 submit, 14 link), in document order. */
    private static Vector records(HtmlPage page, int kind) {
        Vector out = new Vector();
        // The walk starts at the node held in page.iconOffset.
        collect(page.iconOffset, kind, out);
        return out;
    }

    private static void collect(LayoutNode node, int kind, Vector out) {
        // A child is either a nested LayoutNode or a byte[] record whose first byte is its kind.
        // Descending into a node before its later siblings keeps the records in document order.
        for (int i = 0; i < node.childCount; i++) {
            Object c = node.children[i];
            if (c instanceof LayoutNode) {
                collect((LayoutNode) c, kind, out);
            } else if (((byte[]) c)[0] == kind) {
                out.addElement(c);
            }
        }
    }

    private static byte[] first(HtmlPage page, int kind) {
        // On an empty Vector, elementAt(0) throws, so a page without a record of the kind fails
        // the test here.
        return (byte[]) records(page, kind).elementAt(0);
    }

    /** The texts (kind 0) or link targets (kind 14) of the page, each followed by '|'. */
    static String join(HtmlPage page, int kind) {
        StringBuffer sb = new StringBuffer();
        Vector recs = records(page, kind);
        for (int i = 0; i < recs.size(); i++) {
            byte[] r = (byte[]) recs.elementAt(i);
            // Kind 0 takes the record's text through the page; any other kind reads string field 0
            // under EMPTY_ARG, the link target for kind 14. An empty value still gets its '|',
            // which is why the WML deck's target-less anchor gives "#c2||".
            sb.append(kind == 0 ? LayoutNode.getText(r, page) : LayoutNode.readStringField(r, HtmlPage.EMPTY_ARG, 0)).append('|');
        }
        return sb.toString();
    }

    private static String name(byte[] record) {
        // Reads the string at the position that attribute 20 of the record gives; the tests
        // compare it with the field's name attribute.
        return StringUtil.readString(record, LayoutNode.readAttribute(record, 20));
    }

    @Test
    public void xhtmlPageGivesTextLinksAndFormFields() throws Exception {
        HtmlPage page = parse("<?xml version=\"1.0\"?><html><head><title>T</title></head><body>"
                + "<p>Hello <a href=\"next.html\">next</a></p>"
                + "<form action=\"/go\" method=\"post\"><input type=\"text\" name=\"q\" value=\"x\"/>"
                + "<select name=\"s\"><option value=\"1\">One</option><option value=\"2\" selected=\"selected\">Two</option></select>"
                + "<input type=\"submit\" value=\"Go\"/></form></body></html>");
        assertEquals("T", page.getTitle());
        // The paragraph's text and the link's text are separate text records, so "Hello " and
        // "next" are joined apart.
        assertEquals("Hello |next|", join(page, 0));
        // The relative href "next.html" resolves against the URL set in parse, giving
        // /site/next.html.
        assertEquals("http://127.0.0.1/site/next.html|", join(page, 14));
        byte[] input = first(page, 7);
        assertEquals("q", name(input));
        assertEquals("s", name(first(page, 9)));
        // nodesOfRecord leads from the input record to its form record (kind 16), whose action is
        // kept as written, "/go", not resolved.
        byte[] formRecord = (byte[]) page.pageEntries.nodesOfRecord(input).elementAt(0);
        assertEquals(16, formRecord[0]);
        assertEquals("/go", LayoutNode.readStringField(formRecord, HtmlPage.FIELD_ACTION, 0));
        assertNotNull(first(page, 13));
    }

    @Test
    public void looseHtmlShowsAllItsText() throws Exception {
        // The conditional-comment markers and the text after </html> must not swallow any text:
        // each paragraph and the trailing "Four" give one record apiece.
        HtmlPage page = parse("<?xml version=\"1.0\"?><html><body><p>One</p><![if !IE]><p>Two</p><![endif]><p>Three</p></body></html>Four");
        assertEquals("One|Two|Three|Four|", join(page, 0));
    }

    @Test
    public void styleSheetRulesMatchDescendantsAndIds() throws Exception {
        HtmlPage page = parse("<?xml version=\"1.0\"?><html><head><style>div p{display:none} #Ad{display:none}</style></head>"
                + "<body><div><p>One</p></div><p id=\"Ad\">Two</p><p>Three</p></body></html>");
        // "div p" hides One, "#Ad" hides Two, so only Three is left as text.
        assertEquals("Three|", join(page, 0));
    }

    @Test
    public void wmlDeckShowsTheFirstCardWithItsTimerAndFields() throws Exception {
        HtmlPage page = parse("<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"wml_1.1.xml\">"
                + "<wml><card id=\"c1\" title=\"Deck\" ontimer=\"#c2\"><timer value=\"30\"/>"
                + "<p>Hi <a href=\"#c2\">on</a><input name=\"q\" format=\"*N\"/>"
                + "<anchor>Send<go href=\"/post\" method=\"post\"><postfield name=\"v\" value=\"$(q)\"/></go></anchor>"
                + "<select name=\"s\"><option value=\"a\">A</option></select></p></card>"
                + "<card id=\"c2\"><p>Second</p></card></wml>");
        assertEquals("Deck", page.getTitle());
        // Only the first card is laid out, so "Second" from card c2 is absent; the anchor's label
        // "Send" counts as text.
        assertEquals("Hi |on|Send|", join(page, 0));
        assertEquals("#c2||", join(page, 14)); // the anchor's target is its <go> task
        assertEquals("q", name(first(page, 7)));
        assertEquals("s", name(first(page, 9)));
        // The card's ontimer is the page's first event; its index picks the node list whose first
        // record is the go task targeting #c2.
        Item2 timer = (Item2) page.events.elementAt(0);
        assertEquals("ontimer", timer.name);
        byte[] go = (byte[]) page.pageEntries.getNodeList(timer.index).elementAt(0);
        assertEquals("#c2", LayoutNode.readStringField(go, HtmlPage.FIELD_ACTION, 0));
    }
}
