package com.galrilor.airindex.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * An on/off switch that tells its listener each change.
 */
public class AISwitch extends SwitchCompat {

    public interface OnSwitchStateChangeListener {
        void onSwitchStateChange(AISwitch view, boolean on);
    }

    public AISwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOn(boolean on) {
        setChecked(on);
    }

    public void setOnSwitchStateChangeListener(final OnSwitchStateChangeListener listener) {
        setOnCheckedChangeListener(listener == null ? null
                : (button, checked) -> listener.onSwitchStateChange(AISwitch.this, checked));
    }
}
