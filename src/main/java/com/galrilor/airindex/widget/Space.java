/*
 * A plain view that fills its whole area with one settable color and sizes itself from its
 * suggested minimum size within the parent's measure spec.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public final class Space extends View {
    /**
     * ARGB color; the default 0 is fully transparent, so nothing shows until a color is set.
     */
    private int lineColor = 0;

    public Space(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public Space(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    /**
     * The first argument is the wanted size and the second the measure spec: unspecified keeps the
     * wanted size, at-most caps it and exactly takes the spec; e.g. wanted 10 under at-most 8
     * gives 8.
     */
    private static int resolveDimension(int sizeSpec, int dimension) {
        int result = sizeSpec;
        int specMode = MeasureSpec.getMode(dimension);
        int specSize = MeasureSpec.getSize(dimension);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = sizeSpec;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(sizeSpec, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    public void setLineColor(int c) {
        lineColor = c;
        postInvalidate();
    }

    public void setLineColorResource(int r) {
        // A resource id of 0 is ignored and leaves the current color.
        if (r == 0) {
            return;
        }
        setLineColor(getResources().getColor(r));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(lineColor);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = resolveDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int h = resolveDimension(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
