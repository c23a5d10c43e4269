/*
 * Keeps one static key-value table shared by all callers and created on the first put, so get and
 * getImage return null until something is stored. prune removes entries by mode: 1 drops keys
 * without the "ext:li:" prefix that are absent from the key table ImageLoader builds for a page, 2
 * drops only "ext:li:" keys, and 3 drops everything. The singleton instance carries no state,
 * since every method is static.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ObjectCache {

    /**
     * 利用单例模式实现
     *  
     */
    private ObjectCache() {
    }
    
    /**
     * 获取单例模式实例
     * @return ObjectCache
     */
    public static ObjectCache getInstance() {
        return instance;
    }
    
    /**
     * 获取key值的映射
     */
    public static Object get(Object key) {
        if (key == null || table == null)
            return null;
        return table.get(key);
    }

    /**
     * 过滤器
     */
    public static void prune(int i, HtmlPage page) {
        // Any exception thrown while pruning is swallowed, and entries removed before it stay
        // removed.
        try {
            if (table == null || table.isEmpty())
                return;
            Hashtable hashTable = null;
            if (i == 1)
                hashTable = ImageLoader.getInstance().buildKeyTable(page);
            Enumeration keys = table.keys();
            Object key = null;
            while (keys.hasMoreElements()) {
                key = keys.nextElement();
                boolean isExternalKey = false;
                if (key instanceof String)
                    isExternalKey = ((String) key).startsWith("ext:li:");
                if (i == 1 && !isExternalKey) {
                    // When no key table was built, every non-external key counts as unused and is
                    // removed.
                    boolean valid = (hashTable == null || !hashTable
                            .containsKey(key));
                    if (valid)
                        table.remove(key);
                } else if (i == 2 && isExternalKey)
                    table.remove(key);
                else if (i == 3)
                    table.remove(key);
            }
            if (hashTable != null) {
                hashTable.clear();
            }
        }
        catch (Exception exception) {
        }
    }
    
    /**
     * 设置键值对，键或值为空时不存入
     */
    public static Object put(Object key, Object value) {
        // A null key or value is not stored, but the value is still returned to the caller.
        if (key == null || value == null)
            return value;
        if (table == null)
            table = new Hashtable();
        table.put(key, value);
        return value;
    }
    
    /**
     * 根据key获取图片
     */
    public static Image getImage(Object key) {
        if (key == null)
            return null;
        // A stored value that is not an Image makes this cast throw ClassCastException.
        return (Image) ObjectCache.get(key);
    }

    /** 单例模式 */
    private static ObjectCache instance = new ObjectCache();
    
    /** 实例化对象 */
    private static Hashtable table;
}
