/*
 * Comfort purifier variant with its own mode menu, speed menu and layout. Filter status objects
 * are built on the first getFilters call and refreshed from the filter port on each later call.
 * Setting a purifier mode first writes "M" to "mode" and then writes the requested value to "om".
 * The mode title depends on the model id suffix.
 */
package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;

public class SimbaControl extends ComfortControl {
    private FilterStatus preFilter;
    private FilterStatus activeCarbonFilter;
    private FilterStatus hepaFilter;
    private ArrayList<FilterStatus> filters;

    public SimbaControl(NetworkNode node, CommunicationChannel commChannel, AppContext appContext) {
        super(node, commChannel, appContext);
    }

    /**
     * Fixed 2400 hours for type "C7"; otherwise the helper's lookup is used.
     */
    private int parseAirflow(String airflow) {
        if ("C7".equals(airflow)) {
            return 2400;
        }
        return DeviceDisplayHelper.getFilterLifeHours(airflow);
    }

    private void initFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 360);
        activeCarbonFilter = new FilterStatus(R.string.active_carbon_filter);
        hepaFilter = new FilterStatus(R.string.hepa_filter);
        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(activeCarbonFilter);
        filters.add(hepaFilter);
    }

    @Override
    public void setPurifierMode(String mode) {
        // Two separate puts, "mode" before "om", and the chosen mode goes only into "om".
        airPort.putProperty("mode", "M");
        airPort.putProperty("om", mode);
    }

    @Override
    public int getModeMenuRes() {
        return R.menu.menu_philips_simba_mode;
    }

    @Override
    public int getSpeedMenuRes() {
        return R.menu.menu_philips_simba_speed;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        // Lazy creation keeps the list and its three entries the same across calls.
        if (filters == null) {
            initFilters();
        }

        // One error code read serves all three filters.
        int errorCode = getErrorCode();

        int stsCode0 = commPort.getIntProperty("fltsts0");
        preFilter.setRemaining(stsCode0);
        DeviceDisplayHelper.applyFilterCleanStatus(errorCode, stsCode0, preFilter, appContext.getAppResources());

        String fltt2 = commPort.getStringProperty("fltt2");
        int fltsts2 = commPort.getIntProperty("fltsts2");
        // Active carbon life comes from parseAirflow, while HEPA life comes straight from the
        // helper using fltt1.
        activeCarbonFilter.update(parseAirflow(fltt2), fltsts2);
        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, fltsts2, activeCarbonFilter, appContext.getAppResources());

        int fltsts1 = commPort.getIntProperty("fltsts1");
        hepaFilter.update(DeviceDisplayHelper.getFilterLifeHours(commPort.getStringProperty("fltt1")), fltsts1);
        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, fltsts1, hepaFilter, appContext.getAppResources());

        // Without a device model, the help text is left unchanged.
        if (deviceModel != null) {
            activeCarbonFilter.helpText = deviceModel.getActivatedCarbon();
            hepaFilter.helpText = deviceModel.getHepa();
        }

        return filters;
    }

    @Override
    public int getModeTitleRes() {
        String modelCode = getModelId();
        // A null model id, or one not ending in "/50", gets the plain auto title.
        if (modelCode != null && modelCode.endsWith("/50")) {
            return R.string.Philips_ModeAutoPurification;
        }
        return R.string.Philips_ModeAuto;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.philips_ap_detail_control_simba;
    }

    @Override
    public String getModelNumber() {
        return "AC1214";
    }

    @Override
    public String getProposition() {
        return "proposition=Simba";
    }

}
