/*
 * Shown during pairing when the phone's Wi-Fi network cannot be identified, offering a help page
 * and a way into the system Wi-Fi settings. The click handler sends the help view to the brand's
 * support page in FIWebActivity. It sends the setting button to the Wi-Fi panel above API level P,
 * or to the full settings screen on older levels. The title is set on resume and cleared when the
 * view is destroyed.
 */
package app.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.bean.BrandBean;

public class PairWifiUnknownFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private AppCompatButton tryButton, settingButton;
    private TextView helpText;

    private void openWifiSettings() {
        Activity activity = getActivity();
        // Returns when detached, and starts the settings activity only when one resolves, avoiding
        // ActivityNotFoundException.
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = intent.resolveActivity(activity.getPackageManager());
        if (componentName != null) startActivity(intent);
    }

    private void openWifiPanel() {
        // Reached only above API level P, where the panel action exists.
        Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.philips_pair_unknown_wifi_help_btn) {
            App app = App.Companion.getInstance();
            BrandBean brand = app.getBrand("philips");
            // No page opens if the App holds no entry for the brand key.
            if (brand == null) return;
            String title = getString(R.string.Philips_PhilipsHelpSupport);
            FIWebActivity.launcher.start(getActivity(), brand.url, title);

        } else if (id == R.id.philips_pair_unknown_wifi_setting_btn) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                openWifiPanel();
            } else {
                openWifiSettings();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across calls and rebuilt only after onDestroyView clears rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_wifi_unknown, container, false);
            helpText = (TextView) rootView.findViewById(R.id.philips_pair_unknown_wifi_help_btn);
            tryButton = (AppCompatButton) rootView.findViewById(R.id.philips_pair_unknown_wifi_try_btn);
            settingButton = (AppCompatButton) rootView.findViewById(R.id.philips_pair_unknown_wifi_setting_btn);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().setTitle("");
        settingButton.setOnClickListener(null);
        settingButton = null;
        rootView = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.PhilipsPair_WiFiNotConnectedTitle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All three views share this fragment as listener, and onClick picks the action by view
        // id.
        helpText.setOnClickListener(this);
        tryButton.setOnClickListener(this);
        settingButton.setOnClickListener(this);
    }
}
