package com.galrilor.airindex.base;

import com.galrilor.airindex.model.City;

import java.util.ArrayList;

/**
 * The section key of each row of a city list: the first letter of its pinyin, or "#" when the row
 * has none.
 */
public class SectionIndexer {
    private ArrayList cities;

    public SectionIndexer(ArrayList cities) {
        this.cities = cities;
    }

    void setCities(ArrayList cities) {
        this.cities = cities;
    }

    public String getSortKey(int position) {
        if (cities == null || position < 0 || position >= cities.size()) return "";
        String pinyin = ((City) cities.get(position)).getPinyin();
        return pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
    }

    /** Whether the row starts a section: its key differs from the row above. */
    public boolean isFirstOfSection(int position) {
        return position == 0 || !getSortKey(position).equals(getSortKey(position - 1));
    }
}
