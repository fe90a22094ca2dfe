package com.galrilor.airindex.scan.capture;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.galrilor.airindex.CaptureActivity;
import com.galrilor.airindex.scan.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs CaptureActivity's scan: starts the preview, decodes one preview frame at a time on its own
 * thread inside the activity's crop rect, and hands the first code read to
 * CaptureActivity.handleDecode on the main thread. decodeMode says what to look for: 0x100 bar
 * codes, 0x200 QR codes (0x300 both).
 */
public final class CaptureHandler extends Handler {
    public static final int BARCODE_MODE = 0x100;
    public static final int QRCODE_MODE = 0x200;

    private static final int DECODE = 1;
    private static final int DECODED = 2;
    private static final int DECODE_FAILED = 3;

    private final CaptureActivity activity;
    private final CameraManager cameraManager;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean running = true;

    public CaptureHandler(CaptureActivity activity, CameraManager cameraManager, int decodeMode) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;

        List<BarcodeFormat> formats = new ArrayList<>();
        if ((decodeMode & BARCODE_MODE) != 0) {
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_128);
        }
        if ((decodeMode & QRCODE_MODE) != 0) formats.add(BarcodeFormat.QR_CODE);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);

        decodeThread = new HandlerThread("CaptureDecode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what != DECODE) return;
                Result result = decode((byte[]) message.obj, message.arg1, message.arg2);
                if (result != null) CaptureHandler.this.obtainMessage(DECODED, result).sendToTarget();
                else CaptureHandler.this.obtainMessage(DECODE_FAILED).sendToTarget();
            }
        };

        cameraManager.startPreview();
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    /**
     * The landscape frame is turned upright first, since the crop rect is in the upright preview's
     * camera pixels. A rect outside the frame, or no code, gives null.
     */
    private Result decode(byte[] data, int width, int height) {
        byte[] upright = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                upright[x * height + height - y - 1] = data[y * width + x];
            }
        }
        Rect rect = activity.getCropRect();
        if (rect == null) return null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(upright, height, width,
                    rect.left, rect.top, rect.width(), rect.height(), false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    public void handleMessage(Message message) {
        if (!running) return;
        if (message.what == DECODED) {
            running = false;
            activity.handleDecode((Result) message.obj, new Bundle());
        } else if (message.what == DECODE_FAILED) {
            cameraManager.requestPreviewFrame(decodeHandler, DECODE);
        }
    }

    /** Stops the preview and waits for the decode thread to end; no result comes after this. */
    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODED);
        removeMessages(DECODE_FAILED);
    }
}
