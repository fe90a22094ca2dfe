// Stand-in for the JPush push SDK's message receiver (see JPushInterface). It takes a raw push
// ("cn.jpush.android.intent.RECEIVE_MESSAGE", extras "message": the JSON with "m_content", and
// "msg_id") and passes it on to the app's receivers as the ordered
// "cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY" broadcast, which they may abort.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

public abstract class JPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("cn.jpush.android.intent.RECEIVE_MESSAGE".equals(intent.getAction())) {
            JPushInterface.deliver(context, "cn.jpush.android.intent.NOTIFICATION_RECEIVED_PROXY", intent.getExtras());
        }
    }
}
