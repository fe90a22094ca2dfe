/*
 * Config payload carried inside ZMTAppConfigInfo, grouping UI settings, network settings and the
 * ZMTBizLogBean business-log settings. Each part is null until set, so readers should check it
 * before reaching into nested fields.
 */
package com.obmevia.zmtfeeds.model;

import com.obmevia.zmtfeeds.model.request.ZMTNetwork;
import com.obmevia.zmtfeeds.model.request.ZMTUi;

import java.io.Serializable;

public class ZMTConfigInfo implements Serializable {

    private ZMTUi ui;
    private ZMTNetwork network;
    private ZMTBizLogBean bizLog;

    public ZMTUi getUi() {
        return ui;
    }

    public void setUi(ZMTUi ui) {
        this.ui = ui;
    }

    public ZMTNetwork getNetwork() {
        return network;
    }

    public void setNetwork(ZMTNetwork network) {
        this.network = network;
    }

    public ZMTBizLogBean getBizLog() {
        return bizLog;
    }

    public void setBizLog(ZMTBizLogBean bizLog) {
        this.bizLog = bizLog;
    }
}
