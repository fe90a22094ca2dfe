package com.galrilor.airindex.base;

import java.util.ArrayList;

/**
 * The section keys of a search's matches.
 */
public class SearchHelper extends SectionIndexer {
    public SearchHelper() {
        super(null);
    }

    public void setData(ArrayList matches) {
        setCities(matches);
    }
}
