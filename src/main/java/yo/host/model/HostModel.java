/*
 * Holds the app-wide static build values (edition, store, ad switch, languages, server labels).
 * Each instance holds the sub-models created with it: favorite landscapes, location manager,
 * widget store and controller, settings, and an ads model that shares those settings. Location
 * queries go through the location manager, which resolves aliases before the info collection is
 * read.
 */
package yo.host.model;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import android.appwidget.AppWidgetManager;

import yo.host.Host;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.widget.WidgetController;
import yo.widget.WidgetStore;

/**
 * The host's model. It is created before the options load and holds every sub-model the options
 * read and write.
 */
public class HostModel {
    public enum Edition { FREE, UNLIMITED }

    public enum Store { PLAY_STORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI }

    public static Edition edition;
    public static boolean alternativeStore;
    /**
     * Read by AdsModel; when true, ads stay off whatever the settings say.
     */
    public static boolean noAds;
    /**
     * Languages with a translation asset lang/<code>.js.
     */
    public static String[] languages = {"en", "de"};
    public static String clientName = "android";
    // server host labels, used as "http://" + label + ".server.example"
    public static String primaryServer = "app";
    public static String secondaryServer = "app2";
    public static String tertiaryServer = "app3";
    public static String quaternaryServer = "app4";
    public static String betaServer = "beta";
    public static String primaryLocationServer = "location";
    public static String secondaryLocationServer = "location2";
    public static String betaLocationServer = "betalocation";

    /**
     * A public flag that callers read and write; the model itself never sets it.
     */
    public boolean isHomeKnown;

    private final FavoriteLandscapes favoriteLandscapes = new FavoriteLandscapes();
    private final LocationManager locationManager = new LocationManager();
    private final WidgetStore widgetStore = new WidgetStore();
    /**
     * Built on the same widgetStore instance that getWidgetStore() returns, so both work on one
     * list.
     */
    private final WidgetController widgetController = new WidgetController(widgetStore, AppWidgetManager.INVALID_APPWIDGET_ID);
    private final HostSettings settings = new HostSettings();
    /**
     * Shares the settings instance above, so the ads check always reads the current settings.
     */
    private final AdsModel adsModel = new AdsModel(settings);
    // the native landscapes of the demo locations
    private final HashSet<String> demoLandscapes = new HashSet<>(Arrays.asList(
            "com.yowindow.town", "com.yowindow.valley", "com.yowindow.oriental", "com.yowindow.seaside"));

    public HostModel(Host host) {
    }

    /**
     * Test builds and beta builds report to the test analytics property.
     */
    public static boolean useTestAnalytics() {
        // A release build for any store other than BETA gives false. Store BETA, or release=false,
        // gives true whatever the other value is.
        return HostConfig.store == Store.BETA || !HostConfig.release;
    }

    public FavoriteLandscapes getFavoriteLandscapes() {
        return favoriteLandscapes;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public HostSettings getSettings() {
        return settings;
    }

    public WidgetStore getWidgetStore() {
        return widgetStore;
    }

    /**
     * The controller that moves the widget list from and to the options "widgets" node.
     */
    public WidgetController getWidgetController() {
        return widgetController;
    }

    public AdsModel getAdsModel() {
        return adsModel;
    }

    /**
     * The landscape chosen for the location (aliases such as the home id allowed), or null. The
     * home alias's own landscape comes before the home location's.
     */
    public String getLandscapeIdForLocation(String locationId) {
        // Only the home alias can have a landscape of its own. When it is unset, the home alias is
        // resolved and the home location's landscape is used, as for any other id.
        if (Location.ID_HOME.equals(locationId) && locationManager.getHomeLandscapeId() != null) return locationManager.getHomeLandscapeId();
        LocationInfo info = LocationInfoCollection.geti().get(locationManager.resolveId(locationId));
        // Unknown ids, and locations without a chosen landscape, yield null.
        return info != null ? info.getLandscapeId() : null;
    }

    public Collection<String> getDemoLandscapes() {
        return demoLandscapes;
    }

    /**
     * The normalized ids of the locations the model uses; a fresh set.
     */
    public HashSet<String> collectLocationIds() {
        return locationManager.collectLocationIds();
    }
}
