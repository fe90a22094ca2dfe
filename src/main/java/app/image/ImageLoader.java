/*
 * Shows images in ImageViews through a singleton that first checks the shared BitmapCache and
 * otherwise starts an ImageViewTask on the thread-pool executor. The view's content description is
 * set to the cache key, and the task applies a bitmap only while the view still carries that key
 * and is visible. This keeps a recycled view from showing a stale image. The task may set the view
 * twice: once with the local file and again with the final result.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.util2.Log2;

/**
 * 加载图片工具类<br>
 * 加载图片时只负责展示图片，下载和展示之间的逻辑由{@link BitmapLoadTask}负责
 *
 */
public class ImageLoader {

    private static ImageLoader instance;

    private BitmapCache cache = null;

    private ImageLoader() {
        cache = BitmapCache.getInstance();
    }

    /**
     * 获取<code>ImageLoader</code>单例对象
     */
    public synchronized static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * 根据<code>url</code>展示图片
     *
     */
    public void display(ImageView imageView, String url) {
        // The URL is used both as the image source and as the cache key.
        displayImage(imageView, url, null, url, 0, 0, null);
    }

    /**
     * 根据<code>url</code>展示图片，并设置占位图片
     *
     */
    public void displayWithPlaceholder(ImageView imageView, String url,
                                             int placeholderId) {
        displayImage(imageView, url, null, url, placeholderId, 0, null);
    }

    /**
     * 根据<code>url</code>展示图片，并设置占位图片和<code>description</code>描述<br>
     * <code>description</code>是用来当做key值，缓存该图片到内存中的
     *
     */
    public void displayWithDescription(ImageView imageView, String url,
                                             String description, int placeholderId) {
        displayImage(imageView, url, null, description, placeholderId, 0, null);
    }

    /**
     * 加载并展示图片
     *
     * @param imageView          用来显示图片
     * @param url                url
     * @param path               图片在本地的存放路径；为空时根据<code>url</code>生成
     * @param description        图片描述，用来当做key值，缓存该图片到内存中的；为空时使用<code>url</code>
     * @param placeholderResId   占位图resId
     * @param maxSize            解析图片时采样用的最大边长；0时使用默认值，小于0时不采样
     * @param bitmapProcessor    可对原图进行加工
     */
    public void displayImage(ImageView imageView, String url, String path,
                             String description, int placeholderResId, int maxSize,
                             BitmapProcessor bitmapProcessor) {

        // 展示占位图标
        if (placeholderResId != 0) imageView.setImageResource(placeholderResId);

        if (TextUtils.isEmpty(url)) return;

        String key = TextUtils.isEmpty(description) ? url : description;
        // The key is written onto the view so a task started for an earlier request can detect
        // that the view has since been reassigned.
        imageView.setContentDescription(key);

        // 若没有加工接口，尝试在内存中找图片
        if (bitmapProcessor == null) {
            Bitmap bitmap = cache.get(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
                return;
            }
        }

        // executeOnExecutor runs several loads in parallel instead of on the serial default
        // executor.
        new ImageViewTask(imageView, url, path, key, maxSize, bitmapProcessor)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 展示图片的异步任务<br>
     * <p>
     * 【内存中有图】则使用内存中的图片；<br>
     * 【内存中没有图】会再找本地是否有；<br>
     * 【本地有图】先使用本地图片；<br>
     * 【之后】再与服务器比较，必要时在网上下载<br>
     */
    private class ImageViewTask extends BitmapLoadTask {

        private ImageView imageView;

        public ImageViewTask(ImageView imageView, String url, String path,
                             String key, int maxSize, BitmapProcessor processor) {
            super(url, path, key, maxSize, processor);
            this.imageView = imageView;
        }

        private void applyBitmap(Bitmap bitmap) {
            // Skips views that were hidden or reassigned to another key after the task started.
            if (bitmap != null && imageView != null
                    && imageView.getVisibility() == View.VISIBLE
                    && TextUtils.equals(key, imageView.getContentDescription())) {
                imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log2.logVerbose("ImageLoaderTask", "onPostExecute()");
            applyBitmap(bitmap);
            // 置空变量
            imageView = null;
            key = null;
        }

        @Override
        protected void onProgressUpdate(Bitmap... values) {
            Log2.logVerbose("ImageLoaderTask", "onProgressUpdate()");
            // The check guards against an empty progress call; only the first bitmap is used.
            if (values != null && values.length != 0) {
                applyBitmap(values[0]);
            }
        }

    }
}
