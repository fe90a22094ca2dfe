/*
 * Shows a list of devices handed in by the host DeviceActivity and forwards a tapped device to the
 * activity's detail screen. setDevices must be called before the fragment starts: onStart gives
 * the list to the adapter and uses its first device's brand name in the header. The inflated view
 * and the adapter are created once and reused when the view is recreated.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrilor.airindex.DeviceActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.DeviceListAdapter;
import com.galrilor.airindex.model.Device;

import java.util.ArrayList;

/**
 * 显示设备列表
 */
public class DevicesListFragment extends Fragment {

    /**
     * Created empty with null data, then filled from devices on each start.
     */
    DeviceListAdapter adapter;
    DeviceActivity activity;
    /**
     * The same list backs the header, the adapter and click lookups, so a tapped position indexes
     * directly into it.
     */
    private ArrayList devices;
    private ListView listView;
    private View rootView;

    public static DevicesListFragment newInstance() {
        return new DevicesListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (DeviceActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view keeps the list, its listener and its adapter from the first
        // creation.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_sample_devices, container, false);
            listView = (ListView) rootView.findViewById(R.id.sampleDevices_listView_id);
            listView.setOnItemClickListener(itemClickListener);
            // set adapter
            if(adapter == null) {
                adapter = new DeviceListAdapter(activity.getApplicationContext(), null);
                listView.setAdapter(adapter);
            }
        }

        return rootView;
    }

    public void setDevices(ArrayList devices) {
        this.devices = devices;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 设置头部UI
        setupHeader();
        // Data is pushed on start rather than at creation, so a list replaced through setDevices
        // is shown when the fragment is started again.
        adapter.setData(devices);
    }

    private void setupHeader(){
        TextView left = activity.getLeftButton();
        TextView title = activity.getTitleView();
        TextView right = activity.getRightButton();

        // The header assumes a non-empty list and takes the brand name from its first device.
        Device device = (Device) devices.get(0);
        left.setText(device.brandName);
        int padding = activity.getHeaderPadding();
        // Left padding is zero because the back-arrow drawable sits at the start of the button.
        left.setPadding(0, 0, padding, 0);
        left.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_back_blue_selector, 0, 0, 0);
        right.setVisibility(View.GONE);
        title.setText(R.string.device_text);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is used directly on devices, which matches the adapter only while both
            // hold the same list.
            Device dev = (Device) devices.get(position);
            activity.showDeviceDetail(dev);
        }
    };

    @Override
    public void onDestroy() {
        // The click listener is removed because the cached view and list outlive individual view
        // creations.
        listView.setOnItemClickListener(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }
}
