package unnamed;

/**
 * One record shape shared by several stores: a field node of PageLoader's protobuf codec (tag,
 * label, wire type in flags, value or children, next for repeated fields), a bookmark or quick
 * link (id, parentId, flags, name, uri), a recent page (name, uri, flags) and a server config
 * entry (name as key, version, meta, maxAge, flagged when packed, value holding the bytes).
 */
public final class Asset {
    /** Protobuf field number; -1 on a stored config entry. */
    public short tag = 0;
    /** Bookmark id. */
    public short id = 0;
    /** Bookmark folder; -1 is the root (the default bookmarks are made with no parent set). */
    public short parentId = -1;
    /** Wire type (1..14, 14 = message), bookmark flags (1 folder, 4 bookmark, 0x10 direct), entry kind. */
    public byte flags = 0;
    /** 1 optional, 2 required, 3 repeated; on a config entry, the length of its header. */
    public byte label = 0;
    public String name = null;
    public String uri = null;
    public String version = null;
    /** The decoded value; Object[] of child Assets for a message node; bytes of a config entry. */
    public Object value = null;
    public Asset next = null;
    /** A repeated template not filled yet; on a config entry, deflated data. */
    public boolean flagged = false;
    public byte state = 0;
    public int maxAge = 0;
    /** {url, Long time, post data} of a config entry. */
    public Object[] meta = null;
}
