/*
 * Shows the last screen of device setup: the device image and either a generic success message or
 * a summary of personalization choices. setDevice must be called before the view is created, and
 * setPersonalizeBean is optional, because onCreateView and onViewCreated read both fields.
 * onCreateView chooses which of the two panels stays visible. onViewCreated loads the image, marks
 * devices without setup support in red, and fills the personalization texts. The done button only
 * triggers the activity's back navigation.
 */
package com.galrilor.airindex.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.PersonalizeBean;
import com.galrilor.airindex.device.model.AirDevice;
import com.galrilor.airindex.image.ImageLoader;
import com.galrilor.airindex.util.AppUtils;

import java.util.ArrayList;

public class PhilipsEwsReadyFragment extends Fragment implements View.OnClickListener {

    //SomeData
    private PersonalizeBean personalizeBean;
    private AirDevice device;
    // View
    private View rootView;
    private TextView titleText;
    private ImageView deviceImage;
    private AppCompatButton doneButton;
    private TextView successfulText;
    /*Personalized Views*/
    private View personalizedLayout;
    private TextView personalizedAirText, personalizedDateText, personalizedRoomText, personalizedText;

    public static PhilipsEwsReadyFragment newInstance() {
        return new PhilipsEwsReadyFragment();
    }

    /**
     * Takes effect only if set before the first onCreateView. A null bean hides the personalized
     * layout and keeps the success text.
     */
    public void setPersonalizeBean(PersonalizeBean personalizeBean) {
        this.personalizeBean = personalizeBean;
    }

    /**
     * Required before onViewCreated, which dereferences the device without a null check.
     */
    public void setDevice(AirDevice device) {
        this.device = device;
    }

    @Override
    public void onClick(View v) {
        // Only the done button is wired to this listener, so every click means going back.
        getActivity().onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_ap_ews_ready, container, false);
            titleText = (TextView) rootView.findViewById(R.id.ews_ready_title);
            deviceImage = (ImageView) rootView.findViewById(R.id.ews_ready_image);
            doneButton = (AppCompatButton) rootView.findViewById(R.id.ews_ready_btn);
            successfulText = (TextView) rootView.findViewById(R.id.ews_ready_successful_text);
            personalizedLayout = rootView.findViewById(R.id.ews_ready_personalized_layout);
            personalizedAirText = (TextView) rootView.findViewById(R.id.ews_ready_personalized_air_text);
            personalizedDateText = (TextView) rootView.findViewById(R.id.ews_ready_personalized_date_text);
            personalizedRoomText = (TextView) rootView.findViewById(R.id.ews_ready_personalized_room_text);
            personalizedText = (TextView) rootView.findViewById(R.id.ews_ready_personalized_text);
            // 没有个性化数据
            if (personalizeBean == null) {
                AppUtils.setVisibility(personalizedLayout, View.GONE);
            } else {
                AppUtils.setVisibility(successfulText, View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        doneButton.setOnClickListener(null);
        doneButton = null;
        deviceImage = null;
        rootView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        doneButton.setOnClickListener(this);
        doneButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_blue_selector));
        ImageLoader.getInstance().displayImage(deviceImage, device.getImageUrl());
        // For a device without setup support: the title is made INVISIBLE, so it still holds its
        // space. The image becomes the wireframe drawable. successfulText is shown in red at size
        // 22 with the unsupported-model message, even if it was hidden for personalization.
        if (!device.isEwsSupported()) {//No Support Device
            titleText.setVisibility(View.INVISIBLE);
            deviceImage.setImageResource(R.drawable.device_philips_purifier_wireframe);
            successfulText.setTextColor(getResources().getColor(R.color.red_color));
            successfulText.setTextSize(22);
            successfulText.setText(R.string.EWS_UnsupportedModel);
            successfulText.setVisibility(View.VISIBLE);
        }
        if (personalizeBean != null) {
            ArrayList<PersonalizeBean.Reading> readings = personalizeBean.getReadings();
            if (!AppUtils.isEmpty(readings)) {
                // Each reading's name is a string resource id. Names are joined with a comma after
                // each one, then the last character is removed. For example, readings A and B give
                // "A,B," and then "A,B". Only reached for a non-empty list, so the builder always
                // has a trailing comma to delete.
                StringBuilder builder = new StringBuilder();
                for (PersonalizeBean.Reading reading : readings) {
                    builder.append(this.getString(reading.name));
                    builder.append(",");
                }
                int length = builder.length();
                builder.deleteCharAt(length - 1);
                personalizedAirText.setText(builder);
            }
            // Reside and room names are also string resource ids, resolved through getString.
            personalizedDateText.setText(this.getString(personalizeBean.getReside().name));
            personalizedRoomText.setText(this.getString(personalizeBean.getRoom().name));
        }
    }
}
