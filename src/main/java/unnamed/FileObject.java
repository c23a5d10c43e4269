/*
 * Wraps one FileConnection opened through Connector and forwards each file operation to it, with a
 * null connection marking the object as closed. The two listing methods turn the full names they
 * receive into base names and keep the trailing slash on entries that had one.
 */
package unnamed;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;

public final class FileObject extends FileBase {

    /**
     * Null until the URL constructor opens it, and null again after close. Every method apart from
     * isClosed and listRoots dereferences it, so those methods need an open connection.
     */
    private FileConnection connection;
    
    public FileObject() {
    }
    
    /**
     * A new object always starts closed, so the check passes and the connection is opened with the
     * given Connector access mode.
     */
    public FileObject(final String url, final int mode) throws IOException {
        if (isClosed()) {
            this.connection = (FileConnection) Connector.open(url, mode);
        }
    }
    
    public final boolean isClosed() {
        return connection == null;
    }
    

    public final String[] listFiles() throws IOException {
        return toBaseNames(connection.list());
    }
    

    public final boolean exists() {
        return connection.exists();
    }

    public final long size() throws IOException {
        return connection.fileSize();
    }

    public final InputStream openInput() throws IOException {
        return connection.openInputStream();
    }

    public final OutputStream openOutput() throws IOException {
        return connection.openOutputStream();
    }

    public final OutputStream openOutputAt(final long offset) throws IOException {
        return connection.openOutputStream(offset);
    }

    /**
     * Clearing the field makes isClosed report true afterwards.
     */
    public final void close() throws IOException {
        connection.close();
        connection = null;
    }

    public final void delete() throws IOException {
        connection.delete();
    }

    public final void create() throws IOException {
        connection.create();
    }

    public final boolean isDirectory() {
        return connection.isDirectory();
    }
    
    public final boolean canRead() {
        return connection.canRead();
    }

    public final boolean canWrite() {
        return connection.canWrite();
    }

    public final boolean isHidden() {
        return connection.isHidden();
    }

    public final long lastModified() {
        return connection.lastModified();
    }

    public final void rename(final String newName) throws IOException {
        connection.rename(newName);
    }

    /**
     * Reads the registry of file system roots rather than the connection, so it also works while
     * the object is closed.
     */
    public final String[] listRoots() {
        return toBaseNames(FileSystemRegistry.listRoots());
    }

    public final long availableSize() {
        return connection.availableSize();
    }
    
    /**
     * Rewrites the given array in place and returns it. For example, "a/b/" is cut to "a/b",
     * reduced to "b" and written back as "b/", while "c/d.txt" becomes "d.txt".
     */
    private static final String[] toBaseNames(final String[] fullPaths) {
        String p;
        int i;
        String baseName;
        for (int j = 0; j < fullPaths.length; j++) {
            // isDir is true for entries without a trailing slash. Entries that have one lose it
            // here, so the search below finds the slash before the last name.
            final boolean isDir = !(p = fullPaths[j]).endsWith("/");
            if (!isDir) {
                p = p.substring(0, p.length() - 1);
            }
            baseName = p;
            // Scans from the end for the last slash; a name with no slash is kept whole.
            for (i = p.length() - 1; i >= 0; i--) {
                if (p.charAt(i) == '/') {
                    baseName = p.substring(i + 1, p.length());
                    break;
                }
            }
            fullPaths[j] = baseName;
            if (!isDir) {
                fullPaths[j] = new StringBuffer().append(fullPaths[j]).append('/').toString();
            }
        }
        return fullPaths;
    }
}
