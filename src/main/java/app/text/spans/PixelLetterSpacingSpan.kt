/*
 * Converts a pixel spacing into the em-based letterSpacing that TextPaint expects, using the
 * paint's current size. The same conversion runs for drawing and for measuring.
 */
package app.text.spans

import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import androidx.annotation.Px
import androidx.compose.ui.text.android.InternalPlatformTextApi

/**
 * A span that allows specifying letter spacing in pixels.
 *
 * @param pixelSpacing Letter spacing in pixel
 */
@InternalPlatformTextApi
class PixelLetterSpacingSpan(
    @Px private val pixelSpacing: Float,
) : MetricAffectingSpan() {

    private fun applyPixelSpacing(
        paint: TextPaint,
    ) {
        // With 4px spacing, textSize 16 and scaleX 1, the result is 0.25 em. A zero size leaves
        // the existing spacing as it is, which avoids dividing by zero.
        val pixelTextSize = paint.textSize * paint.textScaleX
        if (pixelTextSize != 0f) {
            paint.letterSpacing = pixelSpacing / pixelTextSize
        }
    }

    override fun updateDrawState(textPaint: TextPaint) {
        applyPixelSpacing(textPaint)
    }

    override fun updateMeasureState(textPaint: TextPaint) {
        applyPixelSpacing(textPaint)
    }
}
