/*
 * Test screen built on BaseActivity that inflates test_layout and binds a text view, a layout and
 * five images. The text view gets the app typeface, a click listener and a posted runnable, and
 * both helpers are built with this activity. startMainActivity opens AIMainActivity. It is
 * package-visible and final, so other classes in this package can call it.
 */
package com.galrilor.airindex.aitest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrilor.airindex.App;
import com.galrilor.airindex.AIMainActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.base.BaseActivity;

public class TestMainActivity extends BaseActivity{
	
	TextView textView;
	private LinearLayout layout;
	private ImageView image1;private ImageView image2;private ImageView image3;
	private ImageView image4;private ImageView image5;
	
	/**
	 * Field initialisers run before onCreate, so the listener and runnable already hold this
	 * activity when they are attached below.
	 */
	private View.OnClickListener clickListener = new TextClickListener(this);
	private Runnable postRunnable = new TestPostRunnable(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_layout);
		
		textView = findViewById(R.id.test_textView_id);
		textView.setOnClickListener(this.clickListener);
		textView.setTypeface(App.getInstance().getTypeface());
		// post queues the runnable on the UI thread, so it runs later rather than inside onCreate.
		textView.post(this.postRunnable);
		
		layout = findViewById(R.id.test_layout_id);
		image1 = findViewById(R.id.test_image1_id);
		image2 = findViewById(R.id.test_image2_id);
		image3 = findViewById(R.id.test_image3_id);
		image4 = findViewById(R.id.test_image4_id);
		image5 = findViewById(R.id.test_image5_id);
	}
	
	final void startMainActivity(){
		// The intent is built on the application context and is launched from this activity.
		startActivity(new Intent(getApplicationContext(), AIMainActivity.class));
	}
	
}
