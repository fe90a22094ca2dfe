/*
 * Lists ScheduleGroup entries in a RecyclerView, each row showing a power-on time, a power-off
 * time and the weekdays the schedule repeats on. onBindViewHolder formats each time as a
 * zero-padded hour and minute. It builds the weekday text from the power-on item, and uses the
 * power-off item only when there is no power-on item. getWeekdayResId maps day indexes 0 to 6,
 * Sunday first, to string resources.
 */
package app.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util2.ViewUtils
import com.galrilor.airindex.R
import io.bravotia.philips.model.ScheduleGroup
import java.util.Locale

class ScheduleAdapter(list: ArrayList<ScheduleGroup>, context: Context?) : SimpleRecyclerAdapter<ScheduleGroup, ScheduleAdapter.ScheduleViewHolder>(list, context) {

    override fun onBindViewHolder(holder: ScheduleViewHolder, i: Int) {
        val group = getItem(i)
        val onItem = group.getPowerOnItem()
        if (onItem != null) {
            // The format pads both fields to two digits, so hour 7 and minute 5 give 07:05.
            holder.onTimeView.text = String.format(Locale.CHINA, "%02d:%02d", onItem.hour, onItem.minute)
        }
        val offItem = group.getPowerOffItem()
        if (offItem != null) {
            holder.offTimeView.text = String.format(Locale.CHINA, "%02d:%02d", offItem.hour, offItem.minute)
        }

        // Monday, Tuesday ...
        val datesBuilder = StringBuilder()
        // The power-on item decides when present; the power-off item is consulted only when the
        // power-on item is null, and a null for both counts as not every day.
        if (if (onItem != null) onItem.isEveryDay else offItem?.isEveryDay == true) {
            datesBuilder
                    .append(context.getString(R.string.Text_Date_Sunday))
                    .append(" ")
                    .append(context.getString(R.string.Text_Date_Monday))
                    .append(" ")
                    .append(context.getString(R.string.Text_Date_Tuesday))
                    .append(" ")
                    .append(context.getString(R.string.Text_Date_Wednesday))
                    .append(" ")
                    .append(context.getString(R.string.Text_Date_Thursday))
                    .append(" ")
                    .append(context.getString(R.string.Text_Date_Friday))
                    .append(" ")
                    .append(context.getString(R.string.Text_Date_Saturday))
        } else {
            // Checks indexes 0 through 6 with the same on-then-off precedence. Each matching day
            // is followed by a space, so days 1 and 3 give the Monday and Wednesday strings, each
            // with a trailing space.
            var index = 0
            do {
                if (if (onItem != null) onItem.hasDay(index) else offItem?.hasDay(index) == true) {
                    val resId = getWeekdayResId(index)
                    datesBuilder.append(context.getString(resId)).append(" ")
                }

                index++
            } while (index <= 6)
        }
        // With neither item present, no day matches and the week text becomes empty.
        holder.weekView.text = datesBuilder
    }

    /**
     * Any index outside 0 to 6 falls back to the Sunday string.
     */
    private fun getWeekdayResId(index: Int): Int {
        return when (index) {
            0 -> R.string.Text_Date_Sunday
            1 -> R.string.Text_Date_Monday
            2 -> R.string.Text_Date_Tuesday
            3 -> R.string.Text_Date_Wednesday
            4 -> R.string.Text_Date_Thursday
            5 -> R.string.Text_Date_Friday
            6 -> R.string.Text_Date_Saturday
            else -> R.string.Text_Date_Sunday
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        val itemView = ViewUtils.inflate(context, parent, R.layout.schedule_item_layout)
        return ScheduleViewHolder(itemView)
    }

    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val onTimeView: TextView = itemView.findViewById(R.id.schedule_item_on_time_id)
        val offTimeView: TextView = itemView.findViewById(R.id.schedule_item_off_time_id)
        val weekView: TextView = itemView.findViewById(R.id.schedule_item_week_id)
        val deleteView: TextView = itemView.findViewById(R.id.schedule_item_delete_id)
    }
}
