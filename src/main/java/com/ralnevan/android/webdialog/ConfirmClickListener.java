/*
 * Forwards a click on any confirm-dialog button to the given DismissListener, or logs when none
 * was given. The dialog and the button index are ignored.
 */
package com.ralnevan.android.webdialog;

import android.content.DialogInterface;

import com.ralnevan.android.DialogPresenter.DismissListener;
import com.ralnevan.android.util.Logger;

final class ConfirmClickListener implements DialogInterface.OnClickListener {

    final ConfirmDialogController controller;
    
    final DismissListener         dismissListener;

    ConfirmClickListener(ConfirmDialogController controller, DismissListener listener) {
        this.controller = controller;
        this.dismissListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        } else {
            Logger.info("JPConfirmDialogController", "Listener is not set.");
        }
    }
}
