package zalmeno.desktop.dom;

import zalmeno.desktop.View;

/**
 * The label variant writes the HTML into the button right after creating it.
 */
public class Button extends DOMElement<Button> {

    public Button(String id, String parentId, View view) {
        super("button", id, parentId, view);
    }

    public Button(String id, DOMElement<?> parent, View view, HTMLBlock label) {
        this(id, parent.getId(), view);
        setInnerHTML(label.getHtml());
    }

    /**
     * Binds a button already in the page, such as one written by innerHTML.
     *
     * @param create false: the button is not added to the page
     */
    public Button(String id, View view, boolean create) {
        // Binds by id only: no script is sent, and the listeners stored for the id are cleared.
        super(id, view);
    }

}
