/*
 * Loads lists of places for a picker, keyed by parent id, and caches each result in memory. A
 * parent whose cached list is non-empty is shown without a network call. Only one background load
 * runs at a time; a new request cancels the previous one. The top-level list (null parent) merges
 * locally saved places with cloud results, each section preceded by a header entry. release()
 * cancels any load and drops every reference.
 */
package app.ads

import android.content.Context
import android.os.AsyncTask
import app.api.BravoTiaApiClient
import app.api.PlacesResponse2
import app.db.AirDatabase
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean

class PlacePickerPresenter(
    private var context: Context?,
    private var listener: PlacesView?
) {
    interface PlacesView {
        fun showPlaces(status: Boolean, places: ArrayList<PlaceBean>?)
        fun dismissLoadingDialog()
    }

    private val globalKey = "global"
    private var loadTask: PlacesLoadTask? = null
    /**
     * An empty cached list counts as missing, so that parent is fetched again.
     */
    private var placesCache: HashMap<String, ArrayList<PlaceBean>?>? = HashMap()
    private var database: AirDatabase? = AirDatabase.getInstance(context)
    private var httpClient: BravoTiaApiClient? = BravoTiaApiClient.getInstance(context)
    fun loadPlaces(parentId: String?) {
        // A null parent is cached under globalKey, but startLoad still receives null, which
        // selects the merged-list branch in onPostExecute.
        var key = if (parentId == null)
            globalKey
        else
            parentId
        var places = placesCache!![key]
        if (ViewUtils.isEmpty(places)) {
            startLoad(parentId)
        } else {
            listener!!.showPlaces(true, places)
        }
    }

    private fun startLoad(parentId: String?) {
        cancelLoadTask()
        loadTask = PlacesLoadTask(parentId)
        loadTask!!.execute()
    }

    private fun cancelLoadTask() {
        val task = loadTask
        if (task != null && !task.isCancelled && task.status != AsyncTask.Status.FINISHED) {
            task.cancel(true)
        }
        loadTask = null
    }

    private inner class PlacesLoadTask(private var parentId: String?) :
            AsyncTask<Void, Void, PlacesResponse2>() {
        override fun doInBackground(vararg params: Void): PlacesResponse2 = httpClient!!.fetchPlaces(parentId)

        override fun onPostExecute(parser: PlacesResponse2) {
            // Cleared first so a later cancelLoadTask doesn't touch a finished task.
            loadTask = null
            listener!!.dismissLoadingDialog()
            val status = parser.isSuccess
            var showingList: ArrayList<PlaceBean>? = null
            if (status) {
                if (parentId == null) {
                    // 缓存的添加地点列表
                    var cachedList: ArrayList<PlaceBean> = ArrayList()
                    var addedList = loadAddedPlaces()
                    if (!ViewUtils.isEmpty(addedList)) {
                        cachedList.add(createPlaceForResource(R.string.Dashboard_SavedPlaces))
                        cachedList.addAll(addedList)
                    }
                    // 搜索的云端地点列表
                    if (!ViewUtils.isEmpty(parser.places)) {
                        cachedList.add(createPlaceForResource(R.string.ComparePlace_Section_Cloud))
                        cachedList.addAll(parser.places)
                    }
                    placesCache!![globalKey] = cachedList
                    showingList = cachedList

                } else {
                    showingList = parser.places
                    // parentId is known to be non-null in this branch.
                    placesCache!![parentId!!] = parser.places
                }
            }

            listener!!.showPlaces(status, showingList)
            parentId = null
        }
    }

    private fun loadAddedPlaces(): ArrayList<PlaceBean> {
        return database!!.places
    }

    private fun createPlaceForResource(resId: Int): PlaceBean {
        val addTitle = PlaceBean()
        addTitle.name = context!!.getString(resId)
        addTitle.displayMode = 1
        return addTitle
    }

    fun release() {
        onReleaseHook()
        cancelLoadTask()
        // The cache is emptied before its reference is dropped, and loadPlaces throws after
        // release.
        placesCache!!.clear()
        listener = null
        context = null
        placesCache = null
        database = null
        httpClient = null
    }

    // 扩展 释放资源
    private fun onReleaseHook() {
    }

}
