package com.galrilor.airindex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.R;

/**
 * The colour legend of the air-quality explanation: one group a level (its icon, name and index
 * range), its descriptions as the group's children. The arrays are parallel, one entry a level.
 */
public class ColorLegendAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final int[] titles;
    private final int[][] descriptions;
    private final int[] icons;
    private final String[] ranges;

    public ColorLegendAdapter(Context context, int[] titles, int[][] descriptions, int[] icons, String[] ranges) {
        this.inflater = LayoutInflater.from(context);
        this.titles = titles;
        this.descriptions = descriptions;
        this.icons = icons;
        this.ranges = ranges;
    }

    @Override
    public int getGroupCount() {
        return titles.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return descriptions[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return titles[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return descriptions[groupPosition][childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.philips_color_legend_group, parent, false);
        ((ImageView) view.findViewById(R.id.color_legend_icon_id)).setImageResource(icons[groupPosition]);
        ((TextView) view.findViewById(R.id.color_legend_title_id)).setText(titles[groupPosition]);
        ((TextView) view.findViewById(R.id.color_legend_range_id)).setText(ranges[groupPosition]);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.philips_color_legend_item, parent, false));
        view.setText(descriptions[groupPosition][childPosition]);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
