/*
 * Applies a fixed font-feature-settings string to the paint for both measuring and drawing,
 * replacing any earlier setting.
 */
package app.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.compose.ui.text.android.InternalPlatformTextApi

@InternalPlatformTextApi
class FontFeatureSpan(
    private val fontFeatureSettings: String,
) : MetricAffectingSpan() {

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = fontFeatureSettings
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.fontFeatureSettings = fontFeatureSettings
    }
}
