package zalmeno.desktop.dom;

import zalmeno.desktop.Event;
import zalmeno.desktop.Listener;
import zalmeno.desktop.View;

import static zalmeno.desktop.JsUtils.escapeJs;

/**
 * An element of the page, reached by its id. Creating one adds it to the page; every change is
 * sent as a script through the {@link View}. Listeners get an {@link Event}.
 *
 * @param <T> the concrete type, returned by the chained calls
 */
public abstract class DOMElement<T extends DOMElement<T>> {

    protected final String id;
    protected final View view;

    /**
     * Creates an element with the given tag as the last child of the element parentId.
     */
    protected DOMElement(String tag, String id, String parentId, View view) {
        // Clears old listeners for the id first, then sends the create script.
        this(id, view);
        // The tag is written into the script as given. Id and parent id are escaped.
        view.execute("(function(p){var e=document.createElement('" + tag + "');e.id='" + escapeJs(id)
                + "';p.appendChild(e);})(document.getElementById('" + escapeJs(parentId) + "'));");
    }

    /**
     * Binds an element already in the page.
     */
    protected DOMElement(String id, View view) {
        this.id = id;
        this.view = view;
        // A new element with a reused id must not get the old element's listeners.
        view.clearListeners(id);
    }

    @SuppressWarnings("unchecked")
    private T self() {
        // Holds when each subclass passes itself as T.
        return (T) this;
    }

    public String getId() {
        return id;
    }

    /**
     * Runs a script with the element as {@code e}; nothing happens when it is not in the page.
     */
    protected void script(String body) {
        // Scripts for an id that is not in the page are dropped without error.
        script(id, view, body);
    }

    private static void script(String id, View view, String body) {
        view.execute("(function(e){if(e){" + body + "}})(document.getElementById('" + escapeJs(id) + "'));");
    }

    public void setVisible(boolean visible) {
        // An empty display value falls back to the stylesheet's display.
        script("e.style.display='" + (visible ? "" : "none") + "';");
    }

    public void remove() {
        remove(id, view);
    }

    public T addClass(String cssClass) {
        addClass(id, cssClass, view);
        return self();
    }

    public T removeClass(String cssClass) {
        removeClass(id, cssClass, view);
        return self();
    }

    public T setStyle(String property, String value) {
        setStyle(id, property, value, view);
        return self();
    }

    public void setInnerHTML(String html) {
        script("e.innerHTML='" + escapeJs(html) + "';");
    }

    public void appendInnerHTML(String html) {
        script("e.insertAdjacentHTML('beforeend','" + escapeJs(html) + "');");
    }

    public void setTextContent(String text) {
        script("e.textContent='" + escapeJs(text) + "';");
    }

    public void setAttribute(String name, String value) {
        script("e.setAttribute('" + escapeJs(name) + "','" + escapeJs(value) + "');");
    }

    public void focus() {
        script("e.focus();");
    }

    public void setDisable(boolean disable) {
        script("e.disabled=" + disable + ";");
    }

    public void onClick(Listener listener) {
        on("click", listener);
    }

    /**
     * Listens to a key going down, so Esc and Enter both arrive.
     */
    public void onKeyPress(Listener listener) {
        on("keydown", listener);
    }

    /**
     * Sends the page's events of this type to the listener, with the element's value and the key
     * code. The page listens once per element and type, however many listeners there are.
     */
    protected void on(String type, Listener listener) {
        view.addListener(id, type, listener);
        // The zd_<type> mark keeps a second on() from adding a second page listener. Java already
        // fans out to every listener.
        script("if(!e['zd_" + type + "']){e['zd_" + type + "']=1;e.addEventListener('" + type
                + "',function(v){zdEvent(e.id,'" + type + "',e.value===undefined?'':String(e.value),"
                + "v.keyCode?String(v.keyCode):'');});}");
    }

    /**
     * Adds a script listener: a function name or a function expression.
     */
    public T addJavascriptEventListener(String event, String function) {
        addJavascriptEventListener(id, view, event, function);
        return self();
    }

    public static void addJavascriptEventListener(String id, View view, String event, String function) {
        // The function text goes in unescaped, so it must be valid script.
        script(id, view, "e.addEventListener('" + escapeJs(event) + "'," + function + ");");
    }

    public static void setStyle(String id, String property, String value, View view) {
        script(id, view, "e.style.setProperty('" + escapeJs(property) + "','" + escapeJs(value) + "');");
    }

    public static void addClass(String id, String cssClass, View view) {
        script(id, view, "e.classList.add('" + escapeJs(cssClass) + "');");
    }

    public static void removeClass(String id, String cssClass, View view) {
        script(id, view, "e.classList.remove('" + escapeJs(cssClass) + "');");
    }

    public static void remove(String id, View view) {
        script(id, view, "e.remove();");
    }

}
