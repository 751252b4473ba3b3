package zalmeno.desktop.dom;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

import static zalmeno.desktop.JsUtils.escapeJs;

/**
 * A text field. Its text is mirrored in Java: the page sends the value with each input event.
 */
public class TextInput extends DOMElement<TextInput> {

    /**
     * Written on the view's event thread and read from others, so volatile.
     */
    private volatile String text = "";

    public TextInput(String id, DOMElement<?> parent, View view) {
        super("input", id, parent.getId(), view);
        setAttribute("type", "text");
        // The mirror follows only input events. Setting value from script fires none, so setText
        // updates it itself.
        on("input", event -> text = ((Event) event).getValue());
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        script("e.value='" + escapeJs(text) + "';");
    }

    public void onChange(Listener listener) {
        on("change", listener);
    }

    public void onKeyUp(Listener listener) {
        on("keyup", listener);
    }

}
