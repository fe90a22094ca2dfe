/*
 * Scans a QR code either from the live camera preview or from an image picked from the gallery,
 * and returns the decoded text to the caller. The text goes back as the "text" extra with
 * RESULT_OK, after which the activity finishes. The preview starts only when the surface exists
 * and camera permission is held. Because onStart, surfaceCreated and the permission result can
 * each arrive first, every one of them checks both conditions. The on-screen frame view's bounds
 * are handed to the scanner once layout is done. When the caller supplies a source URL, a button
 * that opens it is shown.
 */
package com.galrilor.airindex.qrcode;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.galrilor.airindex.R;
import com.galrilor.airindex.activity.BasicActivity;

import java.io.IOException;

import app.util2.Log2;
import app.util2.ViewUtils;

public class QRCodeScanActivity extends BasicActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private static final String PARAM_KEY = "url";
    /**
     * Request codes that let the two result callbacks tell the camera permission request and the
     * gallery pick apart.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    private static final int IMPORT_ALBUM_REQUEST = 2;

    private Toolbar toolbar;
    private View whereButton;
    private SurfaceHolder previewHolder;
    private SurfaceView previewView;
    private ImageView frameView;
    private String sourceUrl;

    private Rect frameRect;
    private QrCodeScanner scanner;
    /**
     * True between surfaceCreated and surfaceDestroyed; startPreview relies on it so the camera is
     * never pointed at a missing surface.
     */
    private boolean surfaceReady = false;

    /**
     * Runs after layout so the frame view has real bounds, given relative to its parent. The
     * posted code runs after onCreate returns, so the scanner assigned later in onCreate already
     * exists.
     */
    private void updateFrameRect() {
        frameView.post(new Runnable() {
            @Override
            public void run() {
                frameRect = new Rect(frameView.getLeft(), frameView.getTop(),
                            frameView.getRight(), frameView.getBottom());

                scanner.setFrameRect(frameRect);
            }
        });
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        setTitle(R.string.AddAppliance_ScanQR);
    }

    /**
     * On a decoded result, logs it, returns it under "text" with RESULT_OK and closes the scanner.
     */
    private void registerScanCallback() {
        scanner.setResultCallback(new QrCodeScanner.ResultCallback() {
            @Override
            public void onResult(String code) {
                Log2.logWarning(getLocalClassName(), String.format("QRCode content = %s", code));
                Intent intent = new Intent();
                intent.putExtra("text", code);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void pickImageFromGallery() {
        Intent selectImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (selectImageIntent.resolveActivity(getPackageManager()) == null) {
            selectImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            selectImageIntent.setType("image/*");
            selectImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        if (selectImageIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(selectImageIntent, IMPORT_ALBUM_REQUEST);
        }
    }

    /**
     * The result is delivered to the fragment with the given request code. A null sourceUrl leaves
     * the help button hidden.
     */
    public static void startForResult(Fragment fragment, int requestCode, String sourceUrl) {
        Intent intent = new Intent(fragment.getContext(), QRCodeScanActivity.class);
        intent.putExtra(PARAM_KEY, sourceUrl);
        fragment.startActivityForResult(intent, requestCode);
    }

    private void startPreview() {
        if (surfaceReady) {
            scanner.startPreview(previewHolder);
        }
    }

    /**
     * Handles only a successful gallery pick that returns data. The whole image is loaded and
     * passed to the scanner; a read failure is just printed. Other requests go to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (IMPORT_ALBUM_REQUEST == requestCode && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                scanner.decodeBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The listener is attached only when sourceUrl is non-null, so this never opens a null
        // URL.
        if (R.id.qrcode_scan_where_btn == id) {
            ViewUtils.openUrl(this, sourceUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyNoActionBarTheme(getThemeMode());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);

        toolbar = findViewById(R.id.qrcode_scan_toolbar);
        previewView = findViewById(R.id.qrcode_scan_preview);
        frameView = findViewById(R.id.qrcode_scan_rect);
        whereButton = findViewById(R.id.qrcode_scan_where_btn);

        previewHolder = previewView.getHolder();
        // The callback is registered before the surface is created, so surfaceCreated is
        // delivered.
        previewHolder.addCallback(this);

        sourceUrl = getIntent().getStringExtra(PARAM_KEY);
        if (sourceUrl != null) {
            whereButton.setVisibility(View.VISIBLE);
            whereButton.setOnClickListener(this);
        }

        setupToolbar();
        updateFrameRect();

        scanner = new QrCodeScanner(getApplicationContext());
        registerScanCallback();

        Window window = getWindow();
        // On Lollipop and later the system bars are made transparent, and the layout flags below
        // let content draw under them so the preview fills the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        int visibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        window.getDecorView().setSystemUiVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_album, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unhooks the surface callback before releasing the scanner, so surfaceDestroyed only
        // clears the flag.
        if (previewHolder != null) previewHolder.removeCallback(this);
        scanner.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_album_id:
                pickImageFromGallery();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the camera request is handled here. When it is granted the preview starts, provided
        // the surface already exists; otherwise surfaceCreated starts it later.
        if (requestCode == PERMISSION_REQUEST_CAMERA) {
            if (ViewUtils.isGranted(grantResults)) {
                startPreview();
            }
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Permission is checked on every start, because it can be revoked while the activity is
     * stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (ViewUtils.hasCameraPermission(getApplicationContext())) {
            startPreview();
        } else {
            String[] permissions = new String[]{Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the camera while the screen is hidden; onStart starts it again when the activity
        // returns.
        scanner.stopPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag guard makes a repeated creation without a destroy start the preview only once.
        // Without permission it waits for onRequestPermissionsResult.
        if (!surfaceReady) {
            surfaceReady = true;
            if (ViewUtils.hasCameraPermission(getApplicationContext())) {
                scanner.startPreview(holder);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes later startPreview calls do nothing until a new surface is
        // created.
        surfaceReady = false;
    }
}
