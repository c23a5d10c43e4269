/*
 * Checks ResourceCache.parsePack on the /r.pk resource from the classpath, then on a pack built in
 * the test whose one string table points past its text. Because the shipped pack is loaded first,
 * a string lookup that still returns its old value shows the bad pack was refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** The string table of the shipped /r.pk read through ResourceCache, and a bad table refused. */
public class ResourceCacheTest {

    private static byte[] shippedPack() throws Exception {
        InputStream in = ResourceCacheTest.class.getResourceAsStream("/r.pk");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads in 4096-byte chunks until read returns 0 or -1 (end of stream).
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** A pack with one string-table section holding the given table bytes. */
    private static byte[] packWithTable(byte[] table) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header fields are written big-endian by DataOutputStream, each writeUTF with a two-byte
        // length before it, and the table's byte count goes ahead of the table.
        out.writeUTF("r");
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeUTF("");
        out.writeByte(0);
        out.writeInt(table.length);
        out.write(table);
        return bytes.toByteArray();
    }

    @Test
    public void shippedPackGivesPlaceholdersAndData() throws Exception {
        assertTrue(ResourceCache.parsePack(shippedPack(), true));
        assertEquals("#321", ResourceCache.getString(321));
        assertEquals("#640", ResourceCache.getString(640));
        assertEquals(1, BrowserScreen2.packVersion);
        assertEquals(1, NaviCache.primaryItems.length);
        assertTrue(NaviCache.secondaryItems[0].indexOf("%s") > 0);
        assertTrue(ResourceCache.rawEntries.get("29") != null);
    }

    @Test
    public void tableWithOffsetPastTextIsRefused() throws Exception {
        // Loads the shipped pack first so string 321 has a known value to compare with afterwards.
        ResourceCache.parsePack(shippedPack(), true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(bytes);
        // The table claims two entries over the three-character text "abc", with offsets 2 and 5;
        // offset 5 lies past the text's end.
        table.writeInt(2);
        table.writeByte(0);
        table.writeUTF("abc");
        table.writeShort(2);
        table.writeShort(5);
        ResourceCache.parsePack(packWithTable(bytes.toByteArray()), true);
        assertEquals("#321", ResourceCache.getString(321));
    }
}
