/*
 * A horizontally scrolling bar chart of pollutant readings, with three modes: one bar per hour,
 * one bar per day, or one stacked column per month showing how many days fell in each level. Each
 * setter picks a series with getList, splits the readings into groups that start at the oldest
 * reading, keyed by the group's start time, works out contentWidth and scrolls to the newest data.
 * onDraw draws the y-axis labels, then the bars, with a separator and a date label at each new
 * day, month or year. Dragging and flinging move the scroll position, and each scroll change tells
 * the ScrollListener which reading sits at the highlighted slot.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.galrilor.airindex.R;
import com.galrilor.airindex.base.AirIndexLevels;
import com.galrilor.airindex.model.StationReadings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class AIGraphicalView extends View
{
	private static final String REGIONNAME = "hongkong";

	/**
	 * Hour and day lengths in milliseconds, used to step back from the end time to the oldest
	 * reading.
	 */
	private static final long HOUR = 3600000L;
	private static final long DAY = 86400000L;
	/**
	 * Raw pixels between bars, not converted from dp.
	 */
	private static final int GAP = 2;

	/**
	 * Start times of the monthly columns, in order; only groupByMonth fills it, for
	 * notifyMonthlyScroll.
	 */
	private ArrayList timeKeys;
	private ArrayList values;
	/**
	 * Maps each group's start time in milliseconds to its readings, or to level counts in monthly
	 * mode; insertion order is oldest first, which drawing depends on.
	 */
	private LinkedHashMap groupedData;
	private StationReadings data;
	/**
	 * 1 for hourly, 2 for daily, 3 for monthly, as set by the three setters.
	 */
	private int chartMode;
	private Scroller scroller;
	private SimpleDateFormat hourFormat;
	private SimpleDateFormat dayFormat;
	private Resources resources;
	private AirIndexLevels levelTable;
	private TextPaint textPaint;
	private Paint fillPaint;
	private Paint strokePaint;
	private VelocityTracker velocityTracker;
	private ScrollListener scrollListener;
	private int lastMonth;
	private int lastDay;
	private float currentX;
	/**
	 * Shared by the grouping methods and the label drawing, so each use first sets its own time;
	 * labelCalendar is kept apart for the listener text.
	 */
	private Calendar calendar;
	private Calendar labelCalendar;
	private int columnWidth;
	private int viewHeight;
	private int viewWidth;
	private int chartBottom;
	private int bottomPadding;
	private float barWidth;
	private float labelY;
	private int labelOffset;
	private String region;
	private int pollutantType;
	/**
	 * Scroll position that shows the newest data; the highlight and listener indexes count back
	 * from it.
	 */
	private int scrollTarget;
	private boolean dragging;
	/**
	 * Set once a drag scrolls the view, after which onLayout no longer jumps back to the newest
	 * data.
	 */
	private boolean scrolled;
	private float contentWidth;
	private float itemWidth;
	private int gridStep;
	private int[] yAxisValues;
	private int lastTouchX;
	private int touchSlop;
	private int maxFlingVelocity;
	private int minFlingVelocity;
	private final int axisInset = 2;

	public AIGraphicalView(Context context)
	{
		this(context, null);
	}

	public AIGraphicalView(Context context, AttributeSet attr)
	{
		this(context, attr, 0);
	}

	public AIGraphicalView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		// Set before initialize runs; labels start this many pixels right of their separator.
		labelOffset = 10;
		initialize(context);
	}

	private void initialize(Context context)
	{
		scroller = new Scroller(context);

		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

		calendar = Calendar.getInstance();
		labelCalendar = Calendar.getInstance();
		hourFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		dayFormat = new SimpleDateFormat("yyyy-MM-dd");
		resources = this.getResources();

		// Monthly columns are wider than the hourly and daily bars.
		columnWidth = Math.round(dipToPixels(TypedValue.COMPLEX_UNIT_DIP, 26));
		bottomPadding = Math.round(dipToPixels(TypedValue.COMPLEX_UNIT_DIP, 20));
		barWidth = dipToPixels(TypedValue.COMPLEX_UNIT_DIP, 10);
		levelTable = AirIndexLevels.getInstance();

		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.WHITE);
		strokePaint.setStrokeWidth(2);
	}

	/**
	 * Bars are barWidth plus GAP apart. updateGridStep runs after region is set because the step
	 * depends on it. With null data, grouping and scrolling are skipped.
	 */
	public void setHourlyData(StationReadings data, String region, int poType)
	{
		itemWidth = barWidth + GAP;
		contentWidth = 0;
		chartMode = 1;
		this.region = region;
		updateGridStep();
		pollutantType = poType;
		this.data = data;
		yAxisValues = getYAxisArray();
		if(this.data != null)
		{
			groupByHour();
			restoreScrollPosition();
		}
		this.invalidate();
	}

	/**
	 * Daily charts always use the first series, the overall index.
	 */
	public void setDailyData(StationReadings data, String region)
	{
		itemWidth = barWidth + GAP;
		contentWidth = 0;
		chartMode = 2;
		this.region = region;
		updateGridStep();
		this.data = data;
		this.pollutantType = 1;
		yAxisValues = getYAxisArray();
		if(this.data != null)
		{
			groupByDay();
			restoreScrollPosition();
		}
		this.invalidate();
	}

	/**
	 * Monthly columns have no y-axis, so yAxisValues is cleared and drawYAxis draws nothing.
	 */
	public void setMonthlyData(StationReadings data, String region)
	{
		itemWidth = columnWidth + GAP;
		contentWidth = 0;
		chartMode = 3;
		this.region = region;
		pollutantType = 1;
		this.data = data;
		yAxisValues = null;
		if(this.data != null)
		{
			groupByMonth();
			restoreScrollPosition();
		}
		this.invalidate();
	}

	/**
	 * Splits hourly readings into one group per calendar day.
	 */
	private void groupByHour()
	{
		try
		{
			values = getList();
			if(values != null)
			{
				final int valueSize = values.size();
				if(valueSize >= 1)
				{
					if(groupedData == null)
					{
						groupedData = new LinkedHashMap();
					}
					else
					{
						groupedData.clear();
					}

					Date date = hourFormat.parse(data.endTime);// 结束时间
					calendar.setTime(date);
					// The readings are one hour apart and the last is at endTime, so the first is
					// (n-1) hours earlier.
					calendar.setTimeInMillis(calendar.getTimeInMillis() - HOUR * (valueSize - 1));// startFrom

					for(int start = 0 ; start <= valueSize - 1 ; )
					{
						long key = calendar.getTimeInMillis();// group big key
						// Hours left until midnight, counting the current one; e.g. a group
						// starting at 21:00 takes 3 readings (21, 22, 23) and the next starts at
						// 00:00.
						int hour = 24 - calendar.get(Calendar.HOUR_OF_DAY);
						int end = start + hour;
						// The last group is cut short at the newest reading; with 5 readings from
						// 21:00, the groups are [0,3) and [3,5).
						if(end > valueSize)
						{
							end = valueSize;
						}
						groupedData.put(key, new ArrayList(values.subList(start, end)));
						calendar.setTimeInMillis(key + hour * HOUR);
						start = end;
					}

					// One bar per reading: e.g. 5 readings take 5 bar widths plus 4 gaps.
					contentWidth = valueSize * barWidth + (valueSize - 1) * GAP;
				}
			}
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Splits daily readings into one group per calendar month.
	 */
	private void groupByDay()
	{
		try
		{
			values = getList();
			if(values != null)
			{
				final int valueSize = values.size();
				if(valueSize >= 1)
				{
					if(groupedData == null)
					{
						groupedData = new LinkedHashMap();
					}
					else
					{
						groupedData.clear();
					}

					Date date = dayFormat.parse(data.endTime);// 结束时间
					calendar.setTime(date);
					calendar.setTimeInMillis(calendar.getTimeInMillis() - DAY * (valueSize - 1));// startFrom

					for(int start = 0 ; start <= valueSize - 1 ; )
					{
						long baseTime = calendar.getTimeInMillis();
						// Days left in the month, counting the current one; e.g. starting on Jan
						// 30 gives 31 - 30 + 1 = 2 readings.
						int dayCount = calendar.getActualMaximum(Calendar.DATE) - calendar.get(Calendar.DATE) + 1;
						int end = start + dayCount;
						if(end > valueSize)
						{
							end = valueSize;
						}
						groupedData.put(baseTime, new ArrayList(values.subList(start, end)));

						calendar.setTimeInMillis(baseTime + dayCount * DAY);
						start = end;
					}

					int size = groupedData.size();
					// Only mode 2 reaches here from the setters, so the per-bar width is used.
					if(chartMode == 3)
					{
						contentWidth = columnWidth * size + (size - 1) * GAP;
					}
					else
					{
						contentWidth = valueSize * barWidth + (valueSize - 1) * GAP;
					}
				}
			}
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Like groupByDay, but each month's readings become counts per level, which drawMonthlyBars
	 * stacks.
	 */
	private void groupByMonth ()
	{
		try
		{
			values = getList();
			if(values != null)
			{
				final int valueSize = values.size();
				if(valueSize >= 1)
				{
					if(groupedData == null)
					{
						groupedData = new LinkedHashMap();
					}
					else
					{
						groupedData.clear();
					}
					if(timeKeys == null)
					{
						timeKeys = new ArrayList();
					}
					else
					{
						timeKeys.clear();
					}

					Date date = dayFormat.parse(data.endTime);// 结束时间
					calendar.setTime(date);
					calendar.setTimeInMillis(calendar.getTimeInMillis() - DAY * (valueSize - 1));// startFrom

					for(int start = 0 ; start <= valueSize - 1 ;)
					{
						long key = calendar.getTimeInMillis();
						int dayCount = calendar.getActualMaximum(Calendar.DATE) - calendar.get(Calendar.DATE) + 1;
						int end = start + dayCount;
						if(end > valueSize)
						{
							end = valueSize;
						}

						// One counter for each of levels 0 to 10; getLevel must return a value in
						// that range or the increment throws.
						Integer array[] = new Integer[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
						for(int i = start ; i < end ; i++)
						{
							int levelType = levelTable.getLevel(region, pollutantType, (Integer) values.get(i));
							array[levelType]++;
						}

						groupedData.put(key, new ArrayList(Arrays.asList(array)));
						// Kept in the same order as the map keys, so a column index maps to its
						// month.
						timeKeys.add(key);

						calendar.setTimeInMillis(key + dayCount * DAY);

						start = end;
					}

					int size = groupedData.size();
					if(chartMode == 3)
					{
						contentWidth = columnWidth * size + (size - 1) * GAP;
					}
					else
					{
						contentWidth = valueSize * barWidth + (valueSize - 1) * GAP;
					}
				}
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Picks the series for pollutantType; the first type uses AQHI readings for REGIONNAME and AQI
	 * readings elsewhere. An unknown type returns null, and the grouping then leaves the chart
	 * empty.
	 */
	private ArrayList getList ()
	{
		ArrayList list = null;

		switch(pollutantType)
		{
			case 1:// aqi
				if(TextUtils.equals(region, REGIONNAME))
				{
					list = data.aqhiValues;
				}
				else
				{
					list = data.aqiValues;
				}
				break;

			case 2:// pm2.5
				list = data.pm25Values;
				break;

			case 3:// pm10
				list = data.pm10Values;
				break;

			case 4:// O3
				list = data.o3Values;
				break;

			case 5:// SO2
				list = data.so2Values;
				break;

			case 6:// NO2
				list = data.no2Values;
				break;

			case 7:// CO
				list = data.coValues;
				break;
		}

		return list;
	}

	/**
	 * Needs at least two axis values. Labels go from the second-to-last value down to the first,
	 * one gridStep apart from the top, so larger values appear higher.
	 */
	private void drawYAxis(Canvas canvas)
	{
		if(yAxisValues != null && yAxisValues.length - 1 >= 1)
		{
			textPaint.setTextSize(dipToPixels(TypedValue.COMPLEX_UNIT_SP, 10));
			float textHeight = measureTextHeight(textPaint);
			int y = Math.round(textHeight / 2f) + axisInset;// 中心点
			// the last axis value is not drawn
			for(int i = yAxisValues.length - 2 ; i >= 0 ; i--)
			{
				// Drawing at getScrollX keeps the labels at the visible left edge while the bars
				// scroll under them.
				canvas.drawText(String.valueOf(yAxisValues[i]), getScrollX(), y, textPaint);
				y += gridStep;
			}
		}
	}

	/**
	 * Converts a reading to a bar top: the region's table gives a height above chartBottom scaled
	 * by gridStep. Any other region gets a height of 0.
	 */
	private float valueToY (int value)
	{
		int scatter = 0;
		if(TextUtils.equals(region, REGIONNAME))
		{
			scatter = levelTable.getHongKongOffset(pollutantType, value, gridStep);
		}

		if(TextUtils.equals(region, "gov"))
		{
			scatter = levelTable.getGovOffset(pollutantType, value, gridStep);
		}

		if(TextUtils.equals(region, "embassy"))
		{
			scatter = levelTable.getEmbassyOffset(pollutantType, value, gridStep);
		}

		return chartBottom - scatter;
	}

	/**
	 * Bars are laid out left to right from x = 0 in scrolled content coordinates, oldest first,
	 * one group at a time.
	 */
	private void drawBars(Canvas canvas)
	{
		int detalX = getScrollX();
		if(this.data != null && contentWidth > 0)
		{
			textPaint.setTextSize(dipToPixels(TypedValue.COMPLEX_UNIT_SP, 12));
			labelY = chartBottom + measureTextHeight(textPaint);
			currentX = 0;
			lastMonth = 0;
			lastDay = 0;
			int size = values.size();
			float rectLeft = 0;
			int barIndex = 1;
			Set<Map.Entry<Long, ArrayList<Integer>>> entrys = groupedData.entrySet();
			for(Map.Entry<Long, ArrayList<Integer>> entry : entrys)
			{
				for(int value : entry.getValue())
				{
					float rectTop = valueToY(value);
					float rectRight = rectLeft + barWidth;
					fillPaint.setColor(levelTable.getColor(value, region, pollutantType));

					// Slot index counted from the newest bar; at scrollX == scrollTarget,
					// (−1)/itemWidth rounds to 0, so the last bar (barIndex == size) gets the
					// outline, and each itemWidth scrolled left moves it back one bar.
					int strokeIndex = Math.round((scrollTarget - detalX - 1) / itemWidth);
					strokeIndex = size - strokeIndex;
					canvas.drawRect(rectLeft, rectTop, rectRight, chartBottom, fillPaint);
					if(strokeIndex == barIndex)
					{
						canvas.drawRect(rectLeft, rectTop, rectRight, chartBottom, strokePaint);
					}

					rectLeft = rectRight + GAP;
					barIndex++;
				}

				// currentX still holds this group's left edge here, so the label marks where the
				// group starts.
				if(chartMode == 2)
				{
					drawMonthLabel(canvas, entry.getKey());
				}
				else if(chartMode == 1)
				{
					drawDayLabel(canvas, entry.getKey());
				}
				// The next group, and its label, start where this group's bars ended.
				currentX = rectLeft;
			}
		}
	}

	/**
	 * Draws a GAP-wide separator down through the label strip and a month-day label, only when the
	 * day differs from the last one drawn.
	 */
	private void drawDayLabel (Canvas canvas, long key)
	{
		calendar.setTimeInMillis(key);
		int day = calendar.get(Calendar.DATE);
		if(lastDay != day)
		{
			canvas.drawRect(currentX, chartBottom, currentX + GAP, viewHeight, textPaint);
			String label = String.format("%tm月%s日", calendar, day);
			canvas.drawText(label, currentX + labelOffset, labelY, textPaint);
			lastDay = day;
		}
	}

	/**
	 * Like drawDayLabel, but with a year-month label that is drawn only when the month changes.
	 */
	private void drawMonthLabel(Canvas canvas, long key)
	{
		calendar.setTimeInMillis(key);
		int month = calendar.get(Calendar.MONTH) + 1;
		if(lastMonth != month)
		{
			canvas.drawRect(currentX, chartBottom, currentX + GAP, viewHeight, textPaint);
			String label = String.format("%tY年%s月", calendar, month);
			canvas.drawText(label, currentX + labelOffset, labelY, textPaint);
			lastMonth = month;
		}
	}

	/**
	 * Each column fills the full chart height, split in proportion to the level counts.
	 */
	private void drawMonthlyBars(Canvas canvas)
	{
		if(this.data != null && contentWidth > 0)
		{
			textPaint.setTextSize(dipToPixels(TypedValue.COMPLEX_UNIT_SP, 12));
			labelY = chartBottom + measureTextHeight(textPaint);
			currentX = 0;
			int lastYear = 0;
			float rectLeft = 0;
			Set<Map.Entry<Long, ArrayList<Integer>>> entrys = groupedData.entrySet();

			for(Map.Entry<Long, ArrayList<Integer>> entry : entrys)
			{
				ArrayList list = entry.getValue();
				int total = 0;
				for(int value : entry.getValue())
				{
					total += value;
				}

				// total is at least 1, since every month group holds at least one reading; e.g. 30
				// days over a 300 px chart gives 10 px per day.
				float unitH = (float) chartBottom / total;
				float rectRight = rectLeft + columnWidth;
				float rectTop = 0;
				// Walks levels from highest to lowest, stacking down from the top, so level 0 ends
				// up at the bottom.
				for(int i = list.size() - 1; i >= 0; i--)
				{
					int numInLevel = (Integer) list.get(i);
					if(numInLevel > 0)
					{
						float rectBottom = rectTop + numInLevel * unitH;
						int color = levelTable.getLevelColor(i, region);
						fillPaint.setColor(color);
						canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, fillPaint);
						rectTop = rectBottom;
					}
				}

				rectLeft = rectRight + GAP;

				// A year label is drawn at the first column of each new year.
				calendar.setTimeInMillis(entry.getKey());
				int year = calendar.get(Calendar.YEAR);
				if(lastYear != year)
				{
					canvas.drawRect(currentX, chartBottom, 2 + currentX, viewHeight, textPaint);
					String label = String.format("%s年", year);
					canvas.drawText(label, currentX + labelOffset, labelY, textPaint);
					lastYear = year;
				}

				currentX = rectLeft;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		drawYAxis(canvas);

		if(chartMode == 3)
		{
			drawMonthlyBars(canvas);
		}
		else
		{
			drawBars(canvas);
		}

		// Both draw passes use chartBottom, which is only valid after onMeasure.
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewHeight = getMeasuredHeight();
		viewWidth = getMeasuredWidth();
		// The strip below chartBottom, bottomPadding high, holds the date labels and separators.
		chartBottom = viewHeight - bottomPadding;
		updateGridStep();
	}

	/**
	 * Sets the y-axis label spacing: the region REGIONNAME splits the chart height into 10 steps,
	 * the others into 6; it reads chartBottom and region, so it is called again after either
	 * changes.
	 */
	private void updateGridStep ()
	{
		if(TextUtils.equals(region, REGIONNAME))
		{
			gridStep = (chartBottom - axisInset) / 10;
		}
		else
		{
			gridStep = (chartBottom - axisInset) / 6;
		}
	}

	@Override
	public void computeScroll()
	{
		// Moves the fling one frame at a time and asks for another frame until the Scroller
		// finishes.
		if(scroller.computeScrollOffset())
		{
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// Once the user drags, onLayout stops snapping back to the newest data.
		if(dragging)
		{
			scrolled = true;
		}
		if(scrollListener != null)
		{
			if(chartMode == 3)
			{
				notifyMonthlyScroll(l);
			}
			else
			{
				notifyHourlyScroll(l);
			}
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	/**
	 * Sends the listener the time and value of the bar at the highlighted slot; this is the same
	 * bar drawBars outlines, indexed from 0.
	 */
	private void notifyHourlyScroll(int scrollX)
	{
		final int size = values.size();
		// At scrollX == scrollTarget this rounds to 1, giving index size - 1, the newest reading;
		// results outside the list are clamped to its ends.
		int barIndex = Math.round((scrollTarget - scrollX - 1) / itemWidth + 1);
		barIndex = size - barIndex;
		if(barIndex >= size)
		{
			barIndex = size - 1;
		}
		else if(barIndex < 0)
		{
			barIndex = 0;
		}

		Integer value = (Integer) values.get(barIndex);

		try
		{
			// Readings of zero or less are shown as N/A.
			String valueStr = value > 0 ? value.toString() : "N/A";
			String label;
			if(chartMode == 1)
			{
				labelCalendar.clear();
				labelCalendar.setTime(hourFormat.parse(data.endTime));
				// Steps back one hour for each bar after this one; e.g. the second-to-last bar is
				// endTime minus one hour.
				labelCalendar.setTimeInMillis(labelCalendar.getTimeInMillis() - HOUR * (size - barIndex - 1));
				label = String.format("%tR %s = %s %s", labelCalendar, getPollutantStr(), valueStr, getPollutantUnit());
			}
			else
			{
				labelCalendar.clear();
				labelCalendar.setTime(dayFormat.parse(data.endTime));
				labelCalendar.setTimeInMillis(labelCalendar.getTimeInMillis() - DAY * (size - barIndex - 1));
				label = String.format("%tm月%td日%s = %s", labelCalendar, labelCalendar, getPollutantStr(), valueStr);
			}

			scrollListener.showText(label);
		}
		catch(ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same index rule as notifyHourlyScroll, over the monthly columns, and reports only the year
	 * and month.
	 */
	private void notifyMonthlyScroll(int scrollX)
	{
		final int size = timeKeys.size();
		int barIndex = Math.round((scrollTarget - scrollX - 1) / itemWidth + 1);
		barIndex = size - barIndex;
		if(barIndex >= size)
		{
			barIndex = size - 1;
		}
		else if(barIndex < 0)
		{
			barIndex = 0;
		}

		labelCalendar.clear();
		labelCalendar.setTimeInMillis((Long) timeKeys.get(barIndex));

		String label = String.format("%tY年%tm月", labelCalendar, labelCalendar);
		scrollListener.showText(label);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Until the user drags, each layout scrolls back to the newest data, which also covers
		// setters called before the view had a width.
		if(!scrolled)
		{
			restoreScrollPosition();
		}
	}

	/**
	 * Aligns the end of the content with the view's right edge. If the content is narrower than
	 * the view, the target is negative, which moves the bars right so they still end at the right
	 * edge.
	 */
	private void restoreScrollPosition()
	{
		if(contentWidth > 0)
		{
			int layoutWidth = getWidth();
			// A zero width means no layout yet; onLayout calls this again later.
			if(layoutWidth > 0)
			{
				scrollTarget = Math.round(contentWidth - layoutWidth);
				scrollTo(scrollTarget, 0);
				if(scrollListener != null)
				{
					if(chartMode == 3)
					{
						notifyMonthlyScroll(scrollTarget);
					}
					else
					{
						notifyHourlyScroll(scrollTarget);
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		acquireVelocityTracker();
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		switch(action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				// When all the content fits, returning false declines the rest of the gesture.
				if(getWidth() >= contentWidth)
				{
					return false;
				}

				// A touch stops any fling still running.
				if(!scroller.isFinished())
				{
					scroller.abortAnimation();
				}

				lastTouchX = (int) event.getX();
				break;

			case MotionEvent.ACTION_MOVE:
				int x = (int) event.getX();
				int deltaX = lastTouchX - x;
				// Moves under touchSlop don't update lastTouchX, so small moves add up until one
				// passes the slop.
				if(Math.abs(deltaX) > touchSlop)
				{
					dragging = true;
					lastTouchX = x;
					// A positive delta, from the finger moving left, scrolls toward newer data;
					// clampScroll keeps the result between 0 and the end of the content.
					deltaX = clampScroll(deltaX);
					deltaX = clampScroll(deltaX);
					scrollBy(deltaX, 0);
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if(dragging)
				{
					final int range = getScrollRange();
					if(range > 0)
					{
						dragging = false;
						releaseVelocityTracker();
					}
				}
				break;

			case MotionEvent.ACTION_UP:
				if(dragging)
				{
					final VelocityTracker velocityTracker = this.velocityTracker;
					// Velocity is in pixels per second, capped at the system maximum; speeds under
					// the minimum fling speed become 0.
					velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
					int initVelocityX = (int) velocityTracker.getXVelocity();
					if(Math.abs(initVelocityX) < minFlingVelocity)
					{
						initVelocityX = 0;
					}
					// Negated because a finger moving left gives a negative velocity but should
					// raise scrollX.
					flingScroll(-initVelocityX);
					dragging = false;
					releaseVelocityTracker();
				}
				break;
		}

		// Returning true keeps the move and up events coming.
		return true;
	}

	/**
	 * Trims a drag step so the view does not scroll past either end; e.g. with contentWidth 1000,
	 * width 400 and scrollX 580, a step of 50 becomes 20.
	 */
	private int clampScroll(int deltaX)
	{
		if(deltaX > 0)
		{
			int available = Math.round(contentWidth - getScrollX() - getWidth());
			if(available < deltaX)
			{
				deltaX = available < 0 ? 0 : available;
			}
		}
		else {
			int available = getScrollX();
			if(available == 0)
			{
				deltaX = available;
			}
			else if(Math.abs(deltaX) > available)
			{
				deltaX = 0 - available;
			}
		}

		return deltaX;
	}

	/**
	 * Flings between 0 and the content width minus the padded width; the layout is already
	 * invalidated so computeScroll starts running the animation.
	 */
	private void flingScroll(int initVelocityX)
	{
		final int width = getWidth() - getPaddingRight() - getPaddingLeft();
		final int right = Math.max(0, Math.round(contentWidth - width));
		final int scrollX = getScrollX();
		scroller.fling(scrollX, 0, initVelocityX, 0, 0, right, 0, 0);
		invalidate();
	}

	private void releaseVelocityTracker()
	{
		if(velocityTracker != null)
		{
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	private void acquireVelocityTracker()
	{
		if(velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
	}

	/**
	 * Largest scroll offset in the padded width, or 0 when the content fits.
	 */
	private int getScrollRange()
	{
		final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		return Math.max(0, Math.round(this.contentWidth - contentWidth));
	}

	/**
	 * Takes the unit as well as the size, so it handles sp text sizes too.
	 */
	private float dipToPixels(int unit, float size)
	{
		return TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
	}

	/**
	 * Full height from the font's top to its bottom, used to place labels below chartBottom and to
	 * centre the first axis label.
	 */
	private float measureTextHeight(Paint p)
	{
		Paint.FontMetrics f = p.getFontMetrics();
		return f.bottom - f.top;
	}

	/**
	 * Chooses the y-axis values for the pollutant type and region, using the REGIONNAME tables for
	 * that region; an unknown type returns null, so no axis is drawn.
	 */
	private int[] getYAxisArray ()
	{
		switch(pollutantType)
		{
			case 1:// AQI
				if(TextUtils.equals(region, REGIONNAME))
				{
					return levelTable.aqhiAxis;
				}
				else
				{
					return levelTable.aqiAxis;
				}
			case 2:// PM2.5
				if(TextUtils.equals(region, REGIONNAME))
				{
					return levelTable.hkPm25Axis;
				}
				else if(TextUtils.equals(region, "hongkong"))
				{
					return levelTable.pm25AltAxis;
				}
				else
				{
					return levelTable.pm25Axis;
				}
			case 3:// PM10
				if(TextUtils.equals(region, REGIONNAME))
				{
					return levelTable.hkPm10Axis;
				}
				else
				{
					return levelTable.pm10Axis;
				}
			case 4:// O3
				if(TextUtils.equals(region, REGIONNAME))
				{
					return levelTable.hkO3Axis;
				}
				else
				{
					return levelTable.o3Axis;
				}
			case 5:// SO2
				if(TextUtils.equals(region, REGIONNAME))
				{
					return levelTable.hkSo2Axis;
				}
				else
				{
					return levelTable.so2Axis;
				}
			case 6:// NO2
				if(TextUtils.equals(region, REGIONNAME))
				{
					return levelTable.hkNo2Axis;
				}
				else
				{
					return levelTable.no2Axis;
				}
			case 7:// CO
				if(TextUtils.equals(region, REGIONNAME))
				{
					return levelTable.hkCoAxis;
				}
				else
				{
					return levelTable.coAxis;
				}
		}

		return null;
	}

	public void setScrollListener(ScrollListener listener)
	{
		scrollListener = listener;
	}

	/**
	 * The first type is an index with no unit; every other type uses the unit string from
	 * resources.
	 */
	private String getPollutantUnit()
	{
		String s = "";
		switch(pollutantType)
		{
			case 1:// AQI
				break;

			default:
				s = getResString(R.string.ugm3_text);
				break;
		}
		return s;
	}

	/**
	 * Name used in the listener text: AQHI or AQI for the first type, depending on region, and a
	 * resource string for the others.
	 */
	private String getPollutantStr()
	{
		String s = "";
		switch(pollutantType)
		{
			case 1:// AQI
				if(TextUtils.equals(region, REGIONNAME))
				{
					s = "AQHI";
				}
				else
				{
					s = "AQI";
				}
				break;
			case 2:// PM2.5
				s = getResString(R.string.pm25_text);
				break;

			case 3:// PM10
				s = getResString(R.string.pm10_text);
				break;

			case 4:// O3
				s = getResString(R.string.o3_text);
				break;

			case 5:// SO2
				s = getResString(R.string.so2_text);
				break;

			case 6:// NO2
				s = getResString(R.string.no2_text);
				break;

			case 7:// CO
				s = getResString(R.string.co_text);
				break;
		}
		return s;
	}

	private String getResString(int id)
	{
		return resources.getString(id);
	}

	/**
	 * Receives the label built in notifyHourlyScroll or notifyMonthlyScroll each time the scroll
	 * position changes or is restored.
	 */
	public interface ScrollListener {
		void showText(String text);
	}
}
