/*
 * Slides a floating action button down out of its resting place when a nested scroll reports a
 * positive dy, and slides it back when dy is negative, inside a CoordinatorLayout. The two
 * overridden callbacks only forward to public helpers, which hold the logic. The hide and show
 * listeners are built with a reference to this behavior. No animation starts unless both lock
 * counters are zero.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;

import app.util2.Log2;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {
  private final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();

  private ViewPropertyAnimatorListener hideListener = new FabHideListener(this);
  private ViewPropertyAnimatorListener showListener = new FabShowListener(this);
  /**
   * Both counters gate animateFabOnScroll, where any non-zero value blocks a new animation; they
   * are package-visible, and this class only reads them.
   */
  int showLockCount;
  int hideLockCount;

  /**
   * The Context and AttributeSet are ignored. This two-argument signature is the one
   * CoordinatorLayout needs to create a behavior named in a layout attribute.
   */
  public ScrollAwareFABBehavior(Context paramContext, AttributeSet paramAttributeSet) {
    super();
  }

  public boolean canStartNestedScroll(CoordinatorLayout parent, FloatingActionButton child,
      View directTargetChild, View target, int nestedScrollAxes) {
    boolean success = true;
    // 2 is the vertical scroll axis
    if ((nestedScrollAxes == 2) || (super.onStartNestedScroll(parent, child, directTargetChild,
        target, nestedScrollAxes)))
      success = true;
    else
      success = false;

    String me = "ScrollAwareFABBehavior";
    // The result is logged before it is returned, so any vertical scroll shows up as true in the
    // log.
    Log2.logDebug(me, String.format("onStartNestedScroll(%s)", success));

    return success;
  }

  public void animateFabOnScroll(CoordinatorLayout parent, FloatingActionButton child,
      View target, int dxConsumed, int dyConsumed, int[] consumed) {
    // Super gets the same arguments first so the base behavior still sees the pre-scroll. Only the
    // sign of dy chooses a branch, and a dy of 0 starts nothing. Hiding needs the button VISIBLE
    // and showing needs it not VISIBLE.
    super.onNestedPreScroll(parent, child, target, dxConsumed, dyConsumed, consumed);

    // 隐藏fab
    if ((dyConsumed > 0) && (this.showLockCount == 0) && (this.hideLockCount == 0)
        && (child.getVisibility() == View.VISIBLE)) {
      CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
      ViewPropertyAnimatorCompat animator = ViewCompat.animate(child).setDuration(200L);
      // The button moves down by its bottom margin plus its height over 200 ms. For example, a
      // margin of 16 and a height of 56 give a translationY of 72.
      animator.translationY(lp.bottomMargin + child.getHeight())
      .setInterpolator(this.interpolator);

      animator.setListener(this.hideListener);
      animator.start();
    } else if ((dyConsumed < 0) && (this.showLockCount == 0) && (this.hideLockCount == 0)
        && (child.getVisibility() != View.VISIBLE)) {
      // 显示fab
      ViewPropertyAnimatorCompat animator = ViewCompat.animate(child).setDuration(200L)
          .translationY(0.0F).setInterpolator(this.interpolator);
      animator.setListener(this.showListener);
      animator.start();
    }
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
      View target, int dxConsumed, int dyConsumed, int[] consumed) {
    animateFabOnScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, consumed);
  }

  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
      View directTargetChild, View target, int nestedScrollAxes) {
    return canStartNestedScroll(coordinatorLayout, child, directTargetChild, target,
        nestedScrollAxes);
  }
}
