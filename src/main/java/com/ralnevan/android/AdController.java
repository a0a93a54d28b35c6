/*
 * Declares the contract for a web dialog controller: it opens a URL in an activity, receives
 * page-finished, command and dismiss events, reports errors, and notifies registered listeners of
 * completion and commands.
 */
package com.ralnevan.android;

import android.app.Activity;

import java.util.HashMap;

/**
 * Web dialog controller
 */
public abstract class AdController
{
    public abstract void handleOnDismiss();
    public abstract void open(Activity activity, String url);
    public abstract void handleOnPageFinished(String url);
    public abstract void handleOnNgCommand(String command, HashMap<String, String> params);
    public abstract void reportError(ErrorDetail errorDetail);
    public abstract void addListener(AdListener listener);
    public abstract void removeListener(AdListener listener);

    public interface AdListener
    {
        public void onComplete();
        public void onNgCommand(String command);
    }
}
