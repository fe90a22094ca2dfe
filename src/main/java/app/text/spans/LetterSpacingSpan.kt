/*
 * Sets the paint's letter spacing, in ems, for both measurement and drawing, replacing any spacing
 * from outer spans.
 */
package app.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.compose.ui.text.android.InternalPlatformTextApi

@InternalPlatformTextApi
class LetterSpacingSpan(
    private val letterSpacing: Float,
) : MetricAffectingSpan() {
    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.letterSpacing = letterSpacing
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        textPaint.letterSpacing = letterSpacing
    }
}
