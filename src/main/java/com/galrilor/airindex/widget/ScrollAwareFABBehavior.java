/*
 * Slides a floating action button out of view when nested content scrolls down and back in when it
 * scrolls up, acting as a CoordinatorLayout behavior. onNestedPreScroll starts one 200 ms
 * translation animation at a time, and the listeners set the hiding and showing flags around it.
 * Visibility links the two directions: hiding ends with GONE, and showing starts only when the
 * button is not VISIBLE.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
    private final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
    // 0 idle, 1 animating
    private int hiding;
    /**
     * Same 0 or 1 convention, set by showListener.
     */
    private int showing;

    /**
     * The (Context, AttributeSet) constructor lets the behavior be named in layout XML; both
     * arguments are ignored.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // Accepts vertical-only scrolls and leaves any other axes to the default decision.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        // A downward scroll starts hiding only while idle and visible; e.g. a 56 pixel button with
        // a 16 pixel bottom margin slides 72 pixels down, clear of its resting place.
        if (dy > 0 && showing == 0 && hiding == 0 && child.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int translation = child.getHeight() + lp.bottomMargin;
            ViewPropertyAnimatorCompat animation = ViewCompat.animate(child)
                    .setDuration(200)
                    .translationY(translation).setInterpolator(interpolator);
            animation.setListener(hideListener);
            animation.start();
        } else if (dy < 0 && showing == 0 && hiding == 0 && child.getVisibility() != View.VISIBLE) {
            ViewPropertyAnimatorCompat animation = ViewCompat.animate(child)
                    .setDuration(200)
                    .translationY(0).setInterpolator(interpolator);
            animation.setListener(showListener);
            animation.start();
        }
    }

    private ViewPropertyAnimatorListener hideListener = new ViewPropertyAnimatorListener() {

        // start sets the busy flag; end hides the view and clears the flag; cancel clears the flag
        // without touching visibility.
        @Override
        public void onAnimationStart(View view) {
            hiding = 1;
        }

        @Override
        public void onAnimationEnd(View view) {
            view.setVisibility(View.GONE);
            hiding = 0;
        }

        @Override
        public void onAnimationCancel(View view) {
            hiding = 0;
        }
    };

    private ViewPropertyAnimatorListener showListener = new ViewPropertyAnimatorListener() {

        @Override
        public void onAnimationStart(View view) {
            showing = 1;
            // Made visible at the start so the button can be seen while it slides back up.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(View view) {
            showing = 0;
        }

        @Override
        public void onAnimationCancel(View view) {
            showing = 0;
        }
    };
}
