/*
 * Turns MapPoint data into marker bitmaps and converts lists of points into subclass-defined items
 * on background threads. Points in "tiny" mode become coloured dots drawn from a drawable and
 * cached per colour through soft references. Other points become text bubbles rendered from one
 * reused TextView. loadList converts one list off the main thread and hands it over in a single
 * showItems call. loadGroups walks the ordered subgroups of one group, showing each subgroup's
 * title and items and then pausing. Starting either load first cancels a running load of the same
 * kind. Subclasses supply item conversion, display, bounds, info views and lifecycle handling.
 */
package io.bravotia.map;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mapdata.MapPoint;

public abstract class MarkerBitmapLoader<T> {
    protected Context context;
    protected Resources resources;
    /**
     * Created once and recoloured for each render, so it holds only the last colour drawn.
     */
    private GradientDrawable pointDrawable;
    private TextView textMarkerView;
    /**
     * Soft cache for the single "-" bubble used when the point is null.
     */
    private SoftReference<Bitmap> emptyValueBitmap;
    /**
     * Keyed by colour int; the garbage collector may clear soft references under memory pressure,
     * and a cleared entry is simply re-rendered and replaced.
     */
    private HashMap<Integer, SoftReference<Bitmap>> bitmapCache;
    /**
     * Handles to the running tasks; each is reset to null when its task finishes or is cancelled
     * here.
     */
    private AsyncTask listTask;
    private AsyncTask groupTask;
    private TextView labelView;


    public MarkerBitmapLoader(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }


    /**
     * Measures with UNSPECIFIED specs so the view takes its natural wrap-content size, lays it out
     * at the origin, and copies its drawing cache into an ARGB_4444 bitmap. The copy is returned
     * because the cache itself is destroyed at the start of the next call.
     */
    private Bitmap viewToBitmap(View view) {
        // Drops the previous cache so the bitmap rendered for the last text is not reused.
        view.destroyDrawingCache();
        int measuredWidth;
        int measuredHeight;

        int specWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int specHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(specWidth, specHeight);
        measuredWidth = view.getMeasuredWidth();
        measuredHeight = view.getMeasuredHeight();

        view.layout(0, 0, measuredWidth, measuredHeight);
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();

        return cacheBitmap.copy(Bitmap.Config.ARGB_4444, false);
    }

    private Bitmap createPointBitmap(MapPoint point) {
        if (bitmapCache == null) {
            bitmapCache = new HashMap<>();
        }
        // On the first call the drawable is loaded and the cache is not consulted, so rendering
        // always happens; later calls return a live cached bitmap for the same colour.
        if (pointDrawable == null) {
            pointDrawable = (GradientDrawable) resources.getDrawable(R.drawable.map_point_mark);
        } else {
            SoftReference<Bitmap> softReference = bitmapCache.get(point.color);
            if (softReference != null) {
                Bitmap cachedBitmap = softReference.get();
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    return cachedBitmap;
                }
            }
        }
        pointDrawable.setColor(point.color);
        int width = pointDrawable.getIntrinsicWidth();
        int height = pointDrawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                pointDrawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        pointDrawable.setBounds(0, 0, width, height);
        pointDrawable.draw(canvas);
        bitmapCache.put(point.color, new SoftReference<>(bitmap));
        return bitmap;
    }


    /**
     * Null points share one soft-cached "-" bubble; every non-null point is rendered afresh with
     * no caching, using a newly fetched frame drawable tinted with the point's colour.
     */
    private Bitmap createTextBitmap(MapPoint point) {
        if (textMarkerView == null) {
            textMarkerView = new TextView(context);
            textMarkerView.setTextColor(Color.WHITE);
            textMarkerView.setTextSize(12);
            textMarkerView.setDrawingCacheEnabled(true);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textMarkerView.setLayoutParams(layoutParams);
        }
        Bitmap bitmap;
        if (point == null) {
            if (emptyValueBitmap != null) {
                bitmap = emptyValueBitmap.get();
                if (bitmap != null) {
                    return bitmap;
                }
            }
            textMarkerView.setText("-");
            textMarkerView.setBackgroundResource(R.drawable.map_not_value_frame);
            bitmap = viewToBitmap(textMarkerView);
            emptyValueBitmap = new SoftReference<>(bitmap);
        } else {
            textMarkerView.setText(point.value);
            GradientDrawable gradientDrawable = (GradientDrawable) resources.getDrawable(R.drawable.map_empty_frame);
            gradientDrawable.setColor(point.color);
            textMarkerView.setBackgroundDrawable(gradientDrawable);
            bitmap = viewToBitmap(textMarkerView);
        }
        return bitmap;
    }

    public void cancelGroupLoad() {
        // Only a task still running is cancelled and forgotten; a finished task has already
        // cleared its own field in onPostExecute.
        if (groupTask != null && !groupTask.isCancelled() && groupTask.getStatus() != AsyncTask.Status.FINISHED) {
            groupTask.cancel(true);
            groupTask = null;
        }
    }

    public void cancelListLoad() {
        if (listTask != null && !listTask.isCancelled() && listTask.getStatus() != AsyncTask.Status.FINISHED) {
            listTask.cancel(true);
            listTask = null;
        }
    }


    /**
     * Returns one shared TextView, built lazily with padding from dimension resources; each call
     * overwrites its text, so a caller holding an earlier result sees the new label.
     */
    protected TextView getLabelView(String text) {
        if (labelView == null) {
            int horizontalPadding = resources.getDimensionPixelSize(R.dimen.map_horizontal_padding);
            int verticalPadding = resources.getDimensionPixelSize(R.dimen.map_vertical_padding);
            labelView = new TextView(context);
            labelView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            labelView.setTextColor(Color.BLACK);
            labelView.setBackgroundResource(R.drawable.map_overlay_bg);

            labelView.setGravity(Gravity.CENTER);
        }
        labelView.setText(text);
        return labelView;
    }

    protected Bitmap createMarkerBitmap(MapPoint point) {
        // Only mode "tiny" gets a dot. Every other mode, including null, gets a text bubble.
        if ("tiny".equals(point.mode)) {
            return createPointBitmap(point);
        } else {
            return createTextBitmap(point);
        }
    }

    protected abstract T toItem(MapPoint point);

    public abstract void updateBounds(double[] northeast, double[] southwest, String tag);

    protected abstract void showItems(ArrayList<T> items);

    public abstract void showMarkers();

    public abstract void hideMarkers();

    public abstract void removeMarkers();

    public abstract double[] getMinBounds();

    public abstract double[] getMaxBounds();

    public abstract View createInfoView(float zoom, double latitude, double longitude, Bundle bundle);
    /**
     * 地图中心点
     */
    public abstract double[] getCenter();


    /**
     * The outer map is keyed by group name and the inner LinkedHashMap keeps subgroups in
     * insertion order. The previous load is cancelled even when the new input is null or empty.
     */
    public void loadGroups(HashMap<String, LinkedHashMap<String, ArrayList<MapPoint>>> groups, String currentGroup) {
        cancelGroupLoad();
        if (groups == null || groups.isEmpty()) {
            return;
        }

        groupTask = new GroupLoadTask(groups, currentGroup);
        groupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void loadList(HashMap<String, ArrayList<MapPoint>> groups, String currentGroup) {
        cancelListLoad();
        if (groups == null || groups.isEmpty()) {
            return;
        }
        listTask = new ListLoadTask(groups, currentGroup);
        listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the per-colour dot cache is emptied; the "-" bubble cache is kept.
     */
    public void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.clear();
        }
    }

    protected abstract void onGroupLoadFinished();

    protected abstract void showGroupTitle(String key);


    private class GroupLoadTask extends AsyncTask<Object, ArrayList<T>, Void> {
        private HashMap<String, LinkedHashMap<String, ArrayList<MapPoint>>> groups;
        private String currentGroup;
        /**
         * Group chosen by the caller; currentGroup instead holds the subgroup key being published.
         */
        private String requestedKey;

        public GroupLoadTask(HashMap<String, LinkedHashMap<String, ArrayList<MapPoint>>> groups, String key) {
            this.requestedKey = key;
            this.groups = groups;
        }

        @Override
        protected Void doInBackground(Object... objects) {
            ArrayList<T> items = new ArrayList<>();
            LinkedHashMap<String, ArrayList<MapPoint>> req = groups.get(requestedKey);
            if (req == null || req.isEmpty()) {
                // This early return still reaches onPostExecute, so onGroupLoadFinished runs even
                // when the requested group is missing.
                return null;
            }
            for (Map.Entry<String, ArrayList<MapPoint>> entry : req.entrySet()) {
                // Written on the worker thread and read in onProgressUpdate on the main thread.
                currentGroup = entry.getKey();
                for (MapPoint point : entry.getValue()) {
                    items.add(toItem(point));
                }
                // The same list instance is published each time. The one-second sleep spaces out
                // subgroups and gives the main thread time to show the items before the finally
                // block clears the list for the next subgroup.
                publishProgress(items);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // cancel(true) interrupts the sleep; the exception is swallowed and the
                    // isCancelled check below ends the loop.
                    e.printStackTrace();
                } finally {
                    items.clear();
                }
                // Cancellation is checked only between subgroups, so the current subgroup is
                // always converted in full.
                if (isCancelled()) {
                    return null;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // AsyncTask skips onPostExecute for a cancelled task, so onGroupLoadFinished runs only
            // after an uncancelled run.
            groupTask = null;
            onGroupLoadFinished();
        }

        @Override
        protected void onProgressUpdate(ArrayList<T>... values) {
            if (isCancelled()) {
                return;
            }
            showGroupTitle(currentGroup);
            showItems(values[0]);
        }

    }

    private class ListLoadTask extends AsyncTask<Object, Void, ArrayList<T>> {

        private HashMap<String, ArrayList<MapPoint>> groups;
        private String key;

        public ListLoadTask(HashMap<String, ArrayList<MapPoint>> groups, String key) {
            this.key = key;
            this.groups = groups;
        }

        @Override
        protected ArrayList<T> doInBackground(Object... objects) {
            ArrayList<T> items = new ArrayList<>();
            // A missing key yields an empty list, which is still passed to showItems.
            ArrayList<MapPoint> points = groups.get(key);

            if (points == null) {
                return items;
            }

            for (MapPoint point : points) {
                items.add(toItem(point));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<T> items) {
            listTask = null;
            if (isCancelled()) {
                return;
            }
            showItems(items);
        }

    }

    /**
     * Lifecycle hooks for subclasses to implement; nothing in this class calls them.
     */
    public abstract void restoreState(Bundle savedInstanceState);

    public abstract void onStart() ;

    public abstract void onStop();
    
    public abstract void onDestroyed();
}
