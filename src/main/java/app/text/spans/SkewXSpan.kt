/*
 * Adds skew to the paint's existing horizontal skew, so nested spans accumulate. Measurement and
 * drawing get the same skew.
 */
package app.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.compose.ui.text.android.InternalPlatformTextApi

@InternalPlatformTextApi
open class SkewXSpan(private val skew: Float) : MetricAffectingSpan() {

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.textSkewX = textPaint.textSkewX + skew
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.textSkewX = textPaint.textSkewX + skew
    }
}
