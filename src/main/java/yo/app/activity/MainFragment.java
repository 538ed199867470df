/*
 * Fragment whose lifetime is split in two. Panels and notification handling live from onCreate to
 * onDestroy, while a new AppContext is created with each view and disposed in onDestroyView.
 * Resume and pause are forwarded to the ad controller on the GL thread, and intents with
 * notification extras go to the NotificationHandler. The landscape organizer opens with the
 * selected location and its landscape, and its result is written back to that location or to the
 * home alias.
 */
package yo.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import yo.app.AppContext;
import yo.app.R;
import yo.app.activity.panel.PanelsController;
import yo.host.Host;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.defaults.DefaultLandscapes;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The phone root in MainActivity's dock: the main screen (its AppContext lives with the view), the
 * offer panels, notification intents and the landscape organizer from the menu.
 */
public class MainFragment extends BaseFragment {
    public static final String AMERICANA_OFFER_ID = "americana";
    /**
     * Request code for the organizer; onActivityResult ignores any other code.
     */
    private static final int REQUEST_LANDSCAPE_ORGANIZER = 1;

    private PanelsController panelsController;
    private NotificationHandler notificationHandler;
    /**
     * Null between onDestroyView and the next onCreateView, so code that may run late checks it.
     */
    private AppContext app;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would not receive menu picks.
        setHasOptionsMenu(true);
        // Created once per fragment, so these outlive the views created in onCreateView.
        panelsController = new PanelsController(this);
        notificationHandler = new NotificationHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = new FrameLayout(getActivity());
        // A new AppContext for each view; the previous one was disposed in onDestroyView.
        app = new AppContext(this);
        ((FrameLayout) contentView).addView(app.getView().screen.getView());
        // the renderer's size follows the view's
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                // Example: left 0, right 1080, top 0 and bottom 1920 give a 1080 by 1920 renderer.
                if (app != null) app.getView().getRenderer().setSize(r - l, b - t);
            }
        });
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // the launch intent, once (a cold start from a notification)
        if (savedInstanceState == null) handleIntent(getActivity().getIntent());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared again in onPause.
        active = true;
        // The ad controller is driven on the GL thread; the runnable runs later, possibly after
        // the view is gone, hence the null check.
        app.glThreadController.post(new Runnable() {
            public void run() {
                if (app != null) app.getAdController().wakeUp();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        active = false;
        app.glThreadController.post(new Runnable() {
            public void run() {
                if (app != null) app.getAdController().sleep();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposed before the reference is cleared, so its ad controller and view are released
        // together with the view.
        app.dispose();
        app = null;
        contentView = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both live as long as the fragment, so they are released only here.
        notificationHandler.detachFragment();
        panelsController.dispose();
    }

    /**
     * Only intents with the notification extras are routed.
     */
    @Override
    public void handleIntent(Intent intent) {
        // Any one of the three extras is enough; other intents are dropped.
        if (intent.hasExtra("id") || intent.hasExtra("landscape") || intent.hasExtra("versionCode")) {
            notificationHandler.handleIntent(intent);
        }
    }

    @Override
    public void onWindowFocus(boolean hasFocus) {
    }

    @Override
    public void onPostResume() {
    }

    @Override
    public boolean handleBackPressed() {
        // Without a view the press is not consumed; otherwise the ad controller decides.
        return app != null && app.getAdController().onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items go to the default handling.
        if (item.getItemId() != R.id.landscape_organizer) return super.onOptionsItemSelected(item);
        openLandscapeOrganizer(false);
        return true;
    }

    /**
     * Opens the organizer for the selected location; showNew emphasises newly arrived landscapes.
     */
    public void openLandscapeOrganizer(boolean showNew) {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // The selected id can be an alias; it is passed both as is and resolved.
        String locationId = lm.getSelectedId();
        String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(locationId);
        ArrayList<String> ids = new ArrayList<>();
        // Keeps the DefaultLandscapes order and lists only landscapes present in the collection.
        for (DefaultLandscapes.Item item : DefaultLandscapes.ITEMS) {
            if (LandscapeInfoCollection.geti().get(item.id) != null) ids.add(item.id);
        }
        Intent intent = new Intent(getActivity(), LandscapeOrganizerActivity.class);
        intent.putExtra(LandscapeOrganizerActivity.EXTRA_LOCATION_ID, locationId);
        intent.putExtra(LandscapeOrganizerActivity.EXTRA_RESOLVED_LOCATION_ID, lm.resolveId(locationId));
        intent.putExtra(LandscapeOrganizerActivity.EXTRA_SELECTED_LANDSCAPE_ID, landscapeId);
        // The location's landscape is sent both as the selection and as the current landscape.
        intent.putExtra(LandscapeOrganizerActivity.EXTRA_CURRENT_LANDSCAPE, landscapeId);
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        // the user's own landscape can be edited
        intent.putExtra(LandscapeOrganizerActivity.EXTRA_EDIT_ENABLED, info != null && info.isEditable());
        intent.putStringArrayListExtra(LandscapeOrganizerActivity.EXTRA_LANDSCAPES, ids);
        intent.putExtra(LandscapeOrganizerActivity.EXTRA_SHOW_DEFAULT_LANDSCAPE, true);
        intent.putExtra(LandscapeOrganizerActivity.EXTRA_SHOW_NEW, showNew);
        // The answer arrives in onActivityResult under REQUEST_LANDSCAPE_ORGANIZER.
        startActivityForResult(intent, REQUEST_LANDSCAPE_ORGANIZER);
    }

    /**
     * A picked landscape becomes the landscape of the location it was picked for; one picked for
     * the home alias is kept for the alias, and one picked for the home location clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data change nothing.
        if (requestCode != REQUEST_LANDSCAPE_ORGANIZER || resultCode != Activity.RESULT_OK || data == null) return;
        String locationId = data.getStringExtra("locationId");
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        // A pick for the home alias is stored on the LocationManager and nowhere else.
        if (Location.ID_HOME.equals(locationId)) {
            lm.setHomeLandscapeId(data.getStringExtra("landscapeId"));
            lm.apply();
            return;
        }
        // Without a location id, the pick applies to the selected location, resolved to its real
        // id.
        if (locationId == null) {
            locationId = lm.resolveId(lm.getSelectedId());
        }
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // Unknown locations are ignored.
        if (info == null) return;
        info.setLandscapeId(data.getStringExtra("landscapeId"));
        // The location's own info is applied before the collection.
        info.apply();
        LocationInfoCollection.geti().apply();
        // Compares against the real home id, after the pick has been stored on that location.
        if (locationId.equals(lm.getHomeId())) {
            lm.setHomeLandscapeId(null);
            lm.apply();
        }
    }

    public PanelsController getPanelsController() {
        return panelsController;
    }

    public AppContext getAppContext() {
        return app;
    }
}
