/*
 * Endpoint constants built by prefixing one base address onto each path. The constants cover
 * config, category list, data list and log return. The two log endpoints share one path and differ
 * only by their type query value.
 */
package com.obmevia.zmtfeeds.model;

public interface ZMTApiConstant {
    /**
     * Every endpoint below is derived from this prefix, so changing it moves all of them together.
     */
    String ZMTFEEDS = "http://api.example/";
    /**
     * 请求app配置信息
     */
    String ZMTFEEDS_APP_CONFIG = ZMTFEEDS + "zmtfeeds/v1/app/config";

    /**
     * 请求Feeds List分类
     */
    String ZMTFEEDS_CAT_LIST = ZMTFEEDS + "zmtfeeds/v1/cat/list";

    /**
     * 列表流数据
     */
    String ZMTFEEDS_DATA_LIST = ZMTFEEDS + "zmtfeeds/v1/data/list";

    /**
     * 通用日志回传
     */
    String ZMTFEEDS_GENERAL_LOG_RETURN = ZMTFEEDS + "zmtfeeds/v1/log/return?type=general";

    /**
     * 单项日志回传
     */
    String ZMTFEEDS_PARTICULAR_LOG_RETURN = ZMTFEEDS + "zmtfeeds/v1/log/return?type=particular";
}
