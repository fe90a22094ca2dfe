/*
 * Shows a list of sample monitoring devices inside DevicesEditActivity. On view creation it first
 * tries the application-wide cache in FIApp; if neither a cached device list nor a cached response
 * exists, a background task asks DeviceRepository for the devices, stores a successful response in
 * FIApp and runs the list loading again. Tapping a row opens MonitorDetailsActivity, and any
 * non-cancelled result marks the host's devices as changed. onDetach cancels a pending task and
 * drops the view, adapter, list and host references.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.MonitorDetailsActivity;
import com.galrilor.airindex.adapter.DeviceListAdapter;
import com.galrilor.airindex.basics.AppUtils;
import com.galrilor.airindex.bean.DeviceBean;
import com.galrilor.airindex.bean.DevicesResponse;
import com.galrilor.airindex.data.DeviceRepository;

import java.util.ArrayList;

public class SampleDevicesFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Passed to MonitorDetailsActivity.start and matched in onActivityResult to pick out results
     * from the detail screen.
     */
    private final int requestCode = 30;

    private DevicesEditActivity activity;
    private ListView listView;
    private DeviceListAdapter adapter;
    private ArrayList<DeviceBean> devices;

    private SampleDevicesTask loadTask;
    private DeviceRepository deviceRepository;

    public static SampleDevicesFragment newInstance() {
        return new SampleDevicesFragment();
    }

    public SampleDevicesFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DevicesEditActivity, or this cast throws; the host supplies the
        // title, the loading indicator and the devicesChanged flag.
        activity = (DevicesEditActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated ListView is kept in a field and returned again on later calls until
        // onDetach sets it to null.
        if (listView == null) {
            listView = (ListView) layoutInflater.inflate(R.layout.fragment_sample_devices, viewGroup, false);
        }
        return listView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        listView.setOnItemClickListener(this);
        // Runs after listView is set, because loadDevices attaches the adapter to it.
        loadDevices();
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setTitle(R.string.device_sample);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling first keeps onPostExecute from running after activity and listView are set to
        // null below.
        cancelLoadTask();
        if (adapter != null)
            adapter.release();

        listView.setOnItemClickListener(null);
        listView.setAdapter(null);
        if (!AppUtils.isEmpty(devices)) {
            devices.clear();
        }
        listView = null;
        adapter = null;
        devices = null;
        activity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == this.requestCode) {
            // Any result other than RESULT_CANCELED counts as an edit.
            if (resultCode != Activity.RESULT_CANCELED) {
                // 检测到有监测设备被编辑
                activity.devicesChanged = true;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceBean bean = adapter.getItem(position);
        if (bean != null) {
            bean.mode = 1;
            MonitorDetailsActivity.start(SampleDevicesFragment.this, bean, requestCode);
        }
    }

    private void loadDevices() {
        // The cached list is copied, so clearing devices in onDetach leaves the FIApp cache
        // intact. With no list and no cached response, the task is started and this method
        // returns; the task calls it again on success.
        if (devices == null) {
            FIApp app = FIApp.getInstance();
            ArrayList<DeviceBean> list = app.getSampleDevices();
            if (list != null) {
                devices = new ArrayList<>(list);
            } else if (app.getSampleResponse() == null) {
                startLoadTask();
                return;
            }
        }
        // The adapter is created once, and later calls only swap its data.
        if (adapter == null) {
            adapter = new DeviceListAdapter(getContext(), devices);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(devices);
        }
    }

    /** 开始加载样本监测 */
    private void startLoadTask() {
        activity.showLoading();
        if (deviceRepository == null)
            deviceRepository = DeviceRepository.getInstance(activity.getApplicationContext());

        loadTask = new SampleDevicesTask();
        loadTask.execute();
    }

    /** 取消加载样本监测 */
    private void cancelLoadTask() {
        // Only a task that is still pending or running is cancelled, and only then is the
        // reference cleared.
        if (loadTask != null &&
                !loadTask.isCancelled() &&
                loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private class SampleDevicesTask extends AsyncTask<Void, Void, DevicesResponse> {
        @Override
        protected DevicesResponse doInBackground(Void... params) {
            return queryDevices(params);
        }

        @Override
        protected void onPostExecute(DevicesResponse response) {
            onDevicesLoaded(response);
        }

        protected DevicesResponse queryDevices(Void... params) {
            return deviceRepository.requestDevices("app", null);
        }

        protected void onDevicesLoaded(DevicesResponse response) {
            // A cancelled task or a failed response leaves the cache and list untouched, but the
            // loading indicator is still dismissed.
            if (!isCancelled() && response.isSuccess()) {
                // 置入缓存
                FIApp.getInstance().setSampleResponse(response);
                // 设备列表重新加载
                loadDevices();
            }
            activity.dismissLoading();
        }
    }
}
