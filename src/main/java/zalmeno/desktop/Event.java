package zalmeno.desktop;

/**
 * A DOM event sent by the page: the element, the event type, the element's value at that moment
 * and the key code of keyboard events.
 */
public class Event {

    /**
     * View builds events with an empty string, never null, for a value the page did not send.
     */
    private final String id;
    private final String type;
    private final String value;
    private final String keyCode;

    public Event(String id, String type, String value, String keyCode) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.keyCode = keyCode;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    /**
     * Empty unless the page sent a keyCode, as for keyboard events.
     */
    public String getKeyCode() {
        return keyCode;
    }

}
