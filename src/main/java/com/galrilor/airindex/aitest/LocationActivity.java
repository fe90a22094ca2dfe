/*
 * Shows a white TextView and asks the shared LocationHelper for a location, appending each result
 * to the text. onCreate sets the view before startLocating runs, so the callback has a view to
 * write to. The callback is added before requestLocation is called.
 */
package com.galrilor.airindex.aitest;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import ads.LocationHelper;

public class LocationActivity extends Activity {

	private TextView textView;
	private LocationHelper locator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		textView = new TextView(this);
		textView.setBackgroundColor(Color.WHITE);
		textView.setText("this is LocationActivity");
		setContentView(textView);
		
		
		startLocating();
	}
	
	private void startLocating(){
		locator = LocationHelper.getInstance();
		locator.addCallback(new TextViewLocationCallback());
		locator.requestLocation(this);
	}
	
	private class TextViewLocationCallback implements LocationHelper.LocationCallback{
		@Override
		public void onLocation(Location locationResult) {
			// A null result is shown as a failed fix (定位失败); otherwise the Location's toString is
			// appended on a new line.
			if (locationResult == null){
				textView.append("\n定位失败");
			} else {
				textView.append(String.format("\n%s", locationResult));
			}
		}
	}
	
}
