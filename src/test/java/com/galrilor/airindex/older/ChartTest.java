package com.galrilor.airindex.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.galrilor.airindex.R;
import com.galrilor.airindex.aitest.GraphicalActivity;
import com.galrilor.airindex.bean.AirQualityData;
import com.galrilor.airindex.views.AIChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    @Test
    public void hourlyChartOpensAtTheNewestHourAndTellsTheReadingOfTheSlotScrolledTo() {
        GraphicalActivity screen = Robolectric.setupActivity(GraphicalActivity.class);
        ShadowLooper.idleMainLooper();
        AIChartView chart = screen.findViewById(R.id.graphicalLayout_graphical_id);
        assertTrue(chart.getWidth() > 0);
        // 720 hours are wider than the screen: the newest bar stands at the right edge
        assertTrue(chart.getScrollX() > 0);

        StringBuilder info = new StringBuilder();
        chart.setScrollListener(text -> info.replace(0, info.length(), text));
        AirQualityData data = new AirQualityData();
        data.time = "2014-03-10 18:00";
        data.aqiList = new ArrayList<>(Arrays.asList(80, 120, 0, 35));
        chart.setHourlyData(data, "gov", 1);
        assertEquals("18:00 AQI = 35 ", info.toString());

        // one slot to the left is an hour earlier, where no reading was taken
        float slot = chart.getScrollX() - (10 * screen.getResources().getDisplayMetrics().density + 2);
        chart.scrollTo(Math.round(slot), 0);
        assertEquals("17:00 AQI = N/A ", info.toString());
    }

    @Test
    public void aPlaceWithoutReadingsOfThePollutantDrawsAnEmptyChart() {
        GraphicalActivity screen = Robolectric.setupActivity(GraphicalActivity.class);
        ShadowLooper.idleMainLooper();
        AIChartView chart = screen.findViewById(R.id.graphicalLayout_graphical_id);
        AirQualityData data = new AirQualityData();
        data.time = "2014-03-10 18:00";
        data.aqiList = new ArrayList<>(Arrays.asList(80, 120));
        chart.setHourlyData(data, "gov", 2); // no PM2.5 list
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
