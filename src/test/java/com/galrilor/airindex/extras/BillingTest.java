package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.galrilor.airindex.billing.IabHelper;
import com.galrilor.airindex.billing.IabResult;
import com.galrilor.airindex.billing.Inventory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The store check behind remove-ads: the app's billing helper against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String SKU = "remove_ads_subscriptions";
    private final Application app = RuntimeEnvironment.getApplication();
    private final IabResult[] results = new IabResult[2];
    private final Inventory[] inventory = new Inventory[1];

    private void connectStore(StandInBillingService store) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    private void setUpAndQuery() throws Exception {
        IabHelper helper = new IabHelper(app, "the app's key");
        helper.startSetup(result -> results[0] = result);
        Waits.until(() -> results[0] != null);
        if (results[0].isFailure()) return;
        helper.queryInventoryAsync(true, null, Collections.singletonList(SKU), (result, inv) -> {
            results[1] = result;
            inventory[0] = inv;
        });
        Waits.until(() -> results[1] != null);
    }

    @Test
    public void withoutAStoreBillingIsUnavailable() throws Exception {
        setUpAndQuery();
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, results[0].getResponse());
    }

    @Test
    public void theStoreHoldsNoPurchase() throws Exception {
        connectStore(new StandInBillingService());
        setUpAndQuery();
        assertTrue(results[1].isSuccess());
        assertNull(inventory[0].getPurchase(SKU));
    }

    @Test
    public void aPurchaseWhoseSignatureDoesNotVerifyIsNotCounted() throws Exception {
        StandInBillingService store = new StandInBillingService();
        store.addPurchase("subs", "{\"productId\":\"" + SKU + "\",\"purchaseTime\":1}", "bm90IHNpZ25lZA==");
        connectStore(store);
        setUpAndQuery();
        assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results[1].getResponse());
        assertNull(inventory[0]);
    }
}
