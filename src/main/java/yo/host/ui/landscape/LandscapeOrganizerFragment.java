/*
 * Wraps a LandscapeListController for the landscape organizer screen. It re-dispatches the
 * controller's item, list and layout events on this fragment's own signals, and most public
 * methods only delegate to the controller. When the controller asks for a load, the fragment reads
 * the user landscape directory through a support Loader, registers unseen landscapes in the shared
 * LandscapeInfoCollection, and hands the list back to the controller. Both restore buttons route
 * through a storage permission request, so the hosting activity must pass permission results to
 * handlePermissionResult.
 */
package yo.host.ui.landscape;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import rs.lib.LibConfig;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.Translator;

import yo.app.R;
import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LocalLandscapeInfoLoader;

public class LandscapeOrganizerFragment extends BaseLandscapeFragment {
	private LandscapeOrganizerActivity organizer;
	private LandscapeListController controller;

	private LandscapeStorage landscapeStorage;
	private Button restoreButton;
	private View restoreGalleryButton;
	/**
	 * False until the first permission request completes, so a restore that finishes before any
	 * user-started request shows no toast.
	 */
	private boolean myShowRestoreToast;
	/**
	 * Non-null only from requestStoragePermission until that request's finish runnable runs;
	 * handlePermissionResult reads it to route results.
	 */
	private LandscapeOrganizerActivity.PermissionRequester myPermissionRequest;

	public LandscapeOrganizerFragment() {
		// The controller exists from construction, so the delegating methods have a target, but it
		// only gets its views in attach.
		this.controller = new LandscapeListController();
	}

	/**
	 * Must run before any other method: controller, landscapeStorage and both buttons are set up only here.
	 * Each call adds another set of listeners to the controller.
	 */
	public void attach(LandscapeOrganizerActivity organizer) {
		this.organizer = organizer;
		this.landscapeStorage = new LandscapeStorage(organizer);
		this.controller.setEditable(true);
		this.controller.setSelectable(true);
		// Select, open and remove events pass their event object through unchanged, while list and
		// layout changes are re-dispatched with a null payload.
		this.controller.onItemSelect.add(new EventListener() {
			public void onEvent(Event event) {
				LandscapeOrganizerFragment.this.onItemSelect.dispatch(event);
			}
		});
		this.controller.onItemOpen.add(new EventListener() {
			public void onEvent(Event event) {
				LandscapeOrganizerFragment.this.onItemOpen.dispatch(event);
			}
		});
		this.controller.onItemRemove.add(new EventListener() {
			public void onEvent(Event event) {
				LandscapeOrganizerFragment.this.onItemRemove.dispatch(event);
			}
		});
		this.controller.onListChange.add(new EventListener() {
			public void onEvent(Event event) {
				LandscapeOrganizerFragment.this.onListChange.dispatch(null);
			}
		});
		this.controller.onLayoutChange.add(new EventListener() {
			public void onEvent(Event event) {
				LandscapeOrganizerFragment.this.onLayoutChange.dispatch(null);
			}
		});
		this.controller.onLoadRequest.add(new EventListener() {
			public void onEvent(Event event) {
				LandscapeOrganizerFragment.this.loadUserLandscapes();
			}
		});
		this.controller.onRestoreFinish.add(new EventListener() {
			public void onEvent(Event event) {
				LandscapeOrganizerFragment.this.onRestoreFinished();
			}
		});
		// Listeners are added before init, so any event the controller dispatches while
		// initializing already reaches this fragment's signals.
		this.controller.init(organizer, organizer.findViewById(R.id.user_landscape_card));
		
		this.restoreButton = this.organizer.findViewById(R.id.restore_button);
		this.restoreButton.setText(Translator.translate("Restore landscapes"));
		this.restoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LandscapeOrganizerFragment.this.requestStoragePermission();
			}
		});
		
		this.restoreGalleryButton = this.organizer.findViewById(R.id.restore_user_gallery);
		this.restoreGalleryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Once landscapes are loaded, the gallery button toasts if none were found and
				// otherwise scrolls to the user landscape card. Before loading, it starts the same
				// permission flow as the restore button.
				if(controller.isLoaded()) {
					if(controller.getUserLandscapes().isEmpty()) {
						Toast.makeText(organizer, Translator.translate("No landscapes found"), Toast.LENGTH_LONG).show();
						return;
					}
					LandscapeOrganizerFragment.this.organizer.scrollTo(organizer.findViewById(R.id.user_landscape_card));
					return;
				}
				LandscapeOrganizerFragment.this.requestStoragePermission();
			}
		});
		// Restore shows only while restore is enabled and user landscapes are not loaded yet; the
		// gallery button ignores the loaded state.
		this.restoreButton.setVisibility(!LibConfig.isRestoreDisabled && !this.controller.isLoaded() ? View.VISIBLE : View.GONE);
		this.restoreGalleryButton.setVisibility(!LibConfig.isRestoreDisabled ? View.VISIBLE : View.GONE);
	}

	public void pause() {
		this.controller.pause();
	}

	@Override
	public void resume() {
		super.resume();
		this.controller.resume();
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		this.controller.handleActivityResult(requestCode, resultCode, data);
	}

	public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results for other request codes are dropped, and so are results arriving after the
		// finish runnable has cleared the request.
		if ((this.myPermissionRequest != null) && (this.myPermissionRequest.requestCode == requestCode)) {
			this.myPermissionRequest.onPermissionResult(permissions, grantResults);
		}
	}

	public void loadState(Bundle state) {
		this.controller.loadState(state);
	}

	public void saveState(Bundle bundle) {
		this.controller.saveState(bundle);
	}

	private void loadUserLandscapes() {
		// restartLoader with id 1 discards any earlier loader under that id, so each load request
		// reads the directory again. The raw callbacks cast the delivered data to a List.
		this.organizer.getSupportLoaderManager().restartLoader(1, null,
			new LoaderManager.LoaderCallbacks() {
				public void onLoadFinished(Loader loader, Object data) {
					onLandscapesLoaded(loader, (List)data);
				}

				public Loader<List<LandscapeInfo>> onCreateLoader(int id, Bundle args) {
					LocalLandscapeInfoLoader loader = new LocalLandscapeInfoLoader(LandscapeOrganizerFragment.this.organizer);
					// The directory comes from landscapeStorage, which is only set in attach.
					loader.landscapeDir = new File(LandscapeOrganizerFragment.this.landscapeStorage.getDirPath(LandscapeStorage.USER_LANDSCAPES));
					return loader;
				}

				public void onLoaderReset(Loader loader) {}

				public void onLandscapesLoaded(Loader<List<LandscapeInfo>> loader, List<LandscapeInfo> data) {
					// Destroying the loader as soon as its result arrives keeps it from
					// redelivering the same data; the next request creates a new loader through
					// restartLoader.
					LandscapeOrganizerFragment.this.organizer.getSupportLoaderManager().destroyLoader(loader.getId());
					// Copying into a fresh list turns a null result into an empty list, which then
					// makes the restore toast read "No landscapes found".
					List<LandscapeInfo> landscapes = new LinkedList<LandscapeInfo>();
					if (data != null) {
						landscapes.addAll(data);
					}
					// Register landscapes that the collection does not know yet
					LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
					int n = landscapes.size();
					for (int i = 0; i < n; i++) {
						LandscapeInfo info = landscapes.get(i);
						// Entries already in the collection win. If the collection holds id "a",
						// the loaded "a" is not put there, but it still goes to the controller in
						// the list.
						LandscapeInfo registered = collection.get(info.getId());
						if (registered == null) {
							collection.put(info);
						}
					}
					LandscapeOrganizerFragment.this.controller.setUserLandscapes(landscapes);
				}
			});
	}

	private void requestStoragePermission() {
		Runnable onPermissionRequestFinish = new Runnable() {
			public void run() {
				// Clearing the request makes later permission results be ignored. myShowRestoreToast is never
				// reset, so every restore finish after the first completed request shows a toast.
				LandscapeOrganizerFragment.this.myPermissionRequest = null;
				LandscapeOrganizerFragment.this.myShowRestoreToast = true;
				LandscapeOrganizerFragment.this.refresh();
				new yo.lib.skyeraser.ui.view.ButtonProgress(LandscapeOrganizerFragment.this.restoreButton).start();
			}
		};
		// Request code 1 here is the value handlePermissionResult compares against; the runnable
		// is what the requester calls when the request completes.
		this.myPermissionRequest = new LandscapeOrganizerActivity.PermissionRequester(this.organizer, 1, onPermissionRequestFinish, "android.permission.READ_EXTERNAL_STORAGE", Translator.translate("A permission required to open files"));
		this.myPermissionRequest.request();
	}

	/**
	 * From here down, each public method only delegates to the controller.
	 */
	public void setPosition(int oldPosition, int position) {
		this.controller.setPosition(oldPosition, position);
	}

	public void setLandscapeId(String id) {
		this.controller.setLandscapeId(id);
	}

	public String getSelection() {
		return this.controller.getSelection();
	}

	public void refresh() {
		this.controller.refresh();
	}
	
	private void onRestoreFinished() {
		// After a restore, the restore button stays hidden. The message depends on whether the
		// controller's user list is empty, and the fragment's onRestoreFinish fires with null
		// whether or not a toast was shown.
		this.restoreButton.setVisibility(View.GONE);
		String message = Translator.translate("Your landscapes restored");
		if (this.controller.getUserLandscapes().isEmpty()) message = Translator.translate("No landscapes found");
		if (this.myShowRestoreToast) Toast.makeText(this.organizer, message, Toast.LENGTH_LONG).show();
		this.onRestoreFinish.dispatch(null);
	}

	public boolean hasChanges() {
		return this.controller.hasChanges();
	}

	public void clearSelection() {
		this.controller.clearSelection();
	}
	
	public void confirm() {
		this.controller.confirm();
	}

	public List<LandscapeInfo> getLandscapes() {
		return this.controller.getLandscapes();
	}

	public void dispose() {
		this.controller.dispose();
	}

	public void setLandscapes(List<LandscapeInfo> landscapes) {
		this.controller.setLandscapes(landscapes);
	}

	public void reset() {
		this.controller.reset();
	}
}
