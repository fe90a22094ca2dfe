package com.galrilor.airindex.aitest;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.galrilor.airindex.base.LocationProvider;
import com.galrilor.airindex.model.LocationResult;

/**
 * Starts locating in onCreate and appends each result to a plain text view.
 */
public class LocationActivity extends Activity {

	private TextView textView;
	private LocationProvider locator;
	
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
		// The provider is kept in a field for the life of the activity.
		locator = new LocationProvider(this, new TextViewLocationCallback());
		locator.start();
	}
	
	/**
	 * A null result means locating failed. Each result goes on a new line, so earlier results stay
	 * visible.
	 */
	private class TextViewLocationCallback implements LocationProvider.LocationCallback{
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult == null){
				textView.append("\n定位失败");
			} else {
				textView.append(String.format("\n%s", locationResult.getDescription()));
			}
		}
	}
	
}
