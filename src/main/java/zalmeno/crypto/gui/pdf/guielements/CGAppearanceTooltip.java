/*
 * Builds a tooltip div through a DivContainer. The div starts with a hide class, holds the given
 * HTML and ends with an empty i element whose id is the element id plus "_i". Both constructors
 * and setContent produce the same markup, so changing the content keeps that trailing element.
 */
package zalmeno.crypto.gui.pdf.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.HTMLBlock;

public class CGAppearanceTooltip {
    private final String elementId;

    private final DivContainer container;

    public CGAppearanceTooltip(String elementId, String toolTip, View view, HTMLBlock message) {
        this.elementId = elementId;
        container = new DivContainer(elementId, toolTip, view);
        container.addClass("cg-appearance-topTooltip");
        container.addClass("cg-appearance-topTooltip-hide");
        container.setInnerHTML(message.getHtml());
        // The i element is appended after the inner HTML is set, because setInnerHTML replaces
        // everything inside the div.
        container.appendInnerHTML("<i id=\"" + elementId + "_i\"></i>");
    }

    public CGAppearanceTooltip(String elementId, DOMElement div, View view, HTMLBlock message) {
        this.elementId = elementId;
        container = new DivContainer(elementId, div, view);
        container.addClass("cg-appearance-topTooltip");
        container.addClass("cg-appearance-topTooltip-hide");
        container.setInnerHTML(message.getHtml());
        container.appendInnerHTML("<i id=\"" + elementId + "_i\"></i>");
    }

    public CGAppearanceTooltip setContent(HTMLBlock message) {
        container.setInnerHTML(message.getHtml());
        // The i element has to be re-appended here, since setInnerHTML just dropped it. Callers
        // can chain further calls because this method returns the tooltip.
        container.appendInnerHTML("<i id=\"" + elementId + "_i\"></i>");
        return this;
    }

    public void addClass(String elementClass) {
        container.addClass(elementClass);
    }

    public String getId() {
        return elementId;
    }
}
