/*
 * Shifts the baseline by shiftRatio times the font ascent. The shift is applied in both draw and
 * measure, so layout matches rendering.
 */
package app.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.compose.ui.text.android.InternalPlatformTextApi
import kotlin.math.ceil

@InternalPlatformTextApi
open class BaselineShiftSpan(
    private val shiftRatio: Float,
) : MetricAffectingSpan() {

    override fun updateDrawState(textPaint: TextPaint) {
        // Ascent is negative, so a positive ratio raises the text. For example, ascent -21 with
        // ratio 0.5 gives ceil(-10.5), which is -10.
        val effectiveAscent = textPaint.ascent() * shiftRatio
        textPaint.baselineShift += ceil(effectiveAscent).toInt()
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        val effectiveAscent = textPaint.ascent() * shiftRatio
        textPaint.baselineShift += ceil(effectiveAscent).toInt()
    }
}
