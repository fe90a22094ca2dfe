/*
 * Collects a Wi-Fi network name, its password and a device name, and passes them to the host
 * through ApplianceConfigCallback when Next is pressed. The host must implement the callback and
 * call setWifiName before the fragment resumes; that name is copied into the network field on
 * every resume and each time the fragment is shown again. One ButtonStateWatcher on both the
 * network and device name fields enables Next only while both are non-empty. A horizontal list of
 * predefined names, parsed from a "|"-separated string resource, is built on the first resume.
 * onDestroyView removes the watchers and listeners added in onViewCreated.
 */
package com.galrilor.airindex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galrilor.airindex.R;
import com.galrilor.airindex.adapter.PredefinedNamesAdapter;
import com.galrilor.airindex.util.EditTextWatcher;
import com.galrilor.airindex.util.FormTextWatcher;
import com.galrilor.airindex.util.NameInputFilter;

import java.util.ArrayList;

// 输入 Local Network Name 和 Password
public class PhilipsEwsStep2Fragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    //callback
    private ApplianceConfigCallback callback;
    // watcher
    private ButtonStateWatcher buttonStateWatcher;
    /**
     * Both watcher instances are created once in onViewCreated and reattached if the view is
     * recreated; onDestroyView removes them from the fields and then sets them to null.
     */
    private EditTextWatcher deviceNameWatcher;
    // view
    private View rootView;
    private AppCompatButton nextButton;
    private SwitchCompat showPasswordSwitch;
    private EditText networkNameEdit, passwordEdit;
    EditText deviceNameEdit;
    private RecyclerView predefinedList;
    private LinearLayoutManager layoutManager;
    PredefinedNamesAdapter predefinedAdapter;
    // data
    private String wifiName;

    public PhilipsEwsStep2Fragment() {
    }

    public static PhilipsEwsStep2Fragment newInstance() {
        return new PhilipsEwsStep2Fragment();
    }

    /**
     * Uses rootView's window token, so it needs rootView to be non-null. onDestroyView therefore
     * calls it before clearing the views.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * Returns early once the adapter exists, so repeated resumes do not rebuild the list.
     * onDestroyView resets the adapter so a new view gets a new one. An empty resource string
     * leaves the list without an adapter.
     */
    private void setupPredefinedNames() {
        if (predefinedAdapter != null) {
            return;
        }
        String string = getString(R.string.Philips_URPredefinedNames);
        if (TextUtils.isEmpty(string)) {
            return;
        }
        // split takes a regular expression, so the pipe must be escaped. For example,
        // "Bedroom|Kitchen" gives two entries.
        String[] array = string.split("\\|");//注意|在正则中的逸字符
        ArrayList<String> list = new ArrayList<>();
        for (String str : array) {
            list.add(str);
        }
        predefinedAdapter = new PredefinedNamesAdapter(list, getContext());
        predefinedList.setAdapter(predefinedAdapter);
        predefinedAdapter.setOnItemClickListener(new PredefinedNameClickListener(this));
    }

    private void submitConfig() {
        // Nothing is sent until setWifiName has provided a non-empty name. The values sent are
        // what the fields contain, not wifiName itself.
        if (wifiName == null || wifiName.isEmpty()) return;
        String networkName = networkNameEdit.getText().toString();
        String password = passwordEdit.getText().toString();
        String group = deviceNameEdit.getText().toString();
        // The device name field's text is the third argument, deviceName in the interface.
        callback.onConfigSubmitted(networkName, password, group);
    }

    /************** Override ****************/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (ApplianceConfigCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ApplianceConfigCallback ");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch on shows the password as plain text; switch off masks it. The selection is then
        // moved to the end so the cursor stays after the last character.
        if (isChecked) {
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordEdit.setSelection(passwordEdit.length());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ews_step3_next_btn:
                submitConfig();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated only once. The password field gets initial focus, and the predefined names
            // list scrolls horizontally.
            rootView = inflater.inflate(R.layout.philips_ap_ews_step2, container, false);
            networkNameEdit = (EditText) rootView.findViewById(R.id.ews_step3_network);
            passwordEdit = (EditText) rootView.findViewById(R.id.ews_step3_password);
            passwordEdit.requestFocus();
            deviceNameEdit = (EditText) rootView.findViewById(R.id.ews_step3_device);
            showPasswordSwitch = (SwitchCompat) rootView.findViewById(R.id.ews_step3_switch);
            nextButton = (AppCompatButton) rootView.findViewById(R.id.ews_step3_next_btn);
            predefinedList = (RecyclerView) rootView.findViewById(R.id.ews_location_name);
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            predefinedList.setHasFixedSize(false);
            predefinedList.setLayoutManager(layoutManager);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden first, while rootView and its window token are still available.
        hideKeyboard();
        nextButton.setOnClickListener(null);
        showPasswordSwitch.setOnCheckedChangeListener(null);
        deviceNameEdit.removeTextChangedListener(deviceNameWatcher);
        deviceNameEdit.removeTextChangedListener(buttonStateWatcher);
        networkNameEdit.removeTextChangedListener(buttonStateWatcher);
        deviceNameWatcher.release();
        layoutManager.removeAllViews();
        predefinedList.setAdapter(null);
        if (predefinedAdapter != null) predefinedAdapter.setOnItemClickListener(null);
        predefinedAdapter = null;
        predefinedList = null;
        layoutManager = null;
        deviceNameWatcher = null;
        buttonStateWatcher = null;
        showPasswordSwitch = null;
        passwordEdit = null;
        deviceNameEdit = null;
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
        // Hiding dismisses the keyboard. Showing again copies wifiName back into the network field
        // and discards what the user typed there.
        if (hidden) {
            hideKeyboard();
        } else {
            networkNameEdit.setText(wifiName);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Overwrites the network field with wifiName on every resume; a null wifiName empties it.
        // The predefined list is then set up if it is not built yet.
        networkNameEdit.setText(wifiName);
        setupPredefinedNames();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // watcher
        if (buttonStateWatcher == null) {
            buttonStateWatcher = new ButtonStateWatcher();
        }
        if (deviceNameWatcher == null) {
            deviceNameWatcher = new EditTextWatcher(deviceNameEdit);
        }
        // The device name field gets both watchers and a NameInputFilter; the network field gets
        // only the button-state watcher.
        deviceNameEdit.addTextChangedListener(deviceNameWatcher);
        deviceNameEdit.addTextChangedListener(buttonStateWatcher);
        deviceNameEdit.setFilters(new InputFilter[]{new NameInputFilter()});
        networkNameEdit.addTextChangedListener(buttonStateWatcher);
        // listener
        showPasswordSwitch.setOnCheckedChangeListener(this);
        nextButton.setOnClickListener(this);
        nextButton.setSupportBackgroundTintList(getResources().getColorStateList(R.color.btn_blue_selector));
    }

    /**
     * Sets the wifi name shown in the network field.
     *
     * @param wifiName the name of wifi to show
     */
    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    /**
     * Callback Interface
     */
    public interface ApplianceConfigCallback {
        void onConfigSubmitted(String networkName, String password, String deviceName);
    }

    /**
     * 内部类
     */
    private class ButtonStateWatcher extends FormTextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The same instance watches both fields, so it checks both lengths whatever field
            // changed. setEnabled is called only when the state actually has to flip.
            if (deviceNameEdit.getText().length() > 0 && networkNameEdit.getText().length() > 0) {
                if (!nextButton.isEnabled()) {
                    nextButton.setEnabled(true);
                }
            } else {
                if (nextButton.isEnabled()) {
                    nextButton.setEnabled(false);
                }
            }
        }
    }
}
