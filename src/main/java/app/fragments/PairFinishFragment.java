/*
 * Shows the result of a successful pairing: a device icon, either a success text or an
 * unsupported-model message, optional personalized readings, and buttons to finish, open device
 * info or pair another device. The host calls setDevice, and optionally setPersonalization, before
 * the view is created; onCreateView picks the layout variant from personalization, and
 * onViewCreated wires the buttons and reads the device. When the device is an AbstractDevice, a
 * DeviceStateListener is added to its port so each port update reloads the icon; onDestroyView
 * removes it and nulls image, so late updates do nothing. onSaveInstanceState and onCreate carry
 * personalization and the device id across recreation, finding the device again through
 * PhilipsServiceManager.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.PhilipsDeviceInfoActivity;
import com.galrilor.airindex.philips.PhilipsServiceManager;

import appliance.AbstractDevice;
import appliance.Device;
import com.philips.cdp.dicommclient.port.common.DevicePort;
import io.bravotia.philips.model.PersonalizeBean;
import port.PortListener;
import app.image.ImageLoader;

public class PairFinishFragment extends Fragment implements View.OnClickListener {

    /**
     * Paired device; onViewCreated dereferences it, so it must come from setDevice or be found
     * again in onCreate.
     */
    private Device device;
    /**
     * Id passed to the info screen; when null, the info button is hidden.
     */
    private String deviceId;
    private PersonalizeBean personalization;
    private View rootView;
    private ImageView image;
    private TextView subtitle;
    private TextView successText;
    private AppCompatButton okButton;
    private TextView infoButton;
    private AppCompatButton anotherButton;
    private TextView anotherFooter;
    private FinishCallback callback;
    private DeviceStateListener deviceListener;
    private TextView readingText;
    private TextView dateText;
    private TextView locationText;
    /**
     * Whether the pair-another button and its footer are shown.
     */
    private boolean showAnother;
    /**
     * Port the listener was added to, kept so onDestroyView removes it from that same port.
     */
    private DevicePort subscription;

    /**
     * Must run before the view is created, since onViewCreated reads all three values.
     */
    public void setDevice(final Device device, final String deviceId, final boolean showAnother) {
        this.device = device;
        this.deviceId = deviceId;
        this.showAnother = showAnother;
    }

    public void setPersonalization(PersonalizeBean bean) {
        this.personalization = bean;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FinishCallback; otherwise attaching fails with a
        // ClassCastException that names the host.
        try {
            this.callback = (FinishCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFinishCallback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.philips_pair_finish_another_btn:
                // Starting another pairing is left to the host.
                this.callback.onPairAnother();
                break;
            case R.id.philips_pair_finish_ok_btn:
                // OK leaves through the activity's back handling.
                getActivity().onBackPressed();
                break;
            case R.id.philips_pair_finish_info_btn:
                PhilipsDeviceInfoActivity.DeviceInfoLauncher.startWithMac(getContext(), deviceId);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only personalization and device are restored; in a recreated instance deviceId and
        // showAnother keep their defaults, null and false.
        if (savedInstanceState != null) {
            this.personalization = savedInstanceState.getParcelable("object");
            String deviceId = savedInstanceState.getString("deviceId");
            this.device = PhilipsServiceManager.getInstance().findDeviceById(deviceId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root and its views are reused if onCreateView runs again before
        // onDestroyView clears rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_finish, container, false);
            subtitle = rootView.findViewById(R.id.philips_pair_finish_subtitle);
            image = rootView.findViewById(R.id.philips_pair_finish_image);
            infoButton = rootView.findViewById(R.id.philips_pair_finish_info_btn);
            anotherButton = rootView.findViewById(R.id.philips_pair_finish_another_btn);
            anotherFooter = rootView.findViewById(R.id.philips_pair_finish_another_footer);
            okButton = rootView.findViewById(R.id.philips_pair_finish_ok_btn);
            successText = rootView.findViewById(R.id.philips_pair_finish_success_text);
            // Without personalization the personalized group is hidden and the reading views stay
            // null; with it, the plain success text is hidden instead. onViewCreated uses the same
            // null check before touching the reading views.
            if (personalization == null) {
                View group = rootView.findViewById(R.id.philips_pair_finish_personalized_layout);
                group.setVisibility(View.GONE);
            } else {
                readingText = rootView.findViewById(R.id.philips_pair_finish_reading);
                dateText = rootView.findViewById(R.id.philips_pair_finish_date);
                locationText = rootView.findViewById(R.id.philips_pair_finish_location);
                successText.setVisibility(View.GONE);
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // subscription is set only when the device was an AbstractDevice, so the listener is
        // removed only when one was added.
        if (subscription != null) {
            subscription.removePortListener(deviceListener);
        }
        infoButton.setOnClickListener(null);
        anotherButton.setOnClickListener(null);
        okButton.setOnClickListener(null);

        // Clearing image turns any later port update into a no-op, because DeviceStateListener
        // checks it.
        okButton = null;
        image = null;
        rootView = null;
        subscription = null;
        deviceListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Kept until the fragment leaves its host, so a view rebuilt from the back stack has them.
        device = null;
        personalization = null;

        callback = null;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putParcelable("object", personalization);
        // The device's EUI-64 is saved under "deviceId" and is the id onCreate passes to
        // findDeviceById.
        outState.putString("deviceId", device.getEui64());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        okButton.setOnClickListener(this);
        if (showAnother) {
            anotherButton.setOnClickListener(this);
        } else {
            anotherButton.setVisibility(View.GONE);
            anotherFooter.setVisibility(View.GONE);
        }
        if (deviceId == null) {
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setOnClickListener(this);
        }
        // For a device not available offline, the subtitle is hidden but keeps its space, and the
        // success text becomes the unsupported-model message in red at 22 sp, the unit setTextSize
        // uses with one argument.
        if (!device.isAvailableOffline()) {
            subtitle.setVisibility(View.INVISIBLE);
            successText.setTextColor(getResources().getColor(R.color.red_color));
            successText.setTextSize(22);
            successText.setText(R.string.EWS_UnsupportedModel);
        }

        if (personalization != null) {
            readingText.setText(personalization.readingLabels);
            dateText.setText(personalization.dateText);
            locationText.setText(personalization.roomText);
        }
        // Only an AbstractDevice exposes a port; other Device types get no live icon updates.
        if (device instanceof AbstractDevice) {
            deviceListener = new DeviceStateListener();
            subscription = ((AbstractDevice) device).getPort();
            subscription.addPortListener(deviceListener);
        }

        // build device icon
        ImageLoader.getInstance().display(image, device.getIconUrl());
    }

    /**
     * Implemented by the host activity to start pairing another device.
     */
    public interface FinishCallback {
        void onPairAnother();
    }

    /**
     * Reloads the device icon whenever the port reports an update.
     */
    private class DeviceStateListener implements PortListener<DevicePort> {
        /**
         * Updates arriving after onDestroyView find image null and are ignored.
         */
        @Override public void onPortUpdate(DevicePort port) {
            // device is checked as well, because onDetach clears it.
            if (image == null || device == null) {
                return;
            }
            ImageLoader.getInstance().display(image, device.getIconUrl());
        }

        /**
         * Port errors leave the icon unchanged.
         */
        @Override
        public void onPortError(DevicePort port, com.philips.cdp.dicommclient.request.Error error, String errorData) {
        }
    }

}
