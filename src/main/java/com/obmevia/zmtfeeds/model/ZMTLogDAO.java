/*
 * Stores four general-log counters, page-view counts and stay durations for the list page and the
 * detail page, in the private SharedPreferences file zmtfeedssdk_general_log. getInstance hands
 * out one shared instance built from the first context it receives, and later context arguments
 * are ignored. Each setter puts one value and commits it at once, each getter reads with a default
 * of 0, and clear empties the whole file.
 */
package com.obmevia.zmtfeeds.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * log的Preference存储模型
 */
public class ZMTLogDAO {

//-----------------------------------------------------------------------------------------------
//  构造函数
//-----------------------------------------------------------------------------------------------

    private static ZMTLogDAO mInstance;
    /**
     * The preferences handle and its single editor are opened once in the constructor and reused
     * by every getter and setter.
     */
    private SharedPreferences preference;
    private SharedPreferences.Editor editor;
    /**
     * The pv keys are stored as int and the stay keys as long; reading one with the other type's
     * getter throws ClassCastException.
     */
    private String LIST_PAGE_PV = "LIST_PAGE_PV";  //列表页pv
    private String LIST_PAGE_STAY = "LIST_PAGE_STAY";  //列表页停留时长
    private String DETAIL_PAGE_PV = "DETAIL_PAGE_PV";  //详情页pv
    private String DETAIL_PAGE_STAY = "DETAIL_PAGE_STAY";  //详情页停留时长

    @SuppressLint("CommitPrefEdits")
    public ZMTLogDAO(Context context) {
        preference = context.getSharedPreferences("zmtfeedssdk_general_log", Context.MODE_PRIVATE);
        editor = preference.edit();
    }

    public static ZMTLogDAO getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ZMTLogDAO.class) {
                if (mInstance == null) {
                    mInstance = new ZMTLogDAO(context);
                }
            }
        }
        return mInstance;
    }

//-----------------------------------------------------------------------------------------------
//  公有方法
//-----------------------------------------------------------------------------------------------

    public void clear() {
        // commit writes synchronously, so the file is empty once this returns and every getter
        // then yields 0.
        editor.clear().commit();
    }

    public int getDetail_page_pv() {
        return preference.getInt(DETAIL_PAGE_PV, 0);
    }

    public long getDetail_page_stay() {
        return preference.getLong(DETAIL_PAGE_STAY, 0);
    }

    public int getList_page_pv() {
        return preference.getInt(LIST_PAGE_PV, 0);
    }

    public long getList_page_stay() {
        return preference.getLong(LIST_PAGE_STAY, 0);
    }

    public void setDetail_page_pv(int pv) {
        editor.putInt(DETAIL_PAGE_PV, pv);
        editor.commit();
    }

    public void setDetail_page_stay(long stay) {
        editor.putLong(DETAIL_PAGE_STAY, stay);
        editor.commit();
    }

    public void setList_page_pv(int pv) {
        editor.putInt(LIST_PAGE_PV, pv);
        editor.commit();
    }

    public void setList_page_stay(long stay) {
        editor.putLong(LIST_PAGE_STAY, stay);
        editor.commit();
    }
}
