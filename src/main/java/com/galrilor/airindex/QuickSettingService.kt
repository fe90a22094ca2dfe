/*
 * Quick settings tile service for Android N and later; each of its tile lifecycle callbacks only
 * writes a debug log line under the QuickSettingService tag, and tapping the tile does nothing.
 */
package com.galrilor.airindex

import android.annotation.TargetApi
import android.os.Build
import android.service.quicksettings.TileService
import android.util.Log

/**
 * A {@link TileService} for a quick settings tile.
 */
@TargetApi(Build.VERSION_CODES.N)
class QuickSettingService : TileService() {
    private val TAG = "QuickSettingService"

    override fun onClick() {}

    override fun onStartListening() {
        Log.d(TAG, "onStartListening")
    }

    override fun onStopListening() {
        Log.d(TAG, "onStopListening")
    }

    override fun onTileAdded() {
        Log.d(TAG, "onTileAdded")
    }

    override fun onTileRemoved() {
        Log.d(TAG, "onTileRemoved")
    }
}
