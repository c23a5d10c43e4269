/*
 * Holds a name string with an index starting at -1 and a zero count.
 */
package unnamed;

public final class Item2 {

    /**
     * 创建Item对象
     */
    public Item2(String str) {
        name = str;
    }

    public String name;

    public int index = -1;

    public int count = 0;
}
