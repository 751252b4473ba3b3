/*
 * Adds a span as the last child of a parent, given either as an element or by its id.
 */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class SpanContainer extends DOMElement<SpanContainer> {

    public SpanContainer(String id, DOMElement<?> parent, View view) {
        this(id, parent.getId(), view);
    }

    public SpanContainer(String id, String parentId, View view) {
        super("span", id, parentId, view);
    }

}
