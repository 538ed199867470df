/*
 * Describes one lookup on the location server, made either by id or by coordinates. It carries
 * flags for background and forced updates and a client item label, and toString prints all of them
 * for logs.
 */
package yo.lib.model.location;

/**
 * What to ask the location server for: an id, or coordinates for the nearest location.
 */
public class ServerLocationInfoRequest {
    /**
     * Sent as "&background" besides the isBackground() flag, which has its own storage.
     */
    public boolean background;
    /**
     * Why the request is made, sent as "&citem=".
     */
    public String clientItem;
    private String myId;
    /**
     * NaN marks coordinates as unset; the id constructor leaves them that way, so haveCoordinates
     * reports false.
     */
    private double myLatitude = Double.NaN;
    private double myLongitude = Double.NaN;
    private boolean myIsBackground;
    private boolean myIsForceUpdate;

    public ServerLocationInfoRequest(String id) {
        myId = id;
    }

    /**
     * The id stays null for a coordinate request.
     */
    public ServerLocationInfoRequest(double latitude, double longitude) {
        myLatitude = latitude;
        myLongitude = longitude;
    }

    public String getId() {
        return myId;
    }

    public boolean haveCoordinates() {
        // Both values must be set; a single NaN makes the request count as having no coordinates.
        return !Double.isNaN(myLatitude) && !Double.isNaN(myLongitude);
    }

    public double getLatitude() {
        return myLatitude;
    }

    public double getLongitude() {
        return myLongitude;
    }

    public boolean isBackground() {
        return myIsBackground;
    }

    public void setBackground(boolean value) {
        myIsBackground = value;
    }

    public boolean isForceUpdate() {
        return myIsForceUpdate;
    }

    public void setForceUpdate(boolean value) {
        myIsForceUpdate = value;
    }

    @Override
    public String toString() {
        return "ServerLocationInfoRequest id=" + myId + ", lat=" + myLatitude + ", lon=" + myLongitude + ", background=" + myIsBackground + ", forceUpdate=" + myIsForceUpdate + ", clientItem=" + clientItem;
    }
}
