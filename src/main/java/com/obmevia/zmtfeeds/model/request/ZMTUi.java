/*
 * Serializable set of display settings: an auto-refresh interval for ad views, a minimum width for
 * big-image ads and a flag for sizing ads from the real image. With only the default constructor,
 * the fields start at 0 and false until set.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

public class ZMTUi implements Serializable {

//-----------------------------------------------------------------------------------------------
//  界面设置相关
//-----------------------------------------------------------------------------------------------
    //广告视图自动刷新时间
    private long refreshInterval;

    //大图广告中图片的最小宽度
    private int adBigImageWidthMin;

    //是否根据实际像素计算广告尺寸
    private boolean calcAdSizeByRealImage;


    public int getAdBigImageWidthMin() {
        return adBigImageWidthMin;
    }

    public boolean getCalcAdSizeByRealImage() {
        return calcAdSizeByRealImage;
    }

    /**
     * refreshInterval is a long with no unit or range check; 0 is returned if it was never set.
     */
    public long getRefreshInterval() {
        return refreshInterval;
    }

    public void setAdBigImageWidthMin(int adBigImageWidthMin) {
        this.adBigImageWidthMin = adBigImageWidthMin;
    }

    public void setCalcAdSizeByRealImage(boolean calcAdSizeByRealImage) {
        this.calcAdSizeByRealImage = calcAdSizeByRealImage;
    }

    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }
}
