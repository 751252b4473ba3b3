package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A radio button with its label. The checked button of each group is kept in Java.
 */
public class CGRadioButton extends DOMElement<CGRadioButton> {

    /**
     * Static and keyed by group name alone, so buttons with the same group name anywhere in the
     * program share one entry.
     */
    private static final Map<String, CGRadioButton> checkedByGroup = new ConcurrentHashMap<>();

    private final String group;
    private final List<Runnable> changeCallbacks = new CopyOnWriteArrayList<>();

    public CGRadioButton(String id, DOMElement<?> parent, View view, String label, String group) {
        super("label", id, parent.getId(), view);
        this.group = group;
        addClass("cg-radioButton");
        // The shared name attribute lets the browser uncheck the other inputs of the group. The
        // label goes in as HTML.
        setInnerHTML("<input type=\"radio\" id=\"" + id + "_input\" name=\"" + group + "\"><span>" + label + "</span>");
        // The change event of the radio input bubbles up to the label.
        on("change", event -> check(true));
    }

    /**
     * Checks this button, unchecking the others of its group.
     *
     * @param fireChange whether the change callbacks run
     */
    public void check(boolean fireChange) {
        // The Java state changes first; the script then checks the input in the page.
        checkedByGroup.put(group, this);
        script("e.querySelector('input').checked=true;");
        if (fireChange) {
            for (Runnable callback : changeCallbacks) {
                callback.run();
            }
        }
    }

    public boolean isChecked() {
        // Compares identity, so only the instance last checked counts as checked.
        return checkedByGroup.get(group) == this;
    }

    public void onChange(Runnable callback) {
        changeCallbacks.add(callback);
    }

    @Override
    public void remove() {
        // Two-argument remove clears the group only when this button is the one checked there.
        checkedByGroup.remove(group, this);
        super.remove();
    }

}
