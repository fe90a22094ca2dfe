/*
 * Opens a developer test screen that logs, before the activity is created, the locale of four
 * resource sources (application, application context, base context and the activity itself) so
 * they can be compared in logcat. A button on the layout adds padding to a schedule table view
 * when tapped.
 */
package com.galrilor.airindex.aatest

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.galrilor.airindex.R
import com.galrilor.airindex.widget.ScheduleTableView
import java.util.Locale

class DevFunctionActivity : AppCompatActivity(), View.OnClickListener {
    private var scheduleTable: ScheduleTableView?=null

    override  fun onClick(v: View) {
        when {
            v.id == R.id.dev_function_reading -> {
                // Padding values are raw pixels, 36 on each side. The `!!` relies on `onCreate`
                // having already looked up the table.
                scheduleTable!!.setPaddingRelative(36,36,36,36)
            }
        }
    }
    override fun onResume() {
        super.onResume()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before `super.onCreate`, so the locales logged are those in place before the
        // activity finishes its own setup.
        logConfiguration()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.a_dev_funcation_layout)
        scheduleTable =findViewById(R.id.dev_function_schedule_table)
        findViewById<View>(R.id.dev_function_reading).setOnClickListener(this)
    }

    private fun getLocale(resources: Resources):Locale {
        val config = resources.configuration
        // From API 24 (N) a configuration holds a list of locales, and the first entry is the
        // primary one. Older versions expose only the single `locale` field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.locales[0]
        } else {
            config.locale
        }
    }

    private fun logConfiguration(){
        val appres = this.application.resources
        val ctxRes = this.applicationContext.resources
        val baseRes = this.baseContext.resources
        val appres_locale = getLocale(appres)
        val ctxRes_locale = getLocale(ctxRes)
        val baseRes_locale = getLocale(baseRes)
        val aa_res_locale = getLocale(resources)
        // The four locale lines follow the order noted beside each one, so a mismatch between the
        // application and the activity shows up as differing lines.
        val log = StringBuffer(getString(R.string.light_smoke))
            .append("\n-----------------------------\n")
            .append("$appres_locale\n") //application
            .append("$ctxRes_locale\n") //application context
            .append("$baseRes_locale\n") //base
            .append("$aa_res_locale\n") //activity
        Log.d(localClassName,"Configuration - $log")
    }

    companion object

}
