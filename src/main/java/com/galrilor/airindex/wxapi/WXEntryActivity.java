/*
 * Receives the results that the WeChat SDK delivers to this activity and turns them into in-app
 * signals. onCreate and onNewIntent each hand the incoming intent to the API object, with this
 * activity as the handler, and then finish at once, so the activity shows no screen of its own.
 * The SDK then calls onResp, which sends login results out as a local broadcast and shows a toast
 * for share results. The value from App's getCityName is used as the app id and also picks the
 * broadcast format, and a share result clears that value.
 */
package com.galrilor.airindex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.widget.ToastHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 功能描述:微信界面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private final String TAG = "MyWXEntryActivity";
    /**
     * Created in onCreate; onNewIntent uses it without a null check, so it relies on onCreate
     * having run first.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * 注册到微信，未设置 appid 时使用默认值
         */
        App app = App.Companion.getInstance();
        String appid = app.getCityName();
        if (appid == null) appid = "DEFAULT_WECHAT_APP_ID_PLACEHOLDER";
        // The false argument turns off signature checking for this API instance.
        api = WXAPIFactory.createWXAPI(this, appid, false);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the newest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    /**
     * 微信发过来的请求，不做处理
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * 授权与分享的结果回调
     */
    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type fail both checks and are ignored.
        if (resp instanceof SendAuth.Resp) {
            onAuthResult((SendAuth.Resp) resp);
        } else if (resp instanceof SendMessageToWX.Resp) {
            onShareResult((SendMessageToWX.Resp) resp);
        }
    }

    /**
     * 授权结果回调
     */
    private void onAuthResult(SendAuth.Resp resp) {
        // 按当前使用的 appid 选择广播的 action 和字段名
        boolean enable = "WECHAT_APP_ID_PLACEHOLDER".equals(App.Companion.getInstance().getCityName());
        // The two branches differ only in action name and extra keys, so a receiver registered for
        // one format gets nothing from the other branch.
        if (enable) {
            Intent intent = new Intent("com.galrilor.airindex.WECHAT_AUTH");
            intent.putExtra("ErrorCode", resp.errCode);
            intent.putExtra("TokenCode", resp.code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Intent intent = new Intent("WeChatAuth");
            intent.putExtra("WECHAT_ERR_CODE", resp.errCode);
            intent.putExtra("WECHAT_CODE", resp.code);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * 分享结果通知
     */
    private void onShareResult(SendMessageToWX.Resp resp) {
        // Clearing the value makes later onCreate calls fall back to the default id and later auth
        // results take the second broadcast format.
        App.Companion.getInstance().setCityName(null);
        // Any nonzero errCode counts as a failure, and only 0 shows the success toast.
        if (resp.errCode != 0) {
            ToastHelper.Companion.show(R.string.share_fail);
        } else {
            ToastHelper.Companion.show(R.string.share_successful);
        }
    }
}
