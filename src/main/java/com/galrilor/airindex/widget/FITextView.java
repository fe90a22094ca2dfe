/*
 * Extends the font-aware text view with decorations painted around the normal TextView text:
 * optional top and bottom divider lines, a side label on each edge (leftText and rightText) and a
 * small caption above the main text (topText). The constructor reads the styled attributes,
 * creates one shared textPaint that each draw and measure step reconfigures through the
 * apply...TextPaint helpers, and reserves top padding for the caption. onMeasure widens the view
 * for the side labels when its width is not fixed. onDraw chooses a mirrored layout when the
 * configuration was right-to-left at construction.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

public class FITextView extends FontTextView {

    private boolean showTopBorderline;
    private boolean showBottomBorderline;
    private boolean offsetForBorderline;
    private Paint borderlinePaint;
    private int borderlineColor;
    private float borderlineHeight;
    private String rightText;
    private String topText;
    private String leftText;
    private float rightTextSize;
    private float rightTextMargin;
    private float rightTextLeftMargin;
    private int rightTextColor;
    private boolean rightTextBold;
    private int leftTextColor;
    private float leftTextSize;
    private int topTextColor;
    private float topTextSize;
    private float topTextSpacing;
    /**
     * Baseline y of the caption, computed by adjustTopPadding; it stays 0 until a non-empty
     * caption has been laid out, and setTopText uses that 0 as its signal to lay one out.
     */
    private float topTextBaseline;
    /**
     * Shared by the three labels. Any code that draws or measures a label must call that label's
     * apply...TextPaint helper first, because size, colour and bold state are left over from the
     * last label.
     */
    private Paint textPaint;
    private Rect textBounds;
    /**
     * Read once in the constructor, so a later change of layout direction does not switch the
     * drawing path.
     */
    private boolean isRtl;

    public FITextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FITextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttributes(context, attrs);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textBounds = new Rect();

        // borderlinePaint stays null when neither line is enabled from attributes, so code that
        // touches it must check the flags or the paint first.
        if (showTopBorderline || showBottomBorderline) {
            borderlinePaint = new Paint();
            borderlinePaint.setAntiAlias(true);
            borderlinePaint.setColor(borderlineColor);
            setBorderlineHeight(borderlineHeight);
        }

        // Must run after initAttributes, since it needs topText, the caption size and spacing, and
        // the top padding already set from XML.
        adjustTopPadding();

        isRtl = isLayoutRtlCompat();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.FITextView, 0, 0);

        offsetForBorderline = a.getBoolean(R.styleable.FITextView_offsetForBorderline, false);

        // borderline
        showTopBorderline = a.getBoolean(R.styleable.FITextView_showTopBorderline, false);
        showBottomBorderline = a.getBoolean(R.styleable.FITextView_showBottomBorderline, false);
        borderlineColor = a.getColor(R.styleable.FITextView_borderlineColor, 0x30000000);
        // getDimensionPixelSize gives a whole pixel count; it is stored as a float and may still
        // be raised to 2 by setBorderlineHeight in the constructor.
        borderlineHeight = a.getDimensionPixelSize(R.styleable.FITextView_borderlineHeight, dimenPx(R.dimen.list_divider_height));

        // Right textView
        rightText = a.getString(R.styleable.FITextView_rightText);
        rightTextSize = a.getDimensionPixelSize(R.styleable.FITextView_rightTextSize, dimenPx(R.dimen.text_size_small));
        rightTextBold = a.getBoolean(R.styleable.FITextView_rightTextBold, false);
        rightTextColor = a.getColor(R.styleable.FITextView_rightTextColor, 0xffffffff);
        rightTextLeftMargin = a.getDimensionPixelSize(R.styleable.FITextView_rightTextLeftMargin, 0);
        rightTextMargin = a.getDimensionPixelSize(R.styleable.FITextView_rightTextMargin, 0);

        // left textView
        leftText = a.getString(R.styleable.FITextView_leftText);
        leftTextSize = a.getDimensionPixelSize(R.styleable.FITextView_leftTextSize, dimenPx(R.dimen.text_size_small));
        leftTextColor = a.getColor(R.styleable.FITextView_leftTextColor, 0xffffffff);

        // Title
        topText = a.getString(R.styleable.FITextView_topText);
        topTextSize = a.getDimensionPixelSize(R.styleable.FITextView_topTextSize, dimenPx(R.dimen.text_size_small));
        topTextColor = a.getColor(R.styleable.FITextView_topTextColor, 0x99ffffff);
        // The attribute named topTextMargin feeds topTextSpacing, the gap added below the
        // caption's descent before the main text.
        topTextSpacing = a.getDimensionPixelSize(R.styleable.FITextView_topTextMargin, dimenPx(R.dimen.dip_1));
        a.recycle();
    }

    private boolean isLayoutRtlCompat() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private int dimenPx(int dimenRes) {
        Context context = getContext();
        return context.getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * Returns 0 for null or empty text, so callers can add the result to a width without checking.
     */
    private float measureText(Paint paint, String text) {
        if (TextUtils.isEmpty(text)) {
            return 0f;
        }
        return paint.measureText(text);
    }

    /**
     * Grows the top padding by the caption's full line height plus the spacing, and places the
     * caption baseline inside that band. Example: padding 10, ascent -28, descent 7, spacing 3
     * give baseline 10 + 28 = 38 and new padding 10 + 28 + 7 + 3 = 48. Left padding is kept, while
     * right and bottom padding are set to 0.
     */
    private void adjustTopPadding() {
        if (TextUtils.isEmpty(topText)) {
            return;
        }

        applyTopTextPaint();
        float ascent = textPaint.ascent();
        topTextBaseline = getPaddingTop() - ascent;

        float paddingTop = getPaddingTop();
        float descent = textPaint.descent();
        paddingTop -= ascent;
        paddingTop += descent;
        paddingTop += topTextSpacing;
        setPadding(getPaddingLeft(), Math.round(paddingTop), 0, 0);
    }

    private void applyLeftTextPaint() {
        textPaint.setFakeBoldText(false);
        textPaint.setColor(leftTextColor);
        textPaint.setTextSize(leftTextSize);
    }

    private void applyRightTextPaint() {
        textPaint.setFakeBoldText(rightTextBold);
        textPaint.setColor(rightTextColor);
        textPaint.setTextSize(rightTextSize);
    }

    private void applyTopTextPaint() {
        textPaint.setFakeBoldText(false);
        textPaint.setColor(topTextColor);
        textPaint.setTextSize(topTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getMeasuredHeight();
        int width = getMeasuredWidth();

        // The top line is a stroke along y = 0, while the bottom one is a filled band
        // borderlineHeight pixels tall ending at the bottom edge.
        if (showTopBorderline) {
            canvas.drawLine(0f, 0f, width, 0f, borderlinePaint);
        }

        if (showBottomBorderline) {
            canvas.drawRect(0f, height - borderlineHeight, width, height, borderlinePaint);
        }

        if (isRtl) {
            drawTextsRtl(canvas, width, height);
        } else {
            drawTexts(canvas, width, height);
        }

        // The TextView text is drawn after the decorations, so it sits on top of any label it
        // overlaps.
        super.onDraw(canvas);
    }

    /**
     * Left-to-right layout: left label at the top-left corner, right label against the right edge
     * and vertically centred, caption at the left padding on its reserved baseline.
     */
    private void drawTexts(Canvas canvas, int width, int height) {
        float startX;
        float startY;

        if (!TextUtils.isEmpty(leftText)) {
            applyLeftTextPaint();
            // A baseline of descent minus ascent, one full line height, keeps the glyphs below the
            // top edge; x is 0, so padding is ignored.
            startY = textPaint.descent() - textPaint.ascent();
            canvas.drawText(leftText, 0f, startY, textPaint);
        }

        if (!TextUtils.isEmpty(rightText)) {
            applyRightTextPaint();
            textBounds.setEmpty();
            textPaint.getTextBounds(rightText, 0, rightText.length(), textBounds);
            // Right-aligned, so the label ends rightTextMargin pixels from the right edge.
            startX = width - measureText(textPaint, rightText) - rightTextMargin;
            // Centres the inked glyphs: for height 100 and bounds centerY -10 the baseline is 50 +
            // 10 = 60, putting the glyph centre at y 50. height / 2 is integer division, so an odd
            // height rounds down.
            startY = height / 2 - textBounds.centerY();
            // Raises the label by the full borderline height.
            if (offsetForBorderline) {
                startY -= borderlineHeight;
            }
            canvas.drawText(rightText, startX, startY, textPaint);
        }

        if (!TextUtils.isEmpty(topText)) {
            applyTopTextPaint();
            startX = getPaddingLeft();
            canvas.drawText(topText, startX, topTextBaseline, textPaint);
        }
    }

    /**
     * Mirrored layout: rightText goes to the left edge, leftText to the right edge and vertically
     * centred, and the caption is right-aligned. Only leftText is raised here for
     * offsetForBorderline, and its gap from the right edge is rightTextMargin.
     */
    private void drawTextsRtl(Canvas canvas, int width, int height) {
        float startX;
        float startY;

        if (!TextUtils.isEmpty(rightText)) {
            applyRightTextPaint();
            textBounds.setEmpty();
            textPaint.getTextBounds(rightText, 0, rightText.length(), textBounds);
            startX = rightTextMargin;
            startY = height / 2 - textBounds.centerY();
            canvas.drawText(rightText, startX, startY, textPaint);
        }

        if (!TextUtils.isEmpty(leftText)) {
            applyLeftTextPaint();
            textBounds.setEmpty();
            textPaint.getTextBounds(leftText, 0, leftText.length(), textBounds);
            startX = width - measureText(textPaint, leftText) - rightTextMargin;
            startY = height / 2 - textBounds.centerY();
            if (offsetForBorderline) {
                startY -= borderlineHeight;
            }
            canvas.drawText(leftText, startX, startY, textPaint);
        }

        if (!TextUtils.isEmpty(topText)) {
            applyTopTextPaint();
            textBounds.setEmpty();
            textPaint.getTextBounds(topText, 0, topText.length(), textBounds);
            // The left padding is used as the caption's distance from the right edge, mirroring
            // the x of getPaddingLeft() in the left-to-right path.
            startX = width - measureText(textPaint, topText) - getPaddingLeft();
            startY = topTextBaseline;
            canvas.drawText(topText, startX, startY, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The TextView measures first; label widths are then added on top of its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        float width = getMeasuredWidth();
        float height = getMeasuredHeight();

        if (widthMode != MeasureSpec.EXACTLY) {            // 非EXACTLY模式才需要重算宽度
            // Side labels add their widths plus the right label's margins; the caption only raises
            // the width to its own width. Example: base 100, right label 40 with margins 8 and 12,
            // left label 30 give 190; a 220-wide caption then makes it 220.
            if (!TextUtils.isEmpty(rightText)) {
                applyRightTextPaint();
                width += measureText(textPaint, rightText);
                width += rightTextLeftMargin;
                width += rightTextMargin;
            }
            if (!TextUtils.isEmpty(leftText)) {
                applyLeftTextPaint();
                width += measureText(textPaint, leftText);
            }
            if (!TextUtils.isEmpty(topText)) {
                applyTopTextPaint();
                float topTextWidth = measureText(textPaint, topText);
                width = Math.max(topTextWidth, width);
            }
        }

        // Height stays as the TextView measured it, which already includes any padding reserved
        // for the caption.
        setMeasuredDimension(Math.round(width), Math.round(height));
    }

    public void setBorderlineColor(int color) {
        if (!showTopBorderline && !showBottomBorderline) {            //如果不显示边线，不需要设置
            return;
        }

        borderlineColor = color;
        borderlinePaint.setColor(color);
    }

    /**
     * Stroke widths under 2 px on screens with density above 2 are raised to 2 px: 1 px at density
     * 3 becomes 2, while 1 px at density exactly 2 stays 1.
     */
    private void setBorderlineHeight(float height) {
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

    /**
     * Takes a dimension resource id, not pixels. The value is always stored, but the 2 px rule and
     * the new stroke width apply only when a line was enabled at inflation.
     */
    public void setBorderlineHeight(int height) {
        borderlineHeight = dimenPx(height);
        if (borderlinePaint != null) {
            setBorderlineHeight(borderlineHeight);
        }
        invalidate();
    }

    public void setRightText(int resId) {
        setRightText(getResources().getString(resId));
    }

    public void setRightText(String text) {
        if (TextUtils.equals(text, rightText)) {       //与原text相同，不做进一步处理
            return;
        }

        rightText = text;
        invalidate();
    }

    public void setTopText(int resId) {
        setTopText(getResources().getString(resId));
    }

    /**
     * Clearing the caption does not give back the reserved padding; the band just stays blank.
     */
    public void setTopText(String text) {
        topText = text;
        // The top padding and baseline are reserved once, by the first non-empty top text.
        if (topTextBaseline == 0) {
            adjustTopPadding();
        }
        invalidate();
    }

}
