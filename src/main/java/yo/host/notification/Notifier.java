/*
 * Watches the landscape collection's local-info changes. Every landscape that is new and not yet
 * notified is marked notified, and the whole batch posts one notification through the Host's
 * notification service. start() must be called for the listener to be registered. The flags are
 * set before the collection re-dispatches its change, so the marks are saved and a landscape is
 * reported only once.
 */
package yo.host.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import rs.lib.RsDebug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Translator;

import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

/**
 * Tells the user about new landscapes once: each batch of new, not yet notified landscapes posts
 * one notification, whose tap opens the photo landscapes offer, and is marked notified.
 */
public class Notifier {
    private static final String CHANNEL_ID = "landscapes";
    /**
     * Fixed id, so a later batch replaces the earlier notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 2;
    private final Host host;

    private final EventListener onLocalInfoChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            boolean changed = false;
            for (LandscapeInfo info : LandscapeInfoCollection.geti().getAll()) {
                LocalLandscapeInfo local = info.getLocalInfo();
                if (local == null || !local.isNew() || local.isNotified()) continue;
                RsDebug.log("Notifier: new landscape " + info.getId());
                local.setNotified(true);
                changed = true;
            }
            // With nothing newly marked, return without posting or re-dispatching. If the dispatch
            // below reaches this listener again, every new landscape is already marked by then, so
            // changed stays false and the loop stops here.
            if (!changed) return;
            notifyNewLandscapes();
            // the notified flags are saved with this change dispatch
            LandscapeInfoCollection.geti().dispatchLocalInfoChange();
        }
    };

    public Notifier(Host host) {
        this.host = host;
    }

    public void start() {
        LandscapeInfoCollection.geti().onLocalInfoChange.add(onLocalInfoChange);
    }

    /**
     * The notification's tap starts MainActivity with the "photoLandscape" post id.
     */
    private void notifyNewLandscapes() {
        String title = Translator.translate("Photo landscapes");
        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Older versions post without a channel,
        // and the builder's channel id has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(host, MainActivity.class).putExtra("id", "photoLandscape");
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_UPDATE_CURRENT
        // alone. That flag refreshes the extras of an existing pending intent with request code 0
        // instead of keeping stale ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(host, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(Translator.translate("New photo landscapes are available for your location"))
                .setContentIntent(PendingIntent.getActivity(host, 0, intent, flags))
                .setAutoCancel(true)
                .build());
    }
}
