package zalmeno.desktop;

import zalmeno.desktop.annotation.JSFunction;

import java.lang.reflect.Method;

import org.eclipse.swt.browser.BrowserFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the {@link JSFunction} methods of a subclass to the page: each becomes a global script
 * function of the same name. JS numbers arrive as doubles and booleans as booleans; the method
 * runs on the view's event thread.
 */
public abstract class InternalController {

    private static final Logger logger = LoggerFactory.getLogger(InternalController.class);

    protected final BaseController controller;
    protected final View view;

    public InternalController(BaseController controller, View view) {
        this.controller = controller;
        this.view = view;
        // The controller keeps this binding in its list before the page can call it.
        controller.internalControllers.add(this);
        view.sync(() -> {
            for (Method method : getClass().getMethods()) {
                if (method.isAnnotationPresent(JSFunction.class)) {
                    new BrowserFunction(view.browser, method.getName()) {
                        @Override
                        public Object function(Object[] args) {
                            // The page is answered with null at once. The method runs later on the
                            // event thread, so a return value never reaches the script.
                            view.run(() -> invoke(method, args));
                            return null;
                        }
                    };
                }
            }
        });
    }

    private void invoke(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // A script that passes fewer arguments leaves the rest null. For a primitive parameter
            // the call then fails and is logged.
            Object arg = i < args.length ? args[i] : null;
            // Any non-null value bound for a String parameter is turned to text, so a number 3
            // arrives as "3.0".
            values[i] = types[i] == String.class && arg != null ? String.valueOf(arg) : arg;
        }
        try {
            method.invoke(this, values);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            // The cause is logged when the method itself threw, rather than the reflection
            // wrapper.
            logger.error("Call of " + method.getName() + " failed", e.getCause() != null ? e.getCause() : e);
        }
    }

}
