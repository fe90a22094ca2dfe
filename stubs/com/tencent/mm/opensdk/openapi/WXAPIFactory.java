// Stand-in for the WeChat open SDK's API factory (a sign-in and sharing service, not rebuilt here). WeChat is an
// app of its own: a request is handed to it by an intent to its package (under Robolectric nothing answers, so a
// run plays WeChat's part), and its answer comes back in the extras of the intent that starts the app's
// .wxapi.WXEntryActivity; handleIntent reads that answer and gives it to the handler.
package com.tencent.mm.opensdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Bundle bundle = new Bundle();
                req.toBundle(bundle);
                Intent intent = new Intent("com.tencent.mm.opensdk.SEND").setPackage("com.tencent.mm")
                        .putExtras(bundle).putExtra("_wxapi_appid", appId)
                        .putExtra("_wxapi_caller_package", context.getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null) return false;
                BaseResp resp;
                switch (extras.getInt("_wxapi_command_type")) {
                    case SendAuth.TYPE: resp = new SendAuth.Resp(); break;
                    case SendMessageToWX.TYPE: resp = new SendMessageToWX.Resp(); break;
                    default: return false;
                }
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
