/*
 * Horizontally scrolling bar chart of pollutant readings, drawn in groups with a fixed Y-axis
 * scale on the visible left edge. Measurement derives the plot bottom and the grid step. Drawing
 * lays bars left to right through the grouped values and outlines the one selected by the scroll
 * position. Touch input drags the content, and the scroller flings it, both clamped to the content
 * width. Each scroll change maps the scroll position to an index into the parallel values and
 * timestamps lists and sends a formatted tooltip string to the registered listener. On first
 * layout the view scrolls to the right end.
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
import com.galrilor.airindex.base.PollutantStandard;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class DeviceChartView extends View {

    /**
     * Pixel spacing, used between bars, as the width of group separators and as the top offset of
     * the Y labels.
     */
    private static final int gap = 2;
    /**
     * Horizontal offset of a group label from its separator.
     */
    private int labelInset = 10;

    private Calendar calendar;
    private Paint fillPaint, strokePaint;
    private TextPaint textPaint;
    private Resources resources;

    /**
     * Keys are group label strings and values are lists of Integer readings; insertion order fixes
     * the left-to-right drawing order.
     */
    private LinkedHashMap groupedValues = new LinkedHashMap();
    /**
     * Parallel to timestamps: showTooltipAt reads the same index from both.
     */
    private ArrayList values = new ArrayList();
    /**
     * Times in seconds; they are multiplied by 1000 before being put into the Calendar.
     */
    private ArrayList timestamps = new ArrayList();
    private int pollutantType;
    /**
     * Threshold values for the Y axis; drawYAxis needs at least two of them to draw anything.
     */
    private int[] yAxisLabels;
    private PollutantStandard palette;

    /**
     * Y coordinate of the bar baseline: the view height minus the label strip height.
     */
    private int plotBottom;
    /**
     * Baseline for group label text, one text height below plotBottom; recomputed at each
     * drawBars.
     */
    private float textBaseline;
    /**
     * X where the current group starts, which is also where its separator and label are drawn.
     */
    private float groupOffset;
    /**
     * Pixel distance between Y-axis labels, one sixth of the plot height above the gap.
     */
    private int gridStep;

    private float barWidth;
    private int labelHeight;
    private float totalWidth;
    private float itemWidth;

    /**
     * Becomes true on the first scroll change, after which layout no longer jumps to the right
     * end.
     */
    private boolean hasScrolled;
    private int viewHeight;
    private ScrollListener scrollListener;
    /**
     * Scroll X of the right-end position, used as the reference when mapping scroll positions to
     * bar indices.
     */
    private int scrollTarget;

    private VelocityTracker velocityTracker;
    private Scroller scroller;
    private boolean dragging;
    private int lastTouchX;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    public DeviceChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public DeviceChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(Context context) {
        // The scroller drives fling animation, and the ViewConfiguration values set the drag
        // threshold and fling speed limits for this display density.
        scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();

        calendar = Calendar.getInstance();
        resources = getResources();

        // The label strip is 20dp tall and bars are 10dp wide, converted to pixels for the current
        // display.
        labelHeight = Math.round(toPixels(TypedValue.COMPLEX_UNIT_DIP, 20f));
        barWidth = toPixels(TypedValue.COMPLEX_UNIT_DIP, 10f);

        palette = PollutantStandard.getInstance();

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(2f);
    }

    /**
     * Draws threshold numbers from the second-to-last down to the first, starting near the top and
     * stepping down by gridStep. The x position is getScrollX(), so the labels stay on the visible
     * left edge while the bars scroll under them.
     */
    private void drawYAxis(Canvas canvas) {
        if (yAxisLabels != null) {
            final int len = yAxisLabels.length;
            if (len > 1) {
                textPaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 10f));
                final int left = getScrollX();
                // The first label's baseline is half a text height plus the gap below the top, so
                // the text is not clipped at the top edge.
                int y = Math.round(textHeight(textPaint) / 2f) + gap;
                // the last label is not drawn
                for (int i = len - 2; i >= 0; i--) {
                    canvas.drawText(String.valueOf(yAxisLabels[i]), left, y, textPaint);
                    y += gridStep;
                }
            }
        }
    }

    /**
     * The palette converts a reading into a bar height scaled to gridStep, and the height is
     * measured up from plotBottom.
     */
    private float valueToY(int value) {
        return plotBottom - palette.getBarHeight(pollutantType, value, gridStep);
    }

    /**
     * Bars are laid out from x = 0 with barWidth plus gap per bar, continuing across groups. Each
     * group first gets its separator and label at groupOffset, which is the x reached after the
     * previous group. i counts bars from 1 across all groups, so it can be compared with the
     * 1-based index derived from the scroll position.
     */
    private void drawBars(Canvas canvas) {
        final int left = getScrollX();
        float x = 0f;
        int item;
        float top;
        float right;
        textPaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 12f));
        textBaseline = textHeight(textPaint) + plotBottom;
        groupOffset = 0f;
        final int size = values.size();
        int i = 1;// for get value range
        String key;
        ArrayList sublist;
        for (Object next : groupedValues.entrySet()) {
            key = (String) ((Map.Entry) next).getKey();
            drawGroupLabel(canvas, key);
            // draw values
            sublist = (ArrayList) ((Map.Entry) next).getValue();
            for (Object value : sublist) {
                item = (Integer) value;
                top = valueToY(item);
                right = barWidth + x;
                // draw bar
                fillPaint.setColor(colorFor(item));
                // Maps the current scroll against scrollTarget to the 1-based position of the bar
                // under the selection. At the right end (left == scrollTarget) the rounded term is
                // 0, giving index == size, which is the last bar.
                int index = size - Math.round((scrollTarget - left - 1) / itemWidth);
                canvas.drawRect(x, top, right, plotBottom, fillPaint);
                // Only the selected bar gets the white outline on top of its fill.
                if (index == i) {
                    // draw stroke
                    canvas.drawRect(x, top, right, plotBottom, strokePaint);
                }
                x = right + gap;
                i++;
            }
            // The next group's separator starts right after this group's last bar and its gap.
            groupOffset = x;
        }
    }

    /**
     * Draws a gap-wide white strip from plotBottom to the bottom of the view as a group separator,
     * then the group text beside it. The variable named bottom is used as the right edge of that
     * strip.
     */
    private void drawGroupLabel(Canvas canvas, String text) {
        float bottom = groupOffset + gap;
        canvas.drawRect(groupOffset, plotBottom, bottom, viewHeight, textPaint);
        canvas.drawText(text, groupOffset + labelInset, textBaseline, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bars are drawn before the Y axis so the axis labels paint over any bar that scrolls
        // beneath them.
        drawBars(canvas);
        drawYAxis(canvas);

        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Layout geometry depends only on the measured height. For example, a height of 400 with a
        // 98px label strip gives plotBottom 302 and gridStep (302 - 2) / 6 = 50.
        viewHeight = getMeasuredHeight();
        plotBottom = viewHeight - labelHeight;

        computeGridStep();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // This is also set by the scrollTo in restoreScrollPosition whenever that call moves the
        // view, so the automatic jump happens once.
        hasScrolled = true;
        if (scrollListener != null) {
            showTooltipAt(l);
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Converts a scroll X into an index counted from the start of values. The index is clamped to
     * [0, size - 1] and formatted as a 24-hour "HH:MM name = value unit" string for the listener.
     * Readings of zero or below show as "N/A".
     */
    private void showTooltipAt(int scrollX) {
        final int size = values.size();
        int index = size - Math.round((scrollTarget - scrollX - 1) / itemWidth + 1);
        if (index >= size) {
            index = size - 1;
        } else if (index < 0) {
            index = 0;
        }
        final Integer value = (Integer) values.get(index);
        final Long time = (Long) timestamps.get(index);
        String label;
        if (value <= 0) {
            label = "N/A";
        } else {
            label = value.toString();
        }
        calendar.clear();
        // Calendar.clear() first drops any fields from the previous call before the epoch time is
        // set.
        calendar.setTimeInMillis(time * 1000L);
        final String info = String.format("%tR %s = %s %s", calendar, getPollutantStr(), label, getPollutantUnit());
        scrollListener.onTooltip(info);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Keeps the chart pinned to its right end across layouts until the user or a fling has
        // scrolled it.
        if (!hasScrolled) {
            restoreScrollPosition();
        }
    }

    /**
     * Scrolls so the content's right end meets the view's right edge. For example, a totalWidth of
     * 1000 in a 600px view gives scrollTarget 400. Nothing happens until both the content width
     * and the view width are positive.
     */
    private void restoreScrollPosition() {
        if (totalWidth > 0f) {
            final int width = getWidth();
            if (width > 0) {
                scrollTarget = Math.round(totalWidth - width);
                scrollTo(scrollTarget, 0);
                if (scrollListener != null) {
                    showTooltipAt(scrollTarget);
                }
            }
        }
    }

    private void computeGridStep() {
        gridStep = (plotBottom - gap) / 6;
    }

    /**
     * Every event is fed to the velocity tracker so that a fling speed is available on ACTION_UP.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        obtainVelocityTracker();
        velocityTracker.addMovement(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (getWidth() >= totalWidth) {
                    // Returning false on down means the rest of this gesture is not delivered to
                    // this view.
                    return false;// whole content is visible, ignore event
                }
                // Remember where the motion event started
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastTouchX = (int) event.getX();
                break;

            case MotionEvent.ACTION_MOVE:
                final int x = (int) event.getX();
                int dx = lastTouchX - x;
                // Movement under the touch slop is ignored, and lastTouchX is not updated, so
                // small moves add up until they pass the threshold.
                if (Math.abs(dx) > touchSlop) {
                    // Once a horizontal drag starts, the parent is told not to intercept, so an
                    // enclosing scroll container cannot take over the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    dragging = true;
                    lastTouchX = x;
                    // clamping
                    dx = clampScroll(dx);
                    dx = clampScroll(dx);
                    scrollBy(dx, 0);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Compute the finger's velocity in pixel per second.
                    final VelocityTracker vt = velocityTracker;
                    // Velocity is measured in pixels per second and capped at the system maximum;
                    // speeds below the minimum are zeroed so a slow release does not fling.
                    vt.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velX = (int) vt.getXVelocity();
                    if (Math.abs(velX) < minFlingVelocity) {
                        velX = 0;
                    }
                    // The velocity is negated because moving the finger leftward must increase the
                    // scroll X.
                    fling(-velX);
                    dragging = false;
                    releaseVelocityTracker();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Tracking state is only reset here when dragging is set and there is room to
                // scroll.
                if (dragging && (getScrollRange() > 0)) {
                    dragging = false;
                    releaseVelocityTracker();
                }
                break;
        }

        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /**
     * Limits a drag step to the available content. A positive dx is cut to the distance left
     * before the right end: with totalWidth 1000, scroll 350 and width 600, dx 80 becomes 50. A
     * negative dx is cut to -scrollX so scrolling never passes 0.
     */
    private int clampScroll(int dx) {
        if (dx > 0) {
            final int distance = Math.round(totalWidth - getScrollX() - getWidth());
            if (distance < dx) {
                dx = distance < 0 ? 0 : distance;
            }
        } else {
            final int scrollX = getScrollX();
            if (scrollX == 0) {
                dx = scrollX;
            } else {
                if (Math.abs(dx) > scrollX) {
                    dx = -scrollX;
                }
            }
        }
        return dx;
    }

    private void fling(int velocityX) {
        // flip
        final int width = getWidth() - getPaddingRight() - getPaddingLeft();
        // The fling is bounded to [0, content width minus inner width]; max keeps the upper bound
        // non-negative when the content is narrower than the view.
        final int right = Math.round(totalWidth - width);

        scroller.fling(getScrollX(), 0, velocityX, 0,
                0, Math.max(0, right), 0, 0);
        invalidate();
    }

    private void releaseVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * A tracker is obtained lazily on the first event and recycled at the end of a drag.
     */
    private void obtainVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Width of content that lies outside the padded view area, never negative.
     */
    private int getScrollRange() {
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return Math.max(0, Math.round(totalWidth - width));
    }

    private float toPixels(int unit, float v) {
        return TypedValue.applyDimension(unit, v, getResources().getDisplayMetrics());
    }

    public void setScrollListener(ScrollListener l) {
        this.scrollListener = l;
    }

    /**
     * Receives the tooltip text for the bar selected by each scroll change.
     */
    public interface ScrollListener {
        void onTooltip(String text);
    }

    /**
     * Full line height from the font's bottom and top metrics, used for label spacing and
     * baselines.
     */
    private float textHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        return fm.bottom - fm.top;
    }

    /**
     * AQI has no unit; every other pollutant type uses the µg/m³ string resource.
     */
    private String getPollutantUnit() {
        String unit;
        switch (pollutantType) {
            case 1:// AQI
                unit = "";
                break;
            default:
                unit = getStringRes(R.string.ugm3_text);
                break;
        }
        return unit;
    }

    private int[] getYAxisArray() {// 1-AQI, 2-PM25, 3-PM10, 4-O3, 5-SO2, 6-NO2, 7-CO
        int[] value;
        switch (pollutantType) {
            case 1:
                value = palette.aqiLevels;
                break;
            case 2:
                value = palette.pm25Levels;
                break;
            case 3:
                value = palette.pm10Levels;
                break;
            case 4:
                value = palette.o3Levels;
                break;
            case 5:
                value = palette.so2Levels;
                break;
            case 6:
                value = palette.no2Levels;
                break;
            case 7:
                value = palette.coLevels;
                break;
            default:
                value = null;
                break;
        }
        return value;
    }

    private String getPollutantStr() {
        String name;
        switch (pollutantType) {
            case 1:
                name = "AQI";
                break;
            case 2:
                name = getStringRes(R.string.pm25);
                break;
            case 3:
                name = getStringRes(R.string.pm10);
                break;
            case 4:
                name = getStringRes(R.string.o3_text);
                break;
            case 5:
                name = getStringRes(R.string.so2_text);
                break;
            case 6:
                name = getStringRes(R.string.no2_text);
                break;
            case 7:
                name = getStringRes(R.string.co_text);
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    /**
     * A palette result of 0 is drawn as transparent.
     */
    private int colorFor(int value) {
        int c = palette.getColor(value, "gov", pollutantType);
        return c == 0 ? Color.TRANSPARENT : c;
    }

    private String getStringRes(int resId) {
        return resources.getString(resId);
    }

}
