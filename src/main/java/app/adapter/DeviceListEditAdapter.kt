/*
 * Binds DeviceBean rows for an editable device list whose rows can be dragged to reorder and
 * shifted sideways to reveal a delete button. The two icons and two listeners are built once in
 * init and shared by every row. Each row's holder is stored as the tag of its trash and drag
 * views, so the shared listeners can find the row that was touched. The adapter must be attached
 * to a SlideRecyclerView, which is kept while attached so that drags can start on it. After
 * clear(), rows bound later get no icons or listeners.
 */
package app.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.cloud.ApplianceManager
import app.util2.ViewUtils
import appliance2.DeviceManager
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.DeviceBean
import com.galrilor.airindex.widget.recycler.SlideRecyclerView
import java.util.ArrayList

internal class DeviceListEditAdapter(context: Context, list:ArrayList<DeviceBean>?)
    : SimpleRecyclerAdapter<DeviceBean, DeviceListEditAdapter.MViewHolder>(list, context) {

    private var slideRecycler:SlideRecyclerView? = null
    private var deleteIcon:Drawable? = null
    private var reorderIcon:Drawable? = null
    private var touchListener:View.OnTouchListener? = null
    private var clickListener:View.OnClickListener? = null

    init {
        val res = context.resources
        val theme = context.theme
        this.deleteIcon = VectorDrawableCompat.create(res, R.drawable.table_delete, theme)
        this.reorderIcon = VectorDrawableCompat.create(res, R.drawable.table_reorder, theme)
        touchListener = View.OnTouchListener { view, event -> onItemTouch(view, event) }
        clickListener = View.OnClickListener { view -> hideSwipedItem(view) }
    }

    private fun hideSwipedItem(view: View) {
        when (view.id) {
            R.id.deviceListItem_trash_id -> {
                // Shift the row left by the width of the delete button
                val viewHolder = view.tag as MViewHolder
                // For a delete button 120 px wide, the offset is -120, so the content and the
                // button both move left by 120 px.
                val offset = -viewHolder.deleteButton.width.toFloat()
                viewHolder.contentView.translationX = offset
                viewHolder.deleteButton.translationX = offset
            }
        }
    }

    private fun onItemTouch(view:View, event:MotionEvent) : Boolean{
        val action = event.actionMasked
        if(action == MotionEvent.ACTION_DOWN){
            // The cast works only because onBindViewHolder tags the drag handle with its holder; a
            // handle that is touched after recycling has a null tag and would fail here.
            slideRecycler?.startItemDrag(view.tag as RecyclerView.ViewHolder)
        }
        // Returning false leaves the touch unconsumed, so it still reaches other handlers.
        return false
    }

    /**
     * Falls back to the stored bean name when there is no DeviceManager instance or it has no
     * device with this id.
     */
    private fun resolveAirApplianceName(bean:DeviceBean) : String{
        val aManager = DeviceManager.getInstance() ?: return bean.name
        val device = aManager.getDeviceById(bean.deviceId) ?: return bean.name
        return device.name
    }

    /**
     * Same fallback as above, but the lookup goes through ApplianceManager and only uses an
     * instance that already exists.
     */
    private fun resolveDeviceName(bean:DeviceBean) : String{
        val aManager = ApplianceManager.getExistingInstance() ?: return bean.name
        val device = aManager.getDevice(bean.deviceId) ?: return bean.name
        return device.name
    }

    private fun resolveDisplayName(bean:DeviceBean) : String{
        // The isPhilipsOrAirVibe flag decides which manager is asked for the live name.
        return if(bean.isPhilipsOrAirVibe()) resolveAirApplianceName(bean) else resolveDeviceName(bean)
    }

    /**
     * Nulls the shared icons and listeners, so holders bound after this get empty images and no
     * click or touch handling.
     */
    override fun clear() {
        super.clear()
        touchListener = null
        clickListener = null
        deleteIcon = null
        reorderIcon = null
    }

    override fun onBindViewHolder(viewHolder: MViewHolder, position: Int) {
        val bean = getItem(position)!!
        val name = bean.name
        // Only beans whose brandKey is exactly "philips" get a live name lookup; every other brand
        // shows its stored name.
        val displayName = if("philips" == bean.brandKey) resolveDisplayName(bean) else name
        viewHolder.nameView.text = displayName
        viewHolder.brandView.text = bean.displayBrandModel

        viewHolder.dragHandle.setImageDrawable(reorderIcon)
        viewHolder.trashView.setImageDrawable(deleteIcon)
        viewHolder.trashView.setOnClickListener(clickListener)
        viewHolder.dragHandle.setOnTouchListener(touchListener)
        // The tags let the shared listeners map a clicked or touched view back to its holder.
        viewHolder.trashView.tag = viewHolder
        viewHolder.dragHandle.tag = viewHolder
        // A reused holder may still be shifted by hideSwipedItem, so both views are moved back to
        // 0 on every bind.
        viewHolder.contentView.translationX = 0f
        viewHolder.deleteButton.translationX = 0f
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MViewHolder {
        val convertView = ViewUtils.inflate(context, parent, R.layout.device_list_item_layout)
        return MViewHolder(convertView)
    }

    /**
     * Undoes everything onBindViewHolder attached, so a holder in the pool keeps no drawables,
     * listeners or tag.
     */
    override fun onViewRecycled(holder: MViewHolder) {
        super.onViewRecycled(holder)
        holder.dragHandle.setImageDrawable(null)
        holder.trashView.setImageDrawable(null)
        holder.trashView.setOnClickListener(null)
        holder.dragHandle.setOnTouchListener(null)
        holder.dragHandle.tag = null
        holder.trashView.tag = null
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {

        super.onAttachedToRecyclerView(recyclerView)
        // Throws ClassCastException if the adapter is attached to any RecyclerView that is not a
        // SlideRecyclerView.
        slideRecycler = recyclerView as SlideRecyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {

        super.onDetachedFromRecyclerView(recyclerView)
        slideRecycler = null
    }

    inner class MViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView){

        val contentView : View
        val nameView : TextView
        val brandView : TextView
        val dragHandle : ImageView
        val trashView : ImageView
        val deleteButton : View
        init {
            contentView = itemView.findViewById(R.id.deviceListItem_content)
            nameView = itemView.findViewById(R.id.deviceListItem_name_id)
            brandView = itemView.findViewById(R.id.deviceListItem_brandName_id)
            dragHandle = itemView.findViewById(R.id.deviceListItem_drag_handle)
            trashView = itemView.findViewById(R.id.deviceListItem_trash_id)
            deleteButton = itemView.findViewById(R.id.deviceListItem_delBtn_id)
        }
    }
}
