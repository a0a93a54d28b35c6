/*
 * Shows a titled message dialog with one positive button and reports its dismissal through a
 * listener.
 */
package com.ralnevan.android;

import android.app.Activity;

public abstract class DialogPresenter
{
    
    public interface DismissListener
    {
        void onDismiss();
    }

    public abstract void showDialog(Activity activity, String title, String message, String positiveButtonString, DismissListener listener);
    
}
