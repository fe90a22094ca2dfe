/*
 * Touch listener for an overlay view that holds a dialog's content. It lets touches inside the
 * content bounds pass through and forwards a copy of any other touch to the dialog's onTouchEvent
 * as an outside touch. The bounds are recomputed on every event from the offset given to the
 * constructor plus the content view's current position and size.
 */
package dialog.touch;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class OutsideTouchListener implements View.OnTouchListener {
    @NonNull
    private final Dialog dialog;
    private final int left;
    private final int top;
    private final int touchSlop;

    public OutsideTouchListener(@NonNull Dialog dialog, @NonNull Rect contentBounds) {
        this.dialog = dialog;
        left = contentBounds.left;
        top = contentBounds.top;
        // The scaled window touch slop is kept for placing rewritten events beyond the window
        // edge.
        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(@NonNull View overlayView, @NonNull MotionEvent event) {
        View contentView = overlayView.findViewById(android.R.id.content);
        // With a constructor left of 16, a content left of 4 and a width of 100, touches with x
        // from 20 to 120 count as inside.
        int left = this.left + contentView.getLeft();
        int right = left + contentView.getWidth();
        int top = this.top + contentView.getTop();
        int bottom = top + contentView.getHeight();
        RectF bounds = new RectF(left, top, right, bottom);
        if (bounds.contains(event.getX(), event.getY())) {
            // Returning false leaves inside touches unconsumed, so the content handles them
            // normally.
            return false;
        } else {
            // A copy is sent so that the caller's event is not altered.
            MotionEvent outsideEvent = MotionEvent.obtain(event);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                //版本小于28时 设置事件的动作和位置
                outsideEvent.setAction(MotionEvent.ACTION_DOWN);
                // Below Android P the event becomes a down press placed more than the slop past
                // the window's top-left corner; for example, a slop of 8 gives (-9, -9).
                outsideEvent.setLocation(-touchSlop - 1, -touchSlop - 1);
            }
            overlayView.performClick();
            return dialog.onTouchEvent(outsideEvent);
        }
    }
}
