package unnamed;

/**
 * What the phone can do: feature bits, screen size, memory, platform properties, and the
 * key=value properties of the jar's /data resource.
 *
 * Feature bits (setFeature(bit) / hasOption(1 << bit)): 1 pointer events, 3 no alpha blending,
 * 15 limited model, 18 prune decoded images while loading, the others as named below.
 */
public final class Device {

    public static final int TOUCH = 1;
    public static final int NO_ALPHA = 3;
    public static final int FILE_ACCESS = 4;
    public static final int CAMERA = 5;
    public static final int NAND = 6;
    /** The platform shows the screens' commands itself; MicroEmulator's devices leave that to the screen. */
    public static final int COMMAND_KEYS = 7;
    public static final int DOUBLE_BUFFER = 8;
    public static final int DOWNLOAD_QUEUE = 9;
    public static final int STREAMING = 10;
    public static final int LIMITED_HEAP = 11;
    public static final int ENHANCED = 12;
    public static final int WIFI = 13;
    public static final int JAR_RENAME = 14;
    public static final int NEWS = 16;
    public static final int BLOCK_SIZE = 17;
    public static final int PERMISSION_LEVELS = 19;
    public static final int EXIT_ON_REQUEST = 20;
    public static final int NOTIFY_ON_REQUEST = 21;
    public static final int WARMUP = 22;
    public static final int LIMITED = 15;
    public static final int PRUNE_IMAGES = 18;

    /** Below this much free heap the browser counts as short of memory. */
    private static final long LOW_MEMORY = 200 * 1024;
    /** A heap smaller than this is a limited device. */
    private static final long SMALL_HEAP = 2 * 1024 * 1024;
    /** The longest text a TextBox takes. */
    private static final int MAX_TEXT = 5000;
    private static final int MAX_TEXT_LIMITED = 2048;

    /** Canvas size, set by StringUtil.setup from the browser screen. */
    public static int screenWidth;
    public static int screenHeight;

    private static Device instance;
    private static int features;
    private static boolean ready;
    private static String platform = "";
    private static long heapSize;

    private Device() {
    }

    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    /**
     * Reads the platform properties and the heap size on the first call; a later call (the one
     * that ends WebClient.navigate's start) marks the device ready.
     */
    public static void init() {
        if (heapSize != 0) {
            ready = true;
            return;
        }
        getInstance();
        String p = StringUtil.getProperty("microedition.platform");
        platform = p == null ? "" : p;
        heapSize = Runtime.getRuntime().totalMemory();
        features |= 1 << DOUBLE_BUFFER | 1 << DOWNLOAD_QUEUE;
        if (StringUtil.getProperty("microedition.io.file.FileConnection.version") != null) {
            features |= 1 << FILE_ACCESS;
        }
        if ("true".equals(StringUtil.getProperty("supports.video.capture"))) {
            features |= 1 << CAMERA;
        }
        if ("true".equals(StringUtil.getProperty("supports.streaming"))) {
            features |= 1 << STREAMING;
        }
        if (platform.startsWith("MTK") || platform.startsWith("MAUI")) {
            features |= 1 << NAND;
        }
        if (heapSize < SMALL_HEAP) {
            features |= 1 << LIMITED_HEAP | 1 << PRUNE_IMAGES;
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public final void setFeature(int bit) {
        features |= 1 << bit;
    }

    /** True when any bit of mask is a set feature. */
    public static boolean hasOption(int mask) {
        return (features & mask) != 0;
    }

    private static boolean has(int bit) {
        return (features & 1 << bit) != 0;
    }

    // ------------------------------------------------------------ screen and keys

    public static boolean isTouchMode() {
        return has(TOUCH);
    }

    /**
     * Pointer input is locked in: the screen is laid out for touch (feature TOUCH, set by
     * BrowserScreen2.initScreen from hasPointerEvents). A press on a screen laid out for keys
     * stops the selection, flushes the input queue, resets the view and the timers, and its
     * release shows notice 464 (TouchHandler).
     */
    public static boolean isLocked() {
        return has(TOUCH);
    }

    public static boolean supportsAlpha() {
        return !has(NO_ALPHA);
    }

    /** The phone has soft keys for commands, so screens need not draw their own buttons. */
    public static boolean hasCommandKeys() {
        return has(COMMAND_KEYS) && !has(TOUCH);
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    /** A small screen, where labels take their short form. */
    public static boolean isCompactLayout() {
        return screenWidth > 0 && screenWidth < 176;
    }

    public static boolean supportsBuffer() {
        return has(DOUBLE_BUFFER);
    }

    public static boolean supportsCopyArea() {
        return !has(LIMITED);
    }

    public static boolean isSlowDevice() {
        return has(LIMITED);
    }

    public static boolean useImageTabs() {
        return !has(LIMITED);
    }

    public static boolean supportsTiling() {
        return supportsAlpha();
    }

    /** The colour as this display shows it. */
    public final int mapColor(int color) {
        return color & 0xFFFFFF;
    }

    // ------------------------------------------------------------ memory

    public static long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    public static long totalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Free heap is below the low-memory mark. */
    public static boolean isLowMemory() {
        return isLowMemory((int) LOW_MEMORY);
    }

    /** Fewer than bytes are free, even after a garbage collection. */
    public static boolean isLowMemory(int bytes) {
        if (freeMemory() >= bytes) {
            return false;
        }
        collectGarbage();
        return freeMemory() < bytes;
    }

    public final boolean hasMemory(int bytes) {
        return !isLowMemory(bytes);
    }

    /** A device with a small heap. */
    public static boolean isLimited() {
        return has(LIMITED_HEAP);
    }

    // ------------------------------------------------------------ platform

    public static boolean isFullySupported() {
        return platform.length() > 0;
    }

    public static boolean isLimitedModel() {
        return isLimited();
    }

    /** Limited models that still get the full drawing (none known). */
    public static boolean isExcludedModel() {
        return false;
    }

    public static boolean hasFileAccess() {
        return has(FILE_ACCESS);
    }

    /** File storage named "Nand/" (MTK phones). */
    public static boolean hasNand() {
        return has(NAND);
    }

    public static boolean hasCamera() {
        return has(CAMERA);
    }

    public static boolean canStream() {
        return has(STREAMING);
    }

    public static boolean supportsDownloadQueue() {
        return has(DOWNLOAD_QUEUE);
    }

    /** Jar and jad downloads go through the proxy's install service. */
    public static boolean isEnhancedMode() {
        return has(ENHANCED);
    }

    /** Room for the extra menu entries. */
    public static boolean isExtended() {
        return !isLimited();
    }

    /** The phone reports its wifi state. */
    public static boolean isSupported() {
        return has(WIFI);
    }

    /** Downloaded jar/jad files get a file name the installer accepts. */
    public static boolean supportsJarRename() {
        return has(JAR_RENAME);
    }

    public static boolean supportsNews() {
        return has(NEWS);
    }

    public static boolean supportsBlockSize() {
        return has(BLOCK_SIZE);
    }

    public static boolean supportsPermissionLevels() {
        return has(PERMISSION_LEVELS);
    }

    /** MIDlet.platformRequest needs the MIDlet to exit before the request runs. */
    public static boolean exitAfterRequest() {
        return has(EXIT_ON_REQUEST);
    }

    /** Tell the user when a platform request was handed over. */
    public static boolean notifyAfterRequest() {
        return has(NOTIFY_ON_REQUEST);
    }

    /** The network needs a first request at start-up before pages load quickly. */
    public static boolean needsWarmup() {
        return has(WARMUP);
    }

    /** Text boxes on this device hold only a short text. */
    public static boolean limitsTextSize() {
        return isLimited();
    }

    /** n, capped to the longest text a TextBox takes here. */
    public final int limitTextSize(int n) {
        int max = limitsTextSize() ? MAX_TEXT_LIMITED : MAX_TEXT;
        return n > max ? max : n;
    }

    /**
     * The value of key in "key=value" lines (split at the first '='; '\r' and surrounding space
     * ignored). Null when data is null or has no such key.
     */
    public static String getValue(String key, byte[] data) {
        if (data == null || key == null) {
            return null;
        }
        String text = StringUtil.decode(data);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            if (eq != -1 && line.substring(0, eq).trim().equals(key)) {
                return line.substring(eq + 1).trim();
            }
            start = end + 1;
        }
        return null;
    }

    /**
     * Counts a screen event (18 the view was reset, 29 a touch press with memory to spare) in the
     * usage statistics that Cancelable collects and saves.
     */
    public final void notifyEvent(int event) {
        Cancelable.pushEntry("event" + event, 1);
    }
}
