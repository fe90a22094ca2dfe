/*
 * A single-row view that draws, from left to right, an optional rotated icon in a slot as wide as
 * its diagonal, an optional plain icon, the rightText string and then the leftText string. Content
 * comes from XML attributes or from setters: setContent with resource ids, setText, setLowTemp and
 * setHighTemp, setWeatherDrawable and setWindBitmap, each of which requests layout and redraw.
 * measureWidth adds up the widths of the pieces present plus spacing between them, measureHeight
 * takes the tallest piece, and onDraw moves textLeft through the same pieces in the same order.
 * textAlignMode picks between vertically centred and bottom-based text baselines.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.App;
import com.galrilor.airindex.R;
import com.galrilor.airindex.util.IndexTable;

/*
 * 天气视图
 */

public class AIWeatherView extends View {

    private Paint leftPaint, rightPaint;
    /**
     * iconDiagonal is the width reserved for the rotated icon; iconRotation is in degrees and
     * applied only while drawing.
     */
    private float itemSpacing, horizontalPadding, iconDiagonal, iconRotation;
    private String leftText, rightText;
    private Drawable iconDrawable, rotatedIconDrawable;
    private int leftTextColor, rightTextColor, leftTextSize, rightTextSize, textAlignMode;
    private Rect textBounds;

    public AIWeatherView(Context context) {
        // Both shorter constructors pass textViewStyle as the default style attribute.
        this(context, null, android.R.attr.textViewStyle);
    }

    public AIWeatherView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AIWeatherView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);

        // Both text paints use the app-wide typeface.
        Typeface typeface = App.getInstance().getTypeface();

        leftPaint = new Paint();
        leftPaint.setTypeface(typeface);
        leftPaint.setAntiAlias(true);
        leftPaint.setColor(leftTextColor);
        leftPaint.setTextSize(this.leftTextSize);

        rightPaint = new Paint();
        rightPaint.setTypeface(typeface);
        rightPaint.setAntiAlias(true);
        rightPaint.setColor(rightTextColor);
        rightPaint.setTextSize(this.rightTextSize);

        textBounds = new Rect();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AIWeatherView, 0, 0);
        leftText = ta.getString(R.styleable.AIWeatherView_aiWeather00LeftText);
        leftTextColor = ta.getColor(R.styleable.AIWeatherView_aiWeather01LeftTextColor, -1711276033);
        leftTextSize = ta.getDimensionPixelSize(R.styleable.AIWeatherView_aiWeather02LeftTextSize, getDimensionSize(R.dimen.text_size_normal));

        rightText = ta.getString(R.styleable.AIWeatherView_aiWeather05RightText);
        rightTextColor = ta.getColor(R.styleable.AIWeatherView_aiWeather06RightTextColor, Color.WHITE);
        rightTextSize = ta.getDimensionPixelSize(R.styleable.AIWeatherView_aiWeather07RightTextSize, getDimensionSize(R.dimen.text_size_normal));

        itemSpacing = ta.getDimensionPixelSize(R.styleable.AIWeatherView_aiWeather08ItemSpacing, getDimensionSize(R.dimen.dip_5));
        horizontalPadding = (float) ta.getDimensionPixelSize(R.styleable.AIWeatherView_aiWeather03HorizontalPadding, 0);
        // A missing attribute gives align mode 1, which centres the text vertically.
        textAlignMode = ta.getInt(R.styleable.AIWeatherView_aiWeather04TextAlignMode, 1);

        int rotatedIconResId = ta.getResourceId(R.styleable.AIWeatherView_aiWeather09RotatedIcon, 0);
        if (rotatedIconResId != 0) {
            rotatedIconDrawable = getResources().getDrawable(rotatedIconResId);
            rotatedIconDrawable.setBounds(0, 0, rotatedIconDrawable.getIntrinsicWidth(), rotatedIconDrawable.getIntrinsicHeight());
            // The slot is as wide as the icon's diagonal so the icon fits at any angle; a 30x40
            // icon gets a 50-pixel slot.
            iconDiagonal = (float) Math.hypot((double) rotatedIconDrawable.getIntrinsicWidth(), (double) rotatedIconDrawable.getIntrinsicHeight());
        }

        iconDrawable = ta.getDrawable(R.styleable.AIWeatherView_aiWeather10Icon);
        if (iconDrawable != null) {
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        }
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are not consulted, so the view always takes its content size.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int widthMeasureSpec) {
        float viewWidth = 0.0f;
        int textCount = 0;

        if (rotatedIconDrawable != null) {
            viewWidth = 0.0f + iconDiagonal;
        }

        if (iconDrawable != null) {
            viewWidth += (float) iconDrawable.getIntrinsicWidth();
            // The plain icon counts as an item, so spacing also separates it from the first text;
            // the rotated icon does not count and gets no spacing.
            textCount = 1;
        }

        if (!TextUtils.isEmpty(leftText)) {
            viewWidth = measureTextWidth(leftPaint, leftText) + viewWidth;
            textCount++;
        }

        if (!TextUtils.isEmpty(rightText)) {
            viewWidth = measureTextWidth(rightPaint, rightText) + viewWidth;
            textCount++;
        }

        if (textCount > 1) {
            // Example: icon 24, left text 30, right text 20 and spacing 5 give 74 plus 2 x 5 = 84,
            // before padding is added.
            viewWidth += ((float) (textCount - 1)) * itemSpacing;
        }

        // horizontalPadding is added once, on top of the left and right padding.
        return Math.round(viewWidth + ((getPaddingLeft() + getPaddingRight()) + horizontalPadding));
    }

    private int measureHeight(int heightMeasureSpec) {
        float viewHeight = 0.0f;

        if (rotatedIconDrawable != null) {
            viewHeight = Math.max(0.0f, (float) rotatedIconDrawable.getIntrinsicHeight());
        }

        if (iconDrawable != null) {
            viewHeight = Math.max(viewHeight, (float) iconDrawable.getIntrinsicHeight());
        }

        if (!TextUtils.isEmpty(leftText)) {
            // Text height is taken from the font metrics as bottom minus top, not from the text's
            // own bounds.
            viewHeight = Math.max(viewHeight, getFontHeight(leftPaint.getFontMetrics()));
        }

        if (!TextUtils.isEmpty(rightText)) {
            viewHeight = Math.max(viewHeight, getFontHeight(rightPaint.getFontMetrics()));
        }

        return Math.round(viewHeight + (((float) getPaddingTop()) + ((float) getPaddingBottom())));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int measuredHeight = getHeight();
        float textLeft = (float) getPaddingLeft();
        float top = 0.0f;

        // 绘制左侧旋转图标
        if (rotatedIconDrawable != null) {
            // Centres the icon vertically, rotates it about its own centre, and centres it across its
            // diagonal-wide slot.
            top = (((float) measuredHeight) - ((float) rotatedIconDrawable.getIntrinsicHeight())) / 2.0f;
            canvas.save();
            float center = ((float) measuredHeight) / 2.0f;
            // Rotation is skipped at 0 degrees, and save/restore keeps the rotation and
            // translation from affecting the pieces drawn after it.
            if (iconRotation != 0.0f) {
                canvas.rotate(iconRotation, textLeft + (iconDiagonal / 2.0f), center);
            }
            canvas.translate(textLeft + ((iconDiagonal - ((float) rotatedIconDrawable.getIntrinsicWidth())) / 2.0f), top);
            rotatedIconDrawable.draw(canvas);
            canvas.restore();
            // The pen moves right by the full slot width with no spacing, matching measureWidth.
            textLeft += iconDiagonal;
        }

        // 绘制图标
        if (iconDrawable != null) {
            top = (((float) measuredHeight) - ((float) iconDrawable.getIntrinsicHeight())) / 2.0f;
            canvas.save();
            canvas.translate(textLeft, top);
            iconDrawable.draw(canvas);
            canvas.restore();
            textLeft += (float) iconDrawable.getIntrinsicWidth();
            textLeft += itemSpacing;
        }

        // 绘制右侧文字
        if (!TextUtils.isEmpty(rightText)) {
            textBounds.setEmpty();
            rightPaint.getTextBounds(rightText, 0, rightText.length(), textBounds);
            // 处理文字居中与底对齐
            if (textAlignMode == 1) {
                // Mode 1 centres the baseline: a height of 40 and a bounds centerY of -6 give 26.
                // Any other mode uses the height minus centerY.
                top = (float) ((measuredHeight / 2) - textBounds.centerY());
            } else {
                top = (float) measuredHeight - textBounds.centerY();
            }
            canvas.drawText(rightText, textLeft, top, rightPaint);

            // Spacing follows the right text, so the left text starts one gap after it.
            textLeft += measureTextWidth(rightPaint, rightText);
            textLeft += itemSpacing;
        }

        // 绘制左侧文字
        if (!TextUtils.isEmpty(leftText)) {
            textBounds.setEmpty();
            leftPaint.getTextBounds(leftText, 0, leftText.length(), textBounds);
            if (textAlignMode == 1) {
                top = (float) ((measuredHeight / 2) - textBounds.centerY());
            } else {
                top = (float) measuredHeight - textBounds.centerY();
            }
            canvas.drawText(leftText, textLeft, top, leftPaint);
        }

    }

    /**
     *
     * @param iconResId 图标的id
     * @param rotatedIconResId 旋转图标的id
     * @param rotation 旋转图标的旋转角度
     * @param rightTextResId 右侧文字的值，-1000 表示不显示
     * @param leftTextResId 左边文字的值，-1000 表示不显示
     */
    public void setContent(int iconResId, int rotatedIconResId, float rotation, int rightTextResId, int leftTextResId) {
        // An id of 0 removes the icon, and its width stops counting at the next measure.
        if (iconResId == 0) {
            iconDrawable = null;
        } else {
            iconDrawable = getResources().getDrawable(iconResId);
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
        }
        if (rotatedIconResId == 0) {
            this.rotatedIconDrawable = null;
            // Without a rotated icon the rotation is reset, so a later icon does not inherit the
            // old angle.
            iconRotation = 0.0f;
        } else {
            rotatedIconDrawable = getResources().getDrawable(rotatedIconResId);
            rotatedIconDrawable.setBounds(0, 0, rotatedIconDrawable.getIntrinsicWidth(), rotatedIconDrawable.getIntrinsicHeight());
            iconDiagonal = (float) Math.hypot((double) rotatedIconDrawable.getIntrinsicWidth(), (double) rotatedIconDrawable.getIntrinsicHeight());
            iconRotation = rotation;
        }
        if (-1000 == leftTextResId) {
            leftText = null;
        } else {
            leftText = IndexTable.getText(getResources(), leftTextResId);
        }
        if (-1000 == rightTextResId) {
            rightText = null;
        } else {
            rightText = IndexTable.getText(getResources(), rightTextResId);
        }
        requestLayout();
        invalidate();
    }

    /** The row's label: a day or an hour. */
    public void setText(String text) {
        // Replaces only the left text; the temperatures stay in the right text.
        leftText = text;
        requestLayout();
        invalidate();
    }

    public void setTextColor(int color) {
        // One colour is applied to both texts.
        leftPaint.setColor(color);
        rightPaint.setColor(color);
        invalidate();
    }

    /** Gravity.CENTER_VERTICAL centres the texts (align mode 1); others set them on the bottom. */
    public void setGravity(int gravity) {
        // Only the vertical bits are tested: CENTER_VERTICAL, alone or combined with horizontal
        // flags, gives mode 1 and anything else gives 0.
        textAlignMode = (gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.CENTER_VERTICAL ? 1 : 0;
        invalidate();
    }

    /**
     * Either value may still be null; showTemps joins whatever has been set.
     */
    private String lowTemp, highTemp;

    /** A day's low, shown before its high. */
    public void setLowTemp(int celsius) {
        // The value is shown with a degree sign, e.g. 12 becomes "12°".
        lowTemp = celsius + "\u00b0";
        showTemps();
    }

    public void setHighTemp(int celsius) {
        highTemp = celsius + "\u00b0";
        showTemps();
    }

    private void showTemps() {
        // Low only gives "12°", high only gives "20°", and both give "12° / 20°"; while neither is
        // set the right text is null and not drawn.
        rightText = lowTemp == null ? highTemp : highTemp == null ? lowTemp : lowTemp + " / " + highTemp;
        requestLayout();
        invalidate();
    }

    public void setWeatherDrawable(Drawable drawable) {
        iconDrawable = drawable;
        // A null drawable removes the icon; otherwise its bounds are set to its intrinsic size.
        if (drawable != null) drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        requestLayout();
        invalidate();
    }

    /** The wind icon, already turned to the wind's direction. */
    public void setWindBitmap(Bitmap bitmap) {
        rotatedIconDrawable = bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        if (rotatedIconDrawable != null) {
            rotatedIconDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // The slot width follows the bitmap's diagonal, e.g. 30x40 gives 50.
            iconDiagonal = (float) Math.hypot(bitmap.getWidth(), bitmap.getHeight());
        }
        requestLayout();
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

    private float getFontHeight(Paint.FontMetrics fontMetrics) {
        return fontMetrics.bottom - fontMetrics.top;
    }

    /**
     * Drops the paints, icons, texts and bounds; setTextColor uses the paints, so it must not be
     * called after this.
     */
    public void releaseResources() {
        leftPaint = null;
        rightPaint = null;
        iconDrawable = null;
        rotatedIconDrawable = null;
        leftText = null;
        rightText = null;
        textBounds = null;
    }

}
