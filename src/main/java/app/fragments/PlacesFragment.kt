/*
 * Shows a vertical list of places near a selected place, fetched in the background through the API
 * client, and lets the user search places by name from an options-menu search view when the host
 * allows it. The host Context must implement PlaceInteractionListener, which supplies the loading
 * dialog, the title, the search filter and click handling. Nearby places are loaded once the view
 * exists and are kept in places, while search results go into a separate list; one adapter shows
 * either list by swapping its items. Each async task clears its own field and updates the views in
 * onPostExecute, and onDestroy cancels both tasks before dropping view references.
 */
package app.fragments

import app.adapter.PlaceAdapter3
import app.adapter.SimpleRecyclerAdapter
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.BravoTiaApiClient
import app.api.PlacesResponse2
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import app.util2.ViewUtils

class PlacesFragment : Fragment(), SimpleRecyclerAdapter.OnItemClickListener {

    /**
     * Contract the attaching Context must fulfil; onAttach throws a RuntimeException if it does
     * not.
     */
    interface PlaceInteractionListener {
        fun isPlaceSaved(place: PlaceBean?): Boolean
        fun isPlaceSelectable(place: PlaceBean?): Boolean
        fun getParseCallback(): PlacesResponse2.PlaceFilter?
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun setTitle(title: String?)
        fun onPlaceClicked(position: Int, clicked: PlaceBean, parent: PlaceBean?, searching: Boolean)
    }

    private var rootView: View? = null

    private var recyclerView: RecyclerView? = null
    private var hintView: TextView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: PlaceAdapter3? = null

    /**
     * Nearby places from the last successful load, with the selected place at index 0 when the
     * host reports it saved; shown again when the search text is cleared.
     */
    private var places: ArrayList<PlaceBean>? = null
    /**
     * Results of the latest search, cleared and refilled rather than reallocated on each search.
     */
    private var searchResults: ArrayList<PlaceBean>? = null

    private var selectedPlace: PlaceBean? = null
    private var resultCallback: PlacesResponse2.PlaceFilter? = null
    private var listener: PlaceInteractionListener? = null
    private var repository: BravoTiaApiClient? = null

    private var searchView: SearchView? = null
    private var menu: Menu? = null
    /**
     * True while a submitted query is in effect; passed to onPlaceClicked and used to re-expand
     * the search view when the menu is rebuilt.
     */
    private var searchActive = false
    private var searchListener: SearchListener? = null
    private var searchTask: PlaceSearchTask? = null
    private var loadTask: PlaceLoadTask? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is PlaceInteractionListener) throw RuntimeException(" must implement OnPlaceInteraction")
        listener = context
        repository = BravoTiaApiClient.getInstance(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val bundle = arguments
        if (bundle != null) {
            // Reads the key that newInstance writes.
            selectedPlace = bundle.getParcelable<PlaceBean>("object")
            selectedPlace!!.displayMode = 2
        }

        // The search menu and the result filter are only set up when the host says the place is
        // selectable; the filter is later passed to searchPlaces.
        if (listener!!.isPlaceSelectable(selectedPlace)) {
            resultCallback = listener!!.getParseCallback()
            setHasOptionsMenu(true)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated hierarchy is cached, so a later onCreateView call returns the same views
        // and list until onDestroy clears rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_places_layout, container, false)
            hintView = rootView!!.findViewById(R.id.places_hintView_id)
            recyclerView = rootView!!.findViewById(R.id.places_recyclerView_id)
            recyclerView!!.setHasFixedSize(true)

            layoutManager = LinearLayoutManager(null, RecyclerView.VERTICAL, false)
            recyclerView!!.layoutManager = layoutManager
        }
        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_search, menu)

        // The search item is taken as the first item of menu_search.
        val itemSearch = menu.getItem(0)
        searchView = MenuItemCompat.getActionView(itemSearch) as SearchView
        // The listener outlives menu rebuilds, so when searchActive is true the view is expanded
        // and refilled with the stored query without submitting it again.
        if (searchListener == null) searchListener = SearchListener()

        if (searchActive) {
            searchView!!.setIconified(false)
            searchView!!.setQuery(searchListener!!.getQuery(), false)
        }
        searchView!!.setOnQueryTextListener(searchListener)
        searchView!!.setOnCloseListener(searchListener)
        this.menu = menu
    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) listener!!.setTitle(selectedPlace?.name)
    }

    override fun onStart() {
        super.onStart()
        listener!!.setTitle(selectedPlace?.name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 按需加载， 如果位置始终为空，则请求位置
        if (ViewUtils.isEmpty(places)) {
            // The dialog is dismissed in PlaceLoadTask.onPostExecute.
            listener!!.showLoadingDialog()
            startLoadNearby(selectedPlace?.placeId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Running tasks are cancelled before the views are dropped, so their onPostExecute does
        // not run afterwards.
        cancelLoadTask()
        cancelSearchTask()
        if (recyclerView != null) {
            // Unhooking the adapter and layout manager lets the cached views be released along
            // with the references below.
            layoutManager!!.removeAllViews()
            recyclerView!!.adapter = null
            recyclerView!!.layoutManager = null
        }
        if (adapter != null) adapter!!.clear()

        places = null
        adapter = null
        rootView = null
        recyclerView = null
        layoutManager = null
        selectedPlace = null
    }

    override fun onDestroyOptionsMenu() {
        if (searchView != null) {
            searchView!!.setOnQueryTextListener(null)
            searchView!!.setOnCloseListener(null)
            searchView = null
        }
        if (menu == null) return
        menu!!.clear()
        menu = null
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * 开始加载站点列表
     * @param placeId: 站点相应的名字ID
     */
    private fun startLoadNearby(placeId: String?) {
        // Only one load runs at a time; any earlier one is cancelled and dropped first.
        cancelLoadTask()
        loadTask = PlaceLoadTask(placeId)
        loadTask!!.execute()
    }

    /**
     * 开始搜索该站点列表
     * @param searchText : 需要搜索的名字
     */
    private fun startSearch(searchText: String) {
        cancelSearchTask()
        searchTask = PlaceSearchTask(searchText)
        searchTask!!.execute()
    }

    /**
     * Replaces the list with a message: the recycler is hidden and the hint shown; showRecycler
     * does the reverse.
     */
    private fun setHintText(@StringRes resId: Int) {
        hintView!!.setText(resId)
        ViewUtils.setVisibility(recyclerView, View.GONE)
        ViewUtils.setVisibility(hintView, View.VISIBLE)
    }

    /**
     * The first call creates the adapter and registers this fragment for clicks; later calls only
     * swap the backing list, so places and searchResults share one adapter.
     */
    private fun updateAdapter(foundItems: ArrayList<PlaceBean>) {
        if (adapter == null) {
            adapter = PlaceAdapter3(foundItems, requireContext())
            adapter!!.setOnItemClickListener(this)
            recyclerView!!.adapter = adapter
        } else adapter!!.setItems(foundItems)
    }

    private fun showRecycler() {
        ViewUtils.setVisibility(recyclerView, View.VISIBLE)
        ViewUtils.setVisibility(hintView, View.GONE)
    }

    private fun cancelLoadTask() {
        // Tasks that are absent, already cancelled or finished are left alone, but the field is
        // reset to null in every case.
        if (loadTask == null || loadTask!!.isCancelled || loadTask!!.status == AsyncTask.Status.FINISHED) {
        } else loadTask!!.cancel(true)
        loadTask = null
    }

    private fun cancelSearchTask() {
        if (searchTask == null || searchTask!!.isCancelled || searchTask!!.status == AsyncTask.Status.FINISHED) {
        } else searchTask!!.cancel(true)
        searchTask = null
    }

    override fun onItemClick(v: View, position: Int) {
        val item = adapter!!.getItem(position) ?: return
        // The current selected place goes along as the parent of the clicked item.
        listener!!.onPlaceClicked(position, item, selectedPlace, searchActive)
    }


    private inner class PlaceLoadTask(private val placeId: String?) : AsyncTask<Void?, Void?, PlacesResponse2>() {
        override fun doInBackground(vararg params: Void?): PlacesResponse2? {
            // Runs on a worker thread using the client obtained in onAttach.
            return repository!!.fetchPlaces(placeId)
        }

        override fun onPostExecute(parser: PlacesResponse2) {
            // Cleared first so a later cancelLoadTask treats the load as finished.
            loadTask = null
            listener!!.dismissLoadingDialog()
            if (parser.isSuccess) {
                if (places == null) places = ArrayList()
                else places!!.clear()
                if (!ViewUtils.isEmpty(parser.places)) places!!.addAll(parser.places)
                // For example, a fetch returning [A, B] with the selected place saved gives
                // [selected, A, B].
                if (listener!!.isPlaceSaved(selectedPlace)) places!!.add(0, selectedPlace!!)
                updateAdapter(places!!)
                showRecycler()
            } else setHintText(R.string.network_obtain_data_fail)
            // The parser is reset only after its places were copied into the fragment's own list.
            parser.reset()
        }

    }


    private inner class PlaceSearchTask(private val searchText: String) : AsyncTask<Void?, Void?, PlacesResponse2>() {
        override fun doInBackground(vararg params: Void?): PlacesResponse2? {
            return repository!!.searchPlaces(searchText, resultCallback)
        }

        override fun onPostExecute(parser: PlacesResponse2) {
            searchTask = null
            listener!!.dismissLoadingDialog()
            if (parser.isSuccess) {
                if (searchResults == null) searchResults = ArrayList()
                else searchResults!!.clear()
                // With no results the hint is shown, yet the adapter still receives the cleared
                // list so old results are not left behind it.
                if (ViewUtils.isEmpty(parser.places)) setHintText(R.string.modify_places_no_results)
                else {
                    showRecycler()
                    searchResults!!.addAll(parser.places)
                }
                updateAdapter(searchResults!!)
            } else setHintText(R.string.network_obtain_data_fail)
            parser.reset()
        }

    }


    /**
     * One object serves as both query and close listener and remembers the submitted query for
     * menu rebuilds.
     */
    private inner class SearchListener : SearchView.OnQueryTextListener, SearchView.OnCloseListener {
        private var query: String? = null
        override fun onQueryTextSubmit(submittedQuery: String): Boolean {
            if (TextUtils.isEmpty(query) && TextUtils.equals(query, submittedQuery)) return false
            // State and query are recorded before the search starts, so a menu rebuild can restore
            // them.
            searchActive = true
            query = submittedQuery
            startSearch(submittedQuery)
            return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
            // Clearing the text ends the search: any pending search is cancelled and the nearby
            // list comes back, loaded again if it is empty. Other text changes return false, so
            // searching happens only on submit.
            if (TextUtils.isEmpty(newText)) {
                searchActive = false
                query = null
                cancelSearchTask()
                showRecycler()
                if (ViewUtils.isEmpty(places)) startLoadNearby(selectedPlace?.placeId)
                else updateAdapter(places!!)
                return true
            }
            return false
        }

        /**
         * Resets search state but returns false so the SearchView still runs its default close
         * handling.
         */
        override fun onClose(): Boolean {
            searchActive = false
            query = null
            return false
        }

        fun getQuery(): String? {
            return query
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(place: PlaceBean?): PlacesFragment {
            val fragment = PlacesFragment()
            if (place != null) {
                val copied = place.copy()
                val bundle = Bundle()
                bundle.putParcelable("object", copied)
                fragment.arguments = bundle
            }
            return fragment
        }
    }
}
