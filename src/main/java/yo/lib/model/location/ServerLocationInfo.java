/*
 * Holds a location's server-side description, including id, name, city link, position, time zone,
 * season map, weather identifiers, digest and landscape list. It is filled from a JSON server node
 * or an XML element, and the JSON form round-trips through readJson and writeJson using the same
 * keys. Most accessors are synchronized on the instance. Setters for provider and station raise
 * myIsInvalid when the value actually changes, and apply() clears it. readServerNode must succeed
 * in setting the position before the default season map can be computed.
 */
package yo.lib.model.location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.RsDebug;
import rs.lib.geo.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeZoneUtil;
import rs.lib.util.RsUtil;
import rs.lib.util.XmlUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.server.LandscapeServer;

public class ServerLocationInfo {

    private String myId;
    private String myName;
    private String myPath;
    private String myCityId;
    private String myCityDigest;
    private String myIcao;
    private String myYrnoPath;
    private EarthPosition myEarthPosition;

	private float myTimeZone;
	private SeasonMap mySeasonMap;
	private String myDigest;
	private String myCurrentProviderId;
	private String myForecastProviderId;

	/**
	 * Short id of the landscape whose geoname id matches this location
	 */
	private String myLandscapeId;

	/**
	 * Raised by setters and discardDigest, and cleared only by apply().
	 */
	private boolean myIsInvalid;
	
	/**
	 * Null when the node has no landscapes or when any entry fails to parse.
	 */
	private LandscapeItem[] myLandscapeItems;

	private StationInfo myStationInfo;


    public ServerLocationInfo() {
		this((JSONObject)null);
	}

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
		// Compares references and never raises the invalid flag, unlike the provider and station
		// setters.
		if(myIcao == icao) return;
		myIcao = icao;
	}
	
	synchronized public String getYrnoPath() {
		return myYrnoPath;
	}
	
	synchronized public EarthPosition getEarthPosition() {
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

	synchronized public void discardDigest() {
		// Blanks the digest and flags the instance invalid until apply() is called.
		myDigest = "";
		myIsInvalid = true;
	}

	synchronized public SeasonMap getSeasonMap() {
		return mySeasonMap;
	}
	
	synchronized public boolean isComplete() {
        // Complete means every field that is needed to show the location is present: name,
        // position, season map, and a time zone that is not NaN.
        return !Float.isNaN(getTimeZone()) && getName() != null && getEarthPosition() != null && getSeasonMap() != null;
    }

	/**
	 * Returns false and stops early when latitude or longitude is missing. By that point id, name,
	 * path and city fields are overwritten, but the later fields keep their previous values. The
	 * time zone is only replaced when the offset parses, so an absent value keeps the old one.
	 */
	synchronized public boolean readServerNode(JSONObject serverNode) {
		myId = LocationUtil.normalizeId(JsonUtil.getString(serverNode, "id"));
		myName = JsonUtil.getString(serverNode, "name");
		myPath = JsonUtil.getString(serverNode, "path");
		myCityId = JsonUtil.getString(serverNode, "city");
		// A city id equal to the location's own id is dropped, so such a location is not treated
		// as a district of itself.
		if (RsUtil.equal(LocationUtil.normalizeId(myId), LocationUtil.normalizeId(myCityId))) {
			RsDebug.error("cityId matches regionId", "cityId=" + myCityId);
			myCityId = null;
		}
		myCityDigest = JsonUtil.getString(serverNode, "e_city_digest");

		float latitude = JsonUtil.getFloat(serverNode, "latitude");
		float longitude = JsonUtil.getFloat(serverNode, "longitude");
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) return false;
		
		myEarthPosition = new EarthPosition(latitude, longitude);
		float timeZone = TimeZoneUtil.parseOffset(JsonUtil.getString(serverNode, "e_time_zone"));
		if (!Float.isNaN(timeZone)) {
			myTimeZone = timeZone;
		}
		String seasonMap = JsonUtil.getString(serverNode, "season_map");
		if (seasonMap == null) {
			// The fallback depends on myEarthPosition, which is assigned above; this is why the
			// season map is read after the position.
			seasonMap = getDefaultSeasonMapText();
		}
		mySeasonMap = new SeasonMap(seasonMap);
		myIcao = JsonUtil.getString(serverNode, "icao_id");
		if (myIcao == null) {
			myIcao = JsonUtil.getString(serverNode, "icao");
		}
		myYrnoPath = JsonUtil.getString(serverNode, "yrno_path");
		
		myDigest = JsonUtil.getString(serverNode, "e_digest");
		JSONObject landscapesNode = JsonUtil.getObject(serverNode, "landscapes");
		// myLandscapeId takes the first item whose geonameId equals this location's id. It keeps
		// its earlier value when no item matches.
		myLandscapeItems = readJsonLandscapes(landscapesNode);
		if (myLandscapeItems != null) {
			for (LandscapeItem item: myLandscapeItems) {
				if (RsUtil.equal(item.geonameId, myId)) {
					myLandscapeId = item.shortId;
					break;
				}
			}
		}
		
		return true;
	}

	/**
	 * XML variant. It also accepts the keys lat/lon, timeZone, seasonMap and digest when the
	 * primary keys are absent. It reads neither the city digest nor the landscapes, and it applies
	 * no check on the city id.
	 */
	synchronized public boolean readServerNode(Element serverNode) {
		myId = LocationUtil.normalizeId(XmlUtil.getString(serverNode, "id"));
		myName = XmlUtil.getString(serverNode, "name");
		myPath = XmlUtil.getString(serverNode, "path");
		myCityId = XmlUtil.getString(serverNode, "city");
		float latitude = XmlUtil.getFloat(serverNode, "latitude");
		float longitude = XmlUtil.getFloat(serverNode, "longitude");
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) {
			latitude = XmlUtil.getFloat(serverNode, "lat");
			longitude = XmlUtil.getFloat(serverNode, "lon");
		}
		if (Float.isNaN(latitude) || Float.isNaN(longitude)) return false;
		
		myEarthPosition = new EarthPosition(latitude, longitude);
		float timeZone = TimeZoneUtil.parseOffset(XmlUtil.getString(serverNode, "e_time_zone"));
		if (Float.isNaN(timeZone)) {
			timeZone = TimeZoneUtil.parseOffset(XmlUtil.getString(serverNode, "timeZone"));
		}
		if (!Float.isNaN(timeZone)) {
			myTimeZone = timeZone;
		}
		String seasonMap = XmlUtil.getString(serverNode, "season_map");
		if (seasonMap == null) {
			seasonMap = XmlUtil.getString(serverNode, "seasonMap");
		}
		if (seasonMap == null) {
			seasonMap = getDefaultSeasonMapText();
		}
		mySeasonMap = new SeasonMap(seasonMap);
		myIcao = XmlUtil.getString(serverNode, "icao_id");
		myYrnoPath = XmlUtil.getString(serverNode, "yrno_path");
		if (myIcao == null) {
			myIcao = XmlUtil.getString(serverNode, "icao");
		}
		myDigest = XmlUtil.getString(serverNode, "e_digest");
		if (myDigest == null) {
			myDigest = XmlUtil.getString(serverNode, "digest");
		}
		return true;
	}
	
	/**
	 * Adds the locally stored provider ids and station on top of the server fields; the result
	 * only reflects whether the position was found.
	 */
	synchronized public boolean readJson(JSONObject json) {
		boolean result = readServerNode(json);
		myCurrentProviderId = JsonUtil.getString(json, "currentProviderId"); 
		myForecastProviderId = JsonUtil.getString(json, "forecastProviderId"); 
		JSONObject stationJson = JsonUtil.getObject(json, "station");
		myStationInfo = StationInfo.fromJson(stationJson);
        return result;
    }
	
	synchronized public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putString(json, "name", myName);
		JsonUtil.putString(json, "path", myPath);
		JsonUtil.putString(json, "city", myCityId);
		JsonUtil.putString(json, "e_city_digest", myCityDigest);
		
		if (myEarthPosition != null) {
			JsonUtil.putString(json, "latitude", Double.toString(myEarthPosition.getLatitude()));
			JsonUtil.putString(json, "longitude", Double.toString(myEarthPosition.getLongitude()));
		}
		// Written through formatOffset so that readServerNode can parse it back with parseOffset
		// under the same key.
		JsonUtil.putString(json, "e_time_zone", TimeZoneUtil.formatOffset(getTimeZone()));
		JsonUtil.putString(json, "season_map", mySeasonMap.toString());
		JsonUtil.putString(json, "icao_id", myIcao);
		JsonUtil.putString(json, "yrno_path", myYrnoPath);
		JsonUtil.putString(json, "e_digest", myDigest);
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId); 
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);

		if (myStationInfo != null) {
			JSONObject stationNode = JsonUtil.requireObject(json, "station");
			myStationInfo.writeJson(stationNode);
		}

		writeJsonLandscapes(json);
	}

	/**
	 * Accepts the "l" child either as an array or as a single object, which is wrapped into a
	 * one-element array. A missing version defaults to 1. One malformed entry discards the whole
	 * list and returns null.
	 */
	private LandscapeItem[] readJsonLandscapes(JSONObject json) {
		Object landscapesNode = JsonUtil.findNode(json, "l");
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
				item.shortId = JsonUtil.getString(child, "id");
				item.name = JsonUtil.getString(child, "name");
				item.geonameId = LocationUtil.normalizeId(JsonUtil.getString(child, "geoname_id"));
				item.version = JsonUtil.getInt(child, "v", 1);
				list.add(item);
			} catch (JSONException e) {
				RsDebug.logException(e);
				return null;
			}
		}
		return list.toArray(new LandscapeItem[list.size()]);
	}
	
	/**
	 * Writes under landscapes/l, the path readJsonLandscapes reads. An item that fails to
	 * serialize is logged and skipped, not fatal.
	 */
	private void writeJsonLandscapes(JSONObject json) {
		if (myLandscapeItems == null) return;
		JSONObject landscapesNode = JsonUtil.getObject(json, "landscapes", true);
		JSONArray array = JsonUtil.getArray(landscapesNode, "l", true);
		for (int i = 0, count = myLandscapeItems.length; i < count; i++) {
			LandscapeItem item = myLandscapeItems[i];
			try {
				JSONObject node = new JSONObject();
				JsonUtil.putString(node, "id", item.shortId);
				JsonUtil.putString(node, "name", item.name);
				JsonUtil.putString(node, "geoname_id", item.geonameId);
				JsonUtil.putInt(node, "v", item.version);
				array.put(node);
			} catch (Exception e) {
				RsDebug.logException(e);
			}
		}
	}

	private String getDefaultSeasonMapText() {
		// A latitude of exactly 0 counts as northern. For example, latitude -33.9 selects the
		// southern calendar, whose season names are shifted by half a year.
		boolean north = getEarthPosition().getLatitude() >= 0;
		return north ? "03.10 spring/06.01 summer/10.01 autumn/11.05 winter" : "03.10 autumn/06.01 winter/08.01 spring/11.05 summer"; 
	}

	synchronized public void setCurrentProviderId(String value) {
		if(RsUtil.equal(myCurrentProviderId, value)) return;
		myCurrentProviderId = value;
		myIsInvalid = true;
	}

	synchronized public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	synchronized public void setForecastProviderId(String value) {
		if(RsUtil.equal(myForecastProviderId, value)) return;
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
		// The same reference, or two stations with equal ids, counts as no change, so the invalid
		// flag stays down.
		if(myStationInfo == stationInfo) return;
		if((myStationInfo != null) && (stationInfo != null))
			if(RsUtil.equal(myStationInfo.getId(), stationInfo.getId())) return;
		myStationInfo = stationInfo;
		myIsInvalid = true;
	}

	/**
	 * Accepts only "current" or "forecast"; any other type, including null, yields null.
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
	 * Equality and hash depend only on shortId, so items that differ in version or name are equal.
	 * updateLocationLandscapes relies on this to find the old entry with indexOf and compare
	 * versions. An item with a null shortId equals only itself.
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
