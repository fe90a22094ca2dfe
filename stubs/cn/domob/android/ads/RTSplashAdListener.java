// Stand-in for the Domob ad SDK's real-time splash ad listener (an ad service, not rebuilt here).
package cn.domob.android.ads;

public interface RTSplashAdListener {
    void onRTSplashPresent();

    void onRTSplashDismiss();

    void onRTSplashLoadFailed();
}
