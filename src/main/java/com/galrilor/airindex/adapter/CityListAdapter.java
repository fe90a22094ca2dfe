package com.galrilor.airindex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.base.SectionIndexer;
import com.galrilor.airindex.card.PlaceEntry;
import com.galrilor.airindex.model.City;

import java.util.ArrayList;

/**
 * The older city picker's rows: each city's name, under its section letter where a section starts.
 * Made with a click listener, the card list's rows instead: each card's city and source, with its
 * delete mark and delete button.
 */
public class CityListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList cities;
    private SectionIndexer indexer;
    private View.OnClickListener clickListener;

    public CityListAdapter(Context context, ArrayList cities, SectionIndexer indexer) {
        this.inflater = LayoutInflater.from(context);
        this.cities = cities;
        this.indexer = indexer;
    }

    public CityListAdapter(Context context, ArrayList cards, View.OnClickListener clickListener) {
        this(context, cards, (SectionIndexer) null);
        this.clickListener = clickListener;
    }

    public void setIndexer(SectionIndexer indexer) {
        this.indexer = indexer;
    }

    public void setData(ArrayList cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return cities == null ? 0 : cities.size();
    }

    @Override
    public Object getItem(int position) {
        return cities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (clickListener != null) return getCardView(position, convertView, parent);
        View row = convertView != null ? convertView : inflater.inflate(R.layout.city_list_item_layout, parent, false);
        TextView sectionView = row.findViewById(R.id.cityItem_section_id);
        if (indexer != null && indexer.isFirstOfSection(position)) {
            sectionView.setText(indexer.getSortKey(position));
            sectionView.setVisibility(View.VISIBLE);
        } else {
            sectionView.setVisibility(View.GONE);
        }
        ((TextView) row.findViewById(R.id.cityItem_name_id)).setText(((City) getItem(position)).name);
        return row;
    }

    private View getCardView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.modify_city_item_layout, parent, false);
        PlaceEntry card = (PlaceEntry) getItem(position);
        ((TextView) row.findViewById(R.id.modifyCityItem_name_id)).setText(card.cityName);
        ((TextView) row.findViewById(R.id.modifyCityItem_source_id)).setText(card.source);
        View mark = row.findViewById(R.id.modifyCityItem_delIMG_id);
        View delete = row.findViewById(R.id.modifyCityItem_delBtn_id);
        mark.setVisibility(View.VISIBLE);
        delete.setVisibility(View.GONE);
        delete.setTag(position);
        mark.setOnClickListener(clickListener);
        delete.setOnClickListener(clickListener);
        return row;
    }
}
