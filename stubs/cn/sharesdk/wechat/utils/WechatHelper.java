// Stand-in for the ShareSDK WeChat share parameters: what a WeChat share carries; the ShareSDK stand-in sends its
// title, text and link as text.
package cn.sharesdk.wechat.utils;

import cn.sharesdk.framework.Platform;

public class WechatHelper {
    public static class ShareParams extends Platform.ShareParams {
        public String title;
        public String extInfo;
        /** 1 text, 2 image, 4 web page, 5 music, 6 video. */
        public int shareType;
        public String imageUrl;
        public String musicUrl;
        public String url;

        @Override
        public String getText() {
            StringBuilder text = new StringBuilder();
            for (String part : new String[]{title, extInfo, url, musicUrl, imageUrl}) {
                if (part != null && !part.isEmpty()) text.append(text.length() > 0 ? "\n" : "").append(part);
            }
            return text.toString();
        }
    }
}
