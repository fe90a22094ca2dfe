/*
 * Shows a legend of six outdoor air-quality levels, worst to best, in an expandable list. It uses
 * the same layout and adapter as the indoor legend but has its own intro text, title,
 * descriptions, icons and numeric ranges. onCreateView builds the view once and caches it in
 * rootView, and updateIndicatorBounds places the group expand indicator near the right edge.
 * Neither onDestroyView nor onDetach clears a field, so rootView keeps its list and adapter, and a
 * later onCreateView returns that same view.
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

public class PhilipsOutdoorAirColorFragment extends Fragment{
	
	private ExpandableListView colorList;
	private ColorLegendAdapter adapter;
	private View rootView;
	
	/**
	 * The four level arrays are parallel, with one entry per level from worst to best. The range
	 * labels climb from 0-50 up to 300+.
	 */
	private final int[] levelTitles = new int[] {
			R.string.hazardous_outdoor,
			R.string.unhealthy_outdoor,
			R.string.moderately_polluted_outdoor,
			R.string.slightly_polluted_outdoor,
			R.string.air_moderate,
			R.string.air_good};
	private final int[][] levelDescriptions = {
			{R.string.outdoor_hazardous},
			{R.string.outdoor_unhealthy},
			{R.string.outdoor_moderately_polluted},
			{R.string.outdoor_slightly_polluted},
			{R.string.outdoor_moderate},
			{R.string.outdoor_good}};
	private final int[] levelIcons = new int[] {
			R.drawable.philips_circle_1,
			R.drawable.philips_circle_2,
			R.drawable.philips_circle_3,
			R.drawable.philips_circle_4,
			R.drawable.philips_circle_5,
			R.drawable.philips_circle_6};
	private final String[] levelRanges = new String[] {
			"300+",
			"201-300",
			"151-200",
			"101-150",
			"51-100",
			"0-50"};
	
	public PhilipsOutdoorAirColorFragment() {
		// Required empty public constructor
	}
	
	public static PhilipsOutdoorAirColorFragment newInstance() {
		PhilipsOutdoorAirColorFragment fragment = new PhilipsOutdoorAirColorFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.philips_air_quality_indication_layout, container, false);
			
			// The layout ids are the same as in the indoor legend; only the intro and title
			// strings differ.
			TextView explainView = (TextView)rootView.findViewById(R.id.color_explained_intro);
			explainView.setText(R.string.outdoor_color_explained_intro);
			getActivity().setTitle(R.string.outdoor_colors_explained);
			colorList = (ExpandableListView) rootView.findViewById(R.id.colors_list);
			adapter = new ColorLegendAdapter(getContext(), levelTitles, levelDescriptions, levelIcons, levelRanges);
			// The bounds are set before the adapter because they depend only on screen width and
			// density, not on the list contents.
			updateIndicatorBounds();
			colorList.setAdapter(adapter);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	/* set indicator bounds */
	private void updateIndicatorBounds() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int indicatorL = (int) (60.0f * metrics.density+0.5f);
		// 60 dp and 30 dp rounded to pixels: at density 3.0 and a width of 1440 px they are 180
		// and 90, giving bounds from 1260 to 1350.
		int indicatorR = (int) (30.0f * metrics.density+0.5f);
		// Before JELLY_BEAN_MR2 the relative setter is not available, so the absolute one is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			colorList.setIndicatorBounds(width - indicatorL, width - indicatorR);
		} else {
			colorList.setIndicatorBoundsRelative(width - indicatorL, width - indicatorR);
		}
	}
}
