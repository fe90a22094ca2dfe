/*
 * Base fragment for choosing a location. onCreateView inflates a FrameLayout, finds the info
 * TextView and then calls initMap, which subclasses override to build their map into container. It
 * holds the initial Location, cleared in onDestroy, and the public latitude and longitude of the
 * chosen point.
 */
package io.bravotia.map;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class BaseLocationFragment extends Fragment {
    
    protected FrameLayout container;
    protected TextView infoText;
    public double latitude;
    public double longitude;
    
    protected Location location;
    
    public BaseLocationFragment(Location location) {
        this.location = location;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = (FrameLayout) inflater.inflate(R.layout.fragment_location_choose_layout, container, false);
        infoText = this.container.findViewById(R.id.mapView_info_id);
        // initMap runs after container and infoText are set, so a subclass can use both.
        initMap(savedInstanceState);
        return this.container;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the initial Location once the fragment is destroyed.
        location = null;
    }
    
    protected void initMap(Bundle savedInstanceState) {
        throw null;
    }
    
    public void updateMarkerPosition(boolean isCameraChangedToCurrentLocation) {

    }
}
