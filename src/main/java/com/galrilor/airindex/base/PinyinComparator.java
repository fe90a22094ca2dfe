package com.galrilor.airindex.base;

import com.galrilor.airindex.model.City;

import java.util.Comparator;

/**
 * Orders cities by their pinyin, ignoring case.
 */
public class PinyinComparator implements Comparator {
    @Override
    public int compare(Object a, Object b) {
        return ((City) a).getPinyin().compareToIgnoreCase(((City) b).getPinyin());
    }
}
