package com.galrilor.airindex.qrcode;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.List;

/**
 * Sets the camera up for scanning: a preview size close to the screen's shape, continuous or auto
 * focus, and the preview turned upright for a portrait screen. The camera's frames stay in the
 * sensor's landscape orientation: x is their long side.
 */
class CameraConfigManager {
    private final Context context;
    private Point screenResolution;
    private Point cameraResolution;

    CameraConfigManager(Context context) {
        this.context = context;
    }

    /**
     * Takes the screen's size (the preview surface's, when it has one) and picks the preview size
     * whose shape is nearest to it, the larger one of equals.
     */
    void initFromCamera(Camera camera, Rect frame) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenResolution = (frame == null || frame.isEmpty())
                ? new Point(metrics.widthPixels, metrics.heightPixels)
                : new Point(frame.width(), frame.height());

        float screenRatio = (float) Math.max(screenResolution.x, screenResolution.y)
                / Math.min(screenResolution.x, screenResolution.y);
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            float bestDiff = Float.MAX_VALUE;
            for (Camera.Size size : sizes) {
                float diff = Math.abs((float) Math.max(size.width, size.height) / Math.min(size.width, size.height) - screenRatio);
                if (diff < bestDiff || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        cameraResolution = new Point(Math.max(best.width, best.height), Math.min(best.width, best.height));
    }

    /** safeMode leaves the focus as the camera has it. */
    void setDesiredParameters(Camera camera, boolean safeMode) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        if (!safeMode) {
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        camera.setParameters(parameters);
    }

    /** Turns the preview upright and reads back the preview size the camera took. */
    void finishSetup(Camera camera) {
        camera.setDisplayOrientation(90);
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (size != null) cameraResolution = new Point(size.width, size.height);
    }

    Point getCameraResolution() {
        return cameraResolution;
    }

    Point getScreenResolution() {
        return screenResolution;
    }
}
