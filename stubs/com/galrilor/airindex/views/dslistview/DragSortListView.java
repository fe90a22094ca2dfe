package com.galrilor.airindex.views.dslistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Stand-in for the drag-sort list view library (DragSortListView) that the older city list was
 * built with; no registry serves it. A long press picks a row up and lifting the finger over
 * another row drops it there: the drop listener hears both positions (headers not counted).
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    private DropListener dropListener;
    private int dragged = INVALID_POSITION;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener((parent, view, position, id) -> {
            dragged = position;
            return true;
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /** How fast the list scrolls while a row is dragged near its edges; not used by this stand-in. */
    public void setDragScrollProfile(DragScrollProfile profile) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragged != INVALID_POSITION && ev.getAction() == MotionEvent.ACTION_UP) {
            int target = pointToPosition((int) ev.getX(), (int) ev.getY());
            int from = dragged - getHeaderViewsCount();
            int to = target - getHeaderViewsCount();
            dragged = INVALID_POSITION;
            if (target != INVALID_POSITION && dropListener != null && to >= 0 && to < getCount()
                    - getHeaderViewsCount() - getFooterViewsCount() && to != from) {
                dropListener.drop(from, to);
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
