/*
 * WebView for the dashboard that hides both scrollbars, turns on JavaScript and fills its parent,
 * sharing one match-parent layout params object built once in the static block.
 */
package com.ralnevan.android.webdialog.view;

import android.content.Context;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class DashboardWebView extends WebView {
	static final FrameLayout.LayoutParams DEFAULT_LAYOUT_PARAMS;

	public DashboardWebView(Context context) {
		super(context);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		// Page scripts, including the confirm prompts that ConfirmChromeClient shows, run only
		// with this on.
		getSettings().setJavaScriptEnabled(true);
		setLayoutParams(DEFAULT_LAYOUT_PARAMS);
	}

	static {
		DEFAULT_LAYOUT_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}
}
