/*
 * Runs on its own thread and asks the server for the pairing result of the configurator's bind
 * token every three seconds, passing each reply to a new PairStatusCallback. The loop ends once
 * the configurator is idle or its pairing flag is cleared, either by a successful reply or by
 * reset.
 */
package app.softap;

import android.content.Context;

import com.valtedor.sdk.http.HttpRequestManager;

import app.softap.callback.SoftApBindListener;

import belderix.log.MxLog;

/**
 * 配对状态轮询类
 */

class PairStatusPoller implements Runnable {

    final  SoftApConfigurator configurator;
    final Context context;
    final SoftApBindListener listener;

    PairStatusPoller(SoftApConfigurator configurator, Context context, SoftApBindListener listener) {
        this.configurator = configurator;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!configurator.isIdle() && configurator.pairing) {
            MxLog.w("devicePairStatusUrl --->>> \u8f6e\u8bad\u8bbe\u5907\u7ed1\u5b9a\u7ed3\u679c :: ");
            HttpRequestManager.getInstance().devicePairStatusUrl(context.getApplicationContext(), configurator.bindToken, new PairStatusCallback(this));
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
