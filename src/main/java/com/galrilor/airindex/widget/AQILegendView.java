/*
 * Draws a vertical color legend: a gradient bar of fixed width along the right edge, with text
 * labels on the left spaced from bottom to top. setLegend stores the labels, builds the color
 * array with a transparent stop in front and installs a vertical LinearGradient shader. onMeasure
 * records the height, onSizeChanged places the bar rectangle and rebuilds the gradient for the new
 * height, and onDraw paints the bar and then the labels.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

/**
 * Description: AQI图例
 */
public class AQILegendView extends View {

    private TextPaint textPaint;
    private Paint paint;
    private Rect textBounds = new Rect();
    private RectF bounds = new RectF();

    private ArrayList<String> labels;
    private int[] colors;
    /**
     * The field initializer runs after the View constructor, so getResources() is already
     * available here.
     */
    private int barWidth = toPixels(TypedValue.COMPLEX_UNIT_DIP, 6);
    private int width;
    private int height;

    public AQILegendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AQILegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        //init text paint
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, 12));
        paint = new Paint();
        paint.setAntiAlias(true);

    }

    private int toPixels(int unit, float size) {
        float pixels = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        // Rounds to the nearest pixel, e.g. 6dp at density 2.625 gives 15.75, plus 0.5 is 16.25,
        // truncated to 16.
        return (int) (pixels + 0.5F);
    }

    private void drawLabels(Canvas canvas) {
        if (labels == null)
            return;
        // count is the index of the last label, so at least two labels are needed before anything
        // is drawn.
        int count = labels.size() - 1;
        if (count < 1)
            return;

        String label = labels.get(0);
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        // The first label sits on the bottom edge, with its baseline raised by the descent part of
        // its bounds so it is not clipped.
        canvas.drawText(label, 0, height - textBounds.bottom, textPaint);
        label = labels.get(count);
        // The last label goes at the top; it reuses the first label's bounds height as its
        // baseline.
        canvas.drawText(label, 0, textBounds.height(), textPaint);
        if (count < 2)
            return;
        //中间的文案按等间距从下往上排列
        float moveDis = height / count, translateDis = height - moveDis, centerY;
        for (int i = 1; i < count; i++) {
            label = labels.get(i);
            // Subtracting the bounds' exact center (negative, since text sits above the baseline)
            // centres the text vertically on the step line.
            centerY = translateDis - textBounds.exactCenterY();
            canvas.drawText(label, 0, centerY, textPaint);
            translateDis -= moveDis;
        }
    }

    /**
     * 设置图例文案和颜色(从下到上)
     */
    public void setLegend(ArrayList<String> labels, ArrayList<Integer> levelColors) {
        if (labels == null || levelColors == null) {
            this.labels = null;
            this.colors = null;
        } else {
            this.labels = labels;
            int count = levelColors.size();
            // One slot more than the level colors, because index 0 holds the transparent stop at
            // the bottom of the bar.
            colors = new int[count + 1];
            colors[0] = Color.TRANSPARENT;
            for (int i = 0; i < count; i++)
                colors[i + 1] = levelColors.get(i);
            // The gradient runs from the bottom edge (y = height) up to 0, so colors[0] sits at
            // the bottom. onSizeChanged rebuilds it for the new height.
            LinearGradient gradient = new LinearGradient(0, height, 0, 0, colors, null, Shader.TileMode.CLAMP);
            paint.setShader(gradient);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without colors only the labels are drawn.
        if (colors != null)
            canvas.drawRect(bounds, paint);
        drawLabels(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width, height;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            // In AT_MOST or UNSPECIFIED mode the previous measured width is kept, which is 0 on
            // the first pass; the height is always taken from the spec.
            width = getMeasuredWidth();
        }
        this.width = width;
        this.height = height = MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar covers the rightmost barWidth pixels over the full height.
        bounds.left = w - barWidth;
        bounds.right = w;
        bounds.top = 0;
        bounds.bottom = h;
        if (colors != null)
            paint.setShader(new LinearGradient(0, h, 0, 0, colors, null, Shader.TileMode.CLAMP));
    }

}
