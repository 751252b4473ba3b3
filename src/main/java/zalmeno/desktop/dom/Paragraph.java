/*
 * Adds a p under a parent. It can be filled at once with an HTMLBlock's HTML, which is queued
 * after the creation script.
 */
package zalmeno.desktop.dom;

import zalmeno.desktop.View;

public class Paragraph extends DOMElement<Paragraph> {

    public Paragraph(String id, DOMElement<?> parent, View view) {
        super("p", id, parent.getId(), view);
    }

    public Paragraph(String id, DOMElement<?> parent, View view, HTMLBlock content) {
        this(id, parent, view);
        setInnerHTML(content.getHtml());
    }

}
