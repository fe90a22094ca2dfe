package com.autonavi.cvc.hud.apps.inputEvent;

import android.content.Context;

/**
 * Stand-in for the car head-unit (HUD) SDK's input-event injector (the head unit's knob and keys).
 * No head unit is attached here, so no events arrive; it only keeps whether injection is enabled.
 */
public class InputEvent_inject {
    private static final InputEvent_inject INSTANCE = new InputEvent_inject();
    private Context context;
    private boolean enabled;

    public static InputEvent_inject getInstance() {
        return INSTANCE;
    }

    public void InputEventInit(Context context) {
        this.context = context;
    }

    public void Input_event_ctrl(boolean enabled) {
        this.enabled = enabled;
    }
}
