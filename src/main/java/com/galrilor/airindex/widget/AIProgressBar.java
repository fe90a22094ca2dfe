package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

/**
 * A progress bar that fill from 0 to 360 degree.
 */
public class AIProgressBar extends View {
    // draw filter
    private PaintFlagsDrawFilter drawFilter;
    /**
     * Draw background
     */
    private Paint backgroundPaint;
    /**
     * Draw progress
     */
    private Paint progressPaint;
    /**
     * Drawing area will calculate from this radius
     */
    private int radius;
    /**
     * Color thickness
     */
    private int strokeWidth = dpToPx(4f);
    /**
     * Background color
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Progress bar color
     * by default
     */
    private int progressColor = Color.BLACK;
    /**
     * Maximum value of {@link #progress}
     * The progress will fill the background require by this value
     */
    private long maxValue;
    /**
     * Drawing area
     */
    private RectF arcBounds = new RectF();
    /**
     * Center x and y
     */
    private float centerX;
    private float centerY;
    private float sweepAngle;
    /**
     * Current progress, clamped to the range from 0 to {@link #maxValue}.
     * e.g. if the progress equal to {@link #maxValue},
     * then {@link #progressPaint} will fill the full space in background.
     */
    private long progress;

    public AIProgressBar(Context context) {
        super(context);
        // load attributes
        this.loadAttributes(context, null);
        this.initPaints();
    }

    public AIProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadAttributes(context, attrs);
        this.initPaints();
    }

    public AIProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.loadAttributes(context, attrs);
        this.initPaints();
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AIProgressBar, 0, 0);
        // The fallbacks here are raw pixels, so they replace the dp-based field defaults even when no
        // attribute is given.
        radius = attributes.getDimensionPixelSize(R.styleable.AIProgressBar_circleRadius, 80);
        strokeWidth = attributes.getDimensionPixelSize(R.styleable.AIProgressBar_barWidth, 4);
        backgroundColor = attributes.getColor(R.styleable.AIProgressBar_ringColor, backgroundColor);
        progressColor = attributes.getColor(R.styleable.AIProgressBar_progressColor, progressColor);
        maxValue = attributes.getInteger(R.styleable.AIProgressBar_android_max, 100);
        attributes.recycle();
    }

    /* Init paints which used to draw background or progress */
    private void initPaints() {
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(backgroundColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(progressColor);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        // The arc starts at -90 degrees, which is twelve o'clock, and sweeps clockwise. It is
        // drawn after the background circle so it sits on top.
        canvas.drawArc(arcBounds, -90, sweepAngle, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = measureWidth(widthMeasureSpec);
        int measureHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measureWidth, measureHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        int diameter = radius * 2;
        arcBounds.setEmpty();
        // The bounds form a square of side 2 * radius centred in the view. For example, w = h =
        // 200 with radius 80 gives left 20 and right 180.
        arcBounds.left = centerX - radius;
        arcBounds.top = centerY - radius;
        arcBounds.right = arcBounds.left + diameter;
        arcBounds.bottom = arcBounds.top + diameter;
    }

    private int measureWidth(int measureSpec) {
        // With no constraint, the view asks for the ring plus one stroke width on each side. For
        // example, radius 80 and stroke 4 give 168. With any other mode, the given size is used as
        // is.
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return (radius + strokeWidth) * 2;
        } else {
            return MeasureSpec.getSize(measureSpec);
        }
    }

    private int measureHeight(int measureSpec) {
        if (MeasureSpec.getMode(measureSpec) == MeasureSpec.UNSPECIFIED) {
            return (radius + strokeWidth) * 2;
        } else {
            return MeasureSpec.getSize(measureSpec);
        }
    }

    /**
     * Change the maximum value of this progress
     * @param maximum - MAX
     */
    public void setMaxValues(long maximum) {
        // Only the stored maximum changes. The drawn sweep stays as it is until the next
        // setProgress call.
        if (this.maxValue != maximum) {
            this.maxValue = maximum;
        }
    }

    /**
     * Set progress, if the progress exceed the limited range, then progress will set to
     * limited value.
     * Then recalculate the progress require {@link #maxValue}
     * @param progress - progress value
     */
    public void setProgress(long progress) {
        if (progress > maxValue) {
            progress = maxValue;
        }
        if (progress < 0) {
            progress = 0;
        }
        this.progress = progress;
        float precent = (float)progress / (float)maxValue;
        // Cap just below full so the arc doesn't close until the maximum is reached
        if (precent > 0.96 && precent < 1) {
            precent = 0.96f;
        }
        sweepAngle = precent * 360;
        invalidate();
    }

    /**
     * Change the front color
     * @param color - Color
     */
    public void setProgressColor(int color) {
        this.progressColor = color;
        progressPaint.setColor(this.progressColor);
        invalidate();
    }

    public void setProgressAndColor(long progress, int color) {
        this.progressColor = color;
        progressPaint.setColor(this.progressColor);
        // setProgress invalidates, so one redraw covers both the color and the progress change.
        setProgress(progress);
    }

    public void setRadius(int radius) {
        // The new radius is not re-laid out here. The arc bounds are recomputed around the
        // current center.
        this.radius = radius;
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        invalidate();
    }

    private int dpToPx(float dp) {
        return (int)(dp * getContext().getResources().getDisplayMetrics().density + (dp >= 0 ? 0.5f : -0.5f));
    }
}
