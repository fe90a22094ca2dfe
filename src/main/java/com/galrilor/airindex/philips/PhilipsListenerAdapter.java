/*
 * Abstract DeviceListener with empty bodies for the listener callbacks shown, so a subclass
 * overrides only the events it cares about. Because the class is abstract, callers use a subclass,
 * often an anonymous one.
 */
package com.galrilor.airindex.philips;

import com.galrilor.airindex.bean.DeviceMetaBean;
import com.galrilor.airindex.bean.LevelDescription;

import app.fennobex.BaseFennoBexDevice;

import java.util.ArrayList;

public abstract class PhilipsListenerAdapter implements BaseFennoBexDevice.DeviceListener {

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onModeChanged(BaseFennoBexDevice device, int newValue) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onStatus(BaseFennoBexDevice device, int status) {

    }

    @Override
    public void onTrendsLoaded(ArrayList<LevelDescription> values) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onHourlyTrends(ArrayList<LevelDescription> values) {

    }

    @Override
    public void onDailyTrends(ArrayList<LevelDescription> values) {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onMetaLoaded(DeviceMetaBean deviceMeta) {

    }

    @Override
    public void onCommand(BaseFennoBexDevice sender, int cmd, int value) {

    }

    @Override
    public void onOtaProgress(int percent) {

    }

    @Override
    public void onOtaFinished() {

    }

    @Override
    public void onOtaFailed() {

    }

    @Override
    public void onUnpaired() {

    }
}
