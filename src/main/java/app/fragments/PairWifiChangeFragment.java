/*
 * Guides the user to switch the phone's Wi-Fi during pairing, then checks which network the phone
 * joined. The host calls setScene with a scene and a network name before the view is built.
 * onViewCreated picks the instruction text by scene, and scenes other than 1 also create the
 * WifiCheckHandler. When the user leaves for the system Wi-Fi screen and comes back, onPause and
 * onResume post a delayed check message. The handler reads the current SSID and either reports to
 * the host activity through OnWifiConnectedCallback or shows an error or unknown-network dialog.
 */
package app.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.widget.StepView;

import com.galrilor.airindex.basics.LoadingDialog;

public class PairWifiChangeFragment extends Fragment implements View.OnClickListener {
    /**
     * Stays null in scene 1, so in that scene no connection check is ever posted.
     */
    private WifiCheckHandler checkHandler;
    /**
     * 1 shows only the change-body text, 2 expects the fixed setup network name, and any other
     * value expects the network named by ssid.
     */
    private int scene;
    /**
     * setScene turns null into an empty string, so the String.replace calls that insert this value
     * never get a null argument.
     */
    private String ssid;
    private View rootView;
    private StepView stepView;
    private TextView stepsText;
    private AppCompatButton settingButton;
    private OnWifiConnectedCallback callback;
    /**
     * Set in onPause and cleared at the end of onResume, so a check is posted only when the
     * fragment resumes after a pause, such as on return from Wi-Fi settings.
     */
    private boolean paused = false;
    private AlertDialog errorDialog, unknownDialog;
    private LoadingDialog loadingDialog;

    private void dismissErrorDialog() {
        if (errorDialog != null) errorDialog.dismiss();
    }

    private void dismissUnknownDialog() {
        if (unknownDialog != null) unknownDialog.dismiss();
    }

    /**
     * Returns null when no network is joined (network id -1). Otherwise it returns the platform
     * SSID, which may be wrapped in double quotes or read as "<unknown ssid>", so callers compare
     * against every form.
     */
    private String getCurrentSsid() {
        Context context = getActivity().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1) return null;
        return info.getSSID();
    }

    /**
     * Used only above API level P, where the settings panel action exists; it is started without a
     * resolve check.
     */
    private void openWifiPanel() {
        Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
        startActivity(intent);
    }

    /**
     * Returns quietly when detached. The resolveActivity check skips startActivity on devices with
     * no activity for the Wi-Fi settings action, where starting it would throw
     * ActivityNotFoundException.
     */
    private void openWifiSettings() {
        Activity activity = getActivity();
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = intent.resolveActivity(activity.getPackageManager());
        if (componentName != null) startActivity(intent);
    }

    // Puts this app's name in place of the other app names found in the texts
    private String replaceBrandName(final String input) {
        // Each replacement runs on the result of the one before, so text that holds several of the
        // names gets all of them swapped, and text with none comes back unchanged.
        final String appName = getString(R.string.app_name);
        String text = input.replace("智净家+", appName);
        text = text.replace("飞利浦智净家", appName);
        text = text.replace("智凈家+", appName);
        return text.replace("Clean Home+", appName);
    }

    /**
     * Builds the instructions for scene 2, where the device's setup network keeps its fixed name.
     * Above API level P the name goes in as format arguments; older levels use the device-Wi-Fi
     * strings and fill {phone_type} by plain replacement. Creating the handler here is what lets
     * onResume post checks later.
     */
    private void showStepsDefault() {
        String title;
        String steps;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            title = getString(R.string.Philips_Ews_Wifi_Title_Android10, "PHILIPS Setup");
            steps = getString(R.string.Philips_Ews_Wifi_Steps_Android10, "PHILIPS Setup", "PHILIPS Setup");
            steps = replaceBrandName(steps);
        } else {
            String subtitle = getString(R.string.Philips_Ews_DeviceWifi_Subtitle);
            subtitle = subtitle.replace("{phone_type}", getString(R.string.Text_Phone));
            title = replaceBrandName(subtitle);
            steps = getString(R.string.Philips_Ews_DeviceWifi_Step);
            steps = replaceBrandName(steps);
        }
        // Title and steps are joined with a blank line between them.
        final String text = String.format("%s\n\n%s", title, steps);
        stepsText.setText(text);
        stepView.setStep(2, false);
        checkHandler = new WifiCheckHandler();
    }

    /**
     * Same layout as showStepsDefault, but the network name comes from ssid. On older levels the
     * fixed setup name inside the stock strings is swapped for ssid, so with ssid "Home" the
     * subtitle names "Home" instead.
     */
    private void showStepsWithSsid() {
        String title;
        String steps;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            title = getString(R.string.Philips_Ews_Wifi_Title_Android10, ssid);
            steps = getString(R.string.Philips_Ews_Wifi_Steps_Android10, ssid, ssid);
            steps = replaceBrandName(steps);
        } else {
            String subtitle = getString(R.string.Philips_Ews_DeviceWifi_Subtitle);
            subtitle = subtitle.replace("{phone_type}", getString(R.string.Text_Phone));
            subtitle = subtitle.replace("PHILIPS Setup", ssid);
            title = replaceBrandName(subtitle);
            steps = getString(R.string.Philips_Ews_DeviceWifi_Step);
            steps = steps.replace("PHILIPS Setup", ssid);
            steps = replaceBrandName(steps);
        }
        final String text = String.format("%s\n\n%s", title, steps);
        stepsText.setText(text);
        stepView.setStep(2, false);
        checkHandler = new WifiCheckHandler();
    }

    /**
     * The parameter is the network actually joined, which the message shows; the field ssid is the
     * one expected. The dialog cannot be cancelled, so it closes only through Wi-Fi settings or
     * Cancel. It is kept so that onDestroyView can dismiss it.
     */
    private void showErrorDialog(final String ssid) {
        String errorText;
        if (2 == scene) {
            errorText = getString(R.string.PhilipsSetup_Wifi_Error, ssid);
        } else {
            errorText = getString(R.string.PhilipsSetup_Wifi_Error, ssid);
            errorText = errorText.replace("PHILIPS Setup", this.ssid);
        }
        errorDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(errorText)
                .setPositiveButton(R.string.Philips_Ews_Wifi_Setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettings();
                    }
                })
                .setNegativeButton(R.string.Common_Cancel, null)
                .show();
    }

    /**
     * Shown when the joined network cannot be named. Yes treats it as joined and reports
     * onSetupWifiJoined whatever the scene; the other button opens Wi-Fi settings.
     */
    private void showUnknownDialog() {
        String errorText;
        if (2 == scene) {
            errorText = getString(R.string.PhilipsSetup_Wifi_Unknown);
        } else {
            errorText = getString(R.string.PhilipsSetup_Wifi_Unknown);
            errorText = errorText.replace("PHILIPS Setup", this.ssid);
        }
        unknownDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(errorText)
                .setPositiveButton(R.string.Common_Yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onSetupWifiJoined();
                    }
                })
                .setNegativeButton(R.string.Philips_Ews_Wifi_Setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openWifiSettings();
                    }
                })
                .show();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * One LoadingDialog instance is reused across resumes.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog();
        }
        loadingDialog.show(getActivity());
    }

    /**
     * Must run before the view is created, because onViewCreated reads scene to choose the text.
     * The pair is saved in onSaveInstanceState and restored in onCreate.
     */
    public void setScene(int scene, String text) {
        this.scene = scene;
        if (text == null) {
            this.ssid = "";
        } else {
            this.ssid = text;
        }
    }

    @Override
    public void onAttach(Context context) {
        // The host activity must implement OnWifiConnectedCallback; if it does not, attaching
        // fails with a ClassCastException that names the context.
        super.onAttach(context);
        try {
            callback = (OnWifiConnectedCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnWifiConnectedCallback");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.philips_pair_wifi_setting_btn) {
            // Above API level P the inline Wi-Fi panel opens; older levels go to the full Wi-Fi
            // settings screen.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                openWifiPanel();
            } else {
                openWifiSettings();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys "scenes" and "text" must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            setScene(savedInstanceState.getInt("scenes"), savedInstanceState.getString("text"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls and rebuilt only after onDestroyView clears
        // rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_wifi_change, container, false);
            stepView = (StepView) rootView.findViewById(R.id.philips_pair_step_id);
            stepsText = (TextView) rootView.findViewById(R.id.philips_pair_wifi_change_steps);
            settingButton = (AppCompatButton) rootView.findViewById(R.id.philips_pair_wifi_setting_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissLoadingDialog();
        dismissErrorDialog();
        dismissUnknownDialog();
        // Dropping queued checks keeps the handler from opening dialogs or calling the host after
        // the view is gone.
        if (checkHandler != null) {
            checkHandler.removeMessages(1);
            checkHandler.removeMessages(2);
        }
        getActivity().setTitle("");
        settingButton.setOnClickListener(null);
        settingButton = null;
        stepsText = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        paused = false;
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the pause so onResume knows to check, and cancels any pending check so it cannot
        // fire while the user is in Wi-Fi settings.
        paused = true;
        if (checkHandler != null) {
            checkHandler.removeMessages(1);
            checkHandler.removeMessages(2);
        }
        dismissLoadingDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only when a handler exists (scenes other than 1) and the fragment was paused. The
        // check fires 3000 ms after return: scene 2 posts message 1 and the other scenes post
        // message 2. The loading dialog covers the wait, and the handler dismisses it.
        if (checkHandler != null && paused) {
            if (2 == scene) {
                checkHandler.sendEmptyMessageDelayed(1, 3000);
            } else {
                checkHandler.sendEmptyMessageDelayed(2, 3000);
            }
            showLoadingDialog();
        }
        paused = false;
        getActivity().setTitle(R.string.PhilipsPair_WiFiSettingsTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("scenes", scene);
        outState.putString("text", ssid);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getResources();
        // Scene 1 only shows the change-body text and creates no handler, so no network check
        // follows.
        if (1 == scene) {
            String text = replaceBrandName(getString(R.string.PhilipsPair_WiFiChangeBody));
            stepsText.setText(text);

        } else if (2 == scene) {
            showStepsDefault();
        } else {
            showStepsWithSsid();
        }
        settingButton.setOnClickListener(this);
    }

    /**
     * onSetupWifiJoined fires when the fixed setup network is joined or the user confirms in the
     * unknown dialog. onConnectTimeout fires when message 2 finds the joined name equal to ssid.
     */
    public interface OnWifiConnectedCallback {
        void onSetupWifiJoined();
        void onConnectTimeout();
    }

    // Message 1 expects the "PHILIPS Setup" network, message 2 the network named by ssid
    private class WifiCheckHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Both cases dismiss the loading dialog first and then read the SSID fresh.
            switch (msg.what) {
                case 1:
                    dismissLoadingDialog();
                    String ssid = getCurrentSsid();
                    // The platform may report the name with or without quotes, so both forms count
                    // as joined.
                    if ("PHILIPS Setup".equals(ssid) || "\"PHILIPS Setup\"".equals(ssid)) {
                        if (callback != null) callback.onSetupWifiJoined();
                        return;
                    }
                    // Null means no network is joined, and "<unknown ssid>" means the platform
                    // withholds the name. Both lead to the unknown dialog rather than an error
                    // naming a network.
                    if (ssid == null || "<unknown ssid>".equals(ssid) || "\"<unknown ssid>\"".equals(ssid)) {
                        showUnknownDialog();
                        return;
                    }
                    showErrorDialog(ssid);
                    break;
                case 2:
                    dismissLoadingDialog();
                    ssid = getCurrentSsid();
                    if (ssid == null || "<unknown ssid>".equals(ssid) || "\"<unknown ssid>\"".equals(ssid)) {
                        showUnknownDialog();
                        return;
                    }
                    // Quotes are stripped only when they wrap the name, so "\"Home\"" becomes
                    // "Home". replaceAll then also removes any quotes inside the name.
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.replaceAll("\"", "");
                    }
                    // A match with the expected name, for example both "Home", reports
                    // onConnectTimeout to the host. Any other name shows the error dialog with
                    // that name.
                    if (TextUtils.equals(ssid, PairWifiChangeFragment.this.ssid)) {
                        if (callback != null) callback.onConnectTimeout();
                    } else {
                        showErrorDialog(ssid);
                    }
                    break;
            }
        }
    }
}
