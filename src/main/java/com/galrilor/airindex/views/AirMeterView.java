package com.galrilor.airindex.views;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.galrilor.airindex.R;

/**
 * Draws a fixed background arc and a value arc on top of it, animating the value arc from its
 * current sweep to the sweep for each new value.
 */
public class AirMeterView extends View {

	//Start and sweep angle for arc, angles are measured with 0 to the right of the center going
    //clockwise.

    private float startAngle = 135;
    private float sweepAngle = 270;

    private int radius;     //Radius of the meter arc in pixels

    private float value = 0.0f;

    //Maximum value that should be displayed on the meter
    private float maxValue = 60;

    private int barWidth;       //Width of the arcs
    private int barColor =  0xFF111111;
    private int animDuration = 1000;

    private PaintFlagsDrawFilter drawFilter;
    private RectF bounds;
    private Paint innerPaint;
    private Paint valuePaint;


    private float[] levelThresholds = { .10f, .20f, .30f, .40f, .50f };

    /**
     * Field initializers run after super(context), so getContext() already returns the context
     * here.
     */
    private final int padding = dpToPx(2f);         //Offset for the coordinate system of the meter
    private int margin = 0;

    float currentSweep = 0;
    private float lastSweep;

    private ValueAnimator animator;

    public AirMeterView(Context context) {
        super(context);
        readAttributes(context, null);
        initPaints();
    }

    public AirMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public AirMeterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.AirMeterView, 0, 0);
        
        // Indices are positions in the R.styleable.AirMeterView array and must follow its declared
        // attribute order. The max value defaults to 100, replacing the field's initial 60.
        radius = arr.getDimensionPixelSize(2, dpToPx(30f));        //radius
        barWidth = arr.getDimensionPixelSize(1, dpToPx(8f));       //bar width
        barColor = arr.getColor(3, barColor);                      //bar color
        maxValue = arr.getInteger(0, 100);                         //max value
        
        arr.recycle();
    }

    private void initPaints() {
        int diameter = radius*2;
        bounds = new RectF();
        
        // Insets by half the bar width so the centred stroke stays inside the view. With margin 0,
        // barWidth 8 and padding 2 the left edge is 6; with radius 30 the right edge is 66.
        bounds.top = margin + barWidth / 2 + padding ;
        bounds.left = margin + barWidth / 2 + padding;
        bounds.right = margin + barWidth / 2 + padding +diameter;
        bounds.bottom = margin + barWidth / 2 + padding + diameter;

        innerPaint = new Paint();
        innerPaint.setAntiAlias(true);
        innerPaint.setStyle(Paint.Style.STROKE);
        innerPaint.setStrokeCap(Paint.Cap.ROUND);
        innerPaint.setStrokeWidth(barWidth);
        innerPaint.setColor(barColor);

        valuePaint = new Paint();
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);        
        valuePaint.setStrokeWidth(barWidth);
        valuePaint.setColor(0xFF13C1E2);

        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Square view: arc diameter plus bar width, padding and margin on both sides
        int desired = this.margin * 2 + barWidth + radius * 2 + padding * 2;

        // Measure specs from the parent are ignored; the view is always exactly this size. With
        // the numbers above it is 0 + 8 + 60 + 4 = 72, which leaves 6 px beyond the right bound of
        // 66.
        int w = desired;
        int h = desired;

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        //Draw reading arc
        canvas.drawArc(bounds, startAngle, sweepAngle, false, innerPaint);
        //Draw current value
        canvas.drawArc(bounds, startAngle, currentSweep, false, valuePaint);
        // Requests the next frame on every draw, so currentSweep changes from the animator show up
        // without the listener invalidating.
        invalidate();
    }

    /**
     * Changes only the scale used by later setValue calls; the current sweep is left as it is.
     */
    public void setMaxValues(float maxValue){
        this.maxValue = maxValue;
    }
    
    /**
     * Sets the displayed value, clamped to [0, maxValue], and animates the value arc to it.
     *
     * @param value
     *            the value you want to set
     * @param color
     *            the color of the value arc
     */
    public void setValue(float value, int color) {
        // The incoming, unclamped value is compared with the stored value, which is already
        // clamped.
        if (value != this.value) {
            this.valuePaint.setColor(color);
            value = value > this.maxValue ? this.maxValue : value;
            value = value < 0 ? 0 : value;
            this.value = value;
            lastSweep = currentSweep;
            // Sweep is value * 270 / maxValue, e.g. value 50 with max 100 gives 135 degrees. The
            // animation starts from currentSweep, so a change during an animation continues from
            // the arc's present position.
            animateTo(lastSweep, value * (sweepAngle / maxValue), animDuration);
        }
    }
 

    /**
     * Set the width of the dial and the arcs.
     *
     * @param barWidth The width of the bars
     */
    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
        innerPaint.setStrokeWidth(barWidth);
        valuePaint.setStrokeWidth(barWidth);
        bounds.offsetTo(margin + barWidth / 2 + padding, margin + barWidth / 2 + padding);
        requestLayout();
        invalidate();
    }   
    @TargetApi(11)
    private void animateTo(float oldValue, float newValue, final int duration){
        animator = ValueAnimator.ofFloat(oldValue, newValue);
        animator.setDuration(duration);
        //Update current values in the AnimationUpdateListener
        animator.setTarget(currentSweep);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {                
                // Only the field is updated here; redraw relies on onDraw's own invalidate.
                currentSweep = (Float)animation.getAnimatedValue();               
            }
        }); 
        animator.start();	
    }

    private int dpToPx(float dp){
        // Rounds to the nearest pixel away from zero: 2dp at density 2.75 gives 5.5 + 0.5 = 6, and
        // -2dp gives -6.
        return (int) ((dp >= 0 ? 1 : -1) * 0.5f + dp * getContext().getResources().getDisplayMetrics().density);
    }

    /**
     * Get the screen's width in pixels
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        
        return displayMetrics.widthPixels;           
    }
}
