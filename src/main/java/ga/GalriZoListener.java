/*
 * Callback with separate success and failure methods. Both get the same RegisteredProduct and
 * UserWithProducts pair, so a handler has the same context either way.
 */
package ga;

import com.philips.cdp.prodreg.register.RegisteredProduct;
import com.philips.cdp.prodreg.register.UserWithProducts;

public interface GalriZoListener {
    void onGalriZoSuccess(RegisteredProduct newProduct, UserWithProducts userProducts);

    void onGalriZoFailed(RegisteredProduct newProduct, UserWithProducts userProducts);
}
