/*
 * A plain mutable pair of widget id and provider index, read and written directly by the JSON
 * code.
 */
package yo.widget;

/**
 * A home-screen widget of the app: the system's widget id and the index of its provider in
 * WidgetProviders.names (-1 when unknown).
 */
public class WidgetInfo {
    public int widgetId;
    public int providerId;

    public WidgetInfo(int widgetId, int providerId) {
        this.widgetId = widgetId;
        this.providerId = providerId;
    }
}
