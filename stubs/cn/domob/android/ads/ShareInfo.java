// Stand-in for the Domob ad SDK's share information of an ad (an ad service, not rebuilt here).
package cn.domob.android.ads;

public class ShareInfo {
    /** 0 is a chat, else the moments. */
    public int shareType;
    /** 0 text, 1 image, 2 music, 3 video, 4 web link. */
    public int msgType;
    public String title;
    public String desc;
    public String imgUrl;
    public String dataUrl;
    public String linkUrl;
}
