package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.View;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.SpanContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * A drop-down list. Its options open in a list placed in another container, under the box, so
 * that no scrolling area cuts them.
 *
 * @param <T> the type of the options' values
 */
public class CGComboBox<T> {

    private final View view;
    private final DivContainer comboBox;
    private final SpanContainer label;
    private final DivContainer optionList;
    private final List<T> values = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    /**
     * -1 means nothing has been chosen yet; getSelectedValue then throws
     * IndexOutOfBoundsException.
     */
    private volatile int selectedIndex = -1;
    private volatile boolean open = false;
    private Runnable changeCallback;

    /**
     * @param listParentId the id of the container the option list opens in
     */
    public CGComboBox(String id, DOMElement<?> parent, View view, String listParentId) {
        this.view = view;
        comboBox = new DivContainer(id, parent, view).addClass("cg-comboBox");
        label = new SpanContainer(id + "_label", comboBox, view).addClass("cg-comboBox-label");
        // Created inside the container with id listParentId, not inside the box, so it is not
        // removed with the box.
        optionList = new DivContainer(id + "_list", listParentId, view).addClass("cg-comboBox-list");
        optionList.setVisible(false);
        // Placed by the page at each click, before the Java side opens it.
        comboBox.addJavascriptEventListener("click", "function(){var r=this.getBoundingClientRect(),"
                + "l=document.getElementById(this.id+'_list');l.style.left=r.left+'px';l.style.top=r.bottom+'px';"
                + "l.style.minWidth=r.width+'px';}");
        // Each click toggles the list. open keeps the state on the Java side.
        comboBox.onClick(event -> showList(!open));
    }

    private void showList(boolean show) {
        open = show;
        optionList.setVisible(show);
    }

    public void addComboBoxClass(String cssClass) {
        comboBox.addClass(cssClass);
    }

    public void addOption(T value, String text, String optionId) {
        // Each option keeps its position as its index. Options are never removed, so the indexes
        // stay valid.
        int index = values.size();
        values.add(value);
        labels.add(text);
        DivContainer option = new DivContainer(optionId, optionList, view).addClass("cg-comboBox-option");
        option.setTextContent(text);
        option.onClick(event -> {
            showList(false);
            // The list closes, the option is selected, then the callback runs. A setSelected call
            // from code does not run the callback.
            setSelected(index);
            if (changeCallback != null) {
                changeCallback.run();
            }
        });
    }

    /**
     * Shows the option at this index as the chosen one, without running the change callback.
     */
    public void setSelected(int index) {
        selectedIndex = index;
        // An index outside the added options throws IndexOutOfBoundsException.
        label.setTextContent(labels.get(index));
    }

    public T getSelectedValue() {
        return values.get(selectedIndex);
    }

    public void onChange(Runnable callback) {
        // Only one callback is kept; a new one replaces the old.
        changeCallback = callback;
    }

    public void remove() {
        comboBox.remove();
        // The option list lives in another container, so it is removed on its own.
        optionList.remove();
    }

}
