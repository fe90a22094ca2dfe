/*
 * Holds server lists of blocked ids, URLs and titles, and answers whether a feed ad, image, news
 * or video item matches any of them. parse fills all three lists and marks the response
 * successful. Each isBlocked method pulls an id, a URL and a title from its item and passes them
 * to one shared check. An item counts as blocked when any one of those three values equals an
 * entry in the matching list.
 */
package com.galrilor.airindex.bean;

import com.obmevia.zmtfeeds.api.ZMTNFAdInfo;
import com.obmevia.zmtfeeds.api.ZMTNFImageInfo;
import com.obmevia.zmtfeeds.api.ZMTNFNewsInfo;
import com.obmevia.zmtfeeds.api.ZMTNFVideoInfo;

import app.api.BaseResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {
 *     "blocked_titles":[...],
 *     "blocked_urls":[...],
 *     "blocked_ids":[...]
 * }
 * */

public class BlockRules extends BaseResponse {
    /**
     * Null until parse runs. After parse, each list is non-null but may be empty.
     */
    public ArrayList<String> blockedIds;
    public ArrayList<String> blockedUrls;
    public ArrayList<String> blockedTitles;

    public BlockRules() {}

    /**
     * Matching is exact and case-sensitive through ArrayList.contains, checking ids, then titles,
     * then URLs. Lists that are still null are skipped, so nothing is blocked before parse.
     */
    private boolean isBlocked(String id, String url, String title) {
        if(blockedIds != null && blockedIds.contains(id)) return true;
        if(blockedTitles != null && blockedTitles.contains(title)) return true;
        if(blockedUrls != null && blockedUrls.contains(url)) return true;
        return false;
    }

    private void parseBlockedIds(JSONArray jsonArray) throws JSONException {
        blockedIds = new ArrayList<>();
        parseList(jsonArray, blockedIds);
    }

    private void parseBlockedTitles(JSONArray jsonArray) throws JSONException {
        blockedTitles = new ArrayList<>();
        parseList(jsonArray, blockedTitles);
    }

    private void parseBlockedUrls(JSONArray jsonArray) throws JSONException {
        blockedUrls = new ArrayList<>();
        parseList(jsonArray, blockedUrls);
    }

    /**
     * A missing or empty array leaves the list empty rather than null. A key absent from the
     * response still replaces any earlier list with an empty one.
     */
    private void parseList(JSONArray jsonArray, ArrayList<String> inArrayList) throws JSONException {
        if(jsonArray == null) return;
        int length = jsonArray.length();
        if(length == 0) return;
        for(int i = 0;i < length;i++) {
            inArrayList.add(jsonArray.getString(i));
        }
    }

    @Override
    public void parse(String result) throws JSONException {
        JSONObject root = new JSONObject(result);
        JSONArray blockIdsArray = root.optJSONArray("blocked_ids");
        parseBlockedIds(blockIdsArray);

        JSONArray blockUrlsArray = root.optJSONArray("blocked_urls");
        parseBlockedUrls(blockUrlsArray);

        JSONArray blockTitlesArray = root.optJSONArray("blocked_titles");
        parseBlockedTitles(blockTitlesArray);

        // Set to success whenever the root object parses, even if none of the three keys exist.
        this.status = SUCCESS;
    }

    /**
     * Ads use the request id as the id and the click URL as the URL.
     */
    public boolean isBlockedAd(ZMTNFAdInfo ad) {
        String adId = ad.getRequestId();
        String adUrl = ad.getClickUrl();
        String adTitle = ad.getTitle();
        return isBlocked(adId, adUrl, adTitle);
    }

    public boolean isBlockedImage(ZMTNFImageInfo image) {
        String imageId = image.getId();
        String imageUrl = image.getDetailUrl();
        String imageTitle = image.getTitle();
        return isBlocked(imageId, imageUrl, imageTitle);
    }

    public boolean isBlockedNews(ZMTNFNewsInfo news) {
        String newsId = news.getId();
        String newsUrl = news.getDetailUrl();
        String newsTitle = news.getTitle();
        return isBlocked(newsId, newsUrl, newsTitle);
    }

    public boolean isBlockedVideo(ZMTNFVideoInfo video) {
        String videoId = video.getId();
        String videoUrl = video.getDetailUrl();
        String videoTitle = video.getTitle();
        return isBlocked(videoId, videoUrl, videoTitle);
    }
}
