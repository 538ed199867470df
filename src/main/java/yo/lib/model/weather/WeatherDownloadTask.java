/*
 * Builds the weather URL for one request and downloads its JSON. A server-reported error inside a
 * successful response becomes a task error.
 */
package yo.lib.model.weather;

import android.net.Uri;

import rs.lib.RsError;
import rs.lib.json.JsonDownloadTask;
import yo.lib.model.server.YoServer;

/**
 * Downloads the weather JSON of a request: "<server>/weather/<requestId>?location=<id>&<params>".
 * A server-side error in the JSON ends the task with that error.
 */
public class WeatherDownloadTask extends JsonDownloadTask {
    private final WeatherRequest myRequest;

    public WeatherDownloadTask(WeatherRequest request) {
        super(formatUrl(request));
        myRequest = request;
    }

    private static String formatUrl(WeatherRequest request) {
        // Requires YoServer.instantiate to have run, since geti() returns null before it.
        YoServer server = YoServer.geti();
        StringBuilder b = new StringBuilder(server.getServerUrl());
        b.append("/weather/").append(request.requestId).append("?location=").append(Uri.encode(request.locationId));
        b.append('&').append(server.getParams().toQueryString());
        // Only "current" and "forecast" requests can carry a provider; other kinds get no provider
        // parameter.
        String providerId = WeatherManager.geti().getProviderId(request.requestId);
        if (providerId != null) b.append("&provider=").append(Uri.encode(providerId));
        return b.toString();
    }

    @Override
    protected void finish() {
        // The JSON is checked only when the download itself succeeded; a transport error passes
        // through unchanged to super.finish.
        RsError error = getError() == null ? findServerSideError(getJson()) : null;
        if (error != null) errorFinish(error);
        else super.finish();
    }

    public WeatherRequest getRequest() {
        return myRequest;
    }
}
