package com.philips.platform.csw;

import android.content.Context;

import com.philips.platform.pif.chi.datamodel.ConsentDefinition;

import java.util.List;

/** Stand-in for the purifier maker's consent screen input. */
public class CswLaunchInput {
    boolean addToBackStack = true;

    public CswLaunchInput(Context context, List<ConsentDefinition> definitions) {
    }

    public void addToBackStack(boolean add) {
        addToBackStack = add;
    }
}
