package consent

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.db.Preferences
import com.galrilor.airindex.App
import com.galrilor.airindex.R

/**
 * Asks once for the user's agreement to this version's data terms. Agreeing records the answer, so
 * MainPresenter.shouldShowUpdate stops asking; the callback gets the answer.
 */
class ConsentChecker(private val activity: Activity) {

    fun check(callback: (Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.Consent_Title)
            .setMessage(R.string.Consent_Message)
            .setCancelable(false)
            .setPositiveButton(R.string.Consent_Agree) { _, _ ->
                Preferences.getInstance().setUpdateStatus("Y")
                App.getInstance().setDataAgreed(true)
                callback(true)
            }
            .setNegativeButton(R.string.Consent_Decline) { _, _ -> callback(false) }
            .show()
    }
}
