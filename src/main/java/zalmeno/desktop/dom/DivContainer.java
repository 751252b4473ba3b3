/*
 * Adds a div as the last child of a parent, given either as an element or by its id.
 */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class DivContainer extends DOMElement<DivContainer> {

    public DivContainer(String id, DOMElement<?> parent, View view) {
        this(id, parent.getId(), view);
    }

    public DivContainer(String id, String parentId, View view) {
        super("div", id, parentId, view);
    }

}
