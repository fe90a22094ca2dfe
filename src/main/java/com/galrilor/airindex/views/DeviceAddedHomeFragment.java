/*
 * Entry screen for adding a device, with three buttons that hand off to the host DeviceActivity.
 * The fragment keeps a reference to that activity from attach to detach. It reuses one inflated
 * view across view recreations. On every start it rewrites the activity's shared header. Clicks
 * either open the activity's brand or sample lists, or start CaptureActivity when no device is
 * connected.
 */
package com.galrilor.airindex.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrilor.airindex.CaptureActivity;
import com.galrilor.airindex.DeviceActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.base.LogUtil;
import com.galrilor.airindex.base.ToastUtil;

/**
 * 添加设备入口界面
 */
public class DeviceAddedHomeFragment extends Fragment implements
		View.OnClickListener{

    /**
     * Host activity, set in onAttach and cleared in onDetach; header setup and click handling both
     * depend on it.
     */
    private DeviceActivity activity;
    private View rootView;
    /**
     * Views for adding an operator device, following a personal device and adding a sampling-point
     * device.
     */
    private View addButton, followButton, sampleButton;

	public static DeviceAddedHomeFragment newInstance() {
		return new DeviceAddedHomeFragment();
	}

    @Override
    public void onAttach(Activity activity) {
        LogUtil.debug("DeviceAddedHomeFragment", "onAttach()");
        super.onAttach(activity);
        // The cast means this fragment can only be hosted by DeviceActivity; any other host throws
        // ClassCastException here.
        this.activity = (DeviceActivity) activity;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.debug("DeviceAddedHomeFragment", "onCreateView()");
        // The inflated view is cached, so returning from the back stack reuses it and its
        // listeners instead of inflating again.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_device_added_home, container, false);
            addButton = rootView.findViewById(R.id.deviceHome_addBtn_id);
            followButton = rootView.findViewById(R.id.deviceHome_followBtn_id);
            sampleButton = rootView.findViewById(R.id.deviceHome_sampleBtn_id);
            // add click listener
            addButton.setOnClickListener(this);
            followButton.setOnClickListener(this);
            sampleButton.setOnClickListener(this);
        }
		return rootView;
	}

    @Override
    public void onStart() {
        LogUtil.debug("DeviceAddedHomeFragment", "onStart()");
        super.onStart();
        // 设置头部UI
        setupHeader();
    }

    private void setupHeader(){
        TextView left = activity.getLeftButton();
        TextView title = activity.getTitleView();
        TextView right = activity.getRightButton();

        // The left header button becomes a plain "cancel" text: padding on both sides and no
        // back-arrow drawable.
        left.setText(R.string.cancel);
        int padding = activity.getHeaderPadding();
        left.setPadding(padding, 0, padding, 0);
        left.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        right.setVisibility(View.GONE);
        title.setText(R.string.add_device);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.deviceHome_addBtn_id:// 运营商添加设备列表
                activity.showBrandList();
                break;
            case R.id.deviceHome_followBtn_id:// 关注个人设备
                // Following a personal device is refused with a toast while the activity reports a
                // connected device.
                if(activity.isDeviceConnected()) {
                    ToastUtil.show(R.string.disconnect_da, 0);
                } else {
                    Intent intent = new Intent(activity.getApplicationContext(), CaptureActivity.class);
                    // Request code 10 identifies the scanner result when it returns to this
                    // fragment.
                    startActivityForResult(intent, 10);
                }
                break;
            case R.id.deviceHome_sampleBtn_id:// 添加采样点设备列表
                activity.showSampleList();
                break;
        }
    }

    @Override
	public void onDestroy() {
        LogUtil.debug("DeviceAddedHomeFragment", "onDestroy()");
		super.onDestroy();
	}

    @Override
    public void onDetach() {
        LogUtil.debug("DeviceAddedHomeFragment", "onDetach()");
        super.onDetach();
        // Dropping the reference avoids holding the activity after detach; the handlers above must
        // not run after this.
        activity = null;
    }
}
