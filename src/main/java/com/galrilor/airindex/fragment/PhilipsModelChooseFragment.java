/*
 * Shows the purifier models held by the app object in a list and reports the tapped one to the
 * host activity. When a view is created, loadModels copies the app's model list into this
 * fragment's own list and hands it to a ModelAdapter. A tap passes the brand set through setBrand
 * and the chosen model name to DevicesEditActivity.onModelChosen. The inflated view is kept across
 * view recreations and is only let go in onDetach.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galrilor.airindex.FIApp;
import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.ModelAdapter;
import com.galrilor.airindex.activity.DevicesEditActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.ModelBean;

import java.util.ArrayList;

/**
 * 选择飞利浦空气净化器型号
 */
public class PhilipsModelChooseFragment extends Fragment implements AdapterView.OnItemClickListener {

    private BrandBean brand;
    private DevicesEditActivity activity;

    private ArrayList<ModelBean> models;
    private ModelAdapter adapter;

    private View rootView;
    private ListView listView;
    private View emptyHint;

    public static PhilipsModelChooseFragment newInstance() {
        return new PhilipsModelChooseFragment();
    }

    public void setBrand(BrandBean brand) {
        this.brand = brand;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DevicesEditActivity, or this cast throws ClassCastException when the
        // fragment is attached.
        this.activity = (DevicesEditActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is only cleared in onDetach, so a view recreated after onDestroyView reuses the
        // same inflated tree and ListView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_philips_model_choose, container, false);
            emptyHint = rootView.findViewById(R.id.philipsModel_hint_id);
            listView = (ListView) rootView.findViewById(R.id.philipsModel_list_id);
            // The hint shows whenever the adapter has no rows, for example when the app returns no
            // model list.
            listView.setEmptyView(emptyHint);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(this);
        // Runs on every view creation, so the rows are rebuilt from the app's current model list
        // each time.
        loadModels();
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.setTitle(R.string.device_model);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listView.setOnItemClickListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listView.setEmptyView(null);
        listView.setAdapter(null);
        // This assumes loadModels has already created the adapter in onViewCreated; if no view was
        // ever created, adapter is null here.
        adapter.release();
        adapter = null;
        listView = null;
        activity = null;
        brand = null;
        rootView = null;
        emptyHint = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ModelBean model = adapter.getItem(position);
        // brand is whatever setBrand stored and is passed on unchecked, so it is null if setBrand
        // was never called.
        activity.onModelChosen(brand, model.modelName);
    }

    /**
     * 加载型号数据。
     */
    private void loadModels() {
        // The same list object is cleared and refilled rather than replaced, so repeated loads do
        // not duplicate rows.
        if (models == null) {
            models = new ArrayList<>();
        } else {
            models.clear();
        }

        ArrayList<ModelBean> array = FIApp.getInstance().getModels();
        if (array != null) {
            models.addAll(array);
        }

        // The adapter is created once around this list; later loads give it the refilled list
        // through setData.
        if (adapter == null) {
            adapter = new ModelAdapter(activity, models);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(models);
        }
    }
}
