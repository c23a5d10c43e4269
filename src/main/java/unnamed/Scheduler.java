package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Delayed tasks on one timer thread. A task is an Object[] made by createTask: {Byte kind,
 * Object[] args}. Kind 0 shows the next frame of an animated image, args {HtmlPage, LayoutNode,
 * Integer child index}; painting the image schedules it again, so an image animates while it is
 * painted. Kind 1 is one step of the key-scroll acceleration of BrowserScreen2; it repeats with
 * the same delay until the scroll step has reached its maximum. reset() drops every pending task.
 */
public final class Scheduler {

    private static Scheduler instance = null;

    private final Timer timer = new Timer();
    /** Pending tasks; each is {Byte kind, Object[] args, TimerTask, Long delay}. */
    private final Vector pending = new Vector();

    private Scheduler() {
    }

    public static Scheduler getInstance() {
        if (instance == null) {
            instance = new Scheduler();
        }
        return instance;
    }

    public static Object[] createTask(byte kind, Object[] args) {
        return new Object[]{new Byte(kind), args, null, null};
    }

    public final synchronized void schedule(final Object[] task, long delay) {
        task[2] = new TimerTask() {
            public void run() {
                fire(task);
            }
        };
        task[3] = new Long(delay);
        this.pending.addElement(task);
        this.timer.schedule((TimerTask) task[2], delay);
    }

    /** True while an animation task for child index of node is waiting. */
    public final synchronized boolean isScheduled(Object node, int index) {
        for (int i = this.pending.size() - 1; i >= 0; i--) {
            Object[] task = (Object[]) this.pending.elementAt(i);
            Object[] args = (Object[]) task[1];
            if (((Byte) task[0]).byteValue() == 0 && args[1] == node && ((Integer) args[2]).intValue() == index) {
                return true;
            }
        }
        return false;
    }

    public final synchronized void reset() {
        for (int i = this.pending.size() - 1; i >= 0; i--) {
            ((TimerTask) ((Object[]) this.pending.elementAt(i))[2]).cancel();
        }
        this.pending.removeAllElements();
    }

    private void fire(Object[] task) {
        synchronized (this) {
            // A task cancelled by reset after its timer went off is not run.
            if (!this.pending.removeElement(task)) {
                return;
            }
        }
        try {
            BrowserScreen2 screen = BrowserScreen2.getInstance();
            switch (((Byte) task[0]).byteValue()) {
                case 0: {
                    Object[] args = (Object[]) task[1];
                    HtmlPage page = (HtmlPage) args[0];
                    byte[] rec = (byte[]) ((LayoutNode) args[1]).children[((Integer) args[2]).intValue()];
                    int imageId = LayoutNode.readRef(rec, rec[0] == 3 ? HtmlPage.EMPTY_KEY : HtmlPage.FORM_KEY, 0);
                    page.advanceCursor(imageId);
                    screen.markDirty(2359418);
                    break;
                }
                case 1:
                    screen.advanceScroll();
                    if (screen.isScrollAnimating()) {
                        schedule(task, ((Long) task[3]).longValue());
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }
}
