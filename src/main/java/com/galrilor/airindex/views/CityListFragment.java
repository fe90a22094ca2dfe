/*
 * Lists the stations of one province, chosen by the name passed in the fragment arguments, and
 * reports a tapped station to the hosting city-selection activity through CitySelectListener.
 * onCreate reads the arguments, onCreateView builds the list and an empty adapter once, and
 * onStart fills the adapter from the app's city store on every start.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.AICitySelectiveActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.CityListAdapter2;
import com.galrilor.airindex.bean.City;
import com.galrilor.airindex.util.CityComparator;
import app.util2.Log2;

import java.util.ArrayList;
import java.util.Collections;

public class CityListFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	
	private AICitySelectiveActivity activity;
	private ListView listView;
	private String provinceName, provinceKey;
	private CityListAdapter2 adapter;
	private CitySelectListener listener;
	private CityComparator cityComparator;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// If the host is not an AICitySelectiveActivity, the exception is only printed and
		// activity and listener stay null; onItemClick then ignores taps.
		try{
			activity = (AICitySelectiveActivity) getActivity();
			listener = activity;
		}catch(ClassCastException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log2.logDebug("CityListFragment", "onCreate()");
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null){
			provinceName = bundle.getString("provinceName");
			provinceKey = bundle.getString("provinceKey");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(listView == null){
			listView = (ListView) inflater.inflate(R.layout.city_list_fragment_layout, container, false);
			cityComparator = new CityComparator();
			listView.setOnItemClickListener(this);
			
			adapter = new CityListAdapter2(activity);
			listView.setAdapter(adapter);
		}

		return listView;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		AIApp app = AIApp.getInstance();
		// Takes the first store entry whose name equals provinceName (TextUtils.equals also
		// matches two nulls) and sorts its station list in place, so the shared store's order
		// changes too. With no match, the adapter keeps its previous data.
		for(City city : (ArrayList<City>) app.getCityStore().cities){
			if(TextUtils.equals(city.getName(), provinceName)){
				Collections.sort(city.stations, cityComparator);
				adapter.setData(city.stations);
				break;
			}
		}

		//set title
		if("English".equals(app.getLanguage())){
			activity.setTitle(provinceKey);
		}
		else{
			activity.setTitle(provinceName);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(adapter != null){
			adapter.release();
		}
		listView.setAdapter(null);
		listView.setOnItemClickListener(null);
		adapter = null;
		listView = null;
		listener = null;
		activity = null;
		cityComparator = null;
	}
	
	
	
	
	

	
	
	


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(listener != null){
			// The position indexes the adapter directly because this list has no header view.
			City city = (City) adapter.getItem(position);
			listener.onCitySelected(city);
		}
	}


	public interface CitySelectListener{
		public void onCitySelected(City city);
	}
	
}
