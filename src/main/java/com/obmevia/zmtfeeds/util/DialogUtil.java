/*
 * Shows a modal dialog with a message and two buttons, and keeps the last dialog shown in a static
 * field so that dismiss() can close it from anywhere. The left button always closes the dialog.
 * The right button runs only the caller's listener, which must call dismiss() itself if the dialog
 * should close.
 */
package com.obmevia.zmtfeeds.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obmevia.zmtfeeds.R;

/**
 *
 * @description: 该类用于显示Dialog
 */

public class DialogUtil {
    /**
     * Holds only the most recent dialog. Showing a new one replaces the reference, so dismiss()
     * can no longer reach an earlier dialog.
     */
    private static Dialog dialog;

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void showNoTitleSave(Context context, String content, String leftStr, String rightStr,
                                       View.OnClickListener listener) {
        dialog = new Dialog(context, R.style.ZMTDialogStyle);

        View rootView = LayoutInflater.from(context).inflate(R.layout.zmt_dialog_no_title, null);
        dialog.setContentView(rootView);
        dialog.setCancelable(true);

        TextView textViewContent = (TextView) rootView.findViewById(R.id.textView_content);
        TextView textViewLeft = (TextView) rootView.findViewById(R.id.textView_left);
        TextView textViewRight = (TextView) rootView.findViewById(R.id.textView_right);
        textViewContent.setText(content);
        // Wrapped in NoDoubleClickListener, so a second tap within 500 ms is ignored.
        textViewLeft.setOnClickListener(new NoDoubleClickListener() {
            @Override
            protected void onNoDoubleClick(View view) {
                dismiss();
            }
        });
        textViewLeft.setText(leftStr);
        textViewRight.setText(rightStr);
        textViewRight.setOnClickListener(listener);

        dialog.show();
    }

}
