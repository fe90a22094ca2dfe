package app.adapter

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.PlaceBean
import com.galrilor.airindex.widget.recycler.SlideRecyclerView

/**
 * Saved places in edit mode (FIPlacesEditActivity). A row slides open to its delete button, and a
 * touch on its handle starts a drag; both go through the SlideRecyclerView it is attached to.
 */
class PlaceAdapter(context: Context, list: ArrayList<PlaceBean>?)
    : SimpleRecyclerAdapter<PlaceBean, PlaceAdapter.ViewHolder>(list, context) {
    private var slideRecycler: SlideRecyclerView? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ViewUtils.inflate(context, parent, R.layout.place_edit_item_layout))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameView.text = getItem(position)?.name
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        slideRecycler = recyclerView as SlideRecyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        slideRecycler = null
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.placeEditItem_name_id)

        init {
            itemView.findViewById<View>(R.id.placeEditItem_handle_id).setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) slideRecycler?.startItemDrag(this)
                false
            }
        }
    }
}
