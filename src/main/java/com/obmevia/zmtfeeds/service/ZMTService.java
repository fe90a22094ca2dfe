package com.obmevia.zmtfeeds.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.obmevia.zmtfeeds.dao.ActionsEntity;
import com.obmevia.zmtfeeds.model.ZMTFeedsModel;
import com.obmevia.zmtfeeds.model.ZMTFeedsModelImpl;
import com.obmevia.zmtfeeds.model.ZMTNetResponseListener;
import com.obmevia.zmtfeeds.model.ZMTUserDAO;
import com.obmevia.zmtfeeds.util.DbUtil;

import java.util.ArrayList;

/**
 * Sends the SDK's logs while it runs: every upload timer (ZMTUserDAO) the stored ad actions that
 * may be sent (DbUtil.sendLog) and the page counters.
 */
public class ZMTService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ZMTFeedsModel model = new ZMTFeedsModelImpl();
    private final DbUtil dbUtil = new DbUtil();

    private final Runnable upload = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ActionsEntity> logs = dbUtil.sendLog(ZMTService.this);
                    if (logs != null) model.netLogReturn(ZMTService.this, logs, new IgnoredAnswer());
                    model.netGeneralLogReturn(ZMTService.this, new IgnoredAnswer());
                }
            }).start();
            handler.postDelayed(this, ZMTUserDAO.getInstance(ZMTService.this).getUploadTimer() * 1000L);
        }
    };

    /** The model writes each log's outcome to the database itself. */
    private static class IgnoredAnswer implements ZMTNetResponseListener<String> {
        @Override
        public void onSuccess(String data) {
        }

        @Override
        public void onFailure(int code, String msg) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(upload);
        handler.post(upload);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(upload);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
