/*
 * Callback pair for a channel fetch: a caller receives the list of fetched items on success, or a
 * message on failure.
 */
package com.obmevia.zmtfeeds.listen;

import com.obmevia.zmtfeeds.model.ZMTDataListItemInfo;

import java.util.ArrayList;

public interface OnChannelListListener {

    /**
     * 频道获取成功
     */
    void onSuccess(ArrayList<ZMTDataListItemInfo> list);

    /**
     * 频道获取失败
     */
    void onFailure(String msg);

}
