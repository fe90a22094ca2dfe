// Stand-in for the JPush push SDK's service (see JPushInterface). A run hands it a message by
// starting it with an Intent whose action is a JPush action (MESSAGE_RECEIVED,
// NOTIFICATION_RECEIVED, NOTIFICATION_OPENED) and whose extras are the message; it passes the
// message on to the app's receivers as that broadcast.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.jpush.android.api.JPushInterface;

public class JCommonService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            JPushInterface.deliver(this, intent.getAction(), intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
