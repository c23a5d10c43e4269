package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the rest of another stream through a buffer, so a slow source (a file connection, a
 * pushed network stream) is read in blocks rather than byte by byte. Saved pages are read
 * through it, and packet type 40004 hands the remainder of a response to it.
 */
public final class PushStream extends InputStream {
    private InputStream in;
    private byte[] buffer = new byte[2048];
    private int pos = 0;
    private int count = 0;

    public PushStream(InputStream in) {
        this.in = in;
    }

    private boolean fill() throws IOException {
        this.pos = 0;
        this.count = this.in.read(this.buffer, 0, this.buffer.length);
        if (this.count < 0) {
            this.count = 0;
            return false;
        }
        return true;
    }

    public final int read() throws IOException {
        while (this.pos >= this.count) {
            if (!this.fill()) {
                return -1;
            }
        }
        return this.buffer[this.pos++] & 0xFF;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (this.pos >= this.count) {
            // Large reads bypass the buffer.
            if (len >= this.buffer.length) {
                return this.in.read(buf, off, len);
            }
            if (!this.fill()) {
                return -1;
            }
        }
        int n = this.count - this.pos;
        if (n > len) {
            n = len;
        }
        System.arraycopy(this.buffer, this.pos, buf, off, n);
        this.pos += n;
        return n;
    }

    public final int available() throws IOException {
        return (this.count - this.pos) + this.in.available();
    }

    public final void close() throws IOException {
        this.in.close();
    }
}
