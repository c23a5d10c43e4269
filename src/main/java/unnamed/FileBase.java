package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder of the phone's file system, named by a path such as "root1/dir/a.txt". The
 * static part opens one; FileObject does the work over the platform's file connection.
 */
public abstract class FileBase {

    /**
     * Opens the file at path with a Connector mode. A null path gives an unconnected object whose
     * only use is listRoots.
     */
    public static FileBase open(String path, int mode) throws IOException {
        if (path == null) {
            return new FileObject();
        }
        return new FileObject("file://" + normalizePath(path), mode);
    }

    /** The path without its "file://" prefix, starting with one '/'. */
    public static String normalizePath(String path) {
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        return path.startsWith("/") ? path : "/" + path;
    }

    /** The last segment of a path: "a/b/c.txt" gives "c.txt". */
    public static String fileNameOf(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public abstract boolean isClosed();

    public abstract String[] listFiles() throws IOException;

    public abstract boolean exists();

    public abstract long size() throws IOException;

    public abstract InputStream openInput() throws IOException;

    public abstract OutputStream openOutput() throws IOException;

    public abstract OutputStream openOutputAt(long offset) throws IOException;

    public abstract void close() throws IOException;

    public abstract void delete() throws IOException;

    public abstract void create() throws IOException;

    public abstract boolean isDirectory();

    public abstract boolean canRead();

    public abstract boolean canWrite();

    public abstract boolean isHidden();

    public abstract long lastModified();

    public abstract void rename(String newName) throws IOException;

    public abstract String[] listRoots();

    public abstract long availableSize();
}
