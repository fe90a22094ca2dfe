/*
 * Draws bar charts from LevelDescription items, each carrying a fill ratio and a colour. The
 * public setters store a list, set chartType to 1 and run computeLayout with the current size;
 * onSizeChanged runs it again once the real size is known. computeLayout turns width, height and
 * item count into barHeight, barWidth, gap and leftOffset, which onDraw reads when it picks a
 * renderer by chartType. The renderers draw plain bars with a background, columns with axis
 * labels, or columns split into stacked segments from groupedData. Drawing returns early while no
 * list has been set.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.galrilor.airindex.R;
import com.galrilor.airindex.bean.LevelDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util2.ViewUtils;

public class ChartView extends View {

    /**
     * Items in left-to-right order, one bar per item.
     */
    private ArrayList<LevelDescription> data;
    private ArrayList<String> xLabels;
    private float barHeight, barWidth, gap, leftOffset;
    private RectF chartRect = new RectF();
    private Paint fillPaint, backgroundPaint;
    private TextPaint labelPaint;
    private float xLabelSize, yLabelSize;
    private ArrayList<String> yLabels;
    private int chartType;
    /**
     * Groups in insertion order, one column per key; each value list is split into equal stacked
     * segments.
     */
    private LinkedHashMap<String, ArrayList<LevelDescription>> groupedData;


    public ChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    /**
     * Space kept below the bars for x labels, 20 dp, taken off the height for every chart type
     * except 1.
     */
    private float axisOffset;

    private float toPixels(int unit, float value){
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    /**
     * Every bar gets a full-height background rectangle, then a coloured rectangle filled up from
     * the bottom to its ratio of the height: with barHeight 100 and ratio 0.25 the fill spans 75
     * to 100. Each bar starts barWidth plus gap to the right of the previous one.
     */
    private void drawSingleSeries(Canvas canvas){

        chartRect.setEmpty();
        chartRect.left = leftOffset;

        for(LevelDescription point : data){
            chartRect.top = 0;
            chartRect.right = chartRect.left + barWidth;
            chartRect.bottom = barHeight;
            canvas.drawRect(chartRect, backgroundPaint);
            chartRect.top = barHeight - barHeight * point.ratio;
            fillPaint.setColor(point.color);
            canvas.drawRect(chartRect, fillPaint);

            chartRect.left = chartRect.right + gap;
        }
    }

    /**
     * Like drawSingleSeries but without the background; a null item draws nothing but still takes
     * its slot, leaving a blank space.
     */
    private void drawColumnBars(Canvas canvas){
        chartRect.setEmpty();
        chartRect.left = leftOffset;

        for(LevelDescription point : data){

            chartRect.right = chartRect.left + barWidth;
            chartRect.bottom = barHeight;

            if(point != null) {
                chartRect.top = barHeight - barHeight * point.ratio;
                fillPaint.setColor(point.color);
                canvas.drawRect(chartRect, fillPaint);
            }

            chartRect.left = chartRect.right + gap;
        }
    }

    /**
     * Each group column is cut into equal segments from the top down: four items on a 100 px bar
     * give 25 px each. A null item is skipped without advancing top, so later segments move up and
     * the bottom of the column stays empty.
     */
    private void drawGroupedBars(Canvas canvas){
        chartRect.setEmpty();
        chartRect.left = leftOffset;
        for(Map.Entry<String, ArrayList<LevelDescription>> entry: groupedData.entrySet()){

            chartRect.right = chartRect.left + barWidth;
            ArrayList<LevelDescription> points = entry.getValue();

            if(!ViewUtils.isNullOrEmpty(points)){
                float unitHeight = barHeight / (float)points.size();
                chartRect.top = 0;
                for(LevelDescription point : points){
                    if(point != null){
                        chartRect.bottom = chartRect.top + unitHeight;
                        fillPaint.setColor(point.color);
                        canvas.drawRect(chartRect, fillPaint);
                        chartRect.top = chartRect.bottom;
                    }
                }
            }
            chartRect.left = chartRect.right + gap;
        }
    }

    /**
     * Splits the width right of leftOffset into one slot per label and right-aligns the k-th
     * label, counted from 1, at x = k*perWidth; empty labels still keep their slot. The baseline
     * sits one font height below the bars, inside the axisOffset band.
     */
    private void drawXLabels(Canvas canvas){

        if(ViewUtils.isNullOrEmpty(xLabels))
            return;

        labelPaint.setTextSize(xLabelSize);
        float perWidth = ( getWidth() - leftOffset) / xLabels.size();
        float x = perWidth;
        float y = fontHeight(labelPaint) + barHeight;
        float len;
        for(String label : xLabels){
            if(!TextUtils.isEmpty(label)){
                len = textWidth(labelPaint, label);
                canvas.drawText(label, x - len, y, labelPaint);
            }

            x += perWidth;
        }
    }

    /**
     * Labels run from the bottom upward: the first uses the same baseline as the x labels and each
     * next one sits getHeight()/count higher, always at x 0.
     */
    private void drawYLabels(Canvas canvas){
        if(ViewUtils.isNullOrEmpty(yLabels))
            return;

        labelPaint.setTextSize(yLabelSize);

        float perHeight = (float)getHeight() / (float)yLabels.size();
        float y = fontHeight(labelPaint) + barHeight;
        for(String label : yLabels){
            canvas.drawText(label, 0, y, labelPaint);
            y -= perHeight;
        }
    }

    /**
     * Height from the font's top to bottom metric, which covers the tallest and the lowest glyphs.
     */
    private float fontHeight(Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.bottom - fm.top;
    }

    private float textWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    private void initView(Context context, AttributeSet defStyle) {

        TypedArray a = context.getTheme().obtainStyledAttributes(
                defStyle, R.styleable.ChartView, 0, 0);

        // Background bars use a translucent black when the chartBackground attribute is absent;
        // the TypedArray is recycled as soon as this value is read.
        final int backgroundColor = a.getColor(R.styleable.ChartView_chartBackground, 0x19000000);

        a.recycle();

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);

        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        labelPaint.setColor(0xff999999);

        axisOffset = toPixels(TypedValue.COMPLEX_UNIT_DIP, 20);
        toPixels(TypedValue.COMPLEX_UNIT_DIP, 1);

        xLabelSize = toPixels(TypedValue.COMPLEX_UNIT_SP,12);
        yLabelSize = toPixels(TypedValue.COMPLEX_UNIT_SP,10);

    }

    /**
     * Type 1 layout: a fixed 1 dp gap after each bar, with the rest of each equal slot as bar
     * width. With width 240 px, 24 items and density 2, the gap is 2 and the bars are 8 px; no
     * minimum width is applied here.
     */
    private void computeBarWidth(float measureWidth, float length){
        gap = toPixels(TypedValue.COMPLEX_UNIT_DIP,1);
        barWidth = measureWidth / length - gap;
    }

    /**
     * Type 1 uses the full height, cases 5 and 6 lay out groupedData, and every other type,
     * including the initial 0, uses the single-series layout. All but type 1 reserve axisOffset at
     * the bottom. Before the first layout the size is 0, so onSizeChanged has to repeat this.
     */
    private void computeLayout(float mWidth, float mHeight){

        switch (chartType){
            case 1:
                this.barHeight = mHeight;
                computeBarWidth(mWidth, data.size());
                break;
            default:
                barHeight = (mHeight - axisOffset);
                layoutSingleSeries(mWidth);
                break;
            case 5:
            case 6:
                barHeight = (mHeight - axisOffset);
                layoutGroupedSeries(mWidth);
                break;
        }

    }

    private int measureHeight(int measureSpec) {

        int finalSize = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Both branches take the spec size, so the height is never derived from content.
        if(specMode == MeasureSpec.EXACTLY) {
            finalSize = Math.round(specSize);
        }else{
            finalSize = specSize;
        }

        return finalSize;
    }

    /**
     * Returns and keeps the previous values when data is empty. With y labels, 20 dp is kept on
     * the left; the rest is divided per item, 20% of each slot becomes gap once a slot is wider
     * than 4 px, and bars are at least 1 px. For example, width 300 with 10 items gives slots of
     * 30, a gap of 6 and bars of 24.
     */
    private void layoutSingleSeries(float measureWidth){

        if(ViewUtils.isNullOrEmpty(data)){
            return;
        }

        float width = measureWidth;
        if(!ViewUtils.isNullOrEmpty(yLabels)){
            leftOffset = toPixels(TypedValue.COMPLEX_UNIT_DIP, 20);
            width = measureWidth - leftOffset;
        }

        float perWidth = width / Math.max(0, data.size());

        if(perWidth > 4){
            gap = perWidth * 0.2f;
        }else{
            gap = 0;
        }

        barWidth = perWidth - gap;

        if(barWidth < 1){
            barWidth = 1;
        }

    }

    /**
     * Same slot arithmetic as layoutSingleSeries, with one slot per group key.
     */
    private void layoutGroupedSeries(float measureWidth){
        if(ViewUtils.isEmptyMap(groupedData)){
            return;
        }

        float width = measureWidth;
        if(!ViewUtils.isNullOrEmpty(yLabels)){
            leftOffset = toPixels(TypedValue.COMPLEX_UNIT_DIP, 20);
            width = measureWidth - leftOffset;
        }

        float perWidth = width / groupedData.size();

        if(perWidth > 4){
            gap = perWidth * 0.2f;
        }else{
            gap = 0;
        }

        barWidth = perWidth - gap;

        if(barWidth < 1){
            barWidth = 1;
        }
    }



    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        int finalSize = specSize;

        // Without an exact spec the width from the previous measure pass is reused, which is 0 on
        // the first pass.
        if(specMode != MeasureSpec.EXACTLY) {
            finalSize = getMeasuredWidth();
        }
        return Math.round(finalSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        if(data == null){
            return;
        }

        // Types 2 to 6 add x and y labels; 2, 3 and 4 draw plain columns, and 5 and 6 the stacked
        // groups.
        switch (chartType){
            case 1:
                drawSingleSeries(canvas);
                break;
            case 2:
                drawColumnBars(canvas);
                drawXLabels(canvas);
                drawYLabels(canvas);
                break;
            case 3:
                drawColumnBars(canvas);
                drawXLabels(canvas);
                drawYLabels(canvas);
                break;
            case 4:
                drawColumnBars(canvas);
                drawXLabels(canvas);
                drawYLabels(canvas);
                break;
            case 5:
                drawGroupedBars(canvas);
                drawXLabels(canvas);
                drawYLabels(canvas);
                break;
            case 6:
                drawGroupedBars(canvas);
                drawXLabels(canvas);
                drawYLabels(canvas);
                break;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeLayout(w, h);
    }

    /**
     * Keeps the caller's list itself rather than a copy; layout is recomputed from the current
     * size, which is 0 before the view has been laid out.
     */
    public void set24HoursPollutantData(ArrayList<LevelDescription> data){
        this.chartType = 1;
        this.data = data;
        computeLayout(getWidth(), getHeight());
        invalidate();
    }

    /**
     * Identical to set24HoursPollutantData; both select chart type 1.
     */
    public void set7DaysPollenData(ArrayList<LevelDescription> data){
        this.chartType = 1;
        this.data = data;
        computeLayout(getWidth(), getHeight());
        invalidate();
    }

}
