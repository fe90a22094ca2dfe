/*
 * Draws a circular progress ring: a full circle in the track colour, with an arc in the progress
 * colour over it. The arc starts at the top and sweeps progress / max of 360 degrees. Radius,
 * stroke width, colours and max come from styled attributes when the view is built, and
 * onSizeChanged centres the arc bounds in the view. The setProgress methods clamp the value,
 * recompute the sweep and redraw.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

public class AIProgressBar extends View {

    /**
     * Every constructor calls readAttributes, which overwrites this with a default of 4 pixels
     * rather than 4 dp.
     */
    private int strokeWidth = dpToPx(4);
    private int radius;
    private int trackColor = 0xFFFFFFFF;
    private int progressColor = 0xFF000000;
    private float centerX, centerY;
    private float sweepAngle;
    private long progressValue;
    private  long maxValue;
    private RectF arcBounds = new RectF();
    private Paint trackPaint;
    private Paint progressPaint;
    private PaintFlagsDrawFilter drawFilter;

    public AIProgressBar(Context context) {
        super(context);
        readAttributes(context, null);
        initPaints();
    }

    public AIProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public AIProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Attributes are read by index into the AIProgressBar styleable: 0 max, 1 stroke width, 2
        // radius, 3 progress colour, 4 track colour, with defaults 100, 4 px and 80 px.
        TypedArray t = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.AIProgressBar,
                0, 0);
        radius = t.getDimensionPixelSize(2, 80);
        strokeWidth = t.getDimensionPixelSize(1, 4);
        trackColor = t.getColor(4, trackColor);
        progressColor = t.getColor(3, progressColor);
        maxValue = t.getInteger(0, 100);
        t.recycle();
    }

    /**
     * Must run after readAttributes so both paints take the stroke width and colours read there;
     * later changes to strokeWidth or trackColor do not reach the paints.
     */
    private void initPaints() {
        drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG
                | Paint.ANTI_ALIAS_FLAG);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(trackColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private int measureWidth(int widthMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int result;
        switch (widthMode) {
            // Both EXACTLY and AT_MOST take the offered size. Only UNSPECIFIED uses the ring's own
            // size, for example (80 + 4) * 2 = 168 pixels.
            case MeasureSpec.EXACTLY: // intentional fall through
            case MeasureSpec.AT_MOST:
                result = widthSize;
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                result = (radius + strokeWidth) * 2;
        }
        return result;
    }

    private int measureHeight(int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int result;
        switch (heightMode) {
            case MeasureSpec.EXACTLY: // intentional fall through
            case MeasureSpec.AT_MOST:
                result = heightSize;
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                result = (radius + strokeWidth) * 2;
        }
        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = (float) w / 2.0f;
        centerY = (float) h / 2.0f;

        // The arc bounds form a square of side 2 * radius centred in the view; the stroke is
        // centred on that path, so half of it extends past the radius.
        int diameter = radius * 2;
        arcBounds.setEmpty();

        arcBounds.left = centerX - radius;
        arcBounds.top = centerY - radius;

        arcBounds.right = arcBounds.left + diameter;
        arcBounds.bottom = arcBounds.top + diameter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        canvas.drawCircle(centerX, centerY, radius, trackPaint);
        // Starting at -90 degrees puts the arc's start at the top, and a positive sweep runs
        // clockwise.
        canvas.drawArc(arcBounds, -90f, sweepAngle, false, progressPaint);
    }

    private int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero: 4 dp at density 2.625 gives 10.5 + 0.5, which truncates to
        // 11.
        return (int) (dp * density + 0.5f * (dp >= 0 ? 1 : -1));
    }

    /**
     * 设置最大值（进度）
     * @param maxValue
     */
    public void setMaxValues(long maxValue){
        if(this.maxValue != maxValue){
            this.maxValue = maxValue;
        }
    }

    /**
     * 设置进度
     * @param progress
     */
    public void setProgress(long progress){
        // Progress is clamped to 0..max before the sweep is derived; 25 of 100 gives 90 degrees.
        if(progress > maxValue){
            progress = maxValue;
        }
        if(progress < 0){
            progress = 0;
        }
        progressValue = progress;

        sweepAngle = (float)progress / maxValue * 360f;
        invalidate();
    }

    /**
     * 设置进度和绘制颜色*/
    public void setProgressWithColor(long progress, int color) {
        // The paint colour is changed as well, so the new colour also applies to later setProgress
        // calls.
        progressColor = color;
        progressPaint.setColor(color);

        if(progress > maxValue){
            progress = maxValue;
        }
        if(progress < 0){
            progress = 0;
        }
        progressValue = progress;
        sweepAngle = (float)progress / maxValue * 360f;
        invalidate();
    }

    /**
     * 设置圆环半径（默认80，也就是直径160）
     * @param radius
     */
    public void setRadius(int radius) {
        // The arc bounds are recomputed around the current center.
        this.radius = radius;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        invalidate();
    }
}
