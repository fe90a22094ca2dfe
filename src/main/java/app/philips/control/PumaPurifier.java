/*
 * Extends AbstractPurifier with three filters created on the first getFilters call. When the
 * locale is Hong Kong with language "zh" or "zh-Hant" and the model ends in "/31", the pollution,
 * allergen and bacteria titles and the mode menu switch to dedicated resources. Otherwise the base
 * titles are used.
 */
package app.philips.control;

import app.cloud.CloudDevice;
import app.philips.devicedisplay.AppContext;
import app.philips.devicedisplay.DeviceDisplayHelper;
import io.bravotia.philips.appliance.R;
import io.bravotia.philips.model.FilterStatus;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A Puma purifier is a machine with three filters and three modes:
 * pollution, allergen, and bacteria.
 */
public class PumaPurifier extends AbstractPurifier {

    //! The three standard filters: pre, carbon, and hepa
    private FilterStatus preFilter;
    private FilterStatus carbonFilter;
    private FilterStatus hepaFilter;

    //! An auxiliary collection that we will create once for the life of this object
    private ArrayList<FilterStatus> filters;
    /**
     * Computed once in the constructor and shared by the three title methods and getModeMenuRes.
     */
    private boolean hongKongChinese;

    public PumaPurifier(CloudDevice device, AppContext loader) {
        super(device, loader);
        //! Hong Kong Chinese locales get their own mode titles and menu for "/31" models
        Locale l = loader.getLocale();
        String language = l.getLanguage();
        hongKongChinese = "HK".equals(l.getCountry()) &&
                ("zh".equals(language) || "zh-Hant".equals(language));
    }

    /**
     * Any value other than "C7", including null, is passed to getFilterLifeHours.
     */
    private int getFilterCapacity(String fltt2) {
        // Filter type C7 has a fixed lifetime of 2400 hours
        return "C7".equals(fltt2) ? 2400 :
                DeviceDisplayHelper.getFilterLifeHours(fltt2);
    }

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
    public int getAllergenModeRes() {
        String model = getModelId();
        // Same three-part condition as getModeTitleRes and getBacteriaModeRes; a null model falls
        // back to the base resource.
        return hongKongChinese && model != null &&
                model.endsWith("/31") ? R.string.Philips_ModeAllergen_PumaHK :
                super.getAllergenModeRes();
    }

    @Override
    public int getModeMenuRes() {
        String model = getModelId();
        // model.endsWith is reached only after isMarketVariant has accepted the model. Models it
        // does not accept get the allergen menu whatever the locale.
        if (DeviceDisplayHelper.isMarketVariant(model)) {
            return hongKongChinese && model.endsWith("/31") ?
                    R.menu.menu_philips_puma_hk_mode :
                    R.menu.menu_philips_defualt_pollution_mode;
        } else
            return R.menu.menu_philips_defualt_allergen_mode;
    }

    @Override
    public ArrayList<FilterStatus> getFilters() {

        if (filters == null) {
            initFilters();
        }

        int errorCode = getErrorCode();

        // HEPA uses index 1 with capacity from "fltt1"; carbon uses index 2 with the C7 rule.
        updateFilter0(preFilter, 360, errorCode);
        String fltt1 = state.getString("fltt1");
        updateFilter1(hepaFilter, DeviceDisplayHelper.getFilterLifeHours(fltt1), errorCode);
        String fltt2 = state.getString("fltt2");
        updateFilter2(carbonFilter, getFilterCapacity(fltt2), errorCode);

        // Help texts are set only when deviceInfo is present.
        if (deviceInfo != null) {
            carbonFilter.helpText = deviceInfo.getActivatedCarbon();
            hepaFilter.helpText = deviceInfo.getHepa();
        }

        return filters;
    }

    @Override
    public int getModeTitleRes() {
        String model = getModelId();
        return hongKongChinese && model != null &&
                model.endsWith("/31") ? R.string.Philips_ModePollution_PumaHK :
                super.getModeTitleRes();
    }

    @Override
    public int getBacteriaModeRes() {
        String model = getModelId();
        return hongKongChinese && model != null &&
                model.endsWith("/31") ? R.string.Philips_ModeBacteria_PumaHK :
                super.getBacteriaModeRes();
    }

    @Override
    public int getLayoutRes() {
        //! AND appliance detail page also looks a bit different
        return R.layout.philips_ap_detail_control_puma;
    }

    @Override
    public String getAlias() {
        return "AC3259";
    }
}
