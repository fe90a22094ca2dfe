package com.galrilor.airindex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel that shows one item of a list at a time; the user scrolls it to choose another.
 */
public class PickerView extends NumberPicker {

    private List<?> data = new ArrayList<>();

    public PickerView(Context context) {
        super(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public List<?> getData() {
        return data;
    }

    /**
     * Shows the items' texts; the first one is selected.
     */
    public void setData(List<?> data) {
        this.data = data;
        String[] values = new String[data.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = String.valueOf(data.get(i));
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, values.length - 1));
        setDisplayedValues(values.length == 0 ? null : values);
        setValue(0);
    }

    public int getCurrentItemPosition() {
        return getValue();
    }

    public void setSelectedItemPosition(int position) {
        setValue(position);
    }
}
