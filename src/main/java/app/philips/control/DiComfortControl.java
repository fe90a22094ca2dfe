/*
 * Adds three-filter reporting to the comfort purifier. getFilters builds the pre-filter, active
 * carbon and HEPA status objects once. On every call it then refreshes them from the filter port's
 * fltsts and fltt values and the error code. The returned list keeps the same objects in that
 * order. The mode menu depends on whether the model id is a market variant.
 */
package app.philips.control;

import com.philips.cdp.dicommclient.networknode.NetworkNode;
import com.philips.cdp2.commlib.core.communication.CommunicationChannel;

import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;

public class DiComfortControl extends ComfortControl  {
    private FilterStatus preFilter;
    private FilterStatus activeCarbonFilter;
    private FilterStatus hepaFilter;
    private ArrayList<FilterStatus> filters;

    public DiComfortControl(NetworkNode node, CommunicationChannel commChannel, AppContext appContext) {
        super(node, commChannel, appContext);
    }

    /**
     * Filter type "C7" maps to a fixed 2400 hours. Every other code, including null, goes to the
     * shared helper.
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
    public int getModeMenuRes() {
        // Market variants get the pollution mode menu, and all other models get the allergen menu.
        if (DeviceDisplayHelper.isMarketVariant(getModelId())) {
            return R.menu.menu_philips_defualt_pollution_mode;
        }
        return R.menu.menu_philips_defualt_allergen_mode;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {
        // Built on first use rather than in the constructor, and later calls reuse and update the
        // same objects.
        if (filters == null) {
            initFilters();
        }

        // The error code is read once and applied to all three filters, so they share one
        // snapshot.
        int errorCode = getErrorCode();

        int stsCode0 = commPort.getIntProperty("fltsts0");
        preFilter.setRemaining(stsCode0);
        DeviceDisplayHelper.applyFilterCleanStatus(errorCode, stsCode0, preFilter, appContext.getAppResources());

        String fltt2 = commPort.getStringProperty("fltt2");
        int fltsts2 = commPort.getIntProperty("fltsts2");
        activeCarbonFilter.update(parseAirflow(fltt2), fltsts2);
        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, fltsts2, activeCarbonFilter, appContext.getAppResources());

        int fltsts1 = commPort.getIntProperty("fltsts1");
        hepaFilter.update(DeviceDisplayHelper.getFilterLifeHours(commPort.getStringProperty("fltt1")), fltsts1);
        DeviceDisplayHelper.applyFilterReplaceStatus(errorCode, fltsts1, hepaFilter, appContext.getAppResources());

        // Help text is set only when a device model is known; otherwise the filters keep whatever
        // text they had.
        if (deviceModel != null) {
            activeCarbonFilter.helpText = deviceModel.getActivatedCarbon();
            hepaFilter.helpText = deviceModel.getHepa();
        }

        return filters;
    }

    @Override
    public String getModelNumber() {
        return "AC2889";
    }

    @Override
    public String getProposition() {
        return "proposition=DiComfort";
    }

}
