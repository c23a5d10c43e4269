/*
 * Decodes page images on one background thread and keeps them in ObjectCache. getImage returns a
 * cached image, or on a miss queues a job and returns null. Once woken, the thread decodes the
 * queued jobs whose node lies in the current viewport, marks the screen dirty as it goes and
 * removes the jobs it visited. buildKeyTable collects cache keys for the images in the current
 * view, computeSize derives target sizes, and pause and wake gate the thread through a static
 * flag.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton thread that decodes queued page images into ObjectCache. A job is Object[5]: page,
 * layout node, cache key, {item index, image index} and target size.
 */
public final class ImageLoader extends Thread {

    /**
     * Filled by getImage on the caller's thread and consumed from the front by run. The two sides
     * share it only through Vector's own per-call synchronization; no lock guards the additions.
     */
    private Vector queue = new Vector();
    /**
     * Monitor the thread waits on; only wake notifies it.
     */
    private Object lock = new Object();
    /**
     * Set by pause; the thread then waits even with jobs queued until wake() clears it.
     */
    private static boolean paused = false;

    private ImageLoader() {
    }
    
    /**
     * Created eagerly but started only by getImage on a cache miss.
     */
    private static ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }
    
    public final void run() {
        while (true) {
            try {
                while (true) {
                    synchronized (lock) {
                        // A single wait, not a loop: once woken, the pass runs on whatever the
                        // queue holds. With an empty queue it does nothing, and the thread waits
                        // again.
                        if (queue == null || queue.size() == 0 || paused) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // With device option 262144, the cache is pruned for the first queued job's
                    // page before each pass; failures, such as an empty queue, are ignored.
                    if (Device.hasOption(262144)) {
                        try {
                            ObjectCache.prune(1, (HtmlPage) ((Object[]) queue.elementAt(0))[0]);
                        } catch (Throwable e) {
                        }
                    }
                    // If reading the viewport from a page fails, the values from the previous job,
                    // or -1, are used.
                    int x = -1;
                    int y = -1;
                    int mx = -1;
                    int my = -1;
                    long startTime = System.currentTimeMillis();
                    int jobIndex;
                    // queue.size() is read on every step, so jobs added during the pass are
                    // visited in the same pass.
                    for (jobIndex = 0; jobIndex < queue.size(); jobIndex++) {
                        try {
                            Object[] job;
                            if ((job = (Object[]) queue.elementAt(jobIndex)) != null && job.length == 5) {
                                HtmlPage page = (HtmlPage) job[0];
                                LayoutNode node = (LayoutNode) job[1];
                                int itemIndex = ((int[]) job[3])[0];
                                int imageIndex = ((int[]) job[3])[1];
                                int[] size = (int[]) job[4];
                                // A page with flag 1 ends the pass, and setting jobIndex to the
                                // queue size makes the removal below drop every job queued at that
                                // moment.
                                if (StringUtil.hasFlag(page.pageFlags, 1)) {
                                    jobIndex = queue.size();
                                    break;
                                }
                                try {
                                    boolean scaled;
                                    // Scaled pages give the origin as zoomOffset and baseY and the
                                    // size through unscaleW and unscaleH; unscaled pages use
                                    // viewX, viewY and the raw view size.
                                    x = (scaled = page.isScaled()) ? (int) page.zoomOffset : (int) page.viewX;
                                    y = scaled ? page.baseY : page.viewY;
                                    mx = scaled ? page.unscaleW(page.viewWidth) : (int) page.viewWidth;
                                    my = scaled ? page.unscaleH(page.viewHeight) : (int) page.viewHeight;
                                } catch (Exception e) {
                                }
                                // Only jobs whose item lies inside the viewport are decoded, and a
                                // key that is already cached is not decoded twice. Jobs outside
                                // the viewport are still removed, and a later getImage miss queues
                                // them again.
                                if (page.isInsideRect(node, itemIndex, x, y, mx, my, 0)) {
                                    ObjectCache.getInstance();
                                    if (ObjectCache.getImage(job[2]) == null) {
                                        ObjectCache.put(job[2], loadImage(page, imageIndex, size));
                                    }
                                }
                                // Counts every visited job on its page, whether decoded or not.
                                page.pageOffset++;
                                // The screen is marked dirty at most about every 300 ms while
                                // decoding, and once more at the last job, so a long pass repaints
                                // in steps.
                                if (System.currentTimeMillis() - startTime >= 300L) {
                                    BrowserScreen2.getInstance().markDirty(2359418);
                                    startTime = System.currentTimeMillis();
                                } else if (jobIndex == queue.size() - 1) {
                                    BrowserScreen2.getInstance().markDirty(2359418);
                                }
                            }
                        } catch (Throwable e) {
                        }
                    }
                    // Removes from the front exactly as many jobs as were visited, including jobs
                    // that threw. For example, 3 queued jobs plus 1 added mid-pass leave jobIndex
                    // at 4 and remove all 4, while a job added after the loop ends stays queued.
                    while (jobIndex-- > 0) {
                        queue.removeElementAt(0);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Decodes with one retry after pruning the cache on OutOfMemoryError. Never returns null;
     * falls back to StringUtil.placeholderImage.
     */
    private static Image loadImage(HtmlPage page, int index, int[] size) {
        Image image = null;
        try {
            image = decodeImage(page, index, size);
        } catch (OutOfMemoryError e) {
            // If pruning itself fails, the decode is still retried once before returning.
            try {
                ObjectCache.prune(1, page);
            } catch (Throwable retryError) {
                try {
                    image = decodeImage(page, index, size);
                } catch (Throwable ignored) {
                }
                return (image == null) ? StringUtil.placeholderImage : image;
            }

            try {
                image = decodeImage(page, index, size);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
        return (image == null) ? StringUtil.placeholderImage : image;
    }

    /**
     * Returns null when the slot is empty or decoding fails; a failed decode clears the slot, so
     * getImage then returns null for that index instead of queuing it again. The image is rescaled
     * only when a size is given and differs in either dimension.
     */
    private static Image decodeImage(HtmlPage page, int index, int[] size) {
        Image image = null;
        try {
            byte[] data;
            if ((data = (byte[]) page.capacity.elementAt(index)) != null) {
                try {
                    image = StringUtil.createImage(data, data.length);
                    int width = image.getWidth();
                    int height = image.getHeight();
                    if (size != null && (height != size[1] || width != size[0])) {
                        image = StringUtil.scaleImage(image, size[0], size[1]);
                    }
                } catch (Exception e) {
                    page.capacity.setElementAt(null, index);
                }
            }
        } catch (Exception e) {
        }
        return image;
    }
    
    /**
     * Returns null for a missing page, a page with no entries or a page with flag 1. Otherwise it
     * returns a table mapping each key to itself, used as a set, for the image entries that
     * findMatch yields inside the current viewport, starting at the page's iconOffset node.
     */
    public static Hashtable buildKeyTable(HtmlPage page) {
        if (page == null || page.pageEntries == null || StringUtil.hasFlag(page.pageFlags, 1)) {
            return null;
        }
        Hashtable table = new Hashtable(32);
        int currentTag = -1;
        boolean scaled;
        int[] dimensions = new int[]{
            (scaled = page.isScaled()) ? (int) page.zoomOffset : (int) page.viewX,
            scaled ? page.baseY : page.viewY,
            scaled ? page.unscaleW(page.viewWidth) : (int) page.viewWidth,
            scaled ? page.unscaleH(page.viewHeight) : (int) page.viewHeight
        };
        // One-element arrays let findMatch update the current node and index between calls.
        LayoutNode[] nodeRef = new LayoutNode[]{page.iconOffset};
        int[] indexRef = new int[]{-1};
        byte[] key = null;
        int width = -1;
        int height = -1;
        int imageIndex;
        while ((key = page.pageEntries.findMatch(
                page.iconOffset, -281459114167557L, dimensions, nodeRef, indexRef, 1)) != null) {

            int nodeIndex = LayoutNode.recordIndexOf(key);
            // Entries of an inline kind take their tag through readRef and their size from the
            // layout node. Other entries that have a record index take the tag from text metrics
            // property 51 and the size stored in the image bytes.
            if (HtmlPage.isInlineTagB(key[0])) {
                currentTag = LayoutNode.readRef(key, key[0] == 3 ? HtmlPage.EMPTY_KEY : HtmlPage.FORM_KEY, 0);
                width = nodeRef[0].getWidth(page, indexRef[0]);
                height = nodeRef[0].getHeight(page, indexRef[0]);
            } else if (nodeIndex != -1) {
                currentTag = page.textMetrics.value(nodeIndex, 51);
                int[] sizeVal;
                if (currentTag != -1) {
                    sizeVal = StringUtil.readImageSize(page.pageEntries.getBytes(currentTag));
                    width = sizeVal[0];
                    height = sizeVal[1];
                    // Zoom is in 256ths and only enlarges: at zoomLevel 384 a 100 by 50 image
                    // becomes 150 by 75, while levels up to 256 keep the stored size.
                    if (page.zoomLevel > 256) {
                        width = (sizeVal[0] * page.zoomLevel) >> 8;
                        height = (sizeVal[1] * page.zoomLevel) >> 8;
                    }
                }
            }
            // When the matched child is itself a node, the search descends into it from its start,
            // at index -1.
            if (nodeRef[0].children[indexRef[0]] instanceof LayoutNode) {
                nodeRef[0] = (LayoutNode) nodeRef[0].children[indexRef[0]];
                indexRef[0] = -1;
            }

            if (currentTag != -1) {
                byte[] tagBytes;
                if (page.pageEntries.getBytes(currentTag) != null &&
                    (tagBytes = page.pageEntries.getBytes(currentTag)) != null) {
                    // Short lines read their image index from the tag style value and other lines
                    // from lineMetrics, the same way getImage does.
                    imageIndex = page.isShortLine(currentTag) ? page.getTagStyleValue(currentTag) : ((Integer) page.lineMetrics.elementAt(currentTag)).intValue();
                    int[] sizeValue = computeSize(page, key, imageIndex, width, height);
                    Long objKey = StringUtil.makeKey(tagBytes, imageIndex, sizeValue[0], sizeValue[1]);
                    table.put(objKey, objKey);
                }
            }
        }
        return table;
    }

    /**
     * Without inline sizing, the given defaults are returned. Otherwise the node's style
     * properties 42 and 43 are used when both are positive, else the size stored in the image
     * bytes. On a scaled page each value goes through scaleW and is kept at least 1.
     */
    public static int[] computeSize(HtmlPage page, byte[] key, int index, int defaultWidth, int defaultHeight) {
        int[] size;
        if (!page.hasInlineSize()) {
            size = new int[]{defaultWidth, defaultHeight};
        } else {
            int nodeIdx = LayoutNode.recordIndexOf(key);
            int width = 0;
            int height = 0;
            if (nodeIdx != -1) {
                width = LayoutNode.styleValueAt(42, nodeIdx, page, 0);
                height = LayoutNode.styleValueAt(43, nodeIdx, page, 0);
            }
            if (width <= 0 || height <= 0) {
                size = StringUtil.readImageSize((byte[]) page.capacity.elementAt(index));
            } else {
                size = new int[]{width, height};
            }
            if (page.isScaled()) {
                size[0] = Math.max(page.scaleW(size[0]), 1);
                size[1] = Math.max(page.scaleW(size[1]), 1);
            }
        }
        return size;
    }
    
    public static void resetCache() {
        ObjectCache.prune(1, null);
    }
    
    /**
     * Returns the cached image for the tag, or null. On a miss it queues a decode job, starting
     * the thread if needed, and returns null; the image appears on a later call once the thread
     * has cached it. Null is also returned for an index out of range or an empty data slot. When
     * flag is false, the given size is replaced by computeSize for the tag's node.
     */
    public static Image getImage(HtmlPage page, LayoutNode node, int index, int attr, int tagIndex, int[] size, boolean flag) {
        int imageIndex;
        Object item;
        // Attribute flag 1 marks list images named "ext:li:<n>", looked up in ResourceCache by n.
        if (StringUtil.hasFlag(attr, 1)) {
            String list;
            if (!StringUtil.isEmpty(list = StringUtil.decode((byte[]) page.contentList.elementAt(tagIndex)))
                && list.startsWith("ext:li:")) {
                return ResourceCache.getImage(StringUtil.parseInt(list.substring("ext:li:".length())));
            }
            return null;
        } else {
            imageIndex = -1;
            if ((item = page.lineMetrics.elementAt(tagIndex)) != null) {
                imageIndex = page.isShortLine(tagIndex) ? page.getTagStyleValue(tagIndex) : ((Integer) item).intValue();
            }
        }
        Image image;
        if (imageIndex < 0 || imageIndex >= page.capacity.size() || page.capacity.elementAt(imageIndex) == null) {
            return null;
        }
        if (!flag) {
            size = computeSize(page, HtmlPage.getTagAt(node, index), imageIndex, size[0], size[1]);
        }
        Object cacheKey = makeImageData(page, imageIndex, size);
        ObjectCache.getInstance();
        image = ObjectCache.getImage(cacheKey);
        try {
            if (image == null && cacheKey != null) {
                try {
                    if (instance == null) {
                        instance = new ImageLoader();
                    }
                    // Start failures are ignored, and the job is still queued.
                    if (!instance.isAlive()) {
                        instance.start();
                    }
                } catch (Exception e) {
                }
                // No notify follows, so a waiting thread picks the job up only after the next wake
                // call.
                instance.queue.addElement(new Object[]{page, node, cacheKey, new int[]{index, imageIndex}, size});
            }
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Cache key for an image slot at a target size, built by StringUtil.makeKey from the slot's
     * bytes, its index and the size.
     */
    public static Object makeImageData(HtmlPage page, int i, int[] size) {
        return StringUtil.makeKey((byte[]) page.capacity.elementAt(i), i, size[0], size[1]);
    }
    
    /**
     * Holds decoding back until the next wake(); a pass already running finishes.
     */
    public static void pause() {
        paused = true;
    }

    /**
     * Ends a pause. Notifies only when jobs are queued.
     */
    public static void wake() {
        paused = false;
        if (ImageLoader.instance != null && ImageLoader.instance.queue != null &&
            ImageLoader.instance.queue.size() > 0) {
            synchronized ((instance).lock) {
                instance.lock.notify();
            }
        }
    }
}
