/*
 * Vertical nested scroll view that decides on each touch whether to take the gesture from its
 * children. Touches landing on the map are never intercepted, so the map can pan. When a list is
 * present and the scroll view has reached its bottom, it intercepts only downward drags while the
 * list shows its first item. Elsewhere, moves more horizontal than vertical are left to the
 * children. The list and map are found after inflation by ids read from XML attributes, and either
 * may be absent.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import androidx.core.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.amap.api.maps2d.MapView;
import com.galrilor.airindex.R;

/**
 * Fixed Map conflicts with ScrollView touch event
 */
public class AIDetailsScrollView extends NestedScrollView {
	private MapView mapView;
    private final Rect mapHitRect = new Rect();
	private ListView listView;
	private float lastTouchX;
	private float lastTouchY;
    private int listViewId;
    private int mapViewId;
	
	public AIDetailsScrollView(Context context) {
		this(context, null);
	}
	
	public AIDetailsScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AIDetailsScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		readAttributes(context, attrs);
	}

    /**
     * Reads the list and map child ids from XML attributes; a missing attribute gives 0.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.AIDetailsScrollView, 0, 0);
        listViewId = array.getResourceId(R.styleable.AIDetailsScrollView_aiScroll0ListView, 0); // 0 for with no default value.
        mapViewId = array.getResourceId(R.styleable.AIDetailsScrollView_aiScroll1MapView, 0);
        array.recycle();
    }

    @Override
	protected void onFinishInflate() {
        // Children exist only once inflation finishes, so the ids are resolved here; a child not
        // found stays null.
        mapView = (MapView) findViewById(mapViewId);
        listView = (ListView) findViewById(listViewId);
		super.onFinishInflate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean consume = false;

        int action = ev.getAction();
        // The map's bounds are captured at the start of each gesture, and later events in it are
        // tested against the same rect.
        if (action == MotionEvent.ACTION_DOWN && mapView != null)
            mapView.getHitRect(mapHitRect);

        int x = Math.round(ev.getX());
        // The hit rect is in content coordinates while the event's y is relative to the visible
        // top, so scrollY is added.
        boolean hit = mapHitRect.contains(x, Math.round(ev.getY() + getScrollY()));

		// 如果mapView存在且被touch
		if (mapView != null && hit)
			consume = false;
		else {
            // A down is always offered to the superclass and stored; after that, at the bottom
            // with a list present, only downward drags while the list shows its first item can be
            // taken, and all others go to the children.
            if (action == MotionEvent.ACTION_DOWN) {
                lastTouchY = ev.getY();
                lastTouchX = ev.getX();
                consume = super.onInterceptTouchEvent(ev);
            }
            // 如果listView存在，且已滚动到底部
            else if (listView != null
                    && getScrollY() + getHeight() >= computeVerticalScrollRange()) {
                // 如果刚好是View的第一个item，且手指向下滑时
                if (listView.getFirstVisiblePosition() == 0 && ev.getY() - lastTouchY > 0)
                    consume = super.onInterceptTouchEvent(ev);

                // other wise Just Ignore it
            }
            // 如果触摸角度小于45度
            else if (action == MotionEvent.ACTION_MOVE) {
                float touchY = ev.getY();
                float touchX = ev.getX();
                // The slope is measured from the down position, the only place lastTouch is set;
                // tan < 1 means under 45 degrees. With no horizontal move the float division gives
                // Infinity or NaN, and both fall to the superclass.
                float tan = Math.abs(lastTouchY - touchY) / Math.abs(lastTouchX - touchX);
                if (tan < 1) {
                    consume = false;
                } else {
                    consume = super.onInterceptTouchEvent(ev);
                }
            }
            else  consume = super.onInterceptTouchEvent(ev);
        }


		return consume;
	}

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
    }
}
