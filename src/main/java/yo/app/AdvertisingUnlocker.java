/*
 * Unlocks a landscape after the user watches a rewarded video, waiting a short time for the video
 * to load if it is not ready yet. start() begins loading both the rewarded video through AdLoader
 * and the shared interstitial. unlockWithAdvertising() records the landscape id as pending, then
 * either shows a loaded video at once or starts a wait timer. The wait ends when the loader
 * reports success or failure, or when the timer fires; either way showAdThenUnlock runs on the
 * pending id. The landscape is unlocked on the reward event, or directly when no video is shown.
 * release() detaches everything and nulls adLoader, so it must be the last call.
 */
package yo.app;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.widget.Toast;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import rs.lib.RsDebug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

import yo.app.view.ads.AdmobInterstitialOwner;
import yo.host.Host;
import yo.host.model.AdsModel;
import yo.host.model.options.LandscapeCacheCleaner;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;

public class AdvertisingUnlocker {

    /**
     * Longest wait, 5000 ms, before showAdThenUnlock runs with whatever has loaded by then.
     */
    public static final long LOAD_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);

    private Activity activity;


    private AdLoader adLoader;

    private UnlockListener unlockListener;

    private WaitListener waitListener;

    /**
     * Landscape waiting to be unlocked. It is cleared by a completed unlockLandscape and by
     * release(), and while it is null the reward and wait handlers unlock nothing.
     */
    private String pendingLandscapeId;

    /**
     * Non-null exactly while a wait is in progress, so unlockWithAdvertising and onAdReady use it
     * as the waiting flag. Only cancelLoadWait resets it.
     */
    private Timer loadWaitTimer;

    /**
     * A reward means the user watched the video, so the landscape recorded when the video was
     * shown is unlocked.
     */
    private final EventListener onRewardedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            log( "onRewarded");
            if (pendingLandscapeId == null) return;
            unlockLandscape(pendingLandscapeId);
        }
    };

    /**
     * Success and failure are handled the same way: both end the wait, and showAdThenUnlock then
     * picks the video or the interstitial depending on what is loaded.
     */
    private final EventListener onAdLoadedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            log( "onAdLoaded");
            onAdReady();
        }
    };

    private final EventListener onAdLoadErrorListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            log("onAdLoadError");
            onAdReady();
        }
    };

    private AdmobInterstitialOwner interstitialOwner;

    /**
     * These three subscriptions stay on the loader until release() removes them.
     */
    public AdvertisingUnlocker(@NonNull Activity activity, AdLoader adLoader) {
        this.activity = activity;
        this.adLoader = adLoader;
        adLoader.onRewarded.add(onRewardedListener);
        adLoader.onLoaded.add(onAdLoadedListener);
        adLoader.onLoadError.add(onAdLoadErrorListener);

        interstitialOwner = Host.getInstance().getAdmobInterstitial();
    }

    public AdvertisingUnlocker(@NonNull Activity activity) {
        this(activity, new AdLoader(Host.getInstance()));
    }

    /**
     * The wait is cancelled first so its timer cannot fire into a released object. Other public
     * methods use adLoader, so they must not be called after this.
     */
    public void release() {
        cancelLoadWait();
        adLoader.onLoadError.remove(onAdLoadErrorListener);
        adLoader.onRewarded.remove(onRewardedListener);
        adLoader.onLoaded.remove(onAdLoadedListener);
        adLoader = null;
        pendingLandscapeId = null;
        activity = null;
        started = false;
        interstitialOwner = null;
    }

    /**
     * Makes start() load only once. release() resets it.
     */
    private boolean started;

    /**
     * Unless forced, loading needs ads enabled and LandscapeCacheCleaner.getLaunchCount() of at least 5.
     * Loading happens once per instance until release().
     */
    public void start(boolean force) {
        log("start");
        AdsModel model = Host.getInstance().getModel().getAdsModel();
        // The eligibility check comes before the started check, so a skipped call leaves started
        // false and a later forced call can still load.
        if (!force && (!model.isEnabled() || LandscapeCacheCleaner.getLaunchCount() < 5)) {
            log("start: skipping start ...");
            return;
        }
        if (started) {
            log("start: already started");
            return;
        }
        started = true;

        // The interstitial is loaded as well so showAdThenUnlock has a fallback when the video is
        // not ready.
        adLoader.load();
        interstitialOwner.load();
    }

    @UiThread
    public void unlockWithAdvertising(@NonNull String landscapeId) {
        boolean videoLoaded = adLoader.isLoaded();
        boolean isLoading = adLoader.isLoading();
        log("unlockWithAdvertising: %s, videoLoaded=%b, isLoading=%b", landscapeId, videoLoaded, isLoading);

        // This is set before the checks below, so a repeated call during a wait changes which
        // landscape the current wait will unlock.
        pendingLandscapeId = landscapeId;

        if (videoLoaded && !unlockPending) {
            showAdThenUnlock(landscapeId);
            return;
        }

        // A second call during a wait does not start another timer. The existing wait unlocks the
        // id just stored.
        if (loadWaitTimer != null) {
            log("unlockWithAdvertising: already waiting ...");
            return;
        }

        requestAdAndWait();
    }

    private void requestAdAndWait() {

        log( "requestAdLoadAndWait");

        if (waitListener != null) {
            waitListener.onWaitStarted();
        }

        loadWaitTimer = new Timer(LOAD_TIMEOUT_MS, 1);
        loadWaitTimer.onTick.add(waitFinishedListener);
        loadWaitTimer.start();

        // If a load is already running, for example one begun by start(), its loaded or error
        // event will end this wait, so no second load is started.
        if (adLoader.isLoading()) return;

        adLoader.load();
        interstitialOwner.load();
    }

    private EventListener waitFinishedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            onLoadWaitFinished();
        }
    };

    /**
     * Timeout path. The wait listener is told before the timer is dropped. showAdThenUnlock then
     * unlocks even when nothing loaded, using the interstitial fallback.
     */
    private void onLoadWaitFinished() {
        log("onLoadWaitFinished");

        if (waitListener != null) {
            waitListener.onWaitFinished();
        }

        cancelLoadWait();

        if (pendingLandscapeId == null) return;

        showAdThenUnlock(pendingLandscapeId);
    }

    /**
     * Immediately show the ad if loaded
     * otherwise show interstitial
     * then unlock
     */
    private void showAdThenUnlock(String landscapeId) {

        // On API 26 or higher in a non-debug build, no ad is shown and the landscape unlocks at
        // once. For example, SDK 26 with debug off unlocks directly, while SDK 25 continues to the
        // ad.
        boolean skipAdDueToBuggyAdmob = Build.VERSION.SDK_INT >= 26 && !RsDebug.debug;
        if (skipAdDueToBuggyAdmob) {
            unlockLandscape(landscapeId);
            return;
        }


        boolean videoLoaded = adLoader.isLoaded();
        log("onUnlockWithAdvertising: %s, videoLoaded=%b", landscapeId, videoLoaded);
        // Stored again because the reward listener unlocks whatever id is pending when the video
        // finishes.
        pendingLandscapeId = landscapeId;
        if (videoLoaded) {
            // No unlock happens here. It happens only if the reward event arrives.
            adLoader.show();
            return;
        }

        // The interstitial gives no reward event, so the unlock follows right after asking it to
        // show.
        interstitialOwner.show();
        unlockLandscape(landscapeId);
    }

    /**
     * Either immediately unlock or show test toast when unlockDisabled = true
     */
    private void unlockLandscape(String landscapeId)
    {
        log("unlockLandscape: %s", landscapeId);

        // In this mode only a toast appears, and pendingLandscapeId stays set.
        if (unlockDisabled) {
            Toast.makeText(activity, String.format("'%s' should be unlocked", landscapeId), Toast.LENGTH_LONG).show();
            return;
        }

        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo item = collection.get(landscapeId);
        // An id not yet in the collection gets a new LandscapeInfo built from the id parsed as a
        // Uri, so the unlock is still recorded.
        if (item == null) {
            Uri uri = Uri.parse(landscapeId);
            item = new LandscapeInfo(uri);
            collection.put(item);
        }
        LocalLandscapeInfo local = item.getLocalInfo();
        if (local == null) {
            local = new LocalLandscapeInfo(landscapeId);
            item.setLocalInfo(local);
        }
        // The unlock is stamped with the current time and the landscape stops counting as new.
        // Collection observers are then told that local info changed.
        Date date = new Date();
        local.setUnlockTimestamp(date);
        local.setNew(false);
        LandscapeInfoCollection.geti().dispatchLocalInfoChange();
        // Cleared before the listener runs, so a later reward event unlocks nothing more.
        pendingLandscapeId = null;

        if (unlockListener != null) {
            unlockListener.onUnlocked(landscapeId);
        }
    }



    public void setUnlockListener(UnlockListener listener) {
        unlockListener = listener;
    }

    public void setWaitListener(WaitListener listener) {
        waitListener = listener;
    }

    public void cancelWait() {
        cancelLoadWait();
    }

    public void pauseAds() {
        adLoader.pause();
    }

    public void resumeAds() {
        adLoader.resume();
    }


    /**
     * onWaitStarted fires when the timer starts. onWaitFinished fires on timeout or on a loader
     * event, but not from cancelWait().
     */
    public interface WaitListener {
        void onWaitStarted();

        void onWaitFinished();
    }


    public interface UnlockListener {
        void onUnlocked(String landscapeId);
    }


    private boolean unlockPending = false;

    private boolean unlockDisabled = false;

    /**
     * Loader events outside a wait, such as the load begun by start(), are ignored here. The
     * loaded video then waits for the next unlockWithAdvertising call.
     */
    private void onAdReady()
    {
        if (loadWaitTimer == null) return;

        if (waitListener != null) {
            waitListener.onWaitFinished();
        }

        cancelLoadWait();

        if (pendingLandscapeId == null) return;

        showAdThenUnlock(pendingLandscapeId);
    }

    /**
     * Can be called any number of times. The tick listener is removed before the timer stops.
     */
    private void cancelLoadWait() {
        if (loadWaitTimer == null) return;
        loadWaitTimer.onTick.remove(waitFinishedListener);
        loadWaitTimer.stop();
        loadWaitTimer = null;
    }

    /**
     * The body is empty, so log calls have no effect.
     */
    private void log(String s, Object... args) {
    }

}
