/*
 * Maps product-registration status codes in two ways: toErrorMessage turns a code into a localized
 * title and message pair, and handleRegistrationError records a failure against a product and
 * notifies the user object. Branches are tested in order and the first match wins. Each method has
 * its own set of recognized codes, and anything else falls to a default: unknown-error strings in
 * one, the UNKNOWN error in the other.
 */
package galrizo.error;

import static com.philips.cdp.prodreg.constants.ProdRegError.*;

import android.content.Context;

import com.philips.cdp.prodreg.constants.ProdRegError;
import com.philips.cdp.prodreg.constants.RegistrationState;
import com.philips.cdp.prodreg.register.RegisteredProduct;
import com.philips.cdp.prodreg.register.UserWithProducts;
import com.philips.cdp.product_registration_lib.R;

public class GalriZoErrorMapper {

    /**
     * For example, PARSE_ERROR and INVALID_VALIDATION are not listed here, so they get the
     * unknown-error strings.
     */
    public ErrorMessage toErrorMessage(Context context, int statusCode) {
        if (statusCode == ProdRegError.INVALID_CTN.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Product_Not_Found_Title), context.getString(R.string.PRG_Product_Not_Found_ErrMsg));
        } else if (statusCode == ProdRegError.PRODUCT_ALREADY_REGISTERED.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Already_Registered_title), context.getString(R.string.PRG_Already_Registered_ErrMsg));
        } else if (statusCode == ProdRegError.ACCESS_TOKEN_INVALID.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Authentication_Fail_Title), context.getString(R.string.PRG_Authentication_ErrMsg));
        } else if (statusCode == ProdRegError.INVALID_SERIALNUMBER.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Invalid_SerialNum_Title), context.getString(R.string.PRG_SerialNum_Format_ErrMsg));
        } else if (statusCode == ProdRegError.INVALID_DATE.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Req_Purchase_Date_Title), context.getString(R.string.PRG_Enter_Purchase_Date_ErrMsg));
        } else if (statusCode == ProdRegError.NO_INTERNET_AVAILABLE.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_No_Internet_Title), context.getString(R.string.PRG_No_Internet_ErrorMsg));
        } else if (statusCode == ProdRegError.INTERNAL_SERVER_ERROR.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Communication_Err_Title), context.getString(R.string.PRG_Unable_Connect_Server_ErrMsg));
        } else if (statusCode == ProdRegError.TIME_OUT.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Communication_Err_Title), context.getString(R.string.PRG_Unable_Connect_Server_ErrMsg));
        } else if (statusCode == ProdRegError.NETWORK_ERROR.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Network_Err_Title), context.getString(R.string.PRG_Network_ErrMsg));
        } else if (statusCode == ProdRegError.MISSING_CTN.getCode()) {
            return new ErrorMessage(context.getString(R.string.PRG_Missing_Ctn_Title), context.getString(R.string.PRG_Missing_Ctn_ErrMsg));
        } else if (statusCode == -1) {
            return new ErrorMessage(context.getString(R.string.PRG_No_Internet_Title), context.getString(R.string.PRG_No_Internet_ErrorMsg));
        } else {
            // The same unknown-error string serves as both title and message.
            return new ErrorMessage(context.getString(R.string.PRG_Unknow_ErrMsg), context.getString(R.string.PRG_Unknow_ErrMsg));
        }
    }

    /**
     * Every recognized code except an invalid access token stores FAILED with the matching error
     * in the locale cache, then sends the error callback. PRODUCT_ALREADY_REGISTERED, INVALID_DATE
     * and MISSING_CTN are not listed, so they are stored as UNKNOWN.
     */
    public void handleRegistrationError(UserWithProducts userWithProducts, RegisteredProduct product, int statusCode) {
        if (statusCode == ProdRegError.INVALID_CTN.getCode()) {
            userWithProducts.updateLocaleCache(product, INVALID_CTN, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ACCESS_TOKEN_INVALID.getCode()) {
            // An expired token only triggers onAccessTokenExpire; nothing is written to the cache
            // and no error callback is sent here.
            userWithProducts.onAccessTokenExpire(product);
        } else if (statusCode == INVALID_VALIDATION.getCode()) {
            userWithProducts.updateLocaleCache(product, INVALID_VALIDATION, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ProdRegError.INVALID_SERIALNUMBER.getCode()) {
            userWithProducts.updateLocaleCache(product, INVALID_SERIALNUMBER, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ProdRegError.NO_INTERNET_AVAILABLE.getCode()) {
            userWithProducts.updateLocaleCache(product, NO_INTERNET_AVAILABLE, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ProdRegError.INTERNAL_SERVER_ERROR.getCode() || statusCode == ProdRegError.INTERNAL_SERVER_ERROR2.getCode()) {
            userWithProducts.updateLocaleCache(product, INTERNAL_SERVER_ERROR, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ProdRegError.TIME_OUT.getCode()) {
            userWithProducts.updateLocaleCache(product, TIME_OUT, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ProdRegError.NETWORK_ERROR.getCode()) {
            userWithProducts.updateLocaleCache(product, NETWORK_ERROR, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ProdRegError.PARSE_ERROR.getCode()) {
            userWithProducts.updateLocaleCache(product, PARSE_ERROR, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else if (statusCode == ProdRegError.INVALID_SERIAL_NUMBER_AND_PURCHASE_DATE.getCode()) {
            userWithProducts.updateLocaleCache(product, INVALID_SERIAL_NUMBER_AND_PURCHASE_DATE, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        } else {
            userWithProducts.updateLocaleCache(product, UNKNOWN, RegistrationState.FAILED);
            userWithProducts.sendErrorCallBack(product);
        }
    }
}
