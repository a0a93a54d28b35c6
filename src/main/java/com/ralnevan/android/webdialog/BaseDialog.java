/*
 * Keeps the close button's visibility in step with whether the dialog can be cancelled. The
 * window's FLAG_FULLSCREEN is cleared while the dialog is started and put back when it stops, only
 * if it was set at start.
 */
package com.ralnevan.android.webdialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.ralnevan.android.util.Logger;

public final class BaseDialog extends Dialog {
    /**
     * Each array holds two values, and each largeSize value is twice the matching smallSize one
     * (280 to 560, 440 to 880). Both are static, so every dialog shares them.
     */
    static protected float[] smallSize = {280.0f, 440.0f};
    protected static float[] largeSize = {560.0f, 880.0f};
    
    protected ImageButton closeButton;
    protected boolean cancelable;
    protected boolean wasFullscreen;

    @Override
    public final void setCancelable(boolean cancelable) {
        // INVISIBLE hides the button but keeps its space in the layout. If closeButton isn't set,
        // only the cancel and touch-outside flags change.
        this.cancelable = cancelable;
        if (this.closeButton != null) {
            if (this.cancelable) {
                this.closeButton.setVisibility(View.VISIBLE);
            }
            else {
                this.closeButton.setVisibility(View.INVISIBLE);
            }
        }
        setCanceledOnTouchOutside(cancelable);
        super.setCancelable(cancelable);
    }
    
    @Override
    protected final void onStart() {
        super.onStart();
        final Window window = this.getWindow();
        if (window == null) {
            Logger.info("JPBaseDialog", "The dialog's activity is not visual.");
        } else {
            final int flags = window.getAttributes().flags;
            // This records whether fullscreen was on at start, so onStop restores only what
            // onStart removed.
            this.wasFullscreen = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
            if (this.wasFullscreen) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Logger.info("JPBaseDialog", "Dialog sets window as not-fullscreen.");
            }
        }
    }
    
    @Override
    protected final void onStop() {
        super.onStop();
        final Window window = this.getWindow();
        if (window == null) {
            Logger.info("JPBaseDialog", "The dialog's activity is not visual.");
        } else if (this.wasFullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            Logger.info("JPBaseDialog", "Dialog sets window as fullscreen.");
            // The flag is reset so that a later stop not preceded by a fullscreen start doesn't
            // add the flag again.
            this.wasFullscreen = false;
        }
    }
    
    public static float[] getLargeSize() {
        // This returns the static array itself, so a caller writing into it changes the size every
        // later caller sees.
        return BaseDialog.largeSize;
    }

    protected BaseDialog(Context context) {
        super(context);
    }
}
