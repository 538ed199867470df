/*
 * Builds every offer dialog through openPanel, which adds an action button and Cancel when a
 * callback is given, or only OK otherwise. Update offers, landscape offers and offers picked by id
 * differ only in their texts and in the callback run by the action button. A landscape unlock
 * creates one AdvertisingUnlocker on first use. It links the unlocker's wait callbacks to a
 * progress dialog and its unlock callback to release(), and reuses it until release() or dispose()
 * drops it. Each dialog reads the fragment's activity at the moment it opens.
 */
package yo.app.activity.panel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.Translator;

import yo.app.AdLoader;
import yo.app.AdvertisingUnlocker;
import yo.app.activity.MainFragment;
import yo.host.Host;

/**
 * Opens the main screen's offer panels, plain dialogs with translated texts.
 */
public class PanelsController {
    private final MainFragment fragment;
    /**
     * Created on the first unlock and shared by later ones; it is null again after release().
     */
    private AdvertisingUnlocker unlocker;
    /**
     * The progress dialog shown while the unlocker waits, or null; hideWait() nulls it after
     * dismissing, so a dialog is never dismissed twice.
     */
    private ProgressDialog waitDialog;

    public PanelsController(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks the user to update; the action opens the app's store page.
     */
    public void openUpdateOffer(String title) {
        // A null title falls back to the generic translated heading.
        openPanel(title != null ? title : Translator.translate("New version available"),
                Translator.translate("Update the app to get the new features"), Translator.translate("Update"), new Runnable() {
                    public void run() {
                        Activity activity = fragment.getActivity();
                        // The market: scheme with this package's name opens the app's store page
                        // in whatever app handles that scheme.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                });
    }

    /**
     * Opens a fixed offer by id; arg is not used by any offer.
     */
    public void openOffer(String id, Object arg) {
        // Only the one known id opens a panel; any other id does nothing. Calling equals on the
        // constant means a null id also does nothing instead of throwing.
        if (MainFragment.AMERICANA_OFFER_ID.equals(id)) {
            openLandscapeOffer(Translator.translate("Americana"), Translator.translate("A new landscape is waiting for you"), "com.yowindow.americana");
        }
    }

    /**
     * Offers one landscape; the action unlocks it after an ad.
     */
    public void openLandscapeOffer(String title, String text, final String landscapeId) {
        openPanel(title, text, Translator.translate("Unlock"), new Runnable() {
            public void run() {
                unlock(landscapeId);
            }
        });
    }

    private void unlock(String landscapeId) {
        // Built only once; a second unlock started before release() reuses this unlocker and its
        // listeners.
        if (unlocker == null) {
            Activity activity = fragment.getActivity();
            AdLoader promo = Host.getInstance().getPromo();
            // When the host has a promo loader the unlocker gets it; otherwise it is built from
            // the activity alone.
            unlocker = promo != null ? new AdvertisingUnlocker(activity, promo) : new AdvertisingUnlocker(activity);
            unlocker.setWaitListener(new AdvertisingUnlocker.WaitListener() {
                public void onWaitStarted() {
                    waitDialog = ProgressDialog.show(fragment.getActivity(), null, Translator.translate("Please wait..."));
                }

                public void onWaitFinished() {
                    hideWait();
                }
            });
            unlocker.setUnlockListener(new AdvertisingUnlocker.UnlockListener() {
                public void onUnlocked(String id) {
                    // An unlock ends the session: the wait dialog closes and the unlocker is
                    // released, so the next unlock builds a fresh one.
                    release();
                }
            });
        }
        unlocker.unlockWithAdvertising(landscapeId);
    }

    private void hideWait() {
        if (waitDialog == null) return;
        waitDialog.dismiss();
        waitDialog = null;
    }

    private void release() {
        hideWait();
        // The early return lets release() run twice, for example from dispose() after an unlock
        // already released, without touching a released unlocker.
        if (unlocker == null) return;
        unlocker.release();
        unlocker = null;
    }

    /**
     * Shows a panel; without an action it only has OK.
     */
    void openPanel(String title, String text, String action, final Runnable onAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity()).setTitle(title).setMessage(text);
        if (onAction == null) {
            // A null listener makes the button only dismiss the dialog.
            builder.setPositiveButton(Translator.translate("OK"), null);
        } else {
            builder.setPositiveButton(action, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onAction.run();
                }
            });
            builder.setNegativeButton(Translator.translate("Cancel"), null);
        }
        // show() creates and displays the dialog in one call.
        builder.show();
    }

    /**
     * Package access lets the offers in this package reach the fragment, as PhotoLandscapeOffer
     * does for its action.
     */
    MainFragment getFragment() {
        return fragment;
    }

    /**
     * Closes any open wait dialog and releases the unlocker, the same steps as after an unlock.
     */
    public void dispose() {
        release();
    }
}
