/*
 * Replaces the inherited two-filter view with three entries (pre, active carbon and HEPA), built
 * on the first getFilters call and refreshed from the comm port on every call. Each replace-type
 * entry combines a usage-hours code with a health value, then takes its status from the shared
 * helper. The error code is read once per call and given to all three entries.
 */
package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;

public class SimpleFilterControl extends MicrocubeControl {
    private ArrayList<FilterStatus> filters2;
    private FilterStatus preFilter2;
    private FilterStatus activeCarbonFilter;
    private FilterStatus hepaFilter;

    public SimpleFilterControl(NetworkNode networkNode, com.philips.cdp2.commlib.core.communication.CommunicationChannel port, AppContext appContext) {
        super(networkNode, port, appContext);
    }

    /**
     * Runs once; later calls reuse these entries, and the list holds carbon before HEPA.
     */
    private void createFilters() {
        preFilter2 = new FilterStatus(R.string.pre_filter, 15 * 24);
        hepaFilter = new FilterStatus(R.string.hepa_filter);
        activeCarbonFilter = new FilterStatus(R.string.active_carbon_filter);

        filters2 = new ArrayList<>();
        filters2.add(preFilter2);
        filters2.add(activeCarbonFilter);
        filters2.add(hepaFilter);
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        if (filters2 == null) createFilters();
        int err = getErrorCode();
        int f0Health = commPort.getIntProperty("fltsts0");
        preFilter2.setRemaining(f0Health);
        DeviceDisplayHelper.applyFilterCleanStatus(err, f0Health, preFilter2, appContext.getAppResources());

        // Carbon pairs "fltsts2" with "fltt2", while HEPA below pairs "fltsts1" with "fltt1".
        // Swapping either key would show one filter's life on the other.
        int f1Health = commPort.getIntProperty("fltsts2");
        int f1UsageHours = DeviceDisplayHelper.getFilterLifeHours(commPort.getStringProperty("fltt2"));
        activeCarbonFilter.update(f1UsageHours, f1Health);
        DeviceDisplayHelper.applyFilterReplaceStatus(err, f1Health, activeCarbonFilter, appContext.getAppResources());

        int f2Health = commPort.getIntProperty("fltsts1");
        int f2UsageHours = DeviceDisplayHelper.getFilterLifeHours(commPort.getStringProperty("fltt1"));
        hepaFilter.update(f2UsageHours, f2Health);
        DeviceDisplayHelper.applyFilterReplaceStatus(err, f2Health, hepaFilter, appContext.getAppResources());

        // Help text comes from the nano-protect fields only once a device model is loaded; until
        // then earlier text stays.
        if (deviceModel != null) {
            activeCarbonFilter.helpText = deviceModel.getNanoProtectActiveCarbon();
            hepaFilter.helpText = deviceModel.getNanoProtectProS3();
        }
        return filters2;
    }

    @Override
    public String getModelId() {
        return "AC6679";
    }
}
