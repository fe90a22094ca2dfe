/*
 * Font-aware text view that draws divider lines at its top and bottom edges beneath the normal
 * text; both lines are on by default, and their colour and thickness come from attributes or the
 * setters. The paint is created during construction, so the setters can use it at any time
 * afterwards.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.galrilor.airindex.R;

public class ItemTextView extends FontTextView {

    private boolean showTopBorderline;
    private boolean showBottomBorderline;
    private Paint borderlinePaint;
    private int borderlineColor;
    private float borderlineHeight;

    public ItemTextView(Context context) {
        this(context, null);
    }

    public ItemTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ItemTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // attributes
        initAttributes(context, attrs);
    }

    private int dimenPx(int dimenRes) {
        Context context = getContext();
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.ItemTextView, 0, 0);

        borderlineColor = a.getColor(R.styleable.ItemTextView_borderlineColor,
                getResources().getColor(R.color.setting_divider_line_color));
        borderlineHeight = a.getDimensionPixelSize(R.styleable.ItemTextView_borderlineHeight,
                dimenPx(R.dimen.list_divider_height));
        showTopBorderline = a.getBoolean(R.styleable.ItemTextView_showTopBorderline, true);
        showBottomBorderline = a.getBoolean(R.styleable.ItemTextView_showBottomBorderline, true);
        a.recycle();

        borderlinePaint = new Paint();
        borderlinePaint.setAntiAlias(true);
        borderlinePaint.setColor(borderlineColor);
        // Goes through the public setter so the 2 px rule and the paint's stroke width apply to
        // the attribute value.
        setBorderlineHeight(borderlineHeight);
    }

    /**
     * Takes effect at the next draw; this method requests no redraw itself.
     */
    public void setBorderlines(boolean showTopBorderline, boolean showBottomBorderline) {
        this.showTopBorderline = showTopBorderline;
        this.showBottomBorderline = showBottomBorderline;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // Both lines are strokes centred on y = 0 and y = height, painted before the TextView's
        // own text.
        if (showTopBorderline) {
            canvas.drawLine(0f, 0f, width, 0f, borderlinePaint);
        }

        if (showBottomBorderline) {
            canvas.drawLine(0f, height, width, height, borderlinePaint);
        }

        super.onDraw(canvas);
    }

    public void setBorderlineColor(int color) {
        borderlineColor = color;
        borderlinePaint.setColor(color);
    }

    /**
     * Widths under 2 px on screens with density above 2 become 2 px, so 1 px at density 3 gives 2;
     * otherwise the value is used as given. The new width shows at the next draw.
     */
    public void setBorderlineHeight(float height) {
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        boolean is1Px = height < 2f && density > 2f;
        if (is1Px) {        // 强制2px
            borderlineHeight = 2f;
        } else {
            borderlineHeight = height;
        }
        borderlinePaint.setStrokeWidth(borderlineHeight);
    }

}
