// Stand-in for the Play Store's billing service (a store, not rebuilt here). It owns nothing: every
// account is unpaid, and only a test's own addPurchase / addSkuDetails call puts an item in it.
// A test hands it to the app by registering its binder for the billing bind intent.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
    private final ArrayList<String[]> purchases = new ArrayList<>();   // type, data, signature
    private final ArrayList<String[]> details = new ArrayList<>();     // type, sku, json

    public synchronized void addPurchase(String type, String purchaseJson, String signature) {
        purchases.add(new String[]{type, purchaseJson, signature});
    }

    public synchronized void addSkuDetails(String type, String sku, String detailsJson) {
        details.add(new String[]{type, sku, detailsJson});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] p : purchases) {
            if (!p[0].equals(type)) continue;
            data.add(p[1]);
            signatures.add(p[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> list = new ArrayList<>();
        for (String[] d : details) {
            if (d[0].equals(type) && asked != null && asked.contains(d[1])) list.add(d[2]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }
}
