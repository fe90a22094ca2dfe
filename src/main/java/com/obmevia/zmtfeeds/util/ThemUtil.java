package com.obmevia.zmtfeeds.util;

/**
 * The colours of the feed's screens, as hex RGB without '#', set through
 * ZMTNewsFeedsSDK.Builder.
 */
public class ThemUtil {
    private static final ThemUtil instance = new ThemUtil();

    private String statusBarColor;
    private String actionBarBackground;
    private String subBarBackground;
    private String actionBarTabTextColor;
    private String contentItemTabBackgroundColor;
    private String contentItemTabTextColor;
    private String headNewsTextColor;
    private String lineColor;

    public static ThemUtil getInstance() {
        return instance;
    }

    public void build(String statusBarColor, String actionBarBackground, String subBarBackground, String actionBarTabTextColor,
                      String contentItemTabBackgroundColor, String contentItemTabTextColor, String headNewsTextColor,
                      String lineColor) {
        this.statusBarColor = statusBarColor;
        this.actionBarBackground = actionBarBackground;
        this.subBarBackground = subBarBackground;
        this.actionBarTabTextColor = actionBarTabTextColor;
        this.contentItemTabBackgroundColor = contentItemTabBackgroundColor;
        this.contentItemTabTextColor = contentItemTabTextColor;
        this.headNewsTextColor = headNewsTextColor;
        this.lineColor = lineColor;
    }
}
