/*
 * A RecyclerView that lets each item slide sideways to uncover a delete view and, after
 * enableSwipe, lets items be dragged to reorder through an ItemTouchHelper. Every touch enters
 * dispatchTouchEvent, which picks one of two mirrored handlers by layout direction. Both handlers
 * move the touched item's content and delete views together, snap them open or shut on release,
 * and report deletes and moves through a TouchEventCallback that the host sets. Shared flags
 * (swipeState, swipingLeft, itemDragging, swiped, intercepting) link the handlers,
 * onInterceptTouchEvent and the inner SwipeCallback, and decide whether scrolling, sliding or
 * dragging owns a gesture. No slide or drag can happen until a callback is set, because canSwipe
 * and canDropTarget both return false without one.
 */
package io.bravotia.widget.recycler;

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

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import io.bravotia.widget.R;

public class SlideRecyclerView extends RecyclerView {

    /**
     * Values for swipeState: idle is closed or at rest, open is snapped to the full delete width,
     * and dragging is set once a move step reaches hoverSlop.
     */
    private final int stateIdle = 0;
    private final int stateOpen = 1;
    private final int stateDragging = 2;

    /**
     * Duration of animateSlide in milliseconds.
     */
    private final int animDuration = 80;
    private final int touchSlop;
    /**
     * Smallest per-event horizontal step that fixes the slide direction and marks the state as
     * dragging.
     */
    private final int hoverSlop;

    /**
     * Ids looked up inside each touched item to find the view that slides and the delete view
     * behind it; they default to NO_ID when the attribute is absent.
     */
    private final int deleteButtonId;
    private final int contentLayoutId;

    /**
     * Down position that onInterceptTouchEvent measures touchSlop from while intercepting is set.
     */
    private float downX = 0f;
    private float downY = 0f;

    /**
     * Position of the last down, used to compare horizontal travel with vertical travel.
     */
    private float touchStartX;
    private float touchStartY;

    private Rect visibleRect = new Rect();
    private RectF visibleRectF = new RectF();

    /**
     * Views of the item now being handled; deleteView stays set across gestures so that an open
     * item can be closed when another one is touched.
     */
    private View contentView;
    private View deleteView;

    private View touchedItemView;
    private RecyclerView.ViewHolder touchedHolder;

    /**
     * Holds the delete view's width, which is how far an item slides when fully open.
     */
    private int contentWidth;
    /**
     * Thirty percent of the open distance: with a 200 px delete view it is 60, so a release past
     * 60 px towards opening snaps open.
     */
    private float swipeThreshold;

    /**
     * Previous move x, so each move applies only its own increment to the translation.
     */
    private float lastX;

    /**
     * Set when a release fires onItemDelete; onInterceptTouchEvent then leaves the next down and
     * small moves to the children and clears the flag on up.
     */
    private boolean intercepting;
    /**
     * Set by a release after a nonzero slide so that onInterceptTouchEvent claims the up and
     * children see no click.
     */
    private boolean swiped;

    private int swipeState = stateIdle;

    /**
     * True when the last step of at least hoverSlop went towards opening (left in left-to-right,
     * right in right-to-left); a release opens only when it is true.
     */
    private boolean swipingLeft = false;
    /**
     * Set by SwipeCallback when it offers drag flags and cleared in clearView; while set, moves do
     * not slide items.
     */
    private boolean itemDragging = false;
    /**
     * Set by enableSwipe; when false, a closing release is consumed by the handler instead of
     * going to super.
     */
    private boolean attached = false;
    private boolean rtl;

    private ItemTouchHelper itemTouchHelper;
    private TouchEventCallback touchEventCallback;

    public SlideRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(
                attrs,
                R.styleable.SlideRecyclerView,
                defStyle,
                0);
        deleteButtonId = ta.getResourceId(R.styleable.SlideRecyclerView_deleteButtonId, NO_ID);
        contentLayoutId = ta.getResourceId(R.styleable.SlideRecyclerView_contentLayoutId, NO_ID);
        ta.recycle();

        ViewConfiguration mViewConfig = ViewConfiguration.get(context);
        touchSlop = mViewConfig.getScaledTouchSlop();

        // getScaledHoverSlop needs API 28; older releases use half the touch slop instead, for
        // example 8 when the touch slop is 16.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            hoverSlop = mViewConfig.getScaledHoverSlop();
        } else {
            hoverSlop = touchSlop / 2;
        }
        // Read once here, so the direction chosen in dispatchTouchEvent is fixed for the view's
        // lifetime.
        rtl = isRtl();
    }

    /**
     * Animates both views to an absolute translation: 0 closes, plus or minus contentWidth opens.
     */
    private void animateSlide(int x) {
        ViewCompat.animate(deleteView).translationX(x).setDuration(animDuration).start();
        ViewCompat.animate(contentView).translationX(x).setDuration(animDuration).start();
    }

    // Records the touch-down position and picks up the touched item's delete and content views.
    private boolean handleTouchLtr(MotionEvent event) {
        touchStartX = event.getX();
        touchStartY = event.getY();
        swipingLeft = false;
        touchedItemView = findChildViewUnder(event.getX(), event.getY());
        // A down on empty space, or during a drag, closes any open item; returning false makes the
        // caller drop the down entirely, so that closing tap reaches no child.
        if (touchedItemView == null || itemDragging) {
            if (deleteView != null && swipeState == stateOpen) {
                animateSlide(0);
                swipeState = stateIdle;
                deleteView = null;
                contentView = null;
                return false;
            }
            return true;
        }
        touchedHolder = getChildViewHolder(touchedItemView);
        final View childViewDelete = touchedItemView.findViewById(deleteButtonId);
        final View childViewContent = touchedItemView.findViewById(contentLayoutId);

        // Touching a different item closes the open one; touching the open item again leaves it
        // open so it can be slid further or its delete view tapped.
        if (deleteView != null && deleteView != childViewDelete && swipeState == stateOpen) {
            animateSlide(0);
            swipeState = stateIdle;
        }
        deleteView = childViewDelete;
        contentView = childViewContent;
        // The sizes are refreshed only when both views exist; otherwise contentWidth keeps the
        // value from an earlier item.
        if (deleteView != null && contentView != null) {
            contentWidth = deleteView.getWidth();
            swipeThreshold = contentWidth * 0.3f;
            lastX = touchStartX;
        }
        return true;
    }

    // Swipe handling for left-to-right layouts: the item opens towards the left.
    private boolean handleTouchRtl(MotionEvent event) {
        float x;
        float yDelta;
        float xDelta;
        // Actions other than down, move and up, such as cancel, go straight to super without
        // touching slide state.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!handleTouchLtr(event)) {
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (contentView == null || itemDragging) {
                    break;
                }
                x = event.getX();
                xDelta = x - lastX;
                lastX = x;
                yDelta = event.getY() - touchStartY;
                // Horizontal travel since down over vertical travel: 30 px across and 40 px down
                // gives 0.75, below 1, so the move goes to super for scrolling; zero vertical
                // travel counts as horizontal.
                final float ratio = yDelta == 0f ? 1 : Math.abs(x - touchStartX) / Math.abs(yDelta);
                if (ratio < 1 || !canSwipe(touchedHolder)) {
                    return super.dispatchTouchEvent(event);
                }

                // Smaller steps still move the item but keep the previous direction and state.
                if (Math.abs(xDelta) >= hoverSlop) {
                    swipingLeft = xDelta <= 0f;
                    swipeState = stateDragging;
                }
                float translationX = contentView.getTranslationX() + xDelta;

                // Clamping, for example with contentWidth 200: -190 plus a step of -20 gives -210,
                // which becomes -200 and marks the item open; a rightward step past 0 becomes 0
                // and marks it idle.
                if (xDelta > 0 && translationX > 0) {
                    translationX = 0;
                    swipeState = stateIdle;
                } else if (translationX + contentWidth < 0) {
                    translationX = -contentWidth;
                    swipeState = stateOpen;
                }
                contentView.setTranslationX(translationX);
                if (deleteView != null) {
                    deleteView.setTranslationX(translationX);
                }
                // Returning without super keeps the list from scrolling while an item slides.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (contentView == null) {
                    break;
                }
                float translationX = contentView.getTranslationX();
                // An item that never moved lets the release pass through as an ordinary click.
                if (0f == translationX) {
                    swipeState = stateIdle;
                    break;
                }
                swiped = true;
                // With threshold 60, a release at -80 after a leftward step gives -20, which is
                // below 0, so the item opens; at -40, or after a rightward step, it closes. The
                // open path returns before super, so nothing below sees this up.
                if (swipingLeft && translationX + swipeThreshold < 0) {
                    swipeState = stateOpen;
                    animateSlide(-contentWidth);
                    return true;
                } else {
                    swipeState = stateIdle;
                    animateSlide(0);
                    if (deleteView != null) {
                        deleteView.setOnClickListener(null);
                    }
                    touchedItemView = null;
                    contentView = null;
                    // A release while fully open counts as a tap on the delete button when it hits it.
                    if (0f == translationX + contentWidth) {
                        if (deleteView != null) {
                            deleteView.getGlobalVisibleRect(visibleRect);
                        }
                        visibleRectF.set(visibleRect);
                        if (visibleRectF.contains(event.getRawX(), event.getRawY())) {
                            if (touchEventCallback != null && touchedHolder != null) {
                                // Lets onInterceptTouchEvent pass this up to the children and
                                // clear the flag, instead of claiming it through swiped.
                                intercepting = true;
                                touchEventCallback.onItemDelete(touchedHolder.itemView, touchedHolder.getAdapterPosition());
                            }
                        }
                        touchedHolder = null;
                    }
                    // Without enableSwipe the up stops here; with it, the up continues to
                    // super.dispatchTouchEvent.
                    if (!attached) {
                        return true;
                    }
                }
                break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    // Swipe handling for right-to-left layouts: the item opens towards the right.
    private boolean handleTouchDown(MotionEvent event) {
        float x;
        float yDelta;
        float xDelta;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (!handleTouchLtr(event)) {
                    return false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (contentView == null || itemDragging) {
                    break;
                }
                x = event.getX();
                xDelta = x - lastX;
                lastX = x;
                yDelta = event.getY() - touchStartY;
                final float ratio = yDelta == 0f ? 1 : Math.abs(x - touchStartX) / Math.abs(yDelta);
                if (ratio < 1 || !canSwipe(touchedHolder)) {
                    return super.dispatchTouchEvent(event);
                }

                if (Math.abs(xDelta) >= hoverSlop) {
                    // Mirror of the left-to-right handler: swipingLeft here means the step went
                    // rightward, towards opening.
                    swipingLeft = xDelta >= 0f;
                    swipeState = stateDragging;
                }
                float translationX = contentView.getTranslationX() + xDelta;

                // Clamped between 0 and +contentWidth, the reverse of the left-to-right range.
                if (xDelta < 0 && translationX < 0) {
                    translationX = 0;
                    swipeState = stateIdle;
                } else if (translationX - contentWidth > 0) {
                    translationX = contentWidth;
                    swipeState = stateOpen;
                }
                contentView.setTranslationX(translationX);
                if (deleteView != null) {
                    deleteView.setTranslationX(translationX);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (contentView == null) {
                    break;
                }
                float translationX = contentView.getTranslationX();
                if (0f == translationX) {
                    swipeState = stateIdle;
                    break;
                }
                swiped = true;
                // Uses >=, so a release exactly at the threshold opens: 60 minus 60 is 0. The
                // left-to-right side needs to be strictly past it.
                if (swipingLeft && translationX - swipeThreshold >= 0) {
                    swipeState = stateOpen;
                    animateSlide(contentWidth);
                    return true;
                } else {
                    swipeState = stateIdle;
                    animateSlide(0);
                    if (deleteView != null) {
                        deleteView.setOnClickListener(null);
                    }
                    touchedItemView = null;
                    contentView = null;
                    // A release while fully open counts as a tap on the delete button when it hits it.
                    if (0f == translationX - contentWidth) {
                        if (deleteView != null) {
                            deleteView.getGlobalVisibleRect(visibleRect);
                        }
                        visibleRectF.set(visibleRect);
                        if (visibleRectF.contains(event.getRawX(), event.getRawY())) {
                            if (touchEventCallback != null && touchedHolder != null) {
                                intercepting = true;
                                touchEventCallback.onItemDelete(touchedHolder.itemView, touchedHolder.getAdapterPosition());
                            }
                        }
                        touchedHolder = null;
                    }
                    if (!attached) {
                        return true;
                    }
                }
                break;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * False when no callback is set or no holder was touched, which sends every move to normal
     * scrolling.
     */
    private boolean canSwipe(RecyclerView.ViewHolder holder) {
        return touchEventCallback != null && holder != null && touchEventCallback.canSwipe(holder);
    }

    private boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Creates a new helper each time it is called; onDetachedFromWindow drops it, so after the
     * view is reattached this call and setTouchEventCallback must be made again.
     */
    public void enableSwipe() {
        attached = true;
        itemTouchHelper = new ItemTouchHelper(new SwipeCallback());
        itemTouchHelper.attachToRecyclerView(this);
    }

    /**
     * Does nothing before enableSwipe; since long-press drag is disabled, this is the only way a
     * drag starts.
     */
    public void startItemDrag(RecyclerView.ViewHolder holder) {
        if (itemTouchHelper != null && holder != null) {
            itemTouchHelper.startDrag(holder);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // handleTouchDown handles right-to-left layouts and handleTouchRtl handles left-to-right
        // ones.
        return rtl ? handleTouchDown(event) : handleTouchRtl(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
        }
        attached = false;
        touchEventCallback = null;
        touchedItemView = null;
        itemTouchHelper = null;
        deleteView = null;
        contentView = null;
        touchedHolder = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Events are never intercepted while the touched child is itself a RecyclerView.
        if (null != touchedItemView && touchedItemView instanceof RecyclerView) {
            return false;
        }
        // super runs first so RecyclerView tracks every event even when the result below overrides
        // its answer.
        final boolean intercepted = super.onInterceptTouchEvent(event);
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (intercepting) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (intercepting) {
                    // While intercepting, moves within touchSlop of the down stay with the
                    // children; beyond that RecyclerView's own decision stands.
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        return intercepted;
                    }
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                downX = 0;
                downY = 0;
                if (intercepting) {
                    intercepting = false;
                    return false;
                }
                // Claims the up after a slide so the child under the finger is not clicked.
                if (swiped) {
                    swiped = false;
                    return true;
                }
                if (itemDragging) {
                    return true;
                }
                break;
            default:
                break;
        }
        return intercepted;
    }

    public void setTouchEventCallback(TouchEventCallback callback) {
        this.touchEventCallback = callback;
    }

    /**
     * Host hooks. onItemDelete gets the item view and adapter position from a delete-view tap or
     * from onSwiped. onItemMove's result is returned from onMove. canSwipe gates sliding, and
     * canDrop gates both starting a drag and each drop target.
     */
    public interface TouchEventCallback {
        void onItemDelete(@NonNull View itemView, int index);

        boolean onItemMove(int fromPosition, int toPosition, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to);

        boolean canSwipe(@NonNull RecyclerView.ViewHolder holder);

        boolean canDrop(@NonNull RecyclerView.ViewHolder holder);
    }

    private class SwipeCallback extends ItemTouchHelper.Callback {

        // Movement flags offered when an item may be dragged.
        private final int dragFlags = 51;

        @Override
        public boolean isLongPressDragEnabled() {
            // Drags start only through startItemDrag.
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            // No drag is offered while a slide is under way or the last step went towards opening.
            // swipingLeft is reset on every down.
            if (swipingLeft || swipeState != stateIdle) {
                return makeMovementFlags(0, 0);
            }
            // The dragged holder must itself pass canDrop; offering drag flags also sets
            // itemDragging until clearView runs.
            if (canDropTarget(holder)) {
                itemDragging = true;
                return makeMovementFlags(dragFlags, 0);
            }
            return makeMovementFlags(0, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            final int fromPos = viewHolder.getAdapterPosition();
            final int toPos = target.getAdapterPosition();
            // Reorders are reported only for differing positions and only while no slide is in
            // progress.
            if (fromPos != toPos && swipeState == stateIdle && touchEventCallback != null) {
                return touchEventCallback.onItemMove(fromPos, toPos, viewHolder, target);
            }
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (touchEventCallback != null) {
                touchEventCallback.onItemDelete(viewHolder.itemView, viewHolder.getAdapterPosition());
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Undoes the scale and alpha set in onChildDraw and ends the drag state, so moves may
            // slide items again.
            itemDragging = false;
            viewHolder.itemView.setScaleX(1.0f);
            viewHolder.itemView.setScaleY(1.0f);
            viewHolder.itemView.setAlpha(1.0f);
            super.clearView(recyclerView, viewHolder);
        }

        @Override
        public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
            return canDropTarget(target);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // While a slide is not idle the helper draws nothing, so it does not move the item.
            if (swipeState != stateIdle) {
                return;
            }
            // Highlight the item being moved.
            if (isCurrentlyActive && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // The active dragged item grows by 2 percent and drops to 60 percent opacity until
                // clearView restores it.
                viewHolder.itemView.setScaleX(1.02f);
                viewHolder.itemView.setScaleY(1.02f);
                viewHolder.itemView.setAlpha(0.6f);
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        private boolean canDropTarget(RecyclerView.ViewHolder target) {
            return touchEventCallback != null && target != null && touchEventCallback.canDrop(target);
        }
    }
}
