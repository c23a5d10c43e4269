/*
 * Stand-in: answers "file://" URLs for Connector.open in MicroEmulator, which looks a scheme's
 * handler up as org.microemu.cldc.<scheme>.Connection. "file:///root1/a.txt" is the file
 * root1/a.txt under FileSystemRegistry.baseFolder().
 */
package org.microemu.cldc.file;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, FileConnection {

    private File file;

    public Connection() {
    }

    public javax.microedition.io.Connection open(String url) throws IOException {
        String path = url.startsWith("file://") ? url.substring(7) : url;
        Connection c = new Connection();
        c.file = new File(FileSystemRegistry.baseFolder(), path.replace('/', File.separatorChar));
        return c;
    }

    public String[] list() throws IOException {
        File[] entries = file.listFiles();
        if (entries == null) {
            throw new IOException("not a folder: " + file);
        }
        java.util.Arrays.sort(entries);
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].getName() + (entries[i].isDirectory() ? "/" : "");
        }
        return names;
    }

    public boolean exists() {
        return file.exists();
    }

    public long fileSize() throws IOException {
        if (!file.isFile()) {
            throw new IOException("not a file: " + file);
        }
        return file.length();
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public OutputStream openOutputStream(long offset) throws IOException {
        return Channels.newOutputStream(new RandomAccessFile(file, "rw").getChannel().position(offset));
    }

    public void delete() throws IOException {
        if (!file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    public void create() throws IOException {
        if (!file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean isHidden() {
        return file.isHidden();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public void rename(String newName) throws IOException {
        File target = new File(file.getParentFile(), newName);
        if (!file.renameTo(target)) {
            throw new IOException("cannot rename " + file);
        }
        file = target;
    }

    public long availableSize() {
        return file.getUsableSpace();
    }

    /**
     * In this stub, close() does nothing, so the file stays usable after it. A MicroEmulator
     * (JSR-75) file connection instead throws an IOException on calls made after it is closed.
     */
    public void close() throws IOException {
    }
}
