package unnamed;

/**
 * A download task of the download manager: where it comes from, the file it goes to, how far it
 * got. status: 0 waiting, 1 connecting, 2 receiving, 3 paused, 4 done, 5 failed. type 1 is a
 * file saved to the phone, 0 a record the manager only lists.
 */
public final class HistoryItem {
    public String url = null;
    public String referer = null;
    public String cookie = null;
    /** File name, without the folder. */
    public String name = null;
    /** Folder the file is written to, ending with '/'. */
    public String path = null;
    public byte status = 0;
    public byte type = 1;
    /** Total size in bytes as the server gave it; 0 when unknown. */
    public int size = 0;
    public int received = 0;

    public final int getSize() {
        return this.size;
    }
}
