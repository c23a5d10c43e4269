package unnamed;

/**
 * Switch for the search service that is offered only over WiFi. BrowserScreen2 turns it on when
 * the device supports it, the WiFi-only setting is on, the current tab is idle and the locale is
 * written left to right.
 */
public final class SearchService {

    private static SearchService instance = null;

    /** Whether the service may be used now. */
    private boolean enabled = false;

    private SearchService() {
    }

    public static SearchService getInstance() {
        if (instance == null) {
            instance = new SearchService();
        }
        return instance;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
