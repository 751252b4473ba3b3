package zalmeno.desktop.dom;

/**
 * Supplies a piece of HTML, read when the element is written.
 */
@FunctionalInterface
public interface HTMLBlock {

    String getHtml();

}
