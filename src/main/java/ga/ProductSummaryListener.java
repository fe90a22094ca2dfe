/*
 * Callback that receives either a ProductSummaryResponse or an error code string with an int
 * status code.
 */
package ga;

import com.philips.cdp.prodreg.model.summary.ProductSummaryResponse;

public interface ProductSummaryListener {
    void onSummaryResponse(ProductSummaryResponse productSummaryData);

    void onErrorResponse(String errorCode, int statusCode);
}
