/*
 * Handles each pair-status HTTP reply sent by the poller. A reply with meta code 0 and data copies
 * the device id, end-user id and product type into the configurator's device bean. It then
 * notifies the bind listener while pairing is still active. Clearing the configurator's pairing
 * flag suppresses later notifications and also ends the poller's loop. Failures are only logged,
 * so the poller keeps asking.
 */
package app.softap;

import com.alibaba.fastjson.JSON;
import com.valtedor.sdk.bean.config_net.CheckDevicePairStatusResponseBean;
import com.valtedor.sdk.bean.config_net.SoftApLinkDeviceBean;

import callback.ApiCallback;

import belderix.log.MxLog;

import org.json.JSONObject;

/**
 * 配对状态 HTTP API 的回调
 */

class PairStatusCallback implements ApiCallback {

    /**
     * Gives access to the configurator's shared state and to the listener that is notified.
     */
    final PairStatusPoller poller;

    PairStatusCallback(PairStatusPoller poller) {
        this.poller = poller;
    }

    @Override
    public void onSuccess(JSONObject response) {
        MxLog.w("devicePairStatusUrl --->>> onSuccess :: "+response);
        CheckDevicePairStatusResponseBean devicePairStatusResponseBean = JSON.parseObject(response.toString(), CheckDevicePairStatusResponseBean.class);
        if (devicePairStatusResponseBean != null
                && devicePairStatusResponseBean.getMeta() != null
                && devicePairStatusResponseBean.getMeta().getCode() == 0
                && devicePairStatusResponseBean.getData() != null){
            if (poller.configurator.deviceBean != null){
                SoftApLinkDeviceBean deviceBean = poller.configurator.deviceBean;
                deviceBean.setDevice_id(devicePairStatusResponseBean.getData().getDevice_id());
                deviceBean.setEnduser_id(devicePairStatusResponseBean.getData().getEnduser_id());
                deviceBean.setProduct_type(devicePairStatusResponseBean.getData().getProduct_type());
            }
            // A late reply that arrives after reset has made the configurator idle returns without
            // notifying anyone.
            if (poller.configurator.isIdle()) {
                return;
            }
            // The poller sends a request every three seconds without waiting for replies, so
            // several can be in flight. Clearing the flag here makes later successes find it false
            // and skip the listener.
            if (poller.configurator.pairing) {
                MxLog.w("CheckDevicePairStatus  onSuccess --->>> " + response);
                poller.configurator.pairing = false;
                if (poller.listener != null)
                    poller.listener.onSoftApBindByDevice(poller.configurator.deviceBean);
            }
        }
    }

    @Override
    public void onError(int statusCode, String error) {
        MxLog.d("CheckDevicePairStatus --->>> onHttpFail :: code = "+statusCode + "  message = "+error);
    }

    @Override
    public void onErrorResponse(JSONObject response) {
        MxLog.w("CheckDevicePairStatus --->>> onServerFail :: "+response);
    }
}
