/*
 * Lists the connection configs (models) of a brand, which callers set with setBrand before the
 * view is created. The model list starts with a header entry named from device_model. For
 * productType "philips_fennobex" it shows only models that ProductFilter treats as FennoBex, for
 * brand "philips" the remaining models, and for other brands all models. A tap routes through the
 * same three-way choice to the host DevicesEditActivity. For other brands the user must first log
 * in, and onActivityResult resumes with selectedModel.
 */
package com.galrilor.airindex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.galrilor.airindex.adapter.ModelAdapter;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.ConnectConfig;
import com.galrilor.airindex.philips.ProductFilter;
import com.galrilor.airindex.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示设备型号列表
 */

public class DeviceModelsFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    public static String TAG = "ModelsFragment";

    /**
     * Both brand and productType are read in onViewCreated and updateTitle, so setBrand must run
     * before the view is created.
     */
    private BrandBean brand;
    private String productType;
    private ArrayList<ConnectConfig> models;
    private ModelAdapter modelAdapter;
    /**
     * headerModel is rebuilt in onViewCreated and cleared in onDetach; selectedModel holds the
     * last tapped row for the login resume.
     */
    private ConnectConfig headerModel, selectedModel;
    private DevicesEditActivity activity;
    private View rootView;
    private TextView hintView;
    private ListView listView;
    private final int REQUEST_LOGIN_MODEL = 40;

    public static DeviceModelsFragment newInstance()
    {
        return new DeviceModelsFragment();
    }

    /*
     * 添加Phlips型号，其它型号，或添加Go-pure型号
     */
    private void updateModels(ArrayList<ConnectConfig> new_models)
    {
        // Each caller returns early when the brand has no models, so the list then stays empty and
        // the list view shows hintView instead.
        if(AppUtils.isEmpty((List<?>)new_models)) return;

        // The first call adopts the given list; later calls copy into the existing list so the
        // adapter keeps the same instance.
        if(null == models){
            models = new_models;
        }else{
            models.clear();
            models.addAll(new_models);
        }
        if(null == modelAdapter)
        {
            modelAdapter = new ModelAdapter(activity, models);
            listView.setAdapter(modelAdapter);
        }else modelAdapter.setData(models);
    }

    /** 显示Go-pure型号*/
    private void showFennoBexModels()
    {
        ArrayList<ConnectConfig> brandModels = brand.models;
        if(AppUtils.isEmpty((List<?>)brandModels)) return;

        // The header goes first, then the FennoBex models in brand order; brand models [A
        // (FennoBex), B (other)] give [header, A].
        ArrayList<ConnectConfig> list = new ArrayList<>();
        list.add(headerModel);

        for(ConnectConfig item : brandModels)
        {
            if( ProductFilter.isFennoBexType(item.type) )
            {
                list.add(item);
            }
        }
        updateModels(list);
    }

    // 显示所有类型型号
    private void showAllModels()
    {
        ArrayList<ConnectConfig> brandModels = brand.models;
        if( AppUtils.isEmpty((List<?>)brandModels) ) return;
        // Copies the list so that inserting the header at index 0 leaves brand.models unchanged.
        ArrayList<ConnectConfig> new_models = new ArrayList<>(brandModels);
        new_models.add(0, headerModel);
        updateModels(new_models);
    }

    /** 显示Philips型号*/
    private void showPhilipsModels()
    {
        ArrayList<ConnectConfig> brandModels = brand.models;
        if(AppUtils.isEmpty((List<?>)brandModels)) return;

        ArrayList<ConnectConfig> list = new ArrayList<>();
        list.add(headerModel);

        for(ConnectConfig item : brandModels)
        {
            // The inverse of showFennoBexModels: every non-Go-pure model after the header.
            if(! ProductFilter.isFennoBexType(item.type) )
            {
                list.add(item);
            }
        }
        updateModels(list);
    }

    /** 设置Brand Model*/
    public void setBrand(BrandBean brand, String productType)
    {
        this.brand = brand;
        this.productType = productType;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results go to super and connect nothing.
        if( Activity.RESULT_CANCELED == resultCode ){
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode)
        {
            case REQUEST_LOGIN_MODEL:
                // Continues the connection interrupted by login, using the model stored in
                // onItemClick.
                activity.connectModel(brand, selectedModel);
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
        // Attaching to any host other than DevicesEditActivity throws ClassCastException here.
        activity = (DevicesEditActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is reused while rootView is set; onDetach clears it.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_philips_model_choose, container, false);
            hintView = (TextView)rootView.findViewById(R.id.philipsModel_hint_id);
            listView = (ListView) rootView.findViewById(R.id.philipsModel_list_id);
            listView.setEmptyView(hintView);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The click listener is set again in onViewCreated when the view returns.
        listView.setOnItemClickListener(null);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listView.setEmptyView(null);
        listView.setAdapter(null);
        if(null != modelAdapter)
        {
            modelAdapter.release();
            modelAdapter = null;
        }
        listView = null;
        activity = null;
        brand = null;
        rootView = null;
        hintView = null;
        headerModel = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        if(!hidden){
            updateTitle();
        }
    }

    private void updateTitle()
    {
        // Checks productType before brandId, in the same order as onViewCreated and onItemClick,
        // so a FennoBex product under the philips brand gets the car purifier title.
        if("philips_fennobex".equals(productType)){
            activity.setTitle(R.string.Philips_CarPurifierType);
        }else if( "philips".equals(brand.brandId) ){
            activity.setTitle(R.string.Philips_PurifierType);
        }else{
            activity.setTitle(R.string.Philips_Products_Monitor);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position goes to the adapter unchanged; the header entry is element 0 of the model
        // list.
        ConnectConfig model = modelAdapter.getItem(position);
        selectedModel = model;
        // A row whose type is null or that is not enabled does nothing, but selectedModel is still
        // overwritten.
        if(null == model.type || !model.enabled) return;
        if("philips_fennobex".equals(productType)){
            activity.connectFennoBex(brand, model);
        }else if( "philips".equals(brand.brandId) ){
            // For the philips brand a tap opens the type chooser for productType rather than
            // connecting the model.
            activity.showPhilipsTypes(brand, productType);
        }else{
            // 是否已登录
            if(null == FIApp.getInstance().getUser()){
                // Without a user the login screen opens first; onActivityResult then connects
                // selectedModel.
                FIUserActivity.startForResult(this, brand.brandId, REQUEST_LOGIN_MODEL);
                return;
            }
            activity.connectModel(brand, model);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        updateTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(this);

        // The header is created before the show methods run, because each of them inserts it
        // first.
        headerModel = new ConnectConfig();
        headerModel.name = getString(R.string.device_model);

        if("philips_fennobex".equals(productType))
        {
            // 显示Go-pure型号
            showFennoBexModels();
        }
        else if( "philips".equals(brand.brandId) )
        {
            showPhilipsModels();
        }
        else
        {
            // Only non-philips brands get this hint text for an empty list.
            hintView.setText(R.string.no_available_device_product);
            showAllModels();
        }
    }

    @Override
    public String getPageName() {
        return TAG;
    }
}
