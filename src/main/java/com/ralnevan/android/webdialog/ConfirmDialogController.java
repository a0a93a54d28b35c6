package com.ralnevan.android.webdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.DialogPresenter;
import com.ralnevan.android.DialogPresenter.DismissListener;
import com.ralnevan.android.Platform;
import com.ralnevan.android.util.Logger;

/**
 * A view controller to display alert dialogs.
 * 
 */
public final class ConfirmDialogController extends DialogPresenter {

    /**
     * Default constructor.
     */
    public ConfirmDialogController() {
    }

    /**
     * It shows an alert dialog.
     * 
     * @param activity
     *            calling activity
     * @param title
     *            title of the dialog
     * @param message
     *            message for the content area
     * @param doneButtonText
     *            text for done button
     * @param listener
     *            called when the done button is clicked
     */
    @Override
    public void showDialog(final Activity activity, final String title, final String message,
            final String doneButtonText, final DismissListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.info("JPConfirmDialogController", title + " : " + message);
                AlertDialog alertDialog = new ConfirmAlertDialog(activity);
                alertDialog.setTitle(title);
                alertDialog.setMessage(message);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, doneButtonText, new ConfirmClickListener(
                        ConfirmDialogController.this, listener));
                alertDialog.show();
            }
        });
    }

    public final class ConfirmAlertDialog extends AlertDialog {
        public ConfirmAlertDialog(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (Platform.shouldSuppressLongPress(event)) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
