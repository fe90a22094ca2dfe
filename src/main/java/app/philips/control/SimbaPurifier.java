package app.philips.control;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;

/**
 * Purifier with pre, active carbon and HEPA filters.
 */
public class SimbaPurifier extends AbstractPurifier {

    //! The three standard filters: pre, carbon, and hepa
    private FilterStatus preFilter;
    private FilterStatus carbonFilter;
    private FilterStatus hepaFilter;

    //! An auxiliary collection that we will create once for the life of this object
    private ArrayList<FilterStatus> filters;

    public SimbaPurifier(CloudDevice device, AppContext loader) {
        super(device, loader);
    }

    /**
     * The result is used only as the fallback when flttotal2 is below 1.
     */
    private int getFilterCapacity(String fltt2) {
        // Filter type C7 has a fixed lifetime of 2400 hours
        return "C7".equals(fltt2) ? 2400 :
                DeviceDisplayHelper.getFilterLifeHours(fltt2);
    }

    /**
     * Called only on the first getFilters call. The list order is pre, carbon, HEPA, while the
     * update slots are 0 pre, 1 HEPA, 2 carbon.
     */
    private void initFilters() {
        preFilter = new FilterStatus(R.string.pre_filter, 360);

        carbonFilter = new FilterStatus(R.string.active_carbon_filter);

        hepaFilter = new FilterStatus(R.string.hepa_filter);

        filters = new ArrayList<>();
        filters.add(preFilter);
        filters.add(carbonFilter);
        filters.add(hepaFilter);
    }

    @Override
    public void setOscillationMode(String s) {
        // The "om" value only applies in manual mode, so switch to it first
        sendStringCommand("mode", "M");
        // These are two separate commands, unlike the base version, which sends both keys in one
        // call. The mode command goes first.
        sendStringCommand("om", s);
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

        // Later calls refresh the same objects in place and return the same list.
        if (filters == null) {
            initFilters();
        }

        int errorCode = getErrorCode();

        updateFilter0(preFilter, 360, errorCode);
        String fltt1 = state.getString("fltt1");
        updateFilter1(hepaFilter, DeviceDisplayHelper.getFilterLifeHours(fltt1), errorCode);

        String fltt2 = state.getString("fltt2");
        updateFilter2(carbonFilter, getFilterCapacity(fltt2), errorCode);


        // When there is no device, filterInfo keeps its previous value.
        if (deviceInfo != null) {
            carbonFilter.helpText = deviceInfo.getActivatedCarbon();
            hepaFilter.helpText = deviceInfo.getHepa();
        }

        return filters;
    }

    @Override
    public int getModeTitleRes() {
        // Only "/50" models get the auto purification title.
        if (modelId.endsWith("/50")) {
            return R.string.Philips_ModeAutoPurification;
        }
        return R.string.Philips_ModeAuto;
    }

    @Override
    public int getLayoutRes() {
        //! AND appliance detail page also looks a bit different
        return R.layout.philips_ap_detail_control_simba;
    }

    @Override
    public String getAlias() {
        return "AC1214";
    }
}
