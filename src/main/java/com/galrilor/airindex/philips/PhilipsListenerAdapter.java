package com.galrilor.airindex.philips;

import com.galrilor.airindex.bean.DataPoint;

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
    public void onFanSpeedChanged(BaseFennoBexDevice device, int speed) {

    }

    @Override
    public void onTrendsUpdated(ArrayList<DataPoint> values) {

    }

    @Override
    public void onTrendsCleared() {

    }

    @Override
    public void onHourlyTrendsLoaded(ArrayList<DataPoint> values) {

    }

    @Override
    public void onDailyTrendsLoaded(ArrayList<DataPoint> values) {

    }

    @Override
    public void onReadingsUpdated() {

    }

    @Override
    public void onAirQualityChanged(int newAqi) {

    }
}
