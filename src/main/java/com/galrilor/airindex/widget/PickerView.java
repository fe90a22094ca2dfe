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
        setData(data, null);
    }

    /**
     * Shows the items as the formatter writes them (their own texts without one); the first one is
     * selected.
     */
    public void setData(List<?> data, Formatter formatter) {
        this.data = data;
        String[] values = new String[data.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = formatter == null ? String.valueOf(data.get(i)) : formatter.format(data.get(i));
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

    /** Told the item and its position whenever the user scrolls to another one. */
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        setOnValueChangedListener(listener == null ? null
                : (picker, oldValue, newValue) -> listener.onPickerItemSelected(this, data.get(newValue), newValue));
    }

    public interface Formatter {
        String format(Object value);
    }

    public interface OnItemSelectedListener {
        void onPickerItemSelected(PickerView picker, Object item, int position);
    }
}
