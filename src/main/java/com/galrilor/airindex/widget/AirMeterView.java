/*
 * Draws a 270-degree gauge: a fixed track starting at 135 degrees and a coloured progress arc on
 * top of it whose sweep animates toward a target, with two optional labels under the two ends of
 * the arc. Attributes are read first, and the paints and arc bounds are then built from them, so
 * readAttributes must run before initPaints. The value setters clamp to 0..maxValue, scale into
 * degrees and hand the result to animateProgress. Its update listener writes currentSweep and
 * invalidates. onDraw reads currentSweep and the label fields, and onMeasure sizes the view from
 * the same margin, bar width and radius used for arcBounds.
 */
package com.galrilor.airindex.widget;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.galrilor.airindex.R;

public class AirMeterView extends View{

    private int radius;
    private int extraPadding = 0;
    private int innerMargin;
    private int barWidth;
    private int trackColor = 0xff111111;

    /**
     * Canvas angles run clockwise from 3 o'clock, so starting at 135 and sweeping 270 leaves the
     * open gap at the bottom, between the 45 and 135 degree points.
     */
    private float startAngle = 135;
    private float sweepAngle = 270;

    private DisplayMetrics displayMetrics;
    private Paint trackPaint;private Paint progressPaint;
    private ValueAnimator animator;
    private RectF arcBounds;
    /**
     * Current progress in degrees, from 0 up to sweepAngle; the animator listener writes it and
     * onDraw draws it.
     */
    private float currentSweep = 0;
    private float maxValue;

    private int textSize;
    private int textColor;
    private String primaryLabel;
    private String secondaryLabel;
    private TextPaint textPaint;
    private Rect textBounds;
    private boolean showLabels = true;
    private PaintFlagsDrawFilter drawFilter;

    /**
     * Sweep the latest animation started from; each setter stores currentSweep here before
     * animating, so a new animation continues from wherever the bar is now.
     */
    private float animFrom;

    /**
     * Converts a value in the given TypedValue unit to whole pixels, rounding half up; the display
     * metrics are fetched once and cached.
     */
    private int toPixels(int unit, float value){
        if(displayMetrics == null){
            displayMetrics = getResources().getDisplayMetrics();
        }
        return (int)(TypedValue.applyDimension(unit, value, displayMetrics) + 0.5f);
    }

    // Horizontal offset of the arc point at the given angle
    private float angleToX(float angle) {
        double cos;
        // Shifting by 180 and taking radius minus cos times radius equals radius plus cos of the
        // original angle, measured from the left of a 2*radius box: 135 gives about 0.29*radius
        // and 45 about 1.71*radius.
        angle -= 180;
        cos = Math.cos(angle * Math.PI / 180);
        return (float)(radius - cos * radius);
    }

    private void readAttributes(Context context, AttributeSet attrs){
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.AirMeterView, 0, 0);

        // Defaults are a 30 dp radius, an 8 dp bar and a max of 100; maxValue divides the sweep in
        // the value setters, so it has to be above zero.
        radius = array.getDimensionPixelSize(R.styleable.AirMeterView_radius, toPixels(TypedValue.COMPLEX_UNIT_DIP, 30));
        barWidth = array.getDimensionPixelSize(R.styleable.AirMeterView_barWidth, toPixels(TypedValue.COMPLEX_UNIT_DIP, 8));
        trackColor = array.getColor(R.styleable.AirMeterView_trackColor, trackColor);
        maxValue = array.getInteger(R.styleable.AirMeterView_android_max, 100);
        textSize = array.getDimensionPixelSize(R.styleable.AirMeterView_android_textSize, toPixels(TypedValue.COMPLEX_UNIT_DIP, 14));
        textColor = array.getColor(R.styleable.AirMeterView_android_textColor, Color.WHITE);

        array.recycle();
    }

    private void initPaints(){

        int padding = innerMargin;

        // The arc rectangle is a 2*radius square inset by margin, extra padding and half the bar
        // width, so the centred stroke ends at the edge that onMeasure reports: with radius 60 px
        // and bar 16 px the box spans 8 to 128 and the stroke 0 to 136.
        int shaderSize = radius * 2;
        arcBounds = new RectF();
        arcBounds.top = padding + barWidth / 2f + extraPadding;
        arcBounds.left = padding + barWidth / 2f + extraPadding;
        arcBounds.right = padding + barWidth / 2f + extraPadding + shaderSize;
        arcBounds.bottom = shaderSize + (padding + barWidth / 2f + extraPadding);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(barWidth);
        trackPaint.setColor(trackColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(barWidth);
        progressPaint.setColor(0xff13c1e2);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        textBounds = new Rect();
        // textBounds holds the bounds of the first character only; onDraw uses its height to place
        // the label baseline.
        if(primaryLabel != null){
            textPaint.getTextBounds(primaryLabel, 0, 1, textBounds);
        }

        drawFilter = new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    public AirMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public AirMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initPaints();
    }

    @TargetApi(11)
    private void animateProgress(float from, float to, int duration){
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        animator.setTarget(currentSweep);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentSweep = (Float)animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Shows both labels and animates over 1000 ms to newValue, clamped to 0..maxValue and scaled
     * by 270/maxValue: with max 100, 50 becomes 135 degrees and 150 is clamped to 100, the full
     * 270.
     */
    public void setValueAnimated(float newValue, int valueColor){
        showLabels = true;
        progressPaint.setColor(valueColor);
        float maxValue = this.maxValue;
        if(newValue > maxValue){
            newValue = maxValue;
        }
        if(newValue < 0){
            newValue = 0;
        }
        float val = newValue * (sweepAngle / maxValue);
        animateProgress(animFrom = currentSweep, val, 1000);
    }

    /**
     * Same as setValueAnimated, except that the caller chooses whether the labels are drawn.
     */
    public void setValueAnimatedVisible(float newValue, int valueColor, boolean labelVisible){
        showLabels = labelVisible;
        progressPaint.setColor(valueColor);
        float maxValue = this.maxValue;
        if(newValue > maxValue){
            newValue = maxValue;
        }
        if(newValue < 0){
            newValue = 0;
        }
        float val = newValue * (sweepAngle / maxValue);
        animateProgress(animFrom = currentSweep, val, 1000);
    }

    public void setLabels(String primary, String secondary){
        this.primaryLabel = primary;
        this.secondaryLabel = secondary;
        // Measures the first character of whichever label is set, preferring the primary one, so
        // the baseline in onDraw follows the current text; with both null the previous bounds
        // stay.
        if(primaryLabel != null){
            textPaint.getTextBounds(primary, 0, 1, textBounds);
        }else if(secondaryLabel != null){
            textPaint.getTextBounds(secondary, 0, 1, textBounds);
        }
        invalidate();
    }

    /**
     * Takes a fraction of the full sweep rather than a value: 0.5 animates to 135 degrees. Unlike
     * the value setters it does not clamp and leaves showLabels unchanged.
     */
    public void setFractionAnimated(float val, int progressColor){
        progressPaint.setColor(progressColor);
        val = val * sweepAngle;
        animateProgress(this.animFrom = currentSweep, val, 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The track is drawn first so that the progress arc, which shares its bounds and start
        // angle, lies on top of it.
        canvas.setDrawFilter(drawFilter);
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, trackPaint);
        canvas.drawArc(arcBounds, startAngle, currentSweep, false, progressPaint);
        if(showLabels){
            // The baseline sits half a character height above the bottom edge; the primary label
            // starts under the 135 degree end and the secondary under the 45 degree end, both x
            // values taken relative to the arc's 2*radius box.
            float y = (getHeight() - textBounds.height()/2f);
            if(primaryLabel != null){
                canvas.drawText(primaryLabel, angleToX(startAngle), y, textPaint);
            }
            if(secondaryLabel != null){
                canvas.drawText(secondaryLabel, angleToX(45f), y, textPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the measure specs: the view is a square of the bar width plus twice the radius,
        // margin and extra padding, matching the stroke extent of arcBounds.
        int finalSize = (innerMargin * 2 + barWidth + radius * 2 + extraPadding * 2);
        setMeasuredDimension(finalSize, finalSize);
    }

    /**
     * Updates both strokes and moves arcBounds so its top-left stays inset by half the new bar
     * width; the box keeps its size. requestLayout lets onMeasure pick up the new outer size.
     */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        trackPaint.setStrokeWidth(barWidth);
        progressPaint.setStrokeWidth(barWidth);
        arcBounds.offsetTo(innerMargin + barWidth / 2f + extraPadding, innerMargin + barWidth / 2f + extraPadding);
        requestLayout();
        invalidate();
    }

    /**
     * Only affects later calls to the value setters; the current sweep is not rescaled.
     */
    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }
}
