/*
 * One feed entry for display, built either from server JSON or from a feed SDK object of news,
 * image, video or ad type. displayType picks the layout: 1 or 2 for news by image count, 3 for
 * image sets, 4 for video, 6 or 1 for ads by width, and -10 for the placeholder from create. A
 * newsType outside 1 through 4 leaves it at 0. imageList holds the picture URLs that getImage
 * reads by index.
 */
package com.galrilor.airindex.bean;

import com.obmevia.zmtfeeds.api.ZMTNFAdInfo;
import com.obmevia.zmtfeeds.api.ZMTNFImageInfo;
import com.obmevia.zmtfeeds.api.ZMTNFNews;
import com.obmevia.zmtfeeds.api.ZMTNFNewsInfo;
import com.obmevia.zmtfeeds.api.ZMTNFVideoInfo;

import app.util2.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsItem {
	public int displayType;
	public String title;
	public String source;
	public String updateTime;
	public String detailUrl;
	public ArrayList<String> imageList;
	public int colImageCount;
	public boolean read = false;
	public int newsType;

	public NewsItem() {}

	/**
	 * colImageCount stays 0 when images is missing, which gives displayType 1. Three images give
	 * 2.
	 */
	public NewsItem(JSONObject json) {
		String index = json.optString("id");
		this.source = json.optString("source");
		this.updateTime = json.optString("update_time");
		this.title = json.optString("title");
		this.detailUrl = json.optString("detail_url");

		JSONArray array = json.optJSONArray("images");
		if(array != null) {
			colImageCount = array.length();
			// imageList stays null for a missing or empty array.
			if (colImageCount > 0) {
				this.imageList = new ArrayList<>();
				for (int i = 0; i < colImageCount; i++) {
					this.imageList.add(array.optString(i));
				}
			}
		}

		// 1: single-column image, 2: three-column images
		this.displayType = colImageCount <= 2 ? 1 : 2;
	}

	public NewsItem(ZMTNFNews zmtNews) {
		this.newsType = zmtNews.getNewsType();
		// A newsType outside 1 through 4 leaves every field at its default, including displayType
		// 0.
		switch (this.newsType) {
			case 1:
				fillFromNews(zmtNews.getZmtnfNewInfo());
				break;
			case 2:
				fillFromImage(zmtNews.getZmtnfImageInfo());
				break;
			case 3:
				fillFromVideo(zmtNews.getZmtnfVideoInfo());
				break;
			case 4:
				fillFromAd(zmtNews.getZmtnfAdInfo());
				break;
		}
	}

	/**
	 * Returns null whenever ViewUtils.isIndexOutOfBounds reports the index as out of range for
	 * imageList.
	 */
	public String getImage(int index) {
		if(ViewUtils.isIndexOutOfBounds(imageList, index)) return null;
		return this.imageList.get(index);
	}

	/**
	 * colImageCount is not set on this path and stays 0.
	 */
	private void fillFromNews(ZMTNFNewsInfo newsInfo) {
		int imageCount = newsInfo.getImages().size();
		this.displayType = (imageCount <= 2) ? 1 : 2;
		String id = newsInfo.getId();
		this.title = newsInfo.getTitle();
		this.source = newsInfo.getSource();
		this.imageList = newsInfo.getImages();
		this.detailUrl = newsInfo.getDetailUrl();
		this.updateTime = newsInfo.getUpdateTime();
	}

	private void fillFromImage(ZMTNFImageInfo imageInfo) {
		this.displayType = 3;
		String id = imageInfo.getId();
		this.title = imageInfo.getTitle();
		this.source = imageInfo.getSource();
		this.detailUrl = imageInfo.getDetailUrl();
		this.imageList = imageInfo.getImageList();
		this.colImageCount = imageInfo.getColImageCount();
		this.updateTime = imageInfo.getUpdateTime();
	}

	/**
	 * The thumbnail becomes the only entry in imageList.
	 */
	private void fillFromVideo(ZMTNFVideoInfo videoInfo) {
		this.displayType = 4;
		String id = videoInfo.getId();
		this.title = videoInfo.getTitle();
		this.source = videoInfo.getSource();
		String videoThumb = videoInfo.getThumbUrl();
		this.imageList = new ArrayList<>();
		imageList.add(videoThumb);
		this.detailUrl = videoInfo.getDetailUrl();
		this.updateTime = videoInfo.getUpdateTime();
	}

	/**
	 * A width of 450 or more selects layout 6, so 640 gives 6 and 300 gives 1. source is a fixed
	 * label.
	 */
	private void fillFromAd(ZMTNFAdInfo adInfo) {
		int width = adInfo.getSize().getWidth();
		this.displayType = width >= 450 ? 6 : 1;
		this.title = adInfo.getTitle();
		this.detailUrl = adInfo.getClickUrl();
		this.imageList = new ArrayList<>();
		imageList.add(adInfo.getImageSrc());
		String adId = adInfo.getRequestId();
		this.source = "广告";
	}

	/**
	 * Placeholder entry: displayType -10, with every other field at its default.
	 */
	public static final NewsItem create() {
		NewsItem newsItem = new NewsItem();
		newsItem.displayType = -10;
		return newsItem;
	}
}
