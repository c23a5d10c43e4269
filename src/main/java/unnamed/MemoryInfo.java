package unnamed;

import javax.microedition.io.Connector;

/**
 * Free space on the storage that takes the downloads (the file system root holding
 * Downloader.contextType, else the first root). The root stays open between readings until
 * release() runs at shutdown.
 */
public final class MemoryInfo {

    private static FileBase root;

    /** Free bytes when this was made, -1 when the phone gives no file access. */
    private final long freeBytes;

    public MemoryInfo() {
        long free = -1;
        if (Device.hasFileAccess()) {
            try {
                if (root == null) {
                    root = FileBase.open(rootPath(), Connector.READ);
                }
                free = root.availableSize();
            } catch (Exception e) {
                release();
            }
        }
        this.freeBytes = free;
    }

    /** Free space in KB, -1 when unknown. */
    public int getFreeKb() {
        return this.freeBytes < 0 ? -1 : (int) (this.freeBytes / 1024);
    }

    /** Closes the root kept open for the readings. */
    public static void release() {
        StringUtil.close(root);
        root = null;
    }

    private static String rootPath() throws Exception {
        String[] roots = FileBase.open(null, Connector.READ).listRoots();
        String path = FileBase.normalizePath(Downloader.contextType);
        for (int i = 0; i < roots.length; i++) {
            if (path.startsWith(FileBase.normalizePath(roots[i]))) {
                return roots[i];
            }
        }
        return roots[0];
    }
}
