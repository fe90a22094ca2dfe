/*
 * Base activity for Compose screens that forces the app locale into both the base context and any
 * configuration override, and lets subclasses choose a theme by number. attachBaseContext wraps
 * the locale context in a themed wrapper that reapplies the locale on overrides. onDestroy stops
 * and releases composeHost when one is set.
 */
package com.galrilor.airindex.activity

import androidx.appcompat.view.ContextThemeWrapper as ThemedContextWrapper
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.annotation.AttrRes
import androidx.annotation.StyleRes
import app.util2.ViewUtils
import com.galrilor.airindex.App
import com.galrilor.airindex.R
import compose.ComposeHost

open class BasicComposeActivity: ComponentActivity() {

    private var composeHost: ComposeHost? = null

    // Applies the app locale to the configuration override
    override fun applyOverrideConfiguration(overrideConfiguration: Configuration?) {
        // A null override is passed on unchanged.
        overrideConfiguration?.setLocale(App.instance.appLocale)

        super.applyOverrideConfiguration(overrideConfiguration)
    }

    // Attaches a context that carries the app locale
    override fun attachBaseContext(base: Context) {
        val localeContext = ViewUtils.createLocaleContext(base, App.instance.appLocale)

        // Wrapping the locale context keeps the locale when the framework later applies an
        // override to this wrapper.
        val hostWrapper = LocaleThemeContextWrapper(localeContext, R.style.Theme_AppCompat_Empty)
        super.attachBaseContext(hostWrapper)
    }

    /**
     * Subclasses can override this to pick a number other than the app-wide theme mode.
     */
    protected open fun getThemeStyle(): Int{
        return App.instance.themeMode
    }

    /**
     * 4 and 3 both map to the dark theme, 2 to the default, 1 to light, and any other number to
     * auto. setTheme only affects views inflated after it is called.
     */
    protected fun applyThemeStyle(styleId: Int){
        if(4 == styleId){
            setTheme(R.style.AppTheme_Dark_NoActionBar)

        } else if (3 == styleId){
            setTheme(R.style.AppTheme_Dark_NoActionBar)

        }else if (2 == styleId){
            setTheme(R.style.AppTheme_NoActionBar)

        }else if (1 == styleId){
            setTheme(R.style.AppTheme_Light_NoActionBar)

        }else{
            setTheme(R.style.AppTheme_Auto_NoActionBar)
        }
    }

    override fun onDestroy() {
        composeHost?.let { host ->
            host.stop()
            host.release()
        }

        super.onDestroy()
    }

    protected fun resolveThemeColor(@AttrRes attrRes: Int): Int{
        val typedValue = obtainStyledAttributes(intArrayOf(attrRes))
        // An attribute that does not resolve to a color yields transparent. The array is recycled
        // before the color is returned.
        val resultColor = typedValue.getColor(0, Color.TRANSPARENT)
        typedValue.recycle()
        return resultColor
    }

    // Themed context whose configuration overrides keep the app locale
    class LocaleThemeContextWrapper(base: Context, @StyleRes themeRes: Int): ThemedContextWrapper(base, themeRes){
        override fun applyOverrideConfiguration(
            overrideConfiguration: Configuration?
        ) {
            overrideConfiguration?.setLocale(App.instance.appLocale)
            super.applyOverrideConfiguration(overrideConfiguration)
        }
    }
}
