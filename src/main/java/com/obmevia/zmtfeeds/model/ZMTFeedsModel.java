package com.obmevia.zmtfeeds.model;

import android.content.Context;

import com.obmevia.zmtfeeds.api.ZMTNFAdInfo;
import com.obmevia.zmtfeeds.api.ZMTNFChannelInfo;
import com.obmevia.zmtfeeds.api.ZMTNFNews;
import com.obmevia.zmtfeeds.dao.ActionsEntity;
import com.obmevia.zmtfeeds.util.DbUtil;

import java.util.ArrayList;

/**
 * Feeds流中介约束模型的一些操作逻辑
 */
public interface ZMTFeedsModel {

    /**
     * APP配置信息
     *
     * @param context  最好是全局的Application Context
     * @param listener 返回结果的封装
     */
    void netAppConfig(Context context, ZMTNetResponseListener<ZMTAppConfigInfo> listener);

    /**
     * 分类列表
     *
     * @param context  最好是全局的Application Context
     * @param listener 返回结果的封装
     */
    void netCatList(Context context, ZMTNetResponseListener<ZMTCatListInfo> listener);

    /**
     * 数据列表
     *
     * @param context   最好是全局的Application Context
     * @param listener  返回结果的封装
     * @param isRefresh 是否是下拉刷新
     * @param count     分页个数
     * @param tokenId   分页标识
     * @param catIds    分类id
     */
    void netDataList(Context context, final boolean isRefresh, int count, int tokenId, ArrayList<String> catIds, ZMTNetResponseListener<ArrayList<ZMTDataListItemInfo>> listener);

    /**
     * 一般日志上报
     *
     * @param context  最好是全局的Application Context
     * @param listener 返回结果的封装
     */
    void netGeneralLogReturn(Context context, ZMTNetResponseListener<String> listener);

    /**
     * 行为日志上报
     *
     * @param context  最好是全局的Application Context
     * @param listener 返回结果的封装
     * @param actions  log内容
     */
    void netLogReturn(Context context, ArrayList<ActionsEntity> actions, ZMTNetResponseListener<String> listener);

    /**
     * 新闻列表
     *
     * @param context  最好是全局的Application Context
     * @param count    分页个数
     * @param listener 返回结果的封装
     * @param tokenId  分页标识
     * @param adInfo   新闻所属频道
     */
    void netNewsList(Context context, int count, int tokenId, ZMTNFChannelInfo adInfo, ZMTNetResponseListener<ArrayList<ZMTNFNews>> listener);

    /**
     * 新闻行为日志上报
     *
     * @param context  最好是全局的Application Context
     * @param listener 返回结果的封装
     * @param adInfo   广告实体类
     * @param action   行为类型
     */
    void netNewsLogReturn(Context context, ZMTNFAdInfo adInfo, int action, ZMTNetResponseListener<String> listener);

    /**
     * 数据列表的WinNotice上报
     *
     * @param context  最好是全局的Application Context
     * @param listener 返回结果的封装
     */
    void netPostWinNoticeUrlOther(Context context, final String urlStr, final String requestId, final String id, final DbUtil dbUtil, ZMTNetResponseListener<Integer> listener);

    /**
     * 新闻列表的WinNotice上报
     *
     * @param context  最好是全局的Application Context
     * @param listener 返回结果的封装
     */
    void netPostWinNoticeUrlNews(Context context, final String urlStr, ZMTNetResponseListener<Integer> listener);
}
