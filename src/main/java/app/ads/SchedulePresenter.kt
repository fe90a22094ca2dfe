/*
 * Sends each item of a schedule group to the cloud session, one call per item, all sharing a
 * single callback for that batch. The callback passes results to the presenter listener only on
 * some arrivals. refresh() lists the groups for groupId. clearListener nulls the session, and any
 * call made after that throws.
 */
package app.ads

import app.cloud.CloudCallback
import app.cloud.CloudSession
import io.bravotia.philips.model.ScheduleGroup
import io.bravotia.philips.model.ScheduleItem

class SchedulePresenter(
    private var groupId: String?,
    listener: AdPresenter.PresenterListener?
) : AdPresenter(listener) {
    private var api: CloudSession? = CloudSession.getInstance()


    // Reports to the listener on every second callback and on the last one
    private inner class ScheduleCallback : CloudCallback<ScheduleItem>() {
        // One counter for both outcomes, so a success followed by a failure reports the failure
        // with its message. With three items, the second and third callbacks to arrive reach the
        // listener.
        private var count: Int = 0
        // Set before any call is issued, so the arrival that matches the item count is recognised
        // and reported.
        var total: Int = 0
        private var pendingFailure: String? = null

        override fun onSuccess(schedule: ScheduleItem) {
            count++
            if (count % 2 == 0 || count == total) {
                val failure = pendingFailure
                pendingFailure = null
                // Example with total 3, arrivals fail, success, success: the first stores its
                // message, the second reports false with it, the third reports true.
                listener?.onStatus(failure == null, failure)
            }
        }

        override fun onFailure(msg: String) {
            count++
            if (count % 2 == 0 || count == total) {
                pendingFailure = null
                listener?.onStatus(false, msg)
            } else {
                pendingFailure = msg
            }
        }
    }

    override fun onDeviceAdded(scheduleGroup: ScheduleGroup) {
        val callback = ScheduleCallback()
        // An empty group issues no calls, so the listener is never told anything.
        val count = scheduleGroup.size()
        callback.total = count
        if (count > 0) {
            var i = 0
            do {
                val item = scheduleGroup[i++]
                // Items are sent in index order, but callbacks are counted in whatever order they
                // arrive.
                api!!.createSchedule(item, callback)
            } while (i < count)
        }
    }

    override fun onDeviceUpdated(scheduleGroup: ScheduleGroup) {
        val callback = ScheduleCallback()
        val count = scheduleGroup.size()
        callback.total = count
        if (count > 0) {
            var i = 0
            do {
                val item = scheduleGroup[i++]
                api!!.updateSchedule(item, callback)
            } while (i < count)
        }
    }

    override fun onDeviceRemoved(scheduleGroup: ScheduleGroup) {
        // Counts arrivals against the group's current size, with no stored failure. With three
        // items arriving fail, success, success, the listener gets true twice.
        val callback = object : CloudCallback<String>() {
            private var count = 0
            override fun onSuccess(scheduleId: String) {
                count++
                if (count % 2 == 0 || count == scheduleGroup.size()) {
                    listener?.onResult(true, null)
                }
            }

            override fun onFailure(msg: String) {
                count++
                if (count % 2 == 0 || count == scheduleGroup.size()) {
                    listener?.onResult(false, msg)
                }
            }
        }
        val count = scheduleGroup.size()
        if (count > 0) {
            var i = 0
            do {
                val item = scheduleGroup[i++]
                api!!.deleteSchedule(item.scheduleId, callback)
            } while (i < count)
        }
    }

    override fun refresh() {
        // Success passes the whole list with true; failure passes null, false and the message.
        api!!.listSchedules(groupId,
            object : CloudCallback<ArrayList<ScheduleGroup>>() {
                override fun onSuccess(list: ArrayList<ScheduleGroup>) {
                    listener?.onListLoaded(list, true, null)
                }

                override fun onFailure(msg: String) {
                    listener?.onListLoaded(null, false, msg)
                }
            })
    }

    override fun clearListener() {
        super.clearListener()
        // Dropped after the parent has cleared its listener.
        api = null
        this.groupId = null
    }

    override fun getDeviceName(): String {
        // Returns the current time in milliseconds as a string, so each call gives a different
        // name.
        return System.currentTimeMillis().toString()
    }
}
