/*
 * Draws a tappable play/pause symbol as two filled paths and morphs it between a triangle and two
 * bars. Three ValueAnimators hold the current height, spread and tip ratios. onDraw reads their
 * animated values each frame and maps them to pixels through the inner Scale helper, whose extents
 * onSizeChanged sets. A touch, toggle or setPlay first flips the playing flag and then builds
 * fresh animators, so the new state sets the direction of the animation. The flag survives
 * recreation through SavedState, and restoring rebuilds the animators at their resting values
 * without a transition.
 */
package com.galrilor.airindex.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.galrilor.airindex.R;

public class PlayButton extends View {

	public interface OnStatusChangeListener {
		void onStatusChanged(PlayButton view, boolean status);
	}

	/**
	 * In ratio space the points (-0.5·√3, ±1) and (0.5·√3, 0) are all 2 apart, so the play shape
	 * is an equilateral triangle.
	 */
	private final double sqrt3 = Math.sqrt(3.0d);

	/**
	 * onDraw reads these only through getAnimatedValue; initAnimators and animateToggle replace
	 * them rather than reuse them.
	 */
	private ValueAnimator tipAnimator;
	private ValueAnimator spreadAnimator;
	private ValueAnimator heightAnimator;
	/**
	 * Added to each toggle animator so every frame triggers a redraw; the fixed-value animators
	 * from initAnimators get no listener.
	 */
	private ValueAnimator.AnimatorUpdateListener updateListener = this::onAnimatorUpdate;

	private final Path leftBarPath;
	private final Path rightBarPath;
	private final Scale scale;
	private final Paint paint;

	private boolean playing;
	private boolean showCircle;
	private int barColor;
	private int circleColor;
	private OnStatusChangeListener listener;

	private int width;
	private int height;
	/**
	 * centerX through travel are set and used only when showCircle is true.
	 */
	private float centerX;
	private float centerY;
	private float radius;
	private float offsetX;
	private float offsetY;
	/**
	 * The symbol is shifted right by all of this when the tip ratio is 0 (triangle) and by none of
	 * it at 1 (bars); a width of 180 gives 10 px.
	 */
	private float travel;

	public PlayButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PlayButton);
		barColor = ta.getColor(R.styleable.PlayButton_symbolColor, Color.WHITE);
		circleColor = ta.getColor(R.styleable.PlayButton_circleColor, Color.GRAY);
		showCircle = ta.getBoolean(R.styleable.PlayButton_showCircle, false);
		ta.recycle();

		leftBarPath = new Path();
		rightBarPath = new Path();

		scale = new Scale();

		paint = new Paint();
		paint.setColor(barColor);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		initAnimators();
	}

	private void onAnimatorUpdate(final ValueAnimator animation) {
		invalidate();
	}

	private void initAnimators() {
		// Start and end are equal, so each animator reports the resting value of the current
		// state: the bar pose when playing, the triangle pose otherwise.
		if (playing) {
			heightAnimator = ValueAnimator.ofFloat(1.0f, 1.0f);
			spreadAnimator = ValueAnimator.ofFloat((float) (sqrt3 * -0.2f), (float) (sqrt3 * -0.2f));
			tipAnimator = ValueAnimator.ofFloat(1.0f, 1.0f);
		} else {
			heightAnimator = ValueAnimator.ofFloat(0.5f, 0.5f);
			spreadAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
			tipAnimator = ValueAnimator.ofFloat(0.0f, 0.0f);
		}

		heightAnimator.start();
		spreadAnimator.start();
		tipAnimator.start();
	}

	private void animateToggle() {
		// Each animator runs from the bar pose to the triangle pose; the tip takes 150 ms and the
		// others 100 ms.
		heightAnimator = ValueAnimator.ofFloat(1.0f, 0.5f);
		heightAnimator.setDuration(100);
		heightAnimator.addUpdateListener(updateListener);

		spreadAnimator = ValueAnimator.ofFloat((float) (sqrt3 * -0.2), 0.0f);
		spreadAnimator.setDuration(100);
		spreadAnimator.addUpdateListener(updateListener);

		tipAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
		tipAnimator.setDuration(150);
		tipAnimator.addUpdateListener(updateListener);

		// playing already holds the new state: running forward ends on the triangle (now paused),
		// and reverse ends on the bars.
		if (!playing) {
			heightAnimator.start();
			spreadAnimator.start();
			tipAnimator.start();
		} else {
			heightAnimator.reverse();
			spreadAnimator.reverse();
			tipAnimator.reverse();
		}
	}

	private void setPlayStatus(boolean play) {
		playing = play;
		invalidate();
	}

	public void pause() {
		setPlay(false);
	}

	public void toggle() {
		// The flag must change first, because animateToggle picks the direction from it.
		setPlayStatus(!playing);

		animateToggle();
	}

	@Override protected void onDraw(Canvas canvas) {
		leftBarPath.reset();
		rightBarPath.reset();

		final float tipScale = (Float) tipAnimator.getAnimatedValue();
		final float spreadScale = (Float) spreadAnimator.getAnimatedValue();
		final float heightScale = (Float) heightAnimator.getAnimatedValue();

		// Ratios near -1..1 become pixels through Scale; height and spread decide whether this
		// path is the back of the triangle or the left bar.
		leftBarPath.moveTo(scale.scaledX(-0.5f * sqrt3), scale.scaleY(1.0f));
		leftBarPath.lineTo(0.7f + scale.scaleY(spreadScale), scale.scaleY(heightScale));
		leftBarPath.lineTo(0.7f + scale.scaleY(spreadScale), scale.scaleY(-1.0f * heightScale));
		leftBarPath.lineTo(scale.scaledX(-0.5f * sqrt3), scale.scaleY(-1.0f));

		rightBarPath.moveTo(scale.scaleY(-1.0f * spreadScale), scale.scaleY(heightScale));
		// tipScale 0 collapses these two points onto the triangle's right vertex; 1 makes the
		// right path a full-height bar.
		rightBarPath.lineTo(scale.scaledX(0.5f * sqrt3), scale.scaleY(tipScale));
		rightBarPath.lineTo(scale.scaledX(0.5f * sqrt3), scale.scaleY(-1.0f * tipScale));
		rightBarPath.lineTo(scale.scaleY(-1.0f * spreadScale), scale.scaleY(-1.0f * heightScale));

		if (showCircle) {
			paint.setColor(circleColor);
			canvas.drawCircle(centerX, centerY, radius, paint);

			paint.setColor(barColor);
			canvas.save();
			// Moves the symbol from the origin to a quarter of the view's size, plus the travel
			// shift.
			canvas.translate(offsetX + travel * (1.0f - tipScale), offsetY);
			canvas.drawPath(leftBarPath, paint);
			canvas.drawPath(rightBarPath, paint);
			canvas.restore();
		} else {
			paint.setColor(barColor);
			canvas.drawPath(leftBarPath, paint);
			canvas.drawPath(rightBarPath, paint);
		}
	}

	@Override public void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());

		// The animators are rebuilt from the restored flag, so the restored state appears at once
		// with no transition.
		setPlayStatus(savedState.playing);

		initAnimators();

		invalidate();
	}

	@Override public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.playing = playing;

		return ss;
	}

	@Override protected void onSizeChanged(int nw, int nh, int ow, int oh) {
		width = nw;
		height = nh;

		// With the circle, the symbol fits in the middle half of the view and the circle's radius
		// is half the shorter side.
		if (showCircle) {
			centerX = (float) width / 2.0f;
			centerY = (float) height / 2.0f;
			radius = Math.min(centerX, centerY);
			offsetX = (float) width / 4.0f;
			offsetY = (float) height / 4.0f;
			travel = (float) width / 18.0f;
		}

		// Scale reads showCircle here to decide whether it keeps the full size or a quarter of it.
		scale.setWidth(width);
		scale.setHeight(height);

		super.onSizeChanged(nw, nh, ow, oh);
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN toggles, and the listener sees the state after the toggle; returning
		// true for every event keeps the rest of the gesture coming to this view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			toggle();
			if (listener != null) listener.onStatusChanged(this, playing);
		}
		return true;
	}

	public void setColor(int color) {
		barColor = color;
		paint.setColor(barColor);
		invalidate();
	}

	public void setOnStatusChangeListener(OnStatusChangeListener listener) {
		this.listener = listener;
	}

	public void setPlay(boolean play) {
		// Nothing happens when the state already matches, so pause() on a paused button neither
		// animates nor redraws.
		if (playing != play) {
			setPlayStatus(play);

			animateToggle();
		}
	}

	static class SavedState extends BaseSavedState {
		boolean playing;

		@Override public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			// The boolean is boxed; the Parcel constructor reads it back with readValue in the
			// same place after the super state.
			dest.writeValue(this.playing);
		}

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			this.playing = (Boolean) in.readValue(null);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	private class Scale {

		private float width;
		private float height;

		/**
		 * Takes the double results of sqrt3 arithmetic and narrows them to float.
		 */
		public float scaledX(double ratio) {
			return scaleX((float) ratio);
		}

		public float scaleX(float ratio) {
			// Maps ratio -1..1 to 0..2·width. Without the circle, width holds the full width and
			// is halved, so -1 is the left edge and 1 the right. With the circle, width holds a
			// quarter: a 200 px view gives 50, so ratio 0.866 lands at 93.3 px before the 50 px
			// translate.
			return (showCircle ? width : width / 2.0f) * (ratio + 1.0f);
		}

		public float scaleY(float ratio) {
			return (showCircle ? height : height / 2.0f) * (ratio + 1.0f);
		}

		public void setHeight(int height) {
			this.height = showCircle ? (float) height / 4.0f : height;
		}

		public void setWidth(int width) {
			this.width = showCircle ? (float) width / 4.0f : width;
		}
	}
}
