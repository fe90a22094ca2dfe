package com.galrilor.airindex.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera for CaptureActivity: opens it on a preview surface, runs the preview and hands
 * single preview frames to a handler. Frames are in the sensor's landscape orientation, x being
 * their long side; the preview on screen is turned upright.
 */
public final class CameraManager {
    private final Context context;
    private Camera camera;
    private Point cameraResolution;
    private boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /** Throws IOException when the device has no camera or the surface can't take the preview. */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        int count = Camera.getNumberOfCameras();
        if (count == 0) throw new IOException("no camera");
        int index = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                index = i;
                break;
            }
        }
        Camera opened = Camera.open(index);
        if (opened == null) throw new IOException("camera " + index + " did not open");
        try {
            opened.setPreviewDisplay(holder);
        } catch (IOException e) {
            opened.release();
            throw e;
        }
        opened.setDisplayOrientation(90);
        Camera.Size size = opened.getParameters().getPreviewSize();
        cameraResolution = new Point(Math.max(size.width, size.height), Math.min(size.width, size.height));
        camera = opened;
    }

    public synchronized void closeDriver() {
        if (camera == null) return;
        stopPreview();
        camera.release();
        camera = null;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message what, with the frame's width and
     * height as arg1 and arg2 and its bytes (NV21) as obj.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera == null || !previewing) return;
        camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                handler.obtainMessage(what, cameraResolution.x, cameraResolution.y, data).sendToTarget();
            }
        });
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }
}
