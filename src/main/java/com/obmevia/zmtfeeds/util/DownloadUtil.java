/*
 * Downloads APK files through the system DownloadManager and opens the package installer for each
 * file that finishes. downloadAPK queues a request, records its id and relative path, and
 * registers the completion receiver when the first pending download is added. Each completion
 * broadcast runs checkDownloadStatus, which looks up the matching record, installs the file on
 * success, drops the record on success or failure, and unregisters the receiver once no records
 * remain.
 */
package com.obmevia.zmtfeeds.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.obmevia.zmtfeeds.model.ZMTDownload;

import java.io.File;
import java.util.ArrayList;

public class DownloadUtil {

    private static final String Tag = "DownloadUtil";

    /**
     * The context must stay valid for as long as downloads are pending. It registers and
     * unregisters the receiver and starts the installer.
     */
    private Context mContext;

    /**
     * Set only in downloadAPK, so checkDownloadStatus relies on a download having been queued
     * first.
     */
    private DownloadManager downloadManager;

    /**
     * The pending downloads. Its size going from 0 to 1 triggers the receiver registration, and
     * back to 0 triggers the unregistration.
     */
    private ArrayList<ZMTDownload> zmtDownloadArrayList;

    public DownloadUtil(Context context) {
        mContext = context;
        zmtDownloadArrayList = new ArrayList<>();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus(intent);
        }
    };

    private void checkDownloadStatus(Intent intent) {//检查下载状态

        DownloadManager.Query query = new DownloadManager.Query();
        // Broadcasts that carry no id give -1, which matches no record, so nothing happens for
        // them.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        for (int i = 0; i < zmtDownloadArrayList.size(); i++) {
            if (zmtDownloadArrayList.get(i).getId() != downloadId) {
                continue;
            }
            query.setFilterById(zmtDownloadArrayList.get(i).getId());

            Cursor cursor = downloadManager.query(query);
            // The receiver is registered only for ACTION_DOWNLOAD_COMPLETE, so the paused, pending
            // and running cases only log. Success and failure are the cases that remove the
            // record.
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log.i(Tag, ">>>下载暂停");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Log.i(Tag, ">>>下载延迟");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Log.i(Tag, ">>>正在下载");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.i(Tag, ">>>下载完成");
                        //下载完成安装APK
                        int idx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                        int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                        String fileName = cursor.getString(idx);
                        String fileUri = cursor.getString(fileUriIdx);
                        Log.i(Tag, fileName + " : " + fileUri);
                        // Uses the stored relative path, not the file name from the cursor, to
                        // rebuild the file location for the installer.
                        installAPK(zmtDownloadArrayList.get(i).getPath());
                        // Post-decrementing i keeps the loop from skipping the record that moves
                        // into the removed slot.
                        zmtDownloadArrayList.remove(i--);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Log.i(Tag, ">>>下载失败");
                        zmtDownloadArrayList.remove(i--);
                        break;
                }
            }
            cursor.close();

        }
        // The receiver is unregistered only when every tracked download has finished. A new
        // downloadAPK call registers it again.
        if (zmtDownloadArrayList.isEmpty()) {
            mContext.unregisterReceiver(receiver);
        }
    }

    private void installAPK(String path) {
        try{
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), path)), "application/vnd.android.package-archive");
            // Required when the context is not an Activity, because such a context can start an
            // activity only into a new task.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(installIntent);
        } catch (Exception e) {
            Log.e("ZMTFeedsSdk", "安装失败");
            Toast.makeText(mContext, "安装失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void downloadAPK(String string) {

        Uri uri = Uri.parse(string);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setAllowedOverRoaming(false);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // Derived from the URL's file extension. It can be null when the extension is unknown.
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(string)
        );
        request.setMimeType(mimeString);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setVisibleInDownloadsUi(true);

        // Prefixing the millisecond clock keeps two downloads of the same URL from sharing a file.
        // For example, clock 12345 and URL ".../app.apk" give "12345app.apk" in the external
        // storage root.
        String PATH = System.currentTimeMillis() + uri.getLastPathSegment();

        request.setDestinationUri(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PATH)));
        downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);//拿到downloadManager的服务

        long id = downloadManager.enqueue(request);
        ZMTDownload mDownload = new ZMTDownload();
        mDownload.setId(id);
        mDownload.setPath(PATH);
        zmtDownloadArrayList.add(mDownload);

        // Registers only for the first pending download, so that a second call does not register
        // the same receiver twice.
        if (zmtDownloadArrayList.size() == 1) {
            mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }

}
