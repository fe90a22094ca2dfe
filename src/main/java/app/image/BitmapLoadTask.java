/*
 * Loads a bitmap on a background thread, looking first in the shared BitmapCache by key, then
 * decoding a local file, then revalidating that file with the server through If-Modified-Since. A
 * local hit is published as progress before the network step, so the UI can show it early.
 * Downloaded bytes go to a temporary file that is renamed over the target, and the final result is
 * whatever decoding that file then yields. The decoded bitmap is cached unprocessed, and the
 * optional processor is applied to each bitmap that is published or returned.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.galrilor.airindex.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util2.BitmapUtils;
import app.util2.FileUtils;
import app.util2.Log2;
import app.util2.ViewUtils;

/**
 * 接受url，服务器上下载图片，转成Bitmap。
 */
public class BitmapLoadTask extends AsyncTask<Void, Bitmap, Bitmap> {

    /**
     * Static, so every task shares it; it is filled from the screen width on first use by
     * getMaxSize.
     */
    private static int maxSize;// 默认的最大边长
    private BitmapCache cache = BitmapCache.getInstance();

    protected String url;
    protected String path;
    protected String key;

    /**
     * 最大边缩放长度：用做生成采样率
     * 0：取默认值
     * 大于0：按设定值
     */
    private int size;

    private BitmapProcessor processor;

    public BitmapLoadTask(String url, String path, String key, int size,
                          BitmapProcessor processor) {
        this.size = size;
        this.processor = processor;
        this.key = key;
        this.path = path;
        this.url = url;
    }

    /**
     * 去服务器找图下载到{@link #path}、转成Bitmap
     */
    private Bitmap download(String url, File file) {
        Log2.logVerbose("ImageLoaderTask", String.format("start download image, url = %s", url));
        if (file == null) return null;

        // 获取上级目录，若没有，创建对应文件夹
        File parent = file.getParentFile();
        // Without a writable parent directory the temporary file could not be created, so the
        // download is abandoned.
        if (!parent.exists() && !parent.mkdirs()) return null;

        HttpURLConnection connection = null;
        // 本地文件建立
        File tempFile = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        // Holds the local file's timestamp for the conditional request, then the server's
        // Last-Modified, which is stamped onto the renamed file.
        long lastModified = 0;

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
            connection.setRequestProperty("Connection", "close");
            // 告诉服务器不要用GZip压缩。
            connection.setRequestProperty("Accept-Encoding", "identity");

            if (file.exists()) {
                lastModified = file.lastModified();
                if (lastModified > 0) {
                    // 服务器进行图片比较，如果文件更新时间一样，则返回304 Not Modified
                    connection.setIfModifiedSince(lastModified);
                }
            }

            connection.connect();
            int responseCode = connection.getResponseCode();
            // Any other status, including 304 Not Modified, leaves the local file as it is;
            // decoding it below then yields the old image.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The body is written to a per-thread "name.id.temp" and renamed over the file only
                // in finally. A failed copy is deleted first, so it never replaces the cached image.
                tempFile = new File(parent, file.getName() + "." + Thread.currentThread().getId() + ".temp");
                // 先删除遗留的临时文件，再重新下载
                tempFile.delete();
                if (tempFile.createNewFile()) {
                    in = new BufferedInputStream(
                            connection.getInputStream(), 8192);
                    out = new BufferedOutputStream(new FileOutputStream(
                            tempFile), 8192);
                    // Read before copying so the renamed file keeps the server's timestamp and the
                    // next request can send it as If-Modified-Since.
                    lastModified = connection.getLastModified();
                    int count;
                    byte[] temp = new byte[8192];
                    while ((count = in.read(temp)) != -1) {
                        out.write(temp, 0, count);
                    }
                    out.flush();
                }
            }
        } catch (Exception e) {// 事先删除下载不了的垃圾文件
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
            Log2.logErrorWithThrowable("ImageLoaderTask", "Error in the downloading image - ", e);
        } finally {
            // 不管有没有异常，把网络断开
            try {
                if (out != null) out.close();
                if (in != null) in.close();
            } catch (Exception e) {// 关闭流异常，删除临时文件
                if (tempFile != null && tempFile.exists())
                    tempFile.delete();
                e.printStackTrace();
            }
            if (connection != null) connection.disconnect();// 关闭网络连接

            // A temp file that survived replaces the target.
            if (tempFile != null && tempFile.exists()) {// 下载完成，重命名
                // The timestamp is set only when the rename succeeds; otherwise the old file and
                // its time stay in place.
                if (tempFile.renameTo(file)) {
                    file.setLastModified(lastModified);
                }
            }
        }

        // Decoding runs whatever happened above, so a 304 or a failed download still returns the
        // previously stored image if one exists.
        return decode(file);
    }

    /**
     * 解析文件为图片
     *
     */
    private Bitmap decode(File file) {
        if (file == null || !file.exists()) return null;

        BitmapFactory.Options options = null;
        // size 0 samples down to the screen width, a positive size samples to that edge, and a
        // negative size leaves options null so the file is decoded at full resolution.
        if (size == 0) {// 按默认最大边长算采样率
            options = BitmapUtils.calculateSampleOptions(path,
                    getMaxSize());
        } else if (size > 0) {
            options = BitmapUtils.calculateSampleOptions(path, size);
        }

        // Decoding reads the path field; doInBackground builds the file from that same path, so
        // both name the same file.
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 获取默认的最大边长
     */
    private static int getMaxSize() {
        // Computed once on demand; a result below 1 causes a retry on the next call.
        if (maxSize < 1)
            maxSize = ViewUtils.getScreenWidth(App.Companion.getInstance());
        return maxSize;
    }

    /**
     * 把图片缓存到内存中
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        if (TextUtils.isEmpty(key) || bitmap == null) return;
        cache.put(key, bitmap);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // Both a cache key and a URL are needed, since the key stores the result and the URL
        // drives the download.
        if (TextUtils.isEmpty(key)) return null;
        if (TextUtils.isEmpty(url)) return null;

        // 在内存中找图片
        Bitmap bitmap = cache.get(key);
        // Cached bitmaps are stored unprocessed, so the processor runs again on every cache hit.
        if (bitmap != null) {
            // 如果有总加工接口则加工图片
            if (processor != null) {
                Bitmap temp = processor.process(bitmap);
                if (temp != null) bitmap = temp;
            }
            return bitmap;
        }

        // 如果文件路径为空，说明调方没有指定路径来放图片，这需要用url转出来key来取文件路径
        if (TextUtils.isEmpty(path)) {
            // The storage location is derived from the URL when the caller gave none.
            path = FileUtils.getCachePath(url);
        }
        if (TextUtils.isEmpty(path)) return null;

        // 获取本地文件，如有图，先展示，再与服务器进行比较
        File file = new File(path);
        bitmap = decode(file);
        if (bitmap != null) {
            if (processor != null) {
                Bitmap temp = processor.process(bitmap);
                if (temp != null) bitmap = temp;
            }
            // Delivered to onProgressUpdate on the main thread, before the slower network check.
            publishProgress(bitmap);
        }

        // 与服务器比较，必要时去网上下载
        Bitmap download = download(url, file);
        if (download != null) {
            // The unprocessed bitmap is cached, so a later task with a different processor can
            // still reuse it.
            cacheBitmap(key, download);

            // 如果有总加工接口则加工图片
            if (processor != null) {
                Bitmap temp = processor.process(download);
                if (temp != null) download = temp;
            }
        }

        // Null when nothing could be decoded, including when the URL failed and no local file
        // exists.
        return download;
    }
}
