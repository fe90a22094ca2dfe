/*
 * Single callback that delivers a list of RegisteredProduct objects together with a long result
 * value.
 */
package ga;

import com.philips.cdp.prodreg.register.RegisteredProduct;

import java.util.List;

public interface RegisteredProductsListener {
    void getRegisteredProducts(List<RegisteredProduct> productData, long result);
}
