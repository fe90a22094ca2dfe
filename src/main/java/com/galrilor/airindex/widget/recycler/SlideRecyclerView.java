/*
 * Extends RecyclerView so that each row can slide sideways to reveal an action view and can
 * optionally be reordered by a vertical drag. dispatchTouchEvent routes each touch to an LTR or an
 * RTL handler, and the two mirror each other's direction. On DOWN the handler finds the row's
 * action and content views, on MOVE it shifts both within the action width, and on UP it snaps the
 * row open or closed and reports taps on an open action. The shared flags coordinate these
 * handlers, onInterceptTouchEvent and the ItemTouchHelper callback that enableSwipe attaches.
 */
package com.galrilor.airindex.widget.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;

/**
 * This view supports special layout item: actionView, contentView
 * ContentView bind to your main content, and ActionView is behind of ContentView, it can be special view,
 * It will be present when user swipe from right to left(default) or from left to right(RTL mode)
 */
public class SlideRecyclerView extends RecyclerView {
    /**
     * swipeState becomes SWIPING once a step reaches swipeSlop, SWIPED when the row is clamped or
     * snapped fully open, and NORMAL when the row is closed.
     */
    private final static int STATE_NORMAL = 0, STATE_SWIPED = 1, STATE_SWIPING = 2;
    /**
     * Reused on each UP to hit-test the action view in screen coordinates without allocating.
     */
    private final Rect visibleRect = new Rect();
    private final RectF visibleRectF = new RectF();
    /**
     * touchSlop separates a tap from a move in onInterceptTouchEvent; swipeSlop is the smallest
     * single step that updates the swipe direction.
     */
    private int touchSlop, swipeSlop, actionViewId, contentViewId;
    private int swipeState = STATE_NORMAL, actionWidth; // action view width
    private float swipeThreshold; // swipe threshold
    private boolean isRtl; // is RTL mode
    private TouchEventCallback touchEventCallback;
    private View touchedView, actionView, contentView;
    private ViewHolder touchedHolder;
    private ItemTouchHelper itemTouchHelper; // item drag feature.
    /**
     * swipingLeft marks a step in the opening direction, which is leftward in LTR and rightward in
     * RTL; dragging stays true from getMovementFlags until clearView and blocks horizontal
     * handling.
     */
    private boolean swipingLeft = false, dragging = false; // swiping to left
    /**
     * wasSwiped and clicked are set by the UP handlers and consumed by onInterceptTouchEvent to
     * decide whether children see the release.
     */
    private boolean touchHelperEnabled = false, wasSwiped, clicked;
    private float interceptDownX, interceptDownY, lastX, downX, downY;

    public interface TouchEventCallback {
        // whether the item may be dragged
        boolean canSwipe(ViewHolder holder);
        // the action view of an item was tapped, or the item was swiped away
        void onItemAction(View itemView, int position);
        // an item was dragged from one position to another
        boolean onItemMove(int fromPosition, int toPosition);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlideRecyclerView, defStyleAttr, 0);
        // Both ids default to -1 when the attribute is absent; handleTouchDown treats a row that
        // lacks either view as not slidable.
        this.actionViewId = typedArray.getResourceId(R.styleable.SlideRecyclerView_deleteButtonId, -1);
        this.contentViewId = typedArray.getResourceId(R.styleable.SlideRecyclerView_contentLayoutId, -1);
        typedArray.recycle();

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();
        // Above API 27 the hover slop is used; older versions use half the touch slop.
        this.swipeSlop = Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 ?
                configuration.getScaledHoverSlop() : this.touchSlop / 2;

        // The direction is read only here, so a later layout-direction change does not switch
        // handlers.
        this.isRtl = isLayoutRtlCompat();
    }

    public void setTouchEventCallback(TouchEventCallback touchEventCallback) {
        this.touchEventCallback = touchEventCallback;
    }

    public void enableSwipe() {
        this.touchHelperEnabled = true;

        // The callback reports only vertical drag flags, and long-press dragging is off, so drags
        // start only through startItemDrag.
        this.itemTouchHelper = new ItemTouchHelper(new TouchHelperCallback());
        this.itemTouchHelper.attachToRecyclerView(this);
    }

    public void startItemDrag(ViewHolder holder) {
        // Does nothing until enableSwipe has created the helper.
        if (null != this.itemTouchHelper && null != holder) {
            this.itemTouchHelper.startDrag(holder);
        }
    }

    private boolean isLayoutRtlCompat() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        return this.isRtl ? onTouchRtl(e) : onTouchLtr(e);
    }

    private boolean onTouchLtr(MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN means no further events of this gesture reach this view.
                if (!handleTouchDown(e)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (null == contentView) {
                    break;
                }

                final float contentTranslationX = contentView.getTranslationX();
                // Zero translation means the row never moved, so the release continues to normal
                // click handling.
                if (0f == contentTranslationX) {
                    this.swipeState = STATE_NORMAL;
                    break;
                }
                // 表示已经滑动了！
                // swiped,
                this.wasSwiped = true;

                // Snaps open only when the last step was leftward and the row is past the
                // threshold: actionWidth 200 gives threshold 60, so -70 opens while -50 closes.
                if (this.swipingLeft && this.swipeThreshold + contentTranslationX < 0f) { // swipe level reach swipeThreshold, should translate action view to align with content view
                    this.swipeState = STATE_SWIPED;
                    animateTranslation(-this.actionWidth);
                    // Consuming the UP here keeps both RecyclerView and the row from seeing it.
                    return true;
                }

                this.swipeState = STATE_NORMAL;
                animateTranslation(0); // 恢复到初始为止
                actionView.setOnClickListener(null);
                // With contentView null, later MOVE and UP events skip the sliding logic until the
                // next DOWN finds a row; actionView is kept for that DOWN's comparison.
                touchedView = null;
                contentView = null;

                // 判断是tap 事件
                if (0f == contentTranslationX + actionWidth) {
                    actionView.getGlobalVisibleRect(this.visibleRect);
                    this.visibleRectF.set(this.visibleRect);
                    if (this.visibleRectF.contains(e.getRawX(), e.getRawY()) && this.touchEventCallback != null && touchedHolder != null) {
                        this.clicked = true; // tapped event
                        this.touchEventCallback.onItemAction(this.touchedHolder.itemView, this.touchedHolder.getAdapterPosition()); // action view 点击动作
                    }
                    this.touchedHolder = null;
                }

                // Without the drag helper the UP is consumed; with it, super still runs so that
                // ItemTouchHelper and onInterceptTouchEvent see the release.
                if (!this.touchHelperEnabled) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (null == contentView || this.dragging) {
                    break;
                }

                final float moveX = e.getX();
                final float translationX = moveX - this.lastX;
                this.lastX = moveX;
                final float moveY = e.getY();
                final float deltaY = moveY - this.downY;
                // Ratio of total horizontal to vertical travel since DOWN, where no vertical
                // travel counts as 1; 10 across and 30 down gives 0.33, which is left to
                // scrolling.
                final float slope = 0f == deltaY ? 1f : Math.abs(moveX - this.downX) / Math.abs(deltaY);
                if (slope < 1f) { // mostly vertical movement, don't handle, to make list can scroll vertically
                    return super.dispatchTouchEvent(e);
                }

                // Only a step of at least swipeSlop updates the direction; smaller steps still
                // move the row but keep the last direction.
                if (Math.abs(translationX) >= this.swipeSlop) {
                    this.swipingLeft = translationX <= 0f;
                    this.swipeState = STATE_SWIPING;
                }

                // The result is clamped to [-actionWidth, 0]: with width 200 and a current value
                // of -190, a -30 step gives -220, which is set to -200 and marked SWIPED.
                float relativeX = contentView.getTranslationX() + translationX;
                if (translationX > 0f && relativeX > 0f) {
                    this.swipeState = STATE_NORMAL;
                    relativeX = 0f;
                } else if (this.actionWidth + relativeX < 0f) {
                    this.swipeState = STATE_SWIPED;
                    relativeX = -this.actionWidth;
                }

                // Content and action views move by the same amount so that they stay aligned.
                contentView.setTranslationX(relativeX);
                actionView.setTranslationX(relativeX);
                // Consuming the move keeps the list from scrolling while a row slides.
                return true;
        }
        return super.dispatchTouchEvent(e);
    }

    private boolean onTouchRtl(MotionEvent e) {
        final int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!handleTouchDown(e)) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (null == contentView) {
                    break;
                }

                final float contentTranslationX = contentView.getTranslationX();
                if (0f == contentTranslationX) {
                    this.swipeState = STATE_NORMAL;
                    break;
                }
                // 表示已经滑动了！
                // swiped,
                this.wasSwiped = true;

                // Mirror of the LTR threshold test. In RTL swipingLeft is set by steps to the right,
                // the opening direction, so a plain tap still closes.
                if (this.swipingLeft && contentTranslationX - this.swipeThreshold >= 0f) { // swipe level reach swipeThreshold, should translate action view to align with content view
                    this.swipeState = STATE_SWIPED;
                    animateTranslation(this.actionWidth);
                    return true;
                }

                this.swipeState = STATE_NORMAL;
                animateTranslation(0); // 恢复到初始为止
                actionView.setOnClickListener(null);
                touchedView = null;
                contentView = null;

                // 判断是tap 事件
                if (0f == contentTranslationX - actionWidth) {
                    actionView.getGlobalVisibleRect(this.visibleRect);
                    this.visibleRectF.set(this.visibleRect);
                    if (this.visibleRectF.contains(e.getRawX(), e.getRawY()) && this.touchEventCallback != null && touchedHolder != null) {
                        this.clicked = true; // tapped event
                        this.touchEventCallback.onItemAction(this.touchedHolder.itemView, this.touchedHolder.getAdapterPosition()); // action view 点击动作
                    }
                    this.touchedHolder = null;
                }

                if (!this.touchHelperEnabled) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (null == contentView || this.dragging) {
                    break;
                }

                final float moveX = e.getX();
                final float translationX = moveX - this.lastX;
                this.lastX = moveX;
                final float moveY = e.getY();
                final float deltaY = moveY - this.downY;
                final float slope = 0f == deltaY ? 1f : Math.abs(moveX - this.downX) / Math.abs(deltaY);
                if (slope < 1f) { // mostly vertical movement, don't handle, to make list can scroll vertically
                    return super.dispatchTouchEvent(e);
                }

                if (Math.abs(translationX) >= this.swipeSlop) {
                    // Rightward steps open the row in RTL, so they set swipingLeft.
                    this.swipingLeft = translationX >= 0f;
                    this.swipeState = STATE_SWIPING;
                }

                // Clamped to [0, actionWidth], the mirror of the LTR range.
                float relativeX = contentView.getTranslationX() + translationX;
                if (translationX < 0f && relativeX < 0f) { // move left
                    this.swipeState = STATE_NORMAL;
                    relativeX = 0f;
                } else if (relativeX - this.actionWidth > 0f) {
                    this.swipeState = STATE_SWIPED;
                    relativeX = this.actionWidth;
                }

                contentView.setTranslationX(relativeX);
                actionView.setTranslationX(relativeX);
                return true;
        }
        return super.dispatchTouchEvent(e);
    }

    /**
     * Animates both current views over the same 80 ms; because it reads the fields, callers must
     * animate before reassigning actionView or contentView.
     */
    private void animateTranslation(int translationX) {
        ViewCompat.animate(this.actionView)
                .translationX(translationX)
                .setDuration(80)
                .start();
        ViewCompat.animate(this.contentView)
                .translationX(translationX)
                .setDuration(80)
                .start();
    }

    private boolean handleTouchDown(MotionEvent e) {
        this.downX = e.getX();
        this.downY = e.getY();
        this.swipingLeft = false;
        this.touchedView = this.findChildViewUnder(e.getX(), e.getY()); // find the point on which view

        // With no row under the finger, or while a drag runs, an open row is closed and the DOWN
        // is refused; otherwise the event passes on unchanged.
        if (null == this.touchedView || this.dragging) {
            if (null != this.actionView && STATE_SWIPED == this.swipeState) {
                animateTranslation(0);
                this.swipeState = STATE_NORMAL;
                this.actionView = null;
                this.contentView = null;
                return false;
            }
            return true;
        }

        final View tmpActionView = this.touchedView.findViewById(this.actionViewId);
        final View tmpContentView = this.touchedView.findViewById(this.contentViewId);
        // 使用上一次swipeView，使之恢复原状
        if (null != this.actionView && this.actionView != tmpActionView && STATE_SWIPED == this.swipeState) {
            animateTranslation(0);
            this.swipeState = STATE_NORMAL; // 重置为初始状态
        }
        this.actionView = tmpActionView;
        this.contentView = tmpContentView;
        // A row without both views is left to normal RecyclerView handling.
        if (null == this.actionView || null == this.contentView) {
            this.contentView = null;
            return true;
        }

        // Read from layout on every DOWN; a row that has not been laid out has width 0, which
        // gives a threshold of 0.
        this.actionWidth = this.actionView.getWidth();
        // 松手时超过该横向滑动距离，action view 完全展开
        this.swipeThreshold = this.actionWidth * 0.3f;

        this.touchedHolder = getChildViewHolder(this.touchedView);
        // Move deltas start from the DOWN position.
        this.lastX = this.downX;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // super runs first for every event so that RecyclerView's own interception and its item
        // touch listeners stay in step, even when the result is overridden below.
        final boolean progress = super.onInterceptTouchEvent(e);

        final int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.interceptDownX = e.getX();
                this.interceptDownY = e.getY();
                // clicked
                if (this.clicked) { // 点击事件，就不要有可能出现的ViewHolder点击动作
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                this.interceptDownX = 0f;
                this.interceptDownY = 0f;
                // A tap on the action view has already been reported, so the release is not
                // intercepted and clicked is reset for the next gesture.
                if (this.clicked) { // cancel
                    this.clicked = false;
                    return false;
                }

                // After a slide, intercepting the UP keeps the row's children from treating the
                // release as a click.
                if (this.wasSwiped) {
                    this.wasSwiped = false;
                    return true;
                }

                if (this.dragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.clicked) {
                    final float deltaX = Math.abs(e.getX() - this.interceptDownX);
                    final float deltaY = Math.abs(e.getY() - this.interceptDownY);
                    // While clicked is set, moves within touchSlop of the DOWN point are not
                    // intercepted.
                    if (!(deltaX > this.touchSlop) && !(deltaY > this.touchSlop)) {
                        return false;
                    }
                }
                break;
        }

        return progress;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (null != this.itemTouchHelper) {
            // Detaching the helper removes its listeners; enableSwipe must be called again to
            // restore dragging.
            this.itemTouchHelper.attachToRecyclerView(null);
        }
        this.touchHelperEnabled = false;
        this.touchEventCallback = null;
        this.touchedView = null;
        this.itemTouchHelper = null;
        this.actionView = null;
        this.contentView = null;
        this.touchedHolder = null;
    }

    private class TouchHelperCallback extends ItemTouchHelper.Callback {

        @Override
        public void onSwiped(ViewHolder holder, int actionState) {
            if (null != touchEventCallback) {
                // Reports a swipe-away through the same callback that action taps use.
                touchEventCallback.onItemAction(holder.itemView, holder.getAdapterPosition());
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                         ViewHolder viewHolder, ViewHolder target) {
            final int fromPosition = viewHolder.getAdapterPosition();
            final int toPosition = target.getAdapterPosition();
            // A move is reported only while no row is open or sliding, and the callback's result
            // tells the helper whether the adapter moved the item.
            if (fromPosition != toPosition && STATE_NORMAL == swipeState && null != touchEventCallback) {
                return touchEventCallback.onItemMove(fromPosition, toPosition);
            }

            return false;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A long press never starts a drag; only startItemDrag does.
            return false;
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, ViewHolder current, ViewHolder target) {
            // A target is accepted only if canSwipe approves it, the same test that gates dragging
            // the source row.
            return isSwipeEnabled(target);
        }

        // when drag complete, call this function to reset.
        @Override
        public void clearView(RecyclerView recyclerView, final ViewHolder viewHolder) {
            // Clears dragging and undoes the 1.02 scale and 0.6 alpha set in onChildDraw.
            dragging = false;

            viewHolder.itemView.setScaleX(1f);
            viewHolder.itemView.setScaleY(1f);
            viewHolder.itemView.setAlpha(1f);

            super.clearView(recyclerView, viewHolder);
        }

        // allow dragging up and down only while no item is being swiped
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            if (!swipingLeft && STATE_NORMAL == swipeState && isSwipeEnabled(viewHolder)) {
                // Side effect: dragging blocks horizontal swipes in dispatch and in
                // handleTouchDown until clearView resets it.
                dragging = true; // set dragging state
                // The swipe flags are 0, so all horizontal movement is left to the dispatch
                // handlers.
                return ItemTouchHelper.Callback.makeMovementFlags(3, 0); // up | down
            }
            return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, final ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // While a row is open or sliding, neither the drag highlight nor the helper's default
            // drawing is applied.
            if (STATE_NORMAL != swipeState) {
                return;
            }

            if (isCurrentlyActive && 2 == actionState) { // drag state
                viewHolder.itemView.setScaleX(1.02f);
                viewHolder.itemView.setScaleY(1.02f);
                viewHolder.itemView.setAlpha(0.6f);
            }

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        private boolean isSwipeEnabled(ViewHolder viewHolder) {
            // Without a callback or a holder, nothing may be dragged or dropped on.
            if (null == touchEventCallback || null == viewHolder) {
                return false;
            }
            return touchEventCallback.canSwipe(viewHolder);
        }
    }
}
