// Stand-in for the Domob ad SDK's banner event listener (an ad service, not rebuilt here): an ad that asks to be
// shared to WeChat hands its share information here.
package cn.domob.android.ads;

public interface AdEventListener {
    void onWeChatShare(ShareInfo shareInfo);
}
