package com.galrilor.airindex.fragment;

import android.content.DialogInterface;

import com.galrilor.airindex.App;

/**
 * "Yes" of the delete-account dialog: an account with ads removed is asked once more, since the
 * purchase goes with it; any other is deleted at once.
 */
class DeleteAccountListener implements DialogInterface.OnClickListener {
    private final AccountProfileFragment fragment;

    DeleteAccountListener(AccountProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (App.getInstance().isNotifyEnabled()) {
            fragment.showDeletePurchaseDialog();
        } else {
            fragment.listener.onAccountDeleted();
        }
    }
}
