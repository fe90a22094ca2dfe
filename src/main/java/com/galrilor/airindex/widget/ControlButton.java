/*
 * Draws an optional icon at the left, centred vertically, with one or two lines of text to its
 * right. Attributes supply the texts, colours, sizes, icon padding and line offset, and one shared
 * Paint is reconfigured for each text before it is measured or drawn. onMeasure computes the width
 * from the wider text, then the height, which also stores the primary font height that onDraw
 * needs for the second line, so measuring must come before drawing. Without secondary text the
 * primary line is centred; with it, the primary line sits at the top padding and the secondary one
 * font height plus lineOffset below.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

public class ControlButton extends View {

    private String primaryText, secondaryText;
    private int primaryTextColor, secondaryTextColor;
    /**
     * Extra space between the two lines, defaulting to the dip_1 dimension.
     */
    private float secondaryTextOffset;
    private int primaryTextSize, secondaryTextSize;
    private Paint textPaint;
    private Drawable icon;
    private Resources resources = getResources();
    private int iconPadding;
    private int iconHeight, iconWidth;
    /**
     * Last results of onMeasure; onDraw centres the single-line text against measuredHeight.
     */
    private int measuredWidth, measuredHeight;
    /**
     * Line height at the primary text size, set in measureHeight and used in onDraw to place the
     * second line.
     */
    private float fontHeight;
    private Rect textBounds;

    public ControlButton(Context context, AttributeSet attrs) {
        // Passes textViewStyle as the default style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ControlButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initPaints();
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textBounds = new Rect();
    }

    /**
     * Height from the font's top to bottom metric, enough for the tallest and lowest glyphs.
     */
    private float fontHeight(Paint.FontMetrics fm) {
        return fm.bottom - fm.top;
    }

    /**
     * Null or empty text measures as 0 without reaching the paint.
     */
    private float measureText(Paint paint, String text) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        return paint.measureText(text);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ControlButton, 0, 0);

        primaryText = ta.getString(R.styleable.ControlButton_primaryText);
        primaryTextColor = ta.getColor(R.styleable.ControlButton_primaryTextColor, Color.WHITE);
        primaryTextSize = ta.getDimensionPixelSize(R.styleable.ControlButton_primaryTextSize,
                resources.getDimensionPixelSize(R.dimen.text_size_normal));

        secondaryText = ta.getString(R.styleable.ControlButton_secondaryText);
        secondaryTextColor = ta.getColor(R.styleable.ControlButton_secondaryTextColor, Color.WHITE);
        secondaryTextSize = ta.getDimensionPixelSize(R.styleable.ControlButton_secondaryTextSize,
                resources.getDimensionPixelSize(R.dimen.text_size_normal));

        iconPadding = ta.getDimensionPixelSize(R.styleable.ControlButton_android_drawablePadding,
                resources.getDimensionPixelSize(R.dimen.dip_3));

        secondaryTextOffset = ta.getDimension(R.styleable.ControlButton_lineOffset,
                resources.getDimension(R.dimen.dip_1));

        // The icon is loaded only when drawableStart is set; its bounds are fixed at intrinsic
        // size from 0,0, so onDraw positions it with a canvas translation. Without an icon its
        // size stays 0 and drops out of the layout sums.
        int id = ta.getResourceId(R.styleable.ControlButton_android_drawableStart, 0);
        if (id != 0) {
            icon = resources.getDrawable(id);
            iconWidth = icon.getIntrinsicWidth();
            iconHeight = icon.getIntrinsicHeight();
            icon.setBounds(0, 0, iconWidth, iconHeight);
        }
        ta.recycle();
    }

    private int measureHeight(int heightMeasure) {
        int measureMode = MeasureSpec.getMode(heightMeasure);
        int measureSize = MeasureSpec.getSize(heightMeasure);
        float result = 0;
        // onMeasure calls measureWidth before this method, and measureWidth may leave textPaint
        // at the secondary size.
        textPaint.setTextSize(primaryTextSize);
        fontHeight = fontHeight(textPaint.getFontMetrics());

        if (measureMode == MeasureSpec.EXACTLY) {
            result = measureSize;
        } else {
            float textHeight = 0;
            // Room for two primary-size lines plus the offset, even when there is no secondary
            // text; the taller of this and the icon, plus vertical padding, is then capped under
            // AT_MOST.
            textHeight = fontHeight * 2 + secondaryTextOffset;
            result = Math.max(iconHeight, textHeight) + getPaddingTop()
                    + getPaddingBottom();

            if (measureMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, measureSize);
            }
        }
        return Math.round(result);
    }

    private int measureWidth(int widthMeasure) {

        int measureMode = MeasureSpec.getMode(widthMeasure);
        int measureSize = MeasureSpec.getSize(widthMeasure);
        float result = 0;

        if (measureMode == MeasureSpec.EXACTLY) {
            result = measureSize;
        } else {

            float primaryTextWidth = 0f;
            if (!TextUtils.isEmpty(primaryText)) {
                textPaint.setTextSize(primaryTextSize);
                primaryTextWidth = measureText(textPaint, primaryText);
            }

            float secondaryTextWidth = 0f;
            if (!TextUtils.isEmpty(secondaryText)) {
                textPaint.setTextSize(secondaryTextSize);
                secondaryTextWidth = measureText(textPaint, secondaryText);
            }

            // The wider of the two lines sets the text width; iconPadding is added even without an
            // icon, while iconWidth is then 0.
            float textWidth = Math.max(primaryTextWidth, secondaryTextWidth);

            result = textWidth + iconWidth + iconPadding + getPaddingLeft()
                    + getPaddingRight();

            if (measureMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, measureSize);
            }
        }

        return Math.round(result);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float x;
        float y;
        // draw drawable
        if (icon != null) {
            x = getPaddingLeft();
            y = (getHeight() - iconHeight) / 2f;
            // save and restore around the translation keep the later text coordinates in view
            // space.
            canvas.save();
            canvas.translate(x, y);
            icon.draw(canvas);
            canvas.restore();
        }

        if (TextUtils.isEmpty(secondaryText)) {
            x = getPaddingLeft() + iconWidth + iconPadding;
            if (!TextUtils.isEmpty(primaryText)) {
                textBounds.setEmpty();
                textPaint.setColor(primaryTextColor);
                // setColor restores the colour's full alpha first, so the dimming to about half
                // opacity is applied fresh on each draw and goes away once the view is enabled
                // again.
                if (!isEnabled()) {
                    textPaint.setAlpha(127);
                }
                textPaint.setTextSize(primaryTextSize);
                textPaint.getTextBounds(primaryText, 0, primaryText.length(),
                        textBounds);
                // Centres the glyph bounds on the measured height: with height 60 and bounds from
                // -20 to 4 around the baseline, centerY is -8 and the baseline lands at 38,
                // placing the glyphs between 18 and 42.
                y = measuredHeight / 2f - textBounds.centerY();
                canvas.drawText(primaryText, x, y, textPaint);
            }
        } else {
            x = getPaddingLeft() + iconWidth + iconPadding;
            if (!TextUtils.isEmpty(primaryText)) {
                textBounds.setEmpty();
                textPaint.setColor(primaryTextColor);
                if (!isEnabled()) {
                    textPaint.setAlpha(127);
                }
                textPaint.setTextSize(primaryTextSize);
                textPaint.getTextBounds(primaryText, 0, primaryText.length(),
                        textBounds);
                // Subtracting the negative bounds top puts the top of the tallest glyph right at
                // the top padding.
                y = getPaddingTop() - textBounds.top;
                canvas.drawText(primaryText, x, y, textPaint);
            }

            textBounds.setEmpty();

            textPaint.setColor(secondaryTextColor);
            textPaint.setTextSize(secondaryTextSize);
            textPaint.getTextBounds(secondaryText, 0, secondaryText.length(),
                    textBounds);
            // The second line starts below a full primary-size line plus the offset, again aligned
            // by its own glyph top.
            y = getPaddingTop() + fontHeight + secondaryTextOffset
                    - textBounds.top;
            canvas.drawText(secondaryText, x, y, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is measured before height; measureHeight resets the text size because of this
        // order.
        measuredWidth = measureWidth(widthMeasureSpec);
        measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Uses the drawable's intrinsic size as its bounds; the view is not re-measured here, so a
     * different size only changes the layout after the next measure pass.
     */
    public void setDrawable(Drawable drawable) {
        this.icon = drawable;
        iconWidth = drawable.getIntrinsicWidth();
        iconHeight = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, iconWidth, iconHeight);
        invalidate();
    }

    /**
     * Needs an icon, from drawableStart or setDrawable, because it calls the drawable directly.
     */
    public void setDrawableAlpha(int alpha) {
        icon.setAlpha(alpha);
        invalidate();
    }

    public void setValueText(int resId) {
        setValueText(resources.getString(resId));
    }

    /**
     * Replaces the second line and redraws without re-measuring, so the width stays as last
     * measured.
     */
    public void setValueText(String text) {
        secondaryText = text;
        invalidate();
    }

}
