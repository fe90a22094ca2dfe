package com.galrilor.airindex.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;

/**
 * The older screens' texts and colours of readings: the chart axes of each standard ("gov" is the
 * national index, "embassy" the US one, "hongkong" the AQHI), the level of a reading and its colour.
 * An axis lists the top of each band the chart draws, then the top of one band more: readings above
 * the last drawn band stand at the chart's top.
 */
public class IndexTable {
    private static final IndexTable instance = new IndexTable();

    public final int[] aqiAxis = {50, 100, 150, 200, 300, 500, 1000};
    public final int[] pm25Axis = {35, 75, 115, 150, 250, 500, 1000};
    public final int[] embassyPm25Axis = {12, 35, 55, 150, 250, 500, 1000};
    public final int[] pm10Axis = {50, 150, 250, 350, 420, 600, 1000};
    public final int[] o3Axis = {160, 200, 300, 400, 800, 1200, 2000};
    public final int[] so2Axis = {50, 150, 475, 800, 1600, 2100, 3000};
    public final int[] no2Axis = {40, 80, 180, 280, 565, 940, 2000};
    public final int[] coAxis = {2, 4, 14, 24, 36, 60, 100};
    public final int[] hongKongAqhiAxis = steps(1);
    public final int[] hongKongPm25Axis = steps(25);
    public final int[] hongKongPm10Axis = steps(40);
    public final int[] hongKongO3Axis = steps(40);
    public final int[] hongKongSo2Axis = steps(50);
    public final int[] hongKongNo2Axis = steps(40);
    public final int[] hongKongCoAxis = steps(3000);
    /** The purifiers' indoor index (1 to 12) in steps of its levels. */
    private final int[] purifierAxis = {3, 6, 9, 12, 15, 30};

    /** The six levels of the national and the US index, then the five AQHI health risks. */
    private final int[] levelColors = {Color.rgb(0x00, 0xE4, 0x00), Color.rgb(0xFF, 0xFF, 0x00),
            Color.rgb(0xFF, 0x7E, 0x00), Color.rgb(0xFF, 0x00, 0x00), Color.rgb(0x8F, 0x3F, 0x97),
            Color.rgb(0x7E, 0x00, 0x23)};
    private final int[] hongKongColors = {Color.rgb(0x43, 0xA0, 0x47), Color.rgb(0xFB, 0x8C, 0x00),
            Color.rgb(0xE5, 0x39, 0x35), Color.rgb(0x6D, 0x4C, 0x41), Color.rgb(0x21, 0x21, 0x21)};
    /** AQHI 1-3 is low risk, 4-6 moderate, 7 high, 8-10 very high, above 10 serious. */
    private final int[] hongKongRiskTops = {3, 6, 7, 10};

    public static IndexTable getInstance() {
        return instance;
    }

    /** The text of a string resource; 0 is no text. */
    public static String getText(Resources resources, int resId) {
        return resId == 0 ? null : resources.getString(resId);
    }

    /** Ten AQHI points, each a step of the pollutant, and one more. */
    private static int[] steps(int step) {
        int[] axis = new int[11];
        for (int i = 0; i < axis.length; i++) axis[i] = (i + 1) * step;
        return axis;
    }

    /** The axis of a pollutant type (1 index, 2 PM2.5, 3 PM10, 4 O3, 5 SO2, 6 NO2, 7 CO) in a standard. */
    private int[] getAxis(String source, int pollutantType) {
        boolean hongKong = "hongkong".equals(source);
        switch (pollutantType) {
            case 2: return hongKong ? hongKongPm25Axis : "embassy".equals(source) ? embassyPm25Axis : pm25Axis;
            case 3: return hongKong ? hongKongPm10Axis : pm10Axis;
            case 4: return hongKong ? hongKongO3Axis : o3Axis;
            case 5: return hongKong ? hongKongSo2Axis : so2Axis;
            case 6: return hongKong ? hongKongNo2Axis : no2Axis;
            case 7: return hongKong ? hongKongCoAxis : coAxis;
            default: return hongKong ? hongKongAqhiAxis : aqiAxis;
        }
    }

    /** The band a value falls in: the first whose top it doesn't pass, the last drawn one above all. */
    private static int getBand(int[] axis, int value) {
        int band = 0;
        while (band < axis.length - 2 && value > axis[band]) band++;
        return band;
    }

    /** Bars grow yStep a band, within a band in proportion to the value; none for no reading. */
    private static int getBarHeight(int[] axis, int value, int yStep) {
        if (value <= 0) return 0;
        int band = getBand(axis, value);
        int bottom = band == 0 ? 0 : axis[band - 1];
        float part = Math.min(1f, (float) (value - bottom) / (axis[band] - bottom));
        return Math.round((band + part) * yStep);
    }

    public int getGovBarHeight(int pollutantType, int value, int yStep) {
        return getBarHeight(getAxis("gov", pollutantType), value, yStep);
    }

    public int getEmbassyBarHeight(int pollutantType, int value, int yStep) {
        return getBarHeight(getAxis("embassy", pollutantType), value, yStep);
    }

    public int getHongKongBarHeight(int pollutantType, int value, int yStep) {
        return getBarHeight(getAxis("hongkong", pollutantType), value, yStep);
    }

    public int getPurifierBarHeight(int value, int yStep) {
        return getBarHeight(purifierAxis, value, yStep);
    }

    /**
     * The level of a reading, 0 the best: the band of the national and US index, the health risk of
     * the AQHI (a Hong Kong pollutant counts one AQHI point a band).
     */
    public int getLevel(String source, int pollutantType, int value) {
        int band = getBand(getAxis(source, pollutantType), value);
        if (!"hongkong".equals(source)) return band;
        int points = pollutantType == 1 ? value : band + 1;
        int level = 0;
        while (level < hongKongRiskTops.length && points > hongKongRiskTops[level]) level++;
        return level;
    }

    public int getLevelColor(int level, String source) {
        int[] colors = "hongkong".equals(source) ? hongKongColors : levelColors;
        return colors[Math.min(level, colors.length - 1)];
    }

    public int getColor(int value, String source, int pollutantType) {
        return getLevelColor(getLevel(source, pollutantType, value), source);
    }

    /**
     * A map marker: a disc in the colour of the reading's level with the reading on it, and beside
     * it the embassy's reading on its own disc when there is one (net is -1 without).
     */
    public BitmapDescriptor getMarkerIcon(int value, int net, String source, int pollutantType) {
        int size = 64;
        Bitmap bitmap = Bitmap.createBitmap(net < 0 ? size : size * 2, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawDisc(canvas, 0, size, value, getColor(value, source, pollutantType));
        if (net >= 0) drawDisc(canvas, size, size, net, getColor(net, "embassy", pollutantType));
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private static void drawDisc(Canvas canvas, int left, int size, int value, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(left + size / 2f, size / 2f, size / 2f - 2, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size / 3f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(value), left + size / 2f, size / 2f + size / 8f, paint);
    }
}
