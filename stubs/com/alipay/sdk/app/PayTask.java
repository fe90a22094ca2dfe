// Stand-in for the Alipay payment SDK (a payment service, not rebuilt here): no payment is ever taken, so every
// order answers as failed (resultStatus 4000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={4000};memo={payments are not taken};result={}";
    }
}
