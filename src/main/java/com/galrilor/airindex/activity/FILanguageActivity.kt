/*
 * Lets the user pick an app language from a list read out of the bundled languages.json asset. A
 * background thread parses the asset into LanguageBean entries, then hands control back to the UI
 * thread to build the list and check the entry matching the app's current locale. Tapping a row
 * only records the choice. The done menu item compares the choice with the current language and,
 * if they differ, asks whether to quit now or later. Either answer saves the locale tag in
 * Preferences and returns RESULT_OK with the language name and a quitNow flag, but only "quit now"
 * applies the locale to the App at once.
 */
package com.galrilor.airindex.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import ads.AppEvents
import app.adapter.LanguageAdapter
import app.db.Preferences
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.LanguageBean
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray

class FILanguageActivity : DABasicActivity(), AdapterView.OnItemClickListener {

    private val TAG = "LanguageActivity"

    private var listView: ListView? = null
    private var adapter: LanguageAdapter? = null
    /**
     * The loader thread fills this list before setupList gives it to the adapter, so its order is
     * the row order; onDestroy nulls it.
     */
    private var languages: ArrayList<LanguageBean>? = ArrayList()
    /**
     * Built from the app locale in setupList; confirmChange compares the chosen entry against it
     * using LanguageBean equality.
     */
    private var currentLanguage: LanguageBean? = null
    /**
     * Starts equal to currentLanguage and is replaced on each row tap; both stay null until
     * setupList runs, so pressing done before the list loads just leaves.
     */
    private var selectedLanguage: LanguageBean? = null
    private var toolbar: Toolbar? = null

    companion object Launcher {
        /**
         * The caller reads the "name" and "quitNow" extras from the RESULT_OK intent that
         * onConfirmClick sets.
         */
        fun startForResult(act: Activity, requestCode: Int) {
            val intent = Intent(act.applicationContext, FILanguageActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the window is created with it.
        applyAnimBottomTheme(themeMode)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)

        toolbar = findViewById(R.id.toolbar_id)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        setTitle(R.string.settings_language_title)

        listView = findViewById(R.id.language_list_id)
        // The list stays empty until the loader thread finishes and posts setupList.
        LanguageLoader().start()

        AppEvents.noOp(TAG)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_done, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when(id) {
            // No return here, so this falls through to super; no result is set, so the caller sees
            // a cancelled result.
            android.R.id.home -> finish()
            R.id.menu_done_id -> {
                confirmChange()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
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
        // The adapter and click listener are detached before the fields are nulled, so the list
        // view no longer holds the activity or its data.
        listView!!.adapter = null
        listView!!.onItemClickListener = null
        adapter?.clear()

        languages = null
        adapter = null
        listView = null
    }

    // 针对 listView 的 item点击, 暂存需要切换的目标语言
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions line up with the languages list, because the adapter was built from it.
        selectedLanguage = adapter!!.getItem(position)
    }

    // 完成选择语言, 点击 右上角完成按钮进行语言切换
    private fun confirmChange() {
        // 没有变就点击确定，直接退出
        if (selectedLanguage == currentLanguage) {
            // Leaves without calling setResult, so nothing is saved and the caller gets a
            // cancelled result.
            onBackPressed()
            return
        }

        // 语言发生改变
        val listener = DialogInterface.OnClickListener { dialog, which ->  onConfirmClick(dialog, which) }
        val dialog = AlertDialog.Builder(this)
                .setMessage(R.string.settings_reboot_content)
                .setPositiveButton(R.string.settings_quit_now, listener)
                .setNegativeButton(R.string.Common_Later, listener)
                .create()
        // Only the two buttons can close the dialog by touch; both buttons route to
        // onConfirmClick.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    // 对话框按钮点击: 保存所选语言, 立即退出时切换应用语言
    private fun onConfirmClick(dialogInterface: DialogInterface, which: Int) {
        val preferences = Preferences.getInstance()
        // Saved for both buttons, so choosing "Later" still stores the new tag and the changed
        // flag.
        preferences.languageTag = selectedLanguage!!.getLocaleTag()
        preferences.isLanguageChanged = true

        val intent = Intent()
        intent.putExtra("name", selectedLanguage!!.langName)

        if (DialogInterface.BUTTON_NEGATIVE == which) {
            intent.putExtra("quitNow", false)
        }
        if (DialogInterface.BUTTON_POSITIVE == which) {
            intent.putExtra("quitNow", true)
            // Only the positive button switches the App locale immediately; the negative path only
            // stores the preference.
            App.getInstance().setLocale(selectedLanguage!!.langCode,
                    selectedLanguage!!.countryCode)
        }
        setResult(Activity.RESULT_OK, intent)

        dialogInterface.dismiss()

        finish()
    }

    // 文件读取线程，完成后显示到 ListView上
    private inner class LanguageLoader : Thread() {
        override fun run() {
            var inputStream: InputStream? = null
            var bis: BufferedInputStream? = null
            var out: ByteArrayOutputStream? = null
            try {
                inputStream = assets.open("languages.json")
                bis = BufferedInputStream(inputStream)
                out = ByteArrayOutputStream()
                // Copies in 64 KiB chunks until read returns -1 at the end of the asset.
                val buffer = ByteArray(65536)
                while (true) {
                    val nRead = bis.read(buffer)
                    if (nRead == -1) {
                        break
                    }
                    out.write(buffer, 0, nRead)
                }
                out.flush()
                val data = out.toByteArray()
                // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
                val json = String(data)
                val array = JSONArray(json)
                val count = array.length()
                // An empty array (count 0) gives an empty range and adds nothing.
                for (i in 0..count - 1) {
                    val objJson = array.getJSONObject(i)
                    val language = LanguageBean(objJson)
                    languages!!.add(language)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    out?.close()
                    bis?.close()
                    inputStream!!.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Runs after success or failure; the work is posted to the UI thread because views may
            // only be changed there.
            this@FILanguageActivity.runOnUiThread { this@FILanguageActivity.setupList() }
        }
    }

    // 加载 Language 文件结束, UI线程中进行显示
    private fun setupList() {
        // init current language
        val locale = App.getInstance().appLocale
        val langCode = locale!!.language
        val countryCode = locale.country
        // Built with a null name from the locale's language and country codes, then matched
        // against the parsed entries below.
        currentLanguage = LanguageBean(null, langCode, countryCode)
        selectedLanguage = currentLanguage

        // init list view
        adapter = LanguageAdapter(this, languages!!)

        listView!!.adapter = adapter
        listView!!.setOnItemClickListener(this)

        // checked current item
        for (i in languages!!.indices) {
            if (languages!![i] == currentLanguage) {
                listView!!.setItemChecked(i, true)
                break
            }
        }
    }
}
