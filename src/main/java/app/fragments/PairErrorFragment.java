/*
 * Shows a device pairing failure: the error's message, instruction and image, plus both network
 * names when the phone's current Wi-Fi differs from the expected one, with buttons for a mode
 * screen, device info, a support page and retry. The host calls setError and setDeviceInfo,
 * possibly before the view exists; the values are stored, and onViewCreated renders them, while
 * setError on a live view renders at once. The host must also implement ModeCallback, which
 * receives mode clicks. An AdPresenter, when present, is refreshed on resume, when the fragment is
 * hidden, and in place of setError while the hidden flag is set.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.activity.PhilipsDeviceInfoActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.PhilipsPairError;

import app.ads.AdPresenter;

/**
 * Suppresses the lint permission check for the Wi-Fi connection query made in onViewCreated.
 */
@SuppressLint("MissingPermission")
public class PairErrorFragment extends Fragment implements View.OnClickListener {

    private View rootView;
    private ImageView image;
    private TextView message;
    private TextView instruction;
    private TextView modeButton;
    private TextView infoButton;
    private AppCompatButton supportButton;
    private AppCompatButton retryButton;
    private ModeCallback callback;

    /**
     * Last error given to setError; kept so onViewCreated can render it when the view is created
     * later.
     */
    private PhilipsPairError error;
    /**
     * Network name the device is expected on, compared in onViewCreated with the network the phone
     * reports.
     */
    private String expectedSsid;
    private boolean hidden = false;
    /**
     * Value passed to the device info screen; when it is null at view creation, the info button is
     * hidden.
     */
    private String deviceInfo;
    private AdPresenter listener;

    /**
     * Fills the three views from the error's resources: error.name is a string resource formatted
     * into "[Error]: ...", and instruction and image are set directly. A null error leaves the
     * views as inflated.
     */
    private void showError(final PhilipsPairError error) {
        if (error == null) {
            return;
        }

        message.setText(String.format("[Error]: %s", getString(error.name)));

        instruction.setText(error.instruction);

        image.setImageResource(error.image);
    }

    public void setError(final PhilipsPairError e, final String mSSID) {
        // While the hidden flag is set, the new error and SSID are not stored; only the presenter
        // refresh runs.
        if (hidden) {
            if(listener != null) {
                listener.refresh();
            }
            return;
        }
        this.error = e;
        this.expectedSsid = mSSID;

        // message stays null until onCreateView runs, so an early call only stores the values and
        // onViewCreated renders them.
        if (message == null) {
            return;
        }

        showError(e);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.callback = (ModeCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnErrorCallback");
        }
    }

    @Override public void onClick(View v) {
        // Dispatches on the clicked view's id; each id matches a button looked up in onCreateView.
        switch (v.getId()) {
            case R.id.philips_pair_error_mode_btn:
                callback.onModeClick();
                break;
            case R.id.philips_pair_error_info_btn:
                PhilipsDeviceInfoActivity.DeviceInfoLauncher.startWithMac(getContext(), deviceInfo);
                break;
            case R.id.philips_pair_error_retry_btn:
                // Retry goes back to the previous screen through the activity's back handling.
                getActivity().onBackPressed();
                break;
            case R.id.philips_pair_error_support_btn: {
                // Support opens the brand's support URL in the in-app web activity, with a
                // localized title.
                App app = App.Companion.getInstance();
                BrandBean bean = app.getBrand("philips");
                FIWebActivity.launcher.start(getActivity(), bean.supportUrl, getString(R.string.Philips_PhilipsHelpSupport));
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is reused if onCreateView runs again before onDestroyView clears it.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_error, container, false);

            image = rootView.findViewById(R.id.philips_pair_error_img);
            message = rootView.findViewById(R.id.philips_pair_error_message);
            instruction = rootView.findViewById(R.id.philips_pair_error_instruction);
            modeButton = rootView.findViewById(R.id.philips_pair_error_mode_btn);
            infoButton = rootView.findViewById(R.id.philips_pair_error_info_btn);
            supportButton = rootView.findViewById(R.id.philips_pair_error_support_btn);
            retryButton = rootView.findViewById(R.id.philips_pair_error_retry_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        modeButton.setOnClickListener(null);
        infoButton.setOnClickListener(null);
        retryButton.setOnClickListener(null);
        // Resets the flag so a view created later starts out not hidden.
        hidden = false;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Here hidden is the parameter, not the field; the refresh runs only when the fragment becomes
     * hidden.
     */
    @Override public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && listener != null) {
            listener.refresh();
        }
    }

    @Override public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.refresh();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Renders any error stored by setError before the view existed.
        showError(error);

        // The application context is used to reach the system Wi-Fi service.
        final Context context = getContext().getApplicationContext();
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            String connected = info.getSSID();
            // The system reports the SSID wrapped in double quotes
            if (connected != null && connected.startsWith("\"") && connected.endsWith("\"")) {
                connected = connected.replaceAll("\"","");
            }
            // TextUtils.equals treats two nulls as equal, so nothing is added then; any other
            // mismatch appends both names on new lines of the message.
            if (!TextUtils.equals(connected, expectedSsid)) {
                message.append(String.format("\n[Connected Wi-Fi]: %s", connected));
                message.append(String.format("\n[Should connected Wi-Fi]: %s", expectedSsid));
            }
        }

        // The info button is wired only when setDeviceInfo supplied a value before the view was
        // created.
        if (deviceInfo == null) {
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setOnClickListener(this);
        }
        modeButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    /**
     * Implemented by the host activity to handle the mode button.
     */
    public interface ModeCallback {
        void onModeClick();
    }

    /**
     * Affects the info button only when called before the view is created, since onViewCreated
     * reads it once.
     */
    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
