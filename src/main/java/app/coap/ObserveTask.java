/*
 * Runnable started by startPinging. It builds the status URI from the client's host, creates a
 * CoapClient and stores it on the client. It then registers the observation and stores the
 * relation, which stop later cancels.
 */
package app.coap;

import android.net.Uri;

import callback.DeviceListener;

import org.eclipse.californium.core.CoapClient;

class ObserveTask implements Runnable {

    final CoapDeviceClient mClient;
    final DeviceListener mListener;

    ObserveTask(CoapDeviceClient client, DeviceListener listener) {
        this.mClient = client;
        mListener = listener;
    }

    @Override
    public void run() {
        Uri status = null;
        try {
            status = Uri.parse("coap://" + mClient.host + ":5683/sys/dev/status");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mClient.coapClient = new CoapClient(String.valueOf(status));
        mClient.observeRelation = mClient.coapClient.observe(new ObserveHandler(this));

    }

}
