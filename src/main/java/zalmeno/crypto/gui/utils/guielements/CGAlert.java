/*
 * Builds an alert in one go: the Builder gathers id, texts, parent, type, a primary button and a
 * close listener, and build creates the elements under the parent. Element ids come from the alert
 * id (for id a: a_title, a_close, a_body, a_primaryButton), so two alerts shown together need
 * different ids. Nothing is kept after build; the click handlers hold the container and remove it.
 */
package zalmeno.crypto.gui.utils.guielements;

import zalmeno.desktop.Listener;
import zalmeno.desktop.View;
import zalmeno.desktop.dom.Button;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.dom.Paragraph;

import java.util.Locale;

/**
 * A message box shown inside a container: title, text, a close button and one main button.
 */
public class CGAlert {

    public enum AlertType {
        ERROR
    }

    /**
     * A button of the alert.
     */
    public static class CGAlertButton {

        /**
         * Read straight by Builder.build, which can reach these private fields because both
         * classes are nested in CGAlert.
         */
        private final String text;
        private final boolean closeAlert;
        private final Listener listener;

        /**
         * @param closeAlert whether a click removes the alert before the listener runs
         */
        public CGAlertButton(String text, boolean closeAlert, Listener listener) {
            this.text = text;
            this.closeAlert = closeAlert;
            this.listener = listener;
        }

    }

    private CGAlert() {
    }

    public static Builder builder(View view) {
        return new Builder(view);
    }

    public static class Builder {

        private final View view;
        private String alertId;
        private String title;
        private String bodyText;
        private DOMElement<?> parent;
        private CGAlertButton primaryButton;
        private Listener onClose;
        private AlertType type;

        private Builder(View view) {
            this.view = view;
        }

        public Builder setAlertId(String alertId) {
            this.alertId = alertId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setBodyText(String bodyText) {
            this.bodyText = bodyText;
            return this;
        }

        public Builder setParent(DOMElement<?> parent) {
            this.parent = parent;
            return this;
        }

        public Builder setPrimaryButton(CGAlertButton primaryButton) {
            this.primaryButton = primaryButton;
            return this;
        }

        public Builder setOnClose(Listener onClose) {
            this.onClose = onClose;
            return this;
        }

        public Builder setType(AlertType type) {
            this.type = type;
            return this;
        }

        public void build() {
            // type must be set, as type.name() is called on it. The CSS class follows the type:
            // ERROR gives cg-alert-error.
            DivContainer alert = new DivContainer(alertId, parent, view).addClass("cg-alert")
                    .addClass("cg-alert-" + type.name().toLowerCase(Locale.ROOT));
            Paragraph titleParagraph = new Paragraph(alertId + "_title", alert, view, () -> title);
            titleParagraph.addClass("cg-alert-title");
            Button closeButton = new Button(alertId + "_close", alert, view, () -> "&times;").addClass("cg-alert-close");
            // The alert is removed before onClose runs; onClose must be set, or the click throws
            // after the removal.
            closeButton.onClick(event -> {
                alert.remove();
                onClose.handle(event);
            });
            new Paragraph(alertId + "_body", alert, view, () -> bodyText).addClass("cg-alert-body");
            Button button = new Button(alertId + "_primaryButton", alert, view, () -> primaryButton.text).addClass("cg-button");
            button.onClick(event -> {
                // closeAlert decides only the removal; the listener runs in both cases, after the
                // removal when there is one.
                if (primaryButton.closeAlert) {
                    alert.remove();
                }
                primaryButton.listener.handle(event);
            });
        }

    }

}
