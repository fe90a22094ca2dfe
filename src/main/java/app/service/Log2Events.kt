package app.service

import app.util2.Log2

/**
 * Device events of the home pane, written to the app log.
 */
object Log2Events {
    private const val TAG = "Events"

    fun logFennoBexFilter(filterLevel: Int, airQuality: Int) {
        Log2.logInfo(TAG, "FennoBex filter level $filterLevel, air quality $airQuality")
    }

    fun logPhilipsUser() {
        Log2.logInfo(TAG, "Philips appliances in use")
    }

    fun filterChanged() {
        Log2.logInfo(TAG, "FennoBex filter replaced")
    }
}
