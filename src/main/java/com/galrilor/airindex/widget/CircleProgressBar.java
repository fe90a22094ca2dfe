/*
 * Draws a full circular track with a progress arc on top, starting at 12 o'clock and running
 * clockwise, or the other way when counterClockwise is set. setProgress clamps a value to
 * 0..maxValue, converts it to a sweep in degrees and redraws. onSizeChanged centres the arc
 * rectangle in the view, and onMeasure wraps the circle plus its stroke unless the size is exact.
 * Attributes must be read before initPaints, which copies stroke width and colours into the two
 * paints.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.galrilor.airindex.R;

public class CircleProgressBar extends View{
	
	private float progressValue;
	private int maxValue;
	private int radius;
	/**
	 * Evaluated after the View constructor has set the context; readAttributes then replaces the
	 * value.
	 */
	private int strokeWidth = toPixels(4);
	private float sweepAngle;
	private int trackColor = 0xffffffff;
	private int progressColor = 0xff000000;
	private float centerX, centerY;
	private boolean reverse;
	private RectF arcRect = new RectF();
	private Paint trackPaint, arcPaint;
	private PaintFlagsDrawFilter drawFilter;
	
	private int toPixels(float dpValue){
		return (int)(getContext().getResources().getDisplayMetrics().density * dpValue + (dpValue >= 0 ? 0.5f : -0.5f));
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CircleProgressBar, 0, 0);
		// The fallback radius of 80 and stroke of 4 are raw pixels, not dp.
		radius = ta.getDimensionPixelSize(R.styleable.CircleProgressBar_circleRadius, 80);
		strokeWidth = ta.getDimensionPixelSize(R.styleable.CircleProgressBar_barWidth, 4);
		trackColor = ta.getColor(R.styleable.CircleProgressBar_trackColor, trackColor);
		progressColor = ta.getColor(R.styleable.CircleProgressBar_progressColor, progressColor);
		maxValue = ta.getInteger(R.styleable.CircleProgressBar_android_max, 100);

		reverse = ta.getBoolean(R.styleable.CircleProgressBar_counterClockwise, false);
		ta.recycle();
	}

	private void initPaints() {
		drawFilter = new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		trackPaint = new Paint();
		trackPaint.setAntiAlias(true);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setStrokeWidth(strokeWidth);
		trackPaint.setColor(trackColor);

		arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setColor(progressColor);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
		initPaints();
	}

	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
		initPaints();
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Wrap size is the diameter plus a stroke width on each side; since a stroke spreads
			// only half its width outward, half a stroke of spare room remains all round.
			result = (radius + strokeWidth) * 2;
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = (radius + strokeWidth) * 2;
		}
		return result;
	}

	/**
	 * Stores the colour and updates the arc paint before setProgress, whose invalidate then
	 * redraws in the new colour.
	 */
	public void setProgressWithColor(float progress, int valueColor) {
		progressColor = valueColor;
		arcPaint.setColor(valueColor);
		setProgress(progress);
	}


	public void setProgressWithColorInt(int progress, int valueColor) {
		this.setProgressWithColor(progress, valueColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);
		canvas.drawCircle(centerX, centerY, radius, trackPaint);
		if (reverse) {
			// Android measures angles clockwise from 3 o'clock, so 270 is the top; a negative
			// sweep draws the arc counterclockwise.
			canvas.drawArc(arcRect, 270, -sweepAngle, false, arcPaint);
		} else {
			canvas.drawArc(arcRect, 270, sweepAngle, false, arcPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The arc square is centred in the actual size, not the wrap size, so an exact size larger
		// than the circle keeps it in the middle.
		this.centerX = w / 2f;
		this.centerY = h / 2f;
		int diameter = radius * 2;

		arcRect.setEmpty();
		arcRect.left = centerX - radius;
		arcRect.top = centerY - radius;
		arcRect.right = arcRect.left + diameter;
		arcRect.bottom = arcRect.top + diameter;
	}

	/**
	 * Changes only the scale for later setProgress calls; the current sweep is left as it is and
	 * not redrawn.
	 */
	public void setMaxValue(int maxValue) {
		if (this.maxValue != maxValue) {
			this.maxValue = maxValue;
		}
	}

	public void setProgress(int currentValue) {
		this.setProgress((float) currentValue);
	}

	public void setProgress(float currentValue) {
		// 确保有效的进度值
		float maxValue = this.maxValue;
		if (currentValue > maxValue) {
			currentValue = maxValue;
		}
		if (currentValue < 0) {
			currentValue = 0;
		}
		progressValue = currentValue;
		float curValue = (float) currentValue / maxValue;
		// Ratios above 0.96 but below 1 are held at 0.96, so the arc stays open until the value
		// reaches max: with max 100, 97 gives 345.6 degrees while 100 gives a full 360.
		if (curValue > 0.96 && curValue < 1) {
			curValue = 0.96f;
		}

		sweepAngle = 360f * curValue;

		invalidate();
	}

	public void setProgressColor(int color) {
		progressColor = color;
		arcPaint.setColor(color);
		invalidate();
	}

	/**
	 * Rebuilds the arc square around the current centre, and requestLayout lets a wrap-sized view
	 * grow or shrink to the new radius.
	 */
	public void setRadius(int radius) {
		this.radius = radius;
		arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
		requestLayout();
		invalidate();
	}

}
