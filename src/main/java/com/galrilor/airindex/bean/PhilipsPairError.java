/*
 * Lists the pairing failures the app can show, each tied to a group code, a title string, an
 * instruction string and an image from the app resources. The constructor takes title, then
 * instruction, then image, while the fields are declared as name, image, instruction, so argument
 * order matters when adding constants. Several constants share resources: the two type 4 entries
 * use the same instruction, and the first of them reuses a title from a type 2 entry.
 */
package com.galrilor.airindex.bean;

import com.galrilor.airindex.R;

public enum PhilipsPairError {

    /**
     * type groups the constants: 1 for the first five, 2 for the next four, 3 for one, and 4 for
     * the last two.
     */
    SoftAPTimeout(1, R.string.PhilipsPairErrorSoftAPTimeoutTitle,
            R.string.PhilipsPairErrorSoftAPTimeoutInstruction, R.drawable.philips_pair_error_device_phone),

    SoftAPFail(1, R.string.PhilipsPairErrorSoftAPFailedTitle,
            R.string.PhilipsPairErrorSoftAPFailedInstruction, R.drawable.philips_pair_error_device_phone),

    SoftAPPairFail(1, R.string.PhilipsPairErrorPairFailedTitle,
            R.string.PhilipsPairErrorPairFailedInstruction, R.drawable.philips_pair_error_wifi_network),

    SoftAPDiscoveryTimeout(1, R.string.PhilipsPairErrorSoftAPDiscoveryTimeoutTitle,
            R.string.PhilipsPairErrorSoftAPDiscoveryTimeoutInstruction, R.drawable.philips_pair_error_wifi_phone),

    SoftAPDiscoveryFail(1, R.string.PhilipsPairErrorSoftAPDiscoveryFailedTitle,
            R.string.PhilipsPairErrorSoftAPDiscoveryFailedInstruction, R.drawable.philips_pair_error_device_phone),

    MurataDiscoveryTimeout(2, R.string.PhilipsPairErrorDiscoveryTimeoutTitle,
            R.string.PhilipsPairErrorDiscoveryTimeoutInstruction, R.drawable.philips_pair_error_wifi_phone),

    MurataWifiSetupTimeout(2, R.string.PhilipsPairErrorSettingWifiTimeoutTitle,
            R.string.PhilipsPairErrorSettingWifiTimeoutInstruction, R.drawable.philips_pair_error_wifi_phone),

    MurataWifiPortLoadFail(2, R.string.PhilipsPairErrorLoadingWPFailedTitle,
            R.string.PhilipsPairErrorLoadingWPFailedInstruction, R.drawable.philips_pair_error_device_phone),

    MurataWifiPortSetupFail(2, R.string.PhilipsPairErrorSettingWPFailedTitle,
            R.string.PhilipsPairErrorSettingWPFailedInstruction, R.drawable.philips_pair_error_device_phone),

    TuyaBleFail(3, R.string.PhilipsPairErrorTuyaBleFailedTitle,
            R.string.PhilipsPairErrorPairFailedInstruction, R.drawable.philips_pair_error_device_phone),

    TuyaAPFail(4, R.string.PhilipsPairErrorLoadingWPFailedTitle,
            R.string.PhilipsPairErrorSoftAPCommunicationFailInstruction, R.drawable.philips_pair_error_device_phone),

    TuyaAPTimeout(4, R.string.PhilipsPairErrorTuyaAPTimeoutTitle,
            R.string.PhilipsPairErrorSoftAPCommunicationFailInstruction, R.drawable.philips_pair_error_device_phone);

    /**
     * name holds the resource id of the title string, not the constant's name. Enum's name()
     * method still returns the constant's name.
     */
    public final int name, image, instruction;
    public final int type;

    PhilipsPairError(int type, int errorTitle, int errorInstruction, int image) {
        this.type = type;
        this.name = errorTitle;
        this.image = image;
        this.instruction = errorInstruction;
    }

}
