/*
 * Displays a growing list of pairing progress rows, each labelled by a string resource id. Every
 * earlier row shows a check mark and the newest row shows a rotating spinner. addStep records
 * steps in stepHistory, which outlives the view, so onViewCreated replays the whole list into each
 * new view. onViewCreated also builds the check icon, the spinner drawable and its animator, which
 * onStart starts and onStop ends.
 */
package app.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.galrilor.airindex.R;

import java.util.ArrayList;

public class PairProgressFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private LinearLayout progressContainer;

    private RotateDrawable spinner;
    private VectorDrawableCompat checkedIcon;
    private LayoutInflater layoutInflater;

    private ObjectAnimator spinnerAnimator;
    private ManualCallback callback;
    /**
     * String resource ids of the steps, in the order they were added.
     */
    private ArrayList<Integer> stepHistory = new ArrayList<>();

    /**
     * Requires progressContainer, checkedIcon, spinner and layoutInflater to be set. Every
     * existing row gets the check icon before the new spinner row is added; after steps A, B and
     * C, rows A and B are checked and C spins.
     */
    private void appendStep(int step) {
        int children = progressContainer.getChildCount();

        for(int i = 0; i < children; i++) {
            TextView child = (TextView) progressContainer.getChildAt(i);
            child.setCompoundDrawablesWithIntrinsicBounds(checkedIcon, null, null, null);
        }

        // The row layout's root must be a TextView. It is inflated without attaching and then
        // added, so it lands at the end of the container.
        TextView textView = (TextView) layoutInflater.inflate(R.layout.philips_pair_step3_progress_layout,progressContainer, false);
        textView.setCompoundDrawablesWithIntrinsicBounds(spinner, null, null, null);
        textView.setText(step);
        progressContainer.addView(textView);
    }

    /**
     * May be called before the view exists. In that case the step is only recorded, and it is
     * drawn when onViewCreated replays the history.
     */
    public void addStep(int step) {
        stepHistory.add(step);
        if(progressContainer != null) appendStep(step);
    }

    public void showStep(int step) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            callback = (ManualCallback) context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnManualCallback");
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that appendStep can inflate rows after onCreateView has returned.
        layoutInflater = inflater;

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_step3, container, false);
            progressContainer = rootView.findViewById(R.id.philips_pair_step3_progress_id);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Rows are removed but history is kept, so a rebuilt view replays the recorded steps.
        if(progressContainer != null) progressContainer.removeAllViews();
        rootView = null;
        checkedIcon = null;
        spinner = null;
        spinnerAnimator = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        spinnerAnimator.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        spinnerAnimator.end();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Resources resources = getResources();
        checkedIcon = VectorDrawableCompat.create(resources, R.drawable.philips_pair_test_success, getActivity().getTheme());
        spinner = (RotateDrawable) resources.getDrawable(R.drawable.progress_circle_small);

        // Animates the RotateDrawable's level from 0 to 10000, its full rotation range, once every
        // 1200 ms, linearly and without end. Every row holding this one drawable spins together.
        spinnerAnimator = ObjectAnimator.ofInt(spinner, "level", 0, 10000);
        spinnerAnimator.setDuration(1200);
        spinnerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinnerAnimator.setInterpolator(new LinearInterpolator());

        // Rebuilds rows from stepHistory into the new view, walking from the first recorded entry
        // to the last.
        int child = stepHistory.size() - 1;
        for(int i = 0; i <= child; i++) {
            appendStep(stepHistory.get(i));
        }
    }

    public interface ManualCallback {

    }
}
