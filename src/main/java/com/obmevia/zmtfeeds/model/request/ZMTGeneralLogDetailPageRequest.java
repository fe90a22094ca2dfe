/*
 * Detail-page activity for the general-log report, used as the detailPage part of
 * ZMTGeneralLogDataRequest.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 详情页行为
 */
public class ZMTGeneralLogDetailPageRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private int pv;
    /**
     * stay is a long and pv an int, matching the DETAIL_PAGE_STAY and DETAIL_PAGE_PV types in
     * ZMTLogDAO; no unit or range is enforced, so 0 and negatives pass through.
     */
    private long stay;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTGeneralLogDetailPageRequest(int pv, long stay) {
        this.pv = pv;
        this.stay = stay;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public int getPv() {
        return pv;
    }

    public long getStay() {
        return stay;
    }

    public void setPv(int pv) {
        this.pv = pv;
    }

    public void setStay(long stay) {
        this.stay = stay;
    }
}
