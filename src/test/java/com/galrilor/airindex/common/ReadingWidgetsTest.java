package com.galrilor.airindex.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.LevelDescription;
import com.galrilor.airindex.widget.AIProgressBar;
import com.galrilor.airindex.widget.AQILegendView;
import com.galrilor.airindex.widget.AirChartView;
import com.galrilor.airindex.widget.AirMeterView;
import com.galrilor.airindex.widget.ChartView;
import com.galrilor.airindex.widget.CircleProgressBar;
import com.galrilor.airindex.widget.ControlButton;
import com.galrilor.airindex.widget.FIProgressBar;
import com.galrilor.airindex.widget.FITextView;
import com.galrilor.airindex.widget.ItemSlideLayout;
import com.galrilor.airindex.widget.RadioGroup;
import com.galrilor.airindex.widget.ReadingProgressBar;
import com.galrilor.airindex.widget.ScheduleTableView;

import io.bravotia.philips.model.ScheduleGroup;
import io.bravotia.philips.model.ScheduleItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The purifier screens' reading widgets, built from layout attributes as the screens' layouts give them and fed
 * the values the screens hand them: each draws what it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingWidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** What a view drew, with each paint's colour as it was at that call. */
    private static class Drawn extends Canvas {
        final List<RectF> rects = new ArrayList<>();
        final List<Integer> rectColors = new ArrayList<>();
        final List<Shader> rectShaders = new ArrayList<>();
        final List<float[]> arcs = new ArrayList<>(); // start, sweep
        final List<Integer> arcColors = new ArrayList<>();
        final List<RectF> arcOvals = new ArrayList<>();
        final List<Float> arcWidths = new ArrayList<>();
        final List<float[]> circles = new ArrayList<>(); // radius, colour
        final List<String> texts = new ArrayList<>();
        final List<float[]> textPositions = new ArrayList<>(); // y, alpha

        Drawn(int width, int height) {
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            rects.add(new RectF(rect));
            rectColors.add(paint.getColor());
            rectShaders.add(paint.getShader());
        }

        @Override
        public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
            arcs.add(new float[] {startAngle, sweepAngle});
            arcColors.add(paint.getColor());
            arcOvals.add(new RectF(oval));
            arcWidths.add(paint.getStrokeWidth());
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            circles.add(new float[] {radius, paint.getColor()});
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            textPositions.add(new float[] {y, paint.getAlpha()});
        }
    }

    private static Drawn draw(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Drawn canvas = new Drawn(width, height);
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void filterRingsSweepTheirShareOfTheMaximum() {
        AIProgressBar filter = new AIProgressBar(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circleRadius, "40px").addAttribute(R.attr.ringColor, "#ffeeeeee").build());
        filter.setMaxValues(200);
        filter.setProgressAndColor(50, Color.RED);
        Drawn canvas = draw(filter, 100, 100);
        assertArrayEquals(new float[] {40, 0xffeeeeee}, canvas.circles.get(0), 0f);
        assertArrayEquals(new float[] {-90, 90}, canvas.arcs.get(0), 0.01f);
        assertEquals(Color.RED, (int) canvas.arcColors.get(0));

        // just under the maximum the ring stays open; above it, it is full
        filter.setProgress(199);
        assertEquals(0.96f * 360, draw(filter, 100, 100).arcs.get(0)[1], 0.01f);
        filter.setProgress(500);
        assertEquals(360f, draw(filter, 100, 100).arcs.get(0)[1], 0f);

        // the classic filter ring may run counter-clockwise
        FIProgressBar classic = new FIProgressBar(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.counterClockwise, "true").build());
        classic.setMaxValues(4800);
        classic.setProgressAndColor(1200, Color.BLUE);
        Drawn classicCanvas = draw(classic, 200, 200);
        assertArrayEquals(new float[] {270, -90}, classicCanvas.arcs.get(0), 0.01f);
        assertEquals(Color.BLUE, (int) classicCanvas.arcColors.get(0));

        CircleProgressBar percent = new CircleProgressBar(app, Robolectric.buildAttributeSet().build());
        percent.setProgressWithColor(25, Color.GREEN);
        Drawn percentCanvas = draw(percent, 200, 200);
        assertArrayEquals(new float[] {270, 90}, percentCanvas.arcs.get(0), 0.01f);
        assertEquals(Color.GREEN, (int) percentCanvas.arcColors.get(0));
    }

    @Test
    public void chartDrawsOneBarAPointRisingToItsRatio() {
        ChartView chart = new ChartView(app, Robolectric.buildAttributeSet().build());
        ArrayList<LevelDescription> day = new ArrayList<>();
        for (int hour = 0; hour < 24; hour++) {
            LevelDescription point = new LevelDescription();
            point.ratio = hour / 24f;
            point.color = hour < 12 ? Color.GREEN : Color.RED;
            day.add(point);
        }
        assertTrue(draw(chart, 240, 100).rects.isEmpty());
        chart.set24HoursPollutantData(day);
        Drawn canvas = draw(chart, 240, 100);

        // each hour: the full-height background, then the fill from its ratio up
        assertEquals(48, canvas.rects.size());
        assertEquals(0x19000000, (int) canvas.rectColors.get(0));
        assertEquals(100 - 100 * 6 / 24f, canvas.rects.get(13).top, 0.01f);
        assertEquals(Color.GREEN, (int) canvas.rectColors.get(13));
        assertEquals(100 - 100 * 23 / 24f, canvas.rects.get(47).top, 0.01f);
        assertEquals(Color.RED, (int) canvas.rectColors.get(47));
        assertTrue(canvas.rects.get(47).right <= 240);
    }

    @Test
    public void pollutantBarFillsWithTheReadingColour() {
        ReadingProgressBar full = new ReadingProgressBar(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fullWidth, "true").build());
        full.setProgressColor(Color.YELLOW);
        Drawn canvas = draw(full, 300, 10);
        assertEquals(new RectF(0, 0, 300, 10), canvas.rects.get(0));
        assertEquals(Color.YELLOW, (int) canvas.rectColors.get(0));

        ReadingProgressBar share = new ReadingProgressBar(app, Robolectric.buildAttributeSet().build());
        share.setMax(200);
        share.setProgress(50);
        assertEquals(75f, draw(share, 300, 10).rects.get(0).right, 0f);
    }

    @Test
    public void controlButtonShowsItsLabelAndValue() {
        ControlButton fan = new ControlButton(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.primaryText, "Fan speed").addAttribute(R.attr.primaryTextColor, "#ff000000")
                .build());
        assertEquals(List.of("Fan speed"), draw(fan, 200, 80).texts);

        fan.setValueText("Turbo");
        fan.setEnabled(false);
        Drawn both = draw(fan, 200, 80);
        assertEquals(List.of("Fan speed", "Turbo"), both.texts);
        assertTrue(both.textPositions.get(1)[0] > both.textPositions.get(0)[0]);
        // a disabled button dims its label
        assertEquals(127f, both.textPositions.get(0)[1], 0f);
    }

    @Test
    public void radioGroupReportsTheCheckedPositionAndUnchecksTheOther() {
        RadioGroup tabs = new RadioGroup(app, Robolectric.buildAttributeSet().build());
        RadioButton pm25 = new RadioButton(app);
        RadioButton humidity = new RadioButton(app);
        tabs.addView(pm25);
        tabs.addView(humidity);
        int[] reported = {-2};
        tabs.setOnCheckedChangeListener((group, position) -> reported[0] = position);

        tabs.check(0);
        assertEquals(0, reported[0]);
        humidity.performClick();
        assertEquals(1, reported[0]);
        assertFalse(pm25.isChecked());
        assertEquals(humidity, tabs.getCheckedRadioButton());
    }

    @Test
    public void groupedChartDrawsAGroupWhoseFirstEntryIsMissing() {
        AirChartView trends = new AirChartView(app, Robolectric.buildAttributeSet().build());
        draw(trends, 480, 200);
        androidx.collection.ArrayMap<String, ArrayList<LevelDescription>> months = new androidx.collection.ArrayMap<>();
        for (String month : new String[] {"2024-01", "2024-02"}) {
            LevelDescription point = new LevelDescription();
            point.color = Color.GREEN;
            point.time = new java.util.Date();
            ArrayList<LevelDescription> group = new ArrayList<>();
            group.add(month.endsWith("2") ? null : point);
            group.add(point);
            months.put(month, group);
        }
        trends.setGroupedData(months, new ArrayList<>(months.keySet()), "PM2.5");
        assertEquals(4, draw(trends, 480, 200).rects.size());
    }

    @Test
    public void placeTitleSetLaterIsDrawnInsideTheView() {
        FITextView name = new FITextView(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.paddingTop, "10px").build());
        name.setTopText("Bedroom");
        Drawn canvas = draw(name, 300, 100);
        assertTrue(canvas.textPositions.get(canvas.texts.indexOf("Bedroom"))[0] > 0);
    }

    @Test
    public void wrappedControlButtonIsWideEnoughForItsLabel() {
        ControlButton fan = new ControlButton(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.primaryText, "Fan speed").addAttribute(android.R.attr.drawablePadding, "6px")
                .addAttribute(R.attr.primaryTextSize, "30px").build());
        fan.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        Paint label = new Paint();
        label.setTextSize(30);
        assertEquals(Math.round(6 + label.measureText("Fan speed")), fan.getMeasuredWidth());
    }

    @Test
    public void radioGroupKeepsTheCheckedButtonWhenButtonsComeAndGo() {
        RadioGroup tabs = new RadioGroup(app, Robolectric.buildAttributeSet().build());
        RadioButton pm25 = new RadioButton(app);
        RadioButton humidity = new RadioButton(app);
        RadioButton temperature = new RadioButton(app);
        temperature.setChecked(true); // as a layout marks it
        tabs.addView(pm25);
        tabs.addView(humidity);
        tabs.addView(temperature);
        assertEquals(2, tabs.getCheckedRadioButtonPosition());

        tabs.removeView(pm25);
        assertEquals(temperature, tabs.getCheckedRadioButton());
        tabs.removeView(temperature);
        assertEquals(-1, tabs.getCheckedRadioButtonPosition());
    }

    @Test
    public void pollutantBarFollowsProgressSetAfterLayout() {
        ReadingProgressBar share = new ReadingProgressBar(app, Robolectric.buildAttributeSet().build());
        draw(share, 300, 10);
        share.setProgress(50);
        Drawn canvas = new Drawn(300, 10);
        share.draw(canvas);
        assertEquals(150f, canvas.rects.get(0).right, 0f);
    }

    @Test
    public void meterDrawsABarWidthSetLater() {
        AirMeterView meter = new AirMeterView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radius, "30px").addAttribute(R.attr.barWidth, "8px").build());
        draw(meter, 68, 68);
        meter.setBarWidth(20);
        assertTrue(meter.isLayoutRequested());
        Drawn canvas = draw(meter, 80, 80);
        assertEquals(new RectF(10, 10, 70, 70), canvas.arcOvals.get(0));
        assertEquals(20f, canvas.arcWidths.get(1), 0f);
    }

    @Test
    public void slidingRowLeavesVerticalDragsToTheList() {
        View back = new View(app);
        back.setLayoutParams(new ViewGroup.LayoutParams(120, 60));
        ItemSlideLayout row = new ItemSlideLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.deleteButtonId, "@android:id/text2").build()) {{
            back.setId(android.R.id.text2);
            addView(back);
            onFinishInflate(); // as inflating a row's layout does
        }};
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        list.addView(row);
        row.layout(0, 0, 300, 60);
        assertFalse(row.onInterceptTouchEvent(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 10, 0)));
        assertFalse(row.onInterceptTouchEvent(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 152, 40, 0)));
        assertTrue(row.onInterceptTouchEvent(list, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 12, 0)));
    }

    @Test
    public void filterRingTakesARadiusSetLater() {
        FIProgressBar ring = new FIProgressBar(app, Robolectric.buildAttributeSet().build());
        ring.setProgressAndColor(50, Color.BLUE);
        draw(ring, 200, 200);
        ring.setRadius(50);
        assertTrue(ring.isLayoutRequested());
        Drawn canvas = draw(ring, 200, 200);
        assertEquals(50f, canvas.circles.get(0)[0], 0f);
        assertEquals(new RectF(50, 50, 150, 150), canvas.arcOvals.get(0));
    }

    @Test
    public void legendSetBeforeLayoutSpreadsItsColoursOverTheBar() {
        AQILegendView legend = new AQILegendView(app, Robolectric.buildAttributeSet().build());
        legend.setLegend(new ArrayList<>(List.of("0", "300")), new ArrayList<>(List.of(Color.GREEN, Color.RED)));
        Drawn canvas = draw(legend, 60, 200);
        // the gradient runs from the bar's bottom edge up to its top
        assertEquals(200f, (float) ReflectionHelpers.getField(canvas.rectShaders.get(0), "mY0"), 0f);
    }

    private static ScheduleGroup schedule(int on, int off) {
        ScheduleGroup group = new ScheduleGroup();
        for (int hour : new int[] {on, off}) {
            ScheduleItem item = new ScheduleItem("purifier");
            item.hour = hour;
            item.setCommand("pwr", hour == on ? "1" : "0");
            group.addItem(item);
        }
        return group;
    }

    @Test
    public void scheduleTableFlagsOverlapsAndFindsTheTappedBar() {
        ScheduleTableView table = new ScheduleTableView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scheduleHeight, "20px").addAttribute(R.attr.scheduleWeekSpace, "10px")
                .addAttribute(R.attr.scheduleSpace, "5px").addAttribute(android.R.attr.paddingLeft, "20px")
                .addAttribute(android.R.attr.paddingRight, "20px").build());
        ArrayList<ArrayList<ScheduleGroup>> week = new ArrayList<>();
        for (int day = 0; day < 7; day++) week.add(new ArrayList<>());
        ScheduleGroup tuesday = schedule(8, 10);
        week.get(0).addAll(List.of(schedule(8, 10), schedule(9, 11)));
        week.get(1).add(tuesday);
        table.setSchedulesList(week);
        assertTrue(draw(table, 280, 400).texts.contains(app.getString(R.string.Appliance_TaskOverlapped)));

        // 24 hours over 240 px: Tuesday's 8:00 to 10:00 bar spans x 100..120 below Monday's row
        List<ScheduleGroup> tapped = new ArrayList<>();
        table.setItemClickListener(tapped::add);
        float y = table.getMeasuredHeight() / 7f * 1.5f;
        table.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 110, y, 0));
        table.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 110, y, 0));
        assertEquals(List.of(tuesday), tapped);
    }
}
