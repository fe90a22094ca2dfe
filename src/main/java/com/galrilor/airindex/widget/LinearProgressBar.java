/*
 * Horizontal bar with a track and a filled progress part, drawn as plain or rounded rectangles.
 * progressRect caches the filled area and is rebuilt whenever size, progress or maximum changes,
 * so onDraw only paints it. In solid-track mode no track is painted and the filled area covers the
 * whole view whatever the progress value.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

public class LinearProgressBar extends View {

    private Paint paint;
    private RectF progressRect = new RectF();
    private int trackColor = Color.WHITE;
    private int progressColor = Color.BLACK;
    /**
     * Kept within 0..maxValue by setProgress; the attribute value is stored without that clamp.
     */
    private float progress = 0f;
    private int maxValue;
    /**
     * Set in onSizeChanged and 0 until the first layout, so progress set earlier yields an empty
     * rect until the size arrives and the rect is rebuilt.
     */
    private int viewWidth;
    private int viewHeight;
    private int radius;
    private boolean solidTrack;

    public LinearProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(context, attrs);

        initPaint();
    }

    public LinearProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);

        initPaint();
    }

    /**
     * Width is the progress fraction of the view width: progress 30, max 100 and width 200 give
     * 60. progress is a float, so the division keeps the fraction.
     */
    private void updateProgressRect() {
        float width = progress / maxValue * viewWidth;
        progressRect.set(0, 0, width, viewHeight);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.LinearProgressBar, 0, 0);

        radius = a.getDimensionPixelSize(R.styleable.LinearProgressBar_lpTrackRadius, 0);
        trackColor = a.getColor(R.styleable.LinearProgressBar_trackColor, trackColor);
        progressColor = a.getColor(R.styleable.LinearProgressBar_progressColor, progressColor);
        maxValue = a.getInteger(R.styleable.LinearProgressBar_android_max, 100);
        progress = a.getInteger(R.styleable.LinearProgressBar_android_progress, 0);
        solidTrack = a.getBoolean(R.styleable.LinearProgressBar_lpSolidTrack, false);
        a.recycle();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * An exact spec is used as given; any other mode asks for twice the radius, so a radius of 0
     * measures to 0.
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return MeasureSpec.getSize(measureSpec);
        } else {        // wrap content / unspecified
            return radius * 2;
        }
    }

    /**
     * Same rule for the width, so a bar that is not given an exact width is only as wide as its
     * two corners.
     */
    private int measureWidth(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            return MeasureSpec.getSize(measureSpec);
        } else {        // wrap content / unspecified
            return radius * 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!solidTrack) {
            paint.setColor(trackColor);      // track
            // A radius above 0 rounds both the track and the progress part with the same corner
            // radius.
            if (radius > 0) {
                canvas.drawRoundRect(0f, 0f, viewWidth, viewHeight, radius, radius, paint);
            } else {
                canvas.drawRect(0f, 0f, viewWidth, viewHeight, paint);
            }
        }

        paint.setColor(progressColor);       // progress bar
        if (radius > 0) {
            canvas.drawRoundRect(progressRect, radius, radius, paint);
        } else {
            canvas.drawRect(progressRect, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        if (solidTrack) {
            progressRect.set(0, 0, w, h);
        } else {
            updateProgressRect();
        }
    }

    public void setMaxValue(int maxValue) {
        if (this.maxValue == maxValue) {        // no change
            return;
        }
        this.maxValue = maxValue;
        // Re-runs setProgress so the current progress is clamped to the new maximum and the rect
        // is rebuilt: progress 80 becomes 50 when the maximum drops to 50.
        setProgress(progress);
    }

    public void setProgress(float progress) {
        // Clamps to 0..maxValue: 150 with max 100 becomes 100, and -5 becomes 0.
        if (progress > maxValue) {
            progress = maxValue;
        }
        if (progress < 0) {
            progress = 0;
        }

        this.progress = progress;
        if (solidTrack) {
            progressRect.set(0, 0, viewWidth, viewHeight);
        } else {
            updateProgressRect();
        }
        invalidate();
    }

    public void setProgressColor(int color) {
        this.progressColor = color;
        invalidate();
    }

    public void setRadius(int radius) {
        // Stored only; the new radius is used at the next measure and draw, which this method does
        // not request.
        this.radius = radius;
    }

}
