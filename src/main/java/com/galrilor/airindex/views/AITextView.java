/*
 * A TextView that draws three extras around its normal text: a divider bar along the bottom edge,
 * a label placed at the right edge, and a small caption above the text. The constructor reads the
 * styled attributes, builds one Paint for each extra and, when a caption exists, pushes the normal
 * text down by raising the top padding. onMeasure widens the view for the label and caption only
 * when its width is not fixed, and onDraw paints the extras before calling super so the normal
 * text is drawn over them.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.galrilor.airindex.R;

/**
 * 属性包括：分割线颜色，分割线高度，分割线是否在文字之下，分割线的显示与隐藏。
 * 右侧文字内容，文字大小，文字的颜色，文字的粗细，文字距右侧的距离，文字和文字之间的距离;
 * 上方备注文字的颜色，文字的大小，文字距下方的距离;
 */
public class AITextView extends TextView {

    private int lineColor, topTextColor, rightTextColor;
    private Paint linePaint, rightPaint, topPaint;
    /**
     * Sizes are in pixels; a topTextBaseline of 0 means no room has been reserved for the caption
     * yet.
     */
    private float lineHeight, topTextSize, rightTextSize, rightTextMargin, topTextBaseline, topTextPadding, rightTextPadding;
    private boolean showLine, lineBelowText;
    private int fontStyle;
    private String topText, rightText;
    private Rect textBounds;

    public AITextView(Context context) {
        this(context, null, android.R.attr.textViewStyle);
    }

    public AITextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AITextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        rightPaint = new Paint();
        // Only fontStyle 1 makes the right label bold; every other value keeps the default
        // typeface.
        if(fontStyle == 1){
            rightPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        rightPaint.setAntiAlias(true);
        rightPaint.setColor(rightTextColor);
        rightPaint.setTextSize(rightTextSize);

        topPaint = new Paint();
        topPaint.setAntiAlias(true);
        topPaint.setColor(topTextColor);
        topPaint.setTextSize(topTextSize);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);

        textBounds = new Rect();
        layoutTopText();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AITextView, 0, 0);
        showLine = ta.getBoolean(R.styleable.AITextView_aiText02ShowLine, true);
        lineBelowText = ta.getBoolean(R.styleable.AITextView_aiText03LineBelowText, false);
        lineColor = ta.getColor(R.styleable.AITextView_aiText00LineColor, Color.WHITE);
        // Every dimension falls back to a pixel size read from dimension resources.
        lineHeight = (float) ta.getDimensionPixelSize(R.styleable.AITextView_aiText01LineHeight, getDimensionSize(R.dimen.list_divider_height));

        rightText = ta.getString(R.styleable.AITextView_aiText08RightText);
        rightTextColor = ta.getColor(R.styleable.AITextView_aiText11RightTextColor, Color.WHITE);
        rightTextSize = (float) ta.getDimensionPixelSize(R.styleable.AITextView_aiText12RightTextSize, getDimensionSize(R.dimen.text_size_small));
        rightTextPadding = (float) ta.getDimensionPixelSize(R.styleable.AITextView_aiText09RightTextPadding, 0);
        rightTextMargin = (float) ta.getDimensionPixelSize(R.styleable.AITextView_aiText10RightTextMargin, 0);
        fontStyle = ta.getInt(R.styleable.AITextView_aiText13FontStyle, 0);

        topText = ta.getString(R.styleable.AITextView_aiText04TopText);
        topTextColor = ta.getColor(R.styleable.AITextView_aiText06TopTextColor, -1711276033);
        topTextSize = (float) ta.getDimensionPixelSize(R.styleable.AITextView_aiText07TopTextSize, getDimensionSize(R.dimen.text_size_small));
        topTextPadding = (float) ta.getDimensionPixelSize(R.styleable.AITextView_aiText05TopTextPadding, getDimensionSize(R.dimen.defaultTopTextPaddingBottom));
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float width = (float) getMeasuredWidth();
        float height = (float) getMeasuredHeight();

        // With an EXACTLY width nothing is added. Otherwise, for example, a base width of 100, a
        // right label 40 wide, a margin of 8 and a padding of 4 give 152, and a caption 180 wide
        // then raises it to 180. Height is left to super, which already includes the padding
        // reserved for the caption.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            if (!TextUtils.isEmpty(rightText)) {
                width = (width + measureTextWidth(rightPaint, rightText)) + rightTextMargin + rightTextPadding;
            }
            if (!TextUtils.isEmpty(topText)) {
                width = Math.max(measureTextWidth(topPaint, topText), width);
            }
        }

        setMeasuredDimension(Math.round(width), Math.round(height));
    }

    /**
     * Reserves room for the top text by raising the top padding. Example: padding 10, ascent -20,
     * descent 5, topTextPadding 6 give baseline 30 and padding 41. Left, right and bottom padding
     * become 0. This runs from the constructor, or from the first non-empty setTopText of a view
     * built without top text.
     */
    private void layoutTopText() {
        if (!TextUtils.isEmpty(topText)) {
            float oldAscent = topPaint.ascent();
            topTextBaseline = ((float) getPaddingTop()) - oldAscent;
            setPadding(0, Math.round((((((float) getPaddingTop()) + topPaint.descent()) - oldAscent) + topTextPadding)), 0, 0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();

        if (showLine) {
            // The bar spans the full width and is lineHeight thick, ending at the bottom edge.
            canvas.drawRect(0.0f, ((float) measuredHeight) - lineHeight, (float) measuredWidth, (float) measuredHeight, linePaint);
        }

        if (!TextUtils.isEmpty(rightText)) {
            textBounds.setEmpty();
            rightPaint.getTextBounds(rightText, 0, rightText.length(), textBounds);
            // The label ends rightTextPadding from the right edge, and its baseline centres it
            // vertically: a height of 48 and a bounds centerY of -7 give y = 31. With
            // lineBelowText it is raised by the bar's height.
            float x = ((float) measuredWidth - measureTextWidth(rightPaint, rightText)) - rightTextPadding;
            float y = (float) (measuredHeight / 2 - textBounds.centerY());
            if (lineBelowText) {
                y -= lineHeight;
            }
            canvas.drawText(rightText, x, y, rightPaint);
        }
        if(!TextUtils.isEmpty(topText)){
            float y = topTextBaseline;
            // layoutTopText sets the left padding to 0, so the caption starts at the left edge
            // unless the padding is changed later.
            float x = (float) getPaddingLeft();
            canvas.drawText(topText, x, y, topPaint);
        }
        super.onDraw(canvas);
    }

    public void setLineColor(int color) {
        // While the divider is hidden the colour change is dropped, not stored for later.
        if (showLine) {
            this.lineColor = color;
            linePaint.setColor(this.lineColor);
            invalidate();
        }
    }

    public void setRightText(String text) {
        // Null-safe comparison, so setting the same text again skips a layout pass.
        if (!TextUtils.equals(text, rightText)) {
            rightText = text;
            requestLayout();
            invalidate();
        }
    }

    public void setRightText(int resId) {
        setRightText(getResources().getString(resId));
    }

    public void setTopText(int resId) {
        setTopText(getResources().getString(resId));
    }

    /**
     * Changes the drawn label; the top padding is reserved once, by the first non-empty top text.
     */
    public void setTopText(String text){
        topText = text;
        if (topTextBaseline == 0) {
            layoutTopText();
        }
        requestLayout();
        invalidate();
    }

    @Override
    public void setLineHeight(int dimenId) {
        lineHeight = (float) getDimensionSize(dimenId);
        invalidate();
    }

    private int getDimensionSize(int dimenId) {
        return getContext().getResources().getDimensionPixelSize(dimenId);
    }

    private float measureTextWidth(Paint paint, String text) {
        if (TextUtils.isEmpty(text)) {
            return 0.0f;
        }
        return paint.measureText(text);
    }

}
