/*
 * Draws a circular progress ring as a full background circle in the ring colour with a progress
 * arc on top that starts at the top and runs clockwise, or the other way when the
 * counter-clockwise attribute is set. The constructors read radius, stroke width, colours, maximum
 * and direction from attributes, then build both paints once from those values. Layout sizes the
 * view from radius and stroke width unless it gets an exact size, and onSizeChanged centres the
 * arc bounds. setProgress turns a value into the sweep angle that onDraw paints.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.galrilor.airindex.R;

public class FIProgressBar extends View {
	private int radius;
	/**
	 * This density-based default is always replaced by readAttributes, whose fallback is a raw 4
	 * pixels.
	 */
	private int strokeWidth = dpToPx(4f);
	private Paint progressPaint, backgroundPaint;
	private PaintFlagsDrawFilter drawFilter;
	/**
	 * sweepAngle is in degrees, from 0 to 360, and is derived only in setProgress.
	 */
	private float sweepAngle, centerX, centerY;
	private int maxValue;
	private float progress;
	private int backgroundColor = Color.WHITE;
	private int progressColor = Color.BLACK;
	private RectF arcBounds = new RectF();
	private boolean reverse; // 是否反向

	public FIProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes must be read before initPaints, because the paints copy stroke width and
		// colours when they are created.
		readAttributes(context, attrs);
		initPaints();
	}

	public FIProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		initPaints();
	}

	private int dpToPx(float p_fValue) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Rounds half away from zero, so 4 dp at density 2.5 gives 10.5 and then 10 px.
		return (int) (p_fValue * metrics.density + (p_fValue >= 0 ? 0.5f : -0.5f));
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FIProgressBar, 0, 0);
		// The 80 and 4 fallbacks are pixels, not dp.
		radius = typedArray.getDimensionPixelSize(R.styleable.FIProgressBar_circleRadius, 80);
		strokeWidth = typedArray.getDimensionPixelSize(R.styleable.FIProgressBar_barWidth, 4);
		backgroundColor = typedArray.getColor(R.styleable.FIProgressBar_ringColor, backgroundColor);
		progressColor = typedArray.getColor(R.styleable.FIProgressBar_progressColor, progressColor);
		maxValue = typedArray.getInteger(R.styleable.FIProgressBar_android_max, 100);
		reverse = typedArray.getBoolean(R.styleable.FIProgressBar_counterClockwise, false);
		typedArray.recycle();
	}

	private void initPaints() {
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundPaint.setStrokeWidth(strokeWidth);
		backgroundPaint.setColor(backgroundColor);

		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setColor(progressColor);
	}

	// 仔细处理这里的控件 如果是外部设置成match_parent,则返回size，否则根据radius strokewidth计算真实height
	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return MeasureSpec.getSize(measureSpec);
		} else {
			// The stroke straddles the radius line, so this adds a full stroke width on each side.
			// With radius 80 and stroke 4, the size is 168 px.
			return 2 * (radius + strokeWidth);
		}
	}

	// 仔细处理这里的控件 如果是外部设置成match_parent,则返回size，否则根据radius strokewidth计算真实width
	private int measureWidth(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return MeasureSpec.getSize(measureSpec);
		} else {
			return 2 * (radius + strokeWidth);
		}
	}

	public void setProgressAndColor(float progress, int color) {
		this.progressColor = color;
		progressPaint.setColor(color);
		setProgress(progress);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);
		canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
		// Angle 270 is twelve o'clock. A negative sweep runs counter-clockwise from there.
		if (reverse)
			canvas.drawArc(arcBounds, 270, -sweepAngle, false, progressPaint);
		else
			canvas.drawArc(arcBounds, 270, sweepAngle, false, progressPaint); // 圆的起始角度是水平向右开始的，默认的是从270度也就是从圆的首部开始的。
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The arc box is a square of side 2 * radius centred in the view. For a 200 x 200 view
		// with radius 80, it spans 20 to 180 on both axes.
		centerX = (float) w / 2;
		centerY = (float) h / 2;
		int diameter = 2 * radius;
		arcBounds.setEmpty();
		arcBounds.left = centerX - radius;
		arcBounds.top = centerY - radius;
		arcBounds.right = arcBounds.left + diameter;
		arcBounds.bottom = arcBounds.top + diameter;
	}

	public void setMaxValues(int maxValue) {
		// Only the maximum is stored here. The sweep angle keeps its old value until setProgress
		// is called again.
		if (this.maxValue == maxValue)
			return;
		this.maxValue = maxValue;
	}

	public void setProgress(float progress) {
		// Progress is clamped to the range 0 to maxValue before the ratio is taken. With max 100,
		// an input of 150 becomes 100, a full circle.
		this.progress = progress > maxValue ? maxValue : progress;
		this.progress = this.progress < 0 ? 0 : this.progress;
		float rate = this.progress / maxValue;
		// Ratios just under full are held at 0.96, so 98 of 100 draws 345.6 degrees and the arc
		// only closes at exactly the maximum.
		if (rate > 0.96 && rate < 1.0f)
			rate = 0.96f;
		sweepAngle = rate * 360;
		invalidate();
	}

	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		progressPaint.setColor(progressColor);
		invalidate();
	}

	public void setRadius(int radius) {
		// The arc bounds are recomputed around the current center; a wrapped size follows on relayout.
		this.radius = radius;
		arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		requestLayout();
		invalidate();
	}
}
