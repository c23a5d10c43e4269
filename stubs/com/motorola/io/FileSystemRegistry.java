/*
 * Stand-in for the Motorola file API (com.motorola.io), which no package registry serves. The file
 * system is a folder of this machine: the system property "fileconn.root" names it, by default
 * ~/.webclient-files; each folder in it is a root.
 */
package com.motorola.io;

import java.io.File;

public class FileSystemRegistry {

    /** The folder that holds the roots; a first root "root1" is made when there is none. */
    public static File baseFolder() {
        File base = new File(System.getProperty("fileconn.root",
                System.getProperty("user.home") + File.separator + ".webclient-files"));
        if (!base.isDirectory() || base.list().length == 0) {
            new File(base, "root1").mkdirs();
        }
        return base;
    }

    /** The roots, each as "name/". */
    public static String[] listRoots() {
        File[] folders = baseFolder().listFiles(File::isDirectory);
        java.util.Arrays.sort(folders);
        String[] roots = new String[folders.length];
        for (int i = 0; i < folders.length; i++) {
            roots[i] = folders[i].getName() + "/";
        }
        return roots;
    }
}
