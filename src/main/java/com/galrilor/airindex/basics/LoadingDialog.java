package com.galrilor.airindex.basics;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ProgressBar;

/**
 * The loading indicator that the screens show while they wait (showLoading, showLoadingDialog): a dialog
 * holding a spinning progress bar, made for the activity it is first shown on.
 */
public class LoadingDialog {
	private Dialog dialog;
	private boolean cancelable = true;
	private DialogInterface.OnKeyListener keyListener;

	public void show(Activity activity) {
		if (activity == null || activity.isFinishing()) return;
		if (dialog == null || dialog.getOwnerActivity() != activity) {
			dismiss();
			dialog = new Dialog(activity);
			dialog.setOwnerActivity(activity);
			dialog.setContentView(new ProgressBar(activity));
		}
		dialog.setCancelable(cancelable);
		dialog.setOnKeyListener(keyListener);
		dialog.show();
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void dismiss() {
		if (isShowing()) dialog.dismiss();
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		if (dialog != null) dialog.setCancelable(cancelable);
	}

	public void setOnKeyListener(boolean cancelable, DialogInterface.OnKeyListener keyListener) {
		this.keyListener = keyListener;
		setCancelable(cancelable);
		if (dialog != null) dialog.setOnKeyListener(keyListener);
	}

	/** Dismisses the dialog and lets it go with its activity. */
	public void release() {
		dismiss();
		dialog = null;
	}

	public void destroy() {
		release();
	}
}
