/*
 * Shows one single-choice question: a title, a question text and a radio group filled from a
 * string resource whose entries are separated by "|". The host passes the three resource ids
 * through setArguments() before the fragment is shown, and onSaveInstanceState()/onCreate() keep
 * them, with the selected position, across recreation. onViewCreated() reads the resources,
 * registers the fragment as the group's listener and builds one button per entry. From then on,
 * selectedIndex follows every checked-position change.
 */
package app.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.fragment.app.Fragment
import com.galrilor.airindex.R
import com.galrilor.airindex.widget.RadioGroup

class PersonalizeChoiceFragment : Fragment(),
    RadioGroup.OnCheckedPositionChangeListener {

    /**
     * Inflated once and kept, so returning to this fragment reuses the same view tree and its
     * buttons.
     */
    private var rootView: View? = null
    private var titleView: TextView? = null
    private var questionView: TextView? = null
    private var choicesGroup: RadioGroup? = null

    private var titleId = 0
    private var questionId = 0
    private var choicesId = 0
    private var choices: Array<String>? = null
    private var choiceLayoutParams: RadioGroup.LayoutParams? = null
    private var choiceBackground = 0

    /**
     * -1 means nothing is selected; otherwise it is the position of the choice in the split
     * resource string.
     */
    private var selectedIndex = -1

    fun getSelectedText() : String {
        return choicesGroup!!.checkedRadioButton.text.toString()
    }

    fun getSelectedIndex() : Int = selectedIndex

    fun setArguments(titleId: Int, questionId: Int, choicesId: Int){
        this.titleId = titleId
        this.questionId = questionId
        this.choicesId = choicesId
    }

    /**
     * Before the view exists, choicesGroup is null and the index is only stored; populateChoices()
     * applies it when the buttons are built.
     */
    fun setSelectedIndex(index: Int){
        selectedIndex = index
        if(selectedIndex>-1){
            choicesGroup?.check(selectedIndex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(savedInstanceState!=null){
            // recreate fragment
            titleId = savedInstanceState.getInt(SAVED_TITLE_KEY)
            questionId = savedInstanceState.getInt(SAVED_QUESTION_KEY)
            choicesId = savedInstanceState.getInt(SAVED_CHOICES_KEY)
            // Ids fall back to 0 when missing, the selection to -1.
            selectedIndex = savedInstanceState.getInt(SAVED_SELECTED_KEY, -1)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Only the first call inflates; later calls return the same root.
        if(rootView==null){
            rootView = inflater.inflate(R.layout.fragment_personalize_single, container, false)
            titleView = rootView!!.findViewById(R.id.personalize_questionnaire_title)
            questionView = rootView!!.findViewById(R.id.personalize_questionnaire_question)
            choicesGroup = rootView!!.findViewById(R.id.personalize_questionnaire_choices)
        }
        return rootView
    }

    override fun onDetach() {
        super.onDetach()
    }

    // 保存状态
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(SAVED_TITLE_KEY, titleId)
        outState.putInt(SAVED_QUESTION_KEY, questionId)
        outState.putInt(SAVED_CHOICES_KEY, choicesId)
        outState.putInt(SAVED_SELECTED_KEY, selectedIndex)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Layout
        choiceLayoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.list_item_height))
        choiceBackground = resources.getColor(R.color.translucence_black_3)
        // Data
        val string = resources.getString(choicesId)
        // For example, "Yes|No|Maybe" gives three choices at positions 0, 1 and 2.
        choices = string.split("|").toTypedArray()
        // Ui
        titleView!!.setText(titleId)
        questionView!!.setText(questionId)
        choicesGroup!!.setOnCheckedChangeListener(this)
        populateChoices()
    }

    private fun populateChoices(){
        // A reused view already holds its buttons, so adding them again would duplicate every
        // choice.
        if(choicesGroup!!.childCount > 0)
            return
        var count = 0
        var button: AppCompatRadioButton
        for(choice in choices!!){
            button = AppCompatRadioButton(context)
            button.text = choice
            button.setTextColor(Color.BLACK)
            // Only even rows (0, 2, 4, …) get the translucent background, which gives alternating
            // stripes.
            if(count%2==0){
                button.setBackgroundColor( choiceBackground)
            }
            choicesGroup!!.addView(button, choiceLayoutParams)
            // The stored selection is restored while the matching button is added.
            if(selectedIndex==count){
                choicesGroup!!.check(count)
            }
            count++
        }
    }

    override fun onCheckedPositionChanged(group: RadioGroup, position: Int) {
        selectedIndex = position
    }

    companion object{
        private const val SAVED_TITLE_KEY = "Title"
        private const val SAVED_QUESTION_KEY = "Question"
        private const val SAVED_CHOICES_KEY = "Choices"
        private const val SAVED_SELECTED_KEY = "Selected"
        fun newInstance() = PersonalizeChoiceFragment().apply{}
    }
}
