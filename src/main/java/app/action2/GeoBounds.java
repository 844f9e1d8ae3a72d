/*
 * Holds a current position plus a latitude and longitude box around it, in degrees. One factory
 * copies the box from a map's visible LatLngBounds. The other sizes the box from a distance around
 * a Location, converting metres to degrees with Location.distanceBetween. The range setters sort
 * their two arguments so the minimum never exceeds the maximum whatever order callers pass.
 */
package app.action2;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GeoBounds
{
    /**
     * Current position, kept separate from the box limits below.
     */
    private double latitude, longitude;

    private double minLatitude, minLongitude;
    private double maxLatitude, maxLongitude;

    /**
     * Reset to null whenever latitude or longitude changes.
     */
    private Location location;


    /**
     * Arguments run longitude before latitude, with the position last; the range setters order
     * each min/max pair.
     */
    public GeoBounds(double minLon, double maxLon, double minLat, double maxLat, double lon, double lat)
    {
        setLatitudeRange(minLat, maxLat);
        setLongitudeRange(minLon, maxLon);

        // Initial postion
        setLatitude(lat);
        setLongitude(lon);
    }

    /**
     * Sets only the position; the four box fields keep Java's default 0 until a range setter runs.
     */
    public GeoBounds(Location location)
    {
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    /**
     * Min/max of the two corners orders the box; northeast (10, 20) and southwest (5, 15) give
     * latitude 5..10 and longitude 15..20. The position comes from location, not the bounds.
     */
    public static GeoBounds boxFromBounds(Location location, LatLngBounds viewBounds)
    {
        double minLongitude, minLatitude;
        double maxLongitude, maxLatitude;

        // Set current position
        double lat = location.getLatitude(), lon = location.getLongitude();

        minLongitude = Math.min(viewBounds.northeast.longitude, viewBounds.southwest.longitude);
        maxLongitude = Math.max(viewBounds.northeast.longitude, viewBounds.southwest.longitude);
        minLatitude = Math.min(viewBounds.northeast.latitude, viewBounds.southwest.latitude);
        maxLatitude = Math.max(viewBounds.northeast.latitude, viewBounds.southwest.latitude);

        return new GeoBounds(minLongitude, maxLongitude, minLatitude, maxLatitude, lon, lat);
    }

    /**
     * Measures the metres in one degree of latitude and of longitude at the location, then divides
     * the requested distance by each to get half-widths in degrees. The single results array is
     * reused, so each results[0] is read right after its call.
     */
    public static GeoBounds boxAround(Location location, Distance distance)
    {
        GeoBounds geo = new GeoBounds(location);

        float results[] = new float[1];

        // Get Latitude
        Location.distanceBetween(
                location.getLatitude(), location.getLongitude(),
                location.getLatitude() + 1d, location.getLongitude(),
                results
        );

        Distance latitudeDistance = new Distance(Distance.DistanceUnit.METERS, results[0]);

        // Get Longitude
        Location.distanceBetween(
                location.getLatitude(), location.getLongitude(),
                location.getLatitude(), location.getLongitude() + 1d,
                results
        );

        Distance longitudeDistance = new Distance(Distance.DistanceUnit.METERS, results[0]);

        // Example: if one degree of latitude measures 111,000 m and distance is 1,110 m,
        // latitudeDegrees is 0.01 and the range becomes lat-0.01..lat+0.01.
        double latitudeDegrees = distance.valueIn(Distance.DistanceUnit.METERS)
                / latitudeDistance.valueIn(Distance.DistanceUnit.METERS);

        // A degree of longitude spans fewer metres away from the equator, so the same distance
        // gives a wider longitude half-width there.
        double longitudeDegrees = distance.valueIn(Distance.DistanceUnit.METERS)
                / longitudeDistance.valueIn(Distance.DistanceUnit.METERS);

        // Replace two new values compared to the current position
        geo.setLatitudeRange(location.getLatitude() + latitudeDegrees, location.getLatitude() - latitudeDegrees);
        // Passing centre+offset first is fine because setLongitudeRange sorts its arguments.
        geo.setLongitudeRange(location.getLongitude() + longitudeDegrees, location.getLongitude() - longitudeDegrees);

        return geo;
    }

    public double getMaxLatitude()
    {
        return maxLatitude;
    }

    public double getMaxLongitude()
    {
        return maxLongitude;
    }

    public double getMinLatitude()
    {
        return minLatitude;
    }

    public double getMinLongitude()
    {
        return minLongitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
        this.location = null;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
        this.location = null;
    }

    /**
     * Either order works: (5, 3) sets min 3 and max 5.
     */
    public void setLatitudeRange(double latitude, double latitude2)
    {
        setMinLatitude(Math.min(latitude, latitude2));
        setMaxLatitude(Math.max(latitude, latitude2));
    }

    public void setLongitudeRange(double longitude, double longitude2)
    {
        setMinLongitude(Math.min(longitude, longitude2));
        setMaxLongitude(Math.max(longitude, longitude2));
    }

    /**
     * The single-bound setters store the value as given and do not compare it with the opposite
     * bound, unlike the range setters.
     */
    public void setMaxLatitude(double maxLatitude)
    {
        this.maxLatitude = maxLatitude;
    }

    public void setMaxLongitude(double maxLongitude)
    {
        this.maxLongitude = maxLongitude;
    }

    public void setMinLatitude(double minLatitude)
    {
        this.minLatitude = minLatitude;
    }

    public void setMinLongitude(double minLongitude)
    {
        this.minLongitude = minLongitude;
    }
}
