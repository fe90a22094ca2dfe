package com.galrilor.airindex.device.ews;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.galrilor.airindex.R;

/**
 * The access-point setup's dialogs: two progress dialogs, the connect-error dialog and the chain of
 * help popups. Their buttons go to the listener the activity hands in, which switches on their ids.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	public static Dialog createSearchingDialog(Context context) {
		return createProgressDialog(context, context.getString(R.string.ews_searching));
	}

	public static Dialog createConnectingDialog(Context context, String name) {
		return createProgressDialog(context, context.getString(R.string.ews_connecting, name));
	}

	public static Dialog createConnectErrorDialog(Context context, View.OnClickListener listener) {
		return createPopup(context, R.layout.philips_ews_connect_error_dialog, context.getString(R.string.ews_connect_error),
				listener, R.id.iv_goto_support, R.id.iv_close_error_popup, R.id.btn_error_popup);
	}

	public static Dialog createErrorPopupDialog(Context context, View.OnClickListener listener) {
		return createPopup(context, R.layout.philips_ews_popup_dialog, context.getString(R.string.ews_error_popup),
				listener, R.id.iv_goto_support, R.id.iv_close_popup, R.id.btn_support_button);
	}

	public static Dialog createNextStepDialog(Context context, View.OnClickListener listener, int textId) {
		Dialog dialog = createPopup(context, R.layout.philips_ews_popup_dialog, context.getString(R.string.ews_next_step),
				listener, R.id.iv_goto_support, R.id.iv_close_popup, R.id.btn_support_button);
		((TextView) dialog.findViewById(R.id.btn_support_button)).setText(textId);
		return dialog;
	}

	public static Dialog createModelDialog(Context context, View.OnClickListener listener, String modelName) {
		return createPopup(context, R.layout.philips_ews_popup_dialog, context.getString(R.string.ews_model_popup, modelName),
				listener, R.id.iv_goto_support, R.id.iv_close_popup, R.id.btn_support_button);
	}

	public static Dialog createWifiEnabledDialog(Context context, View.OnClickListener listener) {
		return createPopup(context, R.layout.philips_ews_wifi_enabled_dialog, context.getString(R.string.ews_wifi_enabled),
				listener, R.id.iv_goto_support, R.id.iv_close_popup,
				R.id.btn_confirm_wifi_enabled_no, R.id.btn_confirm_wifi_enabled_yes);
	}

	private static Dialog createProgressDialog(Context context, String message) {
		Dialog dialog = createDialog(context, R.layout.philips_ews_progress_dialog);
		((TextView) dialog.findViewById(R.id.ews_progress_message)).setText(message);
		return dialog;
	}

	private static Dialog createPopup(Context context, int layoutId, String message, View.OnClickListener listener, int... buttonIds) {
		Dialog dialog = createDialog(context, layoutId);
		((TextView) dialog.findViewById(R.id.ews_popup_message)).setText(message);
		for (int id : buttonIds) {
			dialog.findViewById(id).setOnClickListener(listener);
		}
		return dialog;
	}

	private static Dialog createDialog(Context context, int layoutId) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layoutId);
		return dialog;
	}
}
