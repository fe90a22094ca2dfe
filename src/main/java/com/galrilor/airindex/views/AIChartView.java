/*
 * Draws a horizontally scrollable bar chart of air-quality readings in one of three modes: hourly
 * bars grouped by day, daily bars grouped by month, or monthly columns that stack the count of
 * days per pollution level. A setter picks the mode, chooses the value list for the pollutant and
 * source, builds ordered groups and the total content width, then scrolls so the newest slot sits
 * at the right edge. onDraw walks the same groups to paint bars, date labels and a y axis pinned
 * to the visible left edge. Drags and flings move the scroll position, and each change reports the
 * selected slot's time and value through ScrollListener.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.AirQualityData;
import com.galrilor.airindex.util.IndexTable;

import app.philips.devicedisplay.DeviceDisplayHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AIChartView extends View {
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int maxFlingVelocity;
	private int minFlingVelocity;
	private int touchSlop;
	private TextPaint textPaint;
    private Paint barPaint;
    private Paint borderPaint;
    /**
     * Source record whose time string marks the newest reading; the last list element belongs to
     * that time.
     */
    private AirQualityData chartData;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;
    private ArrayList<Long> bucketTimes;

    /**
     * Axis labels from the index table for the current pollutant and source; null in level mode
     * and for the purifier source, which hides the y axis.
     */
    private int [] yAxisValues;

    private IndexTable calculator;
    private Calendar calendar;
    private Calendar labelCalendar;
    private String source;
    private Resources resources;
    /**
     * Readings for the chosen pollutant, oldest first; each element is cast to Integer when read.
     */
    private ArrayList values;
    /**
     * Pixel height of one y-axis band, recomputed from baseline and source on measure and before
     * each draw.
     */
    private int yStep;

    /**
     * Month, and below it day, of the last date label drawn; both are reset to 0 at the start of
     * drawBars so the first group always gets a label.
     */
    private int lastMonth;

    private int lastDay;
    private int labelPadding;
    private int pollutantType;
    /**
     * 1 is hourly, 2 daily, 3 level distribution; it picks the draw path, the width rule and the
     * scroll report.
     */
    private int mode;

    private int levelWidth;
    /**
     * Horizontal pitch of one slot (bar or level column plus gap), used to turn scroll offsets
     * into slot counts.
     */
    private float slotWidth;
    /**
     * Scroll offset that shows the newest slot at the right edge; the selected slot is measured as
     * the distance back from it.
     */
    private int scrollTarget;
    private boolean userScrolled;
    private ScrollListener scrollListener;

    /**
     * 1小时的毫秒数
     */
    private final long hourMillis = 60 * 60 * 1000;
    /**
     * 1天的毫秒数
     */
    private final long dayMillis = 24 * 60 * 60 * 1000;

    /**
     * Ordered map from each group's start time in millis to its bar values, or in level mode to 11
     * per-level day counts; insertion order is the left-to-right drawing order.
     */
    private LinkedHashMap groups;
    /**
     * Left x of the current group's label and the y of the label text, which sits below baseline
     * in the bottom inset.
     */
    private float labelX;
    private float labelY;

	private boolean dragging;
    private int lastTouchX;
    private float barWidth;
    private int viewWidth;
    private int viewHeight;
    /**
     * Y of the bars' bottom edge: view height minus bottomInset, leaving a strip for date labels.
     */
    private int baseline;
    private int bottomInset;
    private final int gapWidth = 2;
    /**
     * Total width of all slots in px; stays 0 unless a build succeeds, and scrollToLatest does
     * nothing while it is 0.
     */
    private float contentWidth;

    public AIChartView(Context context) {
		this(context, null);
	}

	public AIChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AIChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        labelPadding = 10;

		initialize(context);
	}

	/**
	 * Reads the platform touch thresholds and converts the dp sizes to pixels once; labelCalendar
	 * is used only by the scroll reports, so they don't overwrite the calendar that building and
	 * drawing set.
	 */
	private void initialize(Context context) {
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity= configuration.getScaledMaximumFlingVelocity();
        calendar = Calendar.getInstance();
        labelCalendar = Calendar.getInstance();
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        resources = getResources();

        levelWidth = Math.round(dpToPx(TypedValue.COMPLEX_UNIT_DIP, 26));
        bottomInset = Math.round(dpToPx(TypedValue.COMPLEX_UNIT_DIP, 20));
		barWidth = dpToPx(TypedValue.COMPLEX_UNIT_DIP, 10);
        calculator = IndexTable.getInstance();

        // 文本
		textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        // 柱体
        barPaint = new Paint();
        barPaint.setAntiAlias(true);

        // 边框
        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2);
	}

    /**
     * 按小时的图
     */
    public void setHourlyData(AirQualityData data, String localCode, int indexType) {
        // contentWidth is zeroed first so that a null, empty or unparsable data set leaves nothing
        // to scroll.
        slotWidth = barWidth + gapWidth;
        contentWidth = 0;
        mode = 1;
        source = localCode;
        pollutantType = indexType;
        chartData = data;
        // The purifier source has no axis table here, so its y axis is hidden.
        if (!"philipsPurifier".equals(source))
            yAxisValues = getYAxisArray();
        else yAxisValues = null;
        // With null data the view still redraws, and drawBars returns at once.
        if (chartData != null) {
            buildHourlyGroups();
            scrollToLatest();
        }
        invalidate();
    }

    /**
     * 按天的图
     */
	public void setDailyData(AirQualityData data, String localCode) {
        slotWidth = barWidth + gapWidth;
        contentWidth = 0;
        mode = 2;
        source = localCode;
        chartData = data;
        // Daily charts always show the main index (type 1), whatever pollutant the hourly chart
        // used.
        pollutantType = 1;
        yAxisValues = getYAxisArray();
        if (chartData != null) {
            buildDailyGroups();
            scrollToLatest();
        }
        invalidate();
    }

    public void setLevelData(AirQualityData data, String localCode) {
        // Level columns are wider than bars, so the slot pitch uses levelWidth.
        slotWidth = levelWidth + gapWidth;
        contentWidth = 0;
        mode = 3;
        source = localCode;
        pollutantType = 1;
        chartData = data;
        yAxisValues = null;
        if (chartData != null) {
            buildLevelGroups();
            scrollToLatest();
        }
        invalidate();
    }

    /**
     * Splits hourly readings into calendar-day groups keyed by each group's first hour, the last
     * reading being at chartData.time. Example: 30 readings ending at 2:00 start 29 hours earlier
     * at 21:00; left = 24 - 21 = 3 gives a first group of 21:00 to 23:00, then a full day of 24,
     * then the last 3 readings.
     */
    private void buildHourlyGroups() {
        try {
            values = getList();
            if (values == null) return;

            final int N = values.size();
            if (N < 1) return;

            if (groups == null) {
                groups = new LinkedHashMap<Long, ArrayList<Integer>>();
            } else {
                groups.clear();
            }

            Date date = dateTimeFormat.parse(chartData.time);
            calendar.setTime(date);
            // hourMillis is long, so the product is computed in long and large N doesn't overflow
            // int.
            calendar.setTimeInMillis(calendar.getTimeInMillis() - (N - 1) * hourMillis);

            // 按天分组，每组到当天结束
            int from = 0;
            int left, to;
            long time;
            ArrayList<Integer> sub;
            while (from <= N - 1) {
                time = calendar.getTimeInMillis();
                // Hours left in this day counting the current one, so each group ends on the day's
                // last hour; the final group is cut at N.
                left = 24 - calendar.get(Calendar.HOUR_OF_DAY);
                to = from + left;
                if (to > N) to = N;

                sub = new ArrayList<Integer>(values.subList(from, to));

                groups.put(time, sub);

                from = to;
                // Advancing by left hours lands on the next midnight, where the following group
                // starts.
                calendar.setTimeInMillis(time + left * hourMillis);
            }

            // Every bar plus one gap between neighbours. Example: 30 bars 10 px wide with 2 px
            // gaps give 300 + 58 = 358 px.
            float contentWidthA = N * barWidth;
            float contentWidthB = (N - 1) * gapWidth;
            contentWidth = contentWidthA + contentWidthB;

        } catch (ParseException e) {
            // A bad time string leaves groups cleared and contentWidth 0, so no bars are drawn and
            // nothing scrolls.
            e.printStackTrace();
        }
    }

    /**
     * Splits daily readings into calendar-month groups keyed by each group's first day, the last
     * reading being on chartData.time. Example: 40 readings ending on 9 March of a non-leap year
     * start on 29 January; left = 31 - 29 + 1 = 3 fills January, then February takes 28 and March
     * the last 9.
     */
    private void buildDailyGroups() {
        try {
            values = getList();
            if (values == null) return;

            final int N = values.size();
            if (N < 1) return;

            if (groups == null) {
                groups = new LinkedHashMap<Long, ArrayList<Integer>>();
            } else {
                groups.clear();
            }

            Date date = dateFormat.parse(chartData.time);
            calendar.setTime(date);
            // 起始日期 = 结束日期 - (值数 - 1)
            calendar.setTimeInMillis(calendar.getTimeInMillis() - (N - 1) * dayMillis);

            // 每隔1个月为一组
            int from = 0;
            int left, to;
            long time;
            ArrayList<Integer> sub;
            while (from <= N - 1) {
                time = calendar.getTimeInMillis();
                // Days left in this month including the current one; getActualMaximum gives 28 to
                // 31 for the month in question.
                left = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH) + 1;
                to = from + left;
                if (to > N) to = N;

                sub = new ArrayList<Integer>(values.subList(from, to));

                groups.put(time, sub);

                from = to;
                calendar.setTimeInMillis(time + left * dayMillis);
            }

            float contentWidthA;
            int M = groups.size();
            // Only level mode sizes by month count; setDailyData sets mode 2 before this runs, so
            // daily bars use the per-reading width.
            if (mode == 3) {
                contentWidthA = M * levelWidth;
                float contentWidthB = (M - 1) * gapWidth;
                contentWidth = contentWidthA + contentWidthB;
            } else {
                contentWidthA = N * barWidth;
                float contentWidthB = (N - 1) * gapWidth;
                contentWidth = contentWidthA + contentWidthB;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Groups daily readings by calendar month as buildDailyGroups does, but turns each month into
     * 11 counts, one per level from calculator.getLevel, and records each month's start in
     * bucketTimes so scroll reports can name the month. Every level must fall in 0 to 10 to index
     * the counts array.
     */
    private void buildLevelGroups() {
        try {
            values = getList();
            if (values == null) return;

            final int N = values.size();
            if (N < 1) return;

            if (groups == null) {
                groups = new LinkedHashMap<Long, ArrayList<Integer>>();
            } else {
                groups.clear();
            }

            if (bucketTimes == null) {
                bucketTimes = new ArrayList<Long>();
            } else {
                bucketTimes.clear();
            }

            Date date = dateFormat.parse(chartData.time);
            calendar.setTime(date);
            // 起始日期 = 结束日期 - (值数 - 1)
            calendar.setTimeInMillis(calendar.getTimeInMillis() - (N - 1) * dayMillis);

            // 每隔1个月为一组
            int from = 0;
            int left, to;
            long time;
            Integer[] buckets;
            while (from <= N - 1) {
                time = calendar.getTimeInMillis();
                left = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - calendar.get(Calendar.DAY_OF_MONTH) + 1;
                to = from + left;
                if (to > N) to = N;

                // generate buckets
                buckets = new Integer[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                int tmpX;
                while(from < to) {
                    tmpX = (Integer) values.get(from);
                    tmpX = calculator.getLevel(source, pollutantType, tmpX);
                    ++buckets[tmpX];
                    ++from;
                }

                groups.put(time, new ArrayList<Integer>(Arrays.asList(buckets)));
                // bucketTimes stays parallel to the groups map, one entry per month in the same
                // order.
                bucketTimes.add(time);

                calendar.setTimeInMillis(time + left * dayMillis);
            }

            float contentWidthA;
            float contentWidthB;
            int M = groups.size();
            if (mode == 3) {
                // Example: 3 columns 70 px wide with 2 px gaps give 210 + 4 = 214 px.
                contentWidthA = M * levelWidth;
                contentWidthB = (M - 1) * gapWidth;
                contentWidth = contentWidthA + contentWidthB;
            } else {
                contentWidthA = N * barWidth;
                contentWidthB = (N - 1) * gapWidth;
                contentWidth = contentWidthA + contentWidthB;
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the axis numbers at the left of the visible area: x follows getScrollX so the labels
     * stay put while bars scroll under them. Entries from index length - 2 down to 0 go top to
     * bottom, yStep apart, starting half a text height plus 2 px from the top; tables with fewer
     * than two entries draw nothing.
     */
    private void drawYAxis(Canvas canvas) {
        if (yAxisValues == null) return;

        int N = yAxisValues.length - 1;
        if (N < 1) return;
        textPaint.setTextSize(dpToPx(TypedValue.COMPLEX_UNIT_SP, 10));
        int top = Math.round(textHeight(textPaint) / 2) + 2;

        int x = getScrollX();
        for (int i = N - 1; i >= 0; i--) {
            canvas.drawText(String.valueOf(yAxisValues[i]), x, top, textPaint);

            top += yStep;
        }
    }

    /**
     * Asks the index table for the bar's pixel height scaled to yStep for the current source; any
     * other source gives height 0. Example: baseline 362 and height 60 give top 302.
     */
    private float getBarTop(int value) {
        int bottom = 0;
        if ("hongkong".equals(source))
            bottom = calculator.getHongKongBarHeight(pollutantType, value, yStep);
        if ("gov".equals(source))
            bottom = calculator.getGovBarHeight(pollutantType, value, yStep);
        if ("embassy".equals(source))
            bottom = calculator.getEmbassyBarHeight(pollutantType, value, yStep);
        if ("philipsPurifier".equals(source))
            bottom = calculator.getPurifierBarHeight(value, yStep);
        return baseline - bottom;
    }

    /**
     * Paints one bar per reading left to right through the groups, outlines the selected one, and
     * after each group draws its day label (hourly) or month label (daily) at the group's left
     * edge.
     */
    private void drawBars(Canvas canvas) {
        int scrollX = getScrollX();
        float left = 0;
        float right, top;
        int position;
        int value;

        if (chartData == null) return;

        // datetime text anchor
        textPaint.setTextSize(dpToPx(TypedValue.COMPLEX_UNIT_SP, 12));
        labelY = textHeight(textPaint) + baseline;
        labelX = 0;
        lastMonth = 0;
        lastDay = 0;

        if (values == null || groups == null) return;
        int N = values.size();
        int scrolled;// 有多少个格子被划过了
        int selectedPosition;// 起始计数从1开始
        ArrayList<Integer> group;
        Set<Map.Entry<Long, ArrayList<Integer>>> entries = groups.entrySet();
        position = 1;
        for (Map.Entry<Long, ArrayList<Integer>> entry : entries) {
            group = entry.getValue();

            for (int item : group) {
                value = item;
                top = getBarTop(value);
                right = left + barWidth;

                barPaint.setColor(getBarColor(value, pollutantType));
                // 计算被选中柱体的位置
                scrolled = Math.round((scrollTarget - scrollX - 1) / slotWidth);

                selectedPosition = N - scrolled;

                canvas.drawRect(left, top, right, baseline, barPaint);

                // 被选中的周围加上白色边框
                if (selectedPosition == position) {
                    canvas.drawRect(left, top, right, baseline, borderPaint);
                }

                // next position;
                left = right + gapWidth;
                ++position;
            }

            // The label is drawn after the group's bars but at labelX, the group's left edge;
            // labelX then moves to the next group's start.
            if (mode == 2)
                drawMonthLabel(canvas, entry.getKey());
            else if (mode == 1)
                drawDayLabel(canvas, entry.getKey());

            labelX = left;
        }
    }

    /**
     * Draws a white divider gapWidth wide from baseline to the view bottom, then the two-digit
     * month and unpadded day beside it, unless the day equals the last one labelled.
     */
    private void drawDayLabel(Canvas canvas, long time) {
        calendar.setTimeInMillis(time);
        // Drawing day date
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (lastDay != day) {
            canvas.drawRect(labelX, baseline, labelX + gapWidth, viewHeight, textPaint);
            canvas.drawText(String.format("%tm月%s日", calendar, day),
                    labelX + labelPadding, labelY, textPaint);

            lastDay = day;
        }
    }

    /**
     * Same as the day label at month level, with a four-digit year and an unpadded month number.
     */
    private void drawMonthLabel(Canvas canvas, long beginTime) {
        calendar.setTimeInMillis(beginTime);
        // Drawing month date
        int month = calendar.get(Calendar.MONTH) + 1;
        if (lastMonth != month) {
            canvas.drawRect(labelX, baseline, labelX + gapWidth, viewHeight, textPaint);
            canvas.drawText(String.format("%tY年%s月", calendar, month),
                    labelX + labelPadding, labelY, textPaint);

            lastMonth = month;
        }
    }

    /**
     * Draws each month as a full-height column split into coloured segments sized by the day count
     * at each level, highest level index at the top and level 0 just above baseline. The sum is at
     * least 1 because every month group holds one or more readings. Example: baseline 300 and 30
     * days give 10 px per day, so 12 days at one level make a 120 px segment.
     */
    private void drawLevelBars(Canvas canvas) {
        if (chartData == null || groups == null) return;

        // datetime text anchor
        textPaint.setTextSize(dpToPx(TypedValue.COMPLEX_UNIT_SP, 12));
        labelY = textHeight(textPaint) + baseline;
        labelX = 0;

        ArrayList<Integer> group;
        int sum, value;
        float top, right;
        float levelX = 0, levelY;
        float N, y;
        int lastYear = 0;
        Set<Map.Entry<Long, ArrayList<Integer>>> entries = groups.entrySet();
        for (Map.Entry<Long, ArrayList<Integer>> entry : entries) {
            sum = 0;
            group = entry.getValue();
            for (int item : group) sum += item;

            N = (float) baseline / sum;
            levelY = 0;

            right = levelX + levelWidth;

            for (int i = group.size() - 1; i >= 0; i--) {
                value = group.get(i);

                if (value > 0) {
                    y = value * N;
                    barPaint.setColor(calculator.getLevelColor(i, source));
                    canvas.drawRect(levelX, levelY, right, levelY + y, barPaint);

                    levelY += y;
                }
            }

            // next
            levelX = right + gapWidth;

            calendar.setTimeInMillis(entry.getKey());
            int year = calendar.get(Calendar.YEAR);
            // A year label is drawn only at the first month of each year; lastYear starts at 0 so
            // the first column always gets one.
            if (lastYear != year) {
                canvas.drawRect(labelX, baseline, labelX + gapWidth, viewHeight, textPaint);
                canvas.drawText(String.format("%s年", year),
                        labelX + labelPadding, labelY, textPaint);
                lastYear = year;
            }

            labelX = levelX;
        }
    }

    @Override
	protected void onDraw(Canvas canvas) {
        // yStep is recomputed first because the source may have changed since the last measure;
        // the axis is drawn last so its numbers sit over the bars.
        computeYStep();
        if (mode == 3)
            drawLevelBars(canvas);
        else
			drawBars(canvas);

        drawYAxis(canvas);
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // The strip under baseline holds the date labels and dividers.
        baseline = viewHeight - bottomInset;
        computeYStep();
	}

    /**
     * Splits the plot into 10, 5 or 6 bands by source, using integer division. Example: baseline
     * 362 gives 360 / 6 = 60. This runs on measure and before each draw.
     */
    private void computeYStep() {
        if ("hongkong".equals(source))
            // 10 该数值是y轴标注的分割份数
            yStep = (baseline - 2) / 10;
        else if ("philipsPurifier".equals(source))
            yStep = (baseline - 2) / 5;
        else yStep = (baseline - 2) / 6;
    }

	/**
	 * Plays out a fling one frame at a time: each step scrolls to the Scroller's current x and
	 * posts another redraw until the animation ends.
	 */
	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Only a drag sets this, so onLayout keeps re-anchoring after scrollToLatest until the
        // user scrolls.
        if (dragging) userScrolled = true;
        if (scrollListener != null) {
            // Level mode reports months from bucketTimes; modes 1 and 2 report single readings.
            if (mode == 3)
                reportLevelScroll(l);
            else
                reportHourlyScroll(l);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Turns scroll offset l into a reading index and sends its time and value. At l =
     * scrollTarget, round(-1 / slotWidth + 1) = 1 gives index N - 1, the newest, and each
     * slotWidth scrolled left moves one reading back. The index is clamped to 0..N-1 so overscroll
     * reports an end reading.
     */
    private void reportHourlyScroll(int l) {
        int N = values.size();

        int N2 = Math.round((scrollTarget - l - 1) / slotWidth + 1.0F);
        int index = N - N2;
        if (index >= N) index = N - 1;
        else if (index < 0) index = 0;

        Integer value = (Integer) values.get(index);
        String aqi;
        // Zero or negative readings are shown as N/A.
        if (value <= 0)
            aqi = "N/A";
        else {
            aqi = value.toString();
        }

        try {
            String message;
            if (mode == 1) {
                labelCalendar.clear();
                labelCalendar.setTime(dateTimeFormat.parse(chartData.time));
                // The reading's time is the end time minus its distance from the last index, in
                // hours here and in days in the daily branch.
                labelCalendar.setTimeInMillis(labelCalendar.getTimeInMillis() - (N - index - 1) * hourMillis);
                // Purifier charts report only the HH:mm time, with no value.
                if ("philipsPurifier".equals(source))
                    message = String.format("%tR ", labelCalendar);
                else  message = String.format("%tR %s = %s %s",
                        labelCalendar, getPollutantName(), aqi, getPollutantUnit());
            } else {
                labelCalendar.clear();
                labelCalendar.setTime(dateFormat.parse(chartData.time));
                labelCalendar.setTimeInMillis(labelCalendar.getTimeInMillis() - (N - index - 1) * dayMillis);
                message = String.format("%tm月%td日 %s = %s",
                        labelCalendar, labelCalendar, getPollutantName(), aqi);
            }
            scrollListener.onInfo(message);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same offset-to-index mapping as the hourly report, over the month columns, reporting the
     * selected month as year and two-digit month.
     */
    private void reportLevelScroll(int l) {
        int N = bucketTimes.size();

        int N2 = Math.round((scrollTarget - l - 1) / slotWidth + 1.0F);
        int index = N - N2;
        if (index >= N) index = N - 1;
        else if (index < 0) index = 0;

        labelCalendar.clear();
        labelCalendar.setTimeInMillis(bucketTimes.get(index));
        String message = String.format("%tY年%tm月", labelCalendar, labelCalendar);
        scrollListener.onInfo(message);
    }

    /**
     * The width may only be known after layout, so the view re-anchors to the newest slot until the
     * user drags.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 第一次列表显示时从右边开始
        if (!userScrolled)
            scrollToLatest();
    }

    /**
     * Anchors the newest slot at the right edge and records that offset as scrollTarget, the zero
     * point for selection. Example: contentWidth 2000 and width 1080 give 920; content narrower
     * than the view gives a negative target, which pushes the bars to the right edge. Skipped
     * until both width and content are known, and onLayout retries.
     */
    private void scrollToLatest() {
        if (contentWidth > 0) {
            int viewWidth = getWidth();
            if (viewWidth > 0) {
                scrollTarget = Math.round(contentWidth - viewWidth);
                scrollTo(scrollTarget, 0);
                if (scrollListener != null) {
                    if (mode == 3)
                        reportLevelScroll(scrollTarget);
                    else
                        reportHourlyScroll(scrollTarget);
                }
            }
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        int x, oldX, dx;
		// Acquire VelocityTracker
		obtainVelocityTracker();
		velocityTracker.addMovement(event);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// When everything fits, the gesture is declined, so no later events of it arrive and
			// nothing scrolls.
			if (getWidth() >= contentWidth) return false;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastTouchX = (int) event.getX();

			break;
		case MotionEvent.ACTION_MOVE:
			x = (int) event.getX();
			oldX = lastTouchX;
			dx = oldX - x;
			// Moves within touchSlop of the last anchor are ignored; dx > 0 means the finger moved
			// left, scrolling toward newer readings.
			if (Math.abs(dx) > touchSlop) {
				dragging = true;
				lastTouchX = x;
				dx = clampScroll(dx);// First blocking
				dx = clampScroll(dx);// And blocking again
				scrollBy(dx, 0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				if (getScrollRange() > 0) {
					dragging = false;
					releaseVelocityTracker();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// 1000: velocity in pixels per second
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);

				dx = (int) velocityTracker.getXVelocity();
				// Slow releases stop without a fling; the sign is flipped because a finger moving
				// right scrolls content left.
				if (Math.abs(dx) < minFlingVelocity) dx = 0;
                dx = -dx;
				flingBy(dx);

				dragging = false;
				releaseVelocityTracker();
			}
			break;
		}
		return true;
	}


    /**
     * Limits a drag step so the view never scrolls before 0 or past the last slot. Example on the
     * left side: scrollX 30 and dx -50 give -30, landing exactly at 0.
     */
    private int clampScroll(int dx) {
		int distance = 0;
		if (dx > 0) {// if scroll right
			distance = getWidth();
			int scrollXa = getScrollX();
            // Room left on the right, measured against getWidth(). Example: contentWidth 2000,
            // scrollX 900 and getWidth 1080 allow at most 20 px.
            int dx0 = Math.round(contentWidth - scrollXa - distance);
			// Don't scroll a negative distance
			if (dx0 < dx) {
				dx = (dx0 < 0 ? 0 : dx0);
			}
		} else { // if scroll left
            int scrollXa = getScrollX();
            if (scrollXa == 0)// already at start
				dx = 0;
			// Don't scroll past the start
			else if (Math.abs(dx) > scrollXa) {
				dx = 0 - scrollXa;
			}
		}

		return dx;
	}

	/**
	 * Starts a Scroller fling bounded by 0 and contentWidth minus the padded width, never below 0;
	 * computeScroll then plays it out. Example: contentWidth 2000, width 1080 and no padding allow
	 * 0 to 920.
	 */
	private void flingBy(int vx) {
		int startX = getScrollX();
		int width = getWidth() - getPaddingRight() - getPaddingLeft();
		int right = Math.round(contentWidth - width);
		int left = 0;
		scroller.fling(startX, 0, vx, 0, left, Math.max(left, right), 0, 0);
		invalidate();
	}

	/**
	 * The tracker is recycled after each gesture, and obtainVelocityTracker makes a new one on the
	 * next event.
	 */
	private void releaseVelocityTracker() {
		if (null != velocityTracker) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void obtainVelocityTracker() {
		if (null == velocityTracker) {
			velocityTracker = VelocityTracker.obtain();
		}
	}

    /**
     * How far the content can scroll: content width minus the padded view width, floored at 0.
     */
    private int getScrollRange() {
		int scrollRange = 0;
        int width = getWidth();
        int paddingRight = getPaddingRight();
        int paddingLeft = getPaddingLeft();
        width = width - paddingRight - paddingLeft;
        int right = Math.round(contentWidth - width);
        scrollRange = Math.max(0, right);
		return scrollRange;
	}

    /**
     * Converts size in the given TypedValue unit (dip or sp here) to pixels with the display
     * metrics.
     */
    private float dpToPx(int unit, float size) {
        Resources resources = getResources();
        return TypedValue.applyDimension(unit, size, resources.getDisplayMetrics());
    }

    /**
     * Full line height from the font's top to bottom extents, used to place text lines.
     */
    private float textHeight(Paint textPaint) {
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        return fontMetrics.bottom - fontMetrics.top;
    }

    /**
     * Picks the reading list for pollutantType 1 to 7; type 1 uses the AQHI list for Hong Kong and
     * the AQI list elsewhere. Any other type gives null, which makes the build methods stop early.
     */
    private ArrayList getList() {
        ArrayList values = null;
        switch (pollutantType) {
        case 1:
            if ("hongkong".equals(source))
                values = chartData.aqhiList;
            else values = chartData.aqiList;
            break;
        case 2:
            values = chartData.pm25List;
            break;
        case 3:
            values = chartData.pm10List;
            break;
        case 4:
            values = chartData.o3List;
            break;
        case 5:
            values = chartData.so2List;
            break;
        case 6:
            values = chartData.no2List;
            break;
        case 7:
            values = chartData.coList;
            break;
        default:
            break;
        }
        return values;
    }

    /**
     * Uses getList's pollutant numbering to pick an axis table; Hong Kong has its own table for
     * each type, embassy only for PM2.5. Unknown types give null, which hides the axis.
     */
    private int[] getYAxisArray() {
        int [] tmpYAxisValues = null;
        switch (pollutantType) {
        case 1:
            tmpYAxisValues = "hongkong".equals(source) ? calculator.hongKongAqhiAxis : calculator.aqiAxis;
            break;
        case 2:
            if ("hongkong".equals(source))
                tmpYAxisValues = calculator.hongKongPm25Axis;
            else if ("embassy".equals(source)) {
                tmpYAxisValues = calculator.embassyPm25Axis;
            } else tmpYAxisValues = calculator.pm25Axis;
            break;
        case 3:
            tmpYAxisValues = "hongkong".equals(source) ? calculator.hongKongPm10Axis : calculator.pm10Axis;
            break;
        case 4:
            tmpYAxisValues = "hongkong".equals(source) ? calculator.hongKongO3Axis : calculator.o3Axis;
            break;
        case 5:
            tmpYAxisValues = "hongkong".equals(source) ? calculator.hongKongSo2Axis : calculator.so2Axis;
            break;
        case 6:
            tmpYAxisValues = "hongkong".equals(source) ? calculator.hongKongNo2Axis : calculator.no2Axis;
            break;
        case 7:
            tmpYAxisValues = "hongkong".equals(source) ? calculator.hongKongCoAxis : calculator.coAxis;
            break;
        default:
            break;
        }
        return tmpYAxisValues;
    }

    /**
     * 设置滚动监听
     */
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Receives a ready-to-show text for the selected slot, on each scroll change and when the view
     * anchors to the newest slot.
     */
    public interface ScrollListener {
        public void onInfo(String info);
    }

    /**
     * The main index (type 1) has no unit; the others use the shared unit string resource.
     */
    private String getPollutantUnit() {
        return 1 == pollutantType ? "" : getStringRes(R.string.ugm3_text);
    }

    private String getPollutantName() {
        String pollutantText = "";
        switch (pollutantType) {
        case 1 :
            pollutantText = "hongkong".equals(source) ? "AQHI" : "AQI";
            break;
        case 2 :
            pollutantText = getStringRes(R.string.pm25);
            break;
        case 3 :
            pollutantText = getStringRes(R.string.pm10);
            break;
        case 4 :
            pollutantText = getStringRes(R.string.o3_text);
            break;
        case 5 :
            pollutantText = getStringRes(R.string.so2_text);
            break;
        case 6 :
            pollutantText = getStringRes(R.string.no2_text);
            break;
        case 7 :
            pollutantText = getStringRes(R.string.co_text);
            break;
        default:
            break;
        }

        return pollutantText;
    }

    private String getStringRes(int id) {
        return resources.getString(id);
    }

    /**
     * Purifier readings use the device display palette; other sources use the index table's colour
     * for the source and pollutant.
     */
    private int getBarColor(int value, int pollutantType) {
        if ("philipsPurifier".equals(source)) return DeviceDisplayHelper.getAqiColor(value);
        return calculator.getColor(value, source, pollutantType);
    }
}
