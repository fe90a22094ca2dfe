package decoration

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the same space (in pixels, set with setSpacing) around every row of a RecyclerView.
 */
class SpacingDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val spacing = Rect()

    fun setSpacing(left: Int, top: Int, right: Int, bottom: Int) {
        spacing.set(left, top, right, bottom)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacing)
    }
}
