/*
 * Attaches to a RecyclerView inside a CoordinatorLayout and routes each overridden Behavior
 * callback through a matching public trace method. Each trace method writes the callback's name to
 * Log2 under the tag, then performs the base Behavior implementation and returns its result.
 * Layout, touch, insets, saved state and nested scrolling therefore keep the base results. isDirty
 * is the one exception: its trace method logs and returns false without calling the base. The
 * trace methods are public, so calling one directly has the same effect as the callback.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.os.Parcelable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util2.Log2;

// Logs every behavior callback and otherwise keeps the default behavior.
public class DisableScrollBehavior extends CoordinatorLayout.Behavior<RecyclerView> {
    /**
     * Tag written with every log line of this class.
     */
    private final String tag = "DisableScrollBehavior";

    /**
     * Constructor for creating the behavior in code; the logged "(0)" tells it apart from the
     * layout-attribute constructor.
     */
    public DisableScrollBehavior() {
        super();
        Log2.logDebug(tag, "DisableScrollBehavior(0)");
    }

    /**
     * CoordinatorLayout uses this two-argument form when the behavior is named in a layout
     * attribute; the log marks it with "(2)".
     */
    public DisableScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log2.logDebug(tag, "DisableScrollBehavior(2)");
    }

    /**
     * A true result makes the coordinator send the rest of the gesture to onTouchEvent here; the
     * base answer is passed through unchanged.
     */
    public boolean traceInterceptTouch(CoordinatorLayout parent, RecyclerView child, MotionEvent ev) {
        Log2.logDebug(tag, "onInterceptTouchEvent()");
        return super.onInterceptTouchEvent(parent, child, ev);
    }

    public boolean traceTouch(CoordinatorLayout parent, RecyclerView child, MotionEvent ev) {
        Log2.logDebug(tag, "onTouchEvent()");
        return super.onTouchEvent(parent, child, ev);
    }

    /**
     * The coordinator asks this to decide whether touches beneath the child are blocked; the
     * answer is whatever the base gives.
     */
    public boolean traceBlocksInteractionBelow(CoordinatorLayout parent, RecyclerView child) {
        Log2.logDebug(tag, "blocksInteractionBelow()");
        return super.blocksInteractionBelow(parent, child);
    }

    /**
     * A true answer would make the coordinator call onDependentViewChanged and
     * onDependentViewRemoved for that dependency; here the base result decides.
     */
    public boolean traceLayoutDependsOn(CoordinatorLayout parent, RecyclerView child, View dependency) {
        Log2.logDebug(tag, "layoutDependsOn()");
        return super.layoutDependsOn(parent, child, dependency);
    }

    public boolean traceDependentViewChanged(CoordinatorLayout parent, RecyclerView child, View dependency) {
        Log2.logDebug(tag, "onDependentViewChanged()");
        return super.onDependentViewChanged(parent, child, dependency);
    }

    public void traceDependentViewRemoved(CoordinatorLayout parent, RecyclerView child, View dependency) {
        Log2.logDebug(tag, "onDependentViewRemoved()");
        super.onDependentViewRemoved(parent, child, dependency);
    }

    /**
     * Never looks at parent or child, so the result is false for every layout state.
     */
    public boolean traceIsDirty(CoordinatorLayout parent, RecyclerView child) {
        Log2.logDebug(tag, "isDirty()");
        // the coordinator layout's behaviours no longer ask whether they are dirty; the base answered no
        return false;
    }

    /**
     * A true answer means the behavior measured the child itself; when the base result is false,
     * the coordinator measures the child the usual way.
     */
    public boolean traceMeasureChild(CoordinatorLayout parent, RecyclerView child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        Log2.logDebug(tag, "onMeasureChild()");
        return super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    /**
     * The same rule applies to layout: a false result lets CoordinatorLayout place the child
     * itself.
     */
    public boolean traceLayoutChild(CoordinatorLayout parent, RecyclerView child, int layoutDirection) {
        Log2.logDebug(tag, "onLayoutChild()");
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    /**
     * Only a true answer here makes the coordinator deliver the later accepted, pre-scroll, scroll
     * and stop calls for this nested scroll to this behavior.
     */
    public boolean traceStartNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View directTargetChild, View target, int nestedScrollAxes) {
        Log2.logDebug(tag, "onStartNestedScroll()");
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    public void traceNestedScrollAccepted(CoordinatorLayout coordinatorLayout, RecyclerView child, View directTargetChild, View target, int nestedScrollAxes) {
        Log2.logDebug(tag, "onNestedScrollAccepted()");
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    public void traceStopNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View target) {
        Log2.logDebug(tag, "onStopNestedScroll()");
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    public void traceNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        Log2.logDebug(tag, "onNestedScroll()");
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    /**
     * The consumed array is handed to the base as is; whatever is written there, x at index 0 and
     * y at index 1, tells the scrolling view how much of dx and dy was used.
     */
    public void traceNestedPreScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, int dx, int dy, int[] consumed) {
        Log2.logDebug(tag, "onNestedPreScroll()");
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    /**
     * consumed says whether the scrolling child already used the fling; the return value reports
     * whether this behavior acted on it.
     */
    public boolean traceNestedFling(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, float velocityX, float velocityY, boolean consumed) {
        Log2.logDebug(tag, "onNestedFling()");
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    public boolean traceNestedPreFling(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, float velocityX, float velocityY) {
        Log2.logDebug(tag, "onNestedPreFling()");
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    /**
     * The returned insets are what the coordinator carries on with; the base result is returned
     * unchanged.
     */
    public WindowInsetsCompat traceApplyWindowInsets(CoordinatorLayout coordinatorLayout, RecyclerView child, WindowInsetsCompat insets) {
        Log2.logDebug(tag, "onApplyWindowInsets()");
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    public void traceRestoreInstanceState(CoordinatorLayout parent, RecyclerView child, Parcelable state) {
        Log2.logDebug(tag, "onRestoreInstanceState()");
        super.onRestoreInstanceState(parent, child, state);
    }

    /**
     * The object saved here is the one later passed to traceRestoreInstanceState through
     * onRestoreInstanceState; this class adds nothing to it.
     */
    public Parcelable traceSaveInstanceState(CoordinatorLayout parent, RecyclerView child) {
        Log2.logDebug(tag, "onSaveInstanceState()");
        return super.onSaveInstanceState(parent, child);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, RecyclerView child, MotionEvent ev) {
        // Every overridden callback below delegates the same way, so changing a trace method also
        // changes the behavior the coordinator sees.
        return traceInterceptTouch(parent, child, ev);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, RecyclerView child, MotionEvent ev) {
        return traceTouch(parent, child, ev);
    }

    // This method's purpose is to let the developer block interactions with widgets that are below the current one.
    @Override
    public boolean blocksInteractionBelow(CoordinatorLayout parent, RecyclerView child) {
        return traceBlocksInteractionBelow(parent,child);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, RecyclerView child, View dependency) {
        return traceLayoutDependsOn(parent,child,dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, RecyclerView child, View dependency) {
        return traceDependentViewChanged(parent,child, dependency);
    }

    // If the dependent view has been removed, this methods lets you know about it.
    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, RecyclerView child, View dependency) {
        traceDependentViewRemoved(parent,child,dependency);
    }

    // This method is used to make the widget re-evaluate clipping that would hide it.
    public boolean isDirty(CoordinatorLayout parent, RecyclerView child) {
        return traceIsDirty(parent,child);
    }

    // This method is called before onLayoutChild().
    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, RecyclerView child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        return traceMeasureChild(parent,child,parentWidthMeasureSpec,widthUsed,parentHeightMeasureSpec,heightUsed);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, RecyclerView child, int layoutDirection) {
        return traceLayoutChild(parent,child,layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View directTargetChild, View target, int nestedScrollAxes) {
        return traceStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, RecyclerView child, View directTargetChild, View target, int nestedScrollAxes) {
        traceNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View target) {
        traceStopNestedScroll(coordinatorLayout,child,target);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        traceNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    // Here we can know when a scroll is happening.
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, int dx, int dy, int[] consumed) {
        // dx and dy are the distances the nested scroll is about to move; nothing is consumed here
        // beyond what the base writes.
        traceNestedPreScroll(coordinatorLayout, child,target,dx,dy,consumed);
    }

    //Here we can know when a fling action is happening
    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, float velocityX, float velocityY, boolean consumed) {
        return traceNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, RecyclerView child, View target, float velocityX, float velocityY) {
        return traceNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, RecyclerView child, WindowInsetsCompat insets) {
        return traceApplyWindowInsets(coordinatorLayout, child, insets);
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, RecyclerView child, Parcelable state) {
        traceRestoreInstanceState(parent,child,state);
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, RecyclerView child) {
        return traceSaveInstanceState(parent,child);
    }
}
