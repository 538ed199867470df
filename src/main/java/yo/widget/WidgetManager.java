/*
 * A registry of widget controllers by system widget id, guarded by the manager's lock. Each new
 * controller shares the host model's widget store.
 */
package yo.widget;

import android.content.Context;
import android.util.SparseArray;

import yo.host.Host;

/**
 * Keeps one controller per bound widget. Controllers are created on the handler thread.
 */
public class WidgetManager {
    private final Host host;
    private final SparseArray<WidgetController> controllers = new SparseArray<>();

    public WidgetManager(Host host) {
        this.host = host;
    }

    public synchronized WidgetController getController(int widgetId) {
        return controllers.get(widgetId);
    }

    /**
     * Null for an unknown provider.
     */
    public synchronized WidgetController createController(Context context, int providerId, int widgetId) {
        // With three names, providerId 3 or -1 gets null and nothing is registered.
        if (providerId < 0 || providerId >= WidgetProviders.names.length) return null;
        WidgetController controller = new WidgetController(host.getModel().getWidgetStore(), widgetId);
        // Replaces any controller already held for this widget id; the new one is not started
        // here.
        controllers.put(widgetId, controller);
        return controller;
    }
}
