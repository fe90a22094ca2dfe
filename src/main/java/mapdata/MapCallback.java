package mapdata;

/**
 * Events from a map view (AmapMapView, GoogleMapView) to the screen that shows it.
 */
public interface MapCallback {
    /** A replay of grouped points has shown its last group. */
    void onGroupLoadFinished();

    /** A replay shows the group with this title. */
    void showGroupTitle(String title);

    /** The camera settled on this centre. */
    void onCameraMoved(double latitude, double longitude);

    /** The info window of the point with this id and name was tapped. */
    void onMarkerInfoClick(String id, String name);
}
