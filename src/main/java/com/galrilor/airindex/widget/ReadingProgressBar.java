/*
 * Fills a rectangle from the left edge, sized as a share of the view's measured width given by
 * progress over max, or across the whole width when fullWidth is set. onMeasure and each setter
 * recompute the right edge from the stored width, max and progress, and onDraw just paints the
 * stored rectangle.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.galrilor.airindex.R;

public class ReadingProgressBar extends View {
    private float max = 100;
    private float progress = 0;
    private Paint paint;
    private RectF bounds;
    /**
     * The width comes from the last measure pass, so setters called before layout compute against
     * 0.
     */
    private int width;
    private boolean fullWidth;

    public ReadingProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReadingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bounds = new RectF();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ReadingProgressBar, 0, 0);
        // The fullWidth attribute ignores progress and always fills the whole width.
        fullWidth = typedArray.getBoolean(R.styleable.ReadingProgressBar_fullWidth, false);
        typedArray.recycle();
        // Until setProgressColor is called, the paint keeps Paint's default colour.
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws the bounds from the last measure pass or the last progress or max change.
        canvas.drawRect(bounds, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        // The top and left edges stay 0, so the bar always starts at the top-left corner.
        bounds.bottom = getMeasuredHeight();
        // For example, width 300, max 100 and progress 25 give a right edge of 75.
        bounds.right = (fullWidth) ? width : (width / max) * progress;
    }

    public void setMax(float max) {
        this.max = max;
        bounds.right = (fullWidth) ? width : (width / max) * progress;
        // This schedules a redraw for the next animation frame instead of redrawing at once.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        bounds.right = (fullWidth) ? width : (width / max) * progress;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public void setProgressColor(int color) {
        paint.setColor(color);
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
