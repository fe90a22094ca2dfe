package com.galrilor.airindex.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilor.airindex.CaptureActivity;
import com.galrilor.airindex.R;
import com.galrilor.airindex.qrcode.QRCodeActivity;
import com.galrilor.airindex.qrcode.QRCodeScanActivity;
import com.galrilor.airindex.qrcode.QrDecoder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The QR screen shows the code of its text; the scan screens read camera frames that the run hands
 * in through Robolectric's camera shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
    private static final String TEXT = "https://devices.example/appliance/d-42";

    /** The QR screen as the app starts it, with its code drawn. */
    private static QRCodeActivity showCode(int expireSeconds) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        QRCodeActivity.start(caller, TEXT, "Bedroom", "AC2889", expireSeconds);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Bitmap shownCode(QRCodeActivity activity) {
        ImageView image = activity.findViewById(R.id.qrcode_image);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** A preview frame (NV21) of the camera's size: white, with the code in the middle when given. */
    private static byte[] frame(Camera.Size size, Bitmap code) {
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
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

    /** The device's back camera, and the user's permission to use it. */
    private static void addBackCamera() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The preview surface comes up, as the window would make it. */
    private static void createSurface(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void screenShowsTheCodeOfItsTextAndScanningItGivesTheTextBack() throws Exception {
        QRCodeActivity qr = showCode(-1);
        assertEquals("Bedroom", ((TextView) qr.findViewById(R.id.qrcode_name)).getText().toString());
        Bitmap code = shownCode(qr);

        addBackCamera();
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        createSurface(scan.findViewById(R.id.qrcode_scan_preview));
        // the camera the scanner opened (the device): frames go in through its shadow
        Camera camera = (Camera) field(field(scan, "scanner"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // a frame without a code: the screen stays and asks for the next frame
        shadowOf(camera).invokePreviewCallback(frame(size, null));
        Thread.sleep(300);
        assertFalse(scan.isFinishing());

        byte[] withCode = frame(size, code);
        for (int i = 0; i < 100 && !scan.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(withCode);
            Thread.sleep(50);
        }
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(TEXT, shadowOf(scan).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void expiringCodeCountsDownAndIsClearedAfterItsSeconds() {
        QRCodeActivity qr = showCode(2);
        TextView timer = qr.findViewById(R.id.qrcode_timer);
        assertEquals(qr.getString(R.string.AddAppliance_QRExpireSeconds, 2), timer.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(qr.getString(R.string.AddAppliance_QRExpireSeconds, 1), timer.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(qr.getString(R.string.AddAppliance_QRExpired), timer.getText().toString());
        assertNull(shownCode(qr));
    }

    @Test
    public void captureScreenReadsTheCodeFromACameraFrame() throws Exception {
        addBackCamera();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        createSurface(capture.findViewById(R.id.capture_preview));
        Camera camera = (Camera) field(field(capture, "cameraManager"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap code = new QrDecoder().encodeQrCode(size.height * 2 / 5, size.height * 2 / 5, TEXT);

        shadowOf(camera).invokePreviewCallback(frame(size, code));
        for (int i = 0; i < 100 && !capture.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(capture.isFinishing());
        assertEquals(TEXT, shadowOf(capture).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void captureScreenWithoutCameraShowsTheErrorAndClosesOnOk() {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        createSurface(capture.findViewById(R.id.capture_preview));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("相机打开出错，请稍后重试", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
    }

    /** The camera could not be had when the scan screen came up; after the user leaves and comes back it opens. */
    @Test
    public void scanScreenOpensTheCameraOnReturnAfterAFailedStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QRCodeScanActivity> controller = Robolectric.buildActivity(QRCodeScanActivity.class).setup();
        QRCodeScanActivity scan = controller.get();
        createSurface(scan.findViewById(R.id.qrcode_scan_preview));
        assertNull(field(field(scan, "scanner"), "camera"));

        addBackCamera();
        controller.pause().stop().restart().start().resume();
        assertNotNull(field(field(scan, "scanner"), "camera"));
    }
}
