package app.text.wordbreak

import androidx.compose.ui.text.android.InternalPlatformTextApi
import java.util.Locale

@InternalPlatformTextApi
class WordBreakHelper(locale: Locale, text: CharSequence) {

    private val wordIterator = WordIterator(
        text = text,
        start = 0,
        end = text.length,
        locale = locale,
    )

    /**
     * Returns the next word break boundary from offset, or offset if there is none.
     */
    fun nextBoundary(offset: Int): Int {
        val end = wordIterator.nextBoundary(offset)
        // The raw boundary only chooses the branch; the returned value is computed again from
        // offset, not from end.
        return if (wordIterator.isAfterSeparator(end)) {
            wordIterator.separatorEnd(offset)
        } else {
            wordIterator.nextWordEnd(offset)
        }.ifNotTextEnd(offset)
    }

    /**
     * Returns the previous word break boundary from offset, or offset if there is none.
     */
    fun previousBoundary(offset: Int): Int {
        val start = wordIterator.previousBoundary(offset)
        // Same scheme backwards: the boundary before offset picks separator start or word start,
        // both measured from offset.
        return if (wordIterator.isOnSeparator(start)) {
            wordIterator.separatorStart(offset)
        } else {
            wordIterator.previousWordStart(offset)
        }.ifNotTextEnd(offset)
    }

    // -1 means no boundary was found; fall back to the offset itself.
    private fun Int.ifNotTextEnd(
        offset: Int,
    ): Int = if (this != -1) this else offset
}
