/*
 * Shows an existing Dialog inside a DialogFragment. newInstance stores the dialog after clearing
 * its cancel and dismiss listeners, onCreateDialog hands it to the fragment, and the optional
 * cancel listener is called from the fragment's onCancel. The fields are plain instance fields,
 * not fragment arguments, so a fragment rebuilt through the no-argument constructor has no dialog
 * and turns dialog display off.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.internal.Preconditions;

public class DialogHostFragment extends DialogFragment {
    private Dialog dialog = null;
    private DialogInterface.OnCancelListener cancelListener = null;

    public static DialogHostFragment newInstance(Dialog dialog,
                                                 DialogInterface.OnCancelListener cancelListener) {
        DialogHostFragment dialogFragment = new DialogHostFragment();
        // A null dialog throws here with the given message.
        Dialog workingDialog = Preconditions.checkNotNull(dialog,
                "Cannot display null dialog");
        // Listeners already on the dialog are removed, so cancel and dismiss reach the dialog's
        // owner only through the fragment.
        workingDialog.setOnCancelListener(null);
        workingDialog.setOnDismissListener(null);
        dialogFragment.dialog = workingDialog;

        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }
        return dialogFragment;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // With no listener supplied, a cancel is ignored.
        if (cancelListener != null) {
            cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            // When no dialog is held, dialog display is switched off before returning null.
            setShowsDialog(false);
        }
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
