/*
 * Draws a ring of fixed radius, an arc of a given sweep centred on the bottom of the ring, and an
 * optional icon in the middle. The constructors read the XML attributes first and then build the
 * paints from them, so the stroke width and colours apply to both paints. onSizeChanged stores the
 * centre and the arc bounds that onDraw uses. setAngle and setAngleColor call postInvalidate,
 * which may be done from a thread other than the UI thread.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

public class OscillationView extends View {

    private Drawable icon;
    private Paint anglePaint;
    private Paint circlePaint;

    private int radius;                 //半径
    private int strokeWidth;            //线宽
    private int iconWidth;
    private int iconHeight;

    private int angleColor = 0xff000000;             //弧线颜色
    private int circleColor = 0xffffffff;             //圈子颜色

    private final int fullAngle = 360;      //整圈角度
    /**
     * Sweep of the arc in degrees; 0 means no arc is drawn.
     */
    private float angle = 0;                    //当前夹角
    private RectF arcBounds = new RectF();    //边界
    private PaintFlagsDrawFilter drawFilter;    //抗锯齿
    private float centerY;
    private float centerX;

    public OscillationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    public OscillationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        initPaints();
    }

    /**
     * The paint keeps its own copy of the colour from initPaints, so it has to be updated here
     * too.
     */
    public void setAngleColor(int angleColor) {
        this.angleColor = angleColor;
        this.anglePaint.setColor(angleColor);
        this.postInvalidate();
    }

    public void setAngle(float angle) {
        this.angle = angle;
        this.postInvalidate();
    }

    public void setAngle(int angle) {
        this.setAngle((float) angle);
    }

    private int dpToPx(float dp) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds half away from zero: at density 2.0, 4dp gives 0.5 + 8 = 8.5, which truncates to
        // 8, and -4dp gives -8.5, which truncates to -8.
        int i = (int) ((dp >= 0 ? 1 : -1) * 0.5f + scale * dp);
        return (int) i;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // The radius default of 30 is raw pixels.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OscillationView, 0, 0);

        radius = typedArray.getDimensionPixelSize(R.styleable.OscillationView_circleRadius, 30);
        // The default is 4dp converted for this screen's density.
        strokeWidth = typedArray.getDimensionPixelSize(R.styleable.OscillationView_barWidth, dpToPx(4)); //4dp
        circleColor = typedArray.getColor(R.styleable.OscillationView_ringColor, circleColor);
        angleColor = typedArray.getColor(R.styleable.OscillationView_angleColor, angleColor);
        icon = typedArray.getDrawable(R.styleable.OscillationView_android_src);

        // Every value is read before recycle, since the TypedArray cannot be used afterwards.
        typedArray.recycle();

        if (icon != null) {
            // The icon is at least radius/1.5 on each side: a radius of 30 gives Math.round(20.0)
            // = 20, and a larger intrinsic size is kept as is.
            int width = Math.round(radius / 1.5f);
            this.iconWidth = Math.max(width, icon.getIntrinsicWidth());
            this.iconHeight = Math.max(width, icon.getIntrinsicHeight());
            // Bounds start at the origin, and onDraw moves the icon into place with translate.
            this.icon.setBounds(0, 0, iconWidth, iconHeight);
        }
    }

    /**
     * Must run after readAttributes, because it uses the strokeWidth and colours read there.
     */
    private void initPaints() {
        //抗锯齿
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        //圆圈画笔
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(circleColor);

        //角度画笔
        anglePaint = new Paint();
        anglePaint.setAntiAlias(true);
        anglePaint.setStyle(Paint.Style.STROKE);
        anglePaint.setStrokeWidth(strokeWidth);
        anglePaint.setColor(angleColor);
    }

    private int measureHeight(int heightMeasureSpec) {
        int specMode = View.MeasureSpec.getMode(heightMeasureSpec);

        //由系统决定
        if (specMode == View.MeasureSpec.EXACTLY) {
           return View.MeasureSpec.getSize(heightMeasureSpec);
        } else {
            return (radius + strokeWidth) * 2;
        }
    }

    private int measureWidth(int widthMeasureSpec) {
        int specMode = View.MeasureSpec.getMode(widthMeasureSpec);

        //由系统决定
        if (specMode == View.MeasureSpec.EXACTLY) {
            // Width follows the same rule as height.
            return View.MeasureSpec.getSize(widthMeasureSpec);
        } else {
            return (radius + strokeWidth) * 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        // The radius runs to the middle of the stroke, so half the stroke lies outside it.
        canvas.drawCircle(centerX, centerY, radius, circlePaint);

        if (angle != 0f) {
            // Canvas angles run clockwise from three o'clock, so 90 is the bottom; an angle of 60
            // starts at 60 and sweeps to 120, which centres the arc on the bottom.
            float startAngle = 90f - angle/2;
            canvas.drawArc(arcBounds,  startAngle, angle, false, anglePaint);
        }

        if (icon != null) {
            // Centres the icon in the whole view and ignores padding.
            float left = (getWidth() - iconWidth) / 2f;
            float top = (getHeight() - iconHeight) / 2f;
            // save and restore keep the translate from shifting anything drawn later.
            canvas.save();
            canvas.translate(left, top);
            icon.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centre follows the new size, and the arc box is a square of side radius*2 around it,
        // so the arc lies on the ring.
        centerX = w / 2f;
        centerY = h / 2f;

        int arcSize = radius * 2;
        // All four edges are set just below, so clearing first leaves nothing from the previous
        // size.
        arcBounds.setEmpty();
        arcBounds.left = centerX - radius;
        arcBounds.top = centerY - radius;
        arcBounds.right = arcBounds.left + arcSize;
        arcBounds.bottom = arcBounds.top + arcSize;
    }
}
