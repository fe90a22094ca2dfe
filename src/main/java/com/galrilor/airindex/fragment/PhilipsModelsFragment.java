/*
 * Shows the Philips models a user can pick for the brand and device type set through setBrandInfo,
 * and reports the pick to the host DevicesEditActivity. When the view is created, it reads the
 * app-wide Philips model list. It keeps car purifiers when deviceType is "philips_fennobex" and
 * the other models otherwise, sorts them by sortIndex, and inserts a title row before each
 * category. The shared models list backs a ModelListAdapter, which is created on the first load
 * and updated afterwards. onDetach releases the adapter and drops the cached views and references.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.ModelListAdapter;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.util.ListUtils;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.DeviceModel;
import com.galrilor.airindex.device.ModelTypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhilipsModelsFragment extends Fragment implements AdapterView.OnItemClickListener {
	private BrandBean brand;
	private String deviceType;
	/**
	 * Set by casting the context in onAttach, so a host of any other type throws
	 * ClassCastException there; cleared in onDetach.
	 */
	private DevicesEditActivity activity;
	private ModelListAdapter adapter;
	private View rootView, emptyHintView;
	private ListView listView;
	/**
	 * Reused across loads: it is cleared and refilled, and it holds both the models and the title
	 * rows in the order the adapter shows them.
	 */
	private ArrayList<DeviceModel> models;

    /**
     * Create a new instance of PhilipsModelsFragment
     * @return  the new instance
     */
    static public PhilipsModelsFragment newInstance() {
    	PhilipsModelsFragment fragment = new PhilipsModelsFragment();
        return fragment;
    }
	
    public void setBrandInfo(BrandBean brandBean, String deviceType) {
    	this.brand = brandBean;
    	this.deviceType = deviceType;
    }
    
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (DevicesEditActivity)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated tree is cached, so a recreated view returns the same views until onDetach
		// clears rootView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_philips_model_choose, container, false);
			emptyHintView = rootView.findViewById(R.id.philipsModel_hint_id);
			listView = (ListView) rootView.findViewById(R.id.philipsModel_list_id);
			// The hint shows whenever the adapter has no rows, such as when the app has no Philips
			// models.
			listView.setEmptyView(emptyHintView);
		}
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView.setOnItemClickListener(this);
		
		// Fennobex lists only car purifiers; every other type lists all other Philips models.
		if("philips_fennobex".equals(deviceType)) {
			loadFennobexModels();
		} else {
			loadNonFennobexModels();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		activity.setTitle(R.string.device_model);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Paired with onViewCreated, which sets the listener again for the next view.
		listView.setOnItemClickListener(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listView.setEmptyView(null);
		// The list lets go of the adapter before it is released, so it no longer reads rows from
		// it.
		listView.setAdapter(null);
		adapter.release();
		adapter = null;
		
		listView = null;
		activity = null;
		brand = null;
		rootView = null;
		emptyHintView = null;
	}

	@Override
	public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
		DeviceModel model = adapter.getItem(position);
		// Rows without a modelType, or marked unavailable, ignore clicks.
		if(model.modelType != null && model.available) {
			if("philips_fennobex".equals(deviceType)) {
				// Fennobex passes the chosen model; other types pass only the brand and device
				// type.
				activity.onModelChosen(brand, model);
			} else {
				activity.onBrandChosen(brand, deviceType);
			}
		}
	}
	
	private void loadNonFennobexModels() {
		if(models == null) {
			models = new ArrayList<DeviceModel>();
		} else {
			models.clear();
		}
		
		ArrayList<DeviceModel> allModels = FIApp.getInstance().getPhilipsModels();
		// A null or empty source leaves models empty, so no headers are added and the empty hint
		// shows.
		if(!ListUtils.isEmpty(allModels)) {
			for(DeviceModel model : allModels) {
				if(!ModelTypeUtils.isCarPurifier(model.modelType)) {
					models.add(model);
				}
			}
			// Headers are added after sorting, so each one lands before the first model of its
			// category in sortIndex order.
			Collections.sort(models, new ModelOrderComparator());
			insertSectionHeaders();
		}
		
		if(adapter == null) {
			adapter = new ModelListAdapter(activity, models);
			listView.setAdapter(adapter);
		} else {
			adapter.updateModels(models);
		}
	}
	
	private void loadFennobexModels() {
		if(models == null) {
			models = new ArrayList<DeviceModel>();
		} else {
			models.clear();
		}
		
		ArrayList<DeviceModel> allModels = FIApp.getInstance().getPhilipsModels();
		if(!ListUtils.isEmpty(allModels)) {
			for(DeviceModel model : allModels) {
				if(ModelTypeUtils.isCarPurifier(model.modelType)) {
					models.add(model);
				}
			}
			Collections.sort(models, new ModelOrderComparator());
			insertSectionHeaders();
		}
		
		if(adapter == null) {
			adapter = new ModelListAdapter(activity, models);
			listView.setAdapter(adapter);
		} else {
			adapter.updateModels(models);
		}
	}
	
	// Inserts a title item before the first model of each category
	private void insertSectionHeaders() {
		boolean isCarInserted = false;
		boolean isMonitorInserted = false;
		boolean isPurifierInserted = false;
		int size = models.size();
		DeviceModel model;
		// Inserting at i shifts the current model to i+1, and the next pass sees it again with its
		// flag already set. Example: [carA, purifierB] becomes [H, carA, purifierB] at i=0, then
		// [H, carA, H2, purifierB] at i=2, with size 4.
		for(int i=0; i<size; i++) {
			model = models.get(i);
			if(ModelTypeUtils.isCarPurifier(model.modelType)) {
				if(!isCarInserted) {
					isCarInserted = true;
					DeviceModel headItem = new DeviceModel();
					headItem.title = getString(R.string.Philips_CarPurifierType);
					models.add(i, headItem);
					size++;
				}
			} else if(ModelTypeUtils.isMonitor(model.modelType)) {
				if(!isMonitorInserted) {
					isMonitorInserted = true;
					DeviceModel headItem = new DeviceModel();
					headItem.title = getString(R.string.Philips_MonitorsType);
					models.add(i, headItem);
					size++;
				}
			} else {
				if(!isPurifierInserted) {
					isPurifierInserted = true;
					DeviceModel headItem = new DeviceModel();
					headItem.title = getString(R.string.Philips_PurifierType);
					models.add(i, headItem);
					size++;
				}
			}
		}
	}

	private class ModelOrderComparator implements Comparator<DeviceModel> {
		@Override
		public int compare(DeviceModel lhs, DeviceModel rhs) {
			return compareModels(lhs, rhs);
		}
		
		public int compareModels(DeviceModel lhs, DeviceModel rhs) {
			// Orders by ascending sortIndex: 2 against 5 gives -3, so the model with 2 comes
			// first.
			return lhs.sortIndex - rhs.sortIndex;
		}
	}
}
