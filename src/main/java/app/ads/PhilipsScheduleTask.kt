/*
 * Maps schedule groups for one device onto the TimerManager from SchedulerFactory: adding or
 * updating a group sends only its power-on item, while removing a group sends a removal for each
 * of its items. The callbacks handed to the manager override nothing, so no result is acted on
 * here. clearListener releases the device id, the scheduler and the pending-timer list, after
 * which the add, remove, update and refresh calls throw on their !! dereferences.
 */
package app.ads

import app.scheduler.SchedulerFactory
import app.timer.ScheduleCallback
import app.timer.ScheduleQueryCallback
import app.timer.TimerManager
import app.util2.ViewUtils
import com.tuya.smart.sdk.bean.ScheduledTimer
import io.bravotia.philips.model.ScheduleGroup
import io.bravotia.philips.model.ScheduleItem

class PhilipsScheduleTask(private var deviceId: String?, listener: AdPresenter.PresenterListener?) : AdPresenter(listener) {

    /**
     * Pending ScheduledTimer objects; getDeviceName cancels and removes them one at a time from
     * the front.
     */
    private var emptyTimerList: ArrayList<ScheduledTimer>? = ArrayList()
    private var scheduler: TimerManager? = SchedulerFactory.getTimerManager()

    override fun onDeviceAdded(scheduleGroup: ScheduleGroup) {
        val scheduleItem: ScheduleItem = scheduleGroup.getPowerOnItem()
        // Only the power-on item is scheduled, keyed by the group id and this device id.
        scheduler!!.addSchedule(
            scheduleGroup.id,
            deviceId,
            scheduleItem.getTime(),
            scheduleItem.getMode(),
            scheduleItem.week,
            object : ScheduleCallback {

            }
        )
    }

    override fun onDeviceRemoved(scheduleGroup: ScheduleGroup) {
        val count: Int = scheduleGroup.size()
        val callback: ScheduleCallback = object : ScheduleCallback {

        }
        // The count check keeps the do-while from reading index 0 of an empty group; a group of 3
        // removes indexes 0, 1 and 2, each by item id and type, all sharing one callback.
        if (count > 0) {
            var i = 0
            do {
                val scheduleItem: ScheduleItem = scheduleGroup.get(i)
                scheduler!!.removeSchedule(scheduleItem.id, deviceId, scheduleItem.type, callback)
                i++
            } while (i < count)
        }
    }

    // Releases one pending timer, if any, and returns a time-based id.
    override fun getDeviceName(): String {
        // With two pending timers the first call cancels the one at index 0 and leaves one. The
        // returned id is the current time in milliseconds, whether or not a timer was released.
        if (!ViewUtils.isNullOrEmpty(emptyTimerList)) {
            val tuyaTimer: ScheduledTimer = emptyTimerList!!.removeAt(0)
            tuyaTimer.cancel()
        }
        return java.lang.System.currentTimeMillis().toString()
    }

    override fun refresh() {
        scheduler!!.querySchedules(deviceId, object : ScheduleQueryCallback() {

        })
    }

    override fun clearListener() {
        super.clearListener()
        // The list is cleared before the field is nulled, since clear needs a non-null reference.
        emptyTimerList!!.clear()
        emptyTimerList = null
        deviceId = null
        scheduler = null
    }

    override fun onDeviceUpdated(scheduleGroup: ScheduleGroup) {
        val scheduleItem: ScheduleItem = scheduleGroup.getPowerOnItem()
        // Unlike onDeviceAdded, the update passes the item's type and commands instead of its mode
        // and week.
        scheduler!!.updateSchedule(
            scheduleGroup.id,
            scheduleItem.getTime(),
            deviceId,
            scheduleItem.type,
            scheduleItem.commands,
            object : ScheduleCallback {

            }
        )
    }
}
