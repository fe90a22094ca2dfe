/*
 * Shows a legend of four indoor air-quality levels in an expandable list, from worst to best, each
 * with a title, a description, an icon and a range label. onCreateView inflates the layout once,
 * sets the intro text and the activity title, and gives the four level arrays to a
 * ColorLegendAdapter. updateIndicatorBounds then moves the group expand indicator near the right
 * edge. onDestroyView detaches the adapter and drops the view, so a later onCreateView builds it
 * again.
 */
package com.galrilor.airindex.views;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.ColorLegendAdapter;

public class PhilipsIndoorAirColorFragment extends Fragment{
	
	private ExpandableListView colorList;
	private ColorLegendAdapter adapter;
	private View rootView;
	
	/**
	 * The four level arrays run in the same order, worst first, with one entry per level, so a
	 * change to one needs the matching change in the others.
	 */
	private static final int[] levelTitles = new int[] {
			R.string.air_very_unhealthy,
			R.string.air_unhealthy,
			R.string.air_moderate,
			R.string.air_good};
	/**
	 * Each level has a single description string, wrapped in its own inner array.
	 */
	private final int[][] levelDescriptions = {
			{R.string.indoor_very_unhealthy},
			{R.string.indoor_unhealthy},
			{R.string.indoor_moderate},
			{R.string.indoor_good}};
	private final int[] levelIcons = new int[] {
			R.drawable.philips_circle_1,
			R.drawable.philips_circle_2,
			R.drawable.philips_circle_3,
			R.drawable.philips_circle_6};
	/**
	 * The range labels are plain display text and are not parsed.
	 */
	private final String[] levelRanges = new String[] {"4+", "3-4", "2-3", "1-2"};
	
	
	public PhilipsIndoorAirColorFragment() {
		// Required empty public constructor
	}
	
	public static PhilipsIndoorAirColorFragment newInstance() {
		PhilipsIndoorAirColorFragment fragment = new PhilipsIndoorAirColorFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.philips_air_quality_indication_layout, container, false);
			
			TextView explainView = (TextView)rootView.findViewById(R.id.color_explained_intro);
			explainView.setText(R.string.indoor_color_explained_intro);
			getActivity().setTitle(R.string.indoor_colors_explained);
			colorList = (ExpandableListView) rootView.findViewById(R.id.colors_list);
			adapter = new ColorLegendAdapter(getContext(), levelTitles, levelDescriptions, levelIcons, levelRanges);
			colorList.setAdapter(adapter);
			updateIndicatorBounds();
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter= null;
		// Setting the now-null adapter detaches the old one from the list.
		colorList.setAdapter(adapter);
		rootView = null;
		colorList = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	/* set indicator bounds */
	private void updateIndicatorBounds() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		// Converts 60 dp and 30 dp to pixels, rounding by adding 0.5 before truncation. At density
		// 2.0 and a width of 1080 px this gives 120 and 60, so the indicator sits between x 960
		// and 1020.
		int indicatorL = (int) (60.0f * metrics.density+0.5f);
		int indicatorR = (int) (30.0f * metrics.density+0.5f);
		// setIndicatorBoundsRelative exists only from JELLY_BEAN_MR2 on, so older versions fall
		// back to absolute left and right bounds.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			colorList.setIndicatorBounds(width - indicatorL, width - indicatorR);
		} else {
			colorList.setIndicatorBoundsRelative(width - indicatorL, width - indicatorR);
		}
	}
}
