/*
 * Shows a grid of share targets over a background panel and returns the chosen one to the caller.
 * Tapping an item returns RESULT_OK with that platform in the "sharePlatform" extra, while tapping
 * the background backs out with no result. finish plays the bottom-menu animations either way.
 */
package com.galrilor.airindex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galrilor.airindex.util.ShareManager;
import com.galrilor.airindex.adapter.ShareSheetAdapter;

/**
 * 这是分享视图，可以让用户选择分享到哪里
 */
public class ShareSheetActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private GridView gridView;
	private View backgroundView;
	private ShareSheetAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_sheet_layout);
		gridView = (GridView) findViewById(R.id.shareSheet_gridView_id);
		adapter = new ShareSheetAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		// INFO: 背景面板
		backgroundView = findViewById(R.id.shareSheet_layout_id);
		backgroundView.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The grid position indexes SHARE_PLATFORMS directly, so the adapter's item order must
		// match that array.
		String platform = ShareManager.SHARE_PLATFORMS[position];
		Intent intent = new Intent();
		intent.putExtra("sharePlatform", platform);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		onBackPressed();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Called after super.finish so it overrides the default close transition.
		overridePendingTransition(R.anim.bottom_menu_enter, R.anim.bottom_menu_exit);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		gridView.setAdapter(null);
		gridView.setOnItemClickListener(null);
		backgroundView.setOnClickListener(null);
		// Lets the adapter free its own resources before the reference is dropped.
		adapter.release();
		adapter = null;
		gridView = null;
		backgroundView = null;
	}
}
