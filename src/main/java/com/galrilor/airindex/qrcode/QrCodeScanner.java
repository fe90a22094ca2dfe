/*
 * Reads codes with QrDecoder from back-facing camera preview frames and from bitmaps, passing
 * decoded text to a ResultCallback. startPreview opens and configures the camera once and arms a
 * one-shot preview callback. Each frame is decoded inside the frame rectangle mapped into camera
 * coordinates, and the Result, or null, is posted to a handler on a private HandlerThread. After a
 * null result that handler re-arms the callback while previewing, so frames are requested one at a
 * time until a result arrives. setFrameRect must be called before frames arrive.
 */
package com.galrilor.airindex.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

import app.util2.Log2;

public class QrCodeScanner {
    private QrDecoder decoder;
    private ResultCallback resultCallback;
    private final CameraConfigManager configManager; // 相机参数
    private Rect frameRect; // 预览界面时，扫描界面矩形
    private Camera camera;
    private boolean previewing;
    private PreviewFrameCallback previewCallback;
    private Looper looper;
    /**
     * Created in the constructor and set to null by release; once it is null, onPreviewFrame posts
     * nothing.
     */
    private ResultHandler resultHandler;

    public interface ResultCallback {
        void onResult(String result);
    }

    public QrCodeScanner(Context context) {
        decoder = new QrDecoder();
        configManager = new CameraConfigManager(context);
        previewCallback = new PreviewFrameCallback();
        startDecodeThread();
    }

    private class PreviewFrameCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Result result = null;
            try {
                Point cameraSize = configManager.getCameraResolution();
                result = decodeFrame(data, cameraSize.x, cameraSize.y);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs in finally so a message is posted even when decoding throws; because the
                // preview callback is one-shot, skipping the post would stop the scan loop.
                if (resultHandler == null) return;
                Message messageResult = resultHandler.obtainMessage();
                messageResult.what = 1;
                messageResult.obj = result;
                resultHandler.sendMessage(messageResult);
            }
        }
    }

    private Result decodeFrame(byte[] data, final int wid, final int hei) {
        Point cameraResolution = configManager.getCameraResolution();
        Point screenResolution = configManager.getScreenResolution();
        float cameraShortSide = Math.min(cameraResolution.x, cameraResolution.y);
        float screenShortSide = Math.min(screenResolution.x, screenResolution.y);
        float cameraLongSide = Math.max(cameraResolution.x, cameraResolution.y);
        float screenLongSide = Math.max(screenResolution.x, screenResolution.y);
        float ratioX = screenShortSide/cameraShortSide;
        float ratioY = screenLongSide/cameraLongSide;
        // Maps the on-screen frame to the rotated camera frame
        Rect rect = new Rect();
        // Screen axes are swapped onto camera axes: camera 1280x720 and screen 1080x1920 give
        // ratioX and ratioY of 1.5, so frame rect (240,600,840,1200) becomes left 400, top 160,
        // right 800, bottom 560. A null frameRect throws here, and onPreviewFrame reports that as
        // no result.
        rect.left = Math.round(frameRect.top / ratioY);
        rect.top = Math.round(frameRect.left / ratioX);
        rect.right = Math.round(frameRect.bottom / ratioY);
        rect.bottom = Math.round(frameRect.right / ratioX);


        Result result = decoder.decodeFrame(data, wid, hei, rect, false);
        if(result == null) result = decoder.decodeFrame(data, wid, hei, rect, true);
        return result;
    }

    // 用来接收解析的结果
    private final class ResultHandler extends Handler {
        public ResultHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            try {
                Result result = (Result) message.obj;
                if(result == null) {
                    // After stopPreview the loop ends here without requesting another frame.
                    if (!previewing) return;
                    // do continuously frame decode
                    camera.setOneShotPreviewCallback(previewCallback);
                } else if (!TextUtils.isEmpty(result.getText()) && resultCallback != null) {
                    resultCallback.onResult(result.getText());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 启动解码线程
    private void startDecodeThread() {
        // The handler is bound to this thread's looper, so onResult for camera results runs here
        // rather than on the main thread.
        HandlerThread thread = new HandlerThread("QRCodeScanner");
        thread.start();
        looper = thread.getLooper();
        resultHandler = new ResultHandler(looper);
    }

    public void setFrameRect(Rect frameRect) {
        this.frameRect = frameRect;
    }

    public void setResultCallback(ResultCallback callback) {
        resultCallback = callback;
    }

    // 打开并配置相机
    private Camera openCamera(Rect frame) {
        int cameras = Camera.getNumberOfCameras();
        // With no camera null is returned; startPreview then fails on the null camera, catches the
        // error and clears previewing.
        if(cameras == 0) return null;

        int index = 0;
        while (index < cameras) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            index++;
        }
        Camera camera;
        if(index < cameras) {
            Log2.logWarning("QRCodeScanner", "Opening camera #"+index);
            camera = Camera.open(index);
        } else {
            Log2.logWarning("QRCodeScanner", "No camera facing back; returning camera #0");
            camera = Camera.open();
        }
        // decodeFrame later reads the camera and screen resolutions from this same configManager,
        // configured here against the surface frame.
        configManager.initFromCamera(camera, frame);
        configManager.setDesiredParameters(camera,false);
        configManager.finishSetup(camera);
        return camera;
    }

    public void startPreview(SurfaceHolder holder) {
        try {
            // Setting previewing before the work makes repeated calls no-ops; the catch clears it
            // so a failed start can be retried.
            if(previewing) return;
            previewing = true;
            if(camera == null) camera = openCamera(holder.getSurfaceFrame());
            // set preview callback
            camera.setOneShotPreviewCallback(previewCallback);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            previewing = false;
        }
    }

    public void stopPreview() {
        if(camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    // Retries with the alternate decoding mode when the first pass finds nothing
    public void decodeBitmap(Bitmap bitmap) {
        // Runs synchronously, so onResult is called on the caller's thread.
        Result result = decoder.decodeBitmap(bitmap, false);
        if(result == null) result = decoder.decodeBitmap(bitmap, true);
        if(result != null && !TextUtils.isEmpty(result.getText())) {
            if (resultCallback != null) resultCallback.onResult(result.getText());
        }
    }

    public void release() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        // Quitting the looper ends the decode thread; clearing resultHandler makes any later
        // onPreviewFrame return without posting.
        if (looper != null) looper.quit();
        looper = null;
        resultHandler = null;
        resultCallback = null;
        previewCallback = null;
    }
}
