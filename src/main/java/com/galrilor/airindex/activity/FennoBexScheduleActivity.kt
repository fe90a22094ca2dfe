/*
 * Edits a device's on/off schedule: a switch, hour and minute pickers, seven weekday toggles and a
 * 15 or 30 minute duration choice. onCreate builds the views and then registers a ScheduleListener
 * on the manager's productHandler, which connects if needed and asks the device for its schedule.
 * A reply with command code 4 fills the switch, pickers, weekdays and duration from the device's
 * properties. Choosing done either saves the chosen schedule or clears it and then finishes, while
 * onDestroy detaches the click, change and controller listeners.
 */
package com.galrilor.airindex.activity

import ads.AppEvents
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import app.fennobex.BaseFennoBexDevice
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DeviceMetaBean
import com.galrilor.airindex.philips.FennoBexManager
import com.galrilor.airindex.philips.PhilipsListenerAdapter
import com.galrilor.airindex.widget.PickerView
import com.galrilor.airindex.widget.ToastHelper

class FennoBexScheduleActivity : DABasicActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        /**
         * Stores type and model under the keys "type" and "model", which initController reads back
         * from the intent.
         */
        fun start(act: Context, type: String?, model: String?) {
            val intent = Intent(act.applicationContext, FennoBexScheduleActivity::class.java)
            intent.putExtra("type", type)
            intent.putExtra("model", model)
            act.startActivity(intent)
        }
    }

    private lateinit var toolbar: Toolbar
    private lateinit var contentLayout: LinearLayout
    private lateinit var scheduleSwitch: SwitchCompat
    private lateinit var hourPicker: PickerView
    private lateinit var minutePicker: PickerView
    /**
     * Stays null, along with every day button below, until initWeekGroup inflates the stub, so the
     * day handlers in onClick only run after that.
     */
    private var weekGroup: LinearLayoutCompat? = null
    private var sundayBtn: AppCompatCheckedTextView? = null
    private var mondayBtn: AppCompatCheckedTextView? = null
    private var tuesdayBtn: AppCompatCheckedTextView? = null
    private var wednesdayBtn: AppCompatCheckedTextView? = null
    private var thursdayBtn: AppCompatCheckedTextView? = null
    private var fridayBtn: AppCompatCheckedTextView? = null
    private var saturdayBtn: AppCompatCheckedTextView? = null
    private lateinit var minute15View: View     // container for minute15Btn
    private lateinit var minute30View: View // container for minute30Btn
    private lateinit var durationGroup: RadioGroup // 15 min and 30 min

    private lateinit var deviceManager: FennoBexManager
    private lateinit var controller: BaseFennoBexDevice
    private var listener: ScheduleListener? = null

    private val tag = "FennoBexSchedule"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it is in place when the window and layout
        // are created.
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fennobex_schedule)

        // initController runs last because a device reply writes to the switch, pickers, content
        // layout and duration group set up by the earlier calls.
        initToolbar()
        initPickers()
        initDurationViews()
        initController()

        AppEvents.noOp(tag)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::scheduleSwitch.isInitialized) {
            scheduleSwitch.setOnCheckedChangeListener(null)
        }
        // weekGroup stays null until the switch is on or the first code 4 update, so there may be
        // nothing to clear.
        weekGroup?.let {
            var index = 0
            val size = it.childCount
            while (index < size) {
                it.getChildAt(index++).setOnClickListener(null)
            }
        }

        minute15View.setOnClickListener(null)
        minute30View.setOnClickListener(null)
        // Guarded because onDestroy can run before initController has assigned the controller.
        if (::controller.isInitialized) {
            controller.removeListener(listener)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_done_id -> {
                onDoneSelected()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(tag)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(tag)
        AppEvents.reportResume(this)
    }

    private fun onDoneSelected() {
        // With the switch on, the activity stays open when saving is refused (no weekday chosen);
        // with it off, the device schedule is cleared unconditionally.
        if (scheduleSwitch.isChecked) {
            if (trySaveSchedule()) finish()
        } else {
            controller.clearSchedule()
            finish()
        }
    }

    private fun initPickers() {
        hourPicker = findViewById(R.id.schedule_hour_id)
        minutePicker = findViewById(R.id.schedule_minute_id)

        // Both lists are zero-padded and start at 0, so a picker position equals its numeric value
        // (position 7 shows "07"); trySaveSchedule and the code 4 handler rely on this to use
        // positions as hours and minutes directly.
        val hours = ArrayList<String>()
        val minutes = ArrayList<String>()
        var index = 0
        while (true) {
            hours.add(String.format("%02d", index))

            if (++index > 23) {
                break
            }
        }
        index = 0
        while (true) {
            minutes.add(String.format("%02d", index))

            if (++index > 59) {
                break
            }
        }

        hourPicker.data = hours
        minutePicker.data = minutes
    }

    private fun initToolbar() {
        toolbar = findViewById(R.id.schedule_toolbar_id)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setTitle(R.string.FennoBex_Schedule)

        contentLayout = findViewById(R.id.schedule_content_id)
        scheduleSwitch = findViewById(R.id.schedule_switch_id)
        // Set before the listener is attached, so this initial value does not fire
        // onCheckedChanged.
        scheduleSwitch.isChecked = false
        scheduleSwitch.setOnCheckedChangeListener(this)
    }

    private fun initWeekGroup() {
        // The guard keeps inflation to a single run; a ViewStub can be inflated only once and is
        // replaced in the hierarchy afterwards.
        if (weekGroup != null) return
        val view = findViewById<ViewStub>(R.id.schedule_weekGroup_stub)
        weekGroup = view.inflate() as LinearLayoutCompat
        sundayBtn = findViewById(R.id.schedule_sundayBtn_id)
        mondayBtn = findViewById(R.id.schedule_mondayBtn_id)
        tuesdayBtn = findViewById(R.id.schedule_tuesdayBtn_id)
        wednesdayBtn = findViewById(R.id.schedule_wednesdayBtn_id)
        thursdayBtn = findViewById(R.id.schedule_thursdayBtn_id)
        fridayBtn = findViewById(R.id.schedule_fridayBtn_id)
        saturdayBtn = findViewById(R.id.schedule_saturdayBtn_id)

        sundayBtn!!.setOnClickListener(this)
        mondayBtn!!.setOnClickListener(this)
        tuesdayBtn!!.setOnClickListener(this)
        wednesdayBtn!!.setOnClickListener(this)
        thursdayBtn!!.setOnClickListener(this)
        fridayBtn!!.setOnClickListener(this)
        saturdayBtn!!.setOnClickListener(this)
    }

    private fun trySaveSchedule(): Boolean {
        // One char per weekday, read from the last child to the first
        var isEmpty = true
        val weekBuilder = StringBuilder(7)
        // Writing from the last child to the first pairs with the reversal in the code 4 handler,
        // so a value read from the device and saved again keeps the same order; with seven
        // children and only the first checked, the string is "0000001". Every child must be an
        // AppCompatCheckedTextView for the cast to hold.
        var index = weekGroup!!.childCount - 1
        while (index >= 0) {
            val child = weekGroup!!.getChildAt(index--) as AppCompatCheckedTextView
            if (child.isChecked) {
                weekBuilder.append('1')
                isEmpty = false
            } else {
                weekBuilder.append('0')
            }
        }
        // Nothing is sent to the device when no day is checked; the toast explains why done did
        // nothing.
        if (isEmpty) {
            ToastHelper.show(R.string.FennoBex_ScheduleWeekdaysAlert)
            return false
        }
        val scheduleWeek = weekBuilder.toString()
        val hour = hourPicker.currentItemPosition
        val minute = minutePicker.currentItemPosition
        // Only the 30 minute button yields 30; any other state, including no button checked (-1),
        // yields 15.
        val duration = if (R.id.schedule_30minuteBtn_id == durationGroup.checkedRadioButtonId) 30 else 15

        controller.setSchedule(scheduleWeek, hour, minute, duration)
        AppEvents.trackFennobexControl("schedule")
        return true
    }

    private fun initDurationViews() {
        minute15View = findViewById(R.id.schedule_15minute_id)
        minute30View = findViewById(R.id.schedule_30minute_id)
        durationGroup = findViewById(R.id.schedule_durationGroup_id)

        minute15View.setOnClickListener(this)
        minute30View.setOnClickListener(this)
    }

    private fun initController() {
        val intent = intent
        val type = intent.getStringExtra("type")
        val model = intent.getStringExtra("model")
        deviceManager = FennoBexManager.getInstance(App.getInstance())
        controller = deviceManager.productHandler

        // Reused if already present, so onDestroy removes the same listener object that was
        // registered.
        if (listener == null) {
            listener = ScheduleListener()
        }
        controller.setListener(listener)
        // A device already connected is set up right away; otherwise connect() runs first and
        // onConnected is expected through the listener.
        if (controller.isConnected) listener!!.onConnected() else controller.connect()
    }

    /**
     * Schedule switch
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Starting at 1 leaves child 0 of the content layout untouched; only the children after it
        // are shown or hidden with the switch.
        var index = 1
        val size = contentLayout.childCount
        if (isChecked) {
            // Inflated here before an update has done it, as showing the stub would inflate it bare.
            initWeekGroup()
            while (index < size) {
                contentLayout.getChildAt(index++).visibility = View.VISIBLE
            }
        } else {
            while (index < size) {
                contentLayout.getChildAt(index++).visibility = View.GONE
            }
        }
    }

    /**
     * A checked text view does not toggle itself on click, so each day is toggled here; the two
     * duration containers forward their clicks to the radio group so the whole row selects the
     * option.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.schedule_mondayBtn_id -> mondayBtn!!.toggle()
            R.id.schedule_tuesdayBtn_id -> tuesdayBtn!!.toggle()
            R.id.schedule_wednesdayBtn_id -> wednesdayBtn!!.toggle()
            R.id.schedule_thursdayBtn_id -> thursdayBtn!!.toggle()
            R.id.schedule_fridayBtn_id -> fridayBtn!!.toggle()
            R.id.schedule_saturdayBtn_id -> saturdayBtn!!.toggle()
            R.id.schedule_sundayBtn_id -> sundayBtn!!.toggle()
            R.id.schedule_15minute_id -> durationGroup.check(R.id.schedule_15minuteBtn_id)
            R.id.schedule_30minute_id -> durationGroup.check(R.id.schedule_30minuteBtn_id)
        }
    }

    private inner class ScheduleListener : PhilipsListenerAdapter() {

        override fun onConnected() {
            val act = this@FennoBexScheduleActivity
            // Syncs the device's date and time, then asks for its schedule so the schedule data
            // gets reported back.
            act.controller.syncDateTime()
            act.controller.requestSchedule()
        }

        override fun onCommand(properties: BaseFennoBexDevice, code: Int, extra: Int) {
            val act = this@FennoBexScheduleActivity
            when (code) {
                // Code 4 carries the schedule; other codes are ignored here.
                4 -> {
                    // Make data available
                    act.initWeekGroup()
                    // Setting the switch fires onCheckedChanged when the value changes, which
                    // shows or hides the content children; mode 2 is the only value treated as
                    // schedule on.
                    act.scheduleSwitch.isChecked = properties.mode == 2
                    if (properties.mode != 2) {
                        act.weekGroup!!.visibility = View.GONE
                        return
                    }

                    act.hourPicker.setSelectedItemPosition(properties.scheduleHour)
                    act.minutePicker.setSelectedItemPosition(properties.scheduleMinute)
                    // Reversed so that character 0 maps to child 0, undoing the last-to-first
                    // order trySaveSchedule writes; for example "0000001" from the device becomes
                    // "1000000" and checks the first child. The string needs at least as many
                    // characters as there are weekday children, or indexing throws.
                    val weekStr = StringBuilder(properties.scheduleWeekdays).reverse()
                    var index = 0
                    val weekSize = act.weekGroup!!.childCount
                    while (index < weekSize) {
                        val weekday = act.weekGroup!!.getChildAt(index++) as AppCompatCheckedTextView
                        weekday.isChecked = '1' == weekStr[index - 1]
                    }
                    // Only a duration of 30 changes the radio group; any other value leaves the
                    // current selection as it is.
                    if (30 == properties.scheduleDuration) act.durationGroup.check(R.id.schedule_30minuteBtn_id)
                    // Shown explicitly because setting isChecked to true when the switch was
                    // already on fires no change callback, so the content would otherwise stay in
                    // its previous visibility.
                    index = 1
                    val childSize = act.contentLayout.childCount
                    while (index < childSize) {
                        act.contentLayout.getChildAt(index++).visibility = View.VISIBLE
                    }
                }
            }
        }

        override fun onMetaLoaded(meta: DeviceMetaBean?) {}
    }

}
