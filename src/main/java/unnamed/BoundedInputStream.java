package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes from another stream. remaining counts down as bytes are
 * read or skipped; when counters is set, counters[0] counts up by the same amount (the request
 * task's byte counter, which PageLoader uses to skip the rest of a broken packet).
 */
public final class BoundedInputStream extends InputStream {
    private InputStream in;
    public int remaining;
    public int[] counters = null;

    public BoundedInputStream(InputStream in, int length) {
        this.in = in;
        this.remaining = length;
    }

    public final int read() throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }
        int b = this.in.read();
        if (b >= 0) {
            this.count(1);
        }
        return b;
    }

    public final int read(byte[] buf, int off, int len) throws IOException {
        if (this.remaining <= 0) {
            return -1;
        }
        if (len > this.remaining) {
            len = this.remaining;
        }
        int n = this.in.read(buf, off, len);
        if (n > 0) {
            this.count(n);
        }
        return n;
    }

    /** Skips up to n bytes, never past the limit; returns how many were skipped. */
    public final long skip(long n) throws IOException {
        if (n > this.remaining) {
            n = this.remaining;
        }
        long done = 0;
        while (done < n) {
            long k = this.in.skip(n - done);
            if (k <= 0) {
                // Some streams skip nothing before the end; read instead.
                if (this.in.read() < 0) {
                    break;
                }
                k = 1;
            }
            done += k;
        }
        this.count((int) done);
        return done;
    }

    public final int available() throws IOException {
        int a = this.in.available();
        return a < this.remaining ? a : this.remaining;
    }

    public final void close() throws IOException {
        this.in.close();
    }

    private void count(int n) {
        this.remaining -= n;
        if (this.counters != null) {
            this.counters[0] += n;
        }
    }
}
