package diagnostics

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.File
import java.util.Date

/**
 * The diagnostic log that ContactDevActivity turns on and off, clears and sends. It lives in the
 * app's files while diagnostics are on; packageLog copies it, with what the system log holds for
 * this process when the device lets the app read it, into one file of the cache for mailing.
 */
class DiagnosticsManager private constructor(context: Context) {
    private val logFile = File(context.filesDir, "diagnostics.log")
    private val cacheDir = context.cacheDir

    var isEnabled: Boolean
        get() = logFile.exists()
        set(enabled) {
            if (enabled) logFile.appendText("Diagnostics on since ${Date()}\n") else logFile.delete()
        }

    fun clearLogs() {
        logFile.delete()
    }

    /** Runs off the main thread; the callback gets the file on the main thread, null when there is no log. */
    fun packageLog(callback: (File?) -> Unit, fileName: String) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val result = if (!logFile.exists()) null else try {
                File(cacheDir, fileName).also { out ->
                    logFile.copyTo(out, true)
                    out.appendBytes(systemLog())
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            main.post { callback(result) }
        }.start()
    }

    private fun systemLog(): ByteArray = try {
        Runtime.getRuntime().exec(arrayOf("logcat", "-d", "--pid=" + Process.myPid())).inputStream.use { it.readBytes() }
    } catch (e: Exception) {
        ByteArray(0) // no system log to read here
    }

    companion object {
        /** The manager holds no state of its own beyond the files, so each call may make one. */
        @JvmStatic
        fun getInstance(context: Context) = DiagnosticsManager(context.applicationContext)
    }
}
