/*
 * Stand-in for the Motorola file API (com.motorola.io), which no package registry serves. It holds
 * only the members the browser calls; org.microemu.cldc.file.Connection implements it over a folder
 * of this machine.
 */
package com.motorola.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

/** An open file or folder. Folder entries in list() end in '/'. */
public interface FileConnection extends Connection {

    String[] list() throws IOException;

    boolean exists();

    long fileSize() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;

    /** Writes from byte offset on, over what the file holds there. */
    OutputStream openOutputStream(long offset) throws IOException;

    void delete() throws IOException;

    void create() throws IOException;

    boolean isDirectory();

    boolean canRead();

    boolean canWrite();

    boolean isHidden();

    long lastModified();

    void rename(String newName) throws IOException;

    long availableSize();
}
