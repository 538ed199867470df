/*
 * Keeps the app's settings as one JSON tree, loaded from a file or bundled asset at startup and
 * written back in the background whenever the model is invalidated. Loading fills the tree, then
 * pushes each section into its owner: location infos, unit system, recent and favorite locations,
 * default landscapes, widgets, saved landscapes and weather, in that order. Listeners on the
 * location manager, location infos, landscape infos and favorite landscapes write their sections
 * back into the tree and invalidate it, and doValidate adds the unit system and widget sections
 * before saving. Almost every entry point checks that it runs on the main thread, and the
 * save-task state relies on that.
 */
package yo.host.model.options;

import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.LibConfig;
import rs.lib.RsDebug;
import rs.lib.AppRuntime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDataModel;
import rs.lib.json.JsonSaveTask;
import rs.lib.json.JsonUtil;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.util.RsUtil;
import rs.lib.util.UrlUtil;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.lib.defaults.DefaultLandscapes;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.skyeraser.util.FileUtil;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.wallpaper.model.options.WallpaperOptions;
import yo.widget.WidgetController;

/**
 * Process-wide settings model, reached through getInstance; it owns the JSON tree and the single
 * running save task.
 */
public class Options extends JsonDataModel {
	/**
	 * Set lazily by getInstance only; the constructor never assigns it.
	 */
	private static Options instance;
	/**
	 * Target of every save and the source for reads when assetPath is null; loadOptions and
	 * reloadAll throw while it is null, and saveOptions logs and skips.
	 */
	public String filePath = null;
	/**
	 * When non-null, readJsonObject reads from this bundled asset and never looks at filePath or
	 * its backup.
	 */
	public String assetPath = null;
	/**
	 * Non-null exactly while a background save runs; it is cleared in onSaveFinished.
	 */
	private JsonSaveTask saveTask;
	/**
	 * Records that at least one save arrived while saveTask was running; any number of such calls
	 * collapse into one follow-up save.
	 */
	private boolean saveRequested;

	/**
	 * Only logs an error when an instance already exists and does not stop a second one from being
	 * built.
	 */
	public Options () {
		if (Options.instance != null) {
			RsDebug.error("Options already created");
		}

	}

	/**
	 * Writes the settings into the data and saves them.
	 */

	@Override
	@MainThread
	protected void doValidate () {
		if (Thread.currentThread() != AppRuntime.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		// The unit system and widget sections are written here, just before the save, so the saved
		// tree has their current values; the location and landscape sections are written by the
		// change listeners instead.
		writeSettings();
		saveOptions();
	}

	/**
	 * If save is launched while Options still saving from previous launch, save is delayed
	 */
	@MainThread
	private void saveOptions () {
		RsDebug.log("Options.save()");
		// The main-thread check keeps saveTask and saveRequested touched from one thread only,
		// since no lock guards them.
		if (Thread.currentThread() != AppRuntime.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		if (this.filePath == null) {
			RsDebug.error("Options.save(), path missing, skipped");
			return;
		}

		// Example: with a save running, three more calls only set saveRequested; when the running
		// task finishes, onSaveFinished starts one new save holding the tree as it is then.
		if (this.saveTask != null) {
			RsDebug.log("Options.save(), Attemt to save while saving");
			this.saveRequested = true;
			return;
		}

		// The task gets the live tree from getData(), and it is started at once with
		// onSaveFinished attached so that a queued save can follow.
		this.saveTask = new JsonSaveTask(this.filePath, getData());
		saveTask.onFinishSignal.add(this.onSaveFinished);
		this.saveTask.start();
	}

	/**
	 * Must run on the main thread after filePath is set; it replaces the tree only when something
	 * could be parsed, so an unreadable file still leads to readSettings running against the
	 * previous tree.
	 */
	public synchronized Error loadOptions () {
		if (Thread.currentThread() != AppRuntime.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		if (this.filePath == null) throw new RuntimeException("Options.load(), path missing, skipped");
		JSONObject data = readJsonObject();
		if (data != null) setData(data);
		readSettings();
		// Runs after readSettings, so provider ids still stored on the geo location info override
		// whatever readWeather set on the weather manager.
		applyProviders();
		apply();
		return null;
	}

	/**
	 * Same read sequence as readSettings against the current tree, without re-reading the file and
	 * without the final apply() or the main-thread check.
	 */
	public synchronized void reloadAll () {
		if (this.filePath == null) throw new RuntimeException("Options.load(), path missing, skipped");

		try {
			readLocationInfos();
			readUnitSystem();
			readRecentAndFavorites();
			resetFavoriteLandscapes();
			readWidgets();
			readLandscapes();
			readWeather();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		applyProviders();
	}

	/**
	 * Returns null when nothing usable is found: a missing file, empty text, or text that fails to
	 * parse.
	 */
	public synchronized JSONObject readJsonObject () {
		JSONObject result = null;
		// The asset branch returns here whatever the outcome, so filePath is not consulted when
		// assetPath is set.
		if (this.assetPath != null) {
			try (InputStream is = AppRuntime.get().getAssets().open(assetPath)) {
				// The buffer is sized from available() and filled by a single read() call.
				int size = is.available();
				byte[] bytes = new byte[size];
				is.read(bytes);
				String s = new String(bytes, "UTF-8");
				try {
					result = new JSONObject(s);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException ex) {
				RsDebug.logException(ex);
			}
			return result;
		}
		File f = new File(this.filePath);
		if (!f.exists()) {
			// When the main file is missing, a file with the same path plus ".oldFile" is read
			// instead if it exists.
			File of = new File(this.filePath + ".oldFile");
			if (of.exists())
				f = of;
		}
		if (!f.exists())
			return result;
		char[] buffer = null;
		String s = null;
		try (FileReader fr = new FileReader(f)) {
			// The char buffer is sized from the file length in bytes.
			buffer = new char[(int)f.length()];
			fr.read(buffer);
			s = new String(buffer);
		} catch (FileNotFoundException fe) {
			// In debug builds read failures throw; otherwise they are logged and s stays null.
			if (RsDebug.debug) throw new RuntimeException(fe);
			else RsDebug.logException(fe);
		} catch (IOException fe) {
			if (RsDebug.debug) throw new RuntimeException(fe);
			else RsDebug.logException(fe);
		}
		// An empty file throws only in debug mode when not lenient; otherwise it is a warning and
		// null is returned.
		if ("".equals(s)) {
			if (RsDebug.debug && !RsDebug.isLenient) throw new RuntimeException("Options, text is \"\"\n");
			else RsDebug.warning("Options, text is \"\"\n");
			return result;
		}
		try {
			result = new JSONObject(s);
		} catch (NullPointerException fe) {
			RsDebug.reportError("Options read NPE", s);
		} catch (JSONException e) {
			RsDebug.logException(e);
			RsDebug.reportError("Options read, jsonException", s);
		}
		return result;
	}

	private void applyProviders () {
		transferProviderIds();
	}

	/**
	 * Moves provider ids from the geo location info to the weather manager and then clears them on
	 * the geo info, so each id is transferred once and not applied again on later loads.
	 */
	private void transferProviderIds () {
		WeatherManager wm = WeatherManager.geti();
		GeoLocationInfo glo = Host.getInstance().getModel().getLocationManager().getGeoLocationInfo();
		String current = glo.getCurrentProviderId();
		if (current != null) {
			wm.setCurrentProviderId(current);
			glo.setCurrentProviderId(null);
		}
		String forecast = glo.getForecastProviderId();
		if (forecast != null) {
			wm.setForecastProviderId(forecast);
			glo.setForecastProviderId(null);
		}
	}

	/**
	 * Runs when a save task finishes: it detaches from and drops the finished task, then, if saves
	 * were requested meanwhile, clears the flag and starts one new task with the current tree.
	 */
	private EventListener onSaveFinished = new EventListener() {
		@Override
		@MainThread
		public void onEvent (Event e) {
			// The listener must be removed before saveTask is nulled, because the removal goes
			// through the field.
			saveTask.onFinishSignal.remove(Options.this.onSaveFinished);
			saveTask = null;
			if (!saveRequested) return;
			Options.this.saveRequested = false;
			saveTask = new JsonSaveTask(filePath, getData());
			saveTask.onFinishSignal.add(Options.this.onSaveFinished);
			saveTask.start();
		}
	};

	/**
	 * Call once the host model exists; before that, no change to locations or landscapes reaches
	 * the tree.
	 */
	public void subscribeListeners () {
		Host.getInstance().getModel().getLocationManager().onChange.add(this.onLocationManagerChange);
		LocationInfoCollection.geti().onChange.add(this.onLocationInfoChange);
		LandscapeInfoCollection.geti().onLocalInfoChange.add(this.onLandscapeInfoChange);
		Host.getInstance().getModel().getFavoriteLandscapes().onChange.add(this.onFavoriteLandscapesChange);
	}

	/**
	 * Location manager changes rewrite both the favorite and recent lists and the location info
	 * array, then invalidate the model so doValidate saves.
	 */
	private EventListener onLocationManagerChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			if (AppRuntime.get().mainThreadController.getThread() != Thread.currentThread()) {
				throw new RuntimeException("Not a main thread");
			}
			getMainThreadInstance().writeFavoriteLocations();
			getMainThreadInstance().writeLocationInfos();
			getMainThreadInstance().invalidate();
		}
	};

	/**
	 * A change to one location info rewrites the whole location array, which also runs the
	 * landscape purge in writeLocationInfos.
	 */
	private EventListener onLocationInfoChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			if (AppRuntime.get().mainThreadController.getThread() != Thread.currentThread()) {
				throw new RuntimeException("Not a main thread");
			}
			getMainThreadInstance().writeLocationInfos();
			getMainThreadInstance().invalidate();
		}
	};

	/**
	 * Local landscape info changes rewrite the whole landscapes section, default id included.
	 */
	private EventListener onLandscapeInfoChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			if (AppRuntime.get().mainThreadController.getThread() != Thread.currentThread()) {
				throw new RuntimeException("Not a main thread");
			}
			getMainThreadInstance().writeLandscapes();
			getMainThreadInstance().invalidate();
		}
	};

	/**
	 * Favorite landscape changes go through the same writeLandscapes path, because the default id
	 * is stored in that section.
	 */
	private EventListener onFavoriteLandscapesChange = new EventListener() {
		@Override
		public void onEvent (Event e) {
			if (AppRuntime.get().mainThreadController.getThread() != Thread.currentThread()) {
				throw new RuntimeException("Not a main thread");
			}
			getMainThreadInstance().writeLandscapes();
			getMainThreadInstance().invalidate();
		}
	};

	/**
	 * Order matters: location infos must exist before recent and favorites are resolved, and
	 * favorites are reset to the defaults before saved landscape infos are read over them.
	 */
	private void readSettings () {
		try {
			readLocationInfos();
			readUnitSystem();
			readRecentAndFavorites();
			resetFavoriteLandscapes();
			readWidgets();
			readLandscapes();
			readWeather();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * JSON errors here are logged, not thrown, so a save still goes ahead with the other sections.
	 */
	private void writeSettings () {
		try {
			writeUnitSystem();
			writeWidgets();
		} catch (JSONException e) {
			RsDebug.error(RsUtil.stackTraceToString(e));
		}
	}


	/**
	 * Merges the stored location array into the shared location info collection: existing entries
	 * are updated in place, new ones are added only when they parse.
	 */
	private void readLocationInfos () throws JSONException {
		JSONArray array = JsonUtil.findArray(getData(), "locations/location");
		// With no stored "locations/location" array, a built-in list of demo locations is used
		// instead.
		if (array == null) array = new JSONObject(
			  "{\n"
				+ "\t\t\"location\" :[\n"
				+ "\t\t{\n"
				+ "         \"landscape\": \"com.yowindow.town\",\n"
				+ "\t\t  \"demo\": \"true\",\n"
				+ "         \"server\": {\n"
				+ "             \"id\": \"gn:3067696\",\n"
				+ "             \"name\": \"Prague\",\n"
				+ "             \"path\": \"3077311/3067695/3067696\",\n"
				+ "             \"latitude\": \"50.09\",\n"
				+ "             \"longitude\": \"14.42\",\n"
				+ "             \"e_time_zone\": \"2:00\",\n"
				+ "             \"season_map\": \"02.15:naked/03.15:spring/06.01:summer/10.01:autumn/11.01:naked/11.28:winter\",\n"
				+ "             \"icao_id\": \"LKKB\",\n"
				+ "             \"e_digest\": \"83f6a0282de2f43a30f4ee021e6f99ba_2:00\"\n"
				+ "            }\n"
				+ "        },\n"
				+ "        {\n"
				+ "\t\t     demo: \"true\",\n"
				+ "            server: {\n"
				+ "\"icao_distance\": \"1.82548\",\n"
				+ "\"id\": \"5128581\",\n"
				+ "\"latitude\": \"40.71\",\n"
				+ "\"longitude\": \"-74.01\",\n"
				+ "\"season_map\": \"02.25:naked/04.02:spring/05.02:summer/10.17:autumn/11.22:naked/12.17:winter\",\n"
				+ "\"p\": \"8175133\",\n"
				+ "\"e_digest\": \"ca0242db9123aef4dc2bb5e3f405fb13_-5:00\",\n"
				+ "\"elevation\": \"57\",\n"
				+ "\"e_time_zone\": \"-5:00\",\n"
				+ "\"path\": \"6252001/5128638/5128581\",\n"
				+ "\"landscapes\": {\n"
				+ "\"l\": [\n"
				+ "{\n"
				+ "\"id\": \"640\",\n"
				+ "\"name\": \"Empire State Building\",\n"
				+ "\"v\": \"9\",\n"
				+ "\"geoname_id\": \"5128581\"\n"
				+ "},\n"
				+ "{\n"
				+ "\"id\": \"150\",\n"
				+ "\"name\": \"Liberty Statue\",\n"
				+ "\"geoname_id\": \"5128581\"\n"
				+ "},\n"
				+ "{\n"
				+ "\"id\": \"203\",\n"
				+ "\"name\": \"Lower Manhattan\",\n"
				+ "\"geoname_id\": \"5128581\"\n"
				+ "},\n"
				+ "{\n"
				+ "\"geoname_id\": \"5128581\",\n"
				+ "\"name\": \"New York skyline\",\n"
				+ "\"id\": \"204\"\n"
				+ "},\n"
				+ "{\n"
				+ "\"id\": \"210\",\n"
				+ "\"name\": \"Brooklyn Bridge\",\n"
				+ "\"geoname_id\": \"5128581\"\n"
				+ "},\n"
				+ "{\n"
				+ "\"id\": \"147\",\n"
				+ "\"name\": \"Chrysler Building\",\n"
				+ "\"geoname_id\": \"5128581\"\n"
				+ "}\n"
				+ "]\n"
				+ "},\n"
				+ "\"country_name\": \"United States\",\n"
				+ "\"icao_name\": \"MANHATTAN/DWNTWN\",\n"
				+ "\"name\": \"New York\",\n"
				+ "\"icao_id\": \"KJRB\"\n"
				+ "}\n"
				+ "\t\t  },\n"
				+ "         {\n"
				+ "             \"landscape\": \"com.yowindow.valley\",\n"
				+ "\t\t      \"demo\": \"true\",\n"
				+ "             \"server\": {\n"
				+ "                 \"id\": \"gn:2775220\",\n"
				+ "                 \"name\": \"Innsbruck\",\n"
				+ "                 \"path\": \"2782113/2763586/2775220\",\n"
				+ "                 \"latitude\": \"47.26\",\n"
				+ "                 \"longitude\": \"11.39\",\n"
				+ "                 \"e_time_zone\": \"2:00\",\n"
				+ "                 \"season_map\": \"03.01:naked/03.21:spring/06.21:summer/09.23:autumn/12.01:naked/12.22:winter\",\n"
				+ "                 \"icao_id\": \"LOWI\",\n"
				+ "                 \"e_digest\": \"6c404058d1c87b2fcb325bec9fc4251a_2:00\",\n"
				+ "                 \"currentProviderId\": \"metar\",\n"
				+ "                 \"forecastProviderId\": \"yrno\"\n"
				+ "             }\n"
				+ "         },\n"
				+ "\n"
				+ "\n"
				+ "        {\n"
				+ "            \"landscape\": \"com.yowindow.oriental\",\n"
				+ "\t\t     \"demo\": \"true\",\n"
				+ "\t\t    \"server\": {\n"
				+ "                \"id\": \"gn:1850147\",\n"
				+ "                \"name\": \"Tokyo\",\n"
				+ "                \"path\": \"1861060/1850144/1850147\",\n"
				+ "                \"latitude\": \"35.61\",\n"
				+ "                \"longitude\": \"139.58\",\n"
				+ "                \"e_time_zone\": \"9:00\",\n"
				+ "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n"
				+ "                \"icao\": \"RJTT\",\n"
				+ "                \"e_digest\": \"676089cc3f26ba1f7b105a10c12e4ad2_9:00\"\n"
				+ "            }\n"
				+ "        },\n"
				+ "        {\n"
				+ "            \"landscape\": \"com.yowindow.seaside\",\n"
				+ "\t\t     \"demo\": \"true\",\n"
				+ "\t\t    \"server\": {\n"
				+ "                \"id\": \"gn:5368361\",\n"
				+ "                \"name\": \"Los Angeles\",\n"
				+ "                \"path\": \"6252001/5332921/5368361\",\n"
				+ "                \"latitude\": \"34.05\",\n"
				+ "                \"longitude\": \"-118.24\",\n"
				+ "                \"e_time_zone\": \"-8:00\",\n"
				+ "                \"season_map\": \"02.20:spring/03.20:summer/12.05:autumn/12.20:naked\",\n"
				+ "                \"icao\": \"KCQT\",\n"
				+ "                \"e_digest\": \"b1daac9c30d379a57eb0ef40a30aac65_-8:00\"\n"
				+ "            }\n"
				+ "        },\n"
				+ "        {\n"
				+ "\t\t     \"demo\": \"true\",\n"
				+ "\t\t    \"server\": {\n"
				+ "                \"id\": \"gn:2643743\",\n"
				+ "                \"name\": \"London\",\n"
				+ "                \"path\": \"2635167/6269131/2643743\",\n"
				+ "                \"latitude\": \"51.51\",\n"
				+ "                \"longitude\": \"-0.13\",\n"
				+ "                \"e_time_zone\": \"0:00\",\n"
				+ "                \"season_map\": \"01.01:winter/03.01:naked/03.20:spring/06.21:summer/09.23:autumn/11.15:naked\",\n"
				+ "                \"icao\": \"EGRB\",\n"
				+ "                \"e_digest\": \"48d9ed409545983960adac54f78c8802_00:00\",\n"
				+ "landscapes: {\n"
				+ "l: [\n"
				+ "{\n"
				+ "id: \"558\",\n"
				+ "v: \"2\",\n"
				+ "name: \"Parliament\",\n"
				+ "geoname_id: \"2643743\"\n"
				+ "},\n"
				+ "{\n"
				+ "name: \"Saint Paul Cathedral\",\n"
				+ "v: \"2\",\n"
				+ "geoname_id: \"2643743\",\n"
				+ "id: \"504\"\n"
				+ "},\n"
				+ "{\n"
				+ "name: \"Tower Bridge\",\n"
				+ "v: \"2\",\n"
				+ "geoname_id: \"2643743\",\n"
				+ "id: \"506\"\n"
				+ "},\n"
				+ "{\n"
				+ "id: \"505\",\n"
				+ "name: \"Tower\",\n"
				+ "geoname_id: \"2643743\"\n"
				+ "},\n"
				+ "{\n"
				+ "name: \"London skyline\",\n"
				+ "geoname_id: \"2643743\",\n"
				+ "id: \"502\"\n"
				+ "},\n"
				+ "{\n"
				+ "id: \"501\",\n"
				+ "name: \"Buckingham Palace\",\n"
				+ "geoname_id: \"2643743\"\n"
				+ "}\n"
				+ "]\n"
				+ "}\n"
				+ "            }\n"
				+ "       }\n"
				+ "\t    ]\n"
				+ "       }"
			).getJSONArray("location");
		boolean oxfordExists = false;
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			JSONObject s = JsonUtil.getObject(o, "server", false);
			String id = JsonUtil.getString(s, "id");
			// Ids are normalized before lookup and comparison, so the same location stored in
			// another id form still matches.
			id = LocationUtil.normalizeId(id);
			if (RsUtil.equal(id, "gn:2640729")) {
				oxfordExists = true;
			}
			boolean newItem = false;
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) {
				newItem = true;
				info = new LocationInfo(null);
			}
			// An existing info is updated even when readJson reports failure; a new info is added
			// only on success.
			boolean ok = info.readJson(o);
			if (ok && newItem) {
				LocationInfoCollection.geti().put(info);
			}
		}
		// When no entry has id gn:2640729, the built-in entry with that id is parsed and added, so
		// it is present after every read.
		if (!oxfordExists) {
			JSONObject data = new JSONObject(
				  "        {\n"
					+ "            \"landscape\": \"com.yowindow.village\",\n"
					+ "\t\t    \"server\": {\n"
					+ "                \"id\": \"gn:2640729\",\n"
					+ "                \"name\": \"Oxford\",\n"
					+ "                \"path\": \"2635167/6269131/2640729\",\n"
					+ "                \"latitude\": \"51.75\",\n"
					+ "                \"longitude\": \"-1.26\",\n"
					+ "                \"e_time_zone\": \"01:00\",\n"
					+ "                \"season_map\": \"02.15:naked/04.01:spring/06.01:summer/09.15:autumn/11.01:naked/12.15:winter\",\n"
					+ "                \"icao\": \"EGTK\",\n"
					+ "                \"e_digest\": \"c2f98733a6e2bbcce98286a1694b0d47_01:00\"\n"
					+ "            }\n"
					+ "        }\n"
					+ "\t    ]\n" + "    }");
			LocationInfo v = new LocationInfo(null);
			// A failed parse of this built-in entry throws instead of being skipped.
			if (!v.readJson(data)) throw new RuntimeException("oxford data are broken");
			LocationInfoCollection.geti().put(v);
		}
	}

	/**
	 * Rebuilds the "locations" node from scratch: the old node is removed and a new "location"
	 * array is filled from the current collection.
	 */
	public void writeLocationInfos () {
		HostModel model = Host.getInstance().getModel();

		String slocations = "locations";
		JsonUtil.removeNode(getData(), slocations);

		JSONObject locs = new JSONObject();
		JsonUtil.putObject(getData(), slocations, locs);

		JSONArray array = new JSONArray();
		JsonUtil.putArray(locs, "location", array);

		// The collected ids decide which infos are written; cloneIds is a separate set used only
		// to decide which landscape files are kept or deleted.
		HashSet<String> locationIds = collectLocationIds();
		Set<String> cloneIds = LocationInfoCollection.geti().cloneCollectedIds();

		collectKeptLandscapes(cloneIds);
		purgeUnusedLandscapes(cloneIds);

		LocationInfo info;
		JSONObject o;
		// The home location must both be among the written ids and have an info; either failure
		// throws instead of saving settings without it.
		String homeId = model.getLocationManager().getHomeId();
		boolean homeSaved = false;
		for (String id : locationIds) {
			info = LocationInfoCollection.geti().get(id);
			// homeId is compared as returned by the location manager, while the collected ids are
			// normalized.
			if (homeId != null && RsUtil.equal(homeId, id)) {
				homeSaved = true;
				if (info == null) {
					throw new RuntimeException("no info for home id=" + homeId);
				}
			}
			// Other ids with no info are logged and left out of the array.
			if (info == null) {
				RsDebug.error("writeLocationInfos(), LocationInfo missing, id=" + id);
				continue;
			}
			o = new JSONObject();
			info.writeJson(o);
			array.put(o);
		}
		if (homeId != null && !homeSaved) {
			throw new RuntimeException("home id was not collected");
		}
	}

	/**
	 * Deletes downloaded landscape folders under the "landscape" directory that nothing refers to
	 * and that were last opened at least three days ago.
	 */
	private void purgeUnusedLandscapes(final Set<String> ids) {
		File landscapeDir = LandscapeServer.resolveFile("landscape");
		if (!landscapeDir.exists()) return;
		final Set<String> downloadedIds = new HashSet();
		LocationInfoCollection lic = LocationInfoCollection.geti();
		// Landscape ids that start with "http" are turned into short ids with
		// PhotoLandscape.parseShortId, which are compared with the folder names.
		for (String id : ids) {
			LocationInfo locationInfo = lic.get(id);
			String landscapeId = locationInfo.getLandscapeId();
			if (landscapeId != null && !RsUtil.equal(landscapeId, "#global") && landscapeId.startsWith("http")) {
				downloadedIds.add(PhotoLandscape.parseShortId(landscapeId));
			}
		}

		// The favorite default landscape and the wallpaper landscape are kept too, unless they
		// carry the built-in prefix.
		String defaultId = Host.getInstance().getModel().getFavoriteLandscapes().getDefaultId();
		if (!TextUtils.isEmpty(defaultId) && !defaultId.startsWith("com.yowindow") && defaultId.startsWith("http")) {
			downloadedIds.add(PhotoLandscape.parseShortId(defaultId));
		}

		String wallpaperId = WallpaperOptions.getLandscapeId();
		if (!TextUtils.isEmpty(wallpaperId) && !wallpaperId.startsWith("com.yowindow") && wallpaperId.startsWith("http")) {
			downloadedIds.add(PhotoLandscape.parseShortId(wallpaperId));
		}

		// A folder is deleted only if it is a directory, is not kept, and has a recorded access
		// time; a time of 0 keeps it.
		File[] files = landscapeDir.listFiles(new FilenameFilter() {
			@Override public boolean accept(File dir, String filename) {

				File file = new File(dir, filename);
				if (!file.isDirectory()) {
					return false;
				}

				if (downloadedIds.contains(filename)) {
					return false;
				}

				long time = LandscapeAccessTimes.getLastAccessTime(LandscapeServer.resolvePhotoLandscapeUrl(filename));
				if (time == 0) {
					return false;
				}

				// Example: three days is 259,200,000 ms, so a folder last opened four days ago is
				// deleted and one opened two days ago stays.
				return System.currentTimeMillis() - time >= TimeUnit.DAYS.toMillis(3);
			}
		});
		// listFiles returns null when the directory cannot be listed, and then nothing is deleted.
		if (files == null) return;
		if (files.length > 0) {
			RsDebug.logFormat("Options", "purgeUnusedDownloadedLandscapes: total to remove %d", files.length);
		}
		for (File f: files) {
			FileUtil.deleteRecursive(f);
		}
	}

	/**
	 * Returns the set of location ids to save: the model's own ids, the home id, every collection
	 * entry that has station info, a landscape or a name, plus the city id of each.
	 */
	public HashSet<String> collectLocationIds () {
		HashSet<String> set;
		HostModel model = Host.getInstance().getModel();
		// The returned set comes from the model and is then added to directly.
		set = model.collectLocationIds();

		String homeId = model.getLocationManager().getHomeId();
		// The home id is added even when the model did not list it, normalized like the other ids.
		if (homeId != null) set.add(LocationUtil.normalizeId(homeId));

		LocationInfoCollection lic = LocationInfoCollection.geti();
		Map<String, LocationInfo> map = lic.getMap();
		for (Map.Entry<String, LocationInfo> e : map.entrySet()) {
			String id = e.getKey();
			id = LocationUtil.normalizeId(id);
			LocationInfo info = e.getValue();
			String landscapeId = info.getLandscapeId();
			// Entries with no station info, no landscape and no name are left out.
			if (info.getStationInfo() == null && landscapeId == null && !info.hasName()) {
				continue;
			}
			if (set.contains(id)) continue;
			set.add(id);
		}
		// Parent city ids go into a separate set and are merged at the end, so only one level is
		// added; every collected id must have an info or an IllegalStateException is thrown.
		HashSet<String> result = new HashSet();
		for (String id : set) {
			LocationInfo info = LocationInfoCollection.geti().get(id);
			if (info == null) throw new IllegalStateException("info is null, locationId=" + id);
			String parentId = info.getServerInfo().getCityId();
			if (parentId != null) result.add(LocationUtil.normalizeId(parentId));
		}
		// Example: ids {A, B} with A's city C and B without a city give {A, B, C}.
		set.addAll(result);
		return set;
	}

	/**
	 * Builds the set of local landscape paths for the given locations, the favorite default and
	 * the wallpaper.
	 */
	private void collectKeptLandscapes (Set<String> cloneIds) {
		Set<String> set = new HashSet();
		for (String locationId : cloneIds) {
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			String landscapeId = info.getLandscapeId();
			if (RsUtil.equal(landscapeId, "#global")) continue;
			if (TextUtils.isEmpty(landscapeId)) continue;
			if (!UrlUtil.isFileUrl(landscapeId) && !landscapeId.startsWith("/")) continue;
			if (UrlUtil.isFileUrl(landscapeId)) landscapeId = landscapeId.replace("file://", "");
			set.add(landscapeId);
		}

		String defaultId = Host.getInstance().getModel().getFavoriteLandscapes().getDefaultId();
		if (!TextUtils.isEmpty(defaultId)) {
			if (!UrlUtil.isFileUrl(defaultId) && !defaultId.startsWith("/")) {

			} else {
				defaultId = defaultId.replace("file://", "");
				set.add(defaultId);
			}
		}

		String wallpaperId = WallpaperOptions.getLandscapeId();
		if (!TextUtils.isEmpty(wallpaperId)) {
			if (!UrlUtil.isFileUrl(wallpaperId) && !wallpaperId.startsWith("/")) {

			} else {
				wallpaperId = wallpaperId.replace("file://", "");
				set.add(wallpaperId);
			}
		}
	}

	/**
	 * Loads the recent and favorite location lists into the location manager, converting the
	 * stored data when only favorites exist.
	 */
	private void readRecentAndFavorites () throws JSONException {
		HostModel model = Host.getInstance().getModel();
		LocationManager lm = model.getLocationManager();
		JSONObject recent = (JSONObject) JsonUtil.findNode(getData(), "recentLocations");
		JSONObject favorites = (JSONObject) JsonUtil.findNode(getData(), "favoriteLocations");
		boolean hasFavorites = favorites != null;
		boolean hasRecent = recent != null;
		// Migration is needed only when a favorites node exists and a recent node does not; the
		// favorites are then read as the recent list in migration mode.
		boolean migrationNeeded = hasFavorites && !hasRecent;
		RsDebug.logFormat("Options", "readLocationManager: migrationNeeded=%b, hasFavorites=%b", migrationNeeded, hasFavorites);

		// Without migration, each missing list falls back to the same built-in list of six ids:
		// with neither list, both get the defaults; with only recent, favorites gets them.
		if (!migrationNeeded) {
			if (recent == null) {
				recent = new JSONObject("\t\t    {\t\t"
					                        + "      location: [ "
					                        + "\t\t\t\t{id:\"gn:3067696\"},\n"//praha
					                        + "\t\t\t\t{id:\"gn:5128581\"},\n"//nyc
					                        + "\t\t\t\t{id:\"gn:2775220\"},\n"//innsbruck
					                        + "\t\t\t  \t{ id:\"gn:1850147\"},\n"//tokyo
					                        + "\t\t\t  \t{ id:\"gn:5368361\"},\n"//los angeles
					                        + "\t\t      \t{ id:\"gn:2643743\"}\n"//london
					                        + "\t\t\t\t]\n"
					                        + "\t\t    }");
			}
			if (!hasFavorites) {
				favorites = new JSONObject("\t\t    {\t\t"
					                           + "      location: [ "
					                           + "\t\t\t\t{id:\"gn:3067696\"},\n"//praha
					                           + "\t\t\t\t{id:\"gn:5128581\"},\n"//nyc
					                           + "\t\t\t\t{id:\"gn:2775220\"},\n"//innsbruck
					                           + "\t\t\t  \t{ id:\"gn:1850147\"},\n"//tokyo
					                           + "\t\t\t  \t{ id:\"gn:5368361\"},\n"//los angeles
					                           + "\t\t      \t{ id:\"gn:2643743\"}\n"//london
					                           + "\t\t\t\t]\n"
					                           + "\t\t    }");
			}
		}

		if (migrationNeeded) {
			lm.readRecentLocationsJson(favorites, LibConfig.MIGRATION);
		} else {
			lm.readRecentLocationsJson(recent);
		}
		// Favorites are read after the recent list in both cases, from the stored node or its
		// default.
		lm.readFavoriteLocationsJson(favorites);

		lm.apply();
		// Evaluated after lm.apply(), so it reflects the home id as the manager resolves it after
		// reading both lists.
		model.isHomeKnown = lm.getHomeId() != null;
	}

	/**
	 * Replaces the "favoriteLocations" and "recentLocations" nodes with fresh objects and lets the
	 * location manager fill them.
	 */
	public void writeFavoriteLocations() {
		LocationManager lm = Host.getInstance().getModel().getLocationManager();
		String sfav = "favoriteLocations";
		JsonUtil.removeNode(getData(), sfav);
		JSONObject jo = new JSONObject();
		JsonUtil.putObject(getData(), sfav, jo);
		lm.writeFavoriteLocationsJson(jo);

		String srecents = "recentLocations";
		JsonUtil.removeNode(getData(), srecents);
		JSONObject jorec = new JSONObject();
		JsonUtil.putObject(getData(), srecents, jorec);
		lm.writeRecentLocationsJson(jorec);
	}

	/**
	 * Clears the favorites and refills them with the built-in defaults, so loading always starts
	 * from the default set before stored landscapes are read.
	 */
	private void resetFavoriteLandscapes () {
		FavoriteLandscapes fl = Host.getInstance().getModel().getFavoriteLandscapes();
		fl.clear();
		loadDefaultLandscapes();
	}

	private void loadDefaultLandscapes () {
		FavoriteLandscapes favoriteLandscapes = Host.getInstance().getModel().getFavoriteLandscapes();
		DefaultLandscapes.Item[] items = DefaultLandscapes.ITEMS;
		for (int i = 0; i < items.length; i++) {
			LandscapeInfo info = DefaultLandscapes.createInfo("landscape", items[i]);
			// Items for which createInfo returns null are skipped; the others go into the shared
			// landscape collection and the favorites.
			if (info != null) {
				LandscapeInfoCollection.geti().put(info);
				favoriteLandscapes.add(info.getId());
			}
		}
	}

	/**
	 * Replaces the "landscapes" node with the favorite default id and the collection's landscape
	 * array; readLandscapes reads back only the array.
	 */
	private void writeLandscapes () {
		FavoriteLandscapes fl = Host.getInstance().getModel().getFavoriteLandscapes();
		LandscapeInfoCollection lic = LandscapeInfoCollection.geti();
		String stag = "landscapes";
		JsonUtil.removeNode(getData(), stag);
		JSONObject jo = JsonUtil.getObject(getData(), stag, true);
		JsonUtil.putString(jo, "default", fl.getDefaultId());
		lic.writeJson(JsonUtil.getArray(jo, "landscape", true));
	}

	/**
	 * A missing "weather" node leaves the weather manager as it is.
	 */
	private void readWeather() {
		WeatherManager wm = WeatherManager.geti();
		JSONObject root = (JSONObject) JsonUtil.findNode(getData(), "weather");
		if (root == null) return;
		wm.readJson(root);
	}

	/**
	 * Either a missing "landscapes" node or a missing "landscape" array inside it leaves the
	 * collection with the defaults only.
	 */
	private void readLandscapes () throws JSONException {
		LandscapeInfoCollection lic = LandscapeInfoCollection.geti();
		JSONObject root = (JSONObject) JsonUtil.findNode(getData(), "landscapes");
		if (root == null) return;
		JSONArray array = (JSONArray) JsonUtil.findNode(root, "landscape");
		if (array == null) return;
		lic.readJson(array);
	}

	/**
	 * A missing "widgets" node leaves the widget controller unchanged.
	 */
	private void readWidgets () throws JSONException {
		WidgetController widgetController = Host.getInstance().getModel().getWidgetController();
		JSONObject jo = (JSONObject) JsonUtil.findNode(getData(), "widgets");
		if (jo != null) widgetController.readJson(jo);
	}

	/**
	 * The old "widgets" node is removed before a fresh one is filled, so nothing from an earlier
	 * save remains inside it.
	 */
	private void writeWidgets() throws JSONException {
		WidgetController widgetController = Host.getInstance().getModel().getWidgetController();
		JsonUtil.removeNode(getData(), "widgets");
		JSONObject jo = new JSONObject();
		getData().put("widgets", jo);
		widgetController.writeJson(jo);
	}

	/**
	 * Chooses the unit system by its stored "selected" id, else the manager's default id, and
	 * selects it at the end.
	 */
	private void readUnitSystem () throws JSONException {
		JSONObject jor = JsonUtil.findObject(getData(), "unitSystem");
		String id = null;
		if (jor != null) id = JsonUtil.getString(jor, "selected");
		if (id == null) id = UnitManager.getInstance().getDefaultId();
		UnitSystem us = UnitManager.getInstance().findUnitSystem(id);
		// An unknown id is logged and replaced with "us" and its system.
		if (us == null) {
			RsDebug.error("Unexpected unit system, id=" + id);
			id = "us";
			us = UnitManager.getInstance().findUnitSystem(id);
		}
		// The "custom" system additionally loads its settings from the nested "customUnitSystem"
		// node; if that node is missing, only an error is logged and custom is selected without
		// them.
		if (RsUtil.equal(id, "custom")) {
			jor = JsonUtil.findObject(jor, "customUnitSystem");
			if (jor == null)
				RsDebug.error("customUnitSystem node missing");
			else {
				us.readJson(jor);
				us.apply();
			}
		}
		UnitManager.getInstance().select(id);
	}

	/**
	 * Stores the selected system's id under "unitSystem/selected", plus the full system under
	 * "customUnitSystem" when it is the custom one.
	 */
	private void writeUnitSystem () throws JSONException {
		JSONObject jor = JsonUtil.requireObject(getData(), "unitSystem");
		UnitSystem us = UnitManager.getInstance().getSelected();
		String id = us.getId();
		JsonUtil.putString(jor, "selected", id);
		if (RsUtil.equal(id, "custom")) {
			jor = JsonUtil.getObject(jor, "customUnitSystem", true);
			us.writeJson(jor);
		}
	}

	/**
	 * Same as getInstance but throws when called off the main thread; the change listeners use it.
	 */
	@UiThread
	public static Options getMainThreadInstance () {
		if (Thread.currentThread() != AppRuntime.get().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
		return getInstance();
	}

	/**
	 * Creates the instance lazily on first call with no thread check or lock.
	 */
	public static Options getInstance () {
		if (instance == null) instance = new Options();
		return instance;
	}

	/**
	 * Lets callers choose between the main-thread-checked accessor and the plain one.
	 */
	public static Options getInstanceChecked (boolean checkMainThread) {
		if (checkMainThread) return getMainThreadInstance();
		return getInstance();
	}

	/**
	 * Returns the current JSON tree as text.
	 */
	@Override
	public String toString () {
		return JsonUtil.stringify(getData());
	}
}
