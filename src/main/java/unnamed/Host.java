package unnamed;

/**
 * The program that runs the browser (the MIDlet): navigate() builds the browser on the first call
 * and brings back the right screen on later calls; onIdle() is called before the browser hands a
 * request to the platform.
 */
public interface Host {

    void navigate();

    void onIdle();
}
