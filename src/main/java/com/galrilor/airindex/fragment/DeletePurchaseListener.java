package com.galrilor.airindex.fragment;

import android.content.DialogInterface;

/**
 * "Yes" of the delete-purchase dialog: the account is deleted with its purchase.
 */
class DeletePurchaseListener implements DialogInterface.OnClickListener {
    private final AccountProfileFragment fragment;

    DeletePurchaseListener(AccountProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.listener.onAccountDeleted();
    }
}
