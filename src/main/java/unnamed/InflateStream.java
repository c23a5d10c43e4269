package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates deflated data read from another stream. length is how many compressed bytes it may
 * take from that stream (Integer.MAX_VALUE: up to its end), so the packets after a compressed
 * one stay unread. The format is told from the first bytes: a gzip header, a zlib header, or
 * else raw deflate. The inflating itself is java.util.zip's, which the host JVM provides.
 */
public final class InflateStream extends InputStream {
    private InputStream in;
    public int length = 0;
    private Inflater inflater = null;
    private byte[] input = new byte[1024];
    private boolean done = false;

    public InflateStream(InputStream in) {
        this.in = in;
    }

    /** Reads up to max compressed bytes into buf from off, within length; -1 at the end. */
    private int take(byte[] buf, int off, int max) throws IOException {
        if (this.length <= 0) {
            return -1;
        }
        if (max > this.length) {
            max = this.length;
        }
        int n = this.in.read(buf, off, max);
        if (n > 0) {
            this.length -= n;
        }
        return n;
    }

    private int takeByte() throws IOException {
        byte[] one = new byte[1];
        return this.take(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
    }

    /** Reads the header and sets up the inflater; the first input bytes are handed to it. */
    private void open() throws IOException {
        int n = 0;
        while (n < 2) {
            int k = this.take(this.input, n, 2 - n);
            if (k < 0) {
                break;
            }
            n += k;
        }
        int b0 = n > 0 ? this.input[0] & 0xFF : -1;
        int b1 = n > 1 ? this.input[1] & 0xFF : -1;
        if (b0 == 0x1F && b1 == 0x8B) {
            this.skipGzipHeader();
            this.inflater = new Inflater(true);
        } else if (n == 2 && (b0 & 0x0F) == 8 && ((b0 << 8) | b1) % 31 == 0) {
            this.inflater = new Inflater(false);
            this.inflater.setInput(this.input, 0, 2);
        } else {
            this.inflater = new Inflater(true);
            if (n > 0) {
                this.inflater.setInput(this.input, 0, n);
            }
        }
    }

    /** Skips the rest of a gzip header: method, flags, time, xfl, os, then the optional parts. */
    private void skipGzipHeader() throws IOException {
        this.takeByte();
        int flags = this.takeByte();
        for (int i = 0; i < 6; i++) {
            this.takeByte();
        }
        if ((flags & 4) != 0) {
            int xlen = this.takeByte() | (this.takeByte() << 8);
            for (int i = 0; i < xlen; i++) {
                this.takeByte();
            }
        }
        if ((flags & 8) != 0) {
            while (this.takeByte() > 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (this.takeByte() > 0) {
            }
        }
        if ((flags & 2) != 0) {
            this.takeByte();
            this.takeByte();
        }
    }

    public final int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        while ((n = this.read(one, 0, 1)) == 0) {
        }
        return n < 0 ? -1 : one[0] & 0xFF;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (this.done) {
            return -1;
        }
        if (len == 0) {
            return 0;
        }
        if (this.inflater == null) {
            this.open();
        }
        try {
            while (true) {
                int n = this.inflater.inflate(buf, off, len);
                if (n > 0) {
                    return n;
                }
                if (this.inflater.finished() || this.inflater.needsDictionary()) {
                    this.done = true;
                    return -1;
                }
                if (this.inflater.needsInput()) {
                    int k = this.take(this.input, 0, this.input.length);
                    if (k < 0) {
                        this.done = true;
                        return -1;
                    }
                    this.inflater.setInput(this.input, 0, k);
                }
            }
        } catch (DataFormatException e) {
            throw new IOException(e.getMessage());
        }
    }

    public final void close() throws IOException {
        if (this.inflater != null) {
            this.inflater.end();
        }
        this.done = true;
        this.in.close();
    }
}
