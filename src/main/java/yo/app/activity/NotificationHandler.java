/*
 * Turns the extras of a notification intent into an action on MainFragment's panels. It first
 * sends an analytics event. It then checks, in order: an update offer if the intent's versionCode
 * is above the installed app's, a landscape offer if a landscape extra is present, or one of three
 * offers chosen by the id extra. Only the first matching case runs, and an intent matching none
 * opens nothing. The fragment must be attached, because handleIntent reads its activity and panels
 * controller.
 */
package yo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.RsDebug;
import rs.lib.util.RsUtil;

import yo.app.activity.panel.EasterEggHuntOffer;
import yo.app.activity.panel.PanelsController;
import yo.app.activity.panel.PhotoLandscapeOffer;
import yo.app.activity.panel.SaleOffer;
import yo.host.Host;

public class NotificationHandler {

    private MainFragment fragment;

    public NotificationHandler(MainFragment fragment) {

        this.fragment = fragment;
    }

    /**
     * After this, handleIntent must not be called, since it dereferences the fragment.
     */
    public void detachFragment() {
        this.fragment = null;
    }

    private static String PHOTO_LANDSCAPE_ID = "photoLandscape";
    private static String EASTER_EGG_HUNT_ID = "easterEggHunt";
    private static String SALE_ID = "sale";

    public void handleIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("message");
        String postId = intent.getStringExtra("id");
        Tracker tracker = Host.getInstance().getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("id="+postId).build());

        // -1 means no usable version. A missing extra makes Integer.parseInt(null) throw
        // NumberFormatException, which is logged, so no update check runs. For example, installed
        // 120 with extra "121" sets updateNeeded.
        int versionCode = -1;
        boolean updateNeeded = false;
        try {
            String versionString = intent.getStringExtra("versionCode");
            versionCode = Integer.parseInt(versionString);
        }
        catch(NumberFormatException e) {
            RsDebug.logException(e);
        }
        if (versionCode != -1) {
            try {
                Activity activity = this.fragment.getActivity();
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                updateNeeded = info.versionCode < versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                RsDebug.logException(e);
            }
        }

        PanelsController panelsController = this.fragment.getPanelsController();
        // The update offer takes priority over any landscape or id extras in the same intent.
        if (updateNeeded) {
            panelsController.openUpdateOffer(title);
            return;
        }
        String landscapeId = intent.getStringExtra("landscape");
        if (landscapeId != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("openLandscapeOffer, landscape=" + landscapeId).build());
            // This one landscape id opens a dedicated offer instead of the generic landscape
            // offer, and the title and text extras are not used for it.
            if (RsUtil.equal(landscapeId, "com.yowindow.americana")) {
                panelsController.openOffer(MainFragment.AMERICANA_OFFER_ID, null);
            }
            else {
                panelsController.openLandscapeOffer(title, text, landscapeId);
            }
            return;
        }

        if (postId != null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("notifications").setAction("id="+postId).build());

            // Each recognised id opens its offer marked fromNotification. An unrecognised id opens
            // nothing.
            if (RsUtil.equal(postId, PHOTO_LANDSCAPE_ID)) {
                PhotoLandscapeOffer photoOffer = new PhotoLandscapeOffer(panelsController);
                photoOffer.fromNotification = true;
                photoOffer.open();
            }
            else if (RsUtil.equal(postId, SALE_ID)) {
                SaleOffer offer = new SaleOffer(panelsController);
                offer.fromNotification = true;
                offer.open();
            }
            else if (RsUtil.equal(postId, EASTER_EGG_HUNT_ID)) {
                EasterEggHuntOffer eggHunt = new EasterEggHuntOffer(panelsController);
                eggHunt.fromNotification = true;
                eggHunt.open();
            }
        }

    }

}
