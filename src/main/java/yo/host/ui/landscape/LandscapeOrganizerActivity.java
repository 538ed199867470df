/*
 * Lets the user pick a landscape for a location from four sections (live/native, editable, remote
 * and nearby photo landscapes), or bring in a new one from the device gallery or the camera.
 * onCreate reads the launching intent and builds one controller per section. It gives each
 * controller the starting landscape id only when that id belongs to its section, then routes every
 * controller's selection events into a LandscapeSelectionController that keeps the selected id.
 * When that controller raises changeEvent, onSelectionChanged clears every section's highlight and
 * sets it again in the section that matches the landscape's kind. If the landscape is still
 * loading, the waitingForLandscape flag defers this until applyPendingSelection runs. Camera,
 * gallery and sky eraser results return through onActivityResult, and onDestroy disposes every
 * controller.
 */
package yo.host.ui.landscape;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import rs.lib.DeviceInfo;
import rs.lib.AppRuntime;
import rs.lib.RsDebug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Translator;
import rs.lib.util.Assert;

import yo.app.R;
import yo.host.Host;
import yo.host.model.options.LandscapeCacheCleaner;
import yo.host.model.options.LandscapeParamsApplier;
import yo.host.ui.landscape.helper.ItemSizeCalculator;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.skyeraser.ui.hint.ViewHighlighter;
import yo.lib.skyeraser.util.FileUtil;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Screen for choosing a landscape. Coordinates the native, photo, editable and remote landscape
 * controllers and opens photos from the device gallery or the camera.
 */
public class LandscapeOrganizerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in onCreate and editLandscape. EXTRA_LOCATION_ID picks the stored
     * landscape for the default item, and EXTRA_RESOLVED_LOCATION_ID picks the LocationInfo and
     * the nearby photo location.
     */
    public static final String EXTRA_LOCATION_ID = "locationId";
    public static final String EXTRA_RESOLVED_LOCATION_ID = "resolvedLocationId";
    public static final String EXTRA_SELECTED_LANDSCAPE_ID = "selectedLandscapeId";
    /**
     * The value is a list of landscape ids, and each becomes a LandscapeItem in onCreate.
     */
    public static final String EXTRA_LANDSCAPES = "ids";
    public static final String EXTRA_SHOW_DEFAULT_LANDSCAPE = "extra_show_default_landscape";
    public static final String EXTRA_EDIT_ENABLED = "extra_edit_enabled";
    public static final String EXTRA_OPEN_CAMERA_ENABLED = "extra_open_camera_enabled";
    public static final String EXTRA_SHOW_NEW = "extra_show_new";
    /**
     * Read from the launching intent's extras, not from the live selection, by editLandscape and
     * onEditResult.
     */
    public static final String EXTRA_CURRENT_LANDSCAPE = "extra_current_landscape";
    /**
     * Request codes are matched in onActivityResult. The permission code is kept apart from them
     * and goes to onRequestPermissionsResult.
     */
    protected static final int BROWSE_FOR_PHOTO_REQUEST_CODE = 3;
    private static final String TAG = "LandscapeOrganizerActivity";
    private static final int REQUEST_CODE_EDIT = 8;
    private static final int REQUEST_CODE_EDIT_REMOTE = 9;
    private static final int REQUEST_CODE_TAKE_PHOTO = 2;
    private static final int PERMISSION_REQUEST_CODE_FOR_PLAIN_GALLERY = 2;
    /**
     * Read from the "openEnabled" extra with a default of true, and controls whether the device
     * gallery button is shown.
     */
    private boolean openEnabled = false;
    /**
     * True only on a fresh start whose intent asks for it. The first posted onResume runnable
     * consumes it, so the picker opens at most once.
     */
    private boolean openGalleryOnStart;
    /**
     * Bundle key under which lastResultIntent survives recreation of the activity.
     */
    private String lastResultKey = "extra_last_result";
    /**
     * Last successful gallery pick result. It is cleared when a pick is cancelled.
     */
    private Intent lastResultIntent;
    /**
     * Default landscape and the landscapes passed in the intent.
     */
    private ArrayList<LandscapeItem> items;
    private GalleryController galleryController;
    private LandscapeOrganizerFragment editableLandscapesController;
    private RemoteLandscapesController remoteLandscapesController;
    private PhotoLandscapesController photoLandscapesController;
    private View deviceGalleryView;
    /**
     * The discovery hint popup while it is showing, otherwise null. While it is non-null, back
     * presses only dismiss it and no second popup is created.
     */
    private PopupWindow hintPopup;
    private ViewHighlighter galleryHint;
    private ViewHighlighter cameraHint;
    /**
     * Output location handed to the camera app. It is kept in the saved state because the activity
     * can be recreated while the camera is in front.
     */
    private Uri lastPictureUri;
    private View progressView;
    private NativeLandscapesController nativeLandscapesController;
    private LocationInfo location;
    private String locationId;
    private String resolvedLocationId;
    private boolean editEnabled;
    private LandscapeSelectionController landscapeSelectionController;
    private Button editButton;
    /**
     * Set when the selected landscape has no LandscapeInfo yet because a section is still loading.
     * applyPendingSelection acts only while it is set, and onPause clears it.
     */
    private boolean waitingForLandscape;
    /**
     * Cleared by the EXTRA_OPEN_CAMERA_ENABLED extra to hide the camera button.
     */
    private boolean cameraEnabled = true;
    /**
     * Handles the current gallery permission request. onRequestPermissionsResult sends a result
     * here when the request code matches.
     */
    private PermissionRequester permissionRequester;
    private static final String EXTRA_LAST_PICTURE_URI = "extra_last_picture_uri";
    private static final String EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY = "extra_gallery_and_camera_buttons_discovery";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are read before setContentView. The views built below depend on them.
        ArrayList<String> landscapeIds = getIntent().getStringArrayListExtra(EXTRA_LANDSCAPES);
        String selectedLandscapeId = getIntent().getStringExtra(EXTRA_SELECTED_LANDSCAPE_ID);
        locationId = getIntent().getStringExtra(EXTRA_LOCATION_ID);
        resolvedLocationId = getIntent().getStringExtra(EXTRA_RESOLVED_LOCATION_ID);
        boolean showDefaultLandscape = getIntent().getBooleanExtra(EXTRA_SHOW_DEFAULT_LANDSCAPE, false);
        openEnabled = getIntent().getBooleanExtra("openEnabled", true);
        editEnabled = getIntent().getBooleanExtra(EXTRA_EDIT_ENABLED, false);
        boolean startNew = getIntent().getBooleanExtra(EXTRA_SHOW_NEW, false);
        cameraEnabled = getIntent().getBooleanExtra(EXTRA_OPEN_CAMERA_ENABLED, true);

        setContentView(R.layout.landscape_organizer_layout);

        Toolbar tb = findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        tb.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        progressView = findViewById(R.id.progress_view);
        // TV devices get no gallery, camera or edit button row.
        findViewById(R.id.buttons_section).setVisibility(DeviceInfo.isTv ? View.GONE : View.VISIBLE);

        // A null savedInstanceState means a fresh start, so a rotation does not open the gallery a
        // second time.
        openGalleryOnStart = savedInstanceState == null && getIntent().getBooleanExtra("extra_open_gallery", false);
        if (DeviceInfo.isPhone) {
            // show back icon
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        setTitle(Translator.translate("Landscapes"));
        galleryController = new GalleryController(this);
        editButton = findViewById(R.id.edit);
        editButton.setVisibility(editEnabled ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editLandscape();
            }
        });
        editButton.setText(Translator.translate("Edit Landscape"));
        ArrayList<LandscapeItem> items = new ArrayList<LandscapeItem>();
        deviceGalleryView = findViewById(R.id.device_gallery);
        deviceGalleryView.setOnClickListener(this);
        deviceGalleryView.setVisibility(openEnabled ? View.VISIBLE : View.GONE);
        View cameraButton = findViewById(R.id.camera);
        cameraButton.setOnClickListener(this);
        cameraButton.setVisibility(cameraEnabled ? View.VISIBLE : View.GONE);

        boolean hasDefaultItem = false;
        // The "Default" item is built only when a resolved location is known and the caller asked
        // for it.
        if (resolvedLocationId != null && showDefaultLandscape) {
            location = LocationInfoCollection.geti().get(resolvedLocationId);
            // Looks up the stored landscape by the unresolved location id. With none stored, it
            // falls back to the built-in village landscape, so the assert below always passes.
            String landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(locationId);
            if (landscapeId == null) landscapeId = "com.yowindow.village";
            Assert.notNull(landscapeId, "landscapeId can NOT be null");
            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
            String title;
            // A missing LandscapeInfo or manifest still gives a usable title, just without the
            // landscape name in brackets.
            if (info == null || info.getManifest() == null) {
                title = Translator.translate("Default");
            } else {
                title = Translator.translate("Default") + " (" + Translator.translate(info.getManifest().getName()) + ")";
            }
            items.add(new LandscapeItem(title, landscapeId, true));
            hasDefaultItem = true;
        }
        if (selectedLandscapeId != null && selectedLandscapeId.startsWith("file://")) {
            galleryController.setSelectedPath(selectedLandscapeId);
        }
        // Each id must resolve to a LandscapeInfo with a manifest, because its name is read
        // without a null check. Ids in the model's demo set get a translated "Demo" suffix.
        if (landscapeIds != null) {
            for (String id : landscapeIds) {
                LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
                String title = Translator.translate(info.getManifest().getName());
                if (Host.getInstance().getModel().getDemoLandscapes().contains(id)) {
                    title += " (" + Translator.translate("Demo") + ")";
                }
                items.add(new LandscapeItem(title, info.getId()));
            }
        }
        this.items = items;

        // This may be null when the selected id is null or unknown, so every section check below
        // tests it first.
        LandscapeInfo selectedLandscapeInfo = LandscapeInfoCollection.geti().get(selectedLandscapeId);
        int itemSize = ItemSizeCalculator.computeItemSize(this);

        nativeLandscapesController = new NativeLandscapesController();
        nativeLandscapesController.setItemSize(itemSize, itemSize);
        // The native section is seeded when the selection is native, or whenever a default item
        // exists.
        if ((selectedLandscapeInfo != null && selectedLandscapeInfo.isNative()) || hasDefaultItem) nativeLandscapesController.setLandscapeId(selectedLandscapeId);
        nativeLandscapesController.attach(this, findViewById(R.id.native_landscapes_card));
        nativeLandscapesController.changeEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (photoLandscapesController != null) {
                    photoLandscapesController.refresh();
                }
            }
        });
        nativeLandscapesController.selectionEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LandscapeSelection selection = nativeLandscapesController.getSelectedItem();
                // Picking the default item maps to a null id, so the selection means "use the
                // location's default" rather than a fixed landscape.
                String landscapeId = selection.isDefault ? null : selection.landscapeId;
                landscapeSelectionController.setSelectedLandscapeId(landscapeId);
                landscapeSelectionController.applySelection(landscapeId, null);
            }
        });

        editableLandscapesController = new LandscapeOrganizerFragment();
        editableLandscapesController.setItemSize(itemSize, itemSize);
        LandscapeStorage landscapeStorage = new LandscapeStorage(this);
        // A local landscape whose storage already holds a sky mask file is treated as finished and
        // goes to the remote section. A local landscape without one goes to the editable section.
        // For example, a local landscape with a mask seeds remoteLandscapesController, and without
        // a mask it seeds editableLandscapesController.
        boolean hasSkyMask = selectedLandscapeInfo != null && selectedLandscapeInfo.getLocalPath() != null
                && landscapeStorage.hasFile(LandscapeStorage.SKY_MASK, selectedLandscapeInfo.getLocalPath());
        boolean isLocalLandscape = LandscapeInfo.isLocalLandscape(selectedLandscapeId);
        boolean isServerLandscape = LandscapeInfo.isServerLandscape(selectedLandscapeId);
        if (!hasDefaultItem && selectedLandscapeInfo != null && !hasSkyMask && isLocalLandscape) {
            editableLandscapesController.setLandscapeId(selectedLandscapeId);
        }
        editableLandscapesController.attach(this);
        editableLandscapesController.selectionEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                String landscapeId = editableLandscapesController.getSelectedLandscapeId();
                landscapeSelectionController.setSelectedLandscapeId(landscapeId);
                landscapeSelectionController.applySelection(landscapeId, null);
            }
        });
        // Clearing the editable list only marks the selection as changed and leaves the selected
        // id as it is.
        editableLandscapesController.clearEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                landscapeSelectionController.setChanged(true);
            }
        });
        // Unlike selectionEvent, a change only records the id and does not call applySelection.
        editableLandscapesController.changeEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                String id = editableLandscapesController.getSelectedLandscapeId();
                landscapeSelectionController.setSelectedLandscapeId(id);
            }
        });
        // Editable and remote controllers raise pendingEvent when loading finishes, which lets a
        // deferred selection be highlighted.
        editableLandscapesController.pendingEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                applyPendingSelection();
            }
        });

        remoteLandscapesController = new RemoteLandscapesController();
        remoteLandscapesController.setItemSize(itemSize, itemSize);
        if (!hasDefaultItem && selectedLandscapeInfo != null && hasSkyMask) {
            remoteLandscapesController.setLandscapeId(selectedLandscapeId);
        }
        remoteLandscapesController.attach(this);
        remoteLandscapesController.selectionEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                String landscapeId = remoteLandscapesController.getSelectedLandscapeId();
                landscapeSelectionController.setSelectedLandscapeId(landscapeId);
                landscapeSelectionController.applySelection(landscapeId, null);
            }
        });
        remoteLandscapesController.pendingEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                applyPendingSelection();
            }
        });

        // Created after the section controllers. Their listeners above read this field only when
        // an event fires, so they depend on no event firing before this assignment.
        landscapeSelectionController = new LandscapeSelectionController();
        landscapeSelectionController.setSelectedLandscapeId(selectedLandscapeId);
        landscapeSelectionController.attach(this);
        // Every selection change redraws the highlights through onSelectionChanged.
        landscapeSelectionController.changeEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                onSelectionChanged();
            }
        });
        photoLandscapesController = new PhotoLandscapesController();
        // The photo section shares the selection controller's selection model, so the photo
        // selection and the main selection come from one source.
        photoLandscapesController.setSelectionModel(landscapeSelectionController.getSelectionModel());
        photoLandscapesController.selectEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LandscapeSelection selection = photoLandscapesController.getSelectedItem();
                landscapeSelectionController.select(selection);
            }
        });
        photoLandscapesController.unselectEvent.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LandscapeSelection selection = photoLandscapesController.getSelectedItem();
                landscapeSelectionController.unselect(selection);
            }
        });
        photoLandscapesController.setOnRequestListener(new PhotoLandscapesController.OnRequestListener() {
            @Override
            public void onRequest() {
                // A request from the photo section closes the screen with result code 11 and no
                // landscape.
                landscapeSelectionController.finishWithResult(null, null, 11);
            }
        });
        photoLandscapesController.setItemSize(itemSize, itemSize);
        // Server landscapes are highlighted in the photo section unless the default item is shown.
        if (!hasDefaultItem && isServerLandscape) {
            photoLandscapesController.setLandscapeId(selectedLandscapeId);
        }
        // The photo section gets a location only when a non-empty resolved id was passed.
        if (!TextUtils.isEmpty(resolvedLocationId)) {
            photoLandscapesController.setLocationId(resolvedLocationId);
        }
        photoLandscapesController.attach(this);
        // EXTRA_SHOW_NEW decides whether the photo section opens fresh or starts normally.
        if (startNew) {
            photoLandscapesController.startNew();
        } else {
            photoLandscapesController.start();
        }
        // Phones are held in portrait. From API 18 the sensor variant also allows upside-down
        // portrait.
        if (DeviceInfo.isPhone) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        ((TextView)findViewById(R.id.photo_landscape_card).findViewById(R.id.title)).setText(Translator.translate("Nearby"));
        ((TextView)findViewById(R.id.native_landscapes_card).findViewById(R.id.title)).setText(Translator.translate("Live landscapes"));
        ((TextView)findViewById(R.id.user_landscape_card).findViewById(R.id.title)).setText(Translator.translate("My landscapes"));
        ((TextView)findViewById(R.id.imported_landscape_card).findViewById(R.id.title)).setText(Translator.translate("Recent"));
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Below Honeycomb this returns null, and the inflater then creates the view by its own
        // default path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return super.onCreateView(parent, name, context, attrs);
        else return null;
    }

    @Override
    protected void onDestroy() {
        // The selection controller is always created in onCreate, so it is disposed without a null
        // check. The other controllers are nulled after disposal.
        landscapeSelectionController.dispose();
        if (galleryController != null) {
            // The listener is removed before disposal so that no late gallery callback reaches
            // this finishing activity.
            galleryController.setListener(null);
            galleryController.dispose();
            galleryController = null;
        }

        if (photoLandscapesController != null) {
            photoLandscapesController.dispose();
            photoLandscapesController = null;
        }

        if (editableLandscapesController != null) {
            editableLandscapesController.dispose();
            editableLandscapesController = null;
        }

        if (remoteLandscapesController != null) {
            remoteLandscapesController.dispose();
            remoteLandscapesController = null;
        }

        if (nativeLandscapesController != null) {
            nativeLandscapesController.dispose();
            nativeLandscapesController = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in a fixed order: an open hint popup, then the photo section, then the
        // selection controller. Only when none of them consumes it does the screen finish as
        // cancelled.
        if (hintPopup != null) {
            hintPopup.dismiss();
            hintPopup = null;
            return;

        }

        if (photoLandscapesController != null && photoLandscapesController.handleBackPressed()) return;
        if (landscapeSelectionController.handleBackPressed()) return;
        landscapeSelectionController.finishWithResult(null, null, Activity.RESULT_CANCELED);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.camera:
                openCamera();
                break;

            case R.id.device_gallery:
                browseForPhoto();
        }
    }

    /**
     * Runs on pendingEvent. It acts only while a selection is deferred and neither the editable
     * nor the remote section is still loading. Native and isRemote landscapes are left alone here.
     * An editable one is highlighted in the editable section and any other kind in the remote
     * section. The flag is cleared before the lookup, so an id that is still unknown is dropped
     * rather than retried.
     */
    private void applyPendingSelection() {
        if (!waitingForLandscape) return;
        boolean isLoading = editableLandscapesController.isLoading() || remoteLandscapesController.isLoading();
        if (isLoading) return;
        waitingForLandscape = false;
        String landscapeId = landscapeSelectionController.getSelectedLandscapeId();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        if (info == null) return;
        if (info.isNative()) return;
        if (info.isRemote()) return;
        if (info.isEditable()) {
            editableLandscapesController.setLandscapeId(landscapeId);
        } else {
            remoteLandscapesController.setLandscapeId(landscapeId);
        }
    }


    /**
     * Clears all four section highlights first, so at most one section shows the selection
     * afterwards. The selected id must be non-null because its prefix is tested. Ids with the
     * native prefix go to the native section. Otherwise the LandscapeInfo decides: isRemote goes
     * to the photo section, editable goes to the editable section (which is then paused), and
     * anything else goes to the remote section with its selection shown.
     */
    private void onSelectionChanged() {
        String landscapeId = landscapeSelectionController.getSelectedLandscapeId();
        waitingForLandscape = false;
        photoLandscapesController.setLandscapeId(null);
        remoteLandscapesController.setLandscapeId(null);
        editableLandscapesController.setLandscapeId(null);
        nativeLandscapesController.setLandscapeId(null);
        if (landscapeId.startsWith("com.yowindow")) {
            nativeLandscapesController.setLandscapeId(landscapeId);
        } else {
            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
            // An id with no info is deferred while a section is loading, with the edit button
            // disabled until then. With nothing loading, the id can never be resolved, so this
            // throws.
            if (info == null) {
                // While landscapes are still loading the selection is applied later
                boolean isReloading = editableLandscapesController.isLoading() || remoteLandscapesController.isLoading();
                if (isReloading) {
                    if (RsDebug.debug) {
                        Toast.makeText(this, "Loading ...", Toast.LENGTH_SHORT).show();
                    }
                    waitingForLandscape = true;
                    editButton.setEnabled(false);
                    return;
                } else {
                    throw new RuntimeException(String.format("landscapeInfo null for %s", landscapeId));
                }
            }
            // The edit button is enabled only for editable landscapes.
            editButton.setEnabled(info.isEditable());
            nativeLandscapesController.setLandscapeId(null);
            if (info.isRemote()) {
                photoLandscapesController.setLandscapeId(landscapeId);
                editableLandscapesController.setLandscapeId(null);
                remoteLandscapesController.setLandscapeId(null);
            } else if (info.isEditable()) {
                photoLandscapesController.setLandscapeId(null);
                remoteLandscapesController.setLandscapeId(null);
                editableLandscapesController.setLandscapeId(landscapeId);
                editableLandscapesController.pause();
            } else {
                photoLandscapesController.setLandscapeId(null);
                editableLandscapesController.setLandscapeId(null);
                remoteLandscapesController.setLandscapeId(landscapeId);
                remoteLandscapesController.showSelection();
            }
        }
    }

    private void onGalleryPermissionGranted() {
        editableLandscapesController.refresh();
        // Mode 3 is set before open() so the gallery controller opens in that mode. The editable
        // list is refreshed first.
        galleryController.mode = 3;
        galleryController.open();
    }

    /**
     * Does nothing when no app can handle the capture intent.
     */
    private void openCamera() {
        if (landscapeSelectionController.isDiscoveryMode()) {
            AppRuntime.get().firebaseAnalytics.logEvent("lo_discovery_open_camera", new Bundle());
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            // account for Android 7.0 sandboxing
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = createCameraFile();
                if (file == null) {
                    Toast.makeText(this, Translator.translate("Error"), Toast.LENGTH_SHORT).show();
                    return;
                }
                lastPictureUri = FileProvider.getUriForFile(this, "yo.app.fileprovider", file);
            } else {
                File picturesDir = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
                lastPictureUri = Uri.fromFile(new File(picturesDir, createCameraFileName() + ".jpg"));
            }
            if (lastPictureUri == null) {
                Toast.makeText(this, Translator.translate("Error"), Toast.LENGTH_SHORT).show();
                return;
            }
            // the camera writes the photo to lastPictureUri
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, lastPictureUri);
            startActivityForResult(cameraIntent, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    /**
     * Timestamp to the second, giving names such as "camera_landscape_" followed by eight date
     * digits, an underscore and six time digits. Two shots within the same second get the same
     * name.
     */
    private String createCameraFileName() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "camera_landscape_" + format.format(new Date());
    }

    private File createCameraFile() {
        return FileUtil.createFile(this, createCameraFileName(), ".jpg");
    }

    /**
     * Opens the sky eraser for the landscape passed in EXTRA_CURRENT_LANDSCAPE. It returns quietly
     * when that extra is missing or empty. The result arrives in onEditResult.
     */
    public void editLandscape() {
        Bundle bundle = getIntent().getExtras();
        String landscapeId = bundle.getString(EXTRA_CURRENT_LANDSCAPE, null);
        if (TextUtils.isEmpty(landscapeId)) return;
        Intent intent = yo.lib.skyeraser.activity.SkyEraserActivity.createIntent(this, landscapeId);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty permissions array comes back when the request was interrupted and is ignored.
        // Otherwise the result goes to the pending PermissionRequester when the codes match, and
        // to the editable section in every other case.
        if (permissions == null || permissions.length == 0) return;
        RsDebug.log(TAG, "onRequestPermissionsResult(), permissions[0]=" + permissions[0] + ", grantResults[0]=" + grantResults[0]);
        if (permissionRequester != null && permissionRequester.requestCode == requestCode) {
            permissionRequester.onPermissionResult(permissions, grantResults);
        } else if (editableLandscapesController != null) {
            editableLandscapesController.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (lastResultIntent != null) outState.putParcelable(lastResultKey, lastResultIntent);
        if (lastPictureUri != null)outState.putParcelable(EXTRA_LAST_PICTURE_URI, lastPictureUri);
        // Besides the two result values, the discovery flag and the editable section's state are
        // saved. onRestoreInstanceState reads the same keys back.
        outState.putBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, landscapeSelectionController.isDiscoveryMode());
        editableLandscapesController.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The platform calls this after onCreate, so the controllers used below already exist.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(lastResultKey)) lastResultIntent = savedInstanceState.getParcelable(lastResultKey);
        if (savedInstanceState.containsKey(EXTRA_LAST_PICTURE_URI)) lastPictureUri = savedInstanceState.getParcelable(EXTRA_LAST_PICTURE_URI);
        landscapeSelectionController.setDiscoveryMode(savedInstanceState.getBoolean(EXTRA_GALLERY_AND_CAMERA_BUTTONS_DISCOVERY, false));
        editableLandscapesController.loadState(savedInstanceState);
    }

    /**
     * The four local request codes are handled first. Every result, handled or not, is then also
     * passed to the selection controller and the editable section, which may use their own codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        RsDebug.log(TAG, "onActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode);
        // Check which request we're responding to
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                onCameraResult(resultCode, data);
                break;
            case BROWSE_FOR_PHOTO_REQUEST_CODE:
                onPhotoPicked(resultCode, data);
                break;
            case REQUEST_CODE_EDIT:
                onEditResult(requestCode, resultCode, data);
                break;
            case REQUEST_CODE_EDIT_REMOTE:
                onEditResult(requestCode, resultCode, data);
                break;
        }
        landscapeSelectionController.handleActivityResult(requestCode, resultCode, data);
        editableLandscapesController.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * User took a photo to use it as a landscape.
     */
    private void onCameraResult(int resultCode, Intent data) {
        // Analytics is logged before the result code is checked, so a cancelled capture is counted
        // too. The uri is consumed once and cleared, and a successful capture ends discovery mode.
        if (landscapeSelectionController.isDiscoveryMode()) {
            AppRuntime.get().firebaseAnalytics.logEvent("lo_discovery_camera_result", new Bundle());
        }
        if (resultCode != Activity.RESULT_OK) return;
        if (lastPictureUri == null) return;
        landscapeSelectionController.openPhoto(lastPictureUri, true, true);
        lastPictureUri = null;
        landscapeSelectionController.setDiscoveryMode(false);
    }

    /**
     * Acts only on a successful edit that reports param_landscape_updated. It clears the landscape
     * cache, records the analytics property, applies any returned params, and takes the edited
     * landscape id from the result's data uri.
     */
    private void onEditResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) return;
        if (!data.getBooleanExtra("param_landscape_updated", false)) return;
        LandscapeCacheCleaner.clean();
        Host.getInstance().firebaseAnalytics.setUserProperty("photo_landscape_made", "true");
        applySkyEraserParams(data);
        String editedLandscapeId = data.getData().toString();

        LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(editedLandscapeId);


        Bundle bundle = getIntent().getExtras();
        String currentLandscapeId = bundle.getString(EXTRA_CURRENT_LANDSCAPE, null);
        // The current landscape's preview is used when the edited id is unknown but differs from a
        // known current id. For example, edited "b" is not in the collection and current is "a",
        // so a's preview is refreshed. If the edited id is unknown and no such current id exists,
        // the error is reported (strict mode throws) and nothing is applied.
        boolean useCurrentLandscape = (landscapeInfo == null && currentLandscapeId != null && editedLandscapeId != null && !currentLandscapeId.equals(editedLandscapeId));
        if (!useCurrentLandscape && landscapeInfo == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("editedLandscapeId=");
            sb.append(editedLandscapeId);
            if (requestCode == REQUEST_CODE_EDIT) {
                sb.append("\n");
                sb.append("currentLandscapeId=");
                sb.append(currentLandscapeId);
            }
            String message = sb.toString();
            if (RsDebug.isStrict) {
                throw new RuntimeException("landscapeInfo null: " + message);
            }
            RsDebug.error("landscapeInfo null", message);
            // nothing was applied to landscape
            return;
        }
        // The preview file is removed from Picasso's memory cache and deleted, so the list does
        // not keep showing the picture from before the edit.
        File file = new LandscapeStorage(this).getPreviewFile(useCurrentLandscape ? LandscapeInfoCollection.geti().get(currentLandscapeId) : landscapeInfo);
        Picasso.with(this).invalidate(file);
        file.delete();
        // The edited landscape is marked changed and becomes the applied selection.
        landscapeSelectionController.setChanged(true);
        landscapeSelectionController.setSelectedLandscapeId(editedLandscapeId);
        landscapeSelectionController.applySelection(editedLandscapeId, null);
    }

    /**
     * Applies the parameters returned by the sky eraser.
     */
    private void applySkyEraserParams(Intent data) {
        // Results without a params bundle leave the landscape parameters untouched.
        if (data.getExtras() == null) return;
        if (!data.hasExtra("extra_params")) return;
        Bundle params = data.getBundleExtra("extra_params");
        new LandscapeParamsApplier().apply(params);
    }

    /**
     * A cancelled pick clears the stored result. A successful pick with no data leaves the
     * previous one in place. A real pick opens the photo and ends discovery mode.
     */
    private void onPhotoPicked(int resultCode, Intent data) {
        if (landscapeSelectionController.isDiscoveryMode()) {
            AppRuntime.get().firebaseAnalytics.logEvent("lo_discovery_photo_selected", new Bundle());
        }
        if (resultCode != RESULT_OK) {
            lastResultIntent = null;
            return;
        }
        if (data == null) return;
        // file uri
        lastResultIntent = data;
        landscapeSelectionController.openPhoto(lastResultIntent.getData(), false, false);
        landscapeSelectionController.setDiscoveryMode(false);
    }

    @SuppressLint("NewApi")
    private void browseForPhoto() {
        if (landscapeSelectionController.isDiscoveryMode()) {
            AppRuntime.get().firebaseAnalytics.logEvent("lo_discovery_browse_for_photo", new Bundle());
        }
        // Each tap replaces the previous requester, so only the newest request code and callback
        // are matched in onRequestPermissionsResult.
        permissionRequester = new PermissionRequester(
                this,
                PERMISSION_REQUEST_CODE_FOR_PLAIN_GALLERY,
                new Runnable() {
                    @Override
                    public void run() {
                        onGalleryPermissionGranted();
                    }
                },
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                Translator.translate("A permission required to open files"));
        permissionRequester.request();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Ends the app indexing view action that onStart began.
        FirebaseUserActions.getInstance().end(getAppIndexAction());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hint depends on laid-out sizes, so it is retried on each layout change of the
        // highlight section. A new listener is added on every resume.
        findViewById(R.id.highlight_section).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                showHintIfNeeded();
            }
        });
        // Posted so it runs after the first layout pass. The one-shot gallery opening happens here
        // for the same reason.
        findViewById(R.id.native_landscapes_card).post(new Runnable() {
            @Override
            public void run() {
                showHintIfNeeded();
                if (openGalleryOnStart) {
                    openGalleryOnStart = false;
                    browseForPhoto();
                }
            }
        });

        if (photoLandscapesController != null) photoLandscapesController.resume();
    }

    @Override
    protected void onPause() {
        // Dropping the pending flag means a deferred selection that resolves while paused is not
        // applied on return.
        if (photoLandscapesController != null) photoLandscapesController.pause();
        waitingForLandscape = false;
        super.onPause();
    }

    /**
     * The hint appears only in discovery mode and only when none is already open.
     */
    private void showHintIfNeeded() {
        if (!landscapeSelectionController.isDiscoveryMode()) return;
        if (hintPopup != null) return;
        showHintPopup();
    }

    /**
     * Highlights the gallery and camera buttons, shows grid_hide_view and places the message popup
     * below the button row. The popup width is twice the gallery button's measured width, which is
     * why it waits for layout. Dismissing the popup undoes all of this and clears hintPopup, so
     * showHintIfNeeded can show it again.
     */
    private void showHintPopup() {
        if (galleryHint == null)  {
            galleryHint = new ViewHighlighter(findViewById(R.id.device_gallery));
            galleryHint.show();
        }
        if (cameraHint == null) {
            cameraHint = new ViewHighlighter(findViewById(R.id.camera), true);
            cameraHint.show();
        }
        findViewById(R.id.grid_hide_view).setVisibility(View.VISIBLE);
        String message = Translator.translate("Open a photo or take a picture");
        View view = LayoutInflater.from(this).inflate(R.layout.popup_hint, null);
        TextView textView = view.findViewById(R.id.message);
        textView.setText(message);
        final PopupWindow window = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setAnimationStyle(R.style.PopupHintAnimation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setElevation(10);
        }
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.popup_background));
        // Together with the background drawable set above, this lets a touch outside the popup
        // dismiss it.
        window.setOutsideTouchable(true);
        window.setWidth(findViewById(R.id.device_gallery).getWidth() * 2);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (galleryHint != null) {
                    galleryHint.hide();
                    galleryHint = null;
                }
                if (cameraHint != null) {
                    cameraHint.hide();
                    cameraHint = null;
                }
                hintPopup = null;
                findViewById(R.id.grid_hide_view).setVisibility(View.GONE);
            }
        });
        int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        window.showAsDropDown(findViewById(R.id.buttons_section), margin, margin);
        hintPopup = window;
    }

    /**
     * App Indexing action of this screen.
     */
    public Action getAppIndexAction() {
        return Actions.newView("LandscapeOrganizer", "http://[ENTER-YOUR-URL-HERE]");
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseUserActions.getInstance().start(getAppIndexAction());
    }

    /**
     * Scrolls so that the view's bottom edge sits at the top of the visible area. getBottom is
     * relative to the view's parent, so this lines up only when that parent is the scroll view's
     * content.
     */
    public void scrollTo(View view) {
        NestedScrollView scrollView = findViewById(R.id.content_scroll_view);
        int y = Math.round(view.getBottom());
        RsDebug.log(TAG, "scrollTo: %d", y);
        scrollView.scrollTo(0, y);
    }

    public PhotoLandscapesController getPhotoLandscapesController() {
        return photoLandscapesController;
    }

    public LandscapeOrganizerFragment getEditableLandscapesController() {
        return editableLandscapesController;
    }

    public RemoteLandscapesController getRemoteLandscapesController () {
        return remoteLandscapesController;
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }


    /**
     * Requests one runtime permission and runs onGranted once it is held. The owning activity must
     * send the matching permission result to onPermissionResult.
     */
    public static class PermissionRequester {

        private final Activity activity;
        private final String permission;
        private final String rationale;
        public int requestCode;
        public Runnable onGranted;

        public PermissionRequester(Activity activity, int requestCode, Runnable callback, String permission, String rationale) {
            this.activity = activity;
            this.requestCode = requestCode;
            onGranted = callback;
            this.permission = permission;
            this.rationale = rationale;
        }

        @SuppressLint("NewApi")
        public void request() {
            // Before Android 6.0 permissions are granted at install, so the callback runs at once.
            boolean needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            if (needsPermission) {
                boolean granted = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

                if (!granted) {
                    activity.requestPermissions(new String[]{permission}, requestCode);
                    return;
                }
            }
            onGranted.run();
        }

        /**
         * Reads only the first result, which matches the single permission that request() asks
         * for. A denial shows the rationale dialog instead of the callback.
         */
        public void onPermissionResult(String[] permissions, int[] grantResults) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (!granted) {
                showRationale();
                return;
            }

            onGranted.run();
        }

        /**
         * The dialog offers Retry, which calls request() again, and Cancel, which does nothing.
         */
        private void showRationale() {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = Translator.translate(Translator.translate("Landscapes"));
            builder.setMessage(Translator.translate(rationale))
                    .setCancelable(true)
                    .setTitle(title)
                    .setNegativeButton(Translator.translate("Cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i1) {
                        }
                    })
                    .setPositiveButton(Translator.translate("Retry"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            request();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * A title and landscape id pair for the list. toString returns the title, so list adapters
     * display it. Only the three-argument constructor can set isDefault.
     */
    static public class LandscapeItem {
        public String title;
        public String landscapeId;
        private boolean isDefault;

        public LandscapeItem(String title, String landscapeId) {
            this.title = title;
            this.landscapeId = landscapeId;
        }

        public LandscapeItem(String title, String landscapeId, boolean isDefault) {
            this(title, landscapeId);
            this.isDefault = isDefault;
        }

        @Override
        public String toString() {
            return title;
        }
    }

}
