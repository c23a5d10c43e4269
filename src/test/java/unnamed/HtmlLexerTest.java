/*
 * Feeds byte arrays through HtmlLexer and compares the token stream with expected strings. open
 * wraps the bytes in a stream with an optional charset, and tokens drains the lexer into one
 * string. In the expected strings, 2 marks a start tag, 3 an end tag and 4 text. The cases cover
 * the XML declaration and doctype, closing tags that loose markup leaves open, entity decoding,
 * unquoted and valueless attributes, a switch of charset partway through a stream, and raw script
 * text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.junit.Test;

public class HtmlLexerTest {

    /** Tokens as "type:name" or "type'text'", one string. */
    private static String tokens(HtmlLexer lx) throws Exception {
        StringBuffer sb = new StringBuffer();
        // next returns the token type and 1 ends the stream, so the end token itself is never
        // written; "<p>a</p>" gives "2:p 4'a' 3:p".
        while (lx.next() != 1) {
            sb.append(lx.type);
            // Tags carry a name and text tokens carry text, so each token adds only the part it
            // has.
            if (lx.name != null) {
                sb.append(':').append(lx.name);
            }
            if (lx.text() != null) {
                sb.append('\'').append(lx.text()).append('\'');
            }
            sb.append(' ');
        }
        // Drops the trailing space; input with no tokens gives the empty string.
        return sb.toString().trim();
    }

    private static HtmlLexer open(byte[] data, String charset) throws Exception {
        HtmlLexer lx = new HtmlLexer();
        // A null charset leaves the choice to the lexer, which reads UTF-8 when nothing is
        // declared, as utf8IsTheDefault shows.
        lx.open(new ByteArrayInputStream(data), charset);
        return lx;
    }

    @Test
    public void xhtmlDeclarationDoctypeAndSelfClosingTags() throws Exception {
        String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"xhtml-mobile10.dtd\">"
                + "<html><body><p>a<br/>b</p></body></html>";
        HtmlLexer lx = open(doc.getBytes("UTF-8"), null);
        // Type 998 is the XML declaration; attribute 0 is version, so encoding is at index 1.
        assertEquals(998, lx.next());
        assertEquals("encoding", lx.attributeName(1));
        assertEquals("UTF-8", lx.attributeValue(1));
        // Type 10 is the doctype, whose text holds the whole declaration, DTD name included.
        assertEquals(10, lx.next());
        assertTrue(lx.text().indexOf("xhtml-mobile10.dtd") > 0);
        // The self-closed br gives both a start and an end token.
        assertEquals("2:html 2:body 2:p 4'a' 2:br 3:br 4'b' 3:p 3:body 3:html", tokens(lx));
    }

    @Test
    public void wmlDeckKeepsItsStructure() throws Exception {
        String doc = "<wml><card id=\"c1\" ontimer=\"#c2\"><timer value=\"50\"/>"
                + "<p>Hi <a href=\"#c2\">next</a></p></card></wml>";
        HtmlLexer lx = open(doc.getBytes("UTF-8"), "UTF-8");
        assertEquals("2:wml 2:card 2:timer 3:timer 2:p 4'Hi ' 2:a 4'next' 3:a 3:p 3:card 3:wml", tokens(lx));
    }

    @Test
    public void looseHtmlGetsClosedAndEntitiesDecoded() throws Exception {
        String doc = "<HTML><body><p>x &amp; y &lt;&#65;&#x42;&nbsp;&copy &unknown;<p>z"
                + "<ul><li>1<li>2</ul></div><img src=a.gif alt=pic></body>";
        HtmlLexer lx = open(doc.getBytes("UTF-8"), null);
        // The second p closes the first; the stray </div> gives no token; &copy without its
        // semicolon is still decoded while &unknown; stays as typed; the uppercase HTML comes out
        // lowercase.
        assertEquals("2:html 2:body 2:p 4'x & y <AB\u00a0\u00a9 &unknown;' 3:p 2:p 4'z' 3:p 2:ul 2:li 4'1' 3:li"
                + " 2:li 4'2' 3:li 3:ul 2:img 3:img 3:body 3:html", tokens(lx));
    }

    @Test
    public void aNewRowClosesTheOpenCellAndRow() throws Exception {
        HtmlLexer lx = open("<table><tr><td>a<tr><td>b</table><table><td>c<tr><td>d</table>".getBytes("UTF-8"), null);
        // In the second table the cell opened with no row gets no row; the later tr closes that
        // cell before opening its own row.
        assertEquals("2:table 2:tr 2:td 4'a' 3:td 3:tr 2:tr 2:td 4'b' 3:td 3:tr 3:table"
                + " 2:table 2:td 4'c' 3:td 2:tr 2:td 4'd' 3:td 3:tr 3:table", tokens(lx));
    }

    @Test
    public void attributesWithoutQuotesOrValues() throws Exception {
        HtmlLexer lx = open("<input type=checkbox name='n' value=\"a&amp;b\" checked>".getBytes("UTF-8"), null);
        assertEquals(2, lx.next());
        // input is marked self-closing without a slash, and the next call gives its end tag.
        assertTrue(lx.selfClosing);
        // The valueless checked still counts, which makes four attributes.
        assertEquals(4, lx.attributeCount);
        assertEquals("checkbox", lx.attributeValue(0));
        assertEquals("n", lx.attributeValue(1));
        assertEquals("a&b", lx.attributeValue(2));
        assertEquals("checked", lx.attributeName(3));
        assertEquals(3, lx.next());
    }

    @Test
    public void declaredCharsetDecodesTheRest() throws Exception {
        byte[] head = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><p>".getBytes("ISO-8859-1");
        // é in ISO-8859-1 is the single byte 0xE9, which would not decode as é if read as UTF-8.
        byte[] body = "caf\u00e9</p>".getBytes("ISO-8859-1");
        byte[] doc = new byte[head.length + body.length];
        System.arraycopy(head, 0, doc, 0, head.length);
        System.arraycopy(body, 0, doc, head.length, body.length);
        ByteArrayInputStream in = new ByteArrayInputStream(doc);
        HtmlLexer lx = new HtmlLexer();
        // Opens with no charset, so the lexer starts on its default until the declaration is read.
        lx.open(in, null);
        assertEquals(998, lx.next());
        // Reopens on the same stream with the declared encoding, so the bytes after the
        // declaration are read as Latin-1.
        lx.changeEncoding(in, lx.attributeValue(1));
        assertEquals("2:p 4'caf\u00e9' 3:p", tokens(lx));
    }

    @Test
    public void utf8IsTheDefault() throws Exception {
        HtmlLexer lx = open("<p>\u4e2d\u6587</p>".getBytes("UTF-8"), null);
        assertEquals("2:p 4'\u4e2d\u6587' 3:p", tokens(lx));
    }

    @Test(expected = UnsupportedEncodingException.class)
    public void unknownEncodingIsRefused() throws Exception {
        open("<p>x</p>".getBytes("UTF-8"), "x-no-such-charset");
    }

    @Test
    public void scriptContentIsRawText() throws Exception {
        HtmlLexer lx = open("<script>if (a<b) x();</script><b>t</b>".getBytes("UTF-8"), null);
        // Inside script, "<b)" is not read as a tag, and the real b after </script> is.
        assertEquals("2:script 4'if (a<b) x();' 3:script 2:b 4't' 3:b", tokens(lx));
    }
}
