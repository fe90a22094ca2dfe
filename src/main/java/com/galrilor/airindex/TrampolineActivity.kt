/*
 * Forwards a URL extra to the web screen, directly when the main activity is alive and otherwise
 * via MainActivity. It always finishes without showing anything.
 */
package com.galrilor.airindex

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galrilor.airindex.activity.FIWebActivity

class TrampolineActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = intent.extras
        val url = extras?.getString("URL")

        if (!url.isNullOrEmpty()) {
            if (App.getInstance().isMainActivityAlive()) {
                FIWebActivity.start(applicationContext, url, null)
            } else {
                MainActivity.startWithUrl(applicationContext, url)
            }
        }

        finish()
    }
}
