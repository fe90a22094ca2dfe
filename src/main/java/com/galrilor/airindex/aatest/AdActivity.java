/*
 * A test screen that appends each location it receives through the LocationHelper instance to a
 * text view, and has a button that asks for a new location. onCreate builds the views and
 * registers the callback, and onDestroy removes that same callback. The first time the window
 * gains focus, the window background is made transparent, and this happens only once for each
 * activity instance.
 */
package com.galrilor.airindex.aatest;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilor.airindex.R;
import ads.LocationHelper;

public class AdActivity extends AppCompatActivity{

    /**
     * Set to true in the constructor and cleared on the first focus gain, so clearWindowBackground
     * replaces the background at most once.
     */
    private boolean pendingTransparentBackground;

    private LocationHelper.LocationCallback locationCallback;

    public AdActivity(){
        super();
        this.pendingTransparentBackground = true;
    }

    private void clearWindowBackground() {
        if ( this.pendingTransparentBackground ) {
            this.pendingTransparentBackground = false;
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void setupLocationViews(){
        this.setContentView(R.layout.a_test_activity_fi_ad_view);

        final TextView text = findViewById(R.id.test_location_text);
        final LocationHelper loc = LocationHelper.getInstance();
        // The listener is held by the instance that getInstance returns and captures this
        // activity's TextView, so onDestroy removes it.
        locationCallback = new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(Location result) {
                // Each result goes on a new line after the existing text, so the view keeps a
                // growing history instead of showing only the latest fix.
                text.append("\n");
                text.append(result.toString());
            }
        };
        loc.addCallback(locationCallback);
        View btn= findViewById(R.id.test_location_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loc.requestLocation(getApplicationContext());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLocationViews();
    }

    @Override
    protected void onDestroy() {
        // The field was assigned in setupLocationViews during onCreate, so this removes the exact
        // object that was added there.
        LocationHelper.getInstance().removeCallback(locationCallback);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged(hasFocus);

        if ( hasFocus ) {
            clearWindowBackground();
        }
    }

}
