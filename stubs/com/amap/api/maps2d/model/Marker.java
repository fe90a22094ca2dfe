/*
 * Stand-in for the AMap 2D SDK's marker (see com.amap.api.maps2d.MapView): a small child view of
 * the map at the marker's screen point; a tap on it goes to the map's marker click handling.
 */
package com.amap.api.maps2d.model;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps2d.AMap;

public final class Marker {
    private final AMap map;
    private final FrameLayout container;
    private final MarkerOptions options;
    private final ImageView view;
    private Point pinnedPoint;
    private View infoWindow;

    public Marker(AMap map, FrameLayout container, MarkerOptions options) {
        this.map = map;
        this.container = container;
        this.options = options;
        view = new ImageView(container.getContext());
        if (options.icon != null) view.setImageBitmap(options.icon.getBitmap());
        view.setContentDescription(options.title);
        view.setOnClickListener(v -> map.clickMarker(this));
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
    }

    /** Puts the view (and any open info window above it) at the marker's screen point. */
    public void place() {
        Point point = pinnedPoint != null ? pinnedPoint : map.getProjection().toScreenLocation(options.position);
        int width = options.icon != null ? options.icon.getBitmap().getWidth() : 0;
        int height = options.icon != null ? options.icon.getBitmap().getHeight() : 0;
        view.setX(point.x - options.anchorU * width);
        view.setY(point.y - options.anchorV * height);
        if (infoWindow != null) {
            infoWindow.setX(point.x - infoWindow.getWidth() / 2f);
            infoWindow.setY(view.getY() - infoWindow.getHeight());
        }
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setPositionByPixels(int x, int y) {
        pinnedPoint = new Point(x, y);
        place();
    }

    public void showInfoWindow() {
        View window = map.infoWindowFor(this);
        if (window == null || window == infoWindow) return;
        hideInfoWindow();
        if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
        infoWindow = window;
        container.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        place();
    }

    public void hideInfoWindow() {
        if (infoWindow != null && infoWindow.getParent() == container) container.removeView(infoWindow);
        infoWindow = null;
    }

    public void remove() {
        hideInfoWindow();
        container.removeView(view);
        map.removeMarker(this);
    }

    public void destroy() {
    }
}
