/*
 * Keeps a low-importance ongoing notification in the foreground that shows the home location's
 * temperature and name. onStartCommand builds it at once from cached data and returns
 * START_STICKY, so the system restarts the service after killing it. After that, each successful
 * "current" weather task for the home location rebuilds it through the same startForeground call.
 * The weather listener is added in onCreate and removed in onDestroy, so it is registered exactly
 * while the service exists.
 */
package yo.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.unit.UnitManager;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherTask;

/**
 * The ongoing notification of the app, kept in the foreground while the user has it enabled: the
 * home location's current temperature and name. Started and stopped by the Host.
 */
public class OngoingNotificationService extends Service {
    /**
     * From Android O on, the notification is posted to this channel, which buildNotification
     * creates before each build.
     */
    private static final String CHANNEL_ID = "ongoing";
    /**
     * Reusing one id makes each startForeground replace the shown notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The home location's current weather refreshes the notification.
     */
    private final EventListener onWeatherTaskFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            WeatherTask task = (WeatherTask) ((rs.lib.task.TaskEvent) e).getTask();
            // Failed tasks, other request ids and other locations are ignored. The home id is
            // resolved again on each event, so a change of home is followed, and a null home id
            // never matches.
            if (task.isSuccess() && "current".equals(task.getRequest().requestId)
                    && task.getRequest().locationId.equals(getHomeId())) {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WeatherManager.geti().onWeatherTaskFinish.add(onWeatherTaskFinish);
    }

    @Override
    public void onDestroy() {
        WeatherManager.geti().onWeatherTaskFinish.remove(onWeatherTaskFinish);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification());
        return START_STICKY;
    }

    private static String getHomeId() {
        return Host.getInstance().getModel().getLocationManager().resolveHomeId();
    }

    /**
     * The title is the temperature in the selected unit ("59°"), the text the location's name;
     * without weather the name is the title.
     */
    private Notification buildNotification() {
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates it, so doing this on every build
            // keeps a single channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        String homeId = getHomeId();
        LocationInfo info = homeId == null ? null : LocationInfoCollection.geti().get(homeId);
        // Without stored info, the app name stands in for the location name.
        CharSequence name = info != null ? info.getServerInfo().getName() : appName;
        // The weather is read from the cache only; the service itself never requests weather.
        JSONObject weather = homeId == null ? null : WeatherManager.geti().getCache().get(homeId);
        // the server gives Celsius
        float celsius = JsonUtil.getFloat(weather, "temperature/value");
        String temperature = null;
        // NaN is taken as no temperature, which covers a missing home id, a missing cache entry or
        // a missing value.
        if (!Float.isNaN(celsius)) {
            boolean fahrenheit = "f".equals(UnitManager.getInstance().getSelected().getUnit("temperature"));
            // For example, 15 °C gives 15*9/5+32 = 59 in Fahrenheit, and Math.round rounds off the
            // fraction: 15.3 °C gives 59.54, shown as 60°.
            temperature = Math.round(fahrenheit ? celsius * 9 / 5 + 32 : celsius) + "°";
        }
        // setOngoing keeps the user from swiping the notification away while the service runs.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(temperature != null ? temperature : name)
                .setContentText(temperature != null ? name : null)
                .setOngoing(true)
                .build();
    }
}
