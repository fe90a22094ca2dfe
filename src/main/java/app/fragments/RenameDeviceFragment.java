/*
 * Lets the user pick a device name from predefined radio options or type a custom one, then
 * applies it and reports the result to the host through RenameCallback. Radio labels come from a
 * pipe-separated string resource. The save button is always enabled for a preset, and for the
 * custom option only while the trimmed input is non-empty. On save, an AbstractDevice whose device
 * port has no properties yet is renamed only after the port reloads; otherwise the name is set at
 * once. Across recreation, the device is restored by its appliance id, which onSaveInstanceState
 * stores and onCreate looks up.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.philips.PhilipsServiceManager;
import com.philips.cdp.dicommclient.port.common.DevicePortProperties;
import com.philips.cdp.dicommclient.port.common.DevicePort;

import appliance.AbstractDevice;
import appliance.Device;
import app.util2.ByteLimitTextWatcher;
import app.util2.Log2;
import app.util2.PathCharFilter;
import port.Command;
import port.PortListener;

public class RenameDeviceFragment extends Fragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener  {

    private View rootView;
    private RadioGroup radioGroup;
    private AppCompatButton saveButton;
    private EditText nameInput;
    /**
     * Set through setDevice before use, or restored from the saved appliance id in onCreate.
     */
    private Device device;

    private RenameCallback callback;
    private NameTextWatcher nameWatcher;

    /**
     * Rechecks the save button on every edit, but only while the custom-name option radio6 is
     * selected, since preset choices keep the button enabled.
     */
    private class NameTextWatcher extends ByteLimitTextWatcher {

        public NameTextWatcher(EditText editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(R.id.philips_pair_step4_radio6 == radioGroup.getCheckedRadioButtonId()) updateSaveButtonState();
        }
    }

    /**
     * Needs rootView, so onDestroyView calls it before clearing that reference.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    private void populateRadioNames() {
        //names are separate by "|"
        String names = getString(R.string.Philips_URPredefinedNames);
        if(TextUtils.isEmpty(names)) return;

        // The pipe is escaped because split takes a regular expression. The i-th name labels the
        // i-th child of the radio group, and names beyond the number of children are skipped
        // because getChildAt returns null there. For example, "A|B|C" in a group of two children
        // sets only A and B.
        String[] nameArray = names.split("\\|");

        int len = nameArray.length;

        for(int i = 0; i < len; i++) {
            String name = nameArray[i];
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
            if(radioButton != null) radioButton.setText(name);
        }
    }

    private void updateSaveButtonState() {
        // The text is trimmed, so whitespace-only input such as three spaces counts as empty and
        // disables the button. The isEnabled checks avoid setting a state the button already has.
        int len = nameInput.getText().toString().trim().length();
        if(len > 0) {
            if(!saveButton.isEnabled()) saveButton.setEnabled(true);
        }
        else {
            if(saveButton.isEnabled()) saveButton.setEnabled(false);
        }
    }

    private void submitName() {
        int id = radioGroup.getCheckedRadioButtonId();
        String name;
        // For the custom option the typed text is used; otherwise the label of the checked radio
        // button is used. Both are trimmed.
        if(R.id.philips_pair_step4_radio6 == id) {
            name = nameInput.getText().toString().trim();
        }
        else {
            RadioButton radioButton = radioGroup.findViewById(id);
            name = radioButton.getText().toString().trim();
        }
        renameDevice(name);
    }

    private void renameDevice(final String name) {
        if(device instanceof AbstractDevice) {
            AbstractDevice appliance = (AbstractDevice) device;
            Command devicePort = appliance.getDevicePort();
            DevicePortProperties properties = (DevicePortProperties) devicePort.getPortProperties();

            // The listener is registered before reloadProperties so that the outcome of the reload
            // reaches it. It handles one reload and removes itself on either outcome.
            if(properties == null) {
                // properties not loaded yet: rename once the port has been loaded
                devicePort.addPortListener(new PortListener<DevicePort>() {

                    @Override
                    public void onPortUpdate(DevicePort port) {
                        // Both outcomes call port.removePortListener(this) first and then report through the
                        // callback once.
                        port.removePortListener(this);
                        device.setName(name);
                        if(callback != null) callback.onRenamed(name);
                    }

                    @Override
                    public void onPortError(DevicePort port, com.philips.cdp.dicommclient.request.Error error, String s) {
                        port.removePortListener(this);
                        // A null name tells the host the rename did not happen, and the device
                        // keeps its old name.
                        if(callback != null) callback.onRenamed(null);
                        Log2.logWarning("PairRename",
                                String.format("DEBUG---Philips-EWS - Load DevicePort fail : %s\n %s",
                                        error.getErrorMessage(), s));
                    }
                });

                devicePort.reloadProperties();
            }
            else {
                // Properties are already loaded, so the name is applied and reported immediately.
                device.setName(name);
                callback.onRenamed(name);
            }
        }
        else {
            device.setName(name);
            callback.onRenamed(name);
        }
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (RenameCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnRenameCallback");
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        // A preset choice always allows saving. Switching to the custom option enables saving only
        // if the input already holds non-blank text.
        if (R.id.philips_pair_step4_radio6 == id) { //edit name, changed
            updateSaveButtonState();
        }
        else {
            if(!saveButton.isEnabled()) saveButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        if(R.id.philips_pair_step4_next_btn == view.getId()) {
            submitName();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the device reference is gone, so it is looked up by the appliance id
        // that onSaveInstanceState stored under deviceId.
        if(savedInstanceState != null) {
            String id = savedInstanceState.getString("deviceId");
            PhilipsServiceManager mgr = PhilipsServiceManager.getInstance();
            device = mgr.findDeviceById(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_step4, container, false);
            radioGroup = rootView.findViewById(R.id.philips_pair_step4_radio_group);
            saveButton = rootView.findViewById(R.id.philips_pair_step4_next_btn);
            nameInput = rootView.findViewById(R.id.philips_pair_step4_name);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideKeyboard();
        saveButton.setOnClickListener(null);
        nameInput.removeTextChangedListener(nameWatcher);
        nameWatcher.detach();
        nameWatcher = null;
        nameInput = null;
        saveButton = null;
        rootView = null;
        callback = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden) hideKeyboard();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(this.device != null) outState.putString("deviceId", device.getApplianceId());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores callback, which onDestroyView clears, so a recreated view can report renames
        // again.
        callback = (RenameCallback) getContext();
        // onDestroyView detaches the watcher and drops it, so each new view gets a fresh watcher
        // bound to the current nameInput.
        if(nameWatcher == null) nameWatcher = new NameTextWatcher(nameInput);
        nameInput.addTextChangedListener(nameWatcher);
        nameInput.setFilters(new InputFilter[]{ new PathCharFilter()});
        radioGroup.setOnCheckedChangeListener(this);
        saveButton.setOnClickListener(this);
        populateRadioNames();
    }

    public interface RenameCallback {
        void onRenamed(String name);
    }
}
