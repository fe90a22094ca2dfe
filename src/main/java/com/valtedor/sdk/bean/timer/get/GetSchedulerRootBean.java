/*
 * Top-level result of a timer query, pairing a meta object with the list of timer entries. Both
 * are kept by reference and stay null until set.
 */
package com.valtedor.sdk.bean.timer.get;

import java.util.List;

/**
 * 功能描述:  获取定时信息
 */
public class GetSchedulerRootBean {

    private GetSchedulerMetaBean meta;
    private List<GetSchedulerDataBean> data;

    public List<GetSchedulerDataBean> getData() {
        return data;
    }

    public GetSchedulerMetaBean getMeta() {
        return meta;
    }

    public void setData(List<GetSchedulerDataBean> data) {
        this.data = data;
    }

    public void setMeta(GetSchedulerMetaBean meta) {
        this.meta = meta;
    }
}
