/*
 * Plays an animated GIF decoded into a Movie, taken from the gif attribute or from setGifResource.
 * onMeasure picks one scale factor from the measure specs and the GIF size, onLayout centres the
 * scaled frame, and onDraw draws the frame for the current time and, unless paused, schedules the
 * next draw, which keeps the animation running. A visible flag, updated by layout and by the view,
 * window and screen state callbacks, stops that redraw loop while the view cannot be seen and
 * restarts it when it can.
 */
package com.galrilor.airindex.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import com.galrilor.airindex.R;

public class GifView extends View {

    private Movie movie;
    /**
     * Uptime of the first animated frame; 0 means playback has not started.
     */
    private long startTime;
    private float movieX;
    private float movieY;
    private int gifResource;
    private volatile boolean paused;
    /**
     * Position within the GIF in milliseconds, passed to Movie.setTime before each draw.
     */
    private int currentTime;
    private int scaledWidth;
    private int scaledHeight;
    private float movieScale;
    private boolean visible = true;

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Movie frames are drawn on a software layer; setLayerType is called only where the
            // API level provides it.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.GifView, defStyle, R.style.Widget_GifView);
        // -1 marks a missing gif attribute; no movie is decoded and the view measures to its
        // suggested minimum size.
        gifResource = a.getResourceId(R.styleable.GifView_gif, -1);
        paused = a.getBoolean(R.styleable.GifView_paused, false);
        a.recycle();

        if (gifResource != -1) {
            movie = decodeResource(gifResource);
        }
    }

    /**
     * The stream is closed whether or not decoding succeeds, and close errors are ignored. onDraw
     * and onMeasure both treat a null movie as nothing to show.
     */
    private Movie decodeResource(int resId) {
        InputStream is = getResources().openRawResource(resId);
        try {
            return Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The canvas is scaled, so the offset is divided by the scale to land at movieX, movieY on
     * screen: an offset of 20 at scale 2 is drawn at 10, which the scale maps back to 20.
     */
    private void drawFrame(Canvas canvas) {
        movie.setTime(currentTime);
        canvas.save();
        canvas.scale(movieScale, movieScale);
        movie.draw(canvas, movieX / movieScale, movieY / movieScale);
        canvas.restore();
    }

    @SuppressLint("NewApi")
    private void invalidateIfVisible() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    /**
     * Frame time is elapsed time modulo the duration, so the animation loops: duration 800 with
     * 2000 ms elapsed gives 400. A duration of 0 is replaced by 1000 so the modulo never divides
     * by zero.
     */
    private void updateTime() {
        long currentTimeInternal = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = currentTimeInternal;
        }
        int duration = movie.duration();
        if (duration == 0) {
            duration = 1000;
        }
        currentTime = (int) ((currentTimeInternal - startTime) % duration);
    }

    public int getGifResource() {
        return gifResource;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie == null) {
            return;         // Movie is not initialized.
        }

        // When paused, the frame at the last currentTime is drawn and no further draw is
        // requested, so the animation holds still.
        if (!paused) {
            updateTime();
            drawFrame(canvas);
            invalidateIfVisible();
        } else {
            drawFrame(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Centres the scaled frame: a view 400 wide with a scaled width of 300 gives movieX 50.
        // The offset is negative when the scaled frame is larger than the view.
        movieX = (getWidth() - scaledWidth) / 2f;
        movieY = (getHeight() - scaledHeight) / 2f;
        // Calculate new visibility
        visible = (getVisibility() == VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each axis gets a factor: an at-most spec shrinks a GIF larger than it, an exact spec
        // enlarges a GIF smaller than it, and any other case keeps 1. Example: a 600x200 GIF with
        // at-most width 300 and exact height 400 gives scaleW 0.5 and scaleH 2; the minimum 0.5 is
        // below 1 and wins, so the view measures 300x100.
        float scaleH = 1f;
        float scaleW = 1f;
        if (movie == null) {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        } else {
            int gifWidth = movie.width();
            int gifHeight = movie.height();

            int wMode = MeasureSpec.getMode(widthMeasureSpec);
            if (wMode == MeasureSpec.AT_MOST) {
                if (gifWidth > MeasureSpec.getSize(widthMeasureSpec)) {
                    scaleW = (float) MeasureSpec.getSize(widthMeasureSpec) / (float) gifWidth;
                }
            } else if (wMode == MeasureSpec.EXACTLY) {
                if (gifWidth < MeasureSpec.getSize(widthMeasureSpec)) {
                    scaleW = (float) MeasureSpec.getSize(widthMeasureSpec) / (float) gifWidth;
                }
            }
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            if (hMode == MeasureSpec.AT_MOST) {
                if (gifHeight > MeasureSpec.getSize(heightMeasureSpec)) {
                    scaleH = (float) MeasureSpec.getSize(heightMeasureSpec) / (float) gifHeight;
                }
            } else if (hMode == MeasureSpec.EXACTLY) {
                if (gifHeight < MeasureSpec.getSize(heightMeasureSpec)) {
                    scaleH = (float) MeasureSpec.getSize(heightMeasureSpec) / (float) gifHeight;
                }
            }

            // A shrink to fit an at-most spec wins; otherwise the larger factor wins, so one side
            // may exceed its spec.
            movieScale = Math.min(scaleH, scaleW) < 1f
                    ? Math.min(scaleH, scaleW) : Math.max(scaleH, scaleW);
            scaledWidth = (int) (gifWidth * movieScale);
            scaledHeight = (int) (gifHeight * movieScale);

            setMeasuredDimension(scaledWidth, scaledHeight);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Screen off counts as not visible and stops the redraw loop.
        visible = (screenState == SCREEN_STATE_ON);
        invalidateIfVisible();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = (visibility == VISIBLE);
        invalidateIfVisible();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = (visibility == VISIBLE);
        invalidateIfVisible();
    }

    public void setGifResource(int resId) {
        this.gifResource = resId;
        // Decodes on the calling thread; requestLayout makes onMeasure recompute the scale for the
        // new GIF size. startTime is kept, so playback time continues from the earlier start.
        movie = decodeResource(gifResource);
        requestLayout();
    }

}
