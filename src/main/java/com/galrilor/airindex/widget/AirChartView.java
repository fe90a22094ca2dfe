/*
 * Draws a horizontally scrollable bar chart of LevelDescription values. Hour, day, week and month
 * series are drawn as single bars, and grouped data as stacked colour segments per key, with time
 * ticks along the top and axis labels on the left. A data setter fixes column widths and content
 * width, then layoutBounds pins the viewport to the newest column. Drags and flings move viewport,
 * and clampScroll turns its position into lastIndex, the rightmost visible column, and
 * scrollIndexOffset, which walks a cursor column across the screen. onDraw paints columns right to
 * left from lastIndex, and each scroll step reports the cursor column's text to
 * OnChartSelectListener.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import androidx.collection.ArrayMap;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.ViewCompat;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.LevelDescription;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.util2.ViewUtils;

/**
 * chartType picks the live data set and drawing routine: items serve types 1, 2, 3 and 5, and
 * groupedData serves type 4.
 */
public class AirChartView extends View implements NestedScrollingChild {

    private TextPaint textPaint;
    private Paint barPaint; //画空气小柱线
    private Paint linePaint; //画光标标线
    private Rect textBounds = new Rect();

    private int textColor;  //基线和字线颜色
    private int lineWidth; //小柱边缝隙,光标线宽度
    private int barWidth; //小柱宽度
    private int labelHeightDp; //时间标签高
    private int topY; //小柱表高离view上端距离
    private int bottomY; //时间标签分隔线高
    private int labelTextSize;
    private int smallTextSize;//左侧列标签文字大小
    /**
     * Floor for leftInset, 50dp in pixels; updateLeftInset adds half the series name width to it.
     */
    private int minLeftInset;
    /**
     * Margin kept beside the content at both ends of the scroll range; maxScrollX adds it and
     * minScrollX subtracts it.
     */
    private int leftInset;
    /**
     * Baseline y for the top labels: the full font height (bottom minus top) of textPaint at
     * labelTextSize, measured once in the constructor.
     */
    private float textBaseline;
    private final int minColumnWidth;
    private final int defaultColumnWidth;
    private int viewWidth = 480; //控件显示宽度
    private int viewHeight; //控件显示高度

    private boolean showBaseline = true;
    /**
     * Read from the chartStartOffset attribute and added to every x handed to the listener.
     */
    private float startOffset;
    /**
     * Width of the vertical tick drawn before each time label; it stays 1dp even after setWeekData
     * changes lineWidth.
     */
    private int separatorWidth;
    /**
     * Gap in pixels between a tick and its label text.
     */
    private int labelPadding = 10;

    private OnChartSelectListener scrollListener;
    private String noDataText;
    private GregorianCalendar calendar; //解析时间

    private ArrayList<LevelDescription> items; //小柱数据项
    private ArrayMap<String,ArrayList<LevelDescription>> groupedData;
    private ArrayList<String> labels; //左侧列标签
    private int chartType = 2;    //图表类型: 1小时, 2天, 3月, 4分组, 5周
    private String seriesName; //小柱数据名称

    private int columnStride; //小柱barWidth加对应lineWidth的总stride
    /**
     * x reported with each selection: drawCursor sets it to the cursor's left edge plus
     * startOffset, and layoutBounds resets it.
     */
    private float textX;
    private int plotHeight; //小柱数据区高（不含文字标题区）
    private RectF cursorRect = new RectF(); //当前绘制的小柱矩形
    private RectF contentRect = new RectF(); //全部小柱内容区域
    private RectF viewport = new RectF(); //视窗
    private float scrollOffset = 0; //视窗最右小柱右缘的绘制位置
    private float maxScrollX; //views向右滑最大值
    private float minScrollX; //views向左滑最小值
    private float overscrollRatio; //总views宽与其overscroll开销比
    private int lastIndex = 0; //视窗最右的小柱索引
    private int scrollIndexOffset = 0; //光标相对lastIndex的偏移
    private int visibleCount = 0; //能显示的bar数量

    private OverScroller scroller;
    private GestureDetectorCompat gestureDetector;
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onDown(MotionEvent e) {
            // Stops a running fling so a touch freezes the chart; returning true makes the view
            // receive the rest of the gesture.
            scroller.forceFinished(true);
            ViewCompat.postInvalidateOnAnimation(AirChartView.this);
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if(items == null && groupedData == null) return false;
            // The scroller runs on viewport.left; computeScroll adds viewWidth to get
            // viewport.right back.
            int scrollX = (int) viewport.left;
            // -leftInset equals minScrollX - viewWidth, the same left limit onScroll enforces
            // through viewport.right.
            int minX = -leftInset;
            int maxX = Math.max(viewWidth, Math.round(contentRect.right - viewWidth)) + leftInset;
            // velocityX is negated because a rightward finger fling moves the viewport toward
            // older, lower-x columns.
            scroller.fling(scrollX, 0, (int) -velocityX, 0, minX, maxX,  0,  0);
            ViewCompat.postInvalidateOnAnimation(AirChartView.this);
            return true;
        }
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if(items == null && groupedData == null) return false;
            // distanceX is positive when the finger moves left, which shifts the viewport toward
            // newer columns on the right.
            float newRight = viewport.right + distanceX;
            if(newRight > maxScrollX){newRight = maxScrollX;}//超出边界归边界值
            else if(newRight < minScrollX){newRight = minScrollX;}//超出边界归边界值
            viewport.right = newRight;
            viewport.left = (newRight - viewWidth);
            // Recomputes lastIndex and the cursor offset before the listener is told which column
            // is selected.
            clampScroll();
            ViewCompat.postInvalidateOnAnimation(AirChartView.this);//刷新视图
            // textX still holds the x from the last drawn frame, because the redraw above is only
            // posted.
            notifySelection(lastIndex - scrollIndexOffset);
            return true;
        }
    };

    /**
     * Returns 0 for null or empty text instead of measuring it.
     */
    private float measureText(Paint paint, String label){
        if(TextUtils.isEmpty(label)){
            return 0f;
        }
        return paint.measureText(label);
    }
    /**
     * Full line height from the font metrics, including ascent and descent room.
     */
    private float textHeight(Paint paint){
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.bottom - metrics.top;
    }

    /**
     * Builds the text for the column at index and sends it with textX; nothing happens without a
     * listener. A value shows valueStr if set, else noDataText when value is -1000, else the
     * number.
     */
    private void notifySelection(int index) {
        if(scrollListener == null){
            return;
        }
        String label = null;
        if(4 == chartType){
            // Grouped mode reports the map key at index as the label.
            label = groupedData.keyAt(index);
            scrollListener.onValueSelected(label, textX);
        }else{
            // index is lastIndex or lastIndex minus scrollIndexOffset, which clampScroll keeps
            // between 0 and lastIndex.
            if(items != null && items.size() > lastIndex){
                LevelDescription info = items.get(index);
                // A null entry sends nothing.
                if(info == null){return;}
                if(1 == chartType) {
                    calendar.setTime(info.time);
                    // %tT prints hours, minutes and seconds, for example 14:05:00.
                    label = String.format("%tT %s = %s", calendar, seriesName, (info.valueStr != null ? info.valueStr : (info.value == -1000 ? noDataText : info.value)));
                }else if(2 == chartType || 5 == chartType) {
                    calendar.setTime(info.time);
                    // Day and week columns report only the hour, for example 14:00.
                    label = String.format("%tH:00 %s = %s", calendar, seriesName, (info.valueStr != null ? info.valueStr : (info.value == -1000 ? noDataText : info.value)));
                }else{
                    // Month columns report the abbreviated month and day without the year.
                    label = String.format("%s %s = %s", DateUtils.formatDateTime(getContext(), info.time.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR),
                                        seriesName, (info.valueStr != null ? info.valueStr : (info.value == -1000 ? noDataText : info.value)));
                }
                scrollListener.onValueSelected(label, textX);
            }

        }
    }

    /**
     * Shared setup for hour, day and month series; null or empty data is ignored and the previous
     * chart stays. Columns use the 5dp default width plus lineWidth, the content spans at least
     * one view width, and the view scrolls to and selects the newest item.
     */
    private void setData(int type, ArrayList<LevelDescription> data, ArrayList<String> labels, String yText) {
        if(ViewUtils.isEmpty(data)) {return;}
        items = data;
        this.labels = labels;
        chartType = type;
        seriesName = yText;

        lastIndex = items.size() - 1;
        barWidth = defaultColumnWidth;
        columnStride = barWidth + lineWidth;
        // Ceiling of viewWidth / columnStride: with width 480 and stride 6, 479 / 6 + 1 gives 80
        // columns.
        visibleCount = (viewWidth - 1) / columnStride + 1;
        // Content is never narrower than the view, so a short series still fills the scroll range.
        contentRect.right = Math.max(items.size() * columnStride, viewWidth);
        updateLeftInset(yText);
        layoutBounds();
        barPaint.setStrokeWidth(barWidth);
        ViewCompat.postInvalidateOnAnimation(this);
        // Reports the newest column as the first selection.
        notifySelection(lastIndex);
    }

    /**
     * Lays out week data so that 24 columns fill one view width, with each column split 80/20
     * between bar and gap.
     */
    public void setWeekData(ArrayList<LevelDescription> infos, ArrayList<String> labels, String yText) {
        if(ViewUtils.isEmpty(infos)) {return;}
        items = infos;
        this.labels = labels;
        chartType = 5;
        seriesName = yText;

        lastIndex = items.size() - 1;
        // Integer division: with viewWidth 480 the stride is 20, giving lineWidth 4 and barWidth
        // 16.
        columnStride = viewWidth / 24; //一屏显示24小时
        // This overwrites the shared lineWidth, which setData and setGroupedData read later for
        // their strides.
        lineWidth = Math.round(columnStride * 0.2f);
        barWidth = columnStride - lineWidth;
        visibleCount = (viewWidth - 1) / columnStride + 1;
        contentRect.right = Math.max(items.size() * columnStride, viewWidth);

        updateLeftInset(yText);
        layoutBounds();
        barPaint.setStrokeWidth(barWidth);
        ViewCompat.postInvalidateOnAnimation(this);
        notifySelection(lastIndex);
    }

    /**
     * Month series use chart type 3, with month-and-year ticks along the top.
     */
    public void setMonthData(ArrayList<LevelDescription> data, ArrayList<String> labels, String yText) {
        setData(3, data, labels, yText);
    }
    /**
     * Day series use type 2, with a tick at each change of day.
     */
    public void setDayData(ArrayList<LevelDescription> data, ArrayList<String> labels, String yText) {
        setData(2, data, labels, yText);
    }
    /**
     * Hour series use type 1, with a tick at each whole and half hour.
     */
    public void setHourData(ArrayList<LevelDescription> data, ArrayList<String> labels, String yText) {
        setData(1, data, labels, yText);
    }

    /**
     * Sets leftInset to minLeftInset plus half the width of yText at smallTextSize; layoutBounds
     * may raise it further. The text size is changed here, so the drawing routines set it again
     * before use.
     */
    private void updateLeftInset(String yText){
        textPaint.setTextSize(smallTextSize);
        int textWidth = (int) (measureText(textPaint, yText) / 2);
        leftInset = minLeftInset + textWidth;
    }

    /**
     * Grouped mode draws one column per map key, each as equal-height coloured segments; columns
     * use the 12dp minimum width.
     */
    public void setGroupedData(ArrayMap<String, ArrayList<LevelDescription>> data, ArrayList<String> yTitles, String yText) {
        if(ViewUtils.isEmptyMap(data)){return;}
        groupedData = data;
        labels = yTitles;
        seriesName = yText;
        chartType = 4;

        // lastIndex now counts map entries; while chartType is 4, clampScroll and notifySelection
        // read groupedData instead of items.
        lastIndex = groupedData.size() - 1;
        barWidth = minColumnWidth; //确定小柱宽度
        columnStride = barWidth + lineWidth;
        visibleCount = (viewWidth - 1) / columnStride + 1;
        contentRect.right = Math.max(groupedData.size() * columnStride, viewWidth);

        updateLeftInset(yText);
        layoutBounds();
        barPaint.setStrokeWidth(barWidth);
        ViewCompat.postInvalidateOnAnimation(this);
        notifySelection(lastIndex);
    }

    // The smallest width of a column
    private final static int MIN_COLUMN_WIDTH = 12;
    private final static int TEXT_SIZE = 12;

    /**
     * Delegates with defStyle 0.
     */
    public AirChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the text colour (white by default), the baseline switch and the start offset from the
     * AirChartView style, then converts the fixed dp and sp sizes to pixels once.
     */
    public AirChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Apply attributes
        final Resources.Theme theme = context.getTheme();
        TypedArray a = theme
                .obtainStyledAttributes(attrs, R.styleable.AirChartView, 0, 0);
        textColor = a.getColor(R.styleable.AirChartView_android_textColor, Color.WHITE);
        showBaseline = a.getBoolean(R.styleable.AirChartView_showBaseline, false);
        startOffset = a.getDimension(R.styleable.AirChartView_chartStartOffset, 0f);
        // The TypedArray must be recycled after reading.
        a.recycle();

        minColumnWidth = dpToPx(TypedValue.COMPLEX_UNIT_DIP, MIN_COLUMN_WIDTH);
        defaultColumnWidth = dpToPx(TypedValue.COMPLEX_UNIT_DIP, 5);
        barWidth = defaultColumnWidth;
        lineWidth = separatorWidth = dpToPx(TypedValue.COMPLEX_UNIT_DIP, 1);
        columnStride = barWidth + lineWidth;
        labelHeightDp = dpToPx(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE + 8);
        // Bars start 1.5 label heights below the top, leaving room above for the time ticks, which
        // end at bottomY.
        topY = Math.round(labelHeightDp * 1.5f);
        bottomY = labelHeightDp;
        // Text sizes use sp so they follow the user's font scale.
        labelTextSize = dpToPx(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        smallTextSize = dpToPx(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE - 2);
        minLeftInset = dpToPx(TypedValue.COMPLEX_UNIT_DIP, 50);
        leftInset = minLeftInset;

        // 文字、基线
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(labelTextSize);
        // 小柱线
        barPaint = new Paint();
        barPaint.setAntiAlias(true);
        // 光标画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(textColor);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.STROKE);
        // 滑动
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // 文字格式化
        calendar = new GregorianCalendar();
        // Measured at labelTextSize, the size set just above.
        textBaseline = textHeight(textPaint);

        noDataText = context.getString(R.string.Common_NoData);
    }

    /**
     * Pins the viewport to the newest column and resets the cursor to it; every setter and
     * onSizeChanged call it after sizes or content change.
     */
    private void layoutBounds(){
        if(seriesName != null) {
            textPaint.setTextSize(labelTextSize);
            // leftInset grows to half the series name width at the larger label size if that is
            // wider.
            leftInset = Math.max(leftInset, Math.round((measureText(textPaint, seriesName) / 2)));
        }
        scrollIndexOffset = 0;
        maxScrollX = contentRect.right + leftInset;
        minScrollX = viewWidth - leftInset;
        viewport.right = maxScrollX;
        viewport.left = maxScrollX - viewWidth;
        // Scroll distance per pixel of cursor travel: scrolling the whole range moves the cursor's
        // target x from minScrollX down to leftInset. With content 600, leftInset 50 and width 480
        // this is (600 + 100 - 480) / (480 - 100), about 0.58.
        overscrollRatio = (contentRect.width() + 2 * leftInset - viewWidth) / (viewWidth - 2 * leftInset);
        // The first reported x is half a column left of the right margin.
        textX = minScrollX - (columnStride / 2f) + startOffset;
        updateOffset(lastIndex);
    }

    /**
     * View-space x of the right edge of column index: its content x, (index + 1) * stride, minus
     * viewport.left. With stride 6, index 99, viewport.right 650 and width 480 the result is 430.
     */
    private void updateOffset(int index) {
        this.scrollOffset = (index + 1) * columnStride - viewport.right + viewWidth;
    }

    /**
     * Derives lastIndex from viewport.right and clamps it to the data, then picks the cursor
     * column. The cursor's target x, overLeft, slides from minScrollX at the right end to
     * leftInset at the left end; scrollIndexOffset counts the columns between the rightmost
     * column's edge and that x, kept within 0..lastIndex.
     */
    private void clampScroll(){
        int total = 0;
        if(4 == chartType){total = groupedData.size();}else{total = items.size();}
        lastIndex = (int) Math.floor(viewport.right / columnStride);
        if (lastIndex >= total) {
            lastIndex = total - 1;
        }else if (lastIndex < 0) {
            lastIndex = 0;
        }
        updateOffset(lastIndex);
        float overscrollX = (maxScrollX - viewport.right) / overscrollRatio;
        float overLeft = minScrollX - overscrollX;
        // At the left limit with the numbers above, viewport.right is 430: lastIndex is 71,
        // scrollOffset 482 and overLeft 50, so diff is 72, clamped to 71, and column 0 is
        // selected.
        int diff = (int) ((scrollOffset - overLeft) / columnStride);
        scrollIndexOffset = diff;
        if(diff > lastIndex){
            scrollIndexOffset = lastIndex;
        }else if(diff < 0){
            scrollIndexOffset = 0;
        }
    }

    @Override
    public void computeScroll() {
        // Advances an active fling; viewWidth is added to the scroller's x and the result is
        // clamped to the onScroll limits.
        if (scroller.computeScrollOffset()) {
            float newRight = maxScrollX;
            int currX = scroller.getCurrX();
            // Positions at or beyond maxScrollX are held at maxScrollX.
            if(currX + viewWidth < maxScrollX) {
                newRight = currX + viewWidth;
                if(newRight < minScrollX){newRight = minScrollX;}//超出边界归边界值
            }
            viewport.left = newRight - viewWidth;
            viewport.right = newRight;
            clampScroll();
            ViewCompat.postInvalidateOnAnimation(this);//刷新视图
            notifySelection(lastIndex - scrollIndexOffset);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(showBaseline){
            canvas.drawRect(0, 0, viewWidth, 1, textPaint);
        }
        if(4 == chartType){
            if(groupedData == null){return;}
            drawGroupedBars(canvas);
        }else if(3 == chartType){
            if (items == null) {return;}
            drawMonthLabels(canvas);
            drawAxisLabels(canvas);
        }else if(2 == chartType){
            if (items == null) {return;}
            drawDayLabels(canvas);
            drawAxisLabels(canvas);
        }else if(1 == chartType){
            if (items == null) {return;}
            drawHourLabels(canvas);
            drawAxisLabels(canvas);
        }else if(5 == chartType){
            if (items == null) {return;}
            drawWeekLabels(canvas);
            drawAxisLabels(canvas);
        }
    }

    /**
     * Draws columns leftwards from lastIndex down to lastIndex - visibleCount, which covers
     * visibleCount + 1 columns.
     */
    private void drawGroupedBars(Canvas canvas){
        int firstIndex = lastIndex - visibleCount;
        if(firstIndex < 0){firstIndex = 0;}
        // The first column's left edge sits one stride left of scrollOffset, the right edge of
        // column lastIndex.
        cursorRect.left = scrollOffset - columnStride;
        cursorRect.top = topY;
        textPaint.setTextSize(labelTextSize);

        float segmentHeight;//每一分段的高
        int yaClr;//分段颜色
        int lastYear = -1;
        int year;
        ArrayList<ArrayList<LevelDescription>> listValues = new ArrayList<>(groupedData.values());
        for (int i = lastIndex; i >= firstIndex; i--){
            ArrayList<LevelDescription> item = listValues.get(i);
            cursorRect.right = cursorRect.left + barWidth;
            if(!ViewUtils.isEmpty(item)){
                // Segments split plotHeight equally and stack downward from topY: 4 entries with
                // plotHeight 400 give four 100px segments.
                segmentHeight = plotHeight / (float) item.size();
                for (LevelDescription subItem : item){
                    yaClr = 0;
                    if(subItem != null && subItem.color != 0){
                        yaClr = subItem.color;
                    }
                    // A null entry or colour 0 keeps the previous paint colour for that segment.
                    if(yaClr != 0){
                        barPaint.setColor(yaClr);
                    }
                    cursorRect.bottom = cursorRect.top + segmentHeight;
                    canvas.drawRect(cursorRect, barPaint);
                    cursorRect.top = cursorRect.bottom;
                }
                // Restored so the cursor outline and the next column start at topY.
                cursorRect.top = topY;

                if(i == lastIndex - scrollIndexOffset){
                    drawCursor(canvas, cursorRect);
                }
                //年份变化时画上一年的标签
                if(item.get(0) != null){
                calendar.setTime(item.get(0).time);
                year = calendar.get(Calendar.YEAR);
                if(-1 != lastYear && lastYear != year){
                    // cursorRect.left + columnStride is the left edge of the column drawn before
                    // this one.
                    float left = cursorRect.left + columnStride;
                    canvas.drawRect(left, 0, left + separatorWidth, bottomY, textPaint);
                    canvas.drawText(String.format("%s", lastYear), left + labelPadding, textBaseline, textPaint);
                }
                lastYear = year;
                }
            }
            cursorRect.left -= columnStride;
        }
    }

    /**
     * The bar grows up from the bottom edge: with plotHeight 400 and ratio 0.25 it spans the 100px
     * above viewHeight. cursorRect keeps that bar afterwards for drawCursor.
     */
    private void drawBar(Canvas canvas, LevelDescription info){
        // 小柱
        barPaint.setColor(info.color);
        cursorRect.right = cursorRect.left + barWidth;
        cursorRect.bottom = viewHeight;
        cursorRect.top = viewHeight - plotHeight * info.ratio;
        canvas.drawRect(cursorRect, barPaint);
    }

    /**
     * Outlines the selected column with linePaint and stores its left edge plus startOffset in
     * textX for the next selection report.
     */
    private void drawCursor(Canvas canvas, RectF cursorRect){
        // 线光标
        if(viewHeight - cursorRect.top < lineWidth){
            cursorRect.top = viewHeight;
        }
        canvas.drawRect(cursorRect.left, cursorRect.top - 1, cursorRect.right, viewHeight, linePaint);
        textX = cursorRect.left + startOffset;
    }

    /**
     * Draws the left-axis labels: the first at the bottom, the last near topY and the rest evenly
     * spaced between them; at least two labels are needed.
     */
    private void drawAxisLabels(Canvas canvas){
        if(labels == null) return;
        int size = labels.size();
        int last = size - 1;
        if(last < 1){return;}
        String dateTop = labels.get(0);
        textPaint.setTextSize(smallTextSize);
        // Bounds are measured from the first label only and are used to place all of them.
        textPaint.getTextBounds(dateTop, 0, dateTop.length(), textBounds);
        // x is the View's own scrollX; this class scrolls through viewport, not through the View
        // scroll.
        canvas.drawText(dateTop, getScrollX(), viewHeight - textBounds.bottom, textPaint);
        canvas.drawText(labels.get(last), getScrollX(), topY + textBounds.height() / 2, textPaint);
        if(last < 2){ return;}
        // plotHeight / last is integer division done before widening: plotHeight 400 with 4 labels
        // gives 133.
        float stride = plotHeight / last;
        float baseAxis = viewHeight - stride;
        float baseText = 0f;
        for (int i = 1; i < last; i ++){
            baseText = baseAxis - textBounds.exactCenterY();//文字垂直居中于刻度
            canvas.drawText(labels.get(i), getScrollX(), baseText, textPaint);
            baseAxis -= stride;
        }
    }

    /**
     * Day ticks: walking leftwards, a tick is drawn where the day of month differs from the column
     * on the right, labelled with that column's date. The variable month holds DAY_OF_MONTH.
     */
    private void drawDayLabels(Canvas canvas){
        int firstIndex = lastIndex - visibleCount;
        if(firstIndex < 0){firstIndex = 0;}
        cursorRect.left = scrollOffset - columnStride;
        textPaint.setTextSize(labelTextSize);

        LevelDescription item;
        int month;
        int lastMonth = -1;
        long lastTime = 0;
        for (int i = lastIndex; i >= firstIndex; i--){
            item = items.get(i);
            // Null items are skipped without moving cursorRect.left.
            if(item == null){continue;}
            drawBar(canvas, item);
            if(i == lastIndex - scrollIndexOffset){
                drawCursor(canvas, cursorRect);
            }
            //日期变化时画上一天的标签
            calendar.setTime(item.time);
            month = calendar.get(Calendar.DAY_OF_MONTH);
            if(-1 != lastMonth && lastMonth != month){
                float left = cursorRect.left + columnStride;
                canvas.drawRect(left, 0, left + separatorWidth, bottomY, textPaint);
                canvas.drawText(DateUtils.formatDateTime(getContext(), lastTime, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR), left + labelPadding, textBaseline, textPaint);
            }
            // lastTime holds the date of the column just drawn, for use when the next column
            // starts a new day.
            lastTime = calendar.getTimeInMillis();
            lastMonth = month;
            cursorRect.left -= columnStride;
        }
    }

    private void drawWeekLabels(Canvas canvas){
        LevelDescription item;
        int firstIndex = lastIndex - visibleCount;
        if(firstIndex < 0){firstIndex = 0;}
        cursorRect.left = scrollOffset - columnStride;
        textPaint.setTextSize(labelTextSize);
        String weekLabel;
        int day;
        int lastDay = -1;
        long lastTime = 0;
        float xLabel = 0;
        for (int i = lastIndex; i >= firstIndex; i--){
            item = items.get(i);
            drawBar(canvas, item);
            if(i == lastIndex - scrollIndexOffset){
                drawCursor(canvas, cursorRect);
            }
            //日期变化时画上一天的标签
            calendar.setTime(item.time);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            weekLabel = null;
            // && binds tighter than ||. Besides day changes, a label is also drawn when index 0 is
            // in view and its hour is before 20. It uses lastTime, the time of the column drawn
            // just before it, or the item's own time when it is the first drawn.
            if(-1 != lastDay && lastDay != day || (firstIndex == 0 && i == 0 && calendar.get(Calendar.HOUR_OF_DAY) < 20)){
                weekLabel = DateUtils.formatDateTime(getContext(), (-1 == lastDay ? calendar.getTimeInMillis() : lastTime), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR);
                // The tick sits at the left edge of the previously drawn column, one stride right
                // of this column.
                xLabel = cursorRect.left + columnStride;
            }
            if(weekLabel != null){
                canvas.drawRect(xLabel, 0, xLabel + separatorWidth, bottomY, textPaint);
                canvas.drawText(weekLabel, xLabel + labelPadding, textBaseline, textPaint);
            }
            lastTime = calendar.getTimeInMillis();
            lastDay = day;
            cursorRect.left -= columnStride;
        }
    }

    /**
     * Month ticks: a tick is drawn where the month changes, labelled with the later month and its
     * year.
     */
    private void drawMonthLabels(Canvas canvas){
        LevelDescription item;
        int firstIndex = lastIndex - visibleCount;
        if(firstIndex < 0){firstIndex = 0;}
        cursorRect.left = scrollOffset - columnStride;
        textPaint.setTextSize(labelTextSize);

        int month;
        int lastMonth = -1;
        long lastTime = 0;
        for (int i = lastIndex; i >= firstIndex; i--){
            item = items.get(i);
            drawBar(canvas, item);
            if(i == lastIndex - scrollIndexOffset){
                drawCursor(canvas, cursorRect);
            }
            //月份变化时画上一个月的标签
            calendar.setTime(item.time);
            // Calendar.MONTH counts from 0, so 1 is added; only equality with the previous column
            // is tested.
            month = calendar.get(Calendar.MONTH) + 1;
            if(-1 != lastMonth && lastMonth != month){
                float left = cursorRect.left + columnStride;
                canvas.drawRect(left, 0, left + separatorWidth, bottomY, textPaint);
                canvas.drawText(DateUtils.formatDateTime(getContext(), lastTime, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR), left + labelPadding, textBaseline, textPaint);
            }
            lastTime = calendar.getTimeInMillis();
            lastMonth = month;
            cursorRect.left -= columnStride;
        }
    }

    /**
     * Hour ticks sit at each column's own left edge, on columns whose minute is 0 or 30.
     */
    private void drawHourLabels(Canvas canvas){
        LevelDescription item;
        int firstIndex = lastIndex - visibleCount;
        if(firstIndex < 0){firstIndex = 0;}
        cursorRect.left = scrollOffset - columnStride;
        textPaint.setTextSize(labelTextSize);

        int minute;
        int lastMinute = -1;
        int hour;
        for (int i = lastIndex; i >= firstIndex; i--){
            item = items.get(i);
            drawBar(canvas, item);
            if(i == lastIndex - scrollIndexOffset){
                drawCursor(canvas, cursorRect);
            }
            //整点和半点画时间标签
            calendar.setTime(item.time);
            minute = calendar.get(Calendar.MINUTE);
            // Adjacent columns with the same minute draw only one tick, the rightmost: 09:00 and
            // 10:00 side by side both have minute 0, so only 10:00 is labelled.
            if(minute != lastMinute && (minute == 0 || minute == 30)){
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                canvas.drawRect(cursorRect.left, 0, cursorRect.left + separatorWidth, bottomY, textPaint);
                canvas.drawText(String.format("%02d:%02d", hour, minute), cursorRect.left + labelPadding, textBaseline, textPaint);
            }
            cursorRect.left -= columnStride;
            lastMinute = minute;
        }
    }

    /**
     * Converts a value in the given unit to pixels, adding 0.5 before truncating so it rounds: 5dp
     * at density 2 becomes 10.
     */
    private int dpToPx(int unit, float value){
        return (int) (TypedValue.applyDimension( unit , value ,getResources().getDisplayMetrics() ) + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width falls back to the previous measured width when the spec is not exact, and to 480
        // when that is 0; height is the spec size in any mode.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = getMeasuredWidth();
        }
        viewWidth = widthSize;
        if(widthSize == 0){
            viewWidth = 480;
        }
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Recomputed with the current stride, the same way the data setters compute it.
        visibleCount = (w - 1) / columnStride + 1;
        minScrollX = w - leftInset;
        // Before any data is set, the content spans exactly one view width.
        if(contentRect.right == 0){
            contentRect.right = w;
            maxScrollX = contentRect.right + leftInset;
        }
        contentRect.bottom = h;
        if(viewport.right == 0){
            viewport.right = maxScrollX;
        }
        viewport.left = viewport.right - w;
        viewport.bottom = h;
        // Uses viewHeight from onMeasure, not h.
        plotHeight = viewHeight - topY;
        // Re-pins the viewport to the newest column, so a resize returns the chart to the right
        // end and resets the cursor.
        layoutBounds();
        notifySelection(lastIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures go to the detector first; only events it leaves unhandled reach the default
        // View handling.
        boolean result = gestureDetector.onTouchEvent(event);
        if(!result){
            result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Receives the selected column's text and an x in view pixels at the cursor.
     */
    public static interface OnChartSelectListener {
        public void onValueSelected(String time, float scrollX);
    }

    /**
     * One listener is held at a time; a new call replaces it, and null stops the reports.
     */
    public void setScrollListener(OnChartSelectListener listener){
        scrollListener = listener;
    }
}
