/*
 * Shows the brands a device can be added from and starts the add, connect or QR flow for the
 * chosen one through the hosting DevicesEditActivity. Brands come from the app-wide cache on
 * FIApp; when it holds neither a brand list nor a stored response, a BrandsLoadTask fetches them
 * through DeviceApi and calls showBrands again. A header row offers a sample entry and a QR scan
 * entry. Flows that need a logged-in user first start FIUserActivity for a result, and
 * onActivityResult resumes them using selectedBrand. Views are built once per attach and torn down
 * in onDetach.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.activity.FIUserActivity;
import com.galrilor.airindex.adapter.BrandAdapter;
import com.galrilor.airindex.bean.ApiResponse;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.manager.QrCodeConnector;
import com.galrilor.airindex.network.DeviceApi;
import com.galrilor.airindex.util.AppUtils;
import com.galrilor.airindex.util.Logger;
import com.galrilor.airindex.widget.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Brand List
 */

public class BrandListFragment extends BaseFragment
{
    /**
     * Also returned by getPageName as this page's name.
     */
    public static String TAG = "BrandsFragment";

    private View rootView;
    private ListView listView;
    private View emptyView;
    private View headerView;
    private TextView sampleText, qrCodeText;
    /**
     * Created by the first showBrands call that gets past loading and reused afterwards through
     * setData.
     */
    BrandAdapter brandAdapter;
    /**
     * The brand request in flight, if any; onDetach stops it through cancelLoadTask so its
     * callback does not run against a detached fragment.
     */
    private BrandsLoadTask loadTask;

    // all brands
    private ArrayList<BrandBean> brands;

    /**
     * The brand last tapped in the list; the login-gated requests read it again in
     * onActivityResult, so it must be set before any of them starts.
     */
    BrandBean selectedBrand;
    /**
     * Set in onAttach by casting the host, so attaching to any other activity throws
     * ClassCastException; cleared in onDetach.
     */
    DevicesEditActivity activity;

    private DeviceApi brandRepository;
    private QrCodeConnector qrCodeConnector;

    /**
     * Request codes matched in onActivityResult; REQUEST_QR_SCAN is handed to
     * activity.startQrScan, and the connect and sample codes go with the login screen.
     */
    private final int REQUEST_ADD_DEVICE = 20;
    private final int REQUEST_CONNECT_BRAND = 22;
    private final int REQUEST_DEFAULT_MODEL = 23;
    private final int REQUEST_SAMPLE_CONNECT = 24;
    private final int REQUEST_SAMPLE_ADD = 25;
    private final int REQUEST_QR_SCAN = 26;

    // 快速点击判定
    long unusedTimestamp;

    public static BrandListFragment newInstance()
    {
        return new BrandListFragment();
    }

    public BrandListFragment(){}

    private void cancelLoadTask()
    {
        // Cancels only a task that exists, is not already cancelled and has not finished; loadTask
        // is reset to null only in that case.
        if(null != loadTask && !loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED){
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    // 添加设备, step 1
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Debounce shared with the header clickListener: a tap within 1000 ms of the last
            // accepted tap is dropped. For example, taps at 5000, 5800 and 6100 ms run only the
            // first and third. uptimeMillis is not affected by wall-clock changes.
            long current = SystemClock.uptimeMillis();
            if(( current - unusedTimestamp ) <= 1000) return;
            unusedTimestamp = current;

            // List positions count the header rows, so they are subtracted to reach the adapter
            // index; with one header, position 1 maps to brand 0. If the adapter yields no brand,
            // the tap does nothing.
            BrandBean brand = brandAdapter.getItem(position - listView.getHeaderViewsCount());
            if(null == brand) return;

            selectedBrand = brand;
            openBrand(brand);
        }
    };

    // 添加设备, step 2
    final void openBrand(BrandBean brand)
    {
        // 打开Brand对应的设备
        activity.addDevice(brand);
    }

    /**
     * Without a logged-in user, login opens first and onActivityResult continues with
     * connectSample on any result that is not cancelled; otherwise it connects straight away.
     */
    final void connectSampleBrand()
    {
        if(null == FIApp.getInstance().getUser())
        {
            FIUserActivity.startForResult(this, selectedBrand.brandId, REQUEST_SAMPLE_CONNECT);
        }
        else
        {
            activity.connectSample(selectedBrand);
        }
    }

    /**
     * Same login gate as connectSampleBrand, resuming through REQUEST_CONNECT_BRAND.
     */
    final void connectBrand()
    {
        if(null == FIApp.getInstance().getUser())
        {
            FIUserActivity.startForResult(this, selectedBrand.brandId, REQUEST_CONNECT_BRAND);
        }
        else
        {
            activity.connectBrand(selectedBrand);
        }
    }

    final void addBrandWithDefaultModel()
    {
        // Adds selectedBrand under the model name "default" without a login check.
        activity.addDeviceWithModel(selectedBrand, "default");
    }

    // 通过QR Code连接
    private void connectByQrCode(String qrCode)
    {
        Logger.debug(TAG, "QR Code Connect = "+qrCode);
        // The dialog stays up until QrConnectCallback reports back.
        activity.showLoadingDialog();

        // One connector is created on the first scan and reused for later scans; onDetach releases
        // it.
        if(null == qrCodeConnector){
            qrCodeConnector = new QrCodeConnector(getContext(), new QrConnectCallback());
        }
        qrCodeConnector.connect(qrCode);

    }
    /**
     * Success closes the loading dialog and finishes the host activity; onError and onFailure both
     * close the dialog and show the add-failure toast.
     */
    private class QrConnectCallback implements QrCodeConnector.Callback
    {
        @Override
        public void onSuccess() {
            activity.dismissLoadingDialog();
            activity.finish();
        }

        @Override
        public void onError() {
            onFailure();
        }

        @Override
        public void onFailure() {
            activity.dismissLoadingDialog();
            ToastUtils.show(R.string.add_device_fail);
        }
    }

    /**
     * doInBackground runs the request off the main thread; onPostExecute then runs on the main
     * thread.
     */
    private class BrandsLoadTask extends AsyncTask<Void, Void, ApiResponse>
    {
        @Override
        protected ApiResponse doInBackground(Void... params){
            return brandRepository.getBrands("app", null);
        }

        @Override
        protected void onPostExecute(ApiResponse response){
            // Only a successful response on a task that has not been cancelled is cached on FIApp,
            // and showBrands then re-reads it. The dialog is dismissed in every case, so a failed
            // load does not leave it showing.
            if(!isCancelled() && response.isSuccess()){
                FIApp app = FIApp.getInstance();
                app.setBrandsResponse(response);
                showBrands();
            }
            activity.dismissLoadingDialog();
        }
    }

    /**
     * Shows the loading dialog that BrandsLoadTask.onPostExecute dismisses.
     */
    private void loadBrands()
    {
        activity.showLoadingDialog();
        brandRepository = DeviceApi.getInstance(getContext());
        loadTask = new BrandsLoadTask();
        loadTask.execute();
    }

    // 获取设备的信息
    private void showBrands()
    {
        // The brand list is filled only once; later calls only push the existing list to the
        // adapter.
        if( null == brands )
        {
            FIApp app = FIApp.getInstance();
            ArrayList<BrandBean> brandBeen = app.getBrands();
            // The brands are copied so that clearing this list in onDetach leaves the app-wide
            // cache intact.
            if(null != brandBeen)
            {
                // 确保list为独立数据
                brands = new ArrayList<>(brandBeen);
            }
            else if(null == app.getBrandsResponse())
            {
                // 读取Brand数据
                loadBrands();
                // Nothing is shown yet; onPostExecute calls showBrands again once the response is
                // cached. A stored response prevents a second request even when it gives no brand
                // list.
                return;
            }
        }
        // The adapter is attached to the list view once; later calls hand it the list again
        // through setData.
        if(null == brandAdapter)
        {
            brandAdapter = new BrandAdapter(activity, brands);
            listView.setAdapter(brandAdapter);
        }else brandAdapter.setData(brands);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Logger.debug(TAG, String.format("onActivityResult(%s , %s)", requestCode, resultCode));
        // Cancelled results go to super and resume nothing.
        if(resultCode == Activity.RESULT_CANCELED){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode)
        {
            case REQUEST_DEFAULT_MODEL:
                activity.addDeviceWithModel(selectedBrand, "default");
                break;
            case REQUEST_ADD_DEVICE:
                activity.addDevice(selectedBrand);
                break;
            case REQUEST_CONNECT_BRAND:
                activity.connectBrand(selectedBrand);
                break;
            case REQUEST_SAMPLE_CONNECT:
                activity.connectSample(selectedBrand);
                break;
            case REQUEST_SAMPLE_ADD:
                activity.addDevice(selectedBrand);
                break;
            case REQUEST_QR_SCAN:
                // The scanned text arrives in the "text" extra and starts the QR connection.
                connectByQrCode(data.getStringExtra("text"));
                super.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        activity = (DevicesEditActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is kept between calls, so the header is added and the listeners set only once
        // per attach; onDetach nulls rootView so the next attach inflates again.
        if (null == rootView)
        {
            rootView = inflater.inflate(R.layout.fragment_device_brand_list, container, false);
            listView = (ListView) rootView.findViewById(R.id.brand_listView_id);
            emptyView = rootView.findViewById(R.id.brand_hint_id);
            listView.setEmptyView(emptyView);

            // 顶部列表头部
            headerView = inflater.inflate(R.layout.fragment_device_brand_list_header, listView, false);
            sampleText = (TextView) headerView.findViewById(R.id.brand_header_sample);
            qrCodeText = (TextView) headerView.findViewById(R.id.brand_header_qrcode_scan);

            listView.addHeaderView(headerView);
            listView.setOnItemClickListener(itemClickListener);

            // The same right-arrow drawable is drawn at the end of both header rows.
            VectorDrawableCompat dc = VectorDrawableCompat.create(activity.getResources(), R.drawable.arrow_right_gray, activity.getTheme());

            // 检查是否存在推荐Brand
            if(AppUtils.isEmpty((List<?>)FIApp.getInstance().getSampleBrands())){
                sampleText.setVisibility(View.GONE);
            }else{
                sampleText.setCompoundDrawablesWithIntrinsicBounds(null, null, dc, null);
                sampleText.setOnClickListener(clickListener);
            }
            qrCodeText.setCompoundDrawablesWithIntrinsicBounds(null ,null,dc, null);
            qrCodeText.setOnClickListener(clickListener);
        }
        return rootView;
    }

    /**
     * Handles the two header rows and shares unusedTimestamp with the item listener, so a header
     * tap followed by an item tap within one second drops the second tap.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            long current = SystemClock.uptimeMillis();
            if(( current - unusedTimestamp ) <= 1000) return;
            unusedTimestamp = current;

            int viewId = view.getId();
            if(viewId == R.id.brand_header_qrcode_scan){
                activity.startQrScan(REQUEST_QR_SCAN);
            }else if(viewId == R.id.brand_header_sample){
                activity.showSample();
            }
        }
    };

    @Override
    public void onDetach()
    {
        // Stops the pending load, unhooks the list view, releases the adapter and connector and
        // nulls every reference, so the next attach rebuilds everything from the cache.
        super.onDetach();
        cancelLoadTask();
        listView.setEmptyView(null);
        listView.removeHeaderView(headerView);
        listView.setAdapter(null);
        listView.setOnItemClickListener(null);
        sampleText.setOnClickListener(null);

        if(null != brandAdapter){
            brandAdapter.release();
        }
        // Clears only this fragment's copy of the brands, not the FIApp list.
        if(!AppUtils.isEmpty((List<?>)brands)){
            brands.clear();
        }
        if(null != qrCodeConnector){
            qrCodeConnector.release();
        }
        qrCodeConnector = null;
        brands = null;
        headerView = null;

        brandAdapter = null;
        rootView = null;
        emptyView = null;
        listView = null;
        activity = null;
        selectedBrand = null;
        brandRepository = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // onStart does not run when the fragment is only shown again, so the title is reset here.
        if(!hidden){
            activity.setTitle(R.string.connect_device);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        activity.setTitle(R.string.connect_device);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView because showBrands needs listView to attach the adapter.
        showBrands();
    }

    @Override
    public String getPageName() {
        return TAG;
    }
}
