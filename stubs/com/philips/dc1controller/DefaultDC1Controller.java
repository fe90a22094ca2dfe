package com.philips.dc1controller;

import android.content.Context;

import com.philips.dc1controller.api.DC1Controller;
import com.philips.dc1controller.api.RelationshipClient;

import auth.AuthCallback;
import callback.ResultCallback;
import connectivity.Connectivity;
import message.DeviceMessage;

/**
 * Stand-in for the purifier cloud controller (the purifier cloud, a service that commands the
 * devices, can't be had). It names the app to the pairing helper and keeps the relationships of a
 * run; sign-on fails, and data requests and messages are answered as failed.
 */
public class DefaultDC1Controller implements DC1Controller {
    private final KpsConfiguration configuration;
    private final RelationshipClient relationshipClient = new RelationshipClient();
    private AuthCallback authCallback;
    private ResultCallback resultCallback;

    private final app.notify.Notifier notifier = new app.notify.Notifier();

    public DefaultDC1Controller(Context context, KpsConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public RelationshipClient getRelationshipClient() {
        return relationshipClient;
    }

    public app.notify.Notifier getNotifier() {
        return notifier;
    }

    @Override
    public String getAppId() {
        return configuration.getPackageName();
    }

    @Override
    public String getAppType() {
        return "app";
    }

    public void start() {
    }

    public void setAuthCallback(AuthCallback callback) {
        authCallback = callback;
    }

    public void signIn(String username, String password) {
        if (authCallback != null) authCallback.onSignOn(false);
    }

    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    public void requestData(String query, int size) {
        if (resultCallback != null) resultCallback.onResult(-1, null);
    }

    public void sendMessage(DeviceMessage message, Connectivity.Listener listener) {
        listener.onError(-1);
    }
}
