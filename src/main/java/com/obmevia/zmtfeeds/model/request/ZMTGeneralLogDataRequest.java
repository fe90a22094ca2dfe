/*
 * Serializable body of the general-log report: a device identifier plus list-page and detail-page
 * activity, each given as a page-view count and a stay duration. ZMTGeneralLogRequest carries it
 * as data. The page parts use the int pv and long stay types that ZMTLogDAO stores for the same
 * counters.
 */
package com.obmevia.zmtfeeds.model.request;

import java.io.Serializable;

/**
 * 请求参数
 */
public class ZMTGeneralLogDataRequest implements Serializable {

//-----------------------------------------------------------------------------------------------
//  变量
//-----------------------------------------------------------------------------------------------

    private ZMTUdidRequest udid;
    private ZMTGeneralLogListPageRequest listPage;
    /**
     * The list and detail parts are separate classes with identical fields, so the compiler
     * catches them being swapped in the constructor.
     */
    private ZMTGeneralLogDetailPageRequest detailPage;

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    public ZMTGeneralLogDataRequest(ZMTUdidRequest udid, ZMTGeneralLogListPageRequest listPage, ZMTGeneralLogDetailPageRequest detailPage) {
        // References are stored as passed, with no null checks.
        this.udid = udid;
        this.listPage = listPage;
        this.detailPage = detailPage;
    }

//-----------------------------------------------------------------------------------------------
//  公有函数
//-----------------------------------------------------------------------------------------------

    public ZMTGeneralLogDetailPageRequest getDetailPage() {
        return detailPage;
    }

    public ZMTGeneralLogListPageRequest getListPage() {
        return listPage;
    }

    public ZMTUdidRequest getUdid() {
        return udid;
    }

    public void setDetailPage(ZMTGeneralLogDetailPageRequest detailPage) {
        this.detailPage = detailPage;
    }

    public void setListPage(ZMTGeneralLogListPageRequest listPage) {
        this.listPage = listPage;
    }

    public void setUdid(ZMTUdidRequest udid) {
        this.udid = udid;
    }
}
