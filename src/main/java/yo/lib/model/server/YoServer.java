/*
 * Holds one process-wide server configuration, replaced whole by instantiate(). It builds location
 * request URLs from the chosen base URL and the shared params.
 */
package yo.lib.model.server;

import rs.lib.Params;

/**
 * The app's server: its URLs and the params sent with every request. Params are read each time a
 * URL is built, so values put later (the client id) are sent too.
 */
public class YoServer {
    private static YoServer instance;

    public int version = 1;
    /**
     * When null, location requests fall back to the main server URL.
     */
    public String locationServerUrl;
    private String myServerUrl;
    private final Params myParams = new Params();

    private YoServer(String serverUrl) {
        myServerUrl = serverUrl;
    }

    public static void instantiate(String baseUrl) {
        // Each call replaces the instance, dropping the params and the location server URL set on
        // the old one.
        instance = new YoServer(baseUrl);
    }

    /**
     * @return null before instantiate()
     */
    public static YoServer geti() {
        return instance;
    }

    public String getServerUrl() {
        return myServerUrl;
    }

    /**
     * Points both the server and the location server at url (the server setting).
     */
    public void setServerUrl(String url) {
        myServerUrl = url;
        locationServerUrl = url;
    }

    public Params getParams() {
        return myParams;
    }

    /**
     * @return a new "<location server>/location?<params>"; callers append "&name=value"
     */
    public StringBuilder formatBaseUrlForWorldRequest() {
        // Example: with base S and params a=1, the builder holds "S/location?a=1".
        StringBuilder b = new StringBuilder(locationServerUrl != null ? locationServerUrl : myServerUrl);
        return b.append("/location?").append(myParams.toQueryString());
    }
}
