/*
 * Edit screen for the saved device list, built on a SlideRecyclerView that calls back here to
 * reorder rows by drag and to delete them by swipe. DeviceManager supplies the list in onStart and
 * reports newly added devices through deviceListener, which appends to the same list the adapter
 * shows. Deleting picks a DeviceManager call and a broadcast action by device type, then
 * broadcasts the device id. The add menu item asks the host activity to open the add-device
 * screen, and emptyView is toggled whenever the list becomes empty or non-empty.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.adapter.DeviceAdapter2;
import com.galrilor.airindex.bean.ApiResponse;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.kit.Analytics;
import com.galrilor.airindex.manager.DeviceManager;
import com.galrilor.airindex.philips.BluetoothManager;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.widget.ToastUtils;
import com.galrilor.airindex.widget.recycler.DividerDecoration;
import com.galrilor.airindex.widget.recycler.SlideRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备编辑, 拖拽 Drag移动
 */
public class DevicesEditFragment extends BaseFragment implements SlideRecyclerView.SlideCallback
{
    DevicesEditActivity activity;

    private View rootView;
    View emptyView;
    private SlideRecyclerView recyclerView;
    private DividerDecoration itemDecoration;
    private final int REQUEST_SCAN = 10;

    /**
     * The adapter is given this same list instance, so every change is made in place and followed
     * by a notify call.
     */
    ArrayList<DeviceBean> devices = new ArrayList<>();
    DeviceAdapter2 adapter;

    private DeviceManager deviceManager;


    public static DevicesEditFragment newInstance()
    {
        return new DevicesEditFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A scan result keeps the text after its last slash as the device code; "x/y/ABC" gives
        // "ABC", and text without a slash is ignored.
        if(REQUEST_SCAN == requestCode && Activity.RESULT_OK == resultCode && null != data)
        {
            String code = data.getStringExtra("text");
            if(!code.contains("/")) return;
            code = code.substring(code.lastIndexOf("/")+1, code.length());
            deviceManager.addByCode(code);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = (DevicesEditActivity)getActivity();
        // A new DeviceManager is made per attach with deviceListener and released in onDetach.
        deviceManager = new DeviceManager(context, deviceListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_add, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The views, adapter and decoration are built once and reused until onDetach nulls
        // recyclerView.
        if(null == recyclerView)
        {
            rootView = inflater.inflate(R.layout.fragment_devices_edit, container, false);
            emptyView = rootView.findViewById(R.id.editDeviceList_hint_id);
            LinearLayoutManager layoutManager = new LinearLayoutManager(null, LinearLayoutManager.VERTICAL, false);
            itemDecoration = new DividerDecoration(getContext());
            // The adapter gets the application context rather than the activity.
            adapter = new DeviceAdapter2(getContext().getApplicationContext(), devices);

            recyclerView = (SlideRecyclerView)rootView.findViewById(R.id.editDeviceList_listView_id);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(itemDecoration);
            recyclerView.setTouchEventCallback(this);
            recyclerView.setAdapter(adapter);
            // Called after the adapter and slide callback are set, since it wires drag and swipe
            // to them.
            recyclerView.setupItemTouchHelper();
        }
        return rootView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Releases the manager and adapter, detaches everything from the recycler view and nulls
        // the references; a later attach then builds a new devices list in onCreateView.
        deviceManager.release();
        devices.clear();
        if(null != adapter){
            adapter.release();
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        recyclerView.setTouchEventCallback(null);
        recyclerView.removeItemDecoration(itemDecoration);
        itemDecoration = null;

        deviceManager = null;
        recyclerView = null;
        adapter = null;
        devices = null;
        activity = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if(!hidden){
            activity.setTitle(R.string.edit_device_list);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if( id == R.id.menu_add_id )
        {
            activity.showAddDevice(true);
        }
        // Returns super's result even after opening the add screen.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        activity.setTitle(R.string.edit_device_list);
        // The list is reloaded on each start, replacing the old contents, and the empty hint is
        // shown or hidden to match.
        devices.clear();
        devices.addAll(deviceManager.getDevices());
        adapter.notifyDataSetChanged();
        if(AppUtils.isEmpty((List<?>)devices)){
            AppUtils.setVisibility(emptyView, View.VISIBLE);
        }else{
            AppUtils.setVisibility(emptyView, View.GONE);
        }
    }

    private DeviceManager.DeviceManagerListener deviceListener = new DeviceManager.DeviceManagerListener() {

        // Only the purifier and monitor add callbacks and onAddMonitorFail dismiss the loading
        // dialog; the AirPoint and FennoBex adds leave it as it is.
        @Override
        public void onAddPurifier(DeviceBean device)
        {
            // Of the add callbacks, purifier and monitor adds and monitor failures dismiss the
            // loading dialog.
            devices.add(device);
            adapter.notifyDataSetChanged();
            AppUtils.setVisibility(emptyView, View.GONE);
            activity.dismissLoadingDialog();
        }

        @Override
        public void onAddAirPointDevice(DeviceBean device)
        {
            devices.add(device);
            adapter.notifyDataSetChanged();
            AppUtils.setVisibility(emptyView, View.GONE);
        }

        @Override
        public void onAddFennobexDevice(DeviceBean device) {
            devices.add(device);
            adapter.notifyDataSetChanged();
            AppUtils.setVisibility(emptyView, View.GONE);
        }

        @Override
        public void onAddMonitorDevice(DeviceBean device) {
            devices.add(device);
            adapter.notifyDataSetChanged();
            AppUtils.setVisibility(emptyView, View.GONE);
            activity.dismissLoadingDialog();
        }

        @Override
        public void onAddMonitorFail(ApiResponse response) {
            activity.dismissLoadingDialog();
            // The list is left unchanged on failure; only the dialog and the toast react.
            ToastUtils.show(R.string.add_device_fail);
        }
    };

    /**
     * Every row may be dragged or swiped.
     */
    @Override
    public boolean canSwipe(int position) {
        // 所有设备都可以移动
        return true;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Flags the host so it knows the order was edited.
        activity.devicesChanged = true;
        // update item order
        deviceManager.moveDevice(devices, fromPosition, toPosition);

        // Notifies after DeviceManager has reordered devices, so getItem(toPosition) returns the
        // device that was moved.
        adapter.notifyItemMoved(fromPosition, toPosition);
        DeviceBean device = adapter.getItem(toPosition);
        if(null != device){
            Analytics.logDeviceMoved(device.brand);
        }
        return true;
    }

    @Override
    public void deleteDevice(View v, int position)
    {
        // A position outside the list is ignored.
        if( AppUtils.isOutOfRange(devices, position)) return;
        DeviceBean device = devices.remove(position);
        adapter.notifyDataSetChanged();

        // Each type picks the manager call and the action: types 2 and 4 call deletePurifier and
        // send PHILIPS_DELETED; 6 and 7 call deleteMonitor with the default action; 3 disconnects
        // its Bluetooth connection, calls deleteDevice and sends FENNOBEX_DELETE; other types call
        // deleteDevice with the default action.
        String action = "com.galrilor.airindex.DEVICE_DELETED";
        int deviceType = device.type;
        if( 2 == deviceType || 4 == deviceType )
        {
            deviceManager.deletePurifier(device);
            action = "com.galrilor.airindex.PHILIPS_DELETED";
        }
        else if( 6 == deviceType || 7 == deviceType )
        {
            deviceManager.deleteMonitor(device);
        }
        else if( 3 == deviceType )
        {
            BluetoothManager bm = BluetoothManager.getInstance(device.bluetoothAddress, device.bluetoothName);
            bm.disconnect();
            deviceManager.deleteDevice(device);
            action = "com.galrilor.airindex.FENNOBEX_DELETE";
        }
        else
        {
            deviceManager.deleteDevice(device);
        }
        if(AppUtils.isEmpty((List<?>)devices)){
            AppUtils.setVisibility(emptyView, View.VISIBLE);
        }

        // The broadcast carries the deleted device's id in the "deviceId" extra.
        Intent intent = new Intent(action);
        intent.putExtra("deviceId", device.deviceId);
        activity.sendBroadcast(intent);

        Analytics.logDeviceDeleted(device.brand);
    }

    @Override
    public String getPageName() {
        // A fixed page name, unlike the other fragments, which return TAG.
        return "DevicesEditFragment";
    }
}
