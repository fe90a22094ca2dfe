/*
 * Lists the stations of one city, named by the fragment arguments, inside a host that must be an
 * AICitySelectiveActivity. onCreate builds the station list from the app's city manager and puts
 * city-level entries at the front. onCreateView inflates the layout only the first time, then
 * returns the same views and adapter. onDetach detaches the listeners and adapter and drops every
 * reference. Item clicks and scrolling go to separate listener objects that are given this
 * fragment.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrilor.airindex.AIApp;
import com.galrilor.airindex.AICitySelectiveActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.StationAdapter;
import com.galrilor.airindex.bean.City;
import com.galrilor.airindex.bean.Station;
import app.util2.Log2;

import java.util.ArrayList;

public class StationListFragment extends Fragment
{
  AICitySelectiveActivity cityActivity;
  StationAdapter stationAdapter;
  TextView sortKeyView;
  /**
   * Taken from the "add" argument, and false when that argument is absent.
   */
  boolean addMode;
  int selectedIndex;

  private String cityName;
  private String cityPinyinName;
  private ListView listView;
  private ArrayList stations;
  private RelativeLayout contentLayout;
  private AdapterView.OnItemClickListener itemClickListener = new StationItemClickListener(this);
  private AbsListView.OnScrollListener scrollListener = new StationScrollListener(this);

  public StationListFragment()
  {
    this.stations = new ArrayList();
    this.selectedIndex = -1;
  }

  public void onAttach(Context paramActivity)
  {
    Log2.logDebug("StationListFragment", "onAttach()");
    super.onAttach(paramActivity);
    // The cast throws ClassCastException if the host is another activity type. The field is
    // assigned only while it is still null.
    if (this.cityActivity == null)
      this.cityActivity = ((AICitySelectiveActivity)getActivity());
  }

  public void onCreate(Bundle paramBundle)
  {
    Log2.logDebug("StationListFragment", "onCreate()");
    super.onCreate(paramBundle);
    // The Bundle parameter is reused to hold the arguments. With no arguments, cityName stays null
    // and addMode stays false.
    paramBundle = getArguments();
    if (paramBundle != null)
    {
      this.cityName = paramBundle.getString("cityName");
      this.cityPinyinName = paramBundle.getString("cityPYName");
      this.addMode = paramBundle.getBoolean("add", false);
    }
    // Both extra entries are inserted at index 0, so the gov entry ends up first and the embassy
    // entry second. For example, 3 city stations plus an embassy that hasEmbassy reports and
    // isEmbassyListed does not give 5 entries: gov, embassy, then the 3.
    City city = AIApp.getInstance().getCityManager().getCity(this.cityName);
    this.stations.addAll(city.getStations());
    if ((city.hasEmbassy()) && (!city.isEmbassyListed()))
    {
      Station localStation = new Station(this.cityName, this.cityPinyinName);
      localStation.type = "city";
      localStation.source = "embassy";
      localStation.setEmbassy(true);
      localStation.setData(city.getEmbassyData());
      this.stations.add(0, localStation);
    }
    Station govStation = new Station(this.cityName, this.cityPinyinName);
    govStation.type = "city";
    govStation.source = "gov";
    this.stations.add(0, govStation);
  }

  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    String str = "StationListFragment";
    Object[] arrayOfObject = new Object[2];
    arrayOfObject[0] = Boolean.valueOf(this.contentLayout == null);
    arrayOfObject[1] = Boolean.valueOf(this.listView == null);
    Log2.logDebug(str, String.format("onCreateView( %s , %s )", arrayOfObject));
    // Inflation happens only while contentLayout is null, so a recreated view reuses the same
    // layout, list and adapter. The second log prints their hash codes, which makes the reuse
    // visible.
    if (this.contentLayout == null)
    {
      this.contentLayout = ((RelativeLayout)paramLayoutInflater.inflate(R.layout.station_list_layout, paramViewGroup, false));
      this.sortKeyView = ((TextView)this.contentLayout.findViewById(R.id.station_sortKey_id));
      this.listView = ((ListView)this.contentLayout.findViewById(R.id.station_listView_id));
      // This stops the ListView from saving and restoring its own state, such as scroll position,
      // through the view hierarchy.
      this.listView.setSaveEnabled(false);
      // The adapter is given the same list object that onCreate filled.
      this.stationAdapter = new StationAdapter(this.cityActivity, this.stations);
      this.listView.setAdapter(this.stationAdapter);
      this.listView.setOnItemClickListener(this.itemClickListener);
      this.listView.setOnScrollListener(this.scrollListener);
    }
    str = "StationListFragment";
    arrayOfObject = new Object[4];
    arrayOfObject[0] = Integer.valueOf(this.contentLayout.hashCode());
    arrayOfObject[1] = Integer.valueOf(this.listView.hashCode());
    arrayOfObject[2] = this.contentLayout.toString();
    arrayOfObject[3] = this.listView.toString();
    Log2.logDebug(str, String.format("onCreateView( %s , %s , %s , %s )", arrayOfObject));
    return this.contentLayout;
  }

  public void onDetach()
  {
    Log2.logDebug("StationListFragment", "onDetach()");
    // The list is cleared and the adapter released before the ListView's listeners and adapter are
    // removed. After that, each view, name and activity reference is set to null.
    this.stations.clear();
    if (this.stationAdapter != null)
      this.stationAdapter.release();
    this.listView.setOnItemClickListener(null);
    this.listView.setOnScrollListener(null);
    this.listView.setAdapter(null);
    this.contentLayout.removeAllViewsInLayout();
    this.stationAdapter = null;
    this.listView = null;
    this.contentLayout = null;
    this.cityName = null;
    this.cityPinyinName = null;
    this.cityActivity = null;
    super.onDetach();
  }

  public void onStart()
  {
    Log2.logDebug("StationListFragment", "onStart()");
    super.onStart();
    // The title is the pinyin name only when the app language equals "English", and the city name
    // otherwise. The sort-key header is set to city_text on every start.
    if ("English".equals(AIApp.getInstance().getLanguage()))
      this.cityActivity.setTitle(this.cityPinyinName);
    else
      this.cityActivity.setTitle(this.cityName);
    this.sortKeyView.setText(R.string.city_text);
  }
}
