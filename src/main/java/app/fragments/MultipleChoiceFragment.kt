/*
 * Shows a questionnaire page of check boxes built from one string resource whose entries are split
 * on "|", and reads back which boxes are checked. The host passes string resource ids through
 * setTextIds and may preset a selection with setSelectedIndices. onCreateView inflates and caches
 * the views, then onViewCreated loads the texts and builds the boxes. selectedIndices is the
 * shared state: it seeds the boxes when they are built, getSelectedIndices refills it from them,
 * and onSaveInstanceState and onCreate carry it across recreation.
 */
package app.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import com.galrilor.airindex.R

class MultipleChoiceFragment : Fragment() {

    private var rootView: View? = null
    private var headView: TextView? = null
    private var titleView: TextView? = null
    private var questionView: TextView? = null
    private var choicesLayout: LinearLayout? = null
    /**
     * Positions of the checked boxes, in child order. It may be null until a selection is set,
     * restored or read.
     */
    private var selectedIndices: ArrayList<Int>? = null
    private var headTextId: Int = 0
    private var titleTextId: Int = 0
    private var questionTextId: Int = 0
    private var choicesTextId: Int = 0

    /**
     * Filled in onViewCreated from the resource at choicesTextId. A value such as "A|B|C" gives
     * three entries, one box each.
     */
    private var choices: Array<String>? = null
    private var itemParams: LinearLayout.LayoutParams? = null
    private var itemBackgroundColor: Int = 0

    private fun addCheckBoxes() {
        // onCreateView reuses the cached rootView, so the boxes may already exist when the view is
        // created again. Returning here keeps them from being added twice and leaves their checked
        // state as it is.
        if (choicesLayout!!.childCount > 0) return
        var index = 0
        for (name in choices!!) {
            val box = AppCompatCheckBox(requireContext())
            box.text = name
            box.setTextColor(Color.BLACK)
            // Only even positions (0, 2, 4…) get the background color, which gives alternating
            // stripes.
            if (index % 2 == 0) box.setBackgroundColor(itemBackgroundColor)
            choicesLayout!!.addView(box, itemParams)
            // recover choices selection
            if (selectedIndices != null && selectedIndices!!.contains(index))
                box.isChecked = true
            index += 1
        }
    }

    /**
     * Joins the text of the checked boxes in child order with ", " separators. With no box checked
     * it returns an empty string. The view must exist, because choicesLayout is dereferenced with
     * !!.
     */
    fun getCheckedLabels(): String {
        val sb = StringBuilder()
        val count = choicesLayout!!.childCount
        if (count > 0) {
            var index = 0
            do {
                val box = choicesLayout!!.getChildAt(index) as AppCompatCheckBox
                if (box.isChecked) {
                    sb.append(box.text).append(", ")
                }
            } while (++index < count)
        }
        // delete last extra seperator
        if (sb.length >= 2) sb.deleteCharAt(sb.length - 2)
        return sb.toString()
    }

    /**
     * Rebuilds selectedIndices in place from the current boxes and returns that same list object.
     * A list handed in through setSelectedIndices is therefore cleared and refilled rather than
     * copied.
     */
    fun getSelectedIndices(): ArrayList<Int>? {
        if (selectedIndices == null) selectedIndices = ArrayList()
        else selectedIndices!!.clear()
        val count = choicesLayout!!.childCount
        if (count > 0) {
            var index = 0
            do {
                val box = choicesLayout!!.getChildAt(index) as AppCompatCheckBox
                if (box.isChecked) {
                    selectedIndices!!.add(index)
                }
            } while (++index < count)
        }
        return selectedIndices
    }

    /**
     * Stores resource ids that onViewCreated reads, so this must be called before the view is
     * created. After recreation the ids come back from the bundle in onCreate.
     */
    fun setTextIds(headId: Int, titleId: Int, questionId: Int, choicesId: Int) {
        this.headTextId = headId
        this.titleTextId = titleId
        this.questionTextId = questionId
        this.choicesTextId = choicesId
    }

    /**
     * Keeps the given list as the selection. If the boxes already exist, it only checks the listed
     * ones and never unchecks others. An index past the last child gets null from getChildAt and
     * is skipped. If the boxes do not exist yet, addCheckBoxes applies the list later.
     */
    fun setSelectedIndices(indices: ArrayList<Int>?) {
        this.selectedIndices = indices
        if (indices != null && choicesLayout != null) {
            for (i in indices) {
                choicesLayout!!.getChildAt(i)?.let {
                    (it as AppCompatCheckBox).isChecked = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the ids and the selection are restored here. The boxes themselves are rebuilt in
        // onViewCreated from selectedIndices.
        if (savedInstanceState != null) {
            headTextId = savedInstanceState.getInt("Head")
            titleTextId = savedInstanceState.getInt("Title")
            questionTextId = savedInstanceState.getInt("Question")
            choicesTextId = savedInstanceState.getInt("Choices")
            selectedIndices = savedInstanceState.getIntegerArrayList("Selected")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_personalize_multiple, container, false)
            headView = rootView!!.findViewById(R.id.personalize_questionnaire_head)
            titleView = rootView!!.findViewById(R.id.personalize_questionnaire_title)
            questionView = rootView!!.findViewById(R.id.personalize_questionnaire_question)
            choicesLayout = rootView!!.findViewById(R.id.personalize_questionnaire_choices)
        }
        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("Head", headTextId)
        outState.putInt("Title", titleTextId)
        outState.putInt("Question", questionTextId)
        outState.putInt("Choices", choicesTextId)
        // Refreshes selectedIndices from the boxes only when they exist. Otherwise the last known
        // list, possibly null, is saved as it is.
        if (choicesLayout != null && choicesLayout!!.childCount > 0) getSelectedIndices()
        outState.putIntegerArrayList("Selected", selectedIndices)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        choices = resources.getString(choicesTextId).split("|").toTypedArray()
        itemParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.list_item_height)
        )
        itemBackgroundColor = resources.getColor(R.color.translucence_black_3)
        // set data
        headView!!.setText(headTextId)
        titleView!!.setText(titleTextId)
        questionView!!.setText(questionTextId)
        // Runs after the selection may have been restored in onCreate or set by the host, so new
        // boxes start checked to match it.
        addCheckBoxes()
    }

    companion object Factory {
        fun create() = MultipleChoiceFragment()
    }
}
