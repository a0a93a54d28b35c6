/*
 * Abstract hook that performs platform setup from an Android Context.
 */
package com.ralnevan.android;

import android.content.Context;

/**
 * Platform initializer
 */
public abstract class ContextInitializer
{
    public abstract void initialize(Context context);
}
