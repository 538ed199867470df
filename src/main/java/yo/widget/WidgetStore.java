/*
 * The in-memory widget list and icon set, shared by the widget controllers. save asks the options
 * to invalidate on the main thread.
 */
package yo.widget;

import java.util.ArrayList;

import rs.lib.AppRuntime;

import yo.host.model.options.Options;

/**
 * The app's widgets, persisted in the options "widgets" node.
 */
public class WidgetStore {
    private final ArrayList<WidgetInfo> widgets = new ArrayList<>();
    /**
     * Package-private so WidgetController can set it from JSON; defaults to color.
     */
    String iconSet = "color";

    public ArrayList<WidgetInfo> getWidgets() {
        return widgets;
    }

    /**
     * The icon set of the widgets.
     */
    public String getIconSet() {
        return iconSet;
    }

    public void remove(int widgetId) {
        // Walks backward so a removal never shifts an unvisited item: [5, 7, 5] with remove(5)
        // becomes [7].
        for (int i = widgets.size() - 1; i >= 0; i--) {
            if (widgets.get(i).widgetId == widgetId) widgets.remove(i);
        }
    }

    /**
     * Saves the store with the options, which are written on the main thread.
     */
    public void save() {
        // Posted, so save returns before the options are invalidated.
        AppRuntime.get().mainThreadController.post(new Runnable() {
            public void run() {
                Options.getInstance().invalidate();
            }
        });
    }
}
