/*
 * Callback that receives either a ProductMetadataResponse or an error code string with an int
 * status code.
 */
package ga;

import com.philips.cdp.prodreg.model.metadata.ProductMetadataResponse;

public interface ProductMetadataListener {
    void onMetadataResponse(ProductMetadataResponse productMetadataResponse);

    void onErrorResponse(String errorCode, int statusCode);
}
