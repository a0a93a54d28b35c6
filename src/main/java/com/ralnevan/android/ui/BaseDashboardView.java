package com.ralnevan.android.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A dashboard's frame. It tells its listener when it is squeezed to less than three quarters of
 * the tallest height it had (a soft keyboard over its lower part), and when it has its height back.
 */
public class BaseDashboardView extends FrameLayout
{
    public interface VisibilityListener
    {
        void onVisibilityChanged(boolean squeezed);
    }

    private VisibilityListener visibilityListener;
    private int fullHeight;

    public BaseDashboardView(Context context)
    {
        super(context);
    }

    public void setVisibilityListener(VisibilityListener listener)
    {
        visibilityListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fullHeight = Math.max(fullHeight, h);
        if (visibilityListener != null)
        {
            visibilityListener.onVisibilityChanged(h < fullHeight * 3 / 4);
        }
    }
}
