/*
 * Previews an AIChartView filled with 720 random readings. onCreate calls initChart, which
 * inflates the test layout and builds an AirQualityData with a fixed time and the random list. It
 * then hands that data to the chart together with "gov" and type 1.
 */
package com.galrilor.airindex.aitest;

import android.app.Activity;
import android.os.Bundle;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AirQualityData;
import com.galrilor.airindex.views.AIChartView;

import java.util.ArrayList;

/**
 * 图形测试主界面
 */
public class GraphicalActivity extends Activity {

	private AIChartView chartView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initChart();
	}
	
	private void initChart(){
		setContentView(R.layout.test_graphical_layout);
		chartView = findViewById(R.id.graphicalLayout_graphical_id);
		AirQualityData chartData = new AirQualityData();
		
		// 创建当前chartView需要的参数
		chartData.time = "2014-03-10 18:00";
		
		ArrayList<Object> dsCount = new ArrayList<Object>(720);
		
		for (int i=0;i<720;i++){
			dsCount.add(Integer.valueOf(randomValue()));
		}
		
		chartData.aqiList = dsCount;
		
		
		// 指定 chartView 内容和 type
		chartView.setHourlyData(chartData, "gov", 1);
	}
	
	/**
	 * Math.random() lies in [0,1), so scaling by 500 and rounding gives 0 to 500 inclusive; for
	 * example 0.4991 gives 249.55, which rounds to 250.
	 */
	private int randomValue(){
		double value = Math.random()*500;
		Long l = new Long(Math.round(value));
		return l.intValue();
	}
	
}
