package app.text.spans

import android.graphics.Paint
import android.text.style.LineHeightSpan
import androidx.compose.ui.text.android.InternalPlatformTextApi
import kotlin.math.ceil

/**
 * A [LineHeightSpan] that sets the line height to [lineHeight] pixels,
 * scaling the descent by the same ratio as the whole font height.
 */
@InternalPlatformTextApi
class LineHeightCorrectionSpan(
    private val lineHeight: Int,
) : LineHeightSpan {

    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        v: Int,
        fontMetricsInt: Paint.FontMetricsInt,
    ) {
        val currentFontHeight = fontMetricsInt.descent - fontMetricsInt.ascent

        // Zero or negative height gives no usable ratio, so the metrics are left as they are.
        if (currentFontHeight <= 0) {
            return
        }

        val ratio = lineHeight * 1.0f / currentFontHeight

        // With ascent -16, descent 4 and lineHeight 30, the ratio is 1.5. Descent becomes 6 and
        // ascent -24. Ascent is derived from descent, so the total is exactly lineHeight despite
        // ceil.
        fontMetricsInt.descent = ceil(fontMetricsInt.descent.toDouble() * ratio).toInt()
        fontMetricsInt.ascent = fontMetricsInt.descent - lineHeight
    }
}
