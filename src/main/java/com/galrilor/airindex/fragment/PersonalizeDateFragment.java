/*
 * Lets the user pick one of three residence stages in a radio group and passes the choice to the
 * host through OnResideDateListener when the next menu item is chosen. The next item starts
 * disabled and is enabled by the first radio check. The menu may be created before or after that
 * check, so nextEnabled carries the state across, and onDestroyOptionsMenu copies the item's state
 * back into it. The content view is inflated once and reused until onDestroyView drops it.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.PersonalizeBean;

/**
 * 个人定制 : 选择居住日期
 */
public class PersonalizeDateFragment extends Fragment implements RadioGroup.OnCheckedChangeListener {

    private View contentView;
    private RadioGroup dateGroup;

    private OnResideDateListener listener;

    public interface OnResideDateListener {
        void onResideDateSelected(PersonalizeBean.Reside reside);
    }

    public static PersonalizeDateFragment newInstance() {
        return new PersonalizeDateFragment();
    }

    private void submitReside() {
        // Defaults to STAGE1, so no check (getCheckedRadioButtonId returns -1) or an unmatched id
        // still submits STAGE1.
        PersonalizeBean.Reside reside = PersonalizeBean.Reside.STAGE1;
        int checkedRadio = dateGroup.getCheckedRadioButtonId();
        if (R.id.personalize_date_stage1 == checkedRadio) {
            reside = PersonalizeBean.Reside.STAGE1;
        } else if (R.id.personalize_date_stage2 == checkedRadio) {
            reside = PersonalizeBean.Reside.STAGE2;
        } else if (R.id.personalize_date_stage3 == checkedRadio) {
            reside = PersonalizeBean.Reside.STAGE3;
        }
        listener.onResideDateSelected(reside);
    }


    // menu item
    private MenuItem nextMenuItem;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnResideDateListener) {
            listener = (OnResideDateListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnResideDateListener");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Before the menu exists only the flag is set, for onCreateOptionsMenu to apply; once it
        // exists the item itself is enabled.
        if (nextMenuItem == null) {
            nextEnabled = true;
        } else if (!nextMenuItem.isEnabled()) {
            nextMenuItem.setEnabled(true);
        }
    }

    private boolean nextEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_next, menu);
        nextMenuItem = menu.findItem(R.id.menu_next_id);
        nextMenuItem.setEnabled(nextEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (contentView == null) {
            // Runs only when no view is kept; onDestroyView clears contentView so the next call
            // inflates a fresh layout.
            contentView = inflater.inflate(R.layout.fragment_personalize_date, container, false);
            dateGroup = (RadioGroup) contentView.findViewById(R.id.personalize_date_group);
        }
        return contentView;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Saves the item's enabled state so a recreated menu starts the same way.
        nextEnabled = nextMenuItem.isEnabled();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unhooks the radio listener before dropping the view; onViewCreated hooks it again on the
        // next view.
        dateGroup.setOnCheckedChangeListener(null);
        contentView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_next_id) {
            submitReside();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dateGroup.setOnCheckedChangeListener(this);
    }

}
