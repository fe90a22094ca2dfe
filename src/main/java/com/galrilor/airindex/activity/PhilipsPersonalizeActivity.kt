/*
 * Walks the user through a three-step survey for one appliance: reading choices, a date choice and
 * a room choice. It then submits the answers through the cloud session and either returns them to
 * the caller or shows a ready page. onCreate resolves the appliance from the intent, creates an
 * empty PersonalizeBean and shows the reading page. For a BaseAppliance it also asks the server
 * for earlier answers to preselect. The Next menu item drives onNextClicked, which copies the top
 * page's choice into the shared bean and pushes the next page. fragmentStack mirrors the shown
 * pages so that back and Next know which page is current.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import ads.AppEvents
import app.cloud.CloudSession
import app.fragments.MultipleChoiceFragment
import app.fragments.PairFinishFragment
import app.fragments.PersonalizeChoiceFragment
import app.philips.control.ControlContract
import appliance.BaseAppliance
import com.galrilor.airindex.R
import com.galrilor.airindex.philips.PhilipsServiceManager
import com.galrilor.airindex.widget.ToastHelper
import io.bravotia.philips.model.PersonalizeBean
import java.util.Stack

class PhilipsPersonalizeActivity : BasicActivity(), PairFinishFragment.FinishCallback {
    private var toolbar: Toolbar? = null

    private var personalizeBean: PersonalizeBean? = null
    private var airInterface: ControlContract? = null
    private var philipsService: CloudSession? = null

    private var readingFragment: MultipleChoiceFragment? = null
    private var dateFragment: PersonalizeChoiceFragment? = null
    private var roomFragment: PersonalizeChoiceFragment? = null
    private var readyFragment: PairFinishFragment? = null

    /**
     * The top of this stack is the visible page. showFragment pushes onto it and onBackPressed
     * pops it alongside the fragment manager's own back stack. onDestroy sets it to null.
     */
    private var fragmentStack: Stack<Fragment>? = Stack()
    /**
     * Assigned in onCreateOptionsMenu and null before the menu exists.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * True only when started by startForSettings. In that case a successful submit shows the ready
     * page instead of finishing with a result.
     */
    private var fromSettings = false

    /**
     * On success the server bean replaces the local one and the reading page is updated. The date
     * and room pages later read their preselection from this same bean. A null bean keeps the
     * local one, and a failure only shows the message.
     */
    private fun fetchPersonalizeBean() {
        philipsService!!.getSurvey(airInterface!!.getApplianceId(), object : CloudSession.Callback2<PersonalizeBean> {
            override fun onFailure(msg: String) {
                ToastHelper.show(msg)
            }

            override fun onSuccess(bean: PersonalizeBean?) {
                bean?.run {
                    personalizeBean = this
                    readingFragment?.setSelectedIndices(personalizeBean!!.readingIndices)
                }
            }
        })
    }

    override fun onPairAnother() {

    }

    /**
     * From settings the ready page is pushed. Otherwise the bean is returned in the result under
     * "object" and the screen closes.
     */
    private fun finishOrReady() {
        if (fromSettings) {
            showReadyPage()
        } else {
            val intent = Intent().apply {
                putExtra("object", personalizeBean)
            }
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * A step advances only when the top page holds a valid choice: at least one reading index, or
     * a date or room index above -1. The index is written into the bean even when it is invalid.
     * Reaching the room page retitles Next as Done. Submitting hides Next, and it reappears only
     * if the request fails.
     */
    private fun onNextClicked() {
        val topFragment = fragmentStack!!.peek()
        if (topFragment === readingFragment) {
            // 阅读页的下一步
            personalizeBean!!.readingIndices = readingFragment!!.getSelectedIndices()
            if (personalizeBean!!.readingIndices != null && personalizeBean!!.readingIndices!!.size > 0) {
                personalizeBean!!.readingLabels = readingFragment!!.getCheckedLabels()
                showDatePage()
            }
        } else if (topFragment === dateFragment) {
            // 时间页的下一步
            personalizeBean!!.dateIndex = dateFragment!!.getSelectedIndex()
            if (personalizeBean!!.dateIndex > -1) {
                personalizeBean!!.dateText = dateFragment!!.getSelectedText()
                nextMenuItem!!.setTitle(R.string.Text_Done)
                showRoomPage()
            }
        } else if (topFragment === roomFragment) {
            // 房间页的提交
            personalizeBean!!.roomIndex  = roomFragment!!.getSelectedIndex()
            if (personalizeBean!!.roomIndex > -1) {
                nextMenuItem!!.isVisible = false
                personalizeBean!!.roomText = roomFragment!!.getSelectedText()
                submitPersonalize()
            }
        }
    }

    private fun showFragment(fragment: Fragment, name: String, addToBackStack: Boolean) {
        // Showing the page that is already on top does nothing, so a repeated call cannot push it
        // twice.
        if (!fragmentStack!!.isEmpty() && fragmentStack!!.peek() == fragment) return

        val transaction = supportFragmentManager.beginTransaction()
        // Earlier pages are hidden rather than removed, so they keep their state when back returns
        // to them.
        if (!fragmentStack!!.isEmpty()) {
            transaction.hide(fragmentStack!!.peek())
        }
        transaction.add(R.id.fragment_container_id, fragment, name)
        fragmentStack!!.push(fragment)
        // The reading page is added without a back stack entry. Back from it therefore falls
        // through to closing the activity.
        if (addToBackStack) {
            // open-fragment transition
            transaction.setTransition(4097)
            transaction.addToBackStack(name)
        }

        // The ready page may follow a submit that answers after the screen has stopped.
        transaction.commitAllowingStateLoss()
    }

    /**
     * The fragment is reused across calls. The bean's reading indices, empty or preloaded, are set
     * on it before it is shown.
     */
    private fun showReadingPage() {
        if (readingFragment == null) {
            readingFragment = MultipleChoiceFragment.create()
        }

        readingFragment!!.setTextIds(R.string.Philips_PersonalizePreface, R.string.Philips_PersonalizeTitle1, R.string.Philips_PersonalizeSubtitle1, R.string.Philips_PersonalizeChoices1)
        readingFragment!!.setSelectedIndices(personalizeBean!!.readingIndices)

        showFragment(readingFragment!!, "Reading", false)
    }

    /**
     * This page goes on the back stack, but onBackPressed finishes the activity while it is on
     * top, so back never returns to the room page.
     */
    private fun showReadyPage() {
        if (readyFragment == null) {
            readyFragment = PairFinishFragment()
        }

        readyFragment!!.setPersonalization(personalizeBean)
        readyFragment!!.setDevice(airInterface, null, false)
        showFragment(readyFragment!!, "Ready", true)
    }

    /**
     * The bean's stored date index is applied so that returning to this step shows the last
     * choice.
     */
    private fun showDatePage() {
        if (dateFragment == null) {
            dateFragment = PersonalizeChoiceFragment.newInstance()
        }

        dateFragment!!.setArguments(R.string.Philips_PersonalizeTitle2, R.string.Philips_PersonalizeSubtitle2, R.string.Philips_PersonalizeChoices2)
        dateFragment!!.setSelectedIndex(personalizeBean!!.dateIndex)
        showFragment(dateFragment!!, "Date", true)
    }

    /**
     * The bean's stored room index is applied so that returning to this step shows the last
     * choice.
     */
    private fun showRoomPage() {
        if (roomFragment == null) {
            roomFragment = PersonalizeChoiceFragment.newInstance()
        }

        roomFragment!!.setArguments(R.string.Philips_PersonalizeTitle3, R.string.Philips_PersonalizeSubtitle3, R.string.Philips_PersonalizeChoices3)
        roomFragment!!.setSelectedIndex(personalizeBean!!.roomIndex)
        showFragment(roomFragment!!, "Room", true)
    }

    /**
     * The appliance receives the answers before the server call. The request carries the appliance
     * id, PHRODUCTTAG and the text from toRemark.
     */
    private fun submitPersonalize() {
        airInterface!!.applyPersonalization(personalizeBean)
        val deviceId = airInterface!!.getApplianceId()
        val remark = personalizeBean!!.toRemark()
        philipsService!!.submitSurvey(deviceId, PHRODUCTTAG, remark, object : CloudSession.Callback2<Void?> {
            override fun onSuccess(v: Void?) {
                // A success that arrives after the activity is destroyed is ignored, so no result
                // is set and no fragment is shown.
                if (isDestroyed) return
                finishOrReady()
            }

            override fun onFailure(msg: String) {
                ToastHelper.show(msg)
                nextMenuItem?.isVisible = true
            }
        })
    }

    /**
     * Keeps fragmentStack in step with the fragment manager by popping the top before super pops
     * the fragment back stack. Leaving the room page restores the Next title that the date step
     * changed to Done. On the ready page, back closes the screen outright.
     */
    override fun onBackPressed() {

        if (!fragmentStack!!.isEmpty()) {
            val topFragment = fragmentStack!!.peek()
            if (topFragment === roomFragment) {
                nextMenuItem!!.setTitle(R.string.Common_Next)
            } else if (topFragment === readyFragment) {
                finish()
                return
            }

            fragmentStack!!.pop()
        }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_fragment_container_gray)
        toolbar = findViewById(R.id.toolbar_id) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar!!.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }

        setTitle(R.string.Philips_PersonalizeSettings)

        // A missing "Setting" extra reads as false.
        intent.run {
            fromSettings = getBooleanExtra("Setting", false)
            val airType = getIntExtra("type", 0)
            val airId = getStringExtra("deviceId")
            val manager = PhilipsServiceManager.getInstance()
            // An appliance is looked up by deviceId only when the type is 6. For any other type
            // airInterface stays null.
            if (6 == airType) {
                airInterface = manager.getApplianceManager(applicationContext).getDevice(airId) as ControlContract
            }
        }

        // The bean must exist before showReadingPage runs, because that method reads its reading
        // indices.
        personalizeBean  = PersonalizeBean()
        philipsService = CloudSession.getInstance()
        showReadingPage()
        if (airInterface is BaseAppliance) {
            fetchPersonalizeBean()
        }
    }

    /**
     * nextMenuItem exists only after this runs. The title and visibility changes in onNextClicked
     * and onBackPressed depend on it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_next, menu)
        nextMenuItem = menu.findItem(R.id.menu_next_id)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        fragmentStack!!.clear()
        fragmentStack = null
        toolbar = null
    }

    /**
     * Toolbar home goes through onBackPressed, so it steps back one page just as system back does.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_next_id -> {
                onNextClicked()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Page tracking is paired: onResume starts the page named by tag, and this ends it.
     */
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

    private val tag = "PhilipsPersonalize"

    private val PHRODUCTTAG = "mars_v1"

    /**
     * startForResult returns the bean to the caller's onActivityResult. startForSettings sets
     * "Setting" instead, so the flow ends on the ready page.
     */
    companion object PersonalizeLauncher {
        fun startForResult(act: Activity, deviceId: String?, type: Int, requestCode: Int) {
            Intent(act.applicationContext, PhilipsPersonalizeActivity::class.java).run {
                putExtra("deviceId", deviceId)
                putExtra("type", type)
                act.startActivityForResult(this, requestCode)
            }
        }

        fun startForSettings(act: Activity, deviceId: String?, type: Int) {
            Intent(act.applicationContext, PhilipsPersonalizeActivity::class.java).run {
                putExtra("deviceId", deviceId)
                putExtra("type", type)
                putExtra("Setting", true)
                act.startActivity(this)
            }
        }
    }
}
