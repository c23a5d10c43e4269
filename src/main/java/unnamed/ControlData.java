package unnamed;

/**
 * Reads the current values of a form control record: the entries of its character table, one
 * value per entry (for a choice control, the indexes of the chosen options).
 */
public final class ControlData {

    private ControlData() {
    }

    public static long[] valuesOf(HtmlPage page, byte[] record) {
        char[] chars = NavigationController.charsFor(page.strings, record);
        if (chars == null) {
            return new long[0];
        }
        long[] values = new long[chars.length];
        for (int i = 0; i < chars.length; i++) {
            values[i] = chars[i];
        }
        return values;
    }
}
