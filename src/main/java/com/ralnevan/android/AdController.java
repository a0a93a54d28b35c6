package com.ralnevan.android;

import android.app.Activity;

import java.util.HashMap;

/**
 * Web dialog controller
 */
public abstract class AdController
{
    public abstract void refresh();
    public abstract void open(Activity activity, String url);
    public abstract void display(String html);
    public abstract void trackEvent(String eventCategory, HashMap<String, String> eventParameters);
    public abstract void reportError(ErrorDetail errorDetail);
    public abstract void addListener(AdListener listener);
    public abstract void removeListener(AdListener listener);

    public interface AdListener
    {
        public void onComplete();
        public void onError(String error);
    }
}
