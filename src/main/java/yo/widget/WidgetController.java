/*
 * A per-widget controller that can be marked started and that copies the shared WidgetStore to and
 * from JSON. The icon set is stored as a string and the widgets as an array of id and providerId
 * objects.
 */
package yo.widget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsDebug;

/**
 * Controls the app's widgets. The host model's instance moves the store's widget list from and to
 * the options "widgets" node; WidgetManager creates one started instance per bound widget.
 */
public class WidgetController {
    private final WidgetStore store;
    private final int widgetId;
    /**
     * Volatile, so a start on one thread is seen by isStarted on another.
     */
    private volatile boolean started;

    public WidgetController(WidgetStore store, int widgetId) {
        this.store = store;
        this.widgetId = widgetId;
    }

    public void start() {
        started = true;
        RsDebug.log("WidgetController.start(), widgetId=" + widgetId);
    }

    public boolean isStarted() {
        return started;
    }

    public void readJson(JSONObject json) throws JSONException {
        // The list is cleared first. A missing widget array therefore leaves no widgets, and a bad
        // entry leaves only those read before it.
        store.getWidgets().clear();
        store.iconSet = json.optString("iconSet", store.iconSet);
        JSONArray array = json.optJSONArray("widget");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // providerId defaults to -1 when absent, while a missing id throws JSONException.
            store.getWidgets().add(new WidgetInfo(item.getInt("id"), item.optInt("providerId", -1)));
        }
    }

    public void writeJson(JSONObject json) throws JSONException {
        json.put("iconSet", store.iconSet);
        JSONArray array = new JSONArray();
        for (WidgetInfo info : store.getWidgets()) {
            JSONObject item = new JSONObject();
            item.put("id", info.widgetId);
            item.put("providerId", info.providerId);
            array.put(item);
        }
        json.put("widget", array);
    }
}
