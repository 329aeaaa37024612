/*
 * Plain mutable coordinate record. AppActions.saveLocations stores each one as a JSON object with
 * the keys lat, lon and name.
 */
package talmelia.pro.library;

/** A city or location with coordinates (the location strip, saved searches, the map camera). */
public class MapPoint {

    public double latitude;
    public double longitude;
    public String name;

    public MapPoint(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }
}
