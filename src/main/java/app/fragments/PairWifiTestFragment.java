/*
 * Runs a connection test after pairing and shows the outcome, letting the user continue, open help
 * or skip. When the view is created, DeviceTaskManager starts a pair check and calls back
 * onDevicesResult with a list of server check sets. That list goes to the adapter and is started
 * through startDevices. onDeviceResult counts results until all are in, then shows a pass or
 * failure state. Showing the fragment again after it was hidden resets the screen and reruns the
 * test. The host activity must implement OnNetworkTestCallback to move on and to track the options
 * menu.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.adapter.PhilipsTestServerAdapter;
import app.ads.DeviceTaskManager;
import app.util2.ViewUtils;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.FIWebActivity;
import com.galrilor.airindex.bean.BrandBean;
import com.galrilor.airindex.bean.NetworkCheckSet;

import java.util.ArrayList;

public class PairWifiTestFragment extends Fragment implements View.OnClickListener, DeviceTaskManager.TaskListener {
    private String ssid;
    private View rootView;
    private OnNetworkTestCallback callback;
    private TextView subtitleText, ssidView, connectionText, connectionErrorText;
    private View continueButton;
    private AppCompatButton nextButton, supportButton;
    private MenuItem skipItem;
    private RecyclerView serversView;
    private LinearLayoutManager layoutManager;
    private VectorDrawableCompat successIcon, failIcon;
    private PhilipsTestServerAdapter serversAdapter;
    /**
     * Counts finished results, not passes. It is reset to 0 when it reaches the server count, on
     * skip and on view destruction, so a rerun counts from zero.
     */
    private int passedCount;
    /**
     * Set by onDevicesResult, and null before that and after onDestroyView; while it is null or
     * empty, onHiddenChanged reruns the full pair check.
     */
    private ArrayList<NetworkCheckSet> servers;
    private DeviceTaskManager tester;

    /**
     * The failure state reveals the error text plus the support and continue buttons, while next
     * stays hidden.
     */
    private void showTestFailure() {
        subtitleText.setText(R.string.PhilipsPair_TestConnectionFailHeadline);
        connectionErrorText.setVisibility(View.VISIBLE);
        supportButton.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDeviceResult(NetworkCheckSet device) {
        if (serversAdapter != null) serversAdapter.notifyDataSetChanged();
        // Every call advances the counter, pass or fail; with 3 servers, the third call ends the
        // run.
        passedCount += 1;
        // The outcome is decided only once all results are in. Any set with a failed check shows
        // the failure state; otherwise the pass headline and the next button appear. The skip item
        // is hidden in both cases.
        if (passedCount == servers.size()) {
            passedCount = 0;
            if (skipItem != null) skipItem.setVisible(false);
            for (NetworkCheckSet item : servers) {
                if (item.hasFailedCheck()) {
                    showTestFailure();
                    return;
                }
            }
            subtitleText.setText(R.string.PhilipsPair_TestConnectionPassHeadline);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDevicesResult(ArrayList<NetworkCheckSet> devices) {
        connectionText.setText(null);
        // A null or empty list marks the connection itself as failed and ends the test without
        // server checks.
        if (ViewUtils.isNullOrEmpty(devices)) {
            connectionText.setCompoundDrawablesWithIntrinsicBounds(failIcon, null, null, null);
            showTestFailure();
            return;
        }

        // Kept so that onDeviceResult can compare its count against the list size and inspect
        // every item.
        servers = devices;
        connectionText.setCompoundDrawablesWithIntrinsicBounds(successIcon, null, null, null);
        if (serversAdapter != null) serversAdapter.setData(devices, successIcon, failIcon);
        tester.startDevices(devices);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach, before the view exists, so it is ready when onViewCreated starts the
        // check; it reports back to this fragment.
        tester = new DeviceTaskManager(context, this);
        try {
            callback = (OnNetworkTestCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnNetworkTestCallback");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Continue (after a failure) and next (after a pass) both move on through the host.
            case R.id.philips_pair_test_continue_btn:
            case R.id.philips_pair_test_next_btn:
                callback.onNext();
                break;
            case R.id.philips_pair_test_support_btn:
                // Opens the help page of the brand entry stored in the App; nothing opens if that
                // entry is missing.
                App app = App.Companion.getInstance();
                BrandBean brand = app.getBrand("philips");
                if (brand == null) return;
                String title = getString(R.string.Philips_PhilipsHelpSupport);
                FIWebActivity.launcher.start(getActivity(), brand.url, title);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Requests an options menu, so onCreateOptionsMenu adds the skip item.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_skip, menu);
        skipItem = menu.findItem(R.id.menu_skip_id);
        // Tells the host the skip menu now exists; onOptionsMenuClosed sends the matching close
        // event.
        callback.onMenuCreated();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onDestroyView clears callback, so a recreated view takes it again from the context,
        // which must implement the interface.
        if (callback == null) callback = (OnNetworkTestCallback) getContext();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.philips_pair_wifi_test, container, false);
            subtitleText = (TextView) rootView.findViewById(R.id.philips_pair_test_subtitle);
            ssidView = (TextView) rootView.findViewById(R.id.philips_pair_test_ssid);
            connectionText = (TextView) rootView.findViewById(R.id.philips_pair_test_connection);
            connectionErrorText = (TextView) rootView.findViewById(R.id.philips_pair_test_connection_error);
            nextButton = (AppCompatButton) rootView.findViewById(R.id.philips_pair_test_next_btn);
            supportButton = (AppCompatButton) rootView.findViewById(R.id.philips_pair_test_support_btn);
            continueButton = rootView.findViewById(R.id.philips_pair_test_continue_btn);
            serversView = (RecyclerView) rootView.findViewById(R.id.philips_pair_test_servers);

            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            serversView.setHasFixedSize(true);
            serversView.setLayoutManager(layoutManager);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the tester and drops view references, so a later onCreateView inflates fresh
        // views. servers is cleared too, so the next showing starts again from the pair check.
        tester.release();
        nextButton.setOnClickListener(null);
        supportButton.setOnClickListener(null);
        continueButton.setOnClickListener(null);
        layoutManager.removeAllViews();
        serversView.setAdapter(null);
        if (serversAdapter != null) {
            serversAdapter.setOnItemClickListener(null);
            serversAdapter.clear();
        }
        if (servers != null) {
            servers.clear();
            servers = null;
        }
        passedCount = 0;
        layoutManager = null;
        serversAdapter = null;
        serversView = null;
        nextButton = null;
        skipItem = null;
        rootView = null;
        callback = null;
        failIcon = null;
        successIcon = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again, the screen returns to the checking state with every result button
        // hidden. It then reruns the full pair check if no server list is known, or only the
        // server checks on the stored list otherwise.
        if (!isHidden()) {
            ssidView.setText(ssid);
            subtitleText.setText(R.string.PhilipsPair_TestConnectionChecking);
            connectionErrorText.setVisibility(View.GONE);
            supportButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            if (skipItem != null) skipItem.setVisible(true);
            if (ViewUtils.isNullOrEmpty(servers)) {
                tester.startPairCheck();
            } else {
                tester.startDevices(servers);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != R.id.menu_skip_id) return super.onOptionsItemSelected(item);
        // Skip resets the counter, cancels the pair check and stops the server checks before
        // moving on.
        passedCount = 0;
        tester.cancelPairCheck();
        tester.stopDevices();
        callback.onNext();
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        callback.onMenuClosed();
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the name, since setSsid may have run before the view existed.
        ssidView.setText(ssid);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextButton.setOnClickListener(this);
        supportButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        Resources resources = getResources();
        Resources.Theme theme = getActivity().getTheme();
        // The icons and the adapter are set up before the check starts, because onDevicesResult
        // hands both icons to the adapter.
        failIcon = VectorDrawableCompat.create(resources, R.drawable.philips_pair_test_fail, theme);
        successIcon = VectorDrawableCompat.create(resources, R.drawable.philips_pair_test_success, theme);
        serversAdapter = new PhilipsTestServerAdapter(getContext());
        serversView.setAdapter(serversAdapter);
        tester.startPairCheck();
    }

    /**
     * May be called before the view exists; the name is stored and then shown on resume or when
     * the fragment is shown again.
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
        if (ssidView != null) ssidView.setText(ssid);
    }

    public interface OnNetworkTestCallback {
        void onMenuClosed();
        void onNext();
        void onMenuCreated();
    }
}
