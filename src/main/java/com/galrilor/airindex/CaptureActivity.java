/*
 * Scans a barcode from the camera preview while a scan line animates inside a crop frame. Each
 * onResume builds a new CameraManager and opens the camera once the preview surface exists, either
 * at once or from surfaceCreated. Opening creates a CaptureHandler, which calls back into
 * handleDecode on success; handleDecode beeps and returns the text. After the camera opens,
 * calculateCropRect maps the frame's on-screen position into camera coordinates, which getCropRect
 * exposes. onPause stops the handler, the inactivity timer and the beep manager, then closes the
 * camera.
 */
package com.galrilor.airindex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrilor.airindex.scan.camera.CameraManager;
import com.galrilor.airindex.scan.capture.BeepManager;
import com.galrilor.airindex.scan.capture.CaptureHandler;
import com.galrilor.airindex.scan.capture.InactivityTimer;
import com.google.zxing.Result;

import java.io.IOException;

/**
 * Scans a barcode through the camera preview and returns result.getText() as extra "text" with
 * RESULT_OK.
 */
public final class CaptureActivity extends Activity implements SurfaceHolder.Callback
{
	private static final String logTag = CaptureActivity.class.getSimpleName();

	private CameraManager cameraManager;
	private CaptureHandler handler;
	/**
	 * True between surfaceCreated and surfaceDestroyed; it decides whether onResume can open the
	 * camera directly or must wait for the callback.
	 */
	private boolean hasSurface;

	private InactivityTimer inactivityTimer;
	private BeepManager beepManager;
	private SurfaceView previewView = null;
	private RelativeLayout container;
	private RelativeLayout cropView;
	private ImageView scanLine;
	/**
	 * Stays null until the camera has been opened successfully.
	 */
	private Rect cropRect = null;
	
	public Handler getHandler()
	{
		// Returns null before the camera opens and after onPause.
		return handler;
	}

	public CameraManager getCameraManager()
	{
		return cameraManager;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// 设置屏幕不休眠
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_capture);

		previewView = (SurfaceView) findViewById(R.id.capture_preview);
		container = (RelativeLayout) findViewById(R.id.capture_container);
		cropView = (RelativeLayout) findViewById(R.id.capture_crop_view);
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);
		
		inactivityTimer = new InactivityTimer(this);
		beepManager = new BeepManager(this);

		// Moves the scan line from the top of its parent to 90% of the parent's height.
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.9f);
		// Each sweep takes 4.5 seconds, and RESTART jumps back to the top instead of reversing.
		animation.setDuration(4500);
		// A repeat count of -1 is Animation.INFINITE, so the sweep never stops on its own.
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.RESTART);
		scanLine.startAnimation(animation);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// onPause() 里会调用 cameraManager.closeDriver() 释放相机,
		// 所以每次 onResume() 重新创建 cameraManager
		cameraManager = new CameraManager(getApplication());

		// A fresh handler is built for the new camera in initCamera().
		handler = null;

		if (hasSurface)
			initCamera(previewView.getHolder());
		else
			previewView.getHolder().addCallback(this);

		// Runs on every resume, whether or not the camera opened yet.
		inactivityTimer.onResume();
	}

	@Override
	protected void onPause()
	{
		if (handler != null)
		{
			// The handler is shut down and dropped before the camera driver is closed below.
			handler.quitSynchronously();
			handler = null;
		}

		inactivityTimer.onPause();
		beepManager.close();
		cameraManager.closeDriver();

		// Removes the callback only when the surface was not yet created, which is the case where
		// onResume registered it.
		if (!hasSurface)
			previewView.getHolder().removeCallback(this);

		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		inactivityTimer.shutdown();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		// A null holder is only logged here; initCamera() then throws IllegalStateException.
		if (holder == null)
			Log.e(logTag,
					"*** WARNING *** surfaceCreated() gave us a null surface!");

		// A second surfaceCreated while a surface is already held does not initialise the camera
		// again.
		if (!hasSurface)
		{
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		hasSurface = false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{

	}

	/**
	 * A valid barcode has been found, so give an indication of success and
	 * return the result.
	 * 
	 * @param result
	 *            The contents of the barcode.
	 * @param bundle
	 *            Extra data of the decoding.
	 */

	public void handleDecode(Result result, Bundle bundle)
	{
		// Decoding finishes the screen, so the result is delivered once per launch.
		inactivityTimer.onActivity();
		beepManager.playBeepSoundAndVibrate();

		Intent intent = new Intent();
		// The caller reads the decoded text from the "text" extra.
		intent.putExtra("text", result.getText());
		setResult(Activity.RESULT_OK, intent);
		CaptureActivity.this.finish();
	}

	private void initCamera(SurfaceHolder surfaceHolder)
	{
		if (surfaceHolder == null)
			throw new IllegalStateException("No SurfaceHolder provided");

		// A camera that is already open is left as it is, and no new handler is created.
		if (cameraManager.isOpen())
			Log.w(logTag,
					"initCamera() while already open -- late SurfaceView callback?");
		else
		{
			try
			{
				cameraManager.openDriver(surfaceHolder);
				// onResume clears handler, so each newly opened camera gets a fresh one.
				if (handler == null)
					handler = new CaptureHandler(this, cameraManager, 768);

				// 计算Crop区域
				calculateCropRect();
			}
			catch (IOException ioe)
			{
				Log.w(logTag, ioe);
				// Any failure, including a RuntimeException from calculateCropRect, ends in the
				// error dialog rather than a crash.
				showCameraError();
			}
			catch (RuntimeException e)
			{
				Log.w(logTag, "Unexpected error initializing camera", e);
				showCameraError();
			}
		}
	}

	private void showCameraError()
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage("相机打开出错，请稍后重试");
		builder.setPositiveButton("确定", new CameraErrorOkListener(this));
		builder.setOnCancelListener(new CameraErrorCancelListener(this));
		builder.show();
	}
	
	public Rect getCropRect()
	{
		return cropRect;
	}
	
	// 计算扫码的Crop区域, 转换坐标系
	private void calculateCropRect()
	{
		// x and y are swapped, so the camera frame is treated as rotated against the screen.
		// Example: a 1920x1080 resolution gives cameraWidth 1080 and cameraHeight 1920.
		int cameraWidth = cameraManager.getCameraResolution().y;
		int cameraHeight = cameraManager.getCameraResolution().x;
		
		// 因为装布局的时候发现cropView.getLeft()是0, cropView.getTop()也是0
		// 这里修改为通过这种方法来求得cropView的实际位置
		int[] location = new int[2];
		cropView.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
		int xOffset = location[0];
		// Taking off the status bar height makes yOffset relative to the area below the status
		// bar.
		int yOffset = location[1] - getStatusBarHeight();

		int cropViewWidth = cropView.getWidth(); // 边框自己的宽高是不变的
		int cropViewHeight = cropView.getHeight();

		int containerWidth = container.getWidth(); // container的高度其实等于现在的手机屏幕的高度
		int containerHeight = container.getHeight();

		// Integer math multiplies before it divides. Example: container 1080x1776, camera
		// 1080x1920, offsets 180 and 400, crop 720x720 give x 180, y 432, width 720 and height
		// 778, so the rect is (180,432,900,1210). A zero container size throws
		// ArithmeticException, which initCamera catches.
		int x = xOffset * cameraWidth / containerWidth;
		int y = yOffset * cameraHeight / containerHeight;

		int width = cropViewWidth * cameraWidth / containerWidth;
		int height = cropViewHeight * cameraHeight / containerHeight;
		cropRect = new Rect(x, y, width + x, height + y);
	}
	
	// 通过反射读取系统状态栏高度, 失败时返回 0
    private int getStatusBarHeight() {  
        Class<?> c = null;  
        Object obj = null;  
        java.lang.reflect.Field field;
        int x = 0, sbar = 0;  
        try {  
            c = Class.forName("com.android.internal.R$dimen");  
            obj = c.newInstance();  
            field = c.getField("status_bar_height");  
            // The field holds a resource id, which is then resolved to a pixel size for the
            // current display.
            x = Integer.parseInt(field.get(obj).toString());  
            sbar = getResources().getDimensionPixelSize(x);  
        } catch (Exception e1) {  
            e1.printStackTrace();  
        }  
        return sbar;  
    }  
}
