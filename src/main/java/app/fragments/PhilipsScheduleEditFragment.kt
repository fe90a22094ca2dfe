/*
 * Edits a two-entry power schedule for one appliance: a power-on time from an hour picker and a
 * five-minute picker, a duration on a seek bar in 10-minute steps, the week days and an optional
 * mode. The host calls setAppliance and setSchedule before the view is built, and the host
 * activity must implement ScheduleEditCallback. Each picker or seek bar change recomputes the
 * power-off time into shared fields, which saving reads for the power-off entry. Week buttons come
 * from a stub inflated shortly after the view appears, and an existing schedule is loaded into the
 * views only then.
 */
package app.fragments

import android.content.Context
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.galrilor.airindex.R
import com.galrilor.airindex.widget.PickerView

import app.cloud.ApplianceManager
import app.cloud.CloudSession
import app.philips.control.BaseControl
import app.philips.control.ControlContract
import io.bravotia.philips.model.ScheduleGroup
import io.bravotia.philips.model.ScheduleItem

import java.util.Locale

/**
 * Acts as its own click, seek bar and picker listener, so each handler routes by view id or reads
 * every control again instead of trusting the argument it is given.
 */
class PhilipsScheduleEditFragment : Fragment(),
    View.OnClickListener,
    SeekBar.OnSeekBarChangeListener,
    PickerView.OnItemSelectedListener {
    private lateinit var rootView: View
    private lateinit var enableView: SwitchCompat
    private lateinit var deleteBtn: View
    /**
     * Stays null until the delayed stub inflation in inflateWeekLayout runs, so the seven day
     * views below are uninitialised until then; code that reads days assumes the children are
     * ordered Sunday to Saturday.
     */
    private var weekLayout: LinearLayoutCompat? = null
    private lateinit var sundayView: AppCompatCheckedTextView
    private lateinit var mondayView: AppCompatCheckedTextView
    private lateinit var tuesdayView: AppCompatCheckedTextView
    private lateinit var wednesdayView: AppCompatCheckedTextView
    private lateinit var thursdayView: AppCompatCheckedTextView
    private lateinit var fridayView: AppCompatCheckedTextView
    private lateinit var saturdayView: AppCompatCheckedTextView
    private lateinit var powerOnHourPicker: PickerView
    private lateinit var powerOnMinutePicker: PickerView
    private lateinit var durationBar: SeekBar
    private lateinit var durationHoursView: TextView
    private lateinit var durationFooterView: TextView
    private lateinit var modeBtn: TextView
    /**
     * Null until the options menu is created, so updateDoneState uses safe calls on it.
     */
    private var doneItem: MenuItem? = null

    private lateinit var numberFormatter: TwoDigitFormatter
    private val hourList = ArrayList<Int>()
    private val minuteList = ArrayList<Int>()

    /**
     * Supplies the mode menu, mode labels and appliance id for new entries; cleared in onDetach.
     */
    private var appliance: ControlContract? = null
    /**
     * Null means the power-on entry keeps the appliance's previous mode and sends no mode command.
     */
    private var mode: String? = null
    /**
     * Null means a new schedule is being created; non-null means that group is edited in place and
     * can be deleted.
     */
    private var schedule: ScheduleGroup? = null
    private var callback: ScheduleEditCallback? = null
    /**
     * Values 6 and 8 pick different command formats and week encodings; other values get entries
     * with no commands.
     */
    private var applianceType = 0

    // Power off time, updated by power on time and duration
    private var offHour = 0
    private var offMinute = 0
    /**
     * True when the power-off time passes midnight, which makes resolveWeekDays shift each
     * selected day forward by one.
     */
    private var offNextDay = false

    fun setAppliance(applianceId: String?, applianceType: Int) {
        this.applianceType = applianceType
        // The cast throws when the id has no device or the device is not a BaseControl, so the id
        // must refer to an existing device.
        appliance = ApplianceManager.getExistingInstance().getDevice(applianceId) as BaseControl
    }

    fun setSchedule(schedule: ScheduleGroup?) {
        this.schedule = schedule
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before the menu is built so onCreateOptionsMenu is called and doneItem gets
        // set.
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_philips_schedule_edit, container, false)
        enableView = rootView.findViewById(R.id.schedule_switch_id)
        deleteBtn = rootView.findViewById(R.id.schedule_delete_btn_id)

        powerOnHourPicker = rootView.findViewById(R.id.schedule_on_hour_id)
        powerOnMinutePicker = rootView.findViewById(R.id.schedule_on_minute_id)
        durationBar = rootView.findViewById(R.id.schedule_duration_bar)
        durationHoursView = rootView.findViewById(R.id.schedule_duration_text)
        durationFooterView = rootView.findViewById(R.id.schedule_duration_footer)

        modeBtn = rootView.findViewById(R.id.schedule_mode_id)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before listeners are attached, so setting the default duration here does not call
        // back into onProgressChanged.
        initPickers()

        // A null schedule skips this, so the delete button is wired only when there is a group for
        // deleteSchedule to use.
        if (schedule is ScheduleGroup) {
            // show delete & enable/disable button
            deleteBtn.setOnClickListener(this)
            deleteBtn.visibility = View.VISIBLE
            enableView.visibility = View.VISIBLE
        }
        durationBar.setOnSeekBarChangeListener(this)
        powerOnHourPicker.setOnItemSelectedListener(this)
        powerOnMinutePicker.setOnItemSelectedListener(this)

        // set mode button
        val icon = VectorDrawableCompat.create(
            resources,
            R.drawable.arrow_right_theme,
            requireActivity().theme
        )
        modeBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null)
        registerForContextMenu(modeBtn)
        modeBtn.setOnClickListener(this)

        // inflate the week buttons after a short delay
        rootView.postDelayed({ inflateWeekLayout() }, 200)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity is the callback, so attaching to any other context fails at once
        // rather than at save time.
        if (context !is ScheduleEditCallback) {
            throw RuntimeException("$context must implement OnScheduleEditCallback")
        }
        callback = context
    }

    override fun onDestroyView() {
        super.onDestroyView()
        durationBar.setOnSeekBarChangeListener(null)
        powerOnHourPicker.setOnItemSelectedListener(null)
        powerOnMinutePicker.setOnItemSelectedListener(null)
        // Views may be torn down before the delayed inflation ran; the day views are lateinit and
        // would throw if touched then.
        if (weekLayout != null) {
            sundayView.setOnClickListener(null)
            mondayView.setOnClickListener(null)
            tuesdayView.setOnClickListener(null)
            wednesdayView.setOnClickListener(null)
            thursdayView.setOnClickListener(null)
            fridayView.setOnClickListener(null)
            saturdayView.setOnClickListener(null)
        }
        deleteBtn.setOnClickListener(null)
        unregisterForContextMenu(modeBtn)
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
        appliance = null
        doneItem = null
        schedule = null
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_done, menu)
        doneItem = menu.findItem(R.id.menu_done_id)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_done_id) {
            // A zero duration does not save.
            if (durationBar.progress > 0) {
                saveSchedule()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.schedule_sundayBtn_id -> {
                sundayView.toggle()
                updateDoneState()
            }
            R.id.schedule_mondayBtn_id -> {
                mondayView.toggle()
                updateDoneState()
            }
            R.id.schedule_tuesdayBtn_id -> {
                tuesdayView.toggle()
                updateDoneState()
            }
            R.id.schedule_wednesdayBtn_id -> {
                wednesdayView.toggle()
                updateDoneState()
            }
            R.id.schedule_thursdayBtn_id -> {
                thursdayView.toggle()
                updateDoneState()
            }
            R.id.schedule_fridayBtn_id -> {
                fridayView.toggle()
                updateDoneState()
            }
            R.id.schedule_saturdayBtn_id -> {
                saturdayView.toggle()
                updateDoneState()
            }
            R.id.schedule_delete_btn_id -> {
                requireActivity().onBackPressed()
                // The screen is popped before the callback deletes; both non-null assertions hold
                // because this button is only wired when a schedule exists.
                callback!!.deleteSchedule(schedule!!)
            }
            R.id.schedule_mode_id -> v.showContextMenu()
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        val inflater = requireActivity().menuInflater
        // The previous-mode entry is added first so it sits above the appliance's own modes, which
        // come from the menu resource the appliance names.
        menu.add(0, R.id.philipsMode_default_id, 0, R.string.Appliance_TaskUsePreviousMode)
        inflater.inflate(appliance!!.getModeMenuRes(), menu)

        // Hide speed menu, keep mode only
        val speed1 = menu.findItem(R.id.philipsMode_speed1_id)
        val speed2 = menu.findItem(R.id.philipsMode_speed2_id)
        speed1?.setVisible(false)
        speed2?.setVisible(false)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each item stores a short mode code and a label resource; the code goes into the
            // power-on command and the label shows on the mode button.
            R.id.philipsMode_allergy_id -> setMode("A", appliance!!.getAllergenModeRes())
            R.id.philipsMode_allergy_sleep_id -> setMode("AS", R.string.Philips_ModeAllergySleep)
            R.id.philipsMode_auto_general_id -> setMode("AG", appliance!!.getAutoModeRes())
            R.id.philipsMode_bacteria_id -> setMode("B", appliance!!.getBacteriaModeRes())
            // A null mode means the saved entry carries no mode command.
            R.id.philipsMode_default_id -> setMode(null, R.string.Appliance_TaskUsePreviousMode)
            R.id.philipsMode_formaldehyde_id -> setMode("F", appliance!!.getFilterCount())
            R.id.philipsMode_gentle_id -> setMode("GT", R.string.Philips_ModeGentle)
            R.id.philipsMode_night_sense_id -> setMode("N", R.string.Philips_ModeNightSense)
            R.id.philipsMode_pollution_id -> setMode("P", appliance!!.getModeTitleRes())
            R.id.philipsMode_sleep_id -> setMode("S", R.string.Philips_ModeSleep)
            R.id.philipsMode_turbo_id -> setMode("T", R.string.Philips_ModeTurbo)
        }
        return super.onContextItemSelected(item)
    }

    /* seek bar */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Hour list holds 0 to 23, so the picker position equals the hour; minutes need a lookup
        // because the list steps by five.
        val hour = powerOnHourPicker.currentItemPosition
        val minute = minuteList[powerOnMinutePicker.getCurrentItemPosition()]
        updateDurationViews(progress, hour, minute)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    /* Picker View */
    override fun onPickerItemSelected(
        picker: PickerView, item: Any?,
        position: Int,
    ) {
        // Either picker changing moves the power-on time, so the off time is recomputed with the
        // current duration.
        val hour = powerOnHourPicker.getCurrentItemPosition()
        val minute = minuteList[powerOnMinutePicker.getCurrentItemPosition()]
        updateDurationViews(durationBar.progress, hour, minute)
    }

    private fun initPickers() {
        numberFormatter = TwoDigitFormatter()
        var i = 0
        // Hours 0 to 23, one entry per hour.
        while (i < 24) {
            hourList.add(i)
            i++
        }
        i = 0
        // Twelve minute entries, 0, 5, ... 55, so a minute picker position p stands for p * 5
        // minutes.
        while (i < 12) {
            minuteList.add(i * 5)
            i++
        }

        // Set values
        powerOnHourPicker.setData(hourList, numberFormatter)
        powerOnMinutePicker.setData(minuteList, numberFormatter)
        powerOnHourPicker.setSelectedItemPosition(8)

        // Default is 14 hours
        val progress = 14 * 6
        durationBar.progress = progress
        updateDurationViews(progress, 8, 0)
    }

    private fun inflateWeekLayout() {
        // A ViewStub can be inflated only once, so a second call after inflation must return here.
        if (weekLayout is ViewGroup) {
            return
        }
        val week = rootView.findViewById<ViewStub>(R.id.schedule_weekGroup_stub)
        weekLayout = week.inflate() as LinearLayoutCompat

        sundayView = weekLayout!!.findViewById(R.id.schedule_sundayBtn_id)
        mondayView = weekLayout!!.findViewById(R.id.schedule_mondayBtn_id)
        tuesdayView = weekLayout!!.findViewById(R.id.schedule_tuesdayBtn_id)
        wednesdayView = weekLayout!!.findViewById(R.id.schedule_wednesdayBtn_id)
        thursdayView = weekLayout!!.findViewById(R.id.schedule_thursdayBtn_id)
        fridayView = weekLayout!!.findViewById(R.id.schedule_fridayBtn_id)
        saturdayView = weekLayout!!.findViewById(R.id.schedule_saturdayBtn_id)

        val len = weekLayout!!.childCount
        for (i in 0 until len) {
            val item = weekLayout!!.getChildAt(i) as AppCompatCheckedTextView
            // A new schedule starts with every day selected; an existing one starts cleared and
            // gets its days from applyScheduleToViews.
            if (schedule == null) {
                item.isChecked = true
            }
            item.setOnClickListener(this)
        }

        // Update week layout if schedule exists.
        if (schedule != null) {
            applyScheduleToViews()
        }
    }

    private fun setMode(mode: String?, resource: Int) {
        this.mode = mode
        modeBtn.setText(resource)
    }

    private fun applyScheduleToViews() {
        // Called only after the week layout exists, because it checks day views by index.
        val schedule = schedule!!
        val item = schedule.getPowerOnItem()
        if (item != null) {
            val currentMode = item.getMode()
            mode = currentMode
            if (currentMode == null) {
                modeBtn.setText(R.string.Appliance_TaskUsePreviousMode)
            } else {
                modeBtn.setText(appliance!!.getModeLabel(currentMode))
            }

            // Power on, start
            powerOnHourPicker.setSelectedItemPosition(item.hour)
            // Snaps a stored minute to the picker's five-minute slot.
            powerOnMinutePicker.setSelectedItemPosition(minuteIndex(item.minute))
            enableView.isChecked = item.isEnabled()
            if (!item.isEveryDay()) {
                var i = 0
                while (i < 7) {
                    // Day index i maps to child i, Sunday being 0.
                    if (item.hasDay(i)) {
                        val day = weekLayout!!.getChildAt(i) as AppCompatCheckedTextView
                        day.isChecked = true
                    }
                    i++
                }
            } else {
                checkAllDays()
            }
        }

        // Power off, stop
        val offItem = schedule.getPowerOffItem()
        if (offItem != null) {
            // Minutes between on and off divided by 10 gives seek bar steps; for 22:00 on and
            // 06:00 off that is 480 minutes, 48 steps.
            durationBar.progress = durationBetween(item, offItem) / 10
            updateDurationViews(
                durationBetween(item, offItem) / 10,
                item.hour, item.minute
            )
        }
    }

    /**
     * Splits progress into whole hours and leftover 10-minute steps, then adds it to the start
     * time to get the off time. Example: start 20:30, progress 30 gives total 300 + 1230 = 1530
     * minutes, so offMinute 30, offHour 25 reduced to 1, offNextDay true, footer shows 01:30 on
     * the next day.
     */
    private fun updateDurationViews(progress: Int, hours: Int, minutes: Int) {
        // Calculate the total minutes and then parse the hours and minutes
        val h = progress / 6
        val m = progress % 6
        val hoursText = formatHours(h)
        val minutesText = formatMinutes(m)
        // Progress 87 gives h 14 and m 3: the hours text followed by "30 " and the minutes label;
        // below 6 steps only the minutes text shows.
        if (hoursText == null) durationHoursView.text = minutesText
        else {
            durationHoursView.text = hoursText
            if (minutesText != null) durationHoursView.append(minutesText)
        }

        // off time
        val total = progress * 10 + (hours * 60 + minutes)
        offMinute = total % 60
        offHour = total / 60
        if (offHour > 23) offHour -= 24
        offNextDay = total >= 24 * 60
        val offTime = String.format("%02d:%02d", offHour, offMinute)
        // A zero duration clears the footer, matching onOptionsItemSelected refusing to save it.
        if (h == 0 && m == 0) durationFooterView.text = null
        else if (offNextDay) durationFooterView.text = getString(R.string.Philips_SchedulePowerOffAtNextDay, offTime)
        else durationFooterView.text = getString(R.string.Philips_SchedulePowerOff, offTime)
    }

    private fun checkAllDays() {
        val len = weekLayout!!.childCount
        for (i in 0 until len) {
            val view = weekLayout!!.getChildAt(i) as AppCompatCheckedTextView
            view.isChecked = true
        }
    }

    private fun updateDoneState() {
        // Done is enabled as soon as one checked day is found, and disabled only when none is
        // checked.
        val count = weekLayout!!.childCount
        for (i in 0 until count) {
            val day = weekLayout!!.getChildAt(i) as AppCompatCheckedTextView
            if (day.isChecked) {
                doneItem?.setEnabled(true)
                return
            }
        }
        doneItem?.setEnabled(false)
    }

    /**
     * Type 6 entries carry the session user id and string commands; type 8 entries use keyed
     * values with a boolean power flag. In both, a mode command is added only when mode is
     * non-null.
     */
    private fun buildPowerOnEntry(groupId: String, weekDays: String, id: Int): ScheduleItem {
        // Power on
        val entry = ScheduleItem(appliance!!.getApplianceId())
        entry.id = id
        entry.type = 1
        entry.groupId = groupId
        entry.hour = powerOnHourPicker.getCurrentItemPosition()
        entry.minute = minuteList[powerOnMinutePicker.currentItemPosition]
        entry.week = weekDays
        if (6 == applianceType) {
            val log = CloudSession.getInstance()
            entry.userId = log.getUserId()
            mode?.let {
                entry.setCommands("pwr", "1", "mode", it)
            } ?: entry.setCommand("pwr", "1")
        } else if (8 == applianceType) {
            mode?.let {
                entry.setCommands("1", true, "3", it)
            } ?: entry.setCommand("1", true)
        }
        return entry
    }

    /**
     * When power-off lands after midnight, each selected day moves to the following day. Type 6
     * writes indices: Saturday becomes 0 and each of Sunday to Friday at index i becomes i + 1, so
     * Sunday and Saturday give "0,1". Other types rotate the flags: Sunday to Saturday "1000001"
     * becomes "1100000".
     */
    private fun resolveWeekDays(weekDays: String): String {
        if (!offNextDay) {
            return weekDays
        }

        // if power off is at next day, should change week state
        val weeks = StringBuilder(7)
        val view = weekLayout
        // Excludes Saturday, which is handled first since it wraps to Sunday.
        val length = view!!.childCount - 1
        val saturday = view.getChildAt(6) as AppCompatCheckedTextView
        if (6 == applianceType) {
            if (saturday.isChecked) {
                weeks.append("0,")
            }
            for (i in 0 until length) {
                val day = view.getChildAt(i) as AppCompatCheckedTextView
                if (day.isChecked) {
                    weeks.append(i + 1).append(",")
                }
            }
            weeks.deleteCharAt(weeks.length - 1)
        } else {
            weeks.append(if (saturday.isChecked) 1 else 0)
            for (i in 0 until length) {
                val day = view.getChildAt(i) as AppCompatCheckedTextView
                weeks.append(if (day.isChecked) 1 else 0)
            }
        }
        return weeks.toString()
    }

    /**
     * Uses the off time that updateDurationViews last stored, so it is only right after those
     * fields were refreshed from the current controls.
     */
    private fun buildPowerOffEntry(groupId: String, weekDays: String, id: Int): ScheduleItem {
        // Power off
        val entry = ScheduleItem(appliance!!.getApplianceId())
        entry.id = id
        entry.type = 1
        entry.groupId = groupId
        entry.hour = offHour
        entry.minute = offMinute
        entry.week = resolveWeekDays(weekDays)
        if (6 == applianceType) {
            val log = CloudSession.getInstance()
            entry.userId = log.getUserId()
            entry.setCommand("pwr", "0")
        } else if (8 == applianceType) {
            entry.setCommand("1", false)
        }
        return entry
    }

    /**
     * Both entries get the same id and group id; only the power-off entry's days are shifted by
     * resolveWeekDays.
     */
    private fun buildScheduleGroup(groupId: String): ScheduleGroup {
        val group = ScheduleGroup()
        val weekDays = weekDaysString
        group.id = groupId
        group.addItem(buildPowerOnEntry(groupId = groupId, weekDays = weekDays, id = 1))
        group.addItem(buildPowerOffEntry(groupId = group.id, weekDays = weekDays, id = 1))
        return group
    }

    /**
     * Mutates the existing schedule and returns it. The enable switch sets the group type, which
     * is copied to both entries; existing power commands are kept and only a non-null mode is
     * written.
     */
    private fun buildUpdatedSchedule(): ScheduleGroup {
        val weekDays: String = weekDaysString
        schedule!!.type = if (enableView.isChecked) 1 else 0

        // update power on entry
        val onEntry = schedule!!.getPowerOnItem()
        if (onEntry != null) {
            onEntry.type = schedule!!.type
            onEntry.week = weekDays
            onEntry.hour = powerOnHourPicker.getCurrentItemPosition()
            onEntry.minute = minuteList[powerOnMinutePicker.getCurrentItemPosition()]
            if (mode != null) {
                onEntry.setCommand("mode", mode)
            }
        }

        // update power off entry
        val offEntry = schedule!!.getPowerOffItem()
        if (offEntry != null) {
            offEntry.type = schedule!!.type
            offEntry.week = resolveWeekDays(weekDays)
            offEntry.hour = offHour
            offEntry.minute = offMinute
        }
        return schedule!!
    }

    private fun formatHours(hours: Int): String? {
        // 1 gives "1 hour ", more than 1 the formatted plural plus a trailing space, 0 gives null
        // so updateDurationViews can skip it.
        return if (hours == 1) "1 hour " else if (hours > 1) getString(R.string.Philips_Timer_Hours, hours) + " " else null
    }

    private fun formatMinutes(minutes: Int): String? {
        // Takes 10-minute steps, so 1 to 5 become 10 to 50 minutes; 0 gives null.
        return if (minutes > 0) (minutes * 10).toString() + " " + getString(R.string.Philips_ScheduleMinutes) else null
    }

    // Selected week days (Sunday ~ Saturday): indices joined by commas for type 6, else one 0/1 flag per day
    private val weekDaysString: String
        get() {
            // Type 6 example: Monday and Wednesday checked give "1,3"; other types give one flag
            // per day, for the same days "0101000".
            val weeks = StringBuilder(7)
            val layout = weekLayout
            val len = layout!!.childCount
            if (6 == applianceType) {
                for (i in 0 until len) {
                    val day = layout.getChildAt(i) as AppCompatCheckedTextView
                    if (day.isChecked) {
                        weeks.append(i).append(",")
                    }
                }
                weeks.deleteCharAt(weeks.length - 1)
            } else {
                for (i in 0 until len) {
                    val day = layout.getChildAt(i) as AppCompatCheckedTextView
                    weeks.append(if (day.isChecked) 1 else 0)
                }
            }
            return weeks.toString()
        }

    private fun saveSchedule() {
        // build a new schedule group, used for the duplicate check and for adding
        val groupId = if (schedule == null) callback!!.groupId else schedule!!.id
        // A group is built from the current controls even for edits, so the duplicate check
        // compares what the user set now.
        val group = buildScheduleGroup(groupId)
        if (callback!!.isDuplicate(group)) {
            showDuplicateDialog()
        } else if (schedule == null) {
            callback!!.addSchedule(group)
        } else {
            // The update goes through the existing schedule object, not the group built for the
            // duplicate check.
            callback!!.updateSchedule(buildUpdatedSchedule())
        }
    }

    private fun showDuplicateDialog() {
        val dialog = AlertDialog
            .Builder(requireActivity())
            .setMessage(R.string.Philips_ScheduleDuplicate)
            .setPositiveButton(R.string.Text_GotIt, null)
            .create()
        dialog.show()
    }

    /**
     * Works in minutes of the day; an off time at or before the on time wraps past midnight, so
     * equal times give a full 1440-minute day.
     */
    private fun durationBetween(on: ScheduleItem, off: ScheduleItem): Int {
        val first: Int = on.hour * 60 + on.minute
        val last: Int = off.hour * 60 + off.minute
        return if (first < last) last - first else last + (24 * 60 - first)
    }

    /**
     * Returns the slot whose start is 0 to 4 minutes before the given minute, so 37 maps to index
     * 7 (35); values below 0 or above 59 fall back to 0.
     */
    private fun minuteIndex(minute: Int): Int {
        for (j in minuteList.indices) {
            val n = minute - minuteList[j]
            if (n == 0) return j
            if (n in 1..4) return j
        }
        return 0
    }

    private inner class TwoDigitFormatter : PickerView.Formatter {
        override fun format(value: Any): String {
            // Picker items are Ints from hourList and minuteList, so the cast holds for both
            // pickers.
            return formatNumber((value as Number).toInt())
        }

        fun formatNumber(value: Int): String {
            // Pads to two digits, so 5 becomes "05"; a fixed locale keeps the output the same on
            // every device.
            return String.format(Locale.CHINA, "%02d", value)
        }
    }

    /**
     * Implemented by the host activity; groupId is read only when a new schedule is saved, and
     * isDuplicate decides between the dialog and adding or updating.
     */
    interface ScheduleEditCallback {
        val groupId: String
        fun addSchedule(group: ScheduleGroup)
        fun isDuplicate(group: ScheduleGroup): Boolean
        fun updateSchedule(group: ScheduleGroup)
        fun deleteSchedule(group: ScheduleGroup)
    }
}
