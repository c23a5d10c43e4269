/*
 * Checks StringUtil's URL, text-encoding and splitting helpers against fixed inputs and expected
 * outputs. It covers parsing and normalising one URL, resolving relative references against a
 * base, UTF-8 and percent-encoding round trips, and splitting on one- and two-character
 * separators.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

    @Test
    public void parsesUrl() {
        // Scheme and host are lowercased, the "." segment is dropped and "b/.." collapses, while
        // the port, query and fragment stay as given.
        StringUtil u = new StringUtil("HTTP://Example.COM:8080/a/./b/../c?x=1#f");
        assertEquals("http", u.scheme);
        assertEquals("example.com:8080", u.getHost());
        assertEquals("http://example.com:8080/a/c?x=1#f", u.value);
        // A string with no scheme gets "http".
        assertEquals("http", new StringUtil("www.test.org").scheme);
        assertEquals("www.test.org", new StringUtil("www.test.org/p", false).host);
        // The user part before "@" and the path are kept out of the host.
        assertEquals("a.b", StringUtil.getHost("https://user@a.b/x"));
    }

    @Test
    public void resolvesAgainstBase() {
        // The base has a query, which relative paths and "?" replace, while a bare fragment keeps
        // it.
        String base = "http://h.com/dir/sub/page.html?q=1";
        assertEquals("http://h.com/dir/sub/x.html", StringUtil.resolveUrl(base, "x.html"));
        assertEquals("http://h.com/dir/x.html", StringUtil.resolveUrl(base, "../x.html"));
        // More ".." steps than the base has directories stop at the root instead of failing.
        assertEquals("http://h.com/x.html", StringUtil.resolveUrl(base, "../../../x.html"));
        assertEquals("http://h.com/root", StringUtil.resolveUrl(base, "/root"));
        // A reference starting with "//" takes only the base's scheme.
        assertEquals("http://other.org/y", StringUtil.resolveUrl(base, "//other.org/y"));
        assertEquals("http://h.com/dir/sub/page.html?z=2", StringUtil.resolveUrl(base, "?z=2"));
        assertEquals("http://h.com/dir/sub/page.html?q=1#top", StringUtil.resolveUrl(base, "#top"));
        assertEquals("ftp://x/y", StringUtil.resolveUrl(base, "ftp://x/y"));
        // A base whose path ends in "/" is itself the directory that "./a" resolves in.
        assertEquals("http://h.com/dir/a", StringUtil.resolveUrl(new StringUtil("http://h.com/dir/"), "./a"));
        assertTrue(StringUtil.isRelative("a/b"));
        assertFalse(StringUtil.isRelative("mailto:x@y"));
    }

    @Test
    public void encodesAndDecodes() throws Exception {
        // Mixes ASCII with characters of two, three and four UTF-8 bytes, the last a surrogate
        // pair.
        String s = "a b&ü€\uD83D\uDE00";
        byte[] b = StringUtil.toBytes(s);
        assertArrayEquals(s.getBytes("UTF-8"), b);
        assertEquals(s, StringUtil.decode(b));
        // Each non-alphanumeric UTF-8 byte becomes upper-case percent hex, and a space becomes
        // "%20", not "+".
        assertEquals("a%20b%26%C3%BC%E2%82%AC%F0%9F%98%80", StringUtil.urlEncode(s));
        assertEquals(s, StringUtil.decode(StringUtil.urlEncode(s), "UTF-8"));
        // When decoding, "+" still turns into a space.
        assertEquals("a b", StringUtil.decode("a+b", "UTF-8"));
        // A zero byte and a byte above 127 must both survive the byte-to-character round trip.
        byte[] raw = {0, 1, 2, (byte) 250, 127};
        assertArrayEquals(raw, StringUtil.decodeChars(StringUtil.encodeBytes(raw)));
    }

    @Test
    public void splits() {
        // Adjacent and trailing separators yield empty pieces, which the true flag on the next
        // line drops.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a||b|", "|"));
        assertArrayEquals(new String[] {"a", "b"}, StringUtil.split("a^^b^", "^", true));
        assertArrayEquals(new String[] {"x", "y"}, StringUtil.split("x||y", "||"));
        // Empty input yields no pieces, not one empty piece.
        assertEquals(0, StringUtil.split("", ",").length);
    }
}
