/*
 * Shows a full-screen air-quality map inside a toolbar-topped container. The map centre and zoom
 * come from Intent extras set by the two companion starters, and are handed to a single
 * `AqiMapFragment` that is swapped into the container during `onCreate`. The up arrow behaves like
 * back, and pause and resume are reported to `AppEvents`.
 */
package com.galrilor.airindex.activity

import ads.AppEvents
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.fragments.AqiMapFragment
import com.galrilor.airindex.R

class AQIMapActivity : DABasicActivity() {
    private var toolbar: Toolbar? = null
    private var mapFragment: AqiMapFragment? = null
    /** 默认地图中心 */
    private var lat = 0.0
    private var lon = 0.0
    /** 缩放级别 */
    private var level = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before `super.onCreate` and `setContentView`, so the theme is in place before
        // the layout is inflated.
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        //修改UI
        setContentView(R.layout.activity_fragment_container)
        toolbar = findViewById(R.id.toolbar_id)
        lat = intent.getDoubleExtra("lat", 0.0)
        lon = intent.getDoubleExtra("lon", 0.0)
        // Defaults to zoom 11. `startFromFragment` never puts a "level" extra, so maps opened that
        // way always start at 11.
        level = intent.getFloatExtra("level", 11f)
        //顶部标题
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // Non-null only because `setSupportActionBar` was called with the toolbar just above.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setTitle(R.string.Map_Title)
        //显示地图视图
        showMapFragment()
    }

    //显示全屏版
    private fun showMapFragment() {
        mapFragment = AqiMapFragment.newFullScreenInstance(lat, lon, level)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_id, mapFragment!!, SAV_MAP)
                .commit() //提交任务
        // Runs the committed transaction immediately rather than later on the main loop, so the
        // map fragment is attached by the time `onCreate` returns.
        supportFragmentManager.executePendingTransactions() //开始装载fragment
        AppEvents.noOp(SAV_MAP)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the reference so the destroyed activity no longer points at the fragment.
        mapFragment = null
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        if (itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        AppEvents.reportPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppEvents.reportResume(this)
    }

    companion object {
        /**
         * Uses the fragment's context for the Intent and starts through the fragment. No zoom is
         * passed, so the default of 11 applies.
         */
        fun startFromFragment(fragment: Fragment, lat: Double, lon: Double) {
            val intent = Intent(fragment.context, AQIMapActivity::class.java)
            intent.putExtra("lat", lat)
            intent.putExtra("lon", lon)
            fragment.startActivity(intent)
        }

        /** 从 context 启动 全屏的 activity */
        fun startFromContext(ctx: Context, lat: Double, lon: Double, level: Float) {
            val intent = Intent(ctx, AQIMapActivity::class.java)
            intent.putExtra("lat", lat)
            intent.putExtra("lon", lon)
            intent.putExtra("level", level)
            ctx.startActivity(intent)
        }

        /**
         * Tag given to the replaced fragment, which also lets it be found again by tag.
         */
        private const val SAV_MAP = "AQIMap"
    }
}
