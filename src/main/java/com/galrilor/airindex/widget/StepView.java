package com.galrilor.airindex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The steps of a pairing flow as a row of dots: the steps up to the current one are filled, the
 * rest are rings. setStep(step, done) marks the current step (counted from 1); done also fills it.
 */
public class StepView extends View {
    private static final int STEPS = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int step;
    private boolean done;

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x0B, 0x5E, 0xD7));
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
    }

    public void setStep(int step, boolean done) {
        this.step = step;
        this.done = done;
        invalidate();
    }

    public int getStep() {
        return step;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) STEPS;
        float radius = Math.min(cell, getHeight()) / 4;
        for (int i = 1; i <= STEPS; i++) {
            boolean filled = i < step || (i == step && done);
            paint.setStyle(filled || i == step ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setAlpha(filled ? 255 : 160);
            canvas.drawCircle(cell * (i - 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
