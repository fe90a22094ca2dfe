/*
 * One chart point: an int value, optional text, a time, a level label, a 0 to 1 ratio for bar
 * length and an ARGB color. Points come from JSON, through fromJson or the constructor, or from
 * static factories that turn a raw reading into a ratio and color using DeviceDisplayHelper or
 * DisplayUtils. Several factories map the reading 65535 to value -1000 and leave ratio and color
 * at 0. ofTimeOnly and the JSON constructor use the same -1000.
 */
package com.galrilor.airindex.bean;

import android.graphics.Color;

import com.galrilor.airindex.App;

import ads.DisplayUtils;
import app.philips.devicedisplay.DeviceDisplayHelper;
import app.util2.ViewUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class LevelDescription {
	public int value;
	public String valueStr;
	public Date time;
	public String levelDescription; // "good"
	public float ratio; // 0.4f
	public int color; // 0x66ffaa

	public LevelDescription() {}// Do nothing!

	/**
	 * Keeps the value only as the string valueStr, leaving the int value at 0. Null JSON gives an
	 * all-default point. A missing color falls back to fully transparent.
	 */
	public static LevelDescription fromJson(JSONObject json) {
		LevelDescription desc = new LevelDescription();
		if(json == null) return desc;
		desc.valueStr = json.optString("value");
		desc.ratio = ViewUtils.parseFloat(json.optString("ratio"));
		desc.levelDescription = ViewUtils.optStringOrNull(json, "level");
		desc.color = Color.parseColor(json.optString("color", "#00000000"));
		String dateStr = ViewUtils.optStringOrNull(json, "time");
		desc.time = ViewUtils.INSTANCE.parseDate(dateStr, 0);
		return desc;
	}

	/**
	 * value is raised to at least 1, but ratio and color come from the unclamped aqi. For example,
	 * aqi 0 gives value 1 with the fraction and color for 0.
	 */
	public static LevelDescription ofAqiLevel(int aqi, Date time, ArrayList<Float> levelList) {
		LevelDescription levelDesc = new LevelDescription();
		levelDesc.value = Math.max(aqi, 1);
		levelDesc.ratio = DeviceDisplayHelper.computeLevelFraction(levelList, aqi);
		levelDesc.color = DeviceDisplayHelper.getPm25Color(aqi);
		levelDesc.time = time;
		return levelDesc;
	}

	/**
	 * Same as ofAqiLevel except the color comes from getCo2Color.
	 */
	public static LevelDescription ofAqiLevelDark(int aqi, Date time, ArrayList<Float> levelList) {
		LevelDescription levelDesc = new LevelDescription();
		levelDesc.value = Math.max(aqi, 1);
		levelDesc.ratio = DeviceDisplayHelper.computeLevelFraction(levelList, aqi);
		levelDesc.color = DeviceDisplayHelper.getCo2Color(aqi);
		levelDesc.time = time;
		return levelDesc;
	}

	/**
	 * value is converted with DisplayUtils.toFahrenheit unless isAutoLocate is true, but ratio and
	 * color always use the raw value. ratio is linear between p1 and p100, so value 50 with p1 0
	 * and p100 100 gives 0.5. When p1 equals p100, float division yields infinity or NaN.
	 */
	public static LevelDescription ofScaledValue(int value, float p1, float p100, Date time) {
		LevelDescription desc = new LevelDescription();
		if (App.Companion.getInstance().isAutoLocate()) {
			desc.value = value;
		} else {
			desc.value = DisplayUtils.toFahrenheit(value);
		}
		float scaled = value;
		desc.ratio = (scaled - p1) / (p100 - p1);
		desc.color = DisplayUtils.aqiColor(scaled);
		desc.time = time;
		return desc;
	}

	public static LevelDescription ofHumidity(int humidity, Date time) {
		LevelDescription levelDesc = new LevelDescription();
		// value keeps the raw number, while ratio and color use it clamped to 1 through 100. For
		// example, 0 gives ratio 0.01 and 150 gives 1.0.
		if(humidity == 65535) {
			levelDesc.value = -1000;
		} else {
			int percent = Math.min(Math.max(humidity, 1), 100);
			levelDesc.value = humidity;
			levelDesc.ratio = percent / 100.f;
			levelDesc.color = DeviceDisplayHelper.getHumidityColor(percent);
		}
		levelDesc.time = time;
		return levelDesc;
	}

	public static LevelDescription ofMonth(int data, Date time) {
		LevelDescription desc = new LevelDescription();
		if(65535 == data) {
			desc.value = -1000;
		} else {
			// Dividing by 12 is not clamped. For example, 6 gives 0.5 and 24 gives 2.0.
			desc.ratio = data / 12.f;
			desc.color = DeviceDisplayHelper.getAqiColor(data);
			desc.value = data;
		}
		desc.time = time;
		return desc;
	}

	/**
	 * time is milliseconds since the epoch. No value, ratio or color is set.
	 */
	public static LevelDescription ofTimeOnly(long time) {
		LevelDescription desc = new LevelDescription();
		desc.value = -1000;
		desc.time = new Date(time);
		return desc;
	}

	public static LevelDescription ofIndexList(int data, Date time, ArrayList<Float> levelList) {
		LevelDescription desc = new LevelDescription();
		if (65535 == data) {
			desc.value = -1000;
		} else {
			desc.ratio = DeviceDisplayHelper.computeLevelFraction(levelList, data);
			desc.color = DeviceDisplayHelper.getLevelColor(data, levelList);
			desc.value = data;
		}
		desc.time = time;
		return desc;
	}

	/**
	 * Unlike ofIndexList, 65535 is not special here, and the color comes from getIndoorAqiColor.
	 */
	public static LevelDescription ofIndexSeries(int data, Date time, ArrayList<Float> levelList) {
		LevelDescription desc = new LevelDescription();
		desc.ratio = DeviceDisplayHelper.computeLevelFraction(levelList, data);
		desc.color = DeviceDisplayHelper.getIndoorAqiColor(data);
		desc.value = data;
		desc.time = time;
		return desc;
	}

	public static LevelDescription ofPercentage(int data, Date time) {
		LevelDescription desc = new LevelDescription();
		// ratio uses the reading clamped to 1 through 100, and the color is one fixed blue.
		int percent = Math.min(Math.max(data, 1), 100);
		desc.value = data;
		desc.ratio = percent / 100.f;
		desc.color = 0xff0088c3;
		desc.time = time;
		return desc;
	}

	public static LevelDescription ofLevelFour(int value, Date time) {
		LevelDescription desc = new LevelDescription();
		// For any other reading, the level is clamped to 1 through 4. For example, 3 gives "L3"
		// with ratio 0.75, 9 gives "L4" with ratio 1.0, and 0 gives "L1".
		if(65535 == value || 255 == value) {
			desc.value = -1000;
		} else {
			int level = Math.min(Math.max(value, 1), 4);
			desc.value = value;
			desc.valueStr = "L" + level;
			desc.ratio = level * 0.25f;
			desc.color = DeviceDisplayHelper.getVocLevelColor(level);
		}
		desc.time = time;
		return  desc;
	}

	@Override
	public String toString() {
		return "LevelDescription{" +
				"value=" + value +
				", valueStr='" + valueStr + '\'' +
				", time=" + time +
				", levelDescription='" + levelDescription + '\'' +
				", ratio=" + ratio +
				", color=" + color +
				'}';
	}

	/**
	 * Unlike fromJson, this reads value as an int with default -1000 and leaves valueStr null.
	 */
	public LevelDescription(JSONObject json) {
		if (json == null) return;
		this.value = json.optInt("value", -1000);
		this.ratio = ViewUtils.parseFloat(json.optString("ratio"));
		this.levelDescription = ViewUtils.optStringOrNull(json, "level");
		this.color = Color.parseColor(json.optString("color", "#00000000"));
		String dateStr = ViewUtils.optStringOrNull(json, "time");
		this.time = ViewUtils.INSTANCE.parseDate(dateStr, 0);
	}
}
