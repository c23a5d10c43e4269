package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * The page's text pool: UTF-8 strings stored back to back, addressed by their index in the
 * order they were added. While the page is built the bytes go to out and lookup caches the
 * decoded strings; when the page is finished they are frozen into data.
 */
public final class StringPool {

    /** Initial size of the byte buffer; 0 for the default size. */
    public int capacity = 0;

    /** Number of strings. */
    public short count = 0;

    /** Start of each string in the bytes. */
    public int[] offsets = new int[32];

    /** The frozen bytes, null while the page is built. */
    public byte[] data = null;

    /** The bytes while the page is built. */
    public ByteArrayOutputStream out;

    /** Decoded strings by index (Integer), while the page is built. */
    public Hashtable lookup = new Hashtable();

    public StringPool() {
        out = new ByteArrayOutputStream();
    }

    public StringPool(int capacity) {
        this.capacity = capacity;
        out = new ByteArrayOutputStream(capacity);
    }

    /** Appends UTF-8 bytes and returns their index. */
    public int add(byte[] utf8) {
        if (out == null) {
            out = new ByteArrayOutputStream(capacity > 0 ? capacity : 32);
            if (data != null) {
                out.write(data, 0, data.length);
                data = null;
            }
        }
        if (count == offsets.length) {
            int[] grown = new int[offsets.length << 1];
            System.arraycopy(offsets, 0, grown, 0, count);
            offsets = grown;
        }
        offsets[count] = out.size();
        out.write(utf8, 0, utf8.length);
        return count++;
    }

    /** The string at an index, null when there is none. */
    public String get(short index) {
        if (index < 0 || index >= count) {
            return null;
        }
        Integer key = new Integer(index);
        if (lookup != null) {
            String s = (String) lookup.get(key);
            if (s != null) {
                return s;
            }
        }
        byte[] bytes = data != null ? data : out.toByteArray();
        int start = offsets[index];
        int end = index + 1 < count ? offsets[index + 1] : bytes.length;
        String s;
        try {
            s = new String(bytes, start, end - start, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            s = new String(bytes, start, end - start);
        }
        if (lookup != null) {
            lookup.put(key, s);
        }
        return s;
    }

    /** Empties the pool for a new page. */
    public void reset() {
        count = 0;
        data = null;
        out = capacity > 0 ? new ByteArrayOutputStream(capacity) : new ByteArrayOutputStream();
        lookup = new Hashtable();
    }
}
