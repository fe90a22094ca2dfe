/*
 * Swipe-to-reveal row for a RecyclerView: dragging left slides the foreground content and the
 * background view together by up to the background's width, and releasing before that width snaps
 * both back. Each row registers itself as an item touch listener on its parent RecyclerView while
 * attached, so the listener callbacks filter for events over this row. Losing focus while not
 * being touched also closes the row.
 */
package com.galrilor.airindex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.galrilor.airindex.R;

public class ItemSlideLayout extends LinearLayout implements RecyclerView.OnItemTouchListener {
    private View backgroundView;
    private View foregroundView;
    /**
     * Copied from the background view's layout width on each touch down, so that view needs a
     * fixed pixel width; MATCH_PARENT and WRAP_CONTENT are negative constants there.
     */
    private int backWidth;
    private boolean touching;
    private float touchDownX;
    private float touchDownY;
    private int foregroundViewId;
    private int backgroundViewId;

    public ItemSlideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ItemSlideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ItemSlideLayout, defStyle, 0);
        backgroundViewId = a.getResourceId(R.styleable.ItemSlideLayout_deleteButtonId, -1);
        foregroundViewId = a.getResourceId(R.styleable.ItemSlideLayout_contentLayoutId, -1);
        a.recycle();

        setFocusable(true);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Only logs; the request leaves this listener's interception unchanged.
        Log.d("ItemSlideLayout", "onRequestDisallowInterceptTouchEvent() - " + disallowIntercept);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Every attached row listens on the same RecyclerView, so each event is matched to the row
        // under the finger.
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        boolean isMe = childView == this;
        if (isMe && e.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            touchDownX = e.getX();
            touchDownY = e.getY();
            ViewGroup.LayoutParams layoutParams = backgroundView.getLayoutParams();
            backWidth = layoutParams.width;
            // Taking focus on touch down means a touch on another row takes focus from this one,
            // whose onFocusChanged then closes it.
            requestFocusFromTouch();

            // The down event is not claimed, so the RecyclerView still sees it. Later events over
            // this row are claimed once they have moved more across than up or down.
            return false;
        }
        // A move 30 across and 10 down from the down point gives 30 > 10, so the gesture is
        // claimed and later events arrive in onTouchEvent.
        return isMe && Math.abs(e.getX() - touchDownX) > Math.abs(e.getY() - touchDownY);
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                touchDownX = e.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = e.getX();
                // touchDownX moves to x after each move, so offset is the change since the last
                // event and is added to the current translation. Example with backWidth 200:
                // translation -50 and offset -30 give -80; offset -200 gives -250, clamped to
                // -200.
                float offset = x - touchDownX;
                float foregroundTranslationX = offset + foregroundView.getTranslationX();
                float translationX = 0f;
                // Sliding right past the resting position snaps back to 0; sliding left stops at the background width
                if (!(offset > 0 && foregroundTranslationX > 0)) {
                    if (backWidth + foregroundTranslationX < 0) {
                        translationX = -backWidth;
                    } else {
                        translationX = foregroundTranslationX;
                    }
                }
                foregroundView.setTranslationX(translationX);
                backgroundView.setTranslationX(translationX);
                touchDownX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // The row stays open only when fully slid: translation -200 with backWidth 200
                // gives 0 and stays, while -150 gives 50 and snaps back to 0.
                float initialOffset = backWidth + foregroundView.getTranslationX();
                if (initialOffset > 0) {
                    foregroundView.setTranslationX(0f);
                    backgroundView.setTranslationX(0f);
                }
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The direct parent must be the RecyclerView, or the cast fails.
        RecyclerView recycler = (RecyclerView) getParent();
        recycler.addOnItemTouchListener(this);
        recycler.setFocusable(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ((RecyclerView)getParent()).removeOnItemTouchListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both ids must come from attributes and name descendants, since the touch and focus code
        // uses these views without null checks.
        backgroundView = findViewById(backgroundViewId);
        foregroundView = findViewById(foregroundViewId);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // 失焦时恢复未划动状态
        if (!gainFocus && !touching) {
            foregroundView.setTranslationX(0f);
            backgroundView.setTranslationX(0f);
        }
    }

}
