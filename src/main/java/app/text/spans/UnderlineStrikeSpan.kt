/*
 * Sets the underline and strike-through flags outright, so false clears them. It changes only
 * drawing and never affects measurement.
 */
package app.text.spans

import android.text.TextPaint
import android.text.style.CharacterStyle
import androidx.compose.ui.text.android.InternalPlatformTextApi

@InternalPlatformTextApi
class UnderlineStrikeSpan(
    private val underline: Boolean,
    private val strikeThrough: Boolean,
) : CharacterStyle() {

    override fun updateDrawState(textPaint: TextPaint) {
        textPaint.isUnderlineText = underline
        textPaint.isStrikeThruText = strikeThrough
    }
}
