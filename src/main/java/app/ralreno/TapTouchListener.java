/*
 * Detects taps and long presses on RecyclerView items without consuming touches. It records the
 * down position and marks the gesture as moved once it leaves an 8 dp slop. On release it reports
 * a tap through onItemTap if the press was short and not too soon after the previous release. A
 * main-looper message scheduled for down time plus the system long-press timeout reports a long
 * press through onChildLongPress, unless a move or release cancels it first.
 */
package app.ralreno;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

public abstract class TapTouchListener implements RecyclerView.OnItemTouchListener {
	/**
	 * Slop radius squared, so checkMove compares squared distances without a square root.
	 */
	private final float touchSlopSquare;
	private final long longPressTimeout;
	private static final long DOUBLE_TAP_TIMEOUT = 350L;
	
	private boolean moved;
	private float downX;
	private float downY;
	/**
	 * Event time of the previous release, updated on every ACTION_UP whether or not a tap fired.
	 */
	private long lastClickTime;
	private LongPressHandler longPressHandler;
	/**
	 * Set on each intercepted event and read by onLongPress and the ACTION_UP path, since the
	 * handler message carries no view.
	 */
	private RecyclerView recyclerView;
	
	public TapTouchListener(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		// With density 2 the slop is 16 px and touchSlopSquare is 256; a move of (10, 13) gives
		// 100 + 169 = 269, which counts as moved.
		float touchSlop = 8 * density; // pixels
		touchSlopSquare = touchSlop * touchSlop;
		longPressTimeout = ViewConfiguration.getLongPressTimeout();
		longPressHandler = new LongPressHandler();
	}
	
	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	
	}
	
	@Override
	public void onTouchEvent(RecyclerView rv, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onActionDown(rv, event);
				break;
			
			case MotionEvent.ACTION_UP:
				onActionUp(recyclerView, event);
				break;
			
			case MotionEvent.ACTION_MOVE:
				checkMove(event);
				break;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
		recyclerView = rv;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onActionDown(rv, event);
				break;
			
			case MotionEvent.ACTION_UP:
				onActionUp(recyclerView, event);
				break;
			
			case MotionEvent.ACTION_MOVE:
				checkMove(event);
				break;
		}
		// Returning false leaves every event to the RecyclerView and its children; this listener
		// only observes them.
		return false;
	}
	
	private void onActionDown(RecyclerView rv, MotionEvent event) {
		moved = false;
		downX = event.getX();
		downY = event.getY();
		
		longPressHandler.removeMessages(1);
		longPressHandler.sendEmptyMessageAtTime(1,
				event.getDownTime() + longPressTimeout);
	}
	
	private void onActionUp(RecyclerView rv, MotionEvent event) {
		longPressHandler.removeMessages(1);
		long eventTime = event.getEventTime();
		// A tap needs no move past the slop, a press of at most 350 ms, and more than 350 ms since
		// the last release; e.g. down 900 and up 1000 after a previous up at 800 gives a 200 ms
		// gap, so no tap.
		if (!moved && eventTime - event.getDownTime() <= DOUBLE_TAP_TIMEOUT
				&& eventTime - lastClickTime > DOUBLE_TAP_TIMEOUT) {
			handleTap(rv, event);
		}
		moved = false;
		lastClickTime = eventTime;
	}
	
	private boolean handleTap(RecyclerView rv, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		View child = rv.findChildViewUnder(x, y);
		if (child != null) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int position = params.getViewAdapterPosition();
			boolean done = onItemTap(child, position);
			return done;
		}
		return false;
	}
	
	/**
	 * Called when item is long pressed
	 *
	 * @param child the tapped item view
	 * @param position tapped item position
	 * @return whether the long press event is handled?
	 */
	public boolean onChildLongPress(View child, int position) {
		return false;
	}
	
	/**
	 * Called when item is tapped
	 *
	 * @param child the tapped item view
	 * @param position tapped item position
	 * @return whether the tap was handled
	 */
	public abstract boolean onItemTap(View child, int position);
	
	private void onLongPress() {
		// Uses the stored down coordinates, not the current finger position, and ignores the value
		// onChildLongPress returns.
		View child = recyclerView.findChildViewUnder(downX, downY);
		if (child != null) {
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			int position = params.getViewAdapterPosition();
			onChildLongPress(child, position);
		}
	}
	
	private void checkMove(MotionEvent event) {
		if (moved) return;
		
		float diffX = event.getX() - downX;
		float diffY = event.getY() - downY;
		if (diffX * diffX + diffY * diffY > touchSlopSquare) {
			moved = true;
			longPressHandler.removeMessages(1);
		}
	}
	
	/**
	 * Clear and prevent from leaking
	 */
	public void release() {
		longPressHandler.removeMessages(1);
		// After release both fields are null, so the listener must receive no further touch
		// events.
		longPressHandler = null;
		recyclerView = null;
	}
	
	/**
	 * Long press handler
	 */
	private class LongPressHandler extends Handler {
		LongPressHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				onLongPress();
			}
		}
	}
}
