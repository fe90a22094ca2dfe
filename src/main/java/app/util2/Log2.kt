/*
 * Logging facade with verbose, debug, info, notice, warning and error entry points, two of which
 * accept a Throwable. Callers still build their message strings before each call.
 */
package app.util2

// All logging calls are no-ops.
object Log2 {
    @JvmStatic
    fun logVerbose(tag: String, msg: String) {
    }

    @JvmStatic
    fun logDebug(tag: String, msg: String) {
    }

    @JvmStatic
    fun logErrorWithThrowable(tag: String, msg: String, e: Throwable?) {
    }

    @JvmStatic
    fun logInfo(tag: String, msg: String) {
    }

    @JvmStatic
    fun logNotice(tag: String, msg: String) {
    }

    @JvmStatic
    fun logWarning(tag: String, msg: String) {
    }

    @JvmStatic
    fun logWarningWithThrowable(tag: String, msg: String, e: Throwable?) {
    }
}
