package com.galrilor.airindex.utils;

import com.galrilor.airindex.bean.RankItem;

import java.util.Comparator;

/**
 * Orders the rank page's cities by the reading of one tab (1 to 7): order 1 puts the cleanest
 * first, -1 the most polluted.
 */
public class RankComparator implements Comparator<RankItem> {
    private int type;
    private int order = 1;

    public RankComparator() {
        this(1);
    }

    public RankComparator(int type) {
        this.type = type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compare(RankItem a, RankItem b) {
        return order * Integer.compare(a.getValue(type), b.getValue(type));
    }
}
