package com.galrilor.airindex.widget

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.db.Preferences

/**
 * Shows short messages as android.widget.Toast on the application context, from any thread. The
 * names the callers use (Toaster, toaster, ImageStyle, showError, toastShort, ...) all show the
 * same toast.
 */
class ToastHelper {

    object Toaster {
        @JvmStatic
        fun show(resId: Int) = ToastHelper.show(resId)

        @JvmStatic
        fun show(text: CharSequence?, duration: Int) = ToastHelper.show(text, duration)

        @JvmStatic
        fun showText(text: CharSequence?, duration: Int) = ToastHelper.show(text, duration)

        @JvmStatic
        fun showTextRes(resId: Int) = ToastHelper.show(resId)
    }

    companion object {
        @JvmField
        val toaster = Toaster

        @JvmField
        val ImageStyle = Toaster

        private var current: Toast? = null

        @JvmStatic
        fun getToaster() = Toaster

        @JvmStatic
        @JvmOverloads
        fun show(text: CharSequence?, duration: Int = Toast.LENGTH_SHORT) {
            val context = Preferences.getInstance().context
            val post = Runnable { current = Toast.makeText(context, text, duration).also { it.show() } }
            if (Looper.myLooper() == Looper.getMainLooper()) post.run() else Handler(Looper.getMainLooper()).post(post)
        }

        @JvmStatic
        @JvmOverloads
        fun show(resId: Int, duration: Int = Toast.LENGTH_SHORT) = show(Preferences.getInstance().context.getText(resId), duration)

        /** Hides the toast last shown. */
        @JvmStatic
        fun cancel() {
            current?.cancel()
        }

        @JvmStatic
        fun showMessage(resId: Int) = show(resId)

        @JvmStatic
        fun showMessage(text: CharSequence?) = show(text)

        @JvmStatic
        fun showError(resId: Int) = show(resId)

        @JvmStatic
        fun showRes(resId: Int) = show(resId)

        @JvmStatic
        fun toastShort(resId: Int) = show(resId)

        @JvmStatic
        fun toastError(resId: Int) = show(resId)

        @JvmStatic
        fun toast(text: CharSequence?, duration: Int) = show(text, duration)

        @JvmStatic
        fun showText(text: CharSequence?, duration: Int) = show(text, duration)

        @JvmStatic
        fun showWithDuration(text: CharSequence?, duration: Int) = show(text, duration)
    }
}
