/*
 * Adds an img under a parent; setSource changes the picture and returns the image for chaining.
 */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

import static zalmeno.desktop.JsUtils.escapeJs;

public class Image extends DOMElement<Image> {

    public Image(String id, DOMElement<?> parent, View view) {
        this(id, parent.getId(), view);
    }

    public Image(String id, String parentId, View view) {
        super("img", id, parentId, view);
    }

    /**
     * Sets the address of the picture; an empty source unloads it.
     */
    public Image setSource(String source) {
        // A null source throws at isEmpty before any script is queued.
        script(source.isEmpty() ? "e.removeAttribute('src');" : "e.src='" + escapeJs(source) + "';");
        return this;
    }

}
