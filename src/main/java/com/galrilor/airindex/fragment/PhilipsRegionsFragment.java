/*
 * Lets the user choose the country or region for Philips purifiers. The list currently holds a
 * single China entry. The starting selection is the region saved in AppSettings, or the device's
 * country when none is saved. The Next menu item is enabled only while a row matches the
 * selection. Pressing Next with an unchanged region tells the host to continue through
 * onRegionConfirmed. A changed region instead opens a dialog, and confirming it saves the region,
 * returns RESULT_OK with a quitNow extra and finishes the host.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.RegionAdapter;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.basics.AppUtils;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.RegionBean;
import com.galrilor.airindex.data.AppSettings;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 选择飞利浦空气净化器所在的国家或地区
 */
public class PhilipsRegionsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private BrandBean brand;
    private DevicesEditActivity activity;

    private ArrayList<RegionBean> regions;
    private RegionAdapter adapter;

    private View rootView;
    private ListView listView;

    private MenuItem nextItem;
    /**
     * Compared with selectedRegion when Next is pressed, to decide whether to continue or to ask
     * for a restart.
     */
    private String savedRegion = null;
    private String selectedRegion = null;

    private QuitDialogListener quitListener;
    private AlertDialog quitDialog;

    public static PhilipsRegionsFragment newInstance() {
        return new PhilipsRegionsFragment();
    }

    public void setBrand(BrandBean brand) {
        this.brand = brand;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DevicesEditActivity, or this cast throws ClassCastException.
        this.activity = (DevicesEditActivity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The options menu is requested here so that onCreateOptionsMenu supplies nextItem, which
        // updateSelection and onItemClick use.
        setHasOptionsMenu(true);
        String savedCountry = AppSettings.getInstance().getRegion();
        // 首先从APP设置里取
        if (savedCountry != null) {
            savedRegion = savedCountry;
        } else {
            // 否则使用默认国家
            savedRegion = AppUtils.getCountry();
        }
        // The selection starts equal to the stored value, so pressing Next without tapping a row
        // takes the unchanged path.
        selectedRegion = savedRegion;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is reused across view recreations and is only cleared in onDetach.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_philips_regions, container, false);
            listView = (ListView) rootView.findViewById(R.id.philipsRegions_list_id);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(this);
        setupAdapter();
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setTitle(R.string.country_or_region);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is called from both onResume and onCreateOptionsMenu, because either of them may
        // run last, and it only acts once the list, adapter and menu item all exist.
        updateSelection();
    }

    private void updateSelection() {
        if (listView == null || adapter == null || nextItem == null) {
            return;
        }

        int index = 0;
        // Only selectedRegion is checked. If no row matches it, Next stays disabled until a row is
        // tapped.
        for (RegionBean region : regions) {
            // For example, a saved region of "CN" equals Locale.CHINA's country code, so row 0 is
            // checked and Next is enabled. A saved "US" matches no row, so Next stays disabled.
            if (TextUtils.equals(region.code, selectedRegion)) {
                listView.setItemChecked(index, true);
                nextItem.setEnabled(true);
                return;
            }
            index++;
        }
        nextItem.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setOnItemClickListener(null);
        if (quitDialog != null) {
            // The dialog is dismissed together with the view so it does not outlive it; a new one
            // is built on the next Next press.
            quitDialog.dismiss();
            quitDialog = null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listView.setEmptyView(null);
        listView.setAdapter(null);
        // This assumes setupAdapter has already created the adapter in onViewCreated.
        adapter.release();
        adapter = null;
        listView = null;
        activity = null;
        brand = null;
        rootView = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_next, menu);
        nextItem = menu.findItem(R.id.menu_nextBtn_id);
        updateSelection();
    }

    @Override
    public void onDestroyOptionsMenu() {
        // Cleared so that updateSelection skips menu work until a new menu has been created.
        nextItem = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_nextBtn_id) {
            // 数据没有改变
            if (TextUtils.equals(selectedRegion, savedRegion)) {
                activity.onRegionConfirmed(brand);
                return false;
            }

            if (quitListener == null) {
                quitListener = new QuitDialogListener();
            }
            // 弹出提示，退出应用
            quitDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.prompt)
                    .setMessage(R.string.settings_reboot_content)
                    .setPositiveButton(R.string.settings_quit_now, quitListener)
                    .setNegativeButton(R.string.cancel, quitListener)
                    .create();
            quitDialog.show();
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RegionBean model = (RegionBean) adapter.getItem(position);
        // Any tap replaces the selection with that row's code and enables Next. The check state
        // itself comes from the list's choice mode.
        selectedRegion = model.code;
        if (!nextItem.isEnabled()) {
            nextItem.setEnabled(true);
        }
    }

    /**
     * 加载地区数据。<p>
     * 如果地区数据已加载，不再次添加
     */
    private void setupAdapter() {
        if(regions == null) {
            regions = new ArrayList<>();
        }
        // 只有中国
        if(regions.isEmpty()) {
            regions.add(new RegionBean(Locale.CHINA.getCountry(), R.string.region_china));
        }

        if (adapter == null) {
            adapter = new RegionAdapter(activity, regions);
            listView.setAdapter(adapter);
        } else {
            // The existing adapter gets the same list object back through setData.
            adapter.setData(regions);
        }
    }

    private class QuitDialogListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button saves the region and finishes with quitNow. Cancel just
            // closes the dialog and keeps the selection, so pressing Next again shows the dialog
            // again.
            if (DialogInterface.BUTTON_POSITIVE == which) {
                // 保存设置
                FIApp.getInstance().saveRegion(selectedRegion);
                Intent intent = new Intent();
                intent.putExtra("quitNow", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
            dialog.dismiss();
        }
    }
}
