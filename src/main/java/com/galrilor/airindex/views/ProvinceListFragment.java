/*
 * Lists cities for picking, with a search box in the options menu. onCreate reads the add flag
 * from the arguments and copies the app's city catalog into cityList, hot cities first and then
 * the rest, each group sorted by CityComparator. onCreateView groups that list and binds it to a
 * CityListAdapter with item-click and scroll listeners. Submitting a query swaps the adapter's
 * list for the matches, and clearing or closing the search restores the full grouped list.
 * selectCity passes a picked city to the host activity through addCity in add mode and through
 * chooseCity otherwise.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.AICitySelectiveActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.CityComparator;
import com.galrilor.airindex.util.CityGroupBuilder;
import com.galrilor.airindex.util.SearchResultHelper;
import com.galrilor.airindex.util.Utils;
import com.galrilor.airindex.adapter.CityListAdapter;
import com.galrilor.airindex.bean.City;
import com.galrilor.airindex.bean.CityDataSet;

import java.util.ArrayList;
import java.util.Collections;

public class ProvinceListFragment extends Fragment{
	private View rootView;
	private ListView areaList;
	/**
	 * Filled once in onCreate and shown whenever no search is active. It is also the tree that
	 * collectMatches walks.
	 */
	private ArrayList cityList = new ArrayList();
	CityListAdapter cityAdapter;
	CityGroupBuilder cityGroups;
	SearchResultHelper searchHelper;
	private CityComparator cityComparator;
	private CityDataSet cityCatalog;
	/**
	 * The catalog's flat city list, which searchByName scans by name outside add mode.
	 */
	private ArrayList allCities;
	AICitySelectiveActivity cityActivity;
	TextView sortKeyView;
	private TextView hintView;
	private boolean addMode;
	private String[] searchResults;
	private SearchQueryListener searchQueryListener;
	private SearchView searchView;
	private Menu menu;

	/**
	 * Reset to -1 whenever a new search runs or the search is cleared.
	 */
	int selectedIndex = -1;
	/**
	 * True while the adapter shows search matches instead of cityList.
	 */
	boolean searchActive = false;


	private AbsListView.OnScrollListener scrollListener = new CityScrollListener(this);
	
	private AdapterView.OnItemClickListener itemClickListener = new CityItemClickListener(this);

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		cityActivity = (AICitySelectiveActivity)getActivity();
	}

	public ProvinceListFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this call onCreateOptionsMenu is never called, and that method is where the
		// search view is wired up.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null) {
			// When the arguments or the key are missing, addMode stays false and picks go to
			// chooseCity.
			addMode = bundle.getBoolean("add", false);
		}
		if (cityComparator == null) {
			cityComparator = new CityComparator();
		}
		cityCatalog = AIApp.getInstance().getCityCatalog();

		// With no catalog, cityList stays empty and allCities stays null, so the list is empty and
		// every search finds nothing.
		if(cityCatalog != null) {
			addCities(cityCatalog.hotCities);
			addCities(cityCatalog.cities);
			allCities = cityCatalog.getCities();
		}

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		if(rootView == null) { 
			rootView = inflater.inflate(R.layout.province_layout, container, false);
			areaList = (ListView) rootView.findViewById(R.id.citySelect_areaList_id);
			sortKeyView = (TextView)rootView.findViewById(R.id.citySelect_sortKey_id);
			hintView = (TextView)rootView.findViewById(R.id.citySelect_hintView_id);
			cityGroups = new CityGroupBuilder();
			// The groups are built from the list as onCreate left it, with hot cities first.
			cityGroups.build(cityList);
			searchResults = Utils.readStringArray(getResources(), R.array.search_results_array);
			searchHelper = new SearchResultHelper(null, searchResults);
			cityAdapter = new CityListAdapter(cityActivity, cityList, cityGroups);
			areaList.setAdapter(cityAdapter);
			areaList.setOnItemClickListener(itemClickListener);
			areaList.setOnScrollListener(scrollListener);
		}
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		cityActivity.setTitle(R.string.select_city);
	}
	
	private void addCities(ArrayList coll) {
		// Sorts the catalog's list in place before copying it, so the catalog's own list is left
		// sorted too.
		Collections.sort(coll, cityComparator);
		cityList.addAll(coll);
	}
	
	private void selectCity(City city) {
		if (addMode) {
			cityActivity.addCity(city);
		} else {
			cityActivity.chooseCity(city);
		}
	}

	/**
	 * Shared result buffer. It is replaced at the start of every search and handed to the adapter
	 * as its list.
	 */
	private ArrayList matches = new ArrayList();
	private void search(String query) {
		if (!TextUtils.isEmpty(query)) {
	
			// collectMatches and searchByName both append to this field: tree matches come first,
			// then name matches from allCities.
			matches = new ArrayList();
			collectMatches(query, cityList);
			if (!addMode) {
				searchByName(query);
			}
			// When nothing matches, the adapter keeps what it showed before and only the hint is
			// made visible.
			if (matches.size() > 0) {
				searchActive = true;
				searchHelper.setMatches(matches);
				cityAdapter.setSearchHelper(searchHelper);
				cityAdapter.setCityList(matches);
			} else {
				hintView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void searchByName(String query) {
		if (!TextUtils.isEmpty(query)) {
			if (allCities != null) {
				City city;
				for (Object obj : allCities) {
					city = (City)obj;
					// Name matching is a case-sensitive substring test.
					if (city.getName().contains(query)) {
						matches.add(city);
					}
				}
			}
		}
	}

	private void collectMatches(String query, ArrayList cities) {
		City city;
		boolean isPinyin;
		// Latin-1 input is matched against the pinyin, other input against the name
		if (query.charAt(0) <= 'þ') {
			isPinyin = true;
		} else {
			isPinyin = false;
		}
		for (Object obj:cities) {
			city = (City)obj;
			// Entries typed hot_city are skipped along with their children, so neither they nor
			// anything under them is searched.
			if (!"hot_city".equals(city.type)) {
				if (isPinyin) {
					if (city.getPinyin().toLowerCase().contains(query.toLowerCase()))
						matches.add(city);
				} else {
					if (city.getName().contains(query))
						matches.add(city);
				}
				// Any entry not typed city is treated as a group, and its children are searched
				// recursively, so every level of the tree is covered.
				if (!"city".equals(city.type)) {
					collectMatches(query, city.children);
				}
			}
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_search, menu);
		// Assumes the search item is the first item in menu_search.
		searchView = (SearchView) MenuItemCompat.getActionView(menu.getItem(0));
		// The listener is created once and reused whenever the menu is rebuilt.
		if (searchQueryListener == null) {
			searchQueryListener = new SearchQueryListener();
		}
		searchView.setOnQueryTextListener(searchQueryListener);
		searchView.setOnCloseListener(searchQueryListener);
		this.menu = menu;
	}
	
	@Override
	public void onDestroyOptionsMenu() {
		// Both fields are nulled after use and checked here because onDetach calls this method as
		// well.
		if (searchView != null) {
			searchView.setOnQueryTextListener(null);
			searchView.setOnCloseListener(null);
			searchView = null;
		}
		if (menu != null) {
			menu.clear();
			menu = null;
		}
	}

	@Override
	public void onDetach() {
		// Menu teardown runs first while searchView is still set, and super.onDetach runs last,
		// after every reference has been dropped.
		onDestroyOptionsMenu();
		areaList.setAdapter(null);
		areaList.setOnItemClickListener(null);
		if (cityAdapter != null) {
			cityAdapter.release();
		}
		if (allCities != null) {
			allCities.clear();
		}
		if (matches != null) {
			matches.clear();
		}
		matches = null;
		itemClickListener = null;
		allCities = null;
		cityAdapter = null;
		cityList = null;
		areaList = null;
		rootView = null;
		cityGroups = null;
		searchHelper = null;
		searchHelper = null;
		sortKeyView = null;
		hintView = null;
		cityComparator = null;
		cityCatalog = null;
		cityActivity = null;
		searchResults = null;
		super.onDetach();
	}

	private class SearchQueryListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

		private String query;
	
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Searches only when there is no previous query or the text differs. Submitting the
			// same text again returns false, which leaves the search view's default handling in
			// place.
			if (TextUtils.isEmpty(this.query) || !TextUtils.equals(this.query, query)) {
				this.query = query;
				selectedIndex = -1;
				search(this.query);
				return true;
			}
			return false;
		}

		@Override
		public boolean onQueryTextChange(String query) {
			boolean result = false;
			// Typing does not search. Only cleared text acts here, restoring the grouped full list
			// and hiding the no-match hint.
			if (TextUtils.isEmpty(query)) {
				this.query = null;
				selectedIndex = -1;
				searchActive = false;
				cityAdapter.setCityGroups(cityGroups);
				cityAdapter.setCityList(cityList);
				hintView.setVisibility(View.GONE);
				result = true;
			}
			return result;
		}

		@Override
		public boolean onClose() {
			query = null;
			// Passing null takes the empty-text path, so closing resets the list the same way
			// clearing does. Returning false lets the search view clear and collapse itself as
			// usual.
			onQueryTextChange(query);
			return false;
		}
		
	}
}
