/*
 * Fetches a location's details from the server and stores them in the shared
 * LocationInfoCollection, fetching the parent city as well when needed. doInit queues the primary
 * JSON download. onPrimaryTaskFinish validates it and keeps the location node.
 * onPrimaryTaskSuccess may start a second download for the city, which onCityTaskSuccess stores.
 * Once the composite task finishes successfully, doFinish merges the kept node into an existing or
 * new LocationInfo, reconciles landscapes and applies both the info and the collection. The
 * constructor must run on the main thread, and findError gates both downloads the same way.
 */
package yo.lib.model.location;

import android.net.Uri;
import android.support.annotation.MainThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.RsDebug;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.AppRuntime;
import rs.lib.json.JsonUtil;
import rs.lib.task.CompositeTask;
import rs.lib.util.IdUtil;
import rs.lib.task.TaskEvent;
import rs.lib.util.RsUtil;

import yo.lib.model.server.LandscapeServer;
import yo.lib.model.server.YoServer;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.RemoveLandscapeFilesTask;

/**
 * Represents a set of HTTP calls to fetch location info from the server.
 */
public class LocationInfoDownloadTask extends CompositeTask {

	/**
	 * Copied into each child download when it is created, so it must be set before doInit runs.
	 */
	public boolean manual = false;

	private ServerLocationInfoRequest myRequest;
	private JsonDownloadTask myPrimaryTask;

	/**
	 * The location node ("l") of the primary response, kept by onPrimaryTaskSuccess for doFinish,
	 * which reads the location id from it again.
	 */
	private JSONObject myPrimaryLocationNode;

	/**
	 * If the response contains city, its info is also requested.
	 */
	private JsonDownloadTask myCityTask;
	/**
	 * Location info, filled in when the task finishes successfully.
	 */
	private LocationInfo myInfo;

	private final LocationManager myLocationManager;

	/**
	 * On an unsuccessful download this listener returns without acting; on success a JSON body is
	 * required, and errors are routed through findError before the node is processed.
	 */
	private final EventListener onPrimaryTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			JsonDownloadTask task = (JsonDownloadTask) ((TaskEvent) event).getTask();
			if (!task.isSuccess()) {
				return;
			}
			if (task.getJson() == null) {
				throw new IllegalStateException("task.getJson() is null, though task is success, task.isCancelled()=" + task.isCancelled() + ", task.getUri()=" + task.getUrl());
			}
			RsError error = findError(task);
			if (error != null) {
				errorFinish(error);
			} else {
				onPrimaryTaskSuccess(task.getJson());
			}
		}
	};
	/**
	 * A cancelled city download cancels this whole task, unless it is already cancelled, so the
	 * composite task does not finish as a success without city info.
	 */
	private EventListener onCityTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			JsonDownloadTask task = (JsonDownloadTask) ((TaskEvent) event).getTask();
			if (task.isCancelled()) {
				if (!isCancelled()) {
					cancel();
				}
				return;
			}
			RsError error = findError(task);
			if (error != null) {
				errorFinish(error);
			} else {
				onCityTaskSuccess(task.getJson());
			}
		}
	};

	@MainThread
	public LocationInfoDownloadTask(ServerLocationInfoRequest request, LocationManager locationManager) {
		super();
		// Rejects construction off the main thread; the instance is expected to be built and
		// driven from the main thread.
		if (AppRuntime.get().mainThreadController.getThread() != Thread.currentThread()) {
			throw new RuntimeException("Not main thread");
		}
		setName("LocationInfoDownloadTask");
		myRequest = request;
		myLocationManager = locationManager;
		setLabel("Loading location details...");
	}

	/**
	 * Creates the primary request task
	 */
	@Override
	protected void doInit() {
		String uri = createUrlRequest(myRequest);
		myPrimaryTask = new JsonDownloadTask(uri);
		myPrimaryTask.manual = manual;
		// Child tasks inherit the retry flag and the manual flag, so errors surface with the same
		// retry behaviour as the parent.
		myPrimaryTask.userCanRetryAfterError = this.userCanRetryAfterError;
		myPrimaryTask.onFinishSignal.add(onPrimaryTaskFinish);
		add(myPrimaryTask);
	}

	private void onPrimaryTaskSuccess(JSONObject json) {
		if (json == null) throw new IllegalStateException("json is null");
		JSONObject locationNode = JsonUtil.getObject(json, "l", false);
		if (locationNode == null) throw new IllegalStateException("locationNode is null, json...\n" + json);
		
		// findError has already rejected responses without an id, so a null here means the node
		// changed between the two reads.
		String locationId = LocationUtil.normalizeId(JsonUtil.getString(locationNode, "id"));
		if (locationId == null) {
			throw new IllegalStateException("id is null\n"
				+ "locationNode...\n" + JsonUtil.stringify(locationNode) + ", json...\n" + json);
		}
		
		myPrimaryLocationNode = locationNode;
		String cityId = JsonUtil.getString(locationNode, "city");
		
		String cityDigest = JsonUtil.getString(locationNode, "e_city_digest");
		// Only a district carries a city id; for a plain location the primary response alone is
		// enough.
		if (cityId == null) return;
		//check if we have a city in the collection and if its digest has not changed,
		// if it is valid, we avoid http request
		LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
		// The city is downloaded when it is not cached, or when both digests are present and
		// differ. A cached city whose digest is missing from the response is reused and only
		// logged.
		if (cityInfo == null) {
			loadCityInfo(cityId);
			return;
		}
		if (cityDigest != null) {
			String digest = cityInfo.getServerInfo().getDigest();
			if (!RsUtil.equal(digest, cityDigest)) {
				loadCityInfo(cityId);
				return;
			}
		}
		else{
			RsDebug.error("LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing", "myRequest=" + myRequest);	
		}
	}

	private void loadCityInfo(String id) {
		ServerLocationInfoRequest r = new ServerLocationInfoRequest(id);
		// The city request copies the background, force-update and client-item settings from the
		// primary request, so both URLs carry the same flags.
		r.setBackground(myRequest.isBackground());
		r.setForceUpdate(myRequest.isForceUpdate());

		r.clientItem = myRequest.clientItem;
		r.background = myRequest.background;

		String uri = createUrlRequest(r);
		myCityTask = new JsonDownloadTask(uri);
		myCityTask.manual = manual;
		myCityTask.userCanRetryAfterError = this.userCanRetryAfterError;
		myCityTask.onFinishSignal.add(onCityTaskFinish);
		add(myCityTask);
		// The city task is started explicitly because it is added after the composite task is
		// already running.
		myCityTask.start();
	}

	private void onCityTaskSuccess(JSONObject json) {
		JSONObject cityLocationNode = JsonUtil.getObject(json, "l", false);
		if (cityLocationNode == null) throw new IllegalStateException("locationNode is null, json...\n" + json);
		ServerLocationInfo cityServerInfo = new ServerLocationInfo(cityLocationNode);
		LocationInfo cityInfo = new LocationInfo(cityServerInfo);
		// Storing the city here lets doFinish find it when it moves a district's landscape id to
		// the city.
		LocationInfoCollection.geti().put(cityInfo);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		
		if (!isSuccess()) {
			return;
		}

		// doFinish runs only after a successful primary response, so myPrimaryLocationNode has
		// been set and holds an id.
		String id = LocationUtil.normalizeId(JsonUtil.getString(myPrimaryLocationNode, "id"));

		myInfo = LocationInfoCollection.geti().get(id);
		ServerLocationInfo.LandscapeItem[] serverLandscapes = null;
		if (myInfo != null) {
			ServerLocationInfo serverInfo = myInfo.getServerInfo();
			// The old landscape list is taken before readServerNode overwrites it;
			// updateLocationLandscapes needs it to tell new landscapes from updated ones.
			serverLandscapes = serverInfo.getLandscapeItems();
			serverInfo.readServerNode(myPrimaryLocationNode);
			if (serverInfo.isDistrict()) {
				String cityId = serverInfo.getCityId();
				LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
				// move landscape id if owned to the city
				String landscapeId = myInfo.getLandscapeId();
				// A district's landscape id moves to its city only when the city has none; if both
				// have one, the district keeps its id and the conflict is logged.
				if (landscapeId != null) {
					if (cityInfo.getLandscapeId() == null) {
						cityInfo.setLandscapeId(landscapeId);
						myInfo.setLandscapeId(null);
					}
					else {
						RsDebug.error("cityInfo.getLandscapeId() is not null, while info.getLandscapeId() is also not null", "cityInfo.getLandscapeId()=" + cityInfo.getLandscapeId() + ", myInfo.getLandscapeId()=" + landscapeId);
					}
				}
			}
			// Marks every part of the existing info as changed, so the apply() call below reports
			// a full update.
			myInfo.requestDelta().all = true;
		} else {
			// there is no existing info, create it from the server node
			ServerLocationInfo serverInfo = new ServerLocationInfo(myPrimaryLocationNode);
			myInfo = new LocationInfo(serverInfo);
			LocationInfoCollection.geti().put(myInfo);
		}

		// A location that is new to the collection has no old list, so landscape reconciliation is
		// skipped and no landscape is marked new.
		if (serverLandscapes != null) {
			boolean notify = updateLocationLandscapes(myInfo, serverLandscapes);
			if (notify) {
				// do it only once after the location is loaded
				LandscapeInfoCollection.geti().dispatchLocalInfoChange();
			}
		}

		myInfo.apply();
		LocationInfoCollection.geti().apply();
	}

	/**
	 * Compares the server's landscape list with the previous one, matched by shortId. A landscape
	 * whose version rose has its files removed; one absent from the old list and lacking local
	 * info gets a LocalLandscapeInfo marked new. Example: old item "x" v1 and new item "x" v2
	 * schedules removal for x's resolved URL. Returns true only when a new landscape belongs to
	 * the home location and so needs a notification.
	 */
	private boolean updateLocationLandscapes(LocationInfo info, ServerLocationInfo.LandscapeItem[] oldLandscapeList) {
		LandscapeInfoCollection c = LandscapeInfoCollection.geti();
		
		ServerLocationInfo.LandscapeItem[] serverLandscapes = info.getServerInfo().getLandscapeItems();
		if (serverLandscapes == null) return false;

		List<String> remove = new ArrayList<>();
		List<LandscapeInfo> added = new ArrayList<>();
		boolean notify = false;
		for (int i = 0; i < serverLandscapes.length; i++) {
			ServerLocationInfo.LandscapeItem item = serverLandscapes[i];
			String id = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
			int index = Arrays.asList(oldLandscapeList).indexOf(item);
			if (index != -1) {
				ServerLocationInfo.LandscapeItem oldItem = oldLandscapeList[index];
				if (oldItem.version < item.version) {
					remove.add(id);
				}
				continue;
			}
			LocalLandscapeInfo local = c.getLocalInfo(id);
			if (local == null) {
				//check that list contains LandscapeInfo for the local one
				LandscapeInfo landscapeInfo = c.get(id);
				if (landscapeInfo == null) {
					//if not, add it to the collection to make sure local info is preserved in the collection
					landscapeInfo = new LandscapeInfo(Uri.parse(id));
					added.add(landscapeInfo);
					c.put(landscapeInfo);
				}
				LocalLandscapeInfo newLocalInfo = new LocalLandscapeInfo(id);
				newLocalInfo.setNew(true);
				if (myLocationManager.resolveHomeId().equals(info.getId())) {
					newLocalInfo.setNotified(false);
					notify = true;
				}
				landscapeInfo.setLocalInfo(newLocalInfo);
			}
		}
		if (remove.size() > 0) {
			new RemoveLandscapeFilesTask(remove).start();
		}

		return notify;
	}

	/**
	 * Builds the query on top of the world-request base URL. An id takes priority over
	 * coordinates. isBackground() and the public background field each append the flag on their
	 * own. Force update adds a unique no_cache value so the request is never served from a cache.
	 * Example: id "a b" with force update gives "&id=a%20b&no_cache=<unique id>".
	 */
	private static String createUrlRequest(ServerLocationInfoRequest request) {
		StringBuilder builder = YoServer.geti().formatBaseUrlForWorldRequest();

		if (YoServer.geti().version < 2) {
			builder.append("&detail=full");
		}

		if (request.getId() != null) {
			String id = Uri.encode(request.getId());
			builder.append("&id=");
			builder.append(id);
		}
		else if (request.haveCoordinates()) {
			builder.append("&lat=");
			builder.append(LocationManager.formatEarthCoordinate(request.getLatitude()));
			builder.append("&lon=");
			builder.append(LocationManager.formatEarthCoordinate(request.getLongitude()));
		}
		else RsDebug.error("poor ServerLocationInfoRequest");

		if (request.isBackground()) {
			builder.append("&background");
		}

		if (request.isForceUpdate()) {
			String id = IdUtil.uniqueId();
			builder.append("&no_cache=");
			builder.append(id);
		}
		if (request.background) {
			builder.append("&background");
		}
		if (request.clientItem != null) {
			builder.append("&citem=" + request.clientItem);
		}
		return builder.toString();
	}

	/**
	 * Returns the transport error if there is one, otherwise a server-side error found in the
	 * body, otherwise an error when the location node lacks an id. Returns null only for a usable
	 * response. An array body throws instead of returning an error.
	 */
	private RsError findError(JsonDownloadTask task) {
		if (task.getError() != null) {
			return task.getError();
		}
		Object data = task.getJsonObject();
		if (data instanceof JSONArray) {
			throw new RuntimeException("JSONArray, myUri=" + task.getUrl());
		}
		JSONObject o = (JSONObject) data;
		RsError error = task.findServerSideError(o);
		if (error == null) {
			JSONObject locationNode = JsonUtil.getObject(o, "l", false);
			String id = LocationUtil.normalizeId(JsonUtil.getString(locationNode, "id"));
			if (id == null) {
				error = new RsError("error", "id missing in location info response");
			}
		}

		return error;
	}

	/**
	 * @return location info read from the response, or null if the task has not finished successfully
	 */
	public LocationInfo getInfo() {
		return myInfo;
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}
}
