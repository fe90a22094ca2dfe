/*
 * Lists, adds, edits and deletes schedules for one device, passing each change to a presenter and
 * refreshing the list from it. The activity stacks fragments in one container: the list fragment
 * is the root, and the add and edit fragments are shown over it with back-stack entries, so Back
 * returns to the list. The edit and list fragments call back through their interfaces, and the
 * presenter reports through onListLoaded, onStatus and onResult. A change shows the loading
 * dialog, a successful status triggers refresh, and the loading dialog is dismissed only when a
 * list load finishes or a status fails.
 */
package com.galrilor.airindex.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.ads.AdPresenter
import app.ads.PhilipsScheduleTask
import app.ads.SchedulePresenter
import app.fragments.PhilipsScheduleEditFragment
import app.fragments.ScheduleListFragment
import com.galrilor.airindex.R
import com.galrilor.airindex.widget.ToastHelper
import io.bravotia.philips.model.ScheduleGroup
import ads.AppEvents

class PhilipsScheduleActivity: DABasicActivity(), PhilipsScheduleEditFragment.ScheduleEditCallback,
    ScheduleListFragment.OnScheduleCallback, AdPresenter.PresenterListener {

    lateinit var toolbar: Toolbar

    private var schedulesFragment: ScheduleListFragment? = null
    private var editFragment: PhilipsScheduleEditFragment? = null
    private var addFragment: PhilipsScheduleEditFragment? = null

    private var scheduleGroups: ArrayList<ScheduleGroup>? = null
    private var presenter: AdPresenter? = null

    private var deviceId: String? = null
    private var deviceType: Int = 0

    private val tag = "PhilipsSchedule"

    /**
     * Adds the fragment on top and hides the current top one instead of replacing it, so the
     * hidden fragment keeps its views and state for Back.
     */
    private fun showFragment(fragment: Fragment, tagName: String, addToBackStack: Boolean) {
        val  fm = supportFragmentManager
        val  top = getTopFragment(fm)
        // If the fragment is already on top, adding it again would fail because it is already
        // added, so nothing happens.
        if (fragment === top) return

        val  ft = fm.beginTransaction()
        ft.add(R.id.fragment_container_id, fragment, tagName)
        if (top != null) {
            ft.hide(top)
        }
        if (addToBackStack) {
            ft.addToBackStack(tagName)
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        }

        ft.commit()
        // Runs the commit at once so the next getTopFragment call already sees this fragment as
        // the top one.
        fm.executePendingTransactions()
    }

    private fun getTopFragment(fm: FragmentManager): Fragment? {
        val  fragments = fm.fragments
        val  size = fragments.size
        // Treats the last fragment in the manager's list as the top one; an empty manager yields
        // null, so the first fragment shown hides nothing.
        return if (size > 0) fragments[size - 1] else null
    }

    private fun createPresenter(type: Int) {
        // Type 6 selects SchedulePresenter; every other type, including the default 0 when the
        // extra is missing, selects PhilipsScheduleTask.
        val isClassic = 6 == type
        presenter = if (isClassic) SchedulePresenter(deviceId, this) else
            PhilipsScheduleTask(deviceId, this)
    }

    private fun showAddFragment() {
        val  fragment: PhilipsScheduleEditFragment = PhilipsScheduleEditFragment()
        // A new edit fragment is created for each add; the field keeps the latest one so it can be
        // found again after recreation.
        addFragment = fragment
        fragment.setAppliance(deviceId, deviceType)
        showFragment(fragment, "Add", true)
    }

    private fun showEditFragment(scheduleGroup: ScheduleGroup) {
        val  fragment = PhilipsScheduleEditFragment()
        editFragment = fragment
        fragment.setAppliance(deviceId, deviceType)
        fragment.setSchedule(scheduleGroup)
        showFragment(fragment, "Edit", true)
    }

    private fun showSchedulesFragment() {
        // The list fragment is created once and reused, and added without a back-stack entry so
        // Back never removes it.
        if (schedulesFragment == null) {
            schedulesFragment = ScheduleListFragment()
        }
        val  fragment = schedulesFragment!!
        fragment.setSchedules(scheduleGroups)
        showFragment(fragment, "Schedules", false)
    }

    override fun onScheduleEdit(scheduleGroup: ScheduleGroup) {
        showEditFragment(scheduleGroup)
    }

    override val groupId: String
        get() = presenter!!.getDeviceName()

    override fun addSchedule(scheduleGroup: ScheduleGroup) {
        showLoadingDialog()
        presenter!!.onDeviceAdded(scheduleGroup)
        // Pops the edit fragment right away without waiting for the presenter; the loading dialog
        // stays until the list reloads or the status fails.
        onBackPressed()
    }

    /**
     * Compares the candidate with each loaded schedule except the one with the same id. For
     * example, editing schedule A in a list of A and B checks only B, so A is not flagged against
     * its own old copy. With no list loaded yet, nothing counts as a duplicate.
     */
    override fun isDuplicate(scheduleGroup: ScheduleGroup): Boolean {
        if (this.scheduleGroups == null) return false

        for (temp: ScheduleGroup in this.scheduleGroups!!) {
            if (TextUtils.equals(temp.id, scheduleGroup.id)) continue
            if (temp.isSameSchedule(scheduleGroup)) {
                return true
            }
        }
        return false
    }

    override fun onResult(success: Boolean, message: String?) {
        // Reloads the list whatever the outcome; the success flag and message are not shown to the
        // user.
        presenter?.refresh()
    }

    override fun onAddSchedule() {
        showAddFragment()
    }

    override fun updateSchedule(scheduleGroup: ScheduleGroup) {
        showLoadingDialog()
        presenter!!.onDeviceUpdated(scheduleGroup)
        onBackPressed()
    }

    override fun deleteSchedule(scheduleGroup: ScheduleGroup) {
        showLoadingDialog()
        // Unlike add and update, no fragment is popped here, because the caller stays on screen
        // while the delete runs.
        presenter!!.onDeviceRemoved(scheduleGroup)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so it takes effect before the layout is
        // built.
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)

        toolbar = findViewById(R.id.toolbar_id)
        toolbar.setTitle(R.string.Philips_ScheduledPower)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)

        val intent = getIntent()
        deviceId = intent.getStringExtra("deviceId")
        deviceType = intent.getIntExtra("type", 0)

        val fm = supportFragmentManager
        // After recreation the fragment manager has already restored the fragments, so the
        // existing list fragment is found by tag instead of creating a second one.
        schedulesFragment = if (savedInstanceState != null)
            fm.findFragmentByTag("Schedules") as? ScheduleListFragment else null
        if (schedulesFragment == null) {
            showSchedulesFragment()
        } else {
            editFragment = fm.findFragmentByTag("Edit") as? PhilipsScheduleEditFragment
            addFragment = fm.findFragmentByTag("Add") as? PhilipsScheduleEditFragment
            // Restored add and edit fragments are given the device id and type again, because they
            // come back through the fragment manager rather than through showAddFragment or
            // showEditFragment.
            editFragment?.setAppliance(deviceId, deviceType)
            addFragment?.setAppliance(deviceId, deviceType)
        }
        createPresenter(deviceType)
        // The first load always runs, also after recreation, and the loading dialog waits for
        // onListLoaded to dismiss it.
        presenter!!.refresh()
        showLoadingDialog()
        AppEvents.noOp(tag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches this activity from the presenter so later callbacks do not reach the destroyed
        // activity.
        presenter!!.clearListener()
        presenter = null
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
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

    /**
     * On success both the stored list used by isDuplicate and the list fragment are updated; on
     * failure the old list is kept and a toast shows the message or a generic network error.
     */
    override fun onListLoaded(
        scheduleGroups: ArrayList<ScheduleGroup>?,
        success: Boolean,
        message: String?
    ) {
        if (success) {
            this.scheduleGroups = scheduleGroups
            schedulesFragment?.setSchedules(scheduleGroups)
        } else {
            if (message == null) {
                ToastHelper.show(R.string.network_obtain_data_fail)
            } else {
                ToastHelper.showMessage(message)
            }
        }

        dismissLoadingDialog()
    }

    override fun onStatus(success: Boolean, message: String?) {
        // On success the loading dialog stays open; the refresh's onListLoaded dismisses it.
        if (success) {
            presenter?.refresh()
        } else {
            if (message == null) {
                ToastHelper.show(R.string.network_obtain_data_fail)
            } else {
                ToastHelper.showMessage(message)
            }
            dismissLoadingDialog()
        }
    }

    companion object {
        fun start(context: Context, deviceId: String?, type: Int) {
            // The intent is built from the application context but started from the caller's
            // context; the extras are the keys onCreate reads back.
            val  intent = Intent(context.applicationContext, PhilipsScheduleActivity::class.java)
            intent.putExtra("deviceId", deviceId)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
