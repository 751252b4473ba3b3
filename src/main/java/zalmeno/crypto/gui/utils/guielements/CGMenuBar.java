/*
 * Builds a title bar inside a given parent: the builder stores title, parent, view and exit
 * listener, and build adds a bar with the title text and an exit button wired to that listener.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.SpanContainer;

/**
 * The title bar of a panel.
 */
public class CGMenuBar {

    private CGMenuBar() {
    }

    /**
     * The minimal bar: its title and an exit button.
     */
    public static MinimalBuilder getMinimalMenuBarBuilder() {
        return new MinimalBuilder();
    }

    public static class MinimalBuilder {

        /**
         * Starts empty, so a bar built without setAppTitle shows no title text.
         */
        private String appTitle = "";
        private DOMElement<?> parent;
        private View view;
        private Listener onExitClick;

        public MinimalBuilder setAppTitle(String appTitle) {
            this.appTitle = appTitle;
            return this;
        }

        /**
         * The minimal bar has no maximise button, whatever is asked.
         */
        public MinimalBuilder setIsMaximizable(boolean maximizable) {
            return this;
        }

        /**
         * The minimal bar has no minimise button, whatever is asked.
         */
        public MinimalBuilder setIsMinimizable(boolean minimizable) {
            return this;
        }

        public MinimalBuilder setParent(DOMElement<?> parent) {
            this.parent = parent;
            return this;
        }

        public MinimalBuilder setView(View view) {
            this.view = view;
            return this;
        }

        public MinimalBuilder setOnExitClick(Listener onExitClick) {
            this.onExitClick = onExitClick;
            return this;
        }

        public void build() {
            // Ids come from the parent's id: parent p gives p_menuBar, p_menuBar_title and
            // p_menuBar_exit, so one parent can hold one bar. parent must be set before build.
            String id = parent.getId() + "_menuBar";
            DivContainer bar = new DivContainer(id, parent, view).addClass("cg-menuBar");
            new SpanContainer(id + "_title", bar, view).addClass("cg-menuBar-title").setTextContent(appTitle);
            Button exitButton = new Button(id + "_exit", bar, view, () -> "&times;").addClass("cg-menuBar-exit");
            // The listener is passed on as is; what the exit does is left wholly to the caller.
            exitButton.onClick(onExitClick);
        }

    }

}
