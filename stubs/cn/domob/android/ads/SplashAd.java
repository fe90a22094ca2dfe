// Stand-in for the Domob ad SDK's splash ad modes (an ad service, not rebuilt here).
package cn.domob.android.ads;

public class SplashAd {
    public enum SplashMode {
        SplashModeFullScreen
    }
}
