/*
 * Supplies list rows for LanguageBean items, putting the language's own name in text1 and its
 * English name in text2 of language_item_layout. A layout is inflated only when there is no view
 * to reuse. Its ViewHolder lives in the view's tag, so the child views are looked up once per
 * inflated view.
 */
package app.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.util2.ViewUtils
import com.galrilor.airindex.R
import com.galrilor.airindex.bean.LanguageBean
import java.util.ArrayList

internal class LanguageAdapter(activity:Activity?, list:ArrayList<LanguageBean>?)
    : BaseListAdapter<LanguageBean>(activity, list) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        val holder:ViewHolder
        if (view == null) {

            view = ViewUtils.inflate(context, parent, R.layout.language_item_layout)
            holder = ViewHolder(view)
            view.tag = holder

        } else {
            // A reused view always carries the ViewHolder set when it was inflated.
            holder = view.tag as ViewHolder
        }

        val theLanguage = getItem(position)!!
        holder.titleView.text = theLanguage.langName
        holder.subtitleView.text = theLanguage.langNameEn
        return view
    }

    private inner class ViewHolder(itemView:View) {
        val titleView:TextView
        val subtitleView:TextView
        init {
            titleView = itemView.findViewById(android.R.id.text1)
            subtitleView = itemView.findViewById(android.R.id.text2)
        }
    }
}
