/*
 * ScrollView that shares touch gestures with an embedded map view and list view, named by the
 * aiScroll1MapView and aiScroll0ListView attributes. The ids are read in the constructor, and the
 * views are resolved in onFinishInflate once the children exist. onInterceptTouchEvent then
 * decides for each event whether the page or a child gets the gesture. Touches on a present map
 * view are never intercepted. At the page bottom the list keeps the gesture unless it shows its
 * first item and the finger moves down. Elsewhere, mostly horizontal moves are left to the
 * children.
 */
package com.galrilor.airindex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ScrollView;

import com.amap.api.maps2d.MapView;
import com.galrilor.airindex.R;

public class AIScrollView extends ScrollView {

    private MapView mapView;
    private ListView listView;
    private int mapViewId;
    private int listViewId;

    public AIScrollView(Context context) {
        this(context, null);
    }

    public AIScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AIScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attr) {
        // Each id defaults to 0 when its attribute is absent; recycle releases the TypedArray, so
        // it must not be read afterwards.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attr, R.styleable.AIScrollView, 0, 0);
        this.listViewId = ta.getResourceId(R.styleable.AIScrollView_aiScroll0ListView, 0);
        this.mapViewId = ta.getResourceId(R.styleable.AIScrollView_aiScroll1MapView, 0);
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        // The views are looked up here, not in the constructor, because children are added during
        // inflation after construction.
        mapView = (MapView) findViewById(mapViewId);
        listView = (ListView) findViewById(listViewId);
        super.onFinishInflate();
    }

    private float lastX;
    private float lastY;
    private final Rect hitRect = new Rect();
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        boolean intercepted = false;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && mapView != null) {
            // The map's hit rect is in content coordinates, so the touch Y is shifted by the
            // scroll offset: scrolled 300 px, a touch at y=100 tests y=400. The rect is refreshed
            // only on ACTION_DOWN and reused for the rest of the gesture.
            mapView.getHitRect(hitRect);
        }
        boolean isTouchMapView = hitRect.contains(Math.round(motionEvent.getX()), Math.round(motionEvent.getY() + getScrollY()));
        if (mapView != null && isTouchMapView) {
            // touch event falls on the map view,
            // so the scroll view does not handle the event
        } else {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // This start point is the reference for the later direction checks, because lastX
                // and lastY change only on ACTION_DOWN outside the map.
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                intercepted = super.onInterceptTouchEvent(motionEvent);
            } else if (listView != null && getScrollY() + getHeight() >= computeVerticalScrollRange()) {
                // touch event falls on the bottom area including the list view; only intercept
                // when the list is at its top and the finger moves down
                if (listView.getFirstVisiblePosition() == 0 && (motionEvent.getY() - lastY) > 0) {

                    // Moving down means the current Y exceeds the Y recorded at ACTION_DOWN.
                    intercepted = super.onInterceptTouchEvent(motionEvent);
                }
            } else {
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // Compares vertical travel to horizontal travel since ACTION_DOWN; for example
                    // dy 20 and dx 40 give 0.5, below 1, so the move stays with the child. Zero
                    // horizontal travel gives Infinity, or NaN when both are zero, and neither is
                    // below 1, so ScrollView decides.
                    float curY = motionEvent.getY();
                    float curX = motionEvent.getX();
                    // mostly horizontal moves are left to the children
                    if (Math.abs(lastY - curY) / Math.abs(lastX - curX) < 1) {
                        return intercepted;
                    }
                }
                intercepted = super.onInterceptTouchEvent(motionEvent);
            }
        }
        return intercepted;
    }

    @Override
    protected void onScrollChanged(int currentHorizontal, int currentVertical, int oldHorizontal, int oldVertical) {
        // Only delegates to ScrollView and adds no behaviour of its own.
        super.onScrollChanged(currentHorizontal, currentVertical, oldHorizontal, oldVertical);
    }
}
