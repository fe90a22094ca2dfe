/*
 * Downloads one URL on its own thread into a ".temp" file beside the target, then renames it to
 * the target once the listener confirms it is complete. run first calls prepare, which creates the
 * directories and decides whether the existing temp file can be kept; for a resumable download
 * with a known ETag, prepare also sends a GET to read the total length and compare ETags. run then
 * requests the rest with a Range header starting at the temp file's length, appends the bytes,
 * reports progress about once a second, and asks the listener's isCancelled after every read. A
 * non-2xx reply ends in onDownloadFailed; the other failures end in onDownloadStopped.
 */
package app.api;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import app.util2.Log2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask extends Thread {
    private DownloadListener2 listener;
    private String url;
    private File targetFile;
    private File tempFile;
    private long totalLength; // 文件总长
    /**
     * Average speed in KB/s for the current run, computed in the read loop.
     */
    private float speed;
    private boolean resumable; // 是否断点续传
    /**
     * ETag from the previous attempt. prepare compares it with the server's, and run replaces it
     * with the new response's header when space suffices.
     */
    private String etag;

    /**
     * Loop flag for run, cleared when space is insufficient or when the listener reports
     * cancellation.
     */
    private boolean keepRunning;
    private String tag = "DownloadThread";

    /**
     * All callbacks are made from run. isComplete alone decides whether the temp file gets
     * renamed, and isCancelled is polled after each buffer read.
     */
    public interface DownloadListener2 {
        void onDownloadCompleted(String url, File file);

        void onDownloadFailed(String url, File file);

        void onDownloadStopped(String url, File file);

        void onProgress(String url, float speed, long totalLength,  long currentLength);

        boolean isComplete(String url, File tempFile, long totalSize);

        boolean isCancelled(String url);

        void onSpaceInsufficient(String url);
    }

    public DownloadTask(DownloadListener2 listener, String url,
                        File targetFile) {
       // No etag and not resumable, so prepare() deletes any leftover temp file and the download
       // starts from zero.
       this(listener, url, targetFile, null, false);
    }

    public DownloadTask(DownloadListener2 listener, String url,
                        File targetFile, String etag, boolean resumable) {
        keepRunning = true;
        this.listener = listener;
        this.url = url;
        this.targetFile = targetFile;
        this.resumable = false;
        this.etag = etag;
        this.resumable = resumable;
        // The temp file sits in the target's directory, so the final renameTo stays within one
        // directory.
        this.tempFile = new File(targetFile.getAbsolutePath() + ".temp");
    }

   // 外部存储未挂载时视为空间不足
   private boolean hasEnoughSpace(long needLen) {
       if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
           File path = Environment.getExternalStorageDirectory();
           StatFs stat = new StatFs(path.getPath());
           long blockSize = stat.getBlockSize();
           long availableBlocks = stat.getAvailableBlocks();

           // Free space is blockSize × availableBlocks on external storage, wherever targetFile
           // lives. For example, 4096-byte blocks × 1000 free is 4,096,000 bytes, and a needLen of
           // exactly 4,096,000 is refused because the comparison is strict.
           if (needLen < blockSize * availableBlocks) {
               return true;
           }
       }

       return false;
   }

   private boolean canResume(){
       // Resuming needs both the flag and a non-empty ETag, which also keeps this.etag non-null
       // for the comparison in prepare.
       return resumable && !TextUtils.isEmpty(etag);
   }

    /**
     * Returns false when a directory or the temp file cannot be created or deleted, or the header
     * request fails. On resume it also records totalLength from that request.
     */
    private boolean prepare(URL mUrl) {
        File dir = tempFile.getParentFile();
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log2.logDebug(tag, String.format("Can not create temporary directories %s", dir.getAbsolutePath()));
                return false;
            }
        }
        // 处理临时文件
        boolean isResume = canResume();
        HttpURLConnection httpConn = null;
        try {
            if (isResume) {
                httpConn = (HttpURLConnection) mUrl.openConnection();
                httpConn.setDoInput(false);
                httpConn.setDoOutput(false);
                httpConn.setRequestMethod("GET");
                httpConn.setRequestProperty("Accept-Encoding", "identity");
                httpConn.setRequestProperty("Connection", "close");

                int code = httpConn.getResponseCode();
                String resCode = String.valueOf(code);
                // Only codes whose decimal text starts with "20" count, such as 200 or 206. Any
                // other reply is not a failure here: the temp file is kept and totalLength stays
                // 0.
                if (resCode.startsWith("20")) {
                    // getContentLength gives -1 when the length is unknown; run re-reads the
                    // length whenever it is below 1.
                    totalLength = httpConn.getContentLength();
                    Log2.logDebug(tag, String.format("DEBUG------prepare(ContentLength = %s)", totalLength));
                    String etag = httpConn.getHeaderField("ETag");
                    // 文件已经更新，需要删除临时文件重新下载
                    if (!this.etag.equalsIgnoreCase(etag) && tempFile.exists() && !tempFile.delete()) {
                        return false;
                    }
                }
            } else if (tempFile.exists()) {
                // 直接删除临时文件重新下载
                if (tempFile.delete() == false) {
                    Log2.logDebug(tag,
                            String.format("Can not delete temporary file %s", tempFile.getAbsolutePath()));
                    return false;
                }
            }

            // After either branch the temp file must exist, because run reads its length as the
            // start offset and opens it for appending.
            if (!tempFile.exists() && !tempFile.createNewFile()) {
                Log2.logDebug(tag,
                        String.format("Can not create temporary file %s", tempFile.getAbsolutePath()));
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }

       // 处理目标文件
       dir = targetFile.getParentFile(); // 先处理目录
       if (!dir.exists()) {
           if (!dir.mkdirs()) {
               Log2.logDebug(tag, String.format("Can not create directories %s", dir.getAbsolutePath()));
               return false;
           }
       }
       return true;
   }

    

    // 重要代码 下载
    @Override
    public void run() {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        InputStream is = null;
        HttpURLConnection httpConn = null;

        try {
            URL mUrl = new URL(url);
            if (!prepare(mUrl)) {
                listener.onDownloadStopped(url, tempFile);
                return;
            }

            // 下载起始位置
            long startPos = tempFile.length();
            httpConn = (HttpURLConnection) mUrl.openConnection();
            httpConn.setDoInput(true);
            httpConn.setDoOutput(false);
            httpConn.setConnectTimeout(15000);
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Connection", "close");
            httpConn.setRequestProperty("Accept-Encoding", "identity");
            Log2.logInfo(tag, String.format("%s should download from %d to %d", url, startPos, totalLength));
            // Range is sent only when resumable is set and the temp file is non-empty. If prepare
            // deleted the temp file, startPos is 0 and the whole body is fetched; with 5,000 bytes
            // already on disk, the header is "bytes=5000-".
            if (resumable && startPos > 0) {
                httpConn.setRequestProperty("Range", String.format("bytes=%d-", startPos));
            }
            httpConn.connect();
            int code = httpConn.getResponseCode();
            String resCode = String.valueOf(code);
            // A rejected request is reported as failed rather than stopped, and the temp file is
            // left as is.
            if (!resCode.startsWith("20")) {
                Log2.logDebug(tag, String.format("'%s' can not download, code = %s", url, resCode));
                listener.onDownloadFailed(this.url, tempFile);
                return;
            }

            long downloadedLength;
            bis = new BufferedInputStream((is = httpConn.getInputStream()));
            // 追加
            bos = new BufferedOutputStream((fos = new FileOutputStream(tempFile, true)));
            byte[] buf = new byte[8192];
            int len = -1;

            // Used when prepare got no length. For a ranged reply, Content-Length counts only the
            // requested remainder.
            if (totalLength < 1) {
                totalLength = httpConn.getContentLength();
            }

            // Requires twice the expected length to be free: 50 MB needs more than 100 MB
            // available. A length of -1 gives a need of -2, which passes whenever storage is
            // mounted. On refusal the read loop is skipped, but the completion check below still
            // runs.
            keepRunning = hasEnoughSpace(totalLength * 2);
            if (!keepRunning) {
                listener.onSpaceInsufficient(this.url);
            }
            else {
                etag = httpConn.getHeaderField("ETag");
            }

            // 速度计算
            long start = System.currentTimeMillis();
            long lastUpdate = start;
            downloadedLength = 0;
            long now;
            long dur;

            int i = 0;
            while (keepRunning) {
                len = bis.read(buf);
                if (len == -1) break;
                downloadedLength += len;
                bos.write(buf, 0, len);

                // Flushes on reads 0, 4, 8 and so on, so that no more than a few buffers sit
                // unwritten.
                if((i++)%4 == 0) {
                    bos.flush();
                }

                now = System.currentTimeMillis();
                if (now - lastUpdate >= 1000) {//大于1秒更新一次进度
                    dur = now - start;
                    // dur is at least 1000 here, so there is no division by zero. Only this
                    // session's bytes count: 2,048,000 bytes over 4,000 ms gives 2000/4 = 500
                    // KB/s. The reported position adds startPos, so it includes bytes kept from
                    // earlier attempts.
                    speed = (downloadedLength/1024.f)/(dur/1000.f);
                    listener.onProgress(url, speed, totalLength, downloadedLength+startPos); // hit progress callback
                    lastUpdate = now;
                }

                keepRunning = !listener.isCancelled(url);
            }
            // The streams are closed before the size check so the temp file's length includes
            // every written byte. They are nulled so the finally block does not close them again.
            bos.flush();
            fos.flush();
            bos.close();
            fos.close();
            bos = null;
            fos = null;

            Log2.logInfo(tag, "content-length = " + totalLength + "  fileLength = " + tempFile.length());
            // A cancelled, space-refused or short download reaches onDownloadStopped here, and the
            // temp file is kept, so a later resumable task can continue from its length.
            if (listener.isComplete(url, tempFile,totalLength)) {
               if (tempFile.renameTo(targetFile)) {
                   listener.onDownloadCompleted(url, targetFile);
                   Log2.logInfo(tag, String.format("renameTo : %s download is COMPLETED to %s  fileLength = %s",
                           url, targetFile.getPath(), totalLength));
               } else {
                   // If the rename fails, the completed temp file stays in place and is reported
                   // as stopped.
                   listener.onDownloadStopped(url, tempFile);
                   Log2.logDebug(tag, String.format("Can not rename %s to %s", tempFile.getPath(), targetFile.getPath()));
               }
            } else {
               //不完整 外部逻辑使用
                Log2.logDebug(tag, String.format("%s download is STOPPED at %d ,tempFileSize %d", url, downloadedLength+startPos, tempFile.length()));
                listener.onDownloadStopped(url, tempFile);
            }
        } catch (MalformedURLException e) {
            // Every exception path reports stopped with the temp file, so the partial data remains
            // for a later attempt.
            Log2.logDebug(tag, String.format("Malformed URL %s \n%s", url, Log.getStackTraceString(e)));
            listener.onDownloadStopped(url, tempFile);
        }  catch(IOException e) {
            Log2.logDebug(tag, String.format("IOException %s download is STOPPED \n%s", url, Log.getStackTraceString(e)));
            listener.onDownloadStopped(url, tempFile);
        }catch (Exception e) {
            Log2.logDebug(tag, String.format("Exception %s download is STOPPED  \n%s", url, Log.getStackTraceString(e)));
            listener.onDownloadStopped(url, tempFile);
        } finally {
            try {
                if (bos != null) bos.close();
                if (fos != null) fos.close();
                if (bis != null) bis.close();
                if (is != null) is.close();
                if (httpConn != null) httpConn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
