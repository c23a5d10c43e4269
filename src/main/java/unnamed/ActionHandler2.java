package unnamed;

/**
 * Receives widget events: the widget (a ButtonGroup or a subclass) and the event code. Returns
 * true when the event was handled.
 */
public interface ActionHandler2 {

    boolean handleAction(ButtonGroup src, int event);
}
