/*
 * Callback for three outcomes. Success and added both deliver the product list and the user's
 * products, while failure delivers only a ProdRegError.
 */
package ga;

import com.philips.cdp.prodreg.constants.ProdRegError;
import com.philips.cdp.prodreg.register.RegisteredProduct;
import com.philips.cdp.prodreg.register.UserWithProducts;

import java.util.List;

public interface RegistrationListener {
    void onRegistrationSuccess(List<RegisteredProduct> regProductsList, UserWithProducts userProducts);

    void onRegistrationFailed(ProdRegError galriZoError);

    void onRegistrationAdded(List<RegisteredProduct> regProductsList, UserWithProducts userProducts);
}
