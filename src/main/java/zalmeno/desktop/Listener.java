package zalmeno.desktop;

/**
 * Receives what an element or a panel hands on: an {@link Event} for DOM events, a plain value
 * (such as a file path) elsewhere.
 */
@FunctionalInterface
public interface Listener {

    /**
     * The value is an Event for DOM listeners, otherwise whatever the caller hands on.
     */
    void handle(Object value);

}
