// Stand-in for the ShareSDK WeChat chat platform: its name (the ShareSDK stand-in shares by name).
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
