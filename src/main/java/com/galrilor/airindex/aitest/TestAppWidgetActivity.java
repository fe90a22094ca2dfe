/*
 * Shows the widget layout as an ordinary activity and applies the application's regular typeface
 * to its index view; findViewById works only after setContentView has inflated the layout.
 */
package com.galrilor.airindex.aitest;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;

/**
 * 查看 AppWidget, This _content_ designed for appWidget 
 */
public class TestAppWidgetActivity extends Activity{

	private TextView indexView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget);
		indexView = findViewById(R.id.widget_index_id);
		indexView.setTypeface(App.getInstance().getRegularTypeface());
	}
	
}
