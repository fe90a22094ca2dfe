/*
 * A NestedScrollView that lets mostly horizontal drags pass to its children instead of scrolling
 * vertically, and that can scroll a descendant to its top edge.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * Fragment的滑动视图，用来判断当前触摸的手势，是屏蔽底层ScrollView的触摸
 */
public class MScrollView extends NestedScrollView {
	
	private float lastY, lastX;
	private final Rect tempBounds = new Rect();

	public MScrollView(final Context context) {
		this(context, null);
	}

	public MScrollView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 判断此次滑动是不是上下，是的话就拦截，如果不是就通过
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		boolean result;
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			result = super.onInterceptTouchEvent(ev);
		} else if (action == MotionEvent.ACTION_MOVE) {
			result = false;
			float y = ev.getY();
			float x = ev.getX();
			// Distances are measured from the ACTION_DOWN point. A drag of dx=30, dy=10 gives a
			// ratio of 0.33, so the child keeps the gesture; dx=10, dy=30 gives 3 and the parent
			// may intercept. With dx=0 the float ratio is Infinity, or NaN when both are 0, and
			// both cases go to super.
			float absY = Math.abs(lastY - y);
			float absX = Math.abs(lastX - x);
			if (absY / absX < 1) {
				result = false;
			} else {
				result = super.onInterceptTouchEvent(ev);
			}
		} else {
			result = super.onInterceptTouchEvent(ev);
		}
		return result;
	}

	/**
	 * Scrolls so that the top of the given descendant is at the top of the view.
	 */
	public void scrollToView(View view) {
		// Starting from an empty rect at 0,0, the conversion leaves the descendant's top offset in
		// this view's coordinates.
		tempBounds.setEmpty();
		offsetDescendantRectToMyCoords(view, tempBounds);
		smoothScrollTo(0, tempBounds.top);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
}
