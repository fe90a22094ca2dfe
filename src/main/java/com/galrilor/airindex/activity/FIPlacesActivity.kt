/*
 * Drives a multi-level place picker in which each level is a PlacesFragment swapped into one
 * container. A Stack mirrors the fragment back stack so the code knows which level is shown and
 * where the root is. Clicking a station, or a place with displayMode 2, saves it to AirDatabase,
 * unwinds to the root and finishes. Other places open a child level. The result goes out either as
 * a PLACES_CHANGED broadcast or as a RESULT_OK intent carrying the place id, depending on how the
 * activity was started. The activity also answers the fragment's queries about which places count
 * as saved or selectable.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import ads.AppEvents
import app.api.PlacesResponse2
import app.db.AirDatabase
import app.fragments.PlacesFragment
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import java.util.Stack

class FIPlacesActivity : DABasicActivity(), PlacesFragment.PlaceInteractionListener {

    private val TAG = "PlacesActivity"

    private var database : AirDatabase? = null

    private var rootFragment : PlacesFragment? = null

    /**
     * The top is the fragment on screen and the root sits at the bottom; showFragment pushes and
     * onBackPressed pops, keeping it in step with the fragment manager.
     */
    private var backStack : Stack<PlacesFragment>? = Stack()

    /**
     * True only when launched through start() with broadcast set; startForResult leaves it false,
     * so the result-intent path is used.
     */
    private var broadcastMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        applyNoActionBarTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment_container)

        val toolbar = findViewById<Toolbar>(R.id.toolbar_id)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        if (savedInstanceState == null) {
            showRoot()
        } else {
            // Restored levels are unwound to the restored root, which the mirror then tracks.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            // The safe cast yields null when the container holds no PlacesFragment, and a fresh
            // root is then built.
            rootFragment = supportFragmentManager.findFragmentById(R.id.fragment_container_id) as? PlacesFragment
            if (rootFragment != null) backStack!!.push(rootFragment) else showRoot()
        }
        database = AirDatabase.getInstance(applicationContext)
        broadcastMode = intent.getBooleanExtra("broadcast", false)

        AppEvents.noOp(TAG)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when(item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportPageStart(TAG)
        AppEvents.reportResume(this)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPageEnd(TAG)
        AppEvents.reportPause(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        backStack!!.clear()
        backStack = null
        rootFragment = null
    }

    override fun setTitle(title: String?) {
        super<DABasicActivity>.setTitle(title)
    }

    override fun onBackPressed() {
        if (!backStack!!.isEmpty()) {
            // The mirror is popped before super so both stacks move together; at the root, super
            // finds no fragment back-stack entry and finishes the activity.
            backStack!!.pop()
        }
        super.onBackPressed()
    }

    /**
     * Continent and country rows report unsaved; every other type, including a null type, reports
     * saved.
     */
    override fun isPlaceSaved(place: PlaceBean?): Boolean = when {
        place == null   -> false
        "continent" == place.type   -> false
        "country" == place.type     -> false
        else    -> true
    }

    /**
     * Only a null place is reported as selectable.
     */
    override fun isPlaceSelectable(place: PlaceBean?) = place == null

    override fun getParseCallback(): PlacesResponse2.PlaceFilter? = null

    override fun onPlaceClicked(position: Int, item: PlaceBean, parentPlace: PlaceBean?, searching: Boolean) {
        // A station, or any place with displayMode 2, ends the selection; anything else opens a
        // deeper level.
        if (2 == item.displayMode || item.isStation) {
            finishWithPlace(item)
            return
        }

        // The parent link is set before the child fragment is created from the item.
        item.setParentPlace(parentPlace)
        val nextFragment = PlacesFragment.newInstance(item)
        this.showFragment(nextFragment, true)
    }

    // 显示多级列表中的根节点
    private fun showRoot() {
        rootFragment = PlacesFragment.newInstance(null)
        this.showFragment(rootFragment, false)
    }

    // 从当前列表节点切换到下一节点， 注意有回到上一级的对应 返回按钮 的处理
    private fun showFragment(nextFragment: PlacesFragment?, addToBackStack: Boolean) {
        // 已经到底部最后一级列表
        if (null == nextFragment)
            return

        // 对比当前页面和下一页面没有变化则直接返回
        val curFragment = if (backStack!!.isEmpty()) null else backStack!!.peek()
        // Showing the same instance again is skipped, so nothing is added twice.
        if (curFragment === nextFragment)
            return

        // 去掉当前页面, 显示新的页面,
        val manager = supportFragmentManager
        val transaction = manager.beginTransaction()
        // The identity-hash tag names both the fragment and its back-stack entry.
        val tag = "" + nextFragment.hashCode()

        if (null != curFragment)
            // The current level is removed rather than replaced; popping the back-stack entry
            // reverses this and re-adds it.
            transaction.remove(curFragment)
        transaction.add(R.id.fragment_container_id, nextFragment, tag)
        // The root is shown without a back-stack entry, so back at the root finishes the activity
        // instead of emptying the container.
        if (addToBackStack) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            transaction.addToBackStack(tag)
        }
        transaction.commit()
        backStack!!.push(nextFragment)
    }

    /**
     * POI updated or added
     */
    private fun finishWithPlace(place: PlaceBean) {
        database!!.upsertPlace(place)
        // 回退到根节点
        while (backStack!!.peek() !== rootFragment) {
            onBackPressed()
        }
        // 选择了POI, 发送广播给监听的界面进行更新
        if (broadcastMode) {
            sendBroadcast(Intent("com.galrilor.airindex.PLACES_CHANGED"))
        } else {
            val intent = Intent()
            // The caller finds the chosen place under the "id" extra.
            intent.putExtra("id", place.placeId)
            setResult(Activity.RESULT_OK, intent)
        }
        finish()
    }

    companion object Launcher {
        @JvmStatic
        fun start(act: Activity, broadcast : Boolean)  {
            val intent = Intent(act, FIPlacesActivity::class.java)
            intent.putExtra("broadcast", broadcast)
            act.startActivity(intent)
        }

        @JvmStatic
        fun startForResult(act: Activity, requestCode: Int) {
            val intent = Intent(act, FIPlacesActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }
    }
}
