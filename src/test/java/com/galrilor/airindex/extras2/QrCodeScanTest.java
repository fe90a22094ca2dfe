package com.galrilor.airindex.extras2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galrilor.airindex.R;
import com.galrilor.airindex.qrcode.QRCodeScanActivity;
import com.galrilor.airindex.qrcode.QrDecoder;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/** Scanning: camera frames that the run hands in through Robolectric's camera shadow. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeScanTest {
    private static final String TEXT = "https://devices.example/appliance/d-42";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    private QRCodeScanActivity startScanner() {
        QRCodeScanActivity activity = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SurfaceView preview = activity.findViewById(R.id.qrcode_scan_preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    /** A preview frame (NV21) of the camera's size: white, with the code in the middle when given. */
    private static byte[] frame(Camera.Size size, Bitmap code) {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        if (code != null) {
            int left = (size.width - code.getWidth()) / 2;
            int top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    frame[(top + y) * size.width + left + x] = (byte) (code.getPixel(x, y) & 0xff);
                }
            }
        }
        return frame;
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void awaitFinish(Activity activity, Runnable each) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            if (each != null) each.run();
            Thread.sleep(50);
        }
    }

    @Test
    public void cameraFrameOfTheCodeGivesItsTextBackAfterAFrameWithoutCode() throws Exception {
        QRCodeScanActivity activity = startScanner();
        Camera camera = (Camera) field(field(activity, "scanner"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap code = new QrDecoder().encodeQrCode(size.height / 2, size.height / 2, TEXT);

        // a frame without a code: the screen stays and asks for the next frame
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        Thread.sleep(300);
        assertFalse(activity.isFinishing());

        byte[] withCode = frame(size, code);
        awaitFinish(activity, () -> shadowOf(camera).invokePreviewCallback(withCode));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(TEXT, shadowOf(activity).getResultIntent().getStringExtra("text"));
    }
}
