/*
 * Android application object that boots the app once per process and then acts as a static access
 * point, through getInstance, to the model, widgets, jobs, analytics tracker and notification
 * state. onCreate sets debug flags, starts the SDKs, and builds the model, loaders and server
 * endpoint. It then loads the helper, locale and options either inline or as three successive
 * worker tasks, and both paths end in afterHostLoad. afterHostLoad wires the weather, time-format
 * and options listeners, picks the home location on first run, and starts location, jobs, widgets,
 * ads and the notifier before firing loadFinished. Afterwards, configuration changes re-apply the
 * language and notify orientation listeners, options changes switch the ongoing-notification
 * service, and current-weather results trigger location digest checks.
 */
package yo.host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationManagerCompat;

import com.android.deskclock.g;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import rs.lib.AppRuntime;
import rs.lib.DeviceInfo;
import rs.lib.Params;
import rs.lib.cache.CacheKeyStore;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleWatcher;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeFormat;
import rs.lib.util.RsUtil;

import yo.app.AdLoader;
import yo.app.AppContext;
import yo.app.activity.ActivityConfig;
import yo.app.activity.MainActivity;
import yo.app.service.OngoingNotificationService;
import yo.app.view.ads.AdmobInterstitialOwner;
import yo.host.background.BackgroundTasks;
import yo.host.job.Jobs;
import yo.host.model.HostConfig;
import yo.host.model.HostModel;
import yo.host.model.HostSettings;
import yo.host.model.LocationIdsProvider;
import yo.host.model.options.LandscapeCacheCleaner;
import yo.host.model.options.NotificationSupport;
import yo.host.model.options.Options;
import yo.host.model.options.ServerSettings;
import yo.host.notification.Notifier;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.widget.WidgetController;
import yo.widget.WidgetInfo;
import yo.widget.WidgetManager;
import yo.widget.WidgetProviders;
import yo.widget.WidgetStore;

/**
 * Application class that holds the host model and the application services
 */
public class Host extends Application {
    /**
     * Wall-clock millis taken in onCreate. The startup log subtracts it to report how long
     * initialisation took.
     */
    public static long startTime;
    /**
     * Assigned in onCreate, so getInstance returns null for any caller that runs before onCreate.
     */
    private static Host instance;
    /**
     * Last orientation seen. onConfigurationChanged compares against it so listeners fire only on
     * a real change.
     */
    private int orientation;
    /**
     * Set by initLocale and replaced by applyLocale. onConfigurationChanged reads its language, so
     * initLocale must have run before the first configuration change arrives.
     */
    private Locale locale;
    private AdLoader promo;
    private Notifier notifier;
    private AdmobInterstitialOwner admobInterstitial;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Public error slots. startupError receives the non-null result of checkFloatSanity, and when
     * it is set onCreate returns before the model is built.
     */
    public Exception pendingError;
    public Exception startupError;
    public String debugMessage;
    public Weather weather;
    /**
     * True from the start of onCreate until near the end of afterHostLoad, just before
     * loadFinished is dispatched.
     */
    public boolean loading;
    private HostModel model;
    private HostHelper helper;
    private Jobs jobs;
    private DataLoader dataLoader;

    private Syncer syncer;
    private WidgetManager widgetManager;
    private BackgroundTasks backgroundTasks;

    /**
     * Re-evaluates the ongoing notification whenever Options fires onChange. The listener is
     * registered in setupServices.
     */
    private rs.lib.event.EventListener notificationServiceListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event e) {
            updateOngoingNotification();
        }
    };

    /**
     * Runs when TimeFormat changes. It stores the new format through LandscapeCacheCleaner and
     * then applies the main-thread options.
     */
    private rs.lib.event.EventListener timeFormatListener = new rs.lib.event.EventListener() {

        @UiThread
        @Override
        public void onEvent(rs.lib.event.Event e) {
            LandscapeCacheCleaner.setTimeFormat(TimeFormat.get());
            Options.getMainThreadInstance().apply();
        }
    };


    /**
     * Passes only successful, non-cancelled weather tasks that carry a download task and whose
     * request id is "current" on to handleCurrentWeather. Any other task is dropped silently.
     */
    private rs.lib.event.EventListener weatherTaskListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            // The cast assumes the event comes from WeatherManager.onWeatherTaskFinish, which is
            // the only signal this listener is added to.
            WeatherTask task = (WeatherTask) ((rs.lib.task.TaskEvent) event).getTask();
            WeatherRequest request = task.getRequest();

            if (task.getError() != null || task.isCancelled()) {
                return;
            }

            WeatherDownloadTask loadTask = task.getLoadTask();
            if (loadTask == null) return;
            if (!"current".equals(request.requestId)) return;
            handleCurrentWeather(loadTask);
        }
    };

    /**
     * Has an empty body. onCreate adds it to the debug log signal.
     */
    private rs.lib.event.EventListener emptyListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event e) {

        }
    };

    /**
     * fired when value of isOngoingNotificationActive possibly changes
     */
    public rs.lib.event.Signal notificationStateChanged = new rs.lib.event.Signal();

    /**
     * fired when wallpaper state changes
     */
    public rs.lib.event.Signal wallpaperStateChanged = new rs.lib.event.Signal();

    /**
     * fired when the host load is finished
     */
    public rs.lib.event.Signal loadFinished = new rs.lib.event.Signal();
    /**
     * Toggled only by startWallpaper and stopWallpaper. Each transition dispatches
     * wallpaperStateChanged.
     */
    private boolean wallpaperActive = false;
    /**
     * Plain flag flipped by activate and deactivate. Neither method has any other effect.
     */
    private boolean active = false;
    /**
     * Mirrors whether OngoingNotificationService was last started or stopped. It starts as false,
     * so the first update that computes an inactive state does nothing and dispatches nothing.
     */
    private boolean ongoingNotificationActive = false;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and the order in which
     * listeners are notified is unspecified.
     */
    private Set<OrientationListener> orientationListeners = new HashSet<OrientationListener>();
    /**
     * When set, the startup in onCreate is method-traced into an 80 * 1024 * 1024 = 83,886,080
     * byte buffer. loadTracing does the same around afterHostLoad.
     */
    private boolean startTracing = false; // first trace
    private boolean loadTracing = false; // second trace
    /**
     * Selects the background load path in onCreate and the worker-thread widget restore in
     * afterHostLoad. It is false here, so both run inline.
     */
    private boolean asyncLoad = false; // load in background tasks
    private LifecycleCallbacks lifecycleCallbacks;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run before any class from a secondary dex file is loaded, which
        // is why it is in attachBaseContext and ahead of onCreate.
        MultiDex.install(this);
    }

    public Host() {
        // Both sides of each comparison here are fixed literals. The edition therefore always
        // resolves to UNLIMITED and HostConfig.release to true.
        HostModel.edition = "unlimited".equals("free") ? HostModel.Edition.FREE : HostModel.Edition.UNLIMITED;
        HostConfig.release = "release".equals("release");
        HostConfig.store = HostModel.Store.PLAY_STORE;

        // Registered in the constructor, before onCreate, so the callbacks see every activity of
        // the process.
        lifecycleCallbacks = new LifecycleCallbacks();
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // The first condition is true for these literals. The store becomes BETA, the remaining
        // branches never run, and alternativeStore is left unchanged.
        if ("beta".equals("development") || "beta".equals("beta")) {
            HostConfig.store = HostModel.Store.BETA;
        }
        else if ("beta".equals("samsung")) {
            HostConfig.store = HostModel.Store.SAMSUNG_APPS;
        }
        else if ("beta".equals("amazon")) {
            HostConfig.store = HostModel.Store.AMAZON;
        }
        else if ("beta".equals("appland")) {
            HostConfig.store = HostModel.Store.APPLAND;
            HostModel.alternativeStore = true;
        }
        else if ("beta".equals("huawei")) {
            HostConfig.store = HostModel.Store.HUAWEI;
            HostModel.alternativeStore = true;
        }
    }

    public Notifier getNotifier() {
        return notifier;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Marks the host as loading. afterHostLoad clears this flag and isInitializing together.
        loading = true;
        LandscapeInfoCollection.geti().isInitializing = true;

        if (startTracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }

        // remember the orientation to detect its changes in onConfigurationChanged()
        orientation = this.getResources().getConfiguration().orientation;

        // deskclock library setup
        com.android.deskclock.alarms.b.a(MainActivity.class);
        com.android.deskclock.b.c.a("yo.app.deskclock.provider");

        instance = this;
        startTime = System.currentTimeMillis();

        // Dividing by 1048576, which is the same value as 0x100000, turns bytes into whole
        // megabytes. For example, 268,435,456 bytes logs as 256MB.
        rs.lib.RsDebug.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576 + "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / 0x100000 + "MB");

        // With the constructor's values, debug is false because release is true, and beta is true
        // because the store is BETA.
        rs.lib.RsDebug.debug = !HostConfig.release;
        rs.lib.RsDebug.beta = HostConfig.store == HostModel.Store.BETA || !HostConfig.release;

        rs.lib.RsDebug.traceMemory = false;
        rs.lib.RsDebug.traceTextures = false;
        rs.lib.RsDebug.traceSignals = false;
        if (rs.lib.RsDebug.beta) {
            ActivityConfig.debugMode = true;
            AppContext.debugMode = true;
        }

        g.a = false;
        if (rs.lib.RsDebug.debug) {
            HostHelper.offline = false;
        }

        if (rs.lib.RsDebug.beta) {
            rs.lib.RsDebug.traceNetwork = true;
            rs.lib.RsDebug.traceLocation = true;
            GeoLocationMonitor.TRACE = true;
        }

        if (rs.lib.RsDebug.debug) {
            yo.lib.skyeraser.core.SkyEraserDebug.enabled = true;
        }

        if (rs.lib.RsDebug.debug) {
            g.a = true;
        }

        // AppRuntime has to be initialised before the firebaseAnalytics and tracker fields on
        // AppRuntime.get() are assigned below.
        AppRuntime.init(this);
        yo.app.startup.AppStartup.init(this);

        String googleAnalyticsTrackingId = HostModel.useTestAnalytics() ? "YOUR_GA_TRACKING_ID_TEST" : "YOUR_GA_TRACKING_ID";

        FirebaseApp.initializeApp(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppRuntime.get().firebaseAnalytics = firebaseAnalytics;
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        String androidAppInstanceId = FirebaseInstanceId.getInstance().getToken();
        rs.lib.RsDebug.log("androidAppInstanceId=" + androidAppInstanceId);

        // A non-null result aborts the rest of onCreate. The model, loaders and server stay
        // uninitialised and afterHostLoad never runs.
        startupError = checkFloatSanity();
        if (startupError != null) {
            return;
        }

        rs.lib.bitmap.BitmapConfig.enabled = true;
        rs.lib.RsDebug.getLogSignal().add(emptyListener);
        // Masking keeps only the size class bits of screenLayout: 1 small, 2 normal, 3 large, 4
        // xlarge, 0 undefined.
        int screenLayoutSize = this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        rs.lib.RsDebug.log("density=" + DeviceInfo.density + ", screenLayoutSize=" + screenLayoutSize + ", dpi=" + DeviceInfo.dpi + ", dpiId=" + DeviceInfo.dpiIds[DeviceInfo.dpiIndex] + ", screen: " + DeviceInfo.getScreenWidth() + "x" + DeviceInfo.getScreenHeight());

        model = new HostModel(this);
        widgetManager = new WidgetManager(this);
        backgroundTasks = new BackgroundTasks();
        // The manager is created only if it does not already exist. A second attempt only logs a
        // warning.
        if (rs.lib.bitmap.BitmapManager.geti() == null) {
            rs.lib.bitmap.BitmapManager.instantiate(this);
        } else {
            rs.lib.RsDebug.warning("Host.init(), BitmapManager is already instantiated");
        }

        helper = new HostHelper();
        dataLoader = new DataLoader();
        // DataLoader and Syncer are started here, before the options and locale load, and ahead of
        // afterHostLoad.
        dataLoader.start();
        syncer = new Syncer();
        syncer.start();
        // Must run before afterHostLoad, which puts the client id into YoServer params and would
        // fail if no server instance existed.
        initServer();
        WeatherDatabaseHolder.init(this);
        // The options file path must be set before loadOptions or readJsonObject reads it below.
        Options.getInstance().filePath = getInstance().getFilesDir().getAbsolutePath() + "/options.json";
        if (startTracing) Debug.stopMethodTracing();
        if (asyncLoad) {
            // The three tasks are added as "successive", so helper init, locale and options run
            // one after another. afterHostLoad runs only once the composite finishes.
            rs.lib.task.CompositeTask loadHelper = new rs.lib.task.CompositeTask();
            loadHelper.add(new InitTask(), false, "successive");
            loadHelper.add(new LocaleTask(), false, "successive");
            loadHelper.add(new OptionsTask(), false, "successive");
            loadHelper.onFinishSignal.add(new rs.lib.event.EventListener() {
                @Override
                public void onEvent(rs.lib.event.Event event) {
                    afterHostLoad();
                }
            });
            loadHelper.start();
        }
        else {
            // The synchronous path does the same work as InitTask, LocaleTask and OptionsTask,
            // inline and in the same order.
            GoogleAnalytics ga = GoogleAnalytics.getInstance(Host.getInstance());
            Tracker tracker = ga.newTracker(googleAnalyticsTrackingId);
            AppRuntime.get().tracker = tracker;

            helper.init();
            initLocale();
            Options.getInstance().loadOptions();
            afterHostLoad();
        }
        rs.lib.RsDebug.log("Host.init(), ms=" + (System.currentTimeMillis() - startTime));
    }

    /**
     * Worker-thread version of the synchronous tracker setup and helper.init.
     */
    private class InitTask extends rs.lib.task.WorkerTask<JSONObject> {
        @Override
        protected void doRun() {
            rs.lib.RsDebug.trace("Host", "InitTask.doRun");
            GoogleAnalytics ga = GoogleAnalytics.getInstance(Host.getInstance());
            String googleAnalyticsTrackingId = HostModel.useTestAnalytics() ? "YOUR_GA_TRACKING_ID_TEST" : "YOUR_GA_TRACKING_ID";

            Tracker googleTracker = ga.newTracker(googleAnalyticsTrackingId);
            AppRuntime.get().tracker = googleTracker;
            helper.init();
        }
    }

    private class LocaleTask extends rs.lib.task.WorkerTask<JSONObject> {
        @Override
        protected void doRun() {
            rs.lib.RsDebug.trace("Host", "LocaleTask.doRun");
            initLocale();
        }
    }

    /**
     * Reads and parses the options JSON on the worker thread. apply is deferred to doFinish.
     */
    private class OptionsTask extends rs.lib.task.WorkerTask<JSONObject> {
        @Override
        protected void doRun() {
            rs.lib.RsDebug.trace("Host", "OptionsTask.doRun");
            JSONObject data = Options.getInstance().readJsonObject();
            Options.getInstance().setDataNoAssert(data);
            Options.getInstance().reloadAll();
        }
        @Override
        protected void doFinish(rs.lib.task.TaskEvent event) {
            Options.getInstance().apply();
        }
    }

    /**
     * Second half of startup. The sync path calls it directly and the async path calls it from the
     * composite task's finish signal. It ends by clearing the loading flags and dispatching
     * loadFinished.
     */
    private void afterHostLoad() {
        rs.lib.RsDebug.trace("Host", "onAfterHostLoad");
        long t;
        t = System.currentTimeMillis();
        if (loadTracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);
        }
        LandscapeManager manager = LandscapeManager.geti();
        manager.setFavoriteLandscapes(this.getModel().getFavoriteLandscapes());
        WeatherManager.geti().getCache().usedLocationIdsProvider = new LocationIdsProvider();
        // Registered before locationManager.start below, so current-weather results that follow
        // the location start reach handleCurrentWeather.
        WeatherManager.geti().onWeatherTaskFinish.add(this.weatherTaskListener);
        setupServices();
        final LocationManager locationManager = model.getLocationManager();
        // First run is detected by having no selected location. It must be read before the home
        // location is selected further down, which makes the id non-null.
        final boolean firstRun = locationManager.getSelectedId() == null;
        String cid = LandscapeCacheCleaner.getClientId();
        // A client id is generated once, from the current millis in lowercase hex, and then
        // persisted. Later launches reuse the stored value.
        if (cid == null) {
            cid = Long.toHexString(System.currentTimeMillis()).toLowerCase();
            LandscapeCacheCleaner.setClientId(cid);
        }
        // The id goes into the shared server params in every launch, not only when it is first
        // generated.
        YoServer.geti().getParams().put("cid", cid);
        if (firstRun) {
            try {
                // The version code is recorded only on first run. A lookup failure for the app's
                // own package is logged and does not stop startup.
                LandscapeCacheCleaner.setFirstVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                rs.lib.RsDebug.logException(e);
            }
            invalidateCache();
        }

        if (firstRun) {
            // first run
            Tracker tracker = getTracker();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("onboarding")
                    .setAction("firstLaunch")
                    .build());
        }

        Tracker tracker = getTracker();
        // The label is "yes" only when ongoing notifications are enabled, the temperature is
        // visible, and system notifications are allowed for the app. Otherwise it is "no".
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("notifications")
                .setAction("temperatureNotificationDisplayed")
                .setLabel(NotificationSupport.isOngoingEnabled() && NotificationSupport.isTemperatureVisible() && NotificationManagerCompat.from(AppRuntime.get().getContext()).areNotificationsEnabled() ? "yes" : "no")
                .build());

        if (locationManager == null) {
            throw new RuntimeException("locationManager is null unexpectedly");
        }
        // Falls back to the home location when nothing is selected, which on first run is always
        // the case.
        if (locationManager.getSelectedId() == null) {
            locationManager.selectLocation(Location.ID_HOME, true);
        }
        locationManager.start();
        // Jobs is created only when the platform supports jobs. checkLocationDigest checks the
        // same flag before using it.
        if (rs.lib.util.Platform.supportsJobs) {
            jobs = new Jobs();
            jobs.start();
        }
        if (rs.lib.RsDebug.debug) {
            initWeather();
        }

        if (asyncLoad) {
            // On the async path, widgets are restored on a worker thread. The main-thread options
            // are invalidated when the task finishes.
            new rs.lib.task.WorkerTask<Object>() {
                @Override
                protected void doRun() {
                    restoreWidgets();
                }
                @Override
                protected void doFinish(rs.lib.task.TaskEvent event) {
                    Options.getMainThreadInstance().invalidate();
                }
            }.start();
        }
        else {
            restoreWidgets();
        }

        Picasso picasso = new Picasso.Builder(getApplicationContext())
                .build();
        Picasso.setSingletonInstance(picasso);
        HostSettings settings = getInstance().getModel().getSettings();
        // The promo loader needs everything the interstitial needs, plus at least 5 launches and
        // an unrestricted device. With a launch count of 4, only the interstitial is created. In
        // non-debug builds the server ads-disabled setting is not consulted.
        if (!HostModel.noAds && (!rs.lib.RsDebug.debug || !ServerSettings.isAdsDisabled()) && settings.isAdsEnabled() && LandscapeCacheCleaner.getLaunchCount() >= 5 && !DeviceInfo.restrictedDevice) {
            promo = new AdLoader(this);
        }
        if (!HostModel.noAds && (!rs.lib.RsDebug.debug || !ServerSettings.isAdsDisabled()) && settings.isAdsEnabled()) {
            admobInterstitial = new AdmobInterstitialOwner(this);
        }

        notifier = new Notifier(this);
        notifier.start();

        // ongoing notification
        AppRuntime.get().mainThreadController.post(new Runnable() {
            public void run() {
                updateOngoingNotification();
            }
        });

        loading = false;
        LandscapeInfoCollection.geti().isInitializing = false;

        rs.lib.RsDebug.log("Host.onAfterHostLoad(), ms=" + (System.currentTimeMillis() - t));
        if (loadTracing) {
            Debug.stopMethodTracing();
        }

        // Dispatched last, after loading and isInitializing are both cleared, so listeners see a
        // finished host.
        loadFinished.dispatch(null);
    }



    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Locale newLocale = configuration.locale;
        // Only the language is compared. A country-only change, such as en-US to en-GB, does not
        // re-apply the locale.
        if (!RsUtil.equal(newLocale.getLanguage(), this.locale.getLanguage())) {
            applyLocale(newLocale);
        }
        if (configuration.orientation != orientation) {
            orientation = configuration.orientation;
            // Listeners receive true only for portrait. Landscape and undefined orientations both
            // pass false.
            for (OrientationListener listener: orientationListeners) {
                listener.onOrientationChanged(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Unlike initLocale, this loads only the target language file and does not load English first.
     * It then stores the locale and notifies LocaleWatcher.
     */
    private void applyLocale(Locale locale) {
        String lang = toLanguageCode(locale);
        String yoLanguage;
        yoLanguage = RsLocale.toYoLanguage(lang);
        ArrayList<String> langList = new ArrayList<String>(Arrays.asList(HostModel.languages));
        int langIndex = langList.indexOf(yoLanguage);
        // Languages missing from HostModel.languages fall back to English for both the locale code
        // and the translation file.
        if (langIndex == -1) {
            lang = "en";
            yoLanguage = "en";
        }
        RsLocale.setLocale(lang);
        RsLocale.setLanguage(lang);
        String lp = "lang/" + yoLanguage + ".js";
        RsLocale.loadTranslation(lp, lang);
        this.locale = locale;
        LocaleWatcher.notifyChanged();

    }

    /**
     * Builds "language-COUNTRY", or just the language when the country is empty, then remaps a few
     * codes. For example, zh_TW becomes "zh-TW" and then "cht", nb_NO becomes "no-NO", and a plain
     * "fr" locale stays "fr".
     */
    private static String toLanguageCode(Locale locale) {
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (country != null && !RsUtil.equal(country, "")) {
            lang = lang + "-" + country;
        }
        if ("zh-CN".equals(lang)) {
            lang = "chs";
        }
        if ("zh-HK".equals(lang)) {
            lang = "cht";
        }
        if ("zh-TW".equals(lang)) {
            lang = "cht";
        }
        if ("nb-NO".equals(lang)) {
            lang = "no-NO";
        }
        if ("in-ID".equals(lang)) {
            lang = "id";
        }
        return lang;
    }

    /**
     * Reports widget analytics, then checks each stored widget against AppWidgetManager. Unbound
     * widgets are dropped from the store, and a controller is started for each bound widget that
     * does not have one yet.
     */
    private void restoreWidgets() {
        Tracker tracker = getInstance().getTracker();
        WidgetStore widgetStore = model.getWidgetStore();
        ArrayList<WidgetInfo> list = widgetStore.getWidgets();
        if (rs.lib.RsDebug.traceWidgets) {
            rs.lib.RsDebug.log("Restoring widets, size=" + list.size());
        }

        boolean haveWidgets = list.size() != 0;
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("widget")
                .setAction("have_widgets")
                .setLabel(haveWidgets ? "yes" : "no")
                .build());

        if (haveWidgets) {
            String iconSet = widgetStore.getIconSet();
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("widget")
                    .setAction("icon_set2")
                    .setLabel(iconSet)
                    .build());
        }

        ArrayList<Integer> purge = new ArrayList<Integer>();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            final WidgetInfo info = list.get(i);
            // Entries with providerId -1 are skipped entirely. They are neither reported nor
            // checked nor purged.
            if (info.providerId == -1) continue;
            String name = "?";
            // An id past the end of WidgetProviders.names is reported as "?" instead of indexing
            // out of bounds.
            if (info.providerId < WidgetProviders.names.length) {
                name = WidgetProviders.names[info.providerId];
            }
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("widget")
                    .setAction("provider")
                    .setLabel(name)
                    .build());
            AppWidgetProviderInfo providerInfo = AppWidgetManager.getInstance(this).getAppWidgetInfo(info.widgetId);
            // A null provider info from AppWidgetManager means the system no longer has this
            // widget id, so the entry is queued for purging.
            boolean bound = providerInfo != null;
            if (rs.lib.RsDebug.traceWidgets) {
                rs.lib.RsDebug.log("restore widget, id=" + info.widgetId + ", bound=" + bound + ", providerId=" + info.providerId);
            }
            if (!bound) {
                purge.add(info.widgetId);
                continue;
            }
            WidgetController widgetController = widgetManager.getController(info.widgetId);
            // A widget that already has a controller is left alone, so repeated restores do not
            // create duplicate controllers.
            if (widgetController != null) continue;
            // Controller creation and start are posted to the AppRuntime handler instead of
            // running in the loop. This matters on the async path, where the loop itself runs on a
            // worker.
            AppRuntime.get().getHandler().post(new Runnable() {
                public void run() {
                    WidgetController widgetController = widgetManager.createController(AppRuntime.get().getContext(), info.providerId, info.widgetId);
                    if (widgetController != null) {
                        widgetController.start();
                    }
                };
            });
        }
        // Removal happens only after the loop, so the loop never removes while it walks the list
        // it read with the fixed count n.
        n = purge.size();
        for (int i = 0; i < n; i++) {
            int widgetId = purge.get(i);
            widgetStore.remove(widgetId);
            rs.lib.RsDebug.log("widget purged, id=" + widgetId);
        }

        // The store is saved, through a posted runnable, only when at least one widget was purged.
        if (purge.isEmpty()) return;

        AppRuntime.get().getHandler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        getInstance().getModel().getWidgetStore().save();
                    }
                });
    }

    public HostHelper getHelper() {
        return helper;
    }

    /**
     * Checks floating point sanity
     *
     * @return null if success
     */
    private Exception checkFloatSanity() {
        float two = 2;
        int comparison = two > 2.0F ? 1 : two == 2.0F ? 0 : -1;
        // Float.isNaN(Float.NaN) is true on a conforming VM. Any other result is returned as the
        // startup error, and onCreate stops on it.
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    private void setupServices() {
        // Beta builds can override the randomly picked server with a URL from the server settings.
        // A null setting keeps the current one.
        if (rs.lib.RsDebug.beta) {
            String serverUrl = ServerSettings.getServerUrl();
            if (serverUrl != null) {
                YoServer.geti().setServerUrl(serverUrl);
            }
        }

        // The stored time format is restored first, and the listener that persists format changes
        // is attached afterwards.
        TimeFormat.set(LandscapeCacheCleaner.getTimeFormat());
        TimeFormat.onChange.add(this.timeFormatListener);
        model.getSettings().start();
        helper.start();
        Options o = Options.getInstance();
        // The notification listener is attached before activate, so option changes made during
        // activation are also seen.
        o.onChange.add(this.notificationServiceListener);
        o.subscribeListeners();
        o.activate();
    }

    /**
     * Checks the location digests received with the current weather
     * @param task
     */
    private void handleCurrentWeather(WeatherDownloadTask task) {
        // Throws when the location's server info is absent, and also when a district has no city
        // id. A city digest missing from the JSON is only logged.
        String locationId = task.getRequest().locationId;
        ServerLocationInfo serverInfo = LocationInfoCollection.geti().get(locationId).getServerInfo();
        if (serverInfo == null) {
            throw new IllegalStateException("serverInfo is null");
        }

        JSONObject json = task.getJson();
        // The digest is the "value" string inside the "location/digest" object of the weather
        // response. A null or empty result is ignored by checkLocationDigest.
        String digest = JsonUtil.getString(JsonUtil.getObject(json, "location/digest"), "value");

        checkLocationDigest(locationId, digest);

        boolean isDistrict = serverInfo.isDistrict();
        // A district also carries its city's digest under "location/cityDigest", which is checked
        // against the city's own server info.
        if (isDistrict) {
            String cityId = serverInfo.getCityId();
            if (cityId == null) {
                throw new IllegalStateException("cityId missing");
            }
            digest = JsonUtil.getString(JsonUtil.getObject(json, "location/cityDigest"), "value");

            if (digest != null) {
                checkLocationDigest(cityId, digest);
            }
            else {
                rs.lib.RsDebug.error("Host.handleCurrentInfoLoaded() city digest missing", "resolvedId=" + locationId);
            }
        }

    }

    /**
     * Compares location serverInfo digest against
     * provided one received with weather request
     */
    private void checkLocationDigest(String locationId, String digest) {
        // Returns early on a null or empty digest, and also when it equals the stored one. A
        // mismatch notifies jobs and may force a location info download.
        if (digest == null || "".equals(digest)) return;

        ServerLocationInfo serverInfo = LocationInfoCollection.geti().get(locationId).getServerInfo();

        if (serverInfo.getDigest().equals(digest)) return;

        rs.lib.RsDebug.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.getDigest());

        if (rs.lib.util.Platform.supportsJobs) {
            jobs.onLocationDigestChanged(locationId, "newDigestReceivedWithWeather");
        }

        // The forced download starts only when the helper allows downloading. The jobs
        // notification above is sent either way.
        if (!helper.canDownload()) return;

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.setForceUpdate(true);
        request.clientItem = "newDigestReceivedWithWeather";

        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, getInstance().getModel().getLocationManager());
        task.setName("Host.handleCurrentInfoLoaded()");
        task.start();
    }

    private void updateOngoingNotification() {
        // The notification counts as active only on an unrestricted device with ongoing
        // notifications enabled. Below Lollipop (API 21) it also needs the temperature to be
        // visible.
        boolean active = !DeviceInfo.restrictedDevice && NotificationSupport.isOngoingEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            active = active && NotificationSupport.isTemperatureVisible();
        }
        // Only a change of state starts or stops the service and dispatches
        // notificationStateChanged. Repeated calls with the same result do nothing.
        if (ongoingNotificationActive == active) return;
        ongoingNotificationActive = active;
        Intent intent = new Intent(this, OngoingNotificationService.class);
        if (active) {
            // From Android O (API 26) the service is started with startForegroundService. Older
            // versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(intent);
            }
            else {
                startService(intent);
            }
        }
        else {
            stopService(intent);
        }
        notificationStateChanged.dispatch(null);
    }

    private void initServer() {
        // Returns early if a server instance already exists, so only the first call configures the
        // host, params and location URL.
        if (YoServer.geti() != null) return;
        String host = pickServerHost();
        // Beta builds always use the beta host and ignore the random pick.
        if (rs.lib.RsDebug.beta) {
            host = HostModel.betaServer;
        }
        rs.lib.RsDebug.log("initYoServer(), server name=" + host);
        YoServer.instantiate("http://" + host + ".server.example");
        YoServer.geti().version = 2;
        Params serverParams = YoServer.geti().getParams();
        serverParams.put("client", HostModel.clientName);
        try {
            PackageManager manager = AppRuntime.get().getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            serverParams.put("build", info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        String locationHost = pickLocationServer();
        if (rs.lib.RsDebug.beta) {
            locationHost = HostModel.betaLocationServer;
        }
        YoServer.geti().locationServerUrl = "http://" + locationHost + ".server.example";
        rs.lib.RsDebug.log("YoServer.locationServerUrl=" + YoServer.geti().locationServerUrl);
    }

    /**
     * Spreads clients evenly over four hosts by a uniform draw in [0, 1). Below 0.25 gives
     * secondary, below 0.5 tertiary, below 0.75 quaternary, and anything else primary. For
     * example, d = 0.6 selects quaternary.
     */
    private String pickServerHost() {
        double d = Math.random();
        String host = HostModel.primaryServer;
        if (d < 0.25) {
            host = HostModel.secondaryServer;
        } else if (d < 0.5) {
            host = HostModel.tertiaryServer;
        } else if (d < 0.75) {
            host = HostModel.quaternaryServer;
        }
        return host;
    }

    /**
     * Even split between two location hosts. For example, d = 0.3 selects primary and d = 0.7
     * selects secondary.
     */
    private String pickLocationServer() {
        double d = Math.random();
        String host = HostModel.secondaryLocationServer;
        if (d < 0.5) {
            host = HostModel.primaryLocationServer;
        }
        return host;
    }

    /**
     * Runs once at startup. It records the default locale, resolves the language with an English
     * fallback, loads English as the base translation, and then loads the chosen language's file
     * on top of it when that language is not English.
     */
    private void initLocale() {
        String yoLanguage;
        locale = Locale.getDefault();
        String lang;
        lang = toLanguageCode(Locale.getDefault());
        yoLanguage = RsLocale.toYoLanguage(lang);

        ArrayList<String> langList = new ArrayList<String>(Arrays.asList(HostModel.languages));
        int langIndex = langList.indexOf(yoLanguage);
        if (langIndex == -1) {
            lang = yoLanguage = "en";
        }
        RsLocale.setLocale(lang);
        RsLocale.setLanguage(lang);
        // English is always loaded first. For example, with "de" the English file loads and then
        // the "de" file loads, tagged with the resolved code.
        String lp = "lang/en.js";
        RsLocale.loadTranslation(lp, "en");
        rs.lib.RsDebug.log("locale lang=" + yoLanguage);
        if (yoLanguage != null && !yoLanguage.equals("en")) {
            lp = "lang/" + yoLanguage + ".js";
            RsLocale.loadTranslation(lp, lang);
        }
    }

    @UiThread
    private void invalidateCache() {
        // Writes the current key back through setKey, then invalidates the main-thread options.
        // afterHostLoad calls this only on first run.
        String cacheKey = CacheKeyStore.geti().getKey();
        CacheKeyStore.geti().setKey(cacheKey);
        Options.getMainThreadInstance().invalidate();
    }

    /**
     * Called only in debug builds from afterHostLoad. It replaces the public weather field with a
     * new Weather.
     */
    private void initWeather() {
        createWeather();
    }

    private void createWeather() {
        this.weather = new Weather();
    }

    /**
     * Only flips the active flag. No listeners are notified.
     */
    public void deactivate() {
        if (!active) return;
        active = false;
    }

    public void activate() {
        if (active) return;
        active = true;
    }

    public static Host getInstance() {
        return instance;
    }


    /**
     * Only a transition from inactive to active sends the "wallpaper_launched" event and
     * dispatches wallpaperStateChanged. Repeated calls do nothing.
     */
    public void startWallpaper() {
        if (wallpaperActive) return;
        wallpaperActive = true;
        getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("system")
                .setAction("wallpaper_launched")
                .build());
        wallpaperStateChanged.dispatch(null);
    }

    /**
     * Dispatches wallpaperStateChanged only when the wallpaper was active, matching
     * startWallpaper.
     */
    public void stopWallpaper() {
        if (!wallpaperActive) return;
        wallpaperActive = false;
        wallpaperStateChanged.dispatch(null);
    }

    public boolean isWallpaperActive() {
        return wallpaperActive;
    }


    /**
     * Null until onCreate builds the model, and it stays null if the float sanity check fails.
     */
    @NonNull
    public HostModel getModel() {
        return model;
    }

    public WidgetManager getWidgetManager() {
        return widgetManager;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns the tracker that onCreate or InitTask stored on AppRuntime. Until then it is
     * whatever AppRuntime holds.
     */
    public Tracker getTracker() {
        return AppRuntime.get().tracker;
    }

    public LifecycleCallbacks getLifecycleCallbacks() {
        return this.lifecycleCallbacks;
    }

    public DataLoader getDataLoader() {
        return this.dataLoader;
    }

    /**
     * Null when the platform does not support jobs, and also until afterHostLoad has run.
     */
    public Jobs getJobs() {
        return jobs;
    }

    public boolean isOngoingNotificationActive() {
        return ongoingNotificationActive;
    }

    public BackgroundTasks getBackgroundTasks() {
        return this.backgroundTasks;
    }

    /**
     * Listener of orientation changes
     */
    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }



    @UiThread
    public void addOrientationListener(OrientationListener listener) {
        orientationListeners.add(listener);
    }

    @UiThread
    public void removeOrientationListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    /**
     * Non-null only when the ad and launch-count conditions in afterHostLoad held, or after
     * setPromo.
     */
    @Nullable
    public AdLoader getPromo() {
        return promo;
    }

    public void setPromo(@Nullable AdLoader promo) {
        this.promo = promo;
    }

    /**
     * Null unless the ad conditions in afterHostLoad held.
     */
    public AdmobInterstitialOwner getAdmobInterstitial() {
        return this.admobInterstitial;
    }
}
