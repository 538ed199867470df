/*
 * Singleton that starts one WeatherTask per request and relays each task's finish to
 * onWeatherTaskFinish on the main thread. It holds the weather cache that the tasks write into. It
 * also keeps the current and forecast provider ids that WeatherDownloadTask reads when building
 * URLs.
 */
package yo.lib.model.weather;

import org.json.JSONObject;

import rs.lib.AppRuntime;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;

import yo.lib.model.weather.cache.WeatherCache;

/**
 * Runs weather requests and dispatches each finished WeatherTask on onWeatherTaskFinish, on the
 * main thread. Holds the weather provider ids sent with the requests.
 */
public class WeatherManager {
    private static WeatherManager instance;

    public final Signal onWeatherTaskFinish = new Signal();
    private final WeatherCache myCache = new WeatherCache();
    private String myCurrentProviderId;
    private String myForecastProviderId;

    public static synchronized WeatherManager geti() {
        if (instance == null) instance = new WeatherManager();
        return instance;
    }

    public WeatherCache getCache() {
        return myCache;
    }

    /**
     * Reads the options "weather" section; a missing id keeps the current value.
     */
    public void readJson(JSONObject json) {
        String current = JsonUtil.getString(json, "currentProviderId");
        if (current != null) myCurrentProviderId = current;
        String forecast = JsonUtil.getString(json, "forecastProviderId");
        if (forecast != null) myForecastProviderId = forecast;
    }

    public void setCurrentProviderId(String id) {
        myCurrentProviderId = id;
    }

    public void setForecastProviderId(String id) {
        myForecastProviderId = id;
    }

    /**
     * @return the provider id for "current" or "forecast", null for none
     */
    public String getProviderId(String requestId) {
        // Example: getProviderId("forecast") returns the forecast id, while any other request id,
        // null included, gets null.
        if ("current".equals(requestId)) return myCurrentProviderId;
        if ("forecast".equals(requestId)) return myForecastProviderId;
        return null;
    }

    public WeatherTask requestWeather(WeatherRequest request) {
        final WeatherTask task = new WeatherTask(request);
        // The listener is added before start(), so a task that finishes at once is still relayed;
        // off the main thread the event is posted, on it the event is dispatched at once.
        task.onFinishSignal.add((Event e) -> {
            if (AppRuntime.get().mainThreadController.getThread() == Thread.currentThread()) {
                onWeatherTaskFinish.dispatch(e);
            } else {
                AppRuntime.get().mainThreadController.post(() -> onWeatherTaskFinish.dispatch(e));
            }
        });
        task.start();
        // The started task is returned so callers can read its request or its download later.
        return task;
    }
}
