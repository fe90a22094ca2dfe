/*
 * Handles the notifications of the observation that ObserveTask registers. Every response first
 * triggers the client's onStatusReceived. A bare success acknowledgement, or a missing listener,
 * stops processing there. Otherwise the JSON body is parsed for state.reported.DeviceId, and the
 * raw text reaches the listener only when that id equals the client's target and the client is
 * enabled.
 */
package app.coap;

import log.LogUtil;

import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapResponse;
import org.json.JSONObject;

class ObserveHandler implements CoapHandler {

    final ObserveTask mObserveTask;

    ObserveHandler(ObserveTask task) {
        mObserveTask = task;
    }

    @Override
    public void onLoad(CoapResponse response) {

        // Runs for every response, acknowledgements included, before any filtering.
        mObserveTask.mClient.onStatusReceived(mObserveTask.mListener);

        if ("{\"status\":\"success\"}".equals(response.getResponseText())
                || mObserveTask.mListener == null) {
            return;
        }

        String gwData = response.getResponseText();

        try {
            // optJSONObject returns null for a missing key, so a body without state or reported
            // throws here. Malformed JSON also throws, and the catch below drops the message.
            // Example: {"state":{"reported":{"DeviceId":"d1"}}} yields "d1".
            String deviceId = new JSONObject(gwData)
                    .optJSONObject("state")
                    .optJSONObject("reported")
                    .optString("DeviceId");

            // After stop, enabled is false and target is "", so nothing is forwarded.
            if (mObserveTask.mClient.target.equals(deviceId)
                    && mObserveTask.mClient.enabled) {
                LogUtil.verboseWithTag(mObserveTask.mClient.tag,
                        "设备 ===> " + mObserveTask.mClient.target + " <=== 订阅返回 ===> "
                                + " observe状态 ::: " + mObserveTask.mClient.observeRelation.isCanceled()
                                + "  设备数据:::" + response.getResponseText() + "    ");
                mObserveTask.mListener.onData(response.getResponseText());
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    public void onError() {
        // Errors are only logged; the listener is not told.
        LogUtil.verboseWithTag(mObserveTask.mClient.tag, " <=== 设备订阅返回 ===> " + mObserveTask.mClient.target + " <=== onError() ===>   ");
    }

}
