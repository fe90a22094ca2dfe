/*
 * Draws an optional top drawable above a single line of text, with both centered horizontally, and
 * rotates the drawable about its own center by a fixed angle. readAttributes fills the text,
 * colour, size, spacing and drawable from XML before the constructor builds the Paint from those
 * fields, so both measuring and drawing depend on that order. onMeasure sizes the view to the
 * wider of text and drawable, and to their stacked heights plus spacing and padding. onDraw then
 * places the drawable at the top padding and the text baseline near the bottom edge.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

import app.util2.Log2;

/**
 * 显示风向情况的View。
 */
public class WindView extends View {
    private String text;
    private Drawable drawable;
    /**
     * Degrees passed to Canvas.rotate; a value of 0 skips the rotate call entirely.
     */
    private float rotation; // 旋转角度
    private int textColor;
    private int textSize;
    private int spacing; // 文本距 风向drawable的距离
    private Paint paint;
    /**
     * Reused on every draw to hold the text's glyph box, so no Rect is allocated per frame.
     */
    private Rect textBounds;

    public WindView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public WindView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        this.readAttributes(context, attributeSet);
        // Built after readAttributes because its colour and size come from the fields that call
        // sets.
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(this.textColor);
        this.paint.setTextSize((float)this.textSize);
        this.textBounds = new Rect();
    }

    // convenience method to get the height of a font
    private float fontHeight(Paint.FontMetrics fm) {
        // Full line height from the lowest descent to the highest ascent; top is negative, so top
        // -15 and bottom 4 give 19.
        return fm.bottom - fm.top;
    }

    private int getPixelSize(int id) {
        return getContext().getResources().getDimensionPixelSize(id);
    }

    private float measureTextWidth(Paint paint, String str) {
        return TextUtils.isEmpty(str) ? 0 : paint.measureText(str);
    }

    private int measureWidth(int widthMeasureSpec) {
        float width = 0;
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = size;
        } else {
            float textW = TextUtils.isEmpty(this.text) ? 0 : this.measureTextWidth(this.paint, this.text);

            float maxW = Math.max(textW, this.drawable == null ? 0 : this.drawable.getIntrinsicWidth()); // 取最大值
            // Example: text 40px wide, drawable 24px, padding 4 on each side gives 48; under
            // AT_MOST with size 30 the result is clipped to 30.
            width = maxW + getPaddingLeft() + getPaddingRight();
            if (mode == MeasureSpec.AT_MOST) { // 不能大于 指定的宽度
                //Can't be bigger than...
                width = Math.min(width, size);
            }
        }

        return Math.round(width);
    }

    private int measureHeight(int heightMeasureSpec) {
        float height = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = size;
        } else {
            //Be whatever you want
            float drawableH = this.drawable == null ? 0 : this.drawable.getIntrinsicHeight();
            float textHeight = TextUtils.isEmpty(this.text) ? 0
                    : this.fontHeight(this.paint.getFontMetrics()); // 涉及到font的 height计算
            // Drawable, one text line and the spacing between them stack vertically; drawable 24,
            // font height 19, spacing 5 and no padding give 48.
            height = drawableH + textHeight + getPaddingTop() + getPaddingBottom() + this.spacing; // 除了padding top bottom 外，还需要考虑 text的高度和 drawableH的高度
            if (mode == MeasureSpec.AT_MOST) {
                //Can't be bigger than...
                height = Math.min(height, size);
            }
        }

        return Math.round(height);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.WindView, 0, 0);
        this.text = typedArray.getString(R.styleable.WindView_android_text);
        // A missing colour falls back to -1, which as an ARGB int is opaque white.
        this.textColor = typedArray.getColor(R.styleable.WindView_android_textColor, -1);
        this.textSize = typedArray.getDimensionPixelSize(R.styleable.WindView_android_textSize,
                getPixelSize(R.dimen.text_size_normal));
        this.spacing = typedArray.getDimensionPixelSize(R.styleable.WindView_android_spacing,
                getPixelSize(R.dimen.dip_5));
        // A resource id of 0 means no drawableTop, which leaves drawable null so measuring and
        // drawing skip it.
        int resId = typedArray.getResourceId(R.styleable.WindView_android_drawableTop, 0);
        if (resId != 0) {
            this.drawable = getResources().getDrawable(resId);
            // The bounds stay at the origin with the intrinsic size; onDraw positions the drawable
            // by translating the canvas instead of moving these bounds.
            this.drawable.setBounds(0, 0, this.drawable.getIntrinsicWidth(), this.drawable.getIntrinsicHeight());
        }
        typedArray.recycle();
    }

    /**
     * Render the drawable and the text
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holds the whole view width, not the drawable's; it is used only to find the horizontal
        // center.
        final int drawableW = getWidth();
        final int xStart = getPaddingLeft();
        final int yStart = getPaddingTop();

        // rotate the image
        int drawableH = 0;
        if (this.drawable != null) {
            drawableH = this.drawable.getIntrinsicHeight(); // height
            // Integer division: a 101px-wide view with 8px left padding gives a center x of 50 + 8
            // = 58.
            float halfDis = drawableW / 2 + xStart;
            float halfDrawableHSum = drawableH / 2 + yStart;

            // save and restore keep the rotation and translation from affecting the text drawn
            // afterwards.
            canvas.save();
            if (this.rotation != 0f) {
                canvas.rotate(this.rotation, halfDis, halfDrawableHSum); // 根据旋的圆点，图片的rect.center进行旋转
            }
            // Moves the drawable's origin so that its midpoint sits on the center x and its top on
            // the top padding.
            canvas.translate(halfDis - this.drawable.getIntrinsicWidth() / 2, yStart);
            this.drawable.draw(canvas);
            canvas.restore();
        }

        // draw the text
        if (!TextUtils.isEmpty(this.text)) {
            this.textBounds.setEmpty();
            this.paint.getTextBounds(this.text, 0, this.text.length(), this.textBounds);

            // Centers the glyph box on the same x: view width 100, text width 40 and padding 8
            // give 50 - 20 + 8 = 38.
            int deltaXPos = drawableW / 2 - this.textBounds.width() / 2 + getPaddingLeft(); // left
            Log2.logVerbose("WindView", String.format("onDraw(%s , %s , %s)", getHeight(), this.textBounds.top, drawableH));

            // The baseline is placed above the bottom edge by the glyph box's vertical center,
            // which is negative; height 100 with top -20 and bottom 4 gives 100 + (-8) = 92.
            float deltaYPos = getHeight() + this.textBounds.centerY();
            canvas.drawText(this.text, deltaXPos, deltaYPos, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are resolved independently, each from its own spec.
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
}
