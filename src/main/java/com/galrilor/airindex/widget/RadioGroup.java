package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A RadioGroup is to handle whether a certain CompoundButton is now checked.
 *
 */
public class RadioGroup extends LinearLayout {

    // holds the checked position; the selection is empty by default
    private int checkedPosition = -1;

    /**
     * Selection is tracked by child index, not by view id.
     */
    private OnCheckedPositionChangeListener checkedListener;
    private CompoundButton.OnCheckedChangeListener buttonCheckedListener;
    private HierarchyChangeForwarder hierarchyListener;
    // prevents from infinite recursion
    private boolean updating = false;

    public RadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        hierarchyListener = new HierarchyChangeForwarder();
        buttonCheckedListener = new ButtonCheckedListener();
        super.setOnHierarchyChangeListener(hierarchyListener);
    }

    /**
     * Positions without a child, including -1, or whose child is not a RadioButton are ignored.
     */
    private void setChildChecked(int position, boolean checked) {
        View view = getChildAt(position);
        if (view != null && view instanceof RadioButton) {
            ((RadioButton)view).setChecked(checked);
        }
    }

    /**
     * A repeated position is a no-op, so the listener fires only on a real change.
     */
    private void setCheckedPosition(int position) {
        if (position == checkedPosition) {
            return;
        }
        checkedPosition = position;
        // call the listener
        if (checkedListener != null) {
            checkedListener.onCheckedPositionChanged(this, checkedPosition);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if ((child instanceof RadioButton)) {
            RadioButton radioButton = (RadioButton) child;
            if (radioButton.isChecked()) {
                // updating stops ButtonCheckedListener from reacting to this uncheck of the
                // previous selection.
                updating = true;
                if (checkedPosition != -1) {
                    setChildChecked(checkedPosition, false);
                }
                updating = false;
                setCheckedPosition(index < 0 ? getChildCount() : index);
            }
        }
        super.addView(child, index, params);
    }

    /**
     * <P>Sets the selection to the specified radio button. The selection can
     * be cleared by passing -1.</P>
     * @param id the multiple choice item index
     */
    public void check(int id) {
        // don't even bother
        if (id != -1 && (id == checkedPosition)) {
            return;
        }
        if (checkedPosition != -1) {
            setChildChecked(checkedPosition, false);
        }
        if (id != -1) {
            setChildChecked(id, true);
        }
        setCheckedPosition(id);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return RadioGroup.class.getName();
    }

    /**
     *
     * @return the currently checked radio button
     */
    public RadioButton getCheckedRadioButton() {
        // Returns null when nothing is selected. The cast assumes the selected child is a
        // RadioButton.
        return (RadioButton) getChildAt(checkedPosition);
    }

    /**
     *
     * @return the index of the currently checked multiple choice item
     */
    public int getCheckedRadioButtonPosition() {
        return checkedPosition;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new RadioGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof RadioGroup.LayoutParams;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // checks the appropriate radio button as requested in the XML file
        if (checkedPosition != -1) {
            updating = true;
            setChildChecked(checkedPosition, true);
            updating = false;
            setCheckedPosition(checkedPosition);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int count = getChildCount();
        // Every child is changed, not only RadioButtons.
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            view.setEnabled(enabled);
        }
    }

    /**
     * <p>Register a callback to be invoked when the checked radio button
     * changes in this group.</p>
     *
     * @param listener the callback to call on checked state change
     */
    public void setOnCheckedChangeListener(OnCheckedPositionChangeListener listener) {
        checkedListener = listener;
    }

    /**
     * Overridden so callers cannot replace the forwarder installed through super in initListeners.
     * Their listener is chained behind it instead.
     */
    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // the user listener is delegated to our pass-through listener
        hierarchyListener.delegate = listener;
    }

    /**
     * <p>This set of layout parameters defaults the width and the height of
     * the children to {@link ViewGroup.LayoutParams#WRAP_CONTENT} when they are not specified in the
     * XML file. Otherwise, this class use the values read from the XML file.</p>
     *
     */
    public static class LayoutParams extends LinearLayout.LayoutParams {

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * A missing layout_width or layout_height falls back to WRAP_CONTENT instead of being
         * required.
         */
        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {

            if (a.hasValue(widthAttr)) {
                width = a.getLayoutDimension(widthAttr, "layout_width");
            } else {
                width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            if (a.hasValue(heightAttr)) {
                height = a.getLayoutDimension(heightAttr, "layout_height");
            } else {
                height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * <p>This listener will be invoked when a radio button in the group
     * is clicked.</p>
     *
     */
    public interface OnCheckedPositionChangeListener {
        /**
         * <p>Called when the checked radio button has changed. When the
         * selection is cleared, checkedId is -1.</p>
         * 
         * @param group the group in which the checked radio button has changed
         * @param checkedId the position of the newly checked radio button
         */
        public void onCheckedPositionChanged(RadioGroup group, int checkedId);
    }

    /**
     * Any checked-state change of a child moves the selection to that child's index. The
     * previously selected child is unchecked under the updating guard.
     */
    private class ButtonCheckedListener implements CompoundButton.OnCheckedChangeListener {

        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Set while the group itself changes a button, so that change is not treated as a user
            // selection.
            if (updating) {
                return;
            }
            updating = true;
            if (checkedPosition != -1) {
                setChildChecked(checkedPosition, false);
            }
            updating = false;

            int position = indexOfChild(buttonView);
            setCheckedPosition(position);
        }
    }

    private class HierarchyChangeForwarder implements ViewGroup.OnHierarchyChangeListener {

        private ViewGroup.OnHierarchyChangeListener delegate;

        public void onChildViewAdded(View parent, View child) {
            // Only direct RadioButton children are wired to the group.
            if (parent == RadioGroup.this && child instanceof RadioButton) {
                ((RadioButton)child).setOnCheckedChangeListener(buttonCheckedListener);
            }
            // dispatch to delegate after internal work is done
            if (delegate != null) {
                delegate.onChildViewAdded(parent, child);
            }
        }

        public void onChildViewRemoved(View parent, View child) {
            // Unhooked on removal so a detached button no longer moves the selection.
            if (parent == RadioGroup.this && child instanceof RadioButton) {
                ((RadioButton)child).setOnCheckedChangeListener(null);
            }
            // The child is already out of the list here, so the checked button is looked up again.
            if (parent == RadioGroup.this && checkedPosition != -1) {
                int position = -1;
                for (int i = getChildCount() - 1; i >= 0; i--) {
                    View view = getChildAt(i);
                    if (view != child && view instanceof RadioButton && ((RadioButton)view).isChecked()) {
                        position = i;
                    }
                }
                setCheckedPosition(position);
            }
            // dispatch to delegate after internal work is done
            if (delegate != null) {
                delegate.onChildViewRemoved(parent, child);
            }
        }
    }
}
