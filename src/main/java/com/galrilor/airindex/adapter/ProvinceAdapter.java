package com.galrilor.airindex.adapter;

import android.content.Context;

import com.galrilor.airindex.base.SectionIndexer;

import java.util.ArrayList;

/**
 * The cities of one province, without sections; no list shows no rows.
 */
public class ProvinceAdapter extends CityListAdapter {
    public ProvinceAdapter(Context context, ArrayList cities) {
        super(context, cities, (SectionIndexer) null);
    }
}
