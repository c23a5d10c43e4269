/*
 * Keeps three kinds of static state: a string table loaded from a resource pack, a byte cache
 * limited by size and entry count with expiry and access stamps, and the raw pack entries.
 * loadPack reads the pack from a saved record or the bundled resource and hands it to parsePack,
 * whose sections fill the string table, rawEntries and version. put evicts before storing, lookup
 * marks an entry in use and refreshes its stamps, and release clears that mark so evict may drop
 * the entry again. Several methods forward to Settings.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceCache {

    private ResourceCache() {
    }

    /**
     * Reads an int count, a flag byte, and then the whole text: readUTF when the flag is 0,
     * otherwise an int length followed by that many chars. After that comes one short per string
     * giving its length. Returns false on a bad count, an out-of-range offset or an IOException,
     * which leaves the previous table in place. On success it replaces the text, the offsets and
     * the cache together.
     */
    private static boolean loadStringTable(InputStream input) {
        if (input == null) {
            return false;
        }
        DataInputStream dataInput = new DataInputStream(input);
        try {
            int cnt = dataInput.readInt();
            if (cnt <= 0) {
                return false;
            }

            String s;
            byte b = dataInput.readByte();
            if (b == 0) {
                s = dataInput.readUTF();
            }
            else {
                int j = readLength(dataInput, 2);
                char[] arr = new char[j];
                for (int m = 0; m < j; m++) {
                    arr[m] = dataInput.readChar();
                }
                s = new String(arr);
            }
            // Each remaining length is a 2-byte short, so there cannot be more strings than half
            // the remaining bytes.
            if (cnt > dataInput.available() / 2) {
                return false;
            }

            int n = 0;
            // offsets[0] stays 0 and offsets[i + 1] is the running sum of the lengths, so string i
            // spans offsets[i] to offsets[i + 1]; lengths 3 and 5 give {0, 3, 8}.
            int[] offsets = new int[cnt + 1];
            for (int i = 0; i < cnt; i++) {
                n += dataInput.readShort();
                // A negative length lowers the running sum, and an oversized sum runs past the end
                // of the text; both cases reject the table.
                if ((n < offsets[i]) || (n > s.length())) {
                    return false;
                }
                offsets[(i + 1)] = n;
            }

            stringData = s;
            stringOffsets = offsets;
            // A fresh cache sized to the count discards strings cut from any earlier table.
            stringCache = new String[cnt];
            return true;
        }
        catch (IOException e) {
            return false;
        }
        finally {
            // Both streams are closed whatever the outcome.
            StringUtil.close(dataInput);
            StringUtil.close(input);
        }

    }

    /**
     * Reads an int element count and throws IOException when it is negative or larger than the
     * remaining bytes allow at unit bytes per element; with 10 bytes available and unit 2, at most
     * 5 is accepted.
     */
    private static int readLength(DataInputStream dis, int unit) throws IOException {
        int len = dis.readInt();
        if ((len < 0) || (len > dis.available() / unit)) {
            throw new IOException();
        }
        return len;
    }


    /**
     * 获取指定索引的字符串。
     * 
     * @param index 索引值
     * @return 第 index 个字符串
     */
    public static String getString(int index) {
        // Substrings are cut on the first request and then kept. The index must be below the count
        // of the loaded table.
        if (stringCache[index] == null) {
            stringCache[index] = stringData.substring(stringOffsets[index], stringOffsets[(index + 1)]);
        }
        return stringCache[index];
    }

    /** 用于标识最大的容量的整型 */
    public static int maxBytes = 50 * 0x400;

    /** 已经使用的容量 */
    private static int usedBytes = 0;

    /** 标识缓存的最大容量 */
    public static byte maxEntries = (byte) 50;

    /** 指向缓存的数据 */
    private static Hashtable entries = new Hashtable();

    /** 写入实体元数据高 16 位的计数值 */
    public static short accessCounter = 0;

    /**
     * 
     * 
     * @param name 资源名
     * @return 对应的资源对象
     */
    public static synchronized Asset findItem(String name) {
        return Settings.getAsset(name);
    }

    public static synchronized boolean applyTable(Hashtable massage) {
        return Settings.applyTable(massage);
    }

    public static synchronized boolean restoreTable(Hashtable massage) {
        return Settings.restoreTable(massage);
    }

    public static synchronized boolean checkReady() {
        return Settings.hasRecord(Settings.recordKeys[2]);
    }

    public static boolean isEnabled(int id) {
        return Settings.isEnabled(id);
    }

    public static int getCount(int id) {
        return Settings.getCount(id);
    }

    /**
     * Theme mode was deleted (ext:delete_theme, action 16): the built-in themes cannot be removed,
     * so the colours and skin of a valid mode are read again (Settings.refresh reads the active one).
     */
    public static void load(int mode) {
        if (Settings.isEnabled(mode)) {
            Settings.refresh();
        }
    }

    public static int getTotal() {
        return Settings.getTotal();
    }

    public static final Image getImage(int i) {
        return Settings.getImage(i);
    }

    /**
     * 判断实体缓存的数目的大小
     * 
     * @return：布尔值
     */
    private static final boolean isOverLimit() {
        // True once either the byte total or the entry count reaches its limit.
        return (usedBytes >= maxBytes) || (entries.size() >= maxEntries);
    }

    /**
     * 添加实体，若必要则进行清除
     * 
     * @param type 实体的类型
     * @param o 需要添加的实体的ID
     * @param body 需要添加的实体的数据
     * @param expire 需要添加的实体的过期时间
     * @param tag 需要添加的实体的Tag
     * @return 返回存储数据的数组
     */
    public static final Object[] put(int type, Object o, byte[] body, long expire, String tag) {
        // A non-positive lifetime yields an entry that is not stored and whose expiry is the
        // current time.
        if (expire <= 0L) {
            return createEntry(type, body, 0L, null);
        }
        // Expired and overused entries go first. Then up to three passes, with modes 1, 2 and 3,
        // run while the cache is still over its limits, and each pass stops early once it is under
        // them.
        evict(0, false);
        int i = 0;
        while ((isOverLimit()) && (i++ < 3)) {
            if (!isOverLimit()) {
                break;
            }
            evict(i, false);
        }

        Object[] entry = createEntry(type, body, expire, tag);
        // Any previous entry under the same id is removed first, so its bytes are not counted
        // twice.
        if ((o != null) && (entry != null) && (entry.length >= 4)) {
            removeEntry(o);
            usedBytes += ((byte[]) entry[0]).length;
            entries.put(o, entry);
        }
        return entry;
    }

    /**
     * 判断所给的数据是否可以缓存
     * 
     * @param type 实体的类型
     * @param body 需要判断的字节数组
     * @return：布尔值
     */
    public static final boolean isCacheable(int type, byte[] body) {
        // Nothing is cacheable on a device with under 1000000 bytes of total memory or under
        // 262144 bytes free, or for a null or empty body. Otherwise type 1 needs under 4096 bytes,
        // type 2 under 6144 and type 6 under 10240, while types 3 and 4 take any size. Any other
        // type is refused, and so is a 5000-byte type 1 body.
        return (Device.totalMemory() < 1000000L) || (Device.getInstance().freeMemory() < 262144L) || (body == null) ? false : body.length == 0 ? false : (type == 1) && (body.length < 4096) ? true : (type == 2)
                && (body.length < 6 * 1024) ? true : type == 3 ? true : (type == 6) && (body.length < 10 * 1024) ? true
                : type == 4;
    }

    public static final void clearAll() {
        // Mode 3 with the flag set drops every entry that is not currently in use.
        evict(3, true);
    }

    /**
     * 移除实体
     * 
     * @param i 用于标识移除实体的类型
     * @param bool 为 true 时不因容量已足够而提前结束
     * @return 移除的实体个数
     */
    private static int evict(int i, boolean bool) {
        // Entries whose in-use flag (entry[3]) is true are never removed. Mode 0 drops expired
        // entries and untagged ones with more than 20 hits, mode 1 drops the older half by access
        // stamp, mode 2 drops bodies over 2048 bytes, and mode 3 drops all. Keys are cast to Long,
        // so only Long ids may be stored.
        Enumeration keys = entries.keys();
        int k = -1;
        int j = 0;
        while (keys.hasMoreElements()) {
            Long key = (Long) keys.nextElement();
            Object[] entry = (Object[]) entries.get(key);
            // meta[0] is the expiry time. meta[1] holds the hit count in bits 0 to 7, the type in
            // bits 8 to 15 and the access stamp from bit 16 up.
            long[] meta = (long[]) entry[1];
            if (((Boolean) entry[3]).booleanValue()) {
                continue;
            }
            switch (i) {
                case 0:
                    int hits = (byte) (meta[1] & 0xFF);
                    if ((meta[0] < System.currentTimeMillis())
                            || ((entry[2] == null) && (hits > 20))) {
                        removeEntry(key);j++;
                    }
                    break;
                case 1:
                    // The cut-off is computed once per call from all entries, including those in
                    // use.
                    if (k == -1) {
                        int n = 0;
                        int i3 = accessCounter;
                        Enumeration values = entries.elements();
                        while (values.hasMoreElements()) {
                            int i2 = (short) (((long[]) ((Object[]) values
                                    .nextElement())[1])[1] >> 16 & 0xFFFF);
                            if (n < i2) {
                                n = i2;
                            }
                            if (i3 > i2) {
                                i3 = i2;
                            }
                        }

                        // The cut-off lies halfway between the smallest stamp (starting from
                        // accessCounter) and the largest (starting from 0): stamps 2 and 10 give
                        // 6, so entries stamped up to 6 are removed.
                        k = i3 + (n - i3) / 2;
                        if (k < 0) {
                            k = i3;
                        }
                    }
                    if ((short) (meta[1] >> 16 & 0xFFFF) <= k) {
                        removeEntry(key);j++;
                    }
                    break;
                case 2:
                    if (((byte[]) entry[0]).length > 2048) {
                        removeEntry(key);j++;
                    }
                    break;
                case 3:
                    removeEntry(key);j++;
            }
            // Modes other than 0 stop as soon as the cache is back under its limits, unless the
            // flag asks for a full sweep.
            if ((!isOverLimit()) && (i != 0) && (!bool)) {
                break;
            }
        }
        return j;
    }

    /**
     * An entry is returned if it has a tag, or if it is unexpired with at most 20 hits; otherwise
     * it is removed and null is returned.
     */
    public static final Object[] lookup(Object obj) {
        if (obj == null) {
            return null;
        }
        Object[] entry = (Object[]) entries.get(obj);
        if (entry != null) {
            long[] meta = (long[]) entry[1];
            int i = (byte) (meta[1] & 0xFF);

            // A hit raises the count, capped at 126, and restamps the entry with accessCounter
            // while keeping the count and type bits. It also marks the entry in use, so eviction
            // skips it until release.
            if ((entry[2] != null) || ((meta[0] >= System.currentTimeMillis()) && (i <= 20))) {
                ((long[]) entry[1])[1] =
                        (meta[1] & ~0xFFL | Math.min((byte) (i + 1), 126));

                ((long[]) entry[1])[1] =
                        (meta[1] & 0xFFFF | accessCounter << 16);

                entry[3] = new Boolean(true);
                return entry;
            }
            removeEntry(obj);
            entry = null;
        }
        return entry;
    }

    /**
     * Absent ids are ignored, and a present entry gives its body bytes back to usedBytes.
     */
    private static final void removeEntry(Object obj) {
        Object[] entry = (Object[]) entries.remove(obj);
        if (entry != null) {
            usedBytes -= ((byte[]) entry[0]).length;
        }
    }

    private static Object[] createEntry(int type, byte[] body, long l, String str) {
        // The hit count starts at 0 in the low byte, the type sits from bit 8 and the current
        // accessCounter from bit 16. The expiry is the current time plus the lifetime l.
        long l1 = 0L;
        l1 |= type << 8;
        l1 |= accessCounter << 16;
        return new Object[] {
                body, new long[] {
                        System.currentTimeMillis()
                                + l,l1
                }, str, new Boolean(false)
        };
    }


    /**
     * 清除实体的占用标记
     * 
     * @param obj 实体的ID
     */
    public static final void release(Object obj) {
        // Clearing the in-use flag lets evict remove the entry again. Unknown ids are ignored.
        if (obj == null) {
            return;
        }
        Object[] entry = (Object[]) entries.get(obj);
        if ((entry != null) && (entry.length > 3)) {
            entry[3] = new Boolean(false);
        }
    }

    /**
     * 查找 Tag 出现在所给字符串中且未过期的实体
     * 
     * @param text 需要匹配的字符串
     * @return 匹配的实体ID
     */
    public static final long[] findMatchingIds(String text) {
        // Empty text yields an empty array. Ids are gathered into an array sized to the entry
        // count and then copied into one holding exactly the matches.
        if (StringUtil.isEmpty(text)) {
            return new long[0];
        }

        long[] ids = new long[entries.size()];

        int i = 0;
        Enumeration keys = entries.keys();
        while (keys.hasMoreElements()) {
            Long key = (Long) keys.nextElement();
            Object[] entry = (Object[]) entries.get(key);
            String str = (String) entry[2];
            // An entry matches when it is unexpired and tagged and its tag occurs anywhere in
            // text, so a tag "ab" matches the text "xaby".
            if ((((long[]) entry[1])[0] >= System.currentTimeMillis())
                    && (str != null)
                    && (text.indexOf(str) != -1)) {
                ids[(i++)] = key.longValue();
            }
        }
        long[] result = new long[i];
        System.arraycopy(ids, 0, result, 0, i);
        return result;
    }

    public static String version = null;

    /**
     * Stores the pack in the same record that loadPack reads first, so from then on it takes
     * precedence over the bundled resource.
     */
    public static void savePack(byte[] data) {
        Settings.saveRecord(Settings.recordKeys[26], data);
    }

    public static boolean parsePack(byte[] data, boolean isLocal) {
        // The header holds a string, two bytes, a section count byte and another string, and
        // everything but the count is skipped. Each section then starts with a type byte. Any
        // Throwable, including one from a truncated pack, makes this return false, but sections
        // read earlier stay applied.
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            dis.readUTF();
            dis.readByte();
            dis.readByte();

            byte type, count = dis.readByte();
            dis.readUTF();


            for (int i = 0; i < count; i++) {
                switch (type = dis.readByte()) {
                    case 0:
                        // Section 0 is a length-prefixed string table. After it loads, fixed
                        // string indices supply the pack version, NaviCache's title and item
                        // lists, and the start text unless the pack came from the bundled
                        // resource. Settings is then reloaded.
                        byte tableData[] = new byte[readLength(dis, 1)];
                        dis.readFully(tableData);

                        ByteArrayInputStream bis1 =
                                new ByteArrayInputStream(tableData);
                        loadStringTable(bis1);
                        BrowserScreen2.packVersion = readShortSetting();
                        NaviCache.naviTitle = getString(426);
                        if (!isLocal) {
                            BrowserScreen2.startText = Settings.startText = getString(420);
                        }
                        NaviCache.primaryItems = StringUtil.split(getString(425), ",");
                        NaviCache.secondaryItems = StringUtil.split(getString(424), ",");
                        Settings.cachedData = null;
                        Settings.load();
                        break;

                    case 1:
                        readRawEntries(dis);
                        break;

                    case 2:
                        // Section 2 has an int that is skipped before the version string.
                        dis.readInt();
                        version = dis.readUTF();
                        break;

                    default:
                        // Unknown section types are skipped using their int length prefix.
                        dis.skip(dis.readInt());
                }
            }

        }
        catch (Throwable e) {
            return false;
        }
        finally {
            StringUtil.close(bis);
            StringUtil.close(dis);
        }
        return true;
    }

    /**
     * 读取资源实体
     * 
     * @param dis 保存有资源数据的对象
     * @throws IOException 读取失败时抛出
     */
    private static void readRawEntries(DataInputStream dis) throws IOException {
        // An int is skipped, then a short count of entries is read, each made of a UTF id and a
        // length-prefixed body. The table is replaced rather than merged, so ids from an earlier
        // pack are dropped.
        dis.readInt();
        int size = dis.readShort();
        rawEntries = new Hashtable(size);
        for (int i = 0; i < size; i++) {
            String id = dis.readUTF();
            byte[] body = new byte[readLength(dis, 1)];
            dis.readFully(body);
            rawEntries.put(id, body);
        }
    }

    /**
     * 获取本地资源包并对其进行判断
     * 
     * @return: 布尔值
     */
    public static boolean loadPack() {
        try {
            boolean isLocal = false;
            // A saved pack record takes precedence. Only without one is the bundled "/r.pk"
            // resource read, and it is marked local so parsePack keeps the current start text.
            byte[] data = Settings.loadRecord(Settings.recordKeys[26]);
            if (data == null) {
                data = StringUtil.readResource("/r.pk", WebClient.instance);
                isLocal = true;
            }
            return parsePack(data, isLocal);
        }
        catch (Exception e) {
        }
        return false;
    }

    /**
     * Parses string 423 as a short and gives 0 if the lookup or the parse throws.
     */
    private static short readShortSetting() {
        short short1 = 0;
        try {
            short1 = Short.parseShort(getString(423));
        }
        catch (Exception e) {
        }
        return short1;
    }

    public static String[] getLanguageList() {
        // The asset's bytes are decoded and split on commas; the result is null when the bytes are
        // absent or at most one byte long.
        byte[] bytes = NaviCache.readBytes(Settings.getAsset("lange_list"));
        if ((bytes != null) && (bytes.length > 1)) {
            String str = StringUtil.decode(bytes);
            return StringUtil.split(str, ",");
        }
        return null;
    }

    /**
     * Holds the boundaries of each string within stringData, with one more element than the string
     * count.
     */
    private static int[] stringOffsets;

    private static String stringData;

    private static String[] stringCache;

    /**
     * Holds the pack entries by id from section 1 of the most recently parsed pack that had one.
     */
    public static Hashtable rawEntries = new Hashtable();

}
