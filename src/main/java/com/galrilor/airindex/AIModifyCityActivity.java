/*
 * Lets the user reorder and edit the saved city list. onCreate sets up the title bar and fills a
 * drag-sort list from the data store, with a GPS switch header and an add footer. It also
 * registers a broadcast receiver. The drop, click, scroll and switch listeners are built with this
 * activity, so they can reach its package-visible fields such as changed and pressedItem. On
 * destroy the receiver is removed, and if changed is set, the new order is saved and a list-change
 * broadcast is sent.
 */
package com.galrilor.airindex;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrilor.airindex.adapter.CityListAdapter;
import com.galrilor.airindex.base.BaseActivity;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.data.AppDataStore;
import com.galrilor.airindex.views.AISwitch;
import com.galrilor.airindex.views.dslistview.DragSortListView;

import java.util.ArrayList;

import app.db.Preferences;
import app.util2.ViewUtils;

/**
 * 
 * 修改城市Activity
 */
public class AIModifyCityActivity extends BaseActivity {
	/**
	 * Raw list shared with the adapter; saveCityOrder casts each element to PlaceEntry.
	 */
	ArrayList cities;
	CityListAdapter adapter;
	AppDataStore cityStore;
	Preferences settings;
	/**
	 * onDestroy persists the order and broadcasts the change only when this is true.
	 */
	boolean changed = false;
	private DragSortListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_city_layout);
		updateOrientation();
		initListView();
		registerCardReceiver();
	}
	
	private void updateOrientation() {
		TextView backView = (TextView)findViewById(R.id.titleLayout_left_id);
		backView.setOnClickListener(clickListener);
		backView.setTextSize(16);
		backView.setText(R.string.complete_text);
		TextView titleView = (TextView)findViewById(R.id.titleLayout_title_id);
		titleView.setText(R.string.city_list);
	}
	
	private void registerCardReceiver() {
		IntentFilter filter = new IntentFilter();
		// High priority puts this receiver ahead of lower-priority receivers for ordered
		// broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction("com.galrilor.airindex.action_card_list_change");
		filter.addAction("com.autonavi.cvc.da.code");
		registerReceiver(receiver, filter);
	}
	
	private void initListView() {
		listView = (DragSortListView)findViewById(R.id.modifyCity_listView_id);
		listView.setDropListener(dropListener);
		listView.setDragScrollProfile(dragScrollProfile);
		initHeader();
		initFooter();
		
		cityStore = AppDataStore.getInstance(getApplicationContext());
		cities = cityStore.getPlaceEntries();
		adapter = new CityListAdapter(getApplicationContext(), cities, clickListener);
		listView.setAdapter(adapter);
	}
	
	private void initHeader() {
		settings = Preferences.getInstance();
		
		View headerView = ViewUtils.inflate(getApplicationContext(), 
				listView, R.layout.modify_city_header_layout);
		// Passing false makes the header unselectable, so it serves only as a holder for the GPS
		// switch.
		listView.addHeaderView(headerView, null, false);
		AISwitch gpsSwitch = (AISwitch)headerView.findViewById(R.id.modifyCity_gpsSwitch_id);
		gpsSwitch.setOn(settings.isGpsEnabled());
		gpsSwitch.setOnSwitchStateChangeListener(switchListener);
	}

	private void initFooter() {
		View footView = ViewUtils.inflate(getApplicationContext(), listView, R.layout.modify_city_footer_layout);
		footView.setOnClickListener(clickListener);
		listView.addFooterView(footView);
	}
	
	private BroadcastReceiver receiver = new CityListReceiver(this);

	private DragSortListView.DropListener dropListener = new CityDropListener(this);

	private DragSortListView.DragScrollProfile dragScrollProfile = new CityDragScrollProfile(this);
	
	private Rect tempRect = new Rect();
	private int[] tempLocation = new int[2];
	/**
	 * The row whose delete button is showing; dispatchTouchEvent clears it on an outside touch.
	 */
	View pressedItem;

	// A touch outside the shown delete button hides it again and consumes the event
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(pressedItem != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			View delBtn = pressedItem.findViewById(R.id.modifyCityItem_delBtn_id);
			pressedItem.getLocationInWindow(tempLocation);
			
			if(delBtn.isShown()) {
				// The hit box takes its x bounds from the button's position in its parent and its
				// y from the row's window position. The touch y is shifted by the list scroll
				// before testing. For example, a row at window y 200 with a 50 px button accepts
				// touch y from 200 to 249.
				tempRect.left = delBtn.getLeft();
				tempRect.top = tempLocation[1];
				tempRect.right = delBtn.getRight();
				tempRect.bottom = tempLocation[1] + delBtn.getHeight();
				
				if(!tempRect.contains(Math.round(ev.getX()), 
						Math.round(ev.getY() + listView.getScrollY()))) {
					pressedItem.findViewById(R.id.modifyCityItem_delBtn_id).setVisibility(View.GONE);
					pressedItem.findViewById(R.id.modifyCityItem_delIMG_id).setVisibility(View.VISIBLE);
					pressedItem = null;
					// Returning true swallows the touch so that it does not also reach the list.
					return true;
				}
			}
		} 
		return super.dispatchTouchEvent(ev);
	}
	
	private AISwitch.OnSwitchStateChangeListener switchListener = new GpsSwitchListener(this);
	
	/**
	 * Sets each entry's order field to its current list index, so the third entry gets 2, then
	 * saves the whole list.
	 */
	private void saveCityOrder() {
		int len = cities.size();
		for(int i=0; i<len; i++) {
			((PlaceEntry) cities.get(i)).order = i;
		}
		cityStore.savePlaceEntries(cities);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering first means the list-change broadcast sent below is not delivered back to
		// this activity.
		unregisterReceiver(receiver);
		if(changed ) {
			saveCityOrder();
			sendBroadcast(
					new Intent("com.galrilor.airindex.action_card_list_change")
					);
		}
		super.onDestroy();
	}
	
	/**
	 * Opens the city picker with the add flag set to true.
	 */
	final void openCitySelector() {
		Intent intent = new Intent(getApplicationContext(), AICitySelectActivity.class);
		intent.putExtra("com.galrilor.airindex.add", true);
		startActivity(intent);
	}
	
	private View.OnClickListener clickListener = new ModifyCityClickListener(this);
}
