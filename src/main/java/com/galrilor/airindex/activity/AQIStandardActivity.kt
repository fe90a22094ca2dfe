/*
 * Lets the user pick an air-quality index standard from a list and saves the choice when the
 * "done" menu item is tapped. The list comes from the app-wide `brandMap`. If that map is empty,
 * an `AsyncTask` fetches it, then either stores it in `App` or falls back to six built-in
 * standards, and repopulates the list. Row taps only record the chosen key. Done writes it to
 * `App`, to the index config and to the save-account service, and broadcasts a display intent, but
 * only when it differs from the key the screen opened with.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import ads.AppEvents
import app.adapter.StandardAdapter
import app.api.BravoTiaApiClient
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.FIService
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.AirLevelPalette
import com.galrilor.airindex.bean.StandardConfig

class AQIStandardActivity : DABasicActivity(), AdapterView.OnItemClickListener {
    private var toolbar: Toolbar? = null
    private var listView: ListView? = null
    private var adapter: StandardAdapter? = null
    private var httpClient: BravoTiaApiClient? = null
    /**
     * Stays null until it is filled from the app map or the fallback list. Once set,
     * `populateList` reuses it and never rereads the app map.
     */
    private var standards: ArrayList<AirLevelPalette>? = null
    /**
     * Key in effect when the screen opened. It is used both to pre-check a row and to decide
     * whether done has anything to save.
     */
    private var originalStandard //保存以前的标准
        : String? = null
    private var selectedStandard //保存修改后的标准
        : String? = null
    private var app: App? = null
    private val TAG = "AQIStandardActivity"
    private var loadTask: StandardLoadTask? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        //设置ui
        setContentView(R.layout.activity_aqi_standard)
        toolbar =
            findViewById(R.id.standard_toolbar_id)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        setTitle(R.string.setting_aqi_standard)
        listView =
            findViewById(R.id.aqiStandard_list_id)
        listView!!.onItemClickListener = this
        //获取数据
        app = App.instance
        originalStandard = app!!.selectedId
        selectedStandard = originalStandard
        populateList()
        AppEvents.noOp(TAG)
    }

    //显示列表
    private fun populateList() {
        if (standards == null) {
            val brandMap = App.instance.brandMap
            // An empty or missing map starts a background fetch and returns. The list is then
            // drawn later, from `onPostExecute`.
            if (ViewUtils.isEmpty(brandMap)) {
                startLoading()
                return
            }
            // Rows appear in the map's own iteration order of values.
            standards = ArrayList(brandMap!!.values)
        }
        if (adapter == null) {
            adapter = StandardAdapter(this,
                standards)
            listView!!.adapter = adapter
        } else {
            adapter!!.setItems(standards)
        }
        //设置选中
        var i = 0
        val size = standards!!.size
        while (i < size) {
            if (TextUtils.equals(standards!![i].jsonKey, originalStandard)) {
                listView!!.setItemChecked(i, true)
                break
            }
            i++
        }
    }

    private fun startLoading() {
        showLoadingDialog()
        httpClient = BravoTiaApiClient.getInstance(applicationContext)
        loadTask = StandardLoadTask()
        loadTask!!.execute()
    }

    /**
     * Cancels only a task that is neither cancelled nor finished, and clears the reference only in
     * that case.
     */
    private fun cancelLoadTask() {
        if (loadTask != null) {
            if (!loadTask!!.isCancelled) {
                if (loadTask!!.status != AsyncTask.Status.FINISHED) {
                    loadTask!!.cancel(true)
                    loadTask = null
                }
            }
        }
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        listView!!.onItemClickListener = null
        listView!!.emptyView = null
        listView!!.adapter = null
        adapter?.clear()
        adapter = null
        listView = null
        app = null
        httpClient = null
        // Done after the view teardown. A cancelled `AsyncTask` gets `onCancelled` instead of
        // `onPostExecute`, so `populateList` is not run on the cleared list view.
        cancelLoadTask()
    }

    public override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // Only remembers the key. Nothing is persisted until done is chosen, and leaving by the
        // home arrow discards it.
        selectedStandard = adapter!!.getItem(position).jsonKey
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_done_id -> saveSelectedStandard()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(TAG)
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(TAG)
        AppEvents.reportResume(this)
    }

    /**
     * If the original and selected keys are both "aqi_us", the screen just finishes, with no save
     * and no broadcast.
     */
    private fun saveSelectedStandard() {
        val isTheSame = TextUtils.equals(selectedStandard,
            originalStandard)
        if (isTheSame) {
            finish()
            return
        }
        app!!.setSelectedId(selectedStandard)
        // Runs after `App` is updated. If the app has no index config, only the in-memory id
        // changes.
        saveStandardToSettings(selectedStandard)
        sendBroadcast(Intent("com.galrilor.airindex.DISPLAY"))
        finish()
    }

    private fun saveStandardToSettings(standard: String?) {
        val config = app!!.indexConfig ?: return
        try {
            config.key = standard
            FIService.startSaveAccountService(app)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The fetch runs on a background thread. The list and dialog are then updated on the main
     * thread in `onPostExecute`.
     */
    private inner class StandardLoadTask : AsyncTask<Void?, Void?, StandardConfig>() {
        override fun doInBackground(vararg params: Void?): StandardConfig {
            return httpClient!!.fetchStandards()
        }

        override fun onPostExecute(parser: StandardConfig) {
            dismissLoadingDialog()
            // On success the result goes into `App`. Because `standards` is still null,
            // `populateList` then builds the rows from that map.
            if (parser.isSuccess) {
                app!!.brandMap = parser.standards
            } else { //服务异常，使用本地默认列表
                // The fallback fills `standards` directly with six fixed keys and labels, so
                // `populateList` skips the app map, which stays unchanged.
                standards = ArrayList()
                standards!!.add(AirLevelPalette("aqi_us",
                    getString(R.string.standard_aqi_us)))
                standards!!.add(AirLevelPalette("aqi_cn",
                    getString(R.string.standard_aqi_cn)))
                standards!!.add(AirLevelPalette("daqi_uk", getString(R.string.standard_daqi_uk)))
                standards!!.add(AirLevelPalette("naqi_in",
                    getString(R.string.standard_naqi_in)))
                standards!!.add(AirLevelPalette("aqi_nl",
                    getString(R.string.standard_aqi_nl)))
                standards!!.add(AirLevelPalette("caqi_eu", getString(R.string.standard_caqi_eu)))
            }
            populateList()
            // Cleared so that `cancelLoadTask` has nothing to cancel once the task is done.
            loadTask = null
        }
    }

    companion object {
        fun start(act: Activity) {
            // The Intent is built from the application context, while `startActivity` is still
            // called on the calling activity.
            act.startActivity(Intent(act.applicationContext,
                AQIStandardActivity::class.java))
        }
    }
}
