/*
 * Draws one or two rows of air readings. Each reading is a column with its name at the left, its
 * value right-aligned and an underline at half opacity in the reading's color. readAttributes
 * turns the styled sizes into pixels. onMeasure widens the columns and gaps to fill any spare
 * width, and drawReadings places column i at i times the column pitch. The setters choose between
 * a relayout and a redraw, because only adding or removing the second row changes the measured
 * height.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.galrilor.airindex.R;

import io.bravotia.philips.model.PHAirReading;

import java.util.ArrayList;

public class ReadingView<AR> extends View {

    private TextPaint textPaint;
    private Paint barPaint;
    private Rect textBounds;
    private int measuredWidth, measuredHeight;
    private int defaultHeight;
    private int indexTextColor = Color.BLACK;
    private int labelColor = Color.GRAY;
    /**
     * Fixed at 8 dp rather than read from attributes; it is used for labels that are too wide at
     * the normal size.
     */
    private int valueTextSize;
    private float indexTextSize;
    private float textPadding;
    private float underlineHeight;
    /**
     * This is both the smallest column width and the label width at which the label drops to
     * valueTextSize.
     */
    private float minNameWidth;
    /**
     * barWidth and barSpacing start at minNameWidth and 0, and only onMeasure changes them, when
     * spare width exists.
     */
    private float barWidth;
    private float barSpacing;
    private float edgeGap;

    /**
     * Each list is drawn as one row; a non-null secondaryReadings doubles the height asked for in
     * non-exact measure modes.
     */
    private ArrayList<? extends PHAirReading> primaryReadings;
    private ArrayList<? extends PHAirReading> secondaryReadings;

    public ReadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public ReadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs, defStyleAttr);
    }

    private int toPixels(int unit, float value) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Rounds half up by adding 0.5 and truncating: 12 dp at density 1.5 gives 18.5, which
        // becomes 18.
        return (int)(TypedValue.applyDimension(unit, value, dm) + 0.5f);
    }

    /**
     * Draws the readings left to right in the row centered on centerY; each reading puts
     * indexTextSize back before its value is measured.
     */
    private <AR extends PHAirReading> void drawReadings(Canvas canvas, int centerY, ArrayList<AR> readings) {
        float baseline, underlineY, left, right;
        int index = 0;
        boolean alterTextSize = false;
        for (AR reading : readings) {
            // Get left coordinate for bar and label, right coordinate for index
            left = index * (barWidth + barSpacing) + getPaddingLeft();
            right = left + barWidth;
            // Draw label
            textBounds.setEmpty();
            textPaint.setColor(labelColor);
            textPaint.getTextBounds(reading.name, 0, reading.name.length(), textBounds);
            // Subtracting the bounds' center puts the label's visual middle on centerY, and
            // textPadding then raises it a little.
            baseline = centerY - textBounds.centerY() - textPadding;
            // Text whose width at the current size reaches minNameWidth is drawn at valueTextSize.
            // The size is restored before reading.value is measured.
            if (textBounds.width() >= minNameWidth) {
                textPaint.setTextSize(valueTextSize);
                alterTextSize = true;
            }
            canvas.drawText(reading.name, left, baseline, textPaint);
            // Draw the index
            textBounds.setEmpty();
            textPaint.setColor(indexTextColor);
            if (alterTextSize) {
                textPaint.setTextSize(indexTextSize);
                alterTextSize = false;
            }
            textPaint.getTextBounds(reading.value, 0, reading.value.length(), textBounds);
            // Right-aligns the value inside its column, textPadding in from the column's right
            // edge.
            canvas.drawText(reading.value, right - textBounds.width() - textPadding, baseline, textPaint);
            // Draw underline
            underlineY = (int) baseline + textBounds.height() / 2;
            // Keeps the reading's RGB and forces alpha to 0x7f, about half opacity.
            barPaint.setColor((reading.color & 0x00ffffff) | 0x7f000000);
            canvas.drawRect(left, underlineY, right, underlineY + underlineHeight, barPaint);
            index++;
        }
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ReadingView, defStyleAttr, 0);
        labelColor = a.getColor(R.styleable.ReadingView_rowLabelColor, labelColor);
        indexTextColor = a.getColor(R.styleable.ReadingView_readingValueTextColor, indexTextColor);
        valueTextSize = toPixels(TypedValue.COMPLEX_UNIT_DIP, 8);
        indexTextSize = a.getDimensionPixelSize(R.styleable.ReadingView_readingValueTextSize, toPixels(TypedValue.COMPLEX_UNIT_DIP, 12));
        textPadding = a.getDimensionPixelSize(R.styleable.ReadingView_readingValuePadding, toPixels(TypedValue.COMPLEX_UNIT_DIP, 2));
        underlineHeight = a.getDimensionPixelSize(R.styleable.ReadingView_readingUnderlineHeight, toPixels(TypedValue.COMPLEX_UNIT_DIP, 2));
        minNameWidth = a.getDimensionPixelSize(R.styleable.ReadingView_readingNameWidth, toPixels(TypedValue.COMPLEX_UNIT_DIP, 96));
        edgeGap = a.getDimensionPixelSize(R.styleable.ReadingView_rowSpacing, toPixels(TypedValue.COMPLEX_UNIT_DIP, 16));
        a.recycle();
        defaultHeight = toPixels(TypedValue.COMPLEX_UNIT_DIP, 30);
        // Columns keep the minimum width until onMeasure finds spare width.
        barWidth = minNameWidth;
        textPaint = new TextPaint();
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.LEFT);
        barPaint = new Paint();
        textBounds = new Rect();
        updateTextSize();
    }

    private void updateTextSize() {
        textPaint.setTextSize(indexTextSize);
    }

    private int measureHeight(int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        float result;
        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            default:
                // Non-exact modes ask for one row height, or two when a second row exists; AT_MOST
                // is not capped at size here.
                result = secondaryReadings == null ? defaultHeight : 2 * defaultHeight;
                break;
        }
        return Math.round(result);
    }

    private int measureWidth(int spec) {
        int mode = MeasureSpec.getMode(spec);
        int size = MeasureSpec.getSize(spec);
        float result;
        switch (mode) {
            case MeasureSpec.EXACTLY:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                // Three columns of minNameWidth and two edgeGap gaps, plus padding, capped at size.
                result = Math.min(getPaddingLeft() + getPaddingRight() + 3 * minNameWidth + 2 * edgeGap, size);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                // Natural width without a cap: with 96 dp columns, 16 dp gaps and no padding, it
                // is 320 dp.
                result = getPaddingLeft() + getPaddingRight() + 3 * minNameWidth + 2 * edgeGap;
                break;
        }
        return Math.round(result);
    }

    public <AR extends PHAirReading> void setReadingLists(ArrayList<AR> primaryReadings, ArrayList<AR> secondaryReadings) {
        this.primaryReadings = primaryReadings;

        // A change in whether the second row exists changes the measured height, so layout is
        // redone. Otherwise only a redraw is posted, and postInvalidate may be called off the UI
        // thread.
        if (this.secondaryReadings == null && secondaryReadings != null
                || this.secondaryReadings != null && secondaryReadings == null) {
            this.secondaryReadings = secondaryReadings;
            requestLayout();
        } else {
            this.secondaryReadings = secondaryReadings;
            postInvalidate();
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Row positions come from defaultHeight, not from the measured height, so an exact height
        // taller than the rows leaves empty space below them.
        int centerY = defaultHeight / 2;
        if (primaryReadings != null)
            drawReadings(canvas, centerY, primaryReadings);

        if (secondaryReadings != null)
            drawReadings(canvas, centerY+ defaultHeight, secondaryReadings);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = measureWidth(widthMeasureSpec);
        measuredHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        float delta = measuredWidth - getPaddingLeft() - getPaddingRight() - 3 * minNameWidth - 2 * edgeGap;
        // When the width is not larger than the minimum, barWidth and barSpacing keep their
        // earlier values.
        if (delta > 0) {
            // both labels and small gap has extra width
            float dw = delta / 5.0f;
            // The spare width is split into five equal parts, one for each of the three columns
            // and two gaps, so the row fills the width. A 400 px width with 96 px columns, 16 px
            // gaps and no padding gives delta 80 and dw 16, so columns are 112 px and gaps 32 px.
            barWidth = minNameWidth + dw;
            barSpacing = edgeGap + dw;
        }
    }

    public void setIndexTextColor(int indexTextColor) {
        this.indexTextColor = indexTextColor;
        // drawReadings applies the stored color on the next draw; updateTextSize only resets the
        // paint's size.
        updateTextSize();
    }

    public void setIndexTextSize(float indexTextSize) {
        this.indexTextSize = indexTextSize;
        updateTextSize();
    }

    public <AR extends PHAirReading> void setReadings(ArrayList<AR> readings) {
        this.primaryReadings = readings;
        // Dropping the second row shrinks the measured height, which needs requestLayout; a single
        // row already in place needs only a redraw.
        if (this.secondaryReadings != null) {
            this.secondaryReadings = null;
            requestLayout();
        } else {
            postInvalidate();
        }
    }
}
