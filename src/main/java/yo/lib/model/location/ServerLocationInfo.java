package yo.lib.model.location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.ab.a;
import rs.lib.b_2;
import rs.lib.d.d;
import rs.lib.util.i;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.server.LandscapeServer;

/**
 * Location fields read from a server node, either JSON or XML. All mutable state is accessed under
 * the instance lock. The invalid flag records local changes since the last apply().
 */
public class ServerLocationInfo {

    private String myId;
    private String myName;
    private String myPath;
    private String myCityId;
    private String myCityDigest;
    private String myIcao;
    private String myYrnoPath;
    private d myEarthPosition;

	private float myTimeZone;
	private SeasonMap mySeasonMap;
	private String myDigest;
	private String myCurrentProviderId;
	private String myForecastProviderId;

	/**
	 * Short id of the landscape whose geoname id matches this location
	 */
	private String myLandscapeId;

	private boolean myIsInvalid;
	
	private LandscapeItem[] myLandscapeItems;

	private StationInfo myStationInfo;


    public ServerLocationInfo() {
		this((JSONObject)null);
	}

    /**
     * A null node leaves every field unset, with a time zone of 0.
     */
    public ServerLocationInfo(JSONObject serverNode) {
		if (serverNode == null) return;
		readServerNode(serverNode);
	}

    public ServerLocationInfo(Element yoSrcNode) {
		if (yoSrcNode == null) return;
		readServerNode(yoSrcNode);
	}
    
	synchronized public String getId() {
		return myId;
	}

	synchronized public String getName() {
		return myName;
	}

    /**
     * @return path, can be null.
     */
	synchronized public String getPath() {
		return myPath;
	}

    /**
     * @return city id if this is a district or null
     */
	synchronized public String getCityId() {
		return myCityId;
	}

    /**
     * @return city digest or null if it is missing in the server node
     */
	synchronized public String getCityDigest() {
		return myCityDigest;
	}

	/**
	 * @return true if this is a district, means it is under a city
	 */
	synchronized public boolean isDistrict() {
		return myCityId != null;
	}

	synchronized public String getIcao() {
		return myIcao;
	}

	synchronized public void setIcao(String icao) {
		// Compares by reference only, and unlike the provider setters it does not mark the
		// instance invalid.
		if(myIcao == icao) return;
		myIcao = icao;
	}
	
	synchronized public String getYrnoPath() {
		return myYrnoPath;
	}
	
	synchronized public d getEarthPosition() {
		return myEarthPosition;
	}

	synchronized public float getTimeZone() {
		return myTimeZone;
	}

	synchronized public void setTimeZone(float timeZone) {
		myTimeZone = timeZone;
	}

	synchronized public String getDigest() {
		return myDigest;
	}

	/**
	 * Clears the digest and marks the instance invalid.
	 */
	synchronized public void discardDigest() {
		myDigest = "";
		myIsInvalid = true;
	}

	synchronized public SeasonMap getSeasonMap() {
		return mySeasonMap;
	}
	
	/**
	 * The time zone defaults to 0, not NaN, so a never-read time zone still counts as complete.
	 */
	synchronized public boolean isComplete() {
        return !Float.isNaN(getTimeZone()) && getName() != null && getEarthPosition() != null && getSeasonMap() != null;
    }

	/**
	 * Returns false when latitude or longitude is missing. Fields read before that check are
	 * already overwritten, and those after keep their old values. The position must be set before
	 * getDefaultSeasonMapText, which reads its latitude.
	 */
	synchronized public boolean readServerNode(JSONObject serverNode) {
		myId = LocationUtil.normalizeId(rs.lib.p.d.d(serverNode, "id"));
		myName = rs.lib.p.d.d(serverNode, "name");
		myPath = rs.lib.p.d.d(serverNode, "path");
		myCityId = rs.lib.p.d.d(serverNode, "city");
		// A city id equal to the location's own id is dropped, so the location is not treated as a
		// district of itself.
		if (i.a(LocationUtil.normalizeId(myId), LocationUtil.normalizeId(myCityId))) {
			b_2.d("cityId matches regionId", "cityId=" + myCityId);
			myCityId = null;
		}
		myCityDigest = rs.lib.p.d.d(serverNode, "e_city_digest");

		float latitude = rs.lib.p.d.f(serverNode, "latitude");
		float longitude = rs.lib.p.d.f(serverNode, "longitude");
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) return false;
		
		myEarthPosition = new d(latitude, longitude);
		float timeZone = rs.lib.time.i.d(rs.lib.p.d.d(serverNode, "e_time_zone"));
		// A missing or unparseable time zone keeps the previous value.
		if (!Float.isNaN(timeZone)) {
			myTimeZone = timeZone;
		}
		String seasonMap = rs.lib.p.d.d(serverNode, "season_map");
		if (seasonMap == null) {
			seasonMap = getDefaultSeasonMapText();
		}
		mySeasonMap = new SeasonMap(seasonMap);
		myIcao = rs.lib.p.d.d(serverNode, "icao_id");
		if (myIcao == null) {
			myIcao = rs.lib.p.d.d(serverNode, "icao");
		}
		myYrnoPath = rs.lib.p.d.d(serverNode, "yrno_path");
		
		myDigest = rs.lib.p.d.d(serverNode, "e_digest");
		JSONObject landscapesNode = rs.lib.p.d.b(serverNode, "landscapes");
		// myLandscapeId changes only when some item's geoname id matches this id; otherwise the
		// previous value stays.
		myLandscapeItems = readJsonLandscapes(landscapesNode);
		if (myLandscapeItems != null) {
			for (LandscapeItem item: myLandscapeItems) {
				if (i.a(item.geonameId, myId)) {
					myLandscapeId = item.shortId;
					break;
				}
			}
		}
		
		return true;
	}

	/**
	 * The XML reader accepts the alternative names lat/lon, timeZone, seasonMap and digest. It
	 * reads neither landscapes nor the city digest.
	 */
	synchronized public boolean readServerNode(Element serverNode) {
		myId = LocationUtil.normalizeId(a.a(serverNode, "id"));
		myName = a.a(serverNode, "name");
		myPath = a.a(serverNode, "path");
		myCityId = a.a(serverNode, "city");
		float latitude = a.b(serverNode, "latitude");
		float longitude = a.b(serverNode, "longitude");
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
			latitude = a.b(serverNode, "lat");
			longitude = a.b(serverNode, "lon");
		}
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) return false;
		
		myEarthPosition = new d(latitude, longitude);
		float timeZone = rs.lib.time.i.d(a.a(serverNode, "e_time_zone"));
		if (Float.isNaN(timeZone)) {
			timeZone = rs.lib.time.i.d(a.a(serverNode, "timeZone"));
		}
		if (!Float.isNaN(timeZone)) {
			myTimeZone = timeZone;
		}
		String seasonMap = a.a(serverNode, "season_map");
		if (seasonMap == null) {
			seasonMap = a.a(serverNode, "seasonMap");
		}
		if (seasonMap == null) {
			seasonMap = getDefaultSeasonMapText();
		}
		mySeasonMap = new SeasonMap(seasonMap);
		myIcao = a.a(serverNode, "icao_id");
		myYrnoPath = a.a(serverNode, "yrno_path");
		if (myIcao == null) {
			myIcao = a.a(serverNode, "icao");
		}
		myDigest = a.a(serverNode, "e_digest");
		if (myDigest == null) {
			myDigest = a.a(serverNode, "digest");
		}
		return true;
	}
	
	/**
	 * Also restores the provider ids and station, which readServerNode never touches.
	 */
	synchronized public boolean readJson(JSONObject json) {
		boolean result = readServerNode(json);
		myCurrentProviderId = rs.lib.p.d.d(json, "currentProviderId"); 
		myForecastProviderId = rs.lib.p.d.d(json, "forecastProviderId"); 
		JSONObject stationJson = rs.lib.p.d.b(json, "station");
		myStationInfo = StationInfo.fromJson(stationJson);
        return result;
    }
	
	/**
	 * Writes the keys readJson reads back. mySeasonMap must be non-null here.
	 */
	synchronized public void writeJson(JSONObject json) {
		rs.lib.p.d.b(json, "id", myId);
		rs.lib.p.d.b(json, "name", myName);
		rs.lib.p.d.b(json, "path", myPath);
		rs.lib.p.d.b(json, "city", myCityId);
		
		if (myEarthPosition != null) {
			rs.lib.p.d.b(json, "latitude", Double.toString(myEarthPosition.a()));
			rs.lib.p.d.b(json, "longitude", Double.toString(myEarthPosition.b()));
		}
		rs.lib.p.d.b(json, "e_time_zone", rs.lib.time.i.b(getTimeZone()));
		rs.lib.p.d.b(json, "season_map", mySeasonMap.toString());
		rs.lib.p.d.b(json, "icao_id", myIcao);
		rs.lib.p.d.b(json, "e_digest", myDigest);
		rs.lib.p.d.b(json, "currentProviderId", myCurrentProviderId); 
		rs.lib.p.d.b(json, "forecastProviderId", myForecastProviderId);

		if (myStationInfo != null) {
			JSONObject stationNode = rs.lib.p.d.i(json, "station");
			myStationInfo.writeJson(stationNode);
		}

		writeJsonLandscapes(json);
	}

	/**
	 * "l" may hold a single object or an array; a single object is wrapped. One malformed child
	 * discards the whole list, and a missing version defaults to 1.
	 */
	private LandscapeItem[] readJsonLandscapes(JSONObject json) {
		Object landscapesNode = rs.lib.p.d.c(json, "l");
		if (landscapesNode == null) return null;
		JSONArray array = null;
		if (landscapesNode instanceof JSONArray) {
			array = (JSONArray)landscapesNode;
		}
		else {
			JSONObject node = (JSONObject)landscapesNode;
			array = new JSONArray();
			array.put(node);
		}
		List<LandscapeItem> list = new ArrayList<LandscapeItem>();
		for (int i = 0, count = array.length(); i < count; i++) {
			try {
				JSONObject child = array.getJSONObject(i);
				LandscapeItem item = new LandscapeItem();
				item.shortId = rs.lib.p.d.d(child, "id");
				item.name = rs.lib.p.d.d(child, "name");
				item.geonameId = LocationUtil.normalizeId(rs.lib.p.d.d(child, "geoname_id"));
				item.version = rs.lib.p.d.a(child, "v", 1);
				list.add(item);
			} catch (JSONException e) {
				b_2.a(e);
				return null;
			}
		}
		return list.toArray(new LandscapeItem[list.size()]);
	}
	
	/**
	 * A failing item is logged and skipped while the rest are still written.
	 */
	private void writeJsonLandscapes(JSONObject json) {
		if (myLandscapeItems == null) return;
		JSONObject landscapesNode = rs.lib.p.d.b(json, "landscapes", true);
		JSONArray array = rs.lib.p.d.a(landscapesNode, "l", true);
		for (int i = 0, count = myLandscapeItems.length; i < count; i++) {
			LandscapeItem item = myLandscapeItems[i];
			try {
				JSONObject node = new JSONObject();
				rs.lib.p.d.b(node, "id", item.shortId);
				rs.lib.p.d.b(node, "name", item.name);
				rs.lib.p.d.b(node, "geoname_id", item.geonameId);
				rs.lib.p.d.b(node, "v", item.version);
				array.put(node);
			} catch (Exception e) {
				b_2.a(e);
			}
		}
	}

	private String getDefaultSeasonMapText() {
		// Latitude 0 counts as north, so the equator gets the first map. Requires the earth
		// position to be set.
		boolean north = getEarthPosition().a() >= 0;
		return north ? "03.10 spring/06.01 summer/10.01 autumn/11.05 winter" : "03.10 autumn/06.01 spring/08.01 autumn/11.05 summer"; 
	}

	synchronized public void setCurrentProviderId(String value) {
		// Provider and station setters mark the instance invalid only when the value actually
		// changes.
		if(i.a(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	synchronized public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	synchronized public void setForecastProviderId(String value) {
		if(i.a(myForecastProviderId, value)) return;
		myForecastProviderId = value;
		myIsInvalid = true;
	}

	synchronized public String getForecastProviderId() {
		return myForecastProviderId;
	}

	synchronized public StationInfo getStationInfo() {
		return myStationInfo;
	}

	synchronized public void setStationInfo(StationInfo stationInfo) {
		if(myStationInfo == stationInfo) return;
		// Two stations with the same id count as equal, so the new object is not stored.
		if((myStationInfo != null) && (stationInfo != null))
			if(i.a(myStationInfo.getId(), stationInfo.getId())) return;
		myStationInfo = stationInfo;
		myIsInvalid = true;
	}

	/**
	 * Returns null for any type other than "current" or "forecast".
	 */
	public String getProviderId(String providerType) {
		if("current".equals(providerType)) return getCurrentProviderId();
		if("forecast".equals(providerType)) return getForecastProviderId();
		return null;
	}
	
	/**
	 * @return short landscape id.
	 */
	synchronized public String getLandscapeId() {
		return myLandscapeId;
	}
	
	/**
	 * @return landscape id resolved to the photo landscape url, or null
	 */
	public String resolveLandscapeId() {
		if (myLandscapeId == null) return null;
		return LandscapeServer.resolvePhotoLandscapeUrl(myLandscapeId);
	}
	
	synchronized public LandscapeItem[] getLandscapeItems() {
		return myLandscapeItems;
	}

	/**
	 * @return true if this instance has diverged from the server content after it was filled in during reading.
	 */
	synchronized public boolean isInvalid() {
		return myIsInvalid;
	}

	synchronized public void apply() {
		myIsInvalid = false;
	}

	/**
	 * Identity is shortId alone; name, geonameId and version are ignored. hashCode requires a
	 * non-null shortId.
	 */
	public static class LandscapeItem {
		public String shortId;
		public String name;
		public String geonameId;
		public int version = 1;
		@Override
		public int hashCode() {
			return shortId.hashCode();
		}
		
		@Override
		public boolean equals(Object o) {
			if (o == null) return false;
			if (this == o) return true;
			LandscapeItem that = (LandscapeItem) o;
			if (shortId == null || that.shortId == null) {
				return false;
			}
			return shortId.equals(that.shortId);
		}
	}
}
