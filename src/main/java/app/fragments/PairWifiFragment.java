/*
 * Collects the Wi-Fi network name and password for pairing and passes them to the host through
 * WifiCallback. The SSID shown is read from callback.getSsid whenever the fragment resumes or is
 * shown again, and setSsid can update it while the view exists. The toggle switches the password
 * between masked and plain text. The next button submits the SSID and password, and the other
 * button asks the host for a different network. Showing the fragment sets the screen title; hiding
 * it or destroying its view clears the title and dismisses the keyboard.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;

public class PairWifiFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private View rootView;
    private ToggleButton passwordToggle;
    private TextView otherButton;
    private AppCompatButton nextButton;
    private TextView ssidView;
    private EditText passwordInput;

    private WifiCallback callback;

    /**
     * Both values are passed as plain strings; an empty password arrives as an empty string.
     */
    private void submitWifi() {
        CharSequence ssid = ssidView.getText();
        CharSequence pwd = passwordInput.getText();
        callback.onSubmit(ssid.toString(), pwd.toString());
    }

    private void onOtherClicked() {
        callback.onOtherRequested();
    }

    /**
     * Uses the password field's window token, so it must run while passwordInput is still set.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    /**
     * Ignored when no view exists, and the value is not stored; onResume reloads the SSID from the
     * callback in any case.
     */
    public void setSsid(String ssid) {
        if(ssidView != null) ssidView.setText(ssid);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (WifiCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement HomeWifiCallback");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Checked means visible: HideReturnsTransformationMethod shows the characters, while
        // PasswordTransformationMethod masks them.
        if(isChecked) {
            passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        else {
            passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // Moves the cursor back to the end of the text after the transformation changes.
        passwordInput.setSelection(passwordInput.length());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.philips_pair_step1_next_btn:
                submitWifi();
                break;
            case R.id.philips_pair_step1_other_btn:
                onOtherClicked();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_step1, container, false);
            passwordToggle = rootView.findViewById(R.id.philips_pair_step1_pwd_visibility);
            otherButton = rootView.findViewById(R.id.philips_pair_step1_other_btn);
            nextButton = rootView.findViewById(R.id.philips_pair_step1_next_btn);
            ssidView = rootView.findViewById(R.id.philips_pair_step1_ssid);
            passwordInput = rootView.findViewById(R.id.philips_pair_step1_password);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The title is cleared and the keyboard hidden before passwordInput is set to null,
        // because hideKeyboard reads its window token.
        getActivity().setTitle("");
        hideKeyboard();
        nextButton.setOnClickListener(null);
        otherButton.setOnClickListener(null);
        passwordToggle.setOnCheckedChangeListener(null);
        passwordToggle = null;
        passwordInput = null;
        nextButton = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            getActivity().setTitle("");
            hideKeyboard();
        } else {
            getActivity().setTitle(R.string.PhilipsPair_WiFiSettingsTitle);
            // Re-reads the SSID from the host on each reveal, because onResume does not run when
            // only the hidden state changes.
            String ssid = callback.getSsid();
            ssidView.setText(ssid);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String ssid = callback.getSsid();
        ssidView.setText(ssid);
        getActivity().setTitle(R.string.PhilipsPair_WiFiSettingsTitle);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passwordToggle.setOnCheckedChangeListener(this);
        otherButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    public interface WifiCallback {
        void onOtherRequested();
        void onSubmit(String ssid, String password);
        String getSsid();
    }
}
