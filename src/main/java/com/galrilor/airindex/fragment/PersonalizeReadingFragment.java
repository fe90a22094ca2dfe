/*
 * Lets the user tick any of ten pollutant checkboxes and, on the next menu item, reports the
 * ticked readings plus a one-letter filter code to the host through OnReadingListener.
 * onCheckedChanged keeps checkedCount, and the next item is enabled only while that count is above
 * zero. nextEnabled holds the state while no menu exists. The filter code depends on which groups
 * were ticked (particle, gas, biology) and on whether the station id ends in "/00". setStationId
 * must therefore run before the next item is chosen.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.PersonalizeBean;

import java.util.ArrayList;

/**
 * 个人定制 : 选择敏感的污染物
 */
public class PersonalizeReadingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private View contentView;

    // 选择的监测数据
    private AppCompatCheckBox dustCheckBox, formaldehydeCheckBox, smellCheckBox,
            pm25CheckBox, exhaustCheckBox, cookingCheckBox, smokeCheckBox,
            mitesCheckBox, pollenCheckBox, bacteriaCheckBox;

    // menu item
    private MenuItem nextMenuItem;
    /**
     * Number of boxes currently ticked; raised and lowered in onCheckedChanged and reset to 0 in
     * onDestroyView.
     */
    private int checkedCount = 0;
    private boolean nextEnabled = false;

    private OnReadingListener listener;
    private String stationId;
    private boolean fromSetup;

    public static PersonalizeReadingFragment newInstance() {
        return new PersonalizeReadingFragment();
    }

    // 提交用户选择的 敏感性污染物
    public interface OnReadingListener {
        void onReadingSelected(ArrayList<PersonalizeBean.Reading> readings, String filter);
    }

    private void submitReading() {
        ArrayList<PersonalizeBean.Reading> readings = new ArrayList<>();
        // Each ticked box adds its reading and marks one group: dust and PM2.5 mark particle;
        // formaldehyde, smell, exhaust, cooking, smoke and bacteria mark gas; mites and pollen
        // mark biology.
        boolean particle = false, gas = false, biology = false;

        if (dustCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.DUST);
            particle = true;
        }
        if (formaldehydeCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.FORMALDEHYDE);
            gas = true;
        }
        if (smellCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.SMELL);
            gas = true;
        }
        if (pm25CheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.PM25);
            particle = true;
        }
        if (exhaustCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.EXHAUST);
            gas = true;
        }
        if (cookingCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.COOKING);
            gas = true;
        }
        if (smokeCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.SMOKE);
            gas = true;
        }
        if (mitesCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.MITES);
            biology = true;
        }
        if (pollenCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.POLLEN);
            biology = true;
        }
        if (bacteriaCheckBox.isChecked()) {
            readings.add(PersonalizeBean.Reading.BACTERIA);
            gas = true;
        }
        // Starts as F. For ids ending in "/00" it changes only when no gas box is ticked: P if a
        // particle box is ticked, otherwise A if a biology box is. For other ids biology gives A,
        // then particle gives P, then nothing ticked gives A, and a gas-only choice keeps F.
        // Example: dust plus pollen gives P on a "/00" id and A on any other id.
        String filter = "F";
        if (stationId.endsWith("/00")) {
            if (!gas) {
                if (particle) {
                    filter = "P";
                } else if (biology) {
                    filter = "A";
                }
            }
        }else{
            if (biology) {
                filter = "A";
            } else if (particle) {
                filter = "P";
            } else if (!gas) {
                filter = "A";
            }
        }
        listener.onReadingSelected(readings, filter);
    }

    public void setFromSetup(boolean bool) {
        fromSetup = bool;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnReadingListener) {
            listener = (OnReadingListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnReadingListener");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Tracks ticks up and down, so the next item is enabled exactly while at least one box is
        // ticked; before the menu exists only nextEnabled is updated.
        if (isChecked) {
            checkedCount++;
        } else {
            checkedCount--;
        }
        nextEnabled = checkedCount != 0;
        if (nextMenuItem != null) {
            nextMenuItem.setEnabled(nextEnabled);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed for this fragment's menu callbacks to be called.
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
            // Inflated and looked up only when no view is kept; onDestroyView clears contentView
            // so the next call starts fresh.
            contentView = inflater.inflate(R.layout.fragment_personalize_reading, container, false);

            dustCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_dust);
            formaldehydeCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_formaldehyde);
            smellCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_smell);
            pm25CheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_pm25);
            exhaustCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_exhaust);
            cookingCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_cooking);
            smokeCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_smoke);
            mitesCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_mites);
            pollenCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_pollen);
            bacteriaCheckBox = (AppCompatCheckBox) contentView.findViewById(R.id.personalize_reading_bacteria);
        }
        return contentView;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // Saves the item's state for the next onCreateOptionsMenu.
        nextEnabled = nextMenuItem.isEnabled();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches all ten boxes, then sets checkedCount back to 0 as the view it counted is
        // dropped.
        dustCheckBox.setOnCheckedChangeListener(null);
        formaldehydeCheckBox.setOnCheckedChangeListener(null);
        smellCheckBox.setOnCheckedChangeListener(null);
        pm25CheckBox.setOnCheckedChangeListener(null);
        exhaustCheckBox.setOnCheckedChangeListener(null);
        cookingCheckBox.setOnCheckedChangeListener(null);
        smokeCheckBox.setOnCheckedChangeListener(null);
        mitesCheckBox.setOnCheckedChangeListener(null);
        pollenCheckBox.setOnCheckedChangeListener(null);
        bacteriaCheckBox.setOnCheckedChangeListener(null);
        checkedCount = 0;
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
            submitReading();
            return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All ten boxes feed the same onCheckedChanged counter; onDestroyView detaches them again.
        dustCheckBox.setOnCheckedChangeListener(this);
        formaldehydeCheckBox.setOnCheckedChangeListener(this);
        smellCheckBox.setOnCheckedChangeListener(this);
        pm25CheckBox.setOnCheckedChangeListener(this);
        exhaustCheckBox.setOnCheckedChangeListener(this);
        cookingCheckBox.setOnCheckedChangeListener(this);
        smokeCheckBox.setOnCheckedChangeListener(this);
        mitesCheckBox.setOnCheckedChangeListener(this);
        pollenCheckBox.setOnCheckedChangeListener(this);
        bacteriaCheckBox.setOnCheckedChangeListener(this);
    }

    public void setStationId(String id) {
        stationId = id;
    }
}
